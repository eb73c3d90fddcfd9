/*
 * A scrollable list widget that draws rows from an ItemSource through an ItemPainter inside a
 * bordered box. bind attaches the source and painter and resets scroll state. layout then sizes
 * the box to the widest row and sets how many rows fit. handleAction moves the selection and keeps
 * the inclusive topIndex..bottomIndex window around it. paint draws that window with triangle
 * markers when rows lie above or below it. Two actions send the left and right Bindings through
 * dispatch instead of moving the selection.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {

    /**
     * Dispatched when handleAction receives action 5.
     */
    private final Binding rightBinding = new Binding(this, 6);
    /**
     * Dispatched when handleAction receives action 2.
     */
    private final Binding leftBinding = new Binding(this, 7);
    private ItemPainter renderer;
    private ItemSource model;
    private int selectedIndex = 0;
    private int style = 0;
    public Item selectedItem = null;
    /**
     * Number of rows in the window, computed by layout and never more than the item count.
     */
    private int visibleCount = 0;
    /**
     * Horizontal centre of the arrow triangles, set by layout only when style is not 1.
     */
    private int arrowCenterX = 0;

    private boolean showArrows = false;
    /**
     * topIndex and bottomIndex bound the painted window, both inclusive, so the window holds
     * bottomIndex - topIndex + 1 rows.
     */
    private int topIndex = -1;
    private int bottomIndex = -1;

    /**
     * Resets selection, scrolling and arrows, and sets both side margins to 3. paint dereferences
     * the model and renderer, so this must run first, and layout must follow to give bottomIndex
     * its real value.
     */
    public final void bind(ItemSource source, ItemPainter painter, int style) {
        this.renderer = painter;
        this.model = source;
        this.topIndex = 0;
        this.bottomIndex = 0;
        this.style = style;
        this.selectedIndex = 0;
        this.showArrows = false;
        this.right = 3;
        this.left = 3;
    }

    /**
     * If the stored index is out of range (signalled by ArrayIndexOutOfBoundsException), it falls
     * back to index 0 and returns the first item, or null when the source is empty.
     */
    public final Item getSelectedItem() {
        try {
            if (this.model == null) {
                return null;
            }
            return this.model.getItem(this.selectedIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            this.selectedIndex = 0;
            if (this.model.count() > 0) {
                return this.model.getItem(this.selectedIndex);
            }
            return null;
        }
    }

    /**
     * Places the window so the index is visible. With 10 items and 4 visible, index 2 gives rows
     * 0..3, index 8 (past 10-4=6) gives rows 6..9, and index 5 gives rows 5..8.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (index < this.visibleCount) {
            this.topIndex = 0;
        } else if (index > this.getItemCount() - this.visibleCount) {
            this.topIndex = this.getItemCount() - this.visibleCount;
        } else {
            this.topIndex = index;
        }

        this.bottomIndex = this.topIndex + this.visibleCount - 1;
    }

    /**
     * Unless force is set, an action within defaultDuration ms of the last accepted one is dropped
     * and false is returned. Otherwise the timestamp is updated and the action is applied.
     */
    public final boolean handleAction(int action, boolean force) {
        if (!force) {
            if (System.currentTimeMillis() - this.lastUpdate < this.defaultDuration) {
                return false;
            }
        }

        this.lastUpdate = System.currentTimeMillis();
        switch (action) {
            case 2: {
                this.dispatch(this.leftBinding);
                return true;
            }
            case 5: {
                this.dispatch(this.rightBinding);
                return true;
            }
            case 1: {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    // Scroll only when the selection leaves the top of the window, keeping the
                    // window size.
                    if (this.selectedIndex < this.topIndex) {
                        --this.topIndex;
                        --this.bottomIndex;
                    }
                } else {
                    // wrap around to the last item, keeping the window size
                    this.selectedIndex = this.getItemCount() - 1;
                    // With 10 items and window 0..4, the span is 4, so the selection becomes 9 and
                    // the window becomes 5..9.
                    int span = this.bottomIndex - this.topIndex;
                    this.bottomIndex = this.selectedIndex;
                    this.topIndex = this.bottomIndex - span;
                }

                return true;
            }
            case 6: {
                if (this.selectedIndex < this.getItemCount() - 1) {
                    ++this.selectedIndex;
                    // Scroll only when the selection passes the bottom of the window.
                    if (this.selectedIndex > this.bottomIndex) {
                        ++this.topIndex;
                        ++this.bottomIndex;
                    }
                } else {
                    // wrap around to the first item
                    this.selectedIndex = 0;
                    // Shifting bottomIndex down by topIndex keeps the window size: window 5..9
                    // becomes 0..4.
                    this.bottomIndex -= this.topIndex;
                    this.topIndex = 0;
                }

                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * True whenever there is at least one item.
     */
    public final boolean isHighlighted() {
        return this.getItemCount() > 0;
    }

    public final void paint(Graphics g, int x, int y) {
        // The box is drawn 6 pixels taller than the widget height.
        GfxUtil.fillGradientBox(g, x, y, this.width - 1, this.height + 6, -1, -1, 1, 14671839, LocalizedText.menuCorners);
        // Clamps a stale selection back to the first row if the source has shrunk.
        if (this.selectedIndex > this.model.count() - 1) {
            this.selectedIndex = 0;
        }

        if (this.model.count() > 0) {
            y += 2;
            if (this.showArrows) {
                y += 6;
                // The upward triangle shows only when rows exist above the window. It is 12 pixels
                // wide and 6 tall.
                if (this.topIndex != 0) {
                    g.setColor(6710886);
                    g.fillTriangle(this.arrowCenterX + 6, y, this.arrowCenterX, y - 6, this.arrowCenterX - 6, y);
                }

                y += 2;
            }

            int index = this.topIndex;

            // Each row advances y by the painter's row height. An out-of-range index stops the
            // loop, so fewer rows may be drawn.
            while (index <= this.bottomIndex) {
                try {
                    this.renderer.paintItem(g, x + 2, y, this.model.getItem(index), index == this.selectedIndex, -1);
                    y += this.renderer.measureHeight();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    break;
                }

                ++index;
            }

            // The downward triangle shows only when the window does not end at the last item.
            if (this.showArrows && this.bottomIndex + 1 != this.model.count()) {
                g.setColor(6710886);
                y += 6;
                g.fillTriangle(this.arrowCenterX + 6, y - 6, this.arrowCenterX, y, this.arrowCenterX - 6, y - 6);
            }
        }
    }

    /**
     * Sizes the widget. The start width is the available width minus the margins, and the height
     * is rebuilt from zero. Nothing is sized until a painter is bound.
     */
    public final void layout(int availableWidth, int availableHeight) {
        this.height = 0;
        this.width = availableWidth - this.left - this.right;

        if (this.renderer != null) {
            if (this.style != 1) {
                // With availableWidth 200 and margins of 3, the start width is 194 minus 50, which
                // is 144. A widest row of 114 leaves it at 144, but a wider row grows it, up to
                // 200 at most.
                this.width -= availableWidth * 25 / 100;
                int maxWidth = 0;
                byte padding = 0;

                int itemWidth;
                int iconWidth = -1;
                for (int i = 0; i < this.model.count(); ++i) {
                    MenuItem menuItem = (MenuItem) this.model.getItem(i);
                    // Text width comes from the localized string when subCode is non-negative,
                    // otherwise from the item's own text. Every item must be a MenuItem or the
                    // cast fails.
                    itemWidth = menuItem.subCode >= 0 ? MenuItemRenderer.menuFont.stringWidth(LocalizedText.getString(menuItem.subCode)) : MenuItemRenderer.menuFont.stringWidth(menuItem.text);
                    padding = 6;
                    itemWidth = itemWidth + (padding + 8);
                    if (menuItem.bold) {
                        itemWidth += 10;
                    }

                    if (this.renderer.getSpacing() == 1) {

                        if (iconWidth == -1) {
                            // The icon width is loaded once and reused for every row.
                            iconWidth = LocalizedText.loadImage((short) 52).getWidth();
                        }
                        itemWidth += iconWidth + 3;
                    }

                    maxWidth = Math.max(itemWidth, maxWidth);
                }

                this.width = Math.max(maxWidth, this.width);
                this.width = Math.min(availableWidth, this.width);
                this.arrowCenterX = this.width / 2;
            }

            if (this.style == 1) {
                // Style 1 starts from 70% of the width inside the margins. Extra per-row width
                // then depends on the painter's type.
                this.width = (availableWidth - this.left - this.right) * 70 / 100;
                int maxWidth = 0;
                byte padding = 0;

                int itemWidth;

                int iconWidth = -1;
                int rowIconWidth = -1;
                for (int i = 0; i < this.model.count(); ++i) {
                    MenuItem menuItem = (MenuItem) this.model.getItem(i);
                    itemWidth = menuItem.subCode >= 0 ? MenuItemRenderer.menuFont.stringWidth(LocalizedText.getString(menuItem.subCode)) : MenuItemRenderer.menuFont.stringWidth(menuItem.text);
                    if (this.renderer instanceof ItemRow) {
                        itemWidth += 16;
                        if (rowIconWidth == -1) {
                            rowIconWidth = LocalizedText.loadImage((short) 52).getWidth() + LocalizedText.getStatusIcon((short) 2).getWidth();
                        }

                        itemWidth += rowIconWidth;
                    } else if (this.renderer instanceof ListItemRenderer) {
                        itemWidth += 8;
                        itemWidth += LocalizedText.loadImage((short) 48).getWidth();
                    } else {
                        padding = 6;
                        itemWidth = itemWidth + (padding + 8);

                        if (this.renderer.getSpacing() == 1) {

                            if (iconWidth == -1) {
                                iconWidth = LocalizedText.loadImage((short) 52).getWidth();
                            }

                            itemWidth += iconWidth + 3;
                        }
                    }

                    maxWidth = Math.max(itemWidth, maxWidth);
                }

                this.width = Math.max(maxWidth, this.width);
                this.width = Math.min(availableWidth, this.width);
            }

            this.renderer.setWidth(this.width - 4);
            // Rows that fit the available height. The height is still 0 here, so with 100 pixels
            // and 20-pixel rows, 5 fit.
            this.visibleCount = (availableHeight - this.height) / this.renderer.measureHeight();
            if (this.style != 1) {
                // Styles other than 1 show at most 5 rows.
                if (this.visibleCount > 5) {
                    this.visibleCount = 5;
                }
            }

            if (this.visibleCount > this.model.count()) {
                this.visibleCount = this.model.count();
            }

            // Five 20-pixel rows give 100, plus 4, plus 14 when arrows are needed: 118.
            this.height += this.visibleCount * this.renderer.measureHeight();
            this.height += 4;
            if (this.visibleCount != this.model.count()) {
                // not all items fit: reserve room for the scroll arrows
                this.showArrows = true;
                this.height += 14;
            } else {
                this.showArrows = false;
            }

            // A window at the top starts at row 0. Otherwise it is resized from its current top.
            if (this.topIndex <= 0) {
                this.bottomIndex = this.visibleCount - 1;
            } else {
                this.bottomIndex = this.topIndex + this.visibleCount - 1;
            }
        }

    }

    /**
     * Zero when no source is bound, so callers need no null check.
     */
    public final int getItemCount() {
        return this.model != null ? this.model.count() : 0;
    }

    /**
     * Resets the painter if one is bound and clears the public selectedItem.
     */
    public final void onReset() {
        if (this.renderer != null) {
            this.renderer.reset();
        }

        this.selectedItem = null;
    }
}
