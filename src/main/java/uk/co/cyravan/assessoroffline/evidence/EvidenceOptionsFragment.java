/*
 * Shows one evidence record in a dialog and lets the user rename, encrypt or decrypt, preview,
 * upload or download it. Each onResume first takes the app storage from the application context
 * and then rebuilds the whole view in selectNewEvidenceType. That method reads the record for
 * EvidenceActivity.EvidenceID and serverID, works out the local file path and MIME type from the
 * evidence type, and wires every button from those fields. setServerID and
 * setSeletecedEvidenceItems must be called before the dialog is shown. A large download off Wifi
 * is confirmed through an alert with task ID 10, and the answer comes back through
 * onPositiveSelection.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.evidence.encryption.encryptionObjectCallback;
import uk.co.cyravan.assessoroffline.evidence.encryption.evidenceDecrypter;
import uk.co.cyravan.assessoroffline.evidence.encryption.evidenceEncrypter;

/**
 * Registers itself as the callback for the file-sync dialog, for the encrypter and decrypter, and
 * for NomadAlertDialog, so the results of those dialogs come back into this fragment.
 */
public class EvidenceOptionsFragment extends DialogFragment implements editEvidenceCallback, encryptionObjectCallback, AlertDialogCallback  {


    /**
     * List view reference; nothing in this fragment reads it.
     */
    public ListView EvidenceList;
    private static String TAG = "EvidenceOptionsFragment";

    /**
     * Holds the Application cast to AppStorage. Its storageDirectory is joined directly to file
     * names, so the names only land inside that directory if it ends with a separator.
     */
    private AppStorage localStorage;
    public RelativeLayout mainBody;
    private View view;
    private TextView EvidenceViewerTitle;
    /**
     * Filled from the database record on each call to selectNewEvidenceType; filetype is the MIME
     * type handed to the viewer app.
     */
    private String evidenceName = "", evidenceType = "", InitVector = "", Salt = "", filetype, extension = "";

    private Uri tmpFileUri;
    private FragmentManager fm;
    /**
     * Local row _id stored as a float, so joining it to a string gives a decimal. For example, _id
     * 12 turns into "12.0" in "OneFile_Photo_12.0.png". It is -1 when no record is found.
     */
    private float id;
    private int id2;
    /**
     * Drawable used for the thumbnail; every branch of the type check sets it.
     */
    private Integer imageResource = 0;
    private DownloadEvidenceFromOnefile defo;
    private Integer onefileID = 0;
    /**
     * Size shown in the header and used for the 1 MB Wifi check; it comes from the stored
     * size_bytes, not from the file on disk.
     */
    private Float sizeInMB;
    private Integer sizeInBytes;
    /**
     * Copied from the static EvidenceActivity.EvidenceID each time the view is rebuilt; -1 until
     * then.
     */
    private Integer evidenceID = -1;
    private Integer serverID;
    /**
     * List supplied by setSeletecedEvidenceItems and held by reference, so IDs appended here are
     * seen by whoever owns the list.
     */
    private ArrayList<String> SelectedEvidenceItems;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must run before the dialog content is shown, which is why it sits in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        view = inflater.inflate(R.layout.evidence_options_fragment, container, false);

        return view;
    }

    @Override
    public void dismiss() {

        super.dismiss();


    }

    @Override
    public void onResume() {
        super.onResume();

        // Storage must be set before selectNewEvidenceType, which builds every file path from
        // localStorage.storageDirectory.
        setUpDataObjects();

        selectNewEvidenceType();

    }

    /**
     * Rebuilds all header text and button handlers from the current record, so it is safe to call
     * again on each resume.
     */
    public void selectNewEvidenceType() {


        evidenceID = EvidenceActivity.EvidenceID;


        EvidenceViewerTitle = (TextView) view.findViewById(R.id.evidence_room_view_evidence_header_title);
        TextView EvidenceViewerDesctiption = (TextView) view.findViewById(R.id.evidence_room_view_evidence_header_description);
        TextView EvidenceViewerEvidenceID = (TextView) view.findViewById(R.id.evidence_room_view_evidence_evidence_id);

        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        ImageView evidenceThumbnail = (ImageView) view.findViewById(R.id.evidence_room_view_evidence_thumnail);


        // serverID must already be set through setServerID, since it is part of the lookup.
        Cursor cursor = EvidenceActivity.evidenceDAO.fetchEvidenceRecord(evidenceID, serverID);


        // Get the evidence data
        id = -1;
        // Reset so that a missing record shows empty values rather than values left over from an
        // earlier resume.
        evidenceName = "";
        evidenceType = "";
        InitVector = "";
        extension = "";
        sizeInBytes = 0;
        onefileID = 0;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            // Name and type are read by column position 1 and 2, while the other fields are read
            // by column name. The query's column order must therefore keep name second and type
            // third.
            evidenceName = cursor.getString(1);
            evidenceType = cursor.getString(2);

            extension = cursor.getString(cursor.getColumnIndex("extension"));
            InitVector = cursor.getString(cursor.getColumnIndex("inputVector"));
            Salt = cursor.getString(cursor.getColumnIndex("salt"));
            sizeInBytes = cursor.getInt(cursor.getColumnIndex("size_bytes"));
            onefileID = cursor.getInt(cursor.getColumnIndex("onefileID"));

        }

        Log.i(TAG, "/////// evidenceName: " + evidenceName);

        cursor.close();


        // Default MIME type, kept only when the evidence type matches none of the four known
        // types.
        filetype = "image/jpg";

        // Work out the local file and the decrypted copy for this evidence type
        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
        // getDir creates the private "pictures" directory if it is absent. The "<id>.png" file
        // there is only used when the type matches none of the known branches.
        File directory = cw.getDir("pictures", Context.MODE_PRIVATE);
        String app_dir = directory.getAbsolutePath();
        File file = new File(app_dir, id + ".png");
        // Each type decrypts into one fixed file name, such as decryptedPhoto.png, so any earlier
        // decrypted copy of the same type is overwritten.
        File doutput = new File(localStorage.storageDirectory + "decryptedPhoto.png");

        if (evidenceType.equalsIgnoreCase("photo")) {
            file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".png");
            doutput = new File(localStorage.storageDirectory + "decryptedPhoto.png");
            filetype = "image/png";
            imageResource = R.drawable.photo;
        } else if (evidenceType.equalsIgnoreCase("audio")) {
            file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav");
            doutput = new File(localStorage.storageDirectory + "decryptedAudio.wav");
            filetype = "audio/wav";
            imageResource = R.drawable.microphone;
        } else if (evidenceType.equalsIgnoreCase("video")) {
            file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4");
            doutput = new File(localStorage.storageDirectory + "decryptedVideo.mp4");
            filetype = "video/mp4";
            imageResource = R.drawable.video;
        } else if (evidenceType.equalsIgnoreCase("other")) {
            // The file name is the float id plus the stored extension. For example, id 7 with
            // "pdf" gives OneFile_Evidence_7.0.pdf, and its MIME type is looked up from that
            // extension.
            file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + id + "." + extension);
            doutput = new File(localStorage.storageDirectory + "decryptedFile." + extension);
            filetype = getFiletypeFromExtenion(file);
            imageResource = R.drawable.other;
        } else {
            imageResource = R.drawable.forum;

        }

        if (imageResource != 0) // set the appropriate image for the thumnail
        {
            evidenceThumbnail.setImageResource(imageResource);

        }
        // Audio may be stored as .wav or as .3gp; .3gp is used only when the .wav file is missing.
        if (evidenceType.equalsIgnoreCase("audio")) {

            if (!file.exists()) {

                file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".3gp");
                doutput = new File(localStorage.storageDirectory + "decryptedAudio.3gp");

            }

        }

        try {
            // Makes sure the decrypted-copy file exists before its Uri is taken; a failure is only
            // logged.
            doutput.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Evidence counts as encrypted whenever its stored initialisation vector is non-empty.
        boolean fileEncrypted = false; // is the file data encrypted

        // if the file is encrypted, set the uri for sharing to the decrypted copy
        if (InitVector != null && !InitVector.equals("")) {
            fileEncrypted = true;
        }

        // An encrypted file points at the decrypted copy, so viewers never receive the ciphertext.
        tmpFileUri = null;
        if (fileEncrypted) {
            tmpFileUri = Uri.fromFile(doutput);

        } else {

            tmpFileUri = Uri.fromFile(file);

        }



        float fsize = file.length();
        NomadUtility.bytesToMeg(fsize);

        // Bytes to MB with 1024-based units. For example, 1572864 bytes gives 1.5, which is shown
        // as "1.50 MB" and is over the 1 MB Wifi limit.
        sizeInMB = (float) sizeInBytes;
        sizeInMB = ((sizeInMB / 1024) / 1024);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The header TextView is handed to the rename dialog. A difference between it and
                // the stored name therefore means the evidence was renamed while this dialog was
                // open.
                if(evidenceName.equals(EvidenceViewerTitle.getText().toString())) {
                    dismiss();
                }else{

                    // After a rename, the list row title is updated and EvidenceActivity is
                    // restarted with the same extras and no animation. The list then shows the new
                    // name.
                    EvidenceRoomFilesCursorAdapter.TextEvidenceTitle.setText(EvidenceViewerTitle.getText().toString());
                    Intent intent = new Intent(getActivity(), EvidenceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtras(getActivity().getIntent());

                    getActivity().finish();
                    startActivity(intent);

                    dismiss();
                }



            }
        });



        // on cancel (click outside dialog box click)
        Dialog dialog = getDialog();
        // Tapping outside the dialog goes through the same unchanged-or-restart check as the save
        // button.
        dialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {



                        if(evidenceName.equals(EvidenceViewerTitle.getText().toString())) {
                            dismiss();
                        }else{


                            EvidenceRoomFilesCursorAdapter.TextEvidenceTitle.setText(EvidenceViewerTitle.getText().toString());
                            Intent intent = new Intent(getActivity(), EvidenceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtras(getActivity().getIntent());

                            getActivity().finish();
                            startActivity(intent);

                            dismiss();
                        }
                    }
                });


        // rename file button
        Button renameButton = (Button) view.findViewById(R.id.evidence_room_view_evidence_rename_button);

        // set on click listener

        renameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentManager fm = getFragmentManager();
                RenameEvidenceFragment reviewNotesFragment = new RenameEvidenceFragment();

                // The rename dialog gets the live header TextView plus the IDs it needs to update
                // the record.
                reviewNotesFragment.setEvidenceViewerTitle(EvidenceViewerTitle);
                reviewNotesFragment.setEvidenceID(evidenceID);
                reviewNotesFragment.setServerID(serverID);

                reviewNotesFragment.show(fm, "AddFeedbackFragment");


            }
        });

        // button to encrypt or decrypt the file
        Button encryptButton = (Button) view.findViewById(R.id.encrypt_button);
        Log.i(TAG, "////// fileEncrypted: " + fileEncrypted);
        // The label and the handler are both chosen once, from the encryption state read when the
        // view was built.
        if (!fileEncrypted) {
            encryptButton.setText("Encrypt");

            encryptButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The ID is sent as a string, and the application context is used rather than
                    // the activity.
                    evidenceEncrypter evidenceEncrypter = new evidenceEncrypter(getActivity().getApplicationContext());
                    evidenceEncrypter.encryptSingleFile(Integer.toString(evidenceID));
                }
            });
        } else {
            encryptButton.setText("Decrypt");

            encryptButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    evidenceDecrypter evidenceDecrypter = new evidenceDecrypter(getActivity().getApplicationContext());
                    evidenceDecrypter.decryptSingleFile(Integer.toString(evidenceID));
                }
            });
        }


        // Empty-string concatenation turns the Integer into text.
        EvidenceViewerEvidenceID.setText("" + evidenceID);

        // Locale.ENGLISH keeps the decimal point as a dot whatever the device locale is.
        String formatter = String.format(Locale.ENGLISH,"%.2f", sizeInMB);

        EvidenceViewerDesctiption.setText("Size: " + formatter + " MB");

        EvidenceViewerTitle.setText(evidenceName);



        final Button previewButton       = (Button) view.findViewById (R.id.preview_button);
        final Button uploadButton       = (Button) view.findViewById (R.id.upload_button);

        previewButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


                ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
                File directory = cw.getDir("pictures", Context.MODE_PRIVATE);
                String app_dir = directory.getAbsolutePath();


                System.out.println("Clicked");

                // Path used only for unmatched types; id2 is never assigned here, so it stays 0.
                File file = new File(app_dir, id2 + ".png");

                if (evidenceType.equalsIgnoreCase("photo")) {
                    // Built from evidenceID plus a literal ".0", which matches the float-based
                    // names above when evidenceID equals the local _id. For example, 12 gives
                    // OneFile_Photo_12.0.png.
                    file = new File(localStorage.storageDirectory + "OneFile_Photo_" + String.valueOf(evidenceID) + ".0.png");
                    filetype = "image/png";
                } else if (evidenceType.equalsIgnoreCase("audio")) {
                    file = new File(localStorage.storageDirectory + "OneFile_Audio_" + String.valueOf(evidenceID) + ".0.wav");
                    filetype = "audio/wav";
                } else if (evidenceType.equalsIgnoreCase("video")) {
                    file = new File(localStorage.storageDirectory + "OneFile_Video_" + String.valueOf(evidenceID) + ".0.mp4");
                    filetype = "video/mp4";
                } else if (evidenceType.equalsIgnoreCase("other")) {
                    file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + String.valueOf(evidenceID) + ".0." + extension);
                    filetype = getFiletypeFromExtenion(file);
                }

                if (evidenceType.equalsIgnoreCase("audio")) {

                    if (!file.exists()) {
                        file = new File(localStorage.storageDirectory + "OneFile_Audio_" + String.valueOf(evidenceID) + ".0.3gp");
                    }

                }

                // When no local file is found, the preview button does nothing. Encrypted evidence
                // is decrypted by the activity into the copy set above, which it then opens.
                if (file.exists() && InitVector != null && !InitVector.equals("")) {
                    // Decryption is delegated to the activity's DecryptFile. It gets the source
                    // file, the decrypted-copy path from tmpFileUri, and the stored IV and salt,
                    // and the activity's filetype is set first.
                    EvidenceActivity activity = (EvidenceActivity) getActivity();
                    activity.filetype = filetype;
                    activity.new DecryptFile(file, new File(tmpFileUri.getPath()), InitVector, Salt).execute();
                } else if (file.exists()) {
                    // An unencrypted file is opened directly, so the Uri is replaced with the
                    // plain file.
                    tmpFileUri = Uri.fromFile(file);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    String filetype2 = filetype;
                    intent.setDataAndType(tmpFileUri, filetype2);
                    try {
                        // Request code 4000 is passed, but this fragment does not override
                        // onActivityResult.
                        startActivityForResult(intent, 4000);
                    } catch (ActivityNotFoundException e) {
                        // no application available to view
                        e.printStackTrace();

                        // The alert has only a cancel-style "OK" button and a null task ID, so
                        // nothing acts on its answer.
                        displayAlertBox("There is no app installed to open this type of file.", null, null, "OK", false, null);
                    }


                }



            }
        });


        uploadButton.setEnabled(true);

        uploadButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Each tap appends the ID again, so repeated taps leave duplicates in the shared
                // list.
                SelectedEvidenceItems.add(evidenceID.toString());


                uploadSelectedEvidence();

            }
        });


        // When no local copy exists, upload, encrypt and preview are hidden and only the download
        // button is offered.
        if (!file.exists())
        {

            Button downloadButton = (Button) view.findViewById(R.id.download_Button);

            uploadButton.setVisibility(View.GONE);
            encryptButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);

            previewButton.setVisibility(View.GONE);

            downloadButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Downloads start straight away on a connected Wifi network, or when the
                    // record is 1 MB or less (for example 0.8 MB). Otherwise the user is asked
                    // first.
                    if ((mWifi != null && mWifi.isConnected()) || (sizeInMB <= 1 ) ) {
                        downloadEvidence();
                    } else {

                        // not connected to WIFI and file is greater than 1mb
                        displayAlertBox("This file is over 1MB and you are not connected to Wifi, do you wish to continue?", "Yes", "No", null, true, 10);
                    }


               }
            });

        }



    }

    /**
     * Shows the download dialog with everything it needs from the record passed as arguments.
     */
    private void downloadEvidence() {
        defo = new DownloadEvidenceFromOnefile();

        // The activity's support FragmentManager is fetched the first time and then reused.
        if (fm == null) {
            fm = setUpFragment();

        }

        defo = new DownloadEvidenceFromOnefile();


        Bundle bundle = new Bundle();
        // The remote onefileID, the expected size and the local float id let the download dialog
        // fetch the file and store it under the local name.
        bundle.putInt("onefileID", onefileID);
        bundle.putInt("sizeInBytes", sizeInBytes);
        bundle.putFloat("localID", id);
        bundle.putString("fileType", evidenceType);
        bundle.putString("fileTitle", evidenceName);
        bundle.putString("extension", extension);
        // serverID is unboxed here, so it must have been set through setServerID before a
        // download.
        bundle.putInt("intServerID", serverID);
        bundle.putInt("callback", 0 );

        defo.setArguments(bundle);

        defo.show(fm, "loginInfoSyncFragment");
    }

    private FragmentManager setUpFragment() {

        return getActivity().getSupportFragmentManager();

    }

    private void uploadSelectedEvidence()
    {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The sync dialog gets the shared ID list, reports results to EvidenceActivity, and also
        // calls back into this fragment.
        FileSyncFragment fileSyncFragment = FileSyncFragment.newInstance(SelectedEvidenceItems);
        fileSyncFragment.setCallback((EvidenceActivity) getActivity()); // this sets the callback to the calling activity
        fileSyncFragment.setFragmentCallback(this);
        fileSyncFragment.show(fm, "FileSyncFragment");

    }

    /**
     * Every alert shown from here is titled "Data Warning". The taskID comes back unchanged to the
     * onPositive, onNegative and onCancel selection methods so they can tell which prompt was
     * answered.
     */
    protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable, Integer taskID) {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("Data Warning", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);

        nomadAlertDialog.setCallback(this);

        nomadAlertDialog.show(fm, "NomadAlertDialog");

    }

    public void uploadCompleted() {

    }

    /**
     * Looks up the MIME type for the file's extension in the database, using serverID.
     */
    private String getFiletypeFromExtenion(File requestedFile) {

        String fileType = EvidenceActivity.dbHelper.getFileTypeFromExtension(getExtension(requestedFile), serverID);


        return fileType;
    }

    /**
     * Returns the lower-cased text after the last dot, or null when there is no usable extension.
     */
    private static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        // A leading dot (i == 0) or a trailing dot gives null. For example,
        // "OneFile_Evidence_7.0." has nothing after its last dot, while "OneFile_Evidence_7.0.pdf"
        // gives "pdf" because only the last dot counts.
        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase(Locale.US);
        }
        return ext;

    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by the density scale relative to 160 dpi. For example, 300 px at 480 dpi gives
        // 300 / 3 = 100 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * The Application object is assumed to be an AppStorage; the cast fails otherwise.
     */
    private void setUpDataObjects() {

        localStorage = (AppStorage) getActivity().getApplicationContext();


    }


    @Override
    public void encryptionOperationComplete() {

    }

    @Override
    public void evidenceSelected(String EvidenceID) {

    }

    /**
     * Task 10 is the Wifi warning before a large download, so "Yes" there starts the download.
     * taskID is unboxed for the comparison.
     */
    @Override
    public void onPositiveSelection(Integer taskID) {
        if (taskID == 10) {
            downloadEvidence();
        }
    }

    @Override
    public void onNegativeSelection(Integer taskID) {

    }

    @Override
    public void onCancelSelection(Integer taskID) {

    }

    /**
     * Must be called before the dialog is shown, since the record lookup, the MIME lookup and the
     * download all use this value.
     */
    public void setServerID(Integer serverID) {

        this.serverID = serverID;
    }

    /**
     * The list is kept by reference rather than copied, and upload taps append to it.
     */
    public void setSeletecedEvidenceItems(ArrayList<String> seletecedEvidenceItems) {

        this.SelectedEvidenceItems = seletecedEvidenceItems;
    }
}
