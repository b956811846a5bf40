/*
 * Runs a dialog that walks the user down a qualification's hierarchy (standards, then units, then
 * elements, then rules), with each step on one child of a ViewFlipper. In per-criteria mode it
 * adds a composer where file evidence and written notes are attached to each chosen criterion. The
 * field level names the current step, and each loader sets it along with the stored selection IDs.
 * That lets refreshScreen rebuild a step and onBackPressed move to its parent. Lists come from
 * QualsDAO cursors filtered by the application-wide AppStorage.GAP_FILTER, and the host must be an
 * AssessmentEditorActivity, which supplies the Assessment the row adapters read and update.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.Assessment_ElementsCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.Assessment_RulesCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.Assessment_StandardsCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.Assessment_UnitsCursorAdapter;
import uk.co.cyravan.assessoroffline.assessment.cursorAdaptors.PCEvidenceSelectCursorAdapter;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.EvidenceRecord;
import uk.co.cyravan.assessoroffline.data.MergeAdapter;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroup;
import uk.co.cyravan.assessoroffline.listview.AmazingAdapter;
import uk.co.cyravan.assessoroffline.listview.AmazingListView;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class SelectCriteriaFragment extends DialogFragment  implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Root view inflated in onCreateView; every lookup by ID goes through it, so it must be set
	 * before any loader runs.
	 */
	private View view;
	/**
	 * Holds the screens by child index: 0 standards, 1 units, 2 elements, 3 rules, 4 per-criteria
	 * composer, 5 evidence picker. It stays null until loadCriteriaView first runs, which is what
	 * limits that method to building the screen once.
	 */
	private ViewFlipper flipper;
	private QualsDAO qualsDAO;
	private AssessmentDAO assessmentDAO;

	private TextView learnerNameText;
	private ImageButton doneButton;
	private String TAG = "SelectCriteriaFragment";
	private AppStorage localStorage;
	private UserManager userManager;
	private EditText writtenText;

	/**
	 * Set by setToPerCriteriaView. It decides whether Done closes the dialog or moves on to the
	 * composer, and whether loadCriteriaView may open straight on the composer.
	 */
	private boolean PerCriteriaAssessment = false;
	/**
	 * Selections remembered from the drill-down, kept as strings so refreshScreen and
	 * onBackPressed can reload a step. SelectedStandardID is parsed back to an int there, so it
	 * must hold digits before any level past standards is refreshed.
	 */
	private String SelectedUnitID = "";
	private String SelectedUnitTitle = "";
	private String SelectedStandardID = "";
	private String SelectedElementID = "";
	/**
	 * Title of the element last tapped, shown as the heading of the rules screen.
	 */
	private String SelectedCriteria = "";

	private Assessment_StandardsCursorAdapter standardsAdapter;
	private Assessment_UnitsCursorAdapter unitsAdapter;
	private Assessment_ElementsCursorAdapter elementsAdapter;
	/**
	 * Rules screen list: one header label plus one cursor adapter per rule category, followed by
	 * an unlabelled block of PC rules.
	 */
	private MergeAdapter adapter;
	/**
	 * Composer list; it is given a fresh PCRulesSectionAdapter whenever evidence changes, so
	 * counters and written text are read again.
	 */
	private AmazingListView PClsComposer;

	private SegmentedRadioGroup segmentedRG;
	private RelativeLayout segmentedHolder;
	private RadioButton showAll, completed, notCompleted, notRequired;

	private Assessment assessment;
	private ListView StandardsList;
	/**
	 * Rule ID of the last attach-evidence tap, used by the no-argument
	 * attachEvidenceToPCCriteriaTest overload.
	 */
	private String lastRuleClicked = "";

    // LEVELS
    private String level = "base";

    /**
     * Shows the long-click preview hint only the first time the evidence picker opens in this
     * fragment instance.
     */
    private boolean showEvidenceToolTip = true;
	private OneFileDbAdapter dbHelper;
	private RelativeLayout mainCritHolder;

    @Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Only takes effect if called before loadCriteriaView first runs in onResume, because the
	 * first screen is chosen once, while flipper is still null.
	 */
	public void setToPerCriteriaView(){
		PerCriteriaAssessment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The 300 by 300 size is only a starting value; onResume replaces it through setDialogSize
    	// once the display can be measured.
    	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setLayout(300, 300);
        view = inflater.inflate(R.layout.assessment_editor_activity_set_criteria, container, false);
		return view;
	}

	@Override
	public void onResume(){

		// Routes the hardware back key through onBackPressed, so it steps back one level instead
		// of closing the dialog. ret starts true, so only key-down events of other keys are passed
		// on, and every non-down event is reported as handled.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				boolean ret = true;
				if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
					switch ( keyCode ) {
						case KeyEvent.KEYCODE_BACK:
							onBackPressed();
							break;
						default:
							ret = false;
							break;
					}

				}
				return ret;
			}
		});

		super.onResume();
        // Order matters here. The loaders called by loadCriteriaView read the DAOs, userManager,
        // localStorage and assessment that setUpDataObjects assigns. setDialogSize runs last to
        // replace the starting size.
        this.setUpDataObjects();
        this.loadCriteriaView();
		this.setDialogSize();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the dialog size so it follows the new screen width after rotation.
		this.setDialogSize();
	}

	/**
	 * Divides by the density scale, densityDpi over 160. Example: 1080 px at 480 dpi gives 1080 /
	 * 3 = 360 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}

	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	private void setDialogSize() {

		// Both branches size the dialog the same way and differ only in how the display size is
		// read: Display.getSize on API 13 and later, getWidth and getHeight before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int totalWidth = size.x;
			int totalHeight = size.y;

			int width;
			int height;

			// Width buckets in dp: up to 320 uses full width and 95% height, under 600 uses 95% of
			// both, and wider screens use 75% of both. Example: 1080 by 1920 px at 480 dpi is 360
			// dp wide, so the dialog becomes 1026 by 1824 px; the int casts truncate.
			int totalWidthInDP = (int) convertPixelsToDp(totalWidth, this.getActivity());
			if(totalWidthInDP<=320){
				width = totalWidth;
				height = (int) (totalHeight * (0.95));
			} else if(totalWidthInDP<600){
				width = (int) (totalWidth*(0.95));
				height = (int) (totalHeight*(0.95));
			} else {
				width = (int) (totalWidth*(0.75));
				height = (int) (totalHeight * (0.75));
			}
			getDialog().getWindow().setLayout(width, height);
		} else {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			int totalWidth = display.getWidth();
			int totalHeight = display.getHeight();
			Log.e("", "Tot Width: "+totalWidth);

			int width;
			int height;
			int totalWidthInDP = (int) convertPixelsToDp(totalWidth, this.getActivity());
			if(totalWidthInDP<=320){
				width = totalWidth;
				height = (int) (totalHeight * (0.95));
			} else if(totalWidthInDP<600){
				width = (int) (totalWidth*(0.95));
				height = (int) (totalHeight*(0.95));
			} else {
				width = (int) (totalWidth*(0.75));
				height = (int) (totalHeight * (0.75));
			}
			getDialog().getWindow().setLayout(width, height);
		}
	}


	/**
	 * Tells the host activity that criteria may have changed whenever the fragment detaches; the
	 * cast requires the host to be an AssessmentEditorActivity.
	 */
	@Override
	public void onDetach(){
		((AssessmentEditorActivity) getActivity()).notifyCriteriaUpdated();
		super.onDetach();

	}

	/**
	 * Notifies the host and resets the shared filter to ALL before closing, so the next screen
	 * that reads GAP_FILTER starts unfiltered.
	 */
	@Override
	public void dismiss() {
		((AssessmentEditorActivity) getActivity()).notifyCriteriaUpdated();
		localStorage.GAP_FILTER = "ALL";
		super.dismiss();
	}

	/**
	 * Must run before any loader. It creates the DAOs, takes the shared AppStorage from the
	 * application context, and fetches the session manager and the host's current assessment.
	 * Because it runs on every resume, a filter chosen earlier goes back to ALL when the dialog
	 * returns.
	 */
	private void setUpDataObjects(){
        assessmentDAO = new AssessmentDAO(this.getActivity().getApplicationContext());
        qualsDAO = new QualsDAO(this.getActivity().getApplicationContext());
		dbHelper = OneFileDbAdapter.getInstance(this.getActivity());
		localStorage = (AppStorage)  this.getActivity().getApplicationContext();
		userManager = localStorage.userManager;
		assessment = ((AssessmentEditorActivity) getActivity()).getCurrentAssessment();
		localStorage.GAP_FILTER = "ALL"; // Set all standards to be shown
    }

	/**
	 * Rebuilds whichever step level names, using the stored selections. Levels not listed,
	 * including base and the two evidence levels, fall back to the standards list; onBackPressed
	 * sets level to the parent step before calling this.
	 */
	private void refreshScreen() {
		Log.i(TAG, "refreshScreen()");
		Log.i(TAG, "/// level: "+ level);

		if(level.equals("loadStandardsSelector")){
			loadStandardsSelector();
		} else if(level.equals("loadUnitsSelector")){
			loadUnitsSelector(Integer.parseInt(SelectedStandardID));
		} else if(level.equals("loadElementsSelector")){
			loadElementsSelector(Integer.parseInt(SelectedStandardID), SelectedUnitID, SelectedUnitTitle);
		} else if(level.equals("loadRulesSelector")){
			loadRulesSelector(SelectedUnitID, SelectedElementID, SelectedStandardID);
		} else if(level.equals("attachEvidenceToPCCriteria")) {
			attachEvidenceToPCCriteria();
		} else {
			loadStandardsSelector();
		}
	}

	/**
	 * Composer step on flipper child 4: lists the assessment's criteria in sections, each row
	 * offering written evidence and file evidence. It hides the filter buttons and the
	 * written-evidence panel, which attachWrittenEvidenceToPCCriteriaTest shows over the same
	 * area.
	 */
	private void attachEvidenceToPCCriteria() {
		Log.i(TAG, "/// attachEvidenceToPCCriteria...");
		level = "attachEvidenceToPCCriteria";

		if(flipper.getDisplayedChild()!=4){
			flipper.setDisplayedChild(4);
		}

		Log.i(TAG, "Level: " + level);
		Log.i(TAG, "Flipper Level: " + flipper.getDisplayedChild());

		// Done here shows an add icon and returns to the standards list so more criteria can be
		// picked; the icon switches back to accept once that list is loaded.
		doneButton = (ImageButton) view.findViewById(R.id.doneSelectingButton);
		doneButton.setBackgroundResource(0);
		doneButton.setImageResource(R.drawable.add_button_control);

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadStandardsSelector();
				doneButton.setImageResource(R.drawable.accept_button_control);
			}
		});

		segmentedHolder = (RelativeLayout) view.findViewById(R.id.segmented_holder_for_criteria_fragment);
		segmentedHolder.setVisibility(View.GONE);

		Button backButton = (Button) view.findViewById(R.id.rulesFrameworkButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		RelativeLayout writtenEvidenceHolder = (RelativeLayout) view.findViewById(R.id.writtenEvidenceHolder);
		writtenEvidenceHolder.setVisibility(View.GONE);

		mainCritHolder = (RelativeLayout) view.findViewById(R.id.mainCritHolder);
		mainCritHolder.setVisibility(View.VISIBLE);

		PClsComposer = (AmazingListView) view.findViewById(R.id.PcCritListView);
		// Each new adapter builds a fresh PcCriteriaData snapshot, so criteria set since the last
		// visit appear.
		PClsComposer.setAdapter(new PCRulesSectionAdapter());
	}

	@SuppressLint("InflateParams")
	private void filter() {
		LayoutInflater inflater = LayoutInflater.from(getActivity().getBaseContext());
		final RelativeLayout mainBody = (RelativeLayout) view.findViewById(R.id.selectCriteriaHolder);
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		final View v = inflater.inflate(R.layout.progress_activity_filters, null);
		v.setLayoutParams(lp);
		mainBody.addView(v);

		final RadioButton filter_all = (RadioButton) view.findViewById(R.id.filter_all);
		final RadioButton filter_completed = (RadioButton) view.findViewById(R.id.filter_completed);
		final RadioButton filter_not_completed = (RadioButton) view.findViewById(R.id.filter_not_completed);
		final RadioButton filter_not_required = (RadioButton) view.findViewById(R.id.filter_not_required);
		if (localStorage.GAP_FILTER.equalsIgnoreCase("ALL")){
			filter_all.setChecked(true);
		}
		if (localStorage.GAP_FILTER.equalsIgnoreCase("COMPLETED")){
			filter_completed.setChecked(true);
		}
		if (localStorage.GAP_FILTER.equalsIgnoreCase("NOT_COMPLETED")){
			filter_not_completed.setChecked(true);
		}
		if (localStorage.GAP_FILTER.equalsIgnoreCase("NOT_REQUIRED")){
			filter_not_required.setChecked(true);
		}

		Button applyButton = (Button) view.findViewById(R.id.gap_analysis_filter_apply_button);
		applyButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				if (filter_all.isChecked()) {
					localStorage.GAP_FILTER = "ALL";
				} else if (filter_completed.isChecked()) {
					localStorage.GAP_FILTER = "COMPLETED";
				} else if (filter_not_completed.isChecked()) {
					localStorage.GAP_FILTER = "NOT_COMPLETED";
				} else if (filter_not_required.isChecked()) {
					localStorage.GAP_FILTER = "NOT_REQUIRED";
				}

				mainBody.removeView(v);
				loadCriteriaView();
				refreshScreen();
			}
		});

		Button cancelButton = (Button) view.findViewById(R.id.gap_analysis_filter_cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				mainBody.removeView(v);
			}
		});
	}

	/**
	 * Builds the first screen only while flipper is null. In per-criteria mode, an assessment that
	 * already has criteria opens straight on the composer; otherwise the user starts at the
	 * standards list.
	 */
	public void loadCriteriaView(){

		if(flipper == null){
			if(this.PerCriteriaAssessment) {
				if (assessment.getNumberOfSetCriteria() == 0) {
					// SET UP FLIPPER
					this.setUpFlipper();
					// LOAD STANDARDS SELECTOR
					this.loadStandardsSelector();
				} else {
					this.setUpFlipper();
					attachEvidenceToPCCriteria();
				}
			} else {
				this.setUpFlipper();
				this.loadStandardsSelector();
			}
		}
	}

    /**
     * Forward transitions slide in from the right; back navigation swaps these for one transition
     * and then restores them.
     */
    public void setUpFlipper(){

        flipper = (ViewFlipper) view.findViewById(R.id.assessment_editor_evidence_flipper);
        flipper.setInAnimation(AppStorage.inFromRightAnimation());
        flipper.setOutAnimation(AppStorage.outToLeftAnimation());
        learnerNameText = (TextView) view.findViewById(R.id.learnerText);
    }


	/**
	 * Explains an empty standards list in place of the list. With a filter other than ALL or
	 * empty, it queries again with an empty filter: no standards at all means a sync is needed,
	 * and some means the filter excluded them. Unfiltered, it compares the learner's last sync
	 * date with now minus a fixed millisecond offset: an older sync gets the sync prompt, a newer
	 * one the no-standards message.
	 */
	private void checkUserSyncStatus(String learnerName){
		LearnerDAO learnerDAO = new LearnerDAO(this.getActivity().getApplicationContext());
		TextView noProgressYet = (TextView) this.view.findViewById(R.id.gap_anaylsis_qualifications_selector_empty);
		ListView StandardsList = (ListView) this.view.findViewById(R.id.gap_anaylsis_qualifications_selector);

		if(userManager.GetUserSession().userType == User.ASSESSOR){

			// For assessors the whole check is inside try, so any exception, including one from a
			// DAO call, ends in the sync prompt with the list hidden.
			try {

				if(!localStorage.GAP_FILTER.equalsIgnoreCase("") && !localStorage.GAP_FILTER.equalsIgnoreCase("ALL")){

					// The empty filter string here asks for the standards without filtering, only
					// to count them.
					Cursor checkCursor = qualsDAO.fetchStandards(userManager.GetLearnerSession().oneFileID,"", userManager.GetUserSession().serverID);
					if(checkCursor.getCount()==0){
						noProgressYet.setText("Load the sync tab to download " + learnerName + "'s progress.");
					} else {
						noProgressYet.setText("You have applied a filter on "+learnerName+"'s progress that returns no results.");
					}

					checkCursor.close();

				} else {

					Learner currentLearner = learnerDAO.fetchLearner(userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID);

					// lastSyncDate must be a java.sql.Date at runtime. A failed cast, a null
					// learner or a null date throws here. The catch then shows the sync prompt
					// in place of the list.
					Date date = (Date) currentLearner.lastSyncDate;

					// Date.before is strict, so a sync exactly at the cut-off counts as recent.
					Long test = Long.valueOf( "31449600000");
					Date testDate = new Date(System.currentTimeMillis() - test);

					if(date.before(testDate)){
						noProgressYet.setText("Load the sync tab to download " + learnerName + "'s progress.");
					} else {
						noProgressYet.setText(learnerName + " does not have any standards assigned.");
					}
				}

				StandardsList.setVisibility(View.GONE);
				noProgressYet.setVisibility(View.VISIBLE);

			} catch (Exception e){
				Log.e(TAG,""+e.getMessage());
				noProgressYet.setText("Load the sync tab to download " + learnerName + "'s progress.");
				StandardsList.setVisibility(View.GONE);
				noProgressYet.setVisibility(View.VISIBLE);
			}

		} else if (userManager.GetUserSession().userType == User.LEARNER){

			if(!localStorage.GAP_FILTER.equalsIgnoreCase("") && !localStorage.GAP_FILTER.equalsIgnoreCase("ALL")){
				Cursor checkCursor = qualsDAO.fetchStandards(userManager.GetLearnerSession().oneFileID,"", userManager.GetUserSession().serverID);
				if(checkCursor.getCount()==0){
					noProgressYet.setText("You need to perform a sync to download your progress.");
				} else {
					noProgressYet.setText("You have applied a filter on your progress that returns no results.");
				}
				checkCursor.close();
			} else {
				Learner currentLearner = learnerDAO.fetchLearner(userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID);

				try{
					Date date = (Date) currentLearner.lastSyncDate;
					Long test = Long.valueOf( "31449600000");
					Date testDate = new Date(System.currentTimeMillis() - test);
					if(date.before(testDate)){
						noProgressYet.setText("You need to perform a sync to download your progress.");
					} else {
						noProgressYet.setText("You do not have any standards assigned.");
					}
				} catch (Exception e){
					noProgressYet.setText("You need to perform a sync to download your progress.");
				}
			}

			StandardsList.setVisibility(View.GONE);
			noProgressYet.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Standards step on flipper child 0. The segmented filter group is looked up and wired on the
	 * first call only; later calls reuse it. Each call rebuilds the list from a fresh cursor with
	 * the current GAP_FILTER, which is why the filter buttons call this to apply a new filter.
	 */
	private void loadStandardsSelector() {
		Log.i(TAG, "///// loadStandardsSelector...");

		if(segmentedRG==null){
			segmentedRG = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
			segmentedRG.setOnCheckedChangeListener(this);

			showAll = (RadioButton) view.findViewById(R.id.show_all_button);
			completed = (RadioButton) view.findViewById(R.id.complete_button);
			notCompleted = (RadioButton) view.findViewById(R.id.not_complete_button);
			notRequired = (RadioButton) view.findViewById(R.id.not_required_button);
            segmentedHolder = (RelativeLayout) view.findViewById(R.id.segmented_holder_for_criteria_fragment);
		}

		if(flipper.getDisplayedChild()!=0){ // Check if screen needs flipping
			flipper.setDisplayedChild(0);
		}

		segmentedHolder.setVisibility(View.VISIBLE);

		Button backButton = (Button) view.findViewById(R.id.rulesFrameworkButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Done closes the dialog outside per-criteria mode, or when no criteria are set yet;
		// otherwise it moves to the composer.
		doneButton = (ImageButton) view.findViewById(R.id.doneSelectingButton);
		doneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(PerCriteriaAssessment){
					if(assessment.getNumberOfSetCriteria() == 0){
						dismiss();
					} else {

						// Repeats the lookups of setUpFlipper and fills in the learner's name.
						flipper = (ViewFlipper) view.findViewById(R.id.assessment_editor_evidence_flipper);
						flipper.setInAnimation(AppStorage.inFromRightAnimation());
						flipper.setOutAnimation(AppStorage.outToLeftAnimation());
						learnerNameText = (TextView) view.findViewById(R.id.learnerText);

						String learnerName = userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname;
						learnerNameText.setText(learnerName);

						// Pressed on the standards list (child 0), three showNext calls land on
						// child 3 with the forward animation; attachEvidenceToPCCriteria then
						// moves to child 4 and sets level.
						flipper.showNext();
						flipper.showNext();
						flipper.showNext();

						attachEvidenceToPCCriteria();
					}

				} else {
					dismiss();
				}
			}
		});

		level = "loadStandardsSelector";

		String learnerName = userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname;

		// startManagingCursor hands the cursor's lifecycle to the activity, so it is not closed
		// here.
		Cursor cursor = qualsDAO.fetchStandards(userManager.GetLearnerSession().oneFileID, localStorage.GAP_FILTER, userManager.GetUserSession().serverID);
		getActivity().startManagingCursor(cursor);

		TextView noProgressYet= (TextView) this.view.findViewById(R.id.gap_anaylsis_qualifications_selector_empty);
		ListView StandardsList = (ListView) this.view.findViewById(R.id.gap_anaylsis_qualifications_selector);

		// An empty result swaps the list for an explanatory message rather than showing a blank
		// list.
		if(cursor.getCount() == 0){
			checkUserSyncStatus(learnerName);
		} else {

			noProgressYet.setVisibility(View.GONE);
			StandardsList.setVisibility(View.VISIBLE);

			String[] from = new String[] {"Title"};
			int[] to = new int[] {  R.id.gap_anaylsis_row_standard_title };

			standardsAdapter = new Assessment_StandardsCursorAdapter(getActivity(), R.layout.gap_anaylsis_standards_row, cursor, from, to ,
                    getActivity().getApplicationContext(), assessment);

			TextView title = (TextView) view.findViewById(R.id.new_assessment_step3_title);
			title.setText("Set Criteria");

			StandardsList.setAdapter(standardsAdapter);
			StandardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {

					// Each row carries the standard ID in a TextView; it must parse as an int or
					// the tap throws.
					TextView TextStandardID = (TextView) arg1.findViewById(R.id.gap_anaylsis_row_standard_id);

					loadUnitsSelector(Integer.parseInt(TextStandardID.getText().toString()));

					// The filter buttons apply to the standards list only, so they are hidden once
					// the user drills down; loadStandardsSelector shows them again.
					segmentedHolder.setVisibility(View.GONE);
				}
			});
        }
	}

	/**
	 * Units step on flipper child 1, filtered by GAP_FILTER. standardID is final because the row
	 * click handler passes it on to the elements step.
	 */
	private void loadUnitsSelector(final Integer standardID) {

		level = "loadUnitsSelector";
		SelectedStandardID = Integer.toString(standardID);

		if(flipper.getDisplayedChild()!=1){
			flipper.setDisplayedChild(1);
		}

		Cursor cursor = qualsDAO.fetchUnits(userManager.GetLearnerSession().oneFileID, standardID, localStorage.GAP_FILTER, userManager.GetUserSession().serverID);
		getActivity().startManagingCursor(cursor);

		String[] from = new String[] {"Title"};
		int[] to = new int[] {  R.id.gap_anaylsis_row_unit_title };

		unitsAdapter = new Assessment_UnitsCursorAdapter(getActivity(), R.layout.gap_anaylsis_units_row, cursor, from, to ,
                getActivity().getApplicationContext(), assessment);

		TextView progressUnitStandardTitle = (TextView) view.findViewById(R.id.progressUnitStandardTitle);
		// The heading is the standard's title looked up by ID, not text carried over from the
		// tapped row.
		progressUnitStandardTitle.setText(qualsDAO.getStandardTitle(standardID, userManager.GetUserSession().serverID));

		ListView StandardsList = (ListView) this.view.findViewById(R.id.gap_anaylsis_units_selector);
		StandardsList.setAdapter(unitsAdapter);
		StandardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {

				TextView TextStandardID = (TextView) arg1.findViewById(R.id.gap_anaylsis_row_unit_id);
				TextView TextStandardTitle = (TextView) arg1.findViewById(R.id.gap_anaylsis_row_unit_title);

				loadElementsSelector(standardID, TextStandardID.getText().toString(),TextStandardTitle.getText().toString());

			}
		});
	}


	/**
	 * Elements step on child 2. It stores all three selections so that going back from the rules
	 * step can rebuild this list.
	 */
	private void loadElementsSelector(Integer standardID, final String UnitID, final String UnitTitle) {
		level = "loadElementsSelector";
		if(flipper.getDisplayedChild()!=2){
			flipper.setDisplayedChild(2);
		}

		SelectedStandardID = Integer.toString(standardID);
		SelectedUnitID = UnitID;
		SelectedUnitTitle = UnitTitle;

		Cursor cursor = qualsDAO.fetchElements(UnitID, userManager.GetLearnerSession().oneFileID, standardID, localStorage.GAP_FILTER, userManager.GetUserSession().serverID);
		getActivity().startManagingCursor(cursor);

		String[] from = new String[] {"Title"};
		int[] to = new int[] {  R.id.gap_anaylsis_row_element_title };

		elementsAdapter = new Assessment_ElementsCursorAdapter(getActivity(),R.layout.gap_anaylsis_elements_row, cursor, from, to ,
                getActivity().getApplicationContext(), assessment);

		StandardsList = (ListView) this.view.findViewById(R.id.gap_anaylsis_elements_selector);

		TextView unitnametitle = (TextView) view.findViewById(R.id.unitnametitle);
		System.out.println("MY TITLE IS: "+UnitTitle);
		unitnametitle.setText(UnitTitle);

		StandardsList.setAdapter(elementsAdapter);
		StandardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {

				TextView TextStandardID = (TextView) arg1.findViewById(R.id.gap_anaylsis_row_element_id);
				TextView StandardTitle = (TextView) arg1.findViewById(R.id.gap_anaylsis_row_element_title);

				Log.i("Element id test select",""+StandardTitle.getText().toString());
				// The element title saved here becomes the rules screen heading.
				SelectedCriteria =  StandardTitle.getText().toString();

				loadRulesSelector(UnitID, TextStandardID.getText().toString(), SelectedStandardID);
			}
		});
	}


	/**
	 * Rules step on child 3. It collects the element's distinct rule categories and adds each as a
	 * labelled block of rules, then appends the performance-criteria rules without a label. The
	 * header back button goes to goBackToFrameWork, which also leads to onBackPressed.
	 */
	private void loadRulesSelector(String unitID, String ElementID, final String StandardID) {

		Log.i(TAG, "/// LOADING RULES BITCH");

		if(flipper.getDisplayedChild()!=3){
			flipper.setDisplayedChild(3);
		}

		Button frameworkButton = (Button) view.findViewById(R.id.rulesFrameworkButton);
		frameworkButton.setOnClickListener(goBackToFrameWork);

		level = "loadRulesSelector";

		SelectedUnitID = unitID;
		SelectedElementID = ElementID;

        ListView RulesList = (ListView) view.findViewById(R.id.gap_anaylsis_rules_selector);

		System.out.println();
		System.out.println("TESTING "+SelectedCriteria);

		// Keyed by category ID, so a category repeated across rows is added once and keeps the
		// first name seen. HashMap order is unspecified, so the blocks need not follow the query's
		// row order.
		HashMap<String, String> categories = new HashMap<String, String>();
		Cursor categoriesFinder = qualsDAO.fetchRuleCategories(ElementID, userManager.GetLearnerSession().oneFileID, unitID, localStorage.GAP_FILTER, userManager.GetUserSession().serverID);

		// * HEADERS FOR ADAPTER * //
		categoriesFinder.moveToFirst();
		while (!categoriesFinder.isAfterLast()) {
			// Column 4 is read as the category name and column 0 as its ID.
			String categoryName = categoriesFinder.getString(4);
			String categoryID = categoriesFinder.getString(0);

			if(!categories.containsKey(categoryID)){
				categories.put(categoryID, categoryName);
			}

			System.out.println("MY TITLE IS: "+categoryName);


			categoriesFinder.moveToNext();
		}
		categoriesFinder.close();

		this.adapter = new MergeAdapter();

		String[] from = new String[] {"RuleID"};
		int[] to = new int[] {  R.id.gap_anaylsis_row_rule_title };

		Iterator it = categories.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();

			// Rules inside a category are fetched with the literal filter ALL, not GAP_FILTER, so
			// each category shown lists all its rules.
			Cursor Subcursor = qualsDAO.fetchRules2(ElementID, userManager.GetLearnerSession().oneFileID, unitID, pairs.getKey().toString(), "ALL", userManager.GetUserSession().serverID);
			getActivity().startManagingCursor(Subcursor);
			Assessment_RulesCursorAdapter RulesInCategory = new Assessment_RulesCursorAdapter(getActivity(), R.layout.assessment_editor_activity_rules_row, Subcursor,from, to,
                    getActivity().getApplicationContext(), StandardID, assessment);

			// The label is added before its adapter so the header sits directly above that
			// category's rules.
			adapter.addView(buildLabel(pairs.getValue().toString()));
			adapter.addAdapter(RulesInCategory);
			// Removing through the iterator empties the local map as each category is consumed.
			it.remove();
		}

		Cursor PCcursor = qualsDAO.fetchRules_PC(ElementID, userManager.GetLearnerSession().oneFileID, unitID, userManager.GetUserSession().serverID);
		getActivity().startManagingCursor(PCcursor);
		// PC rules get a block only when there are some, and it carries no label.
		if(PCcursor.getCount() > 0 ){
			Assessment_RulesCursorAdapter RulesInPCCategory = new Assessment_RulesCursorAdapter(getActivity(), R.layout.assessment_editor_activity_rules_row, PCcursor,from, to,
                    getActivity().getApplicationContext(), StandardID, assessment);
			adapter.addAdapter(RulesInPCCategory);
		}
		RulesList.setAdapter(adapter);
        TextView rulesTitle = (TextView)view.findViewById(R.id.performance_criteria_title);
		System.out.println("Testing "+rulesTitle.getText().toString());
		rulesTitle.setText(SelectedCriteria);

	}


	/**
	 * Opens the written-evidence editor over the composer for one rule. The dialog is made
	 * non-cancelable while editing, and both button handlers restore it. Assessors look up the
	 * text under the learner session's ID, learners under their own.
	 */
	public void attachWrittenEvidenceToPCCriteriaTest(final String RuleID, String title) {
		level = "attachWrittenEvidenceToPCCriteriaTest";
		setCancelable(false);

		RelativeLayout mainHolder = (RelativeLayout) view.findViewById(R.id.mainCritHolder);
		RelativeLayout WrittenHolder = (RelativeLayout) view.findViewById(R.id.writtenEvidenceHolder);

		TextView current_rule_title = (TextView) view.findViewById(R.id.current_rule_title);

		current_rule_title.setText(title);

		mainHolder.setVisibility(View.GONE);
		WrittenHolder.setVisibility(View.VISIBLE);

		writtenText = (EditText) view.findViewById(R.id.writtenText) ;
		String Description = "";
		if(userManager.GetUserSession().userType == User.ASSESSOR){
			Description = assessmentDAO.getWrittenEvidenceForRule(Integer.toString(userManager.GetLearnerSession().oneFileID), RuleID, Integer.toString(userManager.GetUserSession().serverID), assessment.getDraftID());
		} else if(userManager.GetUserSession().userType == User.LEARNER){
			Description = assessmentDAO.getWrittenEvidenceForRule(Integer.toString(userManager.GetUserSession().oneFileID), RuleID, Integer.toString(userManager.GetUserSession().serverID), assessment.getDraftID());
		}

		// Existing text is loaded into the editor; an empty result clears it, so text from the
		// previous rule is not left behind.
		if(!Description.equalsIgnoreCase("")){
			writtenText.setText(Description);
		} else {
			writtenText.setText("");
		}

		// The button is hidden; its handler returns to the composer without saving and makes the
		// dialog cancelable again.
		Button evidenceCompleteButton = (Button) view.findViewById(R.id.evidenceCompleteButton);
		evidenceCompleteButton.setVisibility(View.GONE);
		evidenceCompleteButton.setOnClickListener(new OnClickListener(){

			public void onClick(View view) {
				Log.i(TAG, "Cancel button pressed");
				attachEvidenceToPCCriteria();
				setCancelable(true);
			}
		});

		Button evidenceSaveButton = (Button) view.findViewById(R.id.evidenceSaveButton);
		evidenceSaveButton.setOnClickListener(new OnClickListener(){

			public void onClick(View view) {
				// With no draft ID yet, the assessment is saved as a draft first, so the insert
				// below runs only after saveDraft has had the chance to assign one.
				if(assessment.getDraftID().equals("")){
					assessment.saveDraft(getActivity().getApplicationContext(),dbHelper,userManager.GetUserSession().serverID, userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().oneFileID);
				}

				// Same ID choice as when loading: the learner session's ID for assessors, the
				// user's own for learners.
				if(userManager.GetUserSession().userType == User.ASSESSOR){
					assessmentDAO.insertPCWrittenEvidence(Integer.toString(userManager.GetLearnerSession().oneFileID),RuleID,Integer.toString(userManager.GetUserSession().serverID),writtenText.getText().toString(), assessment.getDraftID());
				} else if(userManager.GetUserSession().userType == User.LEARNER){
					assessmentDAO.insertPCWrittenEvidence(Integer.toString(userManager.GetUserSession().oneFileID),RuleID,Integer.toString(userManager.GetUserSession().serverID),writtenText.getText().toString(), assessment.getDraftID());
				}
				// Returning to the composer builds a new adapter, which reads the written evidence
				// just stored.
				setCancelable(true);
				attachEvidenceToPCCriteria();

			}
		});
	}

	/**
	 * Hides the attach-evidence header strip that the evidence picker shows.
	 */
	private void resetHeaderButtons() {
		LinearLayout attachEvidenceButtonHolder = (LinearLayout) view.findViewById(R.id.attachToCriteriaHolder);
		attachEvidenceButtonHolder.setVisibility(View.GONE);
	}

	/**
	 * Reopens the picker for the rule whose attach button was last tapped and attaches the first
	 * evidence row to it.
	 */
	public void attachEvidenceToPCCriteriaTest(){

		attachEvidenceToPCCriteriaTest(lastRuleClicked,true);
	}

	/**
	 * Evidence picker on flipper child 5 for one rule. It lists the learner's evidence: a tap
	 * toggles an item on the rule through the assessment, and a long tap opens the file in a
	 * viewer. With selectLastEvidence true, the first row of the evidence cursor is attached
	 * before the list is built. Done launches the host's add-evidence flow.
	 */
	public void attachEvidenceToPCCriteriaTest(final String RuleID, boolean selectLastEvidence) {
		Log.i(TAG,"//// attachEvidenceToPCCriteriaTest..... ");

    	EvidenceDAO evidenceDAO = new EvidenceDAO(getActivity().getApplicationContext());
		level = "attachEvidenceToPCCriteriaTest";

		LinearLayout attachEvidenceButtonHolder = (LinearLayout) view.findViewById(R.id.attachToCriteriaHolder);
		attachEvidenceButtonHolder.setVisibility(View.VISIBLE);

		doneButton = (ImageButton) view.findViewById(R.id.doneSelectingButton);
		doneButton.setVisibility(View.VISIBLE);


		if(flipper.getDisplayedChild()!=5) {
			flipper.setDisplayedChild(5);
		}
		Log.i(TAG, "Flipper level: " + flipper.getDisplayedChild());

        // Done launches the host's add-evidence flow instead of moving between steps.
        doneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				((AssessmentEditorActivity) getActivity()).launchAddNewEvidenceFragmentForPerCriteria();
			}
		});

		Button backButton = (Button) view.findViewById(R.id.rulesFrameworkButton);
		// Back reverses the slide direction for one transition, returns to the composer, and then
		// restores the forward animations.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				flipper.setOutAnimation(AppStorage.outToRightAnimation());
				flipper.setInAnimation(AppStorage.inFromLeftAnimation());

				resetHeaderButtons();
				attachEvidenceToPCCriteria();

				flipper.setInAnimation(AppStorage.inFromRightAnimation());
				flipper.setOutAnimation(AppStorage.outToLeftAnimation());
			}
		});

		if(showEvidenceToolTip){
			Toast.makeText(getActivity(), "Long click on evidence to preview", Toast.LENGTH_LONG).show();
			showEvidenceToolTip = false;
		}

		// Get the Evidence
        Cursor cursor = evidenceDAO.fetchLearnerEvidence(Integer.parseInt("0"), userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID , userManager.GetUserSession().oneFileID);

		// Automatically add the first evidence row to the criteria
		if(selectLastEvidence) {
			// Columns 0, 1 and 2 of the evidence cursor are read as ID, title and type; nothing is
			// attached when the cursor is empty.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				EvidenceRecord er = new EvidenceRecord();
				er.EvidenceTitle = cursor.getString(1);
				er.EvidenceID = cursor.getInt(0);
				er.Type = cursor.getString(2);

				assessment.updateEvidenceToPcCriteria(RuleID, er);

			}
		}

		getActivity().startManagingCursor(cursor);

        String[] from = new String[] {"fileTitle"};
        int[] to = new int[] {  R.id.evidence_room_item_row_title };
        // Private pictures directory handed to the row adapter; the long-click handler rebuilds
        // the same path.
        String app_dir = new ContextWrapper(getActivity().getApplicationContext()).getDir("pictures", Context.MODE_PRIVATE).getAbsolutePath();

        final PCEvidenceSelectCursorAdapter evidence = new PCEvidenceSelectCursorAdapter(getActivity(),
				R.layout.pc_add_evidence_row, cursor, from, to, app_dir,
				getActivity().getApplicationContext(),
				RuleID, assessment);


        ListView EvidenceSelectList = (ListView) view.findViewById(R.id.new_assessment_eveidence_select_list);
        EvidenceSelectList.setAdapter(evidence);

		EvidenceSelectList.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
			{

				TextView TextEvidenceID = (TextView) arg1.findViewById(R.id.evidence_room_item_row_id);

				String idString = TextEvidenceID.getText().toString();
				// The parsed ID is held in a float, so file names carry a decimal part: ID 12
				// appears as 12.0 in the paths below, for example OneFile_Photo_12.0.png.
				float id =Integer.parseInt(idString);
				Log.i(TAG, "ID= " + id);

				// Types other than photo, audio and video keep this default: the private pictures
				// directory with MIME type image/jpg.
				File directory = new ContextWrapper(getActivity().getApplicationContext()).getDir("pictures", Context.MODE_PRIVATE);
				String app_dir2 = directory.getAbsolutePath();
				File file = new File(app_dir2, id + ".png");

				TextView TextEvidenceType = (TextView) arg1.findViewById(R.id.evidence_room_item_row_type);
				String evidenceType = TextEvidenceType.getText().toString();
				Log.i(TAG, "Evidence TYpe = " + evidenceType);


				String filetype = "image/jpg";
				if (evidenceType.equalsIgnoreCase("photo")) {
					file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".png");
					filetype = "image/png";
				} else if (evidenceType.equalsIgnoreCase("audio")) {
					file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav");
					filetype = "audio/wav";
				} else if (evidenceType.equalsIgnoreCase("video")) {
					file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4");
					filetype = "video/mp4";
				}


				// Audio falls back to a .3gp file of the same name stem when no .wav file exists.
				if (evidenceType.equalsIgnoreCase("audio")) {
					if (!file.exists()) {
						file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".3gp");
					}
				}

				// ACTION_VIEW lets another app show the file. Returning true consumes the long
				// click, so the item click does not also fire.
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);

				String filetype2 = filetype;
				Uri fileUri = Uri.fromFile(file);
				intent.setDataAndType(fileUri, filetype2);

				startActivity(intent);

				return true;
			}
		});

        EvidenceSelectList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                TextView TextEvidenceID = (TextView) arg1.findViewById(R.id.evidence_room_item_row_id);
                TextView TextEvidenceTitle = (TextView) arg1.findViewById(R.id.pc_add_evidence_title);
				TextView TextEvidenceType = (TextView) arg1.findViewById(R.id.evidence_room_item_row_type);
				ImageView evidenceTick = (ImageView) arg1.findViewById(R.id.evidenceTick);

                Log.i("evidence click",""+TextEvidenceID.getText());

				String Type = TextEvidenceType.getText().toString();
				// An empty type is stored as All.
				if (Type.equalsIgnoreCase("")){
					Type = "All";
				}

				EvidenceRecord er = new EvidenceRecord();
				er.EvidenceTitle = TextEvidenceTitle.getText().toString();
				er.EvidenceID = Integer.parseInt(TextEvidenceID.getText().toString());
				er.Type = Type;
				// A true result from updateEvidenceToPcCriteria is drawn as unselected (normal
				// text, tick hidden); false is drawn bold with Selected appended and the tick
				// shown.
				if(assessment.updateEvidenceToPcCriteria(RuleID, er)){
					Log.i(TAG,"Evidence Not Found - adding");
					TextEvidenceTitle.setTypeface(null, Typeface.NORMAL);
					evidenceTick.setVisibility(View.GONE);
				} else {
					Log.i(TAG,"Evidence Found");
					TextEvidenceTitle.setTypeface(null, Typeface.BOLD);
					TextEvidenceTitle.setText(TextEvidenceTitle.getText().toString()+" Selected");
					evidenceTick.setVisibility(View.VISIBLE);
				}

				// The adapter is notified so rows rebind, and the composer list gets a new adapter
				// so its evidence counters reflect the change.
				evidence.notifyDataSetChanged();

				PClsComposer = (AmazingListView) view.findViewById(R.id.PcCritListView);
				PClsComposer.setAdapter(new PCRulesSectionAdapter());
            }
        });

	}

	/**
	 * Builds a label for a list divider
	 *
	 */
	private View buildLabel(String labelText) {
		TextView result = new TextView(getActivity());

		result.setBackgroundResource(R.color.bgGrey);
		result.setTextColor(Color.BLACK);
		result.setGravity(Gravity.CENTER);
		result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// Newlines in category names become spaces, so the label stays on one line.
		result.setText(labelText.replace("\n", " "));

		return (result);
	}


	/**
	 * Steps back one level by setting level to the parent step and calling refreshScreen, with the
	 * flipper animations reversed for that transition and restored afterwards. From the composer,
	 * the standards list or any unlisted level it closes the dialog. From the written-evidence
	 * editor or the evidence picker it returns to the composer.
	 */
	public void onBackPressed() {

		// Records the back press through the database helper's debug log at level 8.
		this.dbHelper.logDebug(0,0,"select criteria fragment - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);

		Log.i(TAG, "onBackPressed()");
		Log.i(TAG, "Level: " + level);

		if(level.equals("loadUnitsSelector")){
			level = "loadStandardsSelector";
			flipper.setOutAnimation(AppStorage.outToRightAnimation());
			flipper.setInAnimation(AppStorage.inFromLeftAnimation());
			refreshScreen();
			flipper.setInAnimation(AppStorage.inFromRightAnimation());
			flipper.setOutAnimation(AppStorage.outToLeftAnimation());
		} else if(level.equals("loadElementsSelector")){
			level = "loadUnitsSelector";
			flipper.setOutAnimation(AppStorage.outToRightAnimation());
			flipper.setInAnimation(AppStorage.inFromLeftAnimation());
			refreshScreen();
			flipper.setInAnimation(AppStorage.inFromRightAnimation());
			flipper.setOutAnimation(AppStorage.outToLeftAnimation());
		} else if(level.equals("loadRulesSelector")){
			level = "loadElementsSelector";
			flipper.setOutAnimation(AppStorage.outToRightAnimation());
			flipper.setInAnimation(AppStorage.inFromLeftAnimation());
			refreshScreen();
			flipper.setInAnimation(AppStorage.inFromRightAnimation());
			flipper.setOutAnimation(AppStorage.outToLeftAnimation());
		} else if(level.equals("loadIndividualRule")){
			level = "loadRulesSelector";
			flipper.setOutAnimation(AppStorage.outToRightAnimation());
			flipper.setInAnimation(AppStorage.inFromLeftAnimation());
			refreshScreen();
			flipper.setInAnimation(AppStorage.inFromRightAnimation());
			flipper.setOutAnimation(AppStorage.outToLeftAnimation());
		} else if(level.equals("attachEvidenceToPCCriteria")){
			dismiss();
		} else if(level.equals("attachWrittenEvidenceToPCCriteriaTest") || level.equals("attachEvidenceToPCCriteriaTest") ) {
			flipper.setOutAnimation(AppStorage.outToRightAnimation());
			flipper.setInAnimation(AppStorage.inFromLeftAnimation());
			resetHeaderButtons();
			attachEvidenceToPCCriteria();
			flipper.setInAnimation(AppStorage.inFromRightAnimation());
			flipper.setOutAnimation(AppStorage.outToLeftAnimation());

		}
		else {
			dismiss();
		}
	}

	/**
	 * Back button for the rules screen; it takes the same path as the hardware back key.
	 */
	private OnClickListener goBackToFrameWork = new OnClickListener(){

		public void onClick(View v) {
			Log.i(TAG, "Framework Button Pressed");
			onBackPressed();
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group == segmentedRG) {
			if (checkedId == R.id.show_all_button) {
				showAll.setTextColor(getResources().getColor(R.color.nomadblue)); // highlight show all
				completed.setTextColor(getResources().getColor(R.color.White));
				notCompleted.setTextColor(getResources().getColor(R.color.White));
				notRequired.setTextColor(getResources().getColor(R.color.White));

				showAll.setEnabled(false);
				completed.setEnabled(true);
				notCompleted.setEnabled(true);
				notRequired.setEnabled(true);

				localStorage.GAP_FILTER = "ALL";
				loadStandardsSelector();
			} else if (checkedId == R.id.complete_button) {
				showAll.setTextColor(getResources().getColor(R.color.White));
				completed.setTextColor(getResources().getColor(R.color.nomadblue)); // highlight completed
				notCompleted.setTextColor(getResources().getColor(R.color.White));
				notRequired.setTextColor(getResources().getColor(R.color.White));

				showAll.setEnabled(true);
				completed.setEnabled(false);
				notCompleted.setEnabled(true);
				notRequired.setEnabled(true);

				localStorage.GAP_FILTER = "COMPLETED";
				loadStandardsSelector();
			} else if (checkedId == R.id.not_complete_button) {
				showAll.setTextColor(getResources().getColor(R.color.White));
				completed.setTextColor(getResources().getColor(R.color.White));
				notCompleted.setTextColor(getResources().getColor(R.color.nomadblue)); // highlight not completed
				notRequired.setTextColor(getResources().getColor(R.color.White));

				showAll.setEnabled(true);
				completed.setEnabled(true);
				notCompleted.setEnabled(false);
				notRequired.setEnabled(true);

				localStorage.GAP_FILTER = "NOT_COMPLETED";
				loadStandardsSelector();
			} else if (checkedId == R.id.not_required_button) {
				showAll.setTextColor(getResources().getColor(R.color.White));
				completed.setTextColor(getResources().getColor(R.color.White));
				notCompleted.setTextColor(getResources().getColor(R.color.White));
				notRequired.setTextColor(getResources().getColor(R.color.nomadblue)); // highlight not required

				showAll.setEnabled(true);
				completed.setEnabled(true);
				notCompleted.setEnabled(true);
				notRequired.setEnabled(false);

				localStorage.GAP_FILTER = "NOT_REQUIRED";
				loadStandardsSelector();
			}
		}
	}

	/**
	 * Composer adapter: flattens PcCriteriaData's list of (section title, criteria) pairs into one
	 * positioned list with section headers. The data is read once when the adapter is built, so
	 * callers create a new adapter to see changes.
	 */
	private class PCRulesSectionAdapter extends AmazingAdapter {

        PcCriteriaData data = new PcCriteriaData(assessment, dbHelper, localStorage);
        List<Pair<String, List<AssessmentCriteriaPC>>> all = data.getAllData();

        @Override
        public int getCount() {
            // Total rows is the sum of all section sizes; sections of 2 and 3 criteria give 5.
            int res = 0;
            for (int i = 0; i < all.size(); i++) {
                res += all.get(i).second.size();
            }
            return res;
        }

        @Override
        public AssessmentCriteriaPC getItem(int position) {
            // Walks the sections, keeping c as the index of each section's first item. Example
            // with sizes 2 and 3 and position 3: the first section covers 0 to 1, c becomes 2, and
            // 3 falls in 2 to 4, so item 1 of section 1 is returned. Positions past the end give
            // null.
            int c = 0;
            for (int i = 0; i < all.size(); i++) {
                if (position >= c && position < c + all.get(i).second.size()) {
                    return all.get(i).second.get(position - c);
                }
                c += all.get(i).second.size();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Left empty: every criterion is already loaded, so there are no further pages to fetch.
         */
        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position,
                                         boolean displaySectionHeader) {
            // When displaySectionHeader is true, the row's own header shows the title of the
            // section that position belongs to.
            if (displaySectionHeader) {
                view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
                lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
            } else {
                view.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }

        @Override
        @SuppressLint("InflateParams") public View getAmazingView(int position, View convertView,
                                                                  ViewGroup parent) {
            View res = convertView;
            // Reuses the recycled row when there is one and inflates pc_rule_row otherwise.
            if (res == null) res = getActivity().getLayoutInflater().inflate(R.layout.pc_rule_row, null);

            if (getItem(position) != null){
                final AssessmentCriteriaPC method = getItem(position);

                TextView tvfila = (TextView) res.findViewById(R.id.gap_anaylsis_row_rule_title);
                ImageButton attachEvidenceButton = (ImageButton) res.findViewById(R.id.attachEvidenceButton);
                EditText writtenEvidence = (EditText) res.findViewById(R.id.writtenEvidence);
                TextView evidenceCounter = (TextView) res.findViewById(R.id.evidenceCounter);


                // Written evidence is read from the DAO on every bind, under the learner session's
                // ID and the current draft. It is copied into the criterion's WrittenEvidence with
                // newlines turned into commas.
                String	Description = assessmentDAO.getWrittenEvidenceForRule(Integer.toString(userManager.GetLearnerSession().oneFileID), method.RuleID, Integer.toString(userManager.GetUserSession().serverID), assessment.getDraftID());

                tvfila.setText(method.Title);

                if(!Description.equalsIgnoreCase("")){
                    Description = Description.replace("\n", ", ");
                    writtenEvidence.setText(Description);
                    method.WrittenEvidence = Description;
                } else {
                    writtenEvidence.setText("");
                    method.WrittenEvidence = "";
                }

                // A tap on the written field opens the full editor for this rule.
                writtenEvidence.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "writtenEvidence clicked");
                        attachWrittenEvidence(method.RuleID, method.Title);
                    }
                });

                attachEvidenceButton.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // Remembered so the no-argument attachEvidenceToPCCriteriaTest can reopen
                        // the picker for this rule.
                        lastRuleClicked = method.RuleID;
                        attachEvidence(method.RuleID);
                    }
                });
                // The counter is hidden when the criterion has no evidence and otherwise shows how
                // many items are attached.
                if (method.Evidence.isEmpty()) {
                    evidenceCounter.setVisibility(View.GONE);
                } else  {
                    evidenceCounter.setVisibility(View.VISIBLE);
                    int evidenceCount = method.Evidence.size();
                    String evidenceCountAsString = Integer.toString(evidenceCount);
                    evidenceCounter.setText(evidenceCountAsString);
                }
            }

            return res;
        }

		/**
		 * Opens the picker without attaching anything automatically.
		 */
		private void attachEvidence(String RuleID) {
			attachEvidenceToPCCriteriaTest(RuleID,false);
		}

		private void attachWrittenEvidence(String RuleID, String Title) {

			attachWrittenEvidenceToPCCriteriaTest(RuleID, Title);
		}

        @Override
        public void configurePinnedHeader(View header, int position,
                                          int alpha) {

            TextView lSectionHeader = (TextView) header;
            lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
			// alpha << 24 puts alpha in the top byte of an ARGB int over the fixed RGB value, so
			// the background and the black text fade together. The header is then hidden, leaving
			// only the per-row headers from bindSectionHeader visible.
			lSectionHeader.setBackgroundColor(alpha << 24 | (0xd1d7dd));
			lSectionHeader.setTextColor(alpha << 24 | 0);

			lSectionHeader.setVisibility(View.GONE);

        }
        @Override
        public int getPositionForSection(int section) {
            // Out-of-range sections are clamped to the first or last. Example with sizes 2 and 3:
            // section 1 returns 2. With no sections the clamp gives -1, the loop does not run, and
            // 0 is returned.
            if (section < 0) section = 0;
            if (section >= all.size()) section = all.size() - 1;
            int c = 0;
            for (int i = 0; i < all.size(); i++) {
                if (section == i) {
                    return (c);
                }
                c += all.get(i).second.size();
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Same walk as getItem, but it returns the section index; positions past the end
            // return -1.
            int c = 0;
            for (int i = 0; i < all.size(); i++) {
                if (position >= c && position < c + all.get(i).second.size()) {
                    return i;
                }
                c += all.get(i).second.size();
            }
            return -1;
        }

        @Override
        public String[] getSections() {
            // Section titles with newlines replaced by spaces, indexed like the sections in all.
            String[] res = new String[all.size()];
            for (int i = 0; i < all.size(); i++) {
                res[i] = all.get(i).first.replace('\n', ' ');
            }
            return res;
        }
    }

}
