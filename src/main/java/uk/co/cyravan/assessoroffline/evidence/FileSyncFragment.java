/*
 * Runs a modal dialog that uploads a chosen set of evidence records one at a time and shows
 * per-file and overall progress. The ids arrive as fragment arguments. uploadSelectedEvidence
 * turns each record it finds into a SyncEvidence holding its local file path and, when present,
 * its initialisation vector and salt. uploadNextItem then starts a FileUploadTask on the item at
 * index numOfErrors. The task reports back through the SyncTaskCallback methods: errorOccurred
 * records a failure, and syncNextItemCallBack removes a finished item or keeps a failed one with a
 * marked title before starting the next. A screen wake lock is held during the run and released
 * when it ends or the cancel button is pressed.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.sync.FileUploadTask;
import uk.co.cyravan.assessoroffline.sync.SyncEvidence;
import uk.co.cyravan.assessoroffline.sync.SyncObject;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class FileSyncFragment extends DialogFragment implements SyncTaskCallback {

	private String TAG = "FileSyncFragment";
	/**
	 * Work queue: successful items are removed and failed ones stay at the front, so numOfErrors
	 * is both the failure count and the index of the next item to upload.
	 */
	private List<SyncObject>	selectedEvidence  = new ArrayList<SyncObject>();

	private ProgressBar _transfereProgressBar;
	private 	TextView			_percentField;
	private TextView currentItem;
	private 	UserManager			userManager;
	protected 	Button				_cancelButton;
	private View v;
	private UploadEvidenceInterface callback;
	private ProgressBar totalProgressBar;
	private TextView totalPercentage;
	/**
	 * Evidence ids as strings, read back from the arguments bundle in onCreate.
	 */
	private ArrayList<String> SelectedEvidenceItems = new ArrayList<String> ();
	/**
	 * Count of successful uploads, shown as the numerator of the overall counter.
	 */
	private int doneSynced = 0;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	/**
	 * This flag, errorType and errorDesc are set by errorOccurred while an item uploads, then
	 * consumed and reset by syncNextItemCallBack.
	 */
	private boolean errorOnLastItem = false;
	private int errorType = -1;
	private String errorDesc = "";
	private EvidenceOptionsFragment evidenceOptionsFragment;
	
	/** Set once the upload run has ended with errors */
	boolean finished = false;
	/** The current file upload task */
	FileUploadTask uploadTask = null;
	/** The local cache of app specific data */
	private 	AppStorage			localStorage;
	int numOfErrors = 0;
	/**
	 * Null until the queue is built; onStart uses null to tell a first start from a restart, so
	 * the upload runs once and the cancel button is disabled only before that run.
	 */
	private Integer numberOfUpload;
	boolean displayFileSizeError = false;

	/**
	 * Ids travel through the arguments bundle so onCreate can read them back.
	 */
	public static final FileSyncFragment newInstance(ArrayList<String> SelectedEvidenceItems){
		FileSyncFragment f = new FileSyncFragment();
		Bundle bdl = new Bundle(1);
		bdl.putStringArrayList("SelectedEvidenceItems", SelectedEvidenceItems);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SelectedEvidenceItems = getArguments().getStringArrayList("SelectedEvidenceItems");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The no-title feature has to be requested before content is added, so it is done before
		// inflating.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return v = inflater.inflate(R.layout.sync_with_onefile_fragment, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Back presses and outside taps are ignored; the cancel button is the only way to close
		// the dialog.
		setCancelable(false);
		
		pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// The lock is created once and reused across restarts; SCREEN_DIM keeps the screen on
		// while uploads run.
		if (wl == null)
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		
		localStorage = (AppStorage) getActivity().getApplicationContext();
		userManager = localStorage.userManager;
		
		_percentField = (TextView) v.findViewById (R.id.current_percentage);
		totalPercentage = (TextView) v.findViewById (R.id.total_percentage);
		currentItem = (TextView) v.findViewById (R.id.sync_current_progess_textview);
		_transfereProgressBar = (ProgressBar) v.findViewById(R.id.sync_current_progessbar);
		totalProgressBar = (ProgressBar) v.findViewById(R.id.sync_total_progessbar);
		_cancelButton = (Button) v.findViewById(R.id.sync_fragment_cancel_button);
		
		if (numberOfUpload == null) {
			_cancelButton.setBackgroundResource(R.drawable.greyed_out_button);
			_cancelButton.setEnabled(false);
		}
		
		_cancelButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				// Release is guarded by isHeld because releasing a lock that is not held throws.
				if (wl.isHeld())
				{
					wl.release();
				}

				// cancel(true) may interrupt the running task; the callback is told the upload
				// completed even when it stops part way.
				if(uploadTask != null)
					uploadTask.cancel(true);
				callback.uploadCompleted();
				dismiss();
			}
		});
		
		if (numberOfUpload == null)
			uploadSelectedEvidence();

	}

	private void uploadSelectedEvidence(){

		wl.acquire();

		selectedEvidence = new ArrayList<SyncObject>();

		EvidenceDAO evidenceDAO = new EvidenceDAO (getActivity().getApplicationContext());

		for (String evidenceID : SelectedEvidenceItems) {

			// A null or empty id is looked up as record 0 instead of reaching parseInt empty; a
			// non-numeric id still throws NumberFormatException.
			if(evidenceID == null || evidenceID.equalsIgnoreCase("")){
				evidenceID = "0";
			}

			Cursor cursor = evidenceDAO.fetchEvidenceRecord(Integer.parseInt(evidenceID), userManager.GetUserSession().serverID);
			Integer fileOnefileID = -1; // dummy id
			String fileLocation = "";

			// stores the evidence values in the fields
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();

				// Get the extras from the cursor
				Integer EvidenceID = cursor.getInt (cursor.getColumnIndex ("_id"));
				// Columns 1 and 2 are read by position, so they depend on the column order of
				// fetchEvidenceRecord's query.
				String evidenceName = cursor.getString (1);
				String evidenceType = cursor.getString (2);
				String extension = cursor.getString(cursor.getColumnIndex("extension"));

				String InitVector = cursor.getString(cursor.getColumnIndex("inputVector")); 
				String Salt = cursor.getString(cursor.getColumnIndex("salt")); 

				// File names use the float form of the id, e.g. id 12 gives Photo_12.0.png. Audio
				// and feedback try .wav, then fall back to .3gp; an unknown type leaves the path
				// empty.
				if (evidenceType.equalsIgnoreCase ("photo"))
				{
					fileLocation = localStorage.storageDirectory + "OneFile_" + "Photo" + "_" + 
							(float) EvidenceID + ".png";

				}
				else
					if (evidenceType.equalsIgnoreCase ("audio") || evidenceType.equalsIgnoreCase("feedback"))
					{

						fileLocation = localStorage.storageDirectory + "OneFile_" + "Audio" + "_" + (float) EvidenceID + ".wav";

						if (new File(fileLocation).exists() == false){
							fileLocation = localStorage.storageDirectory + "OneFile_" + "Audio" + "_" + (float) EvidenceID + ".3gp";
						}

					}
					else {

						if (evidenceType.equalsIgnoreCase ("video"))
						{
							fileLocation = localStorage.storageDirectory + "OneFile_" + "Video" + "_" + (float) EvidenceID + ".mp4";
						}
						else {
							if (evidenceType.equalsIgnoreCase ("other"))
							{

								fileLocation = localStorage.storageDirectory + "OneFile_" + "Evidence" + "_" + (float) EvidenceID + "." + extension;
							}
						}
					}

				Integer larnerID = cursor.getInt(cursor.getColumnIndex("learner_ID"));

				SyncEvidence newAssessmentEvidence;

				// Records without an initialisation vector use the plain constructor; otherwise
				// the vector and salt travel with the file.
				if(InitVector == null || InitVector.equals("")){
					newAssessmentEvidence = new SyncEvidence (evidenceName, "Evidence", EvidenceID, fileLocation, larnerID);
				} else {
					newAssessmentEvidence = new SyncEvidence (evidenceName, "Evidence", EvidenceID, fileLocation, InitVector, Salt, larnerID);
				}
				
				selectedEvidence.add (newAssessmentEvidence);			
			}

			// Ids with no matching record are skipped, so numberOfUpload can be smaller than the
			// number of ids passed in.
			cursor.close();
		}
		
		// Example: 3 records found gives an overall bar maximum of 3 and a counter of "0/3".
		numberOfUpload = selectedEvidence.size();

		System.out.println("Test "+selectedEvidence.size());

		totalProgressBar.setMax(selectedEvidence.size());		
		totalPercentage.setText(numOfErrors + "/" + numberOfUpload);
		
		uploadNextItem();
	}

	private void uploadNextItem (){	

		// Items beyond the failed prefix still need uploading. E.g. with 3 items, the first fails
		// (size 3, errors 1) and the next two succeed and are removed, leaving size 1 equal to
		// errors 1, so the run ends as failed.
		if(selectedEvidence.size() > numOfErrors){

			uploadTask = new FileUploadTask ((SyncEvidence) selectedEvidence.get (numOfErrors), this, localStorage, userManager, false);
			uploadTask.execute(this);

		} else {

			// No failures means every item was removed; the cancel button becomes an enabled
			// "Upload Complete" button.
			if(numOfErrors == 0){			
				if (wl.isHeld())
				{
					wl.release();
				}
				callback.uploadCompleted();

				// An IllegalStateException from these UI updates is printed and swallowed; the
				// callback has already been told the run completed.
				try {
					if(evidenceOptionsFragment != null)
						evidenceOptionsFragment.selectNewEvidenceType();
					
					_cancelButton.setBackgroundResource(R.drawable.positive_button_bg);
					_cancelButton.setText("Upload Complete");
					_cancelButton.setEnabled(true);
					
				} catch (IllegalStateException ise) {
					ise.printStackTrace();
				}

			} else {
				// The failed look is only applied when the lock was still held. finished marks the
				// run as ended with errors, and the failed items stay in selectedEvidence with
				// marked titles.
				if (wl.isHeld())
				{
					wl.release();
					_cancelButton.setBackgroundResource(R.drawable.negative_button_bg);
					_cancelButton.setText("Upload Failed");
					_cancelButton.setEnabled(true);
				}
				finished = true;
			}

		}

	}

		
		@Override
		public Context getAppContext (){

			return getActivity().getApplicationContext();
		}

		@Override
		public void updateTransferBar (Integer value){

			if (getActivity() != null)
			{
				// The bar is incremented on the caller's thread and the percentage text is written
				// on the UI thread. Example: max 2000 and progress 501 give ceil(25.05) = 26%;
				// results above 100 are capped.
				_transfereProgressBar.incrementProgressBy(value);
				
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						int update = (int) Math.ceil(100./(double)_transfereProgressBar.getMax() * (double)_transfereProgressBar.getProgress());
						if (update > 100)
							update = 100;
						_percentField.setText(update + "%");
					}
				});
				
			}	
		}

		@Override
		public void updateTransferBarMaxValue (Integer value){
			// Sets the scale the per-file percentage in updateTransferBar is computed against.
			_transfereProgressBar.setMax (value);
		}

		@Override
		public void updatePercentField (String value){

			currentItem.setText (value);
		}

		@Override
		public void updatePercentFieldTextColor (Integer value){

			_percentField.setTextColor (value);
		}

		@Override
		public void errorOccurred (Integer ErrorCode, String ErrorDescription){
			
			// A null description is stored as empty, so later setErrorDescription calls always
			// receive a string.
			if(ErrorDescription == null)
				ErrorDescription = "";

			// Codes 1, 4, 5 and 6 set errorType for a specific title suffix. Code 3 sets only the
			// flag, so the item gets the generic suffix. Any other code sets nothing, and the item
			// is then treated as a success.
			switch (ErrorCode)
			{
			case 1:
				Log.e(TAG,"connectionError");
				errorOnLastItem = true;
				errorType = 1;
				errorDesc = ErrorDescription;
				break;
			case 3:
				errorOnLastItem = true;
				errorDesc = ErrorDescription;
				Log.e (TAG, "generalError");
				break;
			case 4:
				errorOnLastItem = true;
				errorDesc = ErrorDescription;
				errorType = 4;
				Log.e (TAG, "FileMissingError");
				break;
			case 5:
				errorOnLastItem = true;
				errorDesc = ErrorDescription;
				errorType = 5;
				Log.e (TAG, "EvidenceNotUploadedError");
				break;
				
			case 6:
				errorOnLastItem = true;
				errorDesc = ErrorDescription;
				errorType = 6;
				Log.e (TAG, "EvidenceNotUploadedError");
				break;

			}

		}

		@Override
		public void syncNextItemCallBack (){
		
			// A failed item stays in the list and numOfErrors moves past it, so the next upload
			// takes the following item. Its title gets a suffix chosen by errorType, e.g. type 4
			// appends ": Error - File Missing".
			if(errorOnLastItem){

				Log.i(TAG, "Error Occured");				
				
				if(selectedEvidence.size() > numOfErrors){
					
					selectedEvidence.get(numOfErrors).onError();
									
				Log.e(TAG, "Error on item: "+numOfErrors);
				Log.e(TAG, "Error on item: "+selectedEvidence.get(numOfErrors).getTitle());
				Log.e(TAG, "Error type: "+errorType);	
				
				if(errorType == 4){
					
					selectedEvidence.get(numOfErrors).setTitle(selectedEvidence.get(numOfErrors).getTitle()+": Error - File Missing");					
					selectedEvidence.get(numOfErrors).setErrorDescription(errorDesc);
					errorType = -1;
					
				} else if(errorType == 1){

					
					selectedEvidence.get(numOfErrors).setTitle(selectedEvidence.get(numOfErrors).getTitle()+": Error - Could not connect");
					selectedEvidence.get(numOfErrors).setErrorDescription(errorDesc);
					errorType = -1;
					
				} else if(errorType == 5){

					
					selectedEvidence.get(numOfErrors).setTitle(selectedEvidence.get(numOfErrors).getTitle()+": Error - Evidence Not Uploaded");
					selectedEvidence.get(numOfErrors).setErrorDescription(errorDesc);
					errorType = -1;
					
				} else if(errorType == 6){

					selectedEvidence.get(numOfErrors).setTitle(selectedEvidence.get(numOfErrors).getTitle()+": Error - Evidence Too Large");
					selectedEvidence.get(numOfErrors).setErrorDescription(errorDesc);
					errorType = -1;
					// Remembers that a too-large error happened during this run.
					displayFileSizeError = true;
					
				} else {					
					selectedEvidence.get(numOfErrors).setTitle(selectedEvidence.get(numOfErrors).getTitle()+": Error Uploading");					
					selectedEvidence.get(numOfErrors).setErrorDescription(errorDesc);
					errorType = -1;
					
				}
				
				
				numOfErrors++;
				errorOnLastItem = false;
				
				} else {
					
					Log.e(TAG, "FileSyncFragment - numOfErrors - out of bounds");
					
				}

			} else {

				// On success the item is removed, which shifts the next item into index
				// numOfErrors.
				if(selectedEvidence.size() > numOfErrors){
						selectedEvidence.remove(numOfErrors);
				}
				
				doneSynced++;
			}
			
			// The counter shows successes over the total, e.g. "2/3" after two successes, while
			// the overall bar advances for every item, failed or not.
			totalPercentage.setText(doneSynced + "/" + numberOfUpload);			
			// Resets the per-file bar for the next item.
			_transfereProgressBar.setProgress(0);
			totalProgressBar.incrementProgressBy(1);
			
			uploadNextItem();
		}

		@Override
		public Context getActivityContext (){

			// Returns null once the fragment is detached from its activity.
			return getActivity();
		}

		/**
		 * Must be set before the run ends or cancel is tapped, since both paths call
		 * uploadCompleted on it.
		 */
		public void setCallback (UploadEvidenceInterface callback){

			this.callback = callback;
		}
	
		/**
		 * Optional; when set, it is asked to select a new evidence type after a run with no
		 * failures.
		 */
		public void setFragmentCallback (EvidenceOptionsFragment evidenceOptionsFragment){

			this.evidenceOptionsFragment = evidenceOptionsFragment;
		}

	}
