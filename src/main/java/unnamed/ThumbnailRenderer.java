package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints a SearchResult row: a shared thumbnail image loaded once when the class initialises, its
 * text beside it, and an optional hint line beneath. The row height fits two title-font lines with
 * padding.
 */
public final class ThumbnailRenderer extends ItemPainter {
    private static Image defaultThumbnail;

    public final void paintItem(Graphics g, int x, int y, Item item, boolean selected, int state) {
        SearchResult i2;
        if((i2 = (SearchResult)item) != null) {
            if(selected)
                GfxUtil.fillGradientBox(g, x, y, getWidth() - 1, measureHeight() - 1, 0xb0e6fa, 0x00aff0, 1, 0x00aff0, LocalizedText.levelOrder);
            g.drawImage(defaultThumbnail, x + 3, y + 3, 20);
            g.setColor(0);
            // The value is shown when it is non-empty, otherwise the label.
            String printtext = i2.value == null || i2.value.length() <= 0 ? i2.label : i2.value;
            // Text width uses the width field and leaves room for the thumbnail plus 15 pixels of
            // padding.
            TextUtils.drawEllipsized(printtext, g, ((x + 3) - -defaultThumbnail.getWidth()) - -3, ((y + 3) - -(defaultThumbnail.getHeight() / 2)) - LocalizedText.getFontHeight(LocalizedText.titleFont) / 2, 20, LocalizedText.titleFont, width - defaultThumbnail.getWidth() - 3 - 12);
            g.setFont(LocalizedText.hintFont);
            if(i2.hint != null && i2.hint.length() > 0)
                TextUtils.drawEllipsized(i2.hint, g, ((x + 3) - -defaultThumbnail.getWidth()) - -3, ((y + 3) - -(defaultThumbnail.getHeight() / 2)) + LocalizedText.getFontHeight(LocalizedText.titleFont) / 2, 20, LocalizedText.hintFont, width - defaultThumbnail.getWidth() - 3 - 12);
        }
    }

    public final int measureHeight() {
        // With a font height of 14 this gives 6 + (11 - 7) + 28 = 38 pixels.
        return 6 + (11 - LocalizedText.getFontHeight(LocalizedText.titleFont) / 2) + (LocalizedText.getFontHeight(LocalizedText.titleFont) << 1);
    }

    static  {
        defaultThumbnail = LocalizedText.loadImage((short)80);
    }
}
