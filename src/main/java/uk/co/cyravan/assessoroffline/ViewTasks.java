/*
 * Shows the signed-in user's tasks in a list and opens a tapped task either in a local editor or
 * on the server's web site. setupData queries tasks for the session user, binds them through
 * ViewTasksCursorAdapter and wires row taps to showTask, which checks the local database and, on a
 * match, asks where to open the task. The answer comes back through onPositiveSelection or
 * onCancelSelection, which read the task fields, localID and assessmentType saved by showTask and
 * itemExistsOnNomad. A left sliding menu sized from screen width, orientation and stored
 * preferences is also built and resized on configuration changes.
 */
package uk.co.cyravan.assessoroffline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.Log;
import com.slidingmenu.lib.SlidingMenu;

import uk.co.cyravan.assessoroffline.assessment.AssessmentEditorActivity;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentPlanEditorActivity;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.review.ReviewEditorActivity;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

public class ViewTasks extends NomadActivity {
	private OneFileDbAdapter DBAdapter;
	private AppStorage localStorage;
	private UserManager userManager;
	private SlidingMenu menu;
	
	private ViewTasksCursorAdapter messagesAdapter;
	private Cursor tasksCursor;
	private ListView tasksListView;
	
	/**
	 * Task category codes as they appear in the cursor's categoryID column; they are compared as
	 * text, so assessment matches "1", plan "4" and review "11".
	 */
	private final Integer assessment = 1;
	private final Integer plan = 4;
	private final Integer review = 11;
	
	/**
	 * Set by itemExistsOnNomad from the matched local row's _id and later passed to the editor
	 * started by loadTaskOnNomad.
	 */
	private Integer localID;
	private String objectID;
	private String learnerID;
	/**
	 * Only written for assessment tasks: draftAssessment when isWrittenQuestion is 0, otherwise
	 * writtenQuestionAssessment.
	 */
	private Integer assessmentType;
	
	/**
	 * Saved by showTask so the dialog callbacks can reopen the same task after the user chooses.
	 */
	private String taskID;
	private String selectedCatagoryID;
	
	public Integer draftAssessment = 3;
	public Integer writtenQuestionAssessment = 4;
	
	/**
	 * Dialog id passed to displayAlertBox in showTask; both selection callbacks act only when they
	 * receive it.
	 */
	public Integer loadFromNomadOrOnefile = 1;
	
	private CustomTerminology terminology = CustomTerminology.getInstance();
	
	 @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);		
	    setContentView(R.layout.view_tasks_view);
	    
	    MenuFragment.currentAssessorActivity = 4;
		MenuFragment.currentLearnerActivity = 2;
		
	    // The menu must exist before setupData and the later lifecycle callbacks, which toggle or
	    // animate it without a null check.
	    setUpSideMenu();  
	    setupData();    
	 }  
	 
	 /** 
	  * ActionBar Sherlock
	  */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemClicked = false;
		switch (item.getItemId()) {
		    case android.R.id.home:	
		    	menu.toggle();
		    	itemClicked = true;				
		        break;
	    default:
	    	itemClicked = super.onOptionsItemSelected(item);
	    	break;		    
	    }
		return itemClicked;
	}
	
	@Override
	protected void toggleMenu(){
		if (menu != null){
			menu.toggle();
		}
	}
	
	@Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	     
	     // Closes an open menu before its offset is recomputed for the new orientation.
	     if (menu.isMenuShowing())
	    	 menu.toggle();
	     
	     SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	     
	     // Same sizing rule as setUpSideMenu, using NomadUtility.getScreenSize() instead of the
	     // measured smallest width; in the smaller case an orientation that is neither landscape
	     // nor portrait leaves the offset unchanged.
	     if (NomadUtility.getScreenSize() > 720) {
	    	  if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	 	    	 menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
	 	     else
	 	    	 menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
	     } else {
	    	 if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		    	 menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));
		     else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		    	 menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));
	     }
	     	     
	 }
	 
	 @Override
	 protected void onPostResume() {
	   super.onPostResume();
	   
	   // fromSlidingMenu is inherited; when set, setUpSideMenu already opened the menu, and
	   // AnimateMenu is run with menuHideDelay.
	   if (fromSlidingMenu)
		   new AnimateMenu(menu, menuHideDelay).execute("");
	 }
	 
	 @Override
	  protected void onResume() {
	    super.onResume();
	    // Requeries on every resume so tasks changed in an editor show up on return.
	    setupData();  
	 }
	 
	 /**
	  * Runs from both onCreate and onResume, so on first launch the query runs twice.
	  */
	 private void setupData(){
		 setupDatabaseHelper();
		 
		 // Closes and stops managing the previous cursor before replacing it, so repeated calls
		 // don't leave the old cursor open.
		 if (tasksCursor != null){
			 stopManagingCursor(tasksCursor);
			 tasksCursor.close();
		 }
		 
		 tasksCursor = DBAdapter.getAllTasksForUser(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID);
		 startManagingCursor(tasksCursor);
		 tasksListView = (ListView) findViewById(R.id.viewTasksListView);
		 tasksListView.setSmoothScrollbarEnabled(true);
		 // Title carries the row count, e.g. three tasks gives "Tasks (3)"; zero gives plain
		 // "Tasks".
		 if (tasksCursor.getCount() == 0){
			 setTitle("Tasks");
		 }else{
			 setTitle("Tasks (" + tasksCursor.getCount() + ")"); 
		 }
		 
		 // With no rows the list is hidden and the no-tasks panel shown, and no adapter or click
		 // listener is attached.
		 if (tasksCursor.getCount() == 0){
			 tasksListView.setVisibility(View.GONE);
		     RelativeLayout noTasksHolder = (RelativeLayout)findViewById(R.id.noTasksHolder);	     
		     noTasksHolder.setVisibility(View.VISIBLE);
		 }else{
			 
			 tasksListView.setVisibility(View.VISIBLE);
			 findViewById(R.id.noTasksHolder).setVisibility(View.GONE);
			 // The from/to mapping is passed on to SimpleCursorAdapter, but the adapter's own
			 // bindView fills every field.
			 String[] from = new String[] {"details"};
			 int[] to = new int[] {R.id.task};
			 messagesAdapter = new ViewTasksCursorAdapter(this, R.layout.view_tasks_item_row, tasksCursor, from, to);
			 tasksListView.setAdapter(messagesAdapter);
			 tasksListView.setEmptyView(findViewById(R.id.evidence_room_is_empty));
			 messagesAdapter.notifyDataSetChanged();
			 
			 tasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	             @Override
	             public void onItemClick(AdapterView<?> parent, View view, int position,  
	                     long id) {
	            	 	            	 		            	 	
	            	 // Task values are read back from the row's TextViews, which the adapter's
	            	 // bindView filled from the same cursor row.
	            	 TextView task_ID = (TextView) view.findViewById(R.id.task_ID); 
	            	 TextView task_categoryID = (TextView) view.findViewById(R.id.task_categoryID);
	            	 TextView task_objectID = (TextView) view.findViewById(R.id.task_objectID);
	            	 TextView task_learnerID = (TextView) view.findViewById(R.id.task_learnerID);
	            	 String taskID = task_ID.getText().toString();
	            	 String categoryID = task_categoryID.getText().toString();
	            	 String objectID = task_objectID.getText().toString();
	            	 String learnerID = task_learnerID.getText().toString();
	            	 
	            	 Log.i("///// CategoryID: " + categoryID);
	            	 showTask(taskID, categoryID, objectID, learnerID);
	             }           
	         });
		 }
	 }
	 
	 private void showTasksWebView(String taskID, String categoryID, String objectID, String learnerID){
		 Intent activityIntent = new Intent(this, WebActivity.class);
		 activityIntent.putExtra("URLToOpen", DBAdapter.getServerWebsiteFromServerID(userManager.GetUserSession().serverID) + "/tasks/task_redirect.aspx?Category=" + categoryID + "&ObjectID=" + objectID + "&LearnerID=" + learnerID + "&taskID=" + taskID);
		 startActivity(activityIntent);
	 }
	 
	 private void showTask(String taskID, String categoryID, String objectID, String learnerID){
		selectedCatagoryID = categoryID;
		this.taskID = taskID;
		this.objectID = objectID;
		this.learnerID = learnerID;
		
		// itemExistsOnNomad also stores localID, assessmentType and the learner session, which
		// loadTaskOnNomad needs if the user picks the local option.
		if (itemExistsOnNomad(taskID, categoryID, objectID, learnerID)){
			String type = "";
			
			if (categoryID.equals(assessment + "")){
				type = terminology.getAssessment();
			}else if (categoryID.equals(plan + "")){
				type = terminology.getAssessmentPlan();
			}else if (categoryID.equals(review + "")){
				type = "Review";
			}
			
			// The message ends with an empty type for a category other than 1, 4 or 11, though
			// such categories make itemExistsOnNomad return false first.
			displayAlertBox("Where would you like to open this " + type, "Nomad", "Cancel", "OneFile", false, loadFromNomadOrOnefile);
		}else{
			loadTaskInWebView(taskID, categoryID, objectID, learnerID);
		}
	}
	 
	/**
	 * Returns true only when the local query for the category finds at least one row whose id
	 * column equals objectID. For example, category "4" with objectID "52" searches
	 * assessment_plans.onefile_id = 52. Any other category skips the query and returns false, so
	 * the task goes straight to the web view.
	 */
	private boolean itemExistsOnNomad(String taskID, String categoryID, String objectID, String learnerID){
		boolean doesItemExist = false;
		String itemExistsOnNomadQuery = null;
		Boolean skipCheck = false;
		
		if (categoryID.equals(assessment + "")){
			itemExistsOnNomadQuery = "SELECT a._id, a.isWrittenQuestion FROM assessments a WHERE a.AssessmentID = ?";
		}else if (categoryID.equals(plan + "")){
			itemExistsOnNomadQuery = "SELECT ap._id FROM assessment_plans ap WHERE ap.onefile_id = ?";
		}else if (categoryID.equals(review + "")){
			itemExistsOnNomadQuery = "SELECT r._id FROM tbl_review r WHERE r.review_id = ?";
		}else{
			skipCheck = true;
		}
		
		if (skipCheck == false){
			
			final String[] params = new String[] {objectID};
			Cursor itemExists = DBAdapter.getDB().rawQuery(itemExistsOnNomadQuery, params);
			 
			doesItemExist = (itemExists.getCount() <= 0) ? false : true;
			 
			Log.i("/// doesobjectID "+objectID);
			Log.i("/// doesitemExistsOnNomadQuery "+itemExistsOnNomadQuery);
			Log.i("/// doesItemExist "+doesItemExist);
			 
			// Only the first matching row is used when several share the objectID.
			if (doesItemExist == true){
						 					
				itemExists.moveToFirst();
			   
			   //get learner
			   LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
			   // Integer.parseInt throws NumberFormatException when the row's learnerID text is
			   // empty or non-numeric.
			   userManager.SetLearnerSession(learnerDAO.getLearnerFromOneFileID(Integer.parseInt(learnerID), userManager.GetUserSession().serverID));			   			   
			   localID = itemExists.getInt(itemExists.getColumnIndex("_id"));
			   			   			   			
			   if (categoryID.equals(assessment + "")){
				   if (itemExists.getInt(itemExists.getColumnIndex("isWrittenQuestion")) == 0){
					   assessmentType = draftAssessment;
				   }else{
					   assessmentType = writtenQuestionAssessment;					   
				   }
			   }			   			   			   
			}
			itemExists.close();
		}
		return doesItemExist;
	}
	 
	 /**
	  * Fetches the shared DB adapter and user manager once and keeps them; localStorage is re-read
	  * from the application context on every call.
	  */
	 private void setupDatabaseHelper(){	
		 localStorage = (AppStorage) getApplicationContext();

		 if (DBAdapter == null) {
 			DBAdapter =  OneFileDbAdapter.getInstance(this); 
 		 }
		 
		 if (userManager == null){			 
			 userManager = localStorage.userManager;  
		 }
	 }
		 
	 // Sliding Menu
	 private void setUpSideMenu()
	 {
		 menu = new SlidingMenu(this);
		 menu.setMode(SlidingMenu.LEFT);				
		 // Set the touch mode the side menu will appear when touched
		 menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		 // Set the shadow
		 menu.setShadowWidthRes(R.dimen.shadow_width);
		 menu.setShadowDrawable(R.drawable.shadow);
		 // The behind offset set below governs the visible menu size.
		 menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		 
		 SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 
		 /**
		  *  SlidingMenu, this does not seem to resize corectly with Screen size. Get screen size from metrics.
		  */
		 DisplayMetrics displayMetrics = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				         
		 int widthPixels = displayMetrics.widthPixels;
		 int heightPixels = displayMetrics.heightPixels;
				          
		 float scaleFactor = displayMetrics.density;
				         
		 // Pixels divided by density give dp, e.g. 1600x2560 px at density 2.0 is 800x1280 dp, so
		 // smallestWidth is 800.
		 float widthDp = widthPixels / scaleFactor;
		 float heightDp = heightPixels / scaleFactor;
				          
		 float smallestWidth = Math.min(widthDp, heightDp);
		 				          
		 // Above 720 dp the stored slider size defaults to 1300, otherwise to 75; in the small
		 // case an orientation that is neither landscape nor portrait sets no offset.
		 if (smallestWidth > 720 ) {
		    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)						 
				 menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
			 else
				 menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
		  } else {
			 if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)						 
				 menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));
			 else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				 menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));						  
		  }
	 
		 menu.setFadeEnabled(true);
		 menu.setFadeDegree(1.0f);
		 menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW); 
		 menu.setMenu(R.layout.menu);
		  
		 if (fromSlidingMenu)
			 menu.showMenu(false);
	 }
	 
	private void loadTaskInWebView(String taskID, String categoryID, String objectID, String learnerID){
		// When offline, only an alert is shown and nothing opens. When online, each branch here
		// opens the web view.
		if (localStorage.isOnline()){
			 if (userManager.GetUserSession().WiFiOnly == true){
				 if (localStorage.checkWifi() == true){
					 showTasksWebView(taskID, categoryID, objectID, learnerID);
				 }else{
					 showTasksWebView(taskID, categoryID, objectID, learnerID);
				 }
			 }else{
				 showTasksWebView(taskID, categoryID, objectID, learnerID);
			 }
		}else{
			 displayAlertBox("Please connect to the Internet.", null, null, "OK", false, -1);
		}
	}
	
	/**
	 * Depends on localID and assessmentType left by itemExistsOnNomad for the same task. A
	 * category other than 1, 4 or 11 starts nothing, and a non-numeric categoryID makes parseInt
	 * throw.
	 */
	private void loadTaskOnNomad(String categoryID){
		if (Integer.parseInt(categoryID) == assessment){
			Intent i = new Intent(this, AssessmentEditorActivity.class);
			i.putExtra("assessmentID", localID + "");
			i.putExtra("pending", true);
			i.putExtra("assessmentType", assessmentType);
			// Request code 101 tags the result that comes back from the assessment editor.
			startActivityForResult(i, 101);
		}else if (Integer.parseInt(categoryID) == plan){
			Intent i = new Intent(this, AssessmentPlanEditorActivity.class);
			i.putExtra("planID", localID + "");
			startActivity(i);
		}else if (Integer.parseInt(categoryID) == review){
			Intent i = new Intent(this, ReviewEditorActivity.class);
			i.putExtra("localID", localID);
			startActivity(i); 
		}				
	} 
	
	@Override
	public void onPositiveSelection(Integer taskID) {
		if (taskID == loadFromNomadOrOnefile) 
			loadTaskOnNomad(selectedCatagoryID);
	}
	
	@Override
	public void onCancelSelection(Integer taskID) {
		if (taskID == loadFromNomadOrOnefile) 
			loadTaskInWebView(this.taskID, selectedCatagoryID, objectID, learnerID);	
	}
}
