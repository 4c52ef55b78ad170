/*
 * Builds and maintains the music library database from audio files, cue sheets and playlist files
 * on storage, running each request intent on the IntentService worker thread. onHandleIntent reads
 * the scanner preferences into fields, opens a MediaLibraryIngest and dispatches on the action: a
 * full scan walks folders recursively, a quick scan reads one folder without descending, and other
 * actions delete dead links or clear everything. While walking, readTrackTags and ingestTrack
 * resolve album ids through a per-folder cache, the database and the not-yet-written queue, then
 * queue tracks by album name. flushPending writes the queue in one transaction every 100 tracks
 * and at the end of a scan. After that the scan updates album art and cleans the database. The
 * database is closed and cleared in a finally block, so it lives for exactly one intent.
 */
package prirelor.gmmp.data.scanner;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.MainActivity;
import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.art.ArtFileNamer;
import prirelor.gmmp.data.cue.ExtensionList;
import prirelor.gmmp.data.cue.EmbeddedExtensionList;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.model.LibraryTrack;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.events.EventPoster;
import prirelor.gmmp.events.ArtUpdateEvent;
import prirelor.gmmp.util.FileUtils;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.util.ActivityResultHandler;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileComparators;
import prirelor.gmmp.loaders.LibraryLoader;
import prirelor.gmmp.loaders.CategoryLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so the
 * mutable fields below are reset per intent and never used by two scans at once.
 */
public class FileScanService extends IntentService {
    /**
     * Number of tracks queued since the last flush; queueTrack flushes when it reaches 100, and
     * flushPending sets it back to 0.
     */
    int pendingCount;
    // Tracks waiting to be written to the database, grouped by album name
    HashMap pendingByAlbum = new HashMap();
    /**
     * Current nesting of scanRecursively below the root passed to scanPath; scanPath resets it to
     * 0, and walks deeper than 50 levels are cut off.
     */
    int recursionDepth;
    /**
     * Folder whose album ids albumIdCache currently holds.
     */
    private File lastParent;

    /**
     * Set in onStart, before the intent reaches the worker thread.
     */
    NotificationManager notificationManager;
    /**
     * Created by showScanNotification or showDeleteNotification and then reused by every progress
     * update, so those must run first whenever showNotification is true.
     */
    Notification.Builder notificationBuilder;
    /**
     * Reset to true for each intent; only the auto scan action can turn it off through an extra,
     * and then no notification method touches the builder.
     */
    boolean showNotification;

    /**
     * Created at the start of onHandleIntent when null, and closed and set back to null in its
     * finally block.
     */
    private MediaLibraryIngest database = null;

    /**
     * Maps an album key (album name, optionally prefixed by album artist and suffixed by year) to
     * a Long album id; readTrackTags replaces it whenever the parent folder changes.
     */
    Hashtable albumIdCache = null;
    /**
     * Rebuilt by scanFolders from the ignore list; scanRecursively skips a folder only when its
     * canonical File is equal to one of these entries.
     */
    HashSet ignoredFolders = null;

    /**
     * Files named by cue sheets seen during the current intent, cleared at the start of each
     * intent; the folder walks skip these files so their audio is only listed through the cue
     * sheet tracks.
     */
    ArrayList cueReferencedFiles;
    /**
     * When true, existence checks are skipped and files are read and queued again even if already
     * in the database; set from the inverse of scanner_new_files, or from the allow_update extra.
     */
    boolean skipExisting;
    boolean followNoMedia;
    boolean formatTags;
    boolean ignoreAlbumArtist;
    boolean separateFolderAlbums;
    boolean cueSupport;
    /**
     * From scanner_ignore_year (default "2"): 0 always adds the year to the album key, 1 adds it
     * unless the album name looks like a compilation, and any other value never adds it.
     */
    int ignoreYear;
    /**
     * Twice the scanner_default_rating preference, for example "2.5" gives 5; used when a tag
     * reports rating 0.
     */
    int defaultRating;
    boolean groupUnknownByArtist;
    /**
     * Decides whether scanFolders calls cleanMissingFiles; orphaned albums are deleted either way.
     */
    boolean cleanAfterScan;
    /**
     * Counts files in a full scan whose tag read did not throw, including files handed on to
     * ingestTrack; quick scans do not change it.
     */
    int addedCount;
    /**
     * Summed from cleanMissingFiles and removeTracksByPath for the cleanup notification.
     */
    int removedCount;

    /**
     * These defaults are overwritten from preferences at the start of every onHandleIntent call.
     */
    public FileScanService() {
        super("FileScanService");

        Logger.info("FileScanService", "Service starting");

        // Created once per service instance and cleared per intent, not replaced.
        cueReferencedFiles = new ArrayList();

        skipExisting = false;
        followNoMedia = true;
        formatTags = true;
        ignoreAlbumArtist = false;
        separateFolderAlbums = true;
        cueSupport = true;
        groupUnknownByArtist = false;
        cleanAfterScan = true;
    }

    /**
     * Only used if separate folder albums is on. Looks the album up in the
     * database first, then among the queued tracks that haven't been
     * flushed to the database yet.
     */
    private long findAlbumId(String trackArtist, String albumArtist, String albumName, int year) {
        // Check database
        long ret;
        // An empty album artist means the tag had none, so the database is searched by the track
        // artist instead.
        if (albumArtist.equals("")) {
            ret = database.findAlbumId(trackArtist, albumName, year);
        } else {
            ret = database.findAlbumId(albumArtist, albumName, year);
        }

        // if not found check cache
        if (ret == -1 && pendingByAlbum.containsKey(albumName)) {
            // A pending track matches when its year equals the requested year and its effective
            // artist equals the one searched for. Its effective artist is its album artist when
            // its track artist is empty (artist search), or its track artist when its album artist
            // is empty (album artist search). For example, searching for album "Live", year 2001,
            // album artist "X" matches a queued track with empty album artist and artist "X" in
            // 2001.
            boolean compareByArtist = albumArtist.equals("");
            ArrayList tracks = (ArrayList) pendingByAlbum.get(albumName);
            if (tracks != null) {
                Iterator iterator = tracks.iterator();
                while (iterator.hasNext()) {
                    PendingTrack pendingTrack = (PendingTrack) iterator.next();
                    if (pendingTrack.year == year) {
                        if (compareByArtist) {
                            if (pendingTrack.artist.equals("")) {
                                if (trackArtist.equals(pendingTrack.albumArtist))
                                    ret = pendingTrack.albumId;
                            } else {
                                if (trackArtist.equals(pendingTrack.artist))
                                    ret = pendingTrack.albumId;
                            }
                        } else {
                            if (pendingTrack.albumArtist.equals("")) {
                                if (albumArtist.equals(pendingTrack.artist))
                                    ret = pendingTrack.albumId;
                            } else {
                                if (albumArtist.equals(pendingTrack.albumArtist))
                                    ret = pendingTrack.albumId;
                            }
                        }
                    }
                    // Stops at the first match in queue order; later matching tracks carry the
                    // same id anyway, since they were queued with an id found the same way or
                    // cached.
                    if (ret != -1) break;
                }
            }
        }
        // -1 tells readTrackTags that no album exists yet and a new one must be inserted.
        return ret;
    }

    /**
     * Looks up the art file names of the albums and stores them in the database
     */
    private void updateAlbumArt() {
        // A music source is created from the application context if none has been set yet, so a
        // scan can run without any activity having set one up.
        if (DataManager.getInstance().getMusicSource() == null) DataManager.getInstance().setMusicSource(new ContextMusicSource(getApplicationContext()));
        MusicSource source = DataManager.getInstance().getMusicSource();
        if (source == null) {
            return;
        }

        Cursor c = null;
        // Album id to art file name. All rows are collected and the cursor closed before the
        // database transaction begins.
        HashMap newArt = new HashMap();
        try {

            c = source.getAlbumCursor(this);

            // Column indexes are looked up once by name; the cursor must provide artist, album and
            // album_id.
            int ai = c.getColumnIndex("artist");
            int abi = c.getColumnIndex("album");
            int id = c.getColumnIndex("album_id");

            while (c.moveToNext()) {
                String artist = c.getString(ai);
                String name = c.getString(abi);
                long albumId = c.getLong(id);
                String artFile = ArtFileNamer.getArtFile(this, albumId, artist, name, false, false);
                newArt.put(albumId, artFile);
            }
        } catch (Throwable e) {
            // A failure partway through still leaves the albums read so far in newArt, and those
            // are written below.
            Logger.logException("FileScanService", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Now update the albums
        try {
            Iterator iter = newArt.entrySet().iterator();
            // All art updates share one transaction; setTransactionSuccessful is reached only if
            // every setAlbumArt call returns normally.
            database.beginTransaction();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                long id = (Long) entry.getKey();
                String artFile = (String) entry.getValue();
                database.setAlbumArt(id, artFile);
            }
            database.setTransactionSuccessful();
        } catch (Throwable e) {
            Logger.logException("FileScanService", e);
        } finally {
            // done with transaction
            database.endTransaction();
        }

    }

    /**
     * Scan a directory for music files
     */
    private void scanRecursively(File directory) {
        // The depth is raised on entry and lowered in the finally block, so early returns inside
        // the try keep it balanced; the limit check below is outside the try and lowers it itself.
        recursionDepth++;
        if (recursionDepth > 50) {
            Logger.error("FileScanService", "Recursion limit hit during scan: " + directory.getAbsolutePath());
            recursionDepth--;
            return;
        }

        try {

            if (directory.isDirectory()) {

                // The ignore check, root check and system path check below all use this canonical
                // form rather than the path as given.
                File dir = FileUtils.canonicalFile(directory);

                // Returning here skips the whole subtree under an ignored folder.
                if (ignoredFolders.contains(dir)) {
                    Logger.debug("FileScanService", "Ignoring folder: " + dir.getPath());
                    return;
                }

                if (dir.equals(new File("/"))) {
                    Logger.error("FileScanService", "Cannot scan system root");
                    return;
                }

                String lowerPath = dir.getAbsolutePath().toLowerCase(Locale.US);
                // The test is on the lowercased path and is a plain prefix test, so "/SYS",
                // "/sys/class" and also "/system" are all skipped, as is any path containing
                // "/..".
                if (lowerPath.startsWith("/sys") || lowerPath.contains("/..")) {
                    Logger.debug("FileScanService", "Ignoring system folder ");
                    return;
                }

                // A .nomedia file hides this folder and everything below it, but only when
                // followNoMedia is set; quickScan checks it regardless.
                if (followNoMedia && new File(dir, ".nomedia").exists()) {
                    Logger.debug("FileScanService", "Contains .nomedia file.  Ignoring folder: " + dir.getPath());
                    return;
                }

                // Check for cuesheets
                if (cueSupport) {
                    // Cue sheets are parsed first so that the files they
                    // reference are left out of the folder walk below
                    File[] cues = dir.listFiles(new AudioFileFilter(false, false, false, true));
                    // listFiles returns null when the folder cannot be read.
                    if (cues != null) {
                        for (File cue : cues) {
                            String filepath = cue.getAbsolutePath();
                            // A cue sheet is parsed again when skipExisting is set or when it is
                            // not yet a track in the database; otherwise only its referenced files
                            // are collected so the walk below still skips them.
                            if (skipExisting || !database.trackExists(filepath)) {
                                scanFile(cue);
                                // Cue sheet parsing updates the progress text but does not raise
                                // addedCount.
                                notifyScanProgress();
                            } else {
                                // Already known: only collect the files it references, as quickScan does
                                cueReferencedFiles.addAll(new ExtensionList(this, cue, true).getReferencedFiles());
                            }
                        }
                    }
                }

                // Null here means the listing failed, and the folder's contents are skipped.
                File[] files = dir.listFiles();
                if (files == null) {
                    return;
                }

                // Sorting fixes the visit order, so files and subfolders are processed in the same
                // order on every scan.
                Arrays.sort(files, FileComparators.standard());
                for (File child : files) {
                    // The lookup uses File.equals, so a referenced file is skipped only if its
                    // path has the same form as this child's path.
                    if (!cueSupport || !cueReferencedFiles.contains(child)) {
                        scanRecursively(child);
                    }
                }
                // A directory is never also handled as a file below.
                return;

            } // directory

            if (directory.isFile()) {
                String path = directory.getAbsolutePath();
                // Track extensions are tried first; only files that are not tracks are tested
                // against the playlist extension list.
                if (FileTypeChecker.hasExtension(directory.getName(), MusicService.supportedExtensions)) {
                    // existence is only checked if skipExisting is false
                    boolean fileExists = !skipExisting && database.trackExists(path);
                    if (!fileExists) {
                        try {
                            // A throwing tag read is logged and the scan goes on with the next
                            // file; addedCount rises only when readTrackTags returns normally.
                            readTrackTags(directory);
                            addedCount++;
                            notifyScanProgress();
                        } catch (Throwable tagError) {
                            Logger.error("FileScanService", String.format("Error reading tags of %s: %s", path, tagError));
                        }
                    }
                } else if (FileTypeChecker.hasExtension(directory.getName(), AudioFormats.SUPPORTED_EXTENSIONS)) {
                    // Each playlist file gets its own transaction, so one failing insert does not
                    // undo others.
                    database.beginTransaction();
                    try {
                        database.addPlaylistFile(directory.getAbsolutePath(), directory.getName());
                        database.setTransactionSuccessful();
                    } catch (Throwable e) {
                        Logger.logException("FileScanService", e);
                    } finally {
                        database.endTransaction();
                    }
                    // Category listeners are told of each playlist file as it is added.
                    getContentResolver().notifyChange(CategoryLoader.CONTENT_URI, null);
                } else {
                    Logger.info("FileScanService", path + " not supported");
                }
            } else {
                // Reached for paths that are neither files nor directories, for example ones that
                // do not exist.
                Logger.warn("FileScanService", "Invalid path");
            }
        } catch (Throwable e) {
            // Errors are caught at the level where they occur, so a failing child does not stop
            // its parent from visiting the remaining siblings.
            Logger.logException("FileScanService", e);
        } finally {
            recursionDepth--;
        }
    }

    /**
     * Handles either a standalone cue sheet (tag null) or an audio file whose tag carries an
     * embedded cue sheet (tag given).
     */
    private void ingestTrack(File path, Tag tag) {

        // Pull in all valid tags and entries from the named file
        ExtensionList l = ((tag == null) ? (new ExtensionList(this, path)) : (new EmbeddedExtensionList(this, path, tag)));

        // Only the embedded case checks existence here; for standalone cue sheets the callers
        // decide beforehand.
        if (tag != null && !skipExisting) {
            if (database.trackExists(l.getFile().getAbsolutePath())) {
                // Already in the library
                return;
            }
        }

        // When the list reports no referenced files, nothing is ingested, even if it holds tracks.
        ArrayList exts = l.getReferencedFiles();
        if (exts != null) {
            // Recorded so the folder walks leave these audio files out.
            cueReferencedFiles.addAll(exts);
            Tag etag = l.getTag();
            ArrayList tracks = l.getTracks();
            if (tracks.size() > 0) {
                String trackLocation = l.getFile().getAbsolutePath();
                // Add the track location to the table
                database.removeTracksByUri(trackLocation, true);
                // Existing entries for the cue location and for each referenced audio file are
                // removed first, so a file is not listed both on its own and through the cue
                // sheet.
                for (File ext : (ArrayList<File>) exts) {
                    database.removeTracksByUri(ext.getAbsolutePath(), true);
                }
                // The album id comes straight from insertAlbum, without the per-folder cache or
                // findAlbumId, and with no art reference.
                long albumId = database.insertAlbum(l.getAlbum(), l.getYear(), null);

                // Add each available track to the database
                for (LibraryTrack track : (ArrayList<LibraryTrack>) tracks) {
                    try {
                        // Every track is queued with the cue location as its location. Name,
                        // artist, genre, number, year and duration come from each track, while
                        // album artist and album come from the list, and disc number and rating
                        // come from the list's tag. The rating is not replaced by defaultRating
                        // here.
                        queueTrack(
                                track.getName(),
                                track.getArtist(),
                                l.getAlbumArtist(),
                                l.getAlbum(),
                                albumId,
                                track.getGenre(),
                                track.getTrackNumber(),
                                etag.getDiscNumber(),
                                track.getYear(),
                                track.getDuration(),
                                trackLocation,
                                etag.getRating());
                    } catch (Throwable e) {
                        // One failing track is logged and the remaining tracks are still queued.
                        Logger.logException("FileScanService", "Error ingesting " + etag.getFilename(), e);
                    }
                }
            }

        }
    }

    private void scanPath(String path) {
        Logger.verbose("FileScanService", "Scanning: " + path);
        // Both are reset per root folder, so the depth limit counts from this path and album ids
        // cached for the previous root's last folder are not reused.
        recursionDepth = 0;
        lastParent = null;
        scanRecursively(new File(path));
    }

    /**
     * Wraps the values in a PendingTrack and appends it to the list for its album name. Tracks
     * reach the database only through flushPending; the 100th queued track triggers a flush and
     * resets the count to 0.
     */
    private void queueTrack(String trackName, String trackArtist, String albumArtist, String albumName,
                            long albumId, String genreName, int trackNumber, Integer discNumber, int year,
                            long duration, String location, int rating) {
        final PendingTrack pending = new PendingTrack(trackName, trackArtist, albumArtist, albumId,
                genreName, trackNumber, discNumber, year, duration, location, rating);
        ArrayList pendingTracks = (ArrayList) pendingByAlbum.get(albumName);
        if (pendingTracks == null) {
            pendingTracks = new ArrayList();
            pendingByAlbum.put(albumName, pendingTracks);
        }
        pendingTracks.add(pending);
        pendingCount++;
        if (pendingCount >= 100) {
            flushPending();
        }
    }

    /**
     * Scan folders for music files
     *
     * @param folders Array of folders
     */
    private void scanFolders(String[] folders, String[] ignoreFolders) {
        // The time is recorded when the scan starts, not when it ends.
        Preferences.putLong(this, "scanner_last_scan_time", System.currentTimeMillis());

        // Rebuilt on every scan from the given list, so ignore folders from an earlier intent do
        // not carry over.
        ignoredFolders = new HashSet();
        if (ignoreFolders != null) {
            for (String dir : ignoreFolders) {
                File path = FileUtils.fileFromPath(dir);
                ignoredFolders.add(path);
            }
        }

        // Only the added count is reset; removedCount belongs to the dead link cleanup.
        addedCount = 0;


        // The notification must exist before the walk, because the progress updates reuse its
        // builder.
        showScanNotification();
        // Scan files in the directories
        for (String folder : normalizeFolders(folders)) {
            // Each normalized root is walked separately, with its own depth counter and album
            // cache.
            scanPath(folder);
        }
        // The last batch of fewer than 100 tracks is written before the album art and cleanup
        // steps, which read from the music source and the database.
        flushPending();
        // Scan the playlists
        scanPlaylists();
        // Progress text only; it does nothing when notifications are off.
        notifyUpdatingAlbums();
        updateAlbumArt();
        notifyCleaningUp();
        // remove any disabled formats before we clean up the database
        removeDisabledFormats();
        // Cleanup runs after removeDisabledFormats, so disabled formats are gone before missing
        // files are checked.
        if (cleanAfterScan) {
            database.cleanMissingFiles();
        }
        // Albums with no tracks left are deleted even when cleanAfterScan is off.
        database.deleteOrphanedAlbums();
        finishScanNotification();

        // Both category and library listeners reload once everything has been written.
        getContentResolver().notifyChange(CategoryLoader.CONTENT_URI, null);
        getContentResolver().notifyChange(LibraryLoader.CONTENT_URI, null);

        ArtUpdateEvent.send();
    }

    /**
     * Resolves each folder's case on disk, adds a trailing slash and keeps
     * only the outermost of folders that lie inside one another.
     */
    private String[] normalizeFolders(String[] folders) {
        // A null folder list passes through as null.
        if (folders == null) return null;
        ArrayList out = new ArrayList();
        for (String dir : folders) {
            // Empty entries, such as the one split yields for an empty string, are skipped.
            if (dir.equals("")) continue;
            String canonical = resolveFolderCase(dir);
            // The trailing slash makes the prefix tests below match whole folders: "/sd/music/"
            // does not contain "/sd/music2/".
            if (!canonical.endsWith("/")) canonical = canonical + "/";
            boolean merged = false;
            for (int i = 0; i < out.size(); i++) {
                String existing = (String) out.get(i);
                String existingSlashed = existing.endsWith("/") ? existing : existing + "/";
                // The new folder contains an existing one, so it takes that entry's place: with
                // "/sd/music/rock/" stored, "/sd/music/" replaces it. An identical folder also
                // matches here and simply replaces itself.
                if (existingSlashed.startsWith(canonical)) {
                    out.set(i, canonical);
                    Logger.debug("FileScanService", "replacing " + existingSlashed + " with " + canonical);
                    merged = true;
                    break;
                }
                // The new folder lies inside one already kept, so it is dropped because the outer
                // walk already covers it.
                if (canonical.startsWith(existingSlashed)) {
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                Logger.debug("FileScanService", "Adding " + canonical);
                out.add(canonical);
            }
        }
        return (String[]) out.toArray(new String[out.size()]);
    }

    private void scanPlaylists() {
        // An empty preference means the default folder on external storage is used.
        String playlistPath = Preferences.getString(this, "playlist_storage_path", "");
        if (playlistPath.equals("")) {
            File externalStorage = Environment.getExternalStorageDirectory();
            playlistPath = externalStorage.getAbsolutePath() + "/gmmp/playlists/";
        }
        // Playlists go through scanPath, so the depth limit, ignore list and .nomedia rule apply,
        // and audio files found there are ingested as well.
        scanPath(FileUtils.fileFromPath(playlistPath).getAbsolutePath());
    }

    /**
     * Reads the tags of a track and queues it for the database.
     *
     * @param path Path to a track
     */
    private void readTrackTags(File path) throws Exception {
        final String filename = path.getAbsolutePath();

        // Album ids are cached per folder
        if (lastParent == null || !lastParent.equals(path.getParentFile()) || albumIdCache == null) {
            // A fresh cache per parent folder means album keys are only shared between files of
            // the same folder; moving to another folder clears the cache.
            albumIdCache = new Hashtable();
            lastParent = path.getParentFile();
        }

        // Open tag for reading
        Tag etag = new Tag(filename);

        if (!etag.isValid()) {
            // The caller catches and logs this, so the file is skipped.
            throw new Exception("Not a valid audio file");
        }

        // A non-empty embedded cue sheet sends the file to ingestTrack, and it is not queued as a
        // single track.
        if (!"".equals(etag.getCuesheet())) {
            ingestTrack(path, etag);
            return;
        }

        // Read track name, artist and genre from tag

        String trackName = etag.getTrackName().trim();
        String trackArtist = etag.getArtist().trim();

        String albumName = etag.getAlbum().trim();
        String genre = etag.getGenre().trim();

        // Use album artist for albumArtist field

        boolean useAlbumArtist = false;

        // With ignoreAlbumArtist set, the album artist is simply the track artist.
        String albumArtist = trackArtist;

        if (!ignoreAlbumArtist) {
            albumArtist = etag.getAlbumArtist().trim();
            if (!"".equals(albumArtist)) {
                // useAlbumArtist is true only when the tag holds a non-empty album artist; it
                // decides whether the album key includes the artist.
                useAlbumArtist = true;
            }
        }

        // Formatting applies to artist, album, album artist and genre, but not to the track name.
        if (formatTags) {
            trackArtist = FileTypeChecker.formatTag(trackArtist);
            albumName = FileTypeChecker.formatTag(albumName);
            albumArtist = FileTypeChecker.formatTag(albumArtist);
            genre = FileTypeChecker.formatTag(genre);
        }

        if (trackName.equals("")) {
            // The fallback is the file name as listed, extension included.
            trackName = path.getName();
        }

        // Fall back to the album artist or "Unknown Artist" if the artist is empty
        if (trackArtist.equals("")) {
            // When both artists are empty, the track artist becomes "Unknown Artist" while the
            // album artist stays empty.
            if ("".equals(albumArtist)) {
                trackArtist = "Unknown Artist";
            } else {
                trackArtist = albumArtist;
            }
        }

        // Fall back to an unknown album if the album name is empty
        if (albumName.equals("")) {
            // For example, artist "Foo" with no album gives the album name "Foo Unknown".
            if (groupUnknownByArtist) {
                // Prefix the artist so unknown albums are grouped by artist
                albumName = trackArtist + " " + "Unknown";
            } else {
                albumName = "Unknown";
            }
        }

        // Set genre as unknown
        if (genre.equals("")) {
            genre = "Unknown";
        }

        String cacheKey;
        // For example, album artist "X" and album "Live" give the key "XLive", and with the year
        // appended below, "XLive2001"; without an album artist the key is just "Live".
        if ((useAlbumArtist) && (!ignoreAlbumArtist)) {
            cacheKey = albumArtist + albumName;
        } else {
            cacheKey = albumName;
        }

        // With ignoreYear 1, an album named "Greatest Hits" contains "hits", so its key gets no
        // year and tracks tagged with different years share one album id in that folder. With
        // ignoreYear 0 the year is always appended.
        if (ignoreYear == 0
                || (ignoreYear == 1
                && !albumName.toLowerCase(Locale.US).contains("hits")
                && !albumName.toLowerCase(Locale.US).contains("best of")
                && !albumName.toLowerCase(Locale.US).contains("collection")
                && !albumName.toLowerCase(Locale.US).contains("complete")
                && !albumName.toLowerCase(Locale.US).contains("compilation")
                && !albumName.toLowerCase(Locale.US).contains("disc")
                && !albumName.toLowerCase(Locale.US).contains("volume")
                && !albumName.toLowerCase(Locale.US).contains("anthology")
                && !albumName.toLowerCase(Locale.US).contains("box")
                && !albumName.toLowerCase(Locale.US).contains("hits")
                && !albumName.toLowerCase(Locale.US).contains("various artist")
                && !albumName.toLowerCase(Locale.US).contains("single"))) {
            cacheKey += String.valueOf(etag.getYear());
        }

        // Only the first track with a new key in this folder looks up or inserts an album; later
        // ones reuse the cached id.
        if (!albumIdCache.containsKey(cacheKey)) {
            long newAlbumId;
            String albumArt = null;
            if (etag.hasAlbumArt()) {
                // The art reference is this file's path with the "EMB|" prefix, marking art stored
                // inside the audio file.
                albumArt = "EMB|" + filename;
            }
            // With separateFolderAlbums off, a new album row is requested for each new key in each
            // folder. With it on, an existing album in the database or the pending queue is
            // reused, and a row is inserted only if none is found.
            if (!separateFolderAlbums) {
                newAlbumId = database.insertAlbum(
                        albumName,
                        etag.getYear(),
                        albumArt);
            } else {
                newAlbumId = findAlbumId(trackArtist, albumArtist, albumName, etag.getYear());
                if (newAlbumId == -1) {
                    newAlbumId = database.insertAlbum(
                            albumName,
                            etag.getYear(),
                            albumArt);
                }
            }
            albumIdCache.put(cacheKey, newAlbumId);
        }

        //get the rating or fall back to the default rating
        try {
            int rating = etag.getRating();
            if (rating == 0) {
                // A tag rating of 0 counts as unrated and takes the default from preferences.
                rating = defaultRating;
            }


            // The album id is read back from the cache, so it is set even when the lookup above
            // was skipped.
            queueTrack(trackName, trackArtist, albumArtist, albumName,
                    (Long) albumIdCache.get(cacheKey),
                    genre, etag.getTrackNo(),
                    etag.getDiscNumber(), etag.getYear(),
                    etag.getLength(), etag.getFilename(),
                    rating);
        } catch (Throwable e) {
            // A queueing failure is logged but not rethrown, so the caller still counts the file
            // as added.
            Logger.logException("FileScanService", "Error ingesting " + etag.getFilename(), e);
        }

    }

    /**
     * Reads only the files directly in one folder and does not descend into subfolders.
     */
    private void quickScan(String dirPath) {
        if (dirPath == null) {
            return;
        }

        Logger.verbose("FileScanService", "Quick Scanning: " + dirPath);

        File dir = FileUtils.fileFromPath(dirPath);

        // Scanning the selected folder only
        if (new File(dir, ".nomedia").exists()) {
            // Unlike the recursive scan, .nomedia is honored here even when followNoMedia is off.
            Logger.debug("FileScanService", "Contains .nomedia file.  Ignoring folder: " + dir.getPath());
            return;
        }

        // Check for cuesheets
        if (cueSupport) {
            // Cue sheets are handled first so that the files they reference
            // are left out of the track list below
            File[] cues = dir.listFiles(new AudioFileFilter(false, false, false, true));
            if (cues != null) {
                for (File cue : cues) {
                    String filepath = cue.getAbsolutePath();
                    // Unlike the full scan, skipExisting is ignored here: a known cue sheet is
                    // never parsed again.
                    if (!database.trackExists(filepath)) {
                        scanFile(cue);
                    } else {
                        // Already known: only collect the files it references
                        ExtensionList cueList = new ExtensionList(this, cue, true);
                        cueReferencedFiles.addAll(cueList.getReferencedFiles());
                    }
                }
            }
        }

        // Add all the music files
        File[] files = dir.listFiles(new AudioFileFilter());

        // Reset parent so it won't assign old cached album id
        lastParent = null;

        if (files != null) {
            // Sort the list
            Arrays.sort(files, FileComparators.standard());
            for (File file : files) {

                // Subfolders match no branch here, so they are not scanned.
                if (file.isFile()) {

                    String path = file.getAbsolutePath();

                    if (!cueSupport || !cueReferencedFiles.contains(file)) {
                        // Don't add the files referenced by cue sheets
                        boolean fileExists = (database.trackExists(path));

                        // Tracks already in the database are always skipped here, whatever
                        // skipExisting says.
                        if (!fileExists) {
                            try {
                                readTrackTags(file);
                            } catch (Exception e) {
                                // A bad file is logged and the loop moves on to the next file.
                                Logger.error("FileScanService", String.format("Error reading tags of %s: %s", file.getAbsolutePath(), e));
                            }
                        }
                    }
                }
            }
        }
        // Queued tracks are written before the playlist files below are added.
        flushPending();

        // Add the other listed files
        files = dir.listFiles(new AudioFileFilter(false, true));

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String path = file.getAbsolutePath();
                    // Unlike the full scan, these inserts are not wrapped in their own
                    // transactions.
                    database.addPlaylistFile(path, file.getName());
                }
            }

            // Update category loader listeners
            getContentResolver().notifyChange(CategoryLoader.CONTENT_URI, null);
        }
    }

    /**
     * Returns the path as spelled by the matching entry of its parent folder.
     */
    private String resolveFolderCase(String path) {
        // Finds the entry in the parent folder whose name equals the last path segment ignoring
        // case, so "/sdcard/Music" returns the canonical path of "/sdcard/music" if that is how it
        // is listed. The first such entry wins; if the parent cannot be listed or nothing matches,
        // the canonical form of the path as given is returned.
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            File[] children = parent.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.getName().equalsIgnoreCase(file.getName())) return FileUtils.canonicalPath(child);
                }
            }
        }
        return FileUtils.canonicalPath(file);
    }

    private void flushPending() {
        try {
            // All pending tracks across all albums are written in one transaction.
            database.beginTransaction();
            Iterator entries = pendingByAlbum.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                ArrayList tracks = (ArrayList) entry.getValue();
                Iterator trackIter = tracks.iterator();
                while (trackIter.hasNext()) {
                    PendingTrack t = (PendingTrack) trackIter.next();
                    database.addTrack(t.trackName, t.artist, t.albumArtist, t.albumId, t.genre, t.trackNumber,
                            t.discNumber, t.year, t.duration, t.location, t.rating);
                }
                tracks.clear();
            }
            // Reached only if every addTrack returned normally.
            database.setTransactionSuccessful();
        } catch (Throwable e) {
            Logger.logException("FileScanService", e);
        } finally {
            // The queue is emptied in the finally block, so tracks from a failed batch are dropped
            // rather than retried on the next flush.
            pendingByAlbum.clear();
            database.endTransaction();
            pendingCount = 0;
            // Library listeners are told after every flush, so the library view can refresh while
            // a long scan is still running.
            getContentResolver().notifyChange(LibraryLoader.CONTENT_URI, null);
        }
    }

    /**
     * Adds the tracks listed in the given cue sheet
     *
     * @param file File to read
     */
    private void scanFile(File file) {
        // Standalone cue sheets go through ingestTrack without a tag, which builds a plain
        // ExtensionList.
        ingestTrack(file, null);
    }

    /**
     * Removes dead tracks and ignored folders from the database
     */
    private void removeDeadLinks() {
        Logger.info("FileScanService", "Removing dead links from database");
        removedCount = 0;
        showDeleteNotification();
        // Disabled formats are removed first, but their rows are not included in removedCount.
        removeDisabledFormats();
        // The assignment sets the count from cleanMissingFiles, and removeIgnoredFolders then adds
        // to it.
        removedCount = database.cleanMissingFiles();
        removeIgnoredFolders();
        finishDeleteNotification();

        // Update category and library loader listeners
        getContentResolver().notifyChange(CategoryLoader.CONTENT_URI, null);
        getContentResolver().notifyChange(LibraryLoader.CONTENT_URI, null);

    }

    private void updateNotificationText(String text) {
        // Every scanner notification uses id 1, so each update replaces the one shown.
        if (showNotification) {
            notificationBuilder.setContentText(text);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    private void removeIgnoredFolders() {
        Logger.info("FileScanService", "Removing ignore folders");

        String folderString = Preferences.getString(this, "file_ignore_folders", "");
        if (!folderString.equals("")) {
            // The pattern is a character class because a bare "|" is a regex alternation of two
            // empty patterns and would split between every character.
            String[] ignoreFolders = folderString.split("[|]");
            for (String folder : ignoreFolders) {
                removedCount += database.removeTracksByPath(folder);
            }
        }
    }

    private void removeDisabledFormats() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Both preferences default to false, so mp4 and 3gp tracks are removed unless the user has
        // turned them on.
        if (!preferences.getBoolean("scanner_add_mp4", false)) {
            database.removeTracksByUri("%.mp4", false);
        }

        if (!preferences.getBoolean("scanner_add_3gp", false)) {
            database.removeTracksByUri("%.3gp", false);
        }
    }

    private void showScanNotification() {
        if (showNotification) {
            // Tapping the notification opens MainActivity.
            PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            // Ongoing keeps the notification from being swiped away while the scan runs;
            // only-alert-once stops progress updates from alerting again.
            notificationBuilder = new Notification.Builder(this)
                    .setTicker(getString(R.string.scan_mediastore_scan))
                    .setContentText(getString(R.string.scan_mediastore_scan))
                    .setContentTitle(getString(R.string.media_scanner_mediascanner))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pending);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    private void finishScanNotification() {
        if (showNotification) {
            notificationBuilder
                    .setTicker(getString(R.string.scan_mediastore_finished))
                    .setContentText(getString(R.string.scan_mediastore_finished)
                            + ": " + String.format(getString(R.string.scan_mediastore_added), addedCount))
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setOnlyAlertOnce(false)
                    .build();

            notificationManager.notify(1, notificationBuilder.build());

            // If the scan added nothing, the finished notification is removed right after being
            // posted.
            if (addedCount <= 0) {
                notificationManager.cancel(1);
            }
        }
    }

    private void notifyScanProgress() {
        updateNotificationText(getString(R.string.scan_mediastore_progress) + ": " + String.format(getString(R.string.scan_mediastore_added), addedCount));
    }

    private void notifyUpdatingAlbums() {
        updateNotificationText(getString(R.string.scan_mediastore_updating_albums));
    }

    private void notifyCleaningUp() {
        updateNotificationText(getString(R.string.scan_mediastore_cleaning_up));
    }

    private void showDeleteNotification() {
        if (showNotification) {
            PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            // The builder is replaced here, so later updates from updateNotificationText would
            // change this cleanup notification.
            notificationBuilder = new Notification.Builder(this)
                    .setTicker(getString(R.string.scan_mediastore_cleanup))
                    .setContentText(getString(R.string.scan_mediastore_cleanup))
                    .setContentTitle(getString(R.string.media_scanner_mediascanner))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setOngoing(true)
                    .setContentIntent(pending);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    private void finishDeleteNotification() {
        if (showNotification) {
            notificationBuilder
                    .setTicker(getString(R.string.scan_mediastore_cleanup_finished))
                    .setContentText(getString(R.string.scan_mediastore_cleanup_finished) + ": "
                            + String.format(getString(R.string.scan_mediastore_removed), removedCount))
                    .setOngoing(false)
                    .setAutoCancel(true);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        Logger.info("FileScanService", "Service destroyed");
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Logger.info("FileScanService", "Intent Received");

        // A partial wake lock keeps the CPU running with the screen off for the whole intent; the
        // finally block below releases it.
        PowerManager.WakeLock serviceWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileScanService");

        serviceWakeLock.acquire();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference asks whether only new files are scanned, so skipExisting is its inverse.
        skipExisting = !preferences.getBoolean("scanner_new_files", true);
        followNoMedia = preferences.getBoolean("scanner_follow_no_media", true);
        formatTags = preferences.getBoolean("scanner_format_tags", false);
        ignoreAlbumArtist = preferences.getBoolean("scanner_ignore_album_artist", false);
        separateFolderAlbums = preferences.getBoolean("scanner_separate_folder_albums", true);
        cueSupport = preferences.getBoolean("scanner_cue_support", true);
        ignoreYear = Integer.parseInt(preferences.getString("scanner_ignore_year", "2"));
        groupUnknownByArtist = preferences.getBoolean("scanner_group_unknown_by_artist", false);
        // The preference is stored as a string: "0" gives 0, so the default leaves unrated tracks
        // unrated.
        defaultRating = (int) (2 * Float.parseFloat(preferences.getString("scanner_default_rating", "0")));
        cleanAfterScan = preferences.getBoolean("scanner_clean_db_after_scan", true);

        // Reset here so an auto scan that turned notifications off does not affect later intents.
        showNotification = true;
        // Cue references from a previous intent must not hide files in this one.
        cueReferencedFiles.clear();

        try {

            if (database == null) {
                database = new MediaLibraryIngest(this);
            }

            String action = intent.getAction();

            switch (action) {
                case "prirelor.gmmp.filescanservice.scan": {
                    String[] folders;
                    String[] ignoreFolders;

                    if (intent.hasExtra("folders")) {
                        folders = intent.getStringArrayExtra("folders");
                    } else {
                        // Stored folders are one string separated by "|", with default folders as
                        // the fallback.
                        folders = preferences.getString("file_scan_folders_string", ActivityResultHandler.getDefaultFolders(this)).split("[|]");
                    }

                    if (intent.hasExtra("ignore_folders")) {
                        ignoreFolders = intent.getStringArrayExtra("ignore_folders");
                    } else {
                        ignoreFolders = preferences.getString("file_ignore_folders", "").split("[|]");
                    }

                    // We may receive setup overrides via the intent
                    skipExisting = intent.getBooleanExtra("allow_update", skipExisting);
                    // Extras override the preference values just read, for this intent only.
                    followNoMedia = intent.getBooleanExtra("use_nomedia_file", followNoMedia);
                    formatTags = intent.getBooleanExtra("format_tags", formatTags);
                    ignoreAlbumArtist = intent.getBooleanExtra("ignore_album_artist", ignoreAlbumArtist);
                    separateFolderAlbums = intent.getBooleanExtra("separate_folder_albums", separateFolderAlbums);

                    scanFolders(folders, ignoreFolders);
                }
                break;
                case "prirelor.gmmp.filescanservice.quick_scan":
                    try {
                        // The folder's case is resolved before the quick scan reads it.
                        quickScan(resolveFolderCase(intent.getStringExtra("quick_scan_folder")));
                    } catch (Throwable e) {
                        Logger.logException("FileScanService", e);
                        // Still flush anything queued during the failed scan
                        flushPending();
                    }
                    break;
                case "prirelor.gmmp.filescanservice.delete_dead":
                    removeDeadLinks();
                    break;
                case "prirelor.gmmp.filescanservice.auto_scan": {
                    // Auto scans always use stored preferences and take no folder extras.
                    String folders = preferences.getString("file_scan_folders_string", ActivityResultHandler.getDefaultFolders(this));
                    String ignoreFolders = preferences.getString("file_ignore_folders", "");
                    showNotification = intent.getBooleanExtra("show_notification", true);
                    // An empty folder setting skips the whole scan, including album art and
                    // cleanup.
                    if (!folders.equals("")) {
                        scanFolders(folders.split("[|]"), ignoreFolders.split("[|]"));
                    }
                    break;
                }
                case "prirelor.gmmp.filescanservice.delete_all":
                    // Every library entry is cleared, then listeners are told to reload.
                    database.clearAll();
                    EventPoster.post(101);
                    // Notify category and song loaders of the change
                    getContentResolver().notifyChange(CategoryLoader.CONTENT_URI, null);
                    getContentResolver().notifyChange(LibraryLoader.CONTENT_URI, null);
                    break;
                default:
                    Logger.warn("FileScanService", "Unknown intent action received: " + action);
                    break;
            }
        } catch (Throwable e) {
            Logger.logException("FileScanService", e);
        } finally {
            // The database is closed even after a failure, so each intent opens a new one.
            if (database != null) {
                database.close();
                database = null;
            }
            serviceWakeLock.release();
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The manager is fetched before super.onStart hands the intent to the worker thread, so it
        // is set before onHandleIntent can post a notification.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        super.onStart(intent, startId);
    }

}
