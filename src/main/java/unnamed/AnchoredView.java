package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws its content at a position set by the anchor bits and the offsets. contentKind records
 * whether the content is a ListPopup (1), a ProgressBar (2), or neither (0).
 */
public final class AnchoredView
{
  public int anchor;
  private int offsetX, offsetY;
  public boolean visible = false;
  byte layer = 0;
  public byte contentKind = 0;
  public Widget content;

  public AnchoredView(Widget content, byte layer, int anchor, int offsetX, int offsetY, boolean visible)
  {
    this.layer = layer;
    this.content = content;
    this.anchor = anchor;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.visible = visible;
    if (content instanceof ListPopup) {
      contentKind = 1;
    } else if (content instanceof ProgressBar) {
      contentKind = 2;
    }
  }

  protected final void paintAnchored(Graphics g, int w, int h)
  {
    if (visible) {
      int x = 0;
      int y = 0;
      if ((anchor & 0x4) == 4)
        x += offsetX;
      else if ((anchor & 0x8) == 8) {
        if (content.getWidth() == 0) x = 0; else {
          x = w - content.getRight() - offsetX;
        }
      }
      if ((anchor & 0x10) == 16)
        y += offsetY;
      else if ((anchor & 0x20) == 32) {
        if (content.getBottom() == 0) y = 0; else {
          y = h - content.getBottom() - offsetY;
        }
      }
      // The centering bits are checked last, so they override any left/right or top/bottom
      // placement. Example: w 240 with getRight 100 gives x 70.
      if ((anchor & 0x1) == 1)
        x = w / 2 - content.getRight() / 2;
      if ((anchor & 0x2) == 2) {
        y = h / 2 - content.getBottom() / 2;
      }

      // Only ProgressBar content is clipped to its own bounds.
      if ((content instanceof ProgressBar)) {
        g.setClip(x, y, content.getRight(), content.getBottom());
      }
      content.drawAt(g, x, y, false);
    }
  }
}
