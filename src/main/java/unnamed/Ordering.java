package unnamed;

/**
 * Interface for ordering entries at runtime.
 */
public interface Ordering {

   /**
    * Callback used when comparing two entries during ordering or reordering.
    * The comparator must work well for any pair of entries, no matter where
    * in the list they are located
    */
   public int compare(ServerEntry a, ServerEntry b);
}
