/*
 * Binds each row of an evidence list for an assessment plan. After the SimpleCursorAdapter mapping
 * runs, updateRow reads the id, name and type, then picks an icon and a local file path by type.
 * It highlights a row when checkIfEvidenceRecordExsists returns true for a PlanEvidenceRecord
 * carrying that row's id. The description shows the cursor's stored size when the file exists and
 * a remote-storage note when it does not. Typed paths are rooted at the storage directory of the
 * AppStorage passed as app_context.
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
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentPlan;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.PlanEvidenceRecord;

public class PlanEvidenceSelectCursorAdapter extends SimpleCursorAdapter {

    public String app_dir = "";
    Context app_context;
    private AppStorage localStorage;
    private AssessmentPlan assessmentPlan;


    public PlanEvidenceSelectCursorAdapter(Context context, int layout, Cursor c,
                                           String[] from, int[] to, String app_dir,
                                           Context app_context, AssessmentPlan assessmentPlan) {
        super(context, layout, c, from, to);
        this.app_dir = app_dir;
        this.app_context = app_context;
        // app_context must be an AppStorage; any other Context makes this cast throw
        // ClassCastException.
        this.localStorage = (AppStorage) app_context;
        this.assessmentPlan = assessmentPlan;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // Runs after the superclass binding, so the values set in updateRow override anything the
        // from/to mapping wrote to the same views.
        updateRow(view, cursor, context);
    }

    @SuppressLint("UseValueOf")
    private void updateRow(View view, final Cursor cursor,Context context) {
        TextView TextEvidenceTitle = (TextView) view.findViewById(R.id.evidence_room_item_row_title);
        TextView TextEvidenceDescription = (TextView) view.findViewById(R.id.evidence_room_item_row_description);
        TextView TextEvidenceID = (TextView) view.findViewById(R.id.evidence_room_item_row_id);

        // Columns 0 to 2 are read by position, so the query must put id, name and type first; a
        // null type makes the equalsIgnoreCase calls below throw.
        String evidenceName = cursor.getString(1);
        String evidenceType = cursor.getString(2);
        // As a float, id adds a decimal part to the file names: id 42 gives
        // OneFile_Photo_42.0.png, while the ID view shows 42 from id_int.
        float id = cursor.getInt(0);
        final int id_int = cursor.getInt(0);
        TextEvidenceID.setText("" + id_int);
        String extension = cursor.getString(cursor.getColumnIndex("extension"));

        ImageView evidenceThumbnail = (ImageView) view.findViewById(R.id.evidence_room_item_row_image);

        // default location, replaced below for the known evidence types
        File file = new File(app_dir, id + ".png");

        // Matching ignores case, and each name is appended directly to storageDirectory with no
        // separator. Audio keeps the .3gp name when no .wav exists, other uses the extension
        // column, and any unmatched type keeps the app_dir default.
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

        // Locale.US fixes '.' as the decimal point so new Double can parse the text; #.## keeps at
        // most two decimals, e.g. 1.23456 becomes 1.23 and 2.0 becomes 2, which shows as 2.0 MB.
        DecimalFormat df2 = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        float fsize = NomadUtility.bytesToMeg(cursor.getInt(cursor.getColumnIndex("size_bytes")));
        double dd2dec = new Double(df2.format(fsize));

        if (evidenceType.equalsIgnoreCase("photo")) {
            evidenceThumbnail.setImageResource(0);
            evidenceThumbnail.setImageResource(R.drawable.photo);
        }

        PlanEvidenceRecord er = new PlanEvidenceRecord();
        er.evidenceID = id_int;
        // Both branches set typeface and background because rows are recycled, so a highlighted
        // row is reset when it is rebound to evidence not in the plan.
        if (assessmentPlan.checkIfEvidenceRecordExsists(er)) {
            TextEvidenceTitle.setTypeface(null,Typeface.BOLD);
            view.setBackgroundColor(context.getResources().getColor(R.color.yellow));
        }else{
            TextEvidenceTitle.setTypeface(null,Typeface.NORMAL);
            view.setBackgroundColor(context.getResources().getColor(R.color.White));
        }

        // The size comes from size_bytes in the cursor, not from the file; existence only chooses
        // between the size and the note.
        if (file.exists()) {
            TextEvidenceDescription.setText(dd2dec + " MB");

        } else {
            TextEvidenceDescription.setText("Stored on OneFile");

        }
        TextEvidenceTitle.setText(evidenceName);
    }
}
