package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page of one styled text (a string id with <a>, <b>, <i> markup) that scrolls by lines. Links
 * on screen can be selected: DOWN and UP move to the next or previous visible link, and scroll a
 * line when there is none. FIRE on a selected link posts event 0 (open it); every change of the
 * selected link posts event 4.
 */
public class ScrollableList extends Widget {

    private static final Font font = LocalizedText.plainFont;
    private final short textId;
    private final long[] spans;
    private final int linkCount;
    private int[] lines;
    private int firstLine = 0;
    private int visibleLines = 0;
    /**
     * Zero-based among the links only, as getSpan and drawStyledLine count them; -1 for none.
     */
    private int selectedLink = -1;
    private final Binding openBinding = new Binding(this, 0);
    private final Binding moveBinding = new Binding(this, 4);

    /**
     * The text must already be loaded.
     */
    public ScrollableList(short textId) {
        this.textId = textId;
        spans = LocalizedText.parseStyledSpans(textId);
        int count = 0;
        for (int i = 0; i < spans.length; i++) {
            if ((int) (spans[i] & 0xFF) == 1) {
                count++;
            }
        }
        linkCount = count;
    }

    /**
     * The selected link's text, or null when no link is selected.
     */
    public final String getSelectedText() {
        return LocalizedText.getSpan(spans, selectedLink);
    }

    /**
     * Takes the whole height offered and wraps the text 4 px inside each side. The scroll position
     * and the selected link are kept, since the canvas lays items out again for other reasons.
     */
    public final void layout(int availableWidth, int availableHeight) {
        width = availableWidth - left - right;
        height = availableHeight - top - bottom;
        lines = LocalizedText.wrapText(textId, width - 8, font, true);
        visibleLines = height / LocalizedText.getFontHeight(font);
    }

    protected final void paint(Graphics g, int x, int y) {
        g.setColor(0);
        g.setFont(font);
        for (int k = firstLine; k < lines.length && k < firstLine + visibleLines; k++) {
            LocalizedText.drawStyledLine(textId, g, x + 4, y, Graphics.TOP | Graphics.LEFT, lines, k, spans, selectedLink);
            y += LocalizedText.getFontHeight(font);
        }
    }

    /**
     * Index of the line holding the start of the given link.
     */
    private int lineOf(int link) {
        int start = 0;
        for (int i = 0, n = -1; i < spans.length; i++) {
            if ((int) (spans[i] & 0xFF) == 1 && ++n == link) {
                start = (int) ((spans[i] >> 24) & 0xFFFF);
                break;
            }
        }
        int line = 0;
        while (line + 1 < lines.length && (lines[line + 1] >> 16) <= start) {
            line++;
        }
        return line;
    }

    /**
     * Canvas.UP and Canvas.DOWN; not consumed at the ends of the text, so the canvas can move on.
     */
    public final boolean handleAction(int direction, boolean held) {
        int link = selectedLink;
        if (direction == Canvas.DOWN) {
            int next = link + 1;
            while (next < linkCount && lineOf(next) < firstLine) {
                next++;
            }
            if (next < linkCount && lineOf(next) < firstLine + visibleLines) {
                link = next;
            } else if (firstLine + visibleLines < lines.length) {
                firstLine++;
            } else {
                return false;
            }
        } else if (direction == Canvas.UP) {
            int previous = (link == -1 ? linkCount : link) - 1;
            while (previous >= 0 && lineOf(previous) >= firstLine + visibleLines) {
                previous--;
            }
            if (previous >= 0 && lineOf(previous) >= firstLine) {
                link = previous;
            } else if (firstLine > 0) {
                firstLine--;
            } else {
                return false;
            }
        } else {
            return false;
        }
        // A link scrolled off the screen is no longer selected.
        if (link != -1 && (lineOf(link) < firstLine || lineOf(link) >= firstLine + visibleLines)) {
            link = -1;
        }
        if (link != selectedLink) {
            selectedLink = link;
            dispatch(moveBinding);
        }
        return true;
    }

    /**
     * FIRE (-5) on a selected link asks to open it.
     */
    public final boolean handleKey(int keyCode) {
        if (keyCode == -5 && selectedLink != -1) {
            dispatch(openBinding);
            return true;
        }
        return false;
    }

    /**
     * The canvas selects and focuses only highlighted items.
     */
    public final boolean isHighlighted() {
        return true;
    }

    /**
     * Cleared before it is redrawn alone after a scroll.
     */
    public final boolean isFocusable() {
        return true;
    }
}
