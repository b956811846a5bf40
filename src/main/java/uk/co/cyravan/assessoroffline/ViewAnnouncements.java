/*
 * Lists the signed-in user's announcements from the local database and attaches the same left
 * sliding menu used on other screens. The cursor is reloaded on every resume, and the old one is
 * closed first. An empty result hides the list and shows a placeholder. Tapping any row opens
 * WebActivity when a connection is reported and shows an alert otherwise. Back opens or closes the
 * menu instead of leaving the screen.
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

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

public class ViewAnnouncements extends NomadActivity  {

	private ListView announcementsListView;
	private SlidingMenu menu;
	private Cursor announcements;
	private ViewAnnouncementsCursorAdapter announcementsAdapter;
	private UserManager userManager;
	private OneFileDbAdapter DBAdapter;
	private AppStorage localStorage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_announcements_view);
		
		// Records this screen in MenuFragment's static fields for both the assessor and learner
		// menus.
		MenuFragment.currentAssessorActivity = 6;
		MenuFragment.currentLearnerActivity = 4;

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 

		int width = displayMetrics.widthPixels; 
		int height = displayMetrics.heightPixels; 
		float widthInDp = ((float)width/displayMetrics.density); 
		float heightInDp = ((float)height/displayMetrics.density);

		if(Math.min(widthInDp, heightInDp)>720){	

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));			
			} else{

				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));	

			}

		}else{

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));	

			} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

				menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));	
			}

		}		

		menu.setFadeEnabled(true);
		menu.setFadeDegree(1.0f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu);


		if(fromSlidingMenu)
			menu.showMenu(false);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The open menu is closed before the offset is recalculated, using the same preference
		// keys and defaults as onCreate.
		if(menu.isMenuShowing())
			menu.toggle();

		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if(NomadUtility.getScreenSize() > 720){

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));				
			}else{

				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));	

			} 
		}else{

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));				
			} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

				menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));	

			}  
		}

	}

	/**
	 * setupDatabaseHelper must run first, because the query below needs DBAdapter and userManager.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupDatabaseHelper();


		// stopManagingCursor comes before close, so the activity no longer tracks the old cursor
		// once it is closed.
		if (announcements != null)
		{
			stopManagingCursor(announcements);
			announcements.close();
		}

		// startManagingCursor ties the new cursor to the activity's lifecycle.
		announcements = DBAdapter.getAllAnnouncementsForUser(userManager.GetUserSession().oneFileID,  userManager.GetUserSession().serverID);
		startManagingCursor(announcements);

		announcementsListView = (ListView) findViewById(R.id.viewAnnouncementsListView);
		
		// The count goes in the title only when it is non-zero; three rows give "Announcements
		// (3)".
		if (announcements.getCount() == 0)
		{
			setTitle("Announcements");
		} else {
			setTitle("Announcements (" + announcements.getCount() + ")");
		}
		
		if(announcements.getCount() == 0)
		{
			announcementsListView.setVisibility(ListView.GONE);
			RelativeLayout noAnnouncementsHolder = (RelativeLayout) findViewById(R.id.noAnnouncementsHolder);
			noAnnouncementsHolder.setVisibility(RelativeLayout.VISIBLE);
		} else {
			
			// Maps the cursor's "summary" column onto the announcement_title view in each row.
			String[] from = { "summary" };
			int[] to = { R.id.announcement_title };
			RelativeLayout noAnnouncementsHolder = (RelativeLayout) findViewById(R.id.noAnnouncementsHolder);
			noAnnouncementsHolder.setVisibility(RelativeLayout.VISIBLE);
			announcementsListView.setEmptyView(noAnnouncementsHolder);
			
			/* Create a cursor adapter for the list view */
			announcementsAdapter = new ViewAnnouncementsCursorAdapter(this, R.layout.view_announcements_item_row, announcements, from, to);
			
			/* Assign adapter to ListView */
			announcementsListView.setAdapter(announcementsAdapter);
			announcementsListView.setEmptyView(findViewById(R.id.evidence_room_is_empty));
			
			//Create a OnItemClickListener
			AdapterView.OnItemClickListener tasksListener = new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		        	showTask();

		    }

			}; 
			
			 /* Assign the listener to the list view */
			announcementsListView.setOnItemClickListener(tasksListener);
		}

		
	}

	private void showTasksWebView() {
		Intent activityIntent = new Intent(this, WebActivity.class);
		startActivity(activityIntent);
	}

	/**
	 * When localStorage reports a connection, the web view opens. Otherwise a single-button alert
	 * asks the user to connect.
	 */
	private void showTask() {

		if (localStorage.isOnline()) {
			if (userManager.GetUserSession().WiFiOnly) {
				if(localStorage.checkWifi()) {
					showTasksWebView();
				}
				else {
					showTasksWebView();
				}
			}
			else {
				showTasksWebView();
			}
		}
		else {
			displayAlertBox("Please connect to the Internet.", null, null, "OK", false, -1);
		}
	}

	

	/**
	 * The DB adapter and userManager are fetched only while still null, so repeated resumes reuse
	 * them. localStorage is refreshed on every call.
	 */
	private void setupDatabaseHelper()
	{
		localStorage = (AppStorage) getApplicationContext();

		if (DBAdapter == null)
		{
			DBAdapter = OneFileDbAdapter.getInstance(this);
		}
		
		if (userManager == null)
		{
			userManager = localStorage.userManager;
		}

	}
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId())
		{
			case android.R.id.home:
				menu.toggle();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected void toggleMenu() {
		if (menu != null) {
			menu.toggle();
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		if (fromSlidingMenu) 
			new AnimateMenu(menu, menuHideDelay).execute("");
	}
	
	/**
	 * Back opens or closes the sliding menu and never finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		toggleMenu();
	}

}
