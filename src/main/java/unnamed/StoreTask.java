/*
 * Shows the owner's main screen through the screen manager on a separate thread.
 */
package unnamed;

final class 
StoreTask extends Thread
{
  private final MainController owner;

  StoreTask(MainController owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    MainController.screenManager.showWindow(owner.mainScreen);
  }
}
