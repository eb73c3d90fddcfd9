package unnamed;

/**
 * Entry class connecting a {@link Widget} with an event index.
 */
public final class Binding {
   /**
    * Widget this binding belongs to
    */
   public Widget screen;

   /**
    * The index of the binding, identifying the event
    */
   public int index;

   /**
    * Constructor
    */
   public Binding(final Widget screen, final int index) {
      this.screen = screen;
      this.index = index;
   }
}
