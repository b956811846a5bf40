/*
 * Shows a dialog with no title bar for one kind of assessment-plan feedback (assessor, learner or
 * issues arising) and hands the edited text back through a FeedbackInterface when it closes. The
 * caller sets the type, the stored text, the read-only flag and the callback before showing it.
 * onCreateView picks the title from the type, and each onResume runs setUpUI to load the text,
 * choose hints and wire the buttons. Save, accept and cancel each go through dismiss, which
 * reports the text to the callback only while the dialog is still editable.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;

public class AssessmentPlansFeedbackFragment extends DialogFragment  {
	private View view;
	private EditText feedbackText;
	/**
	 * Which feedback kind this dialog edits; it picks the title and hints and is passed back with
	 * the text.
	 */
	private Integer feedbackType;
	private FeedbackInterface callback;
	/**
	 * Decides whether dismiss reports the text; setUpUI clears it in read-only mode.
	 */
	private Boolean editable = true;
	private String feedback;
	/**
	 * Set through setEditable; chooses the editable or the read-only branch in setUpUI.
	 */
	private Boolean enabled = true;
	
	   @Override
	   public void onActivityCreated(Bundle savedInstanceState) {
	     
	      super.onActivityCreated(savedInstanceState);
	   }
	   @Override
	   public View onCreateView(LayoutInflater inflater,
	         ViewGroup container, Bundle savedInstanceState) {
	      getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); 
	      view =  inflater.inflate(R.layout.review_notes, container, false);  
	      
	      TextView title =(TextView)view.findViewById(R.id.new_assessment_step3_title);
	      // A type matching none of the three constants leaves the layout's own title text in
	      // place.
	      if(feedbackType==NomadConstants.ASSESSOR_FEEDBACK){
	    	  title.setText("Assessor Feedback");
	      }else if(feedbackType==NomadConstants.LEARNER_FEEDBACK){
	    	  title.setText("Learner Feedback");
	      }else if(feedbackType==NomadConstants.ISSUES_ARRISING){
	    	  title.setText("Issues Arising");
	      }
	      return view;
	   }
	   
	   public void setFeedbackType(Integer feebackType){
		   feedbackType = feebackType;
	   }
	   
	   @Override
	   public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	   }
	   
	   @Override
	   public void onResume() {
	      super.onResume();
	      setUpUI();
	   }

	/**
	 * Runs on every onResume. The listeners are set again each time the dialog comes back, and
	 * the stored feedback is loaded only into a newly created editor.
	 */
	private void setUpUI() {
		Dialog dialog = getDialog();		
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	      @Override
        public void onCancel(DialogInterface dialog) {
	    	  
	    	  dismiss();
	      }
	    });
	    
	    // Comparing the cached field with the view in the current layout separates a first resume
	    // (field still null) or a rebuilt view from a plain resume, so text typed before the
	    // dialog was paused is not replaced by the stored feedback.
	    boolean freshEditor = feedbackText != view.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
	    feedbackText = (EditText)view.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
	    if (freshEditor) {
	    	feedbackText.setText(Html.fromHtml(feedback));
	    }
	    
	    Button save = (Button)view.findViewById(R.id.saveButton);
	    if(enabled){
		    if(feedbackType==NomadConstants.ISSUES_ARRISING){
		    	feedbackText.setHint("Enter any issues");
			}else if(feedbackType==NomadConstants.ASSESSOR_FEEDBACK){
				feedbackText.setHint("Enter assessor feedback");	  
			}else if(feedbackType==NomadConstants.LEARNER_FEEDBACK){
				feedbackText.setHint("Enter learner feedback");
			}	    
		    
			// Save only closes; the text is reported from dismiss because editable is still true
			// on this branch.
			save.setOnClickListener(new View.OnClickListener()
			{
			
		   public void onClick(View view) {	
			   dismiss();
		   }});

	    }else{
	    	
	    	if(feedbackType==NomadConstants.ISSUES_ARRISING){
		    	feedbackText.setHint("No issues");
			}else if(feedbackType==NomadConstants.ASSESSOR_FEEDBACK){
				feedbackText.setHint("No assessor feedback");	  
			}else if(feedbackType==NomadConstants.LEARNER_FEEDBACK){
				feedbackText.setHint("No learner feedback");
			}	  		    	
	    	// In read-only mode the save button gives way to an accept button and the editor is
	    	// disabled. Clearing editable keeps dismiss from reporting the text back.
	    	save.setVisibility(View.GONE);
	    	Button accept = (Button)view.findViewById(R.id.acceptButton);
	    	accept.setVisibility(View.VISIBLE);
	    	feedbackText.setEnabled(false);
	    	editable = false;
			accept.setOnClickListener(new View.OnClickListener()
				{
			   public void onClick(View view) {	
					   dismiss();
				   }});
	    }
	}
	
	/**
	 * Divides by the density scale densityDpi/160, e.g. 300 px at 480 dpi gives 300 / 3 = 100 dp.
	 */
	public static float convertPixelsToDp(float px,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	 
	public void setCallback(FeedbackInterface callback) {
		this.callback = callback;	
	}
	
	@Override
	public void dismiss(){
		// Reports before super.dismiss, while the editor still holds the text, and passes the
		// current type so one callback can serve all three kinds.
		if(editable){
			callback.updateFeedback(feedbackText.getText().toString(), feedbackType);
		}
		super.dismiss();
	}
	public void setFeedbackText(String feedback) {
		this.feedback = feedback;		
	}
	/**
	 * Sets enabled, not editable, and only takes effect at the next setUpUI, so it belongs before
	 * the dialog is shown.
	 */
	public void setEditable(boolean enabled) {
		this.enabled = enabled;		
	}
}
