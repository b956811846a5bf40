/*
 * Binds saved draft assessments to list rows. updateRow builds a title that falls back to the
 * method text and then to New Assessment. It also builds a line with the primary method name,
 * looked up through AssessmentDAO by MethodID, plus the formatted assessment date. The signing
 * state comes from the AssessorSigned and LearnerSigned columns. Each signing branch resets the
 * widgets the other branch changes, because list rows are reused for different drafts.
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

import com.google.analytics.tracking.android.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;

public class Assessment_DraftsCursorAdapter extends SimpleCursorAdapter {

	public Assessment_DraftsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor){
		super.bindView(view, context, cursor);
		updateRow(view, cursor, context);
	}
	
	@SuppressLint("SimpleDateFormat")
	private void updateRow(View view, Cursor cursor, Context context){
		TextView DraftTitle = (TextView) view.findViewById(R.id.body_assessment_row_description);
		TextView unsignedTextView = (TextView) view.findViewById(R.id.review_status);
		TextView methodAndDateTextView = (TextView) view.findViewById(R.id.progress_percentage);
		TextView DraftID = (TextView) view.findViewById(R.id.body_assessment_row_id);
		
		//
		// Read data from cursor
		//
		
		DateFormat savedDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// Stored dates are read in day/month/year form with slashes and shown with the full month
		// name. Text that fails to parse leaves the date null, so no bracketed date is added.
		SimpleDateFormat displayTitleFormt = new SimpleDateFormat("dd MMMM yyyy");
		String DraftID_Value = cursor.getString(cursor.getColumnIndex("_id"));
		String DraftTitle_Value = cursor.getString(cursor.getColumnIndex("Title")); // TITLE
        Date DraftDescription_Value = null;
		try {
			DraftDescription_Value =  savedDateFormat.parse( cursor.getString(cursor.getColumnIndex("AssessmentDate"))); // SUBTITLE
		} catch (ParseException e) {
			e.printStackTrace();
		}
        String DraftMethod = cursor.getString(cursor.getColumnIndex("Method"));

		// An empty title falls back to the Method column when that column is non-empty, otherwise
		// to New Assessment.
		if (DraftTitle_Value.equalsIgnoreCase("")) {
			if (DraftMethod != null && !DraftMethod.equalsIgnoreCase("")) {
				DraftTitle_Value = DraftMethod;
			}else{
				DraftTitle_Value = "New Assessment";
			}
		}
		
		//
		// SET DATA FOR ROW IN UI
		//
       
		DraftTitle.setText(DraftTitle_Value);
		
        AssessmentDAO DAO = new AssessmentDAO(context);
		
		//
		// Show the primary method, if one has been set
		//
        
		if(cursor.getInt(cursor.getColumnIndex("MethodID")) > 0){
			if(DAO.getMethodName(cursor.getInt(cursor.getColumnIndex("MethodID"))).equals("Projects")){
				methodAndDateTextView.setText("Training Session");
			}else{
				methodAndDateTextView.setText(DAO.getMethodName(cursor.getInt(cursor.getColumnIndex("MethodID"))));
			}
		}else{
			methodAndDateTextView.setText("Primary method not set.");
		}
		
		if (DraftDescription_Value != null){
			// Appends to whatever the method branch above just set, giving the method text
			// followed by the date in brackets.
			methodAndDateTextView.setText(methodAndDateTextView.getText().toString() + " (" + displayTitleFormt.format(DraftDescription_Value) + ")");
		}
							
		DraftID.setText(DraftID_Value);
		
		String assessorSigned = cursor.getString(cursor.getColumnIndex("AssessorSigned"));
		TextView learnerSigned = (TextView) view.findViewById(R.id.learner_signed_reveiw_text);
		// Clears any tick left on this reused row by a previous draft before deciding whether to
		// add one.
		learnerSigned.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
		// A non-empty AssessorSigned value marks the draft as signed. The unsigned label is
		// hidden, the handle turns dark green and the signings area appears, and the learner label
		// gets a small green tick only when LearnerSigned is also non-empty.
		if(assessorSigned != null && assessorSigned.equals("") == false){
			unsignedTextView.setVisibility(View.GONE);
			LinearLayout handle = (LinearLayout) view.findViewById(R.id.handle);
			handle.setBackgroundColor(Color.parseColor("#008B00")); // Dark green
			
			View signingsholder = view.findViewById(R.id.signings_holder);
			signingsholder.setVisibility(View.VISIBLE);
			String learnerSignedDate = cursor.getString(cursor.getColumnIndex("LearnerSigned"));
			Log.i("/// assessorSigned: " + assessorSigned);
			Log.i("/// learnerSignedDate: " + learnerSignedDate);
			if(learnerSignedDate != null && learnerSignedDate.equals("") == false){
				learnerSigned.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick_small, 0);
			}
		}
		else{
			// Undoes each change made by the signed branch, so a reused row does not keep a green
			// handle or signings area.
			unsignedTextView.setText("Unsigned");
			unsignedTextView.setVisibility(View.VISIBLE);
			view.findViewById(R.id.handle).setBackgroundResource(0);
			view.findViewById(R.id.signings_holder).setVisibility(View.GONE);
		}
		
	}
}
