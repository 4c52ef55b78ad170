/*
 * Shows a checklist of folders below a header row at position 0. Ticking or unticking a box adds
 * or removes that folder's absolute path in the caller's selectedPaths set. The adapter is itself
 * the checkbox listener and finds the row through the box's position tag. getView tints each icon
 * by whether its path is in the set, and the constructor picks the unselected colour once.
 */
package prirelor.gmmp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import prirelor.gmmp.theme.ThemeColors;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class FolderSelectAdapter extends ArrayAdapter implements CompoundButton.OnCheckedChangeListener {
    private int selectedColor;
    private int unselectedColor;
    /**
     * Shared with the caller and changed in place, so the caller sees the selection as it is
     * edited.
     */
    private HashSet<String> selectedPaths;

    public FolderSelectAdapter(Context context, ArrayList folders, HashSet selectedPaths) {
        super(context, 0, folders);

        this.selectedPaths = selectedPaths;

        boolean selectedChild = false;

        if (folders.size() > 1 && this.selectedPaths.size() > 0) { // first item is the header row
            final String folderPath = ((File)folders.get(1)).getAbsolutePath();

            for (String path : this.selectedPaths) {
                // Tests whether the first folder lies strictly inside a selected path. With /music
                // selected, /music/rock matches through the prefix /music/, while /music itself
                // and /musicals do not.
                if (folderPath.startsWith(path.endsWith(File.separator) ? path : path + File.separator) && !folderPath.equals(path)) {
                    selectedChild = true;
                    break;
                }
            }
        }

        ThemeColors themeColors = ThemeManager.getInstance().getThemeColors();
        this.selectedColor = themeColors.getSelectedColor();

        // When the first folder lies under a selected path, unticked icons also use the selected
        // colour.
        if (selectedChild){
            this.unselectedColor = this.selectedColor;
        } else {
            this.unselectedColor = themeColors.getIconColor();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header, so folder rows never receive its recycled view.
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Object tag = compoundButton.getTag();

        // A null tag marks a box being set during binding, and skipping it keeps getView from
        // writing to selectedPaths.
        if (tag != null) {
            File folder = (File) getItem((Integer) tag);

            if (isChecked) {
                selectedPaths.add(folder.getAbsolutePath());
            } else {
                selectedPaths.remove(folder.getAbsolutePath());
            }

            // Relies on the checkbox's parent being the RelativeLayout root that carries the
            // holder tag.
            FolderSelectAdapter$ViewHolder vh = (FolderSelectAdapter$ViewHolder)((RelativeLayout) compoundButton.getParent()).getTag();

            if (!isChecked){
                vh.Icon.setImageDrawable(ViewInflater.tint(vh.Icon.getDrawable(), unselectedColor));
            }
            else {
                vh.Icon.setImageDrawable(ViewInflater.tint(vh.Icon.getDrawable(), selectedColor));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (position == 0) {
            if (convertView == null) {
                view = ViewInflater.inflate(parent.getContext(), 2130903122, parent, false);
            } else {
                view = convertView;
            }
        }
        else {
            FolderSelectAdapter$ViewHolder vh = null;
            File folder = (File) getItem(position);

            if (convertView == null) {
                view = ViewInflater.inflate(parent.getContext(), 2130903131, parent, false);
                vh = new FolderSelectAdapter$ViewHolder(view, this);
            } else {
                view = convertView;
                vh = (FolderSelectAdapter$ViewHolder) view.getTag();
            }

            vh.FolderName.setText(folder.getName());

            boolean isChecked = selectedPaths.contains(folder.getAbsolutePath());

            // Order matters: the tag is cleared before setChecked so the listener ignores this
            // change, and the position is set only afterwards.
            vh.SelectedBox.setTag(null);
            vh.SelectedBox.setChecked(isChecked);
            vh.SelectedBox.setTag(position);

            // The tint is applied on every bind because a recycled icon may still carry the other
            // colour.
            if (isChecked) {
                vh.Icon.setImageDrawable(ViewInflater.tint(vh.Icon.getDrawable(), selectedColor));
            }
            else {
                vh.Icon.setImageDrawable(ViewInflater.tint(vh.Icon.getDrawable(), unselectedColor));
            }
        }

        return view;
    }
}
