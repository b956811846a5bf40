/*
 * Binds evidence rows from a cursor to list items showing the title, size in megabytes, a type
 * icon and a selection tick, and tracks which rows the user has selected. newView builds an
 * ItemHolder for each row view and creates the EvidenceDAO that getEvidenceTotalSize queries, so
 * bindView depends on newView having run at least once. bindView works out the expected local file
 * from the row's type and _id. Rows that have a onefileID but no local file are shown as online
 * only and cannot be selected. A tap on any other row toggles its _id in SelectedItems, notifies
 * the editEvidenceCallback and refreshes the EvidenceActivity options menu.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;

public class EditEvidenceCursorAdapter extends SimpleCursorAdapter {

    /**
     * Selected row ids as strings. bindView reads this list to set the tick, so the selection is
     * kept when row views are recycled.
     */
    private List<String> SelectedItems = new ArrayList<String>();

    Context app_context;

    private LayoutInflater layoutInflater;
    private int layout;
    private AppStorage localStorage;
    private editEvidenceCallback callback;
    private EvidenceDAO evidenceDAO;
    /**
     * Holds the size read by the last getEvidenceTotalSize call, or 0 if its query returned no
     * row.
     */
    public long fileSize;

    public EditEvidenceCursorAdapter (Context context, int layout, Cursor c, String[] from, int[] to, String app_folder, editEvidenceCallback callback) {
        super(context, layout, c, from, to);
        this.layout = layout;
        layoutInflater = LayoutInflater.from(context);
        // The application object must be an AppStorage, because its storageDirectory is the base
        // of every local file path built in bindView.
        localStorage = (AppStorage)(context.getApplicationContext());
        this.callback = callback;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(layout, parent, false);

        TextView TextEvidenceTitle = (TextView) view.findViewById(R.id.evidence_room_item_row_title);
        TextView TextEvidenceDescription = (TextView) view.findViewById(R.id.evidence_room_item_row_description);
        TextView TextEvidenceID = (TextView) view.findViewById(R.id.evidence_room_item_row_id);
        ImageView evidenceThumbnail = (ImageView) view.findViewById(R.id.evidence_room_item_row_image);

        ImageView evidenceTick = (ImageView) view.findViewById(R.id.evidenceTick);
        ImageView tickBox = (ImageView) view.findViewById(R.id.tickBox);

        ItemHolder holder = new ItemHolder();
        holder.TextEvidenceTitle = TextEvidenceTitle;
        holder.TextEvidenceDescription = TextEvidenceDescription;
        holder.TextEvidenceID = TextEvidenceID;
        holder.evidenceThumbnail = evidenceThumbnail;
        holder.evidenceTick = evidenceTick;
        holder.tickBox = tickBox;
        view.setTag(holder);

        // A new DAO is made for every inflated row and replaces the previous one, so the last one
        // created is the one getEvidenceTotalSize uses.
        evidenceDAO = new EvidenceDAO(context);

        return view;
    }

    /**
     * Converts bytes to megabytes by dividing by 1024 twice, so 5,242,880 bytes gives 5.0, which
     * bindView shows as "5.00".
     */
    public float getEvidenceTotalSize(int id) {
        // The size lookup is scoped to the serverID of the current user session, so a static user
        // session must be present.
        Cursor sizeOfEvidence = evidenceDAO.getEvidenceSize(id, LearnerDashboard.userManager.GetUserSession().serverID);

        if (sizeOfEvidence.getCount() > 0) {
            sizeOfEvidence.moveToFirst();
            fileSize = sizeOfEvidence.getLong(sizeOfEvidence.getColumnIndex("size_bytes"));
        } else {
            fileSize = 0;
        }
        sizeOfEvidence.close();

        // size in megabytes
        float fileSizeToString;
        fileSizeToString = (float) fileSize / 1024 / 1024;

        return fileSizeToString;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ItemHolder holder = (ItemHolder) view.getTag();
        // The context must be an EvidenceActivity, because the click handler sets its EvidenceID
        // and refreshes its optionsMenu.
        final EvidenceActivity activity = (EvidenceActivity) context;

        String evidenceName = cursor.getString(cursor.getColumnIndex("fileTitle"));
        String evidenceType = cursor.getString(cursor.getColumnIndex("type"));
        String extension = cursor.getString(cursor.getColumnIndex("extension"));
        // Because id is a float, the file names built below read like "OneFile_Photo_7.0.png" for
        // row 7, and files on disk must be named the same way.
        final float id = cursor.getInt(cursor.getColumnIndex("_id"));
        final int id_int = cursor.getInt(cursor.getColumnIndex("_id"));

        holder.TextEvidenceID.setText("" + id_int);

        // Line breaks in the title become spaces so the title stays on a single line in the list.
        evidenceName = evidenceName.replaceAll("\\r\\n|\\r|\\n", " ");

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
        String evidenceSize = String.format(Locale.ENGLISH, "%.2f", getEvidenceTotalSize(id_int));

        // A type that matches none of the four cases keeps this empty path. An empty path never
        // exists, so such a row with a onefileID is shown as online only.
        File file = new File("");

        if(evidenceType.equalsIgnoreCase("photo")) {
            holder.evidenceThumbnail.setImageResource(0);
            holder.evidenceThumbnail.setImageResource(R.drawable.photo);
            file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".png");
        } else if(evidenceType.equalsIgnoreCase("audio")) {
            holder.evidenceThumbnail.setImageResource(0);
            holder.evidenceThumbnail.setImageResource(R.drawable.microphone);
            file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav");
        } else if(evidenceType.equalsIgnoreCase("video")) {
            holder.evidenceThumbnail.setImageResource(0);
            holder.evidenceThumbnail.setImageResource(R.drawable.video);
            file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4");
        } else if(evidenceType.equalsIgnoreCase("other")) {
            holder.evidenceThumbnail.setImageResource(0);
            holder.evidenceThumbnail.setImageResource(R.drawable.other);
            file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + id + "." + extension);
        }

        Integer onefileID = cursor.getInt(cursor.getColumnIndex("onefileID"));

        // A row whose onefileID is 0 always shows its size, whether or not a local file exists.
        if (onefileID != 0) {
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

        if (SelectedItems.contains(Integer.toString(id_int))) {
            holder.evidenceTick.setVisibility(View.VISIBLE);
        } else {
            holder.evidenceTick.setVisibility(View.GONE);
        }

        // The online-only state is detected from the displayed text, so this string must match the
        // one set above exactly.
        if (holder.TextEvidenceDescription.getText().equals("This file is stored online - tap to download")) {
            holder.evidenceTick.setVisibility(View.GONE);
            holder.tickBox.setVisibility(View.GONE);
        } else {
            holder.tickBox.setVisibility(View.VISIBLE);
        }

        view.setClickable(true);

        // The listener is set again on every bind so that it captures the holder and id_int of the
        // row now shown in this recycled view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared EvidenceID is set on every tap, online-only rows included, before the
                // selection check.
                EvidenceActivity.EvidenceID = Integer.parseInt(holder.TextEvidenceID.getText().toString());

                if (SelectedItems.contains(Integer.toString(id_int))) {
                    if (!holder.TextEvidenceDescription.getText().equals("This file is stored online - tap to download")) {
                        holder.evidenceTick.setVisibility(View.GONE);
                        holder.tickBox.setVisibility(View.VISIBLE);

                        SelectedItems.remove(Integer.toString(id_int));

                        // evidenceSelected gets the same id string whether the row has just been
                        // selected or deselected.
                        callback.evidenceSelected(Integer.toString(id_int));

                        activity.onPrepareOptionsMenu(activity.optionsMenu);
                    }
                } else {
                    if (!holder.TextEvidenceDescription.getText().equals("This file is stored online - tap to download")) {
                        holder.evidenceTick.setVisibility(View.VISIBLE);
                        holder.tickBox.setVisibility(View.GONE);

                        SelectedItems.add(Integer.toString(id_int));

                        callback.evidenceSelected(Integer.toString(id_int));

                        activity.onPrepareOptionsMenu(activity.optionsMenu);
                    }
                }

            }
        });

    }

    /**
     * Caches the row's child views on the row view's tag so bindView does not look them up again
     * on every bind.
     */
    private static class ItemHolder {
        TextView TextEvidenceTitle;
        TextView TextEvidenceDescription;
        TextView TextEvidenceID;

        ImageView evidenceThumbnail;
        ImageView evidenceTick;
        ImageView tickBox;
    }
}
