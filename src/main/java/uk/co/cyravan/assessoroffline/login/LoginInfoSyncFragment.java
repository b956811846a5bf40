package uk.co.cyravan.assessoroffline.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.sync.DownloadProgressTask;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.sync.syncProgress;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.ws.ProfileWS;

/**
 * Login Progress fragment class.
 * Controls the full login processes.
 */
public class LoginInfoSyncFragment extends DialogFragment implements SyncTaskCallback, AlertDialogCallback {

    //the IDC for the connectivity method.
    private Integer ConnectionType = -1;

    private boolean firstRun;// Tick on 1st time setting
    private TextView current_item;// item being downloaded
    private ProgressBar current_item_progessbar;

    private String TAG = "LoginInfoSyncFragment";
    private boolean fallBack = false;
    private String connectionError = "";

    private String OneFileUserID = "";

    private boolean shouldDismissOnResume = false;

    private int loginType;
    private ProfileWS profileWS;
    private OneFileDbAdapter DBAdapter;
    private AppStorage localStorage;
    private SharedPreferences shared;

    private String password;
    private String username;

    private DownloadProgressTask progressTask;

    private Integer intLoginServer;
    private User returnedUser;
    private UserManager userManager;
    private Boolean userSuspended = false;
    private View v;
    private String fullName;

    public  static Bitmap userIcon;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //remove fragment title
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        //inflate view
        v = inflater.inflate(R.layout.login_fragment, container, false);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        setCancelable(false);
        Bundle bundle = getArguments();
        shared = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        //If there is login info to process
        if (bundle != null) {
            Log.e(TAG, "Found Bundle");
            //get the connection type
            ConnectionType = bundle.getInt("ConnectionType");
            Log.i(TAG, "Connection Type:" + ConnectionType);

            //get the firstRun state
            firstRun = bundle.getBoolean("firstRun");
            OneFileUserID = bundle.getString("OneFileUserID");
            System.out.println("" + OneFileUserID);
            //get the username
            username = bundle.getString("username");
            Log.i(TAG, "username:" + username);
            //get the password
            password = bundle.getString("password");
            //get the login server intLoginServer
            intLoginServer = bundle.getInt("intLoginServer");

            //dismiss if an earlier dismiss could not be done
            if (shouldDismissOnResume) {
                Log.i(TAG, "Dismissing Dialog");
                dismiss();
            }
            else {
                setCancelable(false);
                //convert the dialog width and height from dp to pixels
                Integer width = (int) NomadUtility.convertDpToPixel(310, getActivity());
                Integer height = (int) NomadUtility.convertDpToPixel(115, getActivity());

                //resize the dialog, needs to be done after the view is loaded
                getDialog().getWindow().setLayout(width, height);

                //get the view and set some localised elements
                current_item = (TextView) v.findViewById(R.id.current_item);
                current_item_progessbar = (ProgressBar) v.findViewById(R.id.current_item_progessbar);
                //Get access to the Database Adapter
                DBAdapter = OneFileDbAdapter.getInstance(getActivity());

                //get the application storage
                localStorage = (AppStorage)getActivity().getApplicationContext();
                //Access the current user object
                userManager = localStorage.userManager;
                //start the login process
                if (profileWS == null) {
                    profileLogin(ConnectionType);
                }
            }
        }
        if (shouldDismissOnResume) {
            Log.i(TAG, "Dismissing Dialog");
            dismiss();
        }
    }

    /** Requests the user profile and logs in online, or falls back to the offline login.
     * @param connectionType
     */
    private void profileLogin(Integer connectionType) {
        //Set the Visual to connecting
        current_item.setText("Connecting...");
        Log.i(TAG, "Profile login type: " + connectionType);
        //log user data
        Log.i(TAG, "/// Username: " + username + ", intLoginServer: " + intLoginServer);
        //call the get profile service

        profileWS = new ProfileWS();
        profileWS.setupService(username, password, getActivity(), intLoginServer, getActivity().getApplicationContext(), this);
        if(!shared.contains("intLoginServer")) {
            profileWS.execute(username, password, "", "");
        }

        //poll until the profile request has finished, then log in online or offline
        final int time = 500;// Set the time to check if the profile request response has been received.
        final android.os.Handler h = new android.os.Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if(profileWS.waiting == false) {
                    if(shared.contains("intLoginServer")) {
                        if(shared.getInt("intLoginServer",-1) != -1) {
                            fallBack = true;
                            updatePercentField("Starting Offline Login...");
                            updateTransferBarMaxValue(7);
                            fallBack = true;

                            if (profileWS != null && profileWS.strErrorMessage != null) {
                                connectionError = profileWS.strErrorMessage;
                            } else {
                                connectionError = "";
                            }
                            updateTransferBar(1);
                            Log.i(TAG,"/// OL 1");
                            offLineLogIn();
                        }
                    }
                    else if (profileWS.success) {
                                if (profileWS.GetUser().userType == User.ASSESSOR) {
                                    userManager.SetUserSession(profileWS.GetUser());
                                    // Get users fullname from local db
                                    if (connectionType == 4) {
                                        // the username and hashed password are used
                                        fullName = DBAdapter.getName(username, setPassword(password,
                                                DBAdapter.getUserSalt(username, intLoginServer, userManager.GetUserSession().userType)),
                                                intLoginServer, false);
                                    } else {
                                        // the OneFileID value is used instead
                                        fullName = DBAdapter.getKeyChainName(Integer.parseInt(OneFileUserID),
                                                intLoginServer, false);
                                    }
                                    //log the user as an assessor
                                    Log.i(TAG,"/// LoginInfoSyncFragment");

                                    userManager.GetUserSession().password = password;
                                    Intent intent = new Intent(getActivity(), LearnerDashboard.class);
                                    setSharedPrefs(fullName);
                                    startActivity(intent);
                                    try {
                                        dismiss();
                                    } catch (IllegalStateException e) {
                                        shouldDismissOnResume = true;
                                        Log.e(TAG, "Could not dismiss fragment");
                                    }
                                    getActivity().finish();
                                } else if (profileWS.GetUser().userType == User.LEARNER) {

                                    // Get users fullname from local db
                                    if (connectionType == 4) {
                                        // the username and hashed password are used
                                        fullName = DBAdapter.getName(username, setPassword(password,
                                                DBAdapter.getUserSalt(username, intLoginServer, User.LEARNER)),
                                                intLoginServer, true);
                                    } else {
                                        // the OneFileID value is used instead
                                        fullName = DBAdapter.getKeyChainName(Integer.parseInt(OneFileUserID),
                                                intLoginServer, true);
                                    }

                                    //if it is the first time, do the first time setup, otherwise log in normally
                                    if (firstRun) {
                                        learnerFirstRun();
                                    } else {
                                        learnerLogin(connectionType);
                                    }
                                }

                    } else {

                        updatePercentField("Starting Offline Login...");
                        updateTransferBarMaxValue(7);
                        fallBack = true;

                        if (profileWS != null && profileWS.strErrorMessage != null) {
                            connectionError = profileWS.strErrorMessage;
                        } else {
                            connectionError = "";
                        }
                        updateTransferBar(1);
                        Log.i(TAG, "/// OL 2");
                        offLineLogIn();
                    }
                }
                else {
                    h.postDelayed(this, time);
                }
            }
        }, time);
    }

    // hash the password with the given salt
    private String setPassword(String password, String Salt) {
        ///Add this if statement so Nomad will work on pre 2.3 devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            password = new String(Hex.encodeHex(DigestUtils.sha256(password + Salt)));
        }
        return password;
    }

    /** Checks the Local storage for a matching user when the network connection is unavailable
     *  Progress is shown throughout.
     *
     */
    private void offLineLogIn() {
        Log.i(TAG,"/// OFFLINE LOGIN");
        Integer userType;
        boolean isLearner;

        //set the progressbar
        updateTransferBar(1);

        //set the default value to false for if the user is a learner
        isLearner = false;
        Log.i(TAG, "intLoginServer: " + intLoginServer);

            //set the user type to assessor to check the local assessors first
            userType = User.ASSESSOR;
            String securePassword = setPassword(password, DBAdapter.getUserSalt(username, intLoginServer, userType));
            //check the local store for offline logins for this username and password
            Cursor offlineLoginCursor = DBAdapter.offlineAssessorLogin(username, securePassword, intLoginServer);


            //move on to the next batch of results
            updateTransferBar(1);
        //if we didnt get a result assume its a learner
        if (offlineLoginCursor.getCount() == 0) {
                isLearner = true;
                //set the user type to learner to check the local learners
                userType = User.LEARNER;
                securePassword = setPassword(password, DBAdapter.getUserSalt(username, intLoginServer, userType));
                //check the local store for offline logins for this username and password
                offlineLoginCursor.close();
                offlineLoginCursor = DBAdapter.offlineLearnerLogin(username, securePassword, intLoginServer);


            }
        //Move on to the next batch of results
        updateTransferBar(1);
        //Get the user's full name from the local db
        fullName = DBAdapter.getName(username, setPassword(password,
                DBAdapter.getUserSalt(username, intLoginServer, userType)),
                intLoginServer, isLearner);
        //Move on to the next batch of results
        updateTransferBar(1);

        //If there is a cursor, the user has been found
        if (offlineLoginCursor.getCount() > 0 && !userSuspended) {
            //if a learner has been selected
                //return  a login with the user type as learner
            if (isLearner) {
                //open the database connection to get the learner data
                LearnerDAO learnerDAO = new LearnerDAO(getActivity().getApplicationContext());
                //Set the cursor at the sole result
                offlineLoginCursor.moveToFirst();
                //get the user id
                int userID = Integer.parseInt(offlineLoginCursor.getString(offlineLoginCursor.getColumnIndex("learner_ID")));
                //return the matching learner
                //TODO: WHY ARE WE CREATING AND SETTING THIS HERE
                returnedUser = learnerDAO.getLearnerFromOneFileID(userID, intLoginServer);
                userManager.SetUserSession(returnedUser);
                userManager.GetUserSession().password = password;
                userManager.SetLearnerSession((Learner) returnedUser);
                System.out.println("User is Learner (Before Intent): " + (userManager.GetUserSession().userType == User.LEARNER));
                Intent intent = new Intent(getActivity(), LearnerDashboard.class);
                setSharedPrefs(fullName);
                startActivity(intent);
            }
            //otherwise an assessor has been found
            else {
                //open the database connection to make the object
                AssessorDAO assessorDAO = new AssessorDAO(getActivity().getApplicationContext());
                //Set the cursor at the sole result
                offlineLoginCursor.moveToFirst();
                //get the user id
                int userID = Integer.parseInt(offlineLoginCursor.getString(offlineLoginCursor.getColumnIndex("user_ID")));
                //return the matching assessor
                //TODO: Why are we creating and setting this here?
                returnedUser = assessorDAO.getAssessorFromOneFileID(userID, intLoginServer);
                returnedUser.password = password;

                //set the returned user as the current user
                userManager.SetUserSession(returnedUser);
                Intent intent = new Intent(getActivity(), LearnerDashboard.class);
                setSharedPrefs(fullName);
                startActivity(intent);
            }
            //Move on to the next batch of results
            updateTransferBar(1);

            try {
                //We are now finished so can dismiss the dialog
                updateTransferBar(1);
                dismiss();
            } catch (IllegalStateException e) {
                shouldDismissOnResume = true;
                Log.e(TAG, "Could not dismiss fragment");
            }
            getActivity().finish();
        } else {
            //if the user is suspended then set the error message accordingly
            if (userSuspended) {
                connectionError = "This account is currently suspended. Please contact your OneFile Centre Manager.";
                //if not, just make an error message saying the combination of user details is invalid
            } else {
                connectionError = "Either your username or password is incorrect. Please try again.";
            }
            //inform the user the offline credentials they have entered are invalid
            displayErrorMessage();
        }
        //Close the local login cursor
        offlineLoginCursor.close();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    public boolean hasActiveInternetConnection(Context context) {
        if (isNetworkAvailable()) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1500);
                urlc.connect();
                return (urlc.getResponseCode() == 200);
            } catch (IOException e) {
                Log.e(TAG, "Error checking internet connection", e);
            }
        } else {
            Log.d(TAG, "No network available!");
        }
        return false;
    }

    protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable, Integer ID) {
        /// <summary>
        /// Shows an Alert Box
        /// </summary>

        FragmentManager fm = getFragmentManager();
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("OneFile Nomad", Message, PositiveText, NegativeText, CancelText, isCancelable, ID);
        nomadAlertDialog.setCallback(this);
        //allowing state loss lets a login that ends while the app is in the background still show its alert when the user comes back
        fm.beginTransaction().add(nomadAlertDialog, "NomadAlertDialog").commitAllowingStateLoss();
    }

    ///<summary>
    /// Displays credential mismatch error message
    ///</summary>
    private void displayErrorMessage() {
        //Make the dialog cancelable
        setCancelable(true);

        //call fail function back to learner page or update main page ready for user input
        try {
            dismiss();
        } catch (IllegalStateException e) {
            shouldDismissOnResume = true;
            Log.e(TAG, "Could not dismiss fragment");
        }
        ((LoginActivity) getActivity()).notifyLoginFailed();

        if (current_item_progessbar != null) {
            current_item_progessbar.setVisibility(View.GONE);
        }
        //display a different error message if we are here as a result of a fallBack.
        if (!fallBack) {//if we are not falling back
            //if we have an error from the internet
            if (!connectionError.equals("Unknown Error")) {
                //display the error
                //TODO: SET THIS MESSAGE TO A RESOURCE STRING
                displayAlertBox(connectionError, null, null, "OK", true, null);
            } else {
                //display default connection error
                //TODO: SET THIS MESSAGE TO A RESOURCE STRING
                displayAlertBox("Please make sure that you have a working internet connection before logging into Nomad.", null, null, "OK", true, null);
            }
        } else {
            //display a more specific error message for a failed offline login
            if (!connectionError.equals("Unknown Error")) {
                //TODO: SET THIS MESSAGE TO A RESOURCE STRING
                displayAlertBox(connectionError, null, null, "OK", true, null);
            } else {
                //TODO: SET THIS MESSAGE TO A RESOURCE STRING
                displayAlertBox("Either your username or password is incorrect, please try again.", null, null, "OK", true, null);
            }
            fallBack = false;
        }
    }
    /** Sets the learner session then starts the learner dashboard
     * @param connectionType
     */
    private void learnerLogin(int connectionType) {
        //set the global user as the returned user
        userManager.SetUserSession(profileWS.GetUser());
        userManager.GetUserSession().password = password;
        userManager.SetLearnerSession((Learner) profileWS.GetUser());
        //then move on to the dashboard
        Intent intent = new Intent(getActivity(), LearnerDashboard.class);
        setSharedPrefs(fullName);
        startActivity(intent);


        try {
            dismiss();
        } catch (IllegalStateException e) {
            shouldDismissOnResume = true;
            Log.e(TAG, "Could not dismiss fragment");
        }
    }


    /**  Start the first time setup process
     *
     */
    private void learnerFirstRun() {
        userManager.SetUserSession(profileWS.GetUser());
        System.out.println("User is Learner (firstRun): " + (userManager.GetUserSession().userType == User.LEARNER));
        userManager.GetUserSession().password = password;
        //start the first sync of the e-Portfolio

        String Name = userManager.GetUserSession().firstname + " " +
                userManager.GetUserSession().lastname;

        //set the new learner details for this sync task
        syncProgress newLearnerProgress = new syncProgress(Name, "e-Portfolio", userManager.GetUserSession().oneFileID,
                userManager.GetUserSession().username, userManager.GetUserSession().password);
        // First time setup
        if(localStorage.emailSession) {

            progressTask = new DownloadProgressTask(newLearnerProgress, this,
                    userManager.GetUserSession().serverID,
                    userManager.GetUserSession().oneFileID,
                    userManager.GetUserSession().domain,
                    localStorage.email,
                    localStorage.emailPassword,
                    localStorage.KeychainID);

        }
        else if(localStorage.facebookSession) {

            progressTask = new DownloadProgressTask(newLearnerProgress, this,
                    userManager.GetUserSession().serverID,
                    userManager.GetUserSession().oneFileID,
                    userManager.GetUserSession().domain,
                    localStorage.fbToken,
                    localStorage.KeychainID);
        }
        else {
            progressTask = new DownloadProgressTask(newLearnerProgress, this,
                    userManager.GetUserSession().serverID,
                    userManager.GetUserSession().oneFileID,
                    userManager.GetUserSession().domain);
        }
        progressTask.execute(getActivity());
    }

    public void updateTransferBar(Integer value) {
        current_item_progessbar.incrementProgressBy(value);
    }

    public void updateTransferBarMaxValue(Integer value) {
        current_item_progessbar.setMax(value);
        current_item_progessbar.setProgress(0);
    }

    public void updatePercentField(String value) {
        if(value.contains("\nConnecting to") || value.contains("\nDownloading from") || value.contains("\nUpdating Nomad") || value.contains("\nCompleted")) {
            value = "First time setup...";
        }
        if(value.equals("Suspended")) {
            value = "User Is Locked Out...";
            userSuspended = true;
        }
        final String valueToDisplay = value;
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    current_item.setText(valueToDisplay);
                }
            });
        }
    }

    public void updatePercentFieldTextColor(Integer value) {
    }

    @Override
    public Context getAppContext() {
        return getActivity().getApplicationContext();
    }

    public void errorOccurred(Integer ErrorCode, String ErrorDescription) {
        switch (ErrorCode) {
            case 1:
                Log.e(TAG, "connectionError");
                break;
            case 3:
                Log.e(TAG, "generalError");
                break;
            case 4:
                Log.e(TAG, "FileMissingError");
                break;
            case 5:
                Log.e(TAG, "EvidenceNotUploadedError");
                break;
            case 6:
                Log.e(TAG, "EvidenceNotUploadedError");
                break;
            default:
                break;
        }
    }

    public void syncNextItemCallBack() {
        SharedPreferences prefs = getActivity().getSharedPreferences("app_data.xml", 0);
        prefs.edit().putBoolean("first_run", false).commit();
        learnerLogin(loginType);
    }

    @Override
    public Context getActivityContext() {
        return getActivity();
    }

    private void setSharedPrefs(String name) {

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        SharedPreferences.Editor prefEditor = shared.edit();

        prefEditor.putString("fullName", name);
        prefEditor.putString("username", this.username);
        prefEditor.putString("password", this.password);
        prefEditor.putBoolean("imageLoaded", false);
        prefEditor.putInt("intLoginServer", this.intLoginServer);

        prefEditor.commit();
    }

    @Override
    public void onPositiveSelection(Integer ID) {

    }

    @Override
    public void onNegativeSelection(Integer ID) {

    }

    @Override
    public void onCancelSelection(Integer ID) {

    }
}
