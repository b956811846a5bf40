/*
 * Binds each evidence row in a selection list. After the inherited column mapping, updateRow picks
 * the evidence file path and thumbnail icon from the type column, shows the file size in
 * megabytes, and marks the row when the Assessment already holds a matching EvidenceRecord. Paths
 * are built from the AppStorage context's storageDirectory. The size is 0 when no file exists
 * there, because File.length returns 0 for a missing file.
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

public class EvidenceSelectCursorAdapter extends SimpleCursorAdapter {
	 
	/**
	 * Used only for the fallback path when the type matches none of the known values.
	 */
	public String app_dir = "";
	Context app_context;
	
	private AppStorage localStorage;
	private Assessment assessment;
	
	 public EvidenceSelectCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String app_dir, Context app_context, Assessment assessment) {
	  super(context, layout, c, from, to);
	  this.app_dir = app_dir;
	  this.app_context = app_context;
	  // app_context must be an AppStorage instance, or this cast throws ClassCastException when
	  // the adapter is built.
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
		TextView TextEvidenceTitle = (TextView)view.findViewById(R.id.evidence_room_item_row_title);
		TextView TextEvidenceDescription = (TextView)view.findViewById(R.id.evidence_room_item_row_description);
		TextView TextEvidenceID = (TextView)view.findViewById(R.id.evidence_room_item_row_id);
		
		String evidenceName = cursor.getString(cursor.getColumnIndex("fileTitle"));
		String evidenceType = cursor.getString(cursor.getColumnIndex("type"));
	    // id holds the same _id as a float, so it prints with a decimal part in file names: _id 12
	    // gives "12.0".
	    float id = cursor.getInt(cursor.getColumnIndex("_id"));
	    int id_int = cursor.getInt(cursor.getColumnIndex("_id"));
	    
	    TextEvidenceID.setText(""+id_int);
	    String extension = cursor.getString(cursor.getColumnIndex("extension"));
	    
	    System.out.println("APB EXT: "+extension);
	    
		ImageView evidenceThumbnail = (ImageView) view.findViewById(R.id.evidence_room_item_row_image);

		// Default path, app_dir/<id>.png, used for types other than photo, audio, video and other.
		File file = new File(app_dir, id +".png");
		
		if (evidenceType.equalsIgnoreCase("photo")){
			// The file name is appended directly to storageDirectory, so that string must end with
			// a path separator. For example, _id 12 gives a name ending in _Photo_12.0.png.
			file = new File(localStorage.storageDirectory+"OneFile_Photo_"+id+".png");
		}
		else if (evidenceType.equalsIgnoreCase("audio")){
			evidenceThumbnail.setImageResource(0);
			evidenceThumbnail.setImageResource(R.drawable.microphone);
			
			file = new File(localStorage.storageDirectory+"OneFile_Audio_"+id+".wav");
			// A missing .wav falls back to the same name with .3gp. The .3gp path is used for
			// sizing even if it does not exist either.
			if(!file.exists()){
				file = new File(localStorage.storageDirectory+"OneFile_Audio_"+id+".3gp");
			}
		}
		else if (evidenceType.equalsIgnoreCase("video")){
			evidenceThumbnail.setImageResource(0);
			evidenceThumbnail.setImageResource(R.drawable.video);
			
			file = new File(localStorage.storageDirectory+"OneFile_Video_"+id+".mp4");
			
			
		}
		
		else if (evidenceType.equalsIgnoreCase("other")){
			
			evidenceThumbnail.setImageResource(0);
			evidenceThumbnail.setImageResource(R.drawable.other);
			
			// Uses the row's extension column, so a null extension yields a name ending in
			// ".null".
			file = new File(localStorage.storageDirectory+"OneFile_Evidence_"+id+"."+extension);
		}
		
		
	    // Locale.US forces a dot as the decimal separator, so the formatted text can be parsed
	    // back by Double. The pattern "#.##" rounds to at most two places, so 1.236 becomes 1.24.
	    DecimalFormat df2 = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
	    float fsize = file.length();
	    fsize = NomadUtility.bytesToMeg(fsize);

        double dd2dec = new Double(df2.format(fsize));

	
		if (evidenceType.equalsIgnoreCase("photo")){
			// The photo icon is set only after sizing. Types outside the four known values keep
			// whatever image the view already had.
			evidenceThumbnail.setImageResource(0);
			evidenceThumbnail.setImageResource(R.drawable.photo);
		}
		
		
		// Now lets find out if we have the evidence in this class:
		EvidenceRecord er = new EvidenceRecord();
		er.EvidenceTitle = evidenceName;
		er.EvidenceID = id_int;
		er.Type = evidenceType;
		
		// A matching record gets a bold title and yellow background; otherwise the title is normal
		// and the background white. Both branches set both properties, so a reused row view is
		// fully reset.
		if(assessment.checkIfEvidenceRecordExsists(er)){
			TextEvidenceTitle.setTypeface(null, Typeface.BOLD);
			view.setBackgroundColor(context.getResources().getColor(R.color.yellow));
		}
		else{
			TextEvidenceTitle.setTypeface(null, Typeface.NORMAL);
			view.setBackgroundColor(context.getResources().getColor(R.color.White));
		}
		

		//then you can display your data
		TextEvidenceDescription.setText("Size: "+dd2dec+" MB");
		TextEvidenceTitle.setText(evidenceName);
	}
}
