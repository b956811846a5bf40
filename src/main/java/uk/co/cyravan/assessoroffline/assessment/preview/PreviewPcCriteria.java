/*
 * Shows the draft criteria of one assessment as a sectioned list grouped by unit title, and lets
 * the user step into a criterion's file evidence or its written evidence on later pages of a view
 * flipper. onCreate takes the assessment id from the launching intent, or rebuilds the database,
 * user and learner sessions from a saved bundle through restoreState. It then builds
 * PCRulesSectionAdapter, whose data comes from PreviewPcCriteriaData. flipplerLevel records the
 * page depth and is shared by viewEvidence, viewWrittenEvidence and onBackPressed, so the back
 * button returns to the list before it leaves the activity.
 */
package uk.co.cyravan.assessoroffline.assessment.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.AssessmentCriteriaPC;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.PCEvidenceSelectCursorAdapter;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.listview.AmazingAdapter;
import uk.co.cyravan.assessoroffline.listview.AmazingListView;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class PreviewPcCriteria extends NomadActivity {
	private ViewFlipper			flipper;
	private OneFileDbAdapter	dbHelper;

	private String TAG = "PreviewPcCriteria";

	private AmazingListView	PClsComposer;
	/**
	 * Page depth: 0 is the criteria list, 1 the file evidence list and 2 the written evidence
	 * page; onBackPressed reads it to decide how far to flip back.
	 */
	private int					flipplerLevel	= 0;
	EditText					writtenText;
	private AppStorage			localStorage;
	private UserManager			userManager;
	/**
	 * Key for every DAO query on this screen; it comes from the intent extra or the saved bundle
	 * and is written back in onSaveInstanceState.
	 */
	private String				AssessmentID	= "";
	private AssessmentDAO		assessmentDAO;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title for this page
		setTitle("View Criteria");
		setTitleColor(getResources().getColor(R.color.nomadblue));

		// restoreState must finish before the adapter below is built, because the adapter's field
		// initialisers read dbHelper, localStorage and AssessmentID.
		if (savedInstanceState != null) {
			Log.i(TAG, "savedInstanceState != null");
			Log.i(TAG, "Resetting session from saved instance");
			restoreState(savedInstanceState);
		} else {
			dbHelper = OneFileDbAdapter.getInstance(this);
			assessmentDAO = new AssessmentDAO(getApplicationContext());
			AssessmentID = getIntent().getExtras().getString("AssessmentID");
			localStorage = (AppStorage) getApplicationContext();
			userManager = localStorage.userManager;
		}

		setContentView(R.layout.preview_pc_criteria);

		PClsComposer = (AmazingListView) findViewById(R.id.PcCritListView);
		// Building the adapter runs the PreviewPcCriteriaData queries synchronously, so the
		// sessions and AssessmentID must already be set.
		PClsComposer.setAdapter(new PCRulesSectionAdapter());

		flipper = (ViewFlipper) findViewById(R.id.pc_preview_flipper);
		flipper.setInAnimation(AppStorage.inFromRightAnimation());
		flipper.setOutAnimation(AppStorage.outToLeftAnimation());
		// The net effect of showNext followed by showPrevious is that the flipper rests on its
		// first child, with the right-to-left animation pair set.
		flipper.showNext();
		flipper.showPrevious();

		Log.i(TAG, "Load assessment criteria with id: " + AssessmentID);
	}

	/**
	 * Reopens the encrypted database at filesDir/onefile.db, restores app storage from the whole
	 * bundle, then reloads the user and learner sessions by their oneFileID and serverID. The keys
	 * read here must match those written in onSaveInstanceState.
	 */
	private void restoreState(Bundle savedInstanceState) {
		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());

		try {
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = this.getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(this);
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = this.getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}
		localStorage = (AppStorage) getApplicationContext();
		userManager = localStorage.userManager;
		localStorage.setAppStorageVariables(savedInstanceState);
		assessmentDAO = new AssessmentDAO(getApplicationContext());
		AssessmentID = savedInstanceState.getString("AssessmentID");

		Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");
		Integer userType = savedInstanceState.getInt("userType");
		User returnedUser = null;

		// Restore Users
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());
		// userType selects the DAO to look the user up in, and the saved serverID, domain,
		// username and password are then copied onto the loaded user.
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

		// Restore Learner
		Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
		// The learner is looked up on the same serverID as the user session.
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID, serverID);
		userManager.SetLearnerSession(returnedLearner);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		Log.i(TAG, "onSaveInstanceState() Called");

		// restoreState reads only userType, serverID, domain, oneFileID, username, password,
		// LearnerOneFileID and AssessmentID directly; the bundle as a whole also goes to
		// localStorage.setAppStorageVariables.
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

	/**
	 * Sets the level to 0. When going back, it flips one page with left-to-right animations and
	 * then restores the right-to-left pair, so later forward flips still slide in from the right.
	 * With forward true it only resets the level.
	 */
	private void ViewPCCriteria(boolean forward) {
		flipplerLevel = 0;
		if (!forward) {
			flipper.setInAnimation(AppStorage.inFromLeftAnimation());
			flipper.setOutAnimation(AppStorage.outToRightAnimation());
			flipper.showPrevious();
			flipper.setInAnimation(AppStorage.inFromRightAnimation());
			flipper.setOutAnimation(AppStorage.outToLeftAnimation());
		}
	}

	/**
	 * Moves to page 1 and binds that rule's evidence rows to a cursor adapter that shows
	 * fileTitle. startManagingCursor ties the cursor to the activity lifecycle.
	 */
	private void viewEvidence(String RuleID) {
		Log.i(TAG, "RuleID: " + RuleID);
		flipplerLevel = 1;

		flipper.showNext();
		Cursor cursor = null;

		// An assessor sees the evidence of the learner session, and a learner sees their own.
		if (userManager.GetUserSession().userType == User.ASSESSOR) {
			cursor = assessmentDAO.fetchPCAssessmentEvidence(userManager.GetLearnerSession().oneFileID,
					userManager.GetUserSession().serverID, AssessmentID, RuleID);
		} else if (userManager.GetUserSession().userType == User.LEARNER) {
			cursor = assessmentDAO.fetchPCAssessmentEvidence(userManager.GetUserSession().oneFileID,
					userManager.GetUserSession().serverID, AssessmentID, RuleID);
		}
		startManagingCursor(cursor);
		// managed by activity
		String[] from = new String[] { "fileTitle" };
		int[] to = new int[] { R.id.evidence_room_item_row_title };
		// The path of the private "pictures" directory is handed to the row adapter.
		File directory = new ContextWrapper(getApplicationContext()).getDir("pictures", Context.MODE_PRIVATE);
		String app_dir = directory.getAbsolutePath();

		PCEvidenceSelectCursorAdapter evidence = new PCEvidenceSelectCursorAdapter(this,
				R.layout.pc_add_evidence_row, cursor, from, to, app_dir, getApplicationContext(), RuleID, null);
		final ListView EvidenceSelectList = (ListView) findViewById(R.id.new_assessment_eveidence_select_list);
		// A long press opens the evidence in an external viewer through ACTION_VIEW. The evidence
		// id and type come from the row's id and type text views. The id is parsed as an int and
		// boxed as a Float, so an id text of "42" produces the file name "OneFile_Photo_42.0.png".
		EvidenceSelectList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
				TextView TextEvidenceID = (TextView) view.findViewById(R.id.evidence_room_item_row_id);
				String idString = TextEvidenceID.getText().toString();
				Float id = (float) Integer.parseInt(idString);

				File directory = new ContextWrapper(getApplicationContext()).getDir("pictures", Context.MODE_PRIVATE);
				String app_dir = directory.getAbsolutePath();

				File file = new File(app_dir, id + ".png");
				TextView TextEvidenceType = (TextView) view.findViewById(R.id.evidence_room_item_row_type);

				String evidenceType = TextEvidenceType.getText().toString();
				Log.i(TAG, "Evidence TYpe = " + evidenceType);
				// Types other than photo, audio and video keep the pictures-directory file
				// <id>.png with type image/jpg.
				String filetype = "image/jpg";
				if (evidenceType.equalsIgnoreCase("photo")) {
					file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".png");
					filetype = "image/png";
				} else if (evidenceType.equalsIgnoreCase("audio")) {
					file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav");
					filetype = "audio/wav";
				} else if (evidenceType.equalsIgnoreCase("video")) {
					file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4");
					filetype = "video/mp4";
				}
				// Fall back to the older .3gp audio file extension
				if (evidenceType.equalsIgnoreCase("audio") && !file.exists()) {
					file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".3gp");
				}

				// Attempt to open file
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), filetype);
				startActivity(intent);

				// Returning false reports the long press as not consumed.
				return false;
			}
		});

		EvidenceSelectList.setAdapter(evidence);
	}

	/**
	 * Called from a list row, so two showNext calls move from page 0 to the third child. There it
	 * shows the rule title and the written evidence in a disabled EditText, which makes the text
	 * read-only.
	 */
	public void viewWrittenEvidence(String RuleID, String title) {
		flipplerLevel = 2;
		flipper.showNext();
		flipper.showNext();
		Log.i(TAG, "ViewWrittenEvidence() called");

		TextView current_rule_title = (TextView) findViewById(R.id.current_rule_title);
		current_rule_title.setText(title);

		writtenText = (EditText) findViewById(R.id.writtenText);
		String description = "";

		// The owner id is chosen the same way as in viewEvidence: the learner session for an
		// assessor, or the user for a learner.
		if (userManager.GetUserSession().userType == User.ASSESSOR) {
			description = assessmentDAO.getWrittenEvidenceForRule(Integer.toString(userManager.GetLearnerSession().oneFileID), RuleID,
					Integer.toString(userManager.GetUserSession().serverID), AssessmentID);
		} else if (userManager.GetUserSession().userType == User.LEARNER) {
			description = assessmentDAO.getWrittenEvidenceForRule(Integer.toString(userManager.GetUserSession().oneFileID), RuleID,
					Integer.toString(userManager.GetUserSession().serverID), AssessmentID);
		}

		if (!description.equalsIgnoreCase("")) {
			writtenText.setText(description);
		} else {
			writtenText.setText("");
		}
		writtenText.setEnabled(false);
	}

	@Override
	public void onBackPressed() {
		// At level 2 there is an extra flip back here, and ViewPCCriteria(false) flips once more,
		// which brings the flipper to the list. After the decrement the level is no longer above
		// 0, so the next back press finishes the activity.
		dbHelper.logDebug(0, 0, "preview pc criteria - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		// If writtenevidence show animation to previous
		if (flipplerLevel == 2) {
			flipper.setInAnimation(AppStorage.inFromLeftAnimation());
			flipper.setOutAnimation(AppStorage.outToRightAnimation());
			flipper.showPrevious();
		}

		// For the other levels
		if (flipplerLevel > 0) {
			ViewPCCriteria(false);
			flipplerLevel--;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Flattens the list of (section title, criteria) pairs into one run of positions, section
	 * after section. With section sizes 3 and 2, getCount is 5, position 4 maps to section 1, item
	 * 1, and getPositionForSection(1) is 3.
	 */
	private class PCRulesSectionAdapter extends AmazingAdapter {

		/**
		 * These initialisers run when onCreate constructs the adapter and read the outer
		 * activity's fields at that moment.
		 */
		PreviewPcCriteriaData	data	= new PreviewPcCriteriaData(AssessmentID, dbHelper, localStorage);
		List<Pair<String, List<AssessmentCriteriaPC>>>	all		= data.getAllData();

		@Override
		public int getCount() {
			int res = 0;
			for (int i = 0; i < all.size(); i++) {
				res += all.get(i).second.size();
			}
			return res;
		}

		@Override
		public AssessmentCriteriaPC getItem(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return all.get(i).second.get(position - c);
				}
				c += all.get(i).second.size();
			}
			// A position at or beyond the total gives null, and getAmazingView then returns the
			// row unbound.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * There is no paging, since the constructor loads all the data at once.
		 */
		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			if (displaySectionHeader) {
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		@SuppressLint("InflateParams")
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			if (res == null) {
				res = getLayoutInflater().inflate(R.layout.pc_rule_row, null);
			}

			// TODO: Consider implementing the ViewHolder method for speed.

			final AssessmentCriteriaPC method = getItem(position);

			if (method != null) {

				TextView tvfila = (TextView) res.findViewById(R.id.gap_anaylsis_row_rule_title);
				ImageButton attachEvidenceButton = (ImageButton) res.findViewById(R.id.attachEvidenceButton);
				EditText writtenEvidence = (EditText) res.findViewById(R.id.writtenEvidence);
				TextView evidenceCounter = (TextView) res.findViewById(R.id.evidenceCounter);

				String description = assessmentDAO.getWrittenEvidenceForRule(Integer.toString(userManager.GetLearnerSession().oneFileID),
						method.RuleID, Integer.toString(userManager.GetUserSession().serverID), AssessmentID);

				tvfila.setText(method.Title);

				if (!description.equalsIgnoreCase("")) {
					writtenEvidence.setText(description);
					// Click listeners are set or cleared on every bind, because a recycled row
					// would otherwise keep the previous criterion's listener.
					writtenEvidence.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.i(TAG, "writtenEvidence clicked");
							viewWrittenEvidence(method.RuleID, method.Title);
						}
					});
				} else {
					writtenEvidence.setText("");
					writtenEvidence.setHint("No written evidence defined.");
					writtenEvidence.setOnClickListener(null);
				}

				// With no evidence the button is disabled and the counter hidden; otherwise the
				// counter shows the number of preloaded evidence records.
				if (method.Evidence.isEmpty()) {
					attachEvidenceButton.setEnabled(false);
					evidenceCounter.setVisibility(View.GONE);
				} else {
					attachEvidenceButton.setEnabled(true);
					attachEvidenceButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewEvidence(method.RuleID);
						}
					});

					evidenceCounter.setVisibility(View.VISIBLE);
					int evidenceCount = method.Evidence.size();
					String evidenceCountAsString = Integer.toString(evidenceCount);
					evidenceCounter.setText(evidenceCountAsString);

				}
			}

			return res;

		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView) header;
			lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
			lSectionHeader.setBackgroundColor(alpha << 24 | (0xd1d7dd));
			lSectionHeader.setTextColor(alpha << 24 | (0x000000));
			lSectionHeader.setVisibility(View.GONE);
		}

		@Override
		public int getPositionForSection(int section) {
			// The section is clamped to the range 0 to size-1. With no sections the clamp gives
			// -1, the loop does not run, and the result is 0.
			if (section < 0)
				section = 0;
			if (section >= all.size())
				section = all.size() - 1;
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (section == i) {
					return c;
				}
				c += all.get(i).second.size();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Returns -1 for a position outside every section.
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return i;
				}
				c += all.get(i).second.size();
			}
			return -1;
		}

		@Override
		public String[] getSections() {
			String[] res = new String[all.size()];
			for (int i = 0; i < all.size(); i++) {
				// Newlines in unit titles are replaced with spaces so that each header is a single
				// line.
				res[i] = all.get(i).first.replace('\n', ' ');
			}
			return res;
		}
	}

	@Override
	protected void toggleMenu() {
	}

}
