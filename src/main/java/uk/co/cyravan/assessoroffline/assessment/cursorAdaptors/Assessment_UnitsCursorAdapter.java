/*
 * Binds each unit row from a cursor. The inherited column mapping runs first, then updateRow reads
 * UnitID, Title, Progress and Display. It styles the row through the Assessment's child-criteria
 * check, called with argument 2. Both branches set the background and typefaces, so each row gets
 * one of two looks.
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

public class Assessment_UnitsCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Must be non-null, because every bind calls its child-criteria check.
	 */
	private Assessment assessment;
	
	public Assessment_UnitsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Context app_context, Assessment assessment) {
	   super(context, layout, c, from, to);
	   this.assessment = assessment;
	  }

	 @Override
	 public void bindView(View view, Context context, Cursor cursor) {
	 
	  super.bindView(view, context, cursor);
	 
	  //bind your data here
	  updateRow(view, cursor, context);
	 }
	 
	 private void updateRow(View view, Cursor cursor, Context context) {
	 
	    TextView UnitTitle = (TextView)view.findViewById(R.id.gap_anaylsis_row_unit_title);
	    TextView UnitType = (TextView) view.findViewById(R.id.gap_anaylsis_row_unit_type);
	    TextView UnitID = (TextView)view.findViewById(R.id.gap_anaylsis_row_unit_id);
	    ImageView UnitDisclosure = (ImageView)view.findViewById(R.id.gap_anaylsis_row_unit_disclosure);
		RelativeLayout backGround = (RelativeLayout) view.findViewById(R.id.backGround);
		
		
	    String StandardIDString = cursor.getString(cursor.getColumnIndex("UnitID"));
		String StandardTitleString = cursor.getString(cursor.getColumnIndex("Title"));
		String StandardPercentageString = cursor.getString(cursor.getColumnIndex("Progress"));
		String test = cursor.getString(cursor.getColumnIndex("Display"));
		

		// Units with child criteria are highlighted, the rest get the plain row style.
	 
		if(assessment.checkIfDetailedAssessmentCriteriaHasChild(StandardIDString, 2))
		{
			// Units with children get a yellow background and bold text but no disclosure image;
			// only the else branch sets arrow_next.
			backGround.setBackgroundResource(R.color.yellow);
			UnitType.setTypeface(null, Typeface.BOLD);
			UnitTitle.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			
			UnitDisclosure.setImageResource(R.drawable.arrow_next);
			backGround.setBackgroundResource(R.color.White);
			
			UnitType.setTypeface(null, Typeface.NORMAL);
			UnitTitle.setTypeface(null, Typeface.NORMAL);
		}
		// Newlines become spaces before the title is parsed as HTML.
		StandardTitleString = StandardTitleString.replace("\n", " ");
		// Concatenating the Spanned from Html.fromHtml converts it to plain text, so markup is
		// dropped and entities are decoded. For example, Display "U1" with Title "Health &amp;
		// Safety" becomes "[U1] Health & Safety".
		UnitTitle.setText("["+test+"] "+ Html.fromHtml(StandardTitleString));
		// A Progress value of "80" shows as "Progress: 80 %".
		UnitType.setText("Progress: "+StandardPercentageString+" %");
		UnitID.setText(""+StandardIDString);

	}


}
