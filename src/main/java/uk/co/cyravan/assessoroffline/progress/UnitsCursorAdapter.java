/*
 * Binds unit rows from a cursor, showing a bracketed display label before each unit's title, plus
 * the unit's progress percentage and its ID. newView caches the three text views in an ItemHolder
 * tag, and bindView fills them from the UnitID, Display, Title and Progress columns.
 */
package uk.co.cyravan.assessoroffline.progress;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class UnitsCursorAdapter extends SimpleCursorAdapter {

	private LayoutInflater layoutInflater;
	private int layout;

	/**
	 * Cached text views of one row. UnitType receives the progress percentage, not a type.
	 */
	private static class ItemHolder {
		TextView UnitTitle;
		TextView UnitType;
		TextView UnitID;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = layoutInflater.inflate(layout, parent, false);
		final TextView UnitTitle = (TextView) view.findViewById(R.id.gap_anaylsis_row_unit_title);
		final TextView UnitType = (TextView) view.findViewById(R.id.gap_anaylsis_row_unit_type);
		final TextView UnitID = (TextView) view.findViewById(R.id.gap_anaylsis_row_unit_id);
	
		final ItemHolder holder = new ItemHolder();
		holder.UnitTitle = UnitTitle;
		holder.UnitType = UnitType;
		holder.UnitID = UnitID;
		view.setTag(holder);
		return view;
	}

	public UnitsCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);

		this.layout = layout;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ItemHolder holder = (ItemHolder) view.getTag();

		final String StandardIDString = cursor.getString(cursor.getColumnIndex("UnitID"));
		String test = cursor.getString(cursor.getColumnIndex("Display"));
		
		String StandardTitleString = cursor.getString(cursor.getColumnIndex("Title"));
		String StandardPercentageString = cursor.getString(cursor.getColumnIndex("Progress"));
    	
    	// Newlines become spaces, so Display "U1" with a Title that has a newline between "Health"
    	// and "Safety" shows as "[U1] Health Safety".
    	StandardTitleString = StandardTitleString.replace("\n", " ");
    	
		holder.UnitTitle.setText("[" + test + "] " + StandardTitleString);
		// The progress text is shown as it is, with a % suffix.
		holder.UnitType.setText(StandardPercentageString + "%");
		
		// This is an exact string test: only "0" gets the first colour, and any other text, such
		// as "0.0", gets the second.
		if (StandardPercentageString.equals("0")) {
			holder.UnitType.setTextColor(Color.parseColor("#FF0000"));
		} else {
			holder.UnitType.setTextColor(Color.parseColor("#458B00"));
		}

		
		holder.UnitID.setText(StandardIDString);
	}

}
