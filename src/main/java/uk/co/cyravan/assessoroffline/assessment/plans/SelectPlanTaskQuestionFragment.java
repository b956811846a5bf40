/*
 * Shows a title-less dialog that lists the forms for the current learner session and hands the
 * tapped form back to the host. Each resume rebuilds the data objects, runs a fresh query, binds
 * it to the list and sizes the window from the screen width in dp. The query cursor sits in one
 * field that the load, the click handler and the teardown all use. closeQuestionsCursor releases
 * the cursor before each new query and when the view is destroyed. setCallback must be called
 * before a row is tapped, because the click handler calls the callback directly.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.SelectAssessmentPlanTaskQuestionsCursorAdapter;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class SelectPlanTaskQuestionFragment extends DialogFragment {

    private OneFileDbAdapter dbHelper;
    private AppStorage localStorage;
    private UserManager userManager;
    private View view;
    /**
     * Holds the cursor behind the list. It is null before the first resume and again after
     * closeQuestionsCursor runs.
     */
    private Cursor questionsCursor;
    /**
     * Receives the chosen form. It is only assigned through setCallback and has no default.
     */
    private AssessmentMethodSelector callback;

    public SelectPlanTaskQuestionFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setCallback(AssessmentMethodSelector callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed here because a window feature has to be requested before the
        // dialog's content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.assessments_activity_select_template, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The data objects must exist before selectAssessmentMethod uses dbHelper and userManager.
        // Repeating all three steps on every resume re-queries the list and resizes the window
        // each time the dialog comes back.
        setUpDataObjects();
        selectAssessmentMethod();
        setDialogSize();
    }

    private void setUpDataObjects() {
        dbHelper = OneFileDbAdapter.getInstance(getActivity());
        localStorage = ((AppStorage) getActivity().getApplicationContext());
        userManager = localStorage.userManager;

        TextView title = (TextView) view.findViewById(R.id.textView1);
        // Replaces the layout's heading, since the same layout is shared with the template picker.
        title.setText("Select Questions");
    }

    private void selectAssessmentMethod() {
        ListView AssessmentMethodsListView = (ListView) view.findViewById(R.id.select_template_method_list);
        // Releases any cursor from an earlier resume before the field is overwritten, so only one
        // cursor is open at a time.
        closeQuestionsCursor();
        // Queries by the oneFileID of the current learner session. The rows must carry the
        // formTitle and formID columns that the click handler reads.
        questionsCursor = dbHelper.selectQuestionFormIDTitle(userManager.GetLearnerSession().oneFileID);
        // The activity also manages this cursor; it is closed when replaced or when the view is destroyed.
        getActivity().startManagingCursor(questionsCursor);

        // Binds the formTitle column to text1 in each row layout.
        SelectAssessmentPlanTaskQuestionsCursorAdapter SelectAssessmentMethodCursorAdaptor = new SelectAssessmentPlanTaskQuestionsCursorAdapter(getActivity(), R.layout.body_new_assessment_method_row, questionsCursor, new String[]{"formTitle"}, new int[]{android.R.id.text1}, getActivity().getApplicationContext());
        AssessmentMethodsListView.setAdapter(SelectAssessmentMethodCursorAdaptor);
        AssessmentMethodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {

                // arg2 is the tapped row's position, so tapping the third row moves the cursor to
                // position 2 before its columns are read.
                questionsCursor.moveToPosition(arg2);
                String formName = questionsCursor.getString(questionsCursor.getColumnIndex("formTitle"));
                int formID = questionsCursor.getInt(questionsCursor.getColumnIndex("formID"));
                // Passes true where the template picker passes false, and fixed "None" and -1
                // where that picker passes the template's description and EvidenceTypeID.
                callback.onTemplateSelected(formName, formID, true,"None", -1);
                // Dismissing after the callback lets the host receive the choice first. Removing
                // the dialog then reaches onDestroyView, which closes the cursor.
                dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the screen width and height, so the size bands are recomputed.
        setDialogSize();
    }

    @Override
    public void onDestroyView() {
        // The cursor is closed before super while the fragment can still reach its activity, so
        // stopManagingCursor can run.
        closeQuestionsCursor();
        super.onDestroyView();
    }

    private void closeQuestionsCursor() {
        if (questionsCursor != null) {
            if (getActivity() != null) {
                // Stopping management first keeps the activity from later touching a cursor that
                // this fragment has already closed.
                getActivity().stopManagingCursor(questionsCursor);
            }
            questionsCursor.close();
            // Clearing the field makes later calls no-ops, for example the onDestroyView call that
            // follows a dismissal.
            questionsCursor = null;
        }
    }

    private static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, 1080 px at 480 dpi divides by 3 and gives 360 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    @SuppressLint("NewApi")
    private void setDialogSize() {
        int totalHeight;
        int totalWidth;
        int width;
        int height;

        // Both branches measure the display in pixels and apply the same bands. Point-based
        // getSize is only used from API 13 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {

            android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);
            totalWidth = size.x;
            totalHeight = size.y;

            // convert width to DP
            int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());

            // Up to 320 dp the dialog spans the full width. Below 600 dp it takes 95%, so 1080 px
            // at 360 dp gives 1026 px. From 600 dp it takes 75% of both dimensions.
            if (totalWidthInDP <= 320) {
                width = totalWidth;
                height = (int) (totalHeight * 0.95);
            } else if (totalWidthInDP < 600) {
                width = (int) (totalWidth * 0.95);
                height = (int) (totalHeight * 0.95);
            } else {
                width = (int) (totalWidth * 0.75);
                height = (int) (totalHeight * 0.75);
            }

            // setLayout takes pixels, which is why the width was converted to dp only to choose a
            // band.
            getDialog().getWindow().setLayout((int) width, (int) height);

        } else {
            android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
            totalWidth = display.getWidth();
            totalHeight = display.getHeight();

            Log.e("", "Tot Width: " + totalWidth);

            // convert width to DP
            int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());

            if (totalWidthInDP <= 320) {
                width = totalWidth;
                height = (int) (totalHeight * 0.95);
            } else if (totalWidthInDP < 600) {
                width = (int) (totalWidth * 0.95);
                height = (int) (totalHeight * 0.95);
            } else {
                width = (int) (totalWidth * 0.75);
                height = (int) (totalHeight * 0.75);
            }

            getDialog().getWindow().setLayout((int) width, (int) height);
        }
    }
}
