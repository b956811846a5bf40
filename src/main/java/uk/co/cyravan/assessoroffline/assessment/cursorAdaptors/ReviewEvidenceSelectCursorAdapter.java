/*
 * Binds evidence rows for a review list the same way as the plan evidence list. The type column
 * picks an icon and a local path under the AppStorage storage directory. The row turns yellow with
 * a bold title when Review.checkIfEvidenceRecordExsists accepts a ReviewEvidenceRecord holding the
 * row id. The description gives the cursor's size with a Size: prefix when the file exists, or
 * says the file is online otherwise.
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
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.ReviewEvidenceRecord;
import uk.co.cyravan.assessoroffline.review.Review;

public class ReviewEvidenceSelectCursorAdapter extends SimpleCursorAdapter {

    public String app_dir = "";
    Context app_context;
    private AppStorage localStorage;
    private Review review;


    public ReviewEvidenceSelectCursorAdapter(Context context, int layout, Cursor c,
                                             String[] from, int[] to, String app_dir,
                                             Context app_context, Review review) {
        super(context, layout, c, from, to);
        this.app_dir = app_dir;
        this.app_context = app_context;
        // Throws ClassCastException at construction unless app_context is an AppStorage.
        this.localStorage = (AppStorage) app_context;
        this.review = review;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // updateRow must follow super.bindView so its text and colours are the last ones written
        // to the row.
        updateRow(view, cursor, context);
    }

    @SuppressLint("UseValueOf")
    private void updateRow(View view, final Cursor cursor,Context context) {
        TextView TextEvidenceTitle = (TextView) view.findViewById(R.id.evidence_room_item_row_title);
        TextView TextEvidenceDescription = (TextView) view.findViewById(R.id.evidence_room_item_row_description);
        TextView TextEvidenceID = (TextView) view.findViewById(R.id.evidence_room_item_row_id);

        // Positions 0, 1 and 2 must hold id, name and type; a null type fails the equalsIgnoreCase
        // checks below.
        String evidenceName = cursor.getString(1);
        String evidenceType = cursor.getString(2);
        // The float id gives names such as OneFile_Video_7.0.mp4 for id 7; the ID view uses the
        // int copy and shows 7.
        float id = cursor.getInt(0);
        final int id_int = cursor.getInt(0);
        TextEvidenceID.setText("" + id_int);
        String extension = cursor.getString(cursor.getColumnIndex("extension"));

        ImageView evidenceThumbnail = (ImageView) view.findViewById(R.id.evidence_room_item_row_image);

        // default location, replaced below for the known evidence types
        File file = new File(app_dir, id + ".png");

        // Type names match case-insensitively and are joined to storageDirectory without adding a
        // separator. For audio the .wav name wins when present, else .3gp is used; other takes its
        // extension from the cursor; unmatched types stay on the app_dir default.
        if (evidenceType.equalsIgnoreCase("photo")) {
            file = new File((localStorage.storageDirectory) + "OneFile_Photo_" + id + ".png");
        }else if (evidenceType.equalsIgnoreCase("audio")) {
            evidenceThumbnail.setImageResource(0);
            evidenceThumbnail.setImageResource(R.drawable.microphone);
            file = new File((localStorage.storageDirectory) + "OneFile_Audio_" + id + ".wav");
            if (!file.exists()) {
                file = new File((localStorage.storageDirectory) + "OneFile_Audio_" + id + ".3gp");
            }
        }else if (evidenceType.equalsIgnoreCase("video")) {
            evidenceThumbnail.setImageResource(0);
            evidenceThumbnail.setImageResource(R.drawable.video);
            file = new File((localStorage.storageDirectory) + "OneFile_Video_" + id + ".mp4");
        } else if (evidenceType.equalsIgnoreCase("other")) {
            evidenceThumbnail.setImageResource(0);
            evidenceThumbnail.setImageResource(R.drawable.other);
            file = new File((localStorage.storageDirectory) + "OneFile_Evidence_" + id + "." + extension);
        }

        // With Locale.US the decimal point is '.', which new Double parses; #.## rounds to two
        // places, so 0.5 shows as Size: 0.5 MB and 3.456 as Size: 3.46 MB.
        DecimalFormat df2 = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        float fsize = NomadUtility.bytesToMeg(cursor.getInt(cursor.getColumnIndex("size_bytes")));
        double dd2dec = new Double(df2.format(fsize));

        if (evidenceType.equalsIgnoreCase("photo")) {
            evidenceThumbnail.setImageResource(0);
            evidenceThumbnail.setImageResource(R.drawable.photo);
        }

        ReviewEvidenceRecord er = new ReviewEvidenceRecord();
        er.evidenceID = id_int;
        // Typeface and colour are set on both paths so a recycled row loses an earlier highlight.
        if (review.checkIfEvidenceRecordExsists(er)) {
            TextEvidenceTitle.setTypeface(null,Typeface.BOLD);
            view.setBackgroundColor(context.getResources().getColor(R.color.yellow));
        }else{
            TextEvidenceTitle.setTypeface(null,Typeface.NORMAL);
            view.setBackgroundColor(context.getResources().getColor(R.color.White));
        }

        // The shown size is the size_bytes column, whatever the file's real length.
        if (file.exists()) {
            TextEvidenceDescription.setText("Size: "+dd2dec + " MB");

        } else {
            TextEvidenceDescription.setText("File is stored online");

        }
        TextEvidenceTitle.setText(evidenceName);
    }
}
