/*
 * Shows a non-cancelable progress dialog that starts a DownloadProgressTask for the current
 * learner on its first resume and mirrors the task's SyncTaskCallback reports. The maximum and
 * increment callbacks drive the progress bar, and text updates are filtered and posted to the UI
 * thread. Error callbacks set a flag, hide the bar and let the user cancel. When
 * syncNextItemCallBack arrives with no error, it clears the editor activity's criteria and
 * dismisses; after an error it leaves the dialog open showing the error text. Views and storage
 * are looked up in onResume, so the callbacks depend on onResume having run first.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.sync.DownloadProgressTask;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.sync.syncProgress;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class DownloadProgressFragment extends DialogFragment implements SyncTaskCallback {

    private View view;
    private AppStorage localStorage;
    private UserManager userManager;
    private static String TAG = "DownloadProgressFragment";
    /**
     * Stays null until initializeDownload runs, and onResume checks it so the download is started
     * once per fragment instance.
     */
    private DownloadProgressTask progressTask;
    /**
     * Set by errorOccurred and read by syncNextItemCallBack to choose between dismissing and
     * showing the error. Nothing here resets it, so after one error this instance never dismisses
     * itself.
     */
    private boolean errorOccured = false;
    private TextView current_item;
    private ProgressBar current_item_progessbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The dialog's window feature has to be requested before its content is set, which is why
        // this comes before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must contain the current_item and current_item_progessbar ids that onResume
        // looks up.
        view = inflater.inflate(R.layout.login_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 310 by 115 dp size is converted to pixels for the current screen density and
        // reapplied on each resume.
        Integer width = (int)NomadUtility.convertDpToPixel(310, getActivity());
        Integer height = (int)NomadUtility.convertDpToPixel(115, getActivity());
        // With no dialog the method returns before any setup, so no storage, views or download are
        // initialised.
        if(getDialog() != null){
            getDialog().getWindow().setLayout(width, height);
        }else{
            return;
        }


        // The application object is cast to AppStorage, which holds the session flags and
        // credentials that initializeDownload reads.
        localStorage = (AppStorage) getActivity().getApplicationContext();
        userManager = localStorage.userManager;

        // Back press cannot close the dialog until an error callback re-enables cancelling.
        this.setCancelable(false);
        current_item = (TextView) view.findViewById(R.id.current_item);
        current_item_progessbar = (ProgressBar) view.findViewById(R.id.current_item_progessbar);

        // Runs on the first resume only; later resumes leave the running task in place.
        if (progressTask == null) {
            initializeDownload();
        }
    }

    private void initializeDownload() {

        String Name = userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname;
        syncProgress newLearnerProgress = new syncProgress(Name, "e-Portfolio", userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().username, userManager.GetUserSession().password);

        // Email is checked first, so it wins if both session flags are set. The email path passes
        // email, password and KeychainID, the Facebook path passes the token and KeychainID, and
        // the fallback passes only the server identifiers.
        if(localStorage.emailSession) {
            progressTask = new DownloadProgressTask(newLearnerProgress, this, userManager.GetUserSession().serverID,
                    userManager.GetUserSession().oneFileID, userManager.GetUserSession().domain,
                    localStorage.email, localStorage.emailPassword, localStorage.KeychainID);
        }else if(localStorage.facebookSession){
            progressTask = new DownloadProgressTask(newLearnerProgress, this, userManager.GetUserSession().serverID,
                    userManager.GetUserSession().oneFileID, userManager.GetUserSession().domain,
                    localStorage.fbToken, localStorage.KeychainID);
        }else{
            progressTask = new DownloadProgressTask(newLearnerProgress, this, userManager.GetUserSession().serverID,
                    userManager.GetUserSession().oneFileID, userManager.GetUserSession().domain);
        }
        progressTask.execute(getActivity());
    }

    @Override
    public void updateTransferBar(Integer value) {
        // The value is a delta added to the current progress, not an absolute position, and the
        // bar clamps it to the maximum set below.
        current_item_progessbar.incrementProgressBy(value);
    }

    @Override
    public void updateTransferBarMaxValue(Integer value){
        current_item_progessbar.setMax(value);
    }

    @Override
    public void updatePercentField(final String value) {
        String valueToDisplay = "";
        // Phase messages containing any of these four newline-prefixed markers collapse to one
        // generic line. For example, "\nDownloading from server" shows "Downloading Progress...",
        // while "Saving notes" is shown as is.
        if(value.contains("\nConnecting to") || value.contains("\nDownloading from") || value.contains("\nUpdating Nomad") || value.contains("\nCompleted")){
            valueToDisplay = "Downloading Progress...";
        }else{
            valueToDisplay = value;
        }

        final String finalValueToDisplay = valueToDisplay;
        // A callback that arrives after the fragment has detached is dropped, because there is no
        // activity to post to.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    current_item.setText(finalValueToDisplay);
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

    /**
     * Codes handled in errorOccurred. Any other code, 2 for example, falls to the default branch:
     * the flag is still set but the UI is left unchanged.
     */
    private static final int CONNECTIONERROR = 1;
    private static final int GENERAL = 3;
    private static final int FILEMISSING = 4;
    private static final int EVIDENCENOTUPLOADED = 5;
    private static final int SYNCABORTED = 6;



    @Override
    public void errorOccurred(final Integer ErrorCode, String ErrorDescription) {
        // The flag is set before the activity check, so even a detached fragment will not take the
        // dismiss path afterwards.
        errorOccured = true;
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each listed code logs, shows the same text, hides the bar and makes the
                    // dialog cancelable; only the log message differs.
                    switch (ErrorCode) {
                        case CONNECTIONERROR:
                            Log.e(TAG, "connectionError");
                            current_item.setText("connectionError");
                            current_item_progessbar.setVisibility(View.GONE);
                            setCancelable(true);
                            break;
                        case GENERAL:
                            Log.e(TAG, "generalError");
                            current_item.setText("connectionError");
                            current_item_progessbar.setVisibility(View.GONE);
                            setCancelable(true);
                            break;
                        case EVIDENCENOTUPLOADED:
                            Log.e(TAG, "EvidenceNotUploadedError");
                            current_item.setText("connectionError");
                            current_item_progessbar.setVisibility(View.GONE);
                            setCancelable(true);
                            break;
                        case SYNCABORTED:
                            Log.e(TAG, "EvidenceNotUploadedError");
                            current_item.setText("connectionError");
                            current_item_progessbar.setVisibility(View.GONE);
                            setCancelable(true);
                            break;
                        case FILEMISSING:
                            Log.e(TAG, "FileMissingError");
                            current_item.setText("connectionError");
                            current_item_progessbar.setVisibility(View.GONE);
                            setCancelable(true);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void syncNextItemCallBack() {
        // On success the host is cast to AssessmentEditorActivity and its criteria cleared before
        // dismissing. dismiss throws IllegalStateException once the activity has saved its state,
        // and that exception is caught and logged here.
        if (errorOccured == false){
            try {
                if (getActivity() != null) {
                    ((AssessmentEditorActivity)getActivity()).SetCriteria(null);
                    this.dismiss();
                }
            } catch( IllegalStateException e ){
                Log.e(TAG, "Error dismissing fragment");
            }
        }else {
            // On the error path the dialog stays open and the error text is posted again instead
            // of dismissing.
            try {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            current_item.setText("connectionError");
                        }
                    });
                }

            } catch( IllegalStateException e ){
                Log.e(TAG, "Error dismissing fragment");
            }
        }
    }

    @Override
    public Context getActivityContext() {
        return getActivity();
    }
}
