/*
 * Binds rows of an elements cursor to list rows built from a layout resource, showing each
 * element's ID and its title with a bracketed prefix. newView inflates the row once and caches its
 * two text views in an ItemHolder tag. bindView reuses that tag to fill the views on every bind,
 * and looks up a unit title through QualsDAO when the title is one of two fixed words.
 */
package uk.co.cyravan.assessoroffline.progress;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.QualsDAO;

public class ElementsCursorAdapter extends SimpleCursorAdapter {

	private LayoutInflater layoutInflater;
	private int layout;

	/**
	 * Cached text views of one row, stored as the view's tag so bindView need not search the
	 * layout again.
	 */
	private static class ItemHolder {
		TextView UnitTitle;
		TextView UnitID;
	}
	
	private QualsDAO qualsDAO;

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = layoutInflater.inflate(layout, parent, false);
		final TextView UnitTitle = (TextView) view.findViewById(R.id.gap_anaylsis_row_element_title);
		final TextView UnitID = (TextView) view.findViewById(R.id.gap_anaylsis_row_element_id);
	
		final ItemHolder holder = new ItemHolder();
		holder.UnitTitle = UnitTitle;
		holder.UnitID = UnitID;
		view.setTag(holder);
		return view;
	}

	public ElementsCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);

		this.layout = layout;
		layoutInflater = LayoutInflater.from(context);
		
		// One DAO per adapter, used by bindView for every row whose title is Scope or Knowledge.
		qualsDAO = new QualsDAO(context);
	} 

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ItemHolder holder = (ItemHolder) view.getTag();

		final String StandardIDString = cursor.getString(cursor.getColumnIndex("ElementID"));
		String StandardTitleString = cursor.getString(cursor.getColumnIndex("Title"));
		String StandardPercentageString = cursor.getString(cursor.getColumnIndex("Ref"));

		Log.i("...", "/// STANDARS TITLE: " + cursor.getString(cursor.getColumnIndex("Title")));
		
		// Newlines in the title become spaces, so a title with a newline between "Scope" and "A"
		// reads "Scope A".
		StandardTitleString = StandardTitleString.replace("\n", " ");
    	
        // The match ignores case. For Scope or Knowledge the bracket holds the unit title looked
        // up by element ID; otherwise it holds the Ref column, so Ref "1.2" and Title "Plan" give
        // "[1.2] Plan".
        if (StandardTitleString.equalsIgnoreCase("Scope") || StandardTitleString.equalsIgnoreCase("Knowledge")) {
        	holder.UnitTitle.setText("[" + qualsDAO.getUnitTitleFromElementID(StandardIDString) + "] " + StandardTitleString);
        } else {
        	holder.UnitTitle.setText("[" + StandardPercentageString + "] " + StandardTitleString);
        }
        
		holder.UnitID.setText(StandardIDString);
	}

}
