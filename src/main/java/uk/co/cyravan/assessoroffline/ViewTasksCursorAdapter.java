/*
 * Binds task cursor rows into list rows, showing the details text in bold with set and due dates.
 * It also copies the task, category, object and learner ids into row TextViews, where ViewTasks
 * reads them on a tap. newView inflates each row once and caches its views in an ItemHolder stored
 * as the view tag. bindView reuses that holder, so it relies on every row view coming from
 * newView.
 */
package uk.co.cyravan.assessoroffline;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ViewTasksCursorAdapter extends SimpleCursorAdapter {
	private int layout;
	private LayoutInflater layoutInflater;
	
	private static class ItemHolder {
        TextView date_set;
        TextView date_due;
        TextView task;
        TextView task_ID;
        TextView task_categoryID;
        TextView task_objectID;
        TextView task_learnerID;
    }
	  		
	public ViewTasksCursorAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to) {
        super(context, layout, c, from, to);
        this.layout = layout;
        this.layoutInflater = LayoutInflater.from(context);
    }
	
	/**
	 * Does not call the superclass, so the columns details, dateSet, dateDue, taskID, categoryID,
	 * objectID and learnerID are all bound here, whatever from and to say.
	 */
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
        ItemHolder holder = (ItemHolder)view.getTag();

        String task = cursor.getString(cursor.getColumnIndex("details"));
        String dateSet = cursor.getString(cursor.getColumnIndex("dateSet"));
        String dateDue = cursor.getString(cursor.getColumnIndex("dateDue"));
        String taskID = cursor.getString(cursor.getColumnIndex("taskID"));
        String categoryID = cursor.getString(cursor.getColumnIndex("categoryID"));
        String objectID = cursor.getString(cursor.getColumnIndex("objectID"));
        String learnerID = cursor.getString(cursor.getColumnIndex("learnerID"));

        holder.task.setText(task);
        holder.task.setTypeface(null, Typeface.BOLD);
        holder.date_set.setText(dateSet);
        holder.date_due.setText(dateDue);
        holder.task_ID.setText(taskID);
        holder.task_categoryID.setText(categoryID);
        holder.task_objectID.setText(objectID);
        holder.task_learnerID.setText(learnerID);
    }
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates with attachToRoot false so the list view can add the row itself while the
        // parent's layout parameters still apply.
        View view = layoutInflater.inflate(layout, parent, false);

        TextView task = (TextView) view.findViewById(R.id.task);
        TextView date_set = (TextView) view.findViewById(R.id.date_set);
        TextView date_due = (TextView) view.findViewById(R.id.date_due);
        TextView task_ID = (TextView) view.findViewById(R.id.task_ID);
        TextView task_categoryID = (TextView) view.findViewById(R.id.task_categoryID);
        TextView task_objectID = (TextView) view.findViewById(R.id.task_objectID);
        TextView task_learnerID = (TextView) view.findViewById(R.id.task_learnerID);
        
        ItemHolder holder = new ItemHolder();
        holder.task = task;
        holder.date_set = date_set;
        holder.date_due = date_due;
        holder.task_ID = task_ID;
        holder.task_categoryID = task_categoryID;
        holder.task_objectID = task_objectID;
        holder.task_learnerID = task_learnerID;
        
        // The tag holds the cached views, so bindView can skip findViewById on each recycled row.
        view.setTag(holder);

        return view;
	}
}
