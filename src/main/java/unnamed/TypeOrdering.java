package unnamed;

/**
 * Ordering criterion that orders contacts by a priority derived from their
 * status.
 */
public final class TypeOrdering implements Ordering {
   /** Priority per status (index 15 is used for status 99)
    */
   private static final int[] priorities = {2, 2, 0, 0, 0, 0, 2, 0, 2, 2, 1, 2, 1, 0, 2, 2};

   /**
    * Compare items based on the priority of their status. Entries with a
    * negative status go last, and tie with one another.
    */
   public final int compare(ServerEntry one, ServerEntry two) {
      int prio_one;
      int prio_two;
      if ((one == null) || (two == null)) {
         // Nothing to compare
         return 0;
      }
      if (one.status < 0) {
         return (two.status < 0) ? 0 : 1;
      }
      if (two.status < 0) {
         return -1;
      }
      if (one.status == 99) {
         prio_one = priorities[15];
      } else {
         prio_one = priorities[one.status];
      }
      if (two.status == 99) {
         prio_two = priorities[15];
      } else {
         prio_two = priorities[two.status];
      }
      int result = prio_one - prio_two;
      return result;
   }
}
