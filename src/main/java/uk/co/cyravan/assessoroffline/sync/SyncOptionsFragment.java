/*
 * Dialog where the user picks what a sync should do before it starts. newInstance packs the
 * learner name, user type and previous page into the arguments that onCreate reads back. onResume
 * then wires the views, counts pending plans, assessments and reviews through AssessmentDAO to
 * decide whether the upload toggle is usable, and presets the all-learners toggle from the page
 * the dialog came from. The sync button passes both toggle states and a sync type (0 for all
 * learners, 1 for the current learner) to a new SyncWithOneFileFragment, then dismisses this
 * dialog.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class SyncOptionsFragment extends DialogFragment implements AlertDialogCallback {
	private TextView downloadInfoTV,uploadInfoTV;
	private ToggleButton uploadTB,downloadTB,allLearners;
	private Drawable uploadBackground;
	private View view;
	private RelativeLayout syncButton;
	private CustomTerminology terminology = CustomTerminology.getInstance();
	private AssessmentDAO assessmentDAO;
	private AppStorage localStorage;
	private String learnerName;
	private Integer userType,previousPage;
	private UserManager userManager;

    /**
     * Use this to create the fragment: onCreate reads all three values from the arguments, and
     * getArguments() returns null on a fragment created without them.
     */
    public static SyncOptionsFragment newInstance(String learnerName, Integer userType,Integer previousPage)  
    {  
        SyncOptionsFragment f = new SyncOptionsFragment();  
   
        Bundle bdl = new Bundle(3);
        bdl.putString("LearnerName", learnerName);
        bdl.putInt("UserType",userType);
        bdl.putInt("PreviousPage",previousPage);
        f.setArguments(bdl);  
  
        return f;  
    } 

	@Override
	public
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		learnerName=getArguments().getString("LearnerName");
		userType=getArguments().getInt("UserType");
		previousPage=getArguments().getInt("PreviousPage");
	}

	@Override
	public
	View onCreateView(LayoutInflater inflater, ViewGroup container,
					  Bundle savedInstanceState) {
		// The title is removed and outside touches are ignored, so the dialog closes only through
		// its own button or a back press.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		view = inflater.inflate(R.layout.sync_options_fragment,container, false);

		return view;
	}

	@Override
	public
	void onResume() {
		super.onResume();		
		// setUpUI runs on every resume, so views are found again, listeners are re-attached and
		// pending items are recounted each time the dialog comes back.
		setUpUI();
		// This runs after setUpUI, so the all-learners listener installed there recounts uploads
		// whenever this call changes the toggle's state.
		setAllLearnersToggleButton();
	}
	
	private void setUpUI(){
		downloadInfoTV=(TextView) view.findViewById(R.id.downloadInfoText);
		uploadInfoTV=(TextView) view.findViewById(R.id.uploadInfoText);
		uploadTB=(ToggleButton) view.findViewById(R.id.uploadTB);
		// The background is saved only while the toggle is enabled, so it holds the normal look
		// that uploadForAllLearners restores after a greyed-out state.
		if(uploadTB.isEnabled()){
			uploadBackground=uploadTB.getBackground();
		}
		downloadTB=(ToggleButton) view.findViewById(R.id.downloadTB);
		allLearners=(ToggleButton) view.findViewById(R.id.allLearnersTB);
		syncButton=(RelativeLayout) view.findViewById(R.id.syncButton);
		
		assessmentDAO=new AssessmentDAO(getActivity().getApplicationContext());
		
		localStorage = (AppStorage)getActivity().getApplicationContext();        
		// The user manager comes from the application object and is kept across resumes once it
		// has been found.
		if(userManager==null){
			userManager = localStorage.userManager;
		}
		
		// Small and normal screens get a line break in the download description, while larger
		// screens keep it on one line.
		int screenSize = getResources().getConfiguration().screenLayout &
	       	Configuration.SCREENLAYOUT_SIZE_MASK;
		
		if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL){
			downloadInfoTV.setText("Progress, "+terminology.getAssessmentsPlural()+
					",\n"+terminology.getAssessmentPlansPlural()+" & Reviews.");
		} else {
			downloadInfoTV.setText("Progress, "+terminology.getAssessmentsPlural()+
					", "+terminology.getAssessmentPlansPlural()+" & Reviews.");
		}
			
		uploadInfoTV.setText("Upload items marked \"Upload Ready\"");
		
		// For a learner session the all-learners row is hidden, but the toggle keeps its state,
		// which still picks the upload count below and the sync type.
		if(userManager.GetUserSession().userType==User.LEARNER ){
			RelativeLayout syncAllHolder=(RelativeLayout) view.findViewById(R.id.syncAllHolder);
			View templatesSeparator=view.findViewById(R.id.templatesSeparator1);
			syncAllHolder.setVisibility(View.GONE);
			templatesSeparator.setVisibility(View.GONE);
		}
				
		// Counts pending items for whichever scope the toggle currently shows; the listener below
		// repeats this whenever the scope changes.
		if(allLearners.isChecked()){
			uploadForAllLearners();
		}else{
			uploadForCurrentLearner();
		}
		
		// A change to either direction toggle re-evaluates whether the sync button may be pressed.
		uploadTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkUpoadDownloadStatus();
			}
		});
		
		downloadTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				checkUpoadDownloadStatus();
			}
		});
		
		
		allLearners.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					uploadForAllLearners();
				}else{
					uploadForCurrentLearner();
				}
			}
		});
		
		syncButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// A oneFileID of 0 in the user session blocks the sync and shows an alert instead;
				// the dialog is dismissed either way.
				if(userManager.GetUserSession().oneFileID==0){
					displayAlertBox("An unusual error has occured (Error: UserID=0). Please try to Sync again. If this error persists please relog into Nomad.", 
		            		null, null, "OK", false, null);
				}else{
					// The activity's fragment manager is used because this dialog dismisses itself
					// straight after showing the progress dialog.
					FragmentManager fm = getActivity().getSupportFragmentManager();
					Integer syncType = null;
					// Sync type 0 means all learners and 1 means the current learner;
					// SyncWithOneFileFragment receives the value unchanged.
					if(allLearners.isChecked()){
						syncType=0;
					}else{
						syncType=1;
					}
					
					if(syncType!=null){
						SyncWithOneFileFragment.newInstance(learnerName, 
								userType, uploadTB.isChecked(), downloadTB.isChecked(), syncType).show(fm, "SyncWithOneFileFragment");
					}
					
				}
				
				dismiss();
			}
		});
	}
	
	/**
	 * The sync button is disabled and greyed out only while neither upload nor download is
	 * selected; if either is on, it is enabled.
	 */
	protected void checkUpoadDownloadStatus() {
		if(!uploadTB.isChecked() && !downloadTB.isChecked()){
			syncButton.setEnabled(false);
			syncButton.setBackgroundResource(R.drawable.greyed_out_button);
		}else{
			syncButton.setEnabled(true);
			syncButton.setBackgroundResource(R.drawable.positive_button_bg);
		}
	}
	
	private void setAllLearnersToggleButton(){
		// Only arriving from the learner-selection page turns all-learners on; the learner
		// dashboard and any other page start with it off.
		if(previousPage == NomadConstants.LEARNER_DASHBOARD){
			allLearners.setChecked(false);
		}else if(previousPage == NomadConstants.SELECT_LEARNER){
			allLearners.setChecked(true);
		}else{
			allLearners.setChecked(false);
		}
	}
	
	
	/**
	 * Totals the plans, assessments and reviews waiting to upload across all learners for the
	 * session user's serverID and oneFileID. For example, 0 + 2 + 1 = 3 re-enables the upload
	 * toggle, restores its background and checks it, while a total of 0 greys it out and disables
	 * it.
	 */
	private void uploadForAllLearners(){
		Cursor assessmentPlansReadyToSyncCursor = assessmentDAO.fetchAllAssessmentPlansToSync(
				userManager.GetUserSession().serverID,userManager.GetUserSession().oneFileID);
		Cursor assessmentsReadyToSyncCursor = assessmentDAO.fetchAllAssessmentsToSync(
				userManager.GetUserSession().serverID,userManager.GetUserSession().oneFileID);
		Cursor reviewsReadyToSyncCursor = assessmentDAO.fetchAllReviewsToSync(
				userManager.GetUserSession().serverID,userManager.GetUserSession().oneFileID);
		
		
		if((assessmentPlansReadyToSyncCursor.getCount()+assessmentsReadyToSyncCursor.getCount()+reviewsReadyToSyncCursor.getCount())==0){
			uploadTB.setBackgroundResource(R.drawable.greyed_out_button);
			uploadTB.setEnabled(false);
		}else{
			uploadTB.setEnabled(true);
			uploadTB.setBackgroundDrawable(uploadBackground);
			uploadTB.setChecked(true);
		}
		// The cursors are needed only for their counts and are closed here, so repeated resumes or
		// toggle changes do not leave them open.
		assessmentPlansReadyToSyncCursor.close();
		assessmentsReadyToSyncCursor.close();
		reviewsReadyToSyncCursor.close();
	}
	
	/**
	 * Same count as uploadForAllLearners, but also filtered by the learner session's oneFileID. A
	 * non-zero total only checks the toggle and leaves its enabled state and background as they
	 * are.
	 */
	private void uploadForCurrentLearner(){
		Cursor assessmentPlansReadyToSyncCursor = assessmentDAO.fetchAssessmentPlansToSync(
				userManager.GetLearnerSession().oneFileID,userManager.GetUserSession().serverID,userManager.GetUserSession().oneFileID);
		Cursor assessmentsReadyToSyncCursor = assessmentDAO.fetchAssessmentsToSync(
				userManager.GetLearnerSession().oneFileID,userManager.GetUserSession().serverID,userManager.GetUserSession().oneFileID);
		Cursor reviewsReadyToSyncCursor = assessmentDAO.fetchReviewsToSync(
				userManager.GetLearnerSession().oneFileID,userManager.GetUserSession().serverID,userManager.GetUserSession().oneFileID);
		
		if((assessmentPlansReadyToSyncCursor.getCount()+assessmentsReadyToSyncCursor.getCount()+reviewsReadyToSyncCursor.getCount())==0){
			uploadTB.setBackgroundResource(R.drawable.greyed_out_button);
			uploadTB.setEnabled(false);
		}else{
			uploadTB.setChecked(true);
		}
		
		assessmentPlansReadyToSyncCursor.close();
		assessmentsReadyToSyncCursor.close();
		reviewsReadyToSyncCursor.close();
	}

	/**
	 * Shows the alert through the activity's fragment manager with this fragment as its callback;
	 * the three callbacks below are empty, so the alert's buttons trigger nothing here.
	 */
	protected void displayAlertBox(String Message, String PositiveText,
			String NegativeText, String CancelText, Boolean isCancelable,
			Integer taskID) {
		/* Display Dialog Fragment */
		FragmentManager fm = getActivity().getSupportFragmentManager();
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog
				.newInstance("OneFile Nomad",Message, PositiveText, NegativeText, CancelText,
						isCancelable, taskID);
		nomadAlertDialog.setCallback(this);
		nomadAlertDialog.show(fm, "NomadAlertDialog");
	}

	@Override
	public void onPositiveSelection(Integer taskID) {
		// not required
		
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		// not required
		
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		// not required
		
	}
           

}
