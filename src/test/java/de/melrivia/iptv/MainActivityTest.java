/*
 * Checks that MainActivity's bridge holds all four plugins and that a web-side call reaches
 * Transcode, whose status before any start reports not running with zero segments.
 */
package de.melrivia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsTheBridgeWithAllPluginsReachableFromTheWebSide() throws Exception {
        for (String name : new String[] {"VlcLauncher", "Dlna", "HlsRelay", "Transcode"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        JSONObject reply = call("Transcode", "status", "{}");
        assertTrue(reply.getBoolean("success"));
        assertFalse(reply.getJSONObject("data").getBoolean("running"));
        assertEquals(0, reply.getJSONObject("data").getInt("segments"));
    }
}
