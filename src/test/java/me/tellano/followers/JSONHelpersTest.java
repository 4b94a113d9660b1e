/*
 * Checks the JSON wrappers for followers and users when keys are missing. The follower wrapper
 * reads its object live: a key added after construction changes the next getter result. A missing
 * key gives the text "null" from most getters, but a user's missing username gives a real null.
 */
package me.tellano.followers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.simple.JSONObject;
import org.junit.Test;

public class JSONHelpersTest {
    @Test
    public void helpersFallBackForMissingKeys() {
        JSONObject raw = new JSONObject();
        raw.put("full_name", "Raw Name");
        JSONFollowersHelper follower = new JSONFollowersHelper(raw);
        assertEquals("Raw Name", follower.getFullName());
        // Absent keys come back as the string "null", not as null, so callers can't test these
        // with == null.
        assertEquals("null", follower.getUsername());
        assertEquals("null", follower.getUserId());
        assertEquals("null", follower.getFollowStatus());
        raw.put("fullname", "Stored Name");
        // Once "fullname" is present it wins over "full_name", and the put after construction
        // shows that the wrapper holds the same object rather than a copy.
        assertEquals("Stored Name", follower.getFullName());

        JSONUserHelper user = new JSONUserHelper(new JSONObject());
        assertEquals("null", user.getId());
        // Unlike getId, getUsername gives a real null for a missing key.
        assertNull(user.getUsername());
    }
}
