/*
 * Binds each review row of a list. status_id picks the status label, the colour of the handle
 * strip and which of the progress, status and signings views are shown. The start and scheduled
 * dates are reformatted for display, and the sync column controls an upload-ready badge.
 * Visibilities are reset to defaults before the status branches so recycled rows start from a
 * known state. getCount reports the row count captured when the adapter was built.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class ReviewSelectCursorAdapter extends SimpleCursorAdapter {

    /**
     * Row count taken from the cursor in the constructor; getCount returns this instead of asking
     * the cursor.
     */
    private Integer size;
    private ColorFilter filter;
    /**
     * Label text for the current row; inside updateRow the local TextView also named status hides
     * this field, so the field is reached only as this.status.
     */
    private String status;
    private UserManager userManager;
    private String displyActualDate,displayScheduledDate;


    public ReviewSelectCursorAdapter(Context context, int layout, Cursor c,
                                     String[] from, int[] to, UserManager userManager) {
        super(context, layout, c, from, to);
        // c must be non-null here, since its count is read at construction.
        this.size = c.getCount();
        this.userManager = userManager;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        updateRow(view, cursor, context);
    }

    private void updateRow(View view, Cursor cursor, Context context) {
        TextView dateSetTV = (TextView) view.findViewById(R.id.body_assessment_row_description);
        TextView localIDTV = (TextView) view.findViewById(R.id.body_assessment_row_id);
        TextView progressTV = (TextView) view.findViewById(R.id.progress_percentage);
        TextView status = (TextView) view.findViewById(R.id.review_status);
        LinearLayout handle = (LinearLayout) view.findViewById(R.id.handle);

        int localID = cursor.getInt(cursor.getColumnIndex("_id"));
        Drawable myIcon = context.getResources().getDrawable(R.drawable.arrow_next).mutate();
        // status 1 = scheduled, 2 = started, above 2 = signed
        Integer reviewType = cursor.getInt(cursor.getColumnIndex("status_id"));

        // Both dates are read as yyyy/MM/dd and shown as dd MMM yyyy through
        // NomadUtility.convertDateFormat.
        displyActualDate = NomadUtility.convertDateFormat(cursor.getString(cursor.getColumnIndex("dat_start_date")),"yyyy/MM/dd", "dd MMM yyyy");
        displayScheduledDate = NomadUtility.convertDateFormat(cursor.getString(cursor.getColumnIndex("dat_scheduled_date")), "yyyy/MM/dd", "dd MMM yyyy");

        // Any status other than 1 shows the actual start date followed by the scheduled date in
        // brackets; status 1 shows only the scheduled date.
        if (reviewType != 1) {
            dateSetTV.setText("Actual Review:\t" + displyActualDate + " (" + displayScheduledDate + ")");
        } else {
            dateSetTV.setText("Review - Not Started: (" + displayScheduledDate + ")");
        }


        localIDTV.setText(localID + "");
        progressTV.setText(cursor.getString(cursor.getColumnIndex("progress")) + "%");


        filter = new LightingColorFilter(R.color.nomadblue, R.color.nomadblue);

        // Defaults for a recycled row: progress and status visible, signings hidden, no tick; the
        // branches below change only what their status needs.
        progressTV.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        view.findViewById(R.id.signings_holder).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.learner_signed_reveiw_text)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (reviewType == 1) {
            this.status = "Scheduled";
            handle.setBackgroundColor(Color.parseColor("#FF0000"));
            progressTV.setVisibility(View.INVISIBLE);
        } else if (reviewType == 2) {
            this.status = "Started";
            handle.setBackgroundColor(Color.parseColor("#FFD700"));
        } else if (reviewType > 2) {
            status.setVisibility(View.GONE);
            handle.setBackgroundColor(Color.parseColor("#008B00"));
            view.findViewById(R.id.signings_holder).setVisibility(View.VISIBLE);

            if(reviewType > 3){
                TextView learnerSignedTV = (TextView) view.findViewById(R.id.learner_signed_reveiw_text);
                learnerSignedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick_small, 0);
            }
        }

        // A sync value of 1 marks the review as ready to upload and shows the badge; any other
        // value hides it.
        if (cursor.getInt(cursor.getColumnIndex("sync")) == 1) {
            TextView uploadStatus = (TextView) view.findViewById(R.id.upload_status);
            uploadStatus.setText("Upload\nReady");
            uploadStatus.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.upload_status).setVisibility(View.GONE);
        }

        status.setText(this.status);

        myIcon.setColorFilter(filter);
    }

    @Override
    public int getCount() {
        return size;
    }
}
