/*
 * Paints one ServerEntry row: a gradient when selected, an optional check box, the status icon,
 * the display name, and a secondary text that sits beneath the name when selected or in grey to
 * its right otherwise. getSpacing picks the variant: 1 adds the check box and leaves out the
 * secondary text, 0 shows it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemRenderer extends ItemPainter
{
    private Image checkedIcon;
    private Image uncheckedIcon;

    public final void paintItem(Graphics g, int x, int y, Item item, boolean selected, int state)
    {
        ServerEntry entry = (ServerEntry)item;
        if(entry != null)
        {
            Image icon = LocalizedText.getStatusIcon((short)entry.status);
            int checkMark = 0;
            Image checkPart = null;
            // Selected rows use getNoSelection as their height unless it equals the noSelection
            // field; all other rows use the fixed 28.
            int rowHeight = getNoSelection() != ItemRenderer.noSelection && selected ? getNoSelection() : measureHeight();
            if(selected)
                GfxUtil.fillGradientBox(g, x, y, getWidth() - 1, rowHeight - 1, 0xb0e6fa, 0x00aff0, 1, 0x00aff0, LocalizedText.levelOrder);
            if(getSpacing() == 1)
            {
                if(entry.selected)
                {
                    // Check images are loaded on first use and stay cached until reset clears
                    // them.
                    if(checkedIcon == null)
                        checkedIcon = LocalizedText.loadImage((short)41);
                    checkPart = checkedIcon;
                } else
                {
                    if(uncheckedIcon == null)
                        uncheckedIcon = LocalizedText.loadImage((short)39);
                    checkPart = uncheckedIcon;
                }
                checkMark = checkPart.getWidth() + 3;
                // Anchor 6 is VCENTER|LEFT, so the box is centred on the row's middle; anchor 20
                // below is TOP|LEFT.
                g.drawImage(checkPart, x + 3, y + rowHeight / 2, 6);
            }
            // Subtracting a negative adds, so the icon sits at x + checkMark + 3.
            g.drawImage(icon, (x + checkMark) - -3, y + 3, 20);
            g.setColor(0);
            TextUtils.drawEllipsized(entry.details.getDisplayName(), g, ((x + 3) - -icon.getWidth()) - -3 + checkMark, ((y + 3) - -(icon.getHeight() / 2)) - LocalizedText.getFontHeight(LocalizedText.titleFont) / 2, 20, selected ? LocalizedText.titleFont : LocalizedText.hintFont, getWidth() - 9 - icon.getWidth() - checkMark);
            if(selected && getSpacing() == 0)
            {
                // For an active entry lastName is shown when getDisplayName returns a different
                // object than lastName; otherwise, and for inactive entries, website is shown.
                TextUtils.drawEllipsized(entry.isActive() ? entry.details.getDisplayName() != entry.details.lastName ? entry.details.lastName : entry.details.website : entry.details.website, g, ((x + 3) - -icon.getWidth()) - -3 + checkMark, ((y + 3) - -(icon.getHeight() / 2)) + LocalizedText.getFontHeight(LocalizedText.titleFont) / 2, 20, LocalizedText.hintFont, getWidth() - 9 - icon.getWidth() - checkMark);
                return;
            }
            if(!selected && getSpacing() == 0)
            {
                Font f = g.getFont();
                int sw = f.stringWidth(entry.details.getDisplayName());
                g.setColor(0x666666);
                TextUtils.drawEllipsized(entry.isActive() ? entry.details.getDisplayName() != entry.details.lastName ? entry.details.lastName : entry.details.website : entry.details.website, g, ((((x + 3) - -icon.getWidth()) - -3 + checkMark) - -sw) - -3, ((y + 3) - -(icon.getHeight() / 2)) - LocalizedText.getFontHeight(LocalizedText.titleFont) / 2, 20, LocalizedText.hintFont, getWidth() - 12 - icon.getWidth() - sw);
            }
        }
    }

    public final int measureHeight()
    {
        return 28;
    }

    public final void reset()
    {
        checkedIcon = null;
        uncheckedIcon = null;
    }

    public final int getNoSelection()
    {
        // For spacing 0 the height fits two title lines: a font height of 14 gives 6 + (11 - 7) +
        // 28 = 38.
        if(getSpacing() == 0)
            return 6 + (11 - LocalizedText.getFontHeight(LocalizedText.titleFont) / 2) + (LocalizedText.getFontHeight(LocalizedText.titleFont) << 1);
        else
            return measureHeight();
    }
}
