/*
 * Paints one menu row of fixed 30-pixel height. Scrolled rows get a gradient highlight. When
 * spacing is 1, a check icon is drawn, chosen by the item's selectable flag. The label is
 * ellipsized to the remaining width, and bold items get a right-pointing triangle. The two icons
 * load lazily on first use and stay cached until reset clears them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItemRenderer extends ItemPainter
{
  private Image checkedIcon;
  private Image uncheckedIcon;
  public static final Font menuFont = LocalizedText.labelFont;

  public final void paintItem(Graphics g, int offX, int offY, Item i, boolean scrolled, int scrollPos)
  {
    MenuItem item = (MenuItem)i;
    g.setFont(menuFont);
    if (item != null) {
      if (scrolled)
      {
        GfxUtil.fillGradientBox(g, offX, offY, width - 1, 30 - 1, 11593466, 45040, 1, 45040, LocalizedText.levelOrder);
      }

      int x = 4;
      // Visible items are drawn in black; otherwise one of two other colours is used, picked by
      // whether scrollPos equals one fixed value.
      if (item.visible) g.setColor(0); else if (scrollPos == 15592942) g.setColor(-1); else {
        g.setColor(14671839);
      }
      if (spacing == 1)
      {
        Image icon;
        if (item.selectable) {
          if (checkedIcon == null) {
            checkedIcon = LocalizedText.loadImage((short)52);
          }
          icon = checkedIcon;
        } else {
          if (uncheckedIcon == null) {
            uncheckedIcon = LocalizedText.loadImage((short)53);
          }
          icon = uncheckedIcon;
        }
        // Anchor 6 is Graphics.VCENTER | Graphics.LEFT, so the icon's vertical centre sits on the
        // row's middle line at offY + 15.
        g.drawImage(icon, offX + 4, offY + 30 / 2, 6);

        int iconWidth = icon.getWidth();
        // Text starts after the icon plus a 3-pixel gap; a 12-pixel icon moves x from 4 to 19.
        x += iconWidth + 3;
      }

      if (item.text == null) {
        // Usable width drops the left inset and a 4-pixel right margin, plus 10 more pixels kept
        // free for the bold triangle.
        LocalizedText.drawTruncated(item.subCode, g, offX + x, offY + 30 / 2 - LocalizedText.getFontHeight(menuFont) / 2, 20, menuFont, width - x - 4 - (item.bold ? 10 : 0));
      }
      else
      {
        TextUtils.drawEllipsized(item.text, g, offX + x, offY + 30 / 2 - LocalizedText.getFontHeight(menuFont) / 2, 20, menuFont, width - x - 4 - (item.bold ? 10 : 0));
      }

      if (item.bold) {
        int tipX = width - 4;
        int tipY = offY + 30 / 2;
        int baseX = width - 4 - 6;
        int baseTopY = offY + 30 / 2 - 6;
        int baseBottomY = offY + 30 / 2 + 6;
        // The triangle is 6 pixels wide and 12 tall, with its tip at width - 4 on the row's centre
        // line.
        g.fillTriangle(tipX, tipY, baseX, baseTopY, baseX, baseBottomY);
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
