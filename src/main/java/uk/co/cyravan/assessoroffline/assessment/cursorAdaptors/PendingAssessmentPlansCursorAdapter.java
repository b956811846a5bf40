/*
 * Binds each pending assessment plan row. After the inherited column mapping, updateRow shows the
 * title and local ID. It shows a next visit date when the plan has a positive mobileVisitID, and a
 * signing state from assessor_sign_date and learner_sign_date. getCount returns the row count
 * captured when the adapter was built, not a fresh count from the cursor.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.cyravan.assessoroffline.R;

public class PendingAssessmentPlansCursorAdapter extends SimpleCursorAdapter {
	
	/**
	 * Set once from the constructor's cursor, so the constructor needs a non-null cursor.
	 */
	private Integer size;
	
	public PendingAssessmentPlansCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		size = c.getCount();
	}

	 @Override
	 public void bindView(View view, Context context, Cursor cursor) {
	 
	  super.bindView(view, context, cursor);
	 
	  //bind your data here
	  updateRow(view, cursor, context);
	 }

	
	@SuppressLint("SimpleDateFormat") 
	private void updateRow(View view, Cursor cursor, Context context) {

		TextView planTitleTV = (TextView) view.findViewById(R.id.body_assessment_row_description);
		TextView dateSetTV = (TextView) view.findViewById(R.id.progress_percentage);
		TextView localIDTV = (TextView) view.findViewById(R.id.body_assessment_row_id);
		TextView status = (TextView) view.findViewById(R.id.review_status);
		
		int localID = cursor.getInt(cursor.getColumnIndex("_id"));
		String planTitle = cursor.getString(cursor.getColumnIndex("title"));
		// Stored dates are parsed as yyyy-MM-dd HH:mm:ss on a 24-hour clock and shown as day, full
		// month name and year.
		DateFormat savedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    SimpleDateFormat displayTitleFormt = new SimpleDateFormat("dd MMMM yyyy");
	    Date dateSet = null;
	    Integer assessorSigned = 0;
	    
		planTitleTV.setText(planTitle);
		
		// Only plans with a visit ID have a next visit date.
		if(Integer.valueOf( cursor.getInt(cursor.getColumnIndex("mobileVisitID")))>0){
			// A parse failure is printed and leaves dateSet null, which then displays as "Not
			// Set".
			try {
				dateSet = savedDateFormat.parse(cursor.getString(cursor.getColumnIndex("date_of_next_plan")));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateSetTV.setText("Next Visit Date - "+(dateSet != null ? displayTitleFormt.format(dateSet) : "Not Set"));
		}
		else{
			dateSetTV.setText("Next Visit Date - Not Set");
		}

		
		localIDTV.setText(Integer.toString(localID));
		
		String assessorSignedDate = cursor.getString(cursor.getColumnIndex("assessor_sign_date"));
		
		((TextView) view.findViewById(R.id.learner_signed_reveiw_text)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		// If the assessor has signed, change the appearance of the row.
		if(assessorSignedDate == null || assessorSignedDate.equals(""))
		{
			
			// A null or empty assessor date counts as unsigned: the status text is shown, the
			// signing area is hidden and the handle background is cleared.
			status.setText("Unsigned");
			status.setVisibility(View.VISIBLE);
			view.findViewById(R.id.signings_holder).setVisibility(View.GONE);
			view.findViewById(R.id.handle).setBackgroundResource(0);

		}
		else
		{
			LinearLayout handle = (LinearLayout) view.findViewById(R.id.handle);
			
			// Signed plans get a green handle and show the signing area in place of the status
			// text.
			handle.setBackgroundColor(Color.parseColor("#008B00"));
			
			View signingsHolder = view.findViewById(R.id.signings_holder);
			
			signingsHolder.setVisibility(View.VISIBLE);
			
			status.setVisibility(View.GONE);
			
			// Next lets check if the learner has signed it.
			String learnerSignedDate = cursor.getString(cursor.getColumnIndex("learner_sign_date"));
			
			// The learner tick is added only when learner_sign_date is non-empty. The
			// compound-drawable reset above clears the tick on every other row.
			if(learnerSignedDate != null && !learnerSignedDate.equals(""))
			{
				TextView learnerSigned = (TextView) view.findViewById(R.id.learner_signed_reveiw_text);
				learnerSigned.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick_small, 0);
			}
		}
	}
	
	@Override
	public int getCount() {
		  // This count decides how many rows the list asks to bind.
		  return size;
	}

}
