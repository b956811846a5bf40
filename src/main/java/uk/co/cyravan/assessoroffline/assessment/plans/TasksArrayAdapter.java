/*
 * Turns a list of AssessmentTask objects into list rows. When getView is given no view to reuse,
 * it builds a new RelativeLayout and inflates the layout resource passed to the constructor into
 * it. It then fills three text views with the task's method description, its count of selected
 * units/outcomes and its Description field. Rows are reused whenever the list passes one back.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import uk.co.cyravan.assessoroffline.R;

public class TasksArrayAdapter extends ArrayAdapter<AssessmentTask> {
    /**
     * The same id is handed to the superclass as its text view id, and getView inflates it for
     * each new row.
     */
    private Integer resource;

    public TasksArrayAdapter(Context context, int textViewResourceId,
                             List<AssessmentTask> objects) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AssessmentTask currentTask = getItem(position);

        RelativeLayout taskView;

        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        // A reused row must be a RelativeLayout, as built in this branch, or the cast in the else
        // branch throws ClassCastException.
        if (convertView == null) {
            taskView = new RelativeLayout(getContext());
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);

            // Passing true attaches the inflated layout to taskView, so the findViewById lookups
            // below search inside it.
            vi.inflate(resource, taskView, true);
        } else {
            taskView = (RelativeLayout) convertView;
        }

        TextView method_row_title = (TextView) taskView.findViewById(R.id.body_assessment_row_title);
        TextView criteria_row_unit = (TextView) taskView.findViewById(R.id.assesment_primary_method);
        TextView criteria_row_description = (TextView) taskView.findViewById(R.id.body_assessment_row_description);

        method_row_title.setText(currentTask.getMethodDescription());
        // For example, a task with three selected items shows "3 Units/Outcomes".
        criteria_row_unit.setText(currentTask.getSelectedUnitsElementsSize() + " Units/Outcomes");
        criteria_row_description.setText(currentTask.Description);

        return taskView;
    }
}
