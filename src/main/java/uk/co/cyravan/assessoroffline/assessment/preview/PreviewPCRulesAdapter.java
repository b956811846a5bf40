/*
 * Binds each AssessmentCriteriaPC rule to a pc_rule_row view. For every row it loads any written
 * evidence and counts the attached evidence items through AssessmentDAO. Both lookups are keyed by
 * the current learner and user sessions from the AppStorage UserManager, plus the draft ID given
 * at construction. The filled view is then handed to ArrayAdapter, which writes the item's text
 * into the resource ID passed in.
 */
package uk.co.cyravan.assessoroffline.assessment.preview;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.AssessmentCriteriaPC;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class PreviewPCRulesAdapter extends ArrayAdapter<AssessmentCriteriaPC> {
	
	private String TAG = "PCRulesAdapter";
	/**
	 * Same list that is given to super, so a position indexes both this list and the adapter's
	 * items.
	 */
	private ArrayList<AssessmentCriteriaPC> AssessmentCriteria;

	private AssessmentDAO assessmentDAO;
	private String DraftID;
	private AppStorage localStorage;
	private OneFileDbAdapter DBAdapter;
	private UserManager userManager;
	
	public PreviewPCRulesAdapter(Context context, int resource,
			int textViewResourceId, ArrayList<AssessmentCriteriaPC> objects, Context app_context, String DraftID) {
		super(context, resource, textViewResourceId, objects);
		// Setup the DAOs
		assessmentDAO = new AssessmentDAO(context);
		// app_context must be the AppStorage application object, or this cast throws
		// ClassCastException.
		localStorage = (AppStorage) app_context;
		AssessmentCriteria = objects;
		this.DraftID = DraftID;
		if(DBAdapter == null){
			Log.i(TAG, "Setting Up DB");
			DBAdapter = OneFileDbAdapter.getInstance(app_context);
		}
		// Captured once at construction; getView reads the learner and user sessions through it on
		// every bind, so both sessions must be set before rows are drawn.
		this.userManager = localStorage.userManager;
	}
	
	/**
	 * Instantiate view
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		// Setup the view to return
		final int curPosition = position;
	        // Inflate the row view if there is none to reuse
	    	if (convertView == null) {
	    		convertView = ((LayoutInflater) getContext().getSystemService(
	    	            Context.LAYOUT_INFLATER_SERVICE)).inflate(
	    	            R.layout.pc_rule_row, null);
	        }
	    	if(convertView!=null){	    			
	    			ImageButton attachEvidenceButton = (ImageButton) convertView.findViewById(R.id.attachEvidenceButton);
	    			EditText writtenEvidence = (EditText) convertView.findViewById(R.id.writtenEvidence);
	    			/**
	    			 * 	Check for any evidence attached to this rule:
	    			 * 	if 0 : Disable the evidence button and hide the counter
	    			 * 	if > 0 : Display number of attached items
	    			 */
	    			TextView evidenceCounter = (TextView) convertView.findViewById(R.id.evidenceCounter);
	    			
	    			// Get the written evidence
	    			String description  = assessmentDAO.getWrittenEvidenceForRule(
	    					Integer.toString(userManager.GetLearnerSession().oneFileID),
	    					AssessmentCriteria.get(curPosition).RuleID, 
	    					Integer.toString(userManager.GetUserSession().serverID),
	    					DraftID);
	
	    			// If there is pre written text add it to the text box
	    			if(!description.equalsIgnoreCase("")){
	    				writtenEvidence.setText(description);
	    			}else{
	    				// Clearing matters because convertView may be a reused row still holding
	    				// another rule's written evidence.
	    				writtenEvidence.setText("");
	    			}
	    			// Listeners are reset on every bind so a reused row reports its current
	    			// position, not the one it was first built for.
	    			writtenEvidence.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							Log.i(TAG,"writtenEvidence clicked");
							viewWrittenEvidence(curPosition);
						}
	    				
	    			});
	    			// Get the number of evidence items for this rule
	    			Cursor evidenceAmount = assessmentDAO.fetchPCAssessmentEvidence(
	    					userManager.GetLearnerSession().oneFileID, 
	    					userManager.GetUserSession().serverID, 
	    					DraftID,
	    					AssessmentCriteria.get(curPosition).RuleID);
	    			// Only the row count of the cursor is used. Zero rows disables the button and
	    			// hides the counter; three rows enables it and shows "3".
	    			if(evidenceAmount.getCount() < 1){
	    				attachEvidenceButton.setEnabled(false);
	    				evidenceCounter.setVisibility(View.GONE);
	    			}else{
	    				attachEvidenceButton.setEnabled(true);
	    				evidenceCounter.setVisibility(View.VISIBLE);
	    				int evidenceCount = evidenceAmount.getCount();
	    				String evidenceCountAsString = Integer.toString(evidenceCount);
	    				evidenceCounter.setText(evidenceCountAsString);
	    			}
	    			// Closed right away because nothing but the count is read from this cursor.
	    			evidenceAmount.close();
	    			// Set listener to view the evidence
	    			attachEvidenceButton.setOnClickListener(new View.OnClickListener(){
	    				@Override
	    				public void onClick(View v) {
	    					viewEvidence(curPosition);
	    				}
	    			});
	    	}		
	    	Log.i(TAG,"Title for Pos" + AssessmentCriteria.get(position));
	    		// ArrayAdapter reuses the non-null convertView and sets the item's toString() into
	    		// the textViewResourceId view. The evidence setup above therefore stays in the
	    		// returned row.
	    		return super.getView(position, convertView, parent);
	}

	private void viewEvidence(int position2) {
		
		
	}

	private void viewWrittenEvidence(int position2) {
		
		
	}
}
