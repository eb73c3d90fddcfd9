package unnamed;

import java.util.Vector;

/**
 * Simple item list backed by a {@link Vector}. Extends {@link ItemSource}.
 * Items can be repositioned by their id, and a whole vector of items can be
 * removed at once.
 * <p>
 * All access is synchronized on the list object.
 */
public final class ChoiceList extends ItemSource {
   /** The items in the list
    */
   private Vector items = new Vector();

   /**
    * Get the item with specified index, or null if none exists
    */
   public final synchronized Item getItem(final int key) {
      try {
         return (Item) items.elementAt(key);
      } catch (final ArrayIndexOutOfBoundsException ioobe) {
         return null;
      }
   }

   /**
    * Get the number of items in the list
    */
   public final synchronized int count() {
      return items.size();
   }

   /**
    * Add an item at the end of the list
    */
   public final synchronized void addItem(final Choice item) {
      items.addElement(item);
   }

   /**
    * Get the item with specified index, or null if none exists
    */
   public final synchronized Item getItemOrNull(final int index) {
      try {
         return (Item) items.elementAt(index);
      } catch (final ArrayIndexOutOfBoundsException ioobe) {
         return null;
      }
   }

   /**
    * Return the number of items in the list
    */
   public final synchronized int size() {
      return items.size();
   }

   /**
    * Remove every item of the given vector from this list (by reference).
    * Items not in the given vector are left untouched
    */
   public final synchronized void removeAll(final Vector other) {
      for (int i = 0; i < other.size(); i++) {
         items.removeElement(other.elementAt(i));
      }
   }

   /**
    * Move the specified item to its proper position in the list (larger ids
    * towards the front)
    */
   public final synchronized void reposition(final Choice item) {
      final int index = items.indexOf(item);
      Choice other;
      if (index > -1) {
         // Move it towards the front while its id is larger
         for (int i = index - 1; i > -1;) {
            other = (Choice) items.elementAt(i);
            if (other.getId() < item.getId()) {
               items.setElementAt(item, i);
               items.setElementAt(other, i + 1);
               i--;
            } else {
               return;
            }
         }
         // Move it towards the back while its id is smaller
         for (int i = index + 1; i < items.size();) {
            other = (Choice) items.elementAt(i);
            if (other.getId() > item.getId()) {
               items.setElementAt(item, i);
               items.setElementAt(other, i - 1);
               i++;
            } else {
               return;
            }
         }
      }
   }

   /**
    * Remove the given object from the list
    */
   public final synchronized void removeItem(Item item) {
      items.removeElement(item);
   }
}
