/*
 * Runs the tag editor against two real WAV files in a temporary folder, registered in the library
 * as two tracks of one album, with a bound MusicService. Each test opens the editor with an
 * "editor_type" from 0 to 5, an optional "item_id" and a filename. It ticks the check box of each
 * field to change, types new text and confirms the save. It then reads the tags back from the
 * files with Tag and the library rows with SQL. Types 0 to 5 cover a genre, an artist, an album, a
 * library track, a loose file and a folder, and a last test covers a failed write.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirelor.gmmp.data.LibraryFiles.rows;
import static prirelor.gmmp.data.LibraryFiles.wav;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import prirelor.gmmp.R;
import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.loaders.LibraryLoader;

import java.io.File;
import java.util.Arrays;

/** The tag editor as the library, browser and now-playing menus open it, on files it retags. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorActivityTest {
    /**
     * Each test gets a fresh root folder, which is removed afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File one;
    private File two;
    /**
     * The id from findOrInsertAlbum; it is both tracks' album and the item_id of the album editor.
     */
    private long album;
    private ServiceController<MusicService> service;
    /**
     * Holds the last editor opened so tearDown can destroy it.
     */
    private ActivityController<TagEditorActivity> editor;

    /** Two tagged tracks of one album in the library. */
    @Before
    public void setUp() throws Exception {
        // The tag names and values come in pairs after the number argument.
        one = wav(new File(temp.getRoot(), "First/one.wav"), 1, "ARTIST", "Band", "ALBUM", "First", "TITLE", "One",
                "GENRE", "Rock", "YEAR", "2001", "TRACK", "1", "ALBUM_ARTIST", "Band");
        two = wav(new File(temp.getRoot(), "First/two.wav"), 1, "ARTIST", "Band", "ALBUM", "First", "TITLE", "Two",
                "GENRE", "Rock", "YEAR", "2001", "TRACK", "2", "ALBUM_ARTIST", "Band");
        MediaLibraryIngest ingest = new MediaLibraryIngest(app);
        album = ingest.findOrInsertAlbum("First", 2001, null, "Band", "Band");
        ingest.addTrack("One", "Band", "Band", album, "Rock", 1, null, 2001, 1000, one.getPath(), 0);
        ingest.addTrack("Two", "Band", "Band", album, "Rock", 2, null, 2001, 1000, two.getPath(), 0);
        ingest.close();
        // Points the shared DataManager at a music source over the application before any editor
        // opens.
        DataManager.getInstance().setMusicSource(new ContextMusicSource(app));
        // The bound service is released in tearDown, after the editor is destroyed.
        service = PlayingServiceTestBase.bindable(app);
    }

    @After
    public void tearDown() {
        // An editor left open would give its library reference back when collected, in a later test.
        if (editor != null) {
            editor.destroy();
        }
        PlayingServiceTestBase.release(service);
    }

    private static long id(String sql) {
        // Takes the first column of the first row as a number; a query with no rows throws here.
        return Long.parseLong(rows(sql).get(0));
    }

    private TagEditorActivity open(int type, long itemId, String filename) {
        Intent intent = new Intent(app, TagEditorActivity.class).putExtra("editor_type", type).putExtra("filename", filename);
        // A negative id leaves out the extra entirely, as the browser and folder editors are
        // opened.
        if (itemId >= 0) {
            intent.putExtra("item_id", itemId);
        }
        editor = Robolectric.buildActivity(TagEditorActivity.class, intent).setup();
        return editor.get();
    }

    private static String text(TagEditorActivity activity, int box) {
        return ((EditText) activity.findViewById(box)).getText().toString();
    }

    /** Checks each box with its new text (id pairs then text), saves and says yes. */
    private static void save(TagEditorActivity activity, Object... edits) {
        // The edits come in triples of check box id, edit box id and text; a length that is not a
        // multiple of three ends in an index error.
        for (int i = 0; i < edits.length; i += 3) {
            ((CheckBox) activity.findViewById((Integer) edits[i])).setChecked(true);
            ((EditText) activity.findViewById((Integer) edits[i + 1])).setText((String) edits[i + 2]);
        }
        // In this editor null_menu_item is the save action, which asks for confirmation.
        shadowOf(activity).clickMenuItem(R.id.null_menu_item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the confirmation, such as the write and the finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void genreIsRenamedInTheFilesAndTheLibrary() {
        // Type 0 edits a genre, found by its genre id.
        TagEditorActivity activity = open(0, id("SELECT genre_id FROM genres"), null);
        assertEquals("Rock", text(activity, R.id.genre_editbox));
        // The genre box starts disabled.
        assertFalse(activity.findViewById(R.id.genre_editbox).isEnabled());

        save(activity, R.id.genre_value, R.id.genre_editbox, "Jazz");
        assertEquals("Jazz", new Tag(one.getPath()).getGenre());
        assertEquals("Jazz", new Tag(two.getPath()).getGenre());
        // The genres table then holds only "Jazz", so the genre was renamed rather than a second
        // one added.
        assertEquals(Arrays.asList("Jazz"), rows("SELECT genre FROM genres"));
        assertTrue(activity.isFinishing());
        // the open library pages load again
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.equals(LibraryLoader.CONTENT_URI)));
    }

    @Test
    public void artistEditSetsArtistAlbumArtistAndGenre() {
        // Type 1 edits an artist, found by its artist id.
        TagEditorActivity activity = open(1, id("SELECT artist_id FROM artists"), null);
        assertEquals("Band", text(activity, R.id.artist_editbox));

        save(activity, R.id.artist_value, R.id.artist_editbox, "Group", R.id.albumartist_value, R.id.albumartist_editbox, "Group");
        Tag tag = new Tag(two.getPath());
        // The genre was not ticked, so it stays "Rock" while both artist fields change.
        assertEquals("Group|Group|Rock", tag.getArtist() + "|" + tag.getAlbumArtist() + "|" + tag.getGenre());
        // Every artist_tracks link now points at "Group" alone.
        assertEquals(Arrays.asList("Group"), rows("SELECT DISTINCT artist FROM artist_tracks JOIN artists USING (artist_id)"));
    }

    @Test
    public void albumEditRenamesTheAlbumAndItsYear() {
        // Type 2 edits an album, found by the album id stored in setUp.
        TagEditorActivity activity = open(2, album, null);
        assertEquals("Band|Band|First|2001", text(activity, R.id.artist_editbox) + "|" + text(activity, R.id.albumartist_editbox)
                + "|" + text(activity, R.id.album_editbox) + "|" + text(activity, R.id.year_editbox));

        save(activity, R.id.album_value, R.id.album_editbox, "Second", R.id.year_value, R.id.year_editbox, "2002");
        assertEquals("Second|2002", new Tag(one.getPath()).getAlbum() + "|" + new Tag(one.getPath()).getYear());
        // The single album row carries both the new name and the new year.
        assertEquals(Arrays.asList("Second|2002"), rows("SELECT album, album_year FROM albums"));
    }

    /** The now-playing menu's editor reads the file and writes it; the library row follows. */
    @Test
    public void playingTrackEditWritesItsFileAndRow() {
        // Type 3 takes both the track's song id and its file path.
        TagEditorActivity activity = open(3, id("SELECT song_id FROM tracks WHERE track_name='Two'"), two.getPath());
        assertEquals("Two|2|Rock", text(activity, R.id.title_editbox) + "|" + text(activity, R.id.track_nb_editbox)
                + "|" + text(activity, R.id.genre_editbox));

        save(activity, R.id.title_value, R.id.title_editbox, "Deux", R.id.disc_number_value, R.id.disc_number_editbox, "2",
                R.id.comment_value, R.id.comment_editbox, "Live");
        Tag tag = new Tag(two.getPath());
        assertEquals("Deux|2|Live", tag.getTrackName() + "|" + tag.getDiscNumber() + "|" + tag.getComment());
        // The arguments after the SQL are bound to its placeholders.
        assertEquals(Arrays.asList("Deux|2"), rows("SELECT track_name, disc_no FROM tracks WHERE track_uri=?", two.getPath()));
        // The other track of the album keeps its title.
        assertEquals("One", new Tag(one.getPath()).getTrackName());
    }

    /** The browser's editor: a file not in the library is written as it is. */
    @Test
    public void browserFileEditWritesTheFile() throws Exception {
        File loose = wav(new File(temp.getRoot(), "loose.wav"), 1, "TITLE", "Loose");
        // Type 4 with -1 sends only the path, since the file has no library row.
        TagEditorActivity activity = open(4, -1, loose.getPath());

        save(activity, R.id.artist_value, R.id.artist_editbox, "Solo", R.id.track_nb_value, R.id.track_nb_editbox, "7");
        // "Loose" survives because the title box was not ticked.
        assertEquals("Solo|Loose|7", new Tag(loose.getPath()).getArtist() + "|" + new Tag(loose.getPath()).getTrackName()
                + "|" + new Tag(loose.getPath()).getTrackNo());
    }

    @Test
    public void folderEditTagsEveryFileAndMovesTheTracks() {
        // Type 5 is given the folder that holds both tracks.
        TagEditorActivity activity = open(5, -1, one.getParent());
        assertEquals("First", text(activity, R.id.album_editbox));

        save(activity, R.id.album_value, R.id.album_editbox, "Folder");
        assertEquals("Folder|Folder", new Tag(one.getPath()).getAlbum() + "|" + new Tag(two.getPath()).getAlbum());
        // Both tracks move to a new "Folder" album, while "First" stays with no tracks. The
        // descending order puts "Folder" before "First".
        assertEquals(Arrays.asList("Folder|2", "First|0"), rows("SELECT album, (SELECT count(*) FROM tracks"
                + " WHERE tracks.album_id=albums.album_id) FROM albums ORDER BY album DESC"));
    }

    /** A library track whose file is gone: its tags come from the library, and the write fails visibly. */
    @Test
    public void writeErrorIsShownAndTheEditorStays() {
        assertTrue(two.delete());
        // With the file deleted and no filename given, the boxes are filled from the library row.
        TagEditorActivity activity = open(3, id("SELECT song_id FROM tracks WHERE track_name='Two'"), null);
        assertEquals("Two|Band|First", text(activity, R.id.title_editbox) + "|" + text(activity, R.id.artist_editbox)
                + "|" + text(activity, R.id.album_editbox));

        save(activity, R.id.title_value, R.id.title_editbox, "Deux");
        // The error toast names the path that could not be written.
        assertEquals(app.getString(R.string.tag_write_error, two.getPath()), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After the failure the editor starts a document-tree request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivity().getAction());
        // The library row keeps its old title because the file write failed.
        assertEquals(Arrays.asList("Two"), rows("SELECT track_name FROM tracks WHERE track_uri=?", two.getPath()));
    }
}
