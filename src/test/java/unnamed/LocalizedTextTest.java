/*
 * Loads the en-GB text table through LocalizedText and checks that strings are found by id and
 * that placeholders are filled in order. It also checks that an unknown language falls back to
 * en-GB.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The /en-GB text resource read back through LocalizedText as the app reads it. */
public class LocalizedTextTest {

    @Test
    public void textsAreReadByIdAndFormatted() throws Exception {
        Emulator.start();
        new LocalizedText().loadLanguage("en-GB");
        assertEquals("Chat", LocalizedText.getString((short) 0));
        assertEquals("{0} left", LocalizedText.getString((short) 139));
        assertEquals("Ann left", LocalizedText.formatString((short) 139, "Ann", null, null));
        // Id 138 takes two arguments, which go into {0} and {1}.
        assertEquals("Ann added Bob, Cy", LocalizedText.formatString((short) 138, "Ann", "Bob, Cy", null));
        assertEquals("the last id of the table", "Mobile", LocalizedText.getString((short) 264));
    }

    @Test
    public void aMissingLanguageFallsBackToEnGb() throws Exception {
        Emulator.start();
        new LocalizedText().loadLanguage("xx-XX");
        assertEquals("{0} set the topic to {1}", LocalizedText.getString((short) 140));
        // The loaded table is static and shared by later tests in the same JVM, so en-GB is loaded
        // again.
        new LocalizedText().loadLanguage("en-GB");
    }
}
