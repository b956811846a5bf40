/*
 * Binds unit rows for a preview list. SimpleCursorAdapter first applies its from/to mapping, and
 * then three text views are overwritten with the unit's title, an empty type field and its ID.
 */
package uk.co.cyravan.assessoroffline.progress;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class UnitsCursorAdapterPreview extends SimpleCursorAdapter {
	
	public UnitsCursorAdapterPreview(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		// Runs after the superclass binding so these values replace whatever the mapping put into
		// the same views.
		updateRow(view, cursor, context);
	}
	
	private void updateRow(View view, Cursor cursor, Context context) {
		
		// Views are looked up on every bind, since this adapter caches no holder.
		final TextView UnitTitle = (TextView) view.findViewById(R.id.gap_anaylsis_row_unit_title);
		final TextView UnitType = (TextView) view.findViewById(R.id.gap_anaylsis_row_unit_type);
		final TextView UnitID = (TextView) view.findViewById(R.id.gap_anaylsis_row_unit_id);

		final String StandardIDString = cursor.getString(cursor.getColumnIndex("UnitID"));
		String StandardTitleString = cursor.getString(cursor.getColumnIndex("Title"));
		
		UnitTitle.setText(StandardTitleString);
		UnitType.setText("");
		UnitID.setText(StandardIDString);
		
	}

}
