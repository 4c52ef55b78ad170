/*
 * Lists title strings, one row each. Each row's overflow button carries the row position in its
 * tag, so the single clickListener can tell which title was chosen. Recycled rows reuse the holder
 * stored in their tag instead of binding views again.
 */
package prirelor.gmmp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import prirelor.gmmp.theme.ViewInflater;

import java.util.ArrayList;

public class HeaderAdapter extends ArrayAdapter
{
    private View.OnClickListener clickListener;

    public HeaderAdapter(Context context, ArrayList titles, View.OnClickListener clickListener) {
        super(context, 0, titles);
        this.clickListener = clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String title = (String) getItem(position);

        HeaderAdapter$ViewHolder vh = null;
        View view = null;

        if (convertView == null) {
            view = ViewInflater.inflate(parent.getContext(), 2130903132, parent, false);
            vh = new HeaderAdapter$ViewHolder(view, clickListener);
        } else {
            view = convertView;
            vh = (HeaderAdapter$ViewHolder) view.getTag();
        }

        // Set on every bind, since a recycled row still carries the position it last showed.
        vh.OverflowButton.setTag(position);
        vh.HeaderTitle.setText(title);

        return view;
    }
}
