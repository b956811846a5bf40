/*
 * Lists the evidence records stored on the device for the current learner, or for the signed-in
 * assessor. It lets the user select, delete, upload, rename and add records, and opens a stored
 * file in an outside viewer, decrypting a copy first when the record carries an init vector.
 * onResume rebuilds the whole screen through loadModuleBrowse, which runs setupData, then setupUI,
 * then setUpLearnerEvidence. Edit mode is driven by the editClicked and acceptClicked flags
 * together with the edit button's text, and onPrepareOptionsMenu applies them. The adapter fills
 * SelectedEvidenceItems through evidenceSelected, and deletion and upload act on that list.
 * Confirmations go through displayAlertBox with a task ID that onPositiveSelection switches on.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.MenuFragment;
import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.encryption.Crypto;
import uk.co.cyravan.assessoroffline.evidence.encryption.DesEncrypter;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.evidence.encryption.encryptionObjectCallback;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

/**
 * Acts as the callback target for its own dialogs and fragments. The alert dialog reports back
 * through onPositiveSelection, the file sync fragment through uploadCompleted, and the edit
 * adapter, which receives this activity, through evidenceSelected.
 */
public class EvidenceActivity extends NomadActivity implements editEvidenceCallback, encryptionObjectCallback, AlertDialogCallback, UploadEvidenceInterface 
{
	// Logging strings
	private static final String TAG = "Evidence Activity";
	
	private Uri tmpFileUri;
	private UserManager userManager;
	private SlidingMenu menu;
	/**
	 * Set by the edit button and cleared by accept or resetMenuIcons. onPrepareOptionsMenu reads
	 * it to show the upload button and the accept item.
	 */
	private boolean editClicked = false;
	/**
	 * When true, onPrepareOptionsMenu leaves edit mode and reloads the browse list.
	 */
	private boolean acceptClicked = false;
	private boolean evidenceForAssessor = false;
	/**
	 * Chooses what the hardware back key does in onKeyDown. True returns to the list, false goes
	 * to the learner dashboard.
	 */
	private boolean infoBackPressed = false;
	private DownloadEvidenceFromOnefile defo;
	/**
	 * Filled lazily by onPositiveSelection; the other methods use a local FragmentManager of the
	 * same name instead.
	 */
	private FragmentManager fm;
	private AppStorage localStorage;
	
	/**
	 * Static ID of the record tapped last. Rename, single delete (task -2) and learner assignment
	 * (ASSIGN_EVIDENCE) all act on it.
	 */
	public static int EvidenceID = -1;
	
	/**
	 * MIME type chosen by the item click handler and read by viewFile, so it must be set before
	 * viewFile runs.
	 */
	String filetype;

	private Integer screenDimension;
	/**
	 * Local row _id of the last tapped record; it is used to build the stored file name.
	 */
	private int id2;
	private float id;
	private String evidenceName = "";
	private String evidenceType = "";
	private String extension = "";
	/**
	 * A non-empty init vector marks the stored file as encrypted and routes the tap through
	 * DecryptFile.
	 */
	private String InitVector;
	private String Salt;
	/**
	 * Server-side ID of the last tapped record, sent in the download bundle.
	 */
	private Integer onefileID = 0;
	private Integer sizeInBytes;
	
	// Main page layout variables
	public RelativeLayout mainBody;
	private ListView EvidenceList;
	private TextView edit;
	private TextView upload;
	public Menu optionsMenu;
	private MenuItem newEv;
	private MenuItem accept;
	/**
	 * Filter value passed to every evidence query in this class; no shown code changes it from 0.
	 */
	private Integer EvidenceFilter = 0;
	/**
	 * Evidence IDs as strings, toggled by evidenceSelected. loadModuleBrowseRefresh and
	 * uploadCompleted replace it with a new list rather than clearing it.
	 */
	private ArrayList<String> SelectedEvidenceItems = new ArrayList<String>();
	
	public static OneFileDbAdapter dbHelper;
	public static EvidenceDAO evidenceDAO;
	/**
	 * Request code whose result reassigns EvidenceID to the learner returned in the result data.
	 */
	private static final int ASSIGN_EVIDENCE = 123;
	public TextView TextEvidenceID;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.i(TAG, "onCreate() called");
		super.onCreate(savedInstanceState);
		
		// The extra decides whose evidence is listed and whose name the title shows; it is false
		// when absent.
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			evidenceForAssessor = extras.getBoolean("evidenceForAssessor", false);
	    }
		if (evidenceForAssessor)
		{
			MenuFragment.currentAssessorActivity = 3;
		}
		
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(1);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;

		// Converts pixels to dp to find the smallest screen width. For example, 1600x2560 px at
		// density 2.0 gives 800x1280 dp, so the smallest width is 800 and the large-screen branch
		// is taken.
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		// Large screens default the offset to 1300 and others to 75, while stored preferences take
		// precedence. On a small screen whose orientation is neither landscape nor portrait, no
		// offset is set.
		if (smallestWidth > 720)
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
			}
			else
			{
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300)); 
			}
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));
		} 
		
		menu.setFadeEnabled(true);
		menu.setFadeDegree(1.f);
		menu.attachToActivity(this, 0);
		menu.setMenu(R.layout.menu);
		
		// fromSlidingMenu comes from NomadActivity. The menu starts open here, and onPostResume
		// then runs AnimateMenu with menuHideDelay.
		if (fromSlidingMenu)
		{
			menu.showMenu(false);
		}

		// Only a recreated activity restores sessions here. The UI itself is built later by
		// onResume in both cases.
		if (savedInstanceState != null)
		{
			restoreInstanceState(savedInstanceState);
		}
		else
		{
			Bundle extras2 = getIntent().getExtras();
			if (extras2 != null) 
			{
				evidenceForAssessor = extras2.getBoolean("evidenceForAssessor", false);
		    }
		}
	}

	/**
	 * Closes an open menu, then reapplies the offset for the new orientation. The threshold check
	 * uses NomadUtility.getScreenSize() in place of the dp calculation in onCreate.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (menu.isMenuShowing())
		{
			menu.toggle();
		}
		
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if (NomadUtility.getScreenSize() > 720)
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
			}
			else
			{
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300)); 
			}
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (fromSlidingMenu)
		{
			new AnimateMenu(menu, menuHideDelay).execute("");
		}
	}
	
	/**
	 * Rebuilds the database connection and the user and learner sessions from the keys written by
	 * onSaveInstanceState, so both methods must keep the same key names.
	 */
	private void restoreInstanceState(final Bundle savedInstanceState)
	{
		// Re-set the session resources from the saved instance
		Log.i(TAG, "savedInstanceState != null");

		Log.i(TAG, "Resetting session from saved instance");
		
		final LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
		
		// Open the database, loading the SQLCipher libraries first if they are missing
		try {

			// If the SQLCipher native libraries are not loaded yet, opening throws
			// UnsatisfiedLinkError. The catch loads them with SQLiteDatabase.loadLibs and repeats
			// the open on the same path.
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir()+"/onefile.db";
			dbHelper.openDatabase(dbPath);

		} catch (UnsatisfiedLinkError e)   {
			Log.e(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(this);
			
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir()+"/onefile.db";
			dbHelper.openDatabase(dbPath);
		}
		
		// Must run before the session lookups below, because it assigns userManager and
		// localStorage.
		setupData();
		
		final Integer serverID = savedInstanceState.getInt("serverID");
		final String domain = savedInstanceState.getString("domain");
		final Integer oneFileID = savedInstanceState.getInt("oneFileID");
		final String username = savedInstanceState.getString("username");
		final String password = savedInstanceState.getString("password");
		final Integer userType = savedInstanceState.getInt("userType");
		User returnedUser = null;
		
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());
		
		// The user row comes from the assessor or learner table according to the saved type. Only
		// these two types are looked up.
		if (userType == User.ASSESSOR)
			returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);
		else if (userType == User.LEARNER)
			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
		
		// The server, domain and credentials stored in the bundle overwrite the values read from
		// the table.
		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;
		
		userManager.SetUserSession(returnedUser);
		
		// The learner session is rebuilt from its own OneFile ID on the same server.
		final Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID, serverID);
		userManager.SetLearnerSession(returnedLearner);
		
		localStorage.setAppStorageVariables(savedInstanceState);
	}
	
	/**
	 * Saves the session fields that restoreInstanceState reads back, along with a few more. It
	 * reads both the user and the learner session, so both must be set when Android calls it.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		Log.i(TAG, "onSaveInstanceState() Called");
		// User variables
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
		// Learner variables
		savedInstanceState.putInt("LearnerOneFileID", userManager.GetLearnerSession().oneFileID);
		// AppStorage variables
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
	 * Rebuilds the screen on every resume, so a record saved in SaveEvidenceActivity shows up when
	 * the user returns.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		loadModuleBrowse();
	}
	
	/**
	 * Refreshes the shared database adapter and evidence DAO. The application context must be an
	 * AppStorage, because the session manager is taken from it.
	 */
	public void setupData()
	{
		dbHelper = OneFileDbAdapter.getInstance(this);
		evidenceDAO = new EvidenceDAO(getApplicationContext());
		localStorage = (AppStorage) getApplicationContext();
		
		// Pick up the user manager from localStorage
		userManager = localStorage.userManager;
	}
	
	/**
	 * setContentView replaces the whole layout, so the list and the buttons are looked up again
	 * after every call.
	 */
	private void setupUI()
	{
		setContentView(R.layout.evidence_activity);
		mainBody = (RelativeLayout) findViewById(R.id.main_layout);
		
		// Change the title of this page
		if (evidenceForAssessor)
		{
			setTitle("Evidence: " + userManager.GetUserSession().firstname + " " + userManager.GetUserSession().lastname);
		}
		else
		{
			// The learner title uses the first letter of the first name, a dot and the last name.
			// An empty first name leaves only the last name.
			if (userManager.GetLearnerSession().firstname.length() > 0)
			{
				setTitle("Evidence: " + userManager.GetLearnerSession().firstname.substring(0, 1) + ". " + userManager.GetLearnerSession().lastname);
			}
			else
			{
				setTitle("Evidence: " + userManager.GetLearnerSession().lastname);
			}
		}
		
		// Top buttons
		edit = (TextView) findViewById(R.id.edit);
		upload = (TextView) findViewById(R.id.upload);
		
		// Add listeners for the buttons at the top of the screen
		edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (EvidenceList.getCount() > 0)
            	{
            		if (((TextView) edit).getText().equals("Delete"))
            		{
            			deleteSelectedEvidence();
            		}
            		else
            		{
            			editClicked = true;
            			acceptClicked = false;
            			edit.setText("Delete");
            			// Called directly with the stored menu so that the items and buttons
            			// follow the new flags at once.
            			onPrepareOptionsMenu(optionsMenu);
	            		editEvidence();
            		}
            		
            	}
            }
        });
		
		upload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	uploadSelectedEvidence();
            }
        });

	}
	
	/**
	 * Builds one "\n- name" line for each selected ID that the DAO reports as previously uploaded.
	 * For example, two such files give "\n- a.png\n- b.wav", and no such files give an empty
	 * string.
	 */
	private String checkFilesNotUploaded()
	{
		String filesPreviouslyUploaded = "";
		
		for (String evidenceID : SelectedEvidenceItems) {
			String fileName = evidenceDAO.checkPreviouslyUploaded(evidenceID);
			if (fileName != null)
			{
				filesPreviouslyUploaded = filesPreviouslyUploaded + "\n- " + fileName;
			}
		}
		
		return filesPreviouslyUploaded;
	}
	
	/**
	 * Marks that the options view is showing, so the back key returns to the list.
	 */
	public void insideInfoMenu()
	{
		infoBackPressed = true;
	}
	
	public void outsideInfoMenu()
	{
		newEv.setVisible(true);
		infoBackPressed = false;
	}
	
    /**
     * Reapplies edit-mode visibility and enables buttons from the current selection. It finds the
     * items on the menu it is given, so the manual calls depend on onCreateOptionsMenu having
     * stored optionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	Log.i(TAG, "/// onPrepareOptionsMenu() called");
    	
    	newEv = menu.findItem(R.id.menu_new);
    	accept = menu.findItem(R.id.accept);
    	
    	if (editClicked)
    	{
    		newEv.setVisible(false);
    		upload.setVisibility(View.VISIBLE);
    		accept.setVisible(true);
    	}
    	
		// Leaves edit mode. loadModuleBrowseRefresh also empties the selection, so the block below
		// then sees a size of 0.
		if (acceptClicked)
		{
			edit.setText("Edit");
			loadModuleBrowseRefresh();
			newEv.setVisible(true);
			upload.setVisibility(View.GONE);
			accept.setVisible(false);
		}
		
    	// With nothing selected, upload is disabled and so is delete; the edit button stays
    	// enabled while its text reads "Edit". Any selection enables both.
    	if (SelectedEvidenceItems.size() == 0)
    	{
			if (edit != null)
			{
				if (((TextView) edit).getText().equals("Delete"))
				{
					edit.setEnabled(false);
				}
				else
				{
					edit.setEnabled(true);
				}
			}
			upload.setEnabled(false);
    	}
    	else
    	{
	    	if (edit != null)
	    	{
				if (((TextView) edit).getText().equals("Delete"))
				{
					edit.setEnabled(true);
				}
				else
				{
					edit.setEnabled(true);
				}
	    	}
			upload.setEnabled(true);
    	}
    	
    	return true;
    	
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
		switch (item.getItemId()) 
        {
			// Assessors toggle the sliding menu, while learner views go back to the dashboard
			// through onBackPressed.
			case android.R.id.home:
				if (evidenceForAssessor)
				{
					menu.toggle();
				}
				else
				{
					onBackPressed();
				}
		        break;
			case R.id.menu_new:
				loadModuleNew();
				break;
			// The accept item only sets the flags; onPrepareOptionsMenu does the actual exit from
			// edit mode.
			case R.id.accept:
				acceptClicked = true;
				editClicked = false;
				onPrepareOptionsMenu(optionsMenu);
				break;
	        default:
	            return super.onOptionsItemSelected(item);
        }
		return true;
		
	}
	
	@Override
	protected void toggleMenu() 
	{
		if (menu != null)
		{
			menu.toggle();
		}
	}
	
	/**
	 * Keeps the menu so that other methods can call onPrepareOptionsMenu with it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		optionsMenu = menu;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.evidence_menu, optionsMenu);
        return true;
    }
	
	/**
	 * Builds the edit-mode adapter, passing this activity as its callback. A learner user always
	 * gets learner evidence, whatever the extra said. startManagingCursor ties the cursor to the
	 * activity lifecycle. The "fileTitle" column fills the row title, and app_dir is the private
	 * "pictures" directory, which getDir creates if it is missing.
	 */
	private EditEvidenceCursorAdapter createEvidenceCursorAdapter()
	{
		if (userManager.GetUserSession().userType == User.LEARNER)
			evidenceForAssessor = false;
		
		Cursor cursor;
		if (evidenceForAssessor)
		{
			cursor = evidenceDAO.fetchAssessorEvidence(EvidenceFilter, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);
		}
		else
		{
			cursor = evidenceDAO.fetchLearnerEvidence(EvidenceFilter, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);			
		}
		startManagingCursor(cursor);

		String[] from = new String[] { "fileTitle" };
		int[] to = new int[] { R.id.evidence_room_item_row_title };

		Context context = this.getApplicationContext();
        ContextWrapper cw = new ContextWrapper(context);
        
        File directory = cw.getDir("pictures" , Context.MODE_PRIVATE);
        
        String app_dir = directory.getAbsolutePath();

		return new EditEvidenceCursorAdapter(this, R.layout.edit_evidence_item_row, cursor, from, to, app_dir, this);
	}
	
	/**
	 * Swaps only the adapter; any item click listener already on the list view stays in place.
	 */
	private void editEvidence()
	{
		EvidenceList = (ListView) findViewById(R.id.evidence_room_files_listview);
		EvidenceList.setEmptyView(findViewById(R.id.evidence_room_is_empty));
		EvidenceList.setAdapter(createEvidenceCursorAdapter());
	}
	
	/**
	 * Stops checking at the first selected record that is attached to an assessment. Plain deletes
	 * use task -1 and attached ones use -3, which onPositiveSelection handles. For example, 3
	 * unattached items give "delete these 3 evidence records".
	 */
	private void deleteSelectedEvidence()
	{
		Log.i(TAG, "Deleting Evidence");
		boolean selectedItemsAreAttached = false;
		for (String evidenceItemID : SelectedEvidenceItems) {
			boolean evidenceIsAttached = evidenceDAO.checkIfEvidenceIsAttachedToAssessment(evidenceItemID, Integer.toString(userManager.GetUserSession().serverID));
			if (evidenceIsAttached)
			{
				selectedItemsAreAttached = true;
				break;
			}
		}
		if (!selectedItemsAreAttached)
		{
			if (SelectedEvidenceItems.size()==1)
			{
				displayAlertBox("Are you sure that you want to delete this evidence record?", "Yes", "No", null, false, -1);
			}
			else
			{
				displayAlertBox("Are you sure that you want to delete these " + SelectedEvidenceItems.size() + " evidence records?", "Yes", "No", null, false, -1);
			}
		}
		else
		{
			displayAlertBox("Some of the " + SelectedEvidenceItems.size() + " evidence records selected are attached directly into assessments. Are you sure that you wish to delete these?", "Yes", "No", null, false, -3);
		}
	}
	
	/**
	 * Hands the current selection to the sync fragment, which reports back through
	 * uploadCompleted.
	 */
	private void uploadSelectedEvidence()
	{
		FragmentManager fm = this.getSupportFragmentManager();
		FileSyncFragment fileSyncFragment = FileSyncFragment.newInstance(SelectedEvidenceItems);
		fileSyncFragment.setCallback(this);
		fileSyncFragment.show(fm,"FileSyncFragment"); 
	}

	/**
	 * Clears the selection, reloads the browse list and leaves edit mode through resetMenuIcons.
	 */
	@Override
	public void uploadCompleted() {
		SelectedEvidenceItems = new ArrayList<String>();
		loadModuleBrowseRefresh();
		resetMenuIcons();
	}
	
	/**
	 * Toggles membership, so a record tapped twice ends up unselected and the list never holds the
	 * same ID twice.
	 */
	@Override
	public void evidenceSelected(String EvidenceID)
	{

		if (SelectedEvidenceItems.contains(EvidenceID))
		{
			SelectedEvidenceItems.remove(EvidenceID);
		}
		else
		{
			SelectedEvidenceItems.add(EvidenceID);
		}
	}
	
	/**
	 * Builds the browse adapter (mode 1). An empty result shows the "no evidence" panel and hides
	 * the edit button, which explains why edit must already be found by setupUI.
	 */
	private EvidenceRoomFilesCursorAdapter getEvidenceCursorAdapter() 
	{
		if (userManager.GetUserSession().userType == User.LEARNER)
			evidenceForAssessor = false;

		Cursor cursor;
		if (evidenceForAssessor)
		{
			cursor = evidenceDAO.fetchAssessorEvidence(EvidenceFilter, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);
		}
		else
		{
			cursor = evidenceDAO.fetchLearnerEvidence(EvidenceFilter, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);
		}

		startManagingCursor(cursor);
		
		RelativeLayout noEvidence = (RelativeLayout) findViewById(R.id.no_evidence_found);
		if (cursor.getCount() == 0)
		{
			noEvidence.setVisibility(View.VISIBLE);
			edit.setVisibility(View.GONE);
		}
		else
		{
			noEvidence.setVisibility(View.GONE);
			edit.setVisibility(View.VISIBLE);
		}

		String[] from = new String[] { "fileTitle" };
		int[] to = new int[] { R.id.evidence_room_item_row_title };

		Context context = this.getApplicationContext();
        ContextWrapper cw = new ContextWrapper(context);
        
        File directory = cw.getDir("pictures" , Context.MODE_PRIVATE);
        
        String app_dir = directory.getAbsolutePath();

		return new EvidenceRoomFilesCursorAdapter(this, R.layout.evidence_activity_item_row_disclosure, cursor, from, to, app_dir, 1);
	}

	// Used for loading in list view
	private void setUpLearnerEvidence() {
		
		EvidenceList = (ListView) findViewById(R.id.evidence_room_files_listview);
		EvidenceList.setAdapter(getEvidenceCursorAdapter());

		EvidenceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
			{
				Log.i(TAG, "Loading Evidence ");
				
				EvidenceActivity.this.TextEvidenceID = (TextView) v.findViewById(R.id.evidence_room_item_row_id);
				// Stored in the static field, so the rename, delete and assign actions that follow
				// act on this record.
				EvidenceID = Integer.parseInt(EvidenceActivity.this.TextEvidenceID.getText().toString());
				filetype = "image/jpg";
				
				Context context = getApplicationContext();
		        ContextWrapper cw = new ContextWrapper(context);
		        File directory = cw.getDir("pictures" , Context.MODE_PRIVATE);
		        String app_dir = directory.getAbsolutePath();

				Cursor cursor = evidenceDAO.fetchEvidenceRecord(Integer.parseInt(TextEvidenceID.getText().toString()), userManager.GetUserSession().serverID);
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					id2 = cursor.getInt(cursor.getColumnIndex("_id"));
					// Columns 1 and 2 are read by position as the name and the type; the other
					// fields are read by column name.
					evidenceName = cursor.getString(1);
				    evidenceType = cursor.getString(2);
				    extension = cursor.getString(cursor.getColumnIndex("extension"));
				    onefileID = cursor.getInt(cursor.getColumnIndex("onefileID"));
				    InitVector = cursor.getString(cursor.getColumnIndex("inputVector"));
				    Salt = cursor.getString(cursor.getColumnIndex("salt"));
				}
				cursor.close();
				
				// This default in the pictures directory stays in use only when the type matches
				// none of the four branches below.
				File file = new File(app_dir, id2 + ".png");
				File doutput = new File(localStorage.storageDirectory + "decryptedPhoto.png");
				
				// Stored evidence files carry the local ID in float form, e.g. "_5.0."
				if(evidenceType.equalsIgnoreCase("photo"))
				{
					file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id2 + ".0.png");
					filetype = "image/png";
				}
				else if (evidenceType.equalsIgnoreCase("audio"))
				{
					file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id2 + ".0.wav");
					doutput = new File(localStorage.storageDirectory + "decryptedAudio.wav");
					filetype = "audio/wav";
				}
				else if (evidenceType.equalsIgnoreCase("video"))
				{
					file = new File(localStorage.storageDirectory + "OneFile_Video_" + id2 + ".0.mp4");
					doutput = new File(localStorage.storageDirectory + "decryptedVideo.mp4");
					filetype = "video/mp4";
				}
				else if (evidenceType.equalsIgnoreCase("other"))
				{
					// "other" records use their stored extension. For example, "pdf" with id2 5
					// gives "OneFile_Evidence_5.0.pdf" and "decryptedFile.pdf", and the MIME type
					// comes from a database lookup of that extension.
					file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + id2 + ".0." + extension);
					doutput = new File(localStorage.storageDirectory + "decryptedFile." + extension);
					filetype = getFiletypeFromExtenion(file);
				}
				
				// Older audio may be stored as .3gp. When the .wav file is missing, both the
				// source and the decrypted name switch to .3gp.
				if (evidenceType.equalsIgnoreCase("audio"))
				{
					if (!file.exists())
					{
						file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id2 + ".0.3gp");
						doutput = new File(localStorage.storageDirectory + "decryptedAudio.3gp");
					}
				}

				Log.i(TAG, "/// file.exists():? " + file.exists());
				// There are three outcomes. An existing, encrypted file is decrypted first. An
				// existing plain file opens directly. A missing file shows the options fragment
				// and sets the flag so that back returns to the list.
				if (file.exists() && InitVector != null && !InitVector.equals(""))
				{
					// The viewer gets a decrypted copy, opened once DecryptFile has written it
					new DecryptFile(file, doutput, InitVector, Salt).execute();
				}
				else if (file.exists())
				{
					viewFile(file);
				}
				else
				{
					loadEvidenceView();
					insideInfoMenu();
				}
			}

		});

	}
	
	/**
	 * Request code 4000 lets onActivityResult delete the decrypted copies when the viewer returns
	 * cancelled. A device with no viewer for the type gets an alert.
	 */
	private void viewFile(File file)
	{
		tmpFileUri = Uri.fromFile(file);

		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		
		String mimeType = filetype;
		
		intent.setDataAndType(tmpFileUri, mimeType);
		try 
		{
			startActivityForResult(intent, 4000);
		}
		catch (ActivityNotFoundException e) 
		{
			e.printStackTrace();
			displayAlertBox("There is no app installed to open this type of file.",null, null, "OK", false, null);
		}
	}
	
	/**
	 * Grid version (mode 2) of the browse adapter, with the same query and empty-state handling
	 * and the screenDimension field added.
	 */
	private ListAdapter getEvidenceGridCursorAdapter() {
		
		if (userManager.GetUserSession().userType == User.LEARNER)
			evidenceForAssessor = false;

		Cursor cursor;
		if (evidenceForAssessor)
		{
			cursor = evidenceDAO.fetchAssessorEvidence(EvidenceFilter, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);
		}
		else
		{
			cursor = evidenceDAO.fetchLearnerEvidence(EvidenceFilter, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);
		}

		startManagingCursor(cursor);
		
		RelativeLayout noEvidence = (RelativeLayout) findViewById(R.id.no_evidence_found);
		if (cursor.getCount() == 0)
		{
			noEvidence.setVisibility(View.VISIBLE);
			edit.setVisibility(View.GONE);
		}
		else
		{
			noEvidence.setVisibility(View.GONE);
			edit.setVisibility(View.VISIBLE);
		}

		String[] from = new String[] { "fileTitle" };
		int[] to = new int[] { R.id.evidence_room_item_row_title };

		Context context = this.getApplicationContext();
        ContextWrapper cw = new ContextWrapper(context);
        
        File directory = cw.getDir("pictures" , Context.MODE_PRIVATE);
        
        String app_dir = directory.getAbsolutePath();

		return new EvidenceRoomFilesCursorAdapter(this, R.layout.evidence_gridview_image, cursor, from, to, app_dir, 2, screenDimension);
	}

	/**
	 * Gallery picks (3691, 3694, 3697) pass the returned URI string, while camera and recorder
	 * results (3690, 3693, 3696) pass the fixed capture file in storageDirectory. Code 0 passes
	 * the returned URI's path. Each one goes to SaveEvidenceActivity along with the matching
	 * requestType and the assessor flag.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult");
		
		if (resultCode == RESULT_OK) 
		{
			// Respond appropriately
			if (requestCode == 3691)
			{
				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", data.getDataString().toString());
				saveEvidence.putExtra("requestType", NomadConstants.SAVEPHOTOFROMGALLERY);
				saveEvidence.putExtra("evidenceForAssessor", evidenceForAssessor);
				startActivity(saveEvidence);
			}
			else if (requestCode == 3694)
			{
				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", data.getDataString().toString());
				saveEvidence.putExtra("requestType", NomadConstants.SAVEAUDIOFROMGALLERY);
				saveEvidence.putExtra("evidenceForAssessor", evidenceForAssessor);
				startActivity(saveEvidence);
			}
			else if (requestCode == 3697)
			{
				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", data.getDataString().toString());
				saveEvidence.putExtra("requestType", NomadConstants.SAVEVIDEOFROMGALLERY);
				saveEvidence.putExtra("evidenceForAssessor", evidenceForAssessor);
				startActivity(saveEvidence);
			}
			else if (requestCode == ASSIGN_EVIDENCE)
			{
				// This local DAO hides the static field inside this branch.
				EvidenceDAO evidenceDAO = new EvidenceDAO(getApplicationContext());
				
				// A missing extra gives learner ID 0.
				int learnerID = data.getIntExtra("learnerID", 0);
				
				evidenceDAO.updateLearnerIdOnEvidence(learnerID, EvidenceID, userManager.GetUserSession().serverID);
			}
			else if (requestCode == 3690)
			{
				File file = new File(localStorage.storageDirectory + "OneFile_Photo.png");
				
				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", file.getAbsolutePath());
				saveEvidence.putExtra("requestType", NomadConstants.SAVEPHOTOFROMCAMERA);
				saveEvidence.putExtra("evidenceForAssessor", evidenceForAssessor);
				startActivity(saveEvidence);
			}
			else if (requestCode == 3693)
			{
				File file = new File(localStorage.storageDirectory + "OneFileAudio.wav");	
				
				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", file.getAbsolutePath());
				saveEvidence.putExtra("requestType", NomadConstants.SAVEAUDIOFROMRECORDING);
				saveEvidence.putExtra("evidenceForAssessor", evidenceForAssessor);
				startActivity(saveEvidence);
			}
			else if (requestCode == 3696)
			{
				File file = new File(localStorage.storageDirectory + "OneFile_Video.mp4");
				
				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", file.getAbsolutePath());
				saveEvidence.putExtra("requestType", NomadConstants.SAVEVIDEOFROMCAMERA);
				saveEvidence.putExtra("evidenceForAssessor", evidenceForAssessor);
				startActivity(saveEvidence);
			}
			else if (requestCode == 0)
			{				
				Intent saveEvidence = new Intent(this, SaveEvidenceActivity.class);
				saveEvidence.putExtra("filePath", data.getData().getPath());
				saveEvidence.putExtra("requestType", NomadConstants.SAVE_OTHER_FILETYPE);
				saveEvidence.putExtra("evidenceForAssessor", evidenceForAssessor);
				startActivity(saveEvidence);
			}
		}
		else if (requestCode == 4000 && resultCode == RESULT_CANCELED)
		{
			deleteTemporaryEvidenceFiles();
		}
		
	}
	
	/**
	 * Runs off the UI thread. It deletes the fixed decrypted names and then one
	 * "decryptedFile.<ext>" for each extension in the server's content types. File.delete simply
	 * returns false for files that do not exist.
	 */
	private void deleteTemporaryEvidenceFiles() 
	{
		Thread threadTest = new Thread(new Runnable() 
	    {
	    	public void run()
	    	{	  
	    		// Delete the decrypted temporary files
    	        File doutput = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/decryptedPhoto.png");
    	        doutput.delete();
    	        File doutput1 = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/decryptedAudio.wav");
    	        doutput1.delete();
    	        File doutput2 = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/decryptedVideo.mp4");
    	        doutput2.delete();
    	        File doutput3 = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/decryptedAudio.3gp");
    	        doutput3.delete();
       	        
    	        Cursor contentTypes;
    	        String fileExtension;
                  
	            contentTypes = dbHelper.getOneFileContentTypes(userManager.GetUserSession().serverID);
				while (contentTypes.moveToNext()) 
				{                	
					fileExtension = contentTypes.getString(contentTypes.getColumnIndex("extension"));
					
					File doutput4 = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/decryptedFile." + fileExtension);
			        doutput4.delete();
				}
				contentTypes.close();
	    	}
	    });
		threadTest.start();
	}

	/**
	 * Reports false when there is no connectivity service or no active network. Otherwise it
	 * reports whether that network is connected or connecting.
	 */
	public boolean isOnline() 
	{		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isOnline;
		if (cm == null)
		{
			isOnline = false;
		}
		else
		{
			if (cm.getActiveNetworkInfo() == null)
			{
				isOnline = false;
			}
			else
			{
				isOnline = cm.getActiveNetworkInfo().isConnectedOrConnecting();
			}
		}
		
		return isOnline;
	}
	
	/**
	 * The device UUID string becomes the key material for Crypto in DecryptFile.
	 */
	private String getID()
	{
		DeviceUuidFactory getID = new DeviceUuidFactory(getApplicationContext());
		UUID ID = getID.getDeviceUuid();
		return ID.toString();
	}

	public void resetUI()
	{
		loadEvidenceView();
	}
	
	/**
	 * Setting acceptClicked sends onPrepareOptionsMenu down the branch that leaves edit mode.
	 */
	private void resetMenuIcons()
	{
		editClicked = false;
		acceptClicked = true;
		onPrepareOptionsMenu(optionsMenu);
	}
	
	/**
	 * Always opens the learner dashboard and finishes this activity, rather than returning to the
	 * previous screen.
	 */
	@Override
	public void onBackPressed()
	{
		dbHelper.logDebug(0, 0, "evidence - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		Intent intent = new Intent(this, LearnerDashboard.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void encryptionOperationComplete() {
		loadEvidenceView();
	}
	
	private String getFiletypeFromExtenion(File requestedFile)
	{
		return dbHelper.getFileTypeFromExtension(getExtension(requestedFile), userManager.GetUserSession().serverID);
	}
	
	/**
	 * Takes the text after the last dot, in lower case, and returns null when the dot is the first
	 * or last character or absent. For example, "OneFile_Evidence_5.0.PDF" gives "pdf", while
	 * ".hidden" and "name." give null.
	 */
	private static String getExtension(final File f) 
	{
	    String ext = null;
	    String s = f.getName();
	    int i = s.lastIndexOf('.');

	    if (i > 0 &&  i < s.length() - 1) 
	    {
	        ext = s.substring(i+1).toLowerCase(Locale.US);
	    }
	    return ext;
	}
	
	/**
	 * Opens the options dialog for the current selection on the user's server.
	 */
	public void loadEvidenceView()
	{
		FragmentManager fm = this.getSupportFragmentManager();
		EvidenceOptionsFragment newEvidenceFragment = new EvidenceOptionsFragment();
		newEvidenceFragment.setSeletecedEvidenceItems(SelectedEvidenceItems);
		newEvidenceFragment.setServerID(userManager.GetUserSession().serverID);
		newEvidenceFragment.show(fm,"NewEvidenceFragment");	
	}
	
	/**
	 * Every dialog from this activity carries the "Delete Evidence" title. The task ID comes back
	 * unchanged to the callback methods below.
	 */
	@Override
	protected void displayAlertBox(final String Message, final String PositiveText, final String NegativeText, final String CancelText, final Boolean isCancelable, final Integer taskID)
	{
        FragmentManager fm = this.getSupportFragmentManager();
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("Delete Evidence", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);
		nomadAlertDialog.setCallback(this);
		nomadAlertDialog.show(fm,"NomadAlertDialog");
	}
	
    @Override 
    public void onPositiveSelection(Integer taskID)
    {
    	Log.i(TAG, "/// taskID: " + taskID);
        // -1 and -3 delete every selected record, -2 deletes EvidenceID alone, and any other ID
        // opens the download dialog for the last tapped record.
        if (taskID == -1)
        {
        	// loadModuleBrowseRefresh assigns a new list inside the loop. The loop therefore keeps
        	// iterating the original selection and deletes every item in it.
        	for (String evidenceItemID : SelectedEvidenceItems) 
    		{
        		deleteEvidenceRecord(Integer.parseInt(evidenceItemID));
    			edit.setText("Edit");
    			loadModuleBrowseRefresh();
    			newEv.setVisible(true);
    			upload.setVisibility(View.GONE);
    			accept.setVisible(false);
        	}
        	loadModuleBrowseRefresh();
        	// Only task -1 returns to the edit adapter afterwards; task -3 stays on the browse
        	// list.
        	editEvidence();
        }
        else if (taskID == -2)
        {
			deleteEvidenceRecord(EvidenceID);
			edit.setText("Edit");
			loadModuleBrowseRefresh();
			newEv.setVisible(true);
			upload.setVisibility(View.GONE);
			accept.setVisible(false);
        }
        else if (taskID == -3)
        {
        	for (String evidenceItemID : SelectedEvidenceItems) 
    		{
        		deleteEvidenceRecord(Integer.parseInt(evidenceItemID));
    			edit.setText("Edit");
    			loadModuleBrowseRefresh();
    			newEv.setVisible(true);
    			upload.setVisibility(View.GONE);
    			accept.setVisible(false);
        	}
        	loadModuleBrowseRefresh();
        }
        else
        {
        	// The bundle carries the record fields captured by the last item tap.
        	defo = new DownloadEvidenceFromOnefile();
	        
	        if(fm== null){
	        	fm = setUpFragment();
	        }
			Bundle bundle = new Bundle();
			bundle.putInt("onefileID", onefileID);
			bundle.putInt("sizeInBytes", sizeInBytes);
			bundle.putFloat("localID", id);
			bundle.putString("fileType", evidenceType);
			bundle.putString("fileTitle", evidenceName);
			bundle.putString("extension", extension);
			bundle.putInt("intServerID", userManager.GetUserSession().serverID);
			bundle.putInt("callback",0);
			defo.setArguments(bundle);
			defo.show(fm,"loginInfoSyncFragment");
        }
	}
    
    @Override
	public void onNegativeSelection(Integer taskID)
	{

	}

	@Override
	public void onCancelSelection(Integer taskID)
	{

	}
	
	/**
	 * Takes a View so it can serve as a click handler, and renames the last tapped record.
	 */
	public void EvidenceViewerRenameButtonPressed(View v)
	{
		Log.i(TAG, "Rename Button Pressed");
		renameEvidence(EvidenceID);
	}
	
	private FragmentManager setUpFragment()
	{
		return this.getSupportFragmentManager();
		
	}
	
	/**
	 * Inflates the rename form into mainBody and pre-fills it with the current name from column 1.
	 */
	private void renameEvidence(Integer EvidenceID)
	{
		// Render the rename layout
		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		inflater.inflate(R.layout.evidence_activity_rename_evidence, mainBody);
		
		// Fill in the current evidence name
		Cursor cursor = evidenceDAO.fetchEvidenceRecord(EvidenceID, userManager.GetUserSession().serverID);
		cursor.moveToFirst();
		
		EditText evidenceNameTextView = (EditText) findViewById(R.id.evidence_room_rename_evidence_text);
		evidenceNameTextView.setText(cursor.getString(1));
		cursor.close();
	}
	
	public void EvidenceViewerRenameEvidenceSaveButton(View v)
	{
		Log.i(TAG, "Save Button Pressed");

		EditText evidenceNameTextView = (EditText) findViewById(R.id.evidence_room_rename_evidence_text);

		// Hide the keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(evidenceNameTextView.getWindowToken(), 0);

		String newName = evidenceNameTextView.getText().toString();
		
		// A name that is empty or only whitespace is refused with an alert, and the record keeps
		// its old name.
		if (newName.trim().equalsIgnoreCase(""))
		{
			displayAlertBox("Please enter a file name when renaming your evidence.",null, null, "OK", false, null);
		}
		else
		{
			evidenceDAO.renameEvidence(newName, EvidenceID, userManager.GetUserSession().serverID);
	
			// Reload the main page
			mainBody.removeAllViewsInLayout();
			loadEvidenceView();
		}
	}
	
	public void EvidenceViewerRenameEvidenceCancelButton(View v)
	{
		Log.i(TAG, "Save Button Pressed");
		// Reload the main page
		mainBody.removeAllViewsInLayout();
		loadEvidenceView();
	}
	
	public void EvidenceViewerDeleteButton(View v)
	{
		Log.i(TAG, "Delete Button Pressed");
		deleteEvidence(EvidenceID);
	}
	
	/**
	 * Reads the type and extension before deleting the row, because they are needed to build the
	 * file path. The (float) cast turns ID 5 into "5.0", giving for example
	 * "OneFile_Video_5.0.mp4". Unknown types delete the row only.
	 */
	private void deleteEvidenceRecord(Integer EvidenceID)
	{
		Cursor EvidenceCursor = evidenceDAO.fetchEvidenceRecord(EvidenceID, userManager.GetUserSession().serverID);
		EvidenceCursor.moveToFirst();
		String evidenceType = EvidenceCursor.getString(EvidenceCursor.getColumnIndex("type"));
		String extension = EvidenceCursor.getString(EvidenceCursor.getColumnIndex("extension"));
		EvidenceCursor.close();
		
		evidenceDAO.deleteEvidenceRecord(EvidenceID, userManager.GetUserSession().serverID);
		
		String fileLocation = "";
		if (evidenceType.equalsIgnoreCase("photo"))
		{
			fileLocation = localStorage.storageDirectory + "OneFile_Photo_" + (float) EvidenceID.intValue() + ".png";
		}
		else if (evidenceType.equalsIgnoreCase("audio"))
		{
			fileLocation = localStorage.storageDirectory + "OneFile_Audio_" + (float) EvidenceID.intValue() + ".wav";
		}
		else if (evidenceType.equalsIgnoreCase("video"))
		{
			fileLocation = localStorage.storageDirectory + "OneFile_Video_" + (float) EvidenceID.intValue() + ".mp4";
		}
		else if (evidenceType.equalsIgnoreCase("other"))
		{
			fileLocation = localStorage.storageDirectory + "OneFile_Evidence_" + (float) EvidenceID.intValue() + "." + extension;
		}
		
		if (!fileLocation.equalsIgnoreCase(""))
		{
			File evidenceFile = new File(fileLocation);
			// As with opening, audio falls back to the .3gp file when the .wav is missing.
			if (evidenceType.equalsIgnoreCase("audio"))
			{
				if (!evidenceFile.exists())
				{
					evidenceFile = new File(localStorage.storageDirectory + "OneFile_Audio_" + (float) EvidenceID.intValue() + ".3gp");
				}
			}
			
			evidenceFile.delete();  
		}
	}
	
	/**
	 * Both messages use task -2, so confirming either one deletes only EvidenceID.
	 */
	private void deleteEvidence(Integer EvidenceID)
	{
		boolean evidenceIsAttached = evidenceDAO.checkIfEvidenceIsAttachedToAssessment(Integer.toString(EvidenceID), Integer.toString(userManager.GetUserSession().serverID));
		
		if (!evidenceIsAttached)
		{
			displayAlertBox("Are you sure that you want to delete this evidence record?", "Yes", "No", null, false, -2);
		}
		else
		{
			displayAlertBox("This evidence is attached directly into an assessment. Are you sure that you wish to delete this evidence?", "Yes", "No", null, false, -2);
		}
	}
	
	/**
	 * Rebuilds the screen from a fresh layout and marks the options view as closed so that the
	 * back key returns to its normal behaviour.
	 */
	public void BackToMainEvidenceScreen()
	{	
		Log.i(TAG, "Cancel Button Pressed");
		mainBody.removeAllViewsInLayout();
		setContentView(R.layout.evidence_activity);
		setupData();
		loadModuleBrowse();	
		outsideInfoMenu();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean response = true;

		// The back key is handled fully here and never passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (infoBackPressed)
			{
				BackToMainEvidenceScreen();
			}
			else if (!infoBackPressed)
			{
	        	Intent intent = new Intent(EvidenceActivity.this, LearnerDashboard.class);
	        	startActivity(intent);
	        	finish();
			}
		}
		else
		{
			response = super.onKeyDown(keyCode, event);
		}
		
		return response;
	}
	
	/**
	 * Order matters: setupData provides userManager for the title, and setupUI must find the
	 * buttons before the adapter toggles their visibility.
	 */
	public void loadModuleBrowse()
	{
		Log.i(TAG, "/// loadModuleBrowse() was called");
		setupData();
		setupUI();
		setUpLearnerEvidence();
	}
	
	/**
	 * Refreshes the list and clears the selection. Taps on this list open the options fragment
	 * only and never open the file.
	 */
	private void loadModuleBrowseRefresh()
	{
		Log.i(TAG, "Refreshing browse module");
		SelectedEvidenceItems = new ArrayList<String>();
		EvidenceList = (ListView) findViewById(R.id.evidence_room_files_listview);
		EvidenceList.setEmptyView(findViewById(R.id.evidence_room_is_empty));
		EvidenceList.setAdapter(getEvidenceCursorAdapter());

		EvidenceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
			{
				TextEvidenceID = (TextView) v.findViewById(R.id.evidence_room_item_row_id);
				
				EvidenceID = Integer.parseInt(TextEvidenceID.getText().toString());
				loadEvidenceView();
			}

		});
	}
	
	private void loadModuleNew()
	{		
		FragmentManager fm = this.getSupportFragmentManager();
		NewEvidenceFragment newEvidenceFragment = new NewEvidenceFragment();
		newEvidenceFragment.show(fm,"NewEvidenceFragment");
	}
	
	/**
	 * Rebuilds the layout and buttons but does not reload the list.
	 */
	public void GoBack(View v)
    {
    	mainBody.removeAllViewsInLayout();
    	setContentView(R.layout.evidence_activity);
    	setupData();
    	setupUI();
    }
	
	/**
	 * Decrypts one stored file into a temporary copy behind a modal progress dialog, then opens
	 * that copy on the UI thread.
	 */
	class DecryptFile extends AsyncTask<Object, Integer, Void>
    {
		ProgressDialog dialog;

		public boolean isRunning = true;
		/**
		 * Set only after decryption finishes without an exception, and onPostExecute relies on it
		 * to choose between viewing and alerting.
		 */
		private boolean decrypted = false;
		private File input;
		private File output;
		private String InitVector;
		private String Salt;
        
		public DecryptFile(File input, File output, String InitVector, String Salt)
        {
	        this.input = input;
	        this.output = output;
	        this.InitVector = InitVector;
	        this.Salt = Salt;
        }

		@Override
        protected void onPreExecute() 
	    {
            super.onPreExecute();
            dialog = new ProgressDialog(EvidenceActivity.this);
            dialog.setMessage("Decrypting evidence...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

		@Override
		protected Void doInBackground(Object... params) 
		{
			Log.i(TAG, "Decrypting file");
			// Devices below API 11 use DES, newer ones use Crypto
			if (Build.VERSION.SDK_INT < 11)
			{
				Log.i(TAG, "Decrypting with DES");
				// On this branch the Base64-decoded init vector serves directly as the DES key
				// bytes.
				byte [] keyAsBytes = Base64.decode(InitVector, Base64.DEFAULT);
				SecretKey key = new SecretKeySpec(keyAsBytes, 0, keyAsBytes.length, "DES");
				
				try 
				{
					DesEncrypter encrypter = new DesEncrypter(key);
					encrypter.decrypt(new FileInputStream(input), new FileOutputStream(output));
					decrypted = true;
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}	
			}
			else
			{
				// Crypto is keyed by the device UUID and set up with the record's init vector and
				// salt, so a file decrypts only on the same device.
				Crypto dc = new Crypto(getID());
				try 
				{
					dc.setupDecrypt(InitVector, Salt);
					dc.ReadEncryptedFile(input, output);
					decrypted = true;
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
            return null;
		}
		
		@Override
        protected void onCancelled() { 
             super.onCancelled(); 
         }
		
		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            isRunning = false;
            dialog.dismiss();
            // Any exception during decryption leaves decrypted false, which shows an alert instead
            // of opening a partial file.
            if (decrypted)
            {
            	viewFile(output);
            }
            else
            {
            	displayAlertBox("This evidence file could not be opened.", null, null, "OK", false, null);
            }
    	}
    }
}
