/*
 * Joins pieces in the order they were added. A single View counts as one row, and a ListAdapter
 * counts as its getCount rows. Each lookup walks the pieces, subtracting each piece's size from
 * the position until the position falls inside one. It then hands the local offset to that
 * adapter, or returns the view itself. Child adapters are observed, so a change in any of them
 * refreshes this adapter.
 */
package uk.co.cyravan.assessoroffline.data;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that shows single views (section labels) and whole adapters one after another,
 * in the order they were added. Each position is handed to the piece that owns it.
 */
public class MergeAdapter extends BaseAdapter {

    /**
     * Holds only View and ListAdapter objects. Anything that is not a ListAdapter is counted as a
     * single row.
     */
    private final List<Object> pieces = new ArrayList<Object>();

    /**
     * Passes a child's change or invalidation on to this adapter's own observers, so the list
     * recounts positions across all pieces.
     */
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

    /**
     * Adds a single, not clickable view, such as a section label.
     */
    public void addView(View view) {
        pieces.add(view);
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    private static int sizeOf(Object piece) {
        if (piece instanceof ListAdapter) {
            return ((ListAdapter) piece).getCount();
        }
        return 1;
    }

    /**
     * Finds the piece holding the position; offset[0] is set to the position within it.
     */
    private Object pieceAt(int position, int[] offset) {
        // Example: with pieces label, adapter of 3, label, position 3 skips the first label (3
        // becomes 2), then lands in the adapter at offset 2.
        for (Object piece : pieces) {
            int size = sizeOf(piece);
            if (position < size) {
                offset[0] = position;
                return piece;
            }
            position -= size;
        }
        // Positions at or past getCount give null, so getItem returns null for them.
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Object piece : pieces) {
            total += sizeOf(piece);
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] offset = new int[1];
        Object piece = pieceAt(position, offset);
        if (piece instanceof ListAdapter) {
            return ((ListAdapter) piece).getItem(offset[0]);
        }
        return piece;
    }

    @Override
    public long getItemId(int position) {
        int[] offset = new int[1];
        Object piece = pieceAt(position, offset);
        if (piece instanceof ListAdapter) {
            return ((ListAdapter) piece).getItemId(offset[0]);
        }
        // A single view has no ID of its own, so its merged position is used as its ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] offset = new int[1];
        Object piece = pieceAt(position, offset);
        if (piece instanceof ListAdapter) {
            return ((ListAdapter) piece).getView(offset[0], convertView, parent);
        }
        // The view object itself is returned and convertView is ignored, so the same instance is
        // shown every time.
        return (View) piece;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (Object piece : pieces) {
            if (piece instanceof ListAdapter) {
                total += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        // ListView needs at least one view type, even when there are only single views. Single
        // views add no types because they report ITEM_VIEW_TYPE_IGNORE.
        return Math.max(total, 1);
    }

    /**
     * Each adapter's view types are numbered after those of the adapters before it. Single views
     * are never recycled.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Object piece : pieces) {
            int size = sizeOf(piece);
            if (piece instanceof ListAdapter) {
                ListAdapter adapter = (ListAdapter) piece;
                if (position < size) {
                    int type = adapter.getItemViewType(position);
                    // Example: if the first adapter has 2 types, the second adapter's type 1
                    // becomes 3. Negative types such as ITEM_VIEW_TYPE_IGNORE pass through
                    // unshifted.
                    return type < 0 ? type : typeOffset + type;
                }
                typeOffset += adapter.getViewTypeCount();
            } else if (position < size) {
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }
            position -= size;
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] offset = new int[1];
        Object piece = pieceAt(position, offset);
        // Single views and positions out of range are disabled, and adapter rows use their own
        // adapter's answer.
        return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(offset[0]);
    }
}
