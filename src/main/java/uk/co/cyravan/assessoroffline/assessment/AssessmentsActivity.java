/*
 * Shows a learner's assessments in one list that switches between drafts not yet ready to sync,
 * assessments ready for upload, future planned assessments and templates, and opens the editor or
 * preview activity when a row is tapped. onResume rebuilds the data helpers and the layout each
 * time. It then reloads whichever list the level string names, or the upload list when the shared
 * preference assessmentDrafts is false. The segmented radio group writes that preference and
 * switches between the drafts and upload lists; the plan and template loaders clear both buttons.
 * A left sliding menu is sized from preferences by screen width and orientation, and the session
 * is saved to and rebuilt from the instance Bundle.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.content.Context;
import android.content.ContextWrapper;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.Assessment_DraftsCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.Assessment_TemplateCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.selectTaskCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.preview.AssessmentPreview;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroup;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

public class AssessmentsActivity extends NomadActivity implements
		OnCheckedChangeListener {
	private static String TAG = "AssessmentsActivity";
	private AssessmentDAO assessmentDAO;
	/**
	 * level records which list loader ran last, so onResume can reload the same list; draftID is
	 * only set by a long press on a draft row and is read later by onPositiveSelection.
	 */
	private String draftID, level = "loadDraftMenu";
	private Integer onCheckedChanged = 1;
	private RadioButton drafts, uploadReady;
	/**
	 * onDrafts holds the assessmentDrafts preference only after onResume has read it.
	 * onFuturePlannedAssessments is true while the plan or template list is shown, so the next
	 * segment press re-checks its own button.
	 */
	private Boolean onDrafts, onFuturePlannedAssessments = false;
	private RelativeLayout draft_assessments_list_error;
	/**
	 * The row click handlers move these cursors to the clicked position, so each must be the
	 * cursor behind the adapter currently on the list.
	 */
	private Cursor assessmentsList, SignedAssessments;
	private OneFileDbAdapter dbHelper;
	private Assessment_DraftsCursorAdapter adapter;
	private selectTaskCursorAdapter futureAssessmentAdapter;
	private Assessment_TemplateCursorAdapter templateAdapter;
	private ArrayList<String> listOfTemplateIds;
	/**
	 * These lists are parallel: getTemplateIDFromAssessment refills them from assessmentsList, so
	 * index i in each describes cursor row i.
	 */
	private ArrayList<Integer> listOflocalActionTaskIds, listOfAssessmentIds, listOfHasStarted;
	private SharedPreferences shared;
	private Menu optionsMenu;
	private SegmentedRadioGroup segmentedRG;
	private ListView AssessmentDraftsListView;
	private UserManager userManager;
	private CustomTerminology terminology = CustomTerminology.getInstance();
	private AppStorage localStorage;
	private SlidingMenu menu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the sliding menu, the id lists and the preferences are prepared here; the layout
		// and data are set up in onResume, which runs after this.
		Log.i(TAG, "onCreate() called");
		super.onCreate(savedInstanceState);
		
		listOfTemplateIds = new ArrayList<String>();
		listOflocalActionTaskIds = new ArrayList<Integer>();
		listOfAssessmentIds = new ArrayList<Integer>();
		listOfHasStarted = new ArrayList<Integer>();

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		
		// The smallest screen side in dp picks the default offset. For example, 1600x2560 px at
		// density 2.0 is 800x1280 dp, and 800 is above 720, so a 1300 default applies unless a
		// slider size is stored.
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float scaleFactor = metrics.density;

        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);
        if(smallestWidth > 720){
        	if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE){
        		menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
    		}else{
    			menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
    		}
        }else {
        	if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE){
        		menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1000));
    		}else if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT){
    			menu.setBehindOffset(shared.getInt("portrateSliderSize", 1000));
    		}
        }

			
		
		menu.setFadeEnabled(true);
		menu.setFadeDegree(1.0f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu);
		
		// Arriving from the sliding menu opens it at once without animation; onPostResume then
		// hands it to AnimateMenu.
		if(fromSlidingMenu){
			menu.showMenu(false);
		}
		
		// If bundle is not null, prepare to restore session...
		if (savedInstanceState != null) {
			Log.i(TAG, "savedInstanceState != null");
			Log.i(TAG, "Resetting session from saved instance");
			restoreState(savedInstanceState);
		}


	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		
		// An open menu is closed before its offset is changed for the new orientation.
		if(menu.isMenuShowing()){
		
			menu.toggle();
		
		}
		
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Uses the same 720 threshold and the same 1300 and 1000 defaults as onCreate, but gets
		// the screen size from NomadUtility instead of computing dp here.
		if(NomadUtility.getScreenSize() > 720){
			
			if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE){
				
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
				
			}else{
				
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
				
			}
			
		}else{
			
			if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE){
				
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1000));
				
			}else if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT){
				
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1000));
				
			}
			
		}
		
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean WasHandled = false;

		// menu_new starts a new assessment and home acts like the back button; any other id is
		// passed to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_new:
			WasHandled = true;
			StartNewAssessment();
			break;
		case android.R.id.home:
			WasHandled = true;
			onBackPressed();
		}

		if (!WasHandled) {
			WasHandled = super.onOptionsItemSelected(item);
		}

		return WasHandled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		MenuInflater myMenuInflater = getSupportMenuInflater();
		myMenuInflater.inflate(R.menu.assessments_menu, optionsMenu);


		// A non-empty first name gives a title like "<plural>: J. <lastname>"; an empty one skips
		// the initial, since substring(0, 1) on an empty string would throw.
		if (userManager.GetLearnerSession().firstname.length() > 0) {
			setTitle(terminology.getAssessmentsPlural() + ": "
					+ userManager.GetLearnerSession().firstname.substring(0, 1)
					+ ". " + userManager.GetLearnerSession().lastname);
		} else {
			setTitle(terminology.getAssessmentsPlural() + ": "
					+ userManager.GetLearnerSession().lastname);
		}

		return true;
	}

	@Override
    protected void onPostResume() {
    	super.onPostResume();
    	

    	if(fromSlidingMenu){
    		
     		// AnimateMenu receives the menu opened in onCreate together with the inherited
     		// menuHideDelay.
     		AnimateMenu aniMenu = new AnimateMenu(menu, menuHideDelay);
     		aniMenu.execute("");
    			
    	}

	}

	@Override
	protected void toggleMenu() {
		
		// menu is only assigned in onCreate, so a toggle that arrives earlier does nothing.
		if(menu != null){
			
			menu.toggle();
		
		}
		
	}
	
	private void restoreState(Bundle savedInstanceState) {

		LearnerDAO fillinLearner = new LearnerDAO(getApplicationContext());
		AssessorDAO fillinAssessor = new AssessorDAO(getApplicationContext());

		User loginUser = null;

		// If the first open throws UnsatisfiedLinkError, the SQLCipher native libraries are loaded
		// with SQLiteDatabase.loadLibs and the same path is opened again.
		try {
			dbHelper = OneFileDbAdapter.getInstance(this);
			String path = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(path);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(this);
			dbHelper = OneFileDbAdapter.getInstance(this);
			String path = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(path);
		}

		// setupData must come first because it assigns localStorage and userManager, which the
		// next lines use.
		setupData();

		localStorage.setAppStorageVariables(savedInstanceState);

		Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");
		Integer userType = savedInstanceState.getInt("userType");

		// userType picks which DAO rebuilds the logged-in user from its oneFileID and serverID;
		// the server, domain and credentials are then copied from the Bundle onto that object.
		if (userType == User.ASSESSOR) {
			loginUser = fillinAssessor.getAssessorFromOneFileID(oneFileID,
					serverID);
		} else if (userType == User.LEARNER) {
			loginUser = fillinLearner.getLearnerFromOneFileID(oneFileID,
					serverID);
		}

		loginUser.serverID = serverID;
		loginUser.domain = domain;
		loginUser.username = username;
		loginUser.password = password;

		userManager.SetUserSession(loginUser);

		// Fill in the Learner related variables from the DB...
		Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");

		Learner returnedLearner = fillinLearner.getLearnerFromOneFileID(
				learnerOneFileID, serverID);

		userManager.SetLearnerSession(returnedLearner);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState() Called");
		// The keys written here match the ones restoreState reads back; the email and social
		// fields come from localStorage and are saved alongside them.
		savedInstanceState.putInt("userType", userManager.GetUserSession().userType);
		savedInstanceState.putString("firstname", userManager.GetUserSession().firstname);
		savedInstanceState.putString("lastname", userManager.GetUserSession().lastname);
		savedInstanceState.putInt("serverID", userManager.GetUserSession().serverID);
		savedInstanceState.putString("domain", userManager.GetUserSession().domain);
		savedInstanceState.putInt("oneFileID", userManager.GetUserSession().oneFileID);
		savedInstanceState.putBoolean("encryptEvidence",
				userManager.GetUserSession().encryptEvidence);
		savedInstanceState.putInt("centreID", userManager.GetUserSession().centreID);
		savedInstanceState.putBoolean("WiFiOnly", userManager.GetUserSession().WiFiOnly);
		savedInstanceState.putString("username", userManager.GetUserSession().username);
		savedInstanceState.putString("password", userManager.GetUserSession().password);
		
		//Save the learner session variables...
		savedInstanceState.putInt("LearnerOneFileID", userManager.GetLearnerSession().oneFileID);

		savedInstanceState.putString("email", localStorage.email);
		savedInstanceState.putString("emailPassword", localStorage.emailPassword);
		savedInstanceState.putBoolean("emailSession", localStorage.emailSession);
		savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);
		savedInstanceState.putString("KeychainID", localStorage.KeychainID);
		savedInstanceState.putString("fbToken", localStorage.fbToken);
		savedInstanceState.putString("Password", localStorage.Password);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "///// onResume.. " + level);

		super.onResume();

		// The helpers and the layout are rebuilt on every resume. Because setupUI calls
		// setContentView, every view field and list listener is replaced by a fresh one.
		setupData();

		setupUI();

		Log.i(TAG, "///// level IS: " + level);


		// When the preference is false, checking the upload button makes the group call
		// onCheckedChanged, which loads the upload list. Otherwise level chooses the loader; a
		// level of loadTemplate matches no branch, so no list is loaded.
		onDrafts = shared.getBoolean("assessmentDrafts", true);
		if (onDrafts == false) {
			uploadReady.setChecked(true);
		} else {
			if (level.equals("loadDraftMenu")) {
				LoadDraftAssesment(null);
			} else if (level.equals("LoadDraftAssesment")) {
				LoadDraftAssesment(null);
			} else if (level.equals("loadAssessmentFromPlan")) {
				loadAssessmentFromPlan(null);
			} else if (level.equals("readyToSync")) {
				readyToSync(null);
			} else if (level.equals("LoadAssesmentFromTemplate")) {
				StartNewAssesmentFromTemplate(null);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Whatever child activity returns and with whatever result, the screen falls back to the
		// drafts list and is rebuilt.
		level = "loadDraftMenu";
		onResume();
	}

	/**
	 * Sets up layout variables
	 */
	private void setupUI() {

		// Inflates a new layout on each call, so the list, segmented group and buttons must be
		// looked up again and the group's listener set again.
		setContentView(R.layout.assessments_activity);
		AssessmentDraftsListView = (ListView) findViewById(R.id.draft_assessments_list);

		segmentedRG = (SegmentedRadioGroup) findViewById(R.id.segment_text);
		segmentedRG.setOnCheckedChangeListener(this);
		drafts = (RadioButton) findViewById(R.id.draft_button);
		uploadReady = (RadioButton) findViewById(R.id.uploadReady_button);

		draft_assessments_list_error = (RelativeLayout) findViewById(R.id.no_assesments_in_list_holder);

	}

	public void StartNewAssessment() {
		// Learners go straight to the editor with no extras, assessors get a type picker dialog,
		// and any other user type gets nothing.
		if (userManager.GetUserSession().userType == User.LEARNER) {
			Intent intent = new Intent(this, AssessmentEditorActivity.class);
			startActivity(intent);
		} else if (userManager.GetUserSession().userType == User.ASSESSOR) {
			FragmentManager fm = getSupportFragmentManager();
			AssessmentTypePickerFragment assessmentTypPickerFragment = new AssessmentTypePickerFragment();
			assessmentTypPickerFragment.show(fm, "AssessmentTypePickerFragment");
		}
	}
	
	public void StartNewAssesmentFromTemplate(View v){
		level = "LoadAssesmentFromTemplate";

		// Clearing both segments shows that neither drafts nor uploads is selected; the flag makes
		// the next segment press re-check its button.
		enableBothSegmentedButtons();
		onFuturePlannedAssessments = true;
		
		Cursor AssessmentTemplates = assessmentDAO.selectTemplatesForLearner(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID);
		// startManagingCursor ties the cursor to the activity lifecycle, so it is deactivated and
		// requeried with the activity.
		startManagingCursor(AssessmentTemplates);
		
		draft_assessments_list_error.setVisibility(View.INVISIBLE);

		templateAdapter = new Assessment_TemplateCursorAdapter(this,
				R.layout.body_assessment_draft_row, AssessmentTemplates,
				new String[] { "Title" }, new int[] { android.R.id.text1 });
		
		AssessmentDraftsListView.setAdapter(templateAdapter);
		// The long-press listener is removed so template rows cannot be deleted.
		AssessmentDraftsListView.setOnItemLongClickListener(null);
		AssessmentDraftsListView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.i(TAG, "/// LOADING TEMPLATE.....");
						TextView TemplateID = (TextView) view
								.findViewById(R.id.body_assessment_row_id);
						// A template row has no assessment yet, so AssessmentID is null and
						// hasBeenStarted is 0, which makes loadTemplate open it as a template.
						loadTemplate(null, TemplateID.getText().toString(),0);

					}

				});
		
	}

	public void LoadDraftAssesment(View v) {
		level = "LoadDraftAssesment";

		// Drafts are those fetchAssessmentsNotToSync returns for this learner, server and
		// logged-in user.
		assessmentsList = assessmentDAO.fetchAssessmentsNotToSync(
				userManager.GetLearnerSession().oneFileID,
				userManager.GetUserSession().serverID,
				userManager.GetUserSession().oneFileID);
		startManagingCursor(assessmentsList);

		// Deal with view errors...
		if (assessmentsList.getCount() == 0) {
			draft_assessments_list_error.setVisibility(View.VISIBLE);
			AssessmentDraftsListView.setVisibility(View.GONE);

			TextView noSync = (TextView) findViewById(R.id.no_assessments_found_textView);
			noSync.setText("No " + terminology.getAssessmentsPlural()
					+ " found");

		} else {
			draft_assessments_list_error.setVisibility(View.GONE);
			AssessmentDraftsListView.setVisibility(View.VISIBLE);

		}
		System.out.println("Number oin list: " + assessmentsList.getCount());

		adapter = new Assessment_DraftsCursorAdapter(this, R.layout.review_row,
				assessmentsList, new String[] { "Title" },
				new int[] { android.R.id.text1 });
		AssessmentDraftsListView.setAdapter(adapter);
		AssessmentDraftsListView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						TextView DraftID = (TextView) view
								.findViewById(R.id.body_assessment_row_id);
						// Read the ids from the clicked row
						assessmentsList.moveToPosition(position);
						// The ids are read right after moveToPosition because
						// getTemplateIDFromAssessment below walks the whole cursor and leaves it
						// past the last row.
						Integer _id = assessmentsList.getInt(assessmentsList
								.getColumnIndex("_id"));
						Integer assessmentID = assessmentsList
								.getInt(assessmentsList
										.getColumnIndex("AssessmentID"));
						Log.i(TAG, "/// getTemplateIDFromAssessment(arg2): "
								+ getTemplateIDFromAssessment(position));
						// A template id of -1 or 0 marks a draft that is not based on a template.
						// It opens by its AssessmentID when that is non-zero, else by its local
						// _id; for example, TemplateID 0, AssessmentID 0 and _id 17 opens id 17.
						// Any other template id opens through loadTemplate with that row's
						// hasStarted value.
						if (getTemplateIDFromAssessment(position).equals("-1")
								|| getTemplateIDFromAssessment(position)
										.equals("0")) {
							if (assessmentID != 0) {
								loadDraftMenu(DraftID.getText().toString(),
										assessmentID);
							} else {
								loadDraftMenu(DraftID.getText().toString(), _id);
							}
						} else {
							loadTemplate(
									DraftID.getText().toString(),
									getTemplateIDFromAssessment(position), 
									listOfHasStarted.get(position)
									);
						}

					}

				});
		AssessmentDraftsListView
				.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						TextView DraftID = (TextView) view
								.findViewById(R.id.body_assessment_row_id);
						// The id is kept in the field because the answer to the confirmation box
						// arrives later in onPositiveSelection.
						draftID = DraftID.getText().toString();

						deleteAssessmentPrompt(draftID);
						return true;
					}
				});

	}

	private String getTemplateIDFromAssessment(Integer positionInList) {

		// positionInList is an Integer and is compared with Strings, so both equals calls are
		// false and the lists are cleared on every call before the rescan.
		if (!positionInList.equals("-1") || !positionInList.equals("0")) {

			listOfAssessmentIds.clear();
			listOfTemplateIds.clear();
			listOflocalActionTaskIds.clear();
			listOfHasStarted.clear();
		}
		// Rebuilds all four lists from every row of assessmentsList, so each call costs a full
		// pass over the cursor.
		assessmentsList.moveToFirst();
		while (!assessmentsList.isAfterLast()) {

			Integer ID = assessmentsList.getInt(assessmentsList
					.getColumnIndex("_id"));
			Integer templateID = assessmentsList.getInt(assessmentsList
					.getColumnIndex("TemplateID"));
			Integer localActionTaskID = assessmentsList.getInt(assessmentsList
					.getColumnIndex("localActionTaskID"));
			Integer hasBeenStarted = assessmentsList.getInt(assessmentsList
					.getColumnIndex("hasStarted"));


			listOfAssessmentIds.add(ID);
			listOfTemplateIds.add(Integer.toString(templateID));
			listOflocalActionTaskIds.add(localActionTaskID);
			listOfHasStarted.add(hasBeenStarted);
			assessmentsList.moveToNext();

		}

		// Indexes by list position; a position past the last row throws IndexOutOfBoundsException.
		return listOfTemplateIds.get(positionInList);

	}

	@Override
	public void onPositiveSelection(Integer taskID) {

		// Task id 4 is the id deleteAssessmentPrompt passes to displayAlertBox. After the delete,
		// the list that was showing is reloaded according to onDrafts.
		if (taskID == 4) {
			deleteSelectedAssessment(draftID);
			if (onDrafts == true) {
				LoadDraftAssesment(null);
			} else {
				readyToSync(null);
			}
		}
	}

	private void deleteAssessmentPrompt(String draftID) {

		
		// The OK and Cancel labels, null and false are passed through to displayAlertBox, and the
		// final 4 is the task id that comes back to onPositiveSelection.
		displayAlertBox("Are you sure you want to delete this "
				+ terminology.getAssessment() + "? Once an "
				+ terminology.getAssessment() + " has been deleted, it cannot be restored.", "OK", "Cancel",
				null, false, 4);

	}
	


	public void setAssessmentPlanToVisible(String draftID) {

		// Looks up the action task id behind the draft for this learner and server, then marks
		// that assessment plan visible again.
		assessmentDAO.updateAssesmentPlanToVisible(userManager.GetLearnerSession().oneFileID, assessmentDAO.getActionTaskIDFromAssessment(draftID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID), userManager.GetUserSession().serverID);
		

	}

	public void deleteSelectedAssessment(String draftID) {
		
		// delete the assessment from the DB...
		assessmentDAO.deleteAssessment(Integer.parseInt(draftID), userManager.GetUserSession().serverID);
		

		dbHelper.logDebug(userManager.GetLearnerSession().oneFileID,
				userManager.GetUserSession().serverID, "user deleted assessment: DraftID:"+draftID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
		
		// delete the signature image from the file system...
		ContextWrapper cw = new ContextWrapper(this);
		File directory = cw.getDir("signatures", Context.MODE_PRIVATE);
		// The signature file name is built from the draft id, and the file is only deleted when it
		// exists.
		File file = new File(directory.getAbsolutePath() + draftID + ".png");
		if (file.exists()) {
			file.delete();
		}

	}

	private void loadDraftMenu(String DraftID, Integer id) {
		Log.i(TAG, "///// loadDraftMenu");
		level = "loadDraftMenu";
		Log.i(TAG, "///22222 assessmentID: " + DraftID);

		// Opens the editor as a pending draft with both the row's text id and the chosen numeric
		// id; request code 102.
		Intent intent = new Intent(this, AssessmentEditorActivity.class);
		intent.putExtra("pending", true);
		intent.putExtra("assessmentType", NomadConstants.DRAFT_ASSESSMENT);
		intent.putExtra("assessmentID", DraftID);
		intent.putExtra("id", id);

		startActivityForResult(intent, 102);
	}

	public void loadAssessmentFromPlan(View v) {
		Log.i(TAG, "///// loadAssessmentFromPlan");
		level = "loadAssessmentFromPlan";

		enableBothSegmentedButtons();
		onFuturePlannedAssessments = true;

		Cursor futurePlannedAssessments = assessmentDAO
				.getUnhiddenFuturePlannedAssessmentsForLearner(
						userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID);
		startManagingCursor(futurePlannedAssessments);

		Log.i(TAG,
				"/// " + futurePlannedAssessments.getCount()
						+ " Future Planned Assessments Found...");
		draft_assessments_list_error.setVisibility(View.INVISIBLE);

		// Unlike the draft adapters, this adapter also gets dbHelper and the server id.
		futureAssessmentAdapter = new selectTaskCursorAdapter(this,
				R.layout.select_assessment_task_row, futurePlannedAssessments,
				new String[] { "description" }, new int[] {
						android.R.id.text1 }, dbHelper, userManager.GetUserSession().serverID);
		AssessmentDraftsListView.setAdapter(futureAssessmentAdapter);
		AssessmentDraftsListView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.i(TAG, "/// LOADING PLAN.....");
						TextView DraftID = (TextView) view
								.findViewById(R.id.task_row_id);

						// The row's id and template id come from lists that
						// selectTaskCursorAdapter exposes statically, indexed by the clicked
						// position.
						Log.i(TAG, "/// VALUES: " + DraftID.getText().toString() + " "
								+ selectTaskCursorAdapter.id.get(position)
								+ " "
								+ selectTaskCursorAdapter.templateID.get(
										position)
										.toString());
						loadPlan(DraftID.getText().toString(),
								selectTaskCursorAdapter.id.get(position),
								selectTaskCursorAdapter.templateID.get(position)
										.toString());

					}

				});
		// Planned rows get no long-press delete.
		AssessmentDraftsListView.setOnItemLongClickListener(null);

	}

	private void loadPlan(String DraftID, Integer id, String templateID) {

		Log.i(TAG, "///// loadPlan");
		// Request code 3689 is shared with loadTemplate; onActivityResult handles every code the
		// same way.
		Intent intent = new Intent(this, AssessmentEditorActivity.class);
		intent.putExtra("pending", true);
		intent.putExtra("id", id);
		intent.putExtra("assessmentType", NomadConstants.PLANNED_ASSESSMENT);
		intent.putExtra("assessmentID", DraftID);
		intent.putExtra("templateID", templateID);

		startActivityForResult(intent, 3689);
	}

	private void loadTemplate(String AssessmentID, String TemplateID, Integer hasBeenStarted) {
		Log.i(TAG, "///// loadTemplate");
		level = "loadTemplate";

		Intent intent = new Intent(this, AssessmentEditorActivity.class);
		intent.putExtra("pending", true);
		// hasBeenStarted 0 opens the row as a template and 1 opens it as a draft; any other value
		// puts no assessmentType extra on the intent.
		if(hasBeenStarted==0){
			intent.putExtra("assessmentType",
					NomadConstants.TEMPLATE_ASSESSMENT);
		}else{
			if(hasBeenStarted==1){
				intent.putExtra("assessmentType",
						NomadConstants.DRAFT_ASSESSMENT);
			}
		}
		Log.i(TAG, "/// assessmentID: " + AssessmentID);
		intent.putExtra("assessmentID", AssessmentID);
		intent.putExtra("templateID", TemplateID);
	

		startActivityForResult(intent, 3689);

	}

	/*
	 * Initiates usermanger and database helper
	 */
	private void setupData() {

		// A new DAO is built on every call, while dbHelper and userManager are kept once they are
		// set.
		assessmentDAO = new AssessmentDAO(getApplicationContext());

		if (dbHelper == null) {
			dbHelper = OneFileDbAdapter.getInstance(this);
		}

		// Get the usermanager from global variables...
		localStorage = ((AppStorage) getApplicationContext());
		if (userManager == null) {
			userManager = localStorage.userManager;
		}
	}

	@Override
	public void onBackPressed() {
		
		
		// Logs with learner and server ids of 0, then finishes after starting the dashboard so
		// this screen is not left on the back stack.
		dbHelper.logDebug(0,0, "assessment editor - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		Intent intent = new Intent(this, LearnerDashboard.class);

		startActivity(intent);

		finish();

	}

	public void readyToSync(View v) {
		level = "readyToSync";

		// Upload-ready rows are those fetchAssessmentsToSync returns for the same learner, server
		// and user keys as the drafts query.
		SignedAssessments = assessmentDAO.fetchAssessmentsToSync(
				userManager.GetLearnerSession().oneFileID,
				userManager.GetUserSession().serverID,
				userManager.GetUserSession().oneFileID);
		startManagingCursor(SignedAssessments);

		if (SignedAssessments.getCount() == 0) {
			draft_assessments_list_error.setVisibility(View.VISIBLE);
			AssessmentDraftsListView.setVisibility(View.GONE);

			TextView noSync = (TextView) findViewById(R.id.no_assessments_found_textView);
			noSync.setText("None ready for upload");

		} else {
			draft_assessments_list_error.setVisibility(View.GONE);
			AssessmentDraftsListView.setVisibility(View.VISIBLE);

		}

		adapter = new Assessment_DraftsCursorAdapter(this, R.layout.review_row,
				SignedAssessments, new String[] { "Title" },
				new int[] { android.R.id.text1 });
		AssessmentDraftsListView.setAdapter(adapter);
		// Only a click listener is set here. A long-press listener set earlier on the same
		// ListView by LoadDraftAssesment stays attached until setupUI builds a new list.
		AssessmentDraftsListView
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> pareat, View view,
							int position, long id) {
						// Read the ids from the clicked row
						SignedAssessments.moveToPosition(position);
						Integer _id = SignedAssessments.getInt(SignedAssessments
								.getColumnIndex("_id"));
						Integer assessmentID = SignedAssessments
								.getInt(SignedAssessments
										.getColumnIndex("AssessmentID"));
						Integer isWrittenQuestion = SignedAssessments
								.getInt(SignedAssessments
										.getColumnIndex("isWrittenQuestion"));
						// Written-question rows open by AssessmentID when it is non-zero, else by
						// _id; every other row opens by _id. For example, isWrittenQuestion 1 with
						// AssessmentID 55 opens 55.
						if (isWrittenQuestion == 1) {
							if (assessmentID != 0) {
								loadSignedAssessmentMenu(assessmentID
										.toString());
							} else {
								loadSignedAssessmentMenu(_id.toString());
							}
						} else {
							loadSignedAssessmentMenu(_id.toString());
						}

					}
				});

	}

	private void loadSignedAssessmentMenu(String AssessmentID) {
		loadAssessment(AssessmentID);
	}

	private void loadAssessment(String AssessmentID) {
		// Signed assessments open read-only in AssessmentPreview; request code 101.
		Intent intent = new Intent(this, AssessmentPreview.class);
		intent.putExtra("AssessmentID", AssessmentID);

		startActivityForResult(intent, 101);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		Log.i("THE CHECKED ID", "" + checkedId);

		onCheckedChanged++;

		SharedPreferences.Editor prefEditor = shared.edit();

		// The selected segment is disabled and shown in blue so it cannot be pressed again; the
		// other one is enabled and white. commit stores the choice at once, so onResume reopens
		// the same list.
		if (group == segmentedRG) {
			if (checkedId == R.id.draft_button) {

				// Coming from the plan or template list, where both buttons were unchecked, the
				// flag is cleared and the pressed button is checked again.
				if (onFuturePlannedAssessments == true) {
					onFuturePlannedAssessments = false;
					drafts.setChecked(true);
				}
				drafts.setTextColor(getResources().getColor(R.color.nomadblue));
				drafts.setEnabled(false);
				uploadReady.setTextColor(getResources()
						.getColor(R.color.White));
				uploadReady.setEnabled(true);
				prefEditor.putBoolean("assessmentDrafts", true);
				prefEditor.commit();
				onDrafts = true;

				LoadDraftAssesment(null);

			} else if (checkedId == R.id.uploadReady_button) {

				if (onFuturePlannedAssessments == true) {
					onFuturePlannedAssessments = false;
					uploadReady.setChecked(true);
				}
				drafts.setTextColor(getResources().getColor(R.color.White));
				drafts.setEnabled(true);

				uploadReady.setTextColor(getResources().getColor(
						R.color.nomadblue));
				uploadReady.setEnabled(false);
				prefEditor.putBoolean("assessmentDrafts", false);
				onDrafts = false;
				prefEditor.commit();

				readyToSync(null);

			}
		}

	}

	public void enableBothSegmentedButtons() {

		// Both segments are unchecked, enabled and white, because the plan and template lists
		// belong to neither.
		drafts.setChecked(false);
		drafts.setEnabled(true);
		drafts.setTextColor(getResources().getColor(R.color.White));

		uploadReady.setChecked(false);
		uploadReady.setEnabled(true);
		uploadReady.setTextColor(getResources().getColor(R.color.White));

		SharedPreferences.Editor prefEditor = shared.edit();
		// Writing true keeps onResume on its level branch, so returning to this screen reloads the
		// plan or template list instead of switching to uploads.
		prefEditor.putBoolean("assessmentDrafts", true);
		AssessmentDraftsListView.setVisibility(View.VISIBLE);
		prefEditor.commit();
	}

}
