/*
 * Edits one evidence record's display name. It loads the current name through the DAO shared as a
 * static on EvidenceActivity and lets the user change it. On save it writes the name back, updates
 * the caller's title view when one was given, and closes. The IDs are restored in
 * onActivityCreated, which runs before onResume reads them.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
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

/**
 * Dialog that renames an evidence record. setEvidenceID, setServerID and setEvidenceViewerTitle
 * must all be called before it is first shown; a dialog recreated by the system keeps the IDs in
 * its saved state, but has no title view to update.
 */
public class RenameEvidenceFragment extends DialogFragment{

	private EditText feedbacktext;
	private Integer evidenceID;
	private Integer serverID;

	private View view;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// getInt returns 0 for a missing key, so a bundle without these keys sets both IDs to
			// 0.
			evidenceID = savedInstanceState.getInt("evidenceID");
			serverID = savedInstanceState.getInt("serverID");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putInt unboxes the fields, so saving state throws NullPointerException if either ID was
		// never set.
		outState.putInt("evidenceID", evidenceID);
		outState.putInt("serverID", serverID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		view = inflater.inflate(R.layout.evidence_rename, container, false);
		return view;

	}

	 @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume; the name is loaded from the database only into a newly
		// created field, so an unsaved edit is kept.
		attachEvidenceNotes();
	}
	 
	 public static float convertPixelsToDp(float px, Context context){
		    Resources resources = context.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();
		    float dp = px / (metrics.densityDpi / 160f);
		    return dp;
		}
	 
	 
	 private void attachEvidenceNotes() {

			final Button saveButton = (Button) view
					.findViewById(R.id.saveButton);

			// True on the first resume, while feedbacktext is still null, and again after the view
			// is recreated; false on later resumes of the same view.
			boolean freshEditor = feedbacktext != view.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
			feedbacktext = (EditText) view.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
			
			InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_IMPLICIT only requests the keyboard; the system may decline to show it.
			imm.showSoftInput(feedbacktext, InputMethodManager.SHOW_IMPLICIT);
			
			if (freshEditor) {
				Cursor cursor = EvidenceActivity.evidenceDAO.fetchEvidenceRecord(evidenceID, serverID);
				// Assumes the record exists: on an empty cursor moveToFirst returns false and
				// getString then throws. Column 1 supplies the name placed in the field.
				cursor.moveToFirst();
				feedbacktext.setText(cursor.getString(1));
				cursor.close();
			}

			// Set on every resume; each call replaces the previous listener, so only one save
			// handler is active.
			saveButton.setOnClickListener(new View.OnClickListener() {
				
			
				@Override
				public void onClick(View v) {
					EvidenceActivity.evidenceDAO.renameEvidence(feedbacktext.getText().toString(), evidenceID, serverID);
					// With no title view, the rename is still stored and the dialog still closes.
					if (EvidenceViewerTitle != null) {
						EvidenceViewerTitle.setText(feedbacktext.getText().toString());
					}
					dismiss();
					
				}
			});
		}

		@Override
		 public void dismiss() {
		 super.dismiss();
	}
		
		public void setServerID(Integer serverID) {
			this.serverID = serverID;
		}

		private TextView EvidenceViewerTitle;

		public void setEvidenceViewerTitle(TextView EvidenceViewerTitle) {
			this.EvidenceViewerTitle = EvidenceViewerTitle;

		}

		public void setEvidenceID(Integer evidenceID) {
			this.evidenceID = evidenceID;
			
		}


}
