/*
 * A title-less dialog for editing the written evidence notes of the current assessment in the
 * hosting AssessmentEditorActivity. onResume fetches the assessment and wires the editor, the save
 * button and the cancel listener. Saving, cancelling and dismissing all write the text back to the
 * assessment, and dismiss then notifies the activity through onEvidenceUpdated, which onDetach
 * also calls.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class EvidenceNotesFragment extends DialogFragment {
    private View view;
    private Assessment assessment;
    private EditText feedbacktext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps do nothing, so the dialog closes only through save, back-cancel or dismiss.
        getDialog().setCanceledOnTouchOutside(false);
        view = inflater.inflate(R.layout.review_notes, container, false);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The assessment is fetched again on every resume, so the listeners below always write to
        // the activity's current one.
        assessment = ((AssessmentEditorActivity) getActivity()).getCurrentAssessment();
        attachEvidenceNotes();
    }

    private void attachEvidenceNotes() {
        Dialog dialog = getDialog();
        // Cancel writes plain text and then calls dismiss, which writes again in its own format,
        // so the value dismiss stores is the one that remains.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                assessment.setWrittenEvidence(feedbacktext.getText().toString());
                dismiss();
            }
        });

        // This is true when the view's EditText is not the stored reference, which happens on the
        // first resume or after the view is recreated. Later resumes skip the reload so text being
        // edited is not overwritten.
        boolean freshEditor = feedbacktext != view.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
        feedbacktext = (EditText) view.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text);
        feedbacktext.setHint("Enter notes here");
        if (freshEditor) {
            // The stored evidence is parsed as HTML into styled text for editing.
            feedbacktext.setText(Html.fromHtml(assessment.getWrittenEvidence(false)));
        }


        final Button evidenceButton = (Button) view.findViewById(R.id.saveButton);

        TextView review_title = (TextView) view.findViewById(R.id.new_assessment_step3_title);
        review_title.setText("Evidence Notes");

        evidenceButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                assessment.setWrittenEvidence(feedbacktext.getText().toString());
                EvidenceNotesFragment.this.dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // When evidenceHtml equals 0 the raw text is stored. Otherwise the editor's styled text is
        // converted back to HTML.
        if (assessment.evidenceHtml.equals(0)){
            Log.i("HTML", "Not HTML");
            assessment.setWrittenEvidence(feedbacktext.getText().toString());
        }else{
            Log.i("HTML", "HTML");
            assessment.setWrittenEvidence(Html.toHtml(feedbacktext.getText()));
        }
        ((AssessmentEditorActivity)getActivity()).onEvidenceUpdated();
        super.dismiss();
    }

    @Override
    public void onDetach(){
        ((AssessmentEditorActivity)getActivity()).onEvidenceUpdated();
        super.onDetach();
    }
}
