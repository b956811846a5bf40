/*
 * Binds task-question rows by writing the cursor's formTitle column into the row's title view
 * after the superclass has applied the from/to mapping.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class SelectAssessmentPlanTaskQuestionsCursorAdapter extends SimpleCursorAdapter {

	public SelectAssessmentPlanTaskQuestionsCursorAdapter(Context context, int layout, Cursor c,
														  String[] from, int[] to, Context app_Context) {
		super(context, layout, c, from, to);
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		updateRow(view, cursor, context);
	}


	private void updateRow(View view, Cursor cursor, Context context) {
		TextView AssessmentMethodTitle = (TextView) view.findViewById(R.id.new_assessment_page_3_method_row_title);


		// The empty-string prefix shows a null formTitle as the text null.
		AssessmentMethodTitle.setText("" + cursor.getString(cursor.getColumnIndex("formTitle")));
	}
}
