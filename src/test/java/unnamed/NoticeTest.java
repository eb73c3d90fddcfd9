package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** A server notice shows as a dialog with its text. */
public class NoticeTest {

    @Test
    public void noticeShowsAsADialog() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "carol", "singer"));
        Emulator.server.notice("carol", "The service restarts at noon.");
        assertTrue(Emulator.await(() -> MainController.screenManager.getActiveWindow() == c.mainScreen));
        // Code -1 on the dialog marks text that came with the notice.
        assertEquals("a text, not a string id", -1, c.dialogPopup.code);
    }
}
