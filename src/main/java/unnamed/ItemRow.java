package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints MenuItem rows of a status menu, 30 px high: the row mark (/52.png when selectable,
 * /53.png otherwise), the presence icon of the status in code, then the label. The 4-px gaps
 * around them add up to the 16 px that ProgressBar's style-1 layout adds to the label width.
 */
public final class ItemRow extends ItemPainter
{
    private Image checkedIcon;
    private Image uncheckedIcon;

    public final void paintItem(Graphics g, int x, int y, Item i, boolean selected, int screen)
    {
        MenuItem item = (MenuItem) i;
        if (item != null)
        {
            if (selected)
            {
                GfxUtil.fillGradientBox(g, x, y, width - 1, 30 - 1, 0xb0e6fa, 0x00aff0, 1, 0x00aff0, LocalizedText.levelOrder);
            }
            Image mark;
            if (item.selectable)
            {
                // Icons are loaded lazily and kept until reset().
                if (checkedIcon == null)
                {
                    checkedIcon = LocalizedText.loadImage((short) 52);
                }
                mark = checkedIcon;
            }
            else
            {
                if (uncheckedIcon == null)
                {
                    uncheckedIcon = LocalizedText.loadImage((short) 53);
                }
                mark = uncheckedIcon;
            }
            // Anchor 6 is LEFT|VCENTER, centred on the row's middle.
            g.drawImage(mark, x + 4, y + 30 / 2, 6);
            Image status = LocalizedText.getStatusIcon((short) item.code);
            int left = 4 + mark.getWidth() + 4;
            g.drawImage(status, x + left, y + 30 / 2, 6);
            left += status.getWidth() + 4;
            // Black when visible, otherwise light grey.
            g.setColor(item.visible ? 0 : 14671839);
            int textY = y + 30 / 2 - LocalizedText.getFontHeight(MenuItemRenderer.menuFont) / 2;
            if (item.text == null)
            {
                g.setFont(MenuItemRenderer.menuFont);
                LocalizedText.drawTruncated(item.subCode, g, x + left, textY, 20, MenuItemRenderer.menuFont, width - left - 4);
            }
            else
            {
                TextUtils.drawEllipsized(item.text, g, x + left, textY, 20, MenuItemRenderer.menuFont, width - left - 4);
            }
        }
    }

    public final int measureHeight()
    {
        return 30;
    }

    public final void reset()
    {
        checkedIcon = null;
        uncheckedIcon = null;
    }
}
