package impl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainController;

/**
 * The application entry named by the JAD. It creates the controller on the first start and shows
 * the canvas again on a resume.
 */
public class MainMIDlet extends MIDlet
{
    public static MainMIDlet instance;
    private MainController controller;

    public MainMIDlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        if (controller == null)
        {
            controller = new MainController(this);
        }
        else
        {
            Display.getDisplay(this).setCurrent(MainController.screenManager);
        }
    }

    /**
     * Going to the background is handled by the canvas (hideNotify), so nothing is done here.
     */
    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if (controller != null)
        {
            controller.exitApp(false);
        }
    }
}
