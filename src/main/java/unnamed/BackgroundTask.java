/*
 * Loads the string table for the client's current language on its own thread.
 */
package unnamed;

final class 
BackgroundTask extends Thread
{
  BackgroundTask(MainController owner)
  {
  }

  public final void run()
  {
    MainController.getStrings().loadLanguage(MainController.client.getLanguage());
  }
}
