/*
 * Builds real files and reads the database for library tests. wav() writes a minimal 8-bit mono
 * PCM WAV of zero samples and can tag it with jaudiotagger, text() writes a plain file, rows()
 * flattens a query result into strings, and reset() drops the shared database helper and music
 * source. rows() takes and releases a reference to the shared DatabaseHelper around each query, so
 * the helper's reference count is unchanged afterwards.
 */
package prirelor.gmmp.data;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/** Test files (silent 8 kHz WAVs tagged through jaudiotagger) and library queries. */
public class LibraryFiles {
    static {
        // jaudiotagger logs through java.util.logging; switching its logger off keeps tagging
        // output out of the test logs.
        java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /** A WAV of the given seconds, tagged with field/value pairs (FieldKey names). */
    public static File wav(File file, int seconds, String... tags) throws Exception {
        file.getParentFile().mkdirs();
        // At 8000 samples per second and one byte per sample, the data is 8000 bytes per second: 2
        // seconds gives n = 16000.
        int n = 8000 * seconds;
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file))) {
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence
            // reverseBytes on every int.
            o.writeBytes("RIFF");
            // The RIFF size counts everything after this field: the 36 header bytes that follow
            // plus the n data bytes, e.g. 16036 for 2 seconds.
            o.writeInt(Integer.reverseBytes(36 + n));
            o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16));
            // Two 16-bit fields in one int, format 1 (PCM) and 1 channel, followed by a sample
            // rate of 8000 and a byte rate of 8000 (8000 samples × 1 channel × 1 byte).
            o.writeInt(Integer.reverseBytes(0x00010001));
            o.writeInt(Integer.reverseBytes(8000));
            o.writeInt(Integer.reverseBytes(8000));
            // Block align 1 and 8 bits per sample, packed the same way.
            o.writeInt(Integer.reverseBytes(0x00080001));
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(n));
            o.write(new byte[n]);
        }
        if (tags.length > 0) {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            // Tags come in name/value pairs: an odd count throws ArrayIndexOutOfBoundsException,
            // and an unknown FieldKey name throws IllegalArgumentException from valueOf.
            for (int i = 0; i < tags.length; i += 2) {
                tag.setField(FieldKey.valueOf(tags[i]), tags[i + 1]);
            }
            // commit() writes the tag back into the file on disk.
            audio.commit();
        }
        return file;
    }

    public static File text(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /** Each row's columns joined with "|". */
    public static List<String> rows(String sql, String... args) {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        List<String> rows = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // A NULL column comes back from getString as null and is appended as the text
                    // "null".
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            // Releases the reference getInstance took, even when the query throws.
            DatabaseHelper.releaseInstance();
        }
        return rows;
    }

    /** Drops the shared database and music source a test left behind. */
    public static void reset() {
        DataManager.getInstance().setMusicSource(null);
        DatabaseHelper left = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (left != null) {
            left.close();
        }
        // Closed and both statics cleared so the next getInstance opens a fresh helper with a zero
        // reference count.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "references", 0);
    }
}
