/*
 * Runs the login screen. On creation it measures the screen and stores widths for the sliding
 * menu, then either sets up the encrypted database on a background task behind a progress notice
 * or opens the existing one. It then builds the form, selects the live server and tries an
 * automatic login from saved preferences. Server choice comes from two segmented radio groups
 * whose change events feed setLoginServer, which keeps the static intLoginServer and the button
 * styling in step. A login press validates the form, and connect hands the credentials and server
 * in a Bundle to either a key-chain dialog or a sync dialog.
 */
package uk.co.cyravan.assessoroffline.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.DatabaseUpgradingNoticeFragment;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroup;
import uk.co.cyravan.assessoroffline.facebook.Facebook;
import uk.co.cyravan.assessoroffline.facebook.LoginButton;
import uk.co.cyravan.assessoroffline.facebook.SessionEvents;
import uk.co.cyravan.assessoroffline.facebook.SessionStore;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.techsupport.SupportLoginTypeFragment;

/**
 * Serves as the progress callback for database setup, as the listener for both server radio
 * groups, and as the callback target for the alert dialogs it shows.
 */
public class LoginActivity extends FragmentActivity implements SyncTaskCallback, RadioGroup.OnCheckedChangeListener, AlertDialogCallback {

	/**
	 * Static, and replaced with a new client by every initFacebookLogin call. connect reads its
	 * access token for Facebook logins.
	 */
	public static Facebook mFacebook;
	private String TAG = "LoginActivity";
	/**
	 * Kept current by the text watchers so onConfigurationChanged can refill the fields after it
	 * inflates a fresh layout.
	 */
	private String userNameForRotation = "";
	private String passwordForRotation = "";
	/**
	 * Set when onPostExecute cannot dismiss the database notice because the state is already
	 * saved. onResume clears it and dismisses the notice instead.
	 */
	private boolean dismissDatabaseNoticeOnResume = false;
	private TextView AndroidVersion;

	// Facebook login variables
	private LoginButton mLoginButton;

	/**
	 * Static selected-server value, starting at 0. It is overwritten at the end of every
	 * setLoginServer call and by checkLoggedIn from saved preferences.
	 */
	public static Integer intLoginServer = 0;
	/**
	 * Static login state. The login click or checkLoggedIn sets username and password, and connect
	 * reads them and records the connection type.
	 */
	public static Integer loginConnectionType;
	public static String username;
	public static String password;
	/**
	 * Set only by the username focus handler, holding the case-normalised text.
	 */
	public static String userName;
	private SegmentedRadioGroup inhouseServerRadioGroup;
	/**
	 * Assigned on the background thread during first-run setup, or in setupDatabaseHelper on later
	 * runs.
	 */
	private OneFileDbAdapter DBAdapter;
	/**
	 * Null until setupDatabaseHelper runs. The login click and checkNomadFolderExists both rely on
	 * initialize having set it.
	 */
	private AppStorage localStorage;
	private LoginInfoSyncFragment loginInfoSyncFragment;
	private SharedPreferences shared;
	private KeyChainAuthentication keyChainAuth;
	private DatabaseUpgradingNoticeFragment databaseUpgradingNoticeFragment;

	//Screen size info
	private Integer sliderSizePortrate;
	/**
	 * Computed in getScreenInfo and saved to the default preferences under portrateSliderSize and
	 * landscapeSliderSize.
	 */
	private Integer sliderSizeLandscape;
	
	// Login form variables
	private Button settingsLoginButton;
	private EditText usernameField;
	private EditText passwordField;
	private SegmentedRadioGroup segmentedRG;
	private RadioButton live;
	private RadioButton demo;
	private RadioButton qa;

	private RadioButton uat;
	private RadioButton uat2;
	private RadioButton beta;
	/**
	 * Fetched lazily by the database task and by connect, and shared between them.
	 */
	private FragmentManager fm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getScreenInfo runs before any layout because it only needs display metrics. On first
		// run, initialize is deferred to the task's onPostExecute, so the rest of onCreate
		// proceeds while the database is still being built.
		Log.i(TAG, "/// onCreate");
		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getScreenInfo();
		
		// first_run defaults to true, so a fresh install takes the background setup path.
		if (checkIfFirstRun()) {
			initializeDatabase();
		} else {
			initialize();
		}	
		setContentView(R.layout.login_activity_layout);
		mapUI();
		displayNomadVersion();
		displayAndroidVersion();
		renameOnefileFolder();
		setupButtons();
		// Live is the default selection. checkLoggedIn may then replace intLoginServer with a
		// saved value and start connecting straight away.
		setLoginServer(NomadConstants.SERVER_LIVE);
		checkLoggedIn();
		
		// Support builds also show a fragment for choosing the login type on top of the form.
		if(NomadConstants.APP_TYPE.equals(NomadConstants.SUPPORT_VERSION)) {
			FragmentManager fm = getSupportFragmentManager();
			SupportLoginTypeFragment supportLoginTypeFragment = new SupportLoginTypeFragment();
			supportLoginTypeFragment.show(fm, "SupportLoginTypeFragment");
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees each visible session.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	
	/**
	 * 
	 * Renames the onefile folder on the external storage to the hidden .onefile folder.
	 */
	
	private void renameOnefileFolder () {
		// renameTo returns false when there is no onefile folder or the rename fails, and that
		// result is ignored, so repeating this on each create does nothing once the folder has
		// moved.
		File sdcard = Environment.getExternalStorageDirectory();

		File file = new File(sdcard,"onefile");

		// Rename the file or directory to a hidden file starting with "."
		file.renameTo(new File(sdcard,".onefile"));
	}
	
	/**
	 * Works out the sliding menu sizes from the screen size and saves them to the preferences.
	 */
	
	private void getScreenInfo() {
		// Sizes are worked out in dp from the pixel metrics divided by density, and then part of
		// the calculation is scaled back by density.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;
		float widthDp = widthPixels/scaleFactor;
		float heightDp = heightPixels/scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);
		float longestWidth = Math.max(widthDp, heightDp);
		Integer diference;
		
		// Example for a 720x1280 px screen at density 2: 360x640 dp, smallest 360. Portrait is
		// (int)360/5 = 72, and the difference is (int)((640-360-50)*2) = 460, giving landscape
		// 532.
		if(smallestWidth < 550) {//Below 550dp the device is treated as a phone.
			Log.i(TAG, "/// Device is a phone setting menu size " + smallestWidth);
			sliderSizePortrate = (int) smallestWidth /5;
			diference = (int) ((longestWidth - smallestWidth - 50) * scaleFactor);
			sliderSizeLandscape = diference + sliderSizePortrate;
		}else if(smallestWidth > 720){
			sliderSizePortrate = (int) (smallestWidth * scaleFactor) / 5 * 3;
			diference = (int) ((longestWidth - smallestWidth - 50) * scaleFactor);
			sliderSizeLandscape = diference + sliderSizePortrate;
		}else {
			Log.i(TAG, "/// Device is a tablet " + smallestWidth);
			sliderSizePortrate = (int) (smallestWidth + 1) /2;
			diference = (int) (((longestWidth * scaleFactor)-50)  - (smallestWidth * scaleFactor));
			sliderSizeLandscape = diference + sliderSizePortrate;
		}
		
		Log.i(TAG, "/// " + sliderSizeLandscape + " " + sliderSizePortrate + " " + diference);
		
		//Save the variables to the app
		
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		// commit writes synchronously, so the sizes are stored before any later screen reads them.
		SharedPreferences.Editor prefEditor = shared.edit();
		prefEditor.putInt("portrateSliderSize",sliderSizePortrate);		
		prefEditor.putInt("landscapeSliderSize",sliderSizeLandscape);
		prefEditor.commit();
	}

	//Checks whether the assessment table still needs the method id column.
	
	private boolean checkIfRequireMethodIdUpdate() {
		// Defaults to true, so the migration runs once on any install where setupDatabaseHelper
		// has not yet written false.
		SharedPreferences prefs = getSharedPreferences("app_data.xml", Context.MODE_PRIVATE);
		boolean requireMethodIdUpdate = prefs.getBoolean("require_method_id_update", true);
		return requireMethodIdUpdate;
	}

	private boolean checkIfFirstRun() {
		// This activity only reads the flag. It uses it to choose database setup and passes it to
		// the login dialogs as firstRun.
		SharedPreferences prefs = getSharedPreferences("app_data.xml", Context.MODE_PRIVATE);
		boolean firstrun = prefs.getBoolean("first_run", true);
		return firstrun;
	}

	@Override
	protected void onResume() {
		// Each resume re-registers crash reporting, clears WebView cookies, builds a new Facebook
		// client and re-enables the login button, which the click handler disables.
		super.onResume();
		checkForCrashes();
		clearCookies();
		initFacebookLogin();
		settingsLoginButton.setClickable(true);
		/**
		 * Dismisses the database notice if it could not be dismissed when the
		 * database setup finished.
		 */
		if (dismissDatabaseNoticeOnResume) {
			dismissDatabaseNoticeOnResume = false;
			if (databaseUpgradingNoticeFragment != null && databaseUpgradingNoticeFragment.isVisible()) {
				databaseUpgradingNoticeFragment.dismiss();
			}
		}

		System.out.println("onResume()");
		// Reapplies the stored server so the radio buttons and the login button label match the
		// static value, which may have changed while the screen was away.
		setLoginServer(intLoginServer);
		if (passwordField != null) {
			if (passwordField.getText().toString() != "") {
				passwordField.setText("");
			}
		}
		// Masks the password field again whenever the screen resumes.
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
	}

	private void checkForCrashes() {
		try {
			String hockeyAPP_ID = "YOUR_HOCKEYAPP_ID";

			// The listener asks for reports to upload automatically and for the default handler to
			// be bypassed. Registration failures are only logged by the outer catch.
			CrashManager.register(LoginActivity.this, hockeyAPP_ID, new CrashManagerListener() {
				public boolean ignoreDefaultHandler() {
					return true;
				}

				public boolean shouldAutoUploadCrashes() {
					return true;
				}

				@Override
				public void onCrashesSent() {
					// Records the sent report in the local database log before telling the user.
					DBAdapter.logError(0, 0, 0, "** Crash report sent to HockeyApp **");
					
					// The user message is posted to the UI thread because a dialog must be shown
					// from there.
					runOnUiThread(new Runnable() {
						public void run() {
							String messageToUser = "Nomad has detected a crash and has notified OneFile's technical support team.";
							try {
								// BadTokenException means the window has gone.
								// IllegalStateException means the state is already saved, so a
								// toast replaces the dialog.
								displayAlertBox(messageToUser, null, null, "OK", true, null);
							} catch (WindowManager.BadTokenException e) {
								Log.e(TAG, "User closed activity before alertbox was called.");
							} catch (IllegalStateException e) {
								Log.e(TAG, "Can not perform this action after onSaveInstanceState");
								Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
							}
						}
					});
					FlurryAgent.logEvent("HockeyApp_Crash_Report");
				}
			});
		} catch (Exception e) {
			Log.i(TAG, "Error: " + e.getMessage());
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit window pixel format once the window is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The layout is re-inflated here, so every view field is replaced. The steps below rebuild
		// listeners, labels, the server selection and the typed text from the rotation fields.
		setContentView(R.layout.login_activity_layout);
		mapUI();
		displayNomadVersion();
		displayAndroidVersion();
		setupButtons();
		initFacebookLogin();
		setLoginServer(intLoginServer);
		// Setting the text fires the watchers, which write the same values back into the rotation
		// fields.
		usernameField.setText(userNameForRotation);
		passwordField.setText(passwordForRotation);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
	}

	
	private void mapUI(){
		settingsLoginButton = (Button) findViewById(R.id.LoginButton);
		usernameField = (EditText) findViewById(R.id.Username);
		passwordField = (EditText) findViewById(R.id.Password);
		AndroidVersion = (TextView) findViewById(R.id.textViewAndroidVersion);
		TextView deviceModel = (TextView) findViewById(R.id.deviceModelNumber);
		// Shows the name built by getDeviceName.
		deviceModel.setText(getDeviceName());
		segmentedRG = (SegmentedRadioGroup) findViewById(R.id.segment_text);
		// Both groups report to onCheckedChanged, which tells them apart by reference.
		segmentedRG.setOnCheckedChangeListener(this);
		live = (RadioButton) findViewById(R.id.live_button);
		demo = (RadioButton) findViewById(R.id.demo_button);
		qa = (RadioButton) findViewById(R.id.qa_button);
		inhouseServerRadioGroup = (SegmentedRadioGroup) findViewById(R.id.inhouse_server_buttons);
		inhouseServerRadioGroup.setOnCheckedChangeListener(this);
		uat = (RadioButton) findViewById(R.id.uat_button);
		uat2 = (RadioButton) findViewById(R.id.uat2_button);
		beta = (RadioButton) findViewById(R.id.beta_button);
		//Facebook login button
		mLoginButton  = (LoginButton) findViewById(R.id.login);
		
		usernameWatcher loginUsernameWatcher = new usernameWatcher();
		usernameField.addTextChangedListener(loginUsernameWatcher);
		
		usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
        		if (usernameField.getText().toString().indexOf('@') == -1) {
        			String usernameToMakeUppercase = usernameField.getText().toString();
        			usernameToMakeUppercase = usernameToMakeUppercase.toUpperCase(Locale.US);
        			usernameField.setText(usernameToMakeUppercase);
        			userName = usernameToMakeUppercase;
        		} else {						
        			String usernameToMakeLowercase = usernameField.getText().toString();
        			usernameToMakeLowercase = usernameToMakeLowercase.toLowerCase(Locale.US);
        			usernameField.setText(usernameToMakeLowercase);
        			userName = usernameToMakeLowercase;
        		}
            }
        }
		});
		
		passwordWatcher loginPasswordWatcher = new passwordWatcher();
		passwordField.addTextChangedListener(loginPasswordWatcher);
	}
	
	/**
	 * Keeps the server choice and the rotation copy in step with the username as it is edited.
	 */
	private class usernameWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {
			//Hides the login servers while an email address is entered
			if(usernameField.getText().toString().indexOf('@') != -1){
				segmentedRG.setVisibility(View.INVISIBLE);
			} else {
				segmentedRG.setVisibility(View.VISIBLE);
			}	
			// Typing this phrase in any case clears the field and reveals the in-house server
			// group. Clearing re-enters this watcher with empty text.
			if (usernameField.getText().toString().equalsIgnoreCase("showtestservers")) {
				usernameField.setText("");
				inhouseServerRadioGroup.setVisibility(View.VISIBLE);
			}
			userNameForRotation = usernameField.getText().toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
	}
	
	/**
	 * Mirrors the password into passwordForRotation after every edit.
	 */
	private class passwordWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			passwordForRotation = passwordField.getText().toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}	
	}
	
	/**
	 * Removes all WebView cookies each time the screen resumes, so no web session carries over
	 * into the next login.
	 */
	private void clearCookies() {
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager.getInstance().removeAllCookie();
	}

	private void initFacebookLogin() {
		// A fresh client is created on each call, and the stored session is restored into it
		// before the button is bound.
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(new SampleAuthListener());

		// The requested permissions are passed to the login button for authorisation.
		String[] permissions = new String[] { "email", "offline_access" };
		// On a first run the database set-up, which sets localStorage, is still running.
		mLoginButton.init(this, mFacebook, permissions, (AppStorage) getApplicationContext());
	}

	/**
	 * Receives Facebook sign-in results. Success starts a key-chain login, and failure shows a
	 * non-cancelable alert.
	 */
	public class SampleAuthListener implements SessionEvents.AuthListener {
		public void onAuthSucceed() {
			Log.i(TAG, "Facebook Verified");
			connect(NomadConstants.FACEBOOKKEYCHAINLOGIN);
		}
		
		public void onAuthFail(String error) {
			String messageToUser = "Login failed, please check your username, password and internet connection.";
			try {
				displayAlertBox(messageToUser, null, null, "OK", false, null);
			} catch (WindowManager.BadTokenException e) {
				Log.e(TAG, "User closed activity before alertbox was called.");
			} catch (IllegalStateException e) {
				Log.e(TAG, "Can not perform this action after onSaveInstanceState");
				Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_SHORT).show();
			}
			Log.i(TAG, "Facebook Verified Failed");
		}
	}

	/**
	 * Lets the user try again by re-enabling the button that the click handler disables.
	 */
	public void notifyLoginFailed() {
		settingsLoginButton.setClickable(true);
	}

	private void initializeDatabase() {
		databaseUpgradingNotice databaseUpgradingNotice1 = new databaseUpgradingNotice();
		// doInBackground ignores its arguments, so this value has no effect.
		databaseUpgradingNotice1.execute(Integer.valueOf(-1));
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around the background setup. Progress
	 * reaches the notice through the SyncTaskCallback methods below.
	 */
	private class databaseUpgradingNotice extends AsyncTask<Object, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (fm == null) {
				fm = getSupportFragmentManager();
			}
			databaseUpgradingNoticeFragment = new DatabaseUpgradingNoticeFragment();
			databaseUpgradingNoticeFragment.show(fm,"databaseUpgradingNoticeFragment");
		}

		protected Void doInBackground(Object... arg0) {
			DBAdapter = OneFileDbAdapter.getInstance(LoginActivity.this);
			// The database file lives in the app's internal files directory. Its parent is created
			// if missing before the file is set up.
			String dbPath = getFilesDir() + "/onefile.db";

			// Create the database folder if it doesn't exist.
			File dbPathFile = new File(dbPath);
			boolean createTables = true;
			if (!dbPathFile.exists()) {
				dbPathFile.getParentFile().mkdirs();
			}
			
			//This should only get called the first time a device launches the app

			try {
				DBAdapter.firstTimeDBSetUp(dbPath, createTables, LoginActivity.this);
			} catch (UnsatisfiedLinkError e) {
				Log.e(TAG, "Loading C libraries");
				SQLiteDatabase.loadLibs(LoginActivity.this);
				DBAdapter.firstTimeDBSetUp(dbPath, createTables, LoginActivity.this);
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			Log.i(TAG, "///// onPostExecute");
			super.onPostExecute(result);					
			try {
				databaseUpgradingNoticeFragment.dismiss();
			} catch (IllegalStateException e) {
				// Dismissing after onSaveInstanceState throws, so onResume is told to finish the
				// job.
				dismissDatabaseNoticeOnResume = true;
				Log.e(TAG, "Could not dismiss fragment");
			}
			
			// Opening the database and setting localStorage must wait until setup has finished,
			// which is why this runs here and not in onCreate.
			initialize();
		}
	}

	/**
	 * Opens the database first because checkNomadFolderExists needs the localStorage set by
	 * setupDatabaseHelper.
	 */
	public void initialize() {
		setupDatabaseHelper();
		checkNomadFolderExists();
	}

	private void checkNomadFolderExists() {
		//Creates the app storage directory
		File dir = new File(localStorage.storageDirectory);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		//Creates a no media file, so pictures and videos saved on device do not appear in gallery
		File noMedia = new File(localStorage.storageDirectory + ".nomedia");
		if (!noMedia.exists()) {
		    try {
		    	noMedia.createNewFile();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
	}

	private void displayNomadVersion() {
		TextView tvVersionNumber = (TextView) findViewById(R.id.textViewNomadVersion);
		try {
			// Falls back to a fixed label if the package lookup fails.
			PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String versionName = pinfo.versionName;
			tvVersionNumber.setText("Nomad Version " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			tvVersionNumber.setText("Unkown Nomad Version");
			e.printStackTrace();
		}
	}

	private void displayAndroidVersion() {
		// Known API levels map to fixed labels. Any other level shows the platform release string.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			AndroidVersion.setText("Android Version 2.2");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD) {
			AndroidVersion.setText("Android Version 2.3");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
			AndroidVersion.setText("Android Version 2.3.3");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
			AndroidVersion.setText("Android Version 3.0");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1) {
			AndroidVersion.setText("Android Version 3.1");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
			AndroidVersion.setText("Android Version 3.2");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			AndroidVersion.setText("Android Version 4.0");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AndroidVersion.setText("Android Version 4.0.3");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			AndroidVersion.setText("Android Version 4.1");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AndroidVersion.setText("Android Version 4.2");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
			AndroidVersion.setText("Android Version 4.3");
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			AndroidVersion.setText("Android Version 4.4");
		} else {
			AndroidVersion.setText("Android Version " + Build.VERSION.RELEASE);
		}
	}

	private void setupDatabaseHelper() {
		try {
			DBAdapter = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			// Opening the database can fail with UnsatisfiedLinkError before the SQLCipher
			// libraries are loaded. The catch loads them and opens the database once more.
			DBAdapter.openDatabase(dbPath);

		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(this);
			DBAdapter = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			DBAdapter.openDatabase(dbPath);
		}

		// One-time schema migration. The flag is written false only after the column has been
		// added.
		if (checkIfRequireMethodIdUpdate()) {
			Log.e(TAG, "Updating DB to use MethodID");
			DBAdapter.addMethodIdColumnToAssessmentTable();
			SharedPreferences prefs = getSharedPreferences("app_data.xml", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("require_method_id_update", false).commit();
		}
		// Requires the application object to be an AppStorage, or this cast throws.
		localStorage = (AppStorage) getApplicationContext();
	}

	private void setupButtons() {

		//Login button
		settingsLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Disabled until notifyLoginFailed or onResume re-enables it, so a second tap
				// cannot start another login.
				settingsLoginButton.setClickable(false);
				localStorage.facebookSession = false;
				// The username is upper-cased here even when it is an email.
				username = usernameField.getText().toString().trim().toUpperCase(Locale.US);
				password = passwordField.getText().toString().trim();
				Boolean validateLoginForm = true;
				String errorMessage = "";
				
				// Messages built here: both fields empty gives "Please enter a username and
				// password.", only the username empty gives "Please enter a username.", and only
				// the password empty gives "Please enter a password.".
				if (username.length() == 0) {
					validateLoginForm = false;
					errorMessage = "Please enter a username";
				}
				if (password.length() == 0) {
					validateLoginForm = false;
					if (username.length() == 0) {
						errorMessage += " and password.";
					} else {
						errorMessage = "Please enter a password.";
					}
				} else {
					if (username.length() == 0) {
						errorMessage += ".";
					}
				}
				if (!validateLoginForm) {
					notifyLoginFailed();
					displayAlertBox(errorMessage, null, null, "OK", true, null);
				}
				// An '@' after the first character selects the email key-chain login. A leading
				// '@' gives index 0 and falls through to the standard login.
				if (username.indexOf('@') > 0) {
					Log.i(TAG, "Email Kaychain Login");
					if (validateLoginForm) {
						connect(NomadConstants.EMAILKEYCHAINLOGIN);
					}
				} else {
					localStorage.emailSession = false;
					if (validateLoginForm) {
						connect(NomadConstants.STANDARDLOGIN);
					}
				}
			}
		});
	}
	
	private void connect(Integer connectionType) {
		if (fm == null) {
			fm = getSupportFragmentManager();
		}
		
		Log.e(TAG,"Login Type: " + connectionType +"Server: " + intLoginServer);
		loginConnectionType = connectionType;
		// Facebook logins send the access token with blank credentials. Email logins send the
		// credentials with a blank token. Both go to the key-chain dialog.
		if (connectionType == NomadConstants.FACEBOOKKEYCHAINLOGIN) {
			keyChainAuth = new KeyChainAuthentication();
			Bundle bundle = new Bundle();
			bundle.putString("username", "");
			bundle.putString("password", "");
			bundle.putString("FacebookToken", mFacebook.getAccessToken());
			bundle.putInt("intLoginServer", intLoginServer);
			bundle.putBoolean("firstRun", checkIfFirstRun());
			bundle.putBoolean("isFacebook", true);
			keyChainAuth.setArguments(bundle);
			try {
				keyChainAuth.show(fm, "KeyChainAuthentication");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (username.indexOf("@") > 0) {
			keyChainAuth = new KeyChainAuthentication();
			Bundle bundle = new Bundle();
			bundle.putString("username", username);
			bundle.putString("password", password);
			bundle.putString("FacebookToken", "");
			bundle.putInt("intLoginServer", intLoginServer);
			bundle.putBoolean("firstRun", checkIfFirstRun());
			bundle.putBoolean("isFacebook", false);
			keyChainAuth.setArguments(bundle);
			keyChainAuth.show(fm, "KeyChainAuthentication");
		} else {
			// Standard logins clear the key-chain static flag and pass the connection type to the
			// sync dialog.
			KeyChainAuthentication.isFacebookFromBundle = false;
			loginInfoSyncFragment = new LoginInfoSyncFragment();
			Bundle bundle = new Bundle();
			bundle.putString("username", username);
			bundle.putString("password", password);
			bundle.putInt("intLoginServer", intLoginServer);
			bundle.putBoolean("firstRun", checkIfFirstRun());
			bundle.putInt("ConnectionType", connectionType);
			loginInfoSyncFragment.setArguments(bundle);
			loginInfoSyncFragment.show(fm,"loginInfoSyncFragment");
		}
	}
	
	private Boolean serverSelected = false;
	/**
	 * Checks the chosen button, clears the other group, highlights the chosen button and disables
	 * it, and sets the login button label. Values outside both sets only update intLoginServer.
	 */
	private void setLoginServer(Integer server) {
		
		if(server == NomadConstants.SERVER_LIVE || server == NomadConstants.SERVER_DEMO  || server == NomadConstants.SERVER_QA){
			if(server == NomadConstants.SERVER_LIVE){
				// Checking the button raises onCheckedChanged, which calls back into this method.
				// serverSelected is set right after, and every call resets it at the end.
				if (!serverSelected) {
					live.setChecked(true);
					serverSelected = true;
					resetInHouseServerButtons();
				}
				live.setTextColor(getResources().getColor(R.color.nomadblue));
				demo.setTextColor(getResources().getColor(R.color.White));
				qa.setTextColor(getResources().getColor(R.color.White));
				live.setEnabled(false);
				demo.setEnabled(true);
				qa.setEnabled(true);
				settingsLoginButton.setText("Log In");
			} else if(server == NomadConstants.SERVER_DEMO){
				if (!serverSelected) {
					demo.setChecked(true);
					serverSelected = true;
					resetInHouseServerButtons();
				}
				live.setTextColor(getResources().getColor(R.color.White));
				demo.setTextColor(getResources().getColor(R.color.nomadblue));
				qa.setTextColor(getResources().getColor(R.color.White));
				live.setEnabled(true);
				demo.setEnabled(false);
				qa.setEnabled(true);	
				settingsLoginButton.setText("Log In");
			} else if(server == NomadConstants.SERVER_QA) {
				server = 4;
				if (!serverSelected) {
					qa.setChecked(true);
					serverSelected = true;
					resetInHouseServerButtons();
				}
				live.setTextColor(getResources().getColor(R.color.White));
				demo.setTextColor(getResources().getColor(R.color.White));
				qa.setTextColor(getResources().getColor(R.color.nomadblue));
				live.setEnabled(true);
				demo.setEnabled(true);
				qa.setEnabled(false);
				settingsLoginButton.setText("Log In");
			}
		} else if(server == NomadConstants.SERVER_NOMAD_UAT1 || server == NomadConstants.SERVER_NOMAD_UAT2 || server == NomadConstants.SERVER_NOMAD_UAT1 || server == NomadConstants.SERVER_BETA){
			if(server == NomadConstants.SERVER_NOMAD_UAT1){
				if (!serverSelected) {
					uat.setChecked(true);
					serverSelected = true;
					resetLoginServerButtons();
				}
				uat.setTextColor(getResources().getColor(R.color.nomadblue));
				beta.setTextColor(getResources().getColor(R.color.White));
				uat2.setTextColor(getResources().getColor(R.color.White));
				settingsLoginButton.setText("Log Into UAT1");
				uat.setEnabled(false);
				beta.setEnabled(true);
				uat2.setEnabled(true);
			} 
			else if(server == NomadConstants.SERVER_BETA){
				if (!serverSelected) {
					beta.setChecked(true);
					serverSelected = true;
					resetLoginServerButtons();
				}
				uat.setTextColor(getResources().getColor(R.color.White));
				beta.setTextColor(getResources().getColor(R.color.nomadblue));
				uat2.setTextColor(getResources().getColor(R.color.White));
				settingsLoginButton.setText("Log Into BETA");
				uat.setEnabled(true);
				beta.setEnabled(false);
				uat2.setEnabled(true);
			} 
			else if(server == NomadConstants.SERVER_NOMAD_UAT2){
				if (!serverSelected) {
					uat2.setChecked(true);
					serverSelected = true;
					resetLoginServerButtons();
				}
				uat.setTextColor(getResources().getColor(R.color.White));
				beta.setTextColor(getResources().getColor(R.color.White));
				uat2.setTextColor(getResources().getColor(R.color.nomadblue));
				settingsLoginButton.setText("Log Into UAT2");
				uat.setEnabled(true);
				beta.setEnabled(true);
				uat2.setEnabled(false);
			}
		}
		
		serverSelected = false;
		// Whatever branch ran, the value passed in, or 4 for QA, becomes the stored server.
		intLoginServer = server;
	}

	/**
	 * Clears the in-house group when a main server is chosen, so only one selection is shown
	 * across both groups.
	 */
	private void resetInHouseServerButtons() {
		uat.setChecked(false);
		uat2.setChecked(false);
		beta.setChecked(false);
		uat.setTextColor(getResources().getColor(R.color.White));
		uat2.setTextColor(getResources().getColor(R.color.White));
		beta.setTextColor(getResources().getColor(R.color.White));
		uat.setEnabled(true);
		uat2.setEnabled(true);
		beta.setEnabled(true);
	}
	
	/**
	 * Clears the main group when an in-house server is chosen.
	 */
	private void resetLoginServerButtons() {
		live.setChecked(false);
		demo.setChecked(false);
		qa.setChecked(false);
		live.setTextColor(getResources().getColor(R.color.White));
		demo.setTextColor(getResources().getColor(R.color.White));
		qa.setTextColor(getResources().getColor(R.color.White));
		live.setEnabled(true);
		demo.setEnabled(true);
		qa.setEnabled(true);
	}

	@Override
	public void onBackPressed() {
		//Sends the user to the home screen instead of going back
		DBAdapter.logDebug(0, 0, "login - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);

		// Starts the home screen as a new task, so back never leaves the login screen for an
		// earlier activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	//-------------------- Callback Implementation --------------------
	
	protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable, Integer taskID){
		FragmentManager fm = getSupportFragmentManager();
		// The taskID is returned through the callbacks below. They ignore it, so any button simply
		// closes the dialog.
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("OneFile Nomad", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);
		nomadAlertDialog.setCallback(this);
		nomadAlertDialog.show(fm, "NomadAlertDialog");
	}
	
	@Override
	public Context getAppContext() {
		return getApplicationContext();
	}

	@Override
	public Context getActivityContext() {
		return this;
	}

	@Override
	public void updateTransferBar(final Integer value) {
		// Progress from database setup is posted to the UI thread. The null check covers calls
		// made before the notice fragment exists.
		runOnUiThread(new Runnable() {
			public void run() {
				if (databaseUpgradingNoticeFragment != null) {
					databaseUpgradingNoticeFragment.updateTransferBar(value);
				}
			}
		});	
	}

	@Override
	public void updateTransferBarMaxValue(final Integer value) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (databaseUpgradingNoticeFragment != null) {
					databaseUpgradingNoticeFragment.updateTransferBarMaxValue(value);
				}
			}
		});
	}

	@Override	
	public void updatePercentField(final String value) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (databaseUpgradingNoticeFragment != null) {
					databaseUpgradingNoticeFragment.updateFragmentText(value);
				}
			}
		});	
	}

	@Override
	public void updatePercentFieldTextColor(Integer value) {
		//Do nothing
	}

	@Override
	public void errorOccurred(final Integer ErrorCode,final String ErrorDescription) {
		//Not yet implemented.
	}

	@Override
	public void syncNextItemCallBack() {
		// Not yet implemented.
	}
	
	private void checkLoggedIn(){	
		// Auto-login only runs when a saved server between 0 and 4 is stored. Credentials and the
		// connection type come from the same preferences, and the type defaults to -1.
		shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (shared.contains("intLoginServer")) {
			if ((shared.getInt("intLoginServer", -1) >= 0) && (shared.getInt("intLoginServer", -1) <= 4)) {
				username = shared.getString("username","");
				password = shared.getString("password", "");
				intLoginServer = shared.getInt("intLoginServer", -1);
				Toast.makeText(getApplicationContext(), "Logging in as " + username, Toast.LENGTH_SHORT).show();
				connect(shared.getInt("connectionType", -1));
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("Author", username);
				// Logs the attempt to analytics with the username attached.
				FlurryAgent.logEvent("Check_Logged_in", articleParams);
			}
		}
	}	

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {	
		// The main group also resets the label to "Log In" after setting the server. An unknown
		// checked id only resets the label.
		if (group == segmentedRG) {
			if(checkedId == R.id.live_button){
				setLoginServer(NomadConstants.SERVER_LIVE);
			} else if(checkedId == R.id.demo_button){
				setLoginServer(NomadConstants.SERVER_DEMO);
			} else if(checkedId == R.id.qa_button){
				setLoginServer(NomadConstants.SERVER_QA);
			}
			settingsLoginButton.setText("Log In");
		}
		if (group == inhouseServerRadioGroup) {
			if(checkedId == R.id.uat_button){
				setLoginServer(NomadConstants.SERVER_NOMAD_UAT1);
			} else if(checkedId == R.id.uat2_button) {
				setLoginServer(NomadConstants.SERVER_NOMAD_UAT2);	
			} else if(checkedId == R.id.beta_button) {
				setLoginServer(NomadConstants.SERVER_BETA);	
			}
		}
	}

	public String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // The check is case-sensitive. For example, "acme" with "acme x1" gives "Acme x1", but
	  // "acme" with "ACME X1" gives "Acme ACME X1".
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}

	private String capitalize(String s) {
	  // Null or empty input gives "". Otherwise only the first character is upper-cased.
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	}

	/**
	 * Alerts from this screen need no follow-up, so all three dialog callbacks are left empty.
	 */
	@Override
	public void onPositiveSelection(Integer taskID) {
		//Do nothing
		
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		//Do nothing
		
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		//Do nothing
		
	}
	
}
