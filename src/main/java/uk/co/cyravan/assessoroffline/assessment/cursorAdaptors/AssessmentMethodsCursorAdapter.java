/*
 * Binds each method row of a cursor-backed list. After the standard column binding, updateRow
 * reads method_ID and Description from the current row. It asks the shared Assessment whether that
 * method is selected as a secondary method and shows a tick or an empty tickbox. Both states set
 * the background explicitly because bindView also runs for reused row views.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.Assessment;

public class AssessmentMethodsCursorAdapter extends SimpleCursorAdapter {
	
	/**
	 * Queried on every bind, so a row that is redrawn after the selection changes shows the new
	 * tick state.
	 */
	private Assessment assessment;
	
	public AssessmentMethodsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Context app_Context, Assessment assessment) {
		super(context, layout, c, from, to);
		this.assessment = assessment;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor){
		super.bindView(view, context, cursor);
		updateRow(view, cursor, context);
	}
	
	private void updateRow(View view, Cursor cursor, Context context){

		TextView AssessmentMethodTitle = (TextView) view.findViewById(R.id.new_assessment_page_3_method_row_title);
		TextView AssessmentMethodID = (TextView) view.findViewById(R.id.new_assessment_page_3_method_row_id);
		ImageView checkedImage = (ImageView) view.findViewById(R.id.new_assessment_page_3_method_row_tick);
		
		String AssessmentMethodIDString = cursor.getString(cursor.getColumnIndex("method_ID"));
		
		if (assessment.checkIfSecondaryMethodSelected(AssessmentMethodIDString)){
			checkedImage.setBackgroundResource(R.drawable.tick);
		}else{
			checkedImage.setBackgroundResource(R.drawable.tickbox);
			
		}
		
		Log.i("assessment method ID", "" + AssessmentMethodIDString);
		
		// The empty-string prefix turns a null column into the text null instead of passing null
		// to setText.
		AssessmentMethodTitle.setText("" + cursor.getString(cursor.getColumnIndex("Description")));		
		AssessmentMethodID.setText("" + AssessmentMethodIDString);
		
	}
	
}
