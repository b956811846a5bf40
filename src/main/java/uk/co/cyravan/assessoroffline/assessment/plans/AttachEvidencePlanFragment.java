/*
 * Shows a dialog listing the evidence files that can be attached to the assessment plan held by
 * the hosting AssessmentPlanEditorActivity. A tap toggles an item in or out of the plan. A long
 * tap previews the file, or offers to download it when no local copy exists. Files stored with an
 * init vector are first decrypted by a background task into a fixed per-type output file, and a
 * main-thread Handler polls the task's flags before launching a viewer Intent. The caller must
 * call setLockMode before the dialog resumes, and can queue a new evidence id through
 * showNewEvidence or a shared preference that onResume reads. Closing through dismiss or detaching
 * calls back into the activity so it can refresh its evidence state.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.PlanEvidenceSelectCursorAdapter;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.PlanEvidenceRecord;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.DownloadEvidenceFromOnefile;
import uk.co.cyravan.assessoroffline.evidence.OpenAttachmentInterface;
import uk.co.cyravan.assessoroffline.evidence.encryption.Crypto;
import uk.co.cyravan.assessoroffline.evidence.encryption.DesEncrypter;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Implements AlertDialogCallback so that button choices in alerts from displayAlertBox come back
 * here, and OpenAttachmentInterface so that it can pass itself to the download fragment through
 * setUpCallback.
 */
public class AttachEvidencePlanFragment extends DialogFragment implements AlertDialogCallback, OpenAttachmentInterface {


    /**
     * The application object, cast to AppStorage. It supplies storageDirectory for every evidence
     * path and the flag that reports whether other encryption or decryption work is running.
     */
    private AppStorage localStorage;
    private View view;
    /**
     * Stays null until AttachEvidence first runs. Its null check is the guard that wires the
     * buttons and loads the list only once.
     */
    private ViewFlipper EvidenceFlipper;
    private String TAG = "AttachEvidenceFragment";
    private EvidenceDAO evidenceDAO;

    /**
     * The constructor takes no arguments, which fragment recreation needs. It clears the
     * new-evidence state so that nothing is added to the plan until showNewEvidence or the
     * preference supplies an id.
     */
    public AttachEvidencePlanFragment(){
        showNewEvidence = false;
        newEvidenceID = 0;

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Queues an id to be added to the plan at the next onResume. An id of -1 is ignored there.
     */
    public void showNewEvidence(Integer newEvidenceID){
        this.newEvidenceID = newEvidenceID;
        this.showNewEvidence = true;
    }

    /**
     * setUpDataObjects runs first so that dbHelper, userManager and evidenceDAO exist before
     * onResume builds the list. The title feature is removed before the layout is inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setUpDataObjects();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.assessment_editor_activity_evidence_attachments, container, false);
        return view;
    }

    /**
     * Recomputes the dialog size because a rotation can move the screen width into a different dp
     * band.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogSize();
    }

    @Override
    public void onResume() {
        // Returns true for every back-key event, so the dialog's default back handling never runs.
        // It acts only on ACTION_DOWN so that one press calls onBackPressed once rather than on
        // both down and up.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            onBackPressed();
                    }
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // The preference is a hand-off for an id saved elsewhere. It is removed right after it is
        // read so that the same evidence is not added again on a later resume.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        if (shared.contains("newEvidenceID")){
            System.out.println(shared.getInt("newEvidenceID", -1));
            newEvidenceID = shared.getInt("newEvidenceID", -1);
            showNewEvidence = true;
            shared.edit().remove("newEvidenceID").commit();
        }
        // Adds the queued evidence before AttachEvidence. OnNewEvidenceAdded already reloads the
        // list, and showNewEvidence is cleared so that the next resume does not add it again.
        if (showNewEvidence&&newEvidenceID!=-1){
            OnNewEvidenceAdded(newEvidenceID);
            showNewEvidence = false;
        }
        super.onResume();
        // Sizes the window after super.onResume. AttachEvidence then builds the controls and list
        // only on the first resume, because EvidenceFlipper is null only then.
        setDialogSize();
        AttachEvidence();
    }

    /**
     * Goes through the overridden dismiss, so the activity is told its evidence may have changed.
     */
    public void onBackPressed(){
        dbHelper.logDebug(0,0,"attach evidence plan fragment - user pressed h/w back button",NomadConstants.LOGGING_DEBUG_LEVEL_8);
        dismiss();

    }

    /**
     * Divides by density relative to the 160 dpi baseline. For example, 1080 px at densityDpi 480
     * gives 1080 / 3 = 360 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Picks the dialog size from the screen width in dp. At 320 dp or less it uses full width and
     * 95% height, below 600 dp it uses 95% of both, and otherwise 75% of both. For example, a
     * 1080x1920 px screen at 480 dpi is 360 dp wide, which gives 1026 x 1824 px.
     */
    @SuppressLint("NewApi")
    private void setDialogSize() {

        int totalWidth;
        int totalHeight;
        int width;
        int height;

        // API 13 and later read the size through Display.getSize. Older versions fall back to the
        // deprecated getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= 13) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            totalWidth=size.x;
            totalHeight=size.y;



        } else {

            Display display = getActivity().getWindowManager().getDefaultDisplay();

            totalWidth =display.getWidth();
            totalHeight=display.getHeight();
            Log.e("", "Tot Width: " + totalWidth);

        }

        int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());
        if (totalWidthInDP <= 320) {
            //Default of small (or for now unspecified) so fill to 95% of screen to signify dialog
            width = totalWidth;
            height = (int) (totalHeight * .95);
        } else if (totalWidthInDP < 600) {
            width = (int) (totalWidth * .95);
            height = (int) (totalHeight * .95);
        } else {

            //Large or higher screen - keep dialog to 75%
            width = (int) (totalWidth * .75);
            height = (int) (totalHeight * .75);
        }

        getDialog().getWindow().setLayout(width, height);

    }

    /**
     * Notifies the activity on detach as well, covering removal paths that do not go through this
     * class's dismiss. The cast means the host must be an AssessmentPlanEditorActivity.
     */
    @Override
    public void onDetach() {
        ((AssessmentPlanEditorActivity)getActivity()).onEvidenceUpdated();
        super.onDetach();
    }

    /**
     * Notifies the activity before the dialog closes. Back presses and the accept button both come
     * through here.
     */
    @Override
    public void dismiss() {
        ((AssessmentPlanEditorActivity)getActivity()).onEvidenceUpdated();
        super.dismiss();
    }
    /**
     * Closes the dialog while skipping the notification in the overridden dismiss. onDetach still
     * notifies when the fragment is removed.
     */
    public void dismissView(){
        super.dismiss();
    }

    private OneFileDbAdapter dbHelper;
    private UserManager userManager;

    /**
     * Gets the shared database adapter, the application storage and its user manager, and a DAO
     * bound to the application context. The queries below depend on all of these.
     */
    private void setUpDataObjects() {
        dbHelper = OneFileDbAdapter.getInstance(getActivity());
        localStorage = ((AppStorage)getActivity().getApplicationContext());
        userManager = localStorage.userManager;
        evidenceDAO = new EvidenceDAO(getActivity().getApplicationContext());

    }

    /**
     * Id of evidence waiting to be added to the plan. -1 means the preference held no usable
     * value.
     */
    private Integer newEvidenceID;
    /**
     * Kept per fragment instance, so the long-click tip toast appears once for each dialog.
     */
    private boolean showEvidenceToolTip = true;
    private boolean showNewEvidence = false;


    /**
     * Builds the controls once. When lockMode is false, the accept button closes through dismiss.
     * When it is true, the same button gets the undo icon and closes through dismissView.
     */
    private void AttachEvidence(){



        if (EvidenceFlipper==null){

            Boolean readOnly = !lockMode;



            if (readOnly){
                ImageButton acceptButton = (ImageButton) view.findViewById(R.id.acceptButton);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }else{
                ImageButton backButton = (ImageButton) view.findViewById(R.id.acceptButton);
                backButton.setBackgroundResource(R.drawable.content_undo);

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissView();
                    }
                });
            }



            // The flipper slides in from the right and out to the left whenever its displayed
            // child changes.
            EvidenceFlipper = (ViewFlipper) view.findViewById(R.id.assessment_wizard_step4_flipper);
            EvidenceFlipper.setInAnimation(AppStorage.inFromRightAnimation());
            EvidenceFlipper.setOutAnimation(AppStorage.outToLeftAnimation());

            loadEvidenceTypeSelector();

        }

    }

    /**
     * Moves the flipper to child 0 and hands an evidence-types cursor to the activity's cursor
     * management. It sets up the add button by lock mode and then calls loadEvidenceSelector,
     * which moves the flipper on to child 1, so the list is what ends up visible.
     */
    private void loadEvidenceTypeSelector(){

        if(EvidenceFlipper!=null){
            if (EvidenceFlipper.getDisplayedChild() != 0) {
                EvidenceFlipper.setDisplayedChild(0);
            }
        }
        if (evidenceDAO==null){
            evidenceDAO = new EvidenceDAO(getActivity().getApplicationContext());
        }
        Cursor cursor = evidenceDAO.fetchEvidenceTypes();
        getActivity().startManagingCursor(cursor);

        // When not locked, the add button asks the activity to open its add-evidence fragment.
        // When locked, the button is hidden completely.
        if (!lockMode){
            ImageButton addEvidenceButton = (ImageButton) view.findViewById(R.id.addEvidenceButton);
            addEvidenceButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    ((AssessmentPlanEditorActivity)getActivity()).launchAddNewEvidenceFragment();

                }
            });
        }else{
            ImageButton addEvidenceButton = (ImageButton) view.findViewById(R.id.addEvidenceButton);
            addEvidenceButton.setVisibility(View.GONE);
        }

        loadEvidenceSelector("0");
    }

    /**
     * Passes a record holding only the evidence id to the plan's updateEvidenceRecords, then
     * rebuilds the list so the new item appears.
     */
    public void OnNewEvidenceAdded(Integer EvidenceID){
        Log.i(TAG,"OnNewEvidenceAdded()");

        PlanEvidenceRecord er = new PlanEvidenceRecord();
        er.evidenceID = EvidenceID;
        ((AssessmentPlanEditorActivity)getActivity()).getCurrentAssessmentPlan().updateEvidenceRecords(er);
        loadEvidenceTypeSelector();
    }

    /**
     * Kept as a field because the long-click listener reads the type and extension of the pressed
     * row from this cursor.
     */
    private Cursor cursor;

    /**
     * Queries the plan's evidence by the plan's template id, the learner's id, the user's server
     * id, the user's id and the plan's local id. It then binds the result to the list and sets
     * click handling by lock mode.
     */
    private void loadEvidenceSelector(String EvidenceID){


        if(EvidenceFlipper!=null){
            if (EvidenceFlipper.getDisplayedChild() != 1) {
                EvidenceFlipper.setDisplayedChild(1);
            }
        }




        System.out.println(((AssessmentPlanEditorActivity)getActivity()).getCurrentAssessmentPlan().getTemplateID()+", "+userManager.GetLearnerSession().oneFileID+", "+userManager.GetUserSession().serverID+", "+userManager.GetUserSession().oneFileID+", "+((AssessmentPlanEditorActivity)getActivity()).getCurrentAssessmentPlan().getLocalID());

        cursor = evidenceDAO.fetchAssessmentPlanEvidence(((AssessmentPlanEditorActivity)getActivity()).getCurrentAssessmentPlan().getTemplateID(),userManager.GetLearnerSession().oneFileID,userManager.GetUserSession().serverID,userManager.GetUserSession().oneFileID,(((AssessmentPlanEditorActivity)getActivity()).getCurrentAssessmentPlan().getLocalID()));


        // An empty result shows the no-evidence panel. Otherwise the panel is hidden and the
        // preview tip may be shown.
        if(cursor.getCount()==0){
            RelativeLayout mainListsHolder = ((RelativeLayout) view.findViewById(R.id.noEvidenceFound));
            mainListsHolder.setVisibility(View.VISIBLE);
        }else{
            RelativeLayout mainListsHolder = ((RelativeLayout) view.findViewById(R.id.noEvidenceFound));
            mainListsHolder.setVisibility(View.GONE);
            //display the "preview tip" once
            if (showEvidenceToolTip){
                Toast toast = Toast.makeText(getActivity(), "Long click on evidence to preview", Toast.LENGTH_SHORT);
                toast.show();
                showEvidenceToolTip = false;
            }
        }

        // Lets the activity manage this cursor's lifecycle, since the list adapter keeps reading
        // it.
        getActivity().startManagingCursor(cursor);

        // Only the fileTitle column is bound to the row title view through these arrays.
        String[] fromFields = {"fileTitle"};
        int[] intendedViews = {R.id.evidence_room_item_row_title};


        //Get the internal app storage

        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());

        // getDir creates the private pictures directory if needed. Its absolute path is given to
        // the adapter along with the current plan.
        File directory = cw.getDir("pictures", Context.MODE_PRIVATE);
        String app_dir = directory.getAbsolutePath();

        final PlanEvidenceSelectCursorAdapter evidence = new PlanEvidenceSelectCursorAdapter(getActivity(),
                R.layout.evidence_activity_item_row, cursor, fromFields, intendedViews,app_dir,getActivity().getApplicationContext(),((AssessmentPlanEditorActivity)getActivity()).getCurrentAssessmentPlan());

        final ListView EvidenceSelectList = (ListView) view.findViewById(R.id.new_assessment_eveidence_select_list);

        EvidenceSelectList.setAdapter(evidence);

        // When not locked, a tap toggles selection and a long tap previews or offers a download.
        // When locked, only the long-tap preview is available.
        if (!lockMode){
            //Evidence item selected
            EvidenceSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                    TextView TextEvidenceID = (TextView) itemView.findViewById(R.id.evidence_room_item_row_id);
                    TextView TextEvidenceTitle = (TextView) itemView.findViewById(R.id.evidence_room_item_row_title);
                    TextView TextEvidenceType = (TextView) itemView.findViewById(R.id.evidence_room_item_row_type);

                    Log.i("evidence click",""+TextEvidenceID.getText());
                    if (TextEvidenceType.getText().toString().equalsIgnoreCase("")){
                    }
                    PlanEvidenceRecord er = new PlanEvidenceRecord();
                    // The id comes from the row's hidden id view, so it must hold a whole number
                    // or parseInt throws.
                    er.evidenceID = Integer.parseInt(TextEvidenceID.getText().toString());
                    if (((AssessmentPlanEditorActivity)getActivity()).getCurrentAssessmentPlan().updateEvidenceRecords(er)){
                        //It's been selected as part of the assessment
                        TextEvidenceTitle.setTypeface(null,Typeface.BOLD);
                        itemView.setBackgroundColor(getResources().getColor(R.color.yellow));
                    }else{
                        //It's been de-selected as part of the assessment - or there was a problem
                        TextEvidenceTitle.setTypeface(null,Typeface.NORMAL);
                        itemView.setBackgroundColor(getResources().getColor(R.color.White));
                    }
                    // Rebinds the rows so that the other items' styling follows the plan's updated
                    // selection.
                    evidence.notifyDataSetChanged();
                }
            });

            EvidenceSelectList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0,
                                               View itemView, int arg2, long arg3) {
                    TextView TextEvidenceID = (TextView) itemView.findViewById(R.id.evidence_room_item_row_id);
                    String idString = TextEvidenceID.getText().toString();
                    File file = null;

                    // Moves the shared cursor to the pressed row before reading it, relying on
                    // list position matching cursor position.
                    cursor.moveToPosition(arg2);
                    // File names end in "<id>.0.<ext>" because previewEvidence builds them from a
                    // float id. For example, id 42 becomes "42.0", so this existence check looks
                    // for the file that preview will open.
                    if (cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("photo")){
                        file = new File(localStorage.storageDirectory+"OneFile_Photo_"+idString+".0.png");
                    }else if (cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("audio")){
                        file = new File(localStorage.storageDirectory+"OneFile_Audio_"+idString+".0.wav");
                    }else if (cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("video")){
                        file = new File(localStorage.storageDirectory+"OneFile_Video_"+idString+".0.mp4");
                    }else if (cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("other")){
                        file = new File(localStorage.storageDirectory+"OneFile_Evidence_"+idString+".0."+cursor.getString(cursor.getColumnIndex("extension")));
                    }

                    System.out.println("THE ID IS: "+idString);
                    if (file!=null&&file.exists()){
                        //Preview the evidence
                        previewEvidence(Integer.parseInt(idString));
                    }else{
                        if (file!=null){
                            ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            NetworkInfo m3G = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                            //Get the size
                            Cursor sizeCursor = evidenceDAO.fetchEvidenceRecord(Integer.parseInt(idString),userManager.GetUserSession().serverID);
                            sizeCursor.moveToFirst();

                            Integer sizeInBytes = sizeCursor.getInt(sizeCursor.getColumnIndex("size_bytes"));
                            sizeCursor.close();

                            Float sizeInMB = ((float) sizeInBytes);
                            sizeInMB = sizeInMB/1024/1024;


                            // Wi-Fi connected or connecting offers the download at any size, and
                            // mobile data does the same up to 1 MB. A larger file on mobile only
                            // gets the mobile-data prompt, and with no connection the alert is
                            // information only. The evidence id is passed as taskID so that
                            // onPositiveSelection can find the record.
                            if ((mWifi!=null&&mWifi.isConnectedOrConnecting())||(m3G!=null&&m3G.isConnectedOrConnecting()&&(sizeInMB<=1))){
                                //wifi connection exists, or a 3g connection exists with sub 1mb file
                                displayAlertBox("This file does not exist on Nomad, do you want to download it from OneFile?","Yes","No",null,false,Integer.parseInt(idString));
                            }else if (m3G!=null&&m3G.isConnectedOrConnecting()&&(sizeInMB>1)){
                                displayAlertBox("This file does not exist on Nomad and is bigger than 1MB. Do you want do download it from OneFile using mobile data?","Yes","No",null,false,Integer.parseInt(idString));
                            }else{
                                displayAlertBox("This file does not exist on Nomad but no internet connection was found.",null,null,"OK",false,null);
                            }
                        }else{
                            // A null file means the row's type is not photo, audio, video or
                            // other.
                            displayAlertBox("An error has occured when trying to display file. File type is: \""+cursor.getString(cursor.getColumnIndex("type"))+"\" which is unknown to Nomad.",null,null,"OK",false,null);
                        }
                    }
                    // Consumes the long click so the tap listener does not also toggle the item.
                    return true;
                }

            });
        }else{
            // In lock mode the preview opens directly without the local-file check or download
            // offer, and the event is left unconsumed.
            EvidenceSelectList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0,
                                               View itemView, int arg2, long arg3) {
                    TextView TextEvidenceID = (TextView) itemView.findViewById(R.id.evidence_room_item_row_id);
                    String idString = TextEvidenceID.getText().toString();
                    previewEvidence(Integer.parseInt(idString));
                    return false;
                }

            });
        }






    }

    /**
     * Request code used for each viewer launched by previewEvidence.
     */
    private final int previewEvidence = 4000;

    /**
     * Looks up the record. If no row matches, evidenceType stays empty, no file is chosen and the
     * unknown-type alert is shown. Column 2 is read by position as the type, while the other
     * values are read by column name.
     */
    private void previewEvidence(Integer evidenceID){


        // Held as a float, so the file names built below contain "<id>.0". For example, id 7 gives
        // "7.0".
        float id=-1;
        String evidenceType="";
        String InitVector = "";
        String Salt = "";
        String extension = "";

        Cursor cursor = evidenceDAO.fetchEvidenceRecord(evidenceID,userManager.GetUserSession().serverID);
        if (cursor.getCount()>0){
            cursor.moveToFirst();
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            evidenceType = cursor.getString(2);
            extension = cursor.getString(cursor.getColumnIndex("extension"));
            InitVector = cursor.getString(cursor.getColumnIndex("inputVector"));
            Salt = cursor.getString(cursor.getColumnIndex("salt"));

        }
        cursor.close();

        // These defaults only apply if the type matches none of the branches below, and in that
        // case the method returns early.
        String filetype = "image/jpg";
        File file = null;
        File doutput = new File(localStorage.storageDirectory +"decryptedPhoto.png");

        if (evidenceType.equalsIgnoreCase("photo")){
            file = new File(localStorage.storageDirectory+"OneFile_Photo_"+id+".png");
            doutput = new File(localStorage.storageDirectory +"decryptedPhoto.png");
            filetype = "image/png";
        }else if (evidenceType.equalsIgnoreCase("audio")){
            file = new File(localStorage.storageDirectory+"OneFile_Audio_"+id+".wav");
            doutput = new File(localStorage.storageDirectory +"decryptedAudio.wav");
            filetype = "audio/wav";
        }else if (evidenceType.equalsIgnoreCase("video")){
            file = new File(localStorage.storageDirectory+"OneFile_Video_"+id+".mp4");

            doutput = new File(localStorage.storageDirectory +"decryptedVideo.mp4");
            filetype = "video/mp4";
        }else if (evidenceType.equalsIgnoreCase("other")){
            file = new File(localStorage.storageDirectory+"OneFile_Evidence_"+id+"."+extension);

            doutput = new File(localStorage.storageDirectory +"decryptedFile."+extension);
            // For other files the MIME type is looked up in the database by the lower-cased
            // extension.
            filetype = getFiletypeFromExtenion(file);
        }

        if (file==null){
            displayAlertBox("An error has occured when trying to display file. File type is: \""+evidenceType+"\" which is unknown to Nomad.",null,null,"OK",false,null);
            return;
        }


        // Audio falls back to a .3gp file and a matching decrypted name when the .wav file is
        // missing.
        if (evidenceType.equalsIgnoreCase("audio")){
            if (!file.exists()){
                file = new File(localStorage.storageDirectory+"OneFile_Audio_"+id+".3gp");
                doutput = new File(localStorage.storageDirectory +"decryptedAudio.3gp");
            }
        }



        boolean FileIsEncrypted = false;


        // Creates the decrypted output file ahead of time. An IOException is only logged, and the
        // flow continues.
        try {
            doutput.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }


        // A non-empty init vector marks the file as encrypted. The viewer is then given the
        // decrypted copy, and otherwise the original file.
        if (InitVector!=null&&!InitVector.equals("")){
            FileIsEncrypted =true;
        }

        Uri tmpFileUri;

        if (FileIsEncrypted){
            tmpFileUri = Uri.fromFile(doutput);
        }else{
            tmpFileUri = Uri.fromFile(file);
        }

        final Uri fileUri = tmpFileUri;
        final String fileType = filetype;
        final File inputFile = file;
        final File outputFile = doutput;
        final String initVector = InitVector;
        final String salt = Salt;

        float fsize = file.length();
        NomadUtility.bytesToMeg(fsize);

        // While other encryption or decryption work is running, the user only gets a toast and
        // nothing is opened.
        if (FileIsEncrypted){
            if (localStorage.isEncryptingOrDecrypting()){
                Toast.makeText(getActivity().getApplicationContext(),"Please wait until all files have finished encrypting/decrypting...",Toast.LENGTH_LONG).show();
            }else{
                //This launches decryption and then waits half second
                final DecryptFile fileDecrypter = new DecryptFile(inputFile, outputFile, initVector, salt);
                fileDecrypter.execute(-1);

                final Handler h = new Handler();

                // Polls every 500 ms on the main thread. isRunning is cleared in onPostExecute on
                // the same thread, so when the flag reads false, failed already holds its final
                // value.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fileDecrypter.isRunning){ //Still decrypting
                            h.postDelayed(this, 500); //Check again in half a second
                        }else if (fileDecrypter.failed){
                            displayAlertBox("The file could not be decrypted.",null,null,"OK",false,null);
                        }else{ //Done decrypting, show the file...
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            Log.i("ONEFILE", "Opening filetype '" + fileType + "'");
                            intent.setDataAndType(fileUri, fileType);
                            Log.i(TAG, "File URI= "+fileUri);
                            Log.i(TAG, "File Type= "+fileType);
                            try{
                                // Throws ActivityNotFoundException when no installed app handles
                                // this MIME type, and that case is reported in an alert.
                                startActivityForResult(intent, previewEvidence);
                            }catch(ActivityNotFoundException e){
                                e.printStackTrace();
                                displayAlertBox("There is no app installed to open this type of file.",null,null,"OK",false,null);
                            }
                        }
                    }
                }, 500);
            }

        }else{
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Log.i("ONEFILE", "Opening filetype '" + fileType + "'");
            intent.setDataAndType(fileUri, fileType);
            Log.i(TAG, "File URI= "+fileUri);
            Log.i(TAG, "File Type= "+fileType);
            try{
                startActivityForResult(intent, previewEvidence);
            }catch(ActivityNotFoundException e){
                e.printStackTrace();
                displayAlertBox("There is no app installed to open this type of file.",null,null,"OK",false,null);
            }
        }
    }


    /**
     * Maps the file's extension to a MIME type through the database for the current user's server.
     * The extension may be null, as getExtension explains.
     */
    private String getFiletypeFromExtenion(File requestedFile){

        String ext = getExtension(requestedFile);
        String type = dbHelper.getFileTypeFromExtension(ext,userManager.GetUserSession().serverID);
        return type;

    }

    /**
     * Returns the lower-cased text after the last dot. For example, "notes.TXT" gives "txt". A
     * name with no dot, a leading-only dot such as ".cfg", or a trailing dot such as "file." gives
     * null.
     */
    private static String getExtension(File file) {
        String ext = null;
        String s = file.getName();
        int i = s.lastIndexOf('.');

        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase(Locale.US);
        }
        return ext;
    }

    /**
     * Shows a titled alert with this fragment as its callback. taskID comes back unchanged in
     * whichever selection method fires.
     */
    protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText,Boolean isCancelable,Integer taskID){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("OneFile Nomad", Message, PositiveText, NegativeText, CancelText,isCancelable,taskID);
        nomadAlertDialog.setCallback(this);
        nomadAlertDialog.show(fm, "NomadAlertDialog");
    }

    /**
     * A positive taskID is an evidence id from the download prompt. Its record is copied into the
     * arguments of the download fragment, which receives this fragment as its callback. localID is
     * stored as a float to match the float ids used for file names.
     */
    @Override
    public void onPositiveSelection(Integer taskID) {
        if (taskID>0){
            Cursor evidenceCursor = evidenceDAO.fetchEvidenceRecord(taskID,userManager.GetUserSession().serverID);
            evidenceCursor.moveToFirst();
            DownloadEvidenceFromOnefile defo = new DownloadEvidenceFromOnefile();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putInt("onefileID", evidenceCursor.getInt(evidenceCursor.getColumnIndex("onefileID")));
            bundle.putInt("sizeInBytes", evidenceCursor.getInt(evidenceCursor.getColumnIndex("size_bytes")));
            bundle.putFloat("localID", evidenceCursor.getInt(evidenceCursor.getColumnIndex("_id")));
            bundle.putString("fileType", evidenceCursor.getString(evidenceCursor.getColumnIndex("type")));
            bundle.putString("fileTitle", evidenceCursor.getString(evidenceCursor.getColumnIndex("fileTitle")));
            bundle.putString("extension", evidenceCursor.getString(evidenceCursor.getColumnIndex("extension")));
            bundle.putInt("intServerID", evidenceCursor.getInt(evidenceCursor.getColumnIndex("serverID")));
            bundle.putInt("callback",3);
            evidenceCursor.close();
            defo.setArguments(bundle);

            defo.setUpCallback(this);

            defo.show(fm, "loginInfoSyncFragment");
        }


    }

    /**
     * Declining the download needs no action beyond the alert closing.
     */
    @Override
    public void onNegativeSelection(Integer taskID) {

    }

    @Override
    public void onCancelSelection(Integer taskID) {

    }


    /**
     * A Boolean that is unboxed in AttachEvidence and loadEvidenceSelector, so setLockMode must be
     * called before the dialog resumes.
     */
    private Boolean lockMode;

    @Override
    public void openAttachment(Integer id) {

    }

    /**
     * true shows the undo-style close button, hides the add button and allows preview only. false
     * allows adding and toggling evidence.
     */
    public void setLockMode(Boolean lockMode){
        this.lockMode = lockMode;

    }





	/* Async Tasks to carry out decryption in background */
	/*	Has a progress dialog to stop users from switching screens whilst files work
	 *  is being carried out */
    private class DecryptFile extends AsyncTask<Object,Integer,Void>{
        /**
         * isRunning and failed are public so the preview's Handler can poll them. Both are written
         * only from this task.
         */
        private File input,output;
        private String InitVector,Salt;
        ProgressDialog dialog;
        public boolean isRunning = true;
        public boolean failed = false;

        public DecryptFile(File input, File output, String InitVector,String Salt ){
            this.input = input;
            this.output = output;
            this.InitVector = InitVector;
            this.Salt = Salt;

        }

        /**
         * Shows a non-cancelable progress dialog on the main thread before the background work
         * starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //creates a dialog to notify the user that the attachment is being
            //decrypted
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Decrypting evidence...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {

            Log.i(TAG, "Decrypting file");

            // Before Honeycomb, a DES key is built from the Base64-decoded init vector string.
            // Later versions use Crypto keyed by the device UUID, with the init vector and salt.
            // Any exception in either path sets failed, and the output may then be partial.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                //Use DES Encryption
                Log.i(TAG, "Decrypting with DES");
                byte keyAsBytes[] = Base64.decode(InitVector, Base64.DEFAULT);
                SecretKey key = new SecretKeySpec(keyAsBytes, 0, keyAsBytes.length, "DES");

                try {
                    DesEncrypter encrypter = new DesEncrypter(key);
                    encrypter.decrypt(new FileInputStream(input), new FileOutputStream(output));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    failed = true;
                }
            }else{
                Crypto dc = new Crypto (getID());

                try {
                    dc.setupDecrypt(InitVector, Salt);
                    dc.ReadEncryptedFile(input, output);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    failed = true;
                }

            }

            return null;
        }

        /**
         * Reads the device UUID from DeviceUuidFactory and returns it as a string to pass to the
         * Crypto constructor.
         */
        private String getID()
        {
            DeviceUuidFactory getID = new
                    DeviceUuidFactory(getActivity().getApplicationContext());
            UUID ID = getID.getDeviceUuid();
            return ID.toString();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the main thread after doInBackground, whether or not decryption failed. It
         * clears isRunning so the polling Runnable stops waiting, and closes the progress dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            isRunning = false;
            dialog.dismiss();
        }
    }

}
