package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list widget. Items come from an {@link ItemSource} and are
 * painted by an {@link ItemPainter}; see
 * {@link #setData(ItemSource, ItemPainter)}.
 */
public final class ScrollPanel extends Widget {
   /**
    * Event binding back key
    */
   private Binding fireBinding = new Binding(this, 0);
   /**
    * Event binding scrolling the selection
    */
   private Binding moveBinding = new Binding(this, 4);
   /**
    * Event binding moving past the last item
    */
   private Binding pastLastBinding = new Binding(this, 10);
   /**
    * Event binding moving past the first item
    */
   private Binding pastFirstBinding = new Binding(this, 11);
   /**
    * Helper to paint the items to the canvas
    */
   private ItemPainter style;
   /**
    * Source of the items
    */
   public ItemSource source;
   /**
    * Currently active item (items start count at 0)
    */
   private int selected = 0;
   /**
    * Set to true when the view should be repainted
    */
   public boolean changed = false;
   /**
    * Position in the list (upper level pixel)
    */
   private int position = 0;
   /**
    * Optional scroll bar
    */
   public ScrollBar scrollbar;
   /**
    * Localized text key displayed on empty list (optional)
    */
   public short emptyTextKey = -1;
   /**
    * Number of pixels from the top of the view to the selected item
    */
   private int n_px_into = 0;
   /**
    * Indicates if the scroll box is locked (prevents moving the selection)
    */
   public boolean locked = false;
   /**
    * Index of the last selected item (before change)
    */
   private int lastIndex = 0;

   /**
    * Get the currently selected item in the source list
    *
    * @return <tt>Item</tt> object or <code>null</code> if there is no source
    */
   public final Item getSelectedEntry() {
      if (source != null) {
         lastIndex = selected;
         return source.getItemOrNull(selected);
      }
      return null;
   }

   /**
    * Set the currently selected item to specified object. Set selection to
    * first item when not found
    */
   public final void selectEntry(final Item selection) {
      if (selection != null) {
         for (int i = 0; i < source.size(); i++) {
            if (source.getItemOrNull(i) == selection) {
               selected = i;
               if ((selected == 1) && (lastIndex == 0)) {
                  // Moved from the first to the second item
                  n_px_into = style.measureHeight();
               }
               lastIndex = selected;
               clampOffsets();
               return;
            }
         }
      }
      // Set to first item otherwise
      selected = 0;
      n_px_into = 0;
      lastIndex = selected;
      clampOffsets();
   }

   /**
    * Set the data source objects for this scroll panel
    *
    * @param source source of the objects
    * @param style style to paint them
    */
   public final void setData(final ItemSource source, final ItemPainter style) {
      this.style = style;
      this.source = source;
      if ((scrollbar != null) && (this.source != null)) {
         scrollbar.setItemCount(source.size() - 1);
         scrollbar.setPosition(0);
      }
      position = 0;
      n_px_into = 0;
      selected = 0;
      lastIndex = 0;
      locked = false;
   }

   /**
    * Handle a key press event; key code -5 fires the back binding
    */
   public final boolean handleKey(final int keyCode) {
      switch (keyCode) {
         case -5:
            dispatch(fireBinding);
            return true;
      }
      return false;
   }

   /**
    * Move the selection up ({@link Canvas#UP}) or down ({@link Canvas#DOWN}),
    * firing events when the selection is moved or when moving past the first
    * or last item. Repeated calls within the repeat delay are swallowed
    * unless forced.
    *
    * @return <code>true</code> if the key was consumed
    */
   public final boolean handleAction(final int action, final boolean force) {
      // == Delay repeat of move actions on this page
      final boolean delayed = ((System.currentTimeMillis() - lastUpdate) < defaultDuration) && !force;
      if (delayed) {
         // Shorten the repeat delay
         if (defaultDuration > 10) {
            defaultDuration -= 10;
         }
         return true;
      }
      lastUpdate = System.currentTimeMillis();
      if (!locked && (getCount() > 0) && (source != null) && (style != null)) {
         switch (action) {
            case Canvas.UP:
               // == Move up in the list
               if (selected > 0) {
                  selected--;
                  if (scrollbar != null) {
                     scrollbar.setItemCount(source.size() - 1);
                     scrollbar.setPosition(selected);
                  }
                  // Scroll up if the selection left the view
                  if ((position + (selected * style.measureHeight())) < 0) {
                     position = 0 - (selected * style.measureHeight());
                     n_px_into = 0;
                  } else {
                     n_px_into -= style.measureHeight();
                  }
                  dispatch(moveBinding);
                  return true;
               }
               dispatch(pastFirstBinding);
               break;
            case Canvas.DOWN:
               // == Move down in the list
               if (selected < (getCount() - 1)) {
                  selected++;
                  if (scrollbar != null) {
                     scrollbar.setItemCount(source.size() - 1);
                     scrollbar.setPosition(selected);
                  }
                  // Selected item has the normal height
                  if (style.getNoSelection() == ItemPainter.noSelection) {
                     if ((position + (selected + 1) * style.measureHeight()) > height) {
                        position = 0 - ((selected + 1) * style.measureHeight()) + height;
                        n_px_into = (selected * style.measureHeight()) - Math.abs(position);
                     } else {
                        n_px_into += style.measureHeight();
                     }
                  } else {
                     // The selected item has its own height
                     if ((position + (selected * style.measureHeight()) + style.getNoSelection()) > height) {
                        position = 0 - (selected * style.measureHeight()) -
                              style.getNoSelection() + height;
                        n_px_into = (selected * style.measureHeight()) -
                              Math.abs(position);
                     } else {
                        n_px_into += style.measureHeight();
                     }
                  }
                  dispatch(moveBinding);
                  return true;
               }
               dispatch(pastLastBinding);
               break;
         }
      }
      // Key press not consumed!
      return false;
   }

   /**
    * Return true, widget can be clicked
    */
   public final boolean isClickable() {
      return true;
   }

   /**
    * Does nothing
    */
   public final void onStart(final int reserved) {
   }

   /**
    * Get number of items in this list
    */
   public final int getCount() {
      if (source != null) {
         return source.size();
      }
      return 0;
   }

   /**
    * Paint all the visible items of the source
    */
   public final void paint(final Graphics g, final int x, final int y) {
      if ((source != null) && (style != null)) {
         if (scrollbar != null) {
            scrollbar.setItemCount(source.size() - 1);
            scrollbar.setPosition(selected);
         }
      } else {
         return;
      }
      // Keep the selection inside the list
      if (selected > (source.size() - 1)) {
         if (source.size() > 0) {
            selected = source.size() - 1;
         } else {
            selected = 0;
         }
      }
      // == Paint each element from the first one in view until the
      // bottom of the view is reached
      if (source.size() > 0) {
         int off = (Math.abs(position) / style.measureHeight()) * style.measureHeight();
         Item item;
         for (int i = Math.abs(position) / style.measureHeight(); i < source.size(); i++) {
            if (!((item = source.getItemOrNull(i)) != null)) {
               break;
            }
            // Paint only if we might see it
            if ((position + off + style.measureHeight()) >= 0 && (position + off) < height) {
               style.paintItem(g, x, (y + position + off),
                     item, (i == selected), 0);
            } else if ((position + off) >= height) {
               // Don't paint past the screen limit
               break;
            }
            // Add to the offset for the next item
            if ((i == selected) && (style.getNoSelection() != ItemPainter.noSelection)) {
               // The selected item has its own height
               off += style.getNoSelection();
            } else {
               off += style.measureHeight();
            }
         }
      } else if (emptyTextKey != -1) {
         // Show the text for an empty list
         g.setColor(0x00000000);
         g.setFont(LocalizedText.smallFont);
         LocalizedText.drawText(emptyTextKey, g, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
      }
      if (scrollbar != null) {
         scrollbar.drawAt(g, x + width - scrollbar.getRight(), y, false);
      }
   }

   /**
    * Recalculate the position so the list neither scrolls past its bottom
    * nor past its top
    */
   public final void clampOffsets() {
      if (style != null) {
         position = 0 - (selected * style.measureHeight()) + n_px_into;
         // Scroll past the bottom?
         final int ns = n_px_into + style.getNoSelection() +
               ((getCount() - selected) * style.measureHeight());
         if (ns < height) {
            // Move the list down so the last item is at the bottom
            n_px_into += (height - ns);
            position += (height - ns);
         }
         // Scroll past the top then?
         if (position > 0) {
            // Don't go past the first pixel
            n_px_into -= position;
            position = 0;
         }
      }
   }

   /**
    * Test if the view needs to be repainted, and clear the flag
    */
   public final boolean needsRedraw() {
      if (changed) {
         changed = false;
         return true;
      }
      return false;
   }

   /**
    * New width and height (in px), minus the margins
    */
   public final void layout(final int width, final int height) {
      this.width = width - left - right;
      this.height = height - top - bottom;
      if (scrollbar != null) {
         scrollbar.layout(this.width, this.height);
      }
      if ((style != null) && (scrollbar != null)) {
         style.setWidth(this.width - scrollbar.getRight());
      }
   }

   /**
    * Reset scroll position and selection
    */
   public final void resetScroll() {
      position = 0;
      n_px_into = 0;
      selected = 0;
   }

   /**
    * The panel takes focus
    */
   public final boolean isFocusable() {
      return true;
   }

   /**
    * Reset the item painter
    */
   public final void onReset() {
      if (style != null) {
         style.reset();
      }
   }

   /**
    * No transparency in this widget
    */
   public final short getOpacity() {
      return 100;
   }
}
