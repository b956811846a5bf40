package uk.co.cyravan.assessoroffline.assessment.writtenQuestions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.progress.RulesCursorAdapter;

/**
 * Lists the criteria linked to the current question. The adapter may be set before the view
 * exists.
 */
public class QuestionCriteriaFragment extends Fragment {

    ListView criteriaList;
    RulesCursorAdapter criteriaAdapter;

    public void updateCriteriaAdapter(RulesCursorAdapter criteriaAdapter) {
        this.criteriaAdapter = criteriaAdapter;
        // Before onCreateView the list is null. The adapter is kept and set in onCreateView.
        if (criteriaList != null) {
            criteriaList.setAdapter(criteriaAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question_criteria_fragment, container, false);
        criteriaList = (ListView) view.findViewById(R.id.question_criteria_list);
        if (criteriaAdapter != null) {
            criteriaList.setAdapter(criteriaAdapter);
        }
        return view;
    }
}
