package uk.co.cyravan.assessoroffline.assessment.preview;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class PreviewEvidence extends NomadActivity {	

	private String TAG = "PreviewEvidence";
	private ViewFlipper flipper;
	private OneFileDbAdapter dbHelper;
	// Store Class Variables
	private AppStorage localStorage;
	// Store User Manager class
	private UserManager userManager;
	private boolean showEvidenceToolTip = true;
	private String AssessmentID = "";

	
	@Override
	protected void toggleMenu() {
		// Do nothing as you dont want the menu in the room
	}

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Assessment Evidence");
		setTitleColor(getResources().getColor(R.color.nomadblue));
		
		if (savedInstanceState != null) {
			Log.i(TAG,"savedInstanceState != null");
			Log.i(TAG,"Resetting session from saved instance");
			this.restoreState(savedInstanceState);
		}else{
			this.dbHelper = OneFileDbAdapter.getInstance(this);
			AssessmentID = getIntent().getExtras().getString("AssessmentID");
			localStorage = (AppStorage) this.getApplicationContext(); 
			this.userManager = localStorage.userManager;
		}
		setContentView(R.layout.assessment_signed_preview_evidence);
		
        Log.i("Assessment criteria previewer","Load assessment criteria with id: "+AssessmentID);


		flipper = (ViewFlipper) findViewById(R.id.preview_assessment_evidence_flipper);

		flipper.setInAnimation(AppStorage.inFromRightAnimation());
		flipper.setOutAnimation(AppStorage.outToLeftAnimation());
		
		/**
		 * As the app has been reloaded the flipper has now reset to child 0 so 
		 * we need to ensure that the selected child it correct and reload it if needed
		 */
		flipper.showNext();
		flipper.showPrevious();
		loadEvidenceSelector();
		
	}
	
	
    @SuppressWarnings("deprecation")
	private void restoreState(Bundle savedInstanceState) {
		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
    	try{
    		dbHelper = OneFileDbAdapter.getInstance(this);
    		String dbPath = this.getFilesDir()+"/onefile.db";
    		dbHelper.openDatabase(dbPath);
    	} catch (java.lang.UnsatisfiedLinkError e) {
    		Log.e(TAG, "Loading C libraries");
    		SQLiteDatabase.loadLibs(this);
    		// Initiate database connection
    		dbHelper = OneFileDbAdapter.getInstance(this);
    		String dbPath = this.getFilesDir()+"/onefile.db";
    		dbHelper.openDatabase(dbPath);
    	}
    	// Setup local storage
		localStorage = (AppStorage) this.getApplicationContext(); 
		this.userManager = localStorage.userManager;	
		this.localStorage.setAppStorageVariables(savedInstanceState);
		
		// Get variables from saved instance
		Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");
		AssessmentID = savedInstanceState.getString("AssessmentID");
		
		// Get UserType
		Integer userType = savedInstanceState.getInt("userType");
		User returnedUser = null;
		AssessorDAO assessorDAO = new AssessorDAO(this.getApplicationContext());
		if(userType == User.ASSESSOR){	
			returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);
		}else if(userType == User.LEARNER){
			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
		}
		// Restore the user's connection details
		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;
		
        // Set LoggingIn SESSION
		userManager.SetUserSession(returnedUser);

        // Get Learner data and output class variables
        Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
        Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID, serverID);

        // Set LoggingIn SESSION
        userManager.SetLearnerSession(returnedLearner);

	}
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState() Called");
		
        // Save User session
		savedInstanceState.putInt("userType", userManager.GetUserSession().userType);
		savedInstanceState.putString("firstname", userManager.GetUserSession().firstname);
		savedInstanceState.putString("lastname", userManager.GetUserSession().lastname);
		savedInstanceState.putInt("serverID", userManager.GetUserSession().serverID);
		savedInstanceState.putString("domain", userManager.GetUserSession().domain);
		savedInstanceState.putInt("oneFileID", userManager.GetUserSession().oneFileID);
		savedInstanceState.putBoolean("encryptEvidence", userManager.GetUserSession().encryptEvidence);
		savedInstanceState.putInt("centreID", userManager.GetUserSession().centreID);
		savedInstanceState.putBoolean("WiFiOnly", userManager.GetUserSession().WiFiOnly);
		savedInstanceState.putString("username",  userManager.GetUserSession().username);
		savedInstanceState.putString("password",   userManager.GetUserSession().password);

		// Save learner session, assessment and app storage values
        savedInstanceState.putInt("LearnerOneFileID",  userManager.GetLearnerSession().oneFileID);
        savedInstanceState.putString("AssessmentID", AssessmentID);
        savedInstanceState.putString("email", localStorage.email);
        savedInstanceState.putString("emailPassword", localStorage.emailPassword);
        savedInstanceState.putBoolean("emailSession", localStorage.emailSession);
        savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);
        savedInstanceState.putString("KeychainID", localStorage.KeychainID);
        savedInstanceState.putString("fbToken", localStorage.fbToken);
        savedInstanceState.putString("Password", localStorage.Password);
    	super.onSaveInstanceState(savedInstanceState);
	}


	private void loadEvidenceSelector() {
		/**
		 * When the first flipper child is shown hit the database and
		 * load all the evidence for that assessment.
		 * As the list view has a long hold item click a tool tip pops up to let the 
		 * user know that they can long click to preview the evidence
		 */
        Log.i("current fliiper value",flipper.getDisplayedChild()+"");
        if(showEvidenceToolTip){
            Toast toast = Toast.makeText(this, "Long click on evidence to preview", Toast.LENGTH_LONG);
            toast.show();
            showEvidenceToolTip = false;
        }
		if(flipper.getDisplayedChild() == 0){
	        Cursor cursor = dbHelper.fetchDraftEvidence(AssessmentID,userManager.GetUserSession().serverID);
	        Log.i("EVIDENCE COUNT:","IS "+cursor.getCount());
	        startManagingCursor(cursor);
	        // The desired columns to be bound
	        String[] from = new String[] { "fileTitle" };
	        // the XML defined views which the data will be bound to
	        int[] to = new int[] { R.id.evidence_room_item_row_title };
	        ContextWrapper cw = new ContextWrapper(getApplicationContext());
	        // path to the app's private "pictures" directory
	        File directory = cw.getDir("pictures", Context.MODE_PRIVATE);
	        String app_dir = directory.getAbsolutePath();
	        // create the adapter using the cursor pointing to the desired data 
	        //as well as the layout information
	        EvidencePreviewCursorAdapter standardsAdapter = new EvidencePreviewCursorAdapter(
	                getApplicationContext(), R.layout.assessment_signed_preview_evidence_item_row,
	                cursor, from, to, app_dir);
			// Set up list view
	        ListView StandardsList = (ListView) findViewById(R.id.assessment_evidence_listview);
	        StandardsList.setAdapter(standardsAdapter);
	        StandardsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position,long rowId) {
					TextView TextEvidenceID = (TextView) view.findViewById(R.id.evidence_room_item_row_id);
					String idString = TextEvidenceID.getText().toString();
					float id = Integer.parseInt(idString);
					Log.i(TAG, "ID= "+id);
					
					ContextWrapper cw = new ContextWrapper(getApplicationContext());
					// path to the app's private "pictures" directory
					File directory = cw.getDir("pictures", Context.MODE_PRIVATE);
					String app_dir = directory.getAbsolutePath();
					// Default file in the pictures directory
					File file = new File(app_dir,id+".png");
					
					// Get the evidence type and then open the correct last part of the file name 
					// dependent on that type
					TextView TextEvidenceType = (TextView) view.findViewById(R.id.evidence_room_evidence_type);
					String evidenceType = TextEvidenceType.getText().toString();
					Log.i(TAG,"Evidence TYpe = "+ evidenceType);
					String filetype= "image/jpg";
					if(evidenceType.equalsIgnoreCase("photo")){
						file = new File(localStorage.storageDirectory+"OneFile_Photo_"+id+".png");
						filetype= "image/png";
					}else if(evidenceType.equalsIgnoreCase("audio")){
						file = new File(localStorage.storageDirectory+"OneFile_Audio_"+id+".wav");
						filetype= "audio/wav";
					}else if(evidenceType.equalsIgnoreCase("video")){
						file = new File(localStorage.storageDirectory+"OneFile_Video_"+id+".mp4");
						filetype= "video/mp4";
					}else if(evidenceType.equalsIgnoreCase("other")){
						file = new File(localStorage.storageDirectory+"OneFile_Evidence_"+id+".pdf");
						filetype = getFiletypeFromExtenion(file);
					}
					
					// Check whether the file exists and if not its OneFile audio evidence so make 3gp file
					if(evidenceType.equalsIgnoreCase("audio")&& !file.exists()){
						file = new File(localStorage.storageDirectory+"OneFile_Audio_"+id+".3gp");
					}
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// Get URI and MIME type of file
					Uri fileUri = Uri.fromFile(file);
					Log.i(TAG, "File URI= "+fileUri);
					Log.i(TAG, "File Type= "+filetype);
					Log.i("ONEFILE","Opening filetype '"+filetype+"'");
					intent.setDataAndType(fileUri, filetype);
					startActivity(intent);
					
					return false;
				}
	        	
	        });
        }
	}
	/**
	 * Fetch filetype from sql lite db
	 */
	private String getFiletypeFromExtenion(File requestedFile){
		return dbHelper.getFileTypeFromExtension(getExtension(requestedFile), userManager.GetUserSession().serverID);
	}
	
	/**
	 * get lowercase string extension regardless of case
	 */
	private static String getExtension(File file) {
	    String ext = null;
	    String s = file.getName();
	    int i = s.lastIndexOf('.');

	    if (i > 0 &&  i < s.length() - 1) {
	       ext = s.substring(i+1).toLowerCase(Locale.US);
	    }
	    return ext;
	}
}
