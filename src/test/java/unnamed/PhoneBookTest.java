package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The number page's phone-book picker (state 21) lists the phone book's contacts with
 * numbers, filters them by the typed start of the name, and puts the picked number in the field.
 */
public class PhoneBookTest {

    private static String selectedName(MainController c) {
        Item selected = c.itemList.getSelectedEntry();
        return selected instanceof TextItem ? ((TextItem) selected).text : null;
    }

    @Test
    public void pickedNumberFillsTheNumberField() throws Exception {
        File file = File.createTempFile("phonebook", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), ("1 | Ann Smith | 07700900111\n2 | Andy Jones | 07700900222 | 07700900333\n"
            + "3 | Bert Brown | 07700900444\n4 | No Number\n").getBytes("UTF-8"));
        System.setProperty("pim.contacts", file.getPath());
        MainController c = Emulator.start();
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        Emulator.press(c, -4);
        Emulator.press(c, -4);
        assertEquals(4, c.getState());
        Emulator.choose(c, 68);
        assertTrue(Emulator.await(() -> c.getState() == 21));
        assertEquals("the contacts with a number", 3, c.itemList.source.size());
        // the filter field above the list
        Emulator.press(c, -1);
        Emulator.type(c, "an");
        assertTrue(Emulator.await(() -> c.itemList.source.size() == 2));
        assertEquals("in name order", "Andy Jones", ((TextItem) c.itemList.source.getItemOrNull(0)).text);
        Emulator.press(c, -2);
        for (int i = 0; i < 3 && !"Andy Jones".equals(selectedName(c)); i++) {
            Emulator.press(c, -2);
        }
        assertEquals("Andy Jones", selectedName(c));
        // two numbers: a list of them (state 23), then back on the number page with the one picked
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> c.getState() == 23));
        Emulator.press(c, -2);
        Emulator.press(c, -5);
        assertTrue(Emulator.await(() -> c.getState() == 4));
        // the number field shows numbers in international form
        assertEquals("+07700900333", c.textField.getText());
    }
}
