package unnamed;

import impl.MainMIDlet;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM the way the emulator does: headless, in-process, by class name. */
final class Emulator {

    static synchronized MainController start() throws Exception {
        if (MainMIDlet.instance == null) {
            Headless.main(new String[] {"--logCallLocation", "false", "--rms", "memory",
                "--appclassloader", "system", "impl.MainMIDlet", "--propertiesjad", "target/test-classes/test.jad"});
        }
        for (int i = 0; i < 200 && controller() == null; i++) {
            Thread.sleep(50);
        }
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
}
