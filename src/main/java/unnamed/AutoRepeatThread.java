package unnamed;

/**
 * Thread that sends a key release for the last pressed key to the canvas and
 * updates the timers
 */
final class AutoRepeatThread extends Thread {
   /** Canvas onto which this repeat thread is run
    */
   private final ScrollListCanvas canvas;

   /**
    * Constructor
    */
   AutoRepeatThread(ScrollListCanvas canvas) {
      super();
      this.canvas = canvas;
   }

   /**
    * Repeat code for the thread
    */
   public final void run() {
      // Update the timer on release
      if (ScrollListCanvas.getController(canvas).isConnected()) {
         TimerTable.setTimer(21, System.currentTimeMillis());
      }
      canvas.keyReleased(ScrollListCanvas.getLastKey());
      // Just to make sure it doesn't fire again...
      if (TimerTable.getTimer(18) != 0L) {
         TimerTable.setPeriod(18, Long.MAX_VALUE);
      }
   }
}
