/*
 * Saves a file chosen or captured by the user as an evidence record: it asks for a name, writes a
 * database row and places a copy of the file, optionally encrypted, in the app's storage
 * directory. onCreate reads the launch extras and prepares the data objects. checkExternalStorage,
 * checkEvidenceFolderExists, setUpToSave and checkMaxSize then run in turn before the Save button
 * is wired. The SaveEvidence task creates the database row first, because the final file name
 * embeds the returned row id, and only then copies, renames or encrypts the file. The activity
 * fields filePath, requestType, contentURI, customFormAttachment, evidenceForAssessor and dialog
 * are shared between the screen setup and the background task.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.attachments.AttachmentSingleton;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.encryption.Crypto;
import uk.co.cyravan.assessoroffline.evidence.encryption.DesEncrypter;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Implements AlertDialogCallback so that button presses in the storage alert (taskID -2) come back
 * to onPositiveSelection and onNegativeSelection, which either retry the storage check or close
 * the screen.
 */
public class SaveEvidenceActivity extends NomadActivity implements AlertDialogCallback {

    private String TAG = "SaveEvidenceActivity";
    /**
     * Progress dialog owned by the activity; the SaveEvidence constructor creates and shows it on
     * the UI thread and onPostExecute dismisses it just before finishing.
     */
    private ProgressDialog dialog;

    //Database variables
    private OneFileDbAdapter dbHelper; //DB adaptor
    /**
     * Reassigned on every setUpDataObjects call; the background task uses it to insert the
     * evidence row and, on failure, to delete that row again.
     */
    private EvidenceDAO evidenceDAO;

    //Local Storage object
    private AppStorage localStorage;
    /** The session manager for the Nomad app*/
    private UserManager userManager;

    /**
     * Taken from the "filePath" extra; it can be a plain filesystem path or a content URI string,
     * so every reader first tries it as a File and then falls back to getRealPathFromURI or the
     * content resolver.
     */
    private String filePath;
    /**
     * One of the NomadConstants SAVE* codes; it selects the dialog texts, the evidence type, the
     * stored extension, the temp and final file names, and whether the size check and a copy are
     * needed.
     */
    private Integer requestType;
    /**
     * Written by checkMaxSize before the size comparison and shown by setUpToSave only when that
     * check fails.
     */
    private String fileSizeErrorMsg = "";
    /**
     * Parsed from filePath in setUpToSave, which must run before checkMaxSize or the task use it
     * for MediaStore lookups and content-resolver streams.
     */
    private Uri contentURI;
    /**
     * Parsed separately inside createUnecryptedEvidenceRecord, only to look up a file size when
     * filePath is not a readable file.
     */
    private Uri contentURI2;
    /**
     * Set from the "formListAttachment" extra; when true the result is reported through
     * AttachmentSingleton (name, extension, id) instead of the "newEvidenceID" preference.
     */
    private Boolean customFormAttachment = false;
    /**
     * When true, the records created on the Honeycomb-and-later encrypted path and on the
     * unencrypted path get learner id 0 instead of the current learner session's oneFileID.
     */
    private boolean evidenceForAssessor = false;

    /**
     * Holds the evidence name typed by the user; for SAVE_OTHER_FILETYPE it is prefilled from the
     * file name, and doInBackground reads it.
     */
    private EditText evidenceNameField;

    /**
     * Queries the content resolver for the URI and reads the MediaStore DATA column of the first
     * row. It returns filePath unchanged when the cursor is null, the column is absent, there are
     * no rows, or the value is null or empty. For example, a provider without a DATA column gives
     * index -1, so the result is filePath itself.
     */
    @SuppressLint("NewApi")
    private String getRealPathFromURI(Uri contentURI) {
        String pathToReturn;
        Log.i(TAG, "*********************");
        Log.i(TAG, "getRealPathFromURI()");
        Log.i(TAG, "*********************");
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            pathToReturn = filePath;
        } else {
            // The result of moveToFirst is ignored; the getCount check below is what guards the
            // read from an empty cursor.
            cursor.moveToFirst();
            // getColumnIndex returns -1 when the provider does not expose this column, which the
            // range check below treats like a missing path.
            Integer idx = cursor.getColumnIndex(Media.DATA);
            Log.i(TAG, "/// idx: " + idx);
            if(idx!=null && idx >= 0){
                String path=null;
                if(cursor.getCount()>0)
                    path = cursor.getString(idx);

                Log.i(TAG, "/// path: " + path);
                if (path == null || path.equals("")) {
                    pathToReturn = filePath;
                } else {
                    pathToReturn = path;
                }

            }
            else
                pathToReturn = filePath;
        }
        Log.i(TAG, "*********************");
        Log.i(TAG, "getRealPathFromURI() yields: " + pathToReturn);
        Log.i(TAG, "*********************");
        // The cursor is closed after both branches have chosen a path, so the value read from it
        // has already been copied into pathToReturn.
        if (cursor != null) {
            cursor.close();
        }
        return pathToReturn;
    }

    /**
     * Reset the session with the current user
     *
     * @param savedInstanceState
     */
    private void restoreInstance(Bundle savedInstanceState) {
        Log.i(TAG, "savedInstanceState != null");
        Log.i(TAG, "Resetting session from saved instance");
        LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());

        // An UnsatisfiedLinkError here means the SQLCipher native libraries are not yet loaded in
        // this process, so the catch block loads them and retries the same open once.
        try {
            dbHelper = OneFileDbAdapter.getInstance(this);
            String dbPath = getFilesDir() + "/onefile.db";
            dbHelper.openDatabase(dbPath);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Loading C libraries");
            SQLiteDatabase.loadLibs(this);
            dbHelper = OneFileDbAdapter.getInstance(this);
            String dbPath = getFilesDir() + "/onefile.db";
            dbHelper.openDatabase(dbPath);
        }
        // Has to run before the session code below, because it assigns userManager and
        // localStorage from the Application object.
        setUpDataObjects();

        // These keys match those written in onSaveInstanceState; getInt returns 0 and getString
        // returns null for a key that is missing.
        Integer serverID = savedInstanceState.getInt("serverID");
        String domain = savedInstanceState.getString("domain");
        Integer oneFileID = savedInstanceState.getInt("oneFileID");
        String username = savedInstanceState.getString("username");
        String password = savedInstanceState.getString("password");
        Integer userType = savedInstanceState.getInt("userType");

        User returnedUser = null;
        AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());

        // The stored user type chooses the DAO that rebuilds the profile; server, domain, username
        // and password are then overwritten from the bundle instead of the database row.
        if (userType == User.ASSESSOR) {
            returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);
        } else if (userType == User.LEARNER) {
            returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
        }

        returnedUser.serverID = serverID;
        returnedUser.domain = domain;
        returnedUser.username = username;
        returnedUser.password = password;

        userManager.SetUserSession(returnedUser);

        // The learner session is restored separately because the save path reads its oneFileID as
        // the owner of non-assessor evidence.
        Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");

        Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID, serverID);

        userManager.SetLearnerSession(returnedLearner);

        // Restores the email, Facebook, keychain and password fields that onSaveInstanceState put
        // into the same bundle.
        localStorage.setAppStorageVariables(savedInstanceState);
    }

    /**
     * The session is restored before the layout is inflated. The extras are then read, and
     * checkExternalStorage decides whether the rest of the screen setup runs or an alert is shown
     * instead.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Evidence Description");

        if (savedInstanceState != null) {
            restoreInstance(savedInstanceState);
        }

        setContentView(R.layout.save_evidence_activity);

        evidenceNameField = (EditText) findViewById(R.id.evidenceNameField);

        // Opens the soft keyboard straight away so the user can type the evidence name.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Bundle extras = getIntent().getExtras();
        // Without extras, filePath and requestType stay null.
        if(extras!=null){
            filePath = extras.getString("filePath");
            requestType = extras.getInt("requestType");
            // Defaults to false, so only callers that pass the flag get records with learner id 0.
            evidenceForAssessor = extras.getBoolean("evidenceForAssessor",false);

//			Add option to save evidence from custom form document

            Boolean temp = extras.getBoolean("formListAttachment");
            // getBoolean returns false for a missing key, so this is false unless the caller
            // passes formListAttachment.
            if(temp!=null){
                customFormAttachment = temp;
            }

        }

        Log.i(TAG, "*************************************");
        Log.i(TAG, "filePath: " + filePath);
        Log.i(TAG, "*************************************");

        // Runs a second time after restoreInstance; dbHelper and userManager are kept when already
        // set, while evidenceDAO and localStorage are reassigned.
        setUpDataObjects();

        // Only a writable mounted state leads on to folder creation and setUpToSave; the other
        // states show a Retry/Cancel alert.
        checkExternalStorage();
    }

    /**
     * A read-only mount and any other state both show an alert with taskID -2 and log an error row
     * through dbHelper. Retry calls this method again through onPositiveSelection, and Cancel
     * finishes the activity through onNegativeSelection.
     */
    private void checkExternalStorage(){
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            checkEvidenceFolderExists();
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            displayAlertBox("Cannot write to external media - plase ensure it is currently connected", "Retry", "Cancel", null, false, -2);
            dbHelper.logError(0,0,0,"Saving Evidence - Cannot write to external media");
        } else {
            displayAlertBox("Cannot access external media - plase ensure it is currently connected", "Retry", "Cancel", null, false, -2);
            dbHelper.logError(0,0,0,"Saving Evidence - Cannot access external media");
        }
    }

    /**
     * Parses filePath into contentURI first, because checkMaxSize and the task's copy paths may
     * need it. For SAVE_OTHER_FILETYPE it prefills the name by cutting at the last dot, so
     * "report.final.pdf" becomes "report.final" and a name without a dot is used whole.
     */
    private void setUpToSave() {

        contentURI  = Uri.parse(filePath);

        if(requestType==NomadConstants.SAVE_OTHER_FILETYPE){
            String filename = new File(contentURI.getPath()).getName();
            String filenameWithoutExtension;

            if (filename.lastIndexOf('.') != -1) {
                filenameWithoutExtension = filename.substring(0, filename.lastIndexOf('.'));
            } else {
                filenameWithoutExtension = filename;
            }

            evidenceNameField.setText(filenameWithoutExtension);
        }

        // The Save and Cancel buttons are wired only when the size check passes; otherwise a
        // single OK alert with a null taskID is shown.
        if(checkMaxSize()){

            Button confirmButton = (Button) findViewById(R.id.saveButton);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Save the Evidence
                    SaveEvidence save = new SaveEvidence(customFormAttachment);
                    save.execute(-1);

                    // Hides the keyboard after the save has started, since the progress dialog now
                    // covers the screen.
                    InputMethodManager mgr = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(evidenceNameField.getWindowToken(), 0);

                }
            });

            Button backButton = (Button) findViewById(R.id.cancelButton);

            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Finishes without calling setResult, so the caller receives the activity's
                    // default result.
                    SaveEvidenceActivity.this.finish();
                    InputMethodManager mgr = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(evidenceNameField.getWindowToken(), 0);
                }
            });
        }
        else{
            displayAlertBox(fileSizeErrorMsg, null, null, "OK", false, null);
        }
    }

    /**
     * Only taskID -2, the storage alert, is handled; choosing Retry checks the storage state
     * again.
     */
    public void onPositiveSelection(Integer taskID) {
        if (taskID == -2) {
            checkExternalStorage();
        }
    }

    /**
     * Cancel on the storage alert closes the screen, since nothing can be saved without writable
     * storage.
     */
    public void onNegativeSelection(Integer taskID) {
        if (taskID == -2) {
            finish();
        }
    }

    public void onCancelSelection(Integer taskID) {
    }

    /**
     * Builds a NomadAlertDialog with the app title and registers this activity as its callback, so
     * the dialog buttons call the on*Selection methods with the same taskID.
     */
    protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText,
                                   Boolean isCancelable, Integer taskID){
        FragmentManager fm = getSupportFragmentManager();
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance(
                "OneFile Nomad", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);
        nomadAlertDialog.setCallback(this);
        nomadAlertDialog.show(fm, "NomadAlertDialog");
    }

    /**
     * Writes the current user and learner session fields and the AppStorage credentials into the
     * bundle under the keys that restoreInstance and setAppStorageVariables read back. Both
     * sessions must be set when this runs.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState() Called");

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
        savedInstanceState.putInt("LearnerOneFileID", userManager.GetLearnerSession().oneFileID);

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
     * The Application object is cast to AppStorage and serves as localStorage, and userManager is
     * taken from it only when it is still unset, so a session restored earlier is kept.
     */
    private void setUpDataObjects() {

        if (dbHelper == null) {
            dbHelper = OneFileDbAdapter.getInstance(this);
        }

        evidenceDAO = new EvidenceDAO(this.getApplicationContext());

        localStorage = (AppStorage)getApplicationContext();

        if (userManager == null) {
            userManager = localStorage.userManager;
        }
    }

    /**
     * Creates the storage directory and any missing parents when the directory is absent, then
     * goes on to setUpToSave.
     */
    private void checkEvidenceFolderExists() {
        File dir = new File(localStorage.storageDirectory);
        if (!dir.exists()) {
            Log.i(TAG, "Creating Nomad Folder");
            dir.mkdirs();
        }

        setUpToSave();
    }

    /**
     * Returns true without checking for fresh camera and recording captures. For other requests it
     * resolves the file from filePath, or failing that from the MediaStore path. It fails only
     * when that file exists and is longer than getMaxFileSize(), so a file that cannot be found
     * passes. The message is composed before the comparison and quotes uploadLimit and the file
     * length converted by NomadUtility.bytesToMeg.
     */
    private boolean checkMaxSize(){
        long maxSize;
        boolean pass=true;

        if(requestType.equals(NomadConstants.SAVEAUDIOFROMRECORDING)||requestType.equals(NomadConstants.SAVEPHOTOFROMCAMERA)||requestType.equals(NomadConstants.SAVEVIDEOFROMCAMERA))
            return pass;

        // When filePath holds a content URI string, this File does not exist and the MediaStore
        // lookup below supplies the path.
        File test = new File(filePath);
        maxSize = localStorage.getMaxFileSize();
        if (!test.exists()) {
            System.out.println("Position checkMaxSize()");
            test = new File(getRealPathFromURI(contentURI));
        }

        // Low-memory devices get a message without numbers; other devices get the centre's limit
        // and the file size.
        if(localStorage.isLowMemoryDevice()){
            fileSizeErrorMsg = "This file is too large to upload using this device."
                    + " It can still be uploaded manually through OneFile.";
        }
        else{
            fileSizeErrorMsg = "Your center has specified a maximum upload size of "
                    + localStorage.uploadLimit + "MB. This evidence file is "
                    + NomadUtility.bytesToMeg(test.length()) + " MB";
        }

        if (test.exists()){
            long size = test.length();
            if(size > maxSize){
                Log.i(TAG, "File is too Large!!!");
                pass = false;
            }
        }
        return pass;
    }

    /**
     * Returns the text after the last dot in lower case (Locale.US), or null when there is no dot
     * or the dot is the first or last character. For example, "clip.MP4" gives "mp4", ".profile"
     * gives null and "name." gives null.
     */
    private static String getExtension(String s) {

        String ext = null;
        int i = s.lastIndexOf('.');

        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase(Locale.US);
        }
        return ext;
    }

    /**
     * Empty override of the NomadActivity hook, so this screen does nothing when it is called.
     */
    @Override
    protected void toggleMenu() {

    }

    // ==========================================================
    //  AsyncTask
    // ==========================================================
    private class SaveEvidence extends AsyncTask<Object, Integer, Void> {

        /**
         * Set by any failure while copying, encrypting or renaming; doInBackground reads it at the
         * end to choose between rolling back the record and file or deleting the temp file and
         * reporting RESULT_OK. renameFile replaces the value instead of adding to it.
         */
        private boolean errors = false;
        /**
         * Uppercase hex of the Crypto init vector, stored in the evidence row on the
         * Honeycomb-and-later path.
         */
        private String iv = null;
        /**
         * Uppercase hex of the Crypto salt, stored next to the iv in the evidence row.
         */
        private String salt = null;
        /**
         * Crypto instance used on Honeycomb and later; setUpEncrypter prepares it and encryptFile
         * uses it.
         */
        private Crypto en = null;
        /**
         * DES key and encrypter used only below Honeycomb; the key is stored Base64-encoded in the
         * evidence row.
         */
        private SecretKey key = null;
        private DesEncrypter encrypter = null;
        /**
         * Shared attachment holder that receives the extension, name and id when the evidence
         * comes from a custom form.
         */
        private AttachmentSingleton aS = AttachmentSingleton.getInstance();
        /**
         * Row id returned by the DAO, kept as a float and -1 until a record exists. It appears in
         * the final file name in float form, so id 42 gives "OneFile_Photo_42.0.png". It is
         * truncated to an int for the preference and the attachment, and rounded for deletion.
         */
        float id = -1;

        /**
         * Runs on the UI thread because the task is built in the click handler, which is why the
         * dialog can be shown here. The dialog cannot be cancelled and takes its texts from
         * requestType.
         */
        public SaveEvidence(Boolean customFormAttachment) {
            dialog = new ProgressDialog(SaveEvidenceActivity.this);
            dialog.setTitle(getTitle());
            dialog.setMessage(getMessage());
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Gives an empty title for any requestType outside the known SAVE* codes.
         */
        private String getTitle(){
            String Title = "";

            if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY||requestType == NomadConstants.SAVEAUDIOFROMRECORDING){
                Title = "Processing New Audio...";
            }else if(requestType == NomadConstants.SAVEPHOTOFROMGALLERY||requestType == NomadConstants.SAVEPHOTOFROMCAMERA){
                Title = "Processing New Photo...";
            }else if(requestType == NomadConstants.SAVEVIDEOFROMGALLERY||requestType == NomadConstants.SAVEVIDEOFROMCAMERA){
                Title = "Processing New Video...";
            }else if(requestType == NomadConstants.SAVE_OTHER_FILETYPE){
                Title = "Processing New File...";
            }

            return Title;
        }

        /**
         * Same mapping as getTitle, producing the body text of the progress dialog.
         */
        private String getMessage(){
            String Message = "";

            if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY||requestType == NomadConstants.SAVEAUDIOFROMRECORDING){
                Message = "Please wait as your new audio recording is being saved.";
            }else if(requestType == NomadConstants.SAVEPHOTOFROMGALLERY||requestType == NomadConstants.SAVEPHOTOFROMCAMERA){
                Message = "Please wait as your new photo is being saved.";
            }else if(requestType == NomadConstants.SAVEVIDEOFROMGALLERY||requestType == NomadConstants.SAVEVIDEOFROMCAMERA){
                Message = "Please wait as your new video is being saved.";
            }else if(requestType == NomadConstants.SAVE_OTHER_FILETYPE){
                Message = "Please wait as your new file is being saved.";
            }

            return Message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Device UUID string passed to the Crypto constructor on the Honeycomb-and-later path.
         */
        private String getID() {
            DeviceUuidFactory getID = new DeviceUuidFactory(localStorage);
            UUID ID = getID.getDeviceUuid();

            return ID.toString();
        }

        /**
         * Type label stored with the record; codes for the same media share a label, so both
         * gallery and camera photos become "photo".
         */
        private String getEvidenceType(){
            String evidenceType = "";
            if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY||requestType == NomadConstants.SAVEAUDIOFROMRECORDING){
                evidenceType = "audio";
            }else if(requestType == NomadConstants.SAVEPHOTOFROMGALLERY||requestType == NomadConstants.SAVEPHOTOFROMCAMERA){
                evidenceType = "photo";
            }else if(requestType == NomadConstants.SAVEVIDEOFROMGALLERY||requestType == NomadConstants.SAVEVIDEOFROMCAMERA){
                evidenceType = "video";
            }else if(requestType == NomadConstants.SAVE_OTHER_FILETYPE){
                evidenceType = "other";
            }

            return evidenceType;
        }

        /**
         * Creates the evidence row together with its encryption material, so it must run before
         * any file name that embeds id is built. Below Honeycomb, a random DES key is generated,
         * and its Base64 form goes into the same argument slot that later versions use for the iv,
         * with an empty salt. From Honeycomb on, Crypto is seeded with the device UUID and the hex
         * iv and salt are stored. Gallery photo, video and audio get the fixed extensions png, mp4
         * and wav, which match the names built by getNewEvidenceRecordFileName.
         */
        @SuppressLint("TrulyRandom")
        private void setUpEncrypter(String evidenceName) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                try {
                    //Generate a key for encryption and decryption
                    key = KeyGenerator.getInstance("DES").generateKey();
                    encrypter = new DesEncrypter(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reads the key produced in the try block above; the Base64 text is what gets
                // stored in the row.
                byte[] keyAsBytes = key.getEncoded();
                String keyAsBase64String = Base64.encodeToString(keyAsBytes, Base64.DEFAULT);

                // For SAVE_OTHER_FILETYPE the extension is taken from filePath, so "notes.DOCX" is
                // stored as "docx".
                if(requestType == NomadConstants.SAVE_OTHER_FILETYPE){
                    id = evidenceDAO.createEncryptedEvidence(evidenceName, getEvidenceType(), userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, keyAsBase64String, "", userManager.GetUserSession().oneFileID, getExtension(filePath));
                }else{
                    String ext = "";
                    if(requestType == NomadConstants.SAVEPHOTOFROMGALLERY){
                        ext = "png";
                    }else if(requestType == NomadConstants.SAVEVIDEOFROMGALLERY){
                        ext = "mp4";
                    }else if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY){
                        ext = "wav";
                    }else{
                        ext = getExtension(filePath);
                    }
                    id = evidenceDAO.createEncryptedEvidence(evidenceName, getEvidenceType(), userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, keyAsBase64String, "", userManager.GetUserSession().oneFileID, ext);
                }

            } else {
                try {
                    //Set up some encryption variables
                    en = new Crypto(getID());
                    en.setupEncrypt();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each byte becomes two uppercase hex digits, so the bytes 0x0a and 0xff give
                // "0AFF".
                iv = new String(Hex.encodeHex(en.getInitVec())).toUpperCase(Locale.US);
                salt = new String(Hex.encodeHex(en.getSalt())).toUpperCase(Locale.US);

                if(requestType == NomadConstants.SAVE_OTHER_FILETYPE){

                    if(evidenceForAssessor){
                        id = evidenceDAO.createEncryptedEvidence(evidenceName, getEvidenceType(), 0, userManager.GetUserSession().serverID, iv, salt, userManager.GetUserSession().oneFileID, getExtension(filePath));
                    }
                    else{
                        id = evidenceDAO.createEncryptedEvidence(evidenceName, getEvidenceType(), userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, iv, salt, userManager.GetUserSession().oneFileID, getExtension(filePath));
                    }
                }else {
                    // For media types, the overload without an extension argument is used on this
                    // path.
                    if(evidenceForAssessor){
                        id = evidenceDAO.createEncryptedEvidence(evidenceName, getEvidenceType(), 0, userManager.GetUserSession().serverID, iv, salt, userManager.GetUserSession().oneFileID);
                    }else{
                        id = evidenceDAO.createEncryptedEvidence(evidenceName, getEvidenceType(), userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, iv, salt, userManager.GetUserSession().oneFileID);
                    }
                }
            }
        }

        /**
         * Finds the file size, then inserts an unencrypted row. File.length is 0 for a path that
         * does not exist, so for a content URI string the MediaStore DATA path is tried and its
         * length used. If that lookup also fails, the size stays 0. The extension rules match
         * setUpEncrypter, and learner id 0 is used for assessor evidence.
         */
        private void createUnecryptedEvidenceRecord(String evidenceName) {

            File filenew = new File(filePath);
            long file_size =  filenew.length();

            // The long size is widened to double for this comparison, so the check is simply
            // whether the size is zero.
            if(file_size == 0.0)
            {
                contentURI2  = Uri.parse(filePath);
                File newFile = new File(getRealPathFromURI(contentURI2));
                file_size = newFile.length();

                if (newFile.exists()){
                    System.out.println("The Size is <Exists in if>");
                }
                System.out.println("The Size is (inside if statement) "+ file_size);
            }
            // These println calls only write diagnostics to standard output and do not affect the
            // record.
            System.out.println("The Size is " + file_size);
            System.out.println("The Size is " + filePath);

            if (filenew.exists()){
                System.out.println("The Size is <Exists>");
            }

            if(requestType == NomadConstants.SAVE_OTHER_FILETYPE){

                if(evidenceForAssessor){
                    id = evidenceDAO.createEvidence(evidenceName, getEvidenceType(), 0, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID, getExtension(filePath), file_size);
                }
                else{
                    id = evidenceDAO.createEvidence(evidenceName, getEvidenceType(), userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID, getExtension(filePath), file_size);
                }
            }else{

                // Fixed extensions for gallery items match the names from
                // getNewEvidenceRecordFileName; camera and recording codes fall back to the
                // extension of filePath.
                String ext = "";
                if(requestType == NomadConstants.SAVEPHOTOFROMGALLERY){
                    ext = "png";
                }else if(requestType == NomadConstants.SAVEVIDEOFROMGALLERY){
                    ext = "mp4";
                }else if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY){
                    ext = "wav";
                }else{
                    ext = getExtension(filePath);
                }

                if(evidenceForAssessor){
                    id = evidenceDAO.createEvidence(evidenceName, getEvidenceType(), 0, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID, ext, file_size);
                }
                else{
                    id = evidenceDAO.createEvidence(evidenceName, getEvidenceType(), userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID, ext, file_size);
                }
            }
        }

        /**
         * Final path is storageDirectory + prefix + id + extension, joined with no separator
         * added. It depends on id, so it is only meaningful after a record has been created, and
         * repeated calls return the same path. For custom-form saves it also records the chosen
         * extension, with its leading dot, in AttachmentSingleton.
         */
        private String getNewEvidenceRecordFileName() {
            String fileName="";


            if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY||requestType == NomadConstants.SAVEAUDIOFROMRECORDING){
                fileName = localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav";
                if(customFormAttachment)
                    aS.setExtention(".wav");
            }else if(requestType == NomadConstants.SAVEPHOTOFROMGALLERY||requestType == NomadConstants.SAVEPHOTOFROMCAMERA){
                fileName = localStorage.storageDirectory + "OneFile_Photo_" + id + ".png";
                if(customFormAttachment)
                    aS.setExtention(".png");
            }else if(requestType == NomadConstants.SAVEVIDEOFROMGALLERY||requestType == NomadConstants.SAVEVIDEOFROMCAMERA){
                fileName = localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4";
                if(customFormAttachment)
                    aS.setExtention(".mp4");
            }else if(requestType == NomadConstants.SAVE_OTHER_FILETYPE){
                // For other files the extension comes from the file name of filePath, so
                // "/x/plan.PDF" gives "OneFile_Evidence_<id>.pdf".
                File file = new File(filePath);
                fileName = localStorage.storageDirectory + "OneFile_Evidence_" + id + "." + getExtension(file.getName());
                if(customFormAttachment)
                    aS.setExtention("." + getExtension(file.getName()));
            }

            Log.i(TAG, "getNewEvidenceRecordFileName() : " + fileName + ", From CustomDataForms: " + customFormAttachment);
            return fileName;
        }

        /**
         * Fixed per-type temp paths in the storage directory. The camera and recording branches of
         * doInBackground read this file as their source, so the capture must already be here.
         * EncryptExistingFile copies gallery and other files into it before encrypting, and
         * doInBackground deletes it after a successful save.
         */
        private String getTempFileName() {
            String fileName="";

            if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY||requestType == NomadConstants.SAVEAUDIOFROMRECORDING){
                fileName = localStorage.storageDirectory + "OneFileAudio.wav";
            }else if(requestType == NomadConstants.SAVEPHOTOFROMGALLERY||requestType == NomadConstants.SAVEPHOTOFROMCAMERA){
                fileName = localStorage.storageDirectory + "OneFile_Photo.png";
            }else if(requestType == NomadConstants.SAVEVIDEOFROMGALLERY||requestType == NomadConstants.SAVEVIDEOFROMCAMERA){
                fileName = localStorage.storageDirectory + "OneFile_Video.mp4";
            }else if(requestType == NomadConstants.SAVE_OTHER_FILETYPE){
                File file = new File(filePath);
                fileName = localStorage.storageDirectory + "OneFile_Evidence." + getExtension(file.getName());
            }            Log.e(TAG, "getTempFileName() : " + fileName);
            return fileName;
        }

        /**
         * Uses the same API-level split as setUpEncrypter, so the DES encrypter or the Crypto
         * instance prepared there must already exist. Any exception is caught and only sets
         * errors, which lets doInBackground roll back later.
         */
        private void encryptFile(File input, File output) {
            Log.i(TAG, "Encrypting file");
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    encrypter.encrypt(new FileInputStream(input), new FileOutputStream(output));
                } else {
                    en.WriteEncryptedFile(input, output);
                }
            } catch (FileNotFoundException f) {
                errors = true;
                f.printStackTrace();
            } catch (IOException e) {
                errors = true;
                e.printStackTrace();
            } catch (BadPaddingException e) {
                errors = true;
                e.printStackTrace();
            }
            catch (Exception e) {
                errors = true;
                e.printStackTrace();
            }

        }

        /**
         * errors becomes true only when renameTo fails; if the source still exists afterwards,
         * which happens only on failure, it is deleted.
         */
        private void renameFile(File input, File output) {
            Log.i(TAG, "Renaming Temporary file");
            errors = !input.renameTo(output);
            if(input.exists()) {
                input.delete();
            }
        }

        /**
         * Copies in 4096-byte chunks until read returns a non-positive count. The streams are
         * closed inside the try and again in finally through closeQuietly, so they are also closed
         * when an exception occurs part way through.
         */
        private void copyFile(File input, File output) {
            BufferedOutputStream o = null;
            BufferedInputStream i = null;
            try{
                o = new BufferedOutputStream(new FileOutputStream(output));
                i = new BufferedInputStream(new FileInputStream(input));
                byte[] buff = new byte[4096];
                int len;
                while((len = i.read(buff)) > 0) {
                    o.write(buff, 0, len);
                }
                o.flush();
                o.close();
                i.close();
            } catch (FileNotFoundException f) {
                errors = true;
                f.printStackTrace();
            } catch (IOException e) {
                errors = true;
                e.printStackTrace();
            } catch (Exception e) {
                errors = true;
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(o);
                IOUtils.closeQuietly(i);
            }
        }

        /**
         * Same copy loop, but the source stream comes from the caller. When openInputStream failed
         * and passed null, the read throws, the generic catch sets errors, and the rollback in
         * doInBackground follows.
         */
        private void copyFileUsingContentResolver(InputStream in, File output) {
            BufferedOutputStream o = null;
            try{
                o = new BufferedOutputStream(new FileOutputStream(output));
                byte[] buff = new byte[4096];
                int len;
                while((len = in.read(buff)) > 0) {
                    o.write(buff, 0, len);
                }
                o.flush();
                o.close();
                in.close();
            } catch (FileNotFoundException f) {
                errors = true;
                f.printStackTrace();
            } catch (IOException e) {
                errors = true;
                e.printStackTrace();
            }
            catch (Exception e) {
                errors = true;
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(o);
                IOUtils.closeQuietly(in);
            }
        }

        /**
         * Resolves the source in this order: filePath as a file, then the MediaStore path, then a
         * content-resolver stream. The source is first copied into the temp file, and the temp
         * file is then encrypted to the final name. Encryption still runs after a failed copy, but
         * errors is already true, so the record is rolled back.
         */
        private void EncryptExistingFile() {
            File input = new File(filePath);
            if (!input.exists()){
                Log.e(TAG, "Getting filepath from URI");
                input = new File(getRealPathFromURI(contentURI));
            }
            File output = new File(getTempFileName());

            if (input.exists()) {
                copyFile(input, output);
            } else {
                ContentResolver cr = getContentResolver();
                InputStream in = null;
                try {
                    Log.e(TAG, "Getting filepath from Content Resolver");
                    in = cr.openInputStream(contentURI);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                copyFileUsingContentResolver(in, output);
            }
            encryptFile(new File(getTempFileName()), new File(getNewEvidenceRecordFileName()));
        }

        /**
         * Uses the same source resolution as EncryptExistingFile, but copies straight to the final
         * file name with no temp file, for unencrypted gallery and other files.
         */
        private void CopyExistingFile() {
            Log.i(TAG, "Copying Existing file");
            File input = new File(filePath);
            if (!input.exists()){
                Log.e(TAG, "Getting filepath from URI");
                input = new File(getRealPathFromURI(contentURI));
            }

            if (input.exists()) {
                copyFile(input, new File(getNewEvidenceRecordFileName()));
            } else {
                ContentResolver cr = getContentResolver();
                InputStream in = null;
                try {
                    in = cr.openInputStream(contentURI);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                copyFileUsingContentResolver(in, new File(getNewEvidenceRecordFileName()));
            }
        }

        /**
         * Rolls back a failed save: Math.round turns the float id into the int row id for the DAO,
         * and any partly written final file is removed.
         */
        private void deleteEvidenceOnError(){
            evidenceDAO.deleteEvidenceRecord(Math.round(id), userManager.GetUserSession().serverID);
            File evidenceFile = new File(getNewEvidenceRecordFileName());
            if(evidenceFile.exists()) {
                evidenceFile.delete();
            }
        }

        /**
         * Used when the name field is empty; any requestType outside the known codes gives an
         * empty name.
         */
        private String getDefaultEvidenceName(){
            String Name = "";
            if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY||requestType == NomadConstants.SAVEAUDIOFROMRECORDING){
                Name = "New Audio Evidence";
            }else if(requestType == NomadConstants.SAVEPHOTOFROMGALLERY||requestType == NomadConstants.SAVEPHOTOFROMCAMERA){
                Name = "New Photo Evidence";
            }else if(requestType == NomadConstants.SAVEVIDEOFROMGALLERY||requestType == NomadConstants.SAVEVIDEOFROMCAMERA){
                Name = "New Video Evidence";
            }else if(requestType == NomadConstants.SAVE_OTHER_FILETYPE){
                Name = "New Evidence";
            }
            return Name;
        }

        /**
         * Runs off the UI thread. It takes the typed name or a default, then follows the user
         * session's encryptEvidence flag. Each branch creates the row first and then moves the
         * file, because file names embed id. After that it either rolls back or cleans up, and for
         * ordinary saves it publishes the new id in default shared preferences whether or not
         * errors occurred.
         */
        protected Void doInBackground(Object... params) {

            String evidenceName = evidenceNameField.getText().toString();

            if(evidenceName.equalsIgnoreCase("")){
                evidenceName = getDefaultEvidenceName();
            }

            if (userManager.GetUserSession().encryptEvidence) {

                setUpEncrypter(evidenceName);

                // Fresh captures already sit in the temp file, so they are encrypted from there
                // directly.
                if(requestType == NomadConstants.SAVEAUDIOFROMRECORDING||requestType == NomadConstants.SAVEPHOTOFROMCAMERA||requestType == NomadConstants.SAVEVIDEOFROMCAMERA){
                    encryptFile(new File(getTempFileName()), new File(getNewEvidenceRecordFileName()));
                }else if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY||requestType == NomadConstants.SAVEPHOTOFROMGALLERY||requestType == NomadConstants.SAVEVIDEOFROMGALLERY||requestType == NomadConstants.SAVE_OTHER_FILETYPE){
                    EncryptExistingFile();
                }
            } else {
                createUnecryptedEvidenceRecord(evidenceName);
                if(requestType == NomadConstants.SAVEAUDIOFROMRECORDING||requestType == NomadConstants.SAVEPHOTOFROMCAMERA||requestType == NomadConstants.SAVEVIDEOFROMCAMERA){
                    // Unencrypted captures are moved rather than copied, so the temp file no
                    // longer exists after a successful rename.
                    renameFile(new File(getTempFileName()), new File(getNewEvidenceRecordFileName()));
                }else  if(requestType == NomadConstants.SAVEAUDIOFROMGALLERY||requestType == NomadConstants.SAVEPHOTOFROMGALLERY||requestType == NomadConstants.SAVEVIDEOFROMGALLERY||requestType == NomadConstants.SAVE_OTHER_FILETYPE){
                    CopyExistingFile();
                }
            }

            // The name is published even when the save then fails; the id follows in
            // onPostExecute.
            if(customFormAttachment){
                aS = AttachmentSingleton.getInstance();
                aS.setName(evidenceName);
            }

            if (errors) {
                Log.e(TAG, "Error!");
                deleteEvidenceOnError();
            } else {
                // Removes the temp copy made by EncryptExistingFile or an unmoved capture; where
                // no temp file was created, the delete has nothing to remove.
                File tmpFile = new File(getTempFileName());
                tmpFile.delete();
                // Set here, before finish in onPostExecute, so the caller receives RESULT_OK;
                // after a failure the activity keeps its default result.
                setResult(RESULT_OK);
            }

            if(!customFormAttachment){
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor prefEditor = shared.edit();
                // The float id is truncated to an int; commit writes synchronously, which is
                // acceptable on this background thread.
                prefEditor.putInt("newEvidenceID", (int)id);
                prefEditor.commit();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {

            if(customFormAttachment){
           aS.setAttachmentID((int)id);
            System.out.println("APB THE ID " + id);
            }

            super.onPostExecute(result);
            dialog.dismiss();
            SaveEvidenceActivity.this.finish();
        }
    }
}
