/*
 * Shows a read-only preview of one assessment's written questions, one at a time. Each question
 * shows its text, the answer given, a previously saved answer and its linked criteria. onCreate
 * either rebuilds the user and learner sessions from a saved bundle or reads the question and
 * assessment IDs from the launching intent, then sets up data access and builds the UI. The whole
 * question list is held in one cursor whose current row is the question on screen; the previous
 * and next buttons move that cursor with wrap-around and push the new row's values through
 * ScreenAdapter. ScreenAdapter picks a swipe pager or a side-by-side layout, depending on which
 * views the inflated layout contains, and hides that choice from the rest of the activity.
 */
package uk.co.cyravan.assessoroffline.assessment.writtenQuestions;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.progress.RulesCursorAdapter;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class WrittenQuestionsPreviewActivity extends NomadActivity {

	private String TAG = "WrittenQuestionsActivity";
	private AssessmentDAO assessmentDAO;
	private UserManager userManager;
	private AppStorage localStorage;
	private Button prevButton;
	private Button nextButton;
	/**
	 * Cursor over all written questions of the assessment; its current row is the question on
	 * screen, so navigation is done by moving it, and it is closed in onDestroy.
	 */
	private Cursor questionBank;
	/**
	 * Cursor behind the criteria list now shown, kept so it can be closed when a new question
	 * replaces it or when the activity is destroyed.
	 */
	private Cursor criteriaCursor;
	private TextView numberOfQuestionsText;
	/**
	 * Direction codes passed to moveQuestion: 1 moves to the next question and 2 to the previous
	 * one.
	 */
	private Integer forwards = 1;
	private Integer backwards = 2;
	/**
	 * Question on screen; it starts as the one to open with and is updated on each move so that
	 * the saved state reopens on the same question.
	 */
	private String QuestionID = "";
	/**
	 * Assessment whose questions are listed, used both to fetch the question cursor and to look up
	 * the given answer for each question.
	 */
	private String AssessmentID = "";
	private OneFileDbAdapter dbHelper;
	/**
	 * Routes text and criteria updates to whichever fragment layout is in use; it is built in
	 * setUpUI after the content view is set.
	 */
	private ScreenAdapter mScreenAdapter;

	/**
	 * Question text and saved answer of the current row, read from the cursor columns answer and
	 * savedAnswer.
	 */
	private String questionTextString = "";
	private String questionPrevAnswerString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Preview Written Questions");
		setTitleColor(getResources().getColor(R.color.nomadblue));
		// Handled saved state
		if (savedInstanceState != null) {

			Log.i(TAG, "savedInstanceState != null");
			Log.i(TAG, "Resetting session from saved instance");
			// A recreated activity takes its IDs from the bundle instead of the intent, and the
			// sessions are rebuilt here before setUpUI reads the user's serverID.
			restoreState(savedInstanceState);

		}

		// Not restoring saved state
		else {
			Bundle extras = getIntent().getExtras(); // get data handed to this
														// intent
			if (extras != null) {
				QuestionID = extras.getString("QuestionID");

				AssessmentID = extras.getString("AssessmentID");

			}
		}
		// Runs after restoreState so that its null checks keep the dbHelper and userManager
		// already set there; setUpUI then depends on assessmentDAO and userManager being ready.
		setupDatabaseHelper();
		setUpUI();

	}

	/**
	 * Restores the saved state
	 * 
	 * @param savedInstanceState
	 */
	private void restoreState(Bundle savedInstanceState) {

		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());

		// The encrypted database needs its native libraries; if this block throws
		// UnsatisfiedLinkError, the libraries are loaded and the same open is tried once more.
		try {

			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);

		} catch (UnsatisfiedLinkError e) {

			Log.e(TAG, "Loading C libraries");

			// Opens the c libraries which are responsible for the enryption
			// procedure.
			SQLiteDatabase.loadLibs(this);

			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);

		}

		// Set the app storage object
		localStorage = (AppStorage) getApplicationContext();

		// Set the user manager object
		userManager = localStorage.userManager;

		// Set local storage variables
		localStorage.setAppStorageVariables(savedInstanceState);

		// These keys match the ones written in onSaveInstanceState.
		QuestionID = savedInstanceState.getString("QuestionID");
		AssessmentID = savedInstanceState.getString("AssessmentID");

		// getInt gives 0 for a key that is missing from the bundle.
		Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");
		Integer userType = savedInstanceState.getInt("userType");

		User returnedUser = null;

		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());

		// Only the assessor and learner user types load a stored profile; the assignments below
		// then add the login details kept in the bundle.
		if (userType == User.ASSESSOR) {

			returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID,
					serverID);

		} else if (userType == User.LEARNER) {

			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID,
					serverID);

		}

		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;

		// Set user session
		userManager.SetUserSession(returnedUser);

		// The learner being viewed is restored separately from the logged-in user, looked up with
		// the same serverID.
		Integer learnerOneFileID = savedInstanceState
				.getInt("LearnerOneFileID");

		// Get the learner from the ID
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(
				learnerOneFileID, serverID);

		// Set the learner SESSION
		userManager.SetLearnerSession(returnedLearner);

	}

	/**
	 * Adds all the needed fields to the saved state bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		Log.i(TAG, "onSaveInstanceState() Called");
		// Reads the current user and learner sessions, so both must be set when the state is
		// saved; restoreState reads back userType, serverID, domain, oneFileID, username, password
		// and LearnerOneFileID from these keys.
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

		// Saving the question ID rather than the cursor position lets the restored activity search
		// for the same question again.
		savedInstanceState.putString("QuestionID", QuestionID);
		savedInstanceState.putString("AssessmentID", AssessmentID);
		savedInstanceState.putString("email", localStorage.email);
		savedInstanceState.putString("emailPassword", localStorage.emailPassword);
		savedInstanceState.putBoolean("emailSession", localStorage.emailSession);
		savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);
		savedInstanceState.putString("KeychainID", localStorage.KeychainID);
		savedInstanceState.putString("fbToken", localStorage.fbToken);
		savedInstanceState.putString("Password", localStorage.Password);

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Click handler for the on-screen back button; it runs the usual back handling first and then
	 * writes a debug log entry through dbHelper.
	 */
	public void backButtonPressed(View v) {

		onBackPressed();

		dbHelper.logDebug(0, 0,
				"written questions preview - user pressed h/w back button",
				NomadConstants.LOGGING_DEBUG_LEVEL_8);

	}

	private void setUpUI() {

		// Must come first, because the ScreenAdapter constructor calls findViewById on this
		// layout.
		setContentView(R.layout.written_questions_preview);

		mScreenAdapter = new ScreenAdapter();

		// Get the questions
		questionBank = assessmentDAO.fetchWrittenQuestions(AssessmentID,Integer.toString(userManager.GetUserSession().serverID));

		// Only if there are questions do we want to do anything
		if (questionBank.getCount() > 0) {
			// Set the cursor to the first question
			questionBank.moveToFirst();
			// Scans from the first row for the row whose questionID equals QuestionID; on a match
			// the loop breaks, so the cursor stays on that row and it becomes the current
			// question.
			boolean questionFound = false;
			// While we have not found the question we are looking for, keep
			// traversing the cursor
			while ((!questionBank.isAfterLast()) && (questionFound == false)) {
				String thisTemp = questionBank.getString(questionBank
						.getColumnIndex("questionID"));
				if (thisTemp.equals(QuestionID)) {
					questionFound = true;

					// Extract the data required
					questionTextString = questionBank
							.getString(questionBank
									.getColumnIndex("answer"));
					questionPrevAnswerString = questionBank
							.getString(questionBank
									.getColumnIndex("savedAnswer"));
					// Set the page content
					mScreenAdapter.updateQuestionText(questionTextString);
					mScreenAdapter.updatePreviousAnswerText(questionPrevAnswerString);
					mScreenAdapter.updateGivenAnswerText(assessmentDAO
							.getGivenAnswerForWQ(
									questionBank.getString(questionBank
											.getColumnIndex("questionID")),
									AssessmentID));
					// Leave the cursor on the found question
					break;

				}
				// If no row matches, the loop ends with the cursor past the last row and no pane
				// text is set.
				questionBank.moveToNext();
			}

		}

		numberOfQuestionsText = (TextView) findViewById(R.id.numberOfQuestionsText);
		// An empty cursor stays at position -1 and shows 0 of 0; with 5 questions and a match on
		// the third row, position 2 gives 3 of 5.
		numberOfQuestionsText.setText((questionBank.getPosition() + 1) + " of "
				+ questionBank.getCount());

		prevButton = (Button) findViewById(R.id.previousButton);
		nextButton = (Button) findViewById(R.id.nextButton);
		// The position given to each listener is fixed when the listener is made, so both
		// listeners are rebuilt after every move; the move itself starts from the cursor's current
		// row.
		setUpForwardNavigationButton(questionBank.getPosition() + 1);
		setUpBackNavigationButton(questionBank.getPosition() + 1);

		setUpCriteria(QuestionID);
	}

	/**
	 * Replaces the next button's click listener; each click moves the shared cursor one row
	 * forward.
	 */
	private void setUpForwardNavigationButton(final Integer position) {
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				moveQuestion(position, forwards);

			}
		});

	}

	/**
	 * Replaces the previous button's click listener; each click moves the shared cursor one row
	 * back.
	 */
	private void setUpBackNavigationButton(final Integer position) {
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				moveQuestion(position, backwards);

			}
		});

	}

	/**
	 * Sets up the list of criteria attached to the written question that is
	 * being viewed.
	 * 
	 * @param QuestionID
	 *            - The ID of the question for which criteria is being sought.
	 */
	private void setUpCriteria(String QuestionID) {

		// Maps the RuleID column onto the title view of each criteria row.
		String[] from = new String[] { "RuleID" };
		int[] to = new int[] { R.id.gap_anaylsis_row_rule_title };

		// Fetched by question ID alone, unlike the question list, which is also filtered by the
		// user's server.
		Cursor returnedRules = assessmentDAO
				.fetchCriteriaForWrittenQuestion(QuestionID);

		// create the adapter using the cursor pointing to the desired data
		// as well as the layout information
		RulesCursorAdapter RulesAdapter = new RulesCursorAdapter(this,
				R.layout.gap_anaylsis_rules_row, returnedRules, from, to);

		// The new adapter is handed to the criteria pane before the previous cursor is closed, and
		// the new cursor is kept for the next swap or for onDestroy.
		mScreenAdapter.updateCriteriaAdapter(RulesAdapter);

		if (criteriaCursor != null) {
			criteriaCursor.close();
		}
		criteriaCursor = returnedRules;

	}

	/**
	 * Creates assessmentDAO on every call and fills dbHelper, localStorage and userManager; the
	 * null checks keep objects already set by restoreState.
	 */
	private void setupDatabaseHelper() {

		// Data access for assessments
		assessmentDAO = new AssessmentDAO(getApplicationContext());

		// Get the database helper
		if (dbHelper == null) {
			dbHelper = OneFileDbAdapter.getInstance(this);
		}

		// Get the local storage object that is common to all activities.
		localStorage = (AppStorage) getApplicationContext();

		// Set the user manager object
		if (userManager == null) {
			userManager = localStorage.userManager;
		}

	}

	/**
	 * Moves the shared question cursor one row in the given direction, wrapping at both ends, then
	 * reloads the counter, the listeners and every pane from the new row.
	 */
	private void moveQuestion(Integer previousPosition, Integer direction) {

		// An empty list has no row to show, so nothing changes.
		if (questionBank.getCount() == 0) {
			return;
		}

		if (direction == forwards) {

			// Forward from the last row, or from past the end when the opening question was not
			// found, wraps to the first row; with 4 questions, next on 4 of 4 shows 1 of 4.
			if (questionBank.isLast() || questionBank.isAfterLast()) {
				questionBank.moveToFirst();
			} else {
				questionBank.moveToNext();
			}

		} else if (direction == backwards) {

			// Backward from the first row wraps to the last; from past the end, moveToPrevious
			// also lands on the last row.
			if (questionBank.isFirst()) {
				questionBank.moveToLast();
			} else {
				questionBank.moveToPrevious();
			}

		}

		// Updated so that onSaveInstanceState stores the question now shown.
		QuestionID = questionBank.getString(questionBank
				.getColumnIndex("questionID"));
		numberOfQuestionsText.setText((questionBank.getPosition() + 1) + " of "
				+ questionBank.getCount());
		questionTextString = questionBank.getString(questionBank
				.getColumnIndex("answer"));
		questionPrevAnswerString = questionBank.getString(questionBank
				.getColumnIndex("savedAnswer"));

		setUpForwardNavigationButton(questionBank.getPosition() + 1);
		setUpBackNavigationButton(questionBank.getPosition() + 1);

		// The given answer is looked up by question and assessment through the DAO rather than
		// read from the question cursor.
		mScreenAdapter.updateQuestionText(questionTextString);
		mScreenAdapter.updateGivenAnswerText(assessmentDAO
				.getGivenAnswerForWQ(
						questionBank.getString(questionBank
								.getColumnIndex("questionID")),
						AssessmentID));
		mScreenAdapter.updatePreviousAnswerText(questionPrevAnswerString);
		// The criteria list is rebuilt for the new question, which also closes the previous
		// criteria cursor.
		setUpCriteria(questionBank.getString(questionBank
				.getColumnIndex("questionID")));

	}

	// An inner class for the page adapter
	private class MyAdapter extends FragmentPagerAdapter {
		/**
		 * The four fragments are created once and getItem returns these same instances, so update
		 * calls reach the fragments the pager shows.
		 */
		private AnswerQuestionFragment questionFragment = new AnswerQuestionFragment();
		private AnswerFragment givenAnswerFragment = new AnswerFragment();
		private PreviousAnswerFragment previousAnswerFragment = new PreviousAnswerFragment();
		private QuestionCriteriaFragment questionCriteriaFragment = new QuestionCriteriaFragment();

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		public void updateQuestionText(String text) {

			questionFragment.updateQuestionText(text);

		}

		public void updateGivenAnswerText(String text) {

			givenAnswerFragment.updateGivenAnswerText(text);
		}

		public void updatePreviousAnswerText(String text) {

			previousAnswerFragment.updatePreviousAnswerText(text);
		}

		public void updateCriteriaAdapter(RulesCursorAdapter adapter) {
			questionCriteriaFragment.updateCriteriaAdapter(adapter);
		}

		@Override
		public int getCount() {
			// Four pages: question, given answer, previous answer and criteria, in the order
			// getItem maps them and the indicator circles follow.
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = questionFragment;
				break;

			case 1:
				fragment = givenAnswerFragment;
				break;

			case 2:
				fragment = previousAnswerFragment;
				break;

			case 3:
				// Position 3 runs on into default, which only breaks, so the criteria fragment is
				// still returned; any other position returns null.
				fragment = questionCriteriaFragment;default:
			break;

			}
			return fragment;

		}

	}

	private class LargeScreenAdapter {

		/**
		 * The same four fragments, each placed permanently in its own container when the layout
		 * has no pager.
		 */
		private AnswerQuestionFragment questionFragment = new AnswerQuestionFragment();
		private AnswerFragment givenAnswerFragment = new AnswerFragment();
		private PreviousAnswerFragment previousAnswerFragment = new PreviousAnswerFragment();
		private QuestionCriteriaFragment questionCriteriaFragment = new QuestionCriteriaFragment();

		public LargeScreenAdapter() {

			// Each fragment is added in its own transaction, into fragment_container1 to
			// fragment_container4 in order.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container1, questionFragment).commit();

			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container2, givenAnswerFragment)
					.commit();

			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container3, previousAnswerFragment)
					.commit();

			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container4, questionCriteriaFragment)
					.commit();
		}

		public void updateQuestionText(String text) {
			Log.e(TAG, "New Text: " + text);
			questionFragment.updateQuestionText(text);

		}

		public void updateGivenAnswerText(String text) {

			givenAnswerFragment.updateGivenAnswerText(text);
		}

		public void updatePreviousAnswerText(String text) {

			previousAnswerFragment.updatePreviousAnswerText(text);
		}

		public void updateCriteriaAdapter(RulesCursorAdapter adapter) {
			questionCriteriaFragment.updateCriteriaAdapter(adapter);
		}

	}

	private class ScreenAdapter {
		/**
		 * Null when the layout has no pager; the constructor then builds exactly one of mAdapter
		 * and mLargeScreenAdapter.
		 */
		private ViewPager mPager = null;
		private MyAdapter mAdapter;
		private LargeScreenAdapter mLargeScreenAdapter;

		public ScreenAdapter() {
			mPager = (ViewPager) findViewById(R.id.pager);
			// If the pager is there the paged layout is in use, otherwise all
			// fragments are shown side by side
			if (mPager != null) {

				mAdapter = new MyAdapter(
						WrittenQuestionsPreviewActivity.this
								.getSupportFragmentManager());
				mPager.setAdapter(mAdapter);

				final ImageView firstCirle = (ImageView) findViewById(R.id.firstCirle);
				final ImageView secondCirle = (ImageView) findViewById(R.id.secondCirle);
				final ImageView thirdCirle = (ImageView) findViewById(R.id.thirdCirle);
				final ImageView forthCirle = (ImageView) findViewById(R.id.forthCirle);

				// Page changes only swap indicator images: the circle for the selected page is
				// light and the other three are dark.
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int selectedPosition) {
						// Highlight the circle matching the selected page
						switch (selectedPosition) {
						case 0:
							firstCirle
							.setImageResource(
									R.drawable.light_circle);
							secondCirle
							.setImageResource(
									R.drawable.dark_circle);
							thirdCirle
							.setImageResource(
									R.drawable.dark_circle);
							forthCirle
							.setImageResource(
									R.drawable.dark_circle);
							break;

						case 1:
							firstCirle
							.setImageResource(
									R.drawable.dark_circle);
							secondCirle
							.setImageResource(
									R.drawable.light_circle);
							thirdCirle
							.setImageResource(
									R.drawable.dark_circle);
							forthCirle
							.setImageResource(
									R.drawable.dark_circle);
							break;

						case 2:
							firstCirle
							.setImageResource(
									R.drawable.dark_circle);
							secondCirle
							.setImageResource(
									R.drawable.dark_circle);
							thirdCirle
							.setImageResource(
									R.drawable.light_circle);
							forthCirle
							.setImageResource(
									R.drawable.dark_circle);
							break;

						case 3:
							firstCirle
							.setImageResource(
									R.drawable.dark_circle);
							secondCirle
							.setImageResource(
									R.drawable.dark_circle);
							thirdCirle
							.setImageResource(
									R.drawable.dark_circle);
							forthCirle
							.setImageResource(
									R.drawable.light_circle);
							break;

						default:
							break;

						}

					}
				});

			} else {

				mLargeScreenAdapter = new LargeScreenAdapter();

			}

		}

		/**
		 * Each update goes to the pager adapter if one exists, otherwise to the side-by-side
		 * adapter.
		 */
		public void updateQuestionText(String text) {

			if (mAdapter != null) {
				mAdapter.updateQuestionText(text);

			} else {

				if (mLargeScreenAdapter != null) {
					mLargeScreenAdapter.updateQuestionText(text);
				}

			}

		}

		public void updateGivenAnswerText(String text) {
			if (mAdapter != null) {
				mAdapter.updateGivenAnswerText(text);

			} else {

				if (mLargeScreenAdapter != null) {
					mLargeScreenAdapter.updateGivenAnswerText(text);
				}

			}
		}

		public void updatePreviousAnswerText(String text) {
			if (mAdapter != null) {
				mAdapter.updatePreviousAnswerText(text);

			} else {

				if (mLargeScreenAdapter != null) {
					mLargeScreenAdapter.updatePreviousAnswerText(text);
				}

			}
		}

		public void updateCriteriaAdapter(RulesCursorAdapter adapter) {

			if (mAdapter != null) {
				mAdapter.updateCriteriaAdapter(adapter);

			} else {

				if (mLargeScreenAdapter != null) {
					mLargeScreenAdapter.updateCriteriaAdapter(adapter);
				}

			}
		}

	}

	@Override
	public void onDestroy() {
		// Closes both cursors this activity owns before the superclass teardown.
		if (questionBank != null) {
			questionBank.close();
		}
		if (criteriaCursor != null) {
			criteriaCursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Does nothing on this screen.
	 */
	@Override
	protected void toggleMenu() {

	}

}
