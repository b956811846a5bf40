/*
 * Binds standard rows from a cursor, showing each standard's title, ID and progress percentage.
 * newView inflates the row and caches its three text views in an ItemHolder tag. bindView reads
 * the StandardID, Title and learners_progress columns, fills the views and colours the percentage
 * by whether the progress text is zero.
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

public class StandardsCursorAdapter extends SimpleCursorAdapter {

	private LayoutInflater layoutInflater;
	private int layout;

	/**
	 * Cached text views of one row, held as the view's tag between newView and bindView.
	 */
	private static class ItemHolder {
		TextView StandardTitle;
		TextView StandardID;
		TextView StandardProgress;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = layoutInflater.inflate(layout, parent, false);
		final TextView StandardTitle = (TextView) view.findViewById(R.id.gap_anaylsis_row_standard_title);
		final TextView StandardID = (TextView) view.findViewById(R.id.gap_anaylsis_row_standard_id);
		final TextView StandardProgress = (TextView) view.findViewById(R.id.gap_anaylsis_row_standard_percentage);
	
		final ItemHolder holder = new ItemHolder();
		holder.StandardTitle = StandardTitle;
		holder.StandardID = StandardID;
		holder.StandardProgress = StandardProgress;
		view.setTag(holder);
		return view;
	}

	public StandardsCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);

		this.layout = layout;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ItemHolder holder = (ItemHolder) view.getTag();
		final String StandardIDString = cursor.getString(cursor.getColumnIndex("StandardID"));
		String StandardTitleString = cursor.getString(cursor.getColumnIndex("Title"));
		String StandardProgressString = cursor.getString(cursor.getColumnIndex("learners_progress"));
					
		holder.StandardTitle.setText(StandardTitleString);
		
		
		// Set colour depending on value of % progress
		holder.StandardProgress.setText(StandardProgressString + "%");
		
		// This is an exact string match: only the text "0" takes the first colour, so "0.0" or
		// "00" gets the second colour like any non-zero value.
		if (StandardProgressString.equals("0")) {
			holder.StandardProgress.setTextColor(Color.parseColor("#FF0000"));
		} else {
			holder.StandardProgress.setTextColor(Color.parseColor("#458B00"));
		}
				
		holder.StandardID.setText(StandardIDString);
	}

}
