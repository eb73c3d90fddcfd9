package impl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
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
     * Going to the background is handled by the canvas (hideNotify). A phone hides the canvas of
     * a paused MIDlet itself; the emulator only calls this, so the canvas is hidden here, and
     * startApp shows it again.
     */
    protected void pauseApp()
    {
        Display.getDisplay(this).setCurrent(new Form(""));
    }

    protected void destroyApp(boolean unconditional)
    {
        if (controller != null)
        {
            controller.exitApp(false);
        }
    }
}
