/*
 * Shows a learner's progress as a drill-down of five ViewFlipper pages: standards (frameworks),
 * units, elements, rules grouped by category, and the text of one rule. The `level` string and the
 * Selected* fields record the current page and the ids that led to it, so onBackPressed can step
 * `level` back one page and refreshScreen can rebuild that page from those fields. Every page
 * queries QualsDAO with the learner and user sessions held by UserManager and with the GAP_FILTER
 * string on the shared AppStorage application object, which the segmented radio group sets.
 * setupData must run before setupUI because the UI code reads userManager, qualsDAO and
 * localStorage.
 */
package uk.co.cyravan.assessoroffline.progress;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.MergeAdapter;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroup;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

/**
 * Registers itself in setupUI as the listener of the segmented filter control, so onCheckedChanged
 * below receives every filter change.
 */
public class ProgressActivity extends NomadActivity implements RadioGroup.OnCheckedChangeListener {

	// Objects
	private AppStorage localStorage;
	/**
	 * Singleton adapter; it is opened explicitly only on the restore path of onCreate and is used
	 * here for debug logging in onBackPressed.
	 */
	private OneFileDbAdapter dbHelper;
	/**
	 * Taken from the application object in setupData; it holds both the logged-in user session and
	 * the learner session whose progress is shown.
	 */
	private UserManager userManager;
	private LearnerDAO learnerDAO;
	private QualsDAO qualsDAO;
	// Objects End

	// View Components
	private ViewFlipper flipper;
	/**
	 * Created and attached in onCreate; toggleMenu, onConfigurationChanged and onPostResume all
	 * act on it.
	 */
	private SlidingMenu menu;
	private SegmentedRadioGroup segmentedRG;
	private RadioButton showAll;
	private RadioButton completed;
	private RadioButton notCompleted;
	private RadioButton notRequired;
	private TextView qualificationText;
	/**
	 * noneFound and flipperHolder are shown one at a time, chosen by whether the standards query
	 * returns any rows.
	 */
	private RelativeLayout noneFound;
	private RelativeLayout flipperHolder;
	private LinearLayout segmentedHolder;
	// View Components End

	public Menu optionsMenu;
	/**
	 * Rebuilt from scratch on each loadRulesSelector call, so it never accumulates sections from
	 * an earlier element.
	 */
	private MergeAdapter adapter = null;
	private String TAG = "Progress Activity";
	/**
	 * One of "loadStandardsSelector", "loadUnitsSelector", "loadElementsSelector",
	 * "loadRulesSelector" or "loadIndividualRule", matching flipper children 0 to 4; it stays
	 * empty until the first load.
	 */
	private String level = "";
	/**
	 * The Selected* values let refreshScreen rebuild a page without the list rows that first
	 * supplied them.
	 */
	private String SelectedUnitID = "";
	private String SelectedUnitTitle = "";
	/**
	 * Stored as a string but parsed back with Integer.parseInt in refreshScreen, so it must hold a
	 * decimal integer once level reaches the units page.
	 */
	private String SelectedStandardID = "";
	private String SelectedElementID = "";
	/**
	 * Filled from the clicked element row's title and shown as the heading of the rules page.
	 */
	private String SelectedRulesTitle = "";

	/**
	 * Builds the sliding menu first so attachToActivity wraps the window before any content view
	 * is set; then, if a Bundle exists, reopens the database and rebuilds both sessions from it
	 * before setupData and setupUI run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate() called");
		super.onCreate(savedInstanceState);
		// Configure the SlidingMenu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		// The slider sizes come from default preferences; the literal defaults are used only when
		// a key is absent.
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Check screen size first to size the sliding menu
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		if (smallestWidth > 720) {
			// Orientation 2 is Configuration.ORIENTATION_LANDSCAPE and 1 is ORIENTATION_PORTRAIT.
			if (getResources().getConfiguration().orientation == 2) {
				menu.setBehindOffset(sharedPrefs.getInt("landscapeSliderSize",
						1300));
			} else {
				menu.setBehindOffset(sharedPrefs.getInt("portrateSliderSize",
						1300));
			}
		} else {
			// On the smaller screens an orientation that is neither 1 nor 2 matches no branch, so
			// no behind offset is set.
			if (getResources().getConfiguration().orientation == 2) {
				menu.setBehindOffset(sharedPrefs.getInt("landscapeSliderSize",
						500));
			} else if (getResources().getConfiguration().orientation == 1) {
				menu.setBehindOffset(sharedPrefs.getInt("portrateSliderSize",
						500));
			}
		}
		// End screen size check
		menu.setFadeEnabled(true);
		menu.setFadeDegree(1.0f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu);
		// fromSlidingMenu is inherited; the menu is shown without animation here and onPostResume
		// starts AnimateMenu on it.
		if (fromSlidingMenu) {
			menu.showMenu(false);
		}

		// Recovering the instance state
		if (savedInstanceState != null) {
			// The activity is being recreated, so the sessions and the database are rebuilt from
			// the Bundle written by onSaveInstanceState.
			Log.i(TAG, "savedInstanceState != null");
			Log.i(TAG, "Resetting session from saved instance");
			learnerDAO = new LearnerDAO(getApplicationContext());

			// SQLiteDatabase.loadLibs loads SQLCipher's native libraries; an UnsatisfiedLinkError
			// from opening the database means they are not yet loaded in this process, so they are
			// loaded and the open is retried once.
			try {
				dbHelper = OneFileDbAdapter.getInstance(this);
				String dbPath = getFilesDir() + "/onefile.db";
				dbHelper.openDatabase(dbPath);
			} catch (UnsatisfiedLinkError e) {
				Log.e(TAG, "Loading C libraries");
				SQLiteDatabase.loadLibs(this);
				dbHelper = OneFileDbAdapter.getInstance(this);
				String dbPath = getFilesDir() + "/onefile.db";
				dbHelper.openDatabase(dbPath);
			}

			// Restore session and data
			setupData();

			// Bundle.getInt returns 0 for a missing key, so these lookups rely on the keys written
			// in onSaveInstanceState.
			Integer serverID = savedInstanceState.getInt("serverID");
			String domain = savedInstanceState.getString("domain");
			Integer oneFileID = savedInstanceState.getInt("oneFileID");
			String username = savedInstanceState.getString("username");
			String password = savedInstanceState.getString("password");
			Integer userType = savedInstanceState.getInt("userType");

			// The saved userType picks which DAO looks the user up by OneFile id and server id.
			AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());
			User returnedUser = null;
			if (userType == User.ASSESSOR) {
				returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID,
						serverID);
			} else if (userType == User.LEARNER) {
				returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID,
						serverID);
			}
			// Server, domain and credentials from the Bundle are copied onto the looked-up user
			// before it becomes the session user.
			returnedUser.serverID = serverID;
			returnedUser.domain = domain;
			returnedUser.username = username;
			returnedUser.password = password;
			userManager.SetUserSession(returnedUser);
			// The learner session is restored separately, from the learner id saved alongside the
			// user.
			Integer learnerOneFileID = savedInstanceState
					.getInt("LearnerOneFileID");
			Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(
					learnerOneFileID, serverID);
			userManager.SetLearnerSession(returnedLearner);
			// The whole Bundle is handed to AppStorage so it can restore its own saved fields.
			localStorage.setAppStorageVariables(savedInstanceState);
			// Force the filter to ALL
			localStorage.GAP_FILTER = "ALL";

			setupUI(false);
		} else {
			// Restore session and data

			setupData();
			setupUI(false);
		}
	}

	/**
	 * Closes an open menu, then recomputes the behind offset with the same thresholds, preference
	 * keys and defaults as onCreate, taking the screen size from NomadUtility instead of the
	 * display metrics.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (menu.isMenuShowing()) {
			menu.toggle();
		}
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		if (NomadUtility.getScreenSize() > 720) {
			if (getResources().getConfiguration().orientation == 2) {
				menu.setBehindOffset(sharedPrefs.getInt("landscapeSliderSize",
						1300));
			} else {
				menu.setBehindOffset(sharedPrefs.getInt("portrateSliderSize",
						1300));
			}
		} else {
			if (getResources().getConfiguration().orientation == 2) {
				menu.setBehindOffset(sharedPrefs.getInt("landscapeSliderSize",
						500));
			} else if (getResources().getConfiguration().orientation == 1) {
				menu.setBehindOffset(sharedPrefs.getInt("portrateSliderSize",
						500));
			}
		}
	}

	/**
	 * Writes the user and learner session fields and the AppStorage fields; onCreate reads
	 * userType, serverID, domain, oneFileID, username, password and LearnerOneFileID back directly
	 * and passes the whole Bundle to setAppStorageVariables.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState() Called");
		// Save the state of the user for recovery if the Activity destroys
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

		// Save data
		savedInstanceState.putString("email", localStorage.email);
		savedInstanceState.putString("emailPassword", localStorage.emailPassword);
		savedInstanceState.putBoolean("emailSession", localStorage.emailSession);
		savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);
		savedInstanceState.putString("KeychainID", localStorage.KeychainID);
		savedInstanceState.putString("fbToken", localStorage.fbToken);
		savedInstanceState.putString("Password", localStorage.Password);

		// The superclass call comes after the puts, so the base activity saves its state into the
		// same Bundle.
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Keeps a reference to the menu and returns true so it is displayed; no items are inflated
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The action bar home arrow goes through onBackPressed, so it steps back one drill-down
		// level just like the hardware back button.
		case android.R.id.home:
			onBackPressed(); // Back arrow action
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * setupUI calls setContentView again and ends in loadStandardsSelector, so each resume
	 * rebuilds the views and returns to the standards page with level reset.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupData();
		setupUI(true);
	}

	@Override
	protected void onPostResume() {
		// Paired with showMenu(false) in onCreate; when the screen was opened from the sliding
		// menu, AnimateMenu is started with the menu and menuHideDelay.
		super.onPostResume();
		if (fromSlidingMenu) {
			new AnimateMenu(menu, menuHideDelay).execute("");
		}

	}

	/**
	 * Reuses dbHelper if the restore path already opened it. localStorage is the Application
	 * object cast to AppStorage, and both DAOs are recreated on every call.
	 */
	private void setupData() {
		
		if (dbHelper==null){
			dbHelper = OneFileDbAdapter.getInstance(this);
		}
		
		localStorage = (AppStorage) getApplicationContext();
		userManager = localStorage.userManager;
		qualsDAO = new QualsDAO(getApplicationContext());
		learnerDAO = new LearnerDAO(getApplicationContext());
	}

	/**
	 * setContentView replaces the whole view hierarchy, so every view field and the radio listener
	 * must be found and attached again here.
	 */
	private void setupUI(Boolean filterUpdate) {
		// Initialise the content view
		setContentView(R.layout.progress_activity);

		// Find View Components
		segmentedRG = (SegmentedRadioGroup) findViewById(R.id.segment_text);
		segmentedRG.setOnCheckedChangeListener(this);
		showAll = (RadioButton) findViewById(R.id.show_all_button);
		completed = (RadioButton) findViewById(R.id.complete_button);
		notCompleted = (RadioButton) findViewById(R.id.not_complete_button);
		notRequired = (RadioButton) findViewById(R.id.not_required_button);
		segmentedHolder = (LinearLayout) findViewById(R.id.segmented_holder);
		noneFound = (RelativeLayout) findViewById(R.id.none_found);
		flipperHolder = (RelativeLayout) findViewById(R.id.gap_anaylsisMainHolder);
		// Set the title from the learner's name
		if (userManager.GetLearnerSession().firstname.length() > 0) {
			setTitle("Progress: "
					+ userManager.GetLearnerSession().firstname.substring(0, 1)
					+ ". " + userManager.GetLearnerSession().lastname);
		} else {
			setTitle("Progress: "
					+ userManager.GetLearnerSession().lastname);
		}

		// The flipper defaults to right-to-left animations for moving forward; onBackPressed swaps
		// them only for the duration of one step back.
		flipper = (ViewFlipper) findViewById(R.id.gap_anaylsis_flipper);
		flipper.setInAnimation(AppStorage.inFromRightAnimation());
		flipper.setOutAnimation(AppStorage.outToLeftAnimation());
		// Called last because it needs the views found above.
		loadStandardsSelector();
	}

	/**
	 * Shows ProgressFilterFragment as a dialog through the support fragment manager under the tag
	 * "DownloadProgressFragment".
	 */
	public void fragmentOpen() {
		FragmentManager fm = getSupportFragmentManager();
		ProgressFilterFragment DownloadProgressFragment = new ProgressFilterFragment();
		DownloadProgressFragment.show(fm, "DownloadProgressFragment");
	}

	/**
	 * Logs the key press at debug level 8. On the first page it resets the filter, opens
	 * LearnerDashboard and finishes this activity so it is not left on the back stack; otherwise
	 * it moves level back one page and rebuilds that page.
	 */
	@Override
	public void onBackPressed() {
		dbHelper.logDebug(0, 0, "progress - user pressed h/w back button",
				NomadConstants.LOGGING_DEBUG_LEVEL_8);

		// Go to the previous level (if any)
		if (flipper.getDisplayedChild() == 0) {
			// Set the filter back to default (All)
			localStorage.GAP_FILTER = "ALL";
			Intent intent = new Intent(this, LearnerDashboard.class);
			startActivity(intent);
			finish();
		} else {
			// For example, "loadRulesSelector" becomes "loadElementsSelector", and refreshScreen
			// then calls loadElementsSelector with the saved standard id, unit id and unit title.
			// "loadIndividualRule" becomes "loadRulesSelector", so level never stays on the one
			// value refreshScreen has no branch for.
			if (level.equals("loadUnitsSelector")) {
				level = "loadStandardsSelector";
			} else if (level.equals("loadElementsSelector")) {
				level = "loadUnitsSelector";
			} else if (level.equals("loadRulesSelector")) {
				level = "loadElementsSelector";
			} else if (level.equals("loadIndividualRule")) {
				level = "loadRulesSelector";
			}
			// Reverse animations are set just for this refresh so the step back slides left to
			// right, then the forward pair is restored for later forward steps.
			flipper.setOutAnimation(AppStorage.outToRightAnimation());
			flipper.setInAnimation(AppStorage.inFromLeftAnimation());
			refreshScreen();
			flipper.setInAnimation(AppStorage.inFromRightAnimation());
			flipper.setOutAnimation(AppStorage.outToLeftAnimation());
		}
	}

	/**
	 * Hides the filter control so the filter can only be changed on the standards page. It records
	 * the standard, fills the units list under the current GAP_FILTER and wires row clicks to the
	 * elements page.
	 */
	private void loadUnitsSelector(final Integer standardID) {
		// Show/hide the segmenrted control
		segmentedHolder.setVisibility(View.GONE);
		// Set the level and the SelectectedStandardID
		level = "loadUnitsSelector";
		// Saved as text so refreshScreen can rebuild this page after a step back from the elements
		// page.
		SelectedStandardID = Integer.toString(standardID);
		// Display the units selector
		if (flipper.getDisplayedChild() != 1) {
			flipper.setDisplayedChild(1);
		}
		// Get all units available for this learner and standard
		Cursor cursor = null;
		cursor = qualsDAO.fetchUnits(userManager.GetLearnerSession().oneFileID,
				standardID, localStorage.GAP_FILTER,
				userManager.GetUserSession().serverID);
		Log.i(TAG, "/// TOTAL UNITS FOR LEARNER: " + cursor.getCount());
		// startManagingCursor ties the cursor to the activity lifecycle, which closes it when the
		// activity is destroyed, so it is not closed here.
		startManagingCursor(cursor);

		// Maps the cursor's "Title" column onto the row's title view.
		String[] from = new String[] { "Title" };
		int[] to = new int[] { R.id.gap_anaylsis_row_unit_title };
		UnitsCursorAdapter standards = new UnitsCursorAdapter(this,
				R.layout.gap_anaylsis_units_row, cursor, from, to);

		// Show the standard title
		TextView progressUnitStandardTitle;
		progressUnitStandardTitle = (TextView) findViewById(R.id.progressUnitStandardTitle);

		// The standard title is passed through Html.fromHtml, so any markup in it is rendered
		// rather than shown as text.
		progressUnitStandardTitle.setText(Html.fromHtml(qualsDAO
				.getStandardTitle(standardID,
						userManager.GetUserSession().serverID)));

		// Find the ListView resource.
		ListView StandardsList = (ListView) findViewById(R.id.gap_anaylsis_units_selector);

		// Set the cursor list adapter against the list
		StandardsList.setAdapter(standards);
		standards.notifyDataSetChanged();

		// React when an item is click
		StandardsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The unit id and title are read from the clicked row's own views rather
						// than from the cursor by position.
						TextView TextStandardID = (TextView) arg1
								.findViewById(R.id.gap_anaylsis_row_unit_id);
						TextView TextStandardTitle = (TextView) arg1
								.findViewById(R.id.gap_anaylsis_row_unit_title);
						Log.i("unti id test", "" + TextStandardID.getText());
						loadElementsSelector(standardID,
								TextStandardID.getText().toString(),
								TextStandardTitle.getText().toString());
					}
				});
	}

	/**
	 * Stores all three selections before loading so a later step back from the rules page can
	 * rebuild this page through refreshScreen.
	 */
	private void loadElementsSelector(final Integer standardID,
			final String UnitID, String UnitTitle) {
		// Set the level and the SelectectedStandardID
		level = "loadElementsSelector";
		// Display the elements selector
		if (flipper.getDisplayedChild() != 2) {
			flipper.setDisplayedChild(2);
		}
		SelectedStandardID = Integer.toString(standardID);
		SelectedUnitID = UnitID;
		SelectedUnitTitle = UnitTitle;

		// Units and elements both use the current GAP_FILTER, so a filter chosen on the standards
		// page carries through every level.
		Cursor cursor = qualsDAO.fetchElements(UnitID,
				userManager.GetLearnerSession().oneFileID, standardID,
				localStorage.GAP_FILTER, userManager.GetUserSession().serverID);
		startManagingCursor(cursor);

		String[] from = new String[] { "Title" };
		int[] to = new int[] { R.id.gap_anaylsis_row_element_title };
		ElementsCursorAdapter standards = new ElementsCursorAdapter(this,
				R.layout.gap_anaylsis_elements_row, cursor, from, to);

		// Find the ListView resource.
		ListView StandardsList = (ListView) findViewById(R.id.gap_anaylsis_elements_selector);
		TextView unitnametitle = (TextView) findViewById(R.id.unitnametitle);
		// The alternation tries \r\n first, so "a\r\nb" becomes "a b" with one space, while a lone
		// \r or \n also becomes a single space.
		unitnametitle.setText(UnitTitle.replaceAll("\\r\\n|\\r|\\n", " "));
		// Set the cursor list adapter against the list
		StandardsList.setAdapter(standards);
		standards.notifyDataSetChanged();

		// React when an item is click
		StandardsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						TextView TextStandardID = (TextView) arg1
								.findViewById(R.id.gap_anaylsis_row_element_id);

						TextView titleTV = (TextView) arg1
								.findViewById(R.id.gap_anaylsis_row_element_title);
						// Captured before loadRulesSelector runs, because that method shows
						// SelectedRulesTitle as its heading.
						SelectedRulesTitle = titleTV.getText().toString();
						// The element id is read from the clicked row's id view and passed
						// together with the unit id captured by this listener.
						loadRulesSelector(UnitID, TextStandardID.getText()
								.toString());
					}
				});
	}

	/**
	 * Re-runs the loader for the current level using the saved selections; the rule text page has
	 * no branch because onBackPressed always steps back from it first.
	 */
	private void refreshScreen() {
		Log.i(TAG, "/// refreshScreen()");
		if (level.equals("loadStandardsSelector")) {
			loadStandardsSelector();
		} else if (level.equals("loadUnitsSelector")) {
			loadUnitsSelector(Integer.parseInt((String) SelectedStandardID));
		} else if (level.equals("loadElementsSelector")) {
			loadElementsSelector(Integer.parseInt((String) SelectedStandardID),
					SelectedUnitID, SelectedUnitTitle);
		} else if (level.equals("loadRulesSelector")) {
			loadRulesSelector(SelectedUnitID, SelectedElementID);
		}
	}

	/**
	 * Builds the rules page as one list of labelled sections: first it collects the distinct
	 * categories, then it adds one section per category that has rules, and a final "Performance
	 * Criteria" section when PC rules exist.
	 */
	private void loadRulesSelector(final String unitID, final String ElementID) {

		// Display the rules selector
		if (flipper.getDisplayedChild() != 3) {
			flipper.setDisplayedChild(3);
		}
		level = "loadRulesSelector";
		SelectedUnitID = unitID;
		SelectedElementID = ElementID;

		// Find the ListView resource.
		ListView StandardsList = (ListView) findViewById(R.id.gap_anaylsis_rules_selector);

		TextView title = (TextView) findViewById(R.id.rulesTitleForProgress);
		title.setText(SelectedRulesTitle);

		// Get the categories for this list so we can trim empty groups
		HashMap<String, String> categories = new HashMap<String, String>();
		Cursor categoriesFinder = qualsDAO
				.fetchRuleCategories(ElementID,
						userManager.GetLearnerSession().oneFileID, unitID,
						localStorage.GAP_FILTER,
						userManager.GetUserSession().serverID);

		// moveToFirst returns false on an empty cursor, which leaves the map empty so only the
		// Performance Criteria section can appear.
		if (categoriesFinder.moveToFirst()) {
			while (!categoriesFinder.isAfterLast()) {
				// Column 4 supplies the header text and column 0 the category name, so this
				// depends on the column order fetchRuleCategories returns.
				String msg = categoriesFinder.getString(4);
				String categoryName = categoriesFinder.getString(0);
				msg = msg.replaceAll("\\r\\n|\\r|\\n", " ");
				// When a category name repeats, the first row's header text wins.
				if (!categories.containsKey(categoryName)) {
					categories.put(categoryName, msg);
				}
				categoriesFinder.moveToNext();
			}
		}
		// This cursor is not handed to startManagingCursor, so it is closed here once the map is
		// built.
		categoriesFinder.close();

		// Label views and adapters are appended in order and the MergeAdapter presents them as one
		// list.
		adapter = new MergeAdapter();
		String[] from = new String[] { "RuleID" };
		int[] to = new int[] { R.id.gap_anaylsis_row_rule_title };

		Cursor Subcursor;
		// HashMap iteration order is unspecified, so the order of the category sections does not
		// follow the query's row order.
		Iterator it = categories.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			Subcursor = qualsDAO.fetchRules2(ElementID,
					userManager.GetLearnerSession().oneFileID, unitID,
					pairs.getKey().toString(), localStorage.GAP_FILTER,
					userManager.GetUserSession().serverID);
			startManagingCursor(Subcursor);
			// A category whose rule query returns no rows gets neither a label nor an adapter.
			if (Subcursor.getCount() > 0) {
				RulesCursorAdapter RulesInCategory = new RulesCursorAdapter(
						this, R.layout.gap_anaylsis_rules_row, Subcursor, from,
						to);
				adapter.addView(buildLabel(pairs.getValue().toString()));
				adapter.addAdapter(RulesInCategory);
			}
			it.remove(); // avoids a ConcurrentModificationException
		}

		Cursor PCcursor = null;
		PCcursor = qualsDAO.fetchRules_PC(ElementID,
				userManager.GetLearnerSession().oneFileID, unitID,
				localStorage.GAP_FILTER, userManager.GetUserSession().serverID);
		startManagingCursor(PCcursor);
		// The Performance Criteria section is always appended after all category sections.
		if (PCcursor.getCount() > 0) {
			RulesCursorAdapter RulesInPCCategory = new RulesCursorAdapter(this,
					R.layout.gap_anaylsis_rules_row, PCcursor, from, to);
			adapter.addView(buildLabel("Performance Criteria"));
			adapter.addAdapter(RulesInPCCategory);
		}
		// Set the cursor list adapter against the list
		StandardsList.setAdapter(adapter);

		// Tell the adapter that the data has changed
		adapter.notifyDataSetChanged();

		// Show the selected rule's text when an item is clicked
		StandardsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The rule text is taken from the clicked row's title view, which the
						// "RuleID" column fills.
						TextView ruleText = (TextView) arg1
								.findViewById(R.id.gap_anaylsis_row_rule_title);
						loadIndividualRule(ruleText.getText().toString());
					}
				});
	}

	/**
	 * Flipper child 4 shows one rule; for example, "abc" is displayed as "\"abc\" " with quotes
	 * and a trailing space.
	 */
	private void loadIndividualRule(String Rule) {
		// Set the level
		level = "loadIndividualRule";

		// Display the individual rule
		if (flipper.getDisplayedChild() != 4) {
			flipper.setDisplayedChild(4);
		}

		TextView rule = (TextView) findViewById(R.id.ruleText);
		rule.setText("\"" + Rule + "\" ");
	}

	/**
	 * Picks the message for an empty standards list from the user type and the filter, then hides
	 * the list and shows the message view.
	 */
	private void checkUserSyncStatus(String userName) {
		TextView noProgressYet = (TextView) findViewById(R.id.gap_anaylsis_qualifications_selector_empty);
		ListView StandardsList = (ListView) findViewById(R.id.gap_anaylsis_qualifications_selector);
		String learnerName = userName;
		
		
		
		try {
			if (userManager.GetUserSession().userType == User.ASSESSOR) {
				// With no filter ("" or "ALL", case-insensitive), an empty list is explained by
				// sync age: a last sync older than now minus 31,449,600,000 ms, which is 364 days,
				// asks for a sync, and a more recent one reports that no standards are assigned.
				if (localStorage.GAP_FILTER.equalsIgnoreCase("")
						|| localStorage.GAP_FILTER.equalsIgnoreCase("ALL")) {

					Learner currentLearner = learnerDAO.fetchLearner(
							userManager.GetUserSession().serverID,
							userManager.GetLearnerSession().oneFileID);
					// Check when last sync
					Date date = currentLearner.lastSyncDate;
					Long test = Long.valueOf("31449600000");
					Date testDate = new Date(System.currentTimeMillis() - test);
					if (date.before(testDate)) {

						noProgressYet.setText("You must first sync "
								+ learnerName + " to view " + learnerName
								+ "'s progress.");

					} else {
						noProgressYet.setText(learnerName
								+ " does not have any standards assigned.");
					}
				} else {
					// With a filter set, standards are fetched again with an empty filter: zero
					// rows means nothing is downloaded yet, otherwise the filter itself is what
					// excludes every result.
					Cursor checkCursor = null;
					checkCursor = qualsDAO
							.fetchStandards(userManager
									.GetLearnerSession().oneFileID,
									"",
									userManager.GetUserSession().serverID);
					if (checkCursor.getCount() == 0) {
						noProgressYet.setText("Load the sync tab to download "
								+ learnerName + "'s progress.");
					} else {
						noProgressYet
								.setText("You have applied a filter on "
										+ learnerName
										+ "'s progress that returns no results.");
					}

					checkCursor.close();
				}

			} else if (userManager.GetUserSession().userType == User.LEARNER) {
				// The learner branch applies the same checks as the assessor branch but words the
				// messages in the second person.
				if (localStorage.GAP_FILTER.equalsIgnoreCase("")
						|| localStorage.GAP_FILTER.equalsIgnoreCase("ALL")) {

					Learner currentLearner = learnerDAO.fetchLearner(
							userManager.GetUserSession().serverID,
							userManager.GetLearnerSession().oneFileID);
					// Check when last sync
					Date date = currentLearner.lastSyncDate;
					Long test = Long.valueOf("31449600000");
					Date testDate = new Date(System.currentTimeMillis() - test);
					if (date.before(testDate)) {

						noProgressYet.setText("Load the sync tab to download your progress.");

					} else {
						noProgressYet
								.setText("You do not have any standards assigned.");
					}
				} else {
					Cursor checkCursor = null;
					checkCursor = qualsDAO
							.fetchStandards(userManager
									.GetLearnerSession().oneFileID,
									"",
									userManager.GetUserSession().serverID);
					if (checkCursor.getCount() == 0) {
						noProgressYet.setText("Load the sync tab to download your progress.");
					} else {
						noProgressYet
								.setText("You have applied a filter on your progress that returns no results.");
					}

					checkCursor.close();
				}

			}
			// These visibility changes come after every branch, so they also run for a user type
			// that matched neither branch, leaving the message text unchanged.
			StandardsList.setVisibility(View.GONE);
			noProgressYet.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
		}
	}

	/**
	 * Shows the filter control, resets level to the first page and lists the learner's standards
	 * under the current GAP_FILTER; with no rows it shows the noneFound layout and asks
	 * checkUserSyncStatus for the explanatory message.
	 */
	private void loadStandardsSelector() {
		// Show/hide the segmenrted control
		segmentedHolder.setVisibility(View.VISIBLE);
		// Display the qualification selector
		if (flipper.getDisplayedChild() != 0) {
			flipper.setDisplayedChild(0);
		}

		level = "loadStandardsSelector";
		// The full name is built here only for the empty-list messages in checkUserSyncStatus.
		String learnerName = userManager.GetLearnerSession().firstname
				+ " "
				+ userManager.GetLearnerSession().lastname;

		qualificationText = (TextView) findViewById(R.id.new_assessment_step3_title);
		qualificationText.setText("Framework");

		ListView StandardsList = (ListView) findViewById(R.id.gap_anaylsis_qualifications_selector);
		Cursor cursor = null;

		cursor = qualsDAO.fetchStandards(
				userManager.GetLearnerSession().oneFileID,
				localStorage.GAP_FILTER,
				userManager.GetUserSession().serverID);

		// Exactly one of noneFound and flipperHolder is made visible, chosen by the row count.
		if (cursor.getCount() == 0) {
			noneFound.setVisibility(View.VISIBLE);
			flipperHolder.setVisibility(View.GONE);
		} else {
			noneFound.setVisibility(View.GONE);
			flipperHolder.setVisibility(View.VISIBLE);
		}

		// Set the empty view for the list
		StandardsList
				.setEmptyView(findViewById(R.id.gap_anaylsis_qualifications_selector_empty));
		if (cursor.getCount() == 0) {
			checkUserSyncStatus(learnerName);
		} else {
			StandardsList.setVisibility(View.VISIBLE);
		}
		startManagingCursor(cursor);
		String[] from = new String[] { "Title" };
		int[] to = new int[] { R.id.gap_anaylsis_row_standard_title };

		StandardsCursorAdapter standards = new StandardsCursorAdapter(this,
				R.layout.gap_anaylsis_standards_row, cursor, from, to);

		// Set the cursor list adapter against the list
		StandardsList.setAdapter(standards);
		standards.notifyDataSetChanged();

		// React when an item is click
		if (cursor.getCount() > 0) {
			StandardsList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							Log.i(TAG, "/// JUST CLICKED IT.");
							TextView TextStandardID = (TextView) arg1
									.findViewById(R.id.gap_anaylsis_row_standard_id);
							// The standard id comes from the row's id view and must parse as an
							// integer, which loadUnitsSelector needs as its argument.
							loadUnitsSelector(Integer.parseInt(TextStandardID.getText().toString()));
						}
					});
		}
	}

	/**
	 * Builds a grey, centred, black-text header row for one section of the merged rules list.
	 */
	private View buildLabel(String labelText) {
		TextView result = new TextView(this);

		result.setBackgroundResource(R.color.bgGrey);
		result.setTextColor(Color.BLACK);
		result.setGravity(Gravity.CENTER);
		// Size is in sp, so the header scales with the user's font size setting.
		result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// Remove new lines
		result.setText(labelText.replace("\n", " "));
		return (result);
	}

	/**
	 * Overrides the NomadActivity hook; the null check covers any call made before onCreate has
	 * built the menu.
	 */
	@Override
	protected void toggleMenu() {
		if (menu != null) {
			menu.toggle();
		}
	}

	/**
	 * Each branch colours the chosen button nomadblue and the rest White, disables the chosen
	 * button so it cannot be picked again, stores the filter on AppStorage and reloads the
	 * standards page. Because GAP_FILTER lives on the application object it persists beyond this
	 * activity until it is reset to "ALL".
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only events from the filter control are handled; checked ids from any other group are
		// ignored.
		if (group == segmentedRG) {
			if (checkedId == R.id.show_all_button) {
				showAll.setTextColor(getResources().getColor(R.color.nomadblue));
				completed.setTextColor(getResources().getColor(R.color.White));
				notCompleted.setTextColor(getResources().getColor(R.color.White));
				notRequired.setTextColor(getResources().getColor(R.color.White));
				showAll.setEnabled(false);
				completed.setEnabled(true);
				notCompleted.setEnabled(true);
				notRequired.setEnabled(true);
				localStorage.GAP_FILTER = "ALL";
				loadStandardsSelector();
			} else if (checkedId == R.id.complete_button) {
				showAll.setTextColor(getResources().getColor(R.color.White));
				completed.setTextColor(getResources().getColor(R.color.nomadblue));
				notCompleted.setTextColor(getResources().getColor(R.color.White));
				notRequired.setTextColor(getResources().getColor(R.color.White));
				showAll.setEnabled(true);
				completed.setEnabled(false);
				notCompleted.setEnabled(true);
				notRequired.setEnabled(true);
				localStorage.GAP_FILTER = "COMPLETED"; // Filter by COMPLETED
				loadStandardsSelector();
			} else if (checkedId == R.id.not_complete_button) {
				showAll.setTextColor(getResources().getColor(R.color.White));
				completed.setTextColor(getResources().getColor(R.color.White));
				notCompleted.setTextColor(getResources().getColor(R.color.nomadblue));
				notRequired.setTextColor(getResources().getColor(R.color.White));
				showAll.setEnabled(true);
				completed.setEnabled(true);
				notCompleted.setEnabled(false);
				notRequired.setEnabled(true);
				localStorage.GAP_FILTER = "NOT_COMPLETED"; // Filter by NOT_COMPLETED
				loadStandardsSelector();
			} else if (checkedId == R.id.not_required_button) {
				showAll.setTextColor(getResources().getColor(R.color.White));
				completed.setTextColor(getResources().getColor(R.color.White));
				notCompleted.setTextColor(getResources().getColor(R.color.White));
				notRequired.setTextColor(getResources().getColor(R.color.nomadblue));
				showAll.setEnabled(true);
				completed.setEnabled(true);
				notCompleted.setEnabled(true);
				notRequired.setEnabled(false);
				localStorage.GAP_FILTER = "NOT_REQUIRED"; // Filter by NOT_REQUIRED
				loadStandardsSelector();
			}
		}
	}

}
