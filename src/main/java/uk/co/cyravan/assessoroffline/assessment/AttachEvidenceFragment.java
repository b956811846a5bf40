/*
 * Shows a dialog listing the current learner's evidence so the user can mark which items are
 * attached to the current assessment, and lets a long press open a preview of an item. Each
 * onResume fetches the data objects again, sizes the window to the screen, and builds the list and
 * its listeners only the first time, using the flipper field as the marker that setup has run. A
 * tap builds a record from the row's id, title and type views and hands it to the host activity's
 * current assessment. Previewing maps the stored type to a file and MIME type, decrypting on a
 * background task first when the record has an init vector and polling that task every 500 ms
 * before launching a viewer. The host activity must be an AssessmentEditorActivity, because
 * dismiss, onDetach and several listeners cast to it.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.EvidenceSelectCursorAdapter;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.EvidenceRecord;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.encryption.Crypto;
import uk.co.cyravan.assessoroffline.evidence.encryption.DesEncrypter;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class AttachEvidenceFragment extends DialogFragment implements AlertDialogCallback {

    private static String TAG = "AttachEvidenceFragment";
    private OneFileDbAdapter dbHelper;
    private AppStorage localStorage;
    private EvidenceDAO evidenceDAO;
    private UserManager userManager;

    /**
     * Null until the first setup in AttachEvidence; once set, later resumes skip rebuilding the
     * buttons, listeners and list.
     */
    private ViewFlipper EvidenceFlipper;

    private View view;

    /**
     * Cleared after the long-click hint toast has been shown once, so later reloads of a non-empty
     * list do not repeat it.
     */
    private boolean showEvidenceToolTip = true;

    /**
     * Set by showNewEvidence together with newEvidenceID and consumed at the next onResume, which
     * clears it again.
     */
    private boolean showNewEvidence = false;
    private Integer newEvidenceID = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Can be called before the dialog is showing; the id is only acted on at the next onResume,
     * after setup has run.
     */
    public void showNewEvidence(Integer newEvidenceID)
    {
        this.newEvidenceID = newEvidenceID;
        showNewEvidence = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the content view is attached, which is why it
        // happens here, before the layout is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The inflated root is kept in view because every later setup step finds its widgets
        // through it; attachToRoot is false because the dialog attaches it.
        view = inflater.inflate(R.layout.assessment_editor_activity_evidence_attachments, container, false);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen's pixel and dp widths change on rotation, and with them possibly the size
        // class, so the dialog size is worked out again.
        setDialogSize();
    }

    @Override
    public void onResume() {

        // Set the on key listener for the dialog
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Only the key-down event runs onBackPressed, so one press of the back key closes
                // the dialog once rather than on both down and up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                    }
                }
                // Both down and up events of the back key are reported as handled, so the dialog's
                // own cancel handling does not also run; other keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        super.onResume();

        // Data objects must exist before AttachEvidence, which queries evidenceDAO and reads
        // userManager's sessions.
        setUpDataObjects();
        setDialogSize();

        AttachEvidence();

        // A pending request from showNewEvidence is handled once, after setup, and then cleared so
        // later resumes do not repeat it.
        if (showNewEvidence) {

            OnNewEvidenceAdded(newEvidenceID);

            showNewEvidence = false;
        }
    }

    /**
     * Needs dbHelper, so it relies on onResume having run setUpDataObjects; it closes through the
     * overridden dismiss so the host is still told that evidence may have changed.
     */
    public void onBackPressed()
    {
        // Catch any back button presses and log to debug log
        dbHelper.logDebug(0, 0, "attach evidence fragment - user pressed h/w back button",
                NomadConstants.LOGGING_DEBUG_LEVEL_8);

        // Close (dismiss) the dialog
        dismiss();
    }

    /**
     * Divides by the density relative to the 160 dpi baseline: on a 480 dpi screen, 1080 px / (480
     * / 160) = 360 dp.
     */
    public static float convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Button presses on the alert come back through the AlertDialogCallback methods at the end of
     * this class, carrying taskID.
     */
    protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable, Integer taskID) {

        FragmentManager fm = getActivity().getSupportFragmentManager();

        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance(
                "OneFile Nomad", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);

        // Set the interface callback
        nomadAlertDialog.setCallback(this);

        // Show the alert dialog
        nomadAlertDialog.show(fm, "NomadAlertDialog");
    }

    @SuppressLint("NewApi")
    private void setDialogSize()
    {
        // getSize needs API 13; older devices use the deprecated getWidth and getHeight, and both
        // branches apply the same size classes.
        if(Build.VERSION.SDK_INT>=13)
        {
            //Get Device dimensions
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int totalWidth = size.x;
            int totalHeight = size.y;
            // The width in dp chooses the size class, while the layout is set in the screen's
            // pixel sizes.
            int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());

            int width, height;

            // if total width in dp is small (<= 320 is small screen)
            if (totalWidthInDP <= 320)
            {
                // Set dialog width and height
                width = totalWidth;
                // Small screens, 320 dp wide or less, keep the full pixel width and 95% of the
                // height.
                height = (int) (totalHeight * 0.95);
            }
            else if (totalWidthInDP < 600) // if total screen width is medium (< 600 is medium screen)
            {
                // Set dialog width and height
                width = (int) (totalWidth * 0.95);
                // Medium screens get 95% each way; e.g. 720 x 1280 px at 320 dpi is 360 dp wide,
                // so the dialog becomes 684 x 1216 px.
                height = (int) (totalHeight * 0.95);
            }
            else
            {
                // Large screen so set dialog width and height to 75%
                width = (int) (totalWidth * 0.75);
                // From 600 dp up the dialog takes 75% each way; e.g. 1600 px wide at 240 dpi is
                // 1066 dp, giving a width of 1200 px.
                height = (int) (totalHeight * 0.75);
            }

            // Set the dialog size to the calculated width and height parameters
            getDialog().getWindow().setLayout(width, height);
        }
        else // Prior to API 13
        {
            //Get Device dimensions
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // The rest of this branch repeats the sizing rules above using these pre-API-13
            // measurements.
            int totalWidth = display.getWidth();
            int totalHeight = display.getHeight();

            Log.e("", "Tot Width: " + totalWidth);

            int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());

            int width, height;

            // if total width in dp is small (<= 320 is small screen)
            if (totalWidthInDP <= 320)
            {
                // Set dialog width and height
                width = totalWidth;
                height = (int) (totalHeight * 0.95);
            }
            else if (totalWidthInDP < 600) // if total screen width is medium (< 600 is medium screen)
            {
                // Set dialog width and height
                width = (int) (totalWidth * 0.95);
                height = (int) (totalHeight * 0.95);
            }
            else
            {
                // Large screen so set dialog width and height to 75%
                width = (int) (totalWidth * 0.75);
                height = (int) (totalHeight * 0.75);
            }

            // Set the dialog size to the calculated width and height parameters
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDetach() {

        // Any final updates before fragment is detached from activity
        ((AssessmentEditorActivity) getActivity()).onEvidenceUpdated();

        super.onDetach();
    }

    /**
     * The accept button, the back key and the add-evidence button all close through this override,
     * so each path tells the host before the dialog goes.
     */
    @Override
    public void dismiss() {

        // Any final updates after BACK button is pressed or the accept button is clicked on the fragment
        ((AssessmentEditorActivity) getActivity()).onEvidenceUpdated();

        super.dismiss();
    }

    /**
     * Initialises internal data objects
     */
    private void setUpDataObjects()
    {
        dbHelper = OneFileDbAdapter.getInstance(getActivity());
        // The cast requires the application object to be an AppStorage; its userManager supplies
        // the learner and user sessions used by the queries below.
        localStorage = ((AppStorage) getActivity().getApplicationContext());
        userManager = localStorage.userManager;
        evidenceDAO = new EvidenceDAO(getActivity().getApplicationContext());
    }

    private void AttachEvidence() {

        // Setup runs once; after the flipper is found it stays non-null, so resuming does not add
        // listeners or reload the list a second time.
        if (EvidenceFlipper == null) {

            Log.i(TAG, "Attach Evidence Button Pressed");

            // Accept button
            ImageButton acceptButton = (ImageButton) view.findViewById(R.id.acceptButton);
            // Accept only closes the dialog; attachment choices have already been passed to the
            // current assessment as rows were tapped.
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Dismiss this fragment
                    dismiss();
                }
            });

            TextView learnerText = (TextView) view.findViewById(R.id.learnerText);
            learnerText.setText("Attachments");

            EvidenceFlipper = (ViewFlipper) view.findViewById(R.id.assessment_wizard_step4_flipper);
            EvidenceFlipper.setInAnimation(AppStorage.inFromRightAnimation());
            EvidenceFlipper.setOutAnimation(AppStorage.outToLeftAnimation());
            // Also wires the add-evidence button and fills the evidence list.
            loadEvidenceTypeSelector();
        }
    }

    private void loadEvidenceTypeSelector() {

        Cursor cursor = evidenceDAO.fetchEvidenceTypes();
        getActivity().startManagingCursor(cursor);

        // Set the 'add evidence' button
        ImageButton addEvidenceButton = (ImageButton) view.findViewById(R.id.addEvidenceButton);
        // Hands over to the host activity's own add-evidence flow and then closes this dialog.
        addEvidenceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Launch the 'add new evidence' process
                ((AssessmentEditorActivity)getActivity()).launchAddNewEvidenceFragment();

                // Dismiss this fragment
                dismiss();
            }
        });

        loadEvidenceSelector();

    }

    /**
     * Called from onResume with the id given to showNewEvidence; it only logs that id's arrival.
     */
    public void OnNewEvidenceAdded(Integer EvidenceID)
    {
        Log.i(TAG, "OnNewEvidenceAdded()");
    }

    private void loadEvidenceSelector() {

        if (EvidenceFlipper != null) {
            // Index 1 is the evidence list page of the flipper; the check avoids setting a child
            // that is already displayed.
            if (EvidenceFlipper.getDisplayedChild() != 1) {
                EvidenceFlipper.setDisplayedChild(1);
            }
        }

        // Evidence is selected by the learner session's id and the logged-in user's server and id.
        Cursor cursor = evidenceDAO.fetchLearnerEvidence(0, userManager.GetLearnerSession().oneFileID,
                userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID);

        // An empty result shows the placeholder layout; the list is still bound below, simply with
        // no rows.
        if (cursor.getCount() == 0) {
            RelativeLayout noEvidenceFound = (RelativeLayout) view.findViewById(R.id.noEvidenceFound);
            noEvidenceFound.setVisibility(View.VISIBLE);

        } else {
            RelativeLayout noEvidenceFound = (RelativeLayout) view.findViewById(R.id.noEvidenceFound);
            noEvidenceFound.setVisibility(View.GONE);
            if (showEvidenceToolTip) {
                Toast toast = Toast.makeText(getActivity(), "Long click on evidence to preview", Toast.LENGTH_SHORT);
                toast.show();
                showEvidenceToolTip = false;
            }

        }

        // The activity manages this cursor's lifecycle, so it is not closed here, unlike the
        // cursor in previewEvidence.
        getActivity().startManagingCursor(cursor);

        // Only fileTitle is mapped through from and to; the id and type views read by the
        // listeners below are not part of this mapping.
        String[] from = new String[] {"fileTitle"};
        int[] to = new int[] {R.id.evidence_room_item_row_title};

        // getDir creates the app-private directory if needed; its absolute path is handed to the
        // adapter.
        File directory = new ContextWrapper(getActivity().getApplicationContext()).getDir("pictures", Context.MODE_PRIVATE);
        String app_dir = directory.getAbsolutePath();

        final EvidenceSelectCursorAdapter evidence = new EvidenceSelectCursorAdapter(
                getActivity(), R.layout.evidence_activity_item_row, cursor, from, to, app_dir, getActivity().getApplicationContext(),
                ((AssessmentEditorActivity) getActivity()).getCurrentAssessment());
        final ListView EvidenceSelectList = (ListView) view.findViewById(R.id.new_assessment_eveidence_select_list);
        EvidenceSelectList.setAdapter(evidence);

        EvidenceSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // The record data is read back from the tapped row's own views rather than from
                // the cursor.
                TextView TextEvidenceID = (TextView) arg1.findViewById(R.id.evidence_room_item_row_id);
                TextView TextEvidenceTitle = (TextView) arg1.findViewById(R.id.evidence_room_item_row_title);
                TextView TextEvidenceType = (TextView) arg1.findViewById(R.id.evidence_room_item_row_type);

                Log.i("evidence click",  "" + TextEvidenceID.getText());

                String Type = TextEvidenceType.getText().toString();

                // A blank type is stored as "All".
                if (Type.equalsIgnoreCase(""))
                    Type = "All";

                EvidenceRecord er = new EvidenceRecord();
                er.EvidenceTitle = TextEvidenceTitle.getText().toString();
                // parseInt throws NumberFormatException if the id view is empty or not a whole
                // number.
                er.EvidenceID = Integer.parseInt(TextEvidenceID.getText().toString());
                er.Type = Type;

                // The boolean returned by the assessment decides the row style: true makes the
                // title bold, false sets it back to normal.
                if (((AssessmentEditorActivity) getActivity()).getCurrentAssessment().updateEvidenceRecords(er))
                {
                    Log.e(TAG, "Should display tick");
                    TextEvidenceTitle.setTypeface(null, Typeface.BOLD);
                }
                else
                    TextEvidenceTitle.setTypeface(null, Typeface.NORMAL);

                // Rebinds the visible rows so the adapter reflects the assessment's changed
                // records.
                evidence.notifyDataSetChanged();
            }
        });

        EvidenceSelectList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                TextView TextEvidenceID = (TextView) arg1.findViewById(R.id.evidence_room_item_row_id);

                String idString = TextEvidenceID.getText().toString();
                previewEvidence(Integer.parseInt(idString));
                // Returning true consumes the long press, so the tap listener does not also run
                // and change the attachment.
                return true;
            }
        });

    }

    /**
     * Looks the record up by id and server, maps its type to the stored file, a scratch output
     * file and a MIME type, then opens the file directly or decrypts it first.
     */
    private void previewEvidence(Integer evidenceID) {

        Cursor cursor = evidenceDAO.fetchEvidenceRecord(evidenceID, userManager.GetUserSession().serverID);
        // If no record is found these defaults leave the type empty, no branch below matches, and
        // the method returns without opening anything.
        float id = -1;
        String evidenceType = "";
        String InitVector = "";
        String Salt = "";
        String extension = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            // The type is read by position, column 2, while the other fields are read by name, so
            // this depends on the query's column order.
            evidenceType = cursor.getString(2);
            extension = cursor.getString(cursor.getColumnIndex("extension"));
            InitVector = cursor.getString(cursor.getColumnIndex("inputVector"));
            Salt = cursor.getString(cursor.getColumnIndex("salt"));
        }
        cursor.close();

        String filetype = "image/jpg";

        File file = null;
        // Each type uses one fixed scratch name, so previewing another encrypted item of the same
        // type overwrites the earlier decrypted copy.
        File doutput = new File(localStorage.storageDirectory + "decryptedPhoto.png");

        if (evidenceType.equalsIgnoreCase("photo")) {
            file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".png");
            doutput = new File(localStorage.storageDirectory + "decryptedPhoto.png");
            filetype = "image/png";
        } else if (evidenceType.equalsIgnoreCase("audio")) {
            file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav");
            doutput = new File(localStorage.storageDirectory + "decryptedAudio.wav");
            filetype = "audio/wav";
        } else if (evidenceType.equalsIgnoreCase("video")) {
            file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4");
            doutput = new File(localStorage.storageDirectory + "decryptedVideo.mp4");
            filetype = "video/mp4";
        } else if (evidenceType.equalsIgnoreCase("other")) {
            // For "other", the stored extension forms both file names and the MIME type comes from
            // the database lookup on that extension.
            file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + id + "." + extension);
            doutput = new File(localStorage.storageDirectory + "decryptedFile." + extension);
            filetype = getFiletypeFromExtenion(file);
        }

        // Types other than the four above leave file null, and nothing is opened.
        if (file == null)
            return;

        // An audio item with no .wav file on disk is looked for as .3gp, with a matching scratch
        // name.
        if (evidenceType.equalsIgnoreCase("audio") && !file.exists())
        {
            file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".3gp");
            doutput = new File(localStorage.storageDirectory + "decryptedAudio.3gp");
        }

        boolean FileIsEncrypted = false;

        // create file if it doesnt exist
        try {
            // The scratch file is created even when the item is not encrypted; an IOException is
            // only printed and the method carries on.
            doutput.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // A record counts as encrypted only when it has a non-empty init vector; the salt is not
        // checked.
        if (InitVector == null || InitVector.equals("")) {
            FileIsEncrypted = false;
        } else {
            FileIsEncrypted = true;
        }

        final Uri fileUri;

        // Check if the file to be previewed is encrypted or not
        if (FileIsEncrypted) {
            // Encrypted items are opened from the decrypted scratch copy, plain items straight
            // from the stored file.
            fileUri = Uri.fromFile(doutput);
        } else {
            fileUri = Uri.fromFile(file);
        }

        // Get the file size (in megabytes)
        float fsize = (float) file.length();
        NomadUtility.bytesToMeg(fsize);

        // Check if requested file is encrypted
        if (FileIsEncrypted)
        {
            // Refuses to start while the app-wide storage reports another encryption or decryption
            // in progress, and tells the user to wait.
            if (localStorage.isEncryptingOrDecrypting())
            {
                Toast.makeText(getActivity().getApplicationContext(), "Please wait until all files have finished encrypting/decrypting...", Toast.LENGTH_LONG).show();
            }
            else
            {
                final String filetype2= filetype;

                // The -1 passed to execute is never read by doInBackground.
                final DecryptFile fileDecrypter = new DecryptFile(file, doutput, InitVector, Salt);
                fileDecrypter.execute(-1);

                // Poll until decryption has finished, then open the decrypted file
                final Handler h = new Handler();
                // The task has no completion callback here; this runnable checks its flags every
                // 500 ms on the main thread and launches a viewer only once it has finished
                // without failure.
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // isRunning is cleared in onPostExecute, which runs after doInBackground
                        // has set failed, so failed is final by the time the loop stops.
                        if (fileDecrypter.isRunning)
                            h.postDelayed(this, 500);
                        else if (fileDecrypter.failed)
                            Toast.makeText(getActivity().getApplicationContext(), "Unable to decrypt this evidence.", Toast.LENGTH_LONG).show();
                        else {

                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            Log.i("ONEFILE", "Opening filetype '" + filetype2 + "'");
                            intent.setDataAndType(fileUri, filetype2);
                            Log.i(TAG, "File URI= " + fileUri);
                            Log.i(TAG, "File Type= " + filetype2);

                            // Make sure that an app has been installed / can handle the subject resource
                            try
                            {
                                // If no installed app can handle the type, startActivityForResult
                                // throws ActivityNotFoundException, which becomes an alert with
                                // only an OK button.
                                startActivityForResult(intent, 4000);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                e.printStackTrace();
                                displayAlertBox("There is no app installed to open this type of file.", null, null, "OK", false, null);
                            }
                        }
                    }
                }, 500);
            }
        }
        else
        {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Log.i("ONEFILE", "Opening filetype '" + filetype + "'");
            intent.setDataAndType(fileUri, filetype);
            Log.i(TAG, "File URI= " + fileUri);
            Log.i(TAG, "File Type= " + filetype);

            // Make sure that an app has been installed / can handle the subject resource
            try
            {
                // Same launch and no-handler alert as the encrypted path, without waiting for
                // decryption.
                startActivityForResult(intent, 4000);
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
                displayAlertBox("There is no app installed to open this type of file.", null, null, "OK", false, null);
            }
        }

    }

    /**
     * Method used to find file type by file extension from OneFile file types list
     * @param requestedFile - the file to get the type of
     * @return - String holding the file type
     */
    private String getFiletypeFromExtenion(File requestedFile) {

        // Get the file extension
        String fileExtension = getExtension(requestedFile);

        // Return the file type from db holding all file types list
        return dbHelper.getFileTypeFromExtension(fileExtension, userManager.GetUserSession().serverID);
    }

    /**
     * Extracts the extension from the requested file object
     * @param f - the file object to get the extension from
     * @return the lower-case extension string without the full stop, or null if there is none
     */
    private static String getExtension(java.io.File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        // i > 0 rules out names that start with their only dot, such as ".hidden", and i < length
        // - 1 rules out a trailing dot; "report.PDF" gives "pdf".
        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase(Locale.US); // use US locale as constant
        }
        return ext;
    }

    /**
     * Decrypts one file into the scratch output off the main thread while a non-cancelable
     * progress dialog covers the screen; previewEvidence's polling runnable reads isRunning and
     * failed.
     */
    private class DecryptFile extends AsyncTask<Object, Integer, Void> {

        ProgressDialog dialog;
        private File input;
        private File output;
        private String InitVector;
        private String Salt;
        /**
         * True from construction, so a poll that runs before the task has started still waits.
         */
        public boolean isRunning = true;
        /**
         * Set on the background thread when either decryption path throws.
         */
        public boolean failed = false;

        public DecryptFile(File input, File output, String InitVector, String Salt) {
            this.input = input;
            this.output = output;
            this.InitVector = InitVector;
            this.Salt = Salt;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Decrypting evidence...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Object... arg0) {

            Log.i(TAG, "Decrypting file");

            // Below API 11 the InitVector field is Base64-decoded and used as a DES key; from API
            // 11 Crypto is built from the device UUID and given the stored init vector and salt.
            if (Build.VERSION.SDK_INT < 11) {
                Log.i(TAG, "Decrypting with DES");
                // Decode the key
                byte[] keyAsBytes = Base64.decode(InitVector, Base64.DEFAULT);
                SecretKey key = new SecretKeySpec(keyAsBytes, 0, keyAsBytes.length, "DES");

                try {
                    DesEncrypter encrypter = new DesEncrypter(key);
                    encrypter.decrypt(new FileInputStream(input), new FileOutputStream(output));
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }

                return null;
            } else {
                Crypto dc = new Crypto(getID());
                try {
                    // setupDecrypt must run before ReadEncryptedFile, which reads input and writes
                    // the plaintext to output.
                    dc.setupDecrypt(InitVector, Salt);

                    dc.ReadEncryptedFile(input, output);
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

        }

        /**
         * Builds a DeviceUuidFactory from the application context and returns its UUID in string
         * form.
         */
        private String getID() {
            DeviceUuidFactory getID = new DeviceUuidFactory(getActivity().getApplicationContext());
            UUID ID = getID.getDeviceUuid();

            return ID.toString();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clearing isRunning here, on the main thread once background work is done, is what
            // lets the polling runnable proceed; the progress dialog closes whether or not
            // decryption failed.
            isRunning = false;
            dialog.dismiss();
        }

    }

    /* AlertDialog Callback methods*/
    @Override
    public void onPositiveSelection(Integer taskID) {
    }

    /**
     * Like onPositiveSelection, this and onCancelSelection are empty; the only alert shown here is
     * an informational one with a single OK button.
     */
    @Override
    public void onNegativeSelection(Integer taskID) {
    }

    @Override
    public void onCancelSelection(Integer taskID) {
    }
}
