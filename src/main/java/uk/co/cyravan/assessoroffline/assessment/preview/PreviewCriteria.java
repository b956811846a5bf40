/*
 * Shows the criteria attached to one assessment as a four-level drill-down: standards, then units,
 * then elements, then rules grouped under headings. Each level is a ListView held in a
 * ViewFlipper. Tapping a row runs the next load method, which queries QualsDAO and flips forward.
 * The hardware back key flips back one level, or finishes the activity at the top. Every query
 * uses the assessment ID, learner session and user session. These come from the intent on first
 * creation, or are rebuilt by restoreState when a saved bundle exists. flipplerLevel records the
 * current depth.
 */
package uk.co.cyravan.assessoroffline.assessment.preview;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.MergeAdapter;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.progress.ElementsCursorAdapter;
import uk.co.cyravan.assessoroffline.progress.StandardsCursorAdapterPreview;
import uk.co.cyravan.assessoroffline.progress.UnitsCursorAdapterPreview;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class PreviewCriteria  extends NomadActivity {

	private String TAG = "PreviewCriteria";
	/**
	 * Current depth: 0 standards, 1 units, 2 elements, 3 rules. Each load method sets it, and
	 * onKeyDown decrements it to decide between flipping back and finishing.
	 */
	private int flipplerLevel = 0;
	private ViewFlipper flipper;
	/**
	 * Parsed with Integer.parseInt by every query from the units level down, so it must hold a
	 * numeric string by the time a standard is tapped.
	 */
	private String AssessmentID = "";
	private UnitsCursorAdapterPreview unitsAdapter;
    private StandardsCursorAdapterPreview standardsAdapter;
    private ElementsCursorAdapter elementsAdapter;
	private AppStorage localStorage;
	private UserManager userManager;
	/**
	 * Rebuilt from scratch on every loadRulesSelector call, so it only ever holds the rules of the
	 * element last opened.
	 */
	private MergeAdapter adapter = null;
	
	private OneFileDbAdapter dbHelper;
	private QualsDAO qualsDAO;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Criteria Selected");
		setTitleColor(getResources().getColor(R.color.nomadblue));
		
		// If coming back from Pause
				if(savedInstanceState != null) {	
					// This branch runs when the system recreates the activity with a bundle
					// written by onSaveInstanceState below.
					Log.i(TAG, "savedInstanceState != null");
					Log.i(TAG, "Resetting session from saved instance");
					qualsDAO = new QualsDAO(getApplicationContext());
					// Must finish before loadStandardsSelector runs, because that method reads
					// both the learner and user sessions from userManager.
					restoreState(savedInstanceState);
				}
				else {
					// Open database connection
					dbHelper = OneFileDbAdapter.getInstance(this);
					qualsDAO = new QualsDAO(getApplicationContext());
					
					// Retrieve extra data
					AssessmentID = this.getIntent().getExtras().getString("AssessmentID");
					
					// Retrieve global application and session data
					localStorage = ((AppStorage)getApplicationContext());
					// The fresh-start branch reuses whatever sessions userManager already holds
					// rather than rebuilding them.
					userManager = localStorage.userManager;
				}
		// The layout must be set before findViewById can find the flipper and the list views used
		// by the load methods.
		setContentView(R.layout.body_new_assessment_signed_preview_criteria);
		
		Log.i(TAG, "Load assessment criteria with id: " + this.AssessmentID);
		flipper = (ViewFlipper)findViewById(R.id.gap_anaylsis_flipper);
		
		flipper.setInAnimation(AppStorage.inFromRightAnimation());
        flipper.setOutAnimation(AppStorage.outToLeftAnimation());
        
        // A ViewFlipper wraps around, so showNext followed by showPrevious leaves child 0
        // displayed. loadStandardsSelector only builds its list when child 0 is shown.
        flipper.showNext();
        flipper.showPrevious();
		
        loadStandardsSelector();
		
		
	}
	
	//////////////////////////////
    // Restore Instance State
    //////////////////////////////
    private void restoreState(Bundle savedInstanceState) {
    	// Rebuilds the database connection and both sessions from the bundle, reading the keys
    	// that onSaveInstanceState writes.
    	LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
    	// The first open can fail with UnsatisfiedLinkError when the SQLCipher native libraries
    	// are not yet loaded. The catch loads them with SQLiteDatabase.loadLibs and repeats the
    	// same open.
    	try {
            // Open database connection
            dbHelper = OneFileDbAdapter.getInstance(this);
            // The database file lives in the app's private files directory, and both open attempts
            // use this same path.
            String dbPath = getFilesDir() + "/onefile.db";
            dbHelper.openDatabase(dbPath);
        } catch (UnsatisfiedLinkError e) {
            // Load the native libraries
            Log.e(TAG , "Loading C libraries");
            SQLiteDatabase.loadLibs(this);
            // Open database connection
            dbHelper = OneFileDbAdapter.getInstance(this);
            String dbPath = getFilesDir() + "/onefile.db";
            dbHelper.openDatabase(dbPath);
        }
        // Retrieve global application and session data
        localStorage = ((AppStorage)getApplicationContext());
        userManager = localStorage.userManager;
        
        // Retrieve global application data
        localStorage.setAppStorageVariables(savedInstanceState);
        
        // Retrieve the assessment being previewed
        AssessmentID = savedInstanceState.getString("AssessmentID");
        
        // Retrieve user session data
        Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");
		// Bundle.getInt returns 0 for a missing key, so each numeric id read here falls back to 0
		// if absent.
		Integer userType = savedInstanceState.getInt("userType");
		
		User returnedUser = null;
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());
		// The saved userType selects the DAO: ASSESSOR looks the user up through AssessorDAO,
		// LEARNER through LearnerDAO.
		if(userType == User.ASSESSOR) {
			returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);
		}
		else if(userType == User.LEARNER) {
			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
		}
		// Server, domain and credentials from the bundle overwrite the fields of the record the
		// DAO returned.
		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;
		
		userManager.SetUserSession(returnedUser);
		
		// Retrieve learner session data
		Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID,serverID);
		userManager.SetLearnerSession(returnedLearner);
        
    }
    
    //////////////////////////////////
    // Save the activity's state
    //////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// Each key read back in restoreState is written here: userType, serverID, domain,
    	// oneFileID, username, password, LearnerOneFileID and AssessmentID. Renaming one on only
    	// one side breaks restoration.
    	Log.i(TAG, "onSaveInstanceState() Called");
        // Save user session data
        savedInstanceState.putInt("userType", this.userManager.GetUserSession().userType);
        savedInstanceState.putString("firstname", this.userManager.GetUserSession().firstname);
        savedInstanceState.putString("lastname", this.userManager.GetUserSession().lastname);
        savedInstanceState.putInt("serverID", this.userManager.GetUserSession().serverID);
        savedInstanceState.putString("domain", this.userManager.GetUserSession().domain);
        savedInstanceState.putInt("oneFileID", this.userManager.GetUserSession().oneFileID);
        savedInstanceState.putBoolean("encryptEvidence", this.userManager.GetUserSession().encryptEvidence);
        savedInstanceState.putInt("centreID", this.userManager.GetUserSession().centreID);
        savedInstanceState.putBoolean("WiFiOnly", this.userManager.GetUserSession().WiFiOnly);
        savedInstanceState.putString("username", this.userManager.GetUserSession().username);
        savedInstanceState.putString("password", this.userManager.GetUserSession().password);
        
        
        // Save learner session data
        savedInstanceState.putInt("LearnerOneFileID", this.userManager.GetLearnerSession().oneFileID);
        savedInstanceState.putString("AssessmentID", this.AssessmentID);
        // Save global application data
        savedInstanceState.putString("email", this.localStorage.email);
        savedInstanceState.putString("emailPassword", this.localStorage.emailPassword);
        savedInstanceState.putBoolean("emailSession", this.localStorage.emailSession);
        savedInstanceState.putBoolean("facebookSession", this.localStorage.facebookSession);
        savedInstanceState.putString("KeychainID", this.localStorage.KeychainID);
        savedInstanceState.putString("fbToken", this.localStorage.fbToken);
        savedInstanceState.putString("Password", this.localStorage.Password);
        // The super call lets Activity add its own view-hierarchy state to the same bundle.
        super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Resets the depth to 0 and fills the standards list, but only while the flipper shows child
     * 0.
     */
    private void loadStandardsSelector() {
        this.flipplerLevel = 0;
        if( this.flipper.getDisplayedChild() == 0) {
        // This cursor is passed to startManagingCursor, like the cursors for the other
        // levels.
        Cursor cursor = qualsDAO.fetchStandards( this.userManager.GetLearnerSession().oneFileID , this.localStorage.GAP_FILTER, this.userManager.GetUserSession().serverID);     
        // startManagingCursor ties the cursor's lifecycle to the activity, so it is not closed
        // here. The same call is made for the unit and element cursors.
        startManagingCursor(cursor);
        Log.i("STANDARDS COUNT:" , "IS " + cursor.getCount() ); 
       
        
        // generate UI
        String[] from = new String[] {"Title"};
        
        // and an array of the fields we want to bind those fields to
        int[] to = new int[] { R.id.gap_anaylsis_row_standard_title };
        
        // Now create a simple cursor adapter and set it to display
        standardsAdapter = new StandardsCursorAdapterPreview(this, R.layout.gap_anaylsis_standards_row,cursor, from, to);
        ListView StandardsList = (ListView)this.findViewById(R.id.gap_anaylsis_qualifications_selector);             
        StandardsList.setAdapter(standardsAdapter);
        
        // Each row carries the standard's id in a separate TextView. The tap handler parses that
        // text as an int and passes it to loadUnitsSelector.
        StandardsList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
               TextView TextStandardID = (TextView)v.findViewById(R.id.gap_anaylsis_row_standard_id);
               Log.i("wtf" , TextStandardID.getText() + "" );
               loadUnitsSelector( Integer.parseInt(TextStandardID.getText().toString()) );
            }
        });
        
        }
        
    }
    
    /**
     * Moves the flipper to child 1 from either side. From 0 it flips forward; from 2 it flips
     * back; at 1 it stays put.
     */
    private void loadUnitsSelector(final Integer standardID) {
        this.flipplerLevel = 1;
        Log.i("f level", this.flipper.getDisplayedChild() + "" );
        if( this.flipper.getDisplayedChild() == 0)
            this.flipper.showNext();
        else if( this.flipper.getDisplayedChild() == 2)
            this.flipper.showPrevious();
        
        // Units are limited to the current learner, the tapped standard and this assessment, on
        // the session user's server.
        Cursor cursor = qualsDAO.fetchAssessmentUnitsForPreview( this.userManager.GetLearnerSession().oneFileID,standardID, Integer.parseInt(this.AssessmentID), this.userManager.GetUserSession().serverID);     
        startManagingCursor(cursor);
        
        
        // generate UI
        String[] from = new String[] {"Title"};
        
        // and an array of the fields we want to bind those fields to
        int[] to = new int[] { R.id.gap_anaylsis_row_unit_title };
        
        // Now create a simple cursor adapter and set it to display
        unitsAdapter = new UnitsCursorAdapterPreview(this, R.layout.gap_anaylsis_units_row,cursor, from, to);
         ListView StandardsList = (ListView)this.findViewById(R.id.gap_anaylsis_units_selector);             
        StandardsList.setAdapter(unitsAdapter);
        
        // The header above the units list shows the title of the chosen standard.
        TextView progressUnitStandardTitle = (TextView) findViewById(R.id.progressUnitStandardTitle);
        progressUnitStandardTitle.setText( qualsDAO.getStandardTitle(standardID,this.userManager.GetUserSession().serverID ));
        
        // standardID reaches loadElementsSelector twice, once as an Integer for the element query
        // and once as a String that is later passed to loadRulesSelector.
        StandardsList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            	TextView TextStandardID = (TextView)v.findViewById(R.id.gap_anaylsis_row_unit_id);
                TextView TextStandardTitle = (TextView)v.findViewById(R.id.gap_anaylsis_row_unit_title);
                Log.i("unti id test", TextStandardID.getText()+ "");
                loadElementsSelector(standardID , TextStandardID.getText().toString() ,  true  , standardID.toString()  ,TextStandardTitle.getText().toString());
            }
        });
    }

    /**
     * The forward flag picks showNext or showPrevious. The only caller here passes true, moving
     * from units (child 1) to elements (child 2).
     */
    private void loadElementsSelector(final Integer standardID , final String UnitID ,final boolean forward , final String StandardID , final String UnitTitle) {
        this.flipplerLevel = 2;
        Log.i("f level", this.flipper.getDisplayedChild() + "" );
        if( forward)
            this.flipper.showNext();
        else
            this.flipper.showPrevious();
        
        // Unlike the units query, this one is keyed by the unit ID string taken from the tapped
        // row.
        Cursor cursor = qualsDAO.fetchElementsForDraftAssessmentPreview(  UnitID, this.userManager.GetLearnerSession().oneFileID,standardID , Integer.parseInt(this.AssessmentID), this.userManager.GetUserSession().serverID);     
        startManagingCursor(cursor);
        
        
        // generate UI
        String[] from = new String[] {"Title"};
        
        // and an array of the fields we want to bind those fields to
        int[] to = new int[] { R.id.gap_anaylsis_row_element_title };
        
        // Now create a simple cursor adapter and set it to display
        elementsAdapter = new ElementsCursorAdapter(this, R.layout.gap_anaylsis_elements_row,cursor, from, to);
         ListView StandardsList = (ListView)this.findViewById(R.id.gap_anaylsis_elements_selector);
        
        // The header above the elements list shows the title text read from the tapped unit row.
        TextView unitnametitle = (TextView) findViewById(R.id.unitnametitle);
        unitnametitle.setText(UnitTitle);
        StandardsList.setAdapter(elementsAdapter);
        
        StandardsList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            	TextView TextStandardID = (TextView)v.findViewById(R.id.gap_anaylsis_row_element_id);
               Log.i("Element id test preview" , TextStandardID.getText() + "" );
               loadRulesSelector(UnitID , TextStandardID.getText().toString() ,  true  , StandardID);
            }
        });
    }

    /**
     * Builds one merged list for the element. It has a header and a block of rules for each rule
     * category, then optional Performance Criteria and Range sections.
     */
    private void loadRulesSelector(final String unitID ,final String ElementID ,final boolean forward , final String StandardID) {
        this.flipplerLevel = 3;
        Log.i("f level", this.flipper.getDisplayedChild() + "" );
        if( forward)
            this.flipper.showNext();
        else
            this.flipper.showPrevious();
        Log.i("rule fetch" , " looking for rules under the element ID: " + ElementID);
        
        ListView RulesList = (ListView)this.findViewById(R.id.gap_anaylsis_rules_selector);
        
        //get rule categories
        HashMap<String, String> categories = new HashMap<String, String>();
        
        // Column 0 of this cursor is read as the category id and column 4 as its name.
        Cursor categoriesFinder = qualsDAO.fetchRuleCategoriesForAssessmentPreview(  ElementID, this.userManager.GetLearnerSession().oneFileID,unitID ,Integer.parseInt(this.AssessmentID), this.userManager.GetUserSession().serverID);
        
        categoriesFinder.moveToFirst();
        while (categoriesFinder.isAfterLast() == false) {
        	String categoryName = categoriesFinder.getString(4);
        	String categoryID = categoriesFinder.getString(0);
        	// Several rows can share a category id. Keeping only the first makes each category
        	// appear once. For example, rows with ids 7, 7 and 9 give two headings.
        	if(categories.containsKey(categoryID) != true) {
               	categories.put(categoryID, categoryName);
            }
        	categoriesFinder.moveToNext();
        }

        // This cursor is closed by hand because it was never passed to startManagingCursor and is
        // not needed once the map is filled.
        categoriesFinder.close();
        
        
        // Now create a simple cursor adapter and set it to display
        adapter = new MergeAdapter();
        Assessment_Preview_RulesCursorAdapter RulesInCategory;
        String [] from = new String[] {"RuleID"};
        int [] to = new int[] {R.id.gap_anaylsis_row_rule_title};
        // HashMap iteration order is unspecified, so the order of the category sections is not
        // fixed.
        Iterator<Map.Entry<String, String>> it = categories.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,String> pairs = (Map.Entry<String,String>)it.next();
            Cursor Subcursor = qualsDAO.fetchRulesForAssessmentPreview(  ElementID, this.userManager.GetLearnerSession().oneFileID,unitID ,pairs.getKey().toString(),Integer.parseInt(this.AssessmentID) , this.userManager.GetUserSession().serverID);
            this.startManagingCursor(Subcursor);
            
            RulesInCategory = new Assessment_Preview_RulesCursorAdapter(this,R.layout.assessment_editor_activity_rules_row, Subcursor, from, to);
            // The label is added before its adapter, so each heading sits directly above that
            // category's rules in the merged list.
            adapter.addView(buildLabel( pairs.getValue() ) );
            adapter.addAdapter(RulesInCategory);
            // Removing through the iterator empties the local map as it goes; nothing reads the
            // map afterwards.
            it.remove();
        }   
        
        // add performance criteria
        
        Cursor PCcursor = qualsDAO.fetchRules_PC( ElementID,  this.userManager.GetLearnerSession().oneFileID , unitID , Integer.valueOf(Integer.parseInt(this.AssessmentID)) , this.userManager.GetUserSession().serverID);
        startManagingCursor(PCcursor);
        // Performance Criteria and Range sections are added only when their cursors return rows.
        // The category sections above are added for every category found, without checking their
        // rule count.
        if(PCcursor.getCount() > 0) {
        	Assessment_Preview_RulesCursorAdapter RulesInPCCategory = new Assessment_Preview_RulesCursorAdapter(this,R.layout.assessment_editor_activity_rules_row, PCcursor, from, to);
        	adapter.addView(buildLabel("Performance Criteria"));
        	adapter.addAdapter(RulesInPCCategory);
        }
        
        // add RANGES
        Cursor RANGEcursor = qualsDAO.fetchRules_RANGE( ElementID,  this.userManager.GetLearnerSession().oneFileID , unitID , Integer.valueOf(Integer.parseInt(this.AssessmentID)) , this.userManager.GetUserSession().serverID);
        startManagingCursor(RANGEcursor);
        if(RANGEcursor.getCount() > 0) {
        	Assessment_Preview_RulesCursorAdapter RulesInRANGECategory = new Assessment_Preview_RulesCursorAdapter(this,R.layout.assessment_editor_activity_rules_row, RANGEcursor, from, to);
        	adapter.addView(buildLabel("Range"));
        	adapter.addAdapter(RulesInRANGECategory);
        }
        
        // and finally assign the adapter to the listview
        RulesList.setAdapter(adapter);
        
    }
    
    /**
     * Makes a plain centred section heading used as a separator row in the MergeAdapter. String
     * concatenation shows a null label as the text null.
     */
    private View buildLabel(String labelText) {
		TextView result = new TextView(this);
		result.setBackgroundResource(R.color.bgGrey);
		result.setTextColor(Color.BLACK);
		result.setGravity(Gravity.CENTER);
		result.setText("" + labelText);
		return(result);
	}
    
    //////////////////////////////
  	// Handle HARDWARE - BACK Button press
    //////////////////////////////
    @Override
  	public boolean onKeyDown(int keyCode, KeyEvent event)  {
  	    // The back key is always consumed here. Other keys go to the superclass.
  	    boolean handled = false;
  	    if (keyCode == KeyEvent.KEYCODE_BACK) {
  	    // Example: from the rules list (level 3, child 3), back gives level 2 and child 2, the
  	    // elements list. At level 0 the activity finishes.
  	    if( this.flipplerLevel > 0 ) {
  	    	// Back flips slide in from the left. The forward animations are restored right after,
  	    	// so the next tap flips in the usual direction.
  	    	this.flipper.setInAnimation(AppStorage.inFromLeftAnimation());
  	        this.flipper.setOutAnimation(AppStorage.outToRightAnimation());
  	        this.flipplerLevel--;
  	        this.flipper.showPrevious();
  	        this.flipper.setInAnimation(AppStorage.inFromRightAnimation());
  	        this.flipper.setOutAnimation(AppStorage.outToLeftAnimation());
  	    }
  	    else this.finish();
  	    handled = true;
  	}
  	    else handled = super.onKeyDown(keyCode, event);
  	    return handled;
  	}
    
    // Override so menu can not be toggled from this activity
    @Override
    protected void toggleMenu() {
    	// do nothing
    }

}
