package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The contact list's own text field keeps the contacts whose name starts with the typed text. */
public class ContactSearchTest {

    @Test
    public void typedNameFindsContactsAndNoMatchShowsTheEmptyText() throws Exception {
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        assertTrue(Emulator.await(() -> ContactListTest.shown().equals("bob:1 carol:1")));
        Emulator.press(c, -1);
        Emulator.type(c, "car");
        assertTrue(Emulator.await(() -> ContactListTest.shown().equals("carol:1")));
        Emulator.type(c, "xyz");
        assertTrue(Emulator.await(() -> ContactListTest.shown().equals("")));
        assertEquals("the empty list has its text", 125, c.itemList.emptyTextKey);
    }
}
