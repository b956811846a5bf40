/*
 * Shows one learner's assessment plans in a single list that switches between three views: drafts
 * not yet ready to sync, plans ready for upload, and templates a new plan can be started from.
 * Each list loader records its view in the level string, and onResume reads that string together
 * with the "assessmentPlanDrafts" preference to reopen the same view after setupData and setupUI
 * rebuild the DAOs and layout. The segmented radio group writes that preference and loads the
 * matching list. Long-pressing a draft asks for confirmation, and onPositiveSelection then deletes
 * it and reloads the current list. The user and learner sessions are written to the instance
 * Bundle and rebuilt from it when the activity is recreated.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.AssessmentPlan_TemplateCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.PendingAssessmentPlansCursorAdapter;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroup;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

/**
 * Implements OnCheckedChangeListener so the segmented Drafts / Ready-for-upload control reports
 * its changes to onCheckedChanged.
 */
public class AssessmentPlansActivity extends NomadActivity implements RadioGroup.OnCheckedChangeListener{

	private AppStorage localStorage;
	private AssessmentPlanTypePickerFragment assessmentplanTypePickerFragment;
	private OneFileDbAdapter dbHelper;
	/**
	 * Kept as a field because the template click listener moves this cursor to the clicked row to
	 * read that template's onefile_id.
	 */
	private Cursor AssessmentPlanTemplates;
	private ListView AssessmentDraftsListView;
	private String TAG  = "AssessmentsPlansActivity";
	private AssessmentDAO assessmentDAO;
	private RelativeLayout draft_assessments_list_error;

	private SegmentedRadioGroup segmentedRG;
	private RadioButton drafts;
	private RadioButton uploadReady;
	private SharedPreferences shared;
	/**
	 * Row view holding the ID of the draft picked by the last long press; it is read again in
	 * onPositiveSelection once the user confirms the delete dialog.
	 */
	private TextView toDeleteID;
	/**
	 * Mirrors the "assessmentPlanDrafts" preference and decides which list onPositiveSelection
	 * reloads after a delete.
	 */
	private Boolean onDrafts;
	/**
	 * Names the list last shown: "loadDraftMenu", "LoadDraftAssesment", "LoadPlanFromTemplate" or
	 * "readyToSync". onResume reads it to reopen that list.
	 */
	private String level = "loadDraftMenu";	
	private UserManager userManager;
	private CustomTerminology terminology = CustomTerminology.getInstance();
	/**
	 * True while the template list is shown; the segment handlers clear it when the user switches
	 * to drafts or uploads.
	 */
	private Boolean onTemplatePlans = false;
	private SlidingMenu menu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Left-hand sliding menu that opens with a full-screen swipe; its content comes from
		// R.layout.menu.
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The smallest screen side in dp picks the default behind offset. For example, a 1600x2560
        // px screen at density 2.0 is 800x1280 dp, so sw = 800 > 720 and the default is 1300. A
        // slider size stored in preferences overrides either default.
        DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		float density = metrics.density;
		float screenWidthDp = (float) width / density;
		float screenHeightDp = (float) height / density;
		float sw = Math.min(screenWidthDp, screenHeightDp);
		if (sw > 720) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
			} else {
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
			}
		} else {
			// On smaller screens, an orientation that is neither landscape nor portrait leaves the
			// offset at the library's setting.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1000));
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1000));
			}
		}
		shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		menu.setFadeEnabled(true);
		menu.setFadeDegree(1.0f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu);
		// When the screen is reached from the sliding menu, the menu starts open without
		// animation, and onPostResume passes it to AnimateMenu with menuHideDelay.
		if (fromSlidingMenu){menu.showMenu(false);}
		
		// are we being restored from a previous state?
		if (savedInstanceState != null){
			// Restoring reopens the database and rebuilds the user and learner sessions, which
			// onResume and onCreateOptionsMenu then read.
			restoreState(savedInstanceState);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// An open menu is toggled shut before the behind offset is recomputed for the new
		// orientation.
		if (menu.isMenuShowing()){
			menu.toggle();
		}
		
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Uses the same offset rule as onCreate, but the smallest width comes from
		// NomadUtility.getScreenSize instead of the display metrics.
		float sw = NomadUtility.getScreenSize();
		if (sw > 720) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
			} else {
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
			}
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1000));
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1000));
			}
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
	
		if (fromSlidingMenu) {
			new AnimateMenu(menu, menuHideDelay).execute("");
		}
	
	}
	@Override
	protected void toggleMenu(){
		if (menu!=null){
			menu.toggle();
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.menu_new:
			startNewAssesmentPlan();
			handled = true;
			break;
		case android.R.id.home:
			// onBackPressed starts the dashboard and calls finish first, so this log entry is
			// written after that has already happened.
			onBackPressed();
			dbHelper.logDebug(0, 0, "assessment plans - home", NomadConstants.LOGGING_DEBUG_LEVEL_8);
			handled = true;
			break;
			
		}
		
		// Items not handled above fall through to the superclass handler.
		if (!handled) handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.assessment_plans_menu, menu);
		
		com.actionbarsherlock.view.MenuItem createNewAssessmentPlan = menu.findItem(R.id.menu_new);
		// Learners cannot create plans, so the New item is hidden for them. Other users see it
		// titled with the custom term for an assessment plan.
		if (userManager.GetUserSession().userType == User.LEARNER)
			createNewAssessmentPlan.setVisible(false);
		else
			createNewAssessmentPlan.setTitle("New " + terminology.getAssessmentPlan());

		// Builds a title such as "<plural term>: J. Smith" from first name "Jane" and last name
		// "Smith". With an empty first name, only the last name follows the colon, which avoids
		// substring on an empty string.
		if (userManager.GetLearnerSession().firstname.length() > 0){
			setTitle(terminology.getAssessmentPlansPlural() + ": " + userManager.GetLearnerSession().firstname.substring(0, 1) + ". " + userManager.GetLearnerSession().lastname);
		}else{
			setTitle(terminology.getAssessmentPlansPlural() + ": " + userManager.GetLearnerSession().lastname);
		}
		
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.i(TAG, "//// onResume()");
		Log.i(TAG, "//// level: " + level);
		// setupData has to run before setupUI and the list loaders, because they use
		// assessmentDAO, dbHelper and userManager. setupUI replaces the content view on every
		// resume, so the loader that follows attaches the adapter and listeners again.
		setupData();
		setupUI();

		
		onDrafts = shared.getBoolean("assessmentPlanDrafts", true);
		// When the upload tab was last chosen, checking its button fires onCheckedChanged, which
		// loads the ready-to-sync list. The level string is consulted only on the drafts side,
		// where "loadDraftMenu" and "LoadDraftAssesment" both load the draft list.
		if (onDrafts == false) {
			uploadReady.setChecked(true);
		} else {
			if (level.equals("loadDraftMenu")){
				loadPendingAssesmentPlans(null);
			} else if (level.equals("LoadDraftAssesment")){
				loadPendingAssesmentPlans(null);
			} else if (level.equals("LoadPlanFromTemplate")){
				StartNewAssessmentPlanFromTemplate(null);
			} else if (level.equals("readyToSync")){
				readyToSync(null);
			}
		}
			
	}
	
	//Launch the screen where Assessor Plans waiting to Sync
	//are listed.
	public void readyToSync(View v){
		level = "readyToSync";
		
		// The query is scoped by the learner's ID, the server ID and the signed-in user's ID.
		Cursor assessmentPlansCursor = assessmentDAO.fetchAssessmentPlansToSync(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);
		
		// startManagingCursor ties the cursor to the activity lifecycle, so it is deactivated and
		// requeried along with the activity.
		startManagingCursor(assessmentPlansCursor);    		
		Log.i(TAG, "assessmentPlansCursor.getCount() = " + assessmentPlansCursor.getCount());

		// An empty cursor swaps the list for the empty-state holder and reuses that holder's text
		// view for an upload-specific message.
		if (assessmentPlansCursor.getCount() == 0) {
			draft_assessments_list_error.setVisibility(View.VISIBLE);
			AssessmentDraftsListView.setVisibility(View.GONE); 
			TextView noSync = (TextView)findViewById(R.id.no_assessments_found_textView);
			noSync.setText("None ready for upload");			
		} else {
			draft_assessments_list_error.setVisibility(View.GONE);
			AssessmentDraftsListView.setVisibility(View.VISIBLE);
		}
		
    	PendingAssessmentPlansCursorAdapter CursorAdapter = new PendingAssessmentPlansCursorAdapter(this, R.layout.review_row, assessmentPlansCursor, new String[] { "title" }, new int[] { android.R.id.text1});
    	AssessmentDraftsListView.setAdapter(CursorAdapter); 
    	
    	//Open selected Assessment Plan
    	AssessmentDraftsListView.setOnItemClickListener(
    			new AdapterView.OnItemClickListener(){    			
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    					// The row layout carries the plan ID in a hidden-purpose text view; its
    					// text is passed on as the plan ID.
    					TextView DraftID = (TextView) view.findViewById(R.id.body_assessment_row_id);
    					loadDraftAssessmentPlan(DraftID.getText().toString());
    				}
    	});
    	
    	// Plans in this list cannot be deleted from here, so a long press only shows a message
    	// that the plan must be unlocked first.
    	AssessmentDraftsListView.setOnItemLongClickListener(
    			new AdapterView.OnItemLongClickListener(){
    				
    				@Override

    				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    					
    					displayAlertBox("You cannot delete a signed " + terminology.getAssessmentPlan() + ". Please unlock the " + terminology.getAssessmentPlan() + " before deleting.", null, null, "Ok", false, -1);
    					return true;
    				}
    			}); 		
    	
	}
		
	/** 
		List the templates a new Assessment Plan can be started from
	 */
	public void StartNewAssessmentPlanFromTemplate(View v){
		Log.i(TAG, "startNewAssessmentPlanFromTemplate");
		level = "LoadPlanFromTemplate";
		onTemplatePlans = true;
		
		// Clears both segment buttons so neither tab looks selected. It also sets the drafts
		// preference to true, so a later resume with level still "LoadPlanFromTemplate" reopens
		// this template list.
		enableBothSegmentedButtons();

		
		AssessmentPlanTemplates = assessmentDAO.selectAssessmentPlanTemplates(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID);
		startManagingCursor(AssessmentPlanTemplates);   
		Log.i(TAG, "/// Cursor returning " + AssessmentPlanTemplates.getCount() + " values.");
    	
    	// Unlike the draft adapter, the template adapter is also given the server ID and dbHelper.
    	AssessmentPlan_TemplateCursorAdapter CursorAdapter = new AssessmentPlan_TemplateCursorAdapter(this, R.layout.body_assessment_draft_row, AssessmentPlanTemplates, new String [] {"title"}, new int[] { android.R.id.text1 }, userManager.GetUserSession().serverID, dbHelper);
    	AssessmentDraftsListView.setAdapter(CursorAdapter);
    	
    	AssessmentDraftsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
    		
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    			
    			/* Template Plan Selected by user
    			 * Launch Assessment Draft Plan Activity using Template Data
    			 */
    			
    			AssessmentPlanTemplates.moveToPosition(position);
    			// The click position indexes the same cursor the adapter shows, so after moving
    			// there this reads the clicked template's onefile_id.
    			int templateID = AssessmentPlanTemplates.getInt(AssessmentPlanTemplates.getColumnIndex("onefile_id"));

    			loadTemplate(templateID);
    		}    		
    	});
    	
    	// Templates have no long-press action, so the listener left by the draft or upload list is
    	// removed.
    	AssessmentDraftsListView.setOnItemLongClickListener(null);   
		
	}
	
    private void loadTemplate(Integer TemplateID){
    	
		// Opens the editor in pending mode, seeded from the chosen template. It is started for a
		// result so that onActivityResult runs when the editor returns.
		Intent intent = new Intent(this, AssessmentPlanEditorActivity.class);
		intent.putExtra("pending", true);
		intent.putExtra("assessmentType", NomadConstants.ASSESSMENT_PLAN_TEMPLATE);
		intent.putExtra("templateID", TemplateID);
		startActivityForResult(intent, 0x0E69);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request and result codes are not inspected. Any return resets level, so the onResume
		// that follows shows the draft list while the drafts preference is true.
		level = "loadDraftMenu";
		setupData();
		setupUI();
	}
	
    private void setupUI() {
        // Inflating the layout again replaces every view, so each view field is rebound here and
        // the segment listener is attached again.
        setContentView(R.layout.assessment_plans_activity);

        AssessmentDraftsListView = (ListView)findViewById(R.id.draft_assessments_list);

        segmentedRG = (SegmentedRadioGroup)findViewById(R.id.segment_text);
        segmentedRG.setOnCheckedChangeListener(this);
        drafts  = (RadioButton) findViewById(R.id.draft_button);
        uploadReady = (RadioButton) findViewById(R.id.uploadReady_button);
        
        
        draft_assessments_list_error = (RelativeLayout)findViewById(R.id.no_assesments_in_list_holder);       		
	}

	/** 
	 * Handle the selection of the New Assessment Plan menu item - start a new Assessment Plan 
	 */
	public void startNewAssesmentPlan() {
		Log.i(TAG, "startNewAssessmentPlan");
		
		// When the centre settings enable templates, a dialog fragment lets the user choose the
		// plan type. The fragment is kept in a field so that removeFragment can dismiss it.
		// Otherwise the editor opens with no extras.
		if (userManager.GetUserSession().getCenterSettings().usesAssessmentPlanTemplates == true){
			FragmentManager fm = getSupportFragmentManager();
	        assessmentplanTypePickerFragment = new AssessmentPlanTypePickerFragment();
	     	assessmentplanTypePickerFragment.show(fm, "AssessmentPlanTypePickerFragment");

		} else {
			Intent intent = new Intent(this, AssessmentPlanEditorActivity.class);
			startActivity(intent);
		}
	}
	
	public void removeFragment(){
		// Depends on startNewAssesmentPlan having created the picker fragment first.
		assessmentplanTypePickerFragment.dismiss();
	}
	
	/** 
	 * List the draft Assessment Plans not yet ready to sync
	 */
	public void loadPendingAssesmentPlans(View v){
		level = "LoadDraftAssesment";
		// Fetches the same learner, server and user scope as readyToSync, but for plans not yet
		// marked for sync.
		Cursor assessmentPlansCursor = assessmentDAO.fetchAssessmentPlansNotToSync(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);
		startManagingCursor(assessmentPlansCursor);
		Log.i(TAG, "assessmentPlansCursor.getCount() = " + assessmentPlansCursor.getCount());

		// An empty result shows the empty-state holder with the custom plural term in its message.
		if (assessmentPlansCursor.getCount() == 0) {
			draft_assessments_list_error.setVisibility(View.VISIBLE);
			AssessmentDraftsListView.setVisibility(View.GONE); 
			TextView noSync = (TextView)findViewById(R.id.no_assessments_found_textView);
			noSync.setText("No " + terminology.getAssessmentPlansPlural() + " found");
		} else {
			draft_assessments_list_error.setVisibility(View.GONE);
			AssessmentDraftsListView.setVisibility(View.VISIBLE);
		}
		
    	PendingAssessmentPlansCursorAdapter CursorAdapter = new PendingAssessmentPlansCursorAdapter(this, R.layout.review_row, assessmentPlansCursor, new String[] { "title" }, new int[] { android.R.id.text1});
    	AssessmentDraftsListView.setAdapter(CursorAdapter); 
    	
    	//Open selected draft Assessment Plan for editing
    	AssessmentDraftsListView.setOnItemClickListener(
    			new AdapterView.OnItemClickListener(){    			
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    					TextView DraftID = (TextView) view.findViewById(R.id.body_assessment_row_id);
    					Log.i(TAG, "/// DraftID.getText().toString(): " + DraftID.getText().toString());
    					loadDraftAssessmentPlan(DraftID.getText().toString());
    				}
    	});
    	AssessmentDraftsListView.setOnItemLongClickListener(
    			new AdapterView.OnItemLongClickListener(){
    				
    				@Override

    				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    					// The row's ID view is kept, and confirmation is requested with task ID 4.
    					// The deletion itself happens only in onPositiveSelection.
    					toDeleteID = (TextView) view.findViewById(R.id.body_assessment_row_id);
    					displayAlertBox("Are you sure you want to delete this "+terminology.getAssessmentPlan() + "? Once deleted, it cannot be restored.", "Yes", "No",null,false,4);

    					return true;
    				}
    			});    	
	}

	private void deleteAssessmentPlan(String DraftID){
		AssessmentPlansDAO plansDAO = new AssessmentPlansDAO(getApplicationContext());
		// DraftID must parse as an integer; Integer.parseInt throws NumberFormatException
		// otherwise. The row is removed for the current learner and then logged.
		plansDAO.removeAssessmentPlanFromDB(Integer.parseInt(DraftID), userManager.GetLearnerSession().oneFileID);
		dbHelper.logDebug(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, "user deleted assessment plan: DraftID:" + DraftID, NomadConstants.LOGGING_DEBUG_LEVEL_8);

		// delete any signatures
		ContextWrapper cw = new ContextWrapper(this);
        File directory = cw.getDir("signatures", Context.MODE_PRIVATE);
        File signatureFile = new File(directory.getAbsolutePath() + DraftID + ".png");
        if (signatureFile.exists()){
        	signatureFile.delete();
        }
        
	}
	
	private void loadDraftAssessmentPlan(String planID) {
		// Resets level so that coming back from the editor reopens the draft list. The ID travels
		// to the editor as a String extra.
		level = "loadDraftMenu";
		Log.e(TAG, "Loading plan: " + planID);
		Intent intent = new Intent(this, AssessmentPlanEditorActivity.class);
		intent.putExtra("planID", planID);
		startActivity(intent);
	}

	private void setupData() {
		// Rebuilt on every resume and after a restore. The session comes from the AppStorage
		// application object, so it is the same UserManager that other screens see.
		assessmentDAO = new AssessmentDAO(this.getApplicationContext());
		dbHelper = OneFileDbAdapter.getInstance(this);
		
		localStorage = ((AppStorage)getApplicationContext());
		userManager = localStorage.userManager;
	}

	/* React to user pressing the hardware back button */
	@Override
	public void onBackPressed() {
		// Back always starts the learner dashboard and finishes this screen, rather than returning
		// to whatever screen came before.
		dbHelper.logDebug(0, 0, "assessment plans editor - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
	
		Intent intent = new Intent(this, LearnerDashboard.class);
		startActivity(intent);
		finish();
	}
	
	private void restoreState(Bundle savedInstanceState){
		
		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());

		// Restore UI state from the bundle.
		try {
			// If the SQLCipher native libraries are not loaded yet, opening throws
			// UnsatisfiedLinkError. The catch loads them and tries the open once more.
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
		// Runs here, during onCreate and before onResume, so that localStorage and userManager
		// exist before the sessions are rebuilt.
		setupData();
		localStorage.setAppStorageVariables(savedInstanceState);

		// restore the userSession
		Integer	serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer	oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");
		Integer userType = savedInstanceState.getInt("userType");
		User returnedUser = null;
		if (userType.equals(User.ASSESSOR)){	
			returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);
		} else if (userType.equals(User.LEARNER)){
			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
		}
		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;
		userManager.SetUserSession(returnedUser);
							
		// restore the Learner session
		Integer LearnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
		// The learner is looked up on the same server as the restored user.
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(LearnerOneFileID, serverID);
		userManager.SetLearnerSession(returnedLearner);
		
	}
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState() Called");
	
		//Saving UserSession below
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
		
		// now save the Learner session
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
	public void onPositiveSelection(Integer taskID){
		// taskID is not checked. The delete uses the row ID kept by the last long press, and the
		// list matching onDrafts is reloaded afterwards.
		deleteAssessmentPlan(toDeleteID.getText().toString());

		if (onDrafts == true) {
			loadPendingAssesmentPlans(null);
		} else {
			readyToSync(null);
		}
		
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences.Editor prefEditor = shared.edit();
		// Checking a segment disables it and colours it blue so it cannot be pressed again, and
		// enables the other segment in white. It then stores the choice in the preference and
		// loads that segment's list.
		if(group == segmentedRG){
			switch (checkedId){
			case R.id.draft_button:
				// Leaving the template list clears onTemplatePlans before the drafts list is
				// shown.
				if (onTemplatePlans == true) {
					onTemplatePlans = false;
					segmentedRG.check(R.id.draft_button);
				}
				drafts.setTextColor(getResources().getColor(R.color.nomadblue));
				drafts.setEnabled(false);

				uploadReady.setTextColor(getResources().getColor(R.color.White));
				uploadReady.setEnabled(true);
				prefEditor.putBoolean("assessmentPlanDrafts", true); 
				prefEditor.commit();
				onDrafts = true;
				loadPendingAssesmentPlans(null);
				break;
			case R.id.uploadReady_button:
				// Leaving the template list clears onTemplatePlans before the upload list is
				// shown.
				if (onTemplatePlans == true) {
					onTemplatePlans= false;
					segmentedRG.check(R.id.uploadReady_button);
				}
				drafts.setTextColor(getResources().getColor(R.color.White));
				drafts.setEnabled(true);

				uploadReady.setTextColor(getResources().getColor(R.color.nomadblue));
				uploadReady.setEnabled(false);

				prefEditor.putBoolean("assessmentPlanDrafts", false); 
				prefEditor.commit();
				onDrafts = false;
				readyToSync(null);
				break;
			}
		}
	
	}

	public void enableBothSegmentedButtons() {
		// Both buttons are unchecked and enabled so either tab can be picked from the template
		// list. The empty-state holder is hidden because the template list is always shown, even
		// when it is empty.
		segmentedRG.check(0);
		drafts.setChecked(false);
		drafts.setEnabled(true);
		drafts.setTextColor(getResources().getColor(R.color.White));
		uploadReady.setChecked(false);
		uploadReady.setEnabled(true);
		uploadReady.setTextColor(getResources().getColor(R.color.White));
		SharedPreferences.Editor prefEditor = shared.edit();
		prefEditor.putBoolean("assessmentPlanDrafts", true);
		draft_assessments_list_error.setVisibility(View.GONE);
		AssessmentDraftsListView.setVisibility(View.VISIBLE);
		prefEditor.commit();
		
	}


}
