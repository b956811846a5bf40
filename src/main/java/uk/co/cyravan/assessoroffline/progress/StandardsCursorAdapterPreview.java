/*
 * Binds standard rows for preview, setting the title and standard ID from the cursor and blanking
 * the progress text.
 */
package uk.co.cyravan.assessoroffline.progress;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

/**
 * Preview adapter for standard rows: title and standard ID, with the progress field left blank.
 */
public class StandardsCursorAdapterPreview extends SimpleCursorAdapter {

    public StandardsCursorAdapterPreview(Context context, int layout, Cursor c,
            String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The base mappings run first, so the values set below win for these three views.
        super.bindView(view, context, cursor);

        TextView StandardTitle = (TextView) view.findViewById(R.id.gap_anaylsis_row_standard_title);
        TextView StandardID = (TextView) view.findViewById(R.id.gap_anaylsis_row_standard_id);
        // The cursor must carry Title and StandardID columns, and these view IDs must exist in the
        // row layout.
        TextView StandardProgress = (TextView) view.findViewById(R.id.gap_anaylsis_row_standard_percentage);

        StandardTitle.setText(cursor.getString(cursor.getColumnIndex("Title")));
        // Cleared explicitly because rows are recycled, and a reused view would otherwise still
        // show earlier text.
        StandardProgress.setText("");
        StandardID.setText(cursor.getString(cursor.getColumnIndex("StandardID")));
    }
}
