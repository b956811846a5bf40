package uk.co.cyravan.assessoroffline.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base of the sectioned list adapters shown in an AmazingListView. Subclasses build each row in
 * getAmazingView; the row that starts a section is told to show its section header.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Asks for the given page of a paged list. The lists of this app load all rows at once.
     */
    protected abstract void onNextPageRequested(int page);

    /**
     * Shows or hides the section header inside a row.
     */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * Fills the header pinned at the top of the list for the section of the given position.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        bindSectionHeader(view, position,
                getPositionForSection(getSectionForPosition(position)) == position);
        return view;
    }
}
