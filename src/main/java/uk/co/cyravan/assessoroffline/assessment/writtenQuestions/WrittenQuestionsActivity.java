/*
 * Shows one written question of an assessment at a time and lets the user type, save and move
 * between answers. On creation it reads the question ID, draft ID, assessment id and Assessment
 * object from the launching intent. When the activity is recreated it reads them from the saved
 * bundle instead, and restoreState reopens the database and rebuilds the user and learner
 * sessions. setUpUI loads a cursor of the assessment's written questions, puts it on the requested
 * question and fills a three-page pager (question, previous answer, criteria) whose indicator
 * circles follow the selected page. moveQuestion shifts the cursor with wraparound and rebinds
 * every button listener and page to the new row. Typed text reaches questionAnswer through a
 * TextWatcher, and the save button and hardware back pass it to Assessment.saveAnswerForQuestion.
 */
package uk.co.cyravan.assessoroffline.assessment.writtenQuestions;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.Assessment;
import uk.co.cyravan.assessoroffline.assessment.AssessmentEditorActivity;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.progress.RulesCursorAdapter;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class WrittenQuestionsActivity extends NomadActivity {
	/**
	 * Cursor over the assessment's written questions. Its current row is the question on screen,
	 * and navigation, save, back and the counter text all read it. It is closed in onDestroy.
	 */
	private Cursor questionBank;
	private Button backButton;
	private Button prevButton;
	private Button nextButton;
	private Button saveButton;
	private String TAG = "WrittenQuestionsActivity";
	/**
	 * Assessment id used to fetch the written questions; it is read from the extras or the saved
	 * bundle.
	 */
	private Integer id;
    private Assessment assessment;
    private TextView numberOfQuestionsText;
    /**
     * Accepted flag of the current row: 1 locks the answer field and 0 makes it editable.
     */
    private Integer accepted;
    /**
     * Direction codes passed to moveQuestion. Any other value leaves the cursor where it is but
     * still reloads the current row.
     */
    private Integer forwards = 1;
    private Integer backwards = 2;
    private EditText questionEntry;
    private OneFileDbAdapter dbHelper;
    private AssessmentDAO assessmentDAO;
    private UserManager userManager;
    private AppStorage localStorage;
    /**
     * ID of the question on screen. It starts as the one the caller asked for and is updated on
     * each move. Saved-answer and criteria lookups are keyed by it.
     */
    private String QuestionID = "";
    private String AssessmentDraftID = "";
    private MyAdapter mAdapter;
    private ViewPager mPager;
    private String questionTextString = "";
    private String questionPrevAnswerString = "";
    /**
     * Latest text from the answer field, written by WrittenAnswerWatcher and trimmed when saved.
     * It stays empty until a watcher sees a change.
     */
    private String questionAnswer = "";
    /**
     * Page indicator images; the light circle marks the pager page that is selected.
     */
    private ImageView leftCirle;
    private ImageView centerCirle;
    private ImageView rightCirle;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setTitle("Written Questions");
		setTitleColor(getResources().getColor(R.color.nomadblue));

		// A non-null bundle means the activity is being recreated. The sessions held in
		// application storage must then be rebuilt before the UI queries the database.
		if (savedInstanceState != null) 
		{
			Log.i(TAG, "savedInstanceState != null");
			Log.i(TAG, "Resetting session from saved instance");
			restoreState(savedInstanceState);
			QuestionID = savedInstanceState.getString("QuestionID");
			AssessmentDraftID = savedInstanceState.getString("AssessmentDraftID");
			id = savedInstanceState.getInt("id");
			assessment = (Assessment) savedInstanceState.getSerializable("Assessment");
		} 		
		else 
		{
	         Bundle extras = getIntent().getExtras();
	         if(extras != null) 
	         {
	        	 QuestionID = extras.getString("QuestionID");
	        	 AssessmentDraftID = extras.getString("AssessmentDraftID");
	        	 id = extras.getInt("id");
		         assessment =  (Assessment)extras.getSerializable("Assessment");
	         }
		}
		// The DAO and sessions must exist before setUpUI, which queries the question cursor with
		// the session's server ID.
		setupDatabaseHelper();
		setUpUI();
	}

	/**
	 * Rebuilds the state a recreated activity needs from the bundle written by
	 * onSaveInstanceState: the open database, the app storage fields, the user session and the
	 * learner session.
	 */
	private void restoreState(Bundle savedInstanceState) 
	{
		LearnerDAO learnerDAO = new LearnerDAO(this.getApplicationContext());

		// Opening the SQLCipher database throws UnsatisfiedLinkError if its native libraries are
		// not loaded. The catch loads them and retries the same open once.
		try  
		{
    		dbHelper = OneFileDbAdapter.getInstance(this);
    		String dbPath = getFilesDir() + "/onefile.db";
            dbHelper.openDatabase(dbPath);
		}  
		catch(java.lang.UnsatisfiedLinkError e)  
		{
			Log.e(TAG, "Loading C libraries");
    		SQLiteDatabase.loadLibs(this);
    		dbHelper = OneFileDbAdapter.getInstance(this);
    		String dbPath = getFilesDir() + "/onefile.db";
            dbHelper.openDatabase(dbPath);
		}
		localStorage = (AppStorage) getApplicationContext();
		userManager = localStorage.userManager;
		localStorage.setAppStorageVariables(savedInstanceState);

		// Restore User details
        Integer serverID = savedInstanceState.getInt("serverID");
        String domain = savedInstanceState.getString("domain");  
        Integer oneFileID = savedInstanceState.getInt("oneFileID");  
        String username = savedInstanceState.getString("username"); 
        String password = savedInstanceState.getString("password");
        Integer userType = savedInstanceState.getInt("userType");
        User returnedUser = null;
        AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());
        // Only assessor and learner types are looked up, and the assignments below need one of
        // them to return a user.
        if(userType == User.ASSESSOR)
        {
        	returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);     
        }
        else if(userType == User.LEARNER)
        {
        	returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
        }
        
        // Server, domain and credentials come from the bundle and overwrite whatever the DAO row
        // returned.
        returnedUser.serverID = serverID;
        returnedUser.domain = domain;
        returnedUser.username = username;
        returnedUser.password = password;

        userManager.SetUserSession(returnedUser);
        
        // Restore Learner session
        Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");  

        // The learner is looked up on the same server as the restored user.
        Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID, serverID);
        userManager.SetLearnerSession(returnedLearner);
	}

	/**
	 * Writes everything that restoreState and onCreate read back: user session fields, the
	 * learner's ID, the question, draft and assessment ids, the Assessment object and the app
	 * storage fields.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		Log.i(TAG, "onSaveInstanceState() Called");

		// User data
		savedInstanceState.putInt( "userType", userManager.GetUserSession().userType);
		savedInstanceState.putString("firstname", userManager.GetUserSession().firstname);
		savedInstanceState.putString("lastname", userManager.GetUserSession().lastname);
		savedInstanceState.putInt( "serverID", userManager.GetUserSession().serverID);
		savedInstanceState.putString("domain", userManager.GetUserSession().domain);
		savedInstanceState.putInt( "oneFileID", userManager.GetUserSession().oneFileID);
		savedInstanceState.putBoolean( "encryptEvidence", userManager.GetUserSession().encryptEvidence);
		savedInstanceState.putInt( "centreID", userManager.GetUserSession().centreID);
		savedInstanceState.putBoolean( "WiFiOnly", userManager.GetUserSession().WiFiOnly);
		savedInstanceState.putString( "username", userManager.GetUserSession().username);  
		savedInstanceState.putString( "password", userManager.GetUserSession().password);

		// Learner session
		savedInstanceState.putInt( "LearnerOneFileID", userManager.GetLearnerSession().oneFileID);

		savedInstanceState.putString("QuestionID", QuestionID);
        savedInstanceState.putString("AssessmentDraftID", AssessmentDraftID);
        // putInt takes an int, so id must be non-null here.
        savedInstanceState.putInt("id", id);

        savedInstanceState.putSerializable("Assessment", assessment);

        // Local Storage data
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
     * Maps the screen size bucket to the answer field's maximum visible lines: small 3, normal 6,
     * large 10, xlarge 12. An undefined size keeps the default of 3.
     */
    private Integer calculateNumberOfLines()
    {
    	Integer numberOfLinesToDisplay = 3;
    	// Masking screenLayout keeps only the size bits. For example, a normal-size phone gives
    	// SCREENLAYOUT_SIZE_NORMAL and so 6 lines.
    	Integer screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

    	switch(screenSize) 
    	{
	        case Configuration.SCREENLAYOUT_SIZE_SMALL:
	        	numberOfLinesToDisplay = 3;
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	        	numberOfLinesToDisplay = 6;
	            break;
	            
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            	numberOfLinesToDisplay = 10;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            	numberOfLinesToDisplay = 12;
                break;
	    }    
    	Log.e(TAG, "numberOfLinesToDisplay : " + numberOfLinesToDisplay);
    	return numberOfLinesToDisplay;
    }
    
    protected void onResume() 
	{
		super.onResume();
	}
    
    protected void onDestroy() 
	{
		// Releases the question cursor, which setUpUI must have created.
		questionBank.close();
		super.onDestroy();
	}

	private void setUpAnswerEntryField()
	{
		// Define the Text Entry Field
		questionEntry = (EditText) findViewById(R.id.answerText);
		// Caps the field's visible height, and the scrollbar lets longer answers be scrolled.
		questionEntry.setMaxLines(calculateNumberOfLines());
		questionEntry.setVerticalScrollBarEnabled(true);
	}

	public void onBackPressed() 
	{
    	dbHelper.logDebug(0, 0, "written questions - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8); 
        // Saves the current text under the cursor's row index and QuestionID before closing, so
        // the hardware back key keeps the answer. The accept button, by contrast, finishes without
        // saving.
        assessment.saveAnswerForQuestion(this.getApplicationContext(), questionBank.getPosition(), QuestionID, questionAnswer.trim());
		finish();
	}

	protected void toggleMenu()
	{

	}

	private void setUpUI() 
	{
		Log.i(TAG, "setUpUI()");

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.written_questions_main);

		leftCirle = (ImageView) findViewById(R.id.leftCirle);
		centerCirle = (ImageView) findViewById(R.id.middleCirle);
		rightCirle = (ImageView) findViewById(R.id.rightCirle);
		// The pager opens on page 0, so the left circle starts lit.
		leftCirle.setImageResource(R.drawable.light_circle);
		centerCirle.setImageResource(R.drawable.dark_circle);
		rightCirle.setImageResource(R.drawable.dark_circle);

		setUpAnswerEntryField();

		// The adapter is created before the cursor scan because the scan pushes text into its
		// fragments.
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		// Questions are fetched by assessment id and the current user's server ID.
		questionBank = assessmentDAO.fetchWrittenQuestions(id.toString(), Integer.toString(userManager.GetUserSession().serverID));
		if (questionBank.getCount() > 0)
		{
			questionBank.moveToFirst();
			boolean questionFound = false;
			// Walks forward from the first row until questionID matches QuestionID. The break
			// leaves the cursor on that row, and the reads of accepted, the counter and the button
			// positions below depend on it.
			while(questionBank.isAfterLast() == false || questionFound == false)
			{
				if(questionBank.getString(questionBank.getColumnIndex("questionID")).equals(QuestionID))
				{
					questionTextString = questionBank.getString(questionBank.getColumnIndex("questionText"));
					questionPrevAnswerString = questionBank.getString(questionBank.getColumnIndex("savedAnswer"));

					mAdapter.updateQuestionText(questionTextString);
					mAdapter.updatePreviousAnswerText(questionPrevAnswerString);
					break;
				}
				
				questionBank.moveToNext();
			}
		}
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		    {
		    }

		    // Lights the circle for the selected page. Positions run from 0 to 2 because the
		    // adapter has three pages.
		    public void onPageSelected(int position) 
		    {
		    	switch(position)
		    	{
		    		case 0:
		    			leftCirle.setImageResource(R.drawable.light_circle);
		    			centerCirle.setImageResource(R.drawable.dark_circle);
		    			rightCirle.setImageResource(R.drawable.dark_circle);
		    		break;

		    		case 1:
		    			leftCirle.setImageResource(R.drawable.dark_circle);
		    			centerCirle.setImageResource(R.drawable.light_circle);
		    			rightCirle.setImageResource(R.drawable.dark_circle);
		    		break;

		    		case 2:
		    			leftCirle.setImageResource(R.drawable.dark_circle);
		    			centerCirle.setImageResource(R.drawable.dark_circle);
		    			rightCirle.setImageResource(R.drawable.light_circle);
		    		break;
		    	}
		    }

		    public void onPageScrollStateChanged(int state) 
		    {
		    }
		});

		// Reads accepted from the row the scan stopped on.
		setAnswerEntryText(questionBank.getInt(questionBank.getColumnIndex("accepted")));

		// Set Up top Text
		numberOfQuestionsText = (TextView)findViewById(R.id.numberOfQuestionsText);
		// The counter is one-based: row index 2 of 5 shows "3 of 5".
		numberOfQuestionsText.setText((questionBank.getPosition()+1) + " of " + questionBank.getCount());

		// Get UI buttons
		prevButton = (Button) findViewById(R.id.previousButton);
		nextButton = (Button) findViewById(R.id.nextButton);
        saveButton = (Button) findViewById(R.id.saveButton);
		backButton = (Button) findViewById(R.id.acceptButton);

		// Each listener captures this position. moveQuestion rebinds them after every move so the
		// captured value follows the cursor.
		int position = questionBank.getPosition();

		setUpForwardNavigationButton(position);
		setUpBackNavigationButton(position);

		setUpSaveButton(position);

		setUpAcceptButton();

		setUpCriteria(QuestionID);
	}

	private void setUpSaveButton(Integer position)
	{
		// The captured position is the row index passed to saveAnswerForQuestion, together with
		// the current QuestionID and trimmed text.
		final Integer currentPosition = position;

		saveButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				assessment.saveAnswerForQuestion(getApplicationContext(), currentPosition, QuestionID, questionAnswer.trim());
			}
		});
	}

	private void setUpForwardNavigationButton(Integer position)
	{
		final Integer currentPosition = position;

		// setOnClickListener replaces any listener bound earlier, so each rebinding leaves one
		// active handler.
		nextButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
        		moveQuestion(currentPosition, forwards);
			}
		});
	}

	private void setUpBackNavigationButton(Integer position)
	{
		final Integer currentPosition = position;

		prevButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
        		moveQuestion(currentPosition, backwards);
			}
		});
	}

	/**
	 * Binds the criteria for the given question to the criteria page, showing each row's RuleID
	 * column in the rule title view.
	 */
	private void setUpCriteria(String QuestionID)
	{
		String[] from = {"RuleID"};
		int[] to = {R.id.gap_anaylsis_row_rule_title};

		Cursor returnedRules = assessmentDAO.fetchCriteriaForWrittenQuestion(QuestionID);
		// Ties this cursor's lifecycle to the activity; a new cursor is made for each question
		// shown.
		startManagingCursor(returnedRules);
		RulesCursorAdapter RulesAdapter = new RulesCursorAdapter(this, R.layout.gap_anaylsis_rules_row, returnedRules, from, to);

		mAdapter.updateCriteriaAdapter(RulesAdapter);
	}

	private void setupDatabaseHelper() 
	{
		assessmentDAO = new AssessmentDAO(this.getApplicationContext());

		// restoreState may already have set dbHelper and userManager, and these null checks keep
		// those instances.
		if(dbHelper == null)
		{
			dbHelper = OneFileDbAdapter.getInstance(this);
		}

		// The application context is the AppStorage instance that holds the shared user manager.
		localStorage = (AppStorage) this.getApplicationContext();
		// Get current User session
		if(userManager == null)
		{
			userManager = localStorage.userManager;
		}
	}

	private void moveQuestion(Integer previousPosition, Integer direction)
	{
		// Forward from the last row wraps to the first, and backward from the first wraps to the
		// last. For example, with 4 questions, next on "4 of 4" shows "1 of 4".
		if(direction == forwards)
		{
			if(questionBank.isLast())
	        {
				questionBank.moveToFirst();
	        } 
	        else 
	        {
				questionBank.moveToNext();	
	        }
		}
		else if(direction == backwards)
		{
			if(questionBank.isFirst())
	        {
				questionBank.moveToLast();
	        } 
	        else 
	        {
				questionBank.moveToPrevious();	
	        }
		}

		// QuestionID must be updated before setAnswerEntryText, which looks up the saved text by
		// it.
		QuestionID = questionBank.getString(questionBank.getColumnIndex("questionID"));
		numberOfQuestionsText.setText((questionBank.getPosition()+1) + " of " + questionBank.getCount());
		questionTextString = questionBank.getString(questionBank.getColumnIndex("questionText"));
		questionPrevAnswerString = questionBank.getString(questionBank.getColumnIndex("savedAnswer"));
		accepted = questionBank.getInt(questionBank.getColumnIndex("accepted"));
		setAnswerEntryText(accepted);

        // Rebinding gives the listeners the new row index, so save stores the answer against the
        // question now shown.
        setUpForwardNavigationButton(questionBank.getPosition());
        setUpBackNavigationButton(questionBank.getPosition());
        setUpSaveButton(questionBank.getPosition());
		setUpAcceptButton();

		mAdapter.updateQuestionText(questionTextString);
		mAdapter.updatePreviousAnswerText(questionPrevAnswerString);
		setUpCriteria(questionBank.getString(questionBank.getColumnIndex("questionID")));
	}
	
	/**
	 * Closes the screen without passing the typed text to the assessment.
	 */
	public void setUpAcceptButton()
	{
		backButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{				
				finish();
			}
		});
	}

    private void setAnswerEntryText(Integer accepted)
    {
    	// The saved answer comes from the DAO, keyed by AssessmentEditorActivity.id, QuestionID
    	// and server ID, not from the cursor's savedAnswer column.
    	questionEntry.setText(assessmentDAO.getSavedWrittenAnswerText(AssessmentEditorActivity.id, QuestionID, userManager.GetUserSession().serverID));

    	// 1 locks the field and 0 unlocks it and attaches a watcher. Any other value leaves the
    	// field's enabled state unchanged.
    	if(accepted == 1)
    	{
    		questionEntry.setEnabled(false);
        }
    	else if(accepted == 0)
    	{
        	questionEntry.setEnabled(true);
        	WrittenAnswerWatcher writtenAnswerWatcher = new WrittenAnswerWatcher();
        	questionEntry.addTextChangedListener(writtenAnswerWatcher);
        }
    }
    
	/**
	 * Only afterTextChanged acts: it copies the field's full text into questionAnswer for later
	 * saves.
	 */
	private class WrittenAnswerWatcher implements TextWatcher
	{
		
	    public void afterTextChanged(Editable s) 
	    {
	    	questionAnswer = s.toString();
	    }

		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	    {
	    }

		public void onTextChanged(CharSequence s, int start, int before, int count) 
	    {
	    }
	}
	
	/**
	 * Creates one instance of each of the three fragments up front, so updates from the activity
	 * reach the same objects that getItem hands to the pager.
	 */
	private class MyAdapter extends FragmentPagerAdapter 
	{
		private AnswerQuestionFragment questionFragment;
		private PreviousAnswerFragment previousAnswerFragment;
		private QuestionCriteriaFragment questionCriteriaFragment;

		public MyAdapter(FragmentManager fm) 
		{
			super(fm);
			questionFragment = new AnswerQuestionFragment();
			previousAnswerFragment = new PreviousAnswerFragment();
			questionCriteriaFragment = new QuestionCriteriaFragment();
		}

		public void updateQuestionText(String text)
		{
			questionFragment.updateQuestionText(text);
		}
		
		public void updatePreviousAnswerText(String text)
		{
			previousAnswerFragment.updatePreviousAnswerText(text);
		}

		public void updateCriteriaAdapter(RulesCursorAdapter adapter)
		{
			questionCriteriaFragment.updateCriteriaAdapter(adapter);
		}

		@Override
		public int getCount() 
		{
			return 3;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Positions outside 0 to 2 would return null; getCount of 3 keeps the pager within
			// that range.
			Fragment returnedFragment = null;

			switch(position)
			{
				case 0:
					returnedFragment = questionFragment;
				break;

				case 1:
					returnedFragment = previousAnswerFragment;
				break;

				case 2:
					returnedFragment = questionCriteriaFragment;
				break;
			}
			return returnedFragment;
		}
	}
}
