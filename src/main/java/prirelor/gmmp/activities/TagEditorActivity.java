/*
 * Shows one of several tag-editing layouts, chosen by the "editor_type" intent extra, and fills
 * its fields from the music source or from the file's own tags. When the save menu item is chosen,
 * it builds a confirmation dialog around a saver object for that editor type. Each field is a
 * check box paired with an edit box, and only checked fields yield text. writeTags opens the file
 * by path or by storage-access descriptor, sets each non-null value and hands the tag to saveTag,
 * which keeps the current playback position when the edited file is the playing track. The music
 * service is bound from onStart to onStop.
 */
package prirelor.gmmp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;

import prirelor.gmmp.R;
import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.ingest.DefaultMediaIngest;
import prirelor.gmmp.data.ingest.MediaIngest;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.track.FileTrack;
import prirelor.gmmp.data.track.LibraryTrack;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.Track;
import prirelor.gmmp.errors.TagWriteException;
import prirelor.gmmp.events.CommandEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.events.SongChangedEvent;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.StorageAccess;
import prirelor.gmmp.views.ConfirmDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;

public class TagEditorActivity extends BaseActivity {
    /**
     * Chooses the layout in onCreate and the confirmation dialog in showDialog; it is 1 when the
     * intent carries no "editor_type" extra.
     */
    private int editorType;
    /**
     * -1 means no id was supplied; onCreate then looks the id up by filename.
     */
    long itemId;
    /**
     * Comes from the intent; loadTrackInfo overwrites it with the track's path for file tracks and
     * with null for library tracks.
     */
    String filename;
    MediaIngest mediaIngest;
    MusicSource musicSource;
    /**
     * Set to true when saving starts, and set back to false only by handleTagException.
     */
    boolean saving;
    View rootView;
    /**
     * Maps each written path to a FileTrack that writeTags builds from the tag after saving.
     */
    Hashtable trackCache;
    private MusicServiceBinder serviceBinder;
    /**
     * One listener shared by every check box; bindCheckBox registers each check box and edit box
     * pair with it.
     */
    private CheckBoxWatcher checkBoxWatcher;

    /**
     * The binder is created here so that onStart can bind it; onDestroy releases it.
     */
    public TagEditorActivity() {
        this.serviceBinder = new MusicServiceBinder(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.editorType = getIntent().getIntExtra("editor_type", 1);
        this.itemId = getIntent().getLongExtra("item_id", -1L);
        this.filename = getIntent().getStringExtra("filename");

        this.trackCache = new Hashtable();
        this.checkBoxWatcher = new CheckBoxWatcher();

        // Without a music source the activity finishes before any layout is set, so mediaIngest
        // stays null; onDestroy skips closing it because musicSource is also null.
        this.musicSource = DataManager.getInstance().getMusicSource();
        if (this.musicSource == null) {
            Logger.error("TagEditorActivity", "MusicSource is null, closing Tag Editor");
            finish();
            return;
        }

        this.mediaIngest = new DefaultMediaIngest(this);

        // A missing item id is resolved from the filename extra, which only works if that extra
        // was supplied.
        if (this.itemId == -1) {
            this.itemId = this.musicSource.getTrackId(this.filename);
        }

        // Types 3, 4 and any unknown value share the full editor. Type 5 uses the extended layout
        // but loads values from the files under filename rather than from the library.
        switch(this.editorType) {
            case 0:
                setContentView(R.layout.dialog_genre_editor);
                initGenreField();
                loadGenre();
                break;
            case 1:
                setContentView(R.layout.dialog_basic_editor);
                initBasicFields();
                loadArtistInfo();
                break;
            case 2:
                setContentView(R.layout.dialog_extended_editor);
                initExtendedFields();
                loadAlbumInfo();
                break;
            case 3:
                setContentView(R.layout.dialog_full_editor);
                initFullFields();
                loadTrackInfo();
                break;
            case 4:
            default:
                setContentView(R.layout.dialog_full_editor);
                initFullFields();
                loadTrackInfo();
                break;
            case 5:
                setContentView(R.layout.dialog_extended_editor);
                initExtendedFields();
                loadFileInfo();
                break;
        }

        // rootView is only used by navigateUpTo, to hide the keyboard before finishing.
        this.rootView = ButterKnife.findById(this, R.id.actionbar_title);
        setToolbarIcon(ViewInflater.resolveDrawable(this, 2130771976));
        // The title stays on the loading text; nothing here replaces it once the fields are
        // filled.
        setToolbarTitle(getString(R.string.info_loading_tags));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.rootView = null;
        // musicSource is non-null only when onCreate got past its early return, and in that case
        // mediaIngest was created.
        if (this.musicSource != null) {
            this.musicSource = null;
            this.mediaIngest.close();
        }

        serviceBinder.release();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding here, and unbinding in onStop, means saveTag finds a service only while the
        // activity is started.
        serviceBinder.bind();
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceBinder.unbind();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.null_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the save item is handled. It raises the saving flag and opens the dialog for the
     * current editor type; any other item returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.null_menu_item) {
            Logger.info("TagEditorActivity", "Saving tags");
            saving = true;
            showDialog(new SaveDismissListener(this));
            return true;

        }
        return false;
    }

    @Override
    public boolean navigateUpTo(Intent upIntent) {
        ActivityUtils.hideKeyboard(this, this.rootView);
        finish();
        return false;
    }

    /**
     * Types 3 and 4 share the full dialog. Any value outside 0 to 5 falls to the genre dialog,
     * which reads only the genre pair.
     */
    private void showDialog(DialogInterface.OnDismissListener listener) {
        switch(editorType) {
            case 0: // single field dialog
            default:
                showSingleFieldDialog(listener);
                break;
            case 1: // basic dialog
                showBasicDialog(listener);
                break;
            case 2: // extended dialog
                showExtendedDialog(listener);
                break;
            case 3: // full dialog
            case 4:
                showFullDialog(listener);
                break;
            case 5: // album dialog
                showAlbumDialog(listener);
                break;
        }
    }

    /**
     * An unchecked genre box returns before any dialog is created, so the dismiss listener never
     * runs in that case.
     */
    private void showSingleFieldDialog(DialogInterface.OnDismissListener listener) {
        String genre = getFieldText(R.id.genre_value, R.id.genre_editbox);

        if(genre == null)
            return;

        ConfirmDialog confirmDialog = new ConfirmDialog(this, new GenreTagSaver(this, genre));
        confirmDialog.setMessage(getString(R.string.info_single_tag));
        confirmDialog.setOnDismissListener(listener);
        confirmDialog.display();
    }

    private void showBasicDialog(DialogInterface.OnDismissListener listener) {
        String artist = getFieldText(R.id.artist_value, R.id.artist_editbox);
        String genre = getFieldText(R.id.genre_value, R.id.genre_editbox);
        String albumArtist = getFieldText(R.id.albumartist_value, R.id.albumartist_editbox);

        // The dialog is skipped only when all three boxes are unchecked; any single checked field
        // is enough to show it.
        if (artist == null && genre == null && albumArtist == null) return;

        ConfirmDialog confirmDialog = new ConfirmDialog(this, new ArtistTagSaver(this, artist, albumArtist, genre));
        confirmDialog.setMessage(getString(R.string.info_single_tag));
        confirmDialog.setOnDismissListener(listener);
        confirmDialog.display();
    }
    /**
     * Unlike the basic dialog, this one is shown even when every field is unchecked and all five
     * values are null.
     */
    private void showExtendedDialog(DialogInterface.OnDismissListener listener) {
        String artist = getFieldText(R.id.artist_value, R.id.artist_editbox);
        String albumArtist = getFieldText(R.id.albumartist_value, R.id.albumartist_editbox);
        String album = getFieldText(R.id.album_value, R.id.album_editbox);
        String genre = getFieldText(R.id.genre_value, R.id.genre_editbox);
        String year = getFieldText(R.id.year_value, R.id.year_editbox);

        ConfirmDialog confirmDialog = new ConfirmDialog(this, new AlbumTagSaver(this, artist, albumArtist, album, genre, year));
        confirmDialog.setMessage(getString(R.string.info_single_tag));
        confirmDialog.setOnDismissListener(listener);
        confirmDialog.display();
    }

    private void showFullDialog(DialogInterface.OnDismissListener listener) {
        // hasFile depends on loadTrackInfo: file tracks set filename to their path, and library
        // tracks set it to null, which makes this false.
        final boolean hasFile = (filename != null) && (new File(filename).isFile());
        String artist = getFieldText(R.id.artist_value, R.id.artist_editbox);
        String title = getFieldText(R.id.title_value, R.id.title_editbox);
        String trackNb = getFieldText(R.id.track_nb_value, R.id.track_nb_editbox);
        String genre = getFieldText(R.id.genre_value, R.id.genre_editbox);
        String year = getFieldText(R.id.year_value, R.id.year_editbox);
        String discNb = getFieldText(R.id.disc_number_value, R.id.disc_number_editbox);
        String comment = getFieldText(R.id.comment_value, R.id.comment_editbox);
        String albumArtist = getFieldText(R.id.albumartist_value, R.id.albumartist_editbox);
        String album = getFieldText(R.id.album_value, R.id.album_editbox);

        ConfirmDialog confirmDialog = new ConfirmDialog(this, new TrackTagSaver(this, hasFile, artist, albumArtist, album, title, trackNb, genre, year, comment, discNb));
        confirmDialog.setMessage(getString(R.string.info_single_tag));
        confirmDialog.setOnDismissListener(listener);
        confirmDialog.display();
    }

    private void showAlbumDialog(DialogInterface.OnDismissListener listener) {
        String artist = getFieldText(R.id.artist_value, R.id.artist_editbox);
        String albumArtist = getFieldText(R.id.albumartist_value, R.id.albumartist_editbox);
        String album = getFieldText(R.id.album_value, R.id.album_editbox);
        String genre = getFieldText(R.id.genre_value, R.id.genre_editbox);
        String year = getFieldText(R.id.year_value, R.id.year_editbox);
        // allTracks is true if album artist, album or year is checked. Checking only artist or
        // genre leaves it false.
        final boolean allTracks = ((albumArtist != null) || (album != null) || (year != null));

        ConfirmDialog confirmDialog = new ConfirmDialog(this, new FolderTagSaver(this, allTracks, artist, albumArtist, album, genre, year));
        confirmDialog.setMessage(getString(R.string.info_single_tag));
        confirmDialog.setOnDismissListener(listener);
        confirmDialog.display();
    }

    private void initGenreField() {
        bindCheckBox(R.id.genre_value, R.id.genre_editbox);
    }

    private void initBasicFields() {
        bindCheckBox(R.id.artist_value, R.id.artist_editbox);
        bindCheckBox(R.id.genre_value, R.id.genre_editbox);
        bindCheckBox(R.id.albumartist_value, R.id.albumartist_editbox);
    }

    private void initExtendedFields() {
        bindCheckBox(R.id.artist_value, R.id.artist_editbox);
        bindCheckBox(R.id.albumartist_value, R.id.albumartist_editbox);
        bindCheckBox(R.id.album_value, R.id.album_editbox);
        bindCheckBox(R.id.genre_value, R.id.genre_editbox);
        bindCheckBox(R.id.year_value, R.id.year_editbox);
    }

    private void initFullFields() {
        bindCheckBox(R.id.artist_value, R.id.artist_editbox);
        bindCheckBox(R.id.title_value, R.id.title_editbox);
        bindCheckBox(R.id.track_nb_value, R.id.track_nb_editbox);
        bindCheckBox(R.id.album_value, R.id.album_editbox);
        bindCheckBox(R.id.genre_value, R.id.genre_editbox);
        bindCheckBox(R.id.year_value, R.id.year_editbox);
        bindCheckBox(R.id.disc_number_value, R.id.disc_number_editbox);
        bindCheckBox(R.id.comment_value, R.id.comment_editbox);
        bindCheckBox(R.id.albumartist_value, R.id.albumartist_editbox);
    }

    /**
     * A pair is skipped when either view is missing from the current layout, so the init methods
     * can name ids that a layout lacks.
     */
    private void bindCheckBox(int elementId, int editBoxId) {
        CheckBox cb = ButterKnife.findById(this, elementId);
        EditText eb = ButterKnife.findById(this, editBoxId);

        if (cb == null) return;
        if (eb == null) return;

        cb.setOnCheckedChangeListener(this.checkBoxWatcher);
        this.checkBoxWatcher.bind(cb, eb);
    }

    /**
     * Returns null when the check box is missing or unchecked, and otherwise the trimmed text. For
     * example, "  Rock " gives "Rock". The edit box is looked up without a null check, so it must
     * exist whenever its check box does.
     */
    private String getFieldText(int elementId, int editBoxId) {
        CheckBox cb = ButterKnife.findById(this, elementId);

        if (cb == null) return null;
        if (!cb.isChecked()) return null;

        EditText eb = ButterKnife.findById(this, editBoxId);
        Editable text = eb.getEditableText();

        return (text != null) ? text.toString().trim() : null;
    }

    /**
     * Edit boxes missing from the current layout are ignored. A null value goes straight to
     * setText.
     */
    private void setFieldText(int viewId, String value) {
        EditText eb = ButterKnife.findById(this, viewId);

        if (eb == null) return;

        eb.setText(value);
    }

    // Saves the tag; if the file is the one currently playing, its position is restored afterwards.
    private Song saveTag(Tag tag, String path) {
        Song changedTrack = null;
        int position = 0;

        MusicService service = this.serviceBinder.getService();

        // Without a bound service the tag is saved with no position to restore, and null is
        // returned. The service is only available between onStart and onStop.
        if (service == null) {
            tag.save();
            return null;
        }

        boolean trackChanged = false;
        boolean playing = false;
        // Position handling applies only to ogg, opus and wma paths; for any other extension
        // changedTrack stays null and the method returns null.
        if (FileTypeChecker.hasExtension(path, new String[]{"ogg", "opus", "wma"})) {
            changedTrack = SongChangedEvent.getCurrentTrack();
            // The edited path counts as the current track only when it equals the current track's
            // string form exactly.
            trackChanged = (changedTrack != null) && (path.equals(changedTrack.toString()));
            playing = PlayStateEvent.getCurrentState() == 2;
        }

        // The position is read before tag.save() rewrites the file and is handed back through
        // postSeekAction once the save has finished.
        if (trackChanged) {
            position = service.getCurrentPosition();
            // The event is posted only when the play state read above was 2, and the matching
            // event is posted after the seek.
            if (playing) CommandEvent.post(2);
        }

        tag.save();

        if (trackChanged) {
            service.postSeekAction(position);
            if (playing) {
                CommandEvent.post(1);
            }
        }

        return changedTrack;
    }

    /**
     * A failed query is logged and leaves the genre box as the layout defines it.
     */
    private void loadGenre() {
        try {
            String genreName = this.musicSource.queryValue(getApplicationContext(), "genres", "genre", "genre_id", this.itemId);
            setFieldText(R.id.genre_editbox, genreName);
        } catch (Exception e) {
            Logger.logException("TagEditorActivity", e);
        }
    }

    private void loadArtistInfo() {
        try {
            String artistName = this.musicSource.queryValue(getApplicationContext(), "artists", "artist", "artist_id", this.itemId);
            setFieldText(R.id.artist_editbox, artistName);
            // Genre and album artist start empty, so the user types new values instead of seeing
            // existing ones.
            setFieldText(R.id.genre_editbox, "");
            setFieldText(R.id.albumartist_editbox, "");
        } catch (Exception e) {
            Logger.logException("TagEditorActivity", e);
        }
    }

    private void loadAlbumInfo() {
        Cursor cursor = null;

        try {
            // Only the first row's artist is used; an empty result leaves artistName as "".
            cursor = this.musicSource.queryTracks(getApplicationContext(), this.itemId, new String[]{"artist"});

            String artistName = "";
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    artistName = cursor.getString(cursor.getColumnIndex("artist"));
                }
                cursor.close();
            }

            // The first cursor is closed above; this second one is closed in finally.
            cursor = this.musicSource.queryTracks(getApplicationContext(), this.itemId, new String[]{"albumartist"});

            String albumArtist = "";
            if (cursor.moveToFirst()) {
                albumArtist = cursor.getString(cursor.getColumnIndex("albumartist"));
            }

            // Album name and year are each read from the albums table by album_id, using the same
            // item id.
            String albumName = this.musicSource.queryValue(getApplicationContext(), "albums", "album", "album_id", this.itemId);
            String yearName = this.musicSource.queryValue(getApplicationContext(), "albums", "album_year", "album_id", this.itemId);

            setFieldText(R.id.artist_editbox, artistName);
            setFieldText(R.id.albumartist_editbox, albumArtist);
            setFieldText(R.id.album_editbox, albumName);
            // Genre starts empty here as well, even when the album has tracks with genres.
            setFieldText(R.id.genre_editbox, "");
            setFieldText(R.id.year_editbox, yearName);
        } catch (Exception e) {
            Logger.logException("TagEditorActivity", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The null check repeats the one in onCreate; if getTrack returns null, every field keeps its
     * layout default.
     */
    private void loadTrackInfo() {
        if (this.musicSource == null) {
            Logger.error("TagEditorActivity", "Music Source is null");
            return;
        }

        boolean ok = false;
        String artist = null;
        String album = null;
        String year = null;
        String albumArtist = null;
        String title = null;
        String genre = null;
        String comment = null;
        String trackNo = null;
        String discNo = null;

        Track track = this.musicSource.getTrack(this, this.itemId);

        if (track == null) return;

        // The class is compared exactly, so a subclass of FileTrack falls into the else branch and
        // is cast to LibraryTrack.
        if (track.getClass() == FileTrack.class) {
            this.filename = track.toString();

            if ((this.filename != null) && (new File(this.filename).isFile())) {
                Tag tag = new Tag(this.filename);

                artist = tag.getArtist();
                title = tag.getTrackName();
                // Numbers are shown in decimal form, so track 7 gives "7" and a year of 0 gives
                // "0".
                trackNo = String.format("%d", tag.getTrackNo());
                genre = tag.getGenre();
                year = String.format("%d", tag.getYear());
                comment = tag.getComment();
                albumArtist = tag.getAlbumArtist();
                album = tag.getAlbum();

                // An empty album artist takes the artist's value; a null one stays null.
                if ("".equals(albumArtist)) { albumArtist = artist; }
                // A missing disc number leaves discNo null, and setFieldText then passes null to
                // the edit box.
                if (tag.getDiscNumber() != null) {
                    discNo = String.format("%d", tag.getDiscNumber());
                }
                // The tag is closed as soon as the values are read, so the file is not held open
                // while editing.
                tag.close();

                ok = true;
            }
        } else {
            // Clearing filename makes showFullDialog compute hasFile as false for library tracks.
            this.filename = null;
            LibraryTrack songTrack = (LibraryTrack) track;
            artist = songTrack.getArtist();
            title = songTrack.getTitle();
            trackNo = String.format("%d", songTrack.getTrackNo());
            genre = songTrack.getGenre();
            year = String.format("%d", songTrack.getYear());
            albumArtist = songTrack.getMetadata().getAlbumArtist();
            if ("".equals(albumArtist)) { albumArtist = artist; }
            if (songTrack.getMetadata().getDiscNumber() != null) {
                discNo = String.format("%d", songTrack.getMetadata().getDiscNumber());
            }
            album = songTrack.getMetadata().getAlbum();
            comment = songTrack.getMetadata().getComment();
            ok = true;
        }

        // ok stays false when a file track's path is not a regular file, and the fields then keep
        // their layout defaults.
        if (ok) {
            setFieldText(R.id.artist_editbox, artist);
            setFieldText(R.id.title_editbox, title);
            setFieldText(R.id.track_nb_editbox, trackNo);
            setFieldText(R.id.album_editbox, album);
            setFieldText(R.id.genre_editbox, genre);
            setFieldText(R.id.year_editbox, year);
            setFieldText(R.id.disc_number_editbox, discNo);
            setFieldText(R.id.comment_editbox, comment);
            setFieldText(R.id.albumartist_editbox, albumArtist);
        }
    }

    private void loadFileInfo() {
        boolean ok = false;
        String artist = null;
        String album = null;
        String year = null;
        String albumArtist = null;
        String genre = null;

        // filename is treated as a folder, and only the first audio file found supplies the values
        // shown.
        if (this.filename != null) {
            ArrayList files = new ArrayList();
            collectFiles(new File(this.filename), files, true);

            if (files.size() > 0) {
                Tag tag = new Tag(((File) files.get(0)).getAbsolutePath());

                artist = tag.getArtist();
                albumArtist = tag.getAlbumArtist();
                genre = tag.getGenre();
                // The year is formatted like loadTrackInfo does, so a missing year of 0 shows as
                // "0".
                year = String.format("%d", tag.getYear());
                album = tag.getAlbum();
                tag.close();
                ok = true;
            }

            if (ok) {
                setFieldText(R.id.artist_editbox, artist);
                setFieldText(R.id.albumartist_editbox, albumArtist);
                setFieldText(R.id.album_editbox, album);
                setFieldText(R.id.genre_editbox, genre);
                setFieldText(R.id.year_editbox, year);
            }
        }
    }

    /**
     * Walks the folder depth-first through the entries the AudioFileFilter accepts. Because the
     * filter also applies to directories, rejected folders are never entered. With onlyOne set,
     * each level returns once result is non-empty, so the whole walk stops after the first file.
     * listFiles returns null for a non-directory, which ends that branch.
     */
    final void collectFiles(File dir, ArrayList result, boolean onlyOne) {
        File[] files = dir.listFiles(new AudioFileFilter());
        if ((files == null) || (files.length <= 0)) return;

        for (File file : files) {
            if (file.isDirectory()) {
                collectFiles(file, result, onlyOne);
            } else if (file.isFile()) {
                result.add(file);
            }
            if (onlyOne) {
                if (result.size() > 0) return;
            }
        }
    }

    final void writeTags(String path, String artistName, String albumArtistName, String albumName, String title, String trackNo, String genreName, String yearName, String commentName, String discNumber) {
        ParcelFileDescriptor pfd = null;
        Tag tag = null;
        try {
            // Before Lollipop the tag opens the path directly. From Lollipop on, it uses a
            // read-write descriptor from StorageAccess together with the path's extension.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                tag = new Tag(path, true);
            } else {
                pfd = StorageAccess.openFileDescriptor(this, new File(path), "rw");
                // handleTagException always throws, so a null descriptor never reaches
                // pfd.getFd().
                if (pfd == null) handleTagException(new TagWriteException(path));
                tag = new Tag(pfd.getFd(), FileTypeChecker.getExtension(path), true);
            }

            if (artistName != null) tag.setArtist(artistName);
            if (albumArtistName != null) tag.setAlbumArtist(albumArtistName);
            if (albumName != null) tag.setAlbum(albumName);
            if (title != null) tag.setTrackName(title);
            if (genreName != null) tag.setGenre(genreName);
            if (commentName != null) tag.setComment(commentName);
            // A value that does not parse as a number, such as "7a" or an empty string, is logged
            // and that tag keeps its old number. The other fields are still written.
            if (trackNo != null) {
                try {
                    tag.setTrackNo(Integer.parseInt(trackNo));
                } catch (Exception exception) {
                    Logger.error("TagEditorActivity", "trackNo is not a number");
                }
            }

            if (yearName != null) {
                try {
                    tag.setYear(Integer.parseInt(yearName));
                } catch (Exception exception) {
                    Logger.error("TagEditorActivity", "Year is not a number");
                }
            }

            if (discNumber != null) {
                try {
                    tag.setDiscNumber(Integer.parseInt(discNumber));
                } catch (Exception exception) {
                    Logger.error("TagEditorActivity", "discNumber is not a number");
                }
            }
            // The tag is saved before it is closed, in finally. The cache entry, with id -1,
            // replaces any earlier entry stored under the same path.
            saveTag(tag, path);
            // The cached track is built from the tag after saving, so it carries the saved artist,
            // title and length.
            FileTrack newTrack = new FileTrack(-1L, Uri.parse(path));
            newTrack.setInfo(tag.getArtist(), tag.getTrackName(), tag.getLength());
            this.trackCache.put(path, newTrack);
        } catch (FileNotFoundException exception) {
            handleTagException(new TagWriteException(path));
        } finally {
            if (tag != null) tag.close();
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception e) {
                    Logger.logException("TagEditorActivity", e);
                }
            }
        }
    }

    /**
     * Clears the saving flag, posts the error display to the UI thread and then rethrows the
     * exception, so it never returns normally.
     */
    final void handleTagException(TagWriteException exception) {
        this.saving = false;
        runOnUiThread(new TagErrorRunnable(this, exception));
        throw exception;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // When StorageAccess reports that it handled the result, the call to the superclass is
        // skipped.
        if (StorageAccess.handleActivityResult(this, requestCode, resultCode, resultData)) return;
        super.onActivityResult(requestCode, resultCode, resultData);
    }
}
