/*
 * Supplies the rows of a file browser list whose items are File objects, with an optional blank
 * header entry kept at index 0. getView picks a folder, file or header row and reuses the holder
 * stored in a recycled view's tag. Name and stats are filled at once from mThumbnailCache or later
 * by tasks posted to mImageLoader. getItemViewType splits rows into six types, so a recycled view
 * always matches its layout and the selected-row styling. mSelectedPosition is recomputed after
 * each change that can move items: selection, removal and sorting.
 */
package prirelor.gmmp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import prirelor.gmmp.core.ArtLoader;
import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class BrowserListAdapter extends ArrayAdapter  {
	
    private View.OnClickListener mOverflowListener;
    private File mSelectedFile;
    /**
     * Index of mSelectedFile in the list, or -1 when nothing is selected or the file is absent.
     */
    private int mSelectedPosition;
    private File mRootFolder;
    private boolean mShowHeader;
    private boolean mUseDefaultStats;
    /**
     * Sentinel used as the header row, recognised by equals rather than by type.
     */
    private static final File EMPTY_FILE = new File("");
    private ArtLoader mImageLoader;
    int mThumbnailSize;
    /**
     * Keyed by File and holds a FileEntry or a FolderEntry, so a row scrolled back into view can
     * be filled without another load.
     */
    LruCache mThumbnailCache;
    boolean mSortFolders;
    boolean mWrapText;
    boolean mShowFolderStats;
    boolean mShowFileStats;
    boolean mShowFileIcons;

	public BrowserListAdapter(Context context, File rootFolder,
			ArrayList source, boolean showHeader, boolean useDefaultStats,
			View.OnClickListener overflowListener) {
		super(context, 2130903125, source);
		mRootFolder = rootFolder;
		mOverflowListener = overflowListener;

		mImageLoader = new ArtLoader();
		mImageLoader.setThreadCount(4);
		mImageLoader.setQueueSize(10);

		mShowHeader = showHeader;
        mUseDefaultStats = useDefaultStats;
        boolean containsHeader = false;

        // Only the first item is checked, so a source that already begins with the header does not
        // get a second one.
        if (source.size() > 0)
            containsHeader = source.get(0).equals(EMPTY_FILE);

		if (mShowHeader && !containsHeader)
			insert(EMPTY_FILE, 0);

		mSelectedPosition = -1;

		// Each entry counts as one by default, so this keeps at most 500 entries and evicts the
		// least recently used.
		mThumbnailCache = new LruCache(500);

		// Must run before any row is built, because view types and layout choices read these
		// flags.
		loadPreferences(context);

		mThumbnailSize = (int)context.getResources().getDimension(2131361879);
	}

	private View getFolderView(File item, View folderView, ViewGroup parent) {
		BrowserListAdapter$ViewHolderFolder holder = null;

		// A tag that is not a folder holder throws on the cast. The view is then dropped and a
		// fresh one is inflated.
		try {
			if (folderView != null) {
				holder = (BrowserListAdapter$ViewHolderFolder) folderView.getTag();
			}
		} catch (Exception ex) {
			Logger.logException("BrowserListAdapter", ex);
			folderView = null;
		}

		if (folderView == null) {
			// The layout follows mShowFolderStats, as view types 0 and 4 do, so a recycled folder
			// view never has the other layout.
			if (mShowFolderStats)
				folderView = ViewInflater.inflate(parent.getContext(), 2130903125, parent, false);
			else
				folderView = ViewInflater.inflate(parent.getContext(), 2130903126, parent, false);
			holder = new BrowserListAdapter$ViewHolderFolder(folderView, mOverflowListener);
		}

        holder.folder = item;
        holder.FolderName.setSingleLine(!mWrapText);

        // On a miss with stats off, only the name is shown and nothing is cached here, so the next
        // bind of that folder builds a new entry.
        FolderEntry previousEntry = (FolderEntry)mThumbnailCache.get(item);
        if (previousEntry != null){
            bindFolderHolder(holder, previousEntry);
        }
        else {
            FolderEntry folderEntry = new FolderEntry();
            folderEntry.name = item.getName();
            if (mShowFolderStats){
                // folder statistics are loaded in the background
                FolderLoadTask folderLoadTask = new FolderLoadTask(this, folderView, item, folderEntry);
                mImageLoader.post(folderLoadTask);
            }
            else {
                holder.FolderName.setText(folderEntry.name);
            }
        }

		return folderView;		
	}

	/**
	 * A null item yields a blank row. The media layout is used only when icons are on and the name
	 * matches the audio or media extensions. Only the media path passes mUseDefaultStats on to
	 * the load task, since only media files have tags to name them.
	 */
	private View getFileView(File item, View fileView, ViewGroup parent, int position) {
		BrowserListAdapter$ViewHolderFile holder = null;

		try {
			if (fileView != null) {
                holder = (BrowserListAdapter$ViewHolderFile) fileView.getTag();
            }
		} catch (Exception ex) {
			Logger.logException("BrowserListAdapter", ex);
		}

        boolean useDefaultStats = false;

        try {
            if (item != null && mShowFileIcons && (FileTypeChecker.hasExtension(item.getName(), MusicService.supportedExtensions) || FileTypeChecker.hasExtension(item.getName(), AudioFormats.SUPPORTED_EXTENSIONS))) {
                    useDefaultStats = mUseDefaultStats;
                    // A layout is inflated only when no view was passed in. A recycled view is
                    // reused as it is, relying on the view type to match its layout.
                    if (fileView == null) {
                        if (mShowFileStats)
                            fileView = ViewInflater.inflate(parent.getContext(), 2130903127, parent, false);
                        else
                            fileView = ViewInflater.inflate(parent.getContext(), 2130903128, parent, false);
                    }
            }
            else {
                if (fileView == null) {
                    if (mShowFileStats)
                        fileView = ViewInflater.inflate(parent.getContext(), 2130903123, parent, false);
                    else
                        fileView = ViewInflater.inflate(parent.getContext(), 2130903124, parent, false);
                }
            }


        }
        catch (Exception ex) {
            Logger.warn("BrowserListAdapter", "list item layout failed to inflate");
            // After a failed inflate the row takes the blank path below, which returns the null
            // view.
            fileView = null;
        }

        // Selected styling is applied only when a holder is created, and a reused holder keeps the
        // colour and bold face it was made with. This is why the selected row has its own view
        // type, 5.
        if (holder == null && fileView != null) {
            holder = new BrowserListAdapter$ViewHolderFile(fileView, mOverflowListener);
            if (position == mSelectedPosition){
                int selectedColor = ThemeManager.getInstance().getThemeColors().getSelectedColor();
                holder.FileName.setTextColor(selectedColor);
                holder.FileName.setTypeface(holder.FileName.getTypeface(), Typeface.BOLD);
            }
        }

        // Blank path, taken for a null item from getView and after a failed inflate. It clears
        // text a reused holder still shows, and clears Size and Type only when stats are on.
        if (fileView == null || item == null || holder.FileName == null) {
            if (holder != null) {
                if (holder.FileName != null) {
                    holder.FileName.setText("");
                }
                if (mShowFileStats){
                    if (holder.Size != null){
                        holder.Size.setText("");
                    }
                    if (holder.Type != null){
                        holder.Type.setText("");
                    }
                }
            }
            return fileView;
        }

        holder.file = item;
        holder.FileName.setSingleLine(!mWrapText);

        // Unlike folders, a file posts a load task on every cache miss, whatever mShowFileStats
        // is.
        FileEntry previousEntry = (FileEntry)mThumbnailCache.get(item);
        if (previousEntry == null) {
            FileEntry fileEntry = new FileEntry();
            fileEntry.name = item.getName();
            FileLoadTask fileLoadTask = new FileLoadTask(this, fileView, item, fileEntry, useDefaultStats);
            mImageLoader.post(fileLoadTask);
        }
        else {
            bindFileHolder(holder, previousEntry);
        }

        return fileView;
	}

    private void bindFileHolder(BrowserListAdapter$ViewHolderFile holder, FileEntry previousEntry){
        holder.FileName.setText(previousEntry.name);

        // Stats are written only when both optional views exist, so a layout without them shows
        // just the name.
        if (mShowFileStats && holder.Size != null && holder.Type != null) {
            holder.Size.setText(previousEntry.size);
            holder.Type.setText(previousEntry.type);
        }
    }

    private void bindFolderHolder(BrowserListAdapter$ViewHolderFolder holder, FolderEntry previousEntry){
        holder.FolderName.setText(previousEntry.name);

        // No stats flag is read here: the presence of both optional count views alone decides
        // whether counts are shown.
        if (holder.FileText != null && holder.FolderText != null) {
            holder.FileText.setText(previousEntry.fileCountText);
            holder.FolderText.setText(previousEntry.folderCountText);
         }
    }

    private void updateSelectedPosition() {
        // A null selection, or one whose path is empty as the header's is, gives -1.
        if (mSelectedFile != null && !"".equals(mSelectedFile.getPath())) {
            int count = getCount();
            // Linear scan by absolute path, where the first match wins. For example, selecting
            // /a/b.mp3 in [header, /a/a.mp3, /a/b.mp3] gives 2.
            for (int i = 0; i < count; i++) {
                File file = (File)getItem(i);
                if (file.getAbsolutePath().equals(mSelectedFile.getAbsolutePath())) {
                    mSelectedPosition = i;
                    return;
                }
            }
        }
        mSelectedPosition = -1;
    }
	
	final Activity getActivity() {
	   // The cast throws unless the adapter was built with an Activity context.
	   return (Activity)getContext();
	}

    public void clearCache(){
        // Pending loads are cancelled first, then every cached entry is dropped, so the next bind
        // of each row builds and loads a new entry.
        mImageLoader.cancel();
        mThumbnailCache.evictAll();
    }

    public void loadPreferences(Context context) {
        // Defaults are stats and icons on and wrapping off. A reload does not notify the list,
        // although these flags change view types and layouts.
        mShowFolderStats = Preferences.getBoolean(context, "browser_folder_show_stats", true);
        mShowFileStats = Preferences.getBoolean(context, "browser_file_show_stats", true);
        mShowFileIcons = Preferences.getBoolean(context, "browser_file_show_icons", true);
        mWrapText = Preferences.getBoolean(context, "browser_wrap_text", false);
    }

	public void setSelectedFile(File file) {
		mSelectedFile = file;
		updateSelectedPosition();
		// A redraw is needed because the selected row's view type and styling change.
		notifyDataSetChanged();
	}
	
	public File getRootFolder() {
		return mRootFolder;
	}	
	
	public void removeFile(File object) {
		// Items after the removed one shift down by one, so the selection index is found again.
		super.remove(object);
		updateSelectedPosition();
	}

    public boolean isHeaderShown(){
        return mShowHeader;
    }

    /**
     * True only for a file with an AudioFormats extension whose cached entry is a FileEntry with
     * marked set. An uncached file reads as unmarked.
     */
    public boolean isFileMarked(File file){
        if (FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS)){
            Object object = mThumbnailCache.get(file);
            if (object instanceof FileEntry){
                return ((FileEntry) object).marked;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }
	
	@Override
	public int getItemViewType(int position) {
		File file = (File) getItem(position);
		if (file.isDirectory()) {
            if (mShowFolderStats)
                return 0;
            else
                return 4;
        }
		else if(file.isFile()) {
            // Checked before the media test, so the selected file is type 5 whether or not it is
            // media.
            if (position == mSelectedPosition)
				return 5;
            else if (FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions) || FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS))
				return 1;
			else
				return 2;
		}
		else {
			if (file.equals(EMPTY_FILE))
				return 3;
			else if (FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions) || FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS))
				return 1;
			else
				return 2;
		}
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		File item = (File) getItem(position);
		
		if (item.isDirectory())	{
			// After binding, the row's position goes into the overflow button's tag so the one
			// shared listener can tell rows apart.
			view = getFolderView(item, view, parent);
			((BrowserListAdapter$ViewHolderFolder) view.getTag()).OverflowButton.setTag(position);
		}
		else if (item.isFile()) {
			view = getFileView(item, view, parent, position);
			((BrowserListAdapter$ViewHolderFile) view.getTag()).OverflowButton.setTag(position);
		}
		else if (!item.equals(EMPTY_FILE)) {
			// A non-header item that is neither a folder nor an existing file gets a blank row,
			// built without the recycled view.
			view = getFileView(null, null, parent, position);
		}
		else if (view == null) {
			// A recycled header view is returned unchanged, since it shows no item data.
			view = ViewInflater.inflate(parent.getContext(), 2130903122, parent, false);
		}
		
		return view;
	}

    @Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 through 5.
		return 6;
	}
	
	@Override
	public void remove(Object object) {
		// Routes every removal through removeFile so the selection index stays current.
		removeFile((File)object);
	}
	
	@Override
	public void sort(Comparator comparator) {
		// the header entry stays at the top and is not sorted
		if (mShowHeader)
			removeFile(EMPTY_FILE);

        // A failing comparator is logged rather than thrown, and the header is still put back
        // below.
        try {
            super.sort(comparator);
        }
        catch (Exception ex) {
            Logger.logException("BrowserListAdapter", "Error sorting browser list", ex);
        }

		if (mShowHeader)
			insert(EMPTY_FILE, 0);

        // Sorting moves items, so the selected file's index is found again.
        updateSelectedPosition();
	}
}
