package unnamed;

import impl.MainMIDlet;

import javax.microedition.lcdui.Display;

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
}
