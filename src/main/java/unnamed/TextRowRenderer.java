/*
 * Paints a TextItem as one title-font row, filled with a gradient and drawn in white text when
 * selected, and in black text otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRowRenderer extends ItemPainter
{
    public final void paintItem(Graphics g, int x, int y, Item item, boolean selected, int state)
    {
        TextItem i;
        if((i = (TextItem)item) != null)
        {
            if(selected)
            {
                GfxUtil.fillGradientBox(g, x, y, getWidth() - 1, measureHeight() - 1, 0xb0e6fa, 0x00aff0, 1, 0x00aff0, LocalizedText.levelOrder);
                // -1 has all colour bits set, which gives white.
                g.setColor(-1);
            } else
            {
                g.setColor(0);
            }
            // The text is vertically centred in a row 4 pixels taller than the font, with 3-pixel
            // side margins.
            if(i.text != null)
                TextUtils.drawEllipsized(i.text, g, x + 3, (y + measureHeight() / 2) - LocalizedText.getFontHeight(LocalizedText.titleFont) / 2, 20, LocalizedText.titleFont, getWidth() - 6);
        }
    }

    public final int measureHeight()
    {
        return LocalizedText.getFontHeight(LocalizedText.titleFont) + 4;
    }
}
