/*
 * Shows the signed-in user's messages as a list inside a left sliding menu. onCreate builds the
 * menu and sets its offset from screen size and orientation. Each onResume reopens the messages
 * cursor, sets the title and empty state, and wires row clicks. A click reads the message ID
 * stored in the row and, when online, opens the server's message page in WebActivity.
 * setupDatabaseHelper fills localStorage, DBAdapter and userManager, which both the query and
 * showMessage rely on.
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
import com.slidingmenu.lib.SlidingMenu;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

public class ViewMessages extends NomadActivity{

    private ListView messagesListView;
    private ViewMessagesCursorAdapter messagesAdapter;

    private OneFileDbAdapter DBAdapter;
	/**
	 * Replaced on every onResume; the previous cursor is closed before the new query.
	 */
	private Cursor messagesCursor;
	private UserManager userManager;
	private AppStorage localStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_messages_view);
			
		//Sets the value of the current activity for the sliding menu one above is for assessor and one below is for learner
		MenuFragment.currentAssessorActivity = 5;
		MenuFragment.currentLearnerActivity = 3;		

        /* Sliding menu is setup */
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(1);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
        
        // Stored landscapeSliderSize and portrateSliderSize values override the defaults used
        // below when present.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                
        DisplayMetrics metrics = new DisplayMetrics ();
        getWindowManager().getDefaultDisplay ().getMetrics (metrics);
        int width = metrics.widthPixels;
    	int height = metrics.heightPixels;
    	// Pixel sizes are converted to dp and the smaller side is used, so the tablet test ignores
    	// orientation. For example, 1600 by 2560 px at density 2.0 gives 800 by 1280 dp; the
    	// minimum is 800, which is over 720, so the device counts as a tablet.
    	float densityDpi = metrics.density;
    	float widthInDp = (float)width/densityDpi;
    	float heightInDp = (float)height/densityDpi;
    	float minWidth = Math.min(widthInDp, heightInDp);
        
    	if(minWidth>720){//tablet

    		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
    			menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
    		}else{
    			menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
    		}
    		
    	}else{//mobile
    		// On a phone, an orientation that is neither landscape nor portrait leaves the behind
    		// offset unset.
    		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    		{
    			menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));
    		}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
    			menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));
    		} 
    	}
        menu.setFadeEnabled(true);
        menu.setFadeDegree(1.0f);
        menu.attachToActivity(this, 0);
        menu.setMenu(R.layout.menu);

        //Logic to decide if the menu is to be opened/closed  
        if (fromSlidingMenu == true){
            menu.showMenu(false);  
        }

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar home button opens or closes the sliding menu; any other item goes to the
        // base class.
        case android.R.id.home:
            menu.toggle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void toggleMenu(){
    	// menu is only assigned in onCreate, so this guards calls that arrive before it exists.
    	if(menu != null)
    		menu.toggle();
    }

    @Override
    protected void onPostResume(){

        super.onPostResume();

        /* Sliding Menu is animated */
        if (fromSlidingMenu == true){
            new AnimateMenu(this.menu, menuHideDelay).execute("");
        }       
    }

    @Override
    protected void onResume(){

        super.onResume();

		// Must run before the query, because the query below and showMessage use the DBAdapter,
		// userManager and localStorage set here.
		setupDatabaseHelper();

		// The old cursor is released from activity management before it is closed, so the activity
		// does not later requery or close it again.
		if (messagesCursor != null){
			stopManagingCursor(messagesCursor);
			messagesCursor.close();
		}
		
        // Only messages matching the session's oneFileID and serverID are returned.
        messagesCursor = DBAdapter.getAllMessagesForUser(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID);
        
        startManagingCursor(messagesCursor);

        messagesListView = (ListView) findViewById(R.id.viewMessagesListView);

        // The count appears only when there are messages; for example, three rows give the title
        // "Messages (3)".
        if (messagesCursor.getCount() == 0){
        	setTitle("Messages");
        }else{
        	setTitle("Messages (" + messagesCursor.getCount() +")");
        }
        
        // With no rows, the list is hidden and noMessagesHolder is shown; the adapter and click
        // listener are not set in that case.
        if (messagesCursor.getCount() == 0){
			messagesListView.setVisibility(View.GONE);
			RelativeLayout noMessagesHolder = (RelativeLayout) findViewById(R.id.noMessagesHolder);
			noMessagesHolder.setVisibility(View.VISIBLE);
        }else{
        	messagesListView.setVisibility(View.VISIBLE);
        	findViewById(R.id.noMessagesHolder).setVisibility(View.GONE);
        	// Maps the subject column to a row view for the base adapter, although
        	// ViewMessagesCursorAdapter fills its own views in bindView.
        	String[] labelFrom = new String[] {
        			"subject"
        	};

        	int[] labelTo = new int[] {
        			R.id.evidence_room_item_row_title
        	};   	

        	messagesAdapter = new ViewMessagesCursorAdapter(this, R.layout.view_messages_item_row, messagesCursor, labelFrom, labelTo);
        	messagesListView.setAdapter(messagesAdapter);
        	messagesListView.setEmptyView(findViewById(R.id.evidence_room_is_empty));
        	messagesAdapter.notifyDataSetChanged();
        	messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override
        		public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                
        			// the view in the row that holds the message ID
        			TextView message_objectID = (TextView) itemView.findViewById(R.id.message_objectID);
        			
        			// This text was written into the row by ViewMessagesCursorAdapter.bindView
        			// from the msgID column.
        			showMessage(message_objectID.getText().toString());        	
        			
        			System.out.println(message_objectID.getText().toString());
        		}
        	});
        }
    }
    
    /**
     * Builds the URL from the server website looked up by the session serverID, then
     * /messages/message_read.aspx?MessageID= and the ID. When online, each branch passes it to
     * WebActivity as URLToOpen, whatever the Wi-Fi preference or state.
     */
    private void showMessage(String msgObjectID){
    	if (localStorage.isOnline() == true){//Online
    		if (userManager.GetUserSession().WiFiOnly == true){//Prefrence is set to just use wifi
    			if (localStorage.checkWifi() == true){//connected to wifi
    	    		Intent startIntent;
    	    		
    	        	startIntent = new Intent(this, WebActivity.class);
    	        	startIntent.putExtra("URLToOpen", DBAdapter.getServerWebsiteFromServerID(userManager.GetUserSession().serverID) + "/messages/message_read.aspx?MessageID=" + msgObjectID);
    				startActivity(startIntent);    				
    			}else{//no wifi, the message is opened anyway
    	    		Intent startIntent;
    	    		
    	        	startIntent = new Intent(this, WebActivity.class);
    	        	startIntent.putExtra("URLToOpen", DBAdapter.getServerWebsiteFromServerID(userManager.GetUserSession().serverID) + "/messages/message_read.aspx?MessageID=" + msgObjectID);
    				startActivity(startIntent); 
    			}
    		}else{//Prefrence is set to use any connection so 3g is fine.
    			Intent startIntent;
	    		
	        	startIntent = new Intent(this, WebActivity.class);
	        	startIntent.putExtra("URLToOpen", DBAdapter.getServerWebsiteFromServerID(userManager.GetUserSession().serverID) + "/messages/message_read.aspx?MessageID=" + msgObjectID);
				startActivity(startIntent); 
    		}
    	}else{//Offline - error.
    		// Offline, no page is opened and only an alert with an OK button is shown.
    		displayAlertBox("Please connect to the Internet.",null,null,"OK",false,-1);
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// An open menu is closed before its offset is set again for the new configuration.
    	if (menu.isMenuShowing()){
    		menu.toggle();
    	}
    	
    	SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
    	// The tablet test here calls NomadUtility.getScreenSize rather than repeating the dp
    	// calculation from onCreate; the preference keys and defaults match onCreate.
    	if(NomadUtility.getScreenSize()>720){//tablet

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
			}else{
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
			}
			
		}else{//mobile
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));
			}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));
			} 
		}
    }

	/**
	 * localStorage is taken from the application context on every call, while DBAdapter and
	 * userManager are fetched only the first time and then kept.
	 */
	private void setupDatabaseHelper(){
		
		localStorage = ((AppStorage) getApplicationContext());
		
		if (DBAdapter == null){
			DBAdapter = OneFileDbAdapter.getInstance(this);
		}
		
		if (userManager == null){
			userManager = localStorage.userManager;
		}
	}      
}//End Class
