/*
 * Dialog that asks for a reason before a learner's plan or form is rejected. newInstance packs the
 * learner's first and last name and any earlier reason into the arguments. onCreate reads them
 * back and takes the host activity as the RejectionInterface callback. onCreateView then builds
 * the view, pre-fills the reason and wires the buttons. Reject passes the typed text to the
 * callback's updateFeedback and closes the dialog, while cancel only closes it.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class AssessmentPlanRejectFragment extends DialogFragment{

	private EditText rejectReason;
	private View view;
	private TextView title;
	private Button rejectButton;
	private Button cancelButton;
	private String reason;
	private String name;
	/**
	 * The host activity, cast at creation; it also decides whether the title says Plan or Form.
	 */
	private RejectionInterface callback;
	
	// Enables the reject button only while a reason has been entered
	private class RejectReasonWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			// Reads the field itself rather than s; for example "a" gives length 1 and enables the
			// button, while clearing it gives 0 and greys it out.
			int textLength = rejectReason.getText().length();
			if ( textLength > 0 ){
				rejectButton.setBackgroundResource(R.drawable.positive_button_bg);
				rejectButton.setTextColor(getResources().getColor(R.color.White));
				rejectButton.setEnabled(true);
			}else{
				rejectButton.setBackgroundResource(R.drawable.greyed_out_button);
				rejectButton.setTextColor(Color.parseColor("#626466"));
				rejectButton.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {}
	}

	/**
	 * A Bundle sized for the three strings read back in onCreate.
	 */
	public static final AssessmentPlanRejectFragment newInstance(String firstName, String lastName, String reason) 
    { 
		AssessmentPlanRejectFragment f = new AssessmentPlanRejectFragment();
		Bundle bdl = new Bundle(3); 
        bdl.putString("firstName", firstName); 
        bdl.putString("lastName", lastName); 
        bdl.putString("reason", reason);
        f.setArguments(bdl); 
        return f; 
    } 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both name arguments must be present, since toString is called on each.
		name = getArguments().getString("firstName").toString() + " " + getArguments().getString("lastName").toString();
		
		
		reason = getArguments().getString("reason");
		
		// The host activity must implement RejectionInterface, or the cast throws; dismiss covers
		// only the case of no activity.
		callback = (RejectionInterface) getActivity();
		if( callback == null )
			dismiss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		view = inflater.inflate(R.layout.assessment_plan_reject_fragment, container);
		
		this.rejectReason = (EditText) view.findViewById(R.id.reject_reason);
		this.rejectButton = (Button) view.findViewById(R.id.rejectButton);
		this.cancelButton = (Button) view.findViewById(R.id.cancelButton);
		this.title = (TextView) view.findViewById(R.id.Title);
		// An AssessmentPlanEditorActivity host gets the plan wording, and any other host gets the
		// form wording.
		if( callback instanceof AssessmentPlanEditorActivity ) title.setText(name + ": Reject Plan?");
		else title.setText(name + ": Reject Form?");
		
		RejectReasonWatcher rejectReasonWatcher = new RejectReasonWatcher();
		// The watcher is added before the reason is pre-filled, so a non-empty stored reason runs
		// afterTextChanged and enables the reject button at once.
		this.rejectReason.addTextChangedListener(rejectReasonWatcher);
		
		if( reason != null && reason.equals("") == false )
			this.rejectReason.setText(reason);
		
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		this.rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the raw text, untrimmed, to the host before closing.
				callback.updateFeedback(rejectReason.getText().toString());
				dismiss();
			}
		});
	
		return view;
	}

}
