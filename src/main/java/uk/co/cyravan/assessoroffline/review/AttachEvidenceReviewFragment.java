package uk.co.cyravan.assessoroffline.review;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.ReviewEvidenceSelectCursorAdapter;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.ReviewEvidenceRecord;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.DownloadEvidenceFromOnefile;
import uk.co.cyravan.assessoroffline.evidence.OpenAttachmentInterface;
import uk.co.cyravan.assessoroffline.evidence.encryption.Crypto;
import uk.co.cyravan.assessoroffline.evidence.encryption.DesEncrypter;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class AttachEvidenceReviewFragment extends DialogFragment implements AlertDialogCallback, OpenAttachmentInterface{
	private String TAG = "AttachEvidenceReviewFragment";
	private Cursor cursor;
	private ViewFlipper EvidenceFlipper;
	private OneFileDbAdapter dbHelper;
	private AppStorage localStorage;
	private View view;
	private boolean showEvidenceToolTip = true;
	private boolean showNewEvidence = false;
	private Integer newEvidenceID = 0;
	private UserManager userManager;
	private EvidenceDAO evidenceDAO;
	private ReviewEditorActivity callback;
	private Boolean lockMode;
			
	/** 
	 * Description: Called when the activity of the dialog has been created
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
	}
	
	public void showNewEvidence(Integer newEvidenceID) {
		this.newEvidenceID = newEvidenceID;
		showNewEvidence = true;
	}
	
	/** 
	 * Description: Loads the layout file for the fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = inflater.inflate(R.layout.assessment_editor_activity_evidence_attachments,	container, false);
		return view;
	}
	
	/** 
	 * @description Called every time orientation is changed
	 * @param newConfig: the new configuration of the android device after orientation is changed
	 */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		setDialogSize();
	}
    
    /** 
	 * Description: Called every time the dialog fragment is restored after being hidden - at this point the contents are re-loaded into memory
	 */
    @Override
	public void onResume() {
      getDialog().setOnKeyListener( new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
            {
                if( (event.getAction()) == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){    
                   // Dismiss the dialog when back is pressed
                   AttachEvidenceReviewFragment.this.onBackPressed();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });  
      callback = (ReviewEditorActivity) getActivity();
      super.onResume();
      setUpDataObjects();
      setDialogSize();      
      AttachEvidence();
      if(showNewEvidence){
    	  OnNewEvidenceAdded(newEvidenceID);
    	  showNewEvidence = false;
       }
	}
    
    public void onBackPressed(){
    	dbHelper.logDebug(0,0, "attach evidence review fragment - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
        dismiss();
    }
    
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/** 
	 * Description: Sizes the dialog to fit the screen, this code is written to support pre honeycomb and post honeycomb devices.
	 */
	@SuppressLint("NewApi")
	private void setDialogSize() {		
		
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int totalWidth = size.x;
			int totalHeight = size.y;
	
			int width = 0;
			int height = 0;
			
			int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());
			
			if(totalWidthInDP <= 320) {//small screen
				width = totalWidth;				
				height = (int) (totalHeight * 0.95);
			}else if(totalWidthInDP < 600) { //medium screen
				width = (int) (totalWidth * 0.95);				
				height = (int) (totalHeight * 0.95);
			}else { //large screen			
				width = (int) (totalWidth * 0.75);				
				height = (int) (totalHeight * 0.75);
			}
	
			getDialog().getWindow().setLayout(width, height);
		}else{
			Display display = getActivity().getWindowManager().getDefaultDisplay();			
			int totalWidth = display.getWidth();
			int totalHeight = display.getHeight();
	
			int width = 0;
			int height = 0;
			
			Log.e("", "Tot Width: " + totalWidth);
			
			int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());
			
			if(totalWidthInDP <= 320) {//small screen
				width = totalWidth;				
				height = (int) (totalHeight * 0.95);
			}else if(totalWidthInDP < 600) { //medium screen
				width = (int) (totalWidth * 0.95);				
				height = (int) (totalHeight * 0.95);
			}else { //large screen			
				width = (int) (totalWidth * 0.75);				
				height = (int) (totalHeight * 0.75);
			}
	
			getDialog().getWindow().setLayout(width, height);
		}
	}

	@Override
	public void onDetach(){
		((ReviewEditorActivity) getActivity()).onEvidenceUpdated();
		super.onDetach();
	}
	
	@Override
	public void dismiss(){
		//Only report evidence updates when the review is not locked
		if(!callback.isLocked()){	
			((ReviewEditorActivity) getActivity()).onEvidenceUpdated();
		}
		super.dismiss();
	}

	/** 
	 * Description: inits the locale storage objects 
	 */
	private void setUpDataObjects() {		
		dbHelper = OneFileDbAdapter.getInstance(getActivity());
		localStorage = (AppStorage)getActivity().getApplicationContext();
		userManager = localStorage.userManager;		
		evidenceDAO = new EvidenceDAO(getActivity().getApplicationContext());
	}
	
	/** 
	 * Description: Sets up the accept button and the evidence flipper the first time the dialog is shown
	 */
	private void AttachEvidence() {
		if (EvidenceFlipper == null) {
			Log.i(TAG, "Attach Evidence Button Pressed");
			
			ImageButton acceptButton = (ImageButton) view.findViewById(R.id.acceptButton);
			
			//Tests if the review is locked
			if(callback.isLocked()){
				acceptButton.setBackgroundResource(R.drawable.content_undo);
			}
			
			acceptButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();							
						}
					});
			EvidenceFlipper = (ViewFlipper) view.findViewById(R.id.assessment_wizard_step4_flipper);
			EvidenceFlipper.setInAnimation(AppStorage.inFromRightAnimation());
			EvidenceFlipper.setOutAnimation(AppStorage.outToLeftAnimation());
			
			//Begin loading the evidence type selector 
			loadEvidenceTypeSelector();
		}
	}

		
	/** 
	 * Description: Loads the evidence type picker
	 */
	private void loadEvidenceTypeSelector() {
		
		//check if the current view for the evidence tab is this evidence type selector
		if (EvidenceFlipper.getDisplayedChild() != 0) {			
			//switch the view back to the type selector
			EvidenceFlipper.setDisplayedChild(0);
		}
		
		ImageButton addEvidenceButton = (ImageButton) view.findViewById(R.id.addEvidenceButton);
		
		//Tests if the review is locked
		if(!callback.isLocked()){
			
			//If the review is being edited the 'Add Evidence' Button will display 
			//the option to add evidence.
			addEvidenceButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					((ReviewEditorActivity) getActivity()).launchAddNewEvidenceFragment();
					
				}
				
			});
		}else{
			addEvidenceButton.setVisibility(View.GONE);
		}
		
		loadEvidenceSelector("0");
	}

	public void OnNewEvidenceAdded(Integer EvidenceID){
		Log.i(TAG, "OnNewEvidenceAdded()");
		ReviewEvidenceRecord er = new ReviewEvidenceRecord();
	
		er.evidenceID = EvidenceID;
				
		//adds this new single evidence record to the existing evidence records for the current review
		((ReviewEditorActivity) getActivity()).getCurrentReview().updateEvidenceRecords(er);
		loadEvidenceSelector(Integer.toString(EvidenceID));
	}
	
	/** 
	 * Description: Loads the Evidence selector
	 */
	private void loadEvidenceSelector(String EvidenceID) {
				
		//If the first step of the evidence tab is displayed (evidence being attached)
		//switch to the second step (current attached evidence being shown).
		if (EvidenceFlipper != null) {
			if (EvidenceFlipper.getDisplayedChild() != 1) {
				EvidenceFlipper.setDisplayedChild(1);
			}
		}

		//Cursor that contains all the evidence that has been attached to this review
		cursor = evidenceDAO.fetchReviewEvidence(userManager.GetLearnerSession().oneFileID,
					userManager.GetUserSession().serverID,
					userManager.GetUserSession().oneFileID,
					((ReviewEditorActivity) getActivity()).getCurrentReview().getLocalID());
		
		if(cursor.getCount() == 0){
			//No attached evidence was found so inform the user
			((RelativeLayout) view.findViewById(R.id.noEvidenceFound)).setVisibility(View.VISIBLE);
		}else{		
			((RelativeLayout) view.findViewById(R.id.noEvidenceFound)).setVisibility(View.GONE);
			
			//Attached evidence was found so get rid of the 'no evidence found' text
			//and display a toast
			//informing the user of how to view the attached evidence
			if(showEvidenceToolTip){
				Toast toast = Toast.makeText(
						getActivity(),
						"Long click on evidence to preview",
						Toast.LENGTH_SHORT);
				toast.show();

				showEvidenceToolTip = false;
			}
		}
		getActivity().startManagingCursor(cursor);
		//get the required text column names and the corresponding layout elements for them to be stored in
		String[] from = new String[] { "fileTitle" };
		int[] to = new int[] { R.id.evidence_room_item_row_title };
		
		File directory = new ContextWrapper(getActivity().getApplicationContext()).getDir(
				"pictures", Context.MODE_PRIVATE);
		String app_dir = directory.getAbsolutePath();

		//Bind data from the cursor adaptor to the Evidence select list adaptor
		ReviewEvidenceSelectCursorAdapter evidence = new ReviewEvidenceSelectCursorAdapter(
				getActivity(), R.layout.evidence_activity_item_row,
				cursor, from, to, app_dir, getActivity().getApplicationContext(), ((ReviewEditorActivity) getActivity()).getCurrentReview());
		
		ListView EvidenceSelectList =  (ListView) view.findViewById(R.id.new_assessment_eveidence_select_list);
		EvidenceSelectList.setAdapter(evidence);
		Log.i("", "ReviewEditorActivity.lockMode: " + lockMode);
		
		boolean editMode = !lockMode; //if in lock mode the user will not be able to delete/attach new evidence
		if (editMode) {			
			EvidenceSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					TextView TextEvidenceID = (TextView) itemView.findViewById(R.id.evidence_room_item_row_id);
					TextView TextEvidenceTitle = (TextView) itemView.findViewById(R.id.evidence_room_item_row_title);
					TextView TextEvidenceType = (TextView) itemView.findViewById(R.id.evidence_room_item_row_type);
					Log.i("evidence click2", ""+ TextEvidenceID.getText());

					if (TextEvidenceType.getText().toString().equalsIgnoreCase("")) {
					}
					ReviewEvidenceRecord er = new ReviewEvidenceRecord();
					String EvidencesString = TextEvidenceID.getText().toString();
					if(EvidencesString == null || EvidencesString.equalsIgnoreCase("")){EvidencesString = "0";}
					
					er.evidenceID = Integer.parseInt(EvidencesString);							
					
					//toggle the use of this evidence on the current review
					TextEvidenceTitle.setTypeface(null, Typeface.BOLD);			
					if(((ReviewEditorActivity) getActivity()).getCurrentReview().updateEvidenceRecords(er)){						
						TextEvidenceTitle.setTypeface(null, Typeface.BOLD);						
						
						itemView.setBackgroundColor(getResources().getColor(R.color.yellow));
					}else{
						TextEvidenceTitle.setTypeface(null, Typeface.NORMAL);
						itemView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					}
					
					evidence.notifyDataSetChanged();
				}
			});
			
			EvidenceSelectList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				//Long click previews the evidence
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					TextView TextEvidenceID = (TextView) view.findViewById(R.id.evidence_room_item_row_id);
					String idString = TextEvidenceID.getText().toString();
									
					File file = null;
					cursor.moveToPosition(position);
					if (cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("photo")) {					
						file = new File(localStorage.storageDirectory
								+ "OneFile_Photo_" + idString + ".0.png");
					} else if (cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("audio")) {
						file = new File(localStorage.storageDirectory
								+ "OneFile_Audio_" + idString + ".0.wav");
					} else if (cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("video")) {
						file = new File(localStorage.storageDirectory
								+ "OneFile_Video_" + idString + ".0.mp4");
					} else if (cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("other")) {
						file = new File(localStorage.storageDirectory
								+ "OneFile_Evidence_" + idString + ".0."
								+ cursor.getString(cursor.getColumnIndex("extension")));				
					}
					
					if(file != null && file.exists()){
						previewEvidence(Integer.parseInt(idString));
					}else if(file != null){
						System.out.println(idString);
						ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				        NetworkInfo m3G = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				        
				        //get the file size to check if the file is bigger than 1MB
						Cursor evidenceCursor = evidenceDAO.fetchEvidenceRecord(Integer.parseInt(idString), userManager.GetUserSession().serverID);
						evidenceCursor.moveToFirst();			

						Integer sizeInBytes = evidenceCursor.getInt(evidenceCursor.getColumnIndex("size_bytes"));
						evidenceCursor.close();
						Float sizeInMB = (float) sizeInBytes;
						
						sizeInMB = sizeInMB / 1024/ 1024;
						
				        if (mWifi != null && mWifi.isConnectedOrConnecting ()) {
							displayAlertBox("This file does not exist on Nomad, do you want to download it from OneFile?", "Yes", "No", null, false, Integer.parseInt(idString));
				        }else{
					        //user connected via 3g
				        	if (m3G != null && m3G.isConnectedOrConnecting () && sizeInMB <= 1) {
								displayAlertBox("This file does not exist on Nomad, do you want to download it from OneFile?", "Yes", "No", null, false, Integer.parseInt(idString));
							}else if (m3G != null && m3G.isConnectedOrConnecting () && sizeInMB > 1) {
								displayAlertBox("This file does not exist on Nomad and is bigger than 1MB. Do you want do download it from OneFile using mobile data?", "Yes", "No", null, false, Integer.parseInt(idString));
					        }else{
					        	displayAlertBox("This file does not exist on Nomad but no internet connection was found.", null, null, "OK", false, null);
					        }
				        }
					}else{
						displayAlertBox("An error has occured when trying to display file. File type is: \""+cursor.getString(cursor.getColumnIndex("type"))+"\" which is unknown to Nomad.", null, null, "OK", false, null);
					}
					return true;					
				}
			});
		}else {			
			
			//Nomad is in lock mode (not editing a review)
			EvidenceSelectList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				//Long click previews the evidence
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					TextView TextEvidenceID = (TextView) view.findViewById(R.id.evidence_room_item_row_id);
					String idString = TextEvidenceID.getText().toString();
					previewEvidence(Integer.parseInt(idString));

					return false;
				}
			});
		}
	}
	
	/**
	 * @param requestedFile File object that requires the correct file type to be determined (based on its file extension)
	 * @return A String representation of the document type to view the file from an applications source uri
	 */
	private String getFiletypeFromExtenion(File requestedFile){

		return dbHelper.getFileTypeFromExtension(getExtension(requestedFile), userManager.GetUserSession().serverID);
	}
	/**
	 * @param f File to get the extension from
	 * @return The extension as string
	 */
	private static String getExtension(File f) {
	    String ext = null;
	    String s = f.getName();
	    int i = s.lastIndexOf('.');

	    if (i > 0 &&  i < s.length() - 1) {
	        ext = s.substring(i+1).toLowerCase(Locale.US);
	    }
	    return ext;
	}
	
	private void previewEvidence(Integer evidenceID) {
		String Salt = "";
		String InitVector = "";	
		float id = -1;
		String evidenceType = "";
		String extension = "";
		
		//get the saved encryption details from the database and the local id and the type of evidence
		Cursor cursor = evidenceDAO.fetchEvidenceRecord(evidenceID, userManager.GetUserSession().serverID);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			id = cursor.getInt(cursor.getColumnIndex("_id"));
			evidenceType = cursor.getString(2);
			extension = cursor.getString(cursor.getColumnIndex("extension"));
			InitVector = cursor.getString(cursor.getColumnIndex("inputVector"));
			Salt = cursor.getString(cursor.getColumnIndex("salt"));
		}		
		cursor.close();
		
		//this is the default file type that we will open and it will be changed based on the type of the media we are opening
		String filetype = "image/jpg";
		File file = null;
		File doutput = new File(localStorage.storageDirectory + "decryptedPhoto.png");		
		if (evidenceType.equalsIgnoreCase("photo")) {			
			file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".png");
			doutput = new File(localStorage.storageDirectory + "decryptedPhoto.png");
			filetype = "image/png";
		} else if (evidenceType.equalsIgnoreCase("audio")) {
			file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav");
			doutput = new File(localStorage.storageDirectory + "decryptedAudio.wav");
			filetype = "audio/wav";
		} else if (evidenceType.equalsIgnoreCase("video")) {
			file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4");
			doutput = new File(localStorage.storageDirectory + "decryptedVideo.mp4");
			filetype = "video/mp4";
		} else if (evidenceType.equalsIgnoreCase("other")) {
			file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + id + "." + extension);
			doutput = new File(localStorage.storageDirectory + "decryptedFile." + extension);
			filetype = getFiletypeFromExtenion(file);
		}
		
		//fall back to a 3gp audio file when no wav file exists
		if (evidenceType.equalsIgnoreCase("audio") && !file.exists()) {
			file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id	+ ".3gp");
			doutput = new File(localStorage.storageDirectory + "decryptedAudio.3gp");

		}				
		
		if (file == null) {
			displayAlertBox("An error has occured when trying to display file. File type is: \""+evidenceType+"\" which is unknown to Nomad.", null, null, "OK", false, null);
			return;
		}
		
		//check if the file is encrypted based on the saved encryption settings
		boolean fileEncrypted = false;
		try {
			doutput.createNewFile();
		} catch (IOException e1) {
		
			e1.printStackTrace();
		}
	
		if (InitVector != null) {
			if (!InitVector.equals("")) {
				fileEncrypted = true;
			}
		}
	
		Uri tmpFileUri;
		if (fileEncrypted) {
			// fileEncrypted
			tmpFileUri = Uri.fromFile(doutput);
		} else {
			//File is unencrypted
			tmpFileUri = Uri.fromFile(file);
		}
		
		//final copies to be accessed from the inner classes
		final boolean FileIsEncrypted = fileEncrypted;
		final File input = file; 
		final File output = doutput;
		final String IniVector = InitVector;
		final String SALT = Salt;
		final Uri fileUri = tmpFileUri;
		final String filetype2 = filetype;
		
		float fsize = file.length();
		NomadUtility.bytesToMeg(fsize);
		
		//check if it is still encrypting
		if(FileIsEncrypted){
			
			if(localStorage.isEncryptingOrDecrypting()){			
				Toast.makeText(getActivity().getApplicationContext(), "Please wait until all files have finished encrypting/decrypting...", Toast.LENGTH_LONG).show();
			}else{
				final DecryptFile fileDecrypter = new DecryptFile(input, output, IniVector, SALT);
				fileDecrypter.execute(-1);
				
				//check if the file has been decrypted before attempting to open it
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				  public void run() {
				    if(fileDecrypter.isRunning){
				      handler.postDelayed(this, 500);
				    } else if(fileDecrypter.failed){
				      displayAlertBox("The file could not be decrypted.", null, null, "OK", false, null);
				    } else {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						Log.i("ONEFILE", "Opening filetype '"+filetype2+"'");
						intent.setDataAndType(fileUri, filetype2);
						Log.i(TAG, "File URI= "+fileUri);
						Log.i(TAG, "File Type= "+filetype2);
						try{							
							startActivityForResult(intent, 4000);
						}catch(ActivityNotFoundException e){
							e.printStackTrace();
							displayAlertBox("There is no app installed to open this type of file.", null, null, "OK", false, null);															
						}			
				    }
				  }
				}, 500);							
			}
		}else{
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			Log.i("ONEFILE", "Opening filetype '"+filetype2+"'");
			intent.setDataAndType(fileUri, filetype2);
			Log.i(TAG, "File URI= "+fileUri);
			Log.i(TAG, "File Type= "+filetype2);
			try{							
				startActivityForResult(intent, 4000);
			}catch(ActivityNotFoundException e){
				e.printStackTrace();
				displayAlertBox("There is no app installed to open this type of file.", null, null, "OK", false, null);															
			}
		}
	}
	
	/** 
	 * Description: Decrypts an evidence file in the background while showing a progress dialog
	 */
	private class DecryptFile extends AsyncTask <Object, Integer, Void> {
		private File input;
		private File output;
		private String InitVector;
		private String Salt;
		public boolean isRunning = true;
		public boolean failed = false;
		ProgressDialog dialog;
		
		public DecryptFile(File input, File output, String InitVector, String Salt){
			this.input = input;
			this.output = output;
			this.InitVector = InitVector;
			this.Salt = Salt;
		}
		
		protected void onPreExecute(){
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Decrypting evidence...");
			dialog.setIndeterminate(true); 
			dialog.setCancelable(false);
			dialog.show();		
		}
		@Override
		protected Void doInBackground(Object... params) {
			
			//DECRYPT FILE TO OUTPUT
			Log.i(TAG, "Decrypting file");
			 //check if the build version supports the new crypto API 
			 if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
		 				Log.i(TAG, "Decrypting with DES");
		 		    	byte[] keyAsBytes = Base64.decode(InitVector, Base64.DEFAULT);		 		    	
		 				SecretKey key = new SecretKeySpec(keyAsBytes, 0, keyAsBytes.length, "DES");
		 				try{
		 		           DesEncrypter encrypter = new DesEncrypter(key);
		 		           encrypter.decrypt(new FileInputStream(input), new FileOutputStream(output));
		 				}catch (Exception e1){
		 					e1.printStackTrace();
		 					failed = true;
		 				}
			 }else{
		 				Crypto crypto = new Crypto(getID());
		 				try{
		 					crypto.setupDecrypt(InitVector, Salt);
		 					crypto.ReadEncryptedFile(input, output);
		 				}catch (Exception e1){
		 					e1.printStackTrace();
		 					failed = true;
		 				}
		 		}
			 
			 return null;
		}
		private String getID(){	  
			   DeviceUuidFactory getID = new DeviceUuidFactory(getActivity().getApplicationContext());
			   UUID ID = getID.getDeviceUuid();		   
			   return ID.toString();
		} 
		@Override
		protected void onCancelled(){
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			
			isRunning = false;
			dialog.dismiss();
		}
		
	}

	/** 
	 * Description: Shows an alert dialog to the user and gets their response
	 */
	protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable, Integer taskID) {
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog
				.newInstance("OneFile Nomad", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);
		nomadAlertDialog.setCallback(this);
		nomadAlertDialog.show(fm, "NomadAlertDialog");
		
	}
	@Override
	public void onPositiveSelection(Integer taskID) {
		if(taskID > 0){
		System.out.println("THE TASK ID IS "+taskID);
		
			Cursor evidenceCursor = evidenceDAO.fetchEvidenceRecord(taskID, userManager.GetUserSession().serverID);
			evidenceCursor.moveToFirst();
			
			DownloadEvidenceFromOnefile defo = new DownloadEvidenceFromOnefile();
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Bundle bundle = new Bundle();
			bundle.putInt("onefileID", evidenceCursor.getInt(evidenceCursor.getColumnIndex("onefileID")));
			bundle.putInt("sizeInBytes", evidenceCursor.getInt(evidenceCursor.getColumnIndex("size_bytes")));
			bundle.putFloat("localID", evidenceCursor.getInt(evidenceCursor.getColumnIndex("_id")));
			bundle.putString("fileType", evidenceCursor.getString(evidenceCursor.getColumnIndex("type")));
			bundle.putString("fileTitle", evidenceCursor.getString(evidenceCursor.getColumnIndex("fileTitle")));
			bundle.putString("extension", evidenceCursor.getString(evidenceCursor.getColumnIndex("extension")));
			bundle.putInt("intServerID", evidenceCursor.getInt(evidenceCursor.getColumnIndex("serverID")));
			bundle.putInt("callback", 3);
			evidenceCursor.close();
			
			defo.setArguments(bundle);
			defo.setUpCallback(this);
			defo.show(fm, "loginInfoSyncFragment");
		}
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		
	}

	@Override
	public void onCancelSelection(Integer taskID) {

	}

	public void openAttachment(Integer id) {
		previewEvidence(id);
	}

	public void setLockMode(Boolean lockMode) {
		this.lockMode = lockMode;
		
	}

}
