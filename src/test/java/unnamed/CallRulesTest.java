package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * The call-number rules: the home-network check by the network's country code, and the numbers
 * after the access number (kind 24 fields 93/94) and the alternate one (95/96) by offset, with
 * the '+' the server's number had.
 */
public class CallRulesTest {

    @Test
    public void dialNumbersByOffsetWithThePlusOfTheServersNumber() throws Exception {
        List<String> urls = CallTest.platformRequests();
        Emulator.start();
        Client client = MainController.client;
        client.core.dialNumber = 441632960000L;
        client.core.dialCount = 3;
        client.intlPrefix = true;
        assertEquals("tel:+441632960001", client.getDialUri(1));
        assertEquals("tel:+441632960003", client.getDialUri(3));
        assertNull(client.getDialUri(0));
        assertNull(client.getDialUri(4));
        client.intlPrefix = false;
        assertEquals("tel:441632960002", client.getDialUri(2));
        client.core.dialNumber = 0L;
        assertNull("no access number", client.getDialUri(1));
        // the alternate number takes offset 0 as well
        client.core.dialNumberAlt = 1632960500L;
        client.core.dialCountAlt = 2;
        client.intlPrefixAlt = false;
        client.dialAlternate(0);
        client.dialAlternate(2);
        client.dialAlternate(3);
        client.dialAlternate(-1);
        client.intlPrefixAlt = true;
        client.dialAlternate(1);
        assertTrue(Emulator.await(() -> urls.size() == 3));
        Thread.sleep(500);
        // the emulator reports each request from a thread of its own, in any order
        assertEquals(new HashSet<String>(Arrays.asList("tel:1632960500", "tel:1632960502", "tel:+1632960501")),
            new HashSet<String>(urls));
        assertEquals(3, urls.size());
    }

    @Test
    public void homeNetworkByTheCountryCodeOfTheNetwork() throws Exception {
        Emulator.start();
        Client client = MainController.client;
        String property = "com.sonyericsson.net.cmcc";
        System.clearProperty(property);
        assertEquals("network unknown", 0, client.classifyCarrier("+441632960000"));
        System.setProperty(property, "234");
        assertEquals("home", 1, client.classifyCarrier("+441632960000"));
        assertEquals("home, no '+'", 1, client.classifyCarrier("441632960000"));
        assertEquals("abroad", 2, client.classifyCarrier("+391632960000"));
        System.setProperty(property, "00");
        assertEquals(0, client.classifyCarrier("+441632960000"));
    }
}
