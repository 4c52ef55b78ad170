/*
 * Wraps a jaudiotagger AudioFile and its tag for reading and editing metadata. The constructors
 * read the file; on any failure audioFile stays null, isValid is false, and the getters fall back
 * to "" or 0. For a descriptor, the file behind /proc/self/fd is copied to a temp file with the
 * given extension, from which jaudiotagger picks its reader; save commits to that copy and copies
 * it back, and close deletes the copy. Setters turn any jaudiotagger failure into
 * TagWriteException, and the number getters parse only leading digits.
 */
package prirelor.gmmp.audioengine;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;

import prirelor.gmmp.errors.TagWriteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The tags of one audio file, read through jaudiotagger. A file that cannot be read gives an
 * invalid tag whose text fields are empty. A writable tag is changed by its setters and written by
 * save; one opened on a file descriptor works on a copy of the file, written back on save.
 */
public class Tag
{
    private final String filename;
    private AudioFile audioFile;
    /**
     * This may be null for a readable file that has no tag and was not opened writable; every
     * reader checks for that.
     */
    private org.jaudiotagger.tag.Tag tag;
    /** The descriptor's file when the tag works on a copy, else null. */
    private File target;

    public Tag(String filename) {
        this.filename = filename;
        try {
            audioFile = AudioFileIO.read(new File(filename));
            tag = audioFile.getTag();
        } catch (Exception e) {
            // tag also stays null here, so every getter takes its fallback.
            audioFile = null;
        }
    }

    /** The file's tags, to be changed and saved; FileNotFoundException when it can't be read as audio. */
    public Tag(String filename, boolean writable) throws FileNotFoundException {
        this(filename);
        if (writable) {
            openForWriting();
        }
    }

    /**
     * The tags of the file open on the descriptor (its extension given, as the descriptor has no
     * name); with writable, save writes them back through it.
     */
    public Tag(int fd, String extension, boolean writable) throws FileNotFoundException {
        this.filename = "/proc/self/fd/" + fd;
        File copy = null;
        try {
            // The extension is kept on the copy so the file can be read as the right format.
            copy = File.createTempFile("tag", "." + extension);
            copy(new File(filename), copy);
            audioFile = AudioFileIO.read(copy);
            tag = audioFile.getTag();
            // target is set only after a successful read, so a failed read leaves nothing for save
            // or close to touch.
            target = new File(filename);
        } catch (Exception e) {
            audioFile = null;
            // On failure the copy is deleted at once, since close will not find it later.
            if (copy != null) {
                copy.delete();
            }
        }
        if (writable) {
            openForWriting();
        }
    }

    private void openForWriting() throws FileNotFoundException {
        if (audioFile == null) {
            close();
            throw new FileNotFoundException(filename);
        }
        // A readable file without a tag gets a new default one, so the setters have a tag to write
        // to.
        tag = audioFile.getTagOrCreateAndSetDefault();
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            // The copy loop uses a 64 KiB buffer and stops when read returns -1.
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void set(FieldKey key, String value) {
        try {
            tag.setField(key, value);
        } catch (Exception e) {
            // Any failure, including a null tag on a file not opened writable, becomes an
            // unchecked TagWriteException naming the file.
            throw new TagWriteException(filename);
        }
    }

    public void setArtist(String artist) {
        set(FieldKey.ARTIST, artist);
    }

    public void setAlbumArtist(String albumArtist) {
        set(FieldKey.ALBUM_ARTIST, albumArtist);
    }

    public void setAlbum(String album) {
        set(FieldKey.ALBUM, album);
    }

    public void setTrackName(String title) {
        set(FieldKey.TITLE, title);
    }

    public void setGenre(String genre) {
        set(FieldKey.GENRE, genre);
    }

    public void setComment(String comment) {
        set(FieldKey.COMMENT, comment);
    }

    public void setTrackNo(int trackNo) {
        set(FieldKey.TRACK, String.valueOf(trackNo));
    }

    public void setYear(int year) {
        set(FieldKey.YEAR, String.valueOf(year));
    }

    public void setDiscNumber(int discNumber) {
        set(FieldKey.DISC_NO, String.valueOf(discNumber));
    }

    /** Writes the changed tags to the file; TagWriteException when it can't. */
    public void save() {
        try {
            // commit writes to the file that was read, which is the temp copy for a descriptor;
            // the copy is then written back through the descriptor. A failure in either step, or a
            // null audioFile, ends in TagWriteException.
            audioFile.commit();
            if (target != null) {
                copy(audioFile.getFile(), target);
            }
        } catch (Exception e) {
            throw new TagWriteException(filename);
        }
    }

    /** Drops the copy a descriptor's tag works on. */
    public void close() {
        // Only a descriptor's temp copy is deleted; a tag opened by path has no target, so its
        // real file is never touched.
        if (target != null && audioFile != null) {
            audioFile.getFile().delete();
        }
    }

    public boolean isValid() {
        return audioFile != null;
    }

    public String getFilename() {
        return filename;
    }

    private String field(FieldKey key) {
        try {
            // Only the first value of a field with several values is returned.
            String value = tag == null ? null : tag.getFirst(key);
            return value == null ? "" : value;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Leading digits of a field ("3/12" gives 3, "2001-05-01" gives 2001), or -1 when there are none. */
    private int number(FieldKey key) {
        // For example "  07/12" is trimmed to "07/12", which stops at the slash and gives 7. At
        // most nine digits are parsed, so the result always fits in an int.
        String value = field(key).trim();
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 ? -1 : Integer.parseInt(value.substring(0, Math.min(end, 9)));
    }

    public String getTrackName() {
        return field(FieldKey.TITLE);
    }

    public String getLyrics() {
        return field(FieldKey.LYRICS);
    }

    public String getArtist() {
        return field(FieldKey.ARTIST);
    }

    public String getAlbum() {
        return field(FieldKey.ALBUM);
    }

    public String getAlbumArtist() {
        return field(FieldKey.ALBUM_ARTIST);
    }

    public String getGenre() {
        return field(FieldKey.GENRE);
    }

    public String getComment() {
        return field(FieldKey.COMMENT);
    }

    public String getComposer() {
        return field(FieldKey.COMPOSER);
    }

    /** The sample rate in Hz, 0 when unknown. */
    public int getSampleRate() {
        return audioFile == null || audioFile.getAudioHeader() == null ? 0 : audioFile.getAudioHeader().getSampleRateAsNumber();
    }

    /** The bit rate in kbps, 0 when unknown. */
    public int getBitrate() {
        // The bit rate is read as a long and narrowed to an int.
        return audioFile == null || audioFile.getAudioHeader() == null ? 0 : (int) audioFile.getAudioHeader().getBitRateAsNumber();
    }

    /** The year, 0 when none. */
    public int getYear() {
        // The -1 that number returns for a missing value becomes 0.
        return Math.max(0, number(FieldKey.YEAR));
    }

    /** The track number, 0 when none. */
    public int getTrackNo() {
        return Math.max(0, number(FieldKey.TRACK));
    }

    /** The disc number, or null when the tag has none. */
    public Integer getDiscNumber() {
        int disc = number(FieldKey.DISC_NO);
        // Returning null keeps a missing disc apart from a disc stored as 0.
        return disc < 0 ? null : Integer.valueOf(disc);
    }

    /**
     * The rating in half stars, 0 to 10, 0 when unrated. ID3 popularimeters count to 255, other
     * formats' rating fields to 100.
     */
    public int getRating() {
        int rating = number(FieldKey.RATING);
        if (rating <= 0) {
            return 0;
        }
        // An MP3 rating of 196 gives 196 * 10 / 255 ≈ 7.7, which rounds to 8. Any positive rating
        // counts as at least 1, so 1 out of 255 does not read as unrated, and values above the
        // maximum cap at 10.
        int max = audioFile instanceof MP3File ? 255 : 100;
        return Math.max(1, Math.min(10, Math.round(rating * 10f / max)));
    }

    /** The length in milliseconds. */
    public int getLength() {
        if (audioFile == null || audioFile.getAudioHeader() == null) {
            return 0;
        }
        // The header gives the length in seconds as a double, which is rounded to whole
        // milliseconds.
        return (int) Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000);
    }

    public boolean hasAlbumArt() {
        try {
            return tag != null && tag.getFirstArtwork() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The cue sheet held in the file's CUESHEET field, or "" when there is none. */
    public String getCuesheet() {
        try {
            // The field is looked up by its name, "CUESHEET", not through a FieldKey.
            String cuesheet = tag == null ? null : tag.getFirst("CUESHEET");
            return cuesheet == null ? "" : cuesheet;
        } catch (RuntimeException e) {
            return "";
        }
    }
}
