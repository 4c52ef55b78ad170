/*
 * Checks how LyricsResult reads a JSON reply: its code, its lyrics, and the code it ends with when
 * the reply is incomplete or is not JSON.
 */
package com.obrelor.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LyricsResultTest {

    @Test
    public void parsesLyricsAndTimedLines() {
        // A reply with code 0, lyrics and timed lines keeps both code and lyrics.
        LyricsResult result = new LyricsResult("{\"code\":0,\"lyrics\":\"la la\","
                + "\"lines\":[{\"line\":\"la\",\"timestamp\":100},{\"line\":\"la\",\"timestamp\":250}]}");
        assertEquals(0, result.getCode());
        assertEquals("la la", result.getLyrics());
    }

    @Test
    public void errorCodeWithoutMessageEndsAsMalformed() {
        // Code 3 without an emessage ends as 5, while the same code with a message stays 3.
        assertEquals(5, new LyricsResult("{\"code\":3}").getCode());
        assertEquals(3, new LyricsResult("{\"code\":3,\"emessage\":\"not found\"}").getCode());
    }

    @Test
    public void malformedReplyKeepsWhatWasParsed() {
        // With no code and a line lacking its timestamp, the result ends as 5 but keeps the lyrics
        // read before that point.
        LyricsResult result = new LyricsResult("{\"lyrics\":\"kept\",\"lines\":[{\"line\":\"x\"}]}");
        assertEquals(5, result.getCode());
        assertEquals("kept", result.getLyrics());
        // Text that is not JSON gives 5 and no lyrics.
        LyricsResult notJson = new LyricsResult("<html>");
        assertEquals(5, notJson.getCode());
        assertNull(notJson.getLyrics());
    }
}
