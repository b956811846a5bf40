/*
 * Binds evidence cursor rows to either a list row (type 1) or a square grid cell (type 2),
 * choosing an icon or thumbnail from the row's evidence type. newView inflates the layout and
 * caches the row's child views in a holder stored as the view tag. bindView reads that tag with
 * the current cursor row, so it relies on newView having built a holder of the matching kind.
 * Local files are looked up under AppStorage.storageDirectory by a name built from a type prefix
 * and the row id. The list form also shows each row's stored size, read through EvidenceDAO, and a
 * disclosure tap opens that evidence in the hosting EvidenceActivity.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;

public class EvidenceRoomFilesCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Public and static, so it points at the title view of the most recently inflated list row,
	 * not at any particular row.
	 */
	public static TextView TextEvidenceTitle;
	private LayoutInflater layoutInflater;
	private ImageView evidenceThumbnail;
	/**
	 * Scratch value written on each getEvidenceTotalSize call; it holds the byte count of the last
	 * row looked up.
	 */
	private long fileSize;
	private AppStorage localStorage;
	/**
	 * Assigned in newView, so getEvidenceTotalSize only works after at least one view has been
	 * inflated.
	 */
	private EvidenceDAO evidenceDAO;
	private int layout;
	/**
	 * 1 selects the list row with ItemHolder and 2 the image grid with GridItemHolder; any other
	 * value inflates the layout but sets no tag and binds nothing.
	 */
	private Integer type;
	/**
	 * Pixel size the grid divides by four for each cell, e.g. 1080 gives 270 by 270. Only the
	 * second constructor sets it, and the grid form unboxes it, so type 2 needs that constructor.
	 */
	public Integer screenDimension;

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = layoutInflater.inflate(layout, parent, false);

		// Child views are found once here and kept in the tag, so bindView can reuse them when the
		// list recycles a view.
		if (type == 1) {

			TextEvidenceTitle = (TextView) view.findViewById(R.id.evidence_room_item_row_title);
			final TextView TextEvidenceDescription = (TextView) view.findViewById(R.id.evidence_room_item_row_description);
			final TextView TextEvidenceID = (TextView) view.findViewById(R.id.evidence_room_item_row_id);
			evidenceThumbnail = (ImageView) view.findViewById(R.id.evidence_room_item_row_image);

			ItemHolder holder = new ItemHolder();
			holder.TextEvidenceTitle = TextEvidenceTitle;
			holder.TextEvidenceDescription = TextEvidenceDescription;
			holder.TextEvidenceID = TextEvidenceID;
			holder.evidenceThumbnail = evidenceThumbnail;

			view.setTag(holder);

		} else if (type == 2) {

			final ImageView image = (ImageView) view.findViewById(R.id.image);
			final ImageView playButton = (ImageView) view.findViewById(R.id.playButton);
			final TextView imageID = (TextView) view.findViewById(R.id.imageID);

			GridItemHolder gIH = new GridItemHolder();
			gIH.image = image;
			gIH.playButton = playButton;
			gIH.imageID = imageID;

			view.setTag(gIH);
		}

		// A new DAO is made for every inflated view; getEvidenceTotalSize queries whichever one
		// was made last.
		evidenceDAO = new EvidenceDAO(context);

		return view;
	}

	/**
	 * screenDimension stays null with this constructor, so it only suits the list form (type 1).
	 */
	public EvidenceRoomFilesCursorAdapter(final Context context,
			final int layout, Cursor c, final String[] from, final int[] to, String app_dir, Integer type) {
		super(context, layout, c, from, to);
		this.layout = layout;
		layoutInflater = LayoutInflater.from(context);
		localStorage = (AppStorage) context.getApplicationContext();
		this.type = type;
	};

	public EvidenceRoomFilesCursorAdapter(final Context context,
			final int layout, Cursor c, final String[] from, final int[] to, String app_dir, Integer type, Integer screenDimension) {
		super(context, layout, c, from, to);
		this.layout = layout;
		layoutInflater = LayoutInflater.from(context);
		localStorage = (AppStorage) context.getApplicationContext();
		this.type = type;
		this.screenDimension = screenDimension;
	};

	/**
	 * Returns the stored size in megabytes, e.g. 1,572,864 bytes / 1024 / 1024 = 1.5. When no row
	 * is found, it returns 0.
	 */
	public float getEvidenceTotalSize(int id) {

		// The query is keyed by evidence id together with the current user session's server id.
		Cursor sizeOfEvidence = evidenceDAO.getEvidenceSize(id,
				LearnerDashboard.userManager.GetUserSession().serverID);

		if (sizeOfEvidence.getCount() > 0) {
			sizeOfEvidence.moveToFirst();
			fileSize = sizeOfEvidence.getLong(sizeOfEvidence.getColumnIndex("size_bytes"));
		} else {
			fileSize = 0;
		}
		sizeOfEvidence.close();

		float fileSizeToString = fileSize / 1024f / 1024f;

		return fileSizeToString;
	}

	@Override
	public void bindView(View v, final Context context, final Cursor cursor) {

		// The context must be an EvidenceActivity, because taps set its static EvidenceID and call
		// its methods; any other context throws ClassCastException here.
		final EvidenceActivity activity = (EvidenceActivity) context;

		if (type == 1) {

			final TextView TextEvidenceID = (TextView) v.findViewById(R.id.evidence_room_item_row_id);

			ImageView image = (ImageView) v.findViewById(R.id.evidenceDisclosure);

			// A new listener replaces the previous row's one on every bind. It reads the id from
			// the row's id TextView at tap time, so it follows whichever row the recycled view now
			// shows.
			image.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.i("EvidenceRoomFilesCursorAdapter", "Loading I");
					EvidenceActivity.EvidenceID = Integer.parseInt(TextEvidenceID
							.getText().toString());
					activity.loadEvidenceView();
					activity.insideInfoMenu();
				}

			});

			// holder
			ItemHolder holder = (ItemHolder) v.getTag();

			String evidenceName = cursor.getString(cursor.getColumnIndex("fileTitle"));

			String evidenceType = cursor.getString(cursor.getColumnIndex("type"));
			String extension = cursor.getString(cursor
					.getColumnIndex("extension"));
			// The float form is used in file names, so id 7 gives a name ending in 7.0.png; the
			// int form is the text shown in the row.
			float id = cursor.getInt(cursor.getColumnIndex("_id"));
			int id_int = cursor.getInt(cursor.getColumnIndex("_id"));
			
			holder.TextEvidenceID.setText(id_int + "");

			// Line breaks of any style become spaces so the title stays on one line, e.g.
			// "Site\r\nvisit" becomes "Site visit".
			evidenceName = evidenceName.replaceAll("\\r\\n|\\r|\\n", " ");

			// Two decimals with the English locale, so 1.5 MB shows as "1.50" with a dot whatever
			// the device locale.
			String evidenceSize = String.format(Locale.ENGLISH, "%.2f", getEvidenceTotalSize(id_int));

			File file = new File("");
			System.out.println("OnefileID: "+ cursor.getInt(cursor.getColumnIndex("onefileID")));

			// Each known type clears the image before setting its icon; an unknown type keeps the
			// recycled view's icon and leaves the file path empty.
			if (evidenceType.equalsIgnoreCase("photo")) {
				holder.evidenceThumbnail.setImageResource(0);
				holder.evidenceThumbnail.setImageResource(R.drawable.photo);
				file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".png");
			} else if (evidenceType.equalsIgnoreCase("audio")) {
				holder.evidenceThumbnail.setImageResource(0);
				holder.evidenceThumbnail.setImageResource(R.drawable.microphone);
				file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav");
			} else if (evidenceType.equalsIgnoreCase("video")) {
				file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4");
				holder.evidenceThumbnail.setImageResource(0);
				holder.evidenceThumbnail.setImageResource(R.drawable.video);
			} else if (evidenceType.equalsIgnoreCase("other")) {
				holder.evidenceThumbnail.setImageResource(0);
				holder.evidenceThumbnail.setImageResource(R.drawable.other);
				file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + id + "." + extension);
			}

			Integer onefileID = cursor.getInt(cursor.getColumnIndex("onefileID"));
			Log.i("", "/// onefileID: " + onefileID);
			
			// A nonzero onefileID marks a record that also exists on the server; if its local file
			// is absent the row offers a download instead of a size. Records with 0 always show
			// the size.
			if(onefileID != 0){
				if (file.exists()) {
					holder.TextEvidenceDescription.setText("Size: " + evidenceSize + " MB");
					holder.TextEvidenceTitle.setText(evidenceName);
				} else {
					holder.TextEvidenceDescription.setText("This file is stored online - tap to download");
					holder.TextEvidenceTitle.setText(evidenceName);
					holder.evidenceThumbnail.setImageResource(0);
					holder.evidenceThumbnail.setImageResource(R.drawable.forum);
				}
			} else {
				holder.TextEvidenceDescription.setText("Size: " + evidenceSize + " MB");
				holder.TextEvidenceTitle.setText(evidenceName);
			}

		} else if (type == 2) {
			// Image Grid
			GridItemHolder holder = (GridItemHolder) v.getTag();

			// The layout params are changed in place on every bind, sizing the cell to a quarter
			// of screenDimension.
			holder.image.getLayoutParams().height = screenDimension / 4;
			holder.image.getLayoutParams().width = screenDimension / 4;

			File file = new File("");

			String evidenceType = cursor.getString(cursor.getColumnIndex("type"));
			float id = cursor.getInt(cursor.getColumnIndex("_id"));
			Integer intID = cursor.getInt(cursor.getColumnIndex("_id"));
			
			String extension = cursor.getString(cursor.getColumnIndex("extension"));

			holder.imageID.setText(intID + "");

			if (evidenceType.equalsIgnoreCase("photo")) {

				// Same naming as the list form, e.g. id 12 gives a name ending in Photo_12.0.png.
				file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".png");
				// A missing file or any exception while decoding or scaling falls back to the generic photo icon.
				try {
					Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(
				     BitmapFactory.decodeFile(file.getAbsolutePath()), screenDimension / 4, screenDimension / 4);
					if (ThumbImage != null) {
						holder.image.setImageBitmap(ThumbImage);
					} else {
						holder.image.setImageResource(R.drawable.photo);
					}
				} catch (Exception e) {
					holder.image.setImageResource(0);
					holder.image.setImageResource(R.drawable.photo);
				}
				
				// Photos, audio and other types hide the play button; only a video with a
				// thumbnail shows it.
				holder.playButton.setVisibility(View.GONE);

			} else if (evidenceType.equalsIgnoreCase("audio")) {
				holder.image.setImageResource(0);
				holder.image.setImageResource(R.drawable.microphone);
				file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav");
				
				holder.playButton.setVisibility(View.GONE);

			} else if (evidenceType.equalsIgnoreCase("video")) {

				try {
					
					file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4");
					
					Bitmap ThumbImage = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
					// The play button is shown only when a thumbnail is made. On an exception it keeps
					// whatever visibility the recycled view had.
					if (ThumbImage != null) {
						holder.image.setImageBitmap(ThumbImage);
						holder.playButton.setVisibility(View.VISIBLE);
					} else {
						holder.image.setImageResource(R.drawable.video);
						holder.playButton.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					holder.image.setImageResource(0);
					holder.image.setImageResource(R.drawable.video);
				}

			} else if (evidenceType.equalsIgnoreCase("other")) {

				holder.image.setImageResource(0);
				holder.image.setImageResource(R.drawable.other);
				file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + id + "." + extension);
				holder.playButton.setVisibility(View.GONE);

			}
		}

	}

	/**
	 * Views of a grid cell, kept as the tag of views inflated with type 2.
	 */
	private static class GridItemHolder {

		ImageView image;
		ImageView playButton;
		TextView imageID;
	}

	/**
	 * Views of a list row, kept as the tag of views inflated with type 1.
	 */
	private static class ItemHolder {

		TextView TextEvidenceTitle;
		TextView TextEvidenceDescription;
		TextView TextEvidenceID;
		ImageView evidenceThumbnail;
	}
}
