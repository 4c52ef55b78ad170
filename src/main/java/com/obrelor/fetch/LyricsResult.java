/*
 * Parses a JSON lyrics payload into a status code, an error message, the full text, and line texts
 * with timestamps. All parsing happens in the constructor, and the getters only return the stored
 * fields.
 */
package com.obrelor.fetch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyricsResult {

    /**
     * Stays 0 unless the payload has a code or parsing fails; any nonzero code also reads
     * emessage.
     */
    private int code;

    private String errorMessage;

    @SuppressWarnings("unused")
    private String lyrics;

    @SuppressWarnings("unused")
    private String[] lineTexts;

    @SuppressWarnings("unused")
    private int[] lineTimestamps;

    public LyricsResult(String jsonResult) {
        try {
            JSONObject json = new JSONObject(jsonResult);
            if (json.has("code")) {
                code = json.getInt("code");
                if (code != 0) {
                    errorMessage = json.getString("emessage");
                }
            }
            if (json.has("lyrics")) {
                lyrics = json.getString("lyrics");
            }
            if (json.has("lines")) {
                JSONArray lines = json.getJSONArray("lines");
                // Both arrays take the length of lines, so index i pairs a line's text with its
                // timestamp.
                lineTexts = new String[lines.length()];
                lineTimestamps = new int[lines.length()];
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.getJSONObject(i);
                    if (line != null) {
                        lineTexts[i] = line.getString("line");
                        lineTimestamps[i] = line.getInt("timestamp");
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Fields parsed before the failing key keep their values, and only the code is
            // overwritten with 5.
            code = 5;
        }
    }

    public String getLyrics() {
        return lyrics;
    }

    public int getCode() {
        return code;
    }
}
