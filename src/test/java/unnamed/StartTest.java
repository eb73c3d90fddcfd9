package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts in the emulator and shows the sign-in form. */
public class StartTest {

    @Test
    public void startShowsTheSignInForm() throws Exception {
        MainController controller = Emulator.start();
        assertNotNull("the canvas is the current screen", controller);
        for (int i = 0; i < 100 && controller.getState() != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, controller.getState());
        assertNotNull(MainController.getStrings().getString((short) 112));
    }
}
