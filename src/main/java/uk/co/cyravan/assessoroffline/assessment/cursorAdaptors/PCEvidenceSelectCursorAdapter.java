/*
 * Binds each evidence row when choosing evidence for the rule identified by RuleID. updateRow
 * reads _id, title and type by column position, resolves the evidence file from the type to show
 * its size, and sets a type label and icon. It then asks the Assessment whether this evidence is
 * selected in that rule. A selected item shows a bold title and a visible tick; with no Assessment
 * the selection styling is not touched.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.Assessment;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.EvidenceRecord;

public class PCEvidenceSelectCursorAdapter extends SimpleCursorAdapter {
	
	
	public String app_dir = "";
	Context app_context;
	private AppStorage localStorage;
	
	private Assessment assessment;
	
	/**
	 * The rule whose selection state is checked for every row.
	 */
	private String RuleID;
	
	 public PCEvidenceSelectCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String app_dir, Context app_context, String RuleID, Assessment assessment) {
	  super(context, layout, c, from, to);
	  this.app_dir = app_dir;
	  this.app_context = app_context;
	  this.RuleID = RuleID;
	  // app_context must be an AppStorage instance, or this cast throws ClassCastException at
	  // construction.
	  this.localStorage =  (AppStorage) app_context;
	  this.assessment = assessment;
	 }
	 
	 @Override
	 public void bindView(View view, Context context, Cursor cursor) {
	 
	  super.bindView(view, context, cursor);
	 
	  //bind your data here
	  updateRow(view, cursor, context);
	 }

	
	@SuppressLint("UseValueOf") 
	private void updateRow(View view, Cursor cursor, Context context) {
		
		
		//specifiy your textviews
		TextView TextEvidenceTitle = (TextView)view.findViewById(R.id.pc_add_evidence_title);
		TextView TextEvidenceDescription = (TextView)view.findViewById(R.id.evidence_room_item_row_description);
		TextView TextEvidenceID = (TextView)view.findViewById(R.id.evidence_room_item_row_id);
		TextView TextEvidenceType = (TextView)view.findViewById(R.id.evidence_room_item_row_type);
		
		ImageView evidenceTick = (ImageView) view.findViewById(R.id.evidenceTick);
		
		// Columns are read by position, so the cursor must list _id, title and type as its first
		// three columns, in that order.
		String evidenceName = cursor.getString(1);
		String evidenceType = cursor.getString(2);
	    // Same _id as a float, so _id 7 appears as 7.0 in every file name built below.
	    float id = cursor.getInt(0);
	    int id_int = cursor.getInt(0);
	    
	    TextEvidenceID.setText(""+id_int);
	    
		ImageView evidenceThumbnail = (ImageView) view.findViewById(R.id.evidence_room_item_row_image);

		// Default path used when the type is not photo, audio or video.
		File file = new File(app_dir, id +".png");
		
		if (evidenceType.equalsIgnoreCase("photo")){
			// The type label is set only for photo, audio and video; other types leave it
			// unchanged.
			TextEvidenceType.setText("photo");
			file = new File(localStorage.storageDirectory+"OneFile_Photo_"+id+".png");
		}
		else if (evidenceType.equalsIgnoreCase("audio")){
			evidenceThumbnail.setImageResource(0);
			evidenceThumbnail.setImageResource(R.drawable.microphone);
			TextEvidenceType.setText("audio");
			file = new File(localStorage.storageDirectory+"OneFile_Audio_"+id+".wav");
		}
		else if (evidenceType.equalsIgnoreCase("video")){
			evidenceThumbnail.setImageResource(0);
			evidenceThumbnail.setImageResource(R.drawable.video);
			TextEvidenceType.setText("video");
			file = new File(localStorage.storageDirectory+"OneFile_Video_"+id+".mp4");
			
			
		}
		
		// Audio falls back to the .3gp name when the .wav file does not exist. The check runs
		// after the type chain and only for audio rows.
		if (evidenceType.equalsIgnoreCase("audio")){
			if(!file.exists()){
				file = new File(localStorage.storageDirectory+"OneFile_Audio_"+id+".3gp");
			}
		}
		
	    // The pattern "0.00" always gives two places, but the text is parsed back into a double,
	    // so 1.5 MB displays as "1.5" and 2 MB as "2.0". Locale.US keeps the dot that Double
	    // parsing needs.
	    DecimalFormat df2 = new DecimalFormat( "0.00", new DecimalFormatSymbols(Locale.US) );
	    float fsize = file.length();
	    fsize = NomadUtility.bytesToMeg(fsize);

        double dd2dec = new Double(df2.format(fsize));

	
		// The photo icon is set after sizing; audio and video icons were set in the chain above.
		if (evidenceType.equalsIgnoreCase("photo")){
			evidenceThumbnail.setImageResource(0);
			evidenceThumbnail.setImageResource(R.drawable.photo);
		}
		
		
		EvidenceRecord er = new EvidenceRecord();
		er.EvidenceTitle = evidenceName;
		er.EvidenceID = id_int;
		er.Type = evidenceType;
		
		
		// Show whether the evidence is selected in this PC rule.
		
		if(assessment != null){
		
			// Selection is checked against RuleID and an EvidenceRecord built from this row's
			// title, ID and type.
			boolean selected = assessment.checkIfEvidenceIsSelectedInPcRule(RuleID, er);
			if (selected)
			{
				TextEvidenceTitle.setTypeface(null, Typeface.BOLD);
				evidenceTick.setVisibility(View.VISIBLE);
			}
			else
			{
				TextEvidenceTitle.setTypeface(null, Typeface.NORMAL);
				evidenceTick.setVisibility(View.GONE);
			}
		}
		

		//then you can display your data
		TextEvidenceDescription.setText("Size: "+dd2dec+" MB");
		TextEvidenceTitle.setText(evidenceName);
	}
}
