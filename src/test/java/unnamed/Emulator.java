package unnamed;

import impl.MainMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextBoxKeys;

import org.microemu.app.Headless;

import standin.Server;

/**
 * Starts the stand-in server and the MIDlet once per test JVM, the MIDlet the way the emulator
 * does: headless, in-process, by class name, with test.jad's properties (the server's address).
 */
final class Emulator {
    static Server server;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized MainController start() throws Exception {
        if (MainMIDlet.instance == null) {
            server = Server.start(19010, 19080, "stubs/standin/accounts.txt");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "19080");
            Headless.main(new String[] {"--logCallLocation", "false", "--rms", "memory",
                "--appclassloader", "system", "impl.MainMIDlet", "--propertiesjad", "target/test-classes/test.jad"});
        }
        await(() -> controller() != null);
        return controller();
    }

    static MainController controller() {
        ScrollListCanvas canvas = MainController.screenManager;
        if (canvas == null || MainMIDlet.instance == null
            || Display.getDisplay(MainMIDlet.instance).getCurrent() != canvas) {
            return null;
        }
        return ScrollListCanvas.getController(canvas);
    }

    /** Waits up to 10 s for the condition; false if it never held. */
    static boolean await(Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Types text into the focused field as a user does: the middle key, then OK in the text box. */
    static void type(MainController controller, String text) throws Exception {
        controller.handleKeyPress(-5);
        await(() -> Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof TextBox);
        TextBoxKeys.submit((TextBox) Display.getDisplay(MainMIDlet.instance).getCurrent(), text);
    }

    /** Presses a key of the phone: -1/-2 up/down, -5 the middle key, -6/-7 the soft keys. */
    static void press(MainController controller, int keyCode) throws Exception {
        // the command handler ignores commands within 500 ms of the previous one
        Thread.sleep(550);
        controller.handleKeyPress(keyCode);
    }

    /** Signs in from the sign-in form with the given name and secret, and waits for the contact list. */
    static boolean signIn(MainController controller, String name, String secret) throws Exception {
        type(controller, name);
        press(controller, -2);
        type(controller, secret);
        press(controller, -2);
        press(controller, -5);
        return await(() -> controller.getState() == 2);
    }

    /** Opens Options and chooses the row with the given menu code, moving down to it as a user does. */
    static void choose(MainController controller, int code) throws Exception {
        press(controller, -6);
        for (int i = 0; i < 20; i++) {
            Item row = controller.actionQueue.getSelectedItem();
            if (row instanceof MenuItem && ((MenuItem) row).code == code) {
                press(controller, -5);
                return;
            }
            controller.handleKeyPress(-2);
        }
        throw new IllegalStateException("no Options row " + code);
    }
}
