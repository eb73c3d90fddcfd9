package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A newer version in the welcome offers the upgrade, and a forced one stops the sign-in; the
 * notice's text can be read whole.
 */
public class UpgradeTest {

    @Test
    public void newerVersionsOfferOrForceAnUpgrade() throws Exception {
        MainController c = Emulator.start();
        Emulator.server.setVersion("3.2.0.90");
        assertEquals(1, c.getState());
        Emulator.type(c, "dave");
        Emulator.press(c, -2);
        Emulator.type(c, "diver");
        Emulator.press(c, -2);
        Emulator.press(c, -5);
        assertTrue("the optional upgrade", Emulator.await(() -> c.getState() == 15 && c.noticeMode == 1));
        Emulator.server.setVersion("F3.2.0.90");
        Emulator.press(c, -7);
        assertTrue("continue signs in, and the forced upgrade stops it",
            Emulator.await(() -> c.getState() == 15 && c.noticeMode == 3));
        // the whole text, and the link below it, in the card's text box (its bubble cuts at three lines)
        PopupMenu card = (PopupMenu) Emulator.field(c, "card");
        assertTrue(card.listText, Emulator.await(() -> card.listText.startsWith("Version 3.2.0.90 of the app is required. Please upgrade.\nhttp://")));
        Emulator.server.setVersion(null);
    }
}
