package uk.co.cyravan.assessoroffline.assessment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.signatures.SignatureView;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Screen where the learner draws a signature that is then stored against the assessment passed in
 * the intent extras.
 */
public class SignActivity extends NomadActivity {

	// logging
	private String TAG = "SignActivity";
	
	// local storage variables
	private AppStorage localStorage;

	// User management
	private UserManager userManager;
	private OneFileDbAdapter dbHelper;
	
	// Interface
	private LinearLayout base;
	private SignatureView signatureView; // View object
	
	// on a large screen?
	private boolean onTabletScreen = false;

	// The assessment
	private Assessment assessment;

	// get the customisable terminology
	private CustomTerminology terminology = CustomTerminology.getInstance();
	
	
	// onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_layout);

		// get a reference to the local storage object
		localStorage = (AppStorage) getApplicationContext();
		userManager = localStorage.userManager;		
		
		// Runs before the extras and the UI so the database and user and learner sessions are
		// rebuilt first; onCreateOptionsMenu and signing read those sessions.
		if (savedInstanceState != null) {
			Log.i(TAG, "savedInstanceState != null");
			Log.i(TAG, "Resetting session from saved instance");
			restoreState(savedInstanceState);
		}

		// get the bundle extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The assessment always comes from the intent extras, even when the activity is
			// recreated.
			this.assessment = (Assessment) extras.getSerializable("Assessment");
		}

		// Check if we're on a large screen
		View largeScreenMarker = findViewById(R.id.largeScreenSignatureMarker);
		// The layout variant decides this, and SignatureView uses it to choose the date text size.
		if (largeScreenMarker != null) {
			onTabletScreen = true;
		} else {
			onTabletScreen = false;
		}
		
		setUI();
		
		CharSequence text = "The learner can write their signature using their finger or stylus.";
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(getApplicationContext(), text, duration);
		toast.show();
		
	}

	/**
	 * method to handle menu specific actions
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;

		// close activity
		case R.id.cancel:
			this.onBackPressed();
			break;

		// clear UI
		case R.id.retry:
			clearUI();

			break;

		// save signature
		case R.id.save:
			signAssessment();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Build the menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.signing_menu, menu);
		// Needs a learner session to be set, which restoreState provides after the activity is
		// recreated.
		setTitle(userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname + " signature");
		return true;
	}
	
	/**
	 * method to restore parcelable variables
	 * @param savedInstanceState - the bundle to be read
	 */
	private void restoreState(Bundle savedInstanceState) {

		// data access objects
		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());


		// create the database to get user details
		try{
			// UnsatisfiedLinkError means the SQLCipher native libraries are not loaded yet, so
			// they are loaded and the open is retried once.
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}
		catch(UnsatisfiedLinkError e){
			Log.e(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(this);
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}

		// reset valued local storage variables
		localStorage.setAppStorageVariables(savedInstanceState);

		// user session variables
		Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");

		// check who to create
		Integer userType = savedInstanceState.getInt("userType");
		User returnedUser = null;
		// Only assessor and learner user types are looked up here.
		if (userType == User.ASSESSOR) {
			returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);
		} else if (userType == User.LEARNER) {
			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
		}

		// set the return user details
		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;

		// The saved credentials overwrite the ones loaded from the database before the session is
		// set.
		userManager.SetUserSession(returnedUser);

		// get the learner from the database
		Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID, serverID);

		userManager.SetLearnerSession(returnedLearner);
	}
	
	/**
	 * method to write parcelable variables
	 * @param savedInstanceState - the bundle to be written to
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState() Called");

		// Every key read back in restoreState must be written here under the same name.
		savedInstanceState.putInt("userType", userManager.GetUserSession().userType);
		savedInstanceState.putString("firstname", userManager.GetUserSession().firstname);
		savedInstanceState.putString("lastname", userManager.GetUserSession().lastname);
		savedInstanceState.putInt("serverID", userManager.GetUserSession().serverID);
		savedInstanceState.putString("domain", userManager.GetUserSession().domain);
		savedInstanceState.putInt("oneFileID", userManager.GetUserSession().oneFileID);
		savedInstanceState.putBoolean("encryptEvidence", userManager.GetUserSession().encryptEvidence);
		savedInstanceState.putInt("centreID", userManager.GetUserSession().centreID);
		savedInstanceState.putBoolean("WiFiOnly", userManager.GetUserSession().WiFiOnly);
		savedInstanceState.putString("username", userManager.GetUserSession().username);
		savedInstanceState.putString("password", userManager.GetUserSession().password);

		// put learner one file id so we can get back the current learner
		savedInstanceState.putInt("LearnerOneFileID", userManager.GetLearnerSession().oneFileID);

		// put the assessment 
		savedInstanceState.putSerializable("Assessment", assessment);

		// in case anything else has happened
		savedInstanceState.putString("email", localStorage.email);
		savedInstanceState.putString("emailPassword", localStorage.emailPassword);
		savedInstanceState.putBoolean("emailSession", localStorage.emailSession);
		savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);
		savedInstanceState.putString("KeychainID", localStorage.KeychainID);
		savedInstanceState.putString("fbToken", localStorage.fbToken);
		savedInstanceState.putString("Password", localStorage.Password);

		// Called last, after all the session values are in the bundle.
		super.onSaveInstanceState(savedInstanceState);
	}
	

	/**
	 * Sets up the Canvas as SignatureView has no layout. Adds it to the base linear layout.
	 */
	private void setUI() {
		base = (LinearLayout) findViewById(R.id.sigLayout);
		
		// declaration header
		TextView learnerDeclaration = (TextView) findViewById(R.id.learnerDeclaration);
		learnerDeclaration.setText("I agree that the information provided in this " + terminology.getAssessment() + " is an accurate account of what has taken place.");      
		
		

		signatureView = new SignatureView(this, onTabletScreen);
		base.addView(signatureView);
	}

	/**
	 * Reset the layout and user interface, creating SignatureView again.
	 */
	private void clearUI() {
		// Inflating the layout again throws away the old SignatureView and its bitmap, so the new
		// view gets a blank bitmap and a fresh date stamp.
		setContentView(R.layout.signature_layout);

		// Check if we're on a large screen
		View largeScreenMarker = findViewById(R.id.largeScreenSignatureMarker);
		if (largeScreenMarker != null) {
			onTabletScreen = true;
		} else {
			onTabletScreen = false;
		}
		
		setUI();
	}

	/**
	 * Start signing task on a background thread.
	 */
	private void signAssessment() {

		SignAssessmentTask signAssessmentTask = new SignAssessmentTask();
		// The argument is never read by doInBackground.
		signAssessmentTask.execute(-1);
	}
	

	@Override
	protected void toggleMenu() {
	}

	/**
	 * Handles signing the assessment on a background thread.
	 */
	private class SignAssessmentTask extends AsyncTask<Object, Integer, Void> {
		private ProgressDialog dialog;

		public SignAssessmentTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(SignActivity.this, 0);
			dialog.setMessage("Saving signature...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);

			// Shows a non-cancellable dialog that covers the pad while saving, so no new strokes
			// can be drawn.
			if (dialog != null) {
				dialog.show();
			}

		}

		@Override
		protected Void doInBackground(Object... params) {



			// mBitmap holds only the finished strokes and the date stamp, not the grey background
			// or a stroke still being drawn.
			Bitmap signedSignature = signatureView.mBitmap;



            assessment.sign(SignActivity.this,signedSignature,userManager.GetUserSession(),userManager.GetLearnerSession().oneFileID);

            return null;
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {

			// Checked first so a dialog that is already closed is not dismissed again.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}


			// RESULT_OK is only set after sign has returned.
			setResult(RESULT_OK);
			finish();


			super.onPostExecute(result);
		}

	}
}
