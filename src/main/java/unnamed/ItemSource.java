package unnamed;

/**
 * Abstract skeleton for a source of items (used in list boxes)
 */
public abstract class ItemSource {

   /**
    * Get the item at the given index
    */
   public abstract Item getItem(int index);

   /**
    * Get the item at the given index, or null if there is none
    */
   public abstract Item getItemOrNull(int index);

   /**
    * Get the number of items
    */
   public abstract int count();

   /**
    * Get the number of items
    */
   public abstract int size();
}
