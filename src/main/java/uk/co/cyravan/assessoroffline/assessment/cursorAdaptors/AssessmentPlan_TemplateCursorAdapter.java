/*
 * Lists assessment plan templates and adds counts from the local database to each row. For every
 * bound row, updateRow reads the template's _id and title. It then runs four parameterised queries
 * through countRows against the evidence and task template tables, each filtered by the adapter's
 * server ID and that template ID. The counts fill the attachment line and decide which task
 * summary is shown. getCount reports the row count captured in the constructor rather than asking
 * the cursor.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

public class AssessmentPlan_TemplateCursorAdapter extends SimpleCursorAdapter {

    private OneFileDbAdapter dbAdapter;
    private Integer serverID;
    /**
     * Set once from the constructor's cursor and returned by getCount, so the list length stays at
     * this value even if the cursor's contents later change.
     */
    private Integer size;

    public AssessmentPlan_TemplateCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Integer serverID, OneFileDbAdapter dbAdapter) {
        super(context, layout, c, from, to);
        size = c.getCount();
        this.serverID = serverID;
        this.dbAdapter = dbAdapter;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        updateRow(view, cursor, context);
    }

    private void updateRow(View view, Cursor cursor, Context context) {
        TextView TemplateTitle = (TextView) view.findViewById(R.id.body_assessment_row_title);
        TextView TemplateTasks = (TextView) view.findViewById(R.id.body_assessment_row_description);
        TextView TemplateAttachments = (TextView) view.findViewById(R.id.assesment_primary_method);
        TextView DraftID = (TextView) view.findViewById(R.id.body_assessment_row_id);
        
        //
        // Read data from cursor and database
        //

        Integer templateID = cursor.getInt(cursor.getColumnIndex("_id"));

        String DraftTitle_Value = cursor.getString(cursor.getColumnIndex("title")); // TITLE
        
        // Bound in this order to the two placeholders of every query below, each of which tests
        // server_id first and plan_id second.
        String[] params = {Integer.toString(serverID), Integer.toString(templateID)};
        
                
        String numberOfAttachmentsQuery = "SELECT * FROM assessment_plan_evidence_templates apet "
        								+ "WHERE apet.server_id = ? AND apet.plan_id = ?";
        Integer numberOfAttachments = countRows(numberOfAttachmentsQuery, params);
        
                
        String numberOfTasksQuery = "SELECT * FROM assessment_plan_task_templates aptt "
									+ "WHERE aptt.server_id = ? AND aptt.type_id = 1 AND aptt.plan_id = ?";
        Integer numberOfTasks = countRows(numberOfTasksQuery, params);
        
                
                
        String numberOfFuturePlannedTasksQuery = "SELECT * FROM assessment_plan_task_templates aptt "
									+ "WHERE aptt.server_id = ? AND aptt.type_id = 2 AND aptt.plan_id = ?";
        Integer numberOfFuturePlannedTasks = countRows(numberOfFuturePlannedTasksQuery, params);
        
                
        
        String numberOfNewasksQuery = "SELECT * FROM assessment_plan_task_templates aptt "
									+ "WHERE aptt.server_id = ? AND aptt.type_id = 4 AND aptt.plan_id = ?";
        Integer numberOfNewTasks = countRows(numberOfNewasksQuery, params);

        
        //
        // SET DATA FOR ROW IN UI
        //
        
        TemplateTitle.setText(DraftTitle_Value);
        
        TemplateAttachments.setText("Attachments: " + numberOfAttachments);
        
        // Rows of type 4 replace the summary: two of them give Tasks: 2. With none, 3 rows of type
        // 1 and 1 of type 2 give Tasks: 3 Future Planned Tasks: 1.
        if (numberOfNewTasks > 0){
             TemplateTasks.setText("Tasks: " + numberOfNewTasks );
        }else{
        	TemplateTasks.setText("Tasks: " + numberOfTasks + " Future Planned Tasks: " + numberOfFuturePlannedTasks);
        }
       
        DraftID.setText(DraftTitle_Value);
    }

	/**
	 * Runs the query and returns how many rows it yields. The finally block closes the cursor even
	 * if counting throws, which matters because this runs four times for every bound row.
	 */
	private int countRows(String query, String[] params) {
		Cursor result = dbAdapter.getDB().rawQuery(query, params);
		try {
			return result.getCount();
		} finally {
			result.close();
		}
	}

	@Override
	public int getCount() {
		return size;
	}

}
