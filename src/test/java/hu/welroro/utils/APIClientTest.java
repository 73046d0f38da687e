/*
 * Checks under Robolectric that APIClient.envelopeParse gives null for null input, non-JSON text,
 * JSON lacking a data key and a data value that is not an object, and otherwise returns the whole
 * envelope.
 */
package hu.welroro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIClientTest {
    @Test
    public void envelopeNeedsJsonWithADataObject() throws Exception {
        APIClient client = new APIClient();
        assertNull(client.envelopeParse(null));
        assertNull(client.envelopeParse("<html>Service Unavailable</html>"));
        assertNull(client.envelopeParse("{\"error\":\"not found\"}"));
        assertNull(client.envelopeParse("{\"data\":\"none\"}"));
        assertEquals("x", client.envelopeParse("{\"data\":{\"data\":\"x\"}}").getJSONObject("data").getString("data"));
    }
}
