/*
 * Checks which session events the sampling filter skips by the installation id's hash and by event
 * type, and how attributes are cut, capped and replaced when written as JSON.
 */
package com.crashlytics.android.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnswersAnalyticsTest {

    /**
     * Builds a session event of the given type, with metadata holding the installation id and beta
     * token.
     */
    private static SessionEvent event(SessionEvent.Type type, String installationId, String betaToken) {
        return new SessionEvent.Builder(type).build(new SessionEventMetadata(installationId, betaToken));
    }

    /** Finds an installation id whose hash is not a multiple of the rate. */
    private static String unsampledId(int rate) {
        // Tries id0, id1 and so on, and returns the first id whose hash leaves a nonzero
        // remainder; a negative remainder counts by its absolute value.
        for (int i = 0; ; i++) {
            if (Math.abs(("id" + i).hashCode() % rate) != 0) return "id" + i;
        }
    }

    /**
     * Tries id0, id1 and so on, and returns the first id whose hash divides exactly by the rate.
     */
    private static String sampledId(int rate) {
        for (int i = 0; ; i++) {
            if (("id" + i).hashCode() % rate == 0) return "id" + i;
        }
    }

    @Test
    public void samplingSkipsOnlyLifecycleEventsOutsideTheSample() {
        // With rate 3, a START from an id outside the sample is skipped, but a sampled id, a
        // CUSTOM event or a beta token keeps the event; with rate 1 every hash divides exactly, so
        // nothing is skipped.
        SamplingEventFilter filter = new SamplingEventFilter(3);
        assertTrue(filter.skipEvent(event(SessionEvent.Type.START, unsampledId(3), null)));
        assertFalse(filter.skipEvent(event(SessionEvent.Type.START, sampledId(3), null)));
        assertFalse(filter.skipEvent(event(SessionEvent.Type.CUSTOM, unsampledId(3), null)));
        assertFalse(filter.skipEvent(event(SessionEvent.Type.START, unsampledId(3), "beta")));
        assertFalse(new SamplingEventFilter(1).skipEvent(event(SessionEvent.Type.ERROR, unsampledId(3), null)));
    }

    @Test
    public void negativeHashIsSampledByItsAbsoluteRemainder() {
        String negative = null;
        for (int i = 0; negative == null; i++) {
            String id = "n" + i;
            // Java's % keeps the sign of the hash, so for a hash of -7 it gives -1; the search
            // keeps an id whose absolute remainder is nonzero.
            if (id.hashCode() < 0 && Math.abs(id.hashCode() % 3) != 0) negative = id;
        }
        // The filter must skip it as well, comparing the absolute remainder just as unsampledId
        // does.
        assertTrue(new SamplingEventFilter(3).skipEvent(event(SessionEvent.Type.PAUSE, negative, null)));
    }

    @Test
    public void attributesAreCutAndCappedInTheirJson() throws Exception {
        // The assertions show a cap of 2 attributes and cuts of keys and string values to 4
        // characters.
        AnswersAttributes attributes = new AnswersAttributes(new AnswersEventValidator(2, 4, false));
        attributes.put("genre", "ambient");
        attributes.put("plays", 12345);
        // This third entry is over the cap and is dropped, and the null value adds no key, so the
        // JSON has 2 keys.
        attributes.put("dropped", "over the limit");
        attributes.put("nothing", (String) null);
        JSONObject json = new JSONObject(attributes.toString());
        assertEquals(2, json.length());
        // genre and ambient are both cut to 4 characters, while the number 12345 is kept whole
        // under play.
        assertEquals("ambi", json.getString("genr"));
        assertEquals(12345, json.getInt("play"));
        // Putting a key already present replaces its value even at the cap, since the stored key
        // genr is reused.
        attributes.put("genre", "rock");
        assertEquals("rock", new JSONObject(attributes.toString()).getString("genr"));
    }
}
