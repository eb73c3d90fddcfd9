/*
 * Registers or unregisters the MIDlet for autostart push activation on its own thread, chosen by
 * the register flag; any exception from PushRegistry is swallowed, so callers never learn the
 * outcome.
 */
package unnamed;

import javax.microedition.io.PushRegistry;

final class 
AutostartRegistrar extends Thread
{
  private final boolean register;
  private final MainController owner;

  AutostartRegistrar(MainController owner, boolean register)
  {
    this.owner = owner;
    this.register = register;
  }

  public final void run()
  {
    if (register) {
      try {
        PushRegistry.registerConnection("autostart://:", MainController.getMidlet(owner).getClass().getName(), "*");
      } catch (Exception ex) {
      }
    } else
      try {
        PushRegistry.unregisterConnection("autostart://:");
      } catch (Exception ex) {
      }
  }
}
