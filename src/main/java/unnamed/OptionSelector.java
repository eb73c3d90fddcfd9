/*
 * Shows an optional wrapped title above a framed row that holds the current option, taken either
 * from localized string codes or from literal labels, with a values array giving the data behind
 * each option. Keys -4 and -3 step forward and back with wrap-around while editState is 0, and key
 * -5 steps forward or, in edit state 1, dispatches backCommand; each step dispatches nextCommand
 * to the shared event sink. Each selection change sets changed, and paint or needsRedraw clears
 * it, so the owner repaints only after a change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Self-contained dropdown/selector widget that cycles through a list of options.
 */
public final class OptionSelector extends Widget {
    private int selectedIndex;
    private short textCode;
    private short[] codes;
    private String[] labels;
    private Object values;
    private final Binding nextCommand;
    private final Binding backCommand;
    private int[] wrappedLines;
    /**
     * Loaded once when the class is initialised; paint uses the focus frame while the widget is
     * running and the normal frame otherwise.
     */
    private static final Image focusFrame = LocalizedText.getButtonIcon((short) 43);
    private static final Image normalFrame = LocalizedText.getButtonIcon((short) 42);
    /**
     * Height of the framed row; layout may enlarge it to fit the font.
     */
    private int rowHeight;
    private int editState;
    private boolean changed;

    public OptionSelector() {
        selectedIndex = 0;
        nextCommand = new Binding(this, 4);
        backCommand = new Binding(this, 0);
        wrappedLines = null;
        rowHeight = 34;
        editState = 0;
        changed = false;
    }

    /**
     * initialSelection and displayMode are not used; the selection always starts at 0. reset()
     * clears margins, alignment and running.
     */
    public final void setCodedItems(short titleCode, short[] optionCodes, Object values,
                                    int initialSelection, int displayMode) {
        reset();
        textCode = titleCode;
        codes = optionCodes;
        labels = null;
        selectedIndex = 0;
        this.values = values;
        editState = 0;
        wrappedLines = null;
        highlighted = true;
    }

    public final void setLabeledItems(short titleCode, String[] optionLabels, Object values,
                                      int initialSelection, int displayMode) {
        reset();
        textCode = 46;
        labels = optionLabels;
        codes = null;
        selectedIndex = 0;
        this.values = values;
        editState = 0;
        wrappedLines = null;
        highlighted = true;
    }

    /**
     * values must be a String[] here (and a byte[] for getSelectedByte), indexed in step with the
     * options; otherwise the cast fails.
     */
    public final String getSelectedLabel() {
        return ((String[]) values)[selectedIndex];
    }

    public final byte getSelectedByte() {
        return ((byte[]) values)[selectedIndex];
    }

    /**
     * Does nothing unless values is a String[]; the first equal entry wins, and with no match the
     * selection stays as it was.
     */
    public final void selectByLabel(String label) {
        if (!(values instanceof String[])) {
            return;
        }
        for (int i = 0; i < ((String[]) values).length; i++) {
            if (((String[]) values)[i].equals(label)) {
                selectedIndex = i;
                changed = true;
                return;
            }
        }
    }

    /**
     * Byte counterpart of selectByLabel, with the same first-match and no-match behaviour.
     */
    public final void selectByValue(byte value) {
        if (!(values instanceof byte[])) {
            return;
        }
        for (int i = 0; i < ((byte[]) values).length; i++) {
            if (((byte[]) values)[i] == value) {
                selectedIndex = i;
                changed = true;
                return;
            }
        }
    }

    /**
     * Advances to the next option, wrapping to 0 at the end.
     */
    private void advance() {
        int count = 0;
        if (codes != null) {
            count = codes.length;
        } else if (labels != null) {
            count = labels.length;
        }
        if (selectedIndex == count - 1) {
            selectedIndex = 0;
        } else {
            selectedIndex++;
        }
        changed = true;
    }

    public final boolean handleKey(int keyCode) {
        if (keyCode == -4 && editState == 0) {
            advance();
            dispatch(nextCommand);
            return true;
        } else if (keyCode == -3 && editState == 0) {
            // Stepping back from index 0 wraps to the last option, e.g. 0 becomes 2 when there are
            // three options.
            int count = 0;
            if (codes != null) {
                count = codes.length;
            } else if (labels != null) {
                count = labels.length;
            }
            if (selectedIndex == 0) {
                selectedIndex = count - 1;
            } else {
                selectedIndex--;
            }
            changed = true;
            dispatch(nextCommand);
            return true;
        } else if (keyCode == -5) {
            if (editState == 1) {
                dispatch(backCommand);
            } else if (editState == 0) {
                advance();
                dispatch(nextCommand);
            }
            return true;
        }
        return false;
    }

    public final void paint(Graphics g, int x, int y) {
        int originalX = x;
        int wrapWidth = getWidth();
        g.setColor(0);
        g.setFont(LocalizedText.errorFont);
        if (wrappedLines != null) {
            for (int line = 0; line < wrappedLines.length; line++) {
                LocalizedText.drawLineSegment(g, x, y, 4 | 16, wrappedLines, line);
                y += LocalizedText.getFontHeight(LocalizedText.errorFont);
            }
            // Under a title, the option row is indented by 6 px.
            x += 6;
        }
        if (isRunning()) {
            g.setColor(-1);
            // wrapWidth - x + originalX is the row width left after the indent; the white fill is
            // inset 4 px on each side and has 7 px rounded corners.
            g.fillRoundRect(x + 4, y + 4, wrapWidth - x + originalX - 8, rowHeight - 8, 7, 7);
        }
        Image frameIcon = isRunning() ? focusFrame : normalFrame;
        // Unfocused, the frame is inset 3 px on each side; focused, it fills the whole row.
        int frameX = isRunning() ? x : x + 3;
        int frameY = isRunning() ? y : y + 3;
        int frameWidth = wrapWidth - x + originalX - (isRunning() ? 0 : 6);
        int frameHeight = rowHeight - (isRunning() ? 0 : 6);
        GfxUtil.drawTiledFrame(g, frameIcon, frameX, frameY, frameWidth, frameHeight);
        g.setColor(0);
        g.setFont(LocalizedText.noteFont);
        if (isRunning()) {
            if (editState == 0) {
                int arrowY = y + rowHeight / 2;
                g.fillTriangle(x + 8, arrowY, x + 8 + 6, arrowY - 6,
                        x + 8 + 6, arrowY + 6);
                g.fillTriangle(wrapWidth - 4, arrowY, wrapWidth - 4 - 6, arrowY - 6,
                        wrapWidth - 4 - 6, arrowY + 6);
            }
        }
        // Half the row width plus 10 px gives the x of the text's centre, since the text is
        // anchored by its horizontal centre and top.
        int textX = (wrapWidth - x + originalX) / 2 + 4 + 6;
        int textY = y + (rowHeight / 2 - LocalizedText.getFontHeight(LocalizedText.noteFont) / 2);
        // The text may use the row width less 14 px, and 20 px less again while the arrows are
        // drawn.
        int textWidth = wrapWidth - x + originalX - 14;
        if (isRunning() && editState == 0) {
            textWidth -= 20;
        }
        if (codes != null) {
            TextUtils.drawEllipsized(LocalizedText.getString(codes[selectedIndex]), g, textX, textY,
                    0x10 | 1, LocalizedText.noteFont, textWidth);
        } else if (labels != null) {
            TextUtils.drawEllipsized(labels[selectedIndex], g, textX, textY, 0x10 | 1,
                    LocalizedText.noteFont, textWidth);
        }
        changed = false;
    }

    public final void layout(int maxWidth, int maxHeight) {
        width = maxWidth - left - right;
        height = 0;
        // Grows the row when the error font plus 2 px no longer fits inside the 8 px inset; e.g. a
        // 28 px font gives 30 > 26, so rowHeight becomes 38.
        if (LocalizedText.getFontHeight(LocalizedText.errorFont) + 2 > rowHeight - 8) {
            rowHeight = LocalizedText.getFontHeight(LocalizedText.errorFont) + 2 + 8;
        }
        // The title is wrapped once for the current width and cached; both set methods reset the
        // cache to null.
        if (wrappedLines == null && textCode != -1) {
            wrappedLines = LocalizedText.wrapText(textCode,
                    width, LocalizedText.errorFont, false);
        }
        if (wrappedLines != null) {
            height += wrappedLines.length * LocalizedText.getFontHeight(LocalizedText.errorFont);
        }
        // Total height is the number of title lines times the font height, plus the row and 1 px;
        // e.g. two 16 px lines give 32 + 34 + 1 = 67.
        height += rowHeight;
        height += 1;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final boolean needsRedraw() {
        if (changed) {
            changed = false;
            return true;
        }
        return false;
    }
}
