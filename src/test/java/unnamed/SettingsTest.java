package unnamed;

import static org.junit.Assert.*;

import impl.MainMIDlet;

import java.util.Vector;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.microedition.io.PushRegistryImpl;

/**
 * The settings (state 26) list six languages; a change is stored and reloads the texts in that
 * language; the autostart choice is still set after a restart.
 * That choice registers the MIDlet with PushRegistry and removes it again. The emulator's registry
 * keeps nothing, so the test puts one in its place that keeps its entries as a phone's does.
 */
public class SettingsTest {

    static final class KeepingRegistry extends PushRegistryImpl {
        final Vector<String> entries = new Vector<String>();

        String midlet;

        public void registerConnection(String connection, String midlet, String filter) {
            entries.add(connection);
            this.midlet = midlet + " " + filter;
        }

        public boolean unregisterConnection(String connection) {
            return entries.remove(connection);
        }

        public String[] listConnections(boolean available) {
            return entries.toArray(new String[0]);
        }
    }

    @Test
    public void languageChangeIsStoredAndAutostartRegisteredAndKeptAcrossARestart() throws Exception {
        KeepingRegistry registry = new KeepingRegistry();
        ImplFactory.register(PushRegistryDelegate.class, registry);
        MainController first = Emulator.start();
        Emulator.choose(first, 8);
        assertTrue(Emulator.await(() -> first.getState() == 26));
        OptionSelector language = (OptionSelector) Emulator.field(first, "languageSelector");
        assertEquals("en-GB", language.getSelectedLabel());
        StringBuffer offered = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            Emulator.press(first, -4);
            offered.append(language.getSelectedLabel()).append(' ');
        }
        assertEquals("es-ES fr-FR pl-PL pt-BR de-DE en-GB ", offered.toString());
        Emulator.press(first, -3);
        Emulator.press(first, -2);
        Emulator.press(first, -4);
        Emulator.press(first, -6);
        assertTrue(Emulator.await(() -> first.getState() == 1));
        assertEquals("the choice is stored", "de-DE", MainController.client.getLanguage());
        assertEquals("de-DE", LocalizedText.getLanguageCode());
        assertEquals("Optionen", ScrollListCanvas.getLeftCommand().getLabel());
        assertEquals("and its letters on the keys", "pqrs7\u00df", new String(LocalizedText.multiTapChars[7]));
        assertTrue(Emulator.await(() -> registry.entries.contains("autostart://:")));
        assertEquals("impl.MainMIDlet *", registry.midlet);
        // the next start of the MIDlet, on the same record stores and registry
        first.exitApp(false);
        MainController next = new MainController(MainMIDlet.instance);
        assertTrue(Emulator.await(() -> next.getState() == 1));
        assertEquals("de-DE", MainController.client.getLanguage());
        Emulator.choose(next, 8);
        assertTrue(Emulator.await(() -> next.getState() == 26));
        assertEquals("autostart still on", 1, ((OptionSelector) Emulator.field(next, "autostartSelector")).getSelectedByte());
        // turned off, it is unregistered
        Emulator.press(next, -2);
        Emulator.press(next, -4);
        Emulator.press(next, -6);
        assertTrue(Emulator.await(() -> registry.entries.isEmpty()));
    }
}
