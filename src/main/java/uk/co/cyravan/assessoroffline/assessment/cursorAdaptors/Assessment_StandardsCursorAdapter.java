/*
 * Binds each standard row of a list from a cursor. The inherited column mapping runs first, then
 * updateRow fills the title, ID and progress views from the StandardID, Title and
 * learners_progress columns. The Assessment passed in chooses the row style by calling
 * checkIfDetailedAssessmentCriteriaHasChild with the standard ID and 1.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.Assessment;

public class Assessment_StandardsCursorAdapter extends SimpleCursorAdapter {
	
	/**
	 * Supplies the child-criteria check and must be non-null before any row binds, since updateRow
	 * calls it for every row.
	 */
	private Assessment assessment;
	
	public Assessment_StandardsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Context app_context, Assessment assessment) {
	   super(context, layout, c, from, to);
	   this.assessment = assessment;
	  }

	 @Override
	 public void bindView(View view, Context context, Cursor cursor) {
		 
	  // The from/to column mapping runs first, so the explicit setText calls in updateRow have the
	  // final say on the same views.
	  super.bindView(view, context, cursor);
	 
	  //bind your data here
	  updateRow(view, cursor, context);
	 }
	 
	 private void updateRow(View view, Cursor cursor, Context context) {
		 
		Log.i("", "///// Assessment_StandardsCursorAdapter: updateRow.");
		 
	    TextView StandardTitle = (TextView)view.findViewById(R.id.gap_anaylsis_row_standard_title);
	    TextView StandardID = (TextView) view.findViewById(R.id.gap_anaylsis_row_standard_id);
	    ImageView StandardDisclosure = (ImageView)view.findViewById(R.id.gap_anaylsis_row_standard_disclosure);
	    TextView StandardProgress = (TextView)view.findViewById(R.id.gap_anaylsis_row_standard_percentage);
		RelativeLayout backGround = (RelativeLayout) view.findViewById(R.id.backGround);
		
		
	    String StandardIDString = cursor.getString(cursor.getColumnIndex("StandardID"));
		String StandardTitleString = cursor.getString(cursor.getColumnIndex("Title"));
		String StandardProgressString = cursor.getString(cursor.getColumnIndex("learners_progress"));
	 
		// Standards without child criteria get the plain row style.
		if(!assessment.checkIfDetailedAssessmentCriteriaHasChild(StandardIDString, 1))
		{
			// Only the no-child case sets the disclosure image, background and typefaces; rows
			// whose standard has children are not restyled here.
			StandardDisclosure.setImageResource(R.drawable.arrow_next);
			backGround.setBackgroundResource(R.color.White);
			StandardTitle.setTypeface(null, Typeface.NORMAL);
			StandardProgress.setTypeface(null, Typeface.NORMAL);
		}
		
		// Concatenating with an empty string turns a null column into the text "null" instead of
		// passing null to setText.
		StandardTitle.setText(""+StandardTitleString);
		StandardID.setText(""+StandardIDString);
		// Progress is shown as stored plus a percent sign, so a stored 45 becomes "45 %".
		StandardProgress.setText(StandardProgressString+" %");

	}

}
