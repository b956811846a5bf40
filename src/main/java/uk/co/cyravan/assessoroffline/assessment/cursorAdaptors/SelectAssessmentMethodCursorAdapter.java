/*
 * Binds assessment-method rows, shading each row yellow when the AssessmentMethodSelector callback
 * reports its method as selected and white otherwise, then shows its Description and method_ID.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentMethodSelector;

public class SelectAssessmentMethodCursorAdapter extends SimpleCursorAdapter {

	private AssessmentMethodSelector callback;
	public SelectAssessmentMethodCursorAdapter(Context context, int layout,Cursor c,
			String[] from, int[] to, Context app_Context, AssessmentMethodSelector callback) {
		super(context, layout, c, from, to);
		this.callback = callback;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		updateRow(view, cursor, context);
	}


	private void updateRow(View view, Cursor cursor, Context context) {
		TextView AssessmentMethodTitle = (TextView) view.findViewById(R.id.new_assessment_page_3_method_row_title);
		TextView AssessmentMethodID = (TextView) view.findViewById(R.id.new_assessment_page_3_method_row_id);


		Integer AssessmentMethodIDInt = cursor.getInt(cursor.getColumnIndex("method_ID"));
		// The callback is asked on every bind, so a row's colour follows the selection at the time
		// the list redraws; the white branch resets recycled rows.
		if(callback.checkIfAssessmentMethodIsSelected(AssessmentMethodIDInt)) {
			view.setBackgroundColor(context.getResources().getColor(R.color.yellow));
		}else{
			view.setBackgroundColor(context.getResources().getColor(R.color.White));
		}
		// Concatenating with an empty string turns a null Description into the text null.
		AssessmentMethodTitle.setText(""+ cursor.getString(cursor.getColumnIndex("Description")));
		// The id is written as plain decimal text, e.g. 12 becomes "12".
		AssessmentMethodID.setText(Integer.toString(AssessmentMethodIDInt));
	}
}
