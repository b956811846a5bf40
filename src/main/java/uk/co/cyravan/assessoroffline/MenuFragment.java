package uk.co.cyravan.assessoroffline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.FormAndLogDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.login.KeyChainAuthentication;
import uk.co.cyravan.assessoroffline.login.LoginActivity;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Side menu. Row order differs for learners and assessors, and each click listener maps positions
 * to onNomadMenuItemSelected indices for that order.
 */
public class MenuFragment extends Fragment implements AlertDialogCallback{
        /**
         * These static values are handed to every MenuListAdapter created here.
         */
        public static int currentLearnerActivity;
        public static int currentAssessorActivity;
        public SharedPreferences shared;
        public SharedPreferences.Editor editor;
        /**
         * Static, and set only when the smallest width is above 550 dp; otherwise it keeps any
         * earlier value.
         */
        public static String deviceType;

		private ListView lv;
		private List<RowItem> rowItems;
		private String[] titles;
		private MenuListAdapter itemAdapter;
		private String username;
        private LearnerDAO learnerDAO;
        public UserManager userManager;
        private KeyChainAuthentication keyChainAuth;
        private AppStorage localStorage;
        private View view;

		/***
		 * Called once to create the view that is presented to the user
		 */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The container supplies layout parameters only; the fragment manager attaches the
            // returned view.
            view = inflater.inflate(R.layout.side_menu, container, false);




            // This must run before setLearner and every other use of userManager.
            setUpUserManager();
            lv = (ListView) view.findViewById(R.id.expandableListView1);
            lv.setTextFilterEnabled(true);

            lv.setBackgroundColor(Color.rgb(102, 153 ,204));

            //Get the username of the currently logged in user
            shared = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            editor = shared.edit();
            username = shared.getString("username", "");

            //Get the learner that is to be used with the menu items
            learnerDAO = new LearnerDAO(getActivity().getApplicationContext());



            // setLearner loads userType and the learner session from preferences, and the lines
            // below read both, so it must come first.
            setLearner();


            Learner currentLearner = learnerDAO.fetchLearner(userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID);

            //Get the name of the currently logged in user
            String assessorName = shared.getString("fullName", "Error");

            //Set the menu items depending on the type of user
            if (userManager.GetUserSession().userType == User.LEARNER) {

                // Eight learner rows. This must match learnerImages in length and order, and the
                // learner click positions below.
                titles = new String[]{assessorName + ", ","Home", "Tasks", "Messages", "Announcements",  "Support", "Website", "Log out"};
            } else {

                FormAndLogDAO DAO = new FormAndLogDAO(getActivity().getApplicationContext());
                // The cursor is opened and closed without being read.
                Cursor assessorObservationCursor = DAO.getAssessorFormInstances(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID);

                // Ten assessor rows. This must match assessorImages in length and order, and the
                // assessor click positions below.
                titles = new String[]{assessorName, currentLearner.firstname + " " + currentLearner.lastname, "More Learners", "My Evidence", "Tasks", ("Messages"), "Announcements", "Support", "Website", "Log out"};

                assessorObservationCursor.close();
            }


            // Profile pictures are named by oneFileID. Only whether they exist is passed to the
            // adapter.
            File assessorMugShot = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/" + userManager.GetUserSession().oneFileID + ".png");
            File learnerMugShot = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/" + userManager.GetLearnerSession().oneFileID + ".png");

            Boolean fileFoundForAssessor = false;
            Boolean fileFoundForLearner = false;

            if (assessorMugShot.exists()) {
                fileFoundForAssessor = true;
            }

            if (learnerMugShot.exists()) {
                fileFoundForLearner = true;
            }

            Integer[] assessorImages = new Integer[]{R.drawable.mug_shot_silhouette, R.drawable.mug_shot_silhouette, R.drawable.user, R.drawable.evidence, R.drawable.task, R.drawable.message, R.drawable.announcements, R.drawable.help, R.drawable.forum, R.drawable.logout};
            Integer[] learnerImages = new Integer[]{R.drawable.mug_shot_silhouette, R.drawable.mug_shot_silhouette, R.drawable.task, R.drawable.message, R.drawable.announcements, R.drawable.help, R.drawable.forum, R.drawable.logout};

            Log.i(".", "// titles.length: " + titles.length);
            rowItems = new ArrayList<RowItem>();

            // Rows are added only for ASSESSOR or LEARNER users; any other userType gives an empty
            // menu.
            for (int i = 0; i < titles.length; i++) {

                if (userManager.GetUserSession().userType == User.ASSESSOR) {
                    // Titles are parsed as HTML, so markup in user names is interpreted.
                    RowItem item = new RowItem(assessorImages[i], Html.fromHtml(titles[i]));
                    rowItems.add(item);
                } else if (userManager.GetUserSession().userType == User.LEARNER) {
                    RowItem item = new RowItem(learnerImages[i], Html.fromHtml(titles[i]));
                    rowItems.add(item);
                }

            }

            //Get the device size to decide the device type
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            int screenWidthPx = dm.widthPixels;
            int screenHeightPx = dm.heightPixels;
            float screenLDensityDpi = dm.density;
            // Pixels are divided by density to get dp; for example, 1200 px at density 2.0 is 600
            // dp.
            float screenWidthDp = screenWidthPx / screenLDensityDpi;
            float screenHeightDp = screenHeightPx / screenLDensityDpi;
            // Using the smaller side keeps the result the same in either orientation.
            float smallestWidth = Math.min(screenWidthDp, screenHeightDp);

            // A width of exactly 550 or exactly 720 dp matches neither branch, so deviceType is
            // left unchanged.
            if(smallestWidth > 550 && smallestWidth < 720){
                deviceType = "SmallTablet";

            }if(smallestWidth > 720){
                deviceType = "BigTablet";
            }

            itemAdapter = new MenuListAdapter(view.getContext(), R.layout.menufragment_item, rowItems, getActivity().getApplicationContext(), fileFoundForAssessor, fileFoundForLearner, currentAssessorActivity, currentLearnerActivity, this);
            lv.setAdapter(itemAdapter);

            return view;
        }

        @Override
        public void onStart(){
            super.onStart();

            // The listener follows the userType loaded by setLearner. Position 0, the user's name
            // row, does nothing.
            if(userManager.GetUserSession().userType == User.LEARNER) {

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Learner positions 1 to 6 map to menu indices 0, 2, 5, 8, 6 and 7.
                        // Position 7 is log out.
                        if(position == 1){
                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(0);
                        }else if(position == 2) {
                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(2);
                        }else if(position == 3) {
                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(5);
                        }else if(position == 4) {
                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(8);
                        }else if(position == 5) {
                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(6);
                        }else if(position == 6) {

                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(7);
                        }else if(position == 7) {

                            //Check if the user is logged in via a keychain or facebook login and if so, prompt whether they want to remove their account information
                            if (KeyChainAuthentication.isFacebookFromBundle || username.indexOf("@") > 0) {

                                //Ask the user if they want to remove details but not if their logging out.
                                displayAlertBox("Are you sure that you want to log out of Nomad?", "Logout Keychain", "Cancel", "Logout Account", true, null);

                            } else {

                                //Just ask if they want to log out
                                displayAlertBox("Are you sure that you want to log out of Nomad?", "Yes", "No", null, true, null);

                            }
                        }

                    }


                });

            }else {
                // Assessor positions 1 to 8 map to menu indices 0, 1, 3, 2, 5, 8, 6 and 7.
                // Position 9 is log out.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {

                        if (position == 1) {
                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(0);
                        }
                        if (position == 2) {

                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(1);
                        }
                        if (position == 3) {

                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(3);
                        }
                        if (position == 4) {

                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(2);
                        }
                        if (position == 5) {

                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(5);
                        }
                        if (position == 6) {

                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(8);
                        }
                        if (position == 7) {

                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(6);
                        }
                        if (position == 8) {

                            ((NomadActivity) getActivity()).onNomadMenuItemSelected(7);
                        }
                        // The third button only appears for Facebook logins, or when username has
                        // "@" after its first character. That button reaches onCancelSelection.
                        if (position == 9) {
                            //Check if the user is logged in via a keychain or facebook login and if so, prompt whether they want to remove their account information
                            if (KeyChainAuthentication.isFacebookFromBundle || username.indexOf("@") > 0) {


                                //Ask the user if they want to remove details but not if their logging out.
                                displayAlertBox("Are you sure that you want to log out of Nomad?", "Logout Keychain", "Cancel", "Logout Account", true, null);


                            } else {

                                //Just ask if they want to log out
                                displayAlertBox("Are you sure that you want to log out of Nomad?", "Yes", "No", null, true, null);

                            }
                        }

                    }
                });
            }
        }

        /**
         * Overwrites the session userType with the stored value, which defaults to 0. An
         * assessor's stored learnerID (default -1) is used only when valid for that assessor;
         * otherwise the first learner is used. A learner's session learner is the learner
         * themselves.
         */
        private void setLearner(){

            Integer currentUserID = userManager.GetUserSession().oneFileID;
            Integer currentServerID = userManager.GetUserSession().serverID;

            //Get learner to operate on
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            Integer currentLearnerID = shared.getInt("learnerID", -1);
            userManager.GetUserSession().userType = shared.getInt("UserType", 0);

            //Get valid learner
            if (userManager.GetUserSession().userType == User.ASSESSOR) {

                //Check to see if the learner id is valid for the assessor, if it isn't get the first learner
                if (currentLearnerID > 0) {
                    if(learnerDAO.isLearnerValidForAssessor(currentUserID, currentServerID, currentLearnerID)){
                        userManager.SetLearnerSession(learnerDAO.getLearnerFromOneFileID(currentLearnerID, currentServerID));
                    }else{
                        userManager.SetLearnerSession(learnerDAO.getFirstLearnerForAssessor(currentUserID, currentServerID));
                    }
                } else {
                    userManager.SetLearnerSession(learnerDAO.getFirstLearnerForAssessor(currentUserID, currentServerID));
                }

            } else if (userManager.GetUserSession().userType == User.LEARNER) {
                userManager.SetLearnerSession(learnerDAO.getLearnerFromOneFileID(currentUserID, currentServerID));
            }
        }

       /***
   	    * Creates and presents an alert to the user where they can determine if they wish to carry out a certain action
   	    * @param Message -The message to displays
   	    * @param PositiveText - (OPTIONAL)The text to be used with the Positive button
   	    * @param NegativeText - (OPTIONAL)The text to be used with the Negative button
   	    * @param CancelText - (OPTIONAL)The text to be used with the Cancel button
   	    * @param isCancelable -Determines whether or not it is possible to cancel the alert
   	    * @param taskID -Allows for passing of an id to be transferred to the target fragment
   	    */
   	   protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable, Integer taskID){
   		   FragmentManager fm = getFragmentManager();
    
   		   // The title is always "Log Out", and the buttons report back to this fragment.
   		   NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("Log Out", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);
   		   nomadAlertDialog.setCallback(this);
   		   nomadAlertDialog.show(fm, "NomadAlertDialog");
   	   }
    
   	   @Override
   	    public void onConfigurationChanged(Configuration newConfig) {
   	        super.onConfigurationChanged(newConfig);
   	        
   	        // checks the orientation of the screen
   	        
   	        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
   	        }
   	    }

        /***
         * Clears the preferences
         */
        private void clearSharedPreferences(){

            // Wipes every default preference, including username, fullName, learnerID and
            // UserType. commit writes them synchronously.
            editor.clear();
            editor.commit();

        }

        /**
         * taskID is ignored. The profile picture flag is reset so the next login loads the picture
         * again.
         */
        @Override
   	    public void onPositiveSelection(Integer taskID) {
   		   //The user wants to log out
   			 
   			 //Remove any profile image references so that next login it is always brand new
   			localStorage.userManager.profilePicSet = false;

   	     	 //Clear any logged in data
   	  		clearSharedPreferences();

   	     	 //Now we go back to the login page
   	     	 Intent intent = new Intent(getActivity(), LoginActivity.class);
   	     	 // CLEAR_TOP and finish together keep this activity out of the back stack behind the
   	     	 // login screen.
   	     	 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	    	 startActivity(intent);
   	  		getActivity().finish();
   
   	    }
    
   	    @Override
   	    public void onNegativeSelection(Integer taskID) {
   	       ;
   	    }
    
   	    @Override
   	    public void onCancelSelection(Integer taskID) {

            // Both branches read username, which this field still holds after the preferences are
            // cleared.
            if (KeyChainAuthentication.isFacebookFromBundle) {

                //So that it knows which one we are looking to remove from local storage or the keystore
                clearSharedPreferences();
                keyChainAuth = new KeyChainAuthentication();

                Bundle bundle = new Bundle();
                clearSharedPreferences();
                bundle.putString("username", "");
                bundle.putString("password", "");
                // Facebook accounts are identified by the access token, with an empty username and
                // password.
                bundle.putString("FacebookToken", LoginActivity.mFacebook.getAccessToken());
                bundle.putInt("intLoginServer", userManager.GetUserSession().serverID);
                bundle.putBoolean("isFacebook", true);

                keyChainAuth.setArguments(bundle);
                keyChainAuth.show(getActivity().getSupportFragmentManager(), "loginInfoSyncFragment");

            } else if (!KeyChainAuthentication.isFacebookFromBundle && username.indexOf("@") > 0) {

                //So that it knows which one we are looking to remove from local storage or the keystore
                clearSharedPreferences();
                keyChainAuth = new KeyChainAuthentication();

                Bundle bundle = new Bundle();
                clearSharedPreferences();
                // Credentials come from LoginActivity's static fields, not from the cleared
                // preferences.
                bundle.putString("username", LoginActivity.username);
                bundle.putString("password", LoginActivity.password);
                bundle.putInt("intLoginServer", userManager.GetUserSession().serverID);
                bundle.putBoolean("isFacebook", false);

                keyChainAuth.setArguments(bundle);
                keyChainAuth.show(getActivity().getSupportFragmentManager(), "loginInfoSyncFragment");
            }

    	  	 
    	    }
    	 
    	 private void setUpUserManager(){
    		 localStorage = (AppStorage)getActivity().getApplicationContext();
    		 // An existing userManager is kept; it is only taken from AppStorage when still null.
    		 if(userManager == null){
    			 userManager = localStorage.userManager;
    		 }
    	 }
    }
