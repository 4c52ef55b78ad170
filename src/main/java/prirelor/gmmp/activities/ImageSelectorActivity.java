/*
 * Lets the user pick album art for one album, given by the album_id intent extra. onCreate reads
 * the album's name, artist and current art path from the music source, builds a default search
 * query and preselects a spinner entry. Each spinner position then opens the system picker, loads
 * local images, enables a web search or shows the current art, and loaded images reach the pager
 * through ImagePagerAdapter. Menu actions act on the current pager page, and the result stays
 * RESULT_CANCELED unless saveArtwork runs.
 */
package prirelor.gmmp.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.OnPageChange;

import prirelor.gmmp.R;
import prirelor.gmmp.adapters.ImagePagerAdapter;
import prirelor.gmmp.core.AppConstants;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.art.ArtFileNamer;
import prirelor.gmmp.data.art.ArtworkManager;
import prirelor.gmmp.data.art.loader.ArtLoader;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.events.ArtRefreshEvent;
import prirelor.gmmp.image.ImageItem;
import prirelor.gmmp.image.ImageSource;
import prirelor.gmmp.image.LocalImageSource;
import prirelor.gmmp.image.SearchImageSource;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.ArtCallback;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.FileUtils;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.NetworkUtils;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.views.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ImageSelectorActivity extends BaseActivity
{
    /**
     * Created when the field is initialised; it is bound in onStart, unbound in onStop and
     * released in onDestroy.
     */
    private MusicServiceBinder musicServiceBinder = new MusicServiceBinder(this);
    ArtworkManager artworkManager;
    /**
     * Passed to loadArtFromFile when art is opened; set to null in onDestroy.
     */
    private ArtCallback artCallback = new ArtworkListenerImpl(this);

    long albumId;
    String searchQuery;
    String albumName;
    String albumArtist;
    private String albumArtPath;
    /**
     * True while spinner position 3 is selected; onCreateOptionsMenu reads it to decide which
     * items to show.
     */
    private boolean customImageSelected;
    /**
     * Index of the pager page last reported by onImageSelectorPageSelected; the open and delete
     * actions read the item at this index.
     */
    private int currentPage;

    @InjectView(R.id.albumArtSelector)
    Spinner m_Spinner;
    @InjectView(R.id.searchLayout)
    LinearLayout m_SearchLayout;
    @InjectView(R.id.albumArtView)
    ViewPager m_ImageSelectorPager;
    @InjectView(R.id.searchQuery)
    EditText m_SearchEditText;
    @InjectView(R.id.searchPoweredBy)
    TextView m_PoweredByText;
    @InjectView(R.id.searchPoweredByHyperlink)
    TextView m_Hyperlink;

    @Override
    public boolean navigateUpTo(Intent upIntent)
    {
        finish();
        return false;
    }

    private static final String TAG = "ImageSelectorActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(2130903070);
        ButterKnife.inject(this);

        // Set first so that every early finish below, whether the source or the album is missing,
        // reports a cancel to the caller.
        setResult(RESULT_CANCELED);

        artworkManager = ArtworkManager.getInstance();

        m_Spinner.setPrompt(getString(2131231006));
        currentPage = 0;
        // Starts true; the selection callback recomputes it once it runs for the spinner entry
        // chosen at the end of onCreate.
        customImageSelected = true;

        // Fill the spinner with the list of image sources
        final String[] images = getResources().getStringArray(2131558418);
        final ThemeManager themeManager = ThemeManager.getInstance();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                themeManager.getThemedContext(),
                2130903193, images);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_Spinner.setAdapter(adapter);

        // Becomes -1 when the extra is absent; the album query below then decides whether anything
        // is found.
        albumId = getIntent().getLongExtra("album_id", -1L);

        final DataManager dataManager = DataManager.getInstance();
        final MusicSource musicSource = dataManager.getMusicSource();
        if (musicSource == null)
        {
            Logger.error(TAG, "Music source not found, closing ImageSelectorActivity");
            finish();
            return;
        }

        final String[] projection = new String[]{
                "album",
                "album_art",
                "albumartist"
        };

        // A null cursor or an empty result closes the screen with RESULT_CANCELED already set.
        final Cursor cursor = musicSource.queryAlbumInfo(this, albumId, projection);
        if (cursor == null || !cursor.moveToFirst())
        {
            Logger.warn(TAG, "Album info not found, closing ImageSelectorActivity");
            finish();
            return;
        }

        // Column keys go through resolveColumn because the music source may use its own column
        // names.
        albumName = cursor.getString(cursor.getColumnIndex(
                musicSource.resolveColumn("album")));
        albumArtPath = cursor.getString(cursor.getColumnIndex(
                musicSource.resolveColumn("album_art")));
        albumArtist = cursor.getString(cursor.getColumnIndex(
                musicSource.resolveColumn("albumartist")));

        cursor.close();

        // Example: artist "A" and album "B" give "A " followed by whatever ArtFileNamer.forAlbum
        // returns for "B"; a null albumArtist is concatenated as the text null. With no stored
        // art, position 1 (the local source) becomes the default; otherwise position 3 shows the
        // existing art.
        searchQuery = albumArtist + " " + ArtFileNamer.forAlbum(albumName);

        // Pick a default image source
        if (albumArtPath == null)
            m_Spinner.setSelection(1);
        else
            m_Spinner.setSelection(3);

        setToolbarIcon(null);
        setToolbarTitle(getString(2131230796));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // onRestoreInstanceState runs after onCreate, so the query restored in the search field
        // replaces the default query built there.
        final EditText editText = ButterKnife.findById(this, R.id.searchQuery);
        if (editText != null)
        {
            searchQuery = editText.getText().toString();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Logger.debug(TAG, "onDestroy()");

        // release is called on the old adapter before the pager drops it.
        ImagePagerAdapter adapter = (ImagePagerAdapter) m_ImageSelectorPager.getAdapter();
        if (adapter != null)
            adapter.release();
        m_ImageSelectorPager.setAdapter(null);
        artworkManager = null;

        artCallback = null;

        musicServiceBinder.release();

        // reset nulls the injected views, so nothing may touch them after this point.
        ButterKnife.reset(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(2131755027, menu);

        // Delete is hidden while position 3 is selected.
        if (customImageSelected)
            menu.findItem(R.id.delete).setVisible(false);

        // Open and save need both position 3 and a known art path. Example: position 3 with a null
        // path hides both, and any other position hides them as well.
        if (! (customImageSelected && (albumArtPath != null)))
        {
            menu.findItem(R.id.open).setVisible(false);
            menu.findItem(R.id.save).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.save:
                saveArtwork();
                return true;
            case R.id.open:
                openArtworkFile();
                return true;
            case R.id.delete:
                confirmDeleteArtwork();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        musicServiceBinder.bind();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        musicServiceBinder.unbind();
    }

    /**
     * Replaces the pager adapter with a single 200 by 200 item for albumArtPath, so the pager
     * shows only the current art; position is passed on to setHyperlink.
     */
    private void showAlbumArt(int position)
    {
        setHyperlink(position, albumArtPath);

        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
        imageItems.add(new ImageItem(true, albumArtPath, 200, 200));
        m_ImageSelectorPager.setAdapter(new ImagePagerAdapter(this, imageItems));
    }

    /**
     * Clears the powered-by text and shows source as the link text; the null check covers the
     * fields after reset has cleared them.
     */
    final void setHyperlink(int position, String source)
    {
        if ((m_PoweredByText != null) && (m_Hyperlink != null))
        {
            m_PoweredByText.setText("");
            m_Hyperlink.setText(source);
        }
    }

    /**
     * A null source does nothing. Otherwise the image size preference, default "0", is stored on
     * the source, and ImageFetchTask runs on a new thread so that the fetch does not block the UI
     * thread.
     */
    private void loadImage(final ImageSource imageSource, final int position)
    {
        if (imageSource == null)
            return;

        imageSource.setImageSize(Preferences.getString(this,
                "gen_albumart_image_size", "0"));

        (new Thread(new ImageFetchTask(this, imageSource, position))).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 100, sent by pickImageFromGallery, is handled, and only when the result is
        // RESULT_OK.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 100:
                    Uri selectedImageUri = data.getData();
                    String filePath = null;
                    String uriScheme = selectedImageUri.getScheme();
                    // A content URI is resolved to a path through FileUtils, a file URI supplies
                    // its path directly, and any other or missing scheme leaves the path null.
                    if (uriScheme != null)
                    {
                        if (uriScheme.equals("content"))
                            filePath = FileUtils.getPathFromUri(this, selectedImageUri);
                        else if (uriScheme.equals("file"))
                            filePath = selectedImageUri.getPath();
                    }

                    // Example: a path ending in one of AppConstants.IMAGE_EXTENSIONS is shown as
                    // the single pager item; a null path or another extension is logged and the
                    // spinner returns to position 3.
                    if (filePath != null && FileTypeChecker.hasExtension(filePath, AppConstants.IMAGE_EXTENSIONS))
                    {
                        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
                        imageItems.add(new ImageItem(true, filePath, 200, 200));
                        m_ImageSelectorPager.setAdapter(new ImagePagerAdapter(this, imageItems));
                    }
                    else
                    {
                        Logger.error(TAG, "Selected file is not an image");
                        m_Spinner.setSelection(3);
                    }
                    break;
            }
        }
    }

    @OnClick(R.id.searchButton)
    protected void onClickSearch()
    {
        searchQuery = m_SearchEditText.getText().toString();
        // An empty query does nothing; otherwise the search loads under position 2 and the
        // keyboard is hidden.
        if (!("".equals(searchQuery)))
        {
            loadImage(new SearchImageSource(), 2);
            ActivityUtils.hideKeyboard(ImageSelectorActivity.this, m_SearchEditText);
        }
    }

    @OnClick(R.id.clearButton)
    protected void onClickClear()
    {
        m_SearchEditText.setText("");
    }

    @OnItemSelected(R.id.albumArtSelector)
    public void onImageSelected(final AdapterView<?> parent, View view, int position, long id)
    {
        // Position 3 with a known path shows the current art at once; other positions leave the
        // pager unchanged until a loaded source or a picker result replaces it.
        if (position == 3 && albumArtPath != null)
            showAlbumArt(position);

        customImageSelected = (position == 3);

        ImageSource imageSource = null;
        int searchLayoutVisibility = View.GONE;
        // Position 0 starts the picker and loads nothing here, 1 loads images for albumId from
        // LocalImageSource, and 2 needs the network. Position 3 and any other value only hide the
        // search layout.
        switch (position)
        {
            case 0:
                pickImageFromGallery();
                break;
            case 1:
                imageSource = new LocalImageSource(getApplicationContext(), albumId);
                break;
            case 2:
                // Check for network connectivity
                if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                {
                    imageSource = new SearchImageSource();
                    searchLayoutVisibility = View.VISIBLE;
                    m_SearchEditText.setText(searchQuery);
                }
                else
                {
                    Logger.warn(TAG, "No network connectivity");
                    // Without a network connection no search source is created and the spinner
                    // falls back to position 3.
                    customImageSelected = false;
                    m_Spinner.setSelection(3);
                }
                break;
        }
        // The menu is rebuilt so that its items follow the new customImageSelected value.
        invalidateOptionsMenu();

        m_SearchLayout.setVisibility(searchLayoutVisibility);
        if (imageSource != null)
        {
            loadImage(imageSource, position);
        }
    }

    /**
     * Asks any app that handles GET_CONTENT for an image, and the answer arrives in
     * onActivityResult under request 100. Exceptions, such as having no app to handle the intent,
     * are only logged.
     */
    private void pickImageFromGallery()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent,
                    100);
        }
        catch (Exception e)
        {
            Logger.logException(TAG, e);
        }
    }

    @OnPageChange(R.id.albumArtView)
    public void onImageSelectorPageSelected(int position)
    {
        currentPage = position;
    }

    /**
     * Shows a confirm dialog whose listener receives the current pager item. A missing adapter, a
     * missing item or any throwable closes the screen instead.
     */
    protected void confirmDeleteArtwork()
    {
        try
        {
            ImagePagerAdapter adapter = (ImagePagerAdapter) m_ImageSelectorPager.getAdapter();
            if (adapter == null)
            {
                finish();
                return;
            }

            ImageItem imageItem = adapter.getItem(currentPage);
            if (imageItem == null)
            {
                finish();
                return;
            }

            ConfirmDialog confirmDialog = new ConfirmDialog(this,
                    new ArtworkDialogListener(this, imageItem));
            confirmDialog.setOnDismissListener(new ArtworkDialogDismissListener(
                    ImageSelectorActivity.this));
            confirmDialog.show();
        }
        catch (Throwable t)
        {
            Logger.logException(TAG, t);
            finish();
        }
    }

    /**
     * Needs an adapter holding an item at currentPage. The item's path goes through ArtLoader, and
     * only a non-empty path naming an existing regular file is passed to loadArtFromFile with
     * artCallback.
     */
    protected void openArtworkFile()
    {
        ArtLoader artLoader = new ArtLoader(((ImagePagerAdapter) m_ImageSelectorPager
                .getAdapter()).getItem(currentPage).path);
        if (!(artLoader.isEmpty()))
        {
            File file = new File(artLoader.getPath());
            if (file.exists() && file.isFile())
                ActivityUtils.loadArtFromFile(this, file, artCallback);
        }
    }

    /**
     * albumArtPath is replaced by its stamped form, built from the current epoch time in
     * milliseconds, before anything else, so the save, the ArtRefreshEvent and the redisplay all
     * use the same stamped path; RESULT_OK tells the caller the art changed.
     */
    protected void saveArtwork()
    {
        // Add a date stamp to the image file path and save the stamped path to the database
        ArtLoader artLoader = new ArtLoader(albumArtPath);
        albumArtPath = artLoader.stampedPath(Calendar.getInstance().getTime().getTime());
        saveAlbumArt(albumArtPath);
        ArtRefreshEvent.post(albumArtPath);
        setResult(RESULT_OK);
        showAlbumArt(0);
    }

    /**
     * Writes the art path for albumId inside a transaction. setTransactionSuccessful is reached
     * only if setAlbumArt doesn't throw. endTransaction always runs, and exceptions are logged
     * rather than rethrown.
     */
    final void saveAlbumArt(String newAlbumArtPath)
    {
        MediaLibraryIngest libraryIngest = new MediaLibraryIngest(this);
        try
        {
            libraryIngest.beginTransaction();
            libraryIngest.setAlbumArt(albumId, newAlbumArtPath);
            libraryIngest.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.logException(TAG, e);
        }
        finally
        {
            libraryIngest.endTransaction();
        }
        // Reached whether or not setAlbumArt threw, because the exception is caught above, so the
        // ingest is closed after each save.
        libraryIngest.close();
    }
}
