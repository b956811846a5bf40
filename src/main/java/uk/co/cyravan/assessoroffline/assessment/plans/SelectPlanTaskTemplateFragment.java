/*
 * Shows a title-less dialog that lists the templates linked to the primary method currently held
 * in AddTaskFragment and returns the tapped template to the host. Each resume rebuilds the data
 * objects, closes any earlier cursor, queries again and binds the result to the list. Tapping a
 * row reads the template's title, ID, task text and evidence type from the shared cursor field,
 * passes them to the callback and dismisses. The cursor is released before each new query and when
 * the view is destroyed, and setCallback must be called before any row is tapped.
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

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.SelectAssessmentPlanTaskTemplateCursorAdapter;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class SelectPlanTaskTemplateFragment extends DialogFragment {

    private OneFileDbAdapter dbHelper;
    private AppStorage localStorage;
    public UserManager userManager;
    private View view;
    /**
     * Holds the cursor behind the list. It is null before the first resume and after
     * closeTemplateCursor runs.
     */
    private Cursor templateCursor;
    /**
     * Receives the chosen template. It is only assigned through setCallback.
     */
    private AssessmentMethodSelector callback;
    private final String TAG = "SelectPrimaryMethodFragment";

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
        // The title bar is removed before content is added, because a window feature cannot be
        // requested later.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.assessments_activity_select_template, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data objects are prepared first because selectAssessmentMethod needs dbHelper.
        setUpDataObjects();
        selectAssessmentMethod();
    }

    private void setUpDataObjects() {
        dbHelper = OneFileDbAdapter.getInstance(getActivity());
        localStorage = ((AppStorage) getActivity().getApplicationContext());
        userManager = localStorage.userManager;
    }

    private void selectAssessmentMethod() {
        ListView AssessmentMethodsListView = (ListView) view.findViewById(R.id.select_template_method_list);
        // Releases the cursor from any earlier resume before the field is replaced.
        closeTemplateCursor();
        // Reads the static AddTaskFragment.primaryMethodID at each resume, so the list follows
        // whatever value it holds when the dialog resumes. The rows must include the Title,
        // TemplateID, template_task and EvidenceTypeID columns.
        templateCursor = dbHelper.selectTemplatesForAssessmentPlanTask(AddTaskFragment.primaryMethodID);
        // The activity also manages this cursor; it is closed when replaced or when the view is destroyed.
        getActivity().startManagingCursor(templateCursor);
        // Binds the Title column to text1 in each row layout.
        SelectAssessmentPlanTaskTemplateCursorAdapter SelectAssessmentMethodCursorAdaptor = new SelectAssessmentPlanTaskTemplateCursorAdapter(getActivity(), R.layout.body_new_assessment_method_row, templateCursor, new String[]{"Title"}, new int[]{android.R.id.text1}, getActivity().getApplicationContext());
        // A count of 0 means the query returned no templates for that method, and the list stays
        // empty.
        Log.i(TAG, "///// adapter.getCount(): " + SelectAssessmentMethodCursorAdaptor.getCount());
        AssessmentMethodsListView.setAdapter(SelectAssessmentMethodCursorAdaptor);
        AssessmentMethodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // pass the selected template back through the callback
                templateCursor.moveToPosition(arg2);
                // The cursor now sits on the tapped row (arg2), so each column read below comes
                // from that template.
                String templateName = templateCursor.getString(templateCursor.getColumnIndex("Title"));
                int templateID = templateCursor.getInt(templateCursor.getColumnIndex("TemplateID"));
                String description = templateCursor.getString(templateCursor.getColumnIndex("template_task"));
                Integer EvidenceTypeID = templateCursor.getInt(templateCursor.getColumnIndex("EvidenceTypeID"));
                // Passes false where the question picker passes true, together with the template's
                // task text and evidence type ID.
                callback.onTemplateSelected(templateName, templateID, false, description, EvidenceTypeID);
                // Dismissing removes the dialog, which leads to onDestroyView closing the cursor.
                dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        // The cursor is closed before super so that getActivity can still reach the activity for
        // stopManagingCursor.
        closeTemplateCursor();
        super.onDestroyView();
    }

    private void closeTemplateCursor() {
        if (templateCursor != null) {
            if (getActivity() != null) {
                // Stopping management before closing keeps the activity from acting on a cursor
                // that is already closed.
                getActivity().stopManagingCursor(templateCursor);
            }
            templateCursor.close();
            // Clearing the field makes a second call do nothing.
            templateCursor = null;
        }
    }

    private static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, 1600 px at 240 dpi divides by 1.5 and gives about 1066 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    @SuppressLint("NewApi")
    private void setDialogSize() {
        int totalHeight;
        int totalWidth;
        int width;
        int height;

        // Both branches read the display size in pixels and share the same bands. getSize is used
        // from API 13 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {

            android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);
            totalWidth = size.x;
            totalHeight = size.y;

            // convert width to DP
            int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity());

            // At 1066 dp, a 1600 px wide screen falls in the last band and gets a 1200 px wide
            // dialog. Widths up to 320 dp keep the full width, and widths below 600 dp get 95%.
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

            // The sizes are in pixels, and the dp value only chose the band.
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
