/*
 * Shows the server's website in a WebView beneath a sliding side menu, and signs the user in to it
 * with a ticket cookie. onCreate sizes the menu from stored preferences and rebuilds the session
 * after rotation. It then looks up the website for the session's server and asks for
 * authentication when no cookie exists for it or when the signed-in oneFileID differs from
 * LearnerDashboard.lastValue. Confirming that dialog (task -1) runs callWebService, which stores
 * the ticket as the AuthTicket cookie and loads URLToOpen. The web clients sync cookies when pages
 * finish, and the chrome client dismisses the loading dialog once progress passes 75.
 */
package uk.co.cyravan.assessoroffline;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;
import uk.co.cyravan.assessoroffline.ws.OneFileLoginWS;

// Suppress warning for SetJavaScriptEnabled
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends NomadActivity implements SyncTaskCallback {
	/**
	 * Created in callWebService for the current user's oneFileID and serverID; its
	 * authentication() result becomes the AuthTicket cookie value.
	 */
	private OneFileLoginWS logInWebService;
	private WebView webview;

	/**
	 * Shown by task 1 and dismissed by a web client's onPageFinished while
	 * redirectAfterAuthentication is set.
	 */
	private ProgressDialog authenticationProgressBar;
	/**
	 * Loading dialog for the main WebView; NomadChromeClient dismisses it when progress passes 75,
	 * and it stays null until a load has been started.
	 */
	private ProgressDialog progressBar;

	/**
	 * Page to show, taken from the "URLToOpen" intent extra; an empty value makes onCreate use the
	 * server website instead.
	 */
	private String URLToOpen = "";
	/**
	 * Website for the session's server, looked up through OneFileDbAdapter; it is also the URL
	 * that the auth cookie is stored and checked against.
	 */
	private String website = "";

	/**
	 * Set just before task 1 posts the website. The next onPageFinished clears it and loads
	 * URLToOpen in the main WebView, so that redirect happens once.
	 */
	private boolean redirectAfterAuthentication = false;
	
	/**
	 * When true, onCreate opens the menu at once and onPostResume runs AnimateMenu on it.
	 */
	protected boolean fromSlidingMenu = false;

	private SlidingMenu menu;

	private CookieManager cookieManager;
	
		private static String TAG = "WebActivity";
	
	
	private OneFileDbAdapter DBAdapter;
	
	private UserManager userManager;
    private AppStorage localStorage;

	/**
	 * Signed-in user's oneFileID, compared with LearnerDashboard.lastValue to detect a change of
	 * user.
	 */
	private Integer result;
	

	@Override
	protected void onPause() {
		super.onPause();
		// Cookie syncing is paused with the activity and restarted in onResume; both need the
		// CookieSyncManager instance created in onCreate.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}


	    /**
	    *
	    * When orientation changes closes the menu and resizes it
	    *
	    ***/
	   @Override
	   public void onConfigurationChanged(Configuration newConfig) { 
	       super.onConfigurationChanged(newConfig);
	   
	       // An open menu is closed before its offset is recomputed for the new orientation.
	       if(menu.isMenuShowing()){
	           menu.toggle();
	       }
	       
	       
	       SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	       // Screens over 720 default to a 1300 px offset and others to 75, and saved
	       // "landscapeSliderSize" or "portrateSliderSize" preferences override either default. On
	       // large screens every non-landscape orientation uses the portrait key. On small screens
	       // an orientation that is neither landscape nor portrait leaves the offset unchanged.
	       if(NomadUtility.getScreenSize()>720){
	    	  
	    	   if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
	    		   menu.setBehindOffset(shared.getInt("landscapeSliderSize",1300)); 
	    	   }else{
	    		   menu.setBehindOffset(shared.getInt("portrateSliderSize",1300)); 
	    	   }	    	   
	    	   
	       }else{
	    	   if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
	    		   menu.setBehindOffset(shared.getInt("landscapeSliderSize",75)); 
	    	   }else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
	    		   menu.setBehindOffset(shared.getInt("portrateSliderSize",75)); 
	    	   }
	       }
	       
	       
	   
	   }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Online Version");
		setTitleColor(getResources().getColor(R.color.nomadblue));
		
		// Records this screen's index in MenuFragment separately for learner and assessor menus.
		MenuFragment.currentLearnerActivity = 6;
		MenuFragment.currentAssessorActivity = 8;

		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		menu.setMode(0);

		menu.setTouchModeAbove(1);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        
        menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
       
         
         
         SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
         
    	// Smallest width in dp decides the default offset. For example, 1600x2560 px at density
    	// 2.0 is 800x1280 dp, so the smallest side is 800 and the 1300 default applies. 720x1280
    	// px at density 2.0 gives 360, so the default is 75.
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int widthPixels = metrics.widthPixels;
    	int heightPixels = metrics.heightPixels;
    	float scaleFactor = metrics.density;
    	float widthDp = widthPixels / scaleFactor;
    	float heightDp = heightPixels / scaleFactor;
    	float smallestWidth = Math.min(widthDp, heightDp);
         
         if(smallestWidth>720){
        	 
    		   if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
    			   menu.setBehindOffset(shared.getInt("landscapeSliderSize",1300)); 
    		   }else{
    			   menu.setBehindOffset(shared.getInt("portrateSliderSize",1300)); 
    		   }
           }else{
        	   if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
        		   menu.setBehindOffset(shared.getInt("landscapeSliderSize",75)); 
    	       }else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
    	    	   menu.setBehindOffset(shared.getInt("portrateSliderSize",75)); 
    	       }
           }
         
         menu.setFadeEnabled(true);
         menu.setFadeDegree(1f);
         // The menu must be attached to the activity before its layout is set and before showMenu
         // is called.
         menu.attachToActivity(this, 0);
         menu.setMenu(R.layout.menu);

         if (fromSlidingMenu == true) menu.showMenu(false); // Show the menu when opened from the sliding menu

		// Replaces the touch mode set earlier, after the menu is fully configured.
		menu.setTouchModeAbove(2);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			URLToOpen = extras.getString("URLToOpen");

		}


		// The cast requires the application class to be AppStorage; userManager there holds the
		// signed-in user and learner sessions.
		localStorage = (AppStorage) getApplicationContext();
		userManager = localStorage.userManager;
		
		// CookieSyncManager.createInstance must run before any getInstance call, including the
		// ones in onResume, onPause and the web clients.
		CookieSyncManager.createInstance(getApplicationContext()); 
		CookieManager.getInstance().setAcceptCookie(true);
		cookieManager = CookieManager.getInstance();
		
		
		// Must run before the website lookup below, because restoreState reopens the database and
		// rebuilds the user session that the lookup reads.
		if (savedInstanceState != null) {
			//Initializing session managers
			restoreState(savedInstanceState);
		}
	    DBAdapter = OneFileDbAdapter.getInstance(this);
		website = DBAdapter.getServerWebsiteFromServerID(userManager.GetUserSession().serverID);

		// The site's ticket belongs to the signed-in user, so another user needs a new one.
		result = userManager.GetUserSession().oneFileID;
		
		// Authentication is requested when there is no cookie, or when the cookie belongs to
		// another user. For example, if lastValue is 123 and the current oneFileID is 456, the
		// dialog appears. A null lastValue also fails equals, so the dialog appears then too.
		if (cookieManager.getCookie(website) == null){ 
			Authenticate(); 
		}else{
			if(!result.equals(LearnerDashboard.lastValue)){
				Authenticate();
			}
		}
		
		// Store value so we know when to check for a new cookie
		LearnerDashboard.lastValue = result;
		

		// Creates the WebView, which both the loads below and the later callWebService use.
		setUpWebView();

		// With no target, the site itself is posted. Otherwise the target loads only if a cookie
		// already exists; without one, loading waits until callWebService runs from the dialog.
		if (URLToOpen.equals("")){
			URLToOpen = website;
			progressBar = ProgressDialog.show(this, null, "Loading...");
			webview.postUrl(URLToOpen, null);

		} else {
			// Check that a cookie exists before attempting to load the URL
			if(cookieManager.getCookie(website) != null){
				progressBar = ProgressDialog.show(this, null, "Loading...");
				webview.loadUrl(URLToOpen);
			}
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
         switch (item.getItemId())
         {
         // The action-bar home icon opens or closes the sliding menu.
         case android.R.id.home:
        	 menu.toggle();
        	 return true;
         default:
        	 return super.onOptionsItemSelected(item);  
         }
    }
	 
	 @Override
	    protected void toggleMenu(){
	    	// Guards calls made before onCreate has built the menu.
	    	if(menu!=null){
	    		menu.toggle();
	    	}
	    }
	 
	 @Override
	 	protected void onPostResume() {
		 	super.onPostResume();
		 	
		 	 if(fromSlidingMenu==true){
	      	   	   // Animates the menu after resume using the inherited menuHideDelay.
	      	   	   new AnimateMenu(menu,menuHideDelay).execute("");
	         } 
		 	
		}
	 
	public void homeButtonPressed(View v){
      	// Closes this screen and returns to the one below it in the back stack.
      	finish();
      }


	//  Override method from NomadActivity
	
	@Override
	public void onPositiveSelection(Integer taskID) {

		// Task 1 posts the website from a detached WebView that only establishes cookies; its
		// client then redirects the main WebView to URLToOpen. Task -1 comes from Authenticate and
		// fetches the ticket through callWebService. Other task IDs do nothing.
		switch (taskID) {
		case 1:
            WebView authWebview = new WebView(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                authWebview.setWebViewClient(new NomadCompatibilityWebViewClient());
            } else { 
                authWebview.setWebViewClient(new NomadWebViewClient());
            }

			authenticationProgressBar =
					ProgressDialog.show(this, "OneFile Nomad", "Authenticating...");
			authenticationProgressBar.setCancelable(false);

	        redirectAfterAuthentication = true;
			authWebview.postUrl(website, null);
			break;
		case -1:
            WebView authWebview2 = new WebView(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                authWebview2.setWebViewClient(new NomadCompatibilityWebViewClient());
            } else { 
                authWebview2.setWebViewClient(new NomadWebViewClient());
            }

			callWebService();
			break;

		}
	}

	@Override
	protected void displayAlertBox(String Message, String PositiveText,
			String NegativeText, String CancelText, Boolean isCancelable,
			Integer taskID) {

		// The dialog reports the chosen button back to this activity with the given taskID, so
		// onPositiveSelection decides what happens next.
		FragmentManager fm = getSupportFragmentManager();
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance(
				"OneFile Nomad", Message, PositiveText, NegativeText, CancelText,
				isCancelable, taskID);
		nomadAlertDialog.setCallback(this);
		nomadAlertDialog.show(fm, "NomadAlertDialog");
	}

	private void Authenticate() {
		// Non-cancelable confirmation with task -1; choosing OK leads to callWebService through
		// onPositiveSelection.
		displayAlertBox("This will log you into the website version of Nomad. " +
				"Before you proceed please make sure you have logged out of any " +
				"active website sessions to avoid potential loss of work.",
				"OK", "Cancel", null, false, -1);
	}

	public void callWebService() {

		logInWebService = new OneFileLoginWS(this, userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID);
		CookieSyncManager.createInstance(getApplicationContext()); 
		CookieManager.getInstance().setAcceptCookie(true);
		cookieManager = CookieManager.getInstance();
		// The ticket is written as the AuthTicket cookie for the website before loading, so the
		// request below carries it.
		cookieManager.setCookie(website, "AuthTicket=" + logInWebService.authentication());

		// Relies on webview already being created by setUpWebView in onCreate.
		webview.loadUrl(URLToOpen);
	}

	private void setUpWebView() {
		// Replaces the content view, so the WebView is looked up from this layout.
		setContentView(R.layout.webview_layout);

		webview = (WebView) findViewById(R.id.oneFileWebView);
		// Placeholder client, replaced by the API-specific client set below.
		webview.setWebViewClient(new WebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);

		// Initialize the user agent string
	    setUpUserAgentString();

		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Starts at 100 percent scale; overview mode and wide viewport below then fit wide pages
		// to the screen.
		webview.setInitialScale(100);

		// Set zoom controls
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);

		// set the correct web client. Custom webclient
		// required for earlier versions of API
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// Below API level 9 the compatibility client is used; it also cancels loads that raise
			// SSL errors.
			webview.setWebViewClient(new NomadCompatibilityWebViewClient());
		} else { 
			webview.setWebViewClient(new NomadWebViewClient());
		}

		// Dismiss the loading dialog as the page progresses
		webview.setWebChromeClient(new NomadChromeClient());

		// Downloads are handed to another app through ACTION_VIEW with the server's MIME type. If
		// no app can handle it, an alert with only an "OK" cancel button and a null taskID is
		// shown instead.
		webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Log.i(TAG, "onDownloadStart: " + url);
				Log.i(TAG, "userAgent: " + userAgent);
				Log.i(TAG, "contentDisposition: " + contentDisposition);
				Log.i(TAG, "mimetype: " + mimetype);
				Log.i(TAG, "contentLength: " + contentLength);
				
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);
				
				try {
				    startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					
	                WebActivity.this.displayAlertBox(	                		
	                		"There is no app installed to open this type of file.",
	                		null, null, "OK", false, null);
				}

			}
		});
	}

	private void setUpUserAgentString() {

		// modify the user agent only if necessary(first time after an install or update)
		if ( !webview.getSettings().getUserAgentString().contains("Nomad") ) {
			PackageInfo pinfo;
			String versionName;
			try {
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionName = pinfo.versionName; 
			} catch (PackageManager.NameNotFoundException e) {
				// Used when the package's own info cannot be found, so the user agent still gets a
				// suffix.
				versionName = "Unknown Nomad Version";
				e.printStackTrace();
			}
			webview.getSettings().setUserAgentString(
					webview.getSettings().getUserAgentString() + " Nomad/" + versionName);
		}

		Log.i(TAG, "*******************************************************");
		Log.i(TAG, webview.getSettings().getUserAgentString());
		Log.i(TAG, "*******************************************************");
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the WebView's history and leaves the activity only when there
		// is no earlier page.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 
	 * Save current activity state before device is
	 * rotated
	 * 
	 ***/
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState() Called");

		// Each session field is stored under a key that restoreState or
		// AppStorage.setAppStorageVariables reads back after the activity is recreated.
		savedInstanceState.putInt("userType",userManager.GetUserSession().userType);
		savedInstanceState.putString("firstname",userManager.GetUserSession().firstname);
		savedInstanceState.putString("lastname",userManager.GetUserSession().lastname);
		savedInstanceState.putInt("serverID",userManager.GetUserSession().serverID);
		savedInstanceState.putString("domain",userManager.GetUserSession().domain);
		savedInstanceState.putInt("oneFileID",userManager.GetUserSession().oneFileID);
		savedInstanceState.putBoolean("encryptEvidence",userManager.GetUserSession().encryptEvidence);
		savedInstanceState.putInt("centreID",userManager.GetUserSession().centreID);
		savedInstanceState.putString("username",userManager.GetUserSession().username);
		savedInstanceState.putString("password",userManager.GetUserSession().password);
		
		// Store the Ids as integers so we can retrieve the objects later
		savedInstanceState.putInt("LearnerOneFileID",userManager.GetLearnerSession().oneFileID);
		
		
		savedInstanceState.putString("email", localStorage.email);
		savedInstanceState.putString("emailPassword", localStorage.emailPassword);
		savedInstanceState.putBoolean("emailSession", localStorage.emailSession);
		savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);
	    savedInstanceState.putString("KeychainID",localStorage.KeychainID);
	    savedInstanceState.putString("fbToken", localStorage.fbToken);	
	    savedInstanceState.putString("Password", localStorage.Password);	
		
		
		super.onSaveInstanceState(savedInstanceState);
				
	}
	
	/**
	 * Rebuild activity state following a device rotation
	 * 
	 ***/
	private void restoreState(Bundle savedInstanceState) {
		Log.i(TAG, "savedInstanceState != null");
		Log.i(TAG, "Resetting session from saved instance");
		
	    // Opens onefile.db in the app's files directory. If the native SQLCipher libraries are not
	    // loaded yet, the UnsatisfiedLinkError path loads them and retries the open once.
	    LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
	    AssessorDAO assessorDAO = new  AssessorDAO(getApplicationContext());

	    // Create or open DataBase
        try {
	    	// Create a new instance of database sqllite
		    DBAdapter = OneFileDbAdapter.getInstance(this);	
		    String dbPath = getFilesDir() + "/onefile.db";

		    DBAdapter.openDatabase(dbPath);
        } catch (UnsatisfiedLinkError e) {
        	
   	 
   	 Log.e(TAG, "Loading C libraries");
     SQLiteDatabase.loadLibs(this);
     
     // Create a new instance of database sqllite
	    DBAdapter = OneFileDbAdapter.getInstance(this);	
	    String dbPath = getFilesDir() + "/onefile.db";

	    DBAdapter.openDatabase(dbPath);
   }
        
  

		// Set User Nomad values
	    Integer serverID = savedInstanceState.getInt("serverID");
	    String domain = savedInstanceState.getString("domain");
	    Integer oneFileID = savedInstanceState.getInt("oneFileID");
	    String username = savedInstanceState.getString("username");
	    String password = savedInstanceState.getString("password");
	    Integer userType = savedInstanceState.getInt("userType");

		User returnedUser = null;
		if(userType == User.ASSESSOR){
		    returnedUser =  assessorDAO.getAssessorFromOneFileID(oneFileID,serverID);
		    
		}else if(userType ==User.LEARNER){
			returnedUser =  learnerDAO.getLearnerFromOneFileID(oneFileID,serverID);
		}
		
		// Set the correct values for server ID, domain, etc.
		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;

		userManager.SetUserSession(returnedUser);

		// Set the Learner object so we don't accidentally overwrite it
		Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");	
		// The learner is looked up on the same serverID as the user.
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID,serverID);			
		userManager.SetLearnerSession(returnedLearner);
		
		
		// Restore Application Variables
		localStorage.setAppStorageVariables(savedInstanceState);
	}
	
	private class NomadWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every link inside this WebView instead of opening an external
			// browser.
			return false;
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "Finished loading URL: " +url);
			
			// Flushes the cookies the page set, so later requests and the onCreate cookie check
			// can see them.
			CookieSyncManager.getInstance().sync();			

			// This client is attached to both the auth WebView and the main one, so the first page
			// either of them finishes after task 1 triggers the redirect.
			if(redirectAfterAuthentication == true){
				
				redirectAfterAuthentication = false;
				
				if(authenticationProgressBar.isShowing()){    			 
	    	    	 authenticationProgressBar.dismiss();
	            }
				
				progressBar = ProgressDialog.show(WebActivity.this,"OneFile Nomad", "Loading...");
				webview.loadUrl(URLToOpen);
			}
		}
	
	
	}
	
	// Web client used below API level 9
	private class NomadCompatibilityWebViewClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Same flow as NomadWebViewClient: links stay inside the WebView and cookies sync when
			// a page finishes.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "Finished loading URL: " +url);

                CookieSyncManager.getInstance().sync();
 
			if(redirectAfterAuthentication == true){
				
				redirectAfterAuthentication = false;
				if(authenticationProgressBar.isShowing()){    			 
	    	    	 authenticationProgressBar.dismiss();
	            }
				
				progressBar = ProgressDialog.show(WebActivity.this, "OneFile Nomad", "Loading...");
				webview.loadUrl(URLToOpen);
			}
			
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Do not load pages with certificate errors
		    handler.cancel();
		}
	}
	
	private class NomadChromeClient extends WebChromeClient {
		@Override
	     public void onProgressChanged(WebView view, int progress) {

	       // Dismiss the loading dialog once the page is over 75% loaded
	       if (progress > 75) {
	           // progressBar is null until the first load is started, hence the check before
	           // dismissing it.
	           if (WebActivity.this.progressBar != null && WebActivity.this.progressBar.isShowing()) {
	               WebActivity.this.progressBar.dismiss();
	           } 
	       } 
	   }

	}

	@Override
	public Context getAppContext() {
		// Supplies the application context to callers that use this activity as a
		// SyncTaskCallback.
		return getApplicationContext();
	}

	@Override
	public Context getActivityContext() {
		// Returns null, so callers cannot get an activity context from this screen.
		return null;
	}

	@Override
	public void updateTransferBar(Integer value){
	}

	@Override
	public void updateTransferBarMaxValue(Integer value) {
	}

	@Override
	public void updatePercentField(String value) {
	}

	@Override
	public void updatePercentFieldTextColor(Integer value) {
	}
	
	@Override
	public void errorOccurred(Integer ErrorCode, String ErrorDescription) {
	}

	@Override
	public void syncNextItemCallBack() {
	}

}
