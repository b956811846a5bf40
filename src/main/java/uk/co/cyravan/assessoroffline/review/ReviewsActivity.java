/*
 * Lists the current learner's reviews from the local database and lets the user filter them by
 * status, open one in ReviewEditorActivity, delete one or schedule a new one. Each visit runs
 * through onResume: setupData builds the DAO and session references, setupUI inflates the layout,
 * and loadReviews queries a cursor, binds it to the list and wires item listeners that share the
 * tapped row through localID. Confirmation dialogs carry a task ID that comes back to
 * onPositiveSelection, which then deletes, starts or syncs. A left SlidingMenu is sized from saved
 * preferences and the screen width. onSaveInstanceState and restoreState rebuild the user and
 * learner sessions when the activity is recreated.
 */
package uk.co.cyravan.assessoroffline.review;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.ReviewSelectCursorAdapter;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.sync.SyncWithOneFileFragment;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

public class ReviewsActivity extends NomadActivity implements View.OnClickListener {

	/**
	 * Looked up again after every setupUI, because setContentView replaces the whole view
	 * hierarchy and the old reference would point at a detached list.
	 */
	private ListView AssessmentDraftsListView;
	private UserManager userManager;
	private AppStorage localStorage;
	private OneFileDbAdapter dbHelper;
	private String TAG = "AssessmentsActivity";
	private AssessmentDAO assessmentDAO;
	/**
	 * Task IDs passed to displayAlertBox; the same value comes back in onPositiveSelection to say
	 * which confirmation the user accepted.
	 */
	private final Integer DELETE_REVIEW = 4;
	private final Integer START_REVIEW = 5;
	private final Integer SYNC_BEFORE_REVIEW = 6;
	/**
	 * Either "loadDraftMenu" or "LoadDraftAssesment"; onBackPressed compares it case-insensitively
	 * to decide whether back leaves for the dashboard or reloads the list.
	 */
	private String level = "loadDraftMenu";
	/**
	 * Row _id captured by the item listeners before a dialog opens, so that onPositiveSelection
	 * can act on that row once the user answers.
	 */
	private Integer localID;
	
	
	/**
	 * Tracks whether the active filter button has already been clicked once, so a second click on
	 * it can switch back to the full list.
	 */
	private Boolean hasBeenPressed = false;
	
	/**
	 * Records which filter is currently loaded; at most one of these is set to true at a time by
	 * onClick.
	 */
	private Boolean startedClick = false;
	private Boolean scheduledClick = false;
	private Boolean signedClick = false;

	private RadioButton started;
	private RadioButton scheduled;
	private RadioButton signed;
	private RadioButton hidden;

	
	// Slidemenu
	private SlidingMenu menu;

	ArrayAdapter<String> adapter;
	ArrayList<String> listItems = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		SharedPreferences shared = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;

		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		// Smallest width in dp decides the default offset: for example a 1600x2560 pixel screen at
		// density 2.0 is 800x1280 dp, 800 > 720, so the default is 1300.
		if (smallestWidth > 720) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
			} else {
				// The preference keys are spelled as shown and must match the keys under which the
				// slider sizes were saved.
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
			}
		} else {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1000));
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1000));
			}
		}
		menu.setFadeEnabled(true);
		menu.setFadeDegree(1.0f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

		menu.setMenu(R.layout.menu);

		// fromSlidingMenu comes from NomadActivity; the menu opens without animation here and
		// onPostResume then runs AnimateMenu to close it after menuHideDelay.
		if (fromSlidingMenu == true) {
			menu.showMenu(false);
		}

		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The open menu is closed before its offset changes, so that it is not left drawn at the
		// old width.
		if (menu.isMenuShowing()) {
			menu.toggle();
		}
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Same threshold and preference keys as onCreate, but the width comes from
		// NomadUtility.getScreenSize() rather than being recomputed from DisplayMetrics.
		if (NomadUtility.getScreenSize() > 720) {
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
			}
			else {
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
			}
	  } else {
		 if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			 menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1000));
		 }
		 else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
			 menu.setBehindOffset(shared.getInt("portrateSliderSize", 1000));
		 }
	  }
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (fromSlidingMenu) {
			new AnimateMenu(menu,menuHideDelay).execute("");
		}

	}

	@Override
	protected void toggleMenu() {
		if (menu != null) {
			menu.toggle();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		// The "new" action is the only entry point to scheduling a review from this screen.
		case R.id.menu_new:
			startNewReview();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.review_menu, menu);


		MenuItem save = menu.findItem(R.id.menu_new);
		// Relies on userManager having been set by setupData; learners get the new-review action
		// hidden and assessors get it shown.
		if (userManager.GetUserSession().userType == User.LEARNER) {
			save.setVisible(false);
		} else {
			save.setVisible(true);
		}

		return true;
	}

	public void onResume() {
		super.onResume();
		// setupData must run before setupUI and loadReviews, because both of them read
		// assessmentDAO and userManager.
		setupData();
		setupUI();
		// Both level values lead to the same full reload, so returning to this screen always
		// resets any status filter.
		if (level.equals("loadDraftMenu")) {
			loadReviews();
		} else if (level.equals("LoadDraftAssesment")) {
			loadReviews();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code and result are not checked, so a return from any started activity
		// resets the level; the list itself is reloaded by onResume, which Android calls after
		// onActivityResult.
		level = "loadDraftMenu";
		setupData();
		setupUI();

	}

	private void setupUI() {
		setContentView(R.layout.reviews_activity);
		AssessmentDraftsListView = (ListView) findViewById(R.id.review_list);

	}

	public void startNewReview() {
		Cursor c = assessmentDAO.getUnitsForLearner(userManager.GetLearnerSession().oneFileID);
		// An empty unit cursor means the learner's units are not on the device yet, so the user is
		// offered a sync instead; the cursor is closed in both branches because only its count is
		// needed.
		if (c.getCount() > 0) {
			c.close();
			ScheduleReviewFragment newFragment = new ScheduleReviewFragment();
			newFragment.show(getSupportFragmentManager(),"ScheduleReviewFragment");
		} else {
			c.close();
			// learner has no units yet
			displayAlertBox("You must sync this learner before starting a review.", "Sync", "Cancel", null, false, SYNC_BEFORE_REVIEW);
		}
	}
	public void startedButton() {
		
        // The status value passed here is 2 for started, 1 for scheduled and 3 for signed; 1 is
        // also the status_id that loadReviews treats as not yet started.
        loadSpecificReviews(2);
	}
	public void scheduledButton() {
	
        loadSpecificReviews(1);
	}
	public void signedButton() {
	
        loadSpecificReviews(3);
	}
	
	public void hiddenButton() {
	
		// The hidden button shows no filter, so this reloads every review with the assessor or
		// learner query.
		loadReviews();
	}


	@Override
	public void onClick(View v) {
		
		// On the first click of a filter button its flag is false, so the filtered list loads,
		// then hasBeenPressed becomes true. On a second click of the same button hasBeenPressed is
		// true, so hidden is checked, the flag is cleared and the full list is reloaded.
		if (started.isChecked()) {
			scheduled.setChecked(false);
			signed.setChecked(false);
			hidden.setChecked(false);
			
			// Java binds && before ||, so this reloads when started was not already the active
			// filter, or when the scheduled or signed flag is set.
			if (started.isChecked() && startedClick == false || scheduledClick || signedClick ) {
				
				hasBeenPressed = false;
				startedClick = true;
				scheduledClick = false;
				signedClick = false;
				
				startedButton();
							
			}
			
			if (started.isChecked() && hasBeenPressed) {
				
				hidden.setChecked(true);
				if (hidden.isChecked()) {
					hasBeenPressed = false;
				} else {
					hasBeenPressed = true;
				}
				
				startedClick = false;
				
				hiddenButton();
				
			} else if (started.isChecked() && hasBeenPressed == false) {
				
				hasBeenPressed = true;
				
			}
			
		} 
		
		// Reached after the started branch has run only if scheduled is still checked; the started
		// branch unchecks scheduled and signed, so normally one branch acts per click.
		if (scheduled.isChecked()) {
			started.setChecked(false);
			signed.setChecked(false);
			hidden.setChecked(false);
		
			if (scheduled.isChecked() && scheduledClick == false || startedClick || signedClick) {
				
				hasBeenPressed = false;
				startedClick = false;
				scheduledClick = true;
				signedClick = false;
				
				scheduledButton();
			} 
			if (scheduled.isChecked() && hasBeenPressed) {
				
				hidden.setChecked(true);
				if (hidden.isChecked()) {
					hasBeenPressed = false;
				} else {
					hasBeenPressed = true;
				}
				
				scheduledClick = false;
				hiddenButton();
			} else if (scheduled.isChecked() && hasBeenPressed == false) {
				
				hasBeenPressed = true;
				
			}
			
			
		} 
		
		if (signed.isChecked()) {
			started.setChecked(false);
			scheduled.setChecked(false);
			hidden.setChecked(false);
		
			if (signed.isChecked() && signedClick == false || startedClick || scheduledClick) {
				
				
				hasBeenPressed = false;
				startedClick = false;
				scheduledClick = false;
				signedClick = true;
				
				signedButton();
				
				
			} 
			
			if (signed.isChecked() && hasBeenPressed) {
				
				hidden.setChecked(true);
				if (hidden.isChecked()) {
					hasBeenPressed = false;
				} else {
					hasBeenPressed = true;
				}
				
				signedClick = false;
				hiddenButton();
			} else if (signed.isChecked() && hasBeenPressed == false) {
				
				hasBeenPressed = true;
				
			}
			
		} 

	}

	/**
	 * Queries reviews of one status for the current learner, assessor and server, then binds them
	 * the same way as loadReviews. Tapping a row always opens it directly, with no start prompt.
	 */
	public void loadSpecificReviews(Integer reviewType) {
		level = "LoadDraftAssesment";
		final Cursor assessmentPlansCursor = assessmentDAO.fetchSpecificReviews(
				reviewType, 
				userManager.GetLearnerSession().oneFileID, 
				userManager.GetUserSession().oneFileID, 
				userManager.GetUserSession().serverID);
		
		
		// The radio buttons are looked up again because setupUI may have replaced the layout since
		// the last load.
		started = (RadioButton) findViewById(R.id.started_radiobutton);
		scheduled = (RadioButton) findViewById(R.id.scheduled_radiobutton);
		signed = (RadioButton) findViewById(R.id.signed_radiobutton);
		hidden = (RadioButton) findViewById(R.id.hidden_radiobutton);
		
		started.setOnClickListener(this);
		scheduled.setOnClickListener(this);
		signed.setOnClickListener(this);
		
		
		// startManagingCursor ties the cursor's lifecycle to this activity, so it is not closed
		// here even though the listeners below keep using it.
		startManagingCursor(assessmentPlansCursor);
		RelativeLayout draft_assessments_list_error = (RelativeLayout) findViewById(R.id.no_assesments_in_list_holder);
		if (assessmentPlansCursor.getCount() == 0) {
			draft_assessments_list_error.setVisibility(View.VISIBLE);

		} else {
			draft_assessments_list_error.setVisibility(View.GONE);
		}
		// Only dat_review is mapped to text1 here; ReviewSelectCursorAdapter also receives
		// userManager.
		ReviewSelectCursorAdapter notes = new ReviewSelectCursorAdapter(this, R.layout.review_row, assessmentPlansCursor, new String[]{"dat_review"}, new int[]{android.R.id.text1}, userManager);
		// Assign adapter to ListView
		AssessmentDraftsListView.setAdapter(notes);

		AssessmentDraftsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// The list position matches the cursor row, because the adapter is built on this
				// same cursor.
				assessmentPlansCursor.moveToPosition(arg2);
				localID = assessmentPlansCursor.getInt(assessmentPlansCursor.getColumnIndex("_id"));
				loadReview(localID);
			}
		});

		AssessmentDraftsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
				
				assessmentPlansCursor.moveToPosition(arg2);
				localID = assessmentPlansCursor.getInt(assessmentPlansCursor.getColumnIndex("_id"));

				// The delete only happens if the user confirms; onPositiveSelection then deletes
				// localID and reloads the full list.
				displayAlertBox("Are you sure you want to delete this review? Once a review has been deleted, it cannot be restored.", "Yes", "No", null, false, DELETE_REVIEW);				

				return true;
			}
		});

	}
	
	public void loadReviews() {

		level = "LoadDraftAssesment";
		// get a cursor to all reviews
		Cursor assessmentPlansCursor;
		// Assessors see reviews matching their own ID, the learner and the server; every other
		// user type gets the learner-only query.
		if (userManager.GetUserSession().userType == User.ASSESSOR) {
			assessmentPlansCursor =  assessmentDAO.fetchReviews(userManager.GetUserSession().oneFileID, userManager.GetLearnerSession().oneFileID,userManager.GetUserSession().serverID);
		} else {
			assessmentPlansCursor = assessmentDAO.fetchLearnerReviews(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID);
		}
		
		started = (RadioButton) findViewById(R.id.started_radiobutton);
		scheduled = (RadioButton) findViewById(R.id.scheduled_radiobutton);
		signed = (RadioButton) findViewById(R.id.signed_radiobutton);
		hidden = (RadioButton) findViewById(R.id.hidden_radiobutton);
		
		started.setOnClickListener(this);
		scheduled.setOnClickListener(this);
		signed.setOnClickListener(this);
		
		
		
		startManagingCursor(assessmentPlansCursor);

		RelativeLayout draft_assessments_list_error = (RelativeLayout) findViewById(R.id.no_assesments_in_list_holder);
		Log.i(TAG, "assessmentPlansCursor.getCount() = "+assessmentPlansCursor.getCount());
		// An empty cursor hides the list and shows the empty-list holder instead; a non-empty one
		// reverses both.
		if (assessmentPlansCursor.getCount() == 0) {
			draft_assessments_list_error.setVisibility(View.VISIBLE);
			AssessmentDraftsListView.setVisibility(View.GONE);
		} else {
			draft_assessments_list_error.setVisibility(View.GONE);
			AssessmentDraftsListView.setVisibility(View.VISIBLE);
		}

		ReviewSelectCursorAdapter notes = new ReviewSelectCursorAdapter(this, R.layout.review_row, assessmentPlansCursor, new String[]{"dat_review"}, new int[]{android.R.id.text1}, userManager);
		// Assign adapter to ListView
		AssessmentDraftsListView.setAdapter(notes);

		// A final copy is needed so the anonymous listeners below can capture the cursor.
		final Cursor cursor = assessmentPlansCursor;
		AssessmentDraftsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				cursor.moveToPosition(arg2);
				localID = cursor.getInt(cursor.getColumnIndex("_id"));
				// A row with status_id 1 asks for confirmation first (START_REVIEW); every other
				// status opens in the editor straight away.
				if (cursor.getInt(cursor.getColumnIndex("status_id"))==1) {
					displayAlertBox("Do you want to start this review on Nomad?", "Yes", "No", null, false, START_REVIEW);	
				} else {
					loadReview(localID);
				}
				
			}
		});

		AssessmentDraftsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
				
				cursor.moveToPosition(arg2);
				localID = cursor.getInt(cursor.getColumnIndex("_id"));

				displayAlertBox("Are you sure you want to delete this review? Once a review has been deleted, it cannot be restored.", "Yes", "No", null, false, DELETE_REVIEW);				

				return true;
			}
		});
	}

	/**
	 * Removes the review by its local ID, then calls updateVisitMobileReviewIDToZero with the same
	 * ID, and logs the deletion against the current learner and server.
	 */
	private void deleteReview(Integer DraftID) {
		
		AssessmentPlansDAO adb = new AssessmentPlansDAO(getApplicationContext());
		adb.removeReviewFromDB(DraftID);
		adb.updateVisitMobileReviewIDToZero(DraftID);		
		dbHelper.logDebug(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, "delete review: DraftID:" + DraftID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
	}

	public void loadReview(Integer localID) {

		
		// The editor receives the row's local _id as the "localID" extra; request code 3689 is not
		// examined in onActivityResult.
		Intent myIntent = new Intent(this, ReviewEditorActivity.class);
				myIntent.putExtra("localID", localID);
				this.startActivityForResult(myIntent, 3689);
	}

	private void setupData() {
		assessmentDAO = new AssessmentDAO(getApplicationContext());
		dbHelper = OneFileDbAdapter.getInstance(this);
		// The application object is cast to AppStorage, which holds the shared UserManager for the
		// sessions.
		localStorage = (AppStorage) getApplicationContext();
		userManager = localStorage.userManager;
		// Builds a title from the first initial and the last name: "Sam" and "Lee" give "Reviews:
		// S. Lee", while an empty first name gives "Reviews: Lee".
		if (userManager.GetLearnerSession().firstname.length() > 0) {
			setTitle("Reviews: " + userManager.GetLearnerSession().firstname.substring(0, 1) + ". " + userManager.GetLearnerSession().lastname);
		} else {
			setTitle("Reviews: " + userManager.GetLearnerSession().lastname);
		}
	}

	public void onBackPressed() {
		 dbHelper.logDebug(0, 0, "assessment editor - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		// Once a list has been loaded, back leaves for the learner dashboard and finishes this
		// activity; otherwise it rebuilds the layout and loads the full list instead.
		if (level.equalsIgnoreCase("LoadDraftAssesment")) {
			Intent myIntent = new Intent(this, LearnerDashboard.class);
			this.startActivity(myIntent);
			finish();
		} else {
			dbHelper.logDebug(0, 0, "reviews - load draft assessment", NomadConstants.LOGGING_DEBUG_LEVEL_8);
			level = "LoadDraftAssesment";
			setupUI();
			loadReviews();

		}

	
	}
	/**
	 * Called from onCreate only when there is a saved state. The database must be open before the
	 * DAO lookups, and setupData must run before localStorage is used, because localStorage is
	 * only assigned there.
	 */
	private void restoreState(Bundle savedInstanceState) {
		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());
			try {
				dbHelper = OneFileDbAdapter.getInstance(this);
				String dbPath = this.getFilesDir() + "/onefile.db";
				dbHelper.openDatabase(dbPath);
			} catch (UnsatisfiedLinkError ule) {
				// tablet failed to load the dynamic libraries
				Log.e(TAG, "Loading C libraries");

				// SQLCipher needs its native libraries loaded before the database can be opened,
				// so they are loaded here and the open is tried once more.
				SQLiteDatabase.loadLibs(this);
				// try load database again
				dbHelper = OneFileDbAdapter.getInstance(this);
				String dbPath = this.getFilesDir() + "/onefile.db";
				dbHelper.openDatabase(dbPath);
			}
			setupData();

			// restore the app storage values from the saved state
			localStorage.setAppStorageVariables(savedInstanceState);

			// set the user data
			Integer serverID = savedInstanceState.getInt("serverID");
			String domain = savedInstanceState.getString("domain");
			Integer oneFileID = savedInstanceState.getInt("oneFileID");
			String username = savedInstanceState.getString("username");
			String password = savedInstanceState.getString("password");
			Integer userType = savedInstanceState.getInt("userType");

			User returnedUser = null;
			if (userType == User.ASSESSOR) {
				returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);
			} else if (userType == User.LEARNER) {
				returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
			}
			returnedUser.serverID = serverID;
			returnedUser.domain = domain;
			returnedUser.username = username;
			returnedUser.password = password;
			userManager.SetUserSession(returnedUser);

			// set the learner data
			Integer LearnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
			
			
			// The learner is looked up under the same serverID as the user session.
			Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(LearnerOneFileID, serverID);

			userManager.SetLearnerSession(returnedLearner);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState() Called");
		// The key names written here must stay in step with those read by restoreState and passed
		// to setAppStorageVariables.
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

		savedInstanceState.putInt("LearnerOneFileID", userManager.GetLearnerSession().oneFileID);

		savedInstanceState.putString("email", localStorage.email);
		savedInstanceState.putString("emailPassword", localStorage.emailPassword);
		savedInstanceState.putBoolean("emailSession", localStorage.emailSession);
		savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);
		savedInstanceState.putString("KeychainID", localStorage.KeychainID);
		savedInstanceState.putString("fbToken", localStorage.fbToken);
		savedInstanceState.putString("Password", localStorage.Password);
		// The superclass call comes after the custom keys have been written to the same bundle.
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		
	}

	@Override
	public void onPositiveSelection(Integer taskID) {
		// Each branch matches one of the task IDs given to displayAlertBox; a negative or cancel
		// answer does nothing.
		if (taskID == DELETE_REVIEW) {
			deleteReview(localID);
			loadReviews();
		} else 	if (taskID == START_REVIEW) {
			loadReview(localID);
		} else 	if (taskID == SYNC_BEFORE_REVIEW) {
		
			FragmentManager fm = getSupportFragmentManager();
	    	// Opens the sync dialog titled with the learner's full name and limited to this
	    	// learner, so that units can be fetched before a review is started.
	    	SyncWithOneFileFragment newSyncFragment =  SyncWithOneFileFragment.newInstance("" + userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname, userManager.GetUserSession().userType, false, true, 1);
	    	newSyncFragment.setSyncLearnerOnly(true);
	    	newSyncFragment.show(fm, "SyncOptionsFragment");
			
		}
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		
	}
}
