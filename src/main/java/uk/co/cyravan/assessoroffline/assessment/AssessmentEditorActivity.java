/*
 * Drives the form in which an assessor or learner creates, edits, saves, signs or finishes an
 * assessment offline. It holds one live Assessment and a snapshot copy that is compared against it
 * to detect unsaved changes. onCreate either rebuilds the session from a saved bundle or loads a
 * new, planned, template, draft or written-question assessment from the intent. setupUI then picks
 * a layout by user type and assessment kind, and each setUp method binds one field to the
 * Assessment, while dialog fragments call back here to change it and refresh the matching field.
 * Alert dialogs carry a task id that the selection callbacks use to sync, save, quit or highlight
 * missing fields, and sign-off screens replace the content view until onBackPressed restores the
 * form through setupUI.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.AssessmentMethod;
import uk.co.cyravan.assessoroffline.NomadActivityNoSideMenu;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.WrittenQuestionsCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentMethodSelector;
import uk.co.cyravan.assessoroffline.assessment.writtenQuestions.QuestionAnswerObject;
import uk.co.cyravan.assessoroffline.assessment.writtenQuestions.WrittenQuestionsActivity;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.EvidenceRecord;
import uk.co.cyravan.assessoroffline.data.MergeAdapter;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.CenterDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.evidence.NewEvidenceFragment;
import uk.co.cyravan.assessoroffline.evidence.NewEvidenceFragmentCallback;
import uk.co.cyravan.assessoroffline.evidence.SaveEvidenceActivity;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroupInverted;
import uk.co.cyravan.assessoroffline.sync.SyncWithOneFileFragment;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Implements the callback interfaces of the dialogs it opens, so they can read and change the
 * Assessment held here; the RadioGroup listener handles the holistic versus per-criteria switch.
 */
public class AssessmentEditorActivity extends NomadActivityNoSideMenu implements AssessmentMethodSelector, AddTextOrAudioInterface, NewEvidenceFragmentCallback, AlertDialogCallback, DateSetInterface, RadioGroup.OnCheckedChangeListener {
	private AssessmentDAO assessmentDAO;
	private OneFileDbAdapter dbHelper;
	private UserManager userManager;
	private CenterDAO centerDAO;
	private AppStorage localStorage;
	private TextView setTimeText;
	private EditText setTravelTimeText;
	/**
	 * Static, so one value is shared by every instance of this activity for the life of the
	 * process; it holds the intent's "id" extra, used as the plan id when loading and removing a
	 * planned assessment and as the key when fetching written questions.
	 */
	public static Integer id;
	private Assessment assessment;
	/**
	 * Snapshot of assessment taken after loading and after each save in saveDetails;
	 * detectChangesToAssessment compares the two with equals to decide whether leaving needs a
	 * save prompt.
	 */
	private Assessment assessmentCopy;
	private EditText assessmentTextEdit;
	private TextView assessmentMethodText;
	private TextView criteria_selected;
	private RadioButton holisticButton;
	private RadioButton perCriteriaButton;
	/**
	 * Set once, to the time the helper setup first runs; restoreState and setupDatabaseHelper only
	 * assign it while it is still 0.
	 */
	private long started = 0;
	/**
	 * Mirrors assessment.PerCriteriaAssessment when setupUI runs and is flipped by
	 * onCheckedChanged; SetCriteria reads it to open the criteria dialog in per-criteria view.
	 */
	private boolean PerCriteriaAssessment = false;
	private Boolean hasBeenSynced = false;
	private ScrollView view;
	private SegmentedRadioGroupInverted segmentedRG;
	/**
	 * The three markers are set by viewProblems, and the criteria one is also cleared by
	 * notifyCriteriaUpdated; the selection callbacks read them to scroll to and highlight the
	 * missing fields.
	 */
	private boolean showAssessmentTitleValidationMarker = false;
	private boolean showAssessmentPrimaryMethodValidationMarker = false;
	private boolean showAssessmentCriteriaValidationMarker = false;
	private boolean writtenQuestions = false;
	/**
	 * Only ever set to true, inside detectChangesToAssessment.
	 */
	private boolean changesToAssessment = false;
	/**
	 * Each is true while a sub-screen (written questions, finish online, signatures) has replaced
	 * the form's content view; onBackPressed clears all three and restores the form with setupUI.
	 */
	private boolean viewingWrittenQuestions = false;
	private boolean viewingFinishOnlineMenu = false;
	private boolean viewingSignatures = false;
	/**
	 * Answers as first read from the database by setUpWrittenQuestionCounter;
	 * detectChangesToAssessment compares them by index with the assessment's current answers.
	 */
	public List<QuestionAnswerObject> writtenQuestionAnswers = new LinkedList<QuestionAnswerObject>();
	/**
	 * True when the intent's "pending" extra asks to load an existing assessment rather than start
	 * a blank one; it also decides whether the time fields show stored values.
	 */
	private boolean pendingAssessment = false;
	/**
	 * One of the NomadConstants assessment kinds from the intent, 0 when the extra is absent;
	 * saveDetails checks it to remove a planned entry after saving.
	 */
	private Integer assessmentType = 0;
	/**
	 * True between onResume and onPause; AttachEvidenceNotes opens its dialog only while it is
	 * true.
	 */
	private boolean isVisible = false;
	private boolean newAssessment = false;
	private boolean assessmentFromPlan = false;
	/**
	 * Set when onProgressDownloaded cannot show the criteria dialog; onResume retries once the
	 * activity can show fragments again.
	 */
	private boolean refreshCriteriaOnResume = false;
	private static String TAG = "AssessmentEditorActivity";
	public static String assessmentID = "";
	/**
	 * Static and shared across instances; onCreate turns a null or empty template id into "0", and
	 * "0" or "-1" both send saves through saveDraft rather than saveFromTemplate.
	 */
	public static String templateID = "0";
	/**
	 * Set in onActivityResult after SaveEvidenceActivity succeeds; onPostResume consumes it to
	 * show the new evidence once the activity is resumed.
	 */
	private boolean showAttachEvidenceFragmentOnResume = false;
	/**
	 * Task ids passed through displayAlertBox and handed back to the selection callbacks; plain
	 * validation alerts use -1 instead. The field saveAssessment is distinct from the method of
	 * the same name.
	 */
	private final int initiateSync = 1;
	private final int saveAssessment = 2;
	private final int saveAndQuit = 4;
	/**
	 * Day, zero-based month and full year last shown or picked, used to seed the date picker
	 * dialog.
	 */
	private Integer selectedDay;
	private Integer selectedMonth;
	private Integer selectedYear;
	private CustomTerminology terminology = CustomTerminology.getInstance();
	private TextView evidence_notes;
	private TextView evidence_attached;
	private TextView feedback_info;
	private TextView setDateText;
	private AttachEvidenceFragment attachEvidenceFragment;
	private SelectCriteriaFragment selectCriteriaFragment;
	private SelectSecondaryMethodFragment selectSecondaryMethodFragment;
	private MergeAdapter adapter;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.assessment_editor_menu, menu);
        	
        // The unlock item from the shared menu resource is hidden on this screen.
        MenuItem unlock = menu.findItem(R.id.menu_unlock);
        unlock.setVisible(false);
        
        String title = terminology.getAssessment();
        // A learner oneFileID of 0 means no learner, so only the term is shown. Otherwise the
        // title gets the learner's short name.
        if (userManager.GetLearnerSession().oneFileID != 0) {
        	title += ": " + userManager.GetLearnerSession().getShortName();
        }
        setTitle(title);
        
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// The home button goes through onBackPressed so the unsaved-changes prompt applies to it
		// as well; the save item shows a toast on success.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_save:
			saveAssessment(true);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass is given null so it restores nothing itself; restoreState rebuilds the
		// database, session users and assessment from the bundle written by onSaveInstanceState.
		super.onCreate(null);
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
    	} else {
   			// Fresh start: every input comes from the launching intent.
   			this.pendingAssessment = (boolean) getIntent().getBooleanExtra("pending", false);
   			this.assessmentType = getIntent().getIntExtra("assessmentType", 0);
   			templateID = (String) getIntent().getStringExtra("templateID");
   			assessmentID = (String) getIntent().getStringExtra("assessmentID");
   			id = getIntent().getIntExtra("id", 0);
    		
    		// A missing or empty template id becomes "0", so the string comparisons in saveDetails
    		// and onPositiveSelection never meet null.
    		if (templateID == null || templateID.equals("")) {
    			templateID = "0";
    		}
    		
    		// Must run before the branches below, which read the user and learner sessions through
    		// userManager and pass dbHelper to the loaders.
    		setupDatabaseHelper();
    		if (this.pendingAssessment == true) {
    			Log.i(TAG, "/// ********************************: " + assessmentType);
	    		Log.i(TAG, "Re-Loading Assessment");
	    		Log.i(TAG, "********************************");
	    		assessment = new Assessment();
	    		// For a plan, template id "-1" or "0" means no template, so the plan's details go
	    		// into a new assessment with visit type 1, the first spinner entry; any other id
	    		// loads that template and saves it straight away under assessmentID.
	    		if (assessmentType == NomadConstants.PLANNED_ASSESSMENT) {
	    			if (templateID.equals("-1") || templateID.equals("0")) {
	    				assessmentFromPlan = true;
	    				assessment.loadPlan(id, getApplicationContext(), dbHelper, userManager.GetUserSession().serverID);
	    				newAssessment = true;
	    				assessment.startNewAssessment(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID);
	    				assessment.setAssessmentVisitType(1);
	    				// The copy is taken after all setup, so a freshly opened form compares
	    				// equal to it and only later edits count as changes.
	    				assessmentCopy = new Assessment(assessment);
	    				assessmentCopy.setAssessmentVisitType(1);
	    			} else {
		    			assessment.loadTemplate(templateID, dbHelper, userManager.GetUserSession(), userManager.GetLearnerSession().oneFileID);
		    			assessment.saveFromTemplate(getApplicationContext(), dbHelper, userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID, assessmentID, templateID);
		    			assessmentCopy = new Assessment(assessment);
		    			assessmentCopy.setAssessmentVisitType(1);
		    		}
	    		} else if (assessmentType == NomadConstants.TEMPLATE_ASSESSMENT) {
	    			assessment.loadTemplate(templateID, dbHelper, userManager.GetUserSession(), userManager.GetLearnerSession().oneFileID);
	    			assessment.saveFromTemplate(getApplicationContext(), dbHelper, userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID, assessmentID, templateID);
	    			assessmentCopy = new Assessment(assessment);
	    			assessmentCopy.setAssessmentVisitType(1);
	    		} else if (assessmentType == NomadConstants.DRAFT_ASSESSMENT) {
	    			// loadDraft's last argument is false for a plain draft; the written-question
	    			// branch passes true.
	    			assessment.loadDraft(assessmentID, getApplicationContext(), dbHelper, userManager.GetUserSession(), userManager.GetLearnerSession().oneFileID, false);
	    			assessmentCopy = new Assessment(assessment);
	    		} else if (assessmentType == NomadConstants.WQ_ASSESSMENT) {
	    			writtenQuestions = true;
	    			assessment.loadDraft(assessmentID, getApplicationContext(), dbHelper, userManager.GetUserSession(), userManager.GetLearnerSession().oneFileID, writtenQuestions);
	    			assessmentCopy = new Assessment(assessment);
	    		}
	    	} else {
	    		Log.i(TAG, "********************************");
	    		Log.i(TAG, "Loading New Assessment");
	    		Log.i(TAG, "********************************");
	    		// A blank assessment for the current learner; newAssessment makes
	    		// setUpAssessmentDatePicker copy the default date into assessmentCopy so it is not
	    		// seen as a change.
	    		newAssessment = true;
	    		assessment = new Assessment();
	    		assessment.startNewAssessment(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID);
	    		assessment.setAssessmentVisitType(1);
	    		assessmentCopy = new Assessment(assessment);
	    		assessmentCopy.setAssessmentVisitType(1);
	    	}
    	}
				
		// The keyboard stays hidden on entry; the selection callbacks open it only when the title
		// needs filling in.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		setupUI();
	}
	
	/**
	 * Rebuilds what this activity needs after recreation, in the order later steps depend on: open
	 * the encrypted database, read session storage, look up the user and learner by id and server,
	 * then restore the assessment kind, ids, Assessment and app storage values.
	 */
	private void restoreState(Bundle savedInstanceState) {
		Log.i(TAG, "savedInstanceState != null");
		Log.i(TAG, "Resetting session from saved instance");
		
		// If SQLCipher's native libraries are not loaded yet, opening throws UnsatisfiedLinkError;
		// loading them with SQLiteDatabase.loadLibs and opening again recovers.
		try {
			dbHelper = OneFileDbAdapter.getInstance(this);
			dbHelper.openDatabase(getFilesDir() + "/onefile.db");				
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Loading C libraries");			
			SQLiteDatabase.loadLibs(this);

			dbHelper = OneFileDbAdapter.getInstance(this);
			dbHelper.openDatabase(getFilesDir() + "/onefile.db");							
		}
		
		// The Application object is the shared AppStorage holding the user manager and session
		// values.
		localStorage = (AppStorage) getApplicationContext();

		userManager = localStorage.userManager;
		
		if(started==0) {started = System.currentTimeMillis();}
		
		Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");
		Integer userType = savedInstanceState.getInt("userType");
		
		User returnedUser = null;
		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());
		// userType picks the table the user is read from; the server, domain and credentials are
		// then copied back from the bundle onto the returned user.
		if(userType==User.ASSESSOR) {
			returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);
		} else if (userType==User.LEARNER) {
			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
		}
		
		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;
		
		userManager.SetUserSession(returnedUser);
		
		Integer LearnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");

		// The learner is read from the learner table whatever the user type.
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(LearnerOneFileID, serverID);

		userManager.SetLearnerSession(returnedLearner);
		
		this.pendingAssessment = savedInstanceState.getBoolean("pendingAssessment");
		this.assessmentType = savedInstanceState.getInt("assessmentType");
		assessmentID = savedInstanceState.getString("assessmentID");
		// id comes from the intent, which Android redelivers on recreation, not from the bundle.
		id = getIntent().getIntExtra("id", 0);
		
		if (savedInstanceState.getSerializable("Assessment") != null) {
			// The Assessment comes back through Java serialization, so edits not yet written to
			// the database survive recreation.
			assessment = (Assessment) savedInstanceState.getSerializable("Assessment");
		}
		
		localStorage.setAppStorageVariables(savedInstanceState);
		
		// Runs again so the DAOs exist and userManager points at the sessions just set.
		setupDatabaseHelper();
	}
	
	/**
	 * Returns the field itself, so dialogs that call this change the same object the form shows
	 * and saves.
	 */
	public Assessment getCurrentAssessment() {
		return assessment;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		isVisible = true;
		
		// A criteria refresh deferred by onProgressDownloaded: the progress dialog, if still
		// showing, is closed before the criteria dialog opens.
		if (this.refreshCriteriaOnResume) {
			this.refreshCriteriaOnResume = false;
			DownloadProgressFragment downloadProgressFragment = (DownloadProgressFragment) getSupportFragmentManager().findFragmentByTag("DownloadProgressFragment");
			if (downloadProgressFragment != null && downloadProgressFragment.isVisible()) {
				downloadProgressFragment.dismiss();
			}
			
			onProgressDownloaded();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState() Called");		
		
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
		savedInstanceState.putBoolean("pendingAssessment", pendingAssessment);
		savedInstanceState.putInt("assessmentType", assessmentType);
		savedInstanceState.putString("assessmentID", assessmentID);
		savedInstanceState.putSerializable("Assessment", assessment);		
		savedInstanceState.putString("email", localStorage.email);		
		savedInstanceState.putString("emailPassword", localStorage.emailPassword);
		savedInstanceState.putBoolean("emailSession", localStorage.emailSession);
		savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);
		savedInstanceState.putString("KeychainID", localStorage.KeychainID);
		savedInstanceState.putString("fbToken", localStorage.fbToken);
		savedInstanceState.putString("Password", localStorage.Password);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Layout onClick target that takes the same path as the hardware back button.
	 */
	public void goBack(View v) {
		onBackPressed();
    }
	
	/**
	 * Creates the DAOs and looks up the shared dbHelper and session storage without opening the
	 * database; restoreState opens it before calling this, and setUpCriteriaField calls this again
	 * if centerDAO or userManager is missing.
	 */
	private void setupDatabaseHelper() {
		assessmentDAO = new AssessmentDAO(getApplicationContext());

		// Connect to local database
		dbHelper = OneFileDbAdapter.getInstance(this);		

		// Connect to session Storage
		localStorage = (AppStorage) getApplicationContext();
		userManager = localStorage.userManager;
		
		// Access to the centre settings
		centerDAO = new CenterDAO(getApplicationContext());
		
		if(started==0) {started = System.currentTimeMillis();}
	}
	
	/**
	 * Checks the field text, not the stored title: the title watcher ignores blank text, so the
	 * Assessment may still hold an older title while the field is empty.
	 */
	private boolean assessmentTitleBlank() {
		return assessmentTextEdit.getText().toString().trim().equals("");
	}
	
	/**
	 * Layout onClick target for rows of the secondary-method dialog; ignored if that dialog was
	 * never opened.
	 */
	public void secondaryMethodClicked(View v) {
		if (selectSecondaryMethodFragment != null) {
			selectSecondaryMethodFragment.onSecondaryMethodSelected(v);
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Showing the dialog here rather than in onActivityResult waits until the activity has
		// resumed and can show fragments.
		if (showAttachEvidenceFragmentOnResume) {
			showAttachEvidenceFragmentOnResume = false;
			
			updateFragmentsToShowNewEvidence();
		}
	}
	
	/**
	 * Takes the first row of the learner's evidence list as the new item (column 0 id, 1 title, 2
	 * type) and adds it to the assessment's evidence records. If the criteria dialog is visible,
	 * the evidence is attached there; otherwise a fresh attach dialog opens showing the new id. An
	 * empty list changes nothing.
	 */
	private void updateFragmentsToShowNewEvidence() {
		EvidenceDAO evidenceDAO = new EvidenceDAO(getApplicationContext());
		Cursor cursor = evidenceDAO.fetchLearnerEvidence(0, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);
		
		EvidenceRecord er = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			er = new EvidenceRecord();
			er.EvidenceTitle = cursor.getString(1);
			er.EvidenceID = cursor.getInt(0);
			er.Type = cursor.getString(2);	
						
			assessment.updateEvidenceRecords(er);
		}
		cursor.close();
		
		if (er != null) {
			if (selectCriteriaFragment != null && selectCriteriaFragment.isVisible()) {
				selectCriteriaFragment.attachEvidenceToPCCriteriaTest();
			} else {
				FragmentManager fm = getSupportFragmentManager();
				attachEvidenceFragment = new AttachEvidenceFragment();
				attachEvidenceFragment.showNewEvidence(er.EvidenceID);		
				attachEvidenceFragment.show(fm, "AttachEvidenceFragment");
			}
		}
	}
	
	/**
	 * Validates, then saves. When the user is a learner and checkLearnerAssessmentTime returns
	 * true, a time of 0 blocks saving; a blank title blocks everyone. The article follows the
	 * custom term: a term starting with a vowel, such as "Assessment", gives "An Assessment
	 * must…", and "Visit" gives "A Visit must…". These alerts use task id -1.
	 */
	public void saveAssessment(Boolean toast) {		
		if (userManager.GetUserSession().userType == User.LEARNER && assessment.checkLearnerAssessmentTime(userManager.GetUserSession(), getApplicationContext()) && assessment.getAssessmentTime() == 0) {
			if (NomadUtility.beginsWithAVowel(terminology.getAssessment()) == true) {
				displayAlertBox("An " + terminology.getAssessment() + " must have an assessment time set, before it can be saved.", null, null, "OK", true, -1); 
			} else {
				displayAlertBox("A " + terminology.getAssessment() + " must have an assessment time set, before it can be saved.", null, null, "OK", true, -1); 
			}
		} else if (assessmentTitleBlank() == true) {
			if (NomadUtility.beginsWithAVowel(terminology.getAssessment()) == true) {
				displayAlertBox("An " + terminology.getAssessment() + " must have a title before it can be saved.", null, null, "OK", true, -1); 
			} else {
				displayAlertBox("A " + terminology.getAssessment() + " must have a title before it can be saved.", null, null, "OK", true, -1);
			}
		} else {		
			saveDetails(toast);
		}
	}
	
	/**
	 * A template id other than "0" or "-1" saves through saveFromTemplate under assessmentID,
	 * otherwise saveDraft is used. After either save assessmentCopy is retaken, so
	 * detectChangesToAssessment sees no changes until the next edit.
	 */
	private void saveDetails(Boolean toast) {
		Log.i("abc", "temp id:" + templateID);
		if (assessment.isDraftAssessment()) {
			if (!templateID.equals("0") && !templateID.equals("-1")) {
				dbHelper.logDebug(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, "assessment editor - saveFromTemplate assessmentID:" + assessmentID + "templateID:" + templateID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
				assessment.saveFromTemplate(getApplicationContext(), dbHelper, userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID, assessmentID, templateID);
				assessmentCopy = new Assessment(assessment);
			} else {
				dbHelper.logDebug(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, "assessment editor - saveDraft assessmentID:" + assessmentID + "templateID:" + templateID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
				assessment.saveDraft(getApplicationContext(), dbHelper, userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID);
				assessmentCopy = new Assessment(assessment);
			}
		} else {
			if (!templateID.equals("0") && !templateID.equals("-1")) {
				dbHelper.logDebug(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, "assessment editor - saveFromTemplate assessmentID:" + assessmentID + "templateID:" + templateID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
				assessment.saveFromTemplate(getApplicationContext(), dbHelper, userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID, assessmentID, templateID);
				assessmentCopy = new Assessment(assessment);
			} else {
				dbHelper.logDebug(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, "assessment editor - saveDraft assessmentID:" + assessmentID + "templateID:" + templateID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
				assessment.saveDraft(getApplicationContext(), dbHelper, userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID);
				assessmentCopy = new Assessment(assessment);
			}
		}
		
		if (toast) {
			Toast.makeText(this, terminology.getAssessment() + " saved successfully", Toast.LENGTH_LONG).show();
		}
		
		// For a planned assessment, the planned entry keyed by id is removed once the save has
		// run.
		if (assessmentType == NomadConstants.PLANNED_ASSESSMENT) {
			dbHelper.logDebug(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, "assessment editor - removePlannedAssessment assessmentID:" + id + "templateID:" + templateID,  NomadConstants.LOGGING_DEBUG_LEVEL_8);
			assessmentDAO.removePlannedAssessment(id);
		}
	}
	
	/**
	 * Lets the assessment adjust its criteria to the new type, then refreshes the list adapter if
	 * one is set.
	 */
	private void criteriaTypeChanged() {
		assessment.criteriaTypeChanged(getApplicationContext(), userManager.GetUserSession().serverID);
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * When this is false, setUpCriteriaField locks the type buttons and setUpAssessmentMethodField
	 * hides the method arrow and gives the row no click handler.
	 */
	private boolean checkIfAssmentMethodAndTypeCanBeChanged() {
		return assessment.checkIfAssmentMethodAndTypeCanBeChanged(getApplicationContext());
	}
	
	/**
	 * Binds every form field and must run after setContentView with the assessor layout, since
	 * each setUp method finds its views in the current layout; only assessors get the travel time
	 * field.
	 */
	private void setUpUIForAssessor() {
		view = (ScrollView)findViewById(R.id.baseLayout);
		setUpCriteriaField();
		setUpAssessmentTitleField();
		setUpEvidenceField();
		setUpLearnerFeedBackField();
		setUpAssessmentMethodField();
		setUpSecondaryAssessmentMethodField();
		setUpAssessmentDatePicker();
		setUpAssessmentTimeField();
		setUpAssessmentTravelTimeField();
		setUpAssessmentVisitTypeSpinner();
	}
	
	/**
	 * Only drafts show assessor feedback; null or empty feedback shows "None provided." and
	 * anything else is rendered from HTML.
	 */
	private void setUpAssessorFeedback() {
		if (assessment.isDraftAssessment()) {
			TextView feedbackFromAssessor = (TextView)findViewById(R.id.feedbackFromAssessor);
			
			if (assessment.getAssessorFeedback() == null || assessment.getAssessorFeedback().equals("")) {
				feedbackFromAssessor.setText("None provided.");
			} else {
				feedbackFromAssessor.setText(Html.fromHtml(assessment.getAssessorFeedback()));
			}
		}
	}
	
	/**
	 * Learner form: the assessor form's fields without travel time, plus the assessor feedback
	 * panel that setUpFeedbackFromAssessor reveals for drafts.
	 */
	private void setUpUIForLearner() {
		view = (ScrollView)findViewById(R.id.baseLayout);
		setUpCriteriaField();
		setUpAssessmentTitleField();
		setUpEvidenceField();
		setUpLearnerFeedBackField();
		setUpAssessmentMethodField();
		setUpSecondaryAssessmentMethodField();
		setUpAssessmentDatePicker();
		setUpAssessmentTimeField();
		setUpAssessmentVisitTypeSpinner();
		setUpFeedbackFromAssessor();
		setUpAssessorFeedback();
	}
	
	/**
	 * Written-question form: no criteria, evidence or method fields, but a question counter.
	 */
	private void setUpUIForLearnerWQAssessment() {
		view = (ScrollView)findViewById(R.id.baseLayout);
		setUpAssessmentTitleField();
		setUpLearnerFeedBackField();
		setUpAssessmentDatePicker();
		setUpAssessmentTimeField();
		setUpWrittenQuestionCounter();
		setUpFeedbackFromAssessor();
		setUpAssessorFeedback();
	}
	
	/**
	 * Chooses the layout and binds it to the current assessment. Written-question assessments take
	 * the first branch whatever the user type; other assessments use the learner layout for
	 * learners and the full form for assessors. Because setContentView inflates fresh views,
	 * calling this again rebinds every field from the Assessment without stacking text watchers on
	 * old views.
	 */
	private void setupUI() {
		PerCriteriaAssessment = assessment.PerCriteriaAssessment;
		
		if (assessment.AssessmentIsWQAssessment()) {
			setContentView(R.layout.learner_wq_assessment_editor);
			setUpUIForLearnerWQAssessment();
		} else if (userManager.GetUserSession().userType == User.LEARNER && !assessment.AssessmentIsWQAssessment()) {
			setContentView(R.layout.learner_assessment_editor);
			setUpUIForLearner();
		} else if (userManager.GetUserSession().userType == User.ASSESSOR) {
			setContentView(R.layout.assessment_editor);
			setUpUIForAssessor();
		} 
	}
	
	/**
	 * Shows the number of questions stored for id. Only on the first call, while the list is
	 * empty, it records each stored answer, so rebuilds through setupUI keep the original answers
	 * as the baseline for detectChangesToAssessment.
	 */
	private void setUpWrittenQuestionCounter() {
		TextView writtenQuestionCounter = (TextView)findViewById(R.id.numberOfQuestionsText);
		Cursor sizeOfQuestions = assessmentDAO.fetchWrittenQuestions(id.toString(), Integer.toString(userManager.GetUserSession().serverID));
		writtenQuestionCounter.setText("" + sizeOfQuestions.getCount());
		
		if (writtenQuestionAnswers.size() == 0) {
			sizeOfQuestions.moveToFirst();
			
			while (!sizeOfQuestions.isAfterLast()) {
				String answer = sizeOfQuestions.getString(sizeOfQuestions.getColumnIndex("answer"));
				
				QuestionAnswerObject questionAnswerObject = new QuestionAnswerObject();
				questionAnswerObject.Answer = answer;
				
				writtenQuestionAnswers.add(questionAnswerObject);
				
				sizeOfQuestions.moveToNext();
			}
		}
		sizeOfQuestions.close();
	}
	
	private void setUpFeedbackFromAssessor() {
		if (assessment.isDraftAssessment()) {
			LinearLayout feedbackFromAssessor = (LinearLayout)findViewById(R.id.assessor_feedback_holder);
			feedbackFromAssessor.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Called by the criteria dialog; any set criteria clear the criteria marker so the next
	 * highlight skips that field.
	 */
	public void notifyCriteriaUpdated() {
		criteria_selected = (TextView)findViewById(R.id.criteria_selected);
		criteria_selected.setText("" + assessment.getNumberOfSetCriteria());
		
		if (assessment.getNumberOfSetCriteria() > 0) {
			showAssessmentCriteriaValidationMarker = false;
		}
	}
	
	/**
	 * Sets the two segment buttons from PerCriteriaAssessment, then may lock them when the type
	 * cannot change or hide them when the centre does not use per-criteria evidence.
	 */
	private void setUpCriteriaField() {
		if (centerDAO == null || userManager == null) {
			setupDatabaseHelper();
		}
		
		criteria_selected = (TextView)findViewById(R.id.criteria_selected);
		criteria_selected.setText("" + assessment.getNumberOfSetCriteria());
		
		segmentedRG = (SegmentedRadioGroupInverted) findViewById(R.id.segment_text);
		
		holisticButton  = (RadioButton) findViewById(R.id.holistic_button);
		perCriteriaButton  = (RadioButton) findViewById(R.id.perCriteriaButton);
		
		// The checked button is disabled with white text and the other enabled in blue, so only
		// the unselected option can be tapped; onCheckedChanged keeps the same pattern.
		if (PerCriteriaAssessment == true) {
			perCriteriaButton.setChecked(true);
			holisticButton.setChecked(false);		
			holisticButton.setTextColor(getResources().getColor(R.color.nomadblue));
			holisticButton.setEnabled(true);
			
			perCriteriaButton.setTextColor(getResources().getColor(R.color.White));
			perCriteriaButton.setEnabled(false);
		} else {
			perCriteriaButton.setChecked(false);
			holisticButton.setChecked(true);	
			holisticButton.setTextColor(getResources().getColor(R.color.White));
			holisticButton.setEnabled(false);			
			
			perCriteriaButton.setTextColor(getResources().getColor(R.color.nomadblue));
			perCriteriaButton.setEnabled(true);	
		}
		
		// The listener is attached after the initial setChecked calls, so those calls do not reach
		// onCheckedChanged and change the assessment type.
		segmentedRG.setOnCheckedChangeListener(this);

		//If changing the assessment type is not allowed, lock both buttons and grey out the one that is not selected
		if (checkIfAssmentMethodAndTypeCanBeChanged() == true) {
			holisticButton.setEnabled(true);
			perCriteriaButton.setEnabled(true);
		} else {
			holisticButton.setEnabled(false);
			perCriteriaButton.setEnabled(false);
			if (PerCriteriaAssessment == true) {
				holisticButton.setBackgroundResource(R.drawable.segmented_greyed_out_left);
				holisticButton.setTextColor(getResources().getColor(R.color.White));
			} else {
				perCriteriaButton.setBackgroundResource(R.drawable.segmented_greyed_out_right);
				perCriteriaButton.setTextColor(getResources().getColor(R.color.White));
			}
		}
		
		//If the user's centre has not enabled per criteria evidence, then remove the Holistic and Per Criteria buttons
		if (centerDAO.checkIfCenterUsesPCEvidence(userManager.GetUserSession().centreID, userManager.GetUserSession().serverID) == false) {
			holisticButton.setVisibility(View.GONE);
			perCriteriaButton.setVisibility(View.GONE);
			
			View criteriaViewDivider = findViewById(R.id.criteriaViewDivider);
			criteriaViewDivider.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The watcher is added before setText, so loading the stored title also writes it back,
	 * trimmed, into the Assessment.
	 */
	private void setUpAssessmentTitleField() {
		assessmentTextEdit = (EditText) findViewById(R.id.assessment_editor_title);
		
		assessment_title_validation assessment_title_validator = new assessment_title_validation();
		assessmentTextEdit.addTextChangedListener(assessment_title_validator);
		
		assessmentTextEdit.setText(assessment.getAssessmentTitle());
	}
	
	/**
	 * Called by the evidence dialogs to refresh the notes text and attachment count.
	 */
	public void onEvidenceUpdated() {
		evidence_notes.setText(assessment.getWrittenEvidence(true));
		evidence_attached = (TextView)findViewById(R.id.evidence_attached);
		evidence_attached.setText(Integer.toString(assessment.getNumberOfEvidenceAttachments()));
	}
	
	/**
	 * The written evidence text is rendered from HTML before display.
	 */
	private void setUpEvidenceField() {
		evidence_notes = (TextView)findViewById(R.id.evidence_notes);
		evidence_notes.setText(Html.fromHtml(assessment.getWrittenEvidence(true)));
		
		evidence_attached = (TextView)findViewById(R.id.evidence_attached);
		evidence_attached.setText(Integer.toString(assessment.getNumberOfEvidenceAttachments()));
	}
	
	/**
	 * Reached through onFeedbackUpdated from the feedback dialog; shows "Completed" or "None" from
	 * LearnerFeedbackCompleted.
	 */
	public void onLearnerFeedbackUpdated() {
		String feedbackInfo;
		if (assessment.LearnerFeedbackCompleted() == true) {
			feedbackInfo = "Completed";
		} else {
			feedbackInfo = "None";
		}
		
		feedback_info.setText(feedbackInfo);
	}
	
	private void setUpLearnerFeedBackField() {
		feedback_info = (TextView)findViewById(R.id.feedback_info);
		
		String feedbackInfo = "None";
		if (assessment.LearnerFeedbackCompleted() == true) {
			feedbackInfo = "Completed";
		}
		
		feedback_info.setText(feedbackInfo);
	}
	
	/**
	 * The method name is looked up by id on the user's server. Only while method and type can
	 * still change does tapping the row open SelectPrimaryMethodFragment; otherwise the arrow is
	 * hidden and the row has no click handler.
	 */
	private void setUpAssessmentMethodField() {
		assessmentMethodText = (TextView)findViewById(R.id.Assessment_method_smart_header_name);
		
		String primaryMethod = dbHelper.getMethodFromID(Integer.toString(assessment.getAssessmentMethodID()), userManager.GetUserSession().serverID);
		if (primaryMethod.equalsIgnoreCase("")) {}
		
		assessmentMethodText.setText(primaryMethod);
		
		if (checkIfAssmentMethodAndTypeCanBeChanged()) {
			RelativeLayout assessmentMethodLayout = (RelativeLayout)findViewById(R.id.assessment_new_method_layout_sub_holder);
			assessmentMethodLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPrimaryMethodFragment();
				}
			});
		} else {
			ImageView arrow = (ImageView)findViewById(R.id.primaryMethodArrow);
			arrow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The dialog calls back onPrimaryMethodSelected and checkIfAssessmentMethodIsSelected on this
	 * activity.
	 */
	private void showPrimaryMethodFragment() {
		FragmentManager fm = getSupportFragmentManager();
		SelectPrimaryMethodFragment selectPrimaryMethodFragment = new SelectPrimaryMethodFragment();
		selectPrimaryMethodFragment.setCallback(AssessmentEditorActivity.this);
		selectPrimaryMethodFragment.show(fm, "SelectPrimaryMethodFragment");
	}
	
	@Override
	public boolean checkIfAssessmentMethodIsSelected(Integer MethodID) {
		return this.assessment.checkIfAssessmentMethodIsSelected(MethodID);
	}
	
	@Override
	public void onPrimaryMethodSelected(AssessmentMethod assessmentMethod, Integer methodID) {
		this.assessment.setAssessmentMethod(methodID);
		setupUI();
	}

	@Override
	public int getSelectionType() {
		return 0;
	}
		
	/**
	 * Called by the secondary-method dialog to refresh the count.
	 */
	public void onSecondaryMethodsUpdated() {
		ArrayList<String> secondaryMethods = assessment.getSecondaryAssessmentMethods();
		TextView assessment2Methods = (TextView)findViewById(R.id.secondary_method_counter_for_assessments);
		assessment2Methods.setText("" + secondaryMethods.size());
	}
		
	/**
	 * A learner with no secondary methods gets no arrow and no click handler, so the field is
	 * display-only; assessors, and learners with methods already set, can open the dialog.
	 */
	private void setUpSecondaryAssessmentMethodField() {
		LinearLayout secondaryAssessmentMethodLayout = (LinearLayout)findViewById(R.id.add_secondary_method_holder);
		ImageView secondaryMethodArrow = (ImageView)findViewById(R.id.secondaryMethodArrow);
		ArrayList<String> secondaryMethods = assessment.getSecondaryAssessmentMethods();
		if (((userManager.GetUserSession().userType != User.ASSESSOR)) && (secondaryMethods.size() <= 0)) {
			secondaryMethodArrow.setVisibility(View.GONE);
		} else {
			secondaryAssessmentMethodLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectSecondaryMethods();
				}
			});
		}
		
		TextView assessment2Methods = (TextView)findViewById(R.id.secondary_method_counter_for_assessments);
		assessment2Methods.setText("" + secondaryMethods.size());
	}
	
	/**
	 * Months are zero-based as in java.util.Date and the date picker: 0 gives "January", 11 gives
	 * "December", and anything else gives "Invalid month".
	 */
	private String convertMonthIntoToMonthString(Integer Month) {
		String monthString;
		
		switch (Month) {
	        case 0:  	monthString = "January";
	                 	break;
	        case 1:  	monthString = "February";
	        			break;
	        case 2:  	monthString = "March";
	        			break;
	        case 3:  	monthString = "April";
	        			break;
	        case 4:  	monthString = "May";
	        			break;
	        case 5:  	monthString = "June";
	        			break;
	        case 6:  	monthString = "July";
	        			break;
	        case 7:  	monthString = "August";
	        			break;
	        case 8:  	monthString = "September";
	        			break;
	        case 9:  	monthString = "October";
	        			break;
	        case 10:  	monthString = "November";
	        			break;
	        case 11:  	monthString = "December";
	        			break;
	        default: 	monthString = "Invalid month";
	                 	break;
       }
		
		return monthString;
	}
	
	/**
	 * Date.getMonth is zero-based and getYear counts from 1900, so adding 1900 gives the full year
	 * the picker and label need. Only assessors can open the picker; for learners the row is
	 * display-only.
	 */
	private void setUpAssessmentDatePicker() {
		RelativeLayout dateButton = (RelativeLayout)findViewById(R.id.setDateHolder);
		
		selectedDay = assessment.getAssessmentDate().getDate();
		selectedMonth = assessment.getAssessmentDate().getMonth();
		selectedYear = assessment.getAssessmentDate().getYear() + 1900;
		
		if (newAssessment == true || assessmentFromPlan == true) {
			// For new or planned assessments the default date is copied to the snapshot so it does
			// not count as an unsaved change.
			assessmentCopy.setAssessmentDate(assessment.AssessmentDate);
		}
		
		Log.e(TAG, "selectedMonth: " + selectedMonth);
		
		setDateText = (TextView)findViewById(R.id.setDateText);
		String Date1 = selectedDay + " " + convertMonthIntoToMonthString(selectedMonth) + " " + selectedYear;
		setDateText.setText(Date1);
		
		dateButton.setOnClickListener(new View.OnClickListener() { 
		    @Override
		    public void onClick(View arg0) { 
		    	if (userManager.GetUserSession().userType == User.ASSESSOR) {
		    		setDate(); 	
		    	}
		    } 
		});
	}

	private void setDate() {
		// The task id 0 given to the listener comes back as taskID in onDateSet.
		DateSetListener myListener = new DateSetListener(0);
		myListener.setCallback(this);
		DialogFragment newFragment = new DatePickerFragment(myListener, selectedYear, selectedMonth, selectedDay);
	    newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth, int taskID) {
    	Log.i(TAG, "/// onDateSet...");
    	
		if (monthOfYear + 1 < 10) {
			assessment.setAssessmentDate(new String(dayOfMonth + "/0" + (monthOfYear+1) + "/" + year));
		} else {
			assessment.setAssessmentDate(new String(dayOfMonth + "/" + (monthOfYear+1) + "/" + year));
		}
		
    	selectedDay = dayOfMonth;
    	selectedMonth = monthOfYear;
    	selectedYear = year;
    	
    	Log.e(TAG, "selectedMonth: " + selectedMonth);
    	    	
		String Date = dayOfMonth + " " + convertMonthIntoToMonthString(monthOfYear) + " " + year;
		Log.i(TAG, "Date set = " + Date);
		
    	setDateText.setText(Date);
    }
	
	/**
	 * Only pending assessments show a stored time, and 0 shows as an empty field. The watcher then
	 * writes each non-empty entry into the Assessment as an integer; clearing the field leaves the
	 * last value stored.
	 */
	private void setUpAssessmentTimeField() {
		setTimeText = (TextView) findViewById(R.id.setTimeText);
		
		if(pendingAssessment == true) {
			if(assessment.getAssessmentTime()==0) {
				setTimeText.setText("");
			} else {
				setTimeText.setText("" + assessment.getAssessmentTime());
			}
		}		
		
		duration_validation duration_validation = new duration_validation();
		setTimeText.addTextChangedListener(duration_validation);
	}
	
	/**
	 * Same pattern as the assessment time field; only the assessor form sets this field up.
	 */
	private void setUpAssessmentTravelTimeField() {
		setTravelTimeText = (EditText) findViewById(R.id.setTravelTimeText);
		
		if(pendingAssessment == true) {
			if(assessment.getAssessmentTravelTime()==0) {
				setTravelTimeText.setText("");
			} else {
				setTravelTimeText.setText("" + assessment.getAssessmentTravelTime());
			}
		}		
		
		travel_time_validation travel_validation = new travel_time_validation();
		setTravelTimeText.addTextChangedListener(travel_validation);
	}
	
	/**
	 * Stores the minutes, then shows them as words: 135 gives "2 hours 15 minutes", 60 gives "1
	 * hour " with a trailing space, 45 gives " 45 minutes", and 0 gives "Not specified". Setting
	 * this text fires travel_time_validation, which cannot parse it and leaves the stored minutes
	 * as set here.
	 */
	public void onTravelTimeSet(Integer minutes) {
		assessment.setAssessmentTravelTime(minutes);
		int hours = assessment.getAssessmentTravelTime() / 60; 
		int minutes2 = assessment.getAssessmentTravelTime() % 60;
		
		String hoursString = "";
		String minutesString = "";
		
		if (hours == 1) {
			hoursString = hours + " hour";
		} else if (hours > 1) {
			hoursString = hours + " hours";
		} 
			
		if (minutes2 == 1) {
			minutesString = minutes2 + " minute";
		} else if (minutes2 > 1) {
			minutesString = minutes2 + " minutes";
		}
		
		if (hoursString.equals("") && minutesString.equals("")) {
			setTravelTimeText.setText("Not specified");
		} else {
			setTravelTimeText.setText(hoursString + " " + minutesString);
		}
	}
	
	/**
	 * Visit types are stored one-based, 1 Not Specified, 2 Remote and 3 Face-to-face, matching
	 * list positions 0 to 2; new assessments set type 1, so the spinner starts on "Not Specified".
	 * Learners get no spinner handling.
	 */
	private void setUpAssessmentVisitTypeSpinner() {
		if (userManager.GetUserSession().userType == User.ASSESSOR) {
			Spinner spinner = (Spinner)findViewById(R.id.assessment_wizard_step7_spinner);
											
			String[] VisitTypes = new String[] {"Not Specified", "Remote", "Face-to-face"};
			
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.right_aligned_spinner_dropdown_item, VisitTypes);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.right_aligned_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setSelection(assessment.getAssessmentVisitType() - 1);
			
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) { 
					assessment.setAssessmentVisitType(i + 1);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});
		}
	}
	
	/**
	 * Replaces the form with the question list for id, and the flag lets back return to the form.
	 * The activity manages the cursor's lifecycle. Tapping a row opens WrittenQuestionsActivity
	 * with the text of the row's questionID view, the draft id, the whole Assessment and id.
	 */
	public void viewWrittenQuestions(View v) {
		viewingWrittenQuestions = true;
		
		setContentView(R.layout.view_written_questions);
		ListView writtenQuestions = (ListView) findViewById(R.id.written_questions_list);
		
		AssessmentDAO assessmentDAO = new AssessmentDAO(getApplicationContext());
		Cursor cursor = assessmentDAO.fetchWrittenQuestions(id.toString(), Integer.toString(userManager.GetUserSession().serverID));
		startManagingCursor(cursor);
		// Setup mapping from name in DB to TextView
		String[] from = new String[] { "questionText" };
		int[] to = new int[] { android.R.id.text1 };
		
		WrittenQuestionsCursorAdapter writtenQuestionsCursorAdapter = new WrittenQuestionsCursorAdapter(this, R.layout.written_question_row, cursor, from, to, getApplicationContext());		
		writtenQuestions.setAdapter(writtenQuestionsCursorAdapter);   
		  
		writtenQuestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				TextView QuestionID = (TextView) arg1.findViewById(R.id.questionID);
			    Intent launchWrittenQuestions = new Intent(AssessmentEditorActivity.this, WrittenQuestionsActivity.class);
			    launchWrittenQuestions.putExtra("QuestionID", QuestionID.getText().toString());
			    launchWrittenQuestions.putExtra("AssessmentDraftID", assessment.getDraftID());
			    launchWrittenQuestions.putExtra("Assessment", assessment);
			    launchWrittenQuestions.putExtra("id", id);
			    startActivity(launchWrittenQuestions);
			}
		}); //close setOnItemClickListener	
	}
	
	/**
	 * Kept in a field so secondaryMethodClicked can forward row clicks from the layout to this
	 * dialog.
	 */
	private void selectSecondaryMethods() {
		FragmentManager fm = getSupportFragmentManager();
		selectSecondaryMethodFragment = new SelectSecondaryMethodFragment();
		selectSecondaryMethodFragment.show(fm, "SelectSecondaryMethodFragment");
	}
	
	/**
	 * Also reopened by onDialogCancelled when the new-evidence dialog is cancelled, returning the
	 * user to the attach list.
	 */
	public void AttachEvidence(View v) {
		FragmentManager fm = getSupportFragmentManager();
		attachEvidenceFragment = new AttachEvidenceFragment();
		attachEvidenceFragment.show(fm, "AttachEvidenceFragment");
	}

	public void launchAddNewEvidenceFragment() {
		// The flag records which path started evidence creation; onActivityResult reads it when
		// SaveEvidenceActivity returns.
		attachEvidenceToPCEvidence = false;
		
		FragmentManager fm = getSupportFragmentManager();
		NewEvidenceFragment newAddTextorAudioEvidenceFragment = new NewEvidenceFragment();
		newAddTextorAudioEvidenceFragment.show(fm, "NewEvidenceFragment");
	}
	
	/**
	 * True while evidence is created for a single per-criteria entry; a successful save then does
	 * not reopen the attach dialog, and any saved or cancelled result from request 3689 clears it.
	 */
	boolean attachEvidenceToPCEvidence = false;
	public void launchAddNewEvidenceFragmentForPerCriteria() {
		attachEvidenceToPCEvidence = true;
		
		FragmentManager fm = getSupportFragmentManager();
		NewEvidenceFragment newAddTextorAudioEvidenceFragment = new NewEvidenceFragment();
		newAddTextorAudioEvidenceFragment.show(fm, "NewEvidenceFragment");
	}
	
	@Override
	public void onDialogCancelled() {
		AttachEvidence(null);
	}

	/**
	 * Called when the new-evidence dialog has created evidence. Like
	 * updateFragmentsToShowNewEvidence, it adds the first row of the learner's evidence list to
	 * the assessment, then shows a fresh attach dialog and passes it the new id when the dialog
	 * reports itself visible.
	 */
	@Override
	public void onEvidenceCreated() {		
		EvidenceDAO evidenceDAO = new EvidenceDAO(getApplicationContext());
		Cursor cursor = evidenceDAO.fetchLearnerEvidence(0, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);
		
		EvidenceRecord er = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			er = new EvidenceRecord();
			er.EvidenceTitle = cursor.getString(1);
			er.EvidenceID = cursor.getInt(0);
			er.Type = cursor.getString(2);	
						
			assessment.updateEvidenceRecords(er);
		}
				
		FragmentManager fm = getSupportFragmentManager();
		attachEvidenceFragment = new AttachEvidenceFragment();
		attachEvidenceFragment.show(fm, "AttachEvidenceFragment");
												
		if (attachEvidenceFragment != null && attachEvidenceFragment.isVisible()) {
			if (er != null) {
				attachEvidenceFragment.OnNewEvidenceAdded(er.EvidenceID);
			}
		}
		cursor.close();
	}
	
	/**
	 * Returns the lowercase text after the last dot, or null when there is none: "Photo.JPG" gives
	 * "jpg", while "notes" and "notes." give null, and so does ".hidden", because a dot at index 0
	 * is not counted. Locale.US keeps lowercasing independent of the device language.
	 */
	public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase(Locale.US);
        }
        return ext;
    }
	
	/**
	 * The allowed extensions are read from the database for the user's server; a null extension is
	 * passed on as it is.
	 */
	private boolean checkFileTypeIsSupported(File requestedFile) {
		return dbHelper.checkExtensionIsValid(getExtension(requestedFile), userManager.GetUserSession().serverID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {  
			// 3691: photo, 3694: audio, 3697: video picked from the gallery
			if ((requestCode == 3691) || (requestCode == 3697) || (requestCode == 3694)) {
	        	if (data.getDataString() != null) {        		        		
					if (requestCode == 3691) {
						Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
						saveEvidence.putExtra("filePath", data.getDataString().toString());	 
						saveEvidence.putExtra("requestType", NomadConstants.SAVEPHOTOFROMGALLERY);
						startActivityForResult(saveEvidence, 3689);	    
					} else if (requestCode == 3694) {
						Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
						saveEvidence.putExtra("filePath", data.getDataString().toString());	 
						saveEvidence.putExtra("requestType", NomadConstants.SAVEAUDIOFROMGALLERY);
						startActivityForResult(saveEvidence, 3689);	    
					} else if (requestCode == 3697) {
						Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
						saveEvidence.putExtra("filePath", data.getDataString().toString());	 
						saveEvidence.putExtra("requestType", NomadConstants.SAVEVIDEOFROMGALLERY);
						startActivityForResult(saveEvidence, 3689);	    
					}
	        	}
	        } else if (requestCode == 3690) { 	        	
	        	// Photo taken with the camera
	        	File file = new File(localStorage.storageDirectory + "OneFile_Photo.png");

				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", file.getAbsolutePath());
				saveEvidence.putExtra("requestType", NomadConstants.SAVEPHOTOFROMCAMERA);
				startActivityForResult(saveEvidence, 3689);
	        } else if (requestCode == 3693) { 	        	
	        	// Audio recording
	        	File file = new File(localStorage.storageDirectory + "OneFileAudio.wav");

				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", file.getAbsolutePath());
				saveEvidence.putExtra("requestType", NomadConstants.SAVEAUDIOFROMRECORDING);
				startActivityForResult(saveEvidence, 3689);
	        } else if (requestCode == 3696) { 	        	
	        	// Video taken with the camera
	        	File file = new File(localStorage.storageDirectory + "OneFile_Video.mp4");

				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", file.getAbsolutePath());
				saveEvidence.putExtra("requestType", NomadConstants.SAVEVIDEOFROMCAMERA);
				startActivityForResult(saveEvidence, 3689);
	        } else if (requestCode == 0) {				
				// Existing file of any other type
				if (checkFileTypeIsSupported(new File(data.getData().getPath())))  {
					Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
					saveEvidence.putExtra("filePath", data.getData().getPath());
					saveEvidence.putExtra("requestType", NomadConstants.SAVE_OTHER_FILETYPE);
					startActivityForResult(saveEvidence, 3689);														
				} else {
					displayAlertBox("This type of file is not currently supported by OneFile.",  null, null, "OK", true, -1); 
				}				
	        } else if (requestCode == learnerSignatureRequest) {
				if (resultCode == RESULT_OK) {
					//The assessment has been signed, so go back to the assessments list
					Intent intent = new Intent(this, AssessmentsActivity.class);
					startActivity(intent);      
				}
			}        		        
	    }
	    
	    // 3689: result of SaveEvidenceActivity
	    if (requestCode == 3689 && resultCode == RESULT_OK) {		    	
	    	// For per-criteria creation only the flag is cleared; otherwise the attach dialog
	    	// opens in onPostResume.
	    	if (attachEvidenceToPCEvidence == true) {
	    		attachEvidenceToPCEvidence = false;
	    	} else {
	    		showAttachEvidenceFragmentOnResume = true;
	    	}		    
		}
    	
		// A cancelled save also ends per-criteria creation, so the next save takes the normal
		// path.
		if (requestCode == 3689 && resultCode == RESULT_CANCELED && attachEvidenceToPCEvidence == true) {
			attachEvidenceToPCEvidence = false;
		}
	}
	
	/**
	 * Opens the notes dialog only while resumed, since isVisible is false after onPause.
	 */
	public void AttachEvidenceNotes(View v) {
		if (isVisible) {
			FragmentManager fm = getSupportFragmentManager();
			new EvidenceNotesFragment().show(fm, "EvidenceNotesFragment");			
		}
	}
	
	/**
	 * Refreshes the criteria count and reopens the criteria dialog after qualification progress
	 * has downloaded. If the activity's state has already been saved, showing the dialog throws
	 * IllegalStateException, and the refresh is deferred to onResume.
	 */
	public void onProgressDownloaded() {
		try {
			setUpCriteriaField();
			SetCriteria(null);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Error");
			
			this.refreshCriteriaOnResume = true;
		}
	}
	
	/**
	 * The criteria dialog opens only when the learner has standards stored locally. Otherwise an
	 * alert with task id initiateSync offers a sync: "Sync" reaches openSyncFragment through
	 * onPositiveSelection, and "Cancel" reaches onNegativeSelection, which ignores that task id.
	 */
	public void SetCriteria(View v) {		
		hasBeenSynced = checkLearnerSynced();
		
		if (hasBeenSynced) {
			FragmentManager fm = getSupportFragmentManager();
			selectCriteriaFragment = new SelectCriteriaFragment();
			if (PerCriteriaAssessment == true) {
				selectCriteriaFragment.setToPerCriteriaView();
			}
			selectCriteriaFragment.show(fm, "SelectCriteriaFragment");
		} else if (userManager.GetUserSession().userType == User.ASSESSOR) {
			displayAlertBox("Please sync " + userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname + " to display qualification information.", "Sync", "Cancel", null, false, initiateSync); 
		} else if (userManager.GetUserSession().userType == User.LEARNER) {
			displayAlertBox("Please sync to display your qualification information.", "Sync", "Cancel", null, false, initiateSync); 	
		}
	}
	
	private void displayProgressFragment() {
		FragmentManager fm = getSupportFragmentManager();
		new DownloadProgressFragment().show(fm, "DownloadProgressFragment");
	}
	
	/**
	 * Counts the learner's standards under the app's gap filter; one or more rows counts as
	 * synced.
	 */
	private Boolean checkLearnerSynced() {
		QualsDAO qualsDAO = new QualsDAO(getApplicationContext());
		Cursor cursor = qualsDAO.fetchStandards(userManager.GetLearnerSession().oneFileID, localStorage.GAP_FILTER, userManager.GetUserSession().serverID);
		Boolean synced = cursor.getCount() > 0;
		cursor.close();
		return synced;
	}
	
	/**
	 * The feedback dialog reads and writes feedback through this activity's feedback callbacks
	 * further down.
	 */
	public void AddFeedback(View v) {
		FragmentManager fm = getSupportFragmentManager();
		AssessmentFeedbackFragment addFeedbackFragment = new AssessmentFeedbackFragment();
		addFeedbackFragment.setCallback(this);
		addFeedbackFragment.setActivity(this);
		addFeedbackFragment.show(fm, "AddFeedbackFragment");
	}
	
	@Override
	public void onBackPressed() {
		dbHelper.logDebug(0, 0, "assessment editor - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		
		if (viewingWrittenQuestions == true || viewingFinishOnlineMenu == true || viewingSignatures == true) {
			setupUI();
			viewingWrittenQuestions = false; 
			viewingFinishOnlineMenu = false;
			viewingSignatures = false;
 		} else {
			if (detectChangesToAssessment() == true) {
				cancel();
			} else {
				super.onBackPressed();
			}
 		}
	}
	
	/**
	 * Compares the assessment with the snapshot, then each original written answer with the
	 * current one at the same index, so assessment.WrittenQuestionAnswers must hold at least as
	 * many entries as writtenQuestionAnswers. Once a difference has been found,
	 * changesToAssessment stays true and later calls also return true.
	 */
	public Boolean detectChangesToAssessment() {
		if (assessment.equals(assessmentCopy) == false) {
			changesToAssessment = true;
		} 
		
		for (int i = 0; i < writtenQuestionAnswers.size(); i++) {
			if (writtenQuestionAnswers.get(i).Answer.equals(assessment.WrittenQuestionAnswers.get(i).Answer) == false) {
				changesToAssessment = true;
			}
		}
		
		return changesToAssessment;
	}
	
	/**
	 * "Yes" saves and leaves through onPositiveSelection with saveAndQuit; "No" leaves without
	 * saving through onNegativeSelection.
	 */
	private void cancel() {
		displayAlertBox("Do you want to save this " + terminology.getAssessment() + "?", "Yes", "No", null, false, saveAndQuit); 
	}
	
	/**
	 * Entry to sign-off. viewingSignatures is set first, so back from any signature screen returns
	 * to the form. The signing readiness check must pass, and the assessment is saved without a
	 * toast before the flow continues: learners go straight to SignActivity, assessors choose how
	 * to sign. On failure viewProblems names what is missing.
	 */
	public void learnerSign(View v) {		
		viewingSignatures = true;
		
		if (assessment.checkAssessmentReadyForSync(NomadConstants.ASSESSMENT_SIGN, userManager.GetUserSession(), getApplicationContext()) == true) {
			saveAssessment(false);
			
			if (userManager.GetUserSession().userType == User.LEARNER) {
				learnerSign();
			} else if (userManager.GetUserSession().userType == User.ASSESSOR) {
				decideSignature();
			}
		} else {
			viewProblems(NomadConstants.ASSESSMENT_SIGN);
		}
	}
	
	/**
	 * Replaces the form with a choice: the learner-sign button first asks for the assessor's
	 * declaration in assessorAgree, and the assessor-sign button checks readiness again and signs
	 * without the learner.
	 */
	private void decideSignature() {
		setContentView(R.layout.body_assessment_signature_menu_sign);    						
				
		Button LearnerSignButton = (Button) findViewById(R.id.assessment_learner_sign_button);
	    LearnerSignButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	assessorAgree();
	        }
	     });
   	    
   	    Button FinishOnlineButton = (Button) findViewById(R.id.assessment_assessor_sign_button);
   	    FinishOnlineButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {	
	        	assessorSign();
	        }
	     });
	}
	
	private void assessorSign() {
		if (assessment.checkAssessmentReadyForSync(NomadConstants.ASSESSMENT_SIGN, userManager.GetUserSession(), getApplicationContext()) == true) {
			assessorOnlyAgree();
		} else {
			// The orientation is set to follow the sensor before the problems alert is shown.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			
			viewProblems(NomadConstants.ASSESSMENT_SIGN);
		}
	}
	
	/**
	 * Signing requires the declaration box to be ticked. The Assessment is then signed with null
	 * as the second argument, the result is set to RESULT_OK carrying thumbNav "assessments", and
	 * the activity finishes.
	 */
	private void assessorOnlyAgree() {
		setContentView(R.layout.body_assessment_signature_assessor);    						
				
		final Button LearnerSignButton = (Button) findViewById(R.id.assessorAgreeButton);
		final CheckBox assessorAgreeCheckbox = (CheckBox) findViewById(R.id.assessorAgreeCheckbox);
		
		String assessorName = userManager.GetUserSession().firstname + " " + userManager.GetUserSession().lastname;
		assessorAgreeCheckbox.setText("I " + assessorName + " hereby declare that the information provided in this assessment is an accurate account of what has taken place."); 
		
		LearnerSignButton.setText("Confirm");
		
		LearnerSignButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	if (assessorAgreeCheckbox.isChecked() == true) {
	        		assessment.sign(AssessmentEditorActivity.this, null, userManager.GetUserSession(), userManager.GetLearnerSession().oneFileID);
	        		Intent resultIntent = new Intent(AssessmentEditorActivity.this, AssessmentEditorActivity.class);
				    resultIntent.putExtra("thumbNav", "assessments");
				    setResult(RESULT_OK, resultIntent);      
				    finish();     
	        	} else {
	        		displayAlertBox("You must agree that the information provided in this assessment is an accurate account of what has taken place before you can continue.", null, null, "OK", false, -1); 
	        	}      	
	        }
	     });
	}
	
	/**
	 * Same declaration screen, but a ticked box leads on to SignActivity for the learner's
	 * signature.
	 */
	private void assessorAgree() {
		setContentView(R.layout.body_assessment_signature_assessor);    						
				
		Button LearnerSignButton = (Button) findViewById(R.id.assessorAgreeButton);
		final CheckBox assessorAgreeCheckbox = (CheckBox) findViewById(R.id.assessorAgreeCheckbox);
		
		String assessorName = userManager.GetUserSession().firstname + " " + userManager.GetUserSession().lastname;
		assessorAgreeCheckbox.setText("I, " + assessorName + "," + "hereby declare that the information provided in this " + terminology.getAssessment() + " is an accurate account of what has taken place."); 
		
		LearnerSignButton.setText("Sign off with learner's signature");
		
		LearnerSignButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        
	        	if (assessorAgreeCheckbox.isChecked() == true) {
	        		learnerSign();
	        	} else {
	        		displayAlertBox("You must agree that the information provided in this " + terminology.getAssessment() + " is an accurate account of what has taken place before you can continue.", null, null, "OK", false, -1); 
	        	}      	
	        }
	     });
	}
		
	/**
	 * Request code for SignActivity; onActivityResult opens the assessments list when it returns
	 * RESULT_OK.
	 */
	private final int learnerSignatureRequest = 7000;
	private void learnerSign() {
		Log.i(TAG, "learnerSign called");
		Intent myIntent = new Intent(this, SignActivity.class);
		// The whole Assessment is serialized into the intent for SignActivity.
		myIntent.putExtra("Assessment",assessment);
		startActivityForResult(myIntent, learnerSignatureRequest);
	}
	
	public void finishOnline(View v) {
		viewingFinishOnlineMenu = true;
		finishOnlineMenu();
	}
	
	/**
	 * Uses the finish-online readiness check, and viewProblems drops the criteria requirement for
	 * this case. On success the assessment is saved before the confirmation screen appears, and
	 * pressing the button marks it ready to sync.
	 */
	private void finishOnlineMenu() {
		Log.i(TAG, "finishOnlineMenu()");
		
		if (assessment.checkAssessmentReadyForSync(NomadConstants.ASSESSMENT_FINISH_ONLINE, userManager.GetUserSession(), getApplicationContext()) == true) {
			setContentView(R.layout.assessment_editor_activity_finish_online);    						
			
			saveAssessment(false);
								
			Button finishOnlineButton = (Button) findViewById(R.id.finishOnlineButton);
			TextView finishOnlineText = (TextView) findViewById(R.id.textView1);
			finishOnlineText.setText("After pressing 'Finish Online', your " + terminology.getAssessment() + " will be marked as Upload ready. You can upload your " + terminology.getAssessment() + " by Syncing.");
			finishOnlineButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			finishOnlineButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		  
		        	finishOnline();
		      
		        }
		     });
		} else {			
			viewProblems(NomadConstants.ASSESSMENT_FINISH_ONLINE);
		}
	}
	
	/**
	 * Marks the assessment for upload, sets RESULT_OK with thumbNav "assessments" for the caller,
	 * then opens the assessments list.
	 */
	private void finishOnline() {
		assessment.markAsReadyToSync(this, userManager.GetUserSession().oneFileID);
		Intent resultIntent = new Intent(AssessmentEditorActivity.this, AssessmentEditorActivity.class);
	    resultIntent.putExtra("thumbNav", "assessments");
	    setResult(RESULT_OK, resultIntent);      
	         

	    Intent intent1 = new Intent(AssessmentEditorActivity.this, AssessmentsActivity.class); 
	     
	    startActivity(intent1); 
	}
	
	/**
	 * 1 focuses the time, 2 the title, 3 the primary method and 4 the criteria count; any other
	 * value does nothing. setFocusableInTouchMode lets views that are not focusable by touch take
	 * focus.
	 */
	public void setFocus(int element) {
		switch(element) {
			case 1:
				setTimeText.setFocusableInTouchMode(true);
				setTimeText.requestFocus();
				break;
			case 2:
				assessmentTextEdit.setFocusableInTouchMode(true);
				assessmentTextEdit.requestFocus();
				break;
			case 3:				
				assessmentMethodText.setFocusableInTouchMode(true);
				assessmentMethodText.requestFocus();
				break;
			case 4:
				criteria_selected.setFocusableInTouchMode(true);
				criteria_selected.requestFocus();
				break;
		}
	}
	
	/**
	 * Sets the three markers and builds one sentence naming what is missing. The title counts as
	 * missing only when its text is exactly empty, and criteria are checked only when signing.
	 * When signing with a blank title and invalid criteria, the alert reads "You must enter a
	 * title and criteria to sign this" followed by the term. The alert uses task id -1.
	 */
	private void viewProblems(Integer syncType) {
		String message = "You must enter ";
		
				
		if (assessmentTextEdit.getText().toString() == null || assessmentTextEdit.getText().toString().equals("")) {
			showAssessmentTitleValidationMarker = true;
		} else {
			showAssessmentTitleValidationMarker = false;
		}
			
		if (assessment.isPrimaryMethodValid() == false) {
			showAssessmentPrimaryMethodValidationMarker = true;
		} else {
			showAssessmentPrimaryMethodValidationMarker = false;
		}
		
		if (syncType == NomadConstants.ASSESSMENT_SIGN && assessment.isCriteriaValid(userManager.GetUserSession(), getApplicationContext()) == false) {
			showAssessmentCriteriaValidationMarker = true;
		} else {
			showAssessmentCriteriaValidationMarker = false;
		}
		
		// The branches go from all three fields down to single fields, so the first match names
		// every marked field.
		if (showAssessmentTitleValidationMarker == true && showAssessmentPrimaryMethodValidationMarker == true && showAssessmentCriteriaValidationMarker == true) {
			message += "a title, primary method and criteria ";
		} else if (showAssessmentTitleValidationMarker == true && showAssessmentPrimaryMethodValidationMarker == true) {
			message += "a title and a primary method ";
		} else if (showAssessmentTitleValidationMarker == true && showAssessmentCriteriaValidationMarker == true) {
			message += "a title and criteria ";
		} else if (showAssessmentPrimaryMethodValidationMarker == true && showAssessmentCriteriaValidationMarker == true) {
			message += "a primary method and criteria ";
		} else if (showAssessmentTitleValidationMarker == true){
			message += "a title ";
		} else if (showAssessmentPrimaryMethodValidationMarker == true){
			message += "a primary method ";
		} else if (showAssessmentCriteriaValidationMarker == true){
			message += "criteria ";
		}
		
		message += "to sign this " + terminology.getAssessment() + ".";
		displayAlertBox(message, null, null, "OK", true, -1); 
	}
	
	/**
	 * Syncs this learner only; the remaining arguments are passed as they stand.
	 */
	private void openSyncFragment() {
		FragmentManager fm = this.getSupportFragmentManager();
		SyncWithOneFileFragment newSyncFragment = SyncWithOneFileFragment.newInstance(userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname, userManager.GetUserSession().userType, false, true, 1);
		newSyncFragment.setSyncLearnerOnly(true);
		newSyncFragment.show(fm, "SyncOptionsFragment");
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		if (taskID != initiateSync) {
			//The user chose not to save the changes, so end the activity without saving
			dbHelper.logDebug(0, 0, "assessment editor - back button pressed with assessment changes - may not have saved taskID:" + taskID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
			super.onBackPressed();
		}
	}

	@Override
	public void onPositiveSelection(Integer taskID) {
		if (taskID < initiateSync) {
			if (showAssessmentTitleValidationMarker || showAssessmentPrimaryMethodValidationMarker) {
				// Title or method missing: scroll to the top and fade-highlight each marked holder
				// over 3000 ms; a missing title is also focused and the keyboard opened after 200
				// ms. Criteria are not highlighted on the written-question form, whose setup skips
				// the criteria field.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.smoothScrollTo(0, view.getTop());
						if (showAssessmentTitleValidationMarker) {
							assessmentTextEdit.requestFocus();
							RelativeLayout titleHolder = (RelativeLayout)findViewById(R.id.assessment_new_title_layoutholder); 
							titleHolder.setBackgroundResource(R.drawable.highlighted_fading);
							TransitionDrawable titleTransition = (TransitionDrawable) titleHolder.getBackground();
							titleTransition.startTransition(3000);
							
							if (showAssessmentPrimaryMethodValidationMarker) {
								RelativeLayout primaryHolder = (RelativeLayout)findViewById(R.id.assessment_new_method_layout_sub_holder);
								primaryHolder.setBackgroundResource(R.drawable.highlighted_fading);
								TransitionDrawable primaryTransition = (TransitionDrawable) primaryHolder.getBackground();
								primaryTransition.startTransition(3000);
							}
							
							if (showAssessmentCriteriaValidationMarker && assessment.AssessmentIsWQAssessment() == false) {
								RelativeLayout criteriaHolder = (RelativeLayout)findViewById(R.id.criteria_holder);
								criteriaHolder.setBackgroundResource(R.drawable.highlighted_fading);
								TransitionDrawable criteriaTransition = (TransitionDrawable) criteriaHolder.getBackground();
								criteriaTransition.startTransition(3000);
							}
							
							assessmentTextEdit.postDelayed(new Runnable() {
								@Override
								public void run() {
									InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									keyboard.showSoftInput(assessmentTextEdit,0);
								}
							}, 200);
						} else if (showAssessmentPrimaryMethodValidationMarker ) {
							RelativeLayout primaryHolder = (RelativeLayout)findViewById(R.id.assessment_new_method_layout_sub_holder);
							primaryHolder.setBackgroundResource(R.drawable.highlighted_fading);
							TransitionDrawable primaryTransition = (TransitionDrawable) primaryHolder.getBackground();
							primaryTransition.startTransition(3000);
							
							if (showAssessmentCriteriaValidationMarker && assessment.AssessmentIsWQAssessment() == false) {
								RelativeLayout criteriaHolder = (RelativeLayout)findViewById(R.id.criteria_holder);
								criteriaHolder.setBackgroundResource(R.drawable.highlighted_fading);
								TransitionDrawable criteriaTransition = (TransitionDrawable) criteriaHolder.getBackground();
								criteriaTransition.startTransition(3000);
							}
						}						
					}
				});		
			} else if (showAssessmentCriteriaValidationMarker) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RelativeLayout criteriaHolder = (RelativeLayout)findViewById(R.id.criteria_holder);
						view.smoothScrollTo(0, criteriaHolder.getTop());
						criteriaHolder.setBackgroundResource(R.drawable.highlighted_fading);
						TransitionDrawable criteriaTransition = (TransitionDrawable) criteriaHolder.getBackground();
						criteriaTransition.startTransition(3000);
					}
				});	
			}
		} else if (taskID == initiateSync) {
			openSyncFragment();
		} else if (taskID == saveAssessment || taskID == saveAndQuit) {			
			// Saving on exit repeats the title check, then saves by template or as a draft by the
			// same template id rule as saveDetails, without a toast. A blank title blocks both the
			// save and the exit.
			if (assessmentTitleBlank() == true) {
				if (NomadUtility.beginsWithAVowel(terminology.getAssessment()) == true) {
					displayAlertBox("An " + terminology.getAssessment() + " must have a title before it can be saved.", null, null, "OK", true, -1); 
				} else {
					displayAlertBox("A " + terminology.getAssessment() + " must have a title before it can be saved.", null, null, "OK", true, -1);
				}
			} else {				
				if (!templateID.equals("0") && !templateID.equals("-1")) {
					dbHelper.logDebug(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, "assessment editor - back button pressed with assessment changes - user saved from template - templateID: " + templateID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
					assessment.saveFromTemplate(getApplicationContext(), dbHelper, userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID, assessmentID, templateID);
				} else {
					dbHelper.logDebug(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, "assessment editor - back button pressed with assessment changes - user saved draft - templateID: " + templateID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
					assessment.saveDraft(getApplicationContext(), dbHelper, userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID);
				}
				
				if (taskID == saveAndQuit) {
					dbHelper.logDebug(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, "assessment editor - back button pressed with assessment changes - user saved and quit - templateID: " + templateID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
					super.onBackPressed();
				}
			}
		} else if (taskID == 3) {
			displayProgressFragment();
		}
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		if (taskID == -1) {
			if (showAssessmentTitleValidationMarker || showAssessmentPrimaryMethodValidationMarker) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {		
						view.smoothScrollTo(0, view.getTop());
						if (showAssessmentTitleValidationMarker) {
							assessmentTextEdit.requestFocus();
							RelativeLayout titleHolder = (RelativeLayout)findViewById(R.id.assessment_new_title_layoutholder); 
							titleHolder.setBackgroundResource(R.drawable.highlighted_fading);
							TransitionDrawable titleTransition = (TransitionDrawable) titleHolder.getBackground();
							titleTransition.startTransition(3000);
							
							if (showAssessmentPrimaryMethodValidationMarker) {
								RelativeLayout primaryHolder = (RelativeLayout)findViewById(R.id.assessment_new_method_layout_sub_holder);
								primaryHolder.setBackgroundResource(R.drawable.highlighted_fading);
								TransitionDrawable primaryTransition = (TransitionDrawable) primaryHolder.getBackground();
								primaryTransition.startTransition(3000);
							}
							
							if (showAssessmentCriteriaValidationMarker && assessment.AssessmentIsWQAssessment() == false) {
								RelativeLayout criteriaHolder = (RelativeLayout)findViewById(R.id.criteria_holder);
								criteriaHolder.setBackgroundResource(R.drawable.highlighted_fading);
								TransitionDrawable criteriaTransition = (TransitionDrawable) criteriaHolder.getBackground();
								criteriaTransition.startTransition(3000);
							}
							
							assessmentTextEdit.postDelayed(new Runnable() {
								@Override
								public void run() {
									InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									keyboard.showSoftInput(assessmentTextEdit,0);
								}
							}, 200);
						} else if (showAssessmentPrimaryMethodValidationMarker ) {
							RelativeLayout primaryHolder = (RelativeLayout)findViewById(R.id.assessment_new_method_layout_sub_holder);
							primaryHolder.setBackgroundResource(R.drawable.highlighted_fading);
							TransitionDrawable primaryTransition = (TransitionDrawable) primaryHolder.getBackground();
							primaryTransition.startTransition(3000);
							
							if (showAssessmentCriteriaValidationMarker && assessment.AssessmentIsWQAssessment() == false) {
								RelativeLayout criteriaHolder = (RelativeLayout)findViewById(R.id.criteria_holder);
								criteriaHolder.setBackgroundResource(R.drawable.highlighted_fading);
								TransitionDrawable criteriaTransition = (TransitionDrawable) criteriaHolder.getBackground();
								criteriaTransition.startTransition(3000);
							}
						}						
					}
				});		
			} else if (showAssessmentCriteriaValidationMarker) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {	
						RelativeLayout criteriaHolder = (RelativeLayout)findViewById(R.id.criteria_holder);
						view.smoothScrollTo(0, criteriaHolder.getTop());
						criteriaHolder.setBackgroundResource(R.drawable.highlighted_fading);
						TransitionDrawable criteriaTransition = (TransitionDrawable) criteriaHolder.getBackground();
						criteriaTransition.startTransition(3000);
					}
				});	
			}
		}
	}
	
	/**
	 * Writes each non-empty, trimmed entry into the assessment time as an integer; empty text
	 * leaves the last stored value in place.
	 */
	private class duration_validation implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
              if(s.toString().trim().length()>0) {
            	  assessment.setAssessmentTime(Integer.parseInt(s.toString().trim()));
              }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	};
	
	/**
	 * Empty text keeps the last value, as in duration_validation. Non-empty text that does not
	 * parse as an integer, such as the words set by onTravelTimeSet, is also ignored.
	 */
	private class travel_time_validation implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
              if(s.toString().trim().length()>0) {
            	  try {
            		  assessment.setAssessmentTravelTime(Integer.parseInt(s.toString().trim()));
            	  } catch (NumberFormatException e) {
            		  // Display text; the minutes are already stored.
            	  }
              }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	};
	
	/**
	 * Stores the trimmed title and ignores blank text, so clearing the field leaves the last title
	 * in the Assessment; this is why saving checks the field itself.
	 */
	private class assessment_title_validation implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
              if(s.toString().trim().length()>0) {
            	  assessment.setAssessmentTitle(s.toString().trim());
              }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	};

	/**
	 * Feedback dialog callbacks: the learner feedback text and recorded feedback id are read from
	 * and written to the live Assessment.
	 */
	@Override
	public void onWrittenFeedbackUpdated(String feedback) {
		assessment.setFeedbackToLearner(feedback);
	}

	@Override
	public String getWrittenFeedback() {
		return assessment.getFeedbackToLearner();
	}

	@Override
	public void onRecordedFeedbackCompleted(Integer feedbackID) {
		assessment.RecordedFeedbackID = feedbackID;
	}

	@Override
	public Integer getRecordedFeedbackID() {
		return assessment.RecordedFeedbackID;
	}

	@Override
	public void onRecordedFeedbackDeleted() {		
		assessment.setRecordedFeedbackID(0);
	}

	@Override
	public void onFeedbackUpdated() {
		onLearnerFeedbackUpdated();
	}

	@Override
	public void onTemplateSelected(String templateSelected, Integer templateID, Boolean isQuestionBank, String description, Integer EvidenceTypeID) {
		
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		Log.i(TAG, "/// onCheckedChanged");
		
		if(group == segmentedRG) {
			if (checkedId == R.id.holistic_button) {
				
				holisticButton.setTextColor(getResources().getColor(R.color.White));
				holisticButton.setEnabled(false);				
				perCriteriaButton.setTextColor(getResources().getColor(R.color.nomadblue));
				perCriteriaButton.setEnabled(true);	
				
				assessment.setAssessmentType(NomadConstants.HOLISTIC);
				PerCriteriaAssessment = false;
				criteriaTypeChanged();
					
			} else if(checkedId == R.id.perCriteriaButton) {		
				
				perCriteriaButton.setTextColor(getResources().getColor(R.color.White));
				perCriteriaButton.setEnabled(false);
				holisticButton.setTextColor(getResources().getColor(R.color.nomadblue));
				holisticButton.setEnabled(true);
				
				assessment.setAssessmentType(NomadConstants.PER_CRITERIA);
				PerCriteriaAssessment = true;
				criteriaTypeChanged();				
				
			}			
		}
	}
}
