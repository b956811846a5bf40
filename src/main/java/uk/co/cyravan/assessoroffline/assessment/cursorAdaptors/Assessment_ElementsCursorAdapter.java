/*
 * Binds qualification element rows for an assessment. For each row, updateRow reads ElementID,
 * Title and Ref. It calls checkIfDetailedAssessmentCriteriaHasChild on the shared Assessment with
 * the element ID and 3 to decide whether the row is drawn yellow and bold. Each title gets a
 * bracketed prefix. Titles named Scope or Knowledge take their prefix from the unit title that
 * QualsDAO finds for the element rather than from Ref.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.Assessment;
import uk.co.cyravan.assessoroffline.db.QualsDAO;

public class Assessment_ElementsCursorAdapter extends SimpleCursorAdapter {
	
	private Assessment assessment;
	
	public Assessment_ElementsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Context app_context, Assessment assessment) {
		super(context, layout, c, from, to);
		this.assessment = assessment;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor){
		super.bindView(view, context, cursor);
		updateRow(view, cursor, context);
	}
	
	private void updateRow(View view, Cursor cursor, Context context){
		
		// A new QualsDAO is created on every bind, although only Scope and Knowledge rows query
		// it.
		QualsDAO qualsDAO = new QualsDAO(context);
		
		TextView TV_ElementTitle = (TextView) view.findViewById(R.id.gap_anaylsis_row_element_title);
		TextView TV_ElementID = (TextView) view.findViewById(R.id.gap_anaylsis_row_element_id);
		ImageView IV_ElementDisclosure = (ImageView) view.findViewById(R.id.gap_anaylsis_row_element_disclosure);
		RelativeLayout backGround = (RelativeLayout) view.findViewById(R.id.backGround);
		
		String ElementID = cursor.getString(cursor.getColumnIndex("ElementID"));
		String ElementTitle = cursor.getString(cursor.getColumnIndex("Title"));
		String ElementRef = cursor.getString(cursor.getColumnIndex("Ref"));
		
		if (assessment.checkIfDetailedAssessmentCriteriaHasChild(ElementID, 3)){
			backGround.setBackgroundResource(R.color.yellow);
			TV_ElementTitle.setTypeface(null, Typeface.BOLD);
		}else{
			IV_ElementDisclosure.setImageResource(R.drawable.arrow_next);
			TV_ElementTitle.setTypeface(null, Typeface.NORMAL);
			backGround.setBackgroundResource(R.color.White);
		}
		
		// Newlines become spaces so that a multi-line title reads as one line; Title must not be
		// null at this point.
		ElementTitle = ElementTitle.replace("\n", " ");
		TV_ElementID.setText(ElementID);
		
		if (ElementTitle.equalsIgnoreCase("Scope") || ElementTitle.equalsIgnoreCase("Knowledge")){
			// Concatenating the Spanned returned by Html.fromHtml keeps only its text, so tags in
			// the title are removed rather than shown as styling.
			TV_ElementTitle.setText("[" + qualsDAO.getUnitTitleFromElementID(ElementID) + "] " + Html.fromHtml(ElementTitle));
		}else{
			TV_ElementTitle.setText("[" + ElementRef + "] " + Html.fromHtml(ElementTitle));
		}
    }
	
}
