package unnamed;

import impl.MainMIDlet;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextBoxKeys;

import org.microemu.app.Headless;

import standin.Server;

/**
 * Starts the stand-in server and the MIDlet once per test JVM, the MIDlet the way the emulator
 * does: headless, in-process, by class name, with a JAD that names the server's address.
 */
final class Emulator {
    static Server server;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized MainController start() throws Exception {
        if (MainMIDlet.instance == null) {
            server = Server.start(0, 0, "stubs/standin/accounts.txt");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.portalPort());
            File jad = File.createTempFile("test", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: Chat, /64.png, impl.MainMIDlet\nMIDlet-Name: Chat\nMIDlet-Vendor: Unnamed\n"
                + "MIDlet-Version: 1.0.0\nServer-Address: 127.0.0.1:" + server.port() + "\n");
            out.close();
            Headless.main(new String[] {"--logCallLocation", "false", "--rms", "memory",
                "--appclassloader", "system", "impl.MainMIDlet", "--propertiesjad", jad.getPath()});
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
        // the screen is built just after its state is set
        await(() -> MainController.screenManager.getActiveWindow() == null
            && MainController.screenManager.getSelectedItem() instanceof TextInputScreen);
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

    /** A private field of the controller, e.g. a screen part no accessor hands out. */
    static Object field(MainController controller, String name) throws Exception {
        java.lang.reflect.Field f = MainController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(controller);
    }

    /** Opens Options and chooses the row with the given menu code, moving down to it as a user does. */
    static void choose(MainController controller, int code) throws Exception {
        // a dialog that has just closed may still hold the soft keys
        await(() -> ScrollListCanvas.getLeftCommand() != null
            && ScrollListCanvas.getLeftCommand().getLabel().equals(LocalizedText.getString((short) 112)));
        press(controller, -6);
        moveTo(controller, controller.optionsList, code);
    }

    /** Chooses a row of the open sub-menu by its code, moving down to it as a user does. */
    static void pick(MainController controller, int code) throws Exception {
        await(() -> MainController.screenManager.getActiveWindow() == controller.subMenuWindow);
        moveTo(controller, controller.subMenuList, code);
    }

    private static void moveTo(MainController controller, ProgressBar rows, int code) throws Exception {
        for (int i = 0; i < 20; i++) {
            Item row = rows.getSelectedItem();
            if (row instanceof MenuItem && ((MenuItem) row).code == code) {
                press(controller, -5);
                return;
            }
            Thread.sleep(200);
            controller.handleKeyPress(-2);
        }
        throw new IllegalStateException("no menu row " + code);
    }
}
