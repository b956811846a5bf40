/*
 * Binds task rows for a selection list. Each row shows the primary assessment method's name, the
 * count of selected criteria and the task description. The method name is looked up through
 * OneFileDbAdapter with the server id given at construction. Every bind also appends the row's _id
 * and assessment_template_id to two static lists shared by all instances, and each new adapter
 * replaces these with empty lists.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

public class selectTaskCursorAdapter extends SimpleCursorAdapter {

    private Integer size;
    private OneFileDbAdapter dbHelper;
    /**
     * Entries are in bind order, and a row bound again is appended again.
     */
    public static ArrayList<Integer> id, templateID;
    private Integer serverID;

    public selectTaskCursorAdapter(Context context, int layout, Cursor c,
                                   String[] from, int[] to, OneFileDbAdapter dbHelper, Integer serverID) {
        super(context, layout, c, from, to);
        this.dbHelper = dbHelper;
        // The count is read once here, so c must be non-null.
        this.size = c.getCount();
        id = new ArrayList<>();
        templateID = new ArrayList<>();
        this.serverID = serverID;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        updateRow(view, cursor, context);
    }


    private void updateRow(View view, Cursor cursor, Context context) {
        TextView TV_TaskTitle = (TextView) view.findViewById(R.id.body_assessment_task_title);
        TextView TV_TaskID = (TextView) view.findViewById(R.id.body_assessment_task_description2);
        TextView TV_TaskDescription = (TextView) view.findViewById(R.id.body_assessment_task_description);
        id.add(cursor.getInt(cursor.getColumnIndex("_id")));
        templateID.add(cursor.getInt(cursor.getColumnIndex("assessment_template_id")));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String primaryAssessmentMethodID = cursor.getString(cursor.getColumnIndex("primary_assessment_method"));
        // Criteria ids are space separated: "12 13 14" counts 3. An empty value splits to
        // one empty element and counts 0.
        String[] criteriaSelected = cursor.getString(cursor.getColumnIndex("selected_units_elements")).split(" ");

        // The method name is fetched from the database on every bind.
        TV_TaskTitle.setText(dbHelper.getMethodFromID(primaryAssessmentMethodID,serverID));
        // A null selected_units_elements value makes the split above throw, so the column must
        // hold at least an empty string.
        TV_TaskID.setText((criteriaSelected.length == 1 && criteriaSelected[0].isEmpty() ? 0 : criteriaSelected.length)+" criteria selected");
        TV_TaskDescription.setText(description);
    }

    /**
     * Returns the row count taken at construction rather than asking the cursor.
     */
    @Override
    public int getCount() {
        return size;
    }
}
