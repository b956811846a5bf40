/*
 * Shows a progress dialog that cannot be cancelled while a DownloadEvidenceWS task fetches one
 * evidence file, then hands the result to the caller that asked for it. onStart reads the download
 * details from the fragment arguments and, the first time only, starts the task through
 * beginDownload. beginDownload then checks the task's waiting and success flags every 500 ms on
 * the main thread. The task reports progress back through the SyncTaskCallback methods, which
 * drive the progress bar and the status text. The "callback" argument picks what happens after a
 * successful download, so setFormCallback or setUpCallback must be called before the download ends
 * when that value is 1 or 3.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.attachments.NomadAttachment;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.ws.DownloadEvidenceWS;

public class DownloadEvidenceFromOnefile extends DialogFragment implements SyncTaskCallback {

    private View uiView;
    private TextView current_item;
    private ProgressBar current_item_progessbar;
    private Context context;
    private String TAG = "DownloadEvidenceFromOnefile";
    private EvidenceActivity EAcallback;
    private NomadAttachment NAcallback;
    /**
     * Codes compared against the "callback" argument: 0 resets EvidenceActivity, 1 opens the
     * NomadAttachment info fragment, 3 opens the attachment through attachInter.
     */
    private Integer evidenceActivity = 0;
    private Integer attachmentInfoFragment = 1;
    private Integer attachmentDownloadInPlansOrReview = 3;
    private OpenAttachmentInterface attachInter;
    private DownloadEvidenceWS DEWS;

    //download data passed in the arguments
    private Integer onefileID;
    private Integer sizeInBytes;
    private String fileType;
    private String fileTitle;
    private Float localID;
    private String extension;
    private Integer intServerID;
    private Integer callback;
    private Integer row, column, fieldID;


    public void setFormCallback (NomadAttachment callback) {
        NAcallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and set the layout for the dialog
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The login_fragment layout is reused here, so it must contain the current_item text view
        // and the current_item_progessbar bar.
        uiView = inflater.inflate(R.layout.login_fragment, container, false);
        return uiView;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.setCancelable(false);

        Bundle bundle = this.getArguments();
        // Bundle.getInt and getFloat return 0 for a missing key, so an argument that was not
        // passed reads as 0, which also matches the evidenceActivity code.
        onefileID = bundle.getInt("onefileID");
        sizeInBytes = bundle.getInt("sizeInBytes");
        fileType = bundle.getString("fileType");
        fileTitle = bundle.getString("fileTitle");
        localID = bundle.getFloat("localID");
        extension = bundle.getString("extension");
        intServerID = bundle.getInt("intServerID");
        callback = bundle.getInt("callback");
        row = bundle.getInt("row");
        fieldID = bundle.getInt("fieldID");
        column = bundle.getInt("column");

        //change width of dialog
        Integer width = (int) NomadUtility.convertDpToPixel(310.0F, getActivity());
        Integer height = (int) NomadUtility.convertDpToPixel(115.0F, getActivity());
        getDialog().getWindow().setLayout(width, height);

        context = getActivity().getApplicationContext();
        current_item = (TextView) uiView.findViewById(R.id.current_item);
        current_item_progessbar = (ProgressBar) uiView.findViewById(R.id.current_item_progessbar);

        // The host activity is cast only for code 0, so it has to be an EvidenceActivity in that
        // case.
        if (callback == evidenceActivity) {
            EAcallback = (EvidenceActivity) getActivity();
        }

        //Time to download file from Onefile!
        if (DEWS == null) {
            beginDownload();
        }
    }

    private void beginDownload(){
        current_item.setText("Connecting...");
        DEWS = new DownloadEvidenceWS();

        DEWS.setupService(this, onefileID, sizeInBytes, fileTitle, fileType, localID, extension, intServerID);
        DEWS.execute();

        // poll the download task every 500ms until it has finished
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                // success is only read after waiting has been cleared. The dialog can only be
                // dismissed while it is resumed, so a download that ends in the background is
                // reported when the user comes back.
                if (!DEWS.waiting && isResumed()) {
                    if (DEWS.success) {
                        Toast.makeText(context, "File Downloaded", Toast.LENGTH_SHORT).show();
                        dismiss();
                        if (callback == evidenceActivity) {
                            EAcallback.resetUI();
                        }else if(callback == attachmentInfoFragment){
                            // localID arrives as a float and is rounded to the int row id, so 12.0
                            // becomes 12.
                            NAcallback.openInfoFragment(Math.round(localID), fieldID, row, column);
                        }else if(callback == attachmentDownloadInPlansOrReview){
                            attachInter.openAttachment(Math.round(localID));
                        }
                    } else {
                        Toast.makeText(context, "File Not Downloaded", Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                } else if (isAdded()) {
                    // Reposts this same runnable; it stops once the dialog has left its activity.
                    h.postDelayed(this, 500);
                }
            }
        }, 500);
    }


    /**
     * Adds value to the current progress instead of setting it, so the task sends step sizes that
     * add up to the maximum.
     */
    @Override
    public void updateTransferBar(Integer value) {
        //update transfer bar
        current_item_progessbar.incrementProgressBy(value);
    }

    @Override
    public void updateTransferBarMaxValue(Integer value) {
        // A new maximum also resets progress to 0, so increments after it count from the start of
        // the new range.
        current_item_progessbar.setMax(value);
        current_item_progessbar.setProgress(0);

    }

    @Override
    public void updatePercentField(final String value) {

        // Status lines carrying any of these sync-stage markers are shown as "First time
        // setup..."; all other text is shown unchanged.
        final String valueToDisplay = (value.contains("\nConnecting to") || value.contains("\nDownloading from")
                || value.contains("\nUpdating Nomad") || value.contains("\nCompleted"))?
                "First time setup..." : value;

        // The task may call from a background thread, so the text is set on the UI thread, and
        // nothing is done once the fragment has no activity.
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
        //don't need this function - but its part of SyncTaskCallback
    }

    @Override
    public Context getActivityContext() {
        // Returns no activity context; only getAppContext supplies a context to the task.
        return null;
    }

    @Override
    public Context getAppContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void syncNextItemCallBack() {
        //not used
    }

    @Override
    public void errorOccurred(Integer ErrorCode, String ErrorDescription) {
        // Errors are only logged here. The dialog's outcome comes from the task's success flag
        // read by the polling loop, and codes not listed are ignored.
        switch (ErrorCode) {
            case 6:
                Log.e(TAG, "EvidenceNotUploadedError");
                break;

            case 3:
                Log.e(TAG, "generalError");
                break;
            case 5:
                Log.e(TAG, "EvidenceNotUploadedError");
                break;
            case 4:
                Log.e(TAG, "FileMissingError");
                break;
            case 1:
                Log.e(TAG, "connectionError");
                break;
        }
    }

    /**
     * Needed when the callback code is 3, because the polling loop calls openAttachment on this
     * object.
     */
    public void setUpCallback(OpenAttachmentInterface attachInter) {
      this.attachInter = attachInter;
    }
}
