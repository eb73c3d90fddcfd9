/*
 * Draws a list entry as a blue 30 px header band with an icon and title, plus an optional grey 30
 * px band below holding a centred label, shown once a label id or plain text is set. The icon slot
 * shows an animated spinner while the row is inactive or selected, for icon types other than 2;
 * otherwise it shows the status icon for types 1 and 3 when one is set, or else the plain icon.
 * Each mutator sets dirty and needsRedraw consumes it, and layout sizes the row to 31 or 61 px.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Single-row list item: icon + title + optional subtitle + optional status icon,
 * plus an optional second row (action label with arrows).
 */
public final class ListRow extends Widget {

    private int iconType = 2;
    public Image icon;
    private Image statusIcon;
    private Sprite spinner;
    public short itemId = -1;
    public String text;
    public String subtitle;
    public int defaultIcon;
    private boolean active;
    public boolean selected;
    public boolean dirty;
    private int frameDelay;
    private long lastFrameTime;
    private int iconX;
    private Image leftArrow;
    private Image rightArrow;
    private boolean linked;
    public boolean checked;

    public ListRow() {
        icon = null;
        itemId = -1;
        text = null;
        subtitle = null;
        defaultIcon = 0;
        active = true;
        selected = false;
        dirty = false;
        frameDelay = 250;
        linked = false;
        checked = false;
        lastFrameTime = 0L;
        iconX = 0;
        leftArrow = null;
        rightArrow = null;
        icon = LocalizedText.loadImage((short) 64);
        Image spriteImg = LocalizedText.loadImage((short) 65);
        // Frames are square, as wide as the strip image; a reference pixel at the left edge,
        // half-way down, lets paint centre the spinner vertically on the header band.
        spinner = new Sprite(spriteImg, spriteImg.getWidth(), spriteImg.getWidth());
        spinner.defineReferencePixel(0, spinner.getHeight() / 2);
        // The starting height assumes both bands (2 * 30 + 1); layout recomputes it.
        height = 61;
    }

    /**
     * Sets the second-row label, the arrow images and the icon type.
     */
    public final void setContent(int headerIcon, int leftArrowIcon, int rightArrowIcon,
                                 int itemIconType) {
        // The value passed as headerIcon becomes the label id of the second band, which makes that
        // band appear; any plain text is dropped.
        itemId = (short) headerIcon;
        text = null;
        iconType = itemIconType;
        if (leftArrowIcon != -1) {
            leftArrow = LocalizedText.loadImage((short) leftArrowIcon);
        } else {
            leftArrow = null;
        }
        if (rightArrowIcon != -1) {
            rightArrow = LocalizedText.loadImage((short) rightArrowIcon);
        } else {
            rightArrow = null;
        }
        dirty = true;
        // Type 2 restores the default icon; other types look the icon up from defaultIcon, which
        // onReset sets to 1.
        if (itemIconType == 2) {
            icon = LocalizedText.loadImage((short) 64);
        } else {
            icon = LocalizedText.getStatusIcon((short) defaultIcon);
        }
    }

    /**
     * Sets a plain text body for the second row (no label id).
     */
    public final void setText(String s) {
        itemId = -1;
        text = s;
        dirty = true;
    }

    public final void paint(Graphics g, int x, int y) {
        int i;

        g.setColor(0x336ac2);
        g.drawLine(x, y, width, y);
        GfxUtil.fillGradientBox(g, x, y, width, 30, 0x578bdd, 0x3b77d8, 1, 0x3875d7, new int[0]);
        g.drawLine(x, y + 30, width, y + 30);
        int j = (width - 24 - 10) - icon.getWidth();
        iconX = x + 5;
        if ((!active && iconType != 2) || (selected && iconType != 2)) {
            // The spinner advances at most once per frameDelay (250 ms); needsRedraw keeps
            // returning true in this state, so paint runs often enough to animate it.
            if (System.currentTimeMillis() - lastFrameTime > frameDelay) {
                spinner.nextFrame();
                lastFrameTime = System.currentTimeMillis();
            }
            spinner.setRefPixelPosition(iconX, y + 15);
            spinner.paint(g);
        } else if ((iconType == 1 || iconType == 3) && statusIcon != null) {
            g.drawImage(statusIcon, iconX, y + 15, 2 | 4);
        } else {
            g.drawImage(icon, iconX, y + 15, 2 | 4);
        }
        g.setColor(-1);
        int k = 30 - LocalizedText.getFontHeight(LocalizedText.headerFont);
        // Half the spare height of the header band, clamped at 0, so the title's bottom edge sits
        // that far above the band's lower edge; e.g. a 20 px font gives k = 10 and l = 5.
        int l = k <= 0 ? 0 : k / 2;
        if (iconType == 2) {
            g.setFont(LocalizedText.headerFont);
            LocalizedText.drawText((short) 0, g,
                    (10 + x) + icon.getWidth(), (y + 30) - l, Graphics.BOTTOM | Graphics.LEFT);
        } else if (subtitle != null) {
            TextUtils.drawEllipsized(subtitle, g,
                    (10 + x) + icon.getWidth(), (y + 30) - l, Graphics.BOTTOM | Graphics.LEFT,
                    LocalizedText.headerFont, j);
        }
        if (itemId != -1 || text != null) {
            int j2 = y + 30;
            GfxUtil.fillGradientBox(g, x, j2, width, 30, 0xf3f3f3, 0xe6e6e6, 0, 0,
                    new int[0]);
            g.setColor(0xd0d0d0);
            g.drawLine(x, j2 + 30, width, j2 + 30);
            g.setColor(0xf0f0f0);
            g.drawLine(x, (j2 + 30) + 1, width, (j2 + 30) + 1);
            g.setColor(0);
            // The arrow images are only measured below for spacing; the arrows themselves are
            // drawn as 6 px triangles near each edge.
            if (iconType == 1 || iconType == 3) {
                if (leftArrow != null) {
                    g.fillTriangle(x + 5, j2 + 15,
                            (x + 5) + 6, (j2 + 15) - 6, (x + 5) + 6, j2 + 15 + 6);
                }
                if (rightArrow != null) {
                    g.fillTriangle(width - 5, j2 + 15,
                            (width - 5) - 6, (j2 + 15) - 6, (width - 5) - 6, j2 + 15 + 6);
                }
            }
            i = 0;
            int k2 = width;
            int l2 = width / 2;
            if (leftArrow != null) {
                // Shift binds looser than addition, so this is width - 2 * (12 + arrow width);
                // e.g. width 240 with an 8 px arrow gives 200, the space between mirrored arrow
                // margins.
                i = width - (12 + leftArrow.getWidth() << 1);
            } else if (rightArrow != null) {
                i = width - (12 + rightArrow.getWidth() << 1);
            } else {
                k2 = width - 10;
            }
            int i3 = LocalizedText.measureWidth(itemId, LocalizedText.footerFont);
            if (i > 0) {
                // A label that is too wide, with only one arrow, may run into the empty side: the
                // limit k2 drops by one arrow margin plus 6 and the centre l2 moves away from the
                // arrow by half a margin. With width 240, a lone 8 px left arrow and a 210 px
                // label, k2 becomes 214 and l2 becomes 130.
                if (i3 > i && (leftArrow == null || rightArrow == null)) {
                    if (leftArrow != null) {
                        int j3 = 12 + leftArrow.getWidth();
                        k2 -= ((j3 + 3) + 3);
                        l2 += (j3 / 2);
                    } else if (rightArrow != null) {
                        int k3 = 12 + rightArrow.getWidth();
                        k2 -= ((k3 + 3) + 3);
                        l2 -= (k3 / 2);
                    }
                } else {
                    k2 = i;
                }
            }
            if (iconType == 2) {
                k2 = width - 10;
            }
            g.setFont(LocalizedText.footerFont);
            int l3 = j2 + 15 - LocalizedText.getFontHeight(LocalizedText.footerFont) / 2;
            // A label id is centred at l2; plain text is always centred at width / 2.
            if (itemId != -1) {
                LocalizedText.drawTruncated(itemId, g, l2, l3, 1 | 0x10,
                        LocalizedText.footerFont, k2);
            } else if (text != null) {
                TextUtils.drawEllipsized(text, g, width / 2, l3, 1 | 0x10,
                        LocalizedText.footerFont, k2);
            }
        }
    }

    public final boolean needsRedraw() {
        // Spinner states always ask for a redraw; otherwise dirty is reported once and then
        // cleared.
        if ((!active && iconType != 2) || (selected && iconType != 2)) {
            return true;
        }
        if (dirty) {
            dirty = false;
            return true;
        }
        return false;
    }

    public final void layout(int i, int j) {
        width = (i - left) - right;
        // One band when there is neither a label id nor text, two otherwise, plus 1 px for the
        // separator line.
        int k = itemId == -1 && text == null ? 1 : 2;
        height = k * 30 + 1;
    }

    /**
     * Marks the row as checked (29) or linked (54) and updates the status icon.
     */
    public final void setChecked(short s) {
        // Setting a flag that is already set has no effect. Icon 27 is used when both are set,
        // otherwise 29 or 54.
        if (s == 29) {
            if (checked) {
                return;
            }
            checked = true;
        } else if (s == 54) {
            if (linked) {
                return;
            }
            linked = true;
        }
        // Values other than 29 and 54 change no flag but still reload the icon for the current
        // flags and mark the row dirty.
        if (checked && linked) {
            statusIcon = LocalizedText.loadImage((short) 27);
        } else if (checked) {
            statusIcon = LocalizedText.loadImage((short) 29);
        } else if (linked) {
            statusIcon = LocalizedText.loadImage((short) 54);
        }
        dirty = true;
    }

    /**
     * Clears the checked (29) or linked (54) flag, or both for -1; clearing a flag that is not set
     * returns early without marking dirty. The status icon falls back to the remaining flag, or
     * null when none is left, e.g. clearing 29 while both are set switches the icon from 27 to 54.
     */
    public final void clearStatus(short s) {
        if (s == 29) {
            if (checked) {
                checked = false;
            } else {
                return;
            }
        } else if (s == 54) {
            if (linked) {
                linked = false;
            } else {
                return;
            }
        } else if (s == -1) {
            linked = false;
            checked = false;
        }
        if (checked) {
            statusIcon = LocalizedText.loadImage((short) 29);
        } else if (linked) {
            statusIcon = LocalizedText.loadImage((short) 54);
        } else {
            statusIcon = null;
        }
        dirty = true;
    }

    /**
     * Only activation marks the row dirty; while inactive, needsRedraw already returns true for
     * icon types other than 2.
     */
    public final void setActive(boolean flag) {
        active = flag;
        if (active) {
            dirty = true;
        }
    }

    public final void onReset() {
        iconType = 2;
        icon = LocalizedText.loadImage((short) 64);
        statusIcon = null;
        itemId = -1;
        text = null;
        subtitle = null;
        defaultIcon = 1;
        active = true;
        selected = false;
        leftArrow = null;
        rightArrow = null;
        linked = false;
        checked = false;
        dirty = true;
    }
}
