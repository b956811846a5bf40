/*
 * Shows one question's text, parsed as HTML, in a fragment. updateQuestionText may be called
 * before the view exists, so the text is stored and applied again in onResume.
 */
package uk.co.cyravan.assessoroffline.assessment.writtenQuestions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

/**
 * Shows the current question as HTML. Text may be set before the view exists.
 */
public class AnswerQuestionFragment extends Fragment {

    TextView questionText;
    String questionTextString = "";

    public void updateQuestionText(String questionTextString) {
        this.questionTextString = questionTextString;
        // Before onCreateView the view is null, so only the stored string changes here.
        if (questionText != null) {
            questionText.setText(Html.fromHtml(questionTextString));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_given_answer, container, false);
        questionText = (TextView) view.findViewById(R.id.answerText);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the view exists here, and the stored text is shown
        // again on every resume.
        if (questionTextString != null) {
            questionText.setText(Html.fromHtml(questionTextString));
        }
    }
}
