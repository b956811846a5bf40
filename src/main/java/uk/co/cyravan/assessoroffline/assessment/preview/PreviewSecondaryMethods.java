/*
 * Shows the secondary methods stored in one assessment's draft as a list. onCreate gets the
 * assessment ID from the launching intent. When the activity is recreated, restoreState instead
 * reopens the database and rebuilds the user and learner sessions from the saved Bundle. The
 * cursor is then fetched by assessment ID and the session user's serverID, and each row's
 * "Assessment_method_description" goes into the row title. onSaveInstanceState writes the keys
 * that restoreState reads, so the two must use the same key names.
 */
package uk.co.cyravan.assessoroffline.assessment.preview;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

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

public class PreviewSecondaryMethods extends NomadActivity {

	private String TAG = "PreviewSecondaryMethods";
	private OneFileDbAdapter dbHelper;
	private AppStorage localStorage;
	private UserManager userManager;
	/**
	 * Starts empty and is replaced either from the intent extras or from the saved Bundle before
	 * the query runs.
	 */
	private String AssessmentID="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Secondary Methods");
		setTitleColor(getResources().getColor(R.color.nomadblue));
		// A non-null Bundle means the activity is being recreated, so the database connection and
		// sessions are rebuilt from saved values rather than taken as they are.
		if(savedInstanceState != null) {
			Log.i(TAG, "savedInstanceState != null");
			Log.i(TAG, "Resetting session from saved instance");
			restoreState(savedInstanceState);
		}
		else{
			dbHelper = OneFileDbAdapter.getInstance(this);
			// The launching intent must carry extras with an "AssessmentID" entry; getExtras()
			// returns null when there are none.
			AssessmentID = getIntent().getExtras().getString("AssessmentID");
			// The application object must be an AppStorage, otherwise this cast throws
			// ClassCastException.
			localStorage = (AppStorage) getApplicationContext();
	        userManager = localStorage.userManager;
		}
		setContentView(R.layout.body_new_assessment_signed_preview_secondary_methods);
		
		// Both branches above must have set dbHelper, AssessmentID and a user session before this
		// query runs.
		Cursor cursor = dbHelper.fetchDraftSecondaryMethods(AssessmentID,userManager.GetUserSession().serverID);
		// Hands the cursor's lifecycle to the activity, so it is deactivated, requeried and closed
		// along with the activity.
		startManagingCursor(cursor);
		String[] from = new String[]{"Assessment_method_description"};
		// Pairs by index with the from array, so the description column is written into the row's
		// title TextView.
		int[] to = new int[]{ R.id.assessment_preview_secondary_method_title};
		AssessmentPreviewMethodsAdapter methodsAdapater = new AssessmentPreviewMethodsAdapter(this,R.layout.body_new_assessment_signed_preview_secondary_methods_row,cursor,from,to);
		ListView StandardsList = (ListView) findViewById(R.id.assessment_preview_methods_list);
		StandardsList.setAdapter(methodsAdapater);
	}
	
	/**
	 * Reopens the database file in the app's files directory. An UnsatisfiedLinkError means
	 * SQLCipher's native libraries are not loaded yet, so they are loaded and the open is tried
	 * once more. A second failure propagates.
	 */
	private void restoreState(Bundle savedInstanceState){
		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext()); 
		try{
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}  
		catch(UnsatisfiedLinkError e){
			Log.e(TAG,"Loading C libraries");
			SQLiteDatabase.loadLibs(this);
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}
		localStorage = (AppStorage) getApplicationContext();
    	userManager = localStorage.userManager;
    	// Hands the whole Bundle to AppStorage before the sessions are rebuilt from the individual
    	// keys below.
    	localStorage.setAppStorageVariables(savedInstanceState);	
    	AssessmentID = savedInstanceState.getString("AssessmentID");
    	
    	// Bundle.getInt returns 0 for a missing key, so a missing serverID looks up users on
    	// server 0.
    	Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username  = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");
		Integer userType = savedInstanceState.getInt("userType");
		User returnedUser = null;
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());
		// userType decides which DAO looks up the session user by its oneFileID on the saved
		// server.
		if(userType == User.ASSESSOR){
			returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID,serverID);
		}
		else if(userType == User.LEARNER){
			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID,serverID);
		}
		// The saved serverID, domain and credentials are set on the looked-up user before it
		// becomes the session user.
		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;
		userManager.SetUserSession(returnedUser);
		// The learner session is rebuilt separately, looked up by the saved learner ID on the same
		// server.
		Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID,serverID);
		userManager.SetLearnerSession(returnedLearner);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	      Log.i(TAG, "onSaveInstanceState() Called");
	      savedInstanceState.putInt("userType",userManager.GetUserSession().userType);
	      savedInstanceState.putString("firstname",userManager.GetUserSession().firstname);
		  savedInstanceState.putString("lastname",userManager.GetUserSession().lastname);
		  savedInstanceState.putInt("serverID", userManager.GetUserSession().serverID);
		  savedInstanceState.putString("domain",userManager.GetUserSession().domain);
		  savedInstanceState.putInt("oneFileID", userManager.GetUserSession().oneFileID);
		  savedInstanceState.putBoolean("encryptEvidence", userManager.GetUserSession().encryptEvidence);
		  savedInstanceState.putInt("centreID", userManager.GetUserSession().centreID);
		  savedInstanceState.putBoolean("WiFiOnly", userManager.GetUserSession().WiFiOnly);  
		  savedInstanceState.putString("username",userManager.GetUserSession().username);
		  savedInstanceState.putString("password",userManager.GetUserSession().password);
		  savedInstanceState.putInt("LearnerOneFileID",userManager.GetLearnerSession().oneFileID);
		  savedInstanceState.putString("AssessmentID", AssessmentID);
		  savedInstanceState.putString("email",localStorage.email);
		  savedInstanceState.putString("emailPassword",localStorage.emailPassword);
		  savedInstanceState.putBoolean("emailSession",localStorage.emailSession);
		  savedInstanceState.putBoolean("facebookSession",localStorage.facebookSession);
		  savedInstanceState.putString("KeychainID",localStorage.KeychainID);
		  savedInstanceState.putString("fbToken",localStorage.fbToken);
		  savedInstanceState.putString("Password",localStorage.Password);
	      super.onSaveInstanceState(savedInstanceState);
	    }

	/**
	 * Left empty, so toggling the menu has no effect on this screen.
	 */
	@Override
	protected void toggleMenu() {
	}
}
