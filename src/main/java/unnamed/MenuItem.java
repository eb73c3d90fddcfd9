/*
 * Holds one menu entry: a numeric code and sub-code, optional text, an image id and visible,
 * selectable and bold flags. Each setter overwrites the fields it covers and returns this, so
 * calls can be chained when a reused item is refilled, and equals compares all of these fields.
 */
package unnamed;

/**
 * A single row in a command menu.
 */
public final class MenuItem extends Item {
    public int code = -1;
    public short subCode = -1;
    public boolean bold = false;
    public boolean selectable = false;
    public String text = "";
    public boolean visible = true;
    public int imageId;

    /**
     * Shortcut for a non-bold coded item; setCodedItem also clears the text and sets imageId to
     * -1.
     */
    public final MenuItem setCode(int code, short subCode, boolean visible) {
        return setCodedItem(code, subCode, false, visible);
    }

    /**
     * Clears text and bold and sets every other field from the arguments.
     */
    public final MenuItem setImageItem(int code, short subCode, int imageId, boolean selectable,
                                       boolean visible) {
        text = null;
        bold = false;
        this.imageId = imageId;
        this.selectable = selectable;
        this.subCode = subCode;
        this.visible = visible;
        this.code = code;
        return this;
    }

    public final MenuItem setTextItem(int code, String text, int imageId, boolean selectable,
                                      boolean visible) {
        this.selectable = selectable;
        bold = false;
        return setTextLabel(62, text, imageId, true);
    }

    /**
     * Resets subCode to -1 and bold to false; selectable keeps its current value.
     */
    public final MenuItem setTextLabel(int code, String text, int imageId, boolean visible) {
        this.code = code;
        this.text = text;
        subCode = -1;
        this.imageId = imageId;
        bold = false;
        this.visible = visible;
        return this;
    }

    public final MenuItem setCodedItem(int i, short s, boolean flag, boolean flag1) {
        subCode = s;
        code = i;
        bold = flag;
        text = null;
        visible = flag1;
        imageId = -1;
        return this;
    }

    /**
     * Field-by-field comparison; text is compared via {@code equals}. Note there is no
     * null check on the argument — callers must pass a {@code MenuItem}.
     */
    public final boolean equals(Object obj) {
        MenuItem itemB = (MenuItem) obj;
        // Two items match only when both texts are null or both are equal strings, and every flag,
        // code, sub-code and image id also match; a null text never equals a non-null one.
        if (text == null || itemB.text == null) {
            if (text == null && itemB.text == null) {
                return selectable != itemB.selectable || visible != itemB.visible
                        || bold != itemB.bold || subCode != itemB.subCode
                        || code != itemB.code || imageId != itemB.imageId ? false : true;
            } else {
                return false;
            }
        } else {
            return selectable != itemB.selectable || visible != itemB.visible || bold != itemB.bold
                    || text == null || !text.equals(itemB.text) || subCode != itemB.subCode
                    || code != itemB.code || imageId != itemB.imageId ? false : true;
        }
    }
}
