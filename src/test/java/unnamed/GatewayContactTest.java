package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The gateway contact of the call settings (24 fields 134/135) is written to the phone book,
 * and removed when a later 24 comes without it; the phone book is the stand-in's file.
 */
public class GatewayContactTest {

    private static String book(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void gatewayContactIsAddedAndRemoved() throws Exception {
        File file = File.createTempFile("phonebook", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "1 | Mum | 07700900123\n".getBytes("UTF-8"));
        System.setProperty("pim.contacts", file.getPath());
        MainController c = Emulator.start();
        // bob has a phone, so his call settings name the gateway contact
        assertTrue(Emulator.signIn(c, "bob", "builder"));
        assertTrue(Emulator.await(() -> book(file).contains("Chat calls | +441632960000")));
        Emulator.choose(c, 7);
        assertTrue(Emulator.await(() -> c.getState() == 1));
        // alice's call settings have none: it is removed, the user's own contact stays
        assertTrue(Emulator.signIn(c, "alice", "wonderland"));
        assertTrue(Emulator.await(() -> !book(file).contains("Chat calls")));
        assertTrue(book(file).contains("1 | Mum | 07700900123"));
    }
}
