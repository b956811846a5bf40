/*
 * Shows a read-only preview of one assessment, chosen by the "AssessmentID" intent extra, using
 * either a written-questions layout or a standard layout. onCreate runs setupdata first to build
 * the DAOs, copy the learner's names, resolve LocalID and set isWQAssessment, and then setupUI
 * inflates the layout and fills it from the assessment row. Buttons open the criteria, evidence
 * and secondary-method previews for a result, and onActivityResult rebuilds the screen when they
 * return. The unsync button asks for confirmation; on OK, onPositiveSelection marks the row as not
 * synced and deletes its signature PNG. The signature image is either shown straight from disk or
 * decrypted by LoadEncryptedSignature into a temporary file first.
 */
package uk.co.cyravan.assessoroffline.assessment.preview;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.WrittenQuestionsCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.writtenQuestions.WrittenQuestionsPreviewActivity;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.encryption.Crypto;
import uk.co.cyravan.assessoroffline.evidence.encryption.DesEncrypter;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * The activity keeps no view state of its own apart from viewingBaseLevel. Every call to setupUI
 * re-inflates a layout and wires fresh listeners from the database.
 */
public class AssessmentPreview extends NomadActivity {

    private String TAG = "AssessmentPreview";
    /**
     * Shared adapter from OneFileDbAdapter.getInstance. setupdata fetches it only while this field
     * is still null.
     */
    private OneFileDbAdapter dbHelper;
    private AssessmentDAO assessmentDAO;
    private LearnerDAO learnerDAO;
    private AppStorage localStorage;
    private UserManager userManager;
    /**
     * Identifier received from the launching intent. setupdata treats values shorter than five
     * characters as local ids and maps longer ones to a local id.
     */
    private String AssessmentID = "";
    /**
     * Local row id used to name the signature file and to look up its signature record.
     * IfSignatureIsEncrypted and the background task parse it as an int, so a non-numeric value
     * throws there.
     */
    private String LocalID = "";
    /**
     * Copied from the learner session in setupdata and forwarded to every child preview screen,
     * along with lastname.
     */
    private String firstname = "";
    private String lastname = "";
    /**
     * Read by setupUI to choose between the written-questions layout and the standard layout. It
     * stays false unless setupdata finds the row and the id is not blank.
     */
    private boolean isWQAssessment = false;
    /**
     * False while the written-questions list has replaced the preview. onBackPressed then rebuilds
     * the preview instead of leaving the activity.
     */
    private boolean viewingBaseLevel = true;
    /**
     * Supplies the word shown in place of "assessment" in section headers and labels.
     */
    private CustomTerminology terminology = CustomTerminology.getInstance();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleColor(getResources().getColor(R.color.nomadblue));
        // getExtras() must be non-null here, or this line throws a NullPointerException. The id
        // always comes from the intent; savedInstanceState is only handed to the superclass.
        // setupdata must run before setupUI, because the UI reads the DAOs, LocalID and
        // isWQAssessment that setupdata fills.
        this.AssessmentID = getIntent().getExtras().getString("AssessmentID");
        setupdata();
        setupUI();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState() Called");
        // Saved under the same key the intent extra uses.
        savedInstanceState.putString("AssessmentID", this.AssessmentID);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Takes a View so it can act as a click handler. It behaves exactly like the back button.
     */
    public void goBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        this.dbHelper.logDebug(0, 0, "assessment preview - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
        // A first back press from the written-questions list restores the preview layout. A press
        // from the preview itself closes the activity.
        if (!viewingBaseLevel) {
            viewingBaseLevel = true;
            setupUI();
        } else {
            super.onBackPressed();
        }
    }

    private void loadCriteriaPreview() {

        // The DAO decides from the assessment id and the session's server id, passed as a string,
        // whether the PC criteria screen is used. Both branches send the same extras with type
        // "draft" and request code 1002.
        if (assessmentDAO.checkIfAssessmentIsPC(AssessmentID, Integer.toString(userManager.GetUserSession().serverID))) {
            Intent intent = new Intent(this, PreviewPcCriteria.class);
            intent.putExtra("AssessmentID", this.AssessmentID);
            intent.putExtra("type", "draft");
            intent.putExtra("learnerID", userManager.GetLearnerSession().oneFileID);
            intent.putExtra("firstname", this.firstname);
            intent.putExtra("lastname", this.lastname);
            startActivityForResult(intent, 1002);
        } else {
            Intent intent = new Intent(this, PreviewCriteria.class);
            intent.putExtra("AssessmentID", this.AssessmentID);
            intent.putExtra("type", "draft");
            intent.putExtra("learnerID", userManager.GetLearnerSession().oneFileID);
            intent.putExtra("firstname", this.firstname);
            intent.putExtra("lastname", this.lastname);
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * Opens the evidence preview with type "signed" under request code 1003. onActivityResult does
     * not check the code, so any return rebuilds this screen.
     */
    private void loadEvidencePreview() {
        Intent intent = new Intent(this, PreviewEvidence.class);
        intent.putExtra("AssessmentID", this.AssessmentID);
        intent.putExtra("type", "signed");
        intent.putExtra("learnerID", userManager.GetLearnerSession().oneFileID);
        intent.putExtra("firstname", this.firstname);
        intent.putExtra("lastname", this.lastname);
        startActivityForResult(intent, 1003);
    }

    /**
     * Same extras as the evidence preview, under request code 1004.
     */
    private void loadMethodsPreview() {
        Intent intent = new Intent(this, PreviewSecondaryMethods.class);
        intent.putExtra("AssessmentID", this.AssessmentID);
        intent.putExtra("type", "signed");
        intent.putExtra("learnerID", userManager.GetLearnerSession().oneFileID);
        intent.putExtra("firstname", this.firstname);
        intent.putExtra("lastname", this.lastname);
        startActivityForResult(intent, 1004);
    }

    /**
     * Swaps the whole content view for a list inside this same activity, and clears
     * viewingBaseLevel so that back rebuilds the preview.
     */
    public void viewWrittenQuestions(View v) {
        setContentView(R.layout.view_written_questions);
        viewingBaseLevel = false;

        ListView writtenQuestions = (ListView) findViewById(R.id.written_questions_list);
        Cursor cursor = assessmentDAO.fetchWrittenQuestions(AssessmentID, Integer.toString(userManager.GetUserSession().serverID));
        // Hands the cursor to the activity's managed-cursor lifecycle instead of closing it here.
        startManagingCursor(cursor);

        String[] from = new String[]{"_id"};
        int[] to = new int[]{android.R.id.text1};
        // Maps the "_id" column to text1; the adapter builds each row from the
        // written_question_row layout.
        WrittenQuestionsCursorAdapter writtenQuestionsCursorAdapter = new WrittenQuestionsCursorAdapter(this, R.layout.written_question_row, cursor, from, to, getApplicationContext());

        writtenQuestions.setAdapter(writtenQuestionsCursorAdapter);

        writtenQuestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The question id is read from the row's questionID text view, not from the id
                // argument. The question screen is started without expecting a result.
                TextView QuestionID = (TextView) view.findViewById(R.id.questionID);
                Intent launchWrittenQuestions = new Intent(AssessmentPreview.this, WrittenQuestionsPreviewActivity.class);
                launchWrittenQuestions.putExtra("AssessmentID", AssessmentID);
                launchWrittenQuestions.putExtra("QuestionID", QuestionID.getText().toString());
                startActivity(launchWrittenQuestions);
            }
        });
    }

    /**
     * Fills the written-questions layout from the first row of fetchSignedAssessment. Visit type
     * and supporting evidence are normalised below but not shown on this layout.
     */
    private void setupUIForWQAssessment() {
        setUpLearnerNameField();
        TextView Title = (TextView) findViewById(R.id.body_assessment_preview_field_title);
        TextView Date = (TextView) findViewById(R.id.body_assessment_preview_field_date);
        TextView AssessmentTime = (TextView) findViewById(R.id.body_assessment_preview_field_assessmenttime);
        TextView Learner = (TextView) findViewById(R.id.body_assessment_preview_field_learner);
        TextView LearnerFeedback = (TextView) findViewById(R.id.body_assessment_preview_field_learner_feedback);
        TextView assessmentDetailsHeader = (TextView) findViewById(R.id.assessmentDetailsHeader);

        // For example, if the terminology returns "Assessment", the header reads "ASSESSMENT
        // DETAILS", upper-cased with the device's default locale.
        assessmentDetailsHeader.setText((this.terminology.getAssessment() + " DETAILS").toUpperCase(Locale.getDefault()));

        Cursor AssessmentDetails = assessmentDAO.fetchSignedAssessment(AssessmentID, userManager.GetUserSession().serverID);
        AssessmentDetails.moveToFirst();

        String TitleString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("Title"));
        String Method = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("Method"));
        String DateString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("AssessmentDate"));
        String VisitType = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("VisitType"));
        String AssessmentTimeString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("AssessmentTime"));
        String SupportingEvidenceString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("SupportingEvidence"));
        String LearnerFeedbackString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("LearnerFeedback"));
        // Declared final so the unsync click listener can capture it.
        final String StatusID = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("StatusID"));

        // An empty title falls back to the method, then to "New Assessment". For example, title ""
        // with method "Observation" displays "Observation".
        if (TitleString.equalsIgnoreCase("")) {
            if (!Method.equalsIgnoreCase("")) {
                TitleString = Method;
            } else {
                TitleString = "New Assessment";
            }
        }

        // Null values pass through unchanged; only an empty string becomes "None".
        if (VisitType != null) {
            if (VisitType.equalsIgnoreCase("")) {
                VisitType = "None";
            }
        }
        if (SupportingEvidenceString != null) {
            if (SupportingEvidenceString.equalsIgnoreCase("")) {
                SupportingEvidenceString = "None";
            }
        }
        if (LearnerFeedbackString != null) {
            if (LearnerFeedbackString.equalsIgnoreCase("")) {
                LearnerFeedbackString = "None";
            }
        }

        Button UnSyncButton = (Button) findViewById(R.id.body_assessment_preview_unsync_button);
        UnSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSyncAssessment(StatusID);
            }
        });

        // A status of "signed", in any case, relabels the button. Other statuses keep the label
        // from the layout.
        if (StatusID.equalsIgnoreCase("signed")) {
            UnSyncButton.setText("Unlock and move to drafts");
        }


        // The learner is looked up by the session's server id and the learner session's oneFileID,
        // not by anything in the assessment row.
        Learner currentLearner = learnerDAO.fetchLearner(userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID);

        // Fill in the variables...
        Title.setText(TitleString);
        Date.setText(DateString);
        // A stored value such as "30" is shown as "30 min".
        AssessmentTime.setText(AssessmentTimeString + " min");
        Learner.setText(currentLearner.getShortName());
        LearnerFeedback.setText(LearnerFeedbackString);

        TextView feedbackFromAssessor = (TextView) findViewById(R.id.feedbackFromAssessor);

        String AssessorFeedback = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("AssessorFeedback"));
        // A null or empty assessor feedback shows "None provided.".
        if (AssessorFeedback == null || AssessorFeedback.equals("")) {
            feedbackFromAssessor.setText("None provided.");
        } else {
            feedbackFromAssessor.setText(AssessorFeedback);
        }

        // The cursor is closed only after its last column has been read.
        AssessmentDetails.close();

        // The signature is loaded last; it relies on LocalID, which setupdata has already
        // resolved.
        setUpSignatureView();
    }

    private void setUpLearnerNameField() {
        // When both session names are empty, the concatenation is exactly " " and the activity
        // finishes. finish() does not return early, so the caller still fills in the views.
        if ((userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname).equalsIgnoreCase(" ")) {
            finish();
        }
    }

    /**
     * Chooses the warning text from the status; signed assessments get a warning about signatures.
     * The alert uses task id 1, and a positive choice lands in onPositiveSelection.
     */
    private void unSyncAssessment(String StatusID) {
        String warningMessage = "Are you sure that you want to move this assessment back into drafts?";

        if (StatusID.equalsIgnoreCase("signed")) {
            warningMessage = "Are you sure that you want to move this assessment back into drafts? This will unlock the assessment and remove any signatures.";
        }

        displayAlertBox(warningMessage, "OK", "Cancel", null, true, 1);
    }

    @Override
    public void onPositiveSelection(Integer taskID) {

        Log.i(TAG, "/// REMOVE SIGNATURE HERE.");

        // Marks the row as not synced using the local id, not the id received from the intent.
        assessmentDAO.updateAssessmentToNotSync(LocalID, userManager.GetUserSession().serverID);

        finish();

        ContextWrapper cw = new ContextWrapper(this);
        File directory = cw.getDir("signatures", Context.MODE_PRIVATE);

        // The path is joined without a separator. With LocalID "12", the file is the directory's
        // path followed by "12.png", a sibling of the directory rather than a file inside it.
        // setUpSignatureView and the background task build the same path, so all three agree.
        File signatureFile = new File(directory.getAbsolutePath() + LocalID + ".png");

        if (signatureFile.exists()) {
            Log.i("ONEFILE", "removing corresponding signature");

            signatureFile.delete();
        }

        finish();
    }

    /**
     * Builds the standard layout. Each related-record button shows a row count and opens its
     * preview only when that count is above zero; otherwise it shows an alert.
     */
    private void setupUIForNormalAssessment() {
        setUpLearnerNameField();

            /* preview layout has been chosen */
        TextView Title = (TextView) findViewById(R.id.body_assessment_preview_field_title);
        TextView Method = (TextView) findViewById(R.id.body_assessment_preview_field_method);
        TextView Date = (TextView) findViewById(R.id.body_assessment_preview_field_date);
        TextView VisitType = (TextView) findViewById(R.id.body_assessment_preview_field_visittype);
        TextView TravelTime = (TextView) findViewById(R.id.body_assessment_preview_field_traveltime);
        TextView AssessmentTime = (TextView) findViewById(R.id.body_assessment_preview_field_assessmenttime);
        TextView SupportingEvidence = (TextView) findViewById(R.id.body_assessment_preview_field_supporting_evidence);
        TextView Learner = (TextView) findViewById(R.id.body_assessment_preview_field_learner);
        TextView LearnerFeedback = (TextView) findViewById(R.id.body_assessment_preview_field_learner_feedback);
        TextView assessmentDetailsHeader = (TextView) findViewById(R.id.assessmentDetailsHeader);

        assessmentDetailsHeader.setText((this.terminology.getAssessment() + " DETAILS").toUpperCase(Locale.getDefault()));

        TextView assessmentTimeTitle = (TextView) findViewById(R.id.assessmentTimeTitle);
        assessmentTimeTitle.setText(this.terminology.getAssessment() + " Time");

        // Setup the preview criteria button
        Button PreviewCriteria = (Button) findViewById(R.id.body_assessment_preview_criteria_button);

        Log.i(TAG, "/////123 AssessmentID: " + AssessmentID);

        final Cursor CriteriaCounter = dbHelper.fetchDraftCriteria(AssessmentID, userManager.GetUserSession().serverID);

        // For example, three draft criteria rows label the button "Criteria (3)".
        PreviewCriteria.setText("Criteria (" + CriteriaCounter.getCount() + ")");
        PreviewCriteria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CriteriaCounter.getCount() > 0) {
                    loadCriteriaPreview();
                } else {
                    displayAlertBox("This assessment has no criteria associated with it.", null, null, "OK", true, -1);
                }
            }
        });
        CriteriaCounter.close();

        final Cursor EvidenceCounter = dbHelper.fetchDraftEvidence(AssessmentID, userManager.GetUserSession().serverID);

        Button PreviewEvidence = (Button) findViewById(R.id.body_assessment_preview_evidence_button);
        PreviewEvidence.setText("Evidence (" + EvidenceCounter.getCount() + ")");
        PreviewEvidence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EvidenceCounter.getCount() > 0) {
                    loadEvidencePreview();
                } else {
                    displayAlertBox("This assessment has no evidence associated with it.", null, null, "OK", true, -1);
                }
            }
        });
        EvidenceCounter.close();

        // Setup the preview secondary methods button
        if (userManager.GetUserSession().userType == User.ASSESSOR && userManager.GetUserSession().getCenterSettings().recordAssessmentSecondaryMethods) {
            final Cursor MethodCounter = dbHelper.fetchDraftSecondaryMethods(AssessmentID, userManager.GetUserSession().serverID);

            Button PreviewMethods = (Button) findViewById(R.id.body_assessment_preview_methods_button);
            PreviewMethods.setText("Secondary Methods (" + MethodCounter.getCount() + ")");
            PreviewMethods.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MethodCounter.getCount() > 0) {
                        loadMethodsPreview();
                    } else {
                        displayAlertBox("This assessment has no secondary methods associated with it.", null, null, "OK", true, -1);
                    }
                }
            });
            MethodCounter.close();
        }

        Cursor AssessmentDetails = assessmentDAO.fetchSignedAssessment(AssessmentID, userManager.GetUserSession().serverID);
        AssessmentDetails.moveToFirst();

        String TitleString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("Title"));

        String methodIdString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("MethodID"));
        String MethodString = "";
        try {
            // Round-tripping through Integer normalises the stored id, so "07" becomes "7". A null
            // or non-numeric MethodID throws, is only logged, and leaves MethodString as "", which
            // then feeds the title fallback.
            MethodString = dbHelper.getMethodFromID(Integer.toString(Integer.parseInt(methodIdString)), userManager.GetUserSession().serverID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String DateString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("AssessmentDate"));
        String VisitTypeString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("VisitType"));
        String TravelTimeString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("TravelTime"));
        String AssessmentTimeString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("AssessmentTime"));
        String SupportingEvidenceString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("SupportingEvidence"));
        String LearnerFeedbackString = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("LearnerFeedback"));
        final String StatusID = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("StatusID"));

        // Only learners see the assessor's feedback; for every other user type the holder is
        // removed from the layout with GONE.
        if (userManager.GetUserSession().userType == User.LEARNER) {
            final TextView feedBackFromAssessor = (TextView) findViewById(R.id.feedbackFromAssesor);
            final String AssessorFeedback = AssessmentDetails.getString(AssessmentDetails.getColumnIndex("AssessorFeedback"));
            if (AssessorFeedback == null || AssessorFeedback.equals("")) {
                feedBackFromAssessor.setText("None provided.");
            } else {
                feedBackFromAssessor.setText(AssessorFeedback);
            }
        } else {
            LinearLayout feedbackFromAssesorHolder = (LinearLayout) findViewById(R.id.feedbackFromAssesorHolder);
            feedbackFromAssesorHolder.setVisibility(LinearLayout.GONE);
        }


        if (TitleString.equalsIgnoreCase("")) {
            if (!MethodString.equalsIgnoreCase("")) {
                TitleString = MethodString;
            } else {
                TitleString = "New Assessment";
            }
        }

        if (VisitTypeString != null) {
            if (VisitTypeString.equalsIgnoreCase("")) {
                VisitTypeString = "None";
            }
        }

        if (SupportingEvidenceString != null) {
            if (SupportingEvidenceString.equalsIgnoreCase("")) {
                SupportingEvidenceString = "None";
            }
        }
        if (LearnerFeedbackString != null) {
            if (LearnerFeedbackString.equalsIgnoreCase("")) {
                LearnerFeedbackString = "None";
            }
        }

        Button UnSyncButton = (Button) findViewById(R.id.body_assessment_preview_unsync_button);
        UnSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSyncAssessment(StatusID);
            }
        });

        if (StatusID.equalsIgnoreCase("signed")) {
            UnSyncButton.setText("Unlock and move to drafts");
        }

        Learner currentLearner = learnerDAO.fetchLearner(userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID);

        // Fill in the variables...
        Title.setText(TitleString);
        Method.setText(MethodString);

        // The method name "Bank of Written Questions" is shown as "Written Questions".
        if (MethodString.equals("Bank of Written Questions")) {
            Method.setText("Written Questions");
        }
        Date.setText(DateString);
        try {
            // A numeric visit type is mapped to text, so "3" becomes "Face-to-face". Text that is
            // not a number is kept. Because an empty value was already turned into "None", it
            // still shows "None", and only null becomes "Not Specified".
            VisitTypeString = visitTypeToText(Integer.parseInt(VisitTypeString));
        } catch (NumberFormatException e) {
            if (VisitTypeString == null || VisitTypeString.equals("")) {
                VisitTypeString = "Not Specified";
            }
        }

        VisitType.setText(VisitTypeString);
        TravelTime.setText(TravelTimeString + " min");
        SupportingEvidence.setText(SupportingEvidenceString);
        LearnerFeedback.setText(LearnerFeedbackString);
        AssessmentTime.setText(AssessmentTimeString + " min");
        Learner.setText(currentLearner.getShortName());

        AssessmentDetails.close();

        setUpSignatureView();
    }

    /**
     * A signature counts as encrypted only when its record exists and has a non-null, non-empty
     * inputVector. Otherwise the PNG is shown directly.
     */
    private boolean IfSignatureIsEncrypted() {
        boolean response = false;
        // The signature record is looked up by the numeric local id and the session's server id.
        Cursor evidenceCursor = assessmentDAO.getAssessmentSignatureRecord(Integer.parseInt(LocalID), userManager.GetUserSession().serverID);
        if (evidenceCursor.getCount() > 0) {
            evidenceCursor.moveToFirst();
            if (evidenceCursor.getString(evidenceCursor.getColumnIndex("inputVector")) != null) {
                if (!evidenceCursor.getString(evidenceCursor.getColumnIndex("inputVector")).equals("")) {
                    response = true;
                }
            }
        }
        evidenceCursor.close();


        return response;
    }

    /**
     * Kept as a field so LoadEncryptedSignature can hide and show it. It is assigned in
     * setUpSignatureView before the task starts.
     */
    private ImageView SignatureView;

    /**
     * If the PNG is missing, this only logs and the image view keeps whatever the layout gives it.
     * An existing file is either shown directly or decrypted in the background first.
     */
    private void setUpSignatureView() {

        ContextWrapper cw = new ContextWrapper(this);
        File directory = cw.getDir("signatures", Context.MODE_PRIVATE);

        SignatureView = (ImageView) findViewById(R.id.body_assessment_preview_field_signature);
        File signatureFile = new File(directory.getAbsolutePath() + LocalID + ".png");
        if (signatureFile.exists()) {

            if (IfSignatureIsEncrypted()) {
                LoadEncryptedSignature loadEncryptedSignature = new LoadEncryptedSignature();
                // The -1 argument is not read by doInBackground.
                loadEncryptedSignature.execute(-1);
            } else {
                SignatureView.setImageURI(Uri.fromFile(signatureFile));
            }
        } else {
            Log.i("ONEFILE", "Signature file DOESNT EXIST, SORRY!");
        }
    }

    // Setup the visual elements
    private void setupUI() {

        if (this.isWQAssessment) {
            setContentView(R.layout.learner_wq_assessment_preview);
            setupUIForWQAssessment();
        } else {
            setContentView(R.layout.assessment_signed_preview);
            setupUIForNormalAssessment();
        }
    }

    /**
     * Codes 2 and 3 have their own labels; 1 and every other value give "Not Specified".
     */
    private String visitTypeToText(int VisitType) {
        String Visit = "";

        switch (VisitType) {
            case 1:
                Visit = "Not Specified";
                break;
            case 2:
                Visit = "Remote";
                break;
            case 3:
                Visit = "Face-to-face";
                break;
            default:
                Visit = "Not Specified";
        }

        return Visit;
    }

    private void setupdata() {
        // Fetched only while null; the DAOs are created anew on every call.
        if (dbHelper == null) {
            dbHelper = OneFileDbAdapter.getInstance(this);
        }

        this.assessmentDAO = new AssessmentDAO(getApplicationContext());
        this.learnerDAO = new LearnerDAO(getApplicationContext());

        // The application object is cast to AppStorage, which holds the user manager and the
        // storage directory the background task writes to.
        this.localStorage = (AppStorage) getApplicationContext();
        this.userManager = this.localStorage.userManager;

        this.firstname = userManager.GetLearnerSession().firstname;
        this.lastname = userManager.GetLearnerSession().lastname;

        // Signatures are kept under the local _id, whichever id the list passes.
        this.LocalID = AssessmentID.length() < 5 ? AssessmentID : assessmentDAO.getLocalAssessmentIDFromOneFileID(AssessmentID, Integer.toString(userManager.GetUserSession().serverID));

        // This cursor is used only to check that the row exists before the written-questions
        // check.
        Cursor assessmentDraft = assessmentDAO.fetchSignedAssessment(AssessmentID, userManager.GetUserSession().serverID);

        // isWQAssessment is looked up only when the row exists, by local or server id as the list
        // passes it, and the ID is not blank. Otherwise it stays false, and the standard layout is
        // used.
        if (assessmentDraft.getCount() > 0) {
            assessmentDraft.moveToFirst();
            if (!AssessmentID.trim().equals("")) {
                isWQAssessment = assessmentDAO.checkIfAssessmentIsWQAssessment(AssessmentID);
            } else {
                isWQAssessment = false;
            }
        }

        assessmentDraft.close();
    }

    /**
     * Neither requestCode nor resultCode is checked. Any return from the criteria, evidence or
     * methods preview rebuilds the screen, so the button counts are refreshed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // re-display the preview screen
        setupUI();
    }

    /**
     * Returns the device UUID as a string; the background task passes it to the Crypto
     * constructor.
     */
    private String getID() {
        DeviceUuidFactory getID = new DeviceUuidFactory(getApplicationContext());
        UUID ID = getID.getDeviceUuid();
        return ID.toString();
    }

    /**
     * Overridden with an empty body, so calls to it do nothing on this screen.
     */
    @Override
    protected void toggleMenu() {}

    /**
     * Decrypts the signature into a temporary file off the UI thread, shows it, and then deletes
     * the temporary file. onPreExecute and onPostExecute run on the UI thread; doInBackground does
     * not.
     */
    private class LoadEncryptedSignature extends AsyncTask<Object, Integer, Void> {

        /**
         * Temporary output that doInBackground writes and onPostExecute displays and then deletes.
         */
        private File decryptedFile;
        /**
         * Set by any exception during decryption; onPostExecute reads it to choose between the
         * alert and the image.
         */
        private boolean decryptionFailed = false;
        private ProgressBar decryptionProgressBar;

        public LoadEncryptedSignature() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // views may only be touched on the UI thread
            decryptionProgressBar = (ProgressBar) findViewById(R.id.decryptionProgressBar);
            decryptionProgressBar.setVisibility(View.VISIBLE);
            SignatureView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Object... params) {

            ContextWrapper cw = new ContextWrapper(AssessmentPreview.this);
            File directory = cw.getDir("signatures", Context.MODE_PRIVATE);

            File signatureFile = new File(directory.getAbsolutePath() + LocalID + ".png");
            // The temporary file has a fixed name under localStorage.storageDirectory, so each run
            // overwrites the last. A failure to create it is only logged.
            decryptedFile = new File(localStorage.storageDirectory + "decryptedAudio.png");

            try {
                decryptedFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            Cursor evidenceCursor = assessmentDAO.getAssessmentSignatureRecord(Integer.parseInt(LocalID), userManager.GetUserSession().serverID);

            // Both stay "" when the signature record is missing.
            String InitVector = "";
            String Salt = "";
            if (evidenceCursor.getCount() > 0) {
                evidenceCursor.moveToFirst();
                InitVector = evidenceCursor.getString(evidenceCursor.getColumnIndex("inputVector"));
                Salt = evidenceCursor.getString(evidenceCursor.getColumnIndex("salt"));
            }

            // Below API level 11, the stored inputVector is Base64-decoded and used as a DES key.
            // From API level 11, Crypto is built from the device id and set up with the stored
            // inputVector and salt.
            if (Build.VERSION.SDK_INT < 11) {
                byte[] keyAsBytes = Base64.decode(InitVector, Base64.DEFAULT);
                SecretKey key = new SecretKeySpec(keyAsBytes, 0, keyAsBytes.length, "DES");
                try {
                    DesEncrypter encrypter = new DesEncrypter(key);
                    encrypter.decrypt(new FileInputStream(signatureFile), new FileOutputStream(decryptedFile));
                } catch (Exception e) {
                    decryptionFailed = true;
                    e.printStackTrace();
                }
            } else {
                Crypto crypto = new Crypto(getID());
                try {
                    crypto.setupDecrypt(InitVector, Salt);
                    crypto.ReadEncryptedFile(signatureFile, decryptedFile);
                } catch (Exception e) {
                    decryptionFailed = true;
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
            SignatureView.setVisibility(View.VISIBLE);
            decryptionProgressBar.setVisibility(View.GONE);
            if (decryptionFailed) {
                displayAlertBox("The signature could not be decrypted.", null, null, "OK", true, -1);
            } else {
                SignatureView.setImageURI(Uri.fromFile(decryptedFile));
            }
            decryptedFile.delete();
            super.onPostExecute(result);
        }

    }
}
