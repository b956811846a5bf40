/*
 * Lists the users from AssessorDAO.getAllLoggedInUsers so support staff can pick one and start a
 * session as that user. onCreate opens the local database, loading the SQLCipher native libraries
 * if needed, and takes the shared UserManager from the application object. onStart runs the query
 * and binds the list each time the activity becomes visible, and onDestroy closes the cursor. A
 * tap reads the row's id, serverID and userType, loads the assessor or learner from the matching
 * DAO, stores it as the session user and opens LearnerDashboard.
 */
package uk.co.cyravan.assessoroffline.techsupport;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.login.LoginActivity;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Activity that displays the list of assessors
 * and learners that can be selected when
 * supporting a user.
 */
public class SupportUserLoginPage extends SherlockFragmentActivity{

	private OneFileDbAdapter dbHelper;
	private Menu optionsMenu;
	
	
	private AssessorDAO DAO;
	private Cursor users;
	private ListView userList;
	private UserManager userManager;
	private AppStorage localStorage;
	private User returnedUser;
	
	@Override
	public void onCreate(Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assessments_activity);
		
		// The reused layout's segmented control is hidden, leaving only the list.
		LinearLayout SegmentedControl = (LinearLayout) findViewById(R.id.segented_holder);
		SegmentedControl.setVisibility(View.GONE);
		
		/**
		 * Opens the database; if the SQLCipher native
		 * libraries are not loaded yet, loads them and
		 * opens it again.
		 */
		try{
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = this.getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}
		catch(UnsatisfiedLinkError e){
			SQLiteDatabase.loadLibs(this);
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = this.getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}
		
		// The application object is cast to AppStorage, so a different application class would
		// throw ClassCastException here.
		localStorage = (AppStorage) this.getApplicationContext();
		userManager = localStorage.userManager;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		userList = (ListView) findViewById(R.id.draft_assessments_list);
		
		DAO = new AssessorDAO(this);
		// onStart can run again when the activity returns to view, so the previous cursor is
		// closed before a new one replaces it.
		if (users != null) {
			users.close();
		}
		users = DAO.getAllLoggedInUsers();
		
		// Only _id is mapped to android.R.id.text1; the visible name and label are set in
		// SupportUserCursorAdapter.bindView.
		SupportUserCursorAdapter userListAdapter = new SupportUserCursorAdapter(this, R.layout.support_users_list, users, new String[]{"_id"}, new int[] {android.R.id.text1},getApplicationContext());
		userList.setAdapter(userListAdapter);
		
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The shared cursor is moved to the tapped row before its columns are read. Rows
				// whose userType is neither "1" nor "2" do nothing.
				users.moveToPosition(position);

				Integer userID = users.getInt(users.getColumnIndex("_id"));
				Integer serverID = users.getInt(users.getColumnIndex("serverID"));
				
				// Assessor.
				if (users.getString(users.getColumnIndex("userType")).equals("1")) {
					performAssessorLogin(userID, serverID);
				}
				// Learner.
				else if (users.getString(users.getColumnIndex("userType")).equals("2")) {
					performLearnerLogin(userID, serverID);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		if (users != null) {
			users.close();
		}
		super.onDestroy();
	}
	
	/**
	 * Loads the assessor by id and server, gives it a fixed password string and stores it as the
	 * session user before opening the dashboard.
	 */
	private void performAssessorLogin(Integer userID, Integer serverID){
		returnedUser = DAO.getAssessorFromOneFileID(userID, serverID);

		returnedUser.password = "NOTINUSE";
		userManager.SetUserSession(returnedUser);
		Intent intent = new Intent(this, LearnerDashboard.class);
		startActivity(intent);
	}
	
	private void performLearnerLogin(Integer userID, Integer serverID){
		LearnerDAO DAO = new LearnerDAO(getApplicationContext());
		returnedUser = DAO.getLearnerFromOneFileID(userID, serverID);

		// userType is forced to LEARNER before the session is stored, and the same object is also
		// stored as the learner session.
		returnedUser.userType = User.LEARNER;
		userManager.SetUserSession(returnedUser);
		
		// The password is set on the object GetUserSession returns, after SetUserSession has
		// stored it.
		userManager.GetUserSession().password = "NOTINUSE";

		userManager.SetLearnerSession((Learner) returnedUser);
		Intent intent = new Intent(this, LearnerDashboard.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.optionsMenu = menu;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.support_user_select_activity_menu, optionsMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Only the cancel item is handled here; any other item falls through to the superclass.
		switch (item.getItemId()) {
		case R.id.cancel:
			goToLoginScreen();
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Opens LoginActivity without finishing this activity, so this activity stays on the back
	 * stack.
	 */
	private void goToLoginScreen() {
		Intent toLoginIntent = new Intent(this, LoginActivity.class);
		startActivity(toLoginIntent);
	}
}
