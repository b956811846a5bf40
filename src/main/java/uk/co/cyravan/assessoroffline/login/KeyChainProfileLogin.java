/*
 * Runs a non-cancellable progress dialog that logs a keychain user in. It starts a profile web
 * service, then polls it every 500 ms on a Handler. On success it sets the user session and opens
 * the learner dashboard. Assessors go straight in; learners either log in at once or, on first
 * run, first download their e-portfolio through a DownloadProgressTask whose completion callback
 * finishes the login. If the service fails, it falls back to local database rows, trying assessor
 * rows before learner rows, and any failure there clears the default shared preferences and shows
 * an alert.
 */
package uk.co.cyravan.assessoroffline.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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

public class KeyChainProfileLogin extends DialogFragment implements SyncTaskCallback, AlertDialogCallback {

	/**
	 * Used only as the log tag.
	 */
	private String TAG = "LoginInfoSyncFragment";

	private View v;
	private TextView current_item;
	private ProgressBar current_item_progessbar;
	private AppStorage localStorage;
	private UserManager userManager;
	private String username;
	private String password;
	private Integer intLoginServer;
	private boolean firstRun;

	/**
	 * Read from the default preferences key "UserID", which gives 0 when the key is missing; it
	 * drives every keychain lookup in the local database.
	 */
	private Integer OneFileUserID;

	private ProfileWS profileWS;
	private DownloadProgressTask progressTask;
	private SharedPreferences shared;
	private User returnedUser;
	private OneFileDbAdapter DBAdapter;
	private String fullName;
	/**
	 * Set once online login has failed so displayErrorMessage can choose offline wording; it is
	 * reset after the alert is shown.
	 */
	private boolean fallBack = false;
	private String connectionError="";
	/**
	 * Set when dismiss() threw because the fragment state was already saved, so the next onStart
	 * dismisses instead.
	 */
	private boolean shouldDismissOnResume = false;
	/**
	 * Holds the polling Runnable so onDetach can cancel it.
	 */
	private Handler loginPoller;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must run before the inflated view becomes the dialog content, or the title bar is
		// already fixed.
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		v = inflater.inflate(R.layout.login_fragment, container, false);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Blocks back-button dismissal while login is in progress; displayErrorMessage makes the
		// dialog cancelable again.
		setCancelable(false);
		Bundle bundle = this.getArguments();
		
		// Missing keys read as 0, null or false rather than failing.
		intLoginServer = bundle.getInt("intLoginServer");
		username = bundle.getString("username");
		password = bundle.getString("password");
		firstRun = bundle.getBoolean("firstRun");
		this.shared = PreferenceManager.getDefaultSharedPreferences(this
				.getAppContext());
		OneFileUserID = shared.getInt("UserID", 0);
		this.setCancelable(false);
		// Fixed 310 x 115 dp size, converted to pixels for the screen density.
		Integer width = (int) NomadUtility.convertDpToPixel(310, getActivity());
		Integer height = (int) NomadUtility.convertDpToPixel(115,
				getActivity());

		this.getDialog().getWindow().setLayout(width, height);

		current_item = (TextView) v.findViewById(R.id.current_item);
		current_item_progessbar = (ProgressBar) v
				.findViewById(R.id.current_item_progessbar);

		DBAdapter = OneFileDbAdapter.getInstance(getActivity());

		localStorage = ((AppStorage) getActivity().getApplicationContext());
		userManager = localStorage.userManager;

		// onStart runs every time the dialog becomes visible, so the profileWS null check starts
		// login only once per fragment instance.
		if (profileWS == null && !shouldDismissOnResume) {
			profileLogin();
		}

		if (shouldDismissOnResume) {
			Log.i(TAG, "Dismissing Dialog");
			this.dismiss();
		}
	}

	private void profileLogin() {

		current_item.setText("Connecting...");

		profileWS = new ProfileWS();
		profileWS.setupService("", null, getActivity(), intLoginServer, getActivity()
				.getApplicationContext(), this);
		
		profileWS.execute(null,null,"","");
		loginPoller = new Handler();
		
		// Poll until the profile web service has finished, then log in online or fall back to offline login
		loginPoller.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The web service sets waiting to false when it finishes; until then this Runnable
				// keeps reposting itself.
				if (!profileWS.waiting) {
					if (profileWS.success) {
						// A user type that is neither ASSESSOR nor LEARNER takes neither branch.
						if (profileWS.GetUser().userType == User.ASSESSOR) {
							fullName = DBAdapter.getKeyChainName(OneFileUserID, intLoginServer, false);
							Log.i(TAG, "/// LoginInfoSyncFragment");
							userManager.SetUserSession(profileWS.GetUser());
							userManager.GetUserSession().password = password;
							Intent intent = new Intent(getActivity(),
									LearnerDashboard.class);
							setSharedPrefs(fullName);
							startActivity(intent);
							try {
								// dismiss() throws IllegalStateException after the activity has
								// saved its state, which can happen once the dashboard has
								// started.
								dismiss();
							} catch (IllegalStateException ex) {
								shouldDismissOnResume = true;

								Log.e(TAG, "Could not dismiss fragment");
							}
						} else if (profileWS.GetUser().userType == User.LEARNER) {
							fullName = DBAdapter.getKeyChainName(OneFileUserID, intLoginServer, true);
							if (firstRun) {
								learnerFirstRun();
							} else {
								learnerLogin();
							}
						}
					} else {
						fallBack = true;
						
						updatePercentField("Starting Offline Login...");
						// offLineLogIn adds 1 four times, counting the step below, so the bar ends
						// at 4 of 7 when offline login completes.
						updateTransferBarMaxValue(7);
						if(profileWS!=null && profileWS.strErrorMessage!=null){
							connectionError = profileWS.strErrorMessage;
						}else{
							connectionError = "";
						}
						updateTransferBar(1);
						offLineLogIn();
					}
				} else {
					// Reposts this same Runnable, giving a 500 ms poll that only onDetach stops.
					loginPoller.postDelayed(this, 500);
				}
			}
		}, 500);

	}

	private void offLineLogIn() {
		// Re-read from preferences rather than using the value cached in onStart.
		OneFileUserID = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getInt("UserID", 0);
		boolean isLearner = false;
		updateTransferBar(1);
		Log.i(TAG,"intLoginServer: "+intLoginServer);
		updateTransferBar(1);
		Cursor offlineLoginCursor = DBAdapter.offlineKeyChainLogin(
				OneFileUserID, intLoginServer);
		// No assessor row means the user is treated as a learner. The first cursor is closed
		// before it is replaced, and the final close below handles whichever cursor remains.
		if (offlineLoginCursor.getCount() == 0) {
			isLearner = true;
			offlineLoginCursor.close();
			offlineLoginCursor = DBAdapter.offlineKeyChainLoginLearner(
					OneFileUserID, intLoginServer);
		}
		updateTransferBar(1);
		// The isLearner flag selects the learner or assessor name lookup for the same user and
		// server.
		fullName = DBAdapter.getKeyChainName(OneFileUserID, intLoginServer, isLearner);
		if ((offlineLoginCursor.getCount() > 0)) {
			if (isLearner) {
				LearnerDAO learnerDAO = new LearnerDAO(getActivity()
						.getApplicationContext());
				offlineLoginCursor.moveToFirst();
				// The learner ID is stored as text in the cursor and parsed to an int before the
				// DAO lookup.
				int userID = Integer.parseInt(offlineLoginCursor
						.getString(offlineLoginCursor
								.getColumnIndex("learner_ID")));
				returnedUser = learnerDAO.getLearnerFromOneFileID(userID, intLoginServer);
			} else {
				AssessorDAO assessorDAO = new AssessorDAO(getActivity()
						.getApplicationContext());
				offlineLoginCursor.moveToFirst();
				int userID = Integer.parseInt(offlineLoginCursor
						.getString(offlineLoginCursor
								.getColumnIndex("user_ID")));
				returnedUser = assessorDAO.getAssessorFromOneFileID(userID, intLoginServer);
			}
			// The DAO returns null when no local record matches the ID from the keychain row.
			if (returnedUser == null) {
				connectionError = "Error occured when attempting offline login.";
				setErrorMessageAndClearSharedPreferences();
			} else {
				userManager.SetUserSession(returnedUser);
				userManager.GetUserSession().password = password;
				if (isLearner) {
					// The learner session needs the Learner subtype, which the learner branch
					// produced above.
					userManager.SetLearnerSession((Learner) returnedUser);
				}
				Intent intent = new Intent(getActivity(),
						LearnerDashboard.class);
				setSharedPrefs(fullName);
				startActivity(intent);
				try {
					dismiss();
				} catch (IllegalStateException ex) {
					shouldDismissOnResume = true;
					Log.e(TAG, "Could not dismiss fragment");
				}
			}
		} else {
			connectionError = "Offline login failed.";
			setErrorMessageAndClearSharedPreferences();
		}
		offlineLoginCursor.close();
	}

	private void setErrorMessageAndClearSharedPreferences() {
		// clear() wipes every key in the default preferences, including UserID and the credentials
		// setSharedPrefs stores; commit writes synchronously before the alert appears.
		SharedPreferences.Editor editor = shared.edit();
		editor.clear();
		editor.commit();
		displayErrorMessage();
	}

	protected void displayAlertBox(final String Message,
			final String PositiveText, final String NegativeText,
			final String CancelText, final Boolean isCancelable,
			final Integer taskID) {

		FragmentManager fm = getFragmentManager();

		// Carries taskID through to the AlertDialogCallback methods below, which receive it back.
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance(
				"OneFile Nomad", Message, PositiveText, NegativeText,
				CancelText, isCancelable, taskID);
		nomadAlertDialog.setCallback(this);
		// Allowing state loss lets a login that ends while the app is in the background still
		// show its alert when the user comes back.
		fm.beginTransaction().add(nomadAlertDialog, "NomadAlertDialog").commitAllowingStateLoss();

	}

	private void displayErrorMessage() {
		// Lets the user close the dialog once the error has been reported.
		setCancelable(true);
		if (current_item_progessbar != null) {
			current_item_progessbar.setVisibility(View.GONE);
		}
		// The literal "Unknown Error" is swapped for friendlier text. After a fallback it blames
		// the credentials; otherwise it asks for a working connection.
		if (fallBack) {
			if(!connectionError.equals("Unknown Error")){
				displayAlertBox(connectionError, null, null, "OK", true, null);
			}else{
				displayAlertBox(
					"Either your username or password is incorrect. Please try again.",
					null, null, "OK", true, null);
			}
			fallBack = false;
		} else {
			if(!connectionError.equals("Unknown Error")){
				displayAlertBox(connectionError, null, null, "OK", true, null);
			}else{
				displayAlertBox("Please make sure that you have a working internet connection before logging into Nomad.",
						null, null, "OK", true, null);
			}
		}
	}

	private void learnerLogin() {
		// The web service user must be a Learner, because it is cast for the learner session.
		userManager.SetUserSession(profileWS.GetUser());
		userManager.GetUserSession().password = password;
		userManager.SetLearnerSession((Learner) profileWS.GetUser());
		Intent intent = new Intent(getActivity(), LearnerDashboard.class);
		setSharedPrefs(fullName);
		startActivity(intent);
		try {
		dismiss();
		} catch (IllegalStateException ex) {
			shouldDismissOnResume = true;

			Log.e(TAG, "Could not dismiss fragment");
		}
	}

	/**
	 * The first-run path for learners downloads data before logging in; syncNextItemCallBack then
	 * calls learnerLogin when the task reports completion.
	 */
	private void learnerFirstRun() {
		userManager.SetUserSession(profileWS.GetUser());
		userManager.GetUserSession().password = password;
		String Name = userManager.GetUserSession().firstname
				+ " "
				+ userManager.GetUserSession().lastname;

		syncProgress newLearnerProgress = new syncProgress(Name, "e-Portfolio",
				userManager.GetUserSession().oneFileID, userManager
						.GetUserSession().username, userManager
						.GetUserSession().password);

		// The email session is checked before the Facebook session, so email credentials win if
		// both flags are set; with neither, only server, ID and domain are passed.
		if (localStorage.emailSession) {
			progressTask = new DownloadProgressTask(newLearnerProgress, this,
					userManager.GetUserSession().serverID, userManager
							.GetUserSession().oneFileID, userManager
							.GetUserSession().domain, localStorage.email,
					localStorage.emailPassword, localStorage.KeychainID);
		} else if (localStorage.facebookSession) {
			progressTask = new DownloadProgressTask(newLearnerProgress, this,
					userManager.GetUserSession().serverID, userManager
							.GetUserSession().oneFileID, userManager
							.GetUserSession().domain, localStorage.fbToken,
					localStorage.KeychainID);
		} else {
			progressTask = new DownloadProgressTask(newLearnerProgress, this,
					userManager.GetUserSession().serverID, userManager
							.GetUserSession().oneFileID, userManager
							.GetUserSession().domain);
		}
		progressTask.execute(getActivity());
	}

	@Override
	public void updateTransferBar(Integer value) {
		// Adds to the current progress rather than setting it, so callers pass step sizes.
		current_item_progessbar.incrementProgressBy(value);
	}

	@Override
	public void updateTransferBarMaxValue(Integer value) {
		current_item_progessbar.setMax(value);
		// Resets progress to 0 so a new maximum starts an empty bar.
		current_item_progessbar.setProgress(0);
	}

	@Override
	public void updatePercentField(String value) {
		if(value==null){
			// A null status becomes a generic placeholder instead of failing in the contains
			// checks.
			value = "Working In Background";
		}
		// Status lines from the first-run download that contain these phrases all display as
		// "First time setup...", for example "...\nDownloading from..." shows that text.
		final String valueToDisplay = value.contains("\nConnecting to") || value.contains("\nDownloading from") || value.contains("\nUpdating Nomad") || value.contains("\nCompleted")
				? "First time setup..." : value;
		
		// Skipped when the fragment is detached. The text is set on the UI thread so this method
		// can be called from any thread.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					current_item.setText(valueToDisplay);
				}
			});
		}
	}

	@Override
	public void updatePercentFieldTextColor(Integer value) {

	}

	@Override
	public Context getAppContext() {
		return getActivity().getApplicationContext();
	}

	@Override
	public void errorOccurred(Integer ErrorCode, String ErrorDescription) {
		// Only logs: codes 5 and 6 log the same text, any other code is ignored, and login is
		// never stopped here.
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
		}
	}

	@Override
	public void syncNextItemCallBack() {

		// The first_run flag lives in the separate "app_data.xml" preferences file, not the
		// default preferences that setErrorMessageAndClearSharedPreferences clears.
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"app_data.xml", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("first_run", false).commit();
		learnerLogin();
	}

	@Override
	public Context getActivityContext() {
		return getActivity();
	}

	private void setSharedPrefs(String name) {
		// Saves the name, credentials and login server in the default preferences for later
		// screens; imageLoaded is reset to false on every login.
		SharedPreferences shared = PreferenceManager
				.getDefaultSharedPreferences(getAppContext());
		SharedPreferences.Editor prefEditor = shared.edit();
		prefEditor.putString("fullName", name);
		prefEditor.putString("username", username);
		prefEditor.putString("password", password);
		prefEditor.putBoolean("imageLoaded", false);
		prefEditor.putInt("intLoginServer", intLoginServer);
		prefEditor.commit();

	}

	@Override
	public void onDetach() {
		if (loginPoller != null) {
			// Drops the pending poll so it never runs against a detached fragment.
			loginPoller.removeCallbacksAndMessages(null);
		}
		super.onDetach();
	}

	@Override
	public void onPositiveSelection(Integer taskID) {
		// Dismisses this dialog before returning to the login screen.
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		dismiss();
		startActivity(intent);
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		
	}

}
