/*
 * Loads the review's achievements into a cursor in onCreateView and closes it in onDestroyView, so
 * each created view has its own cursor. localID comes from setLocalID on first show and from the
 * saved state after the fragment is recreated.
 */
package uk.co.cyravan.assessoroffline.review;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;

/**
 * Dialog listing the achievements recorded against a local review. setLocalID must be called
 * before show.
 */
public class ReviewAchievementsFragment extends DialogFragment {

    private Integer localID;
    private Cursor achievements;

    public void setLocalID(Integer localID) {
        this.localID = localID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must happen before the dialog's content is set, which is why it comes first.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (savedInstanceState != null) {
            // A recreated fragment has not had setLocalID called, so the ID comes back from the
            // saved state.
            localID = savedInstanceState.getInt("localID");
        }
        View view = inflater.inflate(R.layout.review_achievements_fragment, container, false);

        achievements = new AssessmentDAO(getActivity().getApplicationContext()).loadAchievementsForReview(localID);
        ListView list = (ListView) view.findViewById(R.id.review_achievements_list);
        list.setEmptyView(view.findViewById(R.id.review_achievements_empty));
        // Flags 0 turns off automatic requery. The cursor needs an _id column, as any
        // CursorAdapter does, and only the "review" column is shown.
        list.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1,
                achievements, new String[] {"review"}, new int[] {android.R.id.text1}, 0));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putInt unboxes localID, so it must be non-null by now.
        outState.putInt("localID", localID);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        achievements.close();
    }
}
