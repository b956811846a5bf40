/*
 * Shows primary assessment methods from the local database in a dialog and reports the tapped one
 * to an AssessmentMethodSelector. The caller must call setCallback, and optionally
 * setIsFuturePlannedAssessment, before the dialog resumes, because onResume reads the callback.
 * Each resume gets the database and session objects, reloads a cursor filtered by the current user
 * and learner session, binds it to the list and sizes the window to the screen. The cursor is kept
 * in a field so the click listener can read the tapped row. It is closed on the next reload or
 * when the view is destroyed.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import uk.co.cyravan.assessoroffline.AssessmentMethod;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.SelectAssessmentMethodCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentMethodSelector;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class SelectPrimaryMethodFragment extends DialogFragment {

	private final String TAG = "SelectPrimaryMethodFragment";
	private OneFileDbAdapter dbHelper;
	private UserManager userManager;
	private AppStorage localStorage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Set through setCallback. It must be non-null by onResume, since selectAssessmentMethod asks
	 * it for the selection type and the adapter and click listener use it.
	 */
	private AssessmentMethodSelector callback;
	
	public void setCallback(AssessmentMethodSelector newCallback) {
		callback = newCallback;
	}
	
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		view = inflater.inflate(
				R.layout.assessments_activity_select_assessment_method,
				container, false);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setUpDataObjects();
		selectAssessmentMethod();
		
		setDialogSize();
	}

	/**
	 * Read only when the selection type is 1; type 0 always passes false to the query.
	 */
	private Boolean isTaskFromPlan = false;
	public void setIsFuturePlannedAssessment(Boolean taskFromPlan) {
		isTaskFromPlan = taskFromPlan;
	}
	
	private void setUpDataObjects() {
		dbHelper = OneFileDbAdapter.getInstance(getActivity());
		localStorage = (AppStorage) getActivity().getApplicationContext();
		userManager = localStorage.userManager;
	}

	/**
	 * Shared with the click listener, which moves it to the tapped row to read that row's columns.
	 */
	private Cursor assessmentMethodCursor;
	private void selectAssessmentMethod() {

		ListView AssessmentMethodsListView = (ListView) view
				.findViewById(R.id.select_assessment_method_list);
		
		// onResume runs each time the dialog comes back to the front, so the cursor from the
		// previous pass is released before a new one replaces it.
		releaseAssessmentMethodCursor();
		
		// Types 0 and 1 run the same query and differ only in the final planned-assessment flag.
		if(callback.getSelectionType() == 0) {
			assessmentMethodCursor = dbHelper.fetchPrimaryAssessmentMethods(
					userManager.GetUserSession().userType,
					userManager.GetUserSession().oneFileID,
					userManager.GetUserSession().serverID,
					userManager.GetUserSession().centreID,
					userManager.GetLearnerSession().classroomID, false);
		}
		else if(callback.getSelectionType() == 1) {
			assessmentMethodCursor = dbHelper.fetchPrimaryAssessmentMethods(
					userManager.GetUserSession().userType,
					userManager.GetUserSession().oneFileID,
					userManager.GetUserSession().serverID,
					userManager.GetUserSession().centreID,
					userManager.GetLearnerSession().classroomID, isTaskFromPlan);
		}
		
		Log.i(TAG, "//// callback.getSelectionType(): " + callback.getSelectionType());
		Log.i(TAG, "//// assessmentMethodCursor size: " + assessmentMethodCursor.getCount());
		
		// The activity manages the cursor while it is in use; this fragment closes it when it is
		// replaced or the view is destroyed.
		getActivity().startManagingCursor(assessmentMethodCursor);

		SelectAssessmentMethodCursorAdapter adapter = new SelectAssessmentMethodCursorAdapter(
				getActivity(), R.layout.body_new_assessment_method_row,
				assessmentMethodCursor, new String[] { "Description" },
				new int[] { android.R.id.text1 }, getActivity()
						.getApplicationContext(), callback);

		AssessmentMethodsListView.setAdapter(adapter);

		AssessmentMethodsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {

						// arg2 is the list position, which is also the cursor row, because the
						// adapter is backed by this same cursor.
						assessmentMethodCursor.moveToPosition(arg2);
						
						final String methodName = assessmentMethodCursor
								.getString(assessmentMethodCursor
										.getColumnIndex("Description"));
						int methodID = assessmentMethodCursor
								.getInt(assessmentMethodCursor
										.getColumnIndex("method_ID"));
						final int methodCategoryID = assessmentMethodCursor
								.getInt(assessmentMethodCursor
										.getColumnIndex("MethodCategoryID"));
						
//						Callback
						AssessmentMethod assessmentMethod;
						// In that case the selector receives a method named "None" with ID 0 and
						// category 0.
						if (callback.checkIfAssessmentMethodIsSelected(methodID)) {
							// Selecting the current method again clears it
							methodID = 0;
							assessmentMethod = new AssessmentMethod("None", methodID, 0);
						} 
						else {
							assessmentMethod = new AssessmentMethod(methodName, methodID,
									methodCategoryID);
						}

						// LearnerStart comes from the tapped row even when the selection is being
						// cleared.
						assessmentMethod.setLearnerStart(assessmentMethodCursor
								.getInt(assessmentMethodCursor
										.getColumnIndex("LearnerStart")));
						
						// The dialog closes after every tap, so only one method is reported per
						// opening.
						callback.onPrimaryMethodSelected(assessmentMethod, methodID);

						
						dismiss();
					}
				});
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * stopManagingCursor comes before close so the activity no longer tracks a closed cursor.
	 * Nulling the field makes a second call do nothing, for example onDestroyView after a reload.
	 */
	private void releaseAssessmentMethodCursor() {
		if (assessmentMethodCursor != null) {
			getActivity().stopManagingCursor(assessmentMethodCursor);
			assessmentMethodCursor.close();
			assessmentMethodCursor = null;
		}
	}

	@Override
	public void onDestroyView() {
		releaseAssessmentMethodCursor();
		super.onDestroyView();
	}

	/**
	 * Recomputes the window size from the new screen dimensions, for example after rotation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setDialogSize();
	}
	
	/**
	 * densityDpi / 160 is pixels per dp. For example, 1080 px at 480 dpi gives 1080 / 3 = 360 dp.
	 */
	private static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    
	    return dp;
	}
	
	/**
	 * Picks the window size from the screen width in dp: up to 320 dp uses full width and 95%
	 * height, under 600 dp uses 95% of both, and wider screens use 75% of both. For example,
	 * 1080x1920 px at 480 dpi is 360 dp wide, giving 1026x1824.
	 */
	@SuppressLint("NewApi")
	private void setDialogSize() {
		
		int width;
		int height;
		
        //For HoneyComb+ devices
        if (Build.VERSION.SDK_INT >= 13){
        	
            // API 13 and later read the size through Display.getSize into a Point.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            
            display.getSize(size);
            int totalWidth = size.x;
            int totalHeight= size.y;

            int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity()); 
            if (totalWidthInDP <= 320)
            {
                width = totalWidth;
                height = (int) (totalHeight * 0.95);
            }
            else if (totalWidthInDP < 600)
            {
                width = (int) (totalWidth * 0.95);
                height = (int) (totalHeight * 0.95);
            }
            else
            {
                width = (int) (totalWidth * 0.75);
                height = (int) (totalHeight * 0.75);
            }

            getDialog().getWindow().setLayout(width, height);
        }
        //For Older devices
        else
        {
    		// Older devices read width and height directly from the Display; the breakpoints are
    		// the same as above.
    		Display display = getActivity().getWindowManager().getDefaultDisplay();
            int totalWidth = display.getWidth();
            int totalHeight = display.getHeight();

    		Log.e("", "Tot Width: " + totalWidth);
    		
            int totalWidthInDP = (int) convertPixelsToDp(totalWidth, getActivity()); 
            if (totalWidthInDP <= 320)
            {
                width = totalWidth;
                height = (int) (totalHeight * 0.95);
            }
            else if (totalWidthInDP < 600)
            {
                width = (int) (totalWidth * 0.95);
                height = (int) (totalHeight * 0.95);
            }
            else
            {
                width = (int) (totalWidth * 0.75);
                height = (int) (totalHeight * 0.75);
            }

            getDialog().getWindow().setLayout(width, height);
        }
		
	}
	
}
