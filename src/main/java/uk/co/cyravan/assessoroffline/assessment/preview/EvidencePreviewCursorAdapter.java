/*
 * Binds evidence rows from a cursor into a list. Each row shows the item's title, its ID, a type
 * label, a type icon and its file size in megabytes. newView inflates the row and caches its views
 * in an ItemHolder tag that bindView reads back. bindView picks a file path from the type column,
 * and reads the file length from that path to show the size. For the four known types the path is
 * built on the storage directory of the AppStorage that the constructor casts the context to.
 */
package uk.co.cyravan.assessoroffline.assessment.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;

public class EvidencePreviewCursorAdapter extends SimpleCursorAdapter {

	private int layout;
	private LayoutInflater layoutInflater;
	private AppStorage localStorage;
	Context app_context;
	/**
	 * Directory for the fallback file path, used when the type matches none of the four known
	 * values.
	 */
	public String app_dir = "";
	
	private static class ItemHolder
	{

		TextView TextEvidenceTitle;
		TextView TextEvidenceDescription;
		TextView TextEvidenceID;
		TextView TextEvidenceType;
		ImageView evidenceThumbnail;
	}

	public EvidencePreviewCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, String app_dir) {
		super(context, layout, c, from, to);
		this.layout=layout;
		this.layoutInflater=LayoutInflater.from(context);

		// This cast throws ClassCastException unless the context passed in is an AppStorage.
		this.localStorage = (AppStorage) context;

		this.app_dir = app_dir;

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = layoutInflater.inflate(layout, parent, false);

		TextView TextEvidenceTitle = (TextView) view.findViewById(R.id.evidence_room_item_row_title);
		TextView TextEvidenceDescription = (TextView) view.findViewById(R.id.evidence_room_item_row_description);
		TextView TextEvidenceID = (TextView) view.findViewById(R.id.evidence_room_item_row_id);
		TextView TextEvidenceType = (TextView) view.findViewById(R.id.evidence_room_evidence_type);
		ImageView evidenceThumbnail = (ImageView) view.findViewById(R.id.evidence_room_item_row_image);

		ItemHolder holder = new ItemHolder();

		holder.TextEvidenceTitle = TextEvidenceTitle;
		holder.TextEvidenceDescription = TextEvidenceDescription;
		holder.TextEvidenceID = TextEvidenceID;
		holder.TextEvidenceType = TextEvidenceType;
		holder.evidenceThumbnail = evidenceThumbnail;

		view.setTag(holder);

		return view;
	}

	@Override
	@SuppressLint("UseValueOf")
	public void bindView(View view, Context context, Cursor cursor) {
		ItemHolder holder = (ItemHolder) view.getTag();

		String evidenceName = cursor.getString(cursor.getColumnIndex("fileTitle"));
		String evidenceType = cursor.getString(cursor.getColumnIndex("type"));
		String extension = cursor.getString(cursor.getColumnIndex("extension"));
		Log.i("", "///// evidenceType: "+evidenceType);
		Log.i("", "///// extension: "+extension);
		// The ID is read twice. The int form is what the row displays; the float form goes into
		// file names and prints with a trailing .0, so ID 7 builds names such as
		// OneFile_Photo_7.0.png.
		float id = cursor.getInt(cursor.getColumnIndex("_id"));
		int id_int = cursor.getInt(cursor.getColumnIndex("_id"));
				
		holder.TextEvidenceID.setText(""+id_int);
		
		// This fallback path is kept when the type is none of photo, audio, video or other. A file
		// that does not exist has length 0, so its size shows as 0.0 MB.
		File file = new File(app_dir, id+".png");

		// Types match regardless of case, but the label shown is always the lowercase form.
		if(evidenceType.equalsIgnoreCase("photo")){
			holder.TextEvidenceType.setText("photo");			
			holder.evidenceThumbnail.setImageResource(0);
			holder.evidenceThumbnail.setImageResource(R.drawable.photo);
			// storageDirectory is joined by plain concatenation, so it must end with a separator
			// for the file name to land inside that directory.
			file = new File(localStorage.storageDirectory+"OneFile_Photo_"+id+".png");
		}else if(evidenceType.equalsIgnoreCase("audio")){
			holder.TextEvidenceType.setText("audio");			
			holder.evidenceThumbnail.setImageResource(0);
			holder.evidenceThumbnail.setImageResource(R.drawable.microphone);
			file = new File(localStorage.storageDirectory+"OneFile_Audio_"+id+".wav");
		}else if(evidenceType.equalsIgnoreCase("video")){
			holder.TextEvidenceType.setText("video");			
			holder.evidenceThumbnail.setImageResource(0);
			holder.evidenceThumbnail.setImageResource(R.drawable.video);
			file = new File(localStorage.storageDirectory+"OneFile_Video_"+id+".mp4");
		}else if(evidenceType.equalsIgnoreCase("other")){
			holder.TextEvidenceType.setText("other");			
			holder.evidenceThumbnail.setImageResource(0);
			holder.evidenceThumbnail.setImageResource(R.drawable.other);
			// Only the other type uses the extension column, and a null extension yields the
			// suffix "null".
			file = new File(localStorage.storageDirectory+"OneFile_Evidence_"+id+"."+extension);
		}
		
		DecimalFormat df2 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));	
	    float fsize;
		fsize = file.length();	
		fsize = NomadUtility.bytesToMeg(fsize);
		
		// US symbols keep a dot as the decimal separator, so the Double parse succeeds whatever
		// the device locale. The parsed double then prints without trailing zeros, so a formatted
		// 1.50 shows as 1.5.
		double dd2dec = new Double(df2.format(fsize)).doubleValue();
		holder.TextEvidenceDescription.setText("Size: "+dd2dec+" MB");
		holder.TextEvidenceTitle.setText(evidenceName);
		
	}

}
