/*
 * Cursor-backed adapter for one library level. bindView picks the title and subtitle columns by
 * level, and the arrays built by setSections answer the fast-scroll index queries.
 */
package prirelor.gmmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.ViewInflater;

import java.util.LinkedHashMap;

/**
 * The rows of one library level (0 genres, 1 artists, 2 albums, 3 tracks) from a loader cursor.
 * getItem gives the cursor moved to the row. The sections (first letter to first row) feed the
 * fast-scroll index, and the row's overflow button goes to the click listener. ready is false for a
 * level loaded without a chosen parent; the rows look the same either way.
 */
public class LibraryAdapter extends CursorAdapter implements SectionIndexer {
    private final int level;
    /**
     * Attached to the overflow button only when a row view is created, so it must be set before
     * rows are made; a reused row keeps the listener it got at creation.
     */
    private View.OnClickListener clickListener;
    private String[] sectionNames = new String[0];
    private int[] sectionPositions = new int[0];

    public LibraryAdapter(Context context, int level, Cursor cursor, boolean ready) {
        super(context, cursor, 0);
        this.level = level;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * swapCursor does not close the previous cursor; whoever supplied that cursor still has to
     * close it.
     */
    public void setCursor(Cursor cursor) {
        swapCursor(cursor);
    }

    /**
     * Names and positions are copied into two arrays with matching indexes, in the map's insertion
     * order; null gives empty arrays.
     */
    public void setSections(LinkedHashMap<String, Integer> sections) {
        if (sections == null) {
            sections = new LinkedHashMap<String, Integer>();
        }
        this.sectionNames = sections.keySet().toArray(new String[sections.size()]);
        this.sectionPositions = new int[sections.size()];
        int i = 0;
        for (Integer position : sections.values()) {
            this.sectionPositions[i++] = position;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = ViewInflater.inflate(context, R.layout.listview_row_library, parent, false);
        view.findViewById(R.id.OverflowButton).setOnClickListener(this.clickListener);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = view.findViewById(R.id.library_row_title);
        TextView subtitle = view.findViewById(R.id.library_row_subtitle);
        String sub = null;
        switch (this.level) {
            case 0:
                title.setText(column(cursor, "genre"));
                break;
            case 1:
                title.setText(column(cursor, "artist"));
                break;
            case 2:
                title.setText(column(cursor, "album"));
                sub = column(cursor, "artist");
                break;
            // Level 3, and any other value, shows the track name.
            default:
                title.setText(column(cursor, "track_name"));
                sub = column(cursor, "artist");
                break;
        }
        subtitle.setText(sub);
        // A missing column or a null value hides the subtitle line instead of leaving an empty
        // line.
        subtitle.setVisibility(sub == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Null when the cursor has no such column, so a level whose query lacks it shows blank text.
     */
    private static String column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index < 0 ? null : cursor.getString(index);
    }

    @Override
    public Object[] getSections() {
        return this.sectionNames;
    }

    @Override
    public int getPositionForSection(int section) {
        if (this.sectionPositions.length == 0) {
            return 0;
        }
        // The section index is clamped: with positions 0, 4 and 9, section 5 gives 9 and section
        // -1 gives 0.
        return this.sectionPositions[Math.max(0, Math.min(section, this.sectionPositions.length - 1))];
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        // Linear walk to the last section starting at or before the position: with positions 0, 4
        // and 9, position 6 gives section 1, and an empty index gives 0.
        while (section + 1 < this.sectionPositions.length && this.sectionPositions[section + 1] <= position) {
            ++section;
        }
        return section;
    }
}
