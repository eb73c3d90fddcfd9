/*
 * Lays out and draws a scrollable card: an icon with a rounded frame beside it holding wrapped
 * text, then either eight label and value rows (mode 1) or a framed block of wrapped listText
 * (mode 2). layout must run before paint, since it loads the icon, wraps both texts, fixes
 * lineHeight and the row arrangement, and computes contentHeight and the scroll bar's step count.
 * handleAction moves scrollOffset in 15-pixel steps and paint shifts every row by it, while
 * scrollIndex keeps the scroll bar's thumb in step. isHighlighted discards the scroll bar once the
 * content fits the height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PopupMenu widget implementation.
 * Displays a profile card with labelled fields, or a block of wrapped text.
 */
public final class PopupMenu extends Widget {
    /**
     * 1 shows the label and value rows and 2 the framed listText block; any other value draws only
     * the icon row.
     */
    public int mode;
    private Image icon;
    private Image arrowIcon;
    public String title;
    public short valueId;
    public String subtitle;
    private String detail;
    public String line3;
    public String line4;
    public String line5;
    public String line6;
    public String text;
    public String listText;
    /**
     * Wrap result for text, computed by layout and handed to TextUtils per line; paint needs it
     * set whenever text is non-null.
     */
    private int[] wrappedLines;
    private int[] listLines;
    private int labelWidth;
    private int valueWidth;
    /**
     * True when every value fits beside the label column; false selects the stacked arrangement,
     * for which layout has doubled lineHeight.
     */
    private boolean sideBySide;
    /**
     * Pixel height of everything paint draws, compared with height to decide whether scrolling is
     * possible.
     */
    private int contentHeight;
    private int scrollOffset;
    private int contentWidth;
    /**
     * Number of 15-pixel steps scrolled so far, passed to the scroll bar as its position.
     */
    private int scrollIndex;
    private ScrollBar scrollBar;
    private int lineHeight;

    /**
     * icon stays null until layout loads it, so paint cannot run before layout.
     */
    public PopupMenu() {
        mode = 1;
        icon = null;
        title = "";
        valueId = 0;
        subtitle = "";
        detail = "";
        line3 = "";
        line4 = "";
        line5 = "";
        line6 = "";
        text = "";
        listText = "";
        wrappedLines = null;
        listLines = null;
        labelWidth = 0;
        valueWidth = 0;
        sideBySide = false;
        contentWidth = 0;
        scrollIndex = 0;
        lineHeight = 0;
    }

    /**
     * When the content fits, the scroll bar is dropped, so paint stops drawing it and
     * updateScrollBar does nothing.
     */
    public final boolean isHighlighted() {
        if (contentHeight > height) {
            return true;
        }
        scrollBar = null;
        return false;
    }

    /**
     * scrollOffset is zero or negative (see handleAction), so rows above the top edge get
     * negative y values and are skipped or clipped.
     */
    public final void paint(Graphics graphics, int x, int y) {
        if (scrollBar != null) {
            scrollBar.drawAt(graphics, x + width - scrollBar.getRight(), y, false);
        }
        // Rows are placed from scrollOffset alone; the y argument only positions the scroll bar.
        int rowY = scrollOffset;
        graphics.setFont(LocalizedText.textFont);
        graphics.setColor(0x000000);
        rowY += 2;
        graphics.setColor(0xd4d4d4);
        // The icon row is drawn only while part of it is below the top edge. The frame starts 5
        // pixels before the arrow's right end, so the arrow overlaps its border, and it ends 3
        // pixels short of contentWidth.
        if (rowY + icon.getHeight() > 0) {
            graphics.drawImage(icon, x + 2 + 1, rowY, 20);
            graphics.drawRoundRect(x + 2 + 1 + icon.getWidth() + getArrowIcon().getWidth() - 5, rowY,
                contentWidth - (x + 2 + 1 + icon.getWidth() + getArrowIcon().getWidth() - 5) - 2 - 1,
                icon.getHeight() - 1, 5, 5);
            // Anchor 6 is VCENTER | LEFT, so the arrow's middle sits on the icon's vertical
            // centre.
            graphics.drawImage(getArrowIcon(), x + 2 + 1 + icon.getWidth(), rowY + icon.getHeight() / 2, 6);
        }
        graphics.setColor(0);
        graphics.setFont(LocalizedText.linkFont);
        if (rowY + icon.getHeight() + 15 > 0 && text != null) {
            // Calculate number of visible text lines
            int maxLines = (icon.getHeight() - 1 - 8) / LocalizedText.getFontHeight(LocalizedText.linkFont);
            int lineY = rowY + 4;
            int line = 0;
            while (line < wrappedLines.length) {
                if (line >= maxLines - 1 && maxLines != wrappedLines.length) {
                    TextUtils.drawWrappedLineEllipsized(text, graphics,
                        x + 2 + 1 + icon.getWidth() + getArrowIcon().getWidth() + 4, lineY, 20, wrappedLines, line,
                        LocalizedText.linkFont,
                        contentWidth - (x + 2 + 1 + icon.getWidth() + getArrowIcon().getWidth() + 4) - 2 - 1 - 4);
                    break;
                }
                TextUtils.drawWrappedLine(text, graphics,
                    x + 2 + 1 + icon.getWidth() + getArrowIcon().getWidth() + 4, lineY, 20, wrappedLines, line);
                lineY += LocalizedText.getFontHeight(LocalizedText.linkFont);
                line++;
            }
        }
        // The rows begin 15 pixels below the icon row, the same gap the text check above uses.
        int listY = rowY + icon.getHeight() + 15;
        Font boldFont = LocalizedText.boldFont;
        int rowHeight = 24;
        if (mode == 1) {
            int colX;
            // The label column's right edge lines up with the wider of the icon and the longest
            // label.
            if (icon.getWidth() >= labelWidth) {
                colX = x + 2 + 1 + icon.getWidth();
            } else {
                colX = x + 2 + 1 + labelWidth;
            }
            int colRight = colX;
            // When sideBySide is false, layout has already doubled lineHeight. Each label then starts
            // at the left edge, and its value is drawn half a row below it.
            if (sideBySide) {
                // Normal layout
            } else {
                colRight = width - 2;
                colX = 2;
                rowHeight = 20;
            }
            graphics.setFont(boldFont);
            // The value passed as rowHeight is an anchor: 24 is TOP | RIGHT, so labels right-align
            // against colX, while the stacked case uses 20 (TOP | LEFT) from x 2.
            LocalizedText.drawTruncated((short) 160, graphics, colX, listY, rowHeight, boldFont, colRight);
            LocalizedText.drawTruncated((short) 161, graphics, colX, listY + lineHeight, rowHeight, boldFont, colRight);
            LocalizedText.drawTruncated((short) 162, graphics, colX, listY + 2 * lineHeight, rowHeight, boldFont, colRight);
            LocalizedText.drawTruncated((short) 163, graphics, colX, listY + 3 * lineHeight, rowHeight, boldFont, colRight);
            LocalizedText.drawTruncated((short) 164, graphics, colX, listY + 4 * lineHeight, rowHeight, boldFont, colRight);
            LocalizedText.drawTruncated((short) 262, graphics, colX, listY + 5 * lineHeight, rowHeight, boldFont, colRight);
            LocalizedText.drawTruncated((short) 264, graphics, colX, listY + 6 * lineHeight, rowHeight, boldFont, colRight);
            LocalizedText.drawTruncated((short) 263, graphics, colX, listY + 7 * lineHeight, rowHeight, boldFont, colRight);
            graphics.setFont(LocalizedText.smallFont);
            // Values start 2 pixels right of the label column.
            colX += 2;
            Font small = LocalizedText.smallFont;
            int valueRight = width - colX - 2;
            if (sideBySide) {
                // Normal layout
            } else {
                // For example, a lineHeight of 16 doubled to 32 puts each value 16 pixels under
                // its label, indented to x 5.
                valueRight = width - 5;
                colX = 5;
                listY += lineHeight / 2;
            }
            TextUtils.drawEllipsized(title, graphics, colX, listY, 20, small, valueRight);
            LocalizedText.drawTruncated(valueId, graphics, colX, listY + lineHeight, 20, small, valueRight);
            TextUtils.drawEllipsized(subtitle, graphics, colX, listY + 2 * lineHeight, 20, small, valueRight);
            TextUtils.drawEllipsized(detail, graphics, colX, listY + 3 * lineHeight, 20, small, valueRight);
            TextUtils.drawEllipsized(line3, graphics, colX, listY + 4 * lineHeight, 20, small, valueRight);
            TextUtils.drawEllipsized(line4, graphics, colX, listY + 5 * lineHeight, 20, small, valueRight);
            TextUtils.drawEllipsized(line5, graphics, colX, listY + 6 * lineHeight, 20, small, valueRight);
            TextUtils.drawEllipsized(line6, graphics, colX, listY + 7 * lineHeight, 20, small, valueRight);
            return;
        } else if (mode == 2) {
            // The frame is one font line taller than the wrapped lines, matching the extra line
            // layout adds to contentHeight.
            graphics.setColor(0xd4d4d4);
            graphics.drawRoundRect(x + 2 + 1, listY, contentWidth - (x + 6),
                (listLines.length + 1) * LocalizedText.getFontHeight(LocalizedText.linkFont), 5, 5);
            graphics.setColor(0);
            if (listText != null) {
                int startRow = 0;
                // Rows wholly above the top are skipped: with listY -50 and a 12-pixel font,
                // startRow = 62 / 12 - 1 = 4, whose top lands at -50 + 4 + 48 = 2.
                if (listY < 0) {
                    startRow = (12 - listY) / LocalizedText.getFontHeight(LocalizedText.linkFont) - 1;
                }
                if (startRow < 0) {
                    startRow = 0;
                }
                int rowTop = listY + 4 + startRow * LocalizedText.getFontHeight(LocalizedText.linkFont);
                // Drawing stops once a row would start below the visible height.
                for (int row = startRow; row < listLines.length && rowTop <= height; row++) {
                    TextUtils.drawWrappedLine(listText, graphics, x + 2 + 1 + 4, rowTop, 20, listLines, row);
                    rowTop += LocalizedText.getFontHeight(LocalizedText.linkFont);
                }
            }
        }
    }

    /**
     * The arrow image is loaded on first use and cached, since layout and paint both ask for its
     * width.
     */
    private Image getArrowIcon() {
        if (arrowIcon == null) {
            arrowIcon = LocalizedText.loadImage((short) 0x2d);
        }
        return arrowIcon;
    }

    public final void layout(int maxWidth, int maxHeight) {
        if (title != null) {
            // Only this exact title string selects the alternative icon image.
            if (title.equals("echo123")) {
                icon = LocalizedText.loadImage((short) 0x44);
            } else {
                icon = LocalizedText.loadImage((short) 0x2c);
            }
        }
        // A fresh scroll bar is made on each layout, and scrollIndex restarts at 0 along with
        // scrollOffset below.
        scrollBar = new ScrollBar();
        // contentWidth is the width left for content once the scroll bar's width is taken out.
        contentWidth = width = maxWidth - left - right;
        if (scrollBar != null) {
            scrollIndex = 0;
            scrollBar.layout(width, height);
            contentWidth -= scrollBar.getRight();
        }
        height = maxHeight;
        scrollOffset = 0;
        if (text != null) {
            // The text column is contentWidth less the 3-pixel inset, icon, arrow, 4-pixel text
            // inset and the frame's right margins, the same span paint uses (with x of 0) for the
            // ellipsized last line.
            wrappedLines = TextUtils.wrapText(text, contentWidth - (3 + icon.getWidth() + getArrowIcon().getWidth() + 4) - 2 - 1 - 4,
                contentWidth - (3 + icon.getWidth() + getArrowIcon().getWidth() + 4) - 2 - 1 - 4, LocalizedText.linkFont);
        }
        // lineHeight is the taller of the small and bold fonts plus 2, so a label and its value
        // share a row; fonts 12 and 14 high give 16.
        if ((lineHeight = LocalizedText.getFontHeight(LocalizedText.smallFont))
            < LocalizedText.getFontHeight(LocalizedText.boldFont)) {
            lineHeight = LocalizedText.getFontHeight(LocalizedText.boldFont);
        }
        lineHeight += 2;
        contentHeight = icon.getHeight() + 20;
        if (mode == 1) {
            contentHeight += 8 * lineHeight;
            labelWidth = 0;
            valueWidth = 0;
            labelWidth = Math.max(LocalizedText.measureWidth((short) 160, LocalizedText.boldFont), labelWidth);
            labelWidth = Math.max(LocalizedText.measureWidth((short) 161, LocalizedText.boldFont), labelWidth);
            labelWidth = Math.max(LocalizedText.measureWidth((short) 162, LocalizedText.boldFont), labelWidth);
            labelWidth = Math.max(LocalizedText.measureWidth((short) 163, LocalizedText.boldFont), labelWidth);
            labelWidth = Math.max(LocalizedText.measureWidth((short) 164, LocalizedText.boldFont), labelWidth);
            labelWidth = Math.max(LocalizedText.measureWidth((short) 262, LocalizedText.boldFont), labelWidth);
            labelWidth = Math.max(LocalizedText.measureWidth((short) 264, LocalizedText.boldFont), labelWidth);
            labelWidth = Math.max(LocalizedText.measureWidth((short) 263, LocalizedText.boldFont), labelWidth);
            valueWidth = Math.max(LocalizedText.smallFont.stringWidth(title), valueWidth);
            valueWidth = Math.max(LocalizedText.measureWidth(valueId, LocalizedText.smallFont), valueWidth);
            valueWidth = Math.max(LocalizedText.smallFont.stringWidth(subtitle), valueWidth);
            valueWidth = Math.max(LocalizedText.smallFont.stringWidth(detail), valueWidth);
            valueWidth = Math.max(LocalizedText.smallFont.stringWidth(line3), valueWidth);
            valueWidth = Math.max(LocalizedText.smallFont.stringWidth(line4), valueWidth);
            valueWidth = Math.max(LocalizedText.smallFont.stringWidth(line5), valueWidth);
            valueWidth = Math.max(LocalizedText.smallFont.stringWidth(line6), valueWidth);
            int leftEdge;
            // leftEdge repeats paint's label-column edge, with x taken as 0.
            if (icon.getWidth() >= labelWidth) {
                leftEdge = 3 + icon.getWidth();
            } else {
                leftEdge = 3 + labelWidth;
            }
            // With icon width 40, widest label 50 and maxWidth 176, leftEdge is 53, and any value
            // of 119 pixels or more forces the stacked layout, which adds eight more rows and
            // doubles lineHeight.
            if (valueWidth >= maxWidth - leftEdge - 2 - 2) {
                contentHeight += 8 * lineHeight;
                lineHeight <<= 1;
                sideBySide = false;
            } else {
                sideBySide = true;
            }
        } else if (mode == 2) {
            if (listText != null) {
                // listText wraps 12 pixels narrower than contentWidth to leave room for the frame
                // and the 7-pixel text inset.
                listLines = TextUtils.wrapText(listText, contentWidth - 12, contentWidth - 12, LocalizedText.linkFont);
            }
            // One extra font line plus 8 pixels covers the frame and its padding around the
            // wrapped lines.
            contentHeight += (listLines.length + 1) * LocalizedText.getFontHeight(LocalizedText.linkFont) + 4;
            contentHeight += 4;
        }
        if (scrollBar != null) {
            // Laid out again now that height equals maxHeight, before the step count sizes the
            // thumb from it.
            scrollBar.layout(width, height);
            // Scrolling moves 15 pixels per step, matching handleAction, and the step count is
            // rounded up. For example, 100 pixels of overflow gives 6 full steps plus a partial
            // one, so 7.
            int steps = (contentHeight - height) / 15;
            if ((contentHeight - height) % 15 != 0) {
                steps++;
            }
            scrollBar.setItemCount(steps);
            updateScrollBar();
        }
    }

    /**
     * Action 1 scrolls up and action 6 scrolls down, each by 15 pixels. The offset is clamped to
     * the range 0 down to -(contentHeight - height), and stays 0 while the content fits. The method
     * returns false only when already at that limit, or for any other action.
     */
    public final boolean handleAction(int action, boolean pressed) {
        if (action == 1) {
            if (scrollOffset == 0) {
                return false;
            }
            int next;
            if ((next = scrollOffset + 15) > 0) {
                scrollOffset = 0;
            } else {
                scrollOffset = next;
            }
            // scrollIndex counts steps, so a final partial step still counts as one, matching the
            // rounded-up count from layout; the scroll bar clamps it to that range.
            scrollIndex--;
            updateScrollBar();
            return true;
        } else if (action == 6) {
            int range = Math.max(contentHeight - height, 0);
            if (scrollOffset == -range) {
                return false;
            }
            int next;
            if ((next = scrollOffset - 15) < -range) {
                scrollOffset = -range;
            } else {
                scrollOffset = next;
            }
            scrollIndex++;
            updateScrollBar();
            return true;
        }
        return false;
    }

    private void updateScrollBar() {
        if (scrollBar != null) {
            scrollBar.setPosition(scrollIndex);
        }
    }

    public final boolean isFocusable() {
        return true;
    }

    /**
     * The value is stored after TextUtils.formatDateString, and only layout measures it, so layout
     * must run again for a wider value to change the arrangement.
     */
    public final void setDetail(String value) {
        detail = TextUtils.formatDateString(value);
    }
}
