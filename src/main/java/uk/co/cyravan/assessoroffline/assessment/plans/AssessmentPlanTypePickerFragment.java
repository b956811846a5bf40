/*
 * Dialog offering two ways to start a new assessment plan: a blank plan or one from a template.
 * onCreateView only inflates the layout. onStart then finds the views, gets the user manager from
 * the application object and creates the DAO. These steps must come before
 * setUpAssessmentTemplatesButton, which uses all of them. The template button hands off to the
 * host AssessmentPlansActivity, and the blank button opens AssessmentPlanEditorActivity; both then
 * dismiss the dialog.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class AssessmentPlanTypePickerFragment extends DialogFragment {

	private View v;
	private OneFileDbAdapter dbHelper;
    private CustomTerminology terminology = CustomTerminology.getInstance();
	private AppStorage localStorage;
	private UserManager userManager;
	private AssessmentDAO assessmentDAO;
	private Button blankAssessmentButton;
	private Button assessmentFromTemplateButton;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without attaching to the container; the dialog supplies its own window.
        v = inflater.inflate(R.layout.assessment_plan_type_picker_view, container, false);
        return v;
     }
	
	// Greys out the template button when the user has no plan templates available
	private void setUpAssessmentTemplatesButton() {
		// The query is keyed by the current user's oneFileID and serverID and the current
		// learner's oneFileID, so both sessions must exist.
		Cursor AssessmentPlanTemplates = assessmentDAO.selectAssessmentPlanTemplates
				(
					userManager.GetUserSession().oneFileID,
					userManager.GetUserSession().serverID,
					userManager.GetLearnerSession().oneFileID
				);
		// With no templates the button stays on screen but greyed and disabled; no click listener
		// is set.
		if( AssessmentPlanTemplates.getCount() == 0 ) {
			assessmentFromTemplateButton.setBackgroundResource(R.drawable.greyed_out_button);
			assessmentFromTemplateButton.setTextColor(Color.parseColor("#626466"));
			assessmentFromTemplateButton.setEnabled(false);
		}
		else {
			
			assessmentFromTemplateButton.setVisibility(View.VISIBLE);
			assessmentFromTemplateButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// The host must be AssessmentPlansActivity for this cast to succeed.
						AssessmentPlansActivity callBack = (AssessmentPlansActivity) getActivity();			
						callBack.StartNewAssessmentPlanFromTemplate( assessmentFromTemplateButton );
						dismiss();
					}
				}
			);		
		}
		
		// Closed on both paths, because only the row count is needed.
		AssessmentPlanTemplates.close();
	}
	
	@Override
	public void onStart() {

		super.onStart();
		
		if (this.dbHelper == null)
			this.dbHelper = OneFileDbAdapter.getInstance(getActivity());

		TextView title = (TextView) v.findViewById(R.id.Title);
		// The title and the blank button both use the user's custom term for an assessment plan,
		// for example "New " followed by that term.
		title.setText("New " + terminology.getAssessmentPlan());
		
		this.assessmentDAO = new AssessmentDAO(getActivity().getApplicationContext());
			
		this.localStorage = (AppStorage) getActivity().getApplicationContext();
		this.userManager = this.localStorage.userManager;		

		this.blankAssessmentButton = (Button) v.findViewById(R.id.blankAssessmentButton);
		this.assessmentFromTemplateButton = (Button) v.findViewById(R.id.assessmentFromTemplateButton);
		
		blankAssessmentButton.setText("New " + terminology.getAssessmentPlan());
		setUpAssessmentTemplatesButton();
		
		this.blankAssessmentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				
				// Starts the editor with no extras, which is what makes the plan blank here.
				Intent intent = new Intent(getActivity(), AssessmentPlanEditorActivity.class);
				startActivity(intent);
				dismiss();
			}
		});
    }
}
