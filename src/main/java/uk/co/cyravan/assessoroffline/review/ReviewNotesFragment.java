/*
 * Shows a dialog with one text field for a single part of the current review, chosen by the
 * feedback type. The title is set when the view is created. On each resume, the text, the hint and
 * whether the field can be edited are set from the ReviewEditorActivity's current review, the user
 * type and which parties have signed. Saving or cancelling goes through dismiss, which hands the
 * text to the callback, while the accept button closes without calling it. setFeedbackType and
 * setCallback must be called before showing, and setUnitIntex as well for a unit review.
 */
package uk.co.cyravan.assessoroffline.review;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.user.User;

public class ReviewNotesFragment extends DialogFragment {

    private View view;
    /**
     * Kept between resumes so attachEvidenceNotes can tell whether the same editor is still shown
     * and keep its typed text.
     */
    private EditText feedbacktext;
    private SaveFeedbackOrReviewInterface callback;
    /**
     * Re-read from the host activity on every resume.
     */
    private Review review;
    /**
     * Selects the title, the loaded field and the editing rules. It must be set before
     * onCreateView, which calls equals on it.
     */
    private Integer feedbackType;
    private Integer unitIndex;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // request a window without the title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for this fragment
        view = inflater.inflate(
                R.layout.review_notes, container, false);
        setTitle();

        return view;
    }

    /**
     * A type matching none of the branches leaves the layout's own title text in place.
     */
    private void setTitle(){
        TextView title = (TextView) view.findViewById(R.id.new_assessment_step3_title);

        if (feedbackType.equals(NomadConstants.ADD_REVIEW)){
            title.setText("Review For All Units");
        }else if (feedbackType.equals(NomadConstants.ASSESSOR_FEEDBACK)){
            title.setText("Assessor Feedback");
        }else if (feedbackType.equals(NomadConstants.LEARNER_FEEDBACK)){
            title.setText("Learner Feedback");
        }else if (feedbackType.equals(NomadConstants.EMPLOYER_FEEDBACK)){
            title.setText("Employer Feedback");
        }else if (feedbackType.equals(NomadConstants.ADD_AGREED_ACTION)){
            title.setText("Agreed Action");
        }else if (feedbackType.equals(NomadConstants.ADD_UNIT_REVIEW)){
            title.setText("Unit Review");
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast fails if the host activity is not a ReviewEditorActivity.
        review = ((ReviewEditorActivity) getActivity()).getCurrentReview();
        attachEvidenceNotes();
    }

    /**
     * Divides pixels by the density scale relative to 160 dpi: 300 px at 320 dpi gives 300 / (320
     * / 160) = 150 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    private void attachEvidenceNotes() {

        // set up the save and accept buttons
        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        Button acceptButton = (Button) view.findViewById(R.id.acceptButton);
        // The previous field value is captured before it is replaced. This lets the comparison
        // tell a first resume, where the field is still null, from a later one on the same view,
        // where findViewById returns the same editor.
        EditText shownEditor = feedbacktext;
        feedbacktext = (EditText) view
                .findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
        // Text typed before a pause is put back after the stored value is loaded below.
        String typed = shownEditor == feedbacktext ? feedbacktext.getText().toString() : null;

        Dialog dialog = getDialog();
        // Cancelling, as with the back key, calls the overridden dismiss, so the text is passed to
        // the callback just as with the save button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(feedbacktext,
                InputMethodManager.SHOW_IMPLICIT);

        // depending on if it's learner or assessor logged in, set up
        // the text and whether they can edit it
        if (feedbackType.equals(NomadConstants.ADD_REVIEW)){
            feedbacktext.setText(Html.fromHtml(review.getReviewForAllUnits()));
            feedbacktext.setHint("Enter review for all units");
            if (ReviewEditorActivity.userManager.GetUserSession().userType == User.LEARNER) {
                feedbacktext.setFocusable(false);
                feedbacktext.setEnabled(false);
                if (review.getReviewForAllUnits() == null || review.getReviewForAllUnits().equals("")){
                    feedbacktext.setHint("No review for all units");
                }
            }
        }else if (feedbackType.equals(NomadConstants.ASSESSOR_FEEDBACK)){
            feedbacktext.setText(Html.fromHtml(review.getFeedbackToLearner()));
            feedbacktext.setHint("Enter assessor feedback");
            if (ReviewEditorActivity.userManager.GetUserSession().userType == User.LEARNER) {
                feedbacktext.setFocusable(false);
                feedbacktext.setEnabled(false);
                if (review.getFeedbackToLearner() == null || review.getFeedbackToLearner().equals("")){
                    feedbacktext.setHint("No assessor feedback");
                }
            }
        }else if (feedbackType.equals(NomadConstants.LEARNER_FEEDBACK)) {
            if (review.getLearnerFeedback() != null) {
                feedbacktext.setText(review.getLearnerFeedback());
            }
            // For an assessor, the field stays read-only with the accept button until the assessor
            // has signed. Hints are overwritten in order, so the last match wins: assessor signed
            // alone gives "Enter learner feedback", and both signed gives "No learner feedback".
            if (ReviewEditorActivity.userManager.GetUserSession().userType == User.ASSESSOR) {
                if (review.getAssessorSignedDate() == null) {
                    feedbacktext.setFocusable(false);
                    feedbacktext.setEnabled(false);
                    saveButton.setVisibility(View.GONE);
                    acceptButton.setVisibility(View.VISIBLE);
                }
                if (review.getLearnerFeedback() == null || review.getLearnerFeedback().equals("")){
                    feedbacktext.setHint("No learner feedback");
                }
                if (review.getAssessorSignedDate() != null) {
                    feedbacktext.setHint("Enter learner feedback");
                }
                if (review.getLearnerSignedDate() != null) {
                    feedbacktext.setHint("No learner feedback");
                }
            }
            else if (ReviewEditorActivity.userManager.GetUserSession().userType == User.LEARNER) {
                if (review.getLearnerSignedDate() != null) {
                    feedbacktext.setHint("No learner feedback");
                }
            }

            // Once both have signed, the field is read-only for every user type, whatever was set
            // above.
            if (review.getAssessorSignedDate() != null && review.getLearnerSignedDate() != null){
                feedbacktext.setFocusable(false);
                feedbacktext.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                acceptButton.setVisibility(View.VISIBLE);
            }
        }else if (feedbackType.equals(NomadConstants.EMPLOYER_FEEDBACK)) {
            feedbacktext.setHint("Enter employer feedback");
            if (review.getEmployerFeedback() != null) {
                feedbacktext.setText(review.getEmployerFeedback());
            }

            // An assessor can edit employer feedback only after both the assessor and the learner
            // have signed. Before that, the accept button replaces save.
            if (ReviewEditorActivity.userManager.GetUserSession().userType == User.ASSESSOR) {
                if (review.getAssessorSignedDate() == null || review.getLearnerSignedDate() == null){
                    feedbacktext.setFocusable(false);
                    feedbacktext.setEnabled(false);
                    saveButton.setVisibility(View.GONE);
                    acceptButton.setVisibility(View.VISIBLE);
                }
                if (review.getEmployerFeedback() == null || review.getEmployerFeedback().equals("")){
                    feedbacktext.setHint("No employer feedback");
                }
            }

            // With all three signatures, the field is read-only for every user.
            if (review.getAssessorSignedDate() != null && review.getLearnerSignedDate() != null && review.getEmployerSignedDate() != null){
                feedbacktext.setFocusable(false);
                feedbacktext.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                acceptButton.setVisibility(View.VISIBLE);
            }
        }else if (feedbackType.equals(NomadConstants.ADD_AGREED_ACTION)){
            feedbacktext.setText(Html.fromHtml(review.getAgreedAction()));
            feedbacktext.setHint("Enter agreed action");
            if (ReviewEditorActivity.userManager.GetUserSession().userType == User.LEARNER) {
                feedbacktext.setFocusable(false);
                feedbacktext.setEnabled(false);
                if (review.getAgreedAction() == null || review.getAgreedAction().equals("")){
                    feedbacktext.setHint("No agreed action");
                }
            }
        }else if (feedbackType.equals(NomadConstants.ADD_UNIT_REVIEW)){
            // unitIndex must be set through setUnitIntex and must be a valid position in the
            // current review's units list, or get throws.
            feedbacktext.setText(review.units.get(unitIndex).getUnit_review());
            feedbacktext.setHint("Enter unit review");
            if (ReviewEditorActivity.userManager.GetUserSession().userType == User.LEARNER) {
                feedbacktext.setFocusable(false);
                feedbacktext.setEnabled(false);
                if (review.units.get(unitIndex).getUnit_review() == null || review.units.get(unitIndex).getUnit_review().equals("")){
                    feedbacktext.setHint("No feedback");
                }
            }
        }
        // Because this runs after any stored value was loaded, text typed before a pause wins over
        // the stored value, even where the field has just been made read-only.
        if (typed != null) {
            feedbacktext.setText(typed);
        }

        // After the assessor has signed, every type except learner and employer feedback is
        // locked, the save button shows the locked drawable, and the hint switches to the
        // empty-state wording. Learner and employer feedback keep the signature rules set above.
        if (review.getAssessorSignedDate() != null && !feedbackType.equals(NomadConstants.LEARNER_FEEDBACK) && !feedbackType.equals(NomadConstants.EMPLOYER_FEEDBACK)) {
            feedbacktext.setFocusable(false);
            feedbacktext.setEnabled(false);

            saveButton.setBackgroundResource(R.drawable.locked);

            if (feedbackType.equals(NomadConstants.ADD_AGREED_ACTION)){
                feedbacktext.setHint("No agreed action");
            }else if (feedbackType.equals(NomadConstants.ADD_REVIEW)){
                feedbacktext.setHint("No review for all units");
            }else if (feedbackType.equals(NomadConstants.ADD_UNIT_REVIEW)){
                feedbacktext.setHint("No unit review");
            }else if (feedbackType.equals(NomadConstants.ASSESSOR_FEEDBACK)){
                feedbacktext.setHint("No assessor feedback");
            }else if (feedbackType.equals(NomadConstants.LEARNER_FEEDBACK)){
                feedbacktext.setHint("No learner feedback");
            }
        }

        // set up the accept button click event
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting closes through the superclass only, so nothing is passed to the
                // callback.
                justDismiss();
            }
        });


        // set up the save button click event
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving goes through the overridden dismiss, which passes the current text to the
                // callback first.
                dismiss();
            }
        });
    }

    /**
     * Skips the callback step of the overridden dismiss.
     */
    public void justDismiss(){
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // The callback must be set. The text is sent with the feedback type so a shared callback
        // can tell which field it is, and it is sent even when the field was read-only and
        // unchanged.
        callback.saveFeedbackOrReviewInfo(feedbacktext.getText().toString(), feedbackType);
        super.dismiss();
    }

    public void setFeedbackType(Integer feedbackType){
        this.feedbackType = feedbackType;
    }

    public void setCallback(SaveFeedbackOrReviewInterface callback){
        this.callback = callback;
    }

    /**
     * Used only for the unit review type, as the position into review.units.
     */
    public void setUnitIntex(Integer unitIndex){
        this.unitIndex = unitIndex;
    }

}
