package unnamed;

/**
 * Entry class connecting a {@link Widget} with an event index.
 */
public final class Binding {
   /**
    * Widget this binding belongs to
    */
   public Widget widget;

   /**
    * The index of the binding, identifying the event
    */
   public int index;

   /**
    * Constructor
    */
   public Binding(final Widget widget, final int index) {
      this.widget = widget;
      this.index = index;
   }
}
