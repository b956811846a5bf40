/*
 * A dialog with no title bar offering three ways to start an assessment: blank, from a template or
 * from a plan. onStart runs each time the dialog is shown. It builds the data objects, labels the
 * buttons with the centre's custom terminology and queries the database for templates and future
 * plans. Any option with no rows is greyed out and disabled. Each enabled option hands off to the
 * host activity and then dismisses the dialog; for the template and plan buttons the host must be
 * an AssessmentsActivity.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class AssessmentTypePickerFragment extends DialogFragment {

	private AssessmentDAO assessmentDAO;
	private OneFileDbAdapter dbHelper;
	private AppStorage localStorage;
	private UserManager userManager;
	private Button blankAssessmentButton;
	private Button assessmentFromTemplateButton;
	private Button assessmentFromPlanButton;
	private View v;
	private CustomTerminology terminology = CustomTerminology.getInstance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflate the layout for this fragment
		v =  inflater.inflate(R.layout.assessment_type_picker_view, container, false);
		
		
		return v;
	}
	
	private void setUpAssessmentPlansButton()
	{
		// Plans are filtered by both the current learner's ID and the logged-in user's ID. Only
		// the row count is used, and the cursor is closed once it has been read.
		Cursor AssessmentPlans = assessmentDAO.getUnhiddenFuturePlannedAssessmentsForLearner(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID);
		
		if (AssessmentPlans.getCount() == 0)
		{			
			assessmentFromPlanButton.setBackgroundResource(R.drawable.greyed_out_button);
			assessmentFromPlanButton.setTextColor(Color.parseColor("#626466"));
			assessmentFromPlanButton.setEnabled(false);	
		}
		else
		{
			assessmentFromPlanButton.setEnabled(true);
			// Replaces the "New from" label set in onStart, but only when plans exist; with no
			// plans the button keeps that label and gets no click listener.
			assessmentFromPlanButton.setText("From " + terminology.getAssessmentPlan());
			assessmentFromPlanButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AssessmentsActivity callBack = (AssessmentsActivity) getActivity();
					callBack.loadAssessmentFromPlan(assessmentFromPlanButton);
					AssessmentTypePickerFragment.this.dismiss();
				}
			});
		}
		AssessmentPlans.close();
	}
	
	private void setUpAssessmentTemplatesButton()
	{
		// Uses the same count-only check as for plans: if there are no templates for this learner
		// and user, the button is disabled.
		Cursor AssessmentTemplates = assessmentDAO.selectTemplatesForLearner(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID);
		
		if (AssessmentTemplates.getCount() == 0)
		{			
			assessmentFromTemplateButton.setBackgroundResource(R.drawable.greyed_out_button);
			assessmentFromTemplateButton.setTextColor(Color.parseColor("#626466"));
			assessmentFromTemplateButton.setEnabled(false);	
		}
		else
		{
			assessmentFromTemplateButton.setEnabled(true);
			assessmentFromTemplateButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AssessmentsActivity callBack = (AssessmentsActivity) getActivity();
					callBack.StartNewAssesmentFromTemplate(assessmentFromTemplateButton);
					AssessmentTypePickerFragment.this.dismiss();
				}
			});
		}	
		AssessmentTemplates.close();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Assigned once and kept across later onStart calls, unlike the DAO and storage
		// references, which are rebuilt each time.
		if (dbHelper == null) dbHelper = OneFileDbAdapter.getInstance(getActivity());
		
		assessmentDAO = new AssessmentDAO(getActivity().getApplicationContext());
		localStorage = (AppStorage) getActivity().getApplicationContext();
		userManager = localStorage.userManager;
		
		
		TextView title = (TextView)v.findViewById(R.id.Title);
		title.setText("New "+terminology.getAssessment());
		
		
		blankAssessmentButton = (Button) v.findViewById(R.id.blankAssessmentButton);
		blankAssessmentButton.setText("New blank "+terminology.getAssessment());
		assessmentFromTemplateButton = (Button) v.findViewById(R.id.assessmentFromTemplateButton);
		
		// templates are hidden when the centre settings explicitly turn them off
		if(userManager.GetUserSession().getCenterSettings().usesAssessmentTemplates!=null&&userManager.GetUserSession().getCenterSettings().usesAssessmentTemplates==false){
			assessmentFromTemplateButton.setVisibility(View.GONE);
		}
		
		assessmentFromPlanButton = (Button) v.findViewById(R.id.assessmentFromPlanButton);
		assessmentFromPlanButton.setText("New from "+terminology.getAssessmentPlan());
		
		// Both lookups need assessmentDAO and userManager, so they must follow the setup above.
		setUpAssessmentTemplatesButton();
		setUpAssessmentPlansButton();
		
		blankAssessmentButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// A blank assessment opens the editor with no extras in the intent.
				Intent intent = new Intent(getActivity(),AssessmentEditorActivity.class);
				startActivity(intent);
				AssessmentTypePickerFragment.this.dismiss();
			}
		});
	}

}
