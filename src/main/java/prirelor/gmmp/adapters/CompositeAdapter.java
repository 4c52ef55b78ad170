/*
 * Joins the rows of its sections in the order they were added. keys and sections are parallel
 * lists, and every position lookup walks the sections, subtracting each count until the position
 * falls inside one. A single shared observer is registered on each section, so a change in any
 * section notifies this adapter's own observers. release unregisters that observer when the list
 * is finished with.
 */
package prirelor.gmmp.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several list adapters one after the other, each under a section key. Positions are global
 * across the sections; getLocalPosition and getSectionKey tell which section a row is in and where.
 * A change in any section is passed on to the list.
 */
public abstract class CompositeAdapter extends BaseAdapter {
    /**
     * Kept parallel to sections: index i in both lists belongs to the same section.
     */
    private final ArrayList<String> keys = new ArrayList<String>();
    private final ArrayList<ListAdapter> sections = new ArrayList<ListAdapter>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addSection(String key, ListAdapter adapter) {
        this.keys.add(key);
        this.sections.add(adapter);
        adapter.registerDataSetObserver(this.observer);
        // Notifies at once, because a new section changes the total count and the view types.
        notifyDataSetChanged();
    }

    /**
     * Index of the section holding the global position, or -1 past the end.
     */
    private int getSectionIndex(int position) {
        // For counts 3 and 5, position 4 does not fit the first section, becomes 1 and lands in
        // section 1.
        for (int i = 0; i < this.sections.size(); ++i) {
            int count = this.sections.get(i).getCount();
            if (position < count) {
                return i;
            }
            position -= count;
        }
        return -1;
    }

    public int getLocalPosition(int position) {
        // Same walk as getSectionIndex but returns the remaining offset: in that example position
        // 4 gives 1, and a position past the end gives -1.
        for (ListAdapter adapter : this.sections) {
            int count = adapter.getCount();
            if (position < count) {
                return position;
            }
            position -= count;
        }
        return -1;
    }

    public String getSectionKey(int position) {
        int index = getSectionIndex(position);
        return index < 0 ? null : this.keys.get(index);
    }

    /**
     * Stops listening to the sections and drops them.
     */
    public void release() {
        for (ListAdapter adapter : this.sections) {
            adapter.unregisterDataSetObserver(this.observer);
        }
        this.sections.clear();
        this.keys.clear();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : this.sections) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int index = getSectionIndex(position);
        return index < 0 ? null : this.sections.get(index).getItem(getLocalPosition(position));
    }

    @Override
    public long getItemId(int position) {
        int index = getSectionIndex(position);
        return index < 0 ? -1 : this.sections.get(index).getItemId(getLocalPosition(position));
    }

    @Override
    public boolean isEnabled(int position) {
        int index = getSectionIndex(position);
        return index >= 0 && this.sections.get(index).isEnabled(getLocalPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row instead of assuming every row is
        // enabled.
        return false;
    }

    /**
     * Each section keeps its own view types, numbered after those of the sections before it.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter adapter : this.sections) {
            count += adapter.getViewTypeCount();
        }
        // Never below 1, because a list needs at least one view type even when there are no
        // sections.
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int index = getSectionIndex(position);
        if (index < 0) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int base = 0;
        // For example, if section 0 has two view types, type 0 in section 1 becomes 2.
        for (int i = 0; i < index; ++i) {
            base += this.sections.get(i).getViewTypeCount();
        }
        int type = this.sections.get(index).getItemViewType(getLocalPosition(position));
        // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted, so the list still
        // leaves those rows out of recycling.
        return type < 0 ? type : base + type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.sections.get(getSectionIndex(position)).getView(getLocalPosition(position), convertView, parent);
    }
}
