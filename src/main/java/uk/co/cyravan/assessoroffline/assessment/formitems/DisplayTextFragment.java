package uk.co.cyravan.assessoroffline.assessment.formitems;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

/**
 * Dialog for viewing or editing a field's text at full size. getData must be called before it is
 * shown; without it the dialog closes as soon as it is created.
 */
public class DisplayTextFragment extends DialogFragment {

	private View view;
	private EditText displayTextBox;
	private String textData;
	private Boolean formEnabled;
	private String titleText;
	private SaveTextInterface callback;

	public DisplayTextFragment() {
		// Required empty public constructor
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// A dialog rebuilt by the system has no data, because getData only sets fields, so it
		// closes instead of running without them.
		if (callback == null) {
			super.dismiss();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touching outside cannot close the dialog, so it can only close through dismiss().
		getDialog().setCanceledOnTouchOutside(false);
		view = inflater.inflate(R.layout.review_notes, container, false);
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) { // current orientation differs from previous one
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Wired here rather than in onCreateView, so textData is reloaded into the box each time
		// the fragment resumes.
		setUpUI();
	}
	
	private void setUpUI() {
		Dialog dialog = getDialog();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();
			}
		});
		displayTextBox = (EditText) view.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
		displayTextBox.setText(textData);
		displayTextBox.setHint("Enter Information Here");
		Button saveButton = (Button) view.findViewById(R.id.saveButton);
		TextView title = (TextView) view.findViewById(R.id.new_assessment_step3_title);
		title.setText(titleText);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		if (!formEnabled) {
			displayTextBox.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setBackgroundResource(R.drawable.locked);
		}
	}
		
	/**
	 * Every way of closing a dialog that has its data goes through here, both the save button and
	 * cancel via the listener, so the text always reaches the callback. This happens even when the
	 * form is disabled.
	 */
	@Override
	public void dismiss() {
		callback.saveText(displayTextBox.getText().toString());
		super.dismiss();
	}
	

	@Override
	public void onDetach() {
		super.onDetach();

	}


	/**
	 * Must be called before show(), or the dialog closes at once. A null formEnabled throws when
	 * unboxed in setUpUI.
	 */
	public void getData(String textData, Boolean formEnabled, String titleText, SaveTextInterface callback) {
		this.textData = textData;
		this.formEnabled = formEnabled;
		this.titleText = titleText;
		this.callback = callback;
	}
}
