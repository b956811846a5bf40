/*
 * Shows a dialog with no title bar for editing an assessment task's description, reusing the
 * feedback layout with a fixed title. Each onResume wires up the editor: it disables the editor in
 * lock mode, asks for the soft keyboard and fills the editor once from the task. It then sets Save
 * to write non-empty text into both the task and AddTaskFragment's static description label.
 * setTask and setLockMode must be called before the dialog resumes, since both values are read
 * there.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class PlanTaskDescFragment extends DialogFragment {

	private View view;
	private EditText feedbacktext;
	private AssessmentTask task;
	/**
	 * Unboxed in onResume, so it must be set through setLockMode before then.
	 */
	private Boolean lockMode;
	/**
	 * Loads the description only on the first resume of this fragment instance, so edits survive a
	 * pause.
	 */
	private boolean descriptionLoaded;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = inflater.inflate(R.layout.review_notes, container, false);
		TextView title = (TextView)view.findViewById(R.id.new_assessment_step3_title);
		title.setText("Description");
		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		attachEvidenceNotes();
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	private void attachEvidenceNotes() {
		Button save = (Button) view.findViewById(R.id.saveButton);

		feedbacktext = (EditText) view
				.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
		
		if(lockMode){
			feedbacktext.setEnabled(false);
		}
		
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(feedbacktext, InputMethodManager.SHOW_IMPLICIT);
		feedbacktext.setHint("Enter description below");

		if (!descriptionLoaded) {
			// When the label's text equals the placeholder "None", the editor starts empty instead
			// of showing the placeholder.
			if (AddTaskFragment.descriptionOfTaskText.getText().equals("None")) {
				feedbacktext.setText("");
			} else {
				feedbacktext.setText(task.getTaskDescription());
			}
			descriptionLoaded = true;
		}
		
		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// Empty text is ignored, leaving the description as it was. The comparison runs
				// before setDescription so that textChanged records a real change; after the write
				// the two would always match.
				if (feedbacktext.getText().toString().length() > 0) {
					if(!feedbacktext.getText().toString().equals(task.getTaskDescription())){
						AddTaskFragment.textChanged = true;
					}					
					AddTaskFragment.descriptionOfTaskText.setText(feedbacktext
							.getText().toString());
					task.setDescription(feedbacktext
							.getText().toString());
				}
				dismiss();
			}
		});
	}

	/**
	 * Only Save writes back, so cancelling leaves the task and the label unchanged.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
	}

	public void setTask(AssessmentTask task) {
		this.task = task;
		
	}

	public void setLockMode(Boolean isClaimed) {
		lockMode = isClaimed;
	}

}
