/*
 * Binds each assessment template row. After the inherited column mapping, updateRow builds the
 * display title, tints the disclosure arrow, and looks up the primary method name through a new
 * AssessmentDAO to fill the method label. An empty title falls back to the raw PrimaryMethodID
 * text, then to a fixed label.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;

public class Assessment_TemplateCursorAdapter extends SimpleCursorAdapter{

	public Assessment_TemplateCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
		 super(context, layout, c, from, to);
	}
	 
	 @Override
	 public void bindView(View view, Context context, Cursor cursor) {
		 
		  // The column mapping runs first so updateRow's setText calls overwrite anything it bound
		  // to the same views.
		  super.bindView(view, context, cursor);
		 
		  //bind your data here
		  updateRow(view, cursor, context);
	 }

	@SuppressLint("SimpleDateFormat") 
	private void updateRow(View view, Cursor cursor, Context context) {

		
		
		TextView DraftTitle = (TextView) view.findViewById(R.id.body_assessment_row_title);
		TextView assessmentDescription = (TextView) view.findViewById(R.id.body_assessment_row_description);
		TextView AssessmentMethod = (TextView) view.findViewById(R.id.assesment_primary_method);
		TextView DraftID = (TextView) view.findViewById(R.id.body_assessment_row_id);
		ImageView arrow = (ImageView) view.findViewById(R.id.body_assessment_row_disclosure);
		
		
		
	    DateFormat savedDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
	    SimpleDateFormat displayTitleFormt = new SimpleDateFormat("dd MMMM yyyy");
	    
	    String DraftID_Value = cursor.getString(cursor.getColumnIndex("TemplateID"));
		String DraftTitle_Value = cursor.getString(cursor.getColumnIndex("Title"));
		try {
			savedDateFormat.parse(cursor.getString(cursor.getColumnIndex("TemplateDate")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
		String DraftMethod = cursor.getString(cursor.getColumnIndex("PrimaryMethodID"));
		
		
		// Change image colour to blue.
		Drawable myIcon = context.getResources().getDrawable(R.drawable.arrow_next).mutate();
		// mutate() on the line above gives this row its own drawable state, so the filter does not
		// tint other users of arrow_next. Passing the same colour as both multiply and add pushes
		// the arrow toward that blue.
		ColorFilter filter = new LightingColorFilter(Color.parseColor("#6699CC"), Color.parseColor("#6699CC"));
		myIcon.setColorFilter(filter);
		arrow.setImageDrawable(myIcon);
		
		
		// If the title is empty use the primary method,
		// else show as new assessment.
		
		if(DraftTitle_Value.equalsIgnoreCase(""))
		{
			
			// Title and PrimaryMethodID must be non-null here because equalsIgnoreCase is called
			// on them. An empty title with method ID "3" shows "3" as the title; if both are empty
			// it shows "New Assessment".
			if(!DraftMethod.equalsIgnoreCase(""))
			{
				DraftTitle_Value = DraftMethod;
				
			}
			else
			{
				DraftTitle_Value = "New Assessment";
			}
			
		}
		
		DraftTitle.setText(DraftTitle_Value);
	
		// A new DAO is created every time a row is bound.
		AssessmentDAO DAO = new AssessmentDAO(context);
		
		
		// The same column is read again as an integer. Only a positive ID triggers a name lookup;
		// otherwise the label says the method is not set.
		if(cursor.getInt(cursor.getColumnIndex("PrimaryMethodID")) > 0){
			
			// A method named Projects is relabelled as Training Session. Any other name is shown
			// as returned by getMethodName, which is called a second time for it.
			if(DAO.getMethodName(cursor.getInt(cursor.getColumnIndex("PrimaryMethodID"))).equals("Projects")){
				
				AssessmentMethod.setText("Training Session");
	

				}
				else{
					AssessmentMethod.setText(DAO.getMethodName(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("PrimaryMethodID")))));
					
				}
		

	}
		else{
			
			AssessmentMethod.setText("Primary method not set.");
		}
		
		DraftID.setText(DraftID_Value);
		

		
	}

}
