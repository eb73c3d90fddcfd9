/*
 * Paints one menu row 30 pixels tall: a gradient band when the list has focus, an optional icon
 * centred vertically at the left, and the item text to its right, cut to fit the remaining width.
 * Icons are loaded on first use into a static four-slot cache shared by every renderer, and
 * reset() empties that cache so the icons reload on the next paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item renderer that paints a {@link MenuItem} as a 30-px row with a cached menu icon,
 * a highlighted gradient when {@code listFocused}, and ellipsized text.
 */
public final class ListItemRenderer extends ItemPainter {
    private static Image[] iconCache;
    private int iconWidth = 0;

    public final void paintItem(Graphics g, int x, int y, Item entry, boolean listFocused,
                                int index) {
        MenuItem menuItem = (MenuItem) entry;
        g.setFont(LocalizedText.labelFont);
        if (menuItem != null) {
            if (listFocused) {
                g.setColor(-1);
            } else {
                g.setColor(0);
            }
            Image icon;
            short iconId = (short) menuItem.imageId;
            if (iconId == 0) {
                icon = null;
            } else {
                if (iconCache == null) {
                    iconCache = new Image[4];
                }
                // The slot is imageId minus 46, so only ids 46 to 49 fit the cache; id 0 means the
                // row has no icon.
                if (iconCache[iconId - 46] == null) {
                    iconCache[iconId - 46] = LocalizedText.loadImage(iconId);
                }
                icon = iconCache[iconId - 46];
            }
            if (listFocused) {
                GfxUtil.fillGradientBox(g, x, y, width - 1, 30 - 1,
                        0xb0e6fa, 0x00aff0, 1, 0x00aff0, LocalizedText.levelOrder);
            }
            if (icon != null) {
                g.drawImage(icon, x + 4, y + 30 / 2, 2 | 4);
                iconWidth = icon.getWidth();
            } else {
                iconWidth = 0;
            }
            g.setColor(0);
            // Text starts 4 px past the icon and may use width minus 13 minus the icon width, e.g.
            // a 240 px row with a 20 px icon leaves 207 px.
            TextUtils.drawEllipsized(menuItem.text, g, (x + 4 + iconWidth) + 4,
                    (y + 30 / 2) - LocalizedText.getFontHeight(LocalizedText.labelFont) / 2, 4 | 16,
                    LocalizedText.labelFont, (width - 1 - 12) - iconWidth);
        }
    }

    public final int measureHeight() {
        return 30;
    }

    public final void reset() {
        iconCache = null;
    }
}
