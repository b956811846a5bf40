/*
 * Edits one learner review, loaded by its local ID, and runs its sign-off in order: assessor, then
 * learner, then optionally employer. onCreate either loads the Review and fills date defaults, or
 * rebuilds the user sessions from saved state. It then calls setupUI, which builds dates, unit
 * summaries, feedback sections, custom XML forms and signature rows. lockMode and the assessor,
 * learner and employer signed flags are shared state; they decide which signature rows, menu items
 * and form items stay editable. Each signature goes through saveData, Validate, the signature
 * fragment and OnSigCompleted, which sets the status, saves and re-locks the screen. reviewCopy
 * and itemListCopy are snapshots taken after each save, and the back press compares against them
 * to decide whether to offer saving.
 */
package uk.co.cyravan.assessoroffline.review;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sqlcipher.database.SQLiteDatabase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadActivityNoSideMenu;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.AddTextOrAudioInterface;
import uk.co.cyravan.assessoroffline.assessment.DatePickerFragment;
import uk.co.cyravan.assessoroffline.assessment.DateSetInterface;
import uk.co.cyravan.assessoroffline.assessment.DateSetListener;
import uk.co.cyravan.assessoroffline.assessment.DownloadProgressFragment;
import uk.co.cyravan.assessoroffline.assessment.EvidenceNotesFragment;
import uk.co.cyravan.assessoroffline.assessment.SelectSecondaryMethodFragment;
import uk.co.cyravan.assessoroffline.assessment.formitems.FormCallbackInterface;
import uk.co.cyravan.assessoroffline.assessment.formitems.FormControlFactory;
import uk.co.cyravan.assessoroffline.assessment.formitems.MultiLineTextField;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadCheckBox;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadFormItem;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadLabel;
import uk.co.cyravan.assessoroffline.assessment.formitems.SingleLineTextField;
import uk.co.cyravan.assessoroffline.assessment.formitems.attachments.NomadAttachment;
import uk.co.cyravan.assessoroffline.assessment.formitems.datatable.NomadDataTable;
import uk.co.cyravan.assessoroffline.assessment.formitems.date.NomadDatePicker;
import uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems.MultiChoiceItem;
import uk.co.cyravan.assessoroffline.assessment.formlog.NomadLog;
import uk.co.cyravan.assessoroffline.assessment.signatures.NewSignatureFragment;
import uk.co.cyravan.assessoroffline.assessment.signatures.SaveSignatureInterface;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.EvidenceRecord;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.FormAndLogDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.NewEvidenceFragment;
import uk.co.cyravan.assessoroffline.evidence.NewEvidenceFragmentCallback;
import uk.co.cyravan.assessoroffline.evidence.SaveEvidenceActivity;
import uk.co.cyravan.assessoroffline.formsAndLogs.FormXMLData;
import uk.co.cyravan.assessoroffline.formsAndLogs.LogXMLData;
import uk.co.cyravan.assessoroffline.formsAndLogs.Parser;
import uk.co.cyravan.assessoroffline.formsAndLogs.SectionXMLData;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class ReviewEditorActivity extends NomadActivityNoSideMenu implements FormCallbackInterface,
		SaveSignatureInterface, AddTextOrAudioInterface,
		NewEvidenceFragmentCallback, AlertDialogCallback, DateSetInterface,SaveFeedbackOrReviewInterface, UpdateCounterInterface{
	/**
	 * Static, so every instance shares it; setupDatabaseHelper or restoreState must assign it from
	 * AppStorage before any method reads the user or learner session.
	 */
	static UserManager userManager;
	private String TAG = "ReviewEditorActivity";
	private OneFileDbAdapter dbHelper;
	/**
	 * review is the live record being edited; reviewCopy is a snapshot taken after each load or
	 * save. detectChangesToReview compares the two to decide whether leaving needs a save prompt.
	 */
	private Review review, reviewCopy;
	/**
	 * Set once, on the first pass through setupDatabaseHelper or restoreState; a later call keeps
	 * the first value because of the zero check.
	 */
	private long started = 0;
	private ImageView lSignature;
	/**
	 * When this flag or the next is true, a back press rebuilds the UI and clears both flags
	 * instead of leaving the screen.
	 */
	private boolean viewingWrittenQuestions = false;
	private boolean viewingFinishOnlineMenu = false;
	private View item;
	private boolean pendingAssessment = false;
	/**
	 * assessmentType and assessmentID are only written to and read back from the saved-instance
	 * bundle here; nothing else in this class uses them.
	 */
	private Integer assessmentType = 0;
	private String assessmentID = "";
	/**
	 * Today as "dd/MM/yyyy", built in onCreate; it becomes the actual review date for scheduled
	 * reviews.
	 */
	private String todaysDate;
	private boolean isVisible = false;
	/**
	 * Sticky: detectChangesToReview sets it to true and nothing in this class sets it back to
	 * false, so one detected change stays reported for the life of the activity.
	 */
	private boolean changesToReview = false;
	private ToggleButton syncReady;
	private String assessorName;
	private String learnerName;
	private boolean learnerHasSigned;
	/**
	 * True once the final required signature exists, which is the employer's when the review has
	 * an employer and otherwise the learner's. While true, form items and the assessor signature
	 * row are disabled and the menu shows only unlock.
	 */
	private Boolean lockMode = false;
	private LinearLayout contents;
	private TextView review_unit_total;
	private TextView evidence_attached;
	private TextView agreed_action_info;
	private TextView review_info;
	private TextView feedback_info;
	private TextView feedback_to_assessor;
	private TextView employerFeedback;

	/**
	 * In onCreate these hold a 1-based month for todaysDate. setUpReviewDatePickers later resets
	 * them to Calendar's 0-based values, which seed every date picker dialog.
	 */
	private Integer day;
	private Integer month;
	private Integer year;

	private boolean assessorHasSigned;
	private boolean employerHasSigned;

	private RelativeLayout actualReviewLayout;
	private RelativeLayout lastReviewDateLayout;
	private RelativeLayout scheduledReviewDateLayout;

	private TextView actualReviewDateText;

	private TextView lastReviewDateText;
	private TextView scheduledReviewDateText;
	/**
	 * Form items keyed by field ID, in the order the XML fields were inflated. itemListCopy holds
	 * copy-constructed snapshots for change detection.
	 */
	private LinkedHashMap<Integer, NomadFormItem> itemList = new LinkedHashMap<Integer, NomadFormItem>();
	private LinkedHashMap<Integer, NomadFormItem> itemListCopy = new LinkedHashMap<Integer, NomadFormItem>();
	private NomadFormItem formItem;
	private Parser parser;
	/**
	 * One NomadLog per loaded form. It records the form's sections and IDs, and
	 * saveCustomFormLogsToDB turns it into the saved XML log.
	 */
	private LinkedList<NomadLog> logList;
	/**
	 * The log of the form currently being built; setUpForms assigns it and setUpSections adds
	 * section IDs to it, so the two must run in that order.
	 */
	private NomadLog tempNomadLog;
	/**
	 * True when the review has no forms of its own and learner-level forms were loaded instead. It
	 * switches both the form source and the first save path, and is cleared after the first
	 * successful form save.
	 */
	private Boolean onlyLearnerFormsFound = false;

	private Integer localID;
	private AssessmentDAO assessmentDAO;
	private LinearLayout employerSignataureHolder;
	/**
	 * Last date string formatted by onDateSet; dateSelected names the picker that produced it.
	 */
	private String Date;
	private String dateSelected;
	private RelativeLayout assessorSign;
	private RelativeLayout learnerSign;
	/**
	 * Title text built by setTitle from the review status and the learner's short name.
	 */
	private String menuText;
	private ImageView aSignature;
	private ImageView employerSignature;
	/**
	 * Set by setAttachmentFormItem when an attachment is started from inside a form list. It is
	 * forwarded to SaveEvidenceActivity and stops onEvidenceCreated from opening the attach dialog
	 * again.
	 */
	private Boolean formListAttachment = false;
	private AppStorage localStorage;
	private MenuItem lock;
	private MenuItem save;
	private TextView title;
	private Menu optionsMenu;
	private CustomTerminology terminology = CustomTerminology.getInstance();
	private AttachEvidenceReviewFragment attachEvidenceFragment;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the menu so that later code, such as saving, unlocking and signing, can call
		// onPrepareOptionsMenu to redo item visibility without a system request.
		getSupportMenuInflater().inflate(R.menu.assessment_editor_menu, menu);
		optionsMenu = menu;
		setTitle();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_unlock:
			unlock();
			break;
		case R.id.menu_save:
			// Re-evaluates unlock/save visibility right after saving, since saving can change what
			// is shown.
			saveReview();
			onPrepareOptionsMenu(optionsMenu);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	/**
	 * Removes signatures so the review can be edited again. An assessor clears the assessor and
	 * employer signatures and resets the status to started. Anyone else keeps the assessor
	 * signature and falls back to SIGNED_A. The learner signature is cleared in both cases.
	 */
	private void unlockReview() {
		if (userManager.GetUserSession().userType == User.ASSESSOR) {
			
			// delete signatures
			review.setAssessorSignedDate(null);
			review.setAssessorSigImg(null);
			review.setAssessorSig(null);
			// Dropping to STARTED makes setTitle show a plain "Review:" title again and lets the
			// assessor sign afresh.
			review.setStatus(NomadConstants.REVIEW_STATUS_ID_STARTED);
			aSignature.setClickable(true);
			aSignature.setEnabled(true);
			aSignature.setImageBitmap(null);
			aSignature.setVisibility(View.GONE);
			// Lets the last review date be picked again once the review is editable.
			lastReviewDateLayout.setClickable(true);
			assessorHasSigned = false;
			
			review.setEmployerSignedDate(null);
			review.setEmployerSigImg(null);
			review.setEmployerSig(null);

			// These are the same three conditions under which setUpEmployerReview assigns
			// employerSignature, so the view is only touched when it has been looked up.
			if (userManager.GetUserSession().getCenterSettings().EmployerSignsReviews
					&& userManager.GetUserSession()
							.getCenterSettings().EnableEmpoyerGroup
					&& userManager.GetLearnerSession().hasEmployer()) {
				employerSignature.setImageBitmap(null);
			}
		} else {
			// A non-assessor unlock keeps the assessor's signature, so the status returns to
			// "assessor signed" rather than started.
			review.setStatus(NomadConstants.REVIEW_STATUS_ID_SIGNED_A);
		}
		lockMode = false;
		// delete signatures
		review.setLearnerSignedDate(null);
		review.setLearnerSigImg(null);
		review.setLearnerSig(null);
		lSignature.setImageBitmap(null);
		lSignature.setVisibility(View.GONE);
		lSignature.setClickable(true);
		lSignature.setEnabled(true);
		setTitle();
		onPrepareOptionsMenu(optionsMenu);

		// Records the unlock in the debug log, tagged with the learner and server IDs and the
		// review's server-side ID.
		dbHelper.logDebug(
				userManager.GetLearnerSession().oneFileID,
				userManager.GetUserSession().serverID,
				"unlock review: reviewID:" + review.getReviewID(),
				NomadConstants.LOGGING_DEBUG_LEVEL_8);
	}

	/**
	 * Assessor: locked shows only unlock, signed-but-unlocked shows both, unsigned shows only
	 * save. Learner: a non-empty learner signed date shows only unlock, otherwise only save. Any
	 * other user type leaves the menu as inflated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		System.out.println("The User is Assessor: "
				+ (userManager.GetUserSession().userType == User.ASSESSOR));
		if (userManager.GetUserSession().userType == User.ASSESSOR) {
			System.out.println("lockMode: " + lockMode);
			System.out.println("The Assessor Signed: " + assessorHasSigned);
			// Locking takes priority over the assessor-signed state, so a locked review never
			// offers save to an assessor.
			if (lockMode) {
				lock = menu.findItem(R.id.menu_unlock);
				save = menu.findItem(R.id.menu_save);
				
				lock.setVisible(true);
				save.setVisible(false);
			} else if (assessorHasSigned) {
				lock = menu.findItem(R.id.menu_unlock);
				save = menu.findItem(R.id.menu_save);
				
				lock.setVisible(true);
				save.setVisible(true);
				System.out.println("The Lock button Is: " + lock.isVisible());
			} else {
				lock = menu.findItem(R.id.menu_unlock);
				save = menu.findItem(R.id.menu_save);
				lock.setVisible(false);
				save.setVisible(true);
			}
		} else if (userManager.GetUserSession().userType == User.LEARNER) {
			if (review.getLearnerSignedDate() != null
					&& !review.getLearnerSignedDate().equals("")) {
					lock = menu.findItem(R.id.menu_unlock);
					save = menu.findItem(R.id.menu_save);
					
					lock.setVisible(true);
					save.setVisible(false);
			} else {
					lock = menu.findItem(R.id.menu_unlock);
					save = menu.findItem(R.id.menu_save);
					lock.setVisible(false);
					save.setVisible(true);
			}
		}
		return true;
	}

	private void saveReview() {
		// A save with an empty scheduled review date is refused with an alert; otherwise
		// saveDetails writes everything.
		if (review.getScheduledReview().equals("")) {
			displayAlertBox("Please enter a last review date", null, null,
					"OK", true, -1);
		} else {
			saveDetails();

		}
	}



	private void saveDetails() {
		// Writes the review row, then the custom form logs, and finally refreshes the snapshot.
		// That last step lets a later back press with no further edits leave without a prompt.
		assessmentDAO.saveReview(getApplicationContext(), review,userManager.GetUserSession(),
				userManager.GetLearnerSession(),false);
		setUpSavingLogData();
		Toast.makeText(this, "Review saved successfully", Toast.LENGTH_LONG)
				.show();
		// Taking a new snapshot after saving is what makes detectChangesToReview treat the saved
		// state as unchanged.
		reviewCopy = new Review(review);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localStorage = (AppStorage) getApplicationContext();

		// Created before branching because both setupUI paths read forms through formDB, whether
		// the state was restored or freshly loaded.
		formDB = new FormAndLogDAO(getApplicationContext());

		// A non-null bundle means the activity is being recreated, so the sessions are rebuilt
		// from it instead of loading a review by ID.
		if (savedInstanceState != null) {

			restoreState(savedInstanceState);

		} else {

			// Defaults to 0 when the caller gave no "localID" extra; setUpSavingLogData treats 0
			// as a review that has no saved row yet.
			localID = getIntent().getIntExtra("localID", 0);
			Log.i(TAG, "/// ReviewEditorActivity: onCreate: localID: "
					+ localID);

			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			// Calendar months are 0-based, so one is added for display; for example, March gives
			// 2, which becomes 3.
			month = month + 1;
			todaysDate = day + "/" + month + "/" + year;

			// Zero-pads single-digit day and month. Traced for the 5th of March: the first check
			// gives "05/3/…", the second "5/03/…", and the combined check ends with "05/03/"
			// followed by the year.
			if (String.valueOf(day).length() == 1) {

				todaysDate = "0" + day + "/" + month + "/" + year;
			}

			if (String.valueOf(month).length() == 1) {

				todaysDate = day + "/0" + month + "/" + year;
			}

			if (String.valueOf(day).length() == 1
					&& String.valueOf(month).length() == 1) {

				todaysDate = "0" + day + "/0" + month + "/" + year;
			}

			// Must run before the Review is built, because it assigns userManager and dbHelper,
			// which the next lines use.
			setupDatabaseHelper();
			review = new Review(dbHelper);
			review.loadReview(localID, getApplicationContext(), dbHelper,
					userManager.GetUserSession(), userManager
							.GetLearnerSession().oneFileID,userManager.GetLearnerSession());

			// A scheduled review that has no units yet gets its units created before they are
			// loaded.
			if (review.getStatus() == NomadConstants.REVIEW_STATUS_ID_SCHEDULED
					&& review.units.size() == 0) {
				review.setUpUnitsForNewReview(getApplicationContext(), localID);
			}

			review.loadUnitsForReview(localID, getApplicationContext());
			// A scheduled review takes today's date as its actual review date; otherwise the
			// stored date is kept.
			if (review.getStatus() == NomadConstants.REVIEW_STATUS_ID_SCHEDULED) {
				review.setActualReview(todaysDate);
			} else {
				review.setActualReview(review.getActualReview());
			}

			// The snapshot is taken after the date defaults are applied, so those defaults are not
			// reported as user changes.
			reviewCopy = new Review(review);

			// An existing assessor signature starts the screen locked; setReviewLockStatus below
			// can override this.
			if (review.getAssessorSignedDate() != null) {
				lockMode = true;
				assessorHasSigned = true;
			}

			Log.i(TAG, "********************************");
			Log.i(TAG, "Loading Review: " + localID + " ReviewID: "
					+ review.getReviewID());
			Log.i(TAG, "********************************");

			// An empty last review date falls back to the "lastReviewDate" preference, or to today
			// as dd/MM/yyyy if that preference is absent. Both the review and the snapshot receive
			// it, so the default is not seen as an edit.
			if (review.getLastReview().equals("")) {
				SharedPreferences shared = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",
						Locale.ENGLISH);
				review.setLastReview(shared
						.getString("lastReviewDate", dateFormat.format(new Date())));
				reviewCopy.setLastReview(shared.getString("lastReviewDate",
						dateFormat.format(new Date())));
			}

			// Decides lockMode from which final signature exists and can undo the assessor-based
			// lock set above.
			setReviewLockStatus();
		}
		setupUI();

	}

	/**
	 * With an employer, only an employer signature with a non-empty date locks the review. Without
	 * one, a learner signature locks it, and an assessor-only signature just marks
	 * assessorHasSigned while leaving lockMode unchanged.
	 */
	private void setReviewLockStatus() {

		if (review.employerID > 0) {

			if (review.getEmployerSignedDate() != null
					&& !review.getEmployerSignedDate().equals("")) {
				lockMode = true;
			} else {
				lockMode = false;
			}

		} else {
			if (review.getLearnerSignedDate() != null) {
				lockMode = true;
			} else if (review.getAssessorSignedDate() != null) {
				assessorHasSigned = true;
			} else {
				lockMode = false;
			}

		}

	}

	/**
	 * Rebuilds what a fresh launch would have set up: the database, the user manager, the user and
	 * learner sessions, the pending-assessment fields and the AppStorage values, all from keys
	 * written by onSaveInstanceState.
	 */
	private void restoreState(Bundle savedInstanceState) {

		Log.i(TAG, "savedInstanceState != null");

		// restore session from savedInstanceState
		Log.i(TAG, "Resetting session from saved instance");

		// Start databases
		try {
			// If the SQLCipher native libraries are not loaded yet, opening throws
			// UnsatisfiedLinkError; the catch loads them and then repeats the same open.
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = this.getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(this);
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = this.getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}

		localStorage = (AppStorage) getApplicationContext();

		userManager = localStorage.userManager;

		if (started == 0) {
			started = System.currentTimeMillis();
		}

		// These keys match those written in onSaveInstanceState; a missing int key reads back as
		// 0.
		Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");
		Integer userType = savedInstanceState.getInt("userType");

		User returnedUser = null;
		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());

		// The saved user type picks the DAO that rebuilds the user from its ID and server ID;
		// login details are then copied back onto the rebuilt user.
		if (userType == User.ASSESSOR) {
			returnedUser = (assessorDAO.getAssessorFromOneFileID(oneFileID,
					serverID));
		} else if (userType == User.LEARNER) {
			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID,
					serverID);
		}

		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;

		userManager.SetUserSession(returnedUser);

		// The learner session is rebuilt separately from its own saved ID, since an assessor works
		// on behalf of a learner.
		Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(
				learnerOneFileID, serverID);

		userManager.SetLearnerSession(returnedLearner);

		pendingAssessment = savedInstanceState.getBoolean("pendingAssessment");
		assessmentType = savedInstanceState.getInt("assessmentType");
		assessmentID = savedInstanceState.getString("assessmentID");

		// Restore instanced parameters
		localStorage.setAppStorageVariables(savedInstanceState);

	}

	@Override
	protected void onResume() {

		super.onResume();


		// isVisible gates AttachEvidenceNotes so that no dialog is shown while the activity is
		// paused.
		isVisible = true;
		// Set when onProgressDownloaded could not show its fragment. On resume, any open dialog
		// tagged "DownloadProgressFragment" is dismissed and the unit list is opened again.
		if (refreshCriteriaOnResume) {
			refreshCriteriaOnResume = false;
			DownloadProgressFragment downloadProgressFragment = (DownloadProgressFragment) getSupportFragmentManager()
					.findFragmentByTag("DownloadProgressFragment");
			if (downloadProgressFragment != null
					&& downloadProgressFragment.isVisible()) {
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

	/**
	 * Deferred-refresh flag; see onResume and onProgressDownloaded.
	 */
	private boolean refreshCriteriaOnResume = false;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Writes the session, pending-assessment and AppStorage values that restoreState and
		// AppStorage.setAppStorageVariables read back when the activity is recreated.
		Log.i(TAG, "onSaveInstanceState() Called");

		// Save instance data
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

		// Email
		savedInstanceState.putString("email", localStorage.email);
		savedInstanceState.putString("emailPassword", localStorage.emailPassword);
		savedInstanceState.putBoolean("emailSession", localStorage.emailSession);

		// Facebook
		savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);

		savedInstanceState.putString("KeychainID", localStorage.KeychainID);
		savedInstanceState.putString("fbToken", localStorage.fbToken);
		savedInstanceState.putString("Password", localStorage.Password);

		super.onSaveInstanceState(savedInstanceState);
	}




	/**
	 * Back handler referenced from the layout; it goes through the same change check as the
	 * hardware back key.
	 */
	public void goBack(View v) {
		onBackPressed();
	}

	/**
	 * Prepares the DAO, the shared database adapter and the static userManager; onCreate calls it
	 * before building the Review.
	 */
	private void setupDatabaseHelper() {


		assessmentDAO = new AssessmentDAO(getApplicationContext());
		dbHelper = OneFileDbAdapter.getInstance(this);

		localStorage = (AppStorage) getApplicationContext();

		userManager = localStorage.userManager;

		if (started == 0) {
			started = System.currentTimeMillis();
		}

	}
	
	/**
	 * Forwards a secondary-method click only when a selection fragment has been assigned;
	 * otherwise the click does nothing.
	 */
	public void secondaryMethodClicked(View v) {
		
		if(selectSecondaryMethodFragment != null){
			selectSecondaryMethodFragment.onSecondaryMethodSelected(v);
		}
	}

	



	private SelectSecondaryMethodFragment selectSecondaryMethodFragment;
	private NewSignatureFragment sigFragment;

	/**
	 * Order matters: setContentView comes first. The signature setup methods assign the views that
	 * the existing-signature checks draw into. setUpEmployerReview sets review.employerID before
	 * setLocking and lockSignatureLayout read it. Custom forms load before locking so their items
	 * are included.
	 */
	private void setupUI() {
		setContentView(R.layout.review_editor);
		setUpWhoHasSignedReview();
		setUpAssessorAndLearnerNames();

		setUpCustomTerminology();
		setUpASNandALN();

		setUpSingleUnitAndAllReview();
		setUpFeedbackAndAgreedAction();
		setUpAttachments();

		setUpAssessorSignature();
		setUpLearnerSignature();

		checkForExistingAssessorSignature();
		checkForExistingLearnerSignature();

		setUpEmployerReview();

		setUpReviewDatePickers();

		setSyncReady();

		setUpReviewCustomForms();

		setLocking();
		setUpPreviouslyCompletedAssessments();
		
		setUpUnitSummery();

		lockSignatureLayout();
	}

	/**
	 * Sets each signed flag from its date. A null date clears the flag, a non-empty date sets it,
	 * and an empty string leaves the previous value untouched.
	 */
	private void setUpWhoHasSignedReview() {

		if (review.getAssessorSignedDate() != null) {

			if (!review.getAssessorSignedDate().equals("")) {

				assessorHasSigned = true;
			}
		} else {

			assessorHasSigned = false;
		}

		if (review.getLearnerSignedDate() != null) {

			if (!review.getLearnerSignedDate().equals("")) {

				learnerHasSigned = true;
			}
		} else {

			learnerHasSigned = false;
		}


		if (review.getEmployerSignedDate() != null) {

			if (!review.getEmployerSignedDate().equals("")) {

				employerHasSigned = true;
			}
		} else {
			employerHasSigned = false;
		}
	}
	
	/**
	 * Joins the "display" column of each unit summary row as "[a] [b] "; the text view keeps its
	 * layout text when there are no rows. The cursor is always closed.
	 */
	private void setUpUnitSummery() {
		String list = "";
		Cursor unitSummery = assessmentDAO.loadUnitSummery(review.getLocalID());
		Log.i("...","/// unitSummary: "+unitSummery.getCount()+" review.localID: "+review.getLocalID());
		if(unitSummery.getCount() > 0){
			unitSummery.moveToFirst();
			while (!unitSummery.isAfterLast()) {
				
				String unit = unitSummery.getString(unitSummery.getColumnIndex("display"));
				
				list += "["+unit+"] ";
				unitSummery.moveToNext();
			}
		}
		
		if(!list.equals("")){
			TextView reviewUnitsSummery = (TextView) findViewById(R.id.review_units_summery);
			reviewUnitsSummery.setText(list);
		}
		
		unitSummery.close();
		
	}
	
	/**
	 * Same joining as the unit summary, using the "review" column of achievements linked to this
	 * review; with no rows the layout text stays.
	 */
	private void setUpPreviouslyCompletedAssessments() {
		String list = "";
		Cursor reviewAssessments = assessmentDAO.loadAchievementsForReview(review.getLocalID());
		Log.i("...","/// reviewAssessments: "+reviewAssessments.getCount());
		if(reviewAssessments.getCount() > 0){
			reviewAssessments.moveToFirst();
			while (!reviewAssessments.isAfterLast()) {
				
				//Get Assessment 
				String review = reviewAssessments.getString(reviewAssessments.getColumnIndex("review"));
				
				list += "["+review+"] ";
				reviewAssessments.moveToNext();
			}
		}
		
		TextView assessmentList = (TextView) findViewById(R.id.assessent_list);
		
		if(!list.equals("")){
			assessmentList.setText(list);
		}
		
		reviewAssessments.close();
		
	}

	/**
	 * Three cases: the review has its own forms; it has none but the learner has learner-level
	 * forms; or it has no local ID yet, in which case learner forms are loaded against a predicted
	 * ID.
	 */
	private void setUpReviewCustomForms() {

		if (review.getLocalID() != null) {

			Boolean formsExist = formDB.FormsExist(review.getLocalID(),
					"tbl_review_forms", "local_review_id");
			if (formsExist) {
				LoadForm();
			} else {
				if (formDB.learnerFormsExist(
						userManager.GetLearnerSession().oneFileID,
						"tbl_review_learner_forms")) {
					onlyLearnerFormsFound = true;
					LoadForm();
				}
			}
		} else {
			if (formDB.learnerFormsExist(
					userManager.GetLearnerSession().oneFileID,
					"tbl_review_learner_forms")) {

				Log.i(TAG,
						"/// review.getLocalID() "
								+ assessmentDAO
										.getMostRecentSavedAssessmentPlanOrReviewLocalID("tbl_review")
								+ "1");
				// Predicts the local ID the review will get as the most recent saved review ID
				// plus one; for example 41 gives 42. Form logs can then name the review before it
				// is saved.
				review.setLocalID(assessmentDAO
						.getMostRecentSavedAssessmentPlanOrReviewLocalID(
								"tbl_review") + 1);
				onlyLearnerFormsFound = true;
				LoadForm();
			}
		}

		// Runs even when no forms loaded; with an empty itemList it changes nothing.
		lockUnlockFormTypes();

	}

	/**
	 * Assessors see both real names; a learner sees their own name and the fixed word "Assessor"
	 * in place of the assessor's name.
	 */
	private void setUpAssessorAndLearnerNames() {
		if (userManager.GetUserSession().userType == User.ASSESSOR) {

			assessorName = userManager.GetUserSession().firstname + " "
					+ userManager.GetUserSession().lastname;
					
				learnerName = userManager.GetLearnerSession().firstname + " "
						+ userManager.GetLearnerSession().lastname;

		} else {

			assessorName = "Assessor";
			learnerName = userManager.GetUserSession().firstname + " "
					+ userManager.GetUserSession().lastname;

		}
	}

	private void setSyncReady() {

		syncReady = (ToggleButton) findViewById(R.id.onlineReady);

		// The initial checked state is set before the listener is attached, so loading a synced
		// review does not call setUploadReady and write to the database.
		if (review.getSync() == 1) {
			syncReady.setChecked(true);
			setMenuText(menuText);
		}

		syncReady
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						// Toggling the switch immediately updates the review's sync flag and, if
						// the review has a local ID, the stored row.
						setUploadReady(isChecked);
						System.out.println("APB - "+review.getLocalID()+" DATE "+review.getLearnerSignedDate());
					}
				});

	}

	private void setUpASNandALN() {
		TextView reviewHeader = (TextView) findViewById(R.id.review_header);

		// ASN and ALN flags of 1 pick the header suffix; when neither is 1, the header keeps its
		// layout text.
		if ((review.getASN() == 1) && (review.getALN() == 1)) {
			reviewHeader.setText("REVIEW (ASN AND ALN)");
		} else if ((review.getASN() == 1) && (review.getALN() != 1)) {
			reviewHeader.setText("REVIEW (ASN)");
		} else if ((review.getASN() != 1) && (review.getALN() == 1)) {
			reviewHeader.setText("REVIEW (ALN)");
		}
	}

	private void setUpAssessorSignature() {
		TextView assessorNameTextView = (TextView) findViewById(R.id.assessor_name);
		assessorNameTextView.setText(assessorName);
		assessorSign = (RelativeLayout) findViewById(R.id.sign_as_assessor);
		
		assessorSign.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View v) {
				// Form values are copied from the views first, so validation checks what is on
				// screen.
				saveData();
				// Only forms published for the assessor are validated here; a null result means
				// the signature pad may open.
				String validationMessage = Validate(NomadConstants.ASSESSOR_FORM_ID);
				if(validationMessage == null){
					openSignatureFragment(NomadConstants.SIGN_AS_ASSESSOR);
				}else{
					displayAlertBox(validationMessage,null, null,"OK", false,-1);
				}
			}
		});
		
		aSignature = (ImageView) findViewById(R.id.assessorSignature);
	}

	/**
	 * An existing assessor signature is drawn scaled to 800x300. A signed date without an image
	 * shows the generic signed marker instead. lockMode is also set here when the final required
	 * signature exists.
	 */
	private void checkForExistingAssessorSignature() {
		if (review.getAssessorSignedDate() != null) {

			if (review.getAssessorSigImg() != null) {
				aSignature.setImageBitmap(Bitmap.createScaledBitmap(
						review.getAssessorSigImg(), 800, 300, true));
				aSignature.setVisibility(View.VISIBLE);
			} else {

				ImageView signedImage = (ImageView) findViewById(R.id.signedImage);
				signedImage.setVisibility(View.VISIBLE);
			}
			
			// The same final-signature rule as setReviewLockStatus: the employer's date when there
			// is an employer, otherwise the learner's.
			if (review.employerID > 0) {

				if (review.getEmployerSignedDate() != null) {
					lockMode = true;
				}

			} else {
				if (review.getLearnerSignedDate() != null) {
					lockMode = true;
				}

			}
		}
	}

	/**
	 * Shows the stored learner signature scaled to 800x300, or the generic learner-signed marker
	 * when only the date exists.
	 */
	private void checkForExistingLearnerSignature() {
		if (review.getLearnerSignedDate() != null) {

			if (review.getLearnerSigImg() != null) {
				lSignature.setImageBitmap(Bitmap.createScaledBitmap(
						review.getLearnerSigImg(), 800, 300, true));
				lSignature.setVisibility(View.VISIBLE);
			} else {

				findViewById(R.id.learnerSignedImage).setVisibility(
						View.VISIBLE);
			}
		}
	}

	private void setUpLearnerSignature() {
		TextView learnerNameTextView = (TextView) findViewById(R.id.learner_name);
		learnerNameTextView.setText(learnerName);
		learnerSign = (RelativeLayout) findViewById(R.id.sign_as_learner);
		learnerSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores on-screen form values first, then validates only the learner-published
				// forms.
				saveData();
				String validationMessage = Validate(NomadConstants.LEARNER_FORM_ID);
				if(validationMessage == null){
					// The learner may sign only after the assessor has a signed date and while no
					// learner signature bytes are stored.
					if((review.getAssessorSignedDate() != null) && (review.getLearnerSig() == null)){
						if(review.getAssessorSigImg() != null){
							assessorHasSigned = true;
						}
						openSignatureFragment(NomadConstants.SIGN_AS_LEARNER);
					}else {
						displayAlertBox("The assessor has to sign first before the learner is permitted to sign.",null, null,"OK", true,-1);
					}
				}else{
					displayAlertBox(validationMessage,null, null,"OK", false,-1);
				}
			} 
		});
		
		lSignature = (ImageView) findViewById(R.id.learnerSignature);
	}

	/**
	 * Each section's setting is a nullable Boolean: true wires the section, false hides it, and
	 * null leaves the layout as it is. With no session or centre settings, both holders are
	 * hidden.
	 */
	private void setUpSingleUnitAndAllReview() {

		if (userManager.GetUserSession() != null
				&& userManager.GetUserSession().getCenterSettings() != null) {
			if (userManager.GetUserSession().getCenterSettings().ReviewDisplayReviewSingleUnit != null) {

				if (userManager.GetUserSession().getCenterSettings().ReviewDisplayReviewSingleUnit) {

					review_unit_total = (TextView) findViewById(R.id.review_unit_total);
					setUpReviewUnitsTotal();
					setUpReviewIndividualUnitsButton();

				} else {
					findViewById(R.id.individual_units_review_holder)
							.setVisibility(View.GONE);
				}
			}

			if (userManager.GetUserSession().getCenterSettings().ReviewDisplayReviewAllUnits != null) {
				if (userManager.GetUserSession().getCenterSettings().ReviewDisplayReviewAllUnits) {

					review_info = (TextView) findViewById(R.id.review_info);
					onReviewForAllUnitsUpdated();
					setUpReviewForAllUnitsButton();
				} else {
					findViewById(R.id.all_units_review_holder).setVisibility(
							View.GONE);
				}
			}
		} else {

			findViewById(R.id.individual_units_review_holder).setVisibility(
					View.GONE);
			findViewById(R.id.all_units_review_holder)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts units whose unit review text is not empty. For example, three units where two have
	 * text shows "2".
	 */
	private void setUpReviewUnitsTotal() {
		Integer totalUnitsReviewed = 0;

		for (int i = 0; i < review.units.size(); i++) {

			// getUnit_review must not be null here; an empty string means the unit was not
			// reviewed.
			if (!review.units.get(i).getUnit_review().equals("")) {

				totalUnitsReviewed = totalUnitsReviewed + 1;
			}
		}

		review_unit_total.setText("" + totalUnitsReviewed);
	}

	private void setUpReviewIndividualUnitsButton() {
		findViewById(R.id.individual_units_review_holder)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						viewUnitProgression();
					}
				});

	}

	/**
	 * When both agreed action and feedback are disabled, the whole holder is hidden; otherwise
	 * each part is shown or hidden on its own. Missing centre settings hide all three layouts.
	 */
	private void setUpFeedbackAndAgreedAction() {

		if (userManager.GetUserSession().getCenterSettings() != null) {

			if (!userManager.GetUserSession().getCenterSettings().ReviewDisplayAgreedAction
					&& !userManager.GetUserSession().getCenterSettings().ReviewDisplayFeedback) {
				findViewById(R.id.feedback_and_agreed_action_holder)
						.setVisibility(View.GONE);
			} else {
				if (userManager.GetUserSession().getCenterSettings().ReviewDisplayAgreedAction) {
					setUpAgreedActionFeedBackField();
					setUpAgreedActionButton();
				} else {
					findViewById(R.id.agreedActionLayout).setVisibility(
							View.GONE);
				}
				if (userManager.GetUserSession().getCenterSettings().ReviewDisplayFeedback) {
					setUpAssessorFeedbackField();
					setUpFeedbackToAssessor();
					setUpAssessorFeedbackButton();
					setUpLearnerFeedbackButton();
				} else {
					findViewById(R.id.feedbackLayout)
							.setVisibility(View.GONE);
				}
			}
		} else {

			findViewById(R.id.agreedActionLayout).setVisibility(View.GONE);
			findViewById(R.id.feedbackLayout).setVisibility(View.GONE);
			findViewById(R.id.feedback_and_agreed_action_holder).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Opens the notes dialog in agreed-action mode; the text returns through
	 * saveFeedbackOrReviewInfo.
	 */
	private void setUpAgreedActionButton() {
		findViewById(R.id.agreedActionLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AddFeedback(NomadConstants.ADD_AGREED_ACTION);
					}
				});

	}

	private void setUpAssessorFeedbackButton() {
		findViewById(R.id.assessor_feedback_holder).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AddFeedback(NomadConstants.ASSESSOR_FEEDBACK);

					}
				});
	}

	private void setUpLearnerFeedbackButton() {
		findViewById(R.id.learner_feedback_holder).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AddFeedback(NomadConstants.LEARNER_FEEDBACK);
					}
				});

	}

	private void setUpReviewForAllUnitsButton() {
		findViewById(R.id.review_for_all_units_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AddFeedback(NomadConstants.ADD_REVIEW);

					}
				});
	}

	private void setUpAttachments() {

		// When attachments are enabled, shows the count of evidence attached to the review, kept
		// current later by onEvidenceUpdated.
		if (userManager.GetUserSession().getCenterSettings().ReviewDisplayAttachments) {
			evidence_attached = (TextView) findViewById(R.id.evidence_attached_total);
			evidence_attached.setText("" + review.getNumberOfEvidenceAttachments());
		} else {
			findViewById(R.id.attachments_holder).setVisibility(View.GONE);
		}
	}

	/**
	 * The employer row appears only when centre settings enable employer signing and employer
	 * groups and the learner has an employer.
	 */
	private void setUpEmployerReview() {
		if (userManager.GetUserSession().getCenterSettings().EmployerSignsReviews
				&& userManager.GetUserSession().getCenterSettings().EnableEmpoyerGroup
				&& userManager.GetLearnerSession().hasEmployer()) {

			// A review with no employer takes the learner's current employer ID. From then on
			// employerID > 0, which changes the lock and status rules throughout this class.
			if (review.employerID == 0 && userManager.GetLearnerSession().hasEmployer()) {
				review.employerID = userManager.GetLearnerSession().getEmployer().employerID;
			}

			setUpEmployerSignature();
			checkForExistingEmployerSignature();

			// Employer feedback follows the same centre feedback switch as the other feedback
			// fields.
			if (userManager.GetUserSession().getCenterSettings().ReviewDisplayFeedback) {
				setUpEmployerFeedback();
				setUpEmployerFeedbackButton();
			}
		}
	}

	private void setUpEmployerSignature() {
		employerSignataureHolder = (LinearLayout) findViewById(R.id.employer_signature_holder);
		employerSignataureHolder.setVisibility(View.VISIBLE);
		TextView employerNameTextView = (TextView) findViewById(R.id.sign_as_employer_text);
		employerNameTextView.setText(review.employerName);
		findViewById(R.id.sign_as_employer).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves and validates the employer-published forms, then requires both the
					// assessor and learner signed dates before opening the pad.
					saveData();
					String validationMessage = Validate(NomadConstants.EMPLOYER_FORM_ID);
					if(validationMessage == null){
						if((review.getAssessorSignedDate() != null) && (review.getLearnerSignedDate() != null)){
							// Both flags are set so that the status ladder in
							// postSignatureForAssessor can reach SIGNED_ALE once the employer
							// signs.
							assessorHasSigned = true;
							learnerHasSigned = true;
							openSignatureFragment(NomadConstants.SIGN_AS_EMPLOYER);
						}else {
							displayAlertBox("The learner has to sign first before the employer is permitted to sign.",null, null,"OK", true,-1);
						}
					}else{
						displayAlertBox(validationMessage,null, null,"OK", false,-1);
					}
				} 
			});
		employerSignature = (ImageView) findViewById(R.id.employer_signature);
	}

	private void checkForExistingEmployerSignature() {
		// Only an image is checked here; a signed date without an image shows nothing extra for
		// the employer.
		if (review.getEmployerSigImg() != null) {
			employerSignature.setImageBitmap(Bitmap.createScaledBitmap(review.getEmployerSigImg(),800, 300, true));
			employerSignature.setVisibility(View.VISIBLE);
		}
	}

	private void setUpEmployerFeedback() {
		findViewById(R.id.employer_feedback_holder).setVisibility(
				View.VISIBLE);
		employerFeedback = (TextView) findViewById(R.id.feedback_from_employer);
		employerFeedbackSet();
	}

	private void setUpEmployerFeedbackButton() {
		findViewById(R.id.employer_feedback_holder).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AddFeedback(NomadConstants.EMPLOYER_FEEDBACK);
					}
				});

	}

	private void setUpCustomTerminology() {
		TextView assessmentsCompletedTitle = (TextView) findViewById(R.id.assessmens_complete_text_title);
		// Uses the centre's custom plural term for assessments, followed by " completed".
		assessmentsCompletedTitle.setText(terminology.getAssessmentsPlural()
				+ " completed");
		
	}

	/**
	 * In lock mode the assessor row is always disabled and the learner row only once the learner
	 * has signed. lockSignatureLayout later refines the enabled state from the signed dates.
	 */
	private void setLocking() {
		if (lockMode) {

			assessorSign.setEnabled(false);

			if ((review.getLearnerSignedDate() != null)
					&& (!review.getLearnerSignedDate().equals(""))) {
				learnerSign.setEnabled(false);

			}

		} else {
			assessorSign.setEnabled(true);
			learnerSign.setEnabled(true);
		}

	}

	/**
	 * Stores 1 or 0 as the sync flag and refreshes the title. The database row is only updated
	 * when the review already has a local ID, so an unsaved review keeps the flag in memory until
	 * saved.
	 */
	private void setUploadReady(Boolean isChecked) {

		if (isChecked) {
			review.setSync(1);
			setMenuText(menuText);
		} else {
			review.setSync(0);
			setMenuText(menuText);
		}

		if (review.getLocalID() != null) {
			assessmentDAO.setReviewAsReadyToSync(review, isChecked);
		}

	}

	/**
	 * On normal-size (phone) screens, landscape is forced and the phone pad layout is used;
	 * OnSigCompleted sets the orientation back to sensor.
	 */
	private void openSignatureFragment(Integer signatureType) {
		boolean isPhone = false;
		// On a normal-size (phone) screen, force landscape and use the
		// phone layout for the signature pad.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			isPhone = true;
		}

		FragmentManager fm = getSupportFragmentManager();
		sigFragment = new NewSignatureFragment();
		
		// The signature type comes back unchanged in OnSigCompleted, which uses it to choose whose
		// signature to store.
		sigFragment.setSignatureType(signatureType);
		
		//Set callback interface
		sigFragment.setCallback(this);
		sigFragment.setIsPhoneLayout(isPhone);
		sigFragment.show(fm, "SignatureFragment");
		
	}
	
	// After the signature has been completed
	@Override
	public void OnSigCompleted(byte[] siganture, Integer signatureType) {

		// Undoes the landscape lock applied by openSignatureFragment.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// The signed timestamp uses "yyyy-MM-dd HH:mm:ss", unlike the dd/MM/yyyy review dates; any
		// non-null signed date counts as signed elsewhere.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				java.util.Locale.ENGLISH);
		Date today = Calendar.getInstance().getTime();
		String reportDate = df.format(today);
		Bitmap signatureBitmap = null;
		
		// The pad's bytes are decoded and scaled to 800x300 for display. The raw bytes are stored
		// too, so both forms are available to the DAO.
		signatureBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeByteArray(siganture, 0,
						siganture.length), 800, 300, true);
		if (signatureType.equals(NomadConstants.SIGN_AS_ASSESSOR)) {
			review.setAssessorSigImg(signatureBitmap);
			review.setAssessorSig(siganture);
			review.setAssessorSignedDate(reportDate);
			aSignature.setImageBitmap(signatureBitmap);
			aSignature.setVisibility(View.VISIBLE);

		} else if (signatureType.equals(NomadConstants.SIGN_AS_LEARNER)) {
			review.setLearnerSigImg(signatureBitmap);
			review.setLearnerSig(siganture);
			review.setLearnerSignedDate(reportDate);
			lSignature.setImageBitmap(signatureBitmap);
			lSignature.setVisibility(View.VISIBLE);
		} else if (signatureType.equals(NomadConstants.SIGN_AS_EMPLOYER)) {
			review.setEmployerSigImg(signatureBitmap);
			review.setEmployerSig(siganture);
			review.setEmployerSignedDate(reportDate);

			employerSignature.setImageBitmap(signatureBitmap);
			employerSignature.setVisibility(View.VISIBLE);
		}

		// The signed flags are recomputed from the new dates before the status ladder reads them.
		setUpWhoHasSignedReview();

		// Order: status and lock first, then the save, so the stored row carries the new status;
		// UI locking comes last.
		postSignatureSetUp();

		saveAfterSigning();

		setUpUIAfterSigning();
		
		onPrepareOptionsMenu(optionsMenu);
	}

	/**
	 * The status ladder depends on who is logged in; user types other than assessor and learner
	 * leave the status unchanged.
	 */
	private void postSignatureSetUp() {
		if (userManager.GetUserSession().userType.equals(User.ASSESSOR)) {
			postSignatureForAssessor();
		} else if (userManager.GetUserSession().userType
				.equals(User.LEARNER)) {
			postSignatureForLearner();
		}

	}

	/**
	 * With an employer: all three signatures give SIGNED_ALE and lock; assessor plus learner gives
	 * SIGNED_AL; assessor only gives SIGNED_A. Without an employer, the learner rules apply.
	 */
	private void postSignatureForAssessor() {
		if (review.employerID > 0) {
			if (employerHasSigned && learnerHasSigned && assessorHasSigned) {
				review.setStatus(NomadConstants.REVIEW_STATUS_ID_SIGNED_ALE);
				lockMode = true;
			} else if (learnerHasSigned && assessorHasSigned) {
				review.setStatus(NomadConstants.REVIEW_STATUS_ID_SIGNED_AL);

			} else if (assessorHasSigned) {
				review.setStatus(NomadConstants.REVIEW_STATUS_ID_SIGNED_A);
			}

		} else {
			postSignatureForLearner();
		}
	}

	/**
	 * Assessor plus learner locks the review as SIGNED_AL; assessor alone gives SIGNED_A.
	 */
	private void postSignatureForLearner() {
		if (learnerHasSigned && assessorHasSigned) {
			lockMode = true;
			review.setStatus(NomadConstants.REVIEW_STATUS_ID_SIGNED_AL);

		} else if (assessorHasSigned) {
			review.setStatus(NomadConstants.REVIEW_STATUS_ID_SIGNED_A);
		}

	}

	private void saveAfterSigning() {
		// The review row is written before the form logs; setUpSavingLogData then writes each
		// form's XML log.
		assessmentDAO.saveReview(getApplicationContext(), review,
				userManager.GetUserSession(), userManager
						.GetLearnerSession(),false);
		saveData();
		setUpSavingLogData();
		// localID then follows the review's local ID, which later form-log saves and the
		// achievements dialog read.
		localID = review.getLocalID();
		reviewCopy = new Review(review);

	}

	private void setUpUIAfterSigning() {
		setTitle();
		// A signature marks the review ready to sync; checking the toggle afterwards fires its
		// listener only if the toggle's state actually changes.
		setUploadReady(true);
		lockUnlockFormTypes();
		syncReady.setChecked(true);
		reviewCopy = new Review(review);
		lockSignatureLayout();
		setReviewLockStatus();
	}

	/**
	 * Enables each signature row from the stored dates; the employer row is only considered when
	 * the review has an employer.
	 */
	private void lockSignatureLayout() {

		setUpAssessorSignatureEnabled();
		setUpLearnerSigantureEnabled();

		if (review.employerID > 0) {
			setUpEmployerSignatureEnabled();
		}

	}

	private void setUpEmployerSignatureEnabled() {
		// The employer row is enabled only for an assessor session, after both assessor and
		// learner have non-empty signed dates and while the employer has not signed.
		if ((review.getAssessorSignedDate() != null)
				&& (!review.getAssessorSignedDate().equals(""))
				&& (review.getLearnerSignedDate() != null)
				&& (!review.getLearnerSignedDate().equals(""))
				&& userManager.GetUserSession().userType.equals(User.ASSESSOR)) {

			if ((review.getEmployerSignedDate() != null)
					&& (!review.getEmployerSignedDate().equals(""))) {
				findViewById(R.id.sign_as_employer).setEnabled(false);
				findViewById(R.id.employer_signature_arrow).setVisibility(
						View.GONE);
			} else {
				findViewById(R.id.sign_as_employer).setEnabled(true);
				findViewById(R.id.employer_signature_arrow).setVisibility(
						View.VISIBLE);
			}
		} else {

			findViewById(R.id.sign_as_employer).setEnabled(false);
			findViewById(R.id.employer_signature_arrow).setVisibility(
					View.GONE);
		}
	}

	private void setUpLearnerSigantureEnabled() {
		// The learner row opens only after the assessor has signed and closes again once the
		// learner has signed; its arrow shows exactly when it is enabled.
		if ((review.getAssessorSignedDate() != null)
				&& (!review.getAssessorSignedDate().equals(""))) {
			if ((review.getLearnerSignedDate() != null)
					&& (!review.getLearnerSignedDate().equals(""))) {
				learnerSign.setEnabled(false);

				findViewById(R.id.learner_signature_arrow).setVisibility(
						View.GONE);
			} else {
				learnerSign.setEnabled(true);

				findViewById(R.id.learner_signature_arrow).setVisibility(
						View.VISIBLE);
			}
		} else {
			learnerSign.setEnabled(false);

			findViewById(R.id.learner_signature_arrow).setVisibility(
					View.GONE);
		}
	}

	private void setUpAssessorSignatureEnabled() {
		// The assessor row stays enabled, with its arrow, until a non-empty assessor signed date
		// exists.
		if ((review.getAssessorSignedDate() != null)
				&& (!review.getAssessorSignedDate().equals(""))) {
			assessorSign.setEnabled(false);
			findViewById(R.id.assessor_signature_arrow).setVisibility(
					View.GONE);
		} else {
			assessorSign.setEnabled(true);

			findViewById(R.id.assessor_signature_arrow).setVisibility(
					View.VISIBLE);
		}

	}

	/**
	 * Stage rules for custom form items: locked disables all; learner signed enables only employer
	 * forms; assessor signed enables only learner forms; unsigned enables only assessor forms.
	 */
	private void lockUnlockFormTypes() {

		if (lockMode) {

			for (Map.Entry<Integer, NomadFormItem> entry : itemList
					.entrySet()) {

				NomadFormItem nFI = entry.getValue();
				nFI.enableDisableView(false);

			}
		} else if ((review.getLearnerSignedDate() != null)) {

			for (Map.Entry<Integer, NomadFormItem> entry : itemList
					.entrySet()) {

				NomadFormItem nFI = entry.getValue();

				if (nFI.getPublishOptionID() == NomadConstants.EMPLOYER_FORM_ID) {

					nFI.enableDisableView(true);
				} else {
					nFI.enableDisableView(false);
				}
			}
		} else if ((review.getAssessorSignedDate() != null)) {

			for (Map.Entry<Integer, NomadFormItem> entry : itemList
					.entrySet()) {

				NomadFormItem nFI = entry.getValue();

				if (nFI.getPublishOptionID() == NomadConstants.LEARNER_FORM_ID) {

					nFI.enableDisableView(true);
				} else {
					nFI.enableDisableView(false);
				}
			}
		} else {

			for (Map.Entry<Integer, NomadFormItem> entry : itemList
					.entrySet()) {

				NomadFormItem nFI = entry.getValue();

				if (nFI.getPublishOptionID() == NomadConstants.ASSESSOR_FORM_ID) {

					nFI.enableDisableView(true);
				} else {
					nFI.enableDisableView(false);
				}
			}
		}
	}

	/**
	 * Refreshes the attachment count; setUpAttachments must have run with attachments enabled,
	 * since evidence_attached is only assigned there.
	 */
	public void onEvidenceUpdated() {
		evidence_attached.setText("" + review.getNumberOfEvidenceAttachments());
	}

	/**
	 * Shows "Completed" or "None" depending on whether the all-units review is done.
	 */
	public void onReviewForAllUnitsUpdated() {
		String unitsReview = "None";

		if (review.allReviewsFeedbackCompleted()) {

			unitsReview = "Completed";
		}
		review_info.setText(unitsReview);
	}

	public void onLearnerFeedbackUpdated() {
		String feedbackInfo = "None";

		if (review.learnerFeedbackCompleted()) {

			feedbackInfo = "Completed";
		}
		feedback_info.setText(feedbackInfo);
	}

	public void onFeedbackToAssessor() {
		String feedbackInfo = "None";

		if (review.feedbackToAssessorCompleted()) {

			feedbackInfo = "Completed";
		}

		feedback_to_assessor.setText(feedbackInfo);
	}

	public void onAgreedActionFeedbackUpdated() {
		String feedbackInfo = "None";

		if (review.agreedActionFeedbackCompleted()) {

			feedbackInfo = "Completed";
		}

		agreed_action_info.setText(feedbackInfo);
	}

	public void employerFeedbackSet() {
		String feedbackInfo = "None";

		if (review.getEmployerFeedback() != null
				&& !review.getEmployerFeedback().equals("")) {

			feedbackInfo = "Completed";
		}

		employerFeedback.setText(feedbackInfo);
	}

	private void setUpAssessorFeedbackField() {
		feedback_info = (TextView) findViewById(R.id.feedback_info);
		String feedbackInfo = "None";

		if (review.learnerFeedbackCompleted()) {

			feedbackInfo = "Completed";
		}

		feedback_info.setText(feedbackInfo);
	}

	private void setUpFeedbackToAssessor() {
		feedback_to_assessor = (TextView) findViewById(R.id.feedback_from_learner);
		String feedbackInfo = "None";

		if (review.FeedbackToAssessorCompleted()) {

			feedbackInfo = "Completed";
		}

		feedback_to_assessor.setText(feedbackInfo);
	}

	private void setUpAgreedActionFeedBackField() {
		agreed_action_info = (TextView) findViewById(R.id.agreed_action_info);
		String agreedAction = "None";

		if (review.agreedActionFeedbackCompleted()) {

			agreedAction = "Completed";
		}

		agreed_action_info.setText(agreedAction);
	}

	/**
	 * Always 0 for this screen.
	 */
	public int getSelectionType() {
		return 0;
	}

	/**
	 * Wires the three date rows, shows dates (today's for a scheduled review), and moves a
	 * scheduled review to STARTED with units set up. It then resets day, month and year to today
	 * in 0-based form for the pickers.
	 */
	private void setUpReviewDatePickers() {

		actualReviewLayout = (RelativeLayout) findViewById(R.id.actual_review_date_layout);
		scheduledReviewDateLayout = (RelativeLayout) findViewById(R.id.scheduled_reivew_date_layout);
		lastReviewDateLayout = (RelativeLayout) findViewById(R.id.last_review_date_layout);

		actualReviewDateText = (TextView) findViewById(R.id.actual_review_date_text);
		scheduledReviewDateText = (TextView) findViewById(R.id.scheduled_reivew_date_text);

		lastReviewDateText = (TextView) findViewById(R.id.last_review_date_text);
		
		final LinearLayout addSecondaryMethodHolder = (LinearLayout) findViewById(R.id.add_secondary_method_holder);
		addSecondaryMethodHolder.setVisibility(View.GONE);

		if (review.getStatus() == NomadConstants.REVIEW_STATUS_ID_SCHEDULED) {

			actualReviewDateText.setText(todaysDate);
		} else {
			actualReviewDateText.setText(review.getActualReview());
		}

		scheduledReviewDateText.setText(review.getScheduledReview());
		lastReviewDateText.setText(review.getLastReview());

		actualReviewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setReviewDate();
			}
		});
		scheduledReviewDateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setScheduledReviewDate();
			}
		});
		lastReviewDateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLastReviewDate();
			}
		});

		// This status change happens after the title and dates are shown, so the first title may
		// still read "Scheduled Review" until setTitle runs again.
		if (review.getStatus() == NomadConstants.REVIEW_STATUS_ID_SCHEDULED) {
			review.setStatus(NomadConstants.REVIEW_STATUS_ID_STARTED);
			review.setUpUnitsForNewReview(getApplicationContext(),
					review.getLocalID());
		}

		// The month stays 0-based here, as DatePickerFragment and onDateSet expect.
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

	}

	private void setReviewDate() {
		// All three pickers share task ID 1, so this string is how onDateSet knows which field the
		// chosen date belongs to.
		dateSelected = "setReviewDate";

		DateSetListener myListener = new DateSetListener(Integer.valueOf(1));
		myListener.setCallback(this);
		DialogFragment newFragment = new DatePickerFragment(myListener, year,
				month, day);
		newFragment.show(getSupportFragmentManager(), "datePicker");

	}

	private void setScheduledReviewDate() {
		dateSelected = "setScheduledReviewDate";

		DateSetListener myListener = new DateSetListener(Integer.valueOf(1));
		myListener.setCallback(this);

		DialogFragment newFragment = new DatePickerFragment(myListener, year,
				month, day);
		newFragment.show(getSupportFragmentManager(), "datePicker");

	}

	private void setLastReviewDate() {
		dateSelected = "setLastReviewDate";

		DateSetListener myListener = new DateSetListener(Integer.valueOf(1));
		myListener.setCallback(this);
		DialogFragment newFragment = new DatePickerFragment(myListener, year,
				month, day);

		newFragment.show(getSupportFragmentManager(), "datePicker");

	}

	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth,
			int taskID) {
		// The picker month is 0-based; padding follows the onCreate rule. For example, day 3 with
		// monthOfYear 0 gives "03/01/" followed by the year.
		int i = monthOfYear + 1;
		Date = dayOfMonth + "/" + i + "/" + year;

		if (String.valueOf(dayOfMonth).length() == 1) {
			Date = "0" + dayOfMonth + "/" + i + "/" + year;
		}
		if (String.valueOf(i).length() == 1) {
			Date = dayOfMonth + "/0" + i + "/" + year;
		}
		if (String.valueOf(dayOfMonth).length() == 1
				&& String.valueOf(i).length() == 1) {
			Date = "0" + dayOfMonth + "/0" + i + "/" + year;
		}

		// Exactly one branch matches the last picker opened; the date updates both the visible
		// text and the review.
		if (dateSelected.equals("setReviewDate")) {
			actualReviewDateText.setText(Date);
			review.setActualReview(Date);
		}

		if (dateSelected.equals("setScheduledReviewDate")) {
			scheduledReviewDateText.setText(Date);
			review.setScheduledReview(Date);
		}

		if (dateSelected.equals("setLastReviewDate")) {
			lastReviewDateText.setText(Date);
			review.setLastReview(Date);
		}
	}

	public Review getCurrentReview() {

		// Returns the live review object itself, so changes made by a caller show up here.
		return review;
	}

	public void AttachEvidence(View v) {

		
		System.out.println("opening");
		FragmentManager fm = getSupportFragmentManager();
		attachEvidenceFragment = new AttachEvidenceReviewFragment();
		// The attach dialog gets the current lock state, so it matches whether the review can be
		// edited.
		attachEvidenceFragment.setLockMode(lockMode);
		attachEvidenceFragment.show(fm, "AttachEvidenceFragment");
	}
	
	public void launchAddNewEvidenceFragment() {
		// Records whether the new evidence is for the whole review or per criterion before the
		// creation dialog opens.
		attachEvidenceToPCEvidence = false;
		FragmentManager fm = getSupportFragmentManager();
		NewEvidenceFragment newEvidenceFragment = new NewEvidenceFragment();
		newEvidenceFragment.show(fm, "NewEvidenceFragment");
	}

	public void launchAddNewEvidenceFragmentForPerCriteria() {
		attachEvidenceToPCEvidence = true;
		FragmentManager fm = getSupportFragmentManager();
		NewEvidenceFragment newEvidenceFragment = new NewEvidenceFragment();
		newEvidenceFragment.show(fm, "NewEvidenceFragment");
	}

	
	

	@Override
	public void onDialogCancelled() {
		// Cancelling a child dialog reopens the attach evidence list.
		AttachEvidence(null);

	}

	private void unlock() {
		// The answer returns through onPositiveSelection or onNegativeSelection with task
		// UNLOCK_REVIEW.
		displayAlertBox(
				"Are you sure you want to unlock this review for editing? Unlocking this review will remove your signature.",
				"Yes", "No", null, false, NomadConstants.UNLOCK_REVIEW);
	}
	
	boolean attachEvidenceToPCEvidence = false;

	@Override
	public void onEvidenceCreated() {

		// Takes the first row of the learner's evidence list, reading ID from column 0, title from
		// column 1 and type from column 2, as the evidence just created.
		EvidenceDAO evidenceDAO = new EvidenceDAO(getApplicationContext());

		Cursor cursor = evidenceDAO.fetchLearnerEvidence(0,
				userManager.GetLearnerSession().oneFileID,
				userManager.GetUserSession().serverID,
				userManager.GetUserSession().oneFileID);

		EvidenceRecord er = null;

		if (cursor.getCount() > 0) {

			cursor.moveToFirst();

			er = new EvidenceRecord();

			er.EvidenceTitle = cursor.getString(1);
			er.EvidenceID = cursor.getInt(0);
			er.Type = cursor.getString(2);

		}

			// The AttachEvidenceFragment will have not been created if the
			// action took place withing a formlist
			FragmentManager fm = getSupportFragmentManager();

			// From a form list there is no attach dialog to refresh, so one is opened only for
			// review-level attachments.
			if (!getFormListAttachment()) {
				System.out.println("opening 2");
				attachEvidenceFragment = new AttachEvidenceReviewFragment();
				attachEvidenceFragment.setLockMode(lockMode);
				attachEvidenceFragment.show(fm, "AttachEvidenceFragment");
			}

			// The new evidence is passed to the attach dialog only if it is visible and a row was
			// found.
			if ((attachEvidenceFragment != null)
					&& (attachEvidenceFragment.isVisible())) {

				if (er != null) {
					attachEvidenceFragment.OnNewEvidenceAdded(er.EvidenceID);
				}
			}
		}

	/**
	 * Returns the lower-cased text after the last dot, or null when there is no dot, the dot is
	 * first, or it is last. For example, "photo.JPG" gives "jpg", while ".hidden" and "name." give
	 * null.
	 */
	public static String getExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase(Locale.US);
		}
		return ext;
	}

	private boolean checkFileTypeIsSupported(File requestedFile) {

		// Asks the database whether this extension is accepted for the user's server; a null
		// extension is passed through as is.
		return dbHelper.checkExtensionIsValid(getExtension(requestedFile),
				userManager.GetUserSession().serverID);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Start of code to store multimedia files within OneFile
		if (resultCode == Activity.RESULT_OK) {

			// Files picked from the gallery
			if (((requestCode == 3691) || (requestCode == 3694) || (requestCode == 3697))
					&& (data.getDataString() != null)) {

				if (requestCode == 3691) {

					// Start code that saves evidence to the phone
					Intent saveEvidence = new Intent(this,
							SaveEvidenceActivity.class);
					saveEvidence.putExtra("filePath", data.getDataString()
							.toString());
					saveEvidence.putExtra("requestType",
							NomadConstants.SAVEPHOTOFROMGALLERY);
					saveEvidence.putExtra("formListAttachment",
							formListAttachment);

					startActivityForResult(saveEvidence,
							3689);

				} else if (requestCode == 3694) {

					// Start code that saves evidence to the phone
					Intent saveEvidence = new Intent(this,
							SaveEvidenceActivity.class);
					saveEvidence.putExtra("filePath", data.getDataString()
							.toString());
					saveEvidence.putExtra("requestType",
							NomadConstants.SAVEAUDIOFROMGALLERY);
					saveEvidence.putExtra("formListAttachment",
							formListAttachment);
					startActivityForResult(saveEvidence,
							3689);

				} else if (requestCode == 3697) {

					// Start code that saves evidence to the phone
					Intent saveEvidence = new Intent(this,
							SaveEvidenceActivity.class);
					saveEvidence.putExtra("filePath", data.getDataString()
							.toString());
					saveEvidence.putExtra("requestType",
							NomadConstants.SAVEVIDEOFROMGALLERY);
					saveEvidence.putExtra("formListAttachment",
							formListAttachment);

					startActivityForResult(saveEvidence,
							3689);

				}

			}

			// Camera and recorder results are read from fixed file names in the app's storage
			// directory, not from the returned intent.
			if (requestCode == 3690) {

				File file = new File(localStorage.storageDirectory
						+ "OneFile_Photo.png");

				// Start code that saves evidence to the phone
				Intent saveEvidence = new Intent(this,
						SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", file.getAbsolutePath());
				saveEvidence.putExtra("requestType",NomadConstants.SAVEPHOTOFROMCAMERA);
				saveEvidence.putExtra("formListAttachment",
						formListAttachment);
				startActivityForResult(saveEvidence, 3689);

			} else if (requestCode == 3693) {

				File file = new File(localStorage.storageDirectory
						+ "OneFileAudio.wav");

				// Start code that saves evidence to the phone
				Intent saveEvidence = new Intent(this,
						SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", file.getAbsolutePath());
				saveEvidence.putExtra("requestType",NomadConstants.SAVEAUDIOFROMRECORDING);
				saveEvidence.putExtra("formListAttachment",
						formListAttachment);

				startActivityForResult(saveEvidence,
						3689);
			} else if (requestCode == 3696) {

				File file = new File(localStorage.storageDirectory
						+ "OneFile_Video.mp4");

				// Start code that saves evidence to the phone
				Intent saveEvidence = new Intent(this,
						SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", file.getAbsolutePath());
				saveEvidence.putExtra("requestType",
						NomadConstants.SAVEVIDEOFROMCAMERA);
				saveEvidence.putExtra("formListAttachment",
						formListAttachment);
				startActivityForResult(saveEvidence,
						3689);

			} else if (requestCode == 0) {

				// Request code 0 carries a picked file; its extension is checked before saving,
				// otherwise an unsupported-type alert is shown.
				if (checkFileTypeIsSupported(new File(data.getData().getPath()))) {
					// Start code that saves evidence to the phone
					Intent saveEvidence = new Intent(this,SaveEvidenceActivity.class);
					saveEvidence.putExtra("filePath", data.getData().getPath());
					saveEvidence.putExtra("requestType", NomadConstants.SAVE_OTHER_FILETYPE);
					saveEvidence.putExtra("formListAttachment",
							formListAttachment);

					startActivityForResult(saveEvidence, 3689);
				} else {

					displayAlertBox(
							"This type of file is not currently supported by OneFile.",
							null, null, "OK", true, -1);
				}

			}

		}
	}

	public void AttachEvidenceNotes(View v) {

		// The notes dialog opens only while the activity is between onResume and onPause.
		if (isVisible) {
			FragmentManager fm = getSupportFragmentManager();
			EvidenceNotesFragment newEvidenceNotesFragment = new EvidenceNotesFragment();
			newEvidenceNotesFragment.show(fm, "EvidenceNotesFragment");
		}
	}

	/**
	 * Showing a dialog after state has been saved throws IllegalStateException; in that case the
	 * unit list is opened again on the next onResume.
	 */
	public void onProgressDownloaded() {
		try{
		viewUnitProgression();
		}catch(IllegalStateException e){
			Log.e(TAG, "Error");
			refreshCriteriaOnResume = true;
		}
	}

	public void viewAchievements(View v) {

		FragmentManager fm = getSupportFragmentManager();
		ReviewAchievementsFragment reviewAchievementsFragment = new ReviewAchievementsFragment();
		reviewAchievementsFragment.setLocalID(localID);
		
		// Shown under the "DownloadProgressFragment" tag, so onResume's dismiss step can find this
		// dialog.
		reviewAchievementsFragment.show(fm, "DownloadProgressFragment");
		
	
	}

	public void viewUnitProgression() {

		FragmentManager fm = getSupportFragmentManager();
		ReviewIndividualUnitsFragment individualUnitsReview = new ReviewIndividualUnitsFragment();
		individualUnitsReview.setUpCallback(this);
		// The dialog receives the review's own unit list, and it reports counter changes back
		// through updateDisplayCounter.
		individualUnitsReview.setUnits(review.units);
		individualUnitsReview.show(fm, "SelectCriteriaFragment");
	}

	public void AddFeedback(Integer feedbackType) {

		FragmentManager fm = getSupportFragmentManager();
		ReviewNotesFragment reviewNotesFragment = new ReviewNotesFragment();
		reviewNotesFragment.setCallback(this);
		// The feedback type decides which review field saveFeedbackOrReviewInfo writes when the
		// dialog returns.
		reviewNotesFragment.setFeedbackType(feedbackType);
		reviewNotesFragment.show(fm, "AddFeedbackFragment");
	}

	@Override
	public void onBackPressed() {

		dbHelper.logDebug(
				userManager.GetUserSession().oneFileID,
				userManager.GetUserSession().serverID,
				"review editor - user pressed h/w back button",
				NomadConstants.LOGGING_DEBUG_LEVEL_8);

		// Normally asks to save when something changed and otherwise finishes; with a sub-view
		// flag set it only rebuilds the screen.
		if ((!viewingWrittenQuestions) && (!viewingFinishOnlineMenu)) {

			if (detectChangesToReview()) {
				dbHelper.logDebug(
						userManager.GetUserSession().oneFileID,
						userManager.GetUserSession().serverID,
						"review editor - review changed - user pressed h/w back button",
						NomadConstants.LOGGING_DEBUG_LEVEL_8);
				cancel();
			} else {
				finish();
				dbHelper.logDebug(
						userManager.GetUserSession().oneFileID,
						userManager.GetUserSession().serverID,
						"review editor - review not changed - user pressed h/w back button",
						NomadConstants.LOGGING_DEBUG_LEVEL_8);
			}

		} else {

			setupUI();
			viewingWrittenQuestions = false;
			viewingFinishOnlineMenu = false;

		}
	}

	/**
	 * saveData runs before the form comparison so the items hold on-screen values. Items are
	 * compared with the snapshot map via equals, and the result stays true once set.
	 */
	public Boolean detectChangesToReview() {

		if (!review.equals(reviewCopy)) {

			changesToReview = true;
		}
		saveData();
		if (!itemList.equals(itemListCopy)) {

			changesToReview = true;
		}

		return changesToReview;
	}

	private void cancel() {
		// Task ID 1 makes onPositiveSelection save and then finish.
		displayAlertBox("Do you want to save this Review?", "Yes", "No", null,
				false, 1);
	}

	@Override
	public void onPositiveSelection(Integer taskID) {
		// Task IDs 1 and 2 mean save; only the unlock task is handled among the others. Unlock
		// clears signatures, marks the review not ready to sync, saves, rebuilds the UI and takes
		// a new snapshot.
		if ((taskID != 2) && (taskID != 1)) {

			if (taskID == NomadConstants.UNLOCK_REVIEW) {

				unlockReview();
				// Unchecking the toggle fires its listener, which already calls
				// setUploadReady(false); the next line repeats it directly.
				syncReady.setChecked(false);
				setUploadReady(false);
				assessmentDAO.saveReview(getApplicationContext(),review, userManager.GetUserSession(),
		             userManager.GetLearnerSession(),false);
		            	setUpSavingLogData();
				setupUI();
				reviewCopy = new Review(review);
				Toast.makeText(this,
						"Review unlocked and ready for edit.",
						Toast.LENGTH_SHORT).show();
				dbHelper.logDebug(
						userManager.GetUserSession().oneFileID,
						userManager.GetUserSession().serverID,
						"review editor - review unlocked",
						NomadConstants.LOGGING_DEBUG_LEVEL_8);
			}
		} else {
			assessmentDAO.saveReview(getApplicationContext(),review, userManager.GetUserSession(),
	             userManager.GetLearnerSession(),false);
			setUpSavingLogData();
			setupUI();
			Toast.makeText(this, "Review saved successfully.",
					Toast.LENGTH_SHORT).show();
			// After saving, only task 1, the back-press prompt, also closes the editor.
			if (taskID == 1) {
				finish();
			}
			dbHelper.logDebug(
					userManager.GetUserSession().oneFileID,
					userManager.GetUserSession().serverID,
					"review editor - review saved",
					NomadConstants.LOGGING_DEBUG_LEVEL_8);
		}
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		// Declining a save opens the reviews list without finishing this activity; declining an
		// unlock only logs.
		if (taskID != NomadConstants.UNLOCK_REVIEW) {

			Intent intent = new Intent(this, ReviewsActivity.class);
			startActivity(intent);
		}

		dbHelper.logDebug(
				userManager.GetUserSession().oneFileID,
				userManager.GetUserSession().serverID,
				"review editor - review save/unlock cancelled",
				NomadConstants.LOGGING_DEBUG_LEVEL_8);
	}

	@Override
	public void onCancelSelection(Integer taskID) {
	}

	@Override
	public void onWrittenFeedbackUpdated(String feedback) {
		// Writes the same field as ASSESSOR_FEEDBACK in saveFeedbackOrReviewInfo.
		review.setFeedbackToLearner(feedback);
	}

	@Override
	public String getWrittenFeedback() {

		return review.getFeedbackToLearner();
	}

	@Override
	public void onRecordedFeedbackCompleted(Integer feedbackID) {

	}

	@Override
	public Integer getRecordedFeedbackID() {
		// Reviews keep no recorded feedback ID here, so callers always get null.
		return null;
	}

	@Override
	public void onRecordedFeedbackDeleted() {

	}

	 

	@Override
	public void onFeedbackUpdated() {

	}

	/**
	 * Read by child dialogs, such as attach evidence, to disable editing.
	 */
	public boolean isLocked() {

		return lockMode;
	}

	private void setTitle() {
		// Maps status to a title prefix: scheduled gives "Scheduled Review:", SIGNED_AL gives
		// "Completed Review:", and every other status gives "Review:", each followed by the
		// learner's short name.
		if (review.getStatus() == NomadConstants.REVIEW_STATUS_ID_SCHEDULED) {
			menuText = "Scheduled Review: "
					+ userManager.GetLearnerSession().getShortName();

		} else if (review.getStatus() == NomadConstants.REVIEW_STATUS_ID_STARTED) {
			menuText = "Review: "
					+ userManager.GetLearnerSession().getShortName();

		} else if (review.getStatus() == NomadConstants.REVIEW_STATUS_ID_SIGNED_A) {
			menuText = "Review: "
					+ userManager.GetLearnerSession().getShortName();
		}  else if (review.getStatus() == NomadConstants.REVIEW_STATUS_ID_SIGNED_AL) {
			menuText = "Completed Review: "
					+ userManager.GetLearnerSession().getShortName();

		}  else{
			menuText = "Review: "
					+ userManager.GetLearnerSession().getShortName();
		}

		
			if (review.getSync() == 1) {
			setMenuText(menuText);

		} else {
			setMenuText(menuText);

		}

	}

	/**
	 * Rebuilds itemList and logList from the stored XML, then snapshots each item through its
	 * class's copy constructor. An item of any other class gets no entry in itemListCopy.
	 */
	private void LoadForm() {
		contents = (LinearLayout) findViewById(R.id.content);
		parser = new Parser();
		itemList = new LinkedHashMap<Integer, NomadFormItem>();
		logList = new LinkedList<NomadLog>();

		// Set up form items
		setUpForms();

		for (Map.Entry<Integer, NomadFormItem> entry : itemList.entrySet()) {
			NomadFormItem temp = entry.getValue();
			if (temp instanceof SingleLineTextField)
				itemListCopy.put(entry.getKey(), new SingleLineTextField(
						(SingleLineTextField) temp));
			if (temp instanceof NomadLabel)
				itemListCopy.put(entry.getKey(), new NomadLabel(
						(NomadLabel) temp));
			if (temp instanceof NomadCheckBox)
				itemListCopy.put(entry.getKey(), new NomadCheckBox(
						(NomadCheckBox) temp));
			if (temp instanceof MultiLineTextField)
				itemListCopy.put(entry.getKey(), new MultiLineTextField(
						(MultiLineTextField) temp));
			if (temp instanceof NomadAttachment)
				itemListCopy.put(entry.getKey(), new NomadAttachment(
						(NomadAttachment) temp));
			if (temp instanceof NomadDataTable)
				itemListCopy.put(entry.getKey(), new NomadDataTable(
						(NomadDataTable) temp));
			if (temp instanceof NomadDatePicker)
				itemListCopy.put(entry.getKey(), new NomadDatePicker(
						(NomadDatePicker) temp));
			if (temp instanceof MultiChoiceItem)
				itemListCopy.put(entry.getKey(), new MultiChoiceItem(
						(MultiChoiceItem) temp));
		}

		// The form area is shown and the stage locking applied only when at least one field was
		// created.
		if ((itemList != null) && (itemList.size() > 0)) {
			contents.setVisibility(View.VISIBLE);
			lockUnlockFormTypes();
		}
	}

	private FormAndLogDAO formDB;

	/**
	 * Learner-only mode reads learner-level forms and has no logs. Otherwise the review's forms
	 * and saved logs are read, and each form is matched to its log by form ID.
	 */
	private void setUpForms() {

		FormXMLData[] formXML = null;
		LogXMLData[] logXML = null;
		if (onlyLearnerFormsFound) {
			formXML = formDB.getLearnerFormsFromDB(
					userManager.GetLearnerSession().oneFileID,
					"tbl_review_learner_forms");
		} else {
			formXML = formDB.getFormsFromDB(review.getLocalID(),
					"tbl_review_forms", "local_review_id");
			logXML = formDB.getLogsFromDB(review.getLocalID(),
					"tbl_review_forms", "local_review_id", false);
		}
		if ((formXML != null) && (formXML.length != 0)) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			System.out.println(formXML[0].getXMLCode());
			for (int x = 0; x < formXML.length; x++) {
				Boolean found = false;
				LogXMLData log = new LogXMLData();
				if (logXML != null) {
					for (int i = 0; (i < logXML.length) && (!found); i++) {
						if (logXML[i].getFormID()
								.equals(formXML[x].getFormID())) {
							log = logXML[i];
							tempNomadLog = new NomadLog(
									log.getActionPlanID(),
									formXML[x].getFormTitle(),
									log.getFormID(),
									log.getTypeID(),
									log.getLocalID(),
									log.getServerID());
							found = true;
						}
					}
				}
				// In learner-only mode a fresh log is always used, with -1 as the plan and local
				// IDs; -1 as the local ID marks a log whose form row is not saved yet.
				if (onlyLearnerFormsFound) {
					tempNomadLog = new NomadLog(
							-1,
							formXML[x].getFormTitle(),
							formXML[x].getFormID(),
							3,
							-1,
							formXML[x].getServerID());
				} else if (!found) {
					// An unsaved review form gets a log named "<review local ID>.<form ID>"; for
					// example, review 12 and form 5 give "12.5".
					tempNomadLog = new NomadLog(
							formXML[x].getActionPlanID(),
							review.getLocalID() + "."
									+ formXML[x].getFormID(),
							formXML[x].getFormID(),
							7,
							-1,
							formXML[x].getServerID());
				}
				// tempNomadLog must already be set, since setUpSections adds this form's section
				// IDs to it; log is the matched log, or an empty one when none matched.
				setUpSections(formXML[x], inflater, item, log);
				logList.add(tempNomadLog);

			}
		}
	}

	@SuppressLint("InflateParams")
	private void setUpSections(FormXMLData formXML,
			LayoutInflater inflater, View item, LogXMLData logXML) {
		SectionXMLData[] sectionXML = parser.getSectionFromXML(formXML
				.getXMLCode());
		// The parser keeps this form's log sections, so the getSectionLogXML calls below can look
		// up saved values by section ID.
		parser.saveLogSections(logXML);
		if (sectionXML != null) {
			for (int y = 0; y < sectionXML.length; y++) {
				// The section ID list later decides which Section elements saveCustomFormLogsToDB
				// writes for this form.
				tempNomadLog.addSection(sectionXML[y].getSectionID());
				View view = inflater.inflate(R.layout.nomad_section_header,
						null);
				title = (TextView) view.findViewById(R.id.form_title);
				title.setText(sectionXML[y].getFormTitle().toUpperCase(
						Locale.ENGLISH));
				contents.addView(view);
				sectionXML[y].setLogXMLCode(parser
						.getSectionLogXML(sectionXML[y].getSectionID()));
				setUpFields(sectionXML[y], formXML.getFormID(),formXML.getPublishOptionID());
			}
		}
	}

	@SuppressLint("InflateParams")
	private void setUpFields(SectionXMLData sectionXML, Integer formID, Integer publishOptionID) {
		NodeList fieldNodeList = parser.getNodeList(
				sectionXML.getFormXMLCode(), 1);
		for (int z = 0; z < fieldNodeList.getLength(); z++) {
			// Positions start at 1; the factory gets the section's saved field values and the
			// publish option that lockUnlockFormTypes and validation filter on.
			formItem = FormControlFactory.createFormControl(this,
					(Element) fieldNodeList.item(z), (z + 1),
					sectionXML.getSectionID(), formID,
					parser.getNodeList(sectionXML.getLogXMLCode(), 2),publishOptionID);

			contents.addView(formItem.getView());

			// Keyed by field ID, so a repeated ID replaces the earlier entry in the map even
			// though both views stay on screen.
			itemList.put(formItem.getFieldID(), formItem);

		}
	}

	public void saveData()
	{
		// Each item copies its view's current value into its own data, which validation, change
		// detection and XML output then read.
		for (Map.Entry<Integer, NomadFormItem> entry : itemList.entrySet()) {
			NomadFormItem temp = entry.getValue();
			temp.saveData();
		}
	}

	/*
	 * Saves the data held by each form item and writes the form logs
	 */
	public void setUpSavingLogData() {
		// Does nothing when no form items were loaded. Learner-only forms first get rows in the
		// review forms table, linked to this review, before every log is written as XML.
		if ((itemList != null) && (itemList.size() > 0)) {

			saveData();
			if (onlyLearnerFormsFound) {
				Integer tempInt = assessmentDAO
						.getMostRecentSavedAssessmentPlanOrReviewLocalID("tbl_review");
				Iterator<NomadLog> it = logList.iterator();
				while (it.hasNext()) {
					NomadLog temp = it.next();
					// A localID of 0 means the review had no saved row when opened, so the most
					// recently saved review ID is used and the log renamed. For example, latest 42
					// and form 7 give plan 42 and name "42.7".
					if (localID.equals(0)) {
						temp.setActionPlanID(tempInt);
						temp.setName(temp.getActionPlanID() + "."
								+ temp.getFormID());
					}else{
						temp.setActionPlanID(localID);
					}
					formDB.addRowToAssessmentPlanTasksTable(temp,
							"tbl_review_forms", "local_review_id");
				}	
			}
			saveCustomFormLogsToDB();
		}
	}

	/**
	 * Builds one XML document per form log: Log with ReviewID, Name, FormID and TypeID, then
	 * Sections, Section ID, Fields, and a Field ID and DataID around each item's data. The
	 * document is then stored against the review.
	 */
	private void saveCustomFormLogsToDB() {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder;
		// Without a document builder no logs are written at all; the method returns after printing
		// the trace.
		try {
			docBuilder = docFactory.newDocumentBuilder();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}

		Iterator<NomadLog> it = logList.iterator();
		while (it.hasNext()) {
			Document doc = docBuilder.newDocument();
			NomadLog temp = it.next();

			Element FormLog = doc.createElement("Log");
			FormLog.setAttribute("ReviewID", "" + review.getReviewID());
			FormLog.setAttribute("Name", temp.getName());
			FormLog.setAttribute("FormID", temp.getFormID().toString());
			FormLog.setAttribute("TypeID", temp.getTypeID().toString());
			doc.appendChild(FormLog);
			System.out.println("ReviewID: " + review.getReviewID()
					 + " Name: " + temp.getName() + " FormID: "
					+ temp.getFormID() + " TypeID: "
					+ temp.getTypeID());

			Integer tempFormID = temp.getFormID();

			Element Sections = doc.createElement("Sections");
			FormLog.appendChild(Sections);
			Iterator<Integer> it2 = temp.getSectionList().iterator();
			while (it2.hasNext()) {
				Integer tempSectionID = it2.next();
				Element Section = doc.createElement("Section");
				Section.setAttribute("ID", tempSectionID.toString());
				System.out.println("ID: " + tempSectionID.toString());
				Sections.appendChild(Section);
				Element Fields = doc.createElement("Fields");
				Section.appendChild(Fields);
				for (Map.Entry<Integer, NomadFormItem> entry : itemList
						.entrySet()) {
					NomadFormItem tempNomadFormItem = entry.getValue();
					// A field belongs to a section when both its form and section IDs match;
					// fields with null data text are left out.
					if (tempNomadFormItem.getFormID().equals(tempFormID)
							&& tempNomadFormItem.getSectionID().equals(
									tempSectionID)
							&& tempNomadFormItem.getDataText() != null) {
						Element Field = doc.createElement("Field");
						Field.setAttribute("ID", tempNomadFormItem
								.getFieldID().toString());
						// Data tables get no DataID attribute; other fields use their DataID, or
						// "0" when it is null.
						if (!(tempNomadFormItem instanceof NomadDataTable)) {
							if (tempNomadFormItem.getDataID() != null) {
								Field.setAttribute("DataID",
										tempNomadFormItem.getDataID()
												.toString());
							} else {
								Field.setAttribute("DataID", "0");
							}
						}
						Fields.appendChild(Field);
						Field.appendChild(tempNomadFormItem.getDataAsXML(doc));

					}
				}
				NodeList tempNodeList = Section
						.getElementsByTagName("Field");
				// Sections that ended up with no fields are removed, so empty sections are not
				// stored.
				if (tempNodeList.getLength() == 0) {
					Section.getParentNode().removeChild(Section);
				}
			}
			String xml = null;
			try {
				xml = NomadUtility.docToString(doc);
			} catch (Exception e) {
				xml = null;
				e.printStackTrace();
			}

			// If converting the document to text failed, this form's log is skipped.
			if ((xml != null) && (temp != null)) {
				System.out.println(xml);
				// save XML results to DB
				formDB.saveXML(xml, temp, "tbl_review_forms",
						"local_review_id", "tbl_review", userManager.GetUserSession().oneFileID);

				// Add the form local id to the form log
				if (temp.getLocalID().intValue() == -1) {
					temp.setLocalID(AssessmentPlansDAO.id);
				}
				// Cleared after a successful save, so later loads and saves use the review's own
				// form tables.
				if (onlyLearnerFormsFound) {
					onlyLearnerFormsFound = false;
				}
			}
		}
	}

	@Override
	public FragmentManager setUpFragment() {
		return getSupportFragmentManager();
	}

	/**
	 * Any attachment started from a form field only sets the flag; the field, row and column
	 * values are not used here.
	 */
	@Override
	public void setAttachmentFormItem(Integer fieldID, Integer row,
			Integer column) {

		formListAttachment = true;
	}

	public void resetFormLstAttachment() {
		formListAttachment = false;
	}

	public Boolean getFormListAttachment() {
		return formListAttachment;
	}

	@Override
	public Integer getServerID() {
		return userManager.GetUserSession().serverID;

	}

	// Form validation for custom forms
	public String Validate(Integer userSignature){
		// Returns null when every mandatory field published for the given signer is valid,
		// otherwise one generic message.
		return runFormValidation(userSignature);
	}
	
	// validate any forms generating errors when signing the review
	private String runFormValidation(Integer formType) {
		// Only items whose publish option matches the signer and that have a validator are
		// checked; the loop stops at the first mandatory item that is invalid.
		String validationMessage = null;
		Boolean error = false;
		for (Map.Entry<Integer, NomadFormItem> entry : itemList
				.entrySet()) {

			NomadFormItem nFI = entry.getValue();

			if ((nFI.getPublishOptionID() == formType)
					&& (nFI.getNamadValidator() != null)) {

				if ((nFI.getNamadValidator().isMandatory()) && (!nFI.isValid())) {

					error = true;
					break;
				}
			}
		}

		if (error) {

			validationMessage = "Please complete all the required fields before signing.";
		}

		return validationMessage;
	}

	/**
	 * Routes text from the notes dialog to the review field for its type and refreshes that
	 * section's "Completed"/"None" label; unrecognised types are ignored.
	 */
	@Override
	public void saveFeedbackOrReviewInfo(String feedbackOrReviewText,
			Integer feedbackType) {
		
		if (feedbackType.equals(NomadConstants.ADD_REVIEW)) {
			review.setReviewForAllUnits(feedbackOrReviewText);
			onReviewForAllUnitsUpdated();
		} else if (feedbackType.equals(NomadConstants.ASSESSOR_FEEDBACK)) {
			review.setFeedbackToLearner(feedbackOrReviewText);
			onLearnerFeedbackUpdated();
		} else if (feedbackType.equals(NomadConstants.LEARNER_FEEDBACK)) {
			review.setLearnerFeedback(feedbackOrReviewText);
			onFeedbackToAssessor();
		} else if (feedbackType.equals(NomadConstants.EMPLOYER_FEEDBACK)) {
			review.setEmployerFeedback(feedbackOrReviewText);
			employerFeedbackSet();
		} else if (feedbackType.equals(NomadConstants.ADD_AGREED_ACTION)) {
			review.setAgreedAction(feedbackOrReviewText);
			onAgreedActionFeedbackUpdated();
		}
	}

	@Override
	public void updateDisplayCounter(Integer displayID) {

		// Only the individual-units counter is handled; other display IDs change nothing.
		if(displayID.equals(NomadConstants.UPDATE_INDIVIDUAL_REVIEWS_COUNTER)){
			setUpReviewUnitsTotal();
		}
		
	}
	

}
