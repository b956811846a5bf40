/*
 * Progress dialog that runs a sync and reports on it. onStart builds a SyncManager once, using the
 * upload, download and sync-type flags from the arguments, and starts it with syncNextItem. The
 * SyncInfoInterface methods implemented here set the queue size, advance the total bar, show the
 * current item's text and drive the per-item transfer bar. onSyncCompleted scans the manager's
 * queue for items in error and turns the single button into a finish or view-errors button. That
 * button and the dialog's cancel both go through backOrUIButtonPressed, which cancels a running
 * sync, shows errors, or refreshes the host activity and closes.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentPlanEditorActivity;
import uk.co.cyravan.assessoroffline.review.ReviewsActivity;

public class SyncWithOneFileFragment extends DialogFragment implements SyncInfoInterface, AlertDialogCallback {
	private TextView syncCurrentProgessTV,currentPercentatge,totalPercentage;
	private ProgressBar syncTotalProgessbar,syncCurrentProgessbar;
	private Button cancelButton;
	private View view; 
	private Integer syncType;
	private SyncManager syncManager;
	private Boolean upload,downlaod ;
	private String errorDdesc="",errorTitles;
	/**
	 * syncStarted stops onStart from building a second SyncManager when the fragment is started
	 * again; syncFinished switches the button from cancel handling to finish handling.
	 */
	private Boolean syncFinished=false,syncStarted=false,syncLearnerOnly=false;
	
    public static SyncWithOneFileFragment newInstance(String learnerName, Integer userType,Boolean upload,Boolean download,Integer syncType)  
    {  
    	SyncWithOneFileFragment f = new SyncWithOneFileFragment();  
   
        Bundle bdl = new Bundle(3);
        bdl.putString("LearnerName", learnerName);
        bdl.putInt("UserType",userType);
        bdl.putBoolean("Upload",upload);
        bdl.putBoolean("Download",download);
        bdl.putInt("SyncType",syncType);
        f.setArguments(bdl);  
  
        return f;  
    }
    
    @Override
    public
    void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	syncType=getArguments().getInt("SyncType");
    	upload=getArguments().getBoolean("Upload");
    	downlaod=getArguments().getBoolean("Download");
    }

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getDialog().setCanceledOnTouchOutside(false);
    	view = inflater.inflate(R.layout.sync_with_onefile_fragment,container, false);
       return view;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	setUpUI();
    	if(!syncStarted){
    		syncStarted=true;
    		// setSyncLearnerOnly only takes effect if it is called before this first onStart,
    		// because the flag is read once here.
    		syncManager = new SyncManager(upload, downlaod,syncType, getActivity().getApplicationContext(),this,syncLearnerOnly);
    		syncManager.syncNextItem();
    	}
    }
    
    private void setUpUI(){
    	syncCurrentProgessTV=(TextView) view.findViewById(R.id.sync_current_progess_textview);
    	syncTotalProgessbar=(ProgressBar) view.findViewById(R.id.sync_total_progessbar);
    	syncCurrentProgessbar=(ProgressBar) view.findViewById(R.id.sync_current_progessbar);
    	cancelButton=(Button) view.findViewById(R.id.sync_fragment_cancel_button);
    	currentPercentatge=(TextView) view.findViewById(R.id.current_percentage);
    	totalPercentage=(TextView) view.findViewById(R.id.total_percentage);
    	
    	Dialog dialog = getDialog();
    	// A back-press cancel and the button share one handler, so both follow the same finished
    	// and unfinished rules.
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				backOrUIButtonPressed();
			}
		});
    	
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backOrUIButtonPressed();
			}
		});
    }
    
    protected void backOrUIButtonPressed(){
    	// Only a finished sync with empty error text refreshes the host: the learner dashboard
    	// updates its UI, the reviews screen starts a new review, and the plan editor is left
    	// alone.
    	if(syncFinished){
    		if(errorDdesc.equals("")){
    			if(getActivity() instanceof LearnerDashboard){
    				((LearnerDashboard)getActivity()).updateUI();
    			}else if(getActivity() instanceof AssessmentPlanEditorActivity){
    				//do nothing
    			}else if(getActivity() instanceof ReviewsActivity){
    				((ReviewsActivity)getActivity()).startNewReview();
    			}
    			dismiss();
    		}else{
    			// Errors are shown with OK as the negative button; choosing it reaches
    			// onNegativeSelection, which dismisses this dialog.
    			displayAlertBox(errorDdesc, null,"OK", null, true, -1);
    		}
    	}else{
    		cancelButtonPressed();
    	}
    }
    
    

	@Override
	public void updateCurrentIndex(Integer index) {
		if(getActivity()!=null){
			syncTotalProgessbar.incrementProgressBy(1);
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
										
					// Percent is ceil(100 / max × progress). With a queue of 4 the max is 5, so
					// after 2 items the label shows 100/5×2 = 40%.
					int update =(int) Math.ceil(100.0/syncTotalProgessbar.getMax()*syncTotalProgessbar.getProgress());
					
					totalPercentage.setText(update+"%");
				}
			});
		}
	}

	@Override
	public void updateQueSize(Integer size) {
		// One step beyond the queue size keeps the total below 100% until onSyncCompleted fills
		// the bar; with 4 items the bar stops at 80% until then.
		syncTotalProgessbar.setMax(size+1);
	}

	@Override
	public void updateText(final String text) {
		if(getActivity()!=null){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					syncCurrentProgessTV.setText(text);	
					
				}
			});
		}
	}

	@Override
	public void updateTransferBar(Integer value) {
		if(getActivity()!=null){
			syncCurrentProgessbar.incrementProgressBy(value);
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// Uses the same percent formula as the total bar, with the result capped at
					// 100.
					int update =(int) Math.ceil(100.0/syncCurrentProgessbar.getMax()*
							syncCurrentProgessbar.getProgress());
					
					if(update>100){
						update=100;
					}
					
					currentPercentatge.setText(update+"%");
				}
			});
		}
	}

	@Override
	public void updateTransferBarMaxValue(Integer value) {
		if(getActivity()!=null){
			// A new item starts here: its transfer bar takes the new maximum and restarts from 0
			// and 0%.
			syncCurrentProgessbar.setMax(value);
			syncCurrentProgessbar.setProgress(0);
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					currentPercentatge.setText("0%");
				}
			});
		}
	}
	
	@Override
	public void onSyncCompleted() {
		syncFinished=true;
		// Incrementing by the full max pushes the total bar to its end, whatever progress the
		// items reached.
		syncTotalProgessbar.incrementProgressBy(syncTotalProgessbar.getMax());
		totalPercentage.setText("100%");
		
		List<SyncObject> Que = syncManager.getQue();
		boolean errorOccured=false;
		// Each item in error appends a line to errorDdesc with its numeric status (2) and adds its
		// title, with " Error" removed, to the comma-separated errorTitles.
		for (SyncObject item : Que) {
			if(item.hasError()){			
				errorDdesc+="Error: "+item.errorDescription+", Status: "+item.status+
						", Title: "+item.Title+", Type: "+item.Type+"\n";
				errorOccured=true;
				if(errorTitles==null){
					errorTitles=item.Title.replace(" Error", "");
				}else{
					errorTitles+=", "+item.Title.replace(" Error", "");
				}				
			}
		}
		// Known causes replace the detailed text with a summary of the titles and the cause; if
		// both causes appear, the authentication summary is the one kept.
		if(errorDdesc.contains("Device is not online")){
			errorDdesc="Errors reported in the following:\n"+errorTitles+"\n\n"+"Cause: Device is not online.";
		}
		
		if(errorDdesc.contains("Unable To Authenticate")){
			errorDdesc="Errors reported in the following:\n"+errorTitles+"\n\n"+"Cause: Unable To Authenticate, Please Log Out and Back in to Nomad.";
		}
		
		// With errors the button reads "View Errors", and pressing it shows errorDdesc through
		// backOrUIButtonPressed.
		if(errorOccured){
			cancelButton.setBackgroundResource(R.drawable.negative_button_bg);
			cancelButton.setText("View Errors");
		}else{
			cancelButton.setBackgroundResource(R.drawable.positive_button_bg);
			cancelButton.setText("Sync finished");
			syncCurrentProgessTV.setText("Sync finished");
		}
		
		// The toast appears only when the host activity is attached and no item failed, whatever
		// the sync type.
		if(getActivity()!=null && syncType==0 && !errorOccured){
			Toast.makeText(getActivity().getApplicationContext(), 
					"Sync finished",Toast.LENGTH_LONG).show();
		}else if(getActivity()!=null && !errorOccured){
			Toast.makeText(getActivity().getApplicationContext(), 
					"Sync finished",Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPositiveSelection(Integer taskID) {
		// not required		
	}

	/**
	 * The error alert's OK is its negative button, so choosing it closes this progress dialog.
	 */
	@Override
	public void onNegativeSelection(Integer taskID) {
		dismiss();
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		// not required		
	}
	protected void displayAlertBox(String Message, String PositiveText,
			String NegativeText, String CancelText, Boolean isCancelable,
			Integer taskID) {
		/* Display Dialog Fragment */
		FragmentManager fm = getActivity().getSupportFragmentManager();
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog
				.newInstance("OneFile Nomad - Sync Error",Message, PositiveText, NegativeText, CancelText,
						isCancelable, taskID);
		nomadAlertDialog.setCallback(this);
		nomadAlertDialog.show(fm, "NomadAlertDialog");
	}
	
	public void cancelButtonPressed(){
		// syncManager is still null if cancel comes before onStart created it; after the check,
		// the learner dashboard remaps its UI before this dialog closes.
		if(syncManager!=null){
			syncManager.cancelSync();
		}
		if(getActivity() instanceof LearnerDashboard){
			((LearnerDashboard)getActivity()).mapUI();
		}		
		dismiss();
	}

	public void setSyncLearnerOnly(Boolean syncLearnerOnly) {
		this.syncLearnerOnly=syncLearnerOnly;
	}
}
