package uk.co.cyravan.assessoroffline.assessment.preview;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

/**
 * Read-only rows of an assessment's secondary methods. The method column holds the method ID, so
 * the title shows the joined method's Description instead.
 */
public class AssessmentPreviewMethodsAdapter extends SimpleCursorAdapter {

    public AssessmentPreviewMethodsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        TextView methodTitle = (TextView) view.findViewById(R.id.assessment_preview_secondary_method_title);
        methodTitle.setText(cursor.getString(cursor.getColumnIndex("Description")));
    }
}
