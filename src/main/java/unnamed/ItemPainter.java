/*
 * Base for painters that draw one Item at a given position and report an item height; it holds the
 * width and spacing they use, and -1 is the shared no-selection value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ItemPainter
{
  public static int noSelection = -1;
  protected int width;
  public int getNoSelection()
  {
    return noSelection;
  }
  public abstract void paintItem(Graphics gr, int x, int y, Item item, boolean selected, int screen);
  public abstract int measureHeight();
  public void reset()
  {
  }
  public final int getWidth()
  {
    return width;
  }
  public final void setWidth(int newWidth)
  {
    this.width = newWidth;
  }
  protected int spacing = 0;
  public final int getSpacing()
  {
    return this.spacing;
  }
  public final void setSpacing(int newSpacing)
  {
    this.spacing = newSpacing;
  }
}
