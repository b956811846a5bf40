/*
 * Runs the editor screen for one assessment plan. onCreate either loads a saved plan from the
 * planID extra or builds a new or template-based plan into the static mAssessmentPlan, and keeps a
 * snapshot in mAssessmentPlanCopy; setUpUI then binds the views, visit controls, custom form
 * fields and task lists to that plan. Edits flow back into the plan through spinner, text, date,
 * signature and feedback callbacks, and saveData pushes form widget values into their items before
 * any validation, comparison or save. A save runs savePlan, saveDetails (which stores the visit
 * first), saveAssessmentPlan, then setUpSavingLogData to write each custom form's log as XML, and
 * finally refreshes the snapshot that detectChangesToPlan compares against on back. lockMode makes
 * the plan read-only and switches the menu between Save, Unlock and Reject; unlocking clears the
 * signatures and saves again.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.net.ParseException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.AssessmentMethod;
import uk.co.cyravan.assessoroffline.NomadActivityNoSideMenu;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.AddTextOrAudioInterface;
import uk.co.cyravan.assessoroffline.assessment.AssessmentFeedbackFragment;
import uk.co.cyravan.assessoroffline.assessment.DatePickerFragment;
import uk.co.cyravan.assessoroffline.assessment.DateSetInterface;
import uk.co.cyravan.assessoroffline.assessment.DateSetListener;
import uk.co.cyravan.assessoroffline.assessment.SelectCriteriaFragment;
import uk.co.cyravan.assessoroffline.assessment.formitems.FormCallbackInterface;
import uk.co.cyravan.assessoroffline.assessment.formitems.FormControlFactory;
import uk.co.cyravan.assessoroffline.assessment.formitems.MultiLineTextField;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadCheckBox;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadFormItem;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadLabel;
import uk.co.cyravan.assessoroffline.assessment.formitems.SingleLineTextField;
import uk.co.cyravan.assessoroffline.assessment.formitems.attachments.NomadAttachment;
import uk.co.cyravan.assessoroffline.assessment.formitems.datatable.NomadDataTable;
import uk.co.cyravan.assessoroffline.assessment.formitems.date.NomadDatePicker;
import uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems.MultiChoiceItem;
import uk.co.cyravan.assessoroffline.assessment.formlog.NomadLog;
import uk.co.cyravan.assessoroffline.assessment.signatures.NewSignatureFragment;
import uk.co.cyravan.assessoroffline.assessment.signatures.SaveSignatureInterface;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.PlanOutcomeRecord;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;
import uk.co.cyravan.assessoroffline.db.FormAndLogDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.evidence.NewEvidenceFragment;
import uk.co.cyravan.assessoroffline.evidence.NewEvidenceFragmentCallback;
import uk.co.cyravan.assessoroffline.evidence.SaveEvidenceActivity;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroup;
import uk.co.cyravan.assessoroffline.formsAndLogs.FormXMLData;
import uk.co.cyravan.assessoroffline.formsAndLogs.LogXMLData;
import uk.co.cyravan.assessoroffline.formsAndLogs.Parser;
import uk.co.cyravan.assessoroffline.formsAndLogs.SectionXMLData;
import uk.co.cyravan.assessoroffline.review.Visit;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class AssessmentPlanEditorActivity extends NomadActivityNoSideMenu implements FormCallbackInterface, SaveSignatureInterface, NewEvidenceFragmentCallback, AlertDialogCallback, DateSetInterface, RejectionInterface, FeedbackInterface, TaskCallbackInterface {
	private final String TAG = "AssessPlanEditrActivity";

	/**
	 * Public and static, so the plan being edited belongs to the class rather than to this
	 * instance; every method here reads and writes this one object.
	 */
	public static AssessmentPlan mAssessmentPlan;
	/**
	 * Snapshot of the plan, taken on load and again at the end of each saveAssessmentPlan;
	 * detectChangesToPlan compares the live plan with it to decide whether leaving needs a save
	 * prompt.
	 */
	public static AssessmentPlan mAssessmentPlanCopy;

	private UserManager userManager;

	private AssessmentDAO assessmentDAO;
	private QualsDAO qualsDAO;

	/**
	 * True when the plan is read-only here: set on load for an assessor once the assessor signed
	 * date exists and for a learner opening a saved plan, set again after a signature, and cleared
	 * only by the unlock confirmation (task 6).
	 */
	private boolean lockMode = false;
	/**
	 * Local _id of the template row read last in loadAssessmentPlanFromTemplate; it selects the
	 * task templates and the template evidence to copy into the new plan.
	 */
	private int newPlanID;
	/**
	 * Local plan ID as a string; null for a new plan until a save sets it from the plan's local
	 * ID, and form log names are built from it as "planID.formID".
	 */
	private String intentPlanID;

	private SelectCriteriaFragment selectCriteriaFragment;
	private NewSignatureFragment sigFragment;
	private AttachEvidencePlanFragment attachEvidenceFragment;
	
	private boolean assessorHasSigned;
	/**
	 * Centre setting read from the session; when true, new plans get the merged mode ID, which
	 * hides the future planned section and changes the task type the tasks fragment is opened
	 * with.
	 */
	public static Boolean newAssessmentPlanTasks = false;

	private boolean learnerHasSigned = false;
	private boolean PerCriteriaAssessment = false;
	/**
	 * Set when a form field asks for an attachment, cleared by resetFormLstAttachment, and passed
	 * to SaveEvidenceActivity with every captured or picked file.
	 */
	private boolean formListAttachment = false;
	private String assessorName;
	private String learnerName;
	
	public boolean customFormAttachment;
	/**
	 * True when the forms shown come only from the learner's own forms rather than from forms
	 * saved against this plan; it makes setUpForms read learner forms and gives each log a local
	 * ID of -1 so the first save inserts new rows.
	 */
	private boolean onlyLearnerFormsFound = false;
	private OneFileDbAdapter dbHelper;
	
	private TextView tasksTotal, futurePlannedAssessmentsTotal;
	private TextView assessorFeedback, learnerFeedback, issuesArrising;
	private TextView assessorSign, learnerSign;
	private EditText assessmentPlanTitle;
	private TextView evidence_attached;
	private Spinner visitSpinner;
	private Spinner outcomeSpinner;
	
	private Menu optionsMenu;
	private MenuInflater inflater;
	private boolean loadFromTemplate = false;

	private String menuText;

	private AppStorage localStorage;
	private SharedPreferences shared;
	private SegmentedRadioGroup segmentedRG;
	private boolean unlockPlan = false;
	/**
	 * Last state of the upload-ready toggle; each save passes it to setPlanAsReadyToSync so the
	 * sync flag follows the toggle.
	 */
	private boolean isItChecked = false;

	private boolean deletePlan = false;
	/**
	 * Set by detectChangesToPlan when either the plan or the form items differ from their
	 * snapshots.
	 */
	private boolean changesToPlan = false;
	private boolean newAssessmentPlan = false;
	private boolean duplicate;

	private ArrayAdapter<String> itemAdapter;
	/**
	 * Display strings for current tasks behind itemAdapter; holds a single "None selected" entry
	 * when there are none.
	 */
	private  ArrayList<String> itemArray;
	public LinearLayout.LayoutParams lpBefore;
	public LinearLayout.LayoutParams lpAfter;
	
	private ArrayAdapter<String> futureItemAdapter;
	/**
	 * Display strings for future planned tasks behind futureItemAdapter, with the same "None
	 * selected" placeholder rule.
	 */
	private  ArrayList<String> futureItemArray;
	public List<Integer> listOfTaskPositions = new ArrayList<>();
	public List<Integer> listOfFutureTaskPositions = new ArrayList<>();

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "/// onCreate");
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the plan is open, since signing and form filling can take a
		// while.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.assessment_plan_editor);
        getWindow().setWindowAnimations(0);
        // The DAOs, storage and database helper are created before loading because both load paths
        // and the template copy use them.
        assessmentDAO = new AssessmentDAO(getApplicationContext());
		localStorage = (AppStorage) getApplicationContext();
		qualsDAO = new QualsDAO(getApplicationContext());
		formDB = new FormAndLogDAO(getApplicationContext());
		userManager = localStorage.userManager;
		// A planID extra means open a saved plan; without it a new or template plan is built, with
		// assessmentType and templateID choosing which.
		intentPlanID = getIntent().getStringExtra("planID");
    	assessmentType = getIntent().getIntExtra("assessmentType", 0);
    	templateID = getIntent().getIntExtra("templateID", 0);
		// Looked up before loading because loadAssessmentPlan writes the evidence count into this
		// view.
		evidence_attached = (TextView) findViewById(R.id.evidence_attached_total);
		dbHelper = OneFileDbAdapter.getInstance(this);
		// Created here, before setUpUI, because setUpOutcomeSpinner appends to it.
		outcomeTypes = new ArrayList<String>();
		
		
		// A missing session or centre settings object throws NullPointerException, which is taken
		// to mean the merged setting is off.
		try
		{
		    newAssessmentPlanTasks = userManager.GetUserSession().getCenterSettings().assessmentPlanTasksMerged;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		    newAssessmentPlanTasks = false;
		}
		
		if (intentPlanID != null) {
			loadAssessmentPlan();
		}
		else {
			loadNewPlanOrPlanTemplate();
		}
		// setUpUI comes last because every view it fills reads from the plan loaded above.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setUpUI();
	}
	
	/**
	 * Loads the saved plan for the current server and centre, snapshots it, chooses the assessor
	 * name to display and decides whether the screen starts locked.
	 */
	private void loadAssessmentPlan() {
		editMode = true;
		mAssessmentPlan = assessmentDAO.loadAssessmentPlan(intentPlanID, userManager.GetUserSession().serverID, userManager.GetUserSession().centreID);
		mAssessmentPlanCopy = new AssessmentPlan(mAssessmentPlan);
		Log.i(TAG, "/// mAssessmentPlan.getModeID(): " + mAssessmentPlan.getModeID());

		// An assessor sees their own name; anyone else sees the name stored on the plan, or the
		// word "Assessor" when that is null or empty.
		if (userManager.GetUserSession().userType == User.ASSESSOR) {
			assessorName = userManager.GetUserSession().firstname + " " + userManager.GetUserSession().lastname;
		}
		else {
			if (mAssessmentPlan.getAssessorName() == null || mAssessmentPlan.getAssessorName().equals("")) {
				assessorName = "Assessor";
			}
			else {
				assessorName = mAssessmentPlan.getAssessorName();
			}
		}

		evidence_attached.setText("" + mAssessmentPlan.getNumberOfEvidenceAttachments());
		// Lock rule on load: an assessor is locked out once the assessor signed date is set, a
		// learner is always locked, and any other user type edits freely.
		if (userManager.GetUserSession().userType == User.ASSESSOR && mAssessmentPlan.getAssessorSignedDate() != null) {
			lockMode = true;
		}
		else if (userManager.GetUserSession().userType == User.LEARNER) {
			lockMode = true;
		}
		else {
			lockMode = false;
		}			
	}
	
	/**
	 * Builds the plan for a screen opened without a planID; editMode stays false here, so the plan
	 * is treated as unsaved until the first save.
	 */
	private void loadNewPlanOrPlanTemplate()
	{
		try
		{
			// Same fallback as in onCreate: a missing session or settings object counts as the
			// merged setting being off.
			newAssessmentPlanTasks = userManager.GetUserSession().getCenterSettings().assessmentPlanTasksMerged;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			newAssessmentPlanTasks = false;
		}

		newAssessmentPlan = true;
		assessorName = userManager.GetUserSession().firstname + " " + userManager.GetUserSession().lastname;
		// Template path: a blank plan is filled from the template tables before the snapshot is
		// taken, so template values do not count as user changes.
		if(assessmentType == NomadConstants.ASSESSMENT_PLAN_TEMPLATE)
		{
			lockMode = false;
			mAssessmentPlan = new AssessmentPlan(dbHelper);
			loadAssessmentPlanFromTemplate(mAssessmentPlan);
			mAssessmentPlanCopy = new AssessmentPlan(mAssessmentPlan);
		}
		else
		{
			// Blank-plan path: the plan gets the signed-in user's name and a mode ID chosen from
			// the merged setting.
			if(assessmentType != NomadConstants.NEW_ASSESSMENT_PLAN)
			{
				lockMode = false;
				editMode = false;
				mAssessmentPlan = new AssessmentPlan(dbHelper);
				mAssessmentPlan.setAssessorName(userManager.GetUserSession().firstname + " " + userManager.GetUserSession().lastname);
				mAssessmentPlan.setModeID(newAssessmentPlanTasks ? NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED:NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL);
				// The new plan's local ID is one more than the largest _id in assessment_plans;
				// with a largest _id of 41 the plan gets 42.
				String MY_QUERY = "SELECT MAX(_id) AS max_id FROM assessment_plans";
				Cursor cursor = dbHelper.getDB().rawQuery(MY_QUERY, null);
				int id = 0;
				if (cursor.moveToFirst()) {
					do {
						id = cursor.getInt(0);
					} while(cursor.moveToNext());
				}
				cursor.close();
				mAssessmentPlan.setLocalID(id + 1);
				mAssessmentPlanCopy = new AssessmentPlan(mAssessmentPlan);
			}
		}
	}

	/**
	 * Copies a plan template into the given plan: title, issues arising, template ID, feedback and
	 * mode from the template row, then one new task per task template row, and finally the
	 * template's evidence.
	 */
	private void loadAssessmentPlanFromTemplate(AssessmentPlan mAssessmentPlan)
	{
		Log.i(TAG, "/// loadAssessmentPlanFromTemplate");

		loadFromTemplate = true;

		Cursor AssessmentPlanTemplates = assessmentDAO.selectSpecificAssessmentPlanTemplate(templateID);
		Log.i(TAG, "/// AssessmentPlanTemplates: " + AssessmentPlanTemplates.getCount());
		if (AssessmentPlanTemplates.getCount() > 0)
		{
			AssessmentPlanTemplates.moveToFirst();
			// Each template row overwrites the plan fields and newPlanID, so if several rows come
			// back the last one wins.
			while (AssessmentPlanTemplates.isAfterLast() == false)
			{
				Integer _id = AssessmentPlanTemplates.getInt(AssessmentPlanTemplates.getColumnIndex("_id"));
				mAssessmentPlan.setTitle(AssessmentPlanTemplates.getString(AssessmentPlanTemplates.getColumnIndex("title")));
				mAssessmentPlan.setIssuesArising(AssessmentPlanTemplates.getString(AssessmentPlanTemplates.getColumnIndex("issues_arising")));
				mAssessmentPlan.setTemplateID(AssessmentPlanTemplates.getInt(AssessmentPlanTemplates.getColumnIndex("onefile_id")));
				mAssessmentPlan.setAssessorFeedback(AssessmentPlanTemplates.getString(AssessmentPlanTemplates.getColumnIndex("feedback_all_learners")));

				int modeID = AssessmentPlanTemplates.getInt(AssessmentPlanTemplates.getColumnIndex("modeID"));
				// Templates without a mode are treated as normal mode.
				if(modeID == NomadConstants.ASSESSMENT_PLAN_MODE_ID_NOT_SET)
				{
					modeID = NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL;
				}
				mAssessmentPlan.setModeID(modeID);

				newPlanID = _id;

				// Move to next
				AssessmentPlanTemplates.moveToNext();
			}
		}
		AssessmentPlanTemplates.close();

		// newPlanID, set in the loop above, selects which task templates belong to the chosen
		// template.
		Cursor AssessmentPlanTaskTemplates = assessmentDAO.selectSpecificAssessmentPlanTaskTemplate(newPlanID);
		List<AssessmentTask> tasksToReturn = new LinkedList<AssessmentTask>();

		if (AssessmentPlanTaskTemplates.getCount() > 0)
		{
			AssessmentPlanTaskTemplates.moveToFirst();
			while (AssessmentPlanTaskTemplates.isAfterLast() == false)
			{
				Integer _id = null;
				String desc = AssessmentPlanTaskTemplates.getString(AssessmentPlanTaskTemplates.getColumnIndex("description"));
				String SelectedUnitsIds = AssessmentPlanTaskTemplates.getString(AssessmentPlanTaskTemplates.getColumnIndex("selected_units_elements"));
				Integer assessmentTemplateID = AssessmentPlanTaskTemplates.getInt(AssessmentPlanTaskTemplates.getColumnIndex("assessment_template_id"));

				Integer questionBankID = AssessmentPlanTaskTemplates.getInt(AssessmentPlanTaskTemplates.getColumnIndex("question_bank_id"));
				Integer typeID = AssessmentPlanTaskTemplates.getInt(AssessmentPlanTaskTemplates.getColumnIndex("type_id"));
				Integer methodID = AssessmentPlanTaskTemplates.getInt(AssessmentPlanTaskTemplates.getColumnIndex("primary_assessment_method"));
				String description = AssessmentPlanTaskTemplates.getString(AssessmentPlanTaskTemplates.getColumnIndex("Description"));
				Integer MethodCategoryID = AssessmentPlanTaskTemplates.getInt(AssessmentPlanTaskTemplates.getColumnIndex("MethodCategoryID"));
				String unitOutcomeIDs = AssessmentPlanTaskTemplates.getString(AssessmentPlanTaskTemplates.getColumnIndex("unit_out_comes"));
				Integer holisticOrPerCriteria = AssessmentPlanTaskTemplates.getInt(AssessmentPlanTaskTemplates.getColumnIndex("evidence_type_id"));
				Integer LearnerStart = AssessmentPlanTaskTemplates.getInt(AssessmentPlanTaskTemplates.getColumnIndex("LearnerStart"));
				Integer onefileID = AssessmentPlanTaskTemplates.getInt(AssessmentPlanTaskTemplates.getColumnIndex("onefile_id"));
				Integer modeID = AssessmentPlanTaskTemplates.getInt(AssessmentPlanTaskTemplates.getColumnIndex("modeID"));

				if (modeID == NomadConstants.ASSESSMENT_PLAN_MODE_ID_NOT_SET)
				{
					modeID = NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL;
				}

				List<UnitElementRecord> SelectedUnitsElements = new LinkedList<UnitElementRecord>();
				Integer userUnitsElementsNotTemplate = 0;
				// The learner's full unit and element list, used to turn the template's stored
				// unit IDs into records with titles and types.
				List<UnitElementRecord> UserUnitsElements = qualsDAO.fetchUnitsAndElements(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, null, userUnitsElementsNotTemplate);
				
				// selected_units_elements holds IDs separated by spaces; each ID found in the
				// learner's list becomes one record, and IDs the learner does not have are
				// dropped, so "12 15" yields two records only if both IDs are in the list.
				if (SelectedUnitsIds.length() != 0)
				{
					String[] s = SelectedUnitsIds.split(" ");
					Log.i(TAG, "/// unitOutcomeIDs: " + unitOutcomeIDs);
					for(int i=0;i<s.length;i++)
					{
						for(int j=0;j<UserUnitsElements.size();j++)
						{
							if (UserUnitsElements.get(j).getID().equals(s[i]))
							{
								UnitElementRecord uer = new UnitElementRecord(s[i],UserUnitsElements.get(j).getTitle(),UserUnitsElements.get(j).getType(), unitOutcomeIDs);
								SelectedUnitsElements.add(uer);
							}
						}
					}
				}
				
				// LearnerStart 1 gives startedBy 1; any other value gives 2.
				Integer startedBy = 0;
				if (LearnerStart == 1)
				{
					startedBy = 1;
				}
				else
				{
					startedBy = 2;
				}
				
				// Both calls refresh defaultStartDate and defaultDueDate from the plan date and
				// next plan date, so every task made in this loop gets those two dates.
				setDefaultStartDate();
				setDefaultDueDate();
				
				AssessmentMethod amRecord = new AssessmentMethod(description, methodID, MethodCategoryID);
				amRecord.setLearnerStart(LearnerStart);
				// A null _id marks the task as not yet saved; the dd/MM/yyyy defaults are
				// converted to yyyy-MM-dd before being stored on the task.
				AssessmentTask newTask = new AssessmentTask(_id, amRecord, assessmentTemplateID, questionBankID, "", SelectedUnitsElements, desc, typeID, unitOutcomeIDs, onefileID, holisticOrPerCriteria, MethodCategoryID, startedBy, convertDate(defaultStartDate), convertDate(defaultDueDate), modeID);
				// Move to next
				AssessmentPlanTaskTemplates.moveToNext();
				tasksToReturn.add(newTask);

			}
		}
		AssessmentPlanTaskTemplates.close();
		mAssessmentPlan.setTasks(tasksToReturn);
		// Evidence attached to the template is copied into the new plan, keyed by the template's
		// local ID.
		mAssessmentPlan.loadTemplateEvidence(dbHelper, newPlanID, userManager.GetUserSession().serverID, 0, userManager.GetUserSession().oneFileID);
	}

	/**
	 * Converts a date form DD/MM/YYYY to YYYY-MM-DD
	 */
	public String convertDate(String dateToConvert)
	{
		String convertedDate;
		// Day 5 of month 3 arrives as "05/03/" followed by the year and leaves as the year
		// followed by "-03-05".
		SimpleDateFormat sourceFormat = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat DesiredFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sourceFormat.parse(dateToConvert);
		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		convertedDate = DesiredFormat.format(date);
		return convertedDate;
	}

	/**
	 * Builds the plan date as a zero-padded dd/MM/yyyy string, stores it in defaultStartDate and
	 * returns it; getYear counts from 1900 and getMonth from 0, so both are adjusted first.
	 */
	public String setDefaultStartDate()
	{
		int year = mAssessmentPlan.getPlanDate().getYear() + 1900;
		int month = mAssessmentPlan.getPlanDate().getMonth();
		int day =  mAssessmentPlan.getPlanDate().getDate();

		month++;

		defaultStartDate = "";
		defaultStartDate = day + "/" + month + "/" + year;

		// The three ifs cover each padding case, the last one overriding the others when both
		// parts need it: day 5 month 12 gives "05/12/", day 15 month 3 gives "15/03/", day 5 month
		// 3 gives "05/03/", each followed by the year.
		if (String.valueOf(day).length() == 1)
		{
			defaultStartDate = "0" + day + "/" + month + "/" + year;
		}
		if (String.valueOf(month).length() == 1)
		{
			defaultStartDate = day + "/0" + month + "/" + year;
		}
		if ((String.valueOf(day).length() == 1) && (String.valueOf(month).length() == 1))
		{
			defaultStartDate = "0" + day + "/0" + month + "/" + year;
		}

		return defaultStartDate;
	}

	/**
	 * Same padding as setDefaultStartDate, but built from the next plan date and stored in
	 * defaultDueDate.
	 */
	public String setDefaultDueDate()
	{
		int year;
		int month;
		int day;

		year = mAssessmentPlan.getNextPlanDate().getYear() + 1900;
		month = mAssessmentPlan.getNextPlanDate().getMonth();
		day = mAssessmentPlan.getNextPlanDate().getDate();

		// Correct month value
		month++;

		defaultDueDate = "";
		defaultDueDate = day + "/" + month + "/" + year;

		if (String.valueOf(day).length() == 1)
		{
			defaultDueDate = "0" + day + "/" + month + "/" + year;
		}
		if (String.valueOf(month).length() == 1)
		{
			defaultDueDate = day + "/0" + month + "/" + year;
		}
		if ((String.valueOf(day).length() == 1) && (String.valueOf(month).length() == 1))
		{
			defaultDueDate = "0" + day + "/0" + month + "/" + year;
		}

		return defaultDueDate;
	}

	/**
	 * Binds the plan's visit type to a three-entry spinner; the plan stores 1 to 3 while the
	 * spinner uses positions 0 to 2, hence the minus one on load and plus one on change.
	 */
	private void setUpVisitTypeSpinner() {
		
		Spinner spinner = (Spinner) findViewById(R.id.assessment_typeofvisit_spinner);
		String[] VisitTypes = new String[] {"Not specified","Remote", "Face-to-face"};
		
		ArrayAdapter<String> spinnerArrayAdapter	= new ArrayAdapter<String>(this,R.layout.right_aligned_spinner_dropdown_item, VisitTypes);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.right_aligned_spinner_dropdown_item);
		
		spinner.setClickable(true);
		spinner.setAdapter(spinnerArrayAdapter);
		
		spinner.setSelection(mAssessmentPlan.getVisitType()-1);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mAssessmentPlan.setVisitType(position+1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}
	
	private RadioGroup radioGrp;
	private RadioButton newVisitBtn;
	private RadioButton existingBtn;
	private RadioButton noVisitBtn;
	private Visit visit;
	private ArrayList<String> localDates;
	private ArrayList<String> localLocations;
	private ArrayList<Integer> localVisitTypes;
	private ArrayList<Integer> localVisitIDs;
	private ArrayList<String> localTimeFrom;
	private ArrayList<String> localTimeTo;
	private ArrayList<Integer> localSMSReminders;

	/**
	 * Fills the existing-visit spinner with the learner's future visits and keeps their details in
	 * parallel lists whose indexes match spinner positions; if none lie in the future, the
	 * existing-visit radio button is disabled.
	 */
	private void setUpExistingVisitTypeSpinner() {

		Cursor localVisit = dbHelper.getAllVisits(userManager.GetLearnerSession().oneFileID);
		
		currentVisits = localVisit.getCount();

		Log.i(TAG, "/// currentVisits: " + currentVisits);

		String visitLoc = "";

		Spinner spinner = (Spinner) view.findViewById(R.id.assessment_typeofvisit_spinner33);
		ArrayList<String> visitInfo;
		Integer visitTypeID = 0;
		visitInfo = new ArrayList<String>();
		localVisitIDs = new ArrayList<Integer>();
		localDates = new ArrayList<String>();
		localVisitTypes = new ArrayList<Integer>();
		localLocations = new ArrayList<String>();
		localSMSReminders = new ArrayList<Integer>();
		localTimeFrom = new ArrayList<String>();
		localTimeTo = new ArrayList<String>();

		Date today = new Date();
		if(currentVisits > 0)
		{
			localVisit.moveToFirst();
			while (localVisit.isAfterLast() == false)
			{
				Integer localID  = localVisit.getInt(localVisit.getColumnIndex("_id"));
				// The first 16 characters give "dd/MM/yyyy HH:mm", the shape the parser below and
				// the time slicing elsewhere rely on.
				String dateFrom = localVisit.getString(localVisit.getColumnIndex("datFrom")).substring(0, 16);
				String dateTo = localVisit.getString(localVisit.getColumnIndex("datTo")).substring(0, 16);
				Integer learnerID = localVisit.getInt(localVisit.getColumnIndex("learner_id"));
				visitTypeID = localVisit.getInt(localVisit.getColumnIndex("visitTypeId"));
				String visitLocation = localVisit.getString(localVisit.getColumnIndex("strLocation")); 
				Integer bitSMSReminder = localVisit.getInt(localVisit.getColumnIndex("bitSMSReminder"));
				visitLoc = "";
				// Type 2 visits are labelled remote and type 3 visits show their location; any
				// other type gets no suffix.
				if (visitTypeID == 2)
				{
					visitLoc = " (Remote)";
				}
				else if (visitTypeID == 3)
				{
					visitLoc = " (" + visitLocation + ")";
				}
				String learnerName = dbHelper.getLearnerNameFromID(learnerID);
				// Dropping the last five characters removes the "HH:mm" time, so the label is the
				// date, the learner's name and the location suffix.
				String finalString = dateFrom.substring(0,dateFrom.length()-5) + " - " + learnerName + visitLoc;
				if (dateFrom != null)
				{
					Date strDate = null;
					
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					try {
						strDate = sdf.parse(dateFrom);
					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}
					// Only visits that start after now are offered; a date that fails to parse
					// leaves strDate null and the visit is skipped.
					if (strDate != null) {
						if (today.before(strDate)) {
							// All seven lists get one entry per offered visit, so one spinner
							// position indexes the same visit in every list.
							localVisitIDs.add(localID);
							localDates.add(dateFrom);
							localTimeFrom.add(dateFrom.substring(dateFrom.length()-5, dateFrom.length()));
							localTimeTo.add(dateTo.substring(dateTo.length()-5, dateTo.length()));
							localVisitTypes.add(visitTypeID);
							localLocations.add(visitLocation);
							localSMSReminders.add(bitSMSReminder);
							visitInfo.add(finalString);
						}			
					}
				}
				localVisit.moveToNext();
			}
			
			if (visitInfo.size() > 0)
			{
				ArrayAdapter<String> spinnerArrayAdapter	= new ArrayAdapter<String>(getApplicationContext(),R.layout.left_aligned_spinner_dropdown_item, visitInfo);
				spinnerArrayAdapter.setDropDownViewResource(R.layout.left_aligned_spinner_dropdown_item);
				
				spinner.setClickable(true);
				spinner.setAdapter(spinnerArrayAdapter);
				
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The spinner position, not the visit's ID, is stored; saveDetails uses it
						// as an index into localVisitIDs and localDates.
						existingVisitID = position;
						updateExistingVisitInfo(existingVisitID);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
			}
			else
			{
				existingBtn.setEnabled(false);
			}
		}
		else
		{
			existingBtn.setEnabled(false);
		}
		localVisit.close();

	}
	
	/**
	 * Binds the new-visit type spinner; position 0 sets visit type 3 and shows the location row,
	 * position 1 sets type 2 and hides it, matching the type codes used for stored visits.
	 */
	private void setUpVisitVisitTypeSpinner() {

		Spinner spinner = (Spinner) findViewById(R.id.visit_typeofvisit_spinner);
		String[] VisitTypes = new String[] {"Face-to-face", "Remote"};
		
		ArrayAdapter<String> spinnerArrayAdapter	= new ArrayAdapter<String>(this,R.layout.right_aligned_spinner_dropdown_item, VisitTypes);
		final LinearLayout abc = (LinearLayout) view.findViewById(R.id.assessment_new_title_layoutholder2);
		final LinearLayout line3 = (LinearLayout) findViewById(R.id.line3);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.right_aligned_spinner_dropdown_item);
		
		spinner.setClickable(true);
		spinner.setAdapter(spinnerArrayAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				visitType = 0;
				if(position == 0)
				{
					abc.setVisibility(LinearLayout.VISIBLE);
					line3.setVisibility(LinearLayout.VISIBLE);
					visitType = position + 3;
				}
				else if (position == 1) {
					abc.setVisibility(LinearLayout.GONE);
					line3.setVisibility(LinearLayout.GONE);
					visitType = position + 1;
				}
				visit.setVisitTypeID(visitType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}

	private ArrayList<String> outcomeTypes;
	
	/**
	 * Shows the outcome spinner only when the plan has outcomes and the centre uses them; the
	 * selected position is written back to the plan as its selected outcome.
	 */
	private void setUpOutcomeSpinner(){

		if (mAssessmentPlan.getAssessmentPlanOutcomes().size() == 0 || !assessmentDAO.usesOutcomes(userManager.GetUserSession().centreID))
		{
			outcomesLayout.setVisibility(View.GONE);
			outcomeLine.setVisibility(View.GONE);
		}
		else {
			if (mAssessmentPlan.getAssessmentPlanOutcomes().size() > 0) {

				outcomesLayout.setVisibility(View.VISIBLE);
				outcomeLine.setVisibility(View.VISIBLE);

				// Spinner element
				Spinner spinner = (Spinner) findViewById(R.id.assessment_plan_outcomes_spinner);
				
				// outcomeTypes is only ever appended to, so the spinner lists each outcome's
				// description in the plan's order.
				for(int i = 0; i < mAssessmentPlan.getAssessmentPlanOutcomes().size(); i++)
				{
					outcomeTypes.add(((PlanOutcomeRecord) mAssessmentPlan.getAssessmentPlanOutcomes().get(i)).outcomeDesc);
				}
				String[] outcomeTypesArray	= new String[outcomeTypes.size()];
				String[] outcomeTypesArray1	= outcomeTypes.toArray(outcomeTypesArray);
				ArrayAdapter<String> spinnerArrayAdapter	= new ArrayAdapter<String>(this,R.layout.right_aligned_spinner_dropdown_item, outcomeTypesArray1);
				spinnerArrayAdapter.setDropDownViewResource(R.layout.right_aligned_spinner_dropdown_item);
				spinner.setClickable(true);
				spinner.setAdapter(spinnerArrayAdapter);

				spinner.setSelection(mAssessmentPlan.getOutcomeSelected());

				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						mAssessmentPlan.setOutcomeSelected(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
			}
		}

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Log.i(TAG, "/// onPrepareOptionsMenu");
		// Reads items from the stored optionsMenu rather than the argument, so it can be called
		// directly after save, unlock or signing, but only after onCreateOptionsMenu has stored
		// the menu.
		lock = optionsMenu.findItem(R.id.menu_unlock);
		save = optionsMenu.findItem(R.id.menu_save);
		reject = optionsMenu.findItem(R.id.menu_reject);

		// A learner never sees Save or Unlock, and sees Reject only once the assessor has signed.
		if (userManager.GetUserSession().userType == User.LEARNER) {
			lock.setVisible(false);
			save.setVisible(false);
			if(mAssessmentPlan.getAssessorSignedDate() == null)
			{
				reject.setVisible(false);
			}
			else
			{
				reject.setVisible(true);
			}
		}
		else {
			// For other users, an unlocked plan shows Save only and a locked plan shows Unlock
			// only.
			if (!lockMode)
			{
				lock.setVisible(false);
				save.setVisible(true);
				reject.setVisible(false);
			}
			else if (lockMode)
			{
				save.setVisible(false);
				lock.setVisible(true);
				reject.setVisible(false);
			}
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "/// onCreateOptionsMenu");
		optionsMenu = menu;
		inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.assessment_plan_editor_menu, menu);
		// An assessor works on a learner's plan, so the learner's name comes from the learner
		// session; otherwise the signed-in user is the learner.
		if (userManager.GetUserSession().userType == User.ASSESSOR) {
			learnerName = userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname;
		}
		else {
			learnerName = userManager.GetUserSession().firstname + " " + userManager.GetUserSession().lastname;
		}
		
		assessorSign.setText(assessorName);
		learnerSign.setText(learnerName);

		reject = optionsMenu.findItem(R.id.menu_reject);
		reject.setTitle("Reject " + terminology.getAssessmentPlan());
		lock = optionsMenu.findItem(R.id.menu_unlock);
		lock.setTitle("Unlock");	
		
		// An empty first name makes substring(0, 1) throw, and the catch falls back to the full
		// learner name.
		try {
			if (!lockMode) {
				menuText = terminology.getAssessmentPlan() + ": " + userManager.GetLearnerSession().firstname.substring(0, 1) + ". " + userManager.GetLearnerSession().lastname;
			}
			else if (lockMode)
			{
				menuText = "Locked " + terminology.getAssessmentPlan() + ": " + userManager.GetLearnerSession().firstname.substring(0, 1) + ". " + userManager.GetLearnerSession().lastname;
			}		
		}
		catch (StringIndexOutOfBoundsException e) {
			if (!lockMode) {
				menuText = terminology.getAssessmentPlan() + ": " + learnerName;
			}
			else if (lockMode)
			{
				menuText = "Locked " + terminology.getAssessmentPlan() + ": " + learnerName;
			}
		}
		setMenuText(menuText);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			onBackPressed();
			dbHelper.logDebug(0, 0, "assessment plan editor - home", NomadConstants.LOGGING_DEBUG_LEVEL_8);
			break;
		case R.id.menu_save:
			// Re-running the prepare step after save or unlock refreshes which menu items are
			// visible for the new lock state.
			savePlan(NomadConstants.SAVE);
			onPrepareOptionsMenu(optionsMenu);
			break;
		case R.id.menu_unlock:
			unlockPlan();
			onPrepareOptionsMenu(optionsMenu);
			break;
		case R.id.menu_reject:
			rejectPlan();
			onPrepareOptionsMenu(optionsMenu);
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}
		return returnVal;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
		
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		Log.i(TAG, "onSaveInstanceState() Called");
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Handles leaving with unsaved changes: a blank title raises the alert with task -1, an
	 * unlocked plan asks whether to save with task 3, and a locked plan leaves at once since it
	 * cannot be edited.
	 */
	private void cancel() {		
		if (assessmentTitleBlank())
		{
			displayAlertBox("This " + terminology.getAssessmentPlan() + " must have a title before it can be saved.", null, null, "OK", true, -1);
		}
		else {
			if(!lockMode)
			{
				displayAlertBox("Do you want to save this " + terminology.getAssessmentPlan() + "?", "Yes", "No", null, false, 3);
			}
			else {
				super.onBackPressed();
				dbHelper.logDebug(0, 0, "assessment plan editor - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
			}
		}
	}
	
	
	
	/**
	 * Replaces the future planned section's header and title with the centre's own plural term for
	 * assessments.
	 */
	private void setUpCustomTerminology() {
		
		// Future planned assessments custom terminology
		TextView futurePlannedAssessmentHeadder = (TextView) findViewById(R.id.futurePlannedAssessmentHeadder);
		futurePlannedAssessmentHeadder.setText("FUTURE PLANNED " + terminology.getAssessmentsPlural().toUpperCase(Locale.ENGLISH));
		
	    TextView futurePlannedAssessmentTitle = (TextView) findViewById(R.id.futurePlannedAssessmentTitle);
	    futurePlannedAssessmentTitle.setText("Future planned " + terminology.getAssessmentsPlural().toLowerCase(Locale.ENGLISH));
		
		
	}
	
	/**
	 * Looks up the views the rest of the screen uses and wires the three visit radio buttons,
	 * which show or hide the visit rows and set the enableVisit and existingVisit flags that
	 * saveDetails reads.
	 */
	private void initaliseUiAndDataVariables() {
		
		final RelativeLayout futurePlanLayout = (RelativeLayout)findViewById(R.id.futurePlannedAssessmentLayout);
		final TextView futurePlanHeader = (TextView)findViewById(R.id.futurePlannedAssessmentHeadder);
		final LinearLayout extraLine = (LinearLayout)findViewById(R.id.extraLine);
		final LinearLayout extraLine2 = (LinearLayout)findViewById(R.id.extraLine2);

		final LinearLayout layout1= (LinearLayout)findViewById(R.id.assessment_new_title_layoutholder3);
		final LinearLayout layout2= (LinearLayout)findViewById(R.id.assessment_new_title_layoutholder22);
		final LinearLayout layout3= (LinearLayout)findViewById(R.id.assessment_new_title_layoutholder2);
		final RelativeLayout layout4= (RelativeLayout)findViewById(R.id.visittypeinfo);
		final LinearLayout line1= (LinearLayout)findViewById(R.id.line1);
		final LinearLayout line2= (LinearLayout)findViewById(R.id.line2);
		final LinearLayout line3= (LinearLayout)findViewById(R.id.line3);
		final LinearLayout line4= (LinearLayout)findViewById(R.id.line4);
		final LinearLayout line5= (LinearLayout)findViewById(R.id.line5);

		final TimePicker tp1 = (TimePicker) findViewById(R.id.timePicker1); 
		final TimePicker tp2 = (TimePicker) findViewById(R.id.timePicker2);
		final  RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
		
		final Spinner spinner = (Spinner) findViewById(R.id.visit_typeofvisit_spinner);
		final 	EditText locationText =  (EditText) findViewById(R.id.locationText);
		final CheckBox sendsms = (CheckBox) findViewById(R.id.sendsms);
		
		// Merged-mode plans keep every task in one list, so the future planned section and its
		// divider lines are hidden.
		if(mAssessmentPlan.getModeID() == NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
		{
			futurePlanLayout.setVisibility(View.GONE);
			futurePlanHeader.setVisibility(View.GONE);
			extraLine.setVisibility(View.GONE);
			extraLine2.setVisibility(View.GONE);
		}

	    view = (ScrollView) findViewById(R.id.baseLayout);
	    
		assessmentPlanTitle = (EditText) findViewById(R.id.assessmentPlanTitle);
		assessorSign = (TextView)findViewById(R.id.signAsAssessor);
		learnerSign = (TextView)findViewById(R.id.signAsLearner);
			
		aSignature = (ImageView)findViewById(R.id.assessorSignature);
		lSignature  = (ImageView)findViewById(R.id.learnerSignature);
		assessorSignatureArrow  = (ImageView)findViewById(R.id.signatureArrow1);
		learnerSignatureArrow  = (ImageView)findViewById(R.id.signatureArrow2);
		signedImage = (ImageView)findViewById(R.id.signedImage);
		attachmentsArrow = (ImageView)findViewById(R.id.attachmentsArrow);
		outcomesLayout = (RelativeLayout)findViewById(R.id.outcomesLayout);
		outcomeLine = findViewById(R.id.outcomeLine);
		tasksTotal = (TextView)findViewById(R.id.tasksTotal);
		
		futurePlannedAssessmentsTotal = (TextView)findViewById(R.id.futurePlannedAssessmentTotal);
		
		assessorFeedback = (TextView)findViewById(R.id.assessorFeedbackFoundText);
		learnerFeedback= (TextView)findViewById(R.id.learnerFeedbackFoundText);
		issuesArrising = (TextView)findViewById(R.id.issuesArrisingFeedbackFoundText);
		
		assessorLayout = (LinearLayout)findViewById(R.id.assessorLayout);
		learnerLayout = (LinearLayout)findViewById(R.id.learnerLayout);
		onlineReady = (ToggleButton)findViewById(R.id.onlineReady);
		signedImageLearner = (ImageView)findViewById(R.id.signedImageLearner);
		planDateText = (TextView)findViewById(R.id.planDateText);
		nextPlanDateText = (TextView)findViewById(R.id.nextPlanDateText);
		visitSpinner = (Spinner) findViewById(R.id.assessment_typeofvisit_spinner);
		outcomeSpinner = (Spinner) findViewById(R.id.assessment_plan_outcomes_spinner);
			
		itemArray = new ArrayList<String>();
		futureItemArray = new ArrayList<String>();
		futureItemArray.clear();
		itemArray.clear();		
		
		// The Visit object gathers the new visit's dates, type, location and SMS flag until
		// saveDetails stores it.
		visit = new Visit(dbHelper);

		radioGrp = (RadioGroup) findViewById(R.id.radioGenderGroup);
		newVisitBtn = (RadioButton)findViewById(R.id.newvisit);
		existingBtn = (RadioButton)findViewById(R.id.existingvisit);
		noVisitBtn = (RadioButton)findViewById(R.id.novisit);

		final RelativeLayout visitLayout = (RelativeLayout)findViewById(R.id.visitLayout);
		visitLayout.setVisibility(View.GONE);
		
		// New visit: editable visit details
		newVisitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				visitLayout.setVisibility(View.GONE);
				dateLayout.setEnabled(true);
				spinner.setEnabled(true);
				locationText.setEnabled(true);
				sendsms.setEnabled(true);
				sendsms.setChecked(false);
				layout1.setVisibility(View.VISIBLE);
				// The SMS reminder row is shown only when the centre setting allows reminders.
				if (userManager.GetUserSession().getCenterSettings().bitSMSReminder)
				{
					layout2.setVisibility(View.VISIBLE);
					line4.setVisibility(View.VISIBLE);
				}
				// Item ID 0 is the first entry, Face-to-face, and only that type shows the
				// location row.
				if (spinner.getSelectedItemId() == 0)
				{
					layout3.setVisibility(View.VISIBLE);
					line3.setVisibility(View.VISIBLE);
				}
				layout4.setVisibility(View.VISIBLE);
				dateLayout.setVisibility(View.VISIBLE);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				line5.setVisibility(View.VISIBLE);
				tp1.setEnabled(true);
				tp2.setEnabled(true);
				// With a new visit, saveDetails stores a fresh visit from these controls.
				enableVisit = true;
				existingVisit = false;
			}
		});
		
		// Existing visit: read-only visit details
		existingBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				visitLayout.setVisibility(View.VISIBLE);
				dateLayout.setEnabled(false);
				spinner.setEnabled(false);
				locationText.setEnabled(false);
				sendsms.setEnabled(false);
				layout1.setVisibility(View.VISIBLE);
				if (userManager.GetUserSession().getCenterSettings().bitSMSReminder)
				{
					layout2.setVisibility(View.VISIBLE);
					line4.setVisibility(View.VISIBLE);
				}
				if (spinner.getSelectedItemId() == 0)
				{
					layout3.setVisibility(View.VISIBLE);
					line3.setVisibility(View.VISIBLE);
				}
				layout4.setVisibility(View.VISIBLE);
				dateLayout.setVisibility(View.VISIBLE);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				line5.setVisibility(View.VISIBLE);
				tp1.setEnabled(false);
				tp2.setEnabled(false);
				// With an existing visit, saveDetails links the selected visit instead of storing
				// a new one.
				enableVisit = true;
				existingVisit = true;
			}
		});
		
		noVisitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				visitLayout.setVisibility(View.GONE);
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				dateLayout.setVisibility(View.GONE);
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				line4.setVisibility(View.GONE);
				line5.setVisibility(View.GONE);
				// With no visit, saveDetails sets the next plan date to fourteen days from now and
				// unlinks any visit.
				enableVisit = false;
			}
		});
		
		// Seeds the visit's start and end date with today plus fourteen days for unlocked plans.
		setInitialNextPlanDate(view);
		
	}

	private void setDisplayFeedbackAndTitle() {
		
		// Check to see if there is any assessor feedback. If there is then change the layout accordingly
		if (mAssessmentPlan.getAssessorFeedback() != null && !mAssessmentPlan.getAssessorFeedback().equals("")) {
			assessorFeedback.setText("Completed");
		}
		
		// Check to see if there is any learner feedback. If there is then change the layout accordingly
		if (mAssessmentPlan.getLearnerFeedback() != null && !mAssessmentPlan.getLearnerFeedback().equals("")) {
			learnerFeedback.setText("Completed");
		}
		
		// Check to see if there is any issues arising feedback. If there is then change the layout accordingly
		if (mAssessmentPlan.getIssuesArising() != null && !mAssessmentPlan.getIssuesArising().equals("")) {
			issuesArrising.setText("Completed");
		}
		
		// Upload ready assessment plan
		if (mAssessmentPlan.getStatus() == 1) {
			onlineReady.setChecked(true);
			setMenuText(menuText + " (Upload Ready)");
		}

		// Assessment plan title
		if(!mAssessmentPlan.getTitle().equals("")) {
			assessmentPlanTitle.setText(mAssessmentPlan.getTitle());
		}
		
		assessmentPlanTitle.clearFocus();
		
		// Auto generated title for new plans
		if (!editMode && !loadFromTemplate) {
			// The day, month and year come from the plan date.
			Integer selectedYearNext = mAssessmentPlan.getPlanDate().getYear() + 1900;
			// The title reads as the plan term, " - ", the day, the month name and the year of the
			// plan date, such as day 5 of month index 2 giving "5 March" plus the year.
			assessmentPlanTitle.setText(terminology.getAssessmentPlan() + " - " + mAssessmentPlan.getPlanDate().getDate() + " " +
			convertMonthIntoToMonthString(mAssessmentPlan.getPlanDate().getMonth()) + " " + selectedYearNext);
			// Written to the plan directly because the title text watcher is only attached later
			// in setUpUI.
			mAssessmentPlan.setTitle(terminology.getAssessmentPlan() + " - " + mAssessmentPlan.getPlanDate().getDate() + " " +
			convertMonthIntoToMonthString(mAssessmentPlan.getPlanDate().getMonth()) + " " + selectedYearNext);
			// A new plan's snapshot gets the same title, so the auto title alone does not count as
			// a change and trigger the save prompt on back.
			if(newAssessmentPlan)
			{
				mAssessmentPlanCopy.setTitle(terminology.getAssessmentPlan() + " - " + mAssessmentPlan.getPlanDate().getDate() + " " +
						convertMonthIntoToMonthString(mAssessmentPlan.getPlanDate().getMonth()) + " " + selectedYearNext);
			}
			assessorSign.setText(userManager.GetUserSession().firstname + " " + userManager.GetUserSession().lastname);
		}
	}

    private void setUpSignatureDisplay()
    {
		// Assessor signature
		if (mAssessmentPlan.getAssessorSignedDate() != null) {
			if (mAssessmentPlan.getAssessorSigImg() != null) {
				aSignature.setImageBitmap(Bitmap.createScaledBitmap(mAssessmentPlan.getAssessorSigImg(), 800, 300, true));
				aSignature.setVisibility(View.VISIBLE);
				assessorSignatureArrow.setVisibility(View.GONE);
			}
			else {
				signedImage.setVisibility(View.VISIBLE);
				assessorSign.setClickable(false);
			}
		}
		else {
			aSignature.setVisibility(View.GONE);
			learnerSignatureArrow.setVisibility(View.GONE);
		}
		
		// Learner signature
		if (mAssessmentPlan.getLearnerSignedDate() != null) {
			if (mAssessmentPlan.getLearnerSigImg() != null) {
				learnerSignatureArrow.setVisibility(View.GONE);
				lSignature.setImageBitmap(Bitmap.createScaledBitmap(mAssessmentPlan.getLearnerSigImg(), 800, 300, true));
				lSignature.setVisibility(View.VISIBLE);
			}
			else {
				signedImageLearner.setVisibility(View.VISIBLE);
				learnerSignatureArrow.setVisibility(View.INVISIBLE);
			}
		}
		else {
			lSignature.setVisibility(View.GONE);
			if (mAssessmentPlan.getAssessorSignedDate() != null) {
				learnerSignatureArrow.setVisibility(View.VISIBLE);
			}
		}
    }
    
    /**
     * Loads custom forms: for a saved plan, forms stored against the plan or else the learner's
     * own forms; for a new plan, only the learner's forms, under a plan ID worked out from the
     * table.
     */
    private void checkForCustomForms() {
		// Check for custom forms/logs
		if(editMode && intentPlanID != null) {
            //Check to see if plan forms exist or if learner forms exist
			Boolean formsExist = formDB.FormsExist(Integer.parseInt(intentPlanID), "action_plan_forms","assessment_plan_id");
			Boolean learnerFormsExist = formDB.learnerFormsExist(userManager.GetLearnerSession().oneFileID, "learner_forms");
			
			
             //If plan forms or learner forms exist, load them into the view
			if(formsExist || learnerFormsExist) {
                //Set onlyLearnerFormsFound to true if only learner forms exist. 
				if(!formsExist) {
					onlyLearnerFormsFound = true;
				}
				LoadForm();
				
				// A locked plan's form fields are disabled after loading and the upload label
				// shows "Upload Ready".
				if(lockMode) {
					//Forms have been found and successfully loaded so lock them
					lockUnlockFields(false);
					TextView text = (TextView)findViewById(R.id.finshOnlineText);
					text.setText("Upload Ready");
				}
			}
		}
		else {
			//check to see if learner forms exist in this case
			if(formDB.learnerFormsExist(userManager.GetLearnerSession().oneFileID, "learner_forms")) {
				// A new plan has no ID yet, so the most recent local ID plus one names the form
				// logs; a most recent ID of 41 gives "42".
				int x = assessmentDAO.getMostRecentSavedAssessmentPlanOrReviewLocalID("assessment_plans");
				intentPlanID = "" + (x+1);
				onlyLearnerFormsFound = true;
                LoadForm();
			}
		}

	}
    
    /**
     * Shows the plan date and next plan date as day, month name and four-digit year.
     */
    private void setUpDateDisplay()
    {
		// Plan date and next assessment date
		Integer selectedYear = mAssessmentPlan.getPlanDate().getYear() + 1900;
		planDateText.setText(mAssessmentPlan.getPlanDate().getDate() + " " +
		convertMonthIntoToMonthString(mAssessmentPlan.getPlanDate().getMonth()) + " " + selectedYear);
		
		Integer selectedYearNext = mAssessmentPlan.getNextPlanDate().getYear() + 1900;
		nextPlanDateText.setText(mAssessmentPlan.getNextPlanDate().getDate() + " " +
		convertMonthIntoToMonthString(mAssessmentPlan.getNextPlanDate().getMonth()) + " " + selectedYearNext);
			
    }
    
    /**
     * Splits the plan's tasks into the current and future lists and sets both counts; type 2 goes
     * to the future list and every other type counts as current, so types 1, 2 and 3 give 2
     * current and 1 future.
     */
    private void setUpTasksAndFutureTasks()
    {
    	// Populate list arrays
		if (mAssessmentPlan.tasks.size() == 0) {
			itemArray.add("None selected");
			futureItemArray.add("None selected");
			tasksTotal.setText("0");
			futurePlannedAssessmentsTotal.setText("0");
		}
		else
		{
			int x = 0;
			// Add all tasks to list array
			for(x=0;x<mAssessmentPlan.tasks.size();x++)
			{
				Log.i(TAG, "/// getTypeID: " + mAssessmentPlan.tasks.get(x).getTypeID());
				if(mAssessmentPlan.tasks.get(x).getTypeID() == 1)
				{
					itemArray.add(mAssessmentPlan.tasks.get(x).toString());
				}
				else if(mAssessmentPlan.tasks.get(x).getTypeID() == 2)
				{
					futureItemArray.add(mAssessmentPlan.tasks.get(x).toString());
				}
				else
				{
					itemArray.add(mAssessmentPlan.tasks.get(x).toString());
				}
			}
			
			// An empty list gets a single "None selected" entry so the list view still shows a
			// row.
			if (itemArray.size() == 0)
			{
				itemArray.add("None selected");
			}
			if (futureItemArray.size() == 0)
			{
				futureItemArray.add("None selected");
			}
			

			Integer futurePlannedNumber = 0;
			Integer taskNumber = 0;
			
			for(x=0;x<mAssessmentPlan.tasks.size();x++)
			{
				if(mAssessmentPlan.tasks.get(x).getTypeID() == 1)
				{
					taskNumber++;
				}
				else if(mAssessmentPlan.tasks.get(x).getTypeID() == 2)
				{
					futurePlannedNumber++;
				}
				else
				{
					taskNumber++;
				}
			}
			tasksTotal.setText("" + taskNumber);
			futurePlannedAssessmentsTotal.setText("" + futurePlannedNumber);
		}
		
		// The adapters wrap the same array lists that OnTaskCompleted later rebuilds, so
		// notifyDataSetChanged shows those edits.
		itemAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.single_item3, itemArray);
		futureItemAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.single_item3, futureItemArray);
		
    }
    
    /**
     * Applies the lock state to the controls; a locked plan disables the title, spinners, time
     * pickers and visit choice, and collapses the visit rows when no visit is linked.
     */
    private void enableOrDisableFields()
    {
    	Spinner spinner = (Spinner) view.findViewById(R.id.assessment_typeofvisit_spinner33);
    	RadioButton newVisitBtn = (RadioButton)findViewById(R.id.newvisit);
		RadioButton noVisitBtn = (RadioButton)findViewById(R.id.novisit);

		final RelativeLayout visitLayout = (RelativeLayout)findViewById(R.id.visitLayout);
		LinearLayout layout1= (LinearLayout)findViewById(R.id.assessment_new_title_layoutholder3);
		LinearLayout layout2= (LinearLayout)findViewById(R.id.assessment_new_title_layoutholder22);
		LinearLayout layout3= (LinearLayout)findViewById(R.id.assessment_new_title_layoutholder2);
		RelativeLayout layout4= (RelativeLayout)findViewById(R.id.visittypeinfo);
		RelativeLayout layout5= (RelativeLayout)findViewById(R.id.dateLayout);
		LinearLayout line1= (LinearLayout)findViewById(R.id.line1);
		LinearLayout line2= (LinearLayout)findViewById(R.id.line2);
		LinearLayout line3= (LinearLayout)findViewById(R.id.line3);
		LinearLayout line4= (LinearLayout)findViewById(R.id.line4);
		LinearLayout line5= (LinearLayout)findViewById(R.id.line5);

		TimePicker tp1 = (TimePicker) view.findViewById(R.id.timePicker1); 
		TimePicker tp2 = (TimePicker) view.findViewById(R.id.timePicker2);

    	if (lockMode)
		{
			assessmentPlanTitle.setEnabled(false);
			outcomeSpinner.setEnabled(false);
			visitSpinner.setEnabled(false);
			tp1.setEnabled(false);
			tp2.setEnabled(false);
			// A locked plan always shows the upload-ready toggle on.
			onlineReady.setChecked(true);
			// Loop over radio elements
			for(int i=0; i<radioGrp.getChildCount();i++){
				radioGrp.getChildAt(i).setEnabled(false); 
			}
			spinner.setEnabled(false);

			// While locked, a learner cannot give feedback or sign before the assessor has signed.
			if (userManager.GetUserSession().userType == User.LEARNER && mAssessmentPlan.getAssessorSignedDate() == null)
			{
				learnerFeedback.setEnabled(false);
				assessorSign.setEnabled(false);
			}
			


			// Visit ID 0 means no visit is linked, so the form switches to the no-visit state and
			// saveDetails will not store one.
			if(mAssessmentPlan.getMobileVisitID() == 0)
			{
				visitLayout.setVisibility(View.GONE);
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.GONE);
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				line4.setVisibility(View.GONE);
				line5.setVisibility(View.GONE);
				newVisitBtn.setChecked(false);
				noVisitBtn.setChecked(true);		
				enableVisit = false;
			}


		}
		else {
			// Unlocked but already signed by the assessor, or opened by a learner: the assessor
			// signature cannot be tapped, and a signed plan without a stored image shows the
			// signed marker.
			if (userManager.GetUserSession().userType == User.LEARNER || (userManager.GetUserSession().userType == User.ASSESSOR && mAssessmentPlan.getAssessorSignedDate() != null)) {
				assessorSign.setClickable(false);
				if (mAssessmentPlan.getAssessorSignedDate() != null && !mAssessmentPlan.getSignitureFound()) {
					signedImage.setVisibility(View.VISIBLE);
					assessorHasSigned = true;
					assessorSign.setEnabled(false);
				}
			}
			else {
				// An unlocked assessor plan keeps learner feedback closed until the assessor
				// signs.
				if (userManager.GetUserSession().userType == User.ASSESSOR) {
					learnerFeedback.setEnabled(false);
				}
			}
		}

    }
    
    /**
     * Wires the assessor and learner signature taps and the upload-ready toggle.
     */
    private void setUpSignatureClickAndUploadReadyToggle()
    {
    	final Spinner spinner = (Spinner) findViewById(R.id.visit_typeofvisit_spinner);
    	final EditText locationText = (EditText) view.findViewById(R.id.locationText);

		assessorSign.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {

				// Item ID 0 is Face-to-face; only a new face-to-face visit needs a location before
				// the assessor may sign.
				if (spinner.getSelectedItemId() == 0) {
					if (newVisitBtn.isChecked()) {
						// Despite its name, visitHasBeenEntered returns true when the location is
						// blank, which triggers the alert.
						if (visitHasBeenEntered(locationText.getText().toString()))
						{
							displayAlertBox("A face-to-face visit must have a location before it can be saved.", null, null, "OK", true, 0);
						}
						else
						{
							// saveData moves widget values into the form items so Validate checks
							// what is on screen; then the title is checked, the plan is saved and
							// the signature pad opens.
							saveData();
							String validationMessage = Validate();
							if(validationMessage == null)
							{
								if (assessmentTitleBlank())
								{
									displayAlertBox("This " + terminology.getAssessmentPlan() + " must have a title before it can be saved.", null, null, "OK", true, -1);
								}
								else
								{
									if (!lockMode == true) {		
										savePlan(NomadConstants.SAVE);
										openSignatureFragment(NomadConstants.SIGN_AS_ASSESSOR);
									}
								}
							}
							else
							{
								displayAlertBox(validationMessage, null, null, "OK", false, -1);
							}
						}
					}
					else
					{
						// Remote or other new visits and existing visits skip the location check
						// but follow the same save-then-sign steps.
						saveData();
						String validationMessage = Validate();
						if(validationMessage == null)
						{
							if (assessmentTitleBlank())
							{
								displayAlertBox("This " + terminology.getAssessmentPlan() + " must have a title before it can be saved.", null, null, "OK", true, -1);
							}
							else
							{
								if (!lockMode == true) {				
									savePlan(NomadConstants.SAVE);
									openSignatureFragment(NomadConstants.SIGN_AS_ASSESSOR);
								}
							}
						}
						else
						{
							displayAlertBox(validationMessage, null, null, "OK", false, -1);
						}
					}
				}
				else {
					saveData();
					String validationMessage = Validate();
					if(validationMessage == null)
					{
						if (assessmentTitleBlank())
						{
							displayAlertBox("This " + terminology.getAssessmentPlan() + " must have a title before it can be saved.", null, null, "OK", true, -1);
						}
						else
						{
							if (!lockMode == true) {

								savePlan(NomadConstants.SAVE);
								openSignatureFragment(NomadConstants.SIGN_AS_ASSESSOR);
							}
						}

					}
					else
					{
						displayAlertBox(validationMessage, null, null, "OK", false, -1);
					}
				}

			}
		});
		
		learnerSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The learner may sign only after the assessor signed date is set, and only once
				// in this screen's life, since learnerHasSigned is set when a signature completes.
				if (mAssessmentPlan.getAssessorSignedDate() != null) {
					if (!learnerHasSigned) {
						savePlan(NomadConstants.SAVE);
						openSignatureFragment(NomadConstants.SIGN_AS_LEARNER);
					}
				}
				else {
					displayAlertBox("The assessor has to sign first before the learner is permitted to sign.", null, null, "OK", true, -2);
				}
			}
		});
		
		onlineReady.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every toggle change updates the plan status and, for saved plans, the sync flag.
				setUploadReady(isChecked);
			}
		});
    }

	
	private void setUpUI() {
		// Must come first, as the later steps use the views and the Visit object it creates.
		initaliseUiAndDataVariables();

		setUpCustomTerminology();

		setDisplayFeedbackAndTitle();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard the title field would otherwise raise on open.
		imm.hideSoftInputFromWindow(findViewById(R.id.assessmentPlanTitle).getWindowToken(), 0);

        setUpSignatureDisplay();
		
		checkForCustomForms();

		// The watcher is added after the auto title is set, so it only follows the user's own
		// typing.
		AssessmentPlanTextWatcher assessmentPlanTextWatcher = new AssessmentPlanTextWatcher();
		assessmentPlanTitle.addTextChangedListener(assessmentPlanTextWatcher);
		
		setUpDateDisplay();
		
		setUpVisitTypeSpinner();

        // Built before setUpExistingVisitInfo, which reads the local visit lists this call fills.
        setUpExistingVisitTypeSpinner();
		
	    setUpVisitVisitTypeSpinner();
	    
	    final LinearLayout line4= (LinearLayout)findViewById(R.id.line4);
	    final LinearLayout layout2= (LinearLayout)findViewById(R.id.assessment_new_title_layoutholder22);
		Log.i(TAG, "/// mAssessmentPlan.getMobileVisitID(): " + mAssessmentPlan.getMobileVisitID());
	    // A linked visit is shown as the selected existing visit; otherwise the new-visit time
	    // pickers start at 08:00 and 09:00 in 24-hour mode.
	    if(mAssessmentPlan.getMobileVisitID() > 0)
	    {
	    	setUpExistingVisitInfo();
	    }
	    else
	    {
		    TimePicker tp1 = (TimePicker) view.findViewById(R.id.timePicker1); 
		    TimePicker tp2 = (TimePicker) view.findViewById(R.id.timePicker2);
		    tp1.setIs24HourView(true);
			tp2.setIs24HourView(true);
			tp1.setCurrentHour(8);
			tp1.setCurrentMinute(0);
			tp2.setCurrentHour(9);
			tp2.setCurrentMinute(0);
			// A missing settings object is treated as reminders being off, so the SMS row is
			// hidden.
			try {
				if (!userManager.GetUserSession().getCenterSettings().bitSMSReminder)
				{
					line4.setVisibility(View.GONE);
					layout2.setVisibility(View.GONE);
				}
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
				line4.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
			}
	    }
	    
		setUpOutcomeSpinner();
	
		// Display tasks
		setUpTasksAndFutureTasks();
		
		enableOrDisableFields();
      	
      	setUpSignatureClickAndUploadReadyToggle();
	}
	
	

	/**
	 * Sets up the UI with visit selected in spinner
	 */
	private void setUpExistingVisitInfo()
	{
		// Does nothing when no future visits were loaded.
		if (localVisitIDs.size() > 0)
		{
			final RadioButton newVisitBtn = (RadioButton)findViewById(R.id.newvisit);
			final Spinner visitSpin = (Spinner) findViewById(R.id.assessment_typeofvisit_spinner33);
			final RelativeLayout visitLayout = (RelativeLayout)findViewById(R.id.visitLayout);
			CheckBox sendsms = (CheckBox) view.findViewById(R.id.sendsms);
			LinearLayout line4= (LinearLayout)findViewById(R.id.line4);
			LinearLayout layout2= (LinearLayout)findViewById(R.id.assessment_new_title_layoutholder22);
			try
			{
				// Finds the spinner position whose visit ID equals the plan's linked visit ID.
				for(int i = 0; i < localVisitIDs.size(); i++)
				{
					if (localVisitIDs.get(i).equals(mAssessmentPlan.getMobileVisitID()))
					{
						mobileVisitID = i;
					}
				}
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
				mobileVisitID = 0;
				return;
			}
			visitLayout.setVisibility(View.VISIBLE);
			newVisitBtn.setChecked(false);
			existingBtn.setChecked(true);
			visitSpin.setVisibility(View.VISIBLE);
			
			// Select the visit once the spinner has been laid out
			visitSpin.post(new Runnable() { @Override public void run() {
			    visitSpin.setSelection(mobileVisitID);
			}});

			RelativeLayout dateLayout = (RelativeLayout) view.findViewById(R.id.dateLayout);
			dateLayout.setEnabled(false);
			Spinner spinner = (Spinner) view.findViewById(R.id.visit_typeofvisit_spinner);
			spinner.setEnabled(false);

			Integer newVisitType = 0;
			// Stored type 3 maps to spinner position 0 (Face-to-face) and type 2 to position 1
			// (Remote).
			if (localVisitTypes.get(mobileVisitID) > 0)
			{
				if (localVisitTypes.get(mobileVisitID) == 3)
				{
					newVisitType = 0;
				}
				else if (localVisitTypes.get(mobileVisitID) == 2)
				{
					newVisitType = 1;
				}
			}
			spinner.setSelection(newVisitType);
			
			EditText locationText =  (EditText) view.findViewById(R.id.locationText);
			locationText.setEnabled(false);
			locationText.setText(localLocations.get(mobileVisitID));

			// The stored time is "HH:mm", so the slice before the colon is the hour and the last
			// two characters are the minutes; "14:30" gives 14 and 30.
			String timeFromHour = localTimeFrom.get(mobileVisitID).substring(localTimeFrom.get(mobileVisitID).length()-5, localTimeFrom.get(mobileVisitID).length()-3);
			Integer finalHour;
			Integer h1 = 8;
			if (timeFromHour.startsWith("0"))
			{
				finalHour = Integer.parseInt(timeFromHour.substring(timeFromHour.length()-1, timeFromHour.length()));
			}
			else
			{
				finalHour = Integer.parseInt(timeFromHour);
			}
			String timeFromHour2 = localTimeTo.get(mobileVisitID).substring(localTimeTo.get(mobileVisitID).length()-5, localTimeTo.get(mobileVisitID).length()-3);
			Integer finalHour2;
			Integer h2 = 9;
			if (timeFromHour2.startsWith("0"))
			{
				finalHour2 = Integer.parseInt(timeFromHour.substring(timeFromHour.length()-1, timeFromHour.length()));
			}
			else
			{
				finalHour2 = Integer.parseInt(timeFromHour);
			}

			TimePicker tp1 = (TimePicker) view.findViewById(R.id.timePicker1);
			TimePicker tp2 = (TimePicker) view.findViewById(R.id.timePicker2);
			tp1.setIs24HourView(true);
			tp2.setIs24HourView(true);
			tp1.setCurrentHour(finalHour);
			tp1.setCurrentMinute(Integer.parseInt(localTimeFrom.get(mobileVisitID).substring(localTimeFrom.get(mobileVisitID).length()-2, localTimeFrom.get(mobileVisitID).length())));
			tp2.setCurrentHour(Integer.parseInt(timeFromHour2));
			tp2.setCurrentMinute(Integer.parseInt(localTimeTo.get(mobileVisitID).substring(localTimeTo.get(mobileVisitID).length()-2, localTimeTo.get(mobileVisitID).length())));
			tp1.setEnabled(false);
			tp2.setEnabled(false);

			// The SMS box shows the stored reminder only when the centre allows reminders;
			// otherwise its row is hidden.
			if (userManager.GetUserSession().getCenterSettings().bitSMSReminder)
			{
				if(localSMSReminders.get(mobileVisitID) == 1)
				{
					sendsms.setChecked(true);
				}
				else
				{
					sendsms.setChecked(false);
				}
				sendsms.setEnabled(false);
			}
			else
			{
				line4.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
			}
			enableVisit = true;
			existingVisit = true;
			
		}
	}



	/**
	 * Updates UI as user selects different visits from spinner
	 */
	private void updateExistingVisitInfo(Integer existingVisit)
	{
		CheckBox sendsms = (CheckBox) view.findViewById(R.id.sendsms);
		LinearLayout line4= (LinearLayout)findViewById(R.id.line4);
		LinearLayout layout2= (LinearLayout)findViewById(R.id.assessment_new_title_layoutholder22);
		RelativeLayout dateLayout = (RelativeLayout) view.findViewById(R.id.dateLayout);
		dateLayout.setEnabled(false);
		Spinner spinner = (Spinner) view.findViewById(R.id.visit_typeofvisit_spinner);
		spinner.setEnabled(false);

		Integer newVisitType = 0;
		if (localVisitTypes.get(existingVisit) > 0)
		{
			if (localVisitTypes.get(existingVisit) == 3)
			{
				newVisitType = 0;
			}
			else if (localVisitTypes.get(existingVisit) == 2)
			{
				newVisitType = 1;
			}
		}
		spinner.setSelection(newVisitType);
		
		EditText locationText =  (EditText) view.findViewById(R.id.locationText);
		locationText.setEnabled(false);
		locationText.setText(localLocations.get(existingVisit));

		String timeFromHour = localTimeFrom.get(existingVisit).substring(localTimeFrom.get(existingVisit).length()-5, localTimeFrom.get(existingVisit).length()-3);
		Integer finalHour;
		Integer h1 = 8;
		if (timeFromHour.startsWith("0"))
		{
			finalHour = Integer.parseInt(timeFromHour.substring(timeFromHour.length()-1, timeFromHour.length()));
		}
		else
		{
			finalHour = Integer.parseInt(timeFromHour);
		}
		String timeFromHour2 = localTimeTo.get(existingVisit).substring(localTimeTo.get(existingVisit).length()-5, localTimeTo.get(existingVisit).length()-3);
		Integer finalHour2;
		Integer h2 = 9;
		if (timeFromHour2.startsWith("0"))
		{
			finalHour2 = Integer.parseInt(timeFromHour.substring(timeFromHour.length()-1, timeFromHour.length()));
		}
		else
		{
			finalHour2 = Integer.parseInt(timeFromHour);
		}

		TimePicker tp1 = (TimePicker) view.findViewById(R.id.timePicker1);
		TimePicker tp2 = (TimePicker) view.findViewById(R.id.timePicker2);
		tp1.setIs24HourView(true);
		tp2.setIs24HourView(true);
		tp1.setCurrentHour(finalHour);
		tp1.setCurrentMinute(Integer.parseInt(localTimeFrom.get(existingVisit).substring(localTimeFrom.get(existingVisit).length()-2, localTimeFrom.get(existingVisit).length())));
		tp2.setCurrentHour(Integer.parseInt(timeFromHour2));
		tp2.setCurrentMinute(Integer.parseInt(localTimeTo.get(existingVisit).substring(localTimeTo.get(existingVisit).length()-2, localTimeTo.get(existingVisit).length())));
		tp1.setEnabled(false);
		tp2.setEnabled(false);

		if (userManager.GetUserSession().getCenterSettings().bitSMSReminder)
		{
			if(localSMSReminders.get(existingVisit) == 1)
			{
				sendsms.setChecked(true);
			}
			else
			{
				sendsms.setChecked(false);
			}
			sendsms.setEnabled(false);
		}
		else
		{
			line4.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
		}

		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		Date startDate = null;
		try {
			// Dropping the trailing " HH:mm" (six characters) from "dd/MM/yyyy HH:mm" leaves the
			// date part for parsing.
			startDate = df.parse(localDates.get(existingVisit).substring(0, localDates.get(existingVisit).length()-6));
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		nextPlanDateText.setText(startDate.getDate() + " " +
			convertMonthIntoToMonthString(startDate.getMonth()) + " " + (1900+startDate.getYear()));

	}




	/**
	 * Maps a zero-based month index to its English name, so 0 gives January and 11 December;
	 * anything else gives "Invalid month".
	 */
	private String convertMonthIntoToMonthString(Integer Month)
	{
		String monthString;
		switch (Month)
		{
			case 0:  monthString = "January";
				break;
			case 1:  monthString = "February";
				break;
			case 2:  monthString = "March";
				break;
			case 3:  monthString = "April";
				break;
			case 4:  monthString = "May";
				break;
			case 5:  monthString = "June";
				break;
			case 6:  monthString = "July";
				break;
			case 7:  monthString = "August";
				break;
			case 8:  monthString = "September";
				break;
			case 9:  monthString = "October";
				break;
			case 10: monthString = "November";
				break;
			case 11:  monthString = "December";
				break;
			default: monthString = "Invalid month";
				break;
		}
		return monthString;
	}

	
	/**
	 * Mirrors the toggle into the plan status (1 ready, 0 not) and the title suffix.
	 */
	private void setUploadReady(Boolean isChecked) {
		isItChecked = isChecked;
		if (isChecked) {
			mAssessmentPlan.setStatus(1);
			setMenuText(menuText + " (Upload Ready)");
		}
		else {
			mAssessmentPlan.setStatus(0);
			setMenuText(menuText);
		}
		// The sync flag is written only in edit mode, which is set once the plan has been loaded
		// from or saved to the database.
		if(editMode)
		{
			  mAssessmentPlan.setPlanAsReadyToSync(getApplicationContext(), mAssessmentPlan, isChecked);
		}
	}
	
	private void openSignatureFragment(Integer signatureType)  {   
		Boolean isPhone = false;
		// Normal-size screens are taken as phones and forced into landscape for the signature pad;
		// OnSigCompleted restores sensor orientation.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	isPhone = true;
		}
		FragmentManager fm = getSupportFragmentManager();
		sigFragment = new NewSignatureFragment();
		sigFragment.setSignatureType(signatureType);
		sigFragment.setCallback(this);
		sigFragment.setIsPhoneLayout(isPhone);
		sigFragment.show(fm, "SignatureFragment");		
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void OnSigCompleted(byte[] signature, Integer whoSigned) {
		dbHelper.logDebug(0, 0, "assessment plan editor - on signature completed", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    
		Spinner spinner = (Spinner) view.findViewById(R.id.assessment_typeofvisit_spinner33);
		Spinner spinner2 = (Spinner) findViewById(R.id.visit_typeofvisit_spinner);
		RelativeLayout dateLayout = (RelativeLayout) view.findViewById(R.id.dateLayout);
		EditText locationText =  (EditText) view.findViewById(R.id.locationText);
		CheckBox sendsms = (CheckBox) view.findViewById(R.id.sendsms);
		TimePicker tp1 = (TimePicker) view.findViewById(R.id.timePicker1); 
		TimePicker tp2 = (TimePicker) view.findViewById(R.id.timePicker2);
		  
		// The image is scaled to the same 800 by 300 size that setUpSignatureDisplay uses for
		// stored signatures.
		Bitmap signatureBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(signature,0,signature.length), 800, 300, true);
		
		if (whoSigned.equals(NomadConstants.SIGN_AS_ASSESSOR)) {
			aSignature.setImageBitmap(signatureBitmap);
			aSignature.setVisibility(View.VISIBLE);
			mAssessmentPlan.setAssessorSig(signature);

			mAssessmentPlan.setAssessorSignedDate(new Date());
			assessorHasSigned = true;
		}
		else if (whoSigned.equals(NomadConstants.SIGN_AS_LEARNER)) {
			lSignature.setImageBitmap(signatureBitmap);
			lSignature.setVisibility(View.VISIBLE);
			mAssessmentPlan.setLearnerSig(signature);
			mAssessmentPlan.setLearnerSignedDate(new Date());
			learnerHasSigned = true;
		}
		
		// Either flag being set saves the plan; saving also records the local ID so later form log
		// writes target this plan.
		if (assessorHasSigned || learnerHasSigned) {
			assessmentDAO.saveAssessmentPlan(getApplicationContext(), mAssessmentPlan, userManager.GetUserSession(), userManager.GetLearnerSession(), loadFromTemplate);
			intentPlanID = mAssessmentPlan.getLocalID().toString();
			onlineReady.setChecked(true);
			
			// Loop over radio elements
			for(int i=0; i<radioGrp.getChildCount();i++){
				radioGrp.getChildAt(i).setEnabled(false); 
			}
			spinner.setEnabled(false);
			spinner2.setEnabled(false);
			dateLayout.setEnabled(false);
			locationText.setEnabled(false);
			sendsms.setEnabled(false);
			tp1.setEnabled(false);
			tp2.setEnabled(false);
			onlyLearnerFormsFound = true;
            onlyLearnerFormsFound = false;
			Toast.makeText(this, terminology.getAssessmentPlan() + " signed and saved.", Toast.LENGTH_LONG).show();
			if (userManager.GetUserSession().userType == User.ASSESSOR && assessorHasSigned)
			{
				mAssessmentPlan.setPlanAsReadyToSync(getApplicationContext(), mAssessmentPlan, true);
			}
			if (userManager.GetUserSession().userType == User.LEARNER && learnerHasSigned)
			{
				mAssessmentPlan.setPlanAsReadyToSync(getApplicationContext(), mAssessmentPlan, true);
			}
			
			// An assessor's signature locks the plan for editing but opens learner feedback, which
			// stays closed until then.
			if (userManager.GetUserSession().userType == User.ASSESSOR && assessorHasSigned) {
				lockMode = true;
				lockUnlockFields(false);
				assessorSignatureArrow.setVisibility(View.GONE);
				attachmentsArrow.setVisibility(View.GONE);
				assessmentPlanTitle.setEnabled(false);
				assessorSign.setEnabled(false);
				onPrepareOptionsMenu(optionsMenu);
				setUpVisitTypeSpinner();
				assessmentPlanTitle.setEnabled(false);
				learnerFeedback.setEnabled(true);

				outcomeSpinner = (Spinner) findViewById(R.id.assessment_plan_outcomes_spinner);
				outcomeSpinner.setEnabled(false);
				visitSpinner = (Spinner) findViewById(R.id.assessment_typeofvisit_spinner);
				visitSpinner.setEnabled(false);
			}
			else {
				lockMode = true;
			}
			if (!lockMode) {
				menuText = terminology.getAssessmentPlan() + ": " + learnerShortName();
			}
			else if (lockMode)
			{
				menuText = "Locked " + terminology.getAssessmentPlan() + ": " + learnerShortName();
			}
			setMenuText(menuText);
		}


		// Once both have signed, learner feedback is closed again.
		if (assessorHasSigned && learnerHasSigned)
		{
			learnerFeedback.setEnabled(false);
		}
		
		setUpSavingLogData();
		setUpSignatureDisplay();
	}

	/**
	 * Rebuilds both task display lists from the plan after the tasks fragment adds or edits a
	 * task; a task whose session ID matches the incoming one counts as an edit and its row shows
	 * the incoming task's text.
	 */
	public void OnTaskCompleted(AssessmentTask newTask) {
		Log.i(TAG, "/// OnTaskCompleted");
		duplicate = false;

		// Only the list the incoming task belongs to is cleared; the other keeps its entries and
		// is rebuilt with possible duplicates filtered out.
		if (!futureTask) {
			itemArray.clear();
		} else if (futureTask) {
			futureItemArray.clear();
		}

		// initialise a temp task array
		List<AssessmentTask> newTaskList = new ArrayList<AssessmentTask>();
		boolean editing = false;
		// first of all add the tasks to the array and add only the ones that need changing.
		for (AssessmentTask task : mAssessmentPlan.tasks) {
			if (task.getTypeID() != 2) {
				if (task.getSessionID().equals(newTask.getSessionID())) {
					editing = true;
					newTaskList.add(task);
					itemArray.add(newTask.toString());
				} else {
					duplicate = false;
					newTaskList.add(task);

					// A task whose text is already in the list is kept in the plan but not shown
					// twice.
					if (itemArray.contains(task.toString()))
						duplicate = true;
					if (!duplicate)
						if (!duplicate) {
							itemArray.add(task.toString());
						}
				}
			} else if (task.getTypeID() == 2) {
				if (task.getSessionID().equals(newTask.getSessionID())) {
					editing = true;
					newTaskList.add(task);
					futureItemArray.add(newTask.toString());
				} else {
					duplicate = false;

					//add all items to the main array list
					newTaskList.add(task);

					for (String s : futureItemArray) {
						if (s.equals(task.toString()))
							duplicate = true;
					}

					if (!duplicate)
						if (!duplicate) {
							futureItemArray.add(task.toString());
						}
				}
			}
		}

		//if the user is adding
		if (!editing) {
			if (!futureTask) {
				//add to the task array
				newTaskList.add(newTask);

				//add to the current tasks array
				itemArray.add(newTask.toString());
			} else if (futureTask) //if its a future task, then..
			{
				//add to the tasks array
				newTaskList.add(newTask);

				//add to the future tasks array
				futureItemArray.add(newTask.toString());
			}
		}
		// Tasks whose type is neither 1 nor 2 are kept with the current tasks, so this
		// assignment keeps them in the plan.
		mAssessmentPlan.tasks = newTaskList;

		itemAdapter.notifyDataSetChanged();
		futureItemAdapter.notifyDataSetChanged();

	}
	
	/**
	 * Gives the learner's initial and surname for the title, falling back to the full learner name
	 * when the first name is empty.
	 */
	private String learnerShortName() {
		String firstname = userManager.GetLearnerSession().firstname;
		if (firstname.length() == 0) {
			return learnerName;
		}
		return firstname.substring(0, 1) + ". " + userManager.GetLearnerSession().lastname;
	}

	/**
	 * Sets the flag before asking, so declining the unlock (task 6) does not leave the screen in
	 * onNegativeSelection.
	 */
	private void unlockPlan() {
		unlockPlan = true;
		displayAlertBox("Are you sure you want to unlock this " + terminology.getAssessmentPlan() + "? This will remove all signatures.", "Yes", "No", null, false, 6);
	}
	
	
	/**
	 * A blank title raises an alert whose task -2 has no positive handler; otherwise saving goes
	 * through saveDetails, which stores the visit first.
	 */
	private void savePlan(Integer saveOrUnlock) {
		if (assessmentTitleBlank())
		{
			displayAlertBox("This " + terminology.getAssessmentPlan() + " must have a title before it can be saved.", null, null, "OK", true, -2);
		}
		else
		{
			saveDetails(saveOrUnlock);
		}
	}
	// Getters

	public boolean isEditMode() {
		return editMode;
	}

	public boolean isFutureTask() {
		return futureTask;
	}

	public boolean isEditTask() {
		return editTask;
	}

	private ImageView aSignature, lSignature, assessorSignatureArrow, learnerSignatureArrow, signedImage, attachmentsArrow, signedImageLearner;
	private MenuItem lock, save,reject;
	public boolean editMode;
	private NomadFormItem formItem;
	private LinearLayout contents;
	private TextView planDateText, nextPlanDateText;
	private RelativeLayout outcomesLayout;
	private Parser parser;
	private int AssessmentDay;
	private int AssessmentMonth;
	private int AssessmentYear;
	private LinkedHashMap<Integer, NomadFormItem> itemList = new LinkedHashMap<Integer, NomadFormItem>();
	private LinkedHashMap<Integer, NomadFormItem> itemListCopy = new LinkedHashMap<Integer, NomadFormItem>();
	private FormAndLogDAO formDB;
	private RadioButton drafts, uploadReady ;
	private LinkedList<NomadLog> logList;
	private NomadLog tempNomadLog;
	private Boolean onDrafts;
	private boolean futureTask;
	public boolean editTask;
	private LinearLayout assessorLayout, learnerLayout;
	private ToggleButton onlineReady;
	private View item;
	private RelativeLayout draft_assessments_list_error;
	private TextView title;
	private String defaultStartDate;
	private String defaultDueDate;
	private View outcomeLine;
	private ScrollView view;
	private Integer assessmentType = 0;
	private Integer templateID = 0;
	private CustomTerminology terminology = CustomTerminology.getInstance();
	private Boolean existingVisit = false;
	private Integer existingVisitID = 0;
	private Integer currentVisits = 0;
	private String hour1;
	private String minute1;
	private String hour2;
	private String minute2;
	private Boolean enableVisit = true;
	private Integer visitType = 0;
	private Integer mobileVisitID = 0;
	
	/**
	 * Routes text from the feedback fragment into the plan's learner feedback; recorded feedback
	 * is not used, so its ID is always 0.
	 */
	private class AssessmentPlanFeedbackListener implements AddTextOrAudioInterface {

		@Override
		public void onWrittenFeedbackUpdated(String feedback) {
			mAssessmentPlan.setLearnerFeedback(feedback);
		}
		
		@Override
		public String getWrittenFeedback() {
			return mAssessmentPlan.getLearnerFeedback();
		}
		
		@Override
		public void onRecordedFeedbackDeleted() {}
		
		@Override
		public Integer getRecordedFeedbackID() {
			return 0;
		}
		
		@Override
		public void onRecordedFeedbackCompleted(Integer feedbackID) {}
		
		@Override
		public void onFeedbackUpdated() {}
	}
	/**
	 * Same pattern as the feedback listener, but for the plan's issues arising text.
	 */
	class AssessmentPlanIssuesListener implements AddTextOrAudioInterface {

		@Override
		public void onWrittenFeedbackUpdated(String issuesArising) {
			Log.i(TAG, "/// setIssuesArising2: " + issuesArising);
			mAssessmentPlan.setIssuesArising(issuesArising);
		}
		
		@Override
		public String getWrittenFeedback() {
			return mAssessmentPlan.getIssuesArising();
		}
		
		@Override
		public void onRecordedFeedbackDeleted() {}
		
		@Override
		public Integer getRecordedFeedbackID() {
			return 0;
		}
		
		@Override
		public void onRecordedFeedbackCompleted(Integer feedbackID) {}
		
		@Override
		public void onFeedbackUpdated() {}
	}
	
	@SuppressWarnings("deprecation")
	public int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    // Uses the display density, e.g. density 2.0 turns 78 dp into 156
	    // px.
	    int px = Math.round(dp*displayMetrics.density);
	    return px;
	}
	
	/**
	 * Sizes a list holder at 78 dp per row; one "None selected" row or an emptied list after a
	 * delete uses a single row, otherwise three rows give 234 dp.
	 */
	public void updateLayout(ArrayList<String> arrayList, ArrayAdapter<String> itemAdapter, LinearLayout listViewLayout, String s)
	{
		lpBefore = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(78));
		lpAfter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(78*arrayList.size()));
		if (arrayList.size() == 1 && arrayList.get(0).toString() == "None selected") {
			listViewLayout.setLayoutParams(lpBefore);
			itemAdapter.notifyDataSetChanged();
		}
		else if (arrayList.size() == 0 && s.equals("Delete")) {
			arrayList.add("None selected");
			listViewLayout.setLayoutParams(lpBefore);
			itemAdapter.notifyDataSetChanged();
			
		}
		else {
			listViewLayout.setLayoutParams(lpAfter);
			itemAdapter.notifyDataSetChanged();
		}
	}


	public void learnerSign(View v) {}

	@Override
	public void onDialogCancelled() {}

	@Override
	public void onEvidenceCreated() {}
	
	public AssessmentPlan getCurrentAssessmentPlan() {
		return mAssessmentPlan;
	}


		
	/**
	 * Opens the criteria picker only when the learner has at least one standard to choose from.
	 */
	public void SetCriteria(View v) {
		Cursor cGetAllStandards = qualsDAO.fetchStandards(userManager.GetLearnerSession().oneFileID, localStorage.GAP_FILTER, userManager.GetUserSession().serverID);
		Integer standardsFound = cGetAllStandards.getCount();
		cGetAllStandards.close();
		if (standardsFound > 0) {
			FragmentManager fm = getSupportFragmentManager();
			selectCriteriaFragment = new SelectCriteriaFragment();
			if (PerCriteriaAssessment)
			{
				selectCriteriaFragment.setToPerCriteriaView();
			}
			selectCriteriaFragment.show(fm, "SelectCriteriaFragment");
		}	
	}
	
	/**
	 * Refreshes the evidence count after an attachment is added or removed.
	 */
	public void onEvidenceUpdated() {
		evidence_attached.setText("" + mAssessmentPlan.getNumberOfEvidenceAttachments());
	}
	
	public void launchAddNewEvidenceFragment() {
		FragmentManager fm = getSupportFragmentManager();
		NewEvidenceFragment newEvidenceFragment = new NewEvidenceFragment();
		newEvidenceFragment.show(fm, "NewEvidenceFragment");
	}
	
	
	/**
	 * Opens a date picker on the plan date unless locked; listener ID 1 routes the result to the
	 * plan date branch of onDateSet.
	 */
	public void setPlanDate(View v) {
		if (!lockMode) {
			int year = mAssessmentPlan.getPlanDate().getYear() + 1900;
			int month = mAssessmentPlan.getPlanDate().getMonth();
			int day =  mAssessmentPlan.getPlanDate().getDate();
			
			DateSetListener myListener = new DateSetListener(1);
			myListener.setCallback(this);
			DialogFragment newFragment = new DatePickerFragment(myListener, year, month, day);
			newFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}
	
	
	/**
	 * Same as setPlanDate for the next plan date, with listener ID 2.
	 */
	public void setNextPlanDate(View v) {	
		if (!lockMode) {
			int year = mAssessmentPlan.getNextPlanDate().getYear() + 1900;
			int month = mAssessmentPlan.getNextPlanDate().getMonth();
			int day =  mAssessmentPlan.getNextPlanDate().getDate();
			
			DateSetListener myListener = new DateSetListener(2);
			myListener.setCallback(this);
			DialogFragment newFragment = new DatePickerFragment(myListener, year, month, day);
			newFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}

	private String Date;
	
	/**
	 * Sets the new visit's start and end date to fourteen days from now as padded dd/MM/yyyy,
	 * using the same padding rule as setDefaultStartDate.
	 */
	public void setInitialNextPlanDate(View v) {	
		if (!lockMode) {
			
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, 14);
			AssessmentDay =  calendar.get(Calendar.DATE);
			AssessmentMonth = calendar.getTime().getMonth();
			AssessmentYear = calendar.getTime().getYear() + 1900;

			AssessmentMonth++;
			String initialDate = AssessmentDay + "/" + AssessmentMonth + "/" + AssessmentYear;

			if (String.valueOf(AssessmentDay).length() == 1)
			{
				initialDate = "0" + AssessmentDay + "/" + AssessmentMonth + "/" + AssessmentYear;
			}
			if (String.valueOf(AssessmentMonth).length() == 1)
			{
				initialDate = AssessmentDay + "/0" + AssessmentMonth + "/" + AssessmentYear;
			}
			if ((String.valueOf(AssessmentDay).length() == 1) && (String.valueOf(AssessmentMonth).length() == 1))
			{
				initialDate = "0" + AssessmentDay + "/0" + AssessmentMonth + "/" + AssessmentYear;
			}
			visit.setDateFrom(initialDate);
			visit.setDateTo(initialDate);
		}
	}
	
	
	public void addIssuesArising(View v) {
		FragmentManager fm = getSupportFragmentManager();
		AssessmentFeedbackFragment addIssuesFragment = new AssessmentFeedbackFragment();
		AssessmentPlanIssuesListener listener = new AssessmentPlanIssuesListener();
		addIssuesFragment.setCallback(listener);
		addIssuesFragment.setActivity(this);
		addIssuesFragment.show(fm, "AddTextOrAudioFragment");
	}
	
	public void addFeedback(View v) {
		FragmentManager fm = getSupportFragmentManager();
		AssessmentFeedbackFragment addFeedbackFragment = new AssessmentFeedbackFragment();
		AssessmentPlanFeedbackListener listerner = new AssessmentPlanFeedbackListener();
		addFeedbackFragment.setCallback(listerner);
		addFeedbackFragment.setActivity(this);
		addFeedbackFragment.show(fm, "AddFeedbackFragment");
	}
	
	/**
	 * Stores the learner feedback from the reject flow, clears both signatures, hides the signing
	 * layouts and saves the plan marked ready to sync.
	 */
	@Override
	public void updateFeedback(String feedback) {
		mAssessmentPlan.setLearnerFeedback(feedback);
		learnerFeedback.setText(feedback);
		learnerFeedback.setEnabled(false);
		learnerFeedback.setBackgroundResource(0);

		mAssessmentPlan.clearSignatures();
		reject.setVisible(false);
		assessorLayout.setVisibility(View.GONE);
		learnerLayout.setVisibility(View.GONE);
		signedImage.setVisibility(View.GONE);
		assessmentDAO.saveAssessmentPlan(getApplicationContext(), mAssessmentPlan, userManager.GetUserSession(), userManager.GetLearnerSession(), loadFromTemplate);
		mAssessmentPlan.setPlanAsReadyToSync(getApplicationContext(), mAssessmentPlan, true);
		learnerFeedback.setFocusableInTouchMode(false);
		learnerFeedback.clearFocus();
		
	}
	
	public void goBack(View v) {
		onBackPressed();
			dbHelper.logDebug(0, 0, "assessment plan editor - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
	}
	
	 /**
	  * Leaves at once when nothing changed; otherwise cancel asks whether to save.
	  */
	 @Override
	  public void onBackPressed() {
		 dbHelper.logDebug(0, 0, "assessment plan editor - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		  if (detectChangesToPlan())
		  {
			  cancel();
		  }
		  else
		  {
			  super.onBackPressed();
		  }
	  }

	
	public Boolean detectChangesToPlan()
	{
		if (mAssessmentPlan.equals(mAssessmentPlanCopy) == false)
		{
			changesToPlan = true;
		}

		// saveData runs before the form comparison so the items hold what is on screen.
		saveData();

		// itemListCopy is filled in LoadForm from copies of each form item as loaded.
		if (itemList.equals(itemListCopy) == false)
		{
			changesToPlan = true;
		}
		return changesToPlan;
	}
	
	private boolean assessmentTitleBlank() {
		// Whitespace-only titles count as blank.
		return assessmentPlanTitle.getText().toString().trim().equals("");
	}
	
	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth, int taskID) {
		// ID 1 is the plan date; the picker's zero-based month goes straight into the Date
		// constructor.
		if (taskID == 1) {
			
			Date = dayOfMonth + "/" + monthOfYear + "/" + year;
			if (String.valueOf(dayOfMonth).length() == 1)
			{
				Date = "0" + dayOfMonth + "/" + monthOfYear + "/" + year;
			}
			if (String.valueOf(monthOfYear).length() == 1)
			{
				Date = dayOfMonth + "/0" + monthOfYear + "/" + year;
			}
			if ((String.valueOf(dayOfMonth).length() == 1) && (String.valueOf(monthOfYear).length() == 1))
			{
				Date = "0" + dayOfMonth + "/0" + monthOfYear + "/" + year;
			}
			Date newPlanDate = new Date(year - 1900, monthOfYear, dayOfMonth);
			mAssessmentPlan.setPlannedDate(newPlanDate);			
			planDateText.setText(dayOfMonth + " " + convertMonthIntoToMonthString(monthOfYear) + " " + year);
		}
		else if (taskID == 2) {
			
			// ID 2 is the next plan date; the month is made one-based for the dd/MM/yyyy string
			// and taken back down for the Date, and the new visit's dates follow the next plan
			// date.
			monthOfYear = monthOfYear + 1;			
			Date = dayOfMonth + "/" + monthOfYear + "/" + year;
			if (String.valueOf(dayOfMonth).length() == 1)
			{
				Date = "0" + dayOfMonth + "/" + monthOfYear + "/" + year;
			}
			if (String.valueOf(monthOfYear).length() == 1)
			{
				Date = dayOfMonth + "/0" + monthOfYear + "/" + year;
			}
			if ((String.valueOf(dayOfMonth).length() == 1) && (String.valueOf(monthOfYear).length() == 1))
			{
				Date = "0" + dayOfMonth + "/0" + monthOfYear + "/" + year;
			}
			Date newDate = new Date(year - 1900, monthOfYear - 1, dayOfMonth);
			Log.i(TAG, "/// newDate: " + newDate);
			mAssessmentPlan.setNextPlanDate(newDate);
			nextPlanDateText.setText(dayOfMonth + " " + convertMonthIntoToMonthString(monthOfYear-1) + " " + year);

			Log.i(TAG, "/// setDateFrom: " + Date);
		    Log.i(TAG, "/// setDateTo: " + Date);

			visit.setDateFrom(Date);
			visit.setDateTo(Date);
		}

	}


	/**
	 * Clears and rebuilds the form items and logs, then keeps a copy of each item in itemListCopy
	 * so detectChangesToPlan can tell whether any field changed.
	 */
	private void LoadForm() 
	{	
			contents = (LinearLayout) findViewById(R.id.content);
			parser = new Parser();

			//initialise forms hashmap
			itemList = new LinkedHashMap<Integer, NomadFormItem>();
			logList = new LinkedList<NomadLog>();
			
			setUpForms();
			
			
			// Copies are made per known item type through copy constructors; items of other types
			// get no copy.
			for (Map.Entry<Integer, NomadFormItem> entry : itemList.entrySet()) {
				NomadFormItem temp = entry.getValue();

				if(temp instanceof SingleLineTextField)
				{
					itemListCopy.put(entry.getKey(), new SingleLineTextField(((SingleLineTextField) temp)));
				}

				if(temp instanceof NomadLabel)
				{
					itemListCopy.put(entry.getKey(), new NomadLabel(((NomadLabel) temp)));
				}

				if(temp instanceof NomadCheckBox)
				{
					itemListCopy.put(entry.getKey(), new NomadCheckBox(((NomadCheckBox) temp)));
				}

				if(temp instanceof MultiLineTextField)
				{
					itemListCopy.put(entry.getKey(), new MultiLineTextField(((MultiLineTextField) temp)));
				}

				if(temp instanceof NomadAttachment)
				{
					itemListCopy.put(entry.getKey(), new NomadAttachment(((NomadAttachment) temp)));
				}

				if(temp instanceof NomadDataTable)
				{
					itemListCopy.put(entry.getKey(), new NomadDataTable(((NomadDataTable) temp)));
				}

				if(temp instanceof NomadDatePicker)
				{
					itemListCopy.put(entry.getKey(), new NomadDatePicker(((NomadDatePicker) temp)));
				}

				if(temp instanceof MultiChoiceItem)
				{
					itemListCopy.put(entry.getKey(), new MultiChoiceItem(((MultiChoiceItem) temp)));
				}
			}
			
			if(itemList != null && itemList.size() >0) {
				contents.setVisibility(View.VISIBLE);
				if (lockMode)
				{
						lockUnlockFields(true);
				}
				
			}
	}
	
	@SuppressLint("InflateParams")
	private void setUpForms() {
		LogXMLData[] logXML = null;
		FormXMLData[] formXML;
		// Learner-only forms come from the learner's forms; plan templates use template forms when
		// the plan has a template ID, and saved plans use the plan's own forms and logs.
		if(onlyLearnerFormsFound) {
			 formXML = formDB.getLearnerFormsFromDB(userManager.GetLearnerSession().oneFileID, "learner_forms");

             if(assessmentType == NomadConstants.ASSESSMENT_PLAN_TEMPLATE)
             {
					logXML = formDB.getLogsFromDB(templateID, "assessment_plan_template_forms", "assessent_plan_template_id", false);
             }
         } else {
        	 if(assessmentType == NomadConstants.ASSESSMENT_PLAN_TEMPLATE)
        	 {
        			if (mAssessmentPlan.getTemplateID() > 0)
        			{
        				formXML = formDB.getFormsFromDB(mAssessmentPlan.getTemplateID(), "assessment_plan_template_forms", "assessent_plan_template_id");
        			}
        			else {
        				formXML = formDB.getFormsFromDB(Integer.parseInt(intentPlanID), "action_plan_forms", "assessment_plan_id");
        			}
        	 }
        	 else
        	 {
        		 formXML = formDB.getFormsFromDB(Integer.parseInt(intentPlanID), "action_plan_forms", "assessment_plan_id");
     			logXML = formDB.getLogsFromDB(Integer.parseInt(intentPlanID), "action_plan_forms", "assessment_plan_id", false);
        	 }
			
         }
		
		if(formXML != null && formXML.length != 0) {
			
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			System.out.println(formXML[0].getXMLCode());
			for(int x = 0; x<formXML.length; x++) {
				Boolean found = false;
				LogXMLData log = new LogXMLData();
				if(logXML != null) {
					for(int i=0; i< logXML.length; i++) {
						// A saved log with the same form ID supplies the field values and becomes
						// the form's log, with a name made from the plan ID and form ID if it
						// lacks one.
						if(logXML[i].getFormID().equals(formXML[x].getFormID())) {
							log = logXML[i];
							if(log.getName() == null)
							{
								log.setName(Integer.parseInt(intentPlanID) + "." + formXML[x].getFormID());
							}
							tempNomadLog = new NomadLog(log.getActionPlanID(),log.getName(),log.getFormID(),log.getTypeID(), log.getLocalID(), log.getServerID());
							found = true;
						}
					}
				}

				if(onlyLearnerFormsFound) //Always create a new log with an ID of -1 in this case
				{
					tempNomadLog = new NomadLog(-1,Integer.parseInt(intentPlanID) + "." + formXML[x].getFormID(), formXML[x].getFormID(), 6,-1, formXML[x].getServerID()); 
				}
				else
				{
					if(assessmentType == NomadConstants.ASSESSMENT_PLAN_TEMPLATE)
					{
						// A template log is named from the template ID and form ID and has local
						// ID -1, so saving inserts a new row.
						tempNomadLog = new NomadLog(-1, mAssessmentPlan.getTemplateID() + "." + formXML[x].getFormID(), formXML[x].getFormID(), 7, -1, formXML[x].getServerID());
					}
					else
					{
						// A plan form without a saved log gets a fresh log with local ID -1 under
						// the plan's name.
						if(!found)
						{
							tempNomadLog = new NomadLog(formXML[x].getActionPlanID(), Integer.parseInt(intentPlanID) + "." + formXML[x].getFormID(), formXML[x].getFormID(), 7, -1,  formXML[x].getServerID());
						}
					}
				}
				// Sections are set up before the log is appended, because setUpSections adds each
				// section ID to tempNomadLog.
				setUpSections(formXML[x], inflater, item, log);
				logList.add(tempNomadLog);
				item = inflater.inflate(R.layout.divider, null);
			}
		}
	}

	@SuppressLint("InflateParams")
	private void setUpSections(FormXMLData formXML, LayoutInflater inflater, View item, LogXMLData logXML) {	
		SectionXMLData[] sectionXML = parser.getSectionFromXML(formXML.getXMLCode());
		// The log's sections must be stored in the parser before getSectionLogXML can return a
		// section's saved values.
		parser.saveLogSections(logXML);
		
		
		for(int y=0; y< sectionXML.length; y++) {
			View view = inflater.inflate(R.layout.nomad_section_header, null);
			title = (TextView) view.findViewById(R.id.form_title);
			title.setText(sectionXML[y].getFormTitle().toUpperCase(Locale.ENGLISH));
			contents.addView(view);
			tempNomadLog.addSection(sectionXML[y].getSectionID());
			sectionXML[y].setLogXMLCode(parser.getSectionLogXML(sectionXML[y].getSectionID()));
			setUpFields(sectionXML[y], formXML.getFormID(), formXML.getPublishOptionID());
		}
	}
	
	/**
	 * Creates one form control per field node, numbered from 1, adds its view and registers it by
	 * field ID; a repeated field ID replaces the earlier item in the map while its view stays on
	 * screen.
	 */
	private void setUpFields(SectionXMLData sectionXML, Integer formID, Integer publishOptionID) {	
		NodeList fieldNodeList = parser.getNodeList(sectionXML.getFormXMLCode(), 1);
		for(int z = 0; z< fieldNodeList.getLength(); z++) {
			formItem = FormControlFactory.createFormControl(this, (Element)fieldNodeList.item(z), z+1, sectionXML.getSectionID(), formID, parser.getNodeList(sectionXML.getLogXMLCode(), 2),publishOptionID);
			contents.addView(formItem.getView());	
			itemList.put(formItem.getFieldID(), formItem);

			// enableDisableView(false) disables a control, so locked plans load with fields
			// read-only.
			if (lockMode) {
				formItem.enableDisableView(false);
			}
			else {
				formItem.enableDisableView(true);
			}
		}
	}
	
	@Override
	public Integer getServerID() {
		return userManager.GetUserSession().serverID;
	}
	
	@Override
	public void setAttachmentFormItem(Integer fieldID, Integer row, Integer column) {
		formListAttachment = true;
	}
	
	/**
	 * Asks every form item to read its widget into its own data; Validate, detectChangesToPlan and
	 * the XML writer depend on this having run.
	 */
	public void saveData() {
		for (Map.Entry<Integer, NomadFormItem> entry : itemList.entrySet()) {
			NomadFormItem temp = entry.getValue();
			temp.saveData();
		} 
	}
	
	public void resetFormLstAttachment() {
		formListAttachment = false;
	}
	
	/**
	 * Runs only when forms exist: pushes widget values into the items, then writes each form's log
	 * as XML.
	 */
	public void setUpSavingLogData() {
		if(itemList != null && itemList.size() >0) {
			saveData(); 
			// Learner-only and template logs are rebound to the most recently saved plan and
			// renamed "planID.formID" before their plan form rows are added.
			if(onlyLearnerFormsFound || assessmentType == NomadConstants.ASSESSMENT_PLAN_TEMPLATE){
				Integer tempInt = assessmentDAO.getMostRecentSavedAssessmentPlanOrReviewLocalID("assessment_plans");
				Iterator<NomadLog> it = logList.iterator();
				while(it.hasNext()) {
					NomadLog temp = it.next();
					temp.setActionPlanID(tempInt);
					temp.setName(temp.getActionPlanID() + "." + temp.getFormID());
					formDB.addRowToAssessmentPlanTasksTable(temp, "action_plan_forms","assessment_plan_id");
				}
			}
			dbHelper.logDebug(0, 0, "assessment plan editor - saving cdf log data (setUpSavingLogData)", NomadConstants.LOGGING_DEBUG_LEVEL_8);
			saveCustomFormLogsToDB();
		}
	}
	/**
	 * Builds one XML document per log of the form Log, Sections, Section, Fields, Field with the
	 * item's data, and stores it; a parser setup failure skips all of it.
	 */
	private void saveCustomFormLogsToDB() {
		String xml;
		Element Fields;	
		Element FormLog;
		Element Field;
		Element Sections;
		Element Section;

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}
		
		Iterator<NomadLog> it = logList.iterator();
		while(it.hasNext()) {
			Document doc = docBuilder.newDocument();
			NomadLog temp = it.next();
			FormLog = doc.createElement("Log");
			
			// ActionPlanID falls back to 0 while the plan has no such ID.
			FormLog.setAttribute("ActionPlanID", "" + (mAssessmentPlan.getOneFileID() != null ? mAssessmentPlan.getOneFileID() : 0));
			FormLog.setAttribute("Name", temp.getName());
			FormLog.setAttribute("FormID", "" + temp.getFormID());
			FormLog.setAttribute("TypeID", "" + temp.getTypeID());
						
			System.out.println(mAssessmentPlan.getOneFileID() + " : " + temp.getName()+ " : " + temp.getFormID()+ " : " + temp.getTypeID());
			doc.appendChild(FormLog);

			Integer tempFormID = temp.getFormID();
			
			Sections = doc.createElement("Sections");
			FormLog.appendChild(Sections);
			
			Iterator<Integer> it2 = temp.getSectionList().iterator();
			while(it2.hasNext()) {
				Integer tempSectionID = it2.next();
				Section = doc.createElement("Section");
				Section.setAttribute("ID", tempSectionID.toString());
				Sections.appendChild(Section);
				Fields = doc.createElement("Fields");
				Section.appendChild(Fields);		
				
				for (Map.Entry<Integer, NomadFormItem> entry : itemList.entrySet()) {
					NomadFormItem tempNomadFormItem = entry.getValue();
					
					// A field belongs to a section when its form ID and section ID match the
					// log's, and fields with null data text are left out.
					if((tempNomadFormItem.getFormID().equals(tempFormID))&&(tempNomadFormItem.getSectionID().equals(tempSectionID)) && tempNomadFormItem.getDataText() != null) {
						Field = doc.createElement("Field");
						Field.setAttribute("ID", tempNomadFormItem.getFieldID().toString());
												
						// Data tables carry no DataID attribute; other fields write their DataID,
						// or 0 when it is null.
						if (tempNomadFormItem instanceof NomadDataTable)
						{
						}
						else
						{
							if(tempNomadFormItem.getDataID() != null) {
								Field.setAttribute("DataID", tempNomadFormItem.getDataID().toString());
							}
							else {
								Field.setAttribute("DataID", "0");
							}
						}
						Fields.appendChild(Field);
						
						Field.appendChild(tempNomadFormItem.getDataAsXML(doc));
					}
				}
				// A section that ended up with no fields is removed, so only sections with data
				// are written.
				NodeList tempNodeList = Section.getElementsByTagName("Field");
				if(tempNodeList.getLength() == 0) {
					Section.getParentNode().removeChild(Section);
				}
			}
			try {
	
				xml = NomadUtility.docToString(doc);
	
			} catch (Exception e) {
				xml = null;
				e.printStackTrace();
			}	
			
			
			if(xml != null && temp != null) {
				
				formDB.saveXML(xml, temp, "action_plan_forms", "assessment_plan_id", "assessment_plans",userManager.GetUserSession().oneFileID);
				
				// A first save of a -1 log takes the new row ID from the DAO, and clearing the
				// learner-only flag and template type makes later saves use this plan's own forms.
				if(temp.getLocalID() == -1)
				{
					temp.setLocalID(AssessmentPlansDAO.id);
					onlyLearnerFormsFound = false;
					if(assessmentType == NomadConstants.ASSESSMENT_PLAN_TEMPLATE)
					{
						assessmentType = 0;
					}
				}
				
			}
		}
	}
	
	/**
	 * Returns a message when any mandatory field fails its check, or null when all pass; fields
	 * without a validator are skipped.
	 */
	public String Validate() {
		String temp = null;
		for (Map.Entry<Integer, NomadFormItem> entry : itemList.entrySet()) {
			NomadFormItem nFI = entry.getValue();
			if (nFI.getNamadValidator() != null) {
				if(nFI.getNamadValidator().isMandatory() && !nFI.isValid()) {
					temp = "Please complete all the required fields before signing.";
					break;
				}
			}
		}
		return temp;
		
	}

	/**
	 * Passes the flag straight to each form control, where true enables it and false disables it.
	 */
	private void lockUnlockFields(Boolean lockUnlock) {
		for (Map.Entry<Integer, NomadFormItem> entry : itemList.entrySet()) {
			NomadFormItem nFI = entry.getValue();
			nFI.enableDisableView(lockUnlock);
		}
	}
	
	private class AssessmentPlanTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			// Whitespace-only text leaves the plan's previous title in place; a blank title is
			// caught by assessmentTitleBlank reading the field itself.
			if ((s.toString().trim().length() > 0)) {
				mAssessmentPlan.setTitle(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are forwarded, each to SaveEvidenceActivity with the file path,
		// a request type and the form attachment flag.
		if(resultCode == Activity.RESULT_OK){
			File file;
			// These three codes need the returned data string as the path, mapping to video, photo
			// and audio request types.
			if(requestCode == 3691 || requestCode == 3694 || requestCode == 3697) {
					if (data.getDataString() != null) {
						Intent intent = new Intent(this, SaveEvidenceActivity.class);
						intent.putExtra("filePath", data.getDataString().toString());
						
						if (requestCode == 3697) {
							intent.putExtra("requestType", NomadConstants.SAVEVIDEOFROMGALLERY);
						}
						else if (requestCode == 3691) {
							intent.putExtra("requestType", NomadConstants.SAVEPHOTOFROMGALLERY);
						}
						else if (requestCode == 3694) {
							intent.putExtra("requestType", NomadConstants.SAVEAUDIOFROMGALLERY);
						}
						intent.putExtra("formListAttachment", formListAttachment);
						startActivity(intent);
					}
				}
			
			else if (requestCode == 3690) {
				// Camera and recording codes read a fixed file in the app storage directory rather
				// than the returned intent.
				file = new File(localStorage.storageDirectory + "OneFile_Photo.png");
				Intent intent = new Intent(this, SaveEvidenceActivity.class);
				intent.putExtra("filePath", file.getAbsolutePath());
				intent.putExtra("requestType", NomadConstants.SAVEPHOTOFROMCAMERA);
				intent.putExtra("formListAttachment", formListAttachment);
				startActivity(intent);
					}
					
			else if (requestCode == 3693) {
				file = new File(localStorage.storageDirectory + "OneFileAudio.wav");
				Intent intent = new Intent(this, SaveEvidenceActivity.class);
				intent.putExtra("filePath", file.getAbsolutePath());
				intent.putExtra("requestType", NomadConstants.SAVEAUDIOFROMRECORDING);
				intent.putExtra("formListAttachment", formListAttachment);
				startActivity(intent);
					}
					
			else if (requestCode == 3696) {
				file = new File(localStorage.storageDirectory + "OneFile_Video.mp4");
				Intent intent = new Intent(this, SaveEvidenceActivity.class);
				intent.putExtra("filePath", file.getAbsolutePath());
				intent.putExtra("requestType", NomadConstants.SAVEVIDEOFROMCAMERA);
				intent.putExtra("formListAttachment", formListAttachment);
				startActivity(intent);
					}
					
			else if (requestCode == 0) {
				Intent intent = new Intent(this, SaveEvidenceActivity.class);
				intent.putExtra("filePath", data.getData().getPath());
				intent.putExtra("requestType", NomadConstants.SAVE_OTHER_FILETYPE);
				intent.putExtra("formListAttachment", formListAttachment);
				startActivity(intent);
			}
		}
	}

	
	/**
	 * Marks the attachment as coming from the plan and opens the evidence fragment in the current
	 * lock state.
	 */
	public void AttachEvidence(View v) {
		this.customFormAttachment = true;
		FragmentManager fm = getSupportFragmentManager();
		attachEvidenceFragment = new AttachEvidencePlanFragment();
		attachEvidenceFragment.setLockMode(lockMode);
		attachEvidenceFragment.show(fm, "AttachEvidenceFragment");
	}

	 
	@Override
	public void onNegativeSelection(Integer taskID) {
		if (taskID == 3) {
			super.onBackPressed();
			dbHelper.logDebug(0, 0, "assessment plan editor activity assessment - task selection - taskID=3", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		}
		if (taskID == 4) {
			if (!deletePlan) {
				super.onBackPressed();
				dbHelper.logDebug(0, 0, "assessment plan editor activity assessment - task selection - taskID=4", NomadConstants.LOGGING_DEBUG_LEVEL_8);
			}
		}
		if (taskID == 6) {
			if (!unlockPlan) {
				super.onBackPressed();
				dbHelper.logDebug(0, 0, "assessment plan editor activity assessment - task selection - taskID=6", NomadConstants.LOGGING_DEBUG_LEVEL_8);
			}
		}
	}

	
	@Override
	public void onCancelSelection(Integer taskID) {
	}

	/**
	 * Scrolls to the top, flashes the title holder over 3000 ms and opens the keyboard on the
	 * title after 200 ms so the user can fill it in.
	 */
	private void unableToSave() {
		if (assessmentTitleBlank()) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.smoothScrollTo(0, view.getTop());
					LinearLayout titleHolder = (LinearLayout) findViewById(R.id.assessment_new_title_layoutholder);
					titleHolder.setBackgroundResource(R.drawable.highlighted_fading);
					((TransitionDrawable) titleHolder.getBackground()).startTransition(3000);
					assessmentPlanTitle.postDelayed(new Runnable() {
						@Override
						public void run() {
							InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							keyboard.showSoftInput(assessmentPlanTitle, 0);
						}
					}, 200);
				}
			});

		}
	}

	/**
	 * Used by the save prompt on back: saves the plan with the field's title, sets the sync flag
	 * from the toggle, writes form logs and leaves.
	 */
	private void saveThePlan() {
		dbHelper.logDebug(0, 0, "assessment plan editor - saveThePlan", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		mAssessmentPlan.setTitle(assessmentPlanTitle.getText().toString());
		assessmentDAO.saveAssessmentPlan(getApplicationContext(), mAssessmentPlan, userManager.GetUserSession(),
				userManager.GetLearnerSession(), loadFromTemplate);
		mAssessmentPlan.setPlanAsReadyToSync(getApplicationContext(), mAssessmentPlan, isItChecked);
		setUpSavingLogData();
		super.onBackPressed();
	}
	
	
	@Override
	public void onPositiveSelection(Integer taskID) {
		Spinner spinner = (Spinner) view.findViewById(R.id.assessment_typeofvisit_spinner33);
		Spinner spinner2 = (Spinner) findViewById(R.id.visit_typeofvisit_spinner);
		RelativeLayout dateLayout = (RelativeLayout) view.findViewById(R.id.dateLayout);
		TimePicker tp1 = (TimePicker) view.findViewById(R.id.timePicker1); 
		TimePicker tp2 = (TimePicker) view.findViewById(R.id.timePicker2);
		if (taskID == -1) {
			unableToSave();
		}
		if (taskID == 3) {
			saveThePlan();
		}
		// Unlocking restores the signature arrows, enables the title, spinners, visit controls and
		// form fields, clears both signatures on the plan and saves with the unlock message.
		if (taskID == 6) {

			// Remove signature images
			aSignature.setVisibility(View.GONE);
			lSignature.setVisibility(View.GONE);
			// Make signature arrows visible
			assessorSignatureArrow.setVisibility(View.VISIBLE);
			learnerSignatureArrow.setVisibility(View.VISIBLE);
			attachmentsArrow.setVisibility(View.VISIBLE);
			assessmentPlanTitle.setEnabled(true);
			learnerFeedback.setEnabled(false);
			signedImage.setVisibility(View.GONE);
			assessorSign.setEnabled(true);
			signedImageLearner.setVisibility(View.GONE);
			visitSpinner = (Spinner) findViewById(R.id.assessment_typeofvisit_spinner);
			visitSpinner.setEnabled(true);
			outcomeSpinner = (Spinner) findViewById(R.id.assessment_plan_outcomes_spinner);
			outcomeSpinner.setEnabled(true);

			// Set lock mode to false
			lockMode = false;

			assessorHasSigned = false;
			learnerHasSigned = false;

			// Set navigation menu status text
			menuText = terminology.getAssessmentPlan() + ": " + learnerShortName();
			setMenuText(menuText);
			// Clear the signatures
			mAssessmentPlan.clearSignatures();
			onPrepareOptionsMenu(optionsMenu);
			lockUnlockFields(true);
			// Saving after clearing the signatures writes the unlocked state, which also resets
			// the snapshot.
			savePlan(NomadConstants.UNLOCK);
			setUpSignatureDisplay();
			
			// Loop over radio elements
			for(int i=0; i<radioGrp.getChildCount();i++){
				radioGrp.getChildAt(i).setEnabled(true); 
			}
			spinner.setEnabled(true);
			spinner2.setEnabled(true);
			dateLayout.setEnabled(true);
			dateLayout.setEnabled(true);
			tp1.setEnabled(true);
			tp2.setEnabled(true);
		}
	}

	/**
	 * Opens the reject dialog with the signed-in user's name and the learner feedback so far.
	 */
	private void rejectPlan(){
		AssessmentPlanRejectFragment newFragment = AssessmentPlanRejectFragment.newInstance(userManager.GetUserSession().firstname,
				userManager.GetUserSession().lastname, mAssessmentPlan.getLearnerFeedback());
		newFragment.show(getSupportFragmentManager(), "rejectPlan");
	}

	@Override
	public FragmentManager setUpFragment() {
		return getSupportFragmentManager();
	}
	
	/**
	 * Assessor feedback becomes read-only once the assessor has signed.
	 */
	public void openAssessorFeedbackFragment(View v) {
		FragmentManager fm = getSupportFragmentManager();
		AssessmentPlansFeedbackFragment feedbackFragment = new AssessmentPlansFeedbackFragment();
		feedbackFragment.setFeedbackType(NomadConstants.ASSESSOR_FEEDBACK);
		feedbackFragment.setCallback(this);
		feedbackFragment.setFeedbackText(mAssessmentPlan.getAssessorFeedback());
		if (mAssessmentPlan.getAssessorSignedDate() != null) {
			feedbackFragment.setEditable(false);
		}
		feedbackFragment.show(fm, "AddFeedbackFragment");
	}
	
	public void openLearnerFeedbackFragment(View v) {
		FragmentManager fm = getSupportFragmentManager();
		AssessmentPlansFeedbackFragment feedbackFragment = new AssessmentPlansFeedbackFragment();
		feedbackFragment.setFeedbackType(NomadConstants.LEARNER_FEEDBACK);
		feedbackFragment.setCallback(this);
		feedbackFragment.setFeedbackText(mAssessmentPlan.getLearnerFeedback());
		// Learner feedback is editable only after the assessor signs and before the learner does.
		if (mAssessmentPlan.getAssessorSignedDate() == null || mAssessmentPlan.getLearnerSignedDate() != null) {
			feedbackFragment.setEditable(false);
		}
		feedbackFragment.show(fm, "AddFeedbackFragment");
	}
	
	public void openIssuesArrisingFeedbackFragment(View v) {
		FragmentManager fm = getSupportFragmentManager();
		AssessmentPlansFeedbackFragment feedbackFragment = new AssessmentPlansFeedbackFragment();
		feedbackFragment.setFeedbackType(NomadConstants.ISSUES_ARRISING);
		feedbackFragment.setCallback(this);
		feedbackFragment.setFeedbackText(mAssessmentPlan.getIssuesArising());
		// Issues arising also becomes read-only once the assessor has signed.
		if (mAssessmentPlan.getAssessorSignedDate() != null) {
			feedbackFragment.setEditable(false);
		}
		feedbackFragment.show(fm, "AddFeedbackFragment");
	}
	
	@Override
	public void updateFeedback(String feedback, Integer feedbackType) {
		if (feedbackType == NomadConstants.ASSESSOR_FEEDBACK) {
			mAssessmentPlan.setAssessorFeedback(feedback);
			if (feedback != null && !feedback.equals("")) {
				assessorFeedback.setText("Completed");
			}
			else {
				assessorFeedback.setText("None");
			}
		}
		else if (feedbackType == NomadConstants.LEARNER_FEEDBACK) {
			mAssessmentPlan.setLearnerFeedback(feedback);
			if (feedback != null && !feedback.equals("")) {
				learnerFeedback.setText("Completed");
			}
			else {
				learnerFeedback.setText("None");
			}
		}
		else if (feedbackType == NomadConstants.ISSUES_ARRISING) {
			Log.i(TAG, "/// setIssuesArising1: " + feedback);
			mAssessmentPlan.setIssuesArising(feedback);
			if (feedback != null && !feedback.equals("")) {
				issuesArrising.setText("Completed");
			}
			else {
				issuesArrising.setText("None");
			}
		}
	}
	
	public void openTasksFragment(View v) {

		FragmentManager fm = getSupportFragmentManager();
		TaskAndFuturePlansFragment taskFragment = new TaskAndFuturePlansFragment();
		taskFragment.setLockMode(lockMode);
		taskFragment.setModeID(mAssessmentPlan.getModeID());
		Log.i(TAG,"openTasksFragment - massessmentPlan - ModeID: " +mAssessmentPlan.getModeID());
		// Normal-mode plans open the normal activity task list; any other mode opens the merged
		// task list.
		if(mAssessmentPlan.getModeID() == NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL)
		{
			taskFragment.setTypeID(NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS);
		}
		else {
			taskFragment.setTypeID(NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK);
		}
		taskFragment.setCallback(this);
		// The fragment gets the plan's own task list and reports changes back through
		// OnTaskCompleted and updateTask.
		taskFragment.setTasks(mAssessmentPlan.tasks);
		
		if (mAssessmentPlan.getAssessorSignedDate() != null) {
			taskFragment.setFormUnlocked(false);
		}
		taskFragment.show(fm, "AddFeedbackFragment");
	}
	
	/**
	 * Opens the same tasks fragment for future planned assessments, which the UI shows only for
	 * normal-mode plans.
	 */
	public void openFuturePlannedAssessmentFragment(View v) {

		FragmentManager fm = getSupportFragmentManager();
		TaskAndFuturePlansFragment taskFragment = new TaskAndFuturePlansFragment();
		taskFragment.setLockMode(lockMode);
		taskFragment.setModeID(mAssessmentPlan.getModeID());
		Log.i(TAG,"openFuturePlannedAssessmentFragment - massessmentPlan - ModeID: " +mAssessmentPlan.getModeID());
		if(mAssessmentPlan.getModeID() == NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL)
		{
			taskFragment.setTypeID(NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS);
		}
		else {
			// Should never get here
			Log.i(TAG,"Should never get here");
		}
		taskFragment.setCallback(this);
		taskFragment.setTasks(mAssessmentPlan.tasks);

		if (mAssessmentPlan.getAssessorSignedDate() != null) {
			taskFragment.setFormUnlocked(false);
		}
		taskFragment.show(fm, "AddFeedbackFragment");
	}

	@Override
	public void updateTask(Integer taskType, Integer numberOfTasks) {
		// The three activity and assessment task types update the current count; the future
		// planned type updates the future count.
		if(taskType == NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS || taskType == NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK || taskType == NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK) {
			tasksTotal.setText("" + numberOfTasks);
		}
		else if(taskType == NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS) {
			futurePlannedAssessmentsTotal.setText("" + numberOfTasks);
		}
	}
	
	/**
	 * Saves the visit side of the plan before the plan itself: a new visit is validated and
	 * stored, an existing one is linked, or with no visit the next plan date becomes fourteen days
	 * ahead; any failed check shows an alert and nothing is saved.
	 */
	private void saveDetails(Integer saveOrUnlock)
	{
		dbHelper.logDebug(0, 0, "assessment plan editor - saveDetails (saves visit)", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		Calendar c;
		EditText locationText =  (EditText) view.findViewById(R.id.locationText);
		CheckBox sendsms = (CheckBox) findViewById(R.id.sendsms);
		if (enableVisit)
		{
			if(existingVisit == false)
			{
				TimePicker timePicker1 = (TimePicker) view.findViewById(R.id.timePicker1); 
				TimePicker timePicker2 = (TimePicker) view.findViewById(R.id.timePicker2);
				String hour1 = timePicker1.getCurrentHour().toString();
				String minute1 = timePicker1.getCurrentMinute().toString();
				// Times are zero-padded, so 8 and 5 become "08" and "05".
				if (hour1.length() == 1)
				{
					hour1 = "0" + hour1;
				}
				if (minute1.length() == 1)
				{
					minute1 = "0" + minute1;
				}
				String hour2 = timePicker2.getCurrentHour().toString();
				String minute2 = timePicker2.getCurrentMinute().toString();
				if (hour2.length() == 1)
				{
					hour2 = "0" + hour2;
				}
				if (minute2.length() == 1)
				{
					minute2 = "0" + minute2;
				}
				// Type 3 is a face-to-face visit, which must have a location before it is stored.
				if (visitType == 3)
				{
					visit.setLocation(locationText.getText().toString());
					if (visitHasBeenEntered(locationText.getText().toString()))
					{
						displayAlertBox("A face-to-face visit must have a location before it can be saved.", null, null, "OK", true, 0);
					}
					else
					{
						if (this.checkStartEndTime())
						{
							// Appends the time to the dd/MM/yyyy date, giving "dd/MM/yyyy HH:mm". A time
							// appended by an earlier save is dropped first.
							visit.setDateFrom(visit.getDateFrom().split(" ")[0] + " " + hour1 + ":" + minute1);
							visit.setDateTo(visit.getDateTo().split(" ")[0] + " " + hour2 + ":" + minute2);
							if (userManager.GetUserSession().getCenterSettings().bitSMSReminder)
							{
								if (sendsms.isChecked())
								{
									visit.setBitSMSReminder(1);
								}
								else
								{
									visit.setBitSMSReminder(0);
								}
							}
							// The saved visit's ID links the visit to the plan, and a later save replaces
							// that row.
							mAssessmentPlan.setMobileVisitID(assessmentDAO.saveVisit(getApplicationContext(), visit, userManager.GetUserSession(), userManager.GetLearnerSession()));
							visit.setLocalID(mAssessmentPlan.getMobileVisitID());
							
							saveAssessmentPlan(saveOrUnlock);
						}		
					}
				}
				else
				{
					if (this.checkStartEndTime())
					{
						visit.setDateFrom(visit.getDateFrom().split(" ")[0] + " " + hour1 + ":" + minute1);
						visit.setDateTo(visit.getDateTo().split(" ")[0] + " " + hour2 + ":" + minute2);
						if (userManager.GetUserSession().getCenterSettings().bitSMSReminder)
						{
							if (sendsms.isChecked()) {
								visit.setBitSMSReminder(1);
							} else {
								visit.setBitSMSReminder(0);
							}
						}
						mAssessmentPlan.setMobileVisitID(assessmentDAO.saveVisit(getApplicationContext(), visit, userManager.GetUserSession(), userManager.GetLearnerSession()));
						visit.setLocalID(mAssessmentPlan.getMobileVisitID());
						
						saveAssessmentPlan(saveOrUnlock);
					}	
				}
			}
			else
			{
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				Date startDate = null;
				try {
					// existingVisitID is the spinner position, so it indexes the local lists; the
					// visit's date becomes the next plan date.
					startDate = df.parse(localDates.get(existingVisitID).substring(0, localDates.get(existingVisitID).length()-6));
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
				mAssessmentPlan.setNextPlanDate(startDate);
				mAssessmentPlan.setMobileVisitID(localVisitIDs.get(existingVisitID));
				saveAssessmentPlan(saveOrUnlock);
			}
		}
		else
		{
			c = Calendar.getInstance();
			Date date = new Date();
			c.setTime(date); 
			c.add(Calendar.DATE, 14);  
			mAssessmentPlan.setNextPlanDate(c.getTime());
			mAssessmentPlan.setMobileVisitID(0);
			saveAssessmentPlan(saveOrUnlock);
		}
	}	
	
	/**
	 * Checks the two time pickers and shows an alert on failure; start and end hours must lie in 8
	 * to 20, the end may not pass 20:45, and the start must be earlier, so 08:00 to 09:00 passes
	 * while 19:00 to 20:50 and 10:15 to 10:15 fail.
	 */
	public Boolean checkStartEndTime()
	{
		TimePicker timePicker1 = (TimePicker) view.findViewById(R.id.timePicker1);
		TimePicker timePicker2 = (TimePicker) view.findViewById(R.id.timePicker2);
		hour1 = timePicker1.getCurrentHour().toString();
		minute1 = timePicker1.getCurrentMinute().toString();
		hour2 = timePicker2.getCurrentHour().toString();
		minute2 = timePicker2.getCurrentMinute().toString();
		Boolean b;
		
		// Different hours need only the hour range and the 20:45 end limit, as the start is
		// already earlier.
		if(Integer.parseInt(hour1) < Integer.parseInt(hour2))
		{
			if(	Integer.parseInt(hour1) >= 8 && Integer.parseInt(hour1) <=20 &&
				Integer.parseInt(hour2) >= 8 && Integer.parseInt(hour2) <=20)
			{
				if (Integer.parseInt(hour2) == 20)
				{
					if (Integer.parseInt(minute2) <= 45)
					{
						b = true;
					}
					else
					{
						displayAlertBox("The start and end time both need to be between 8:00 and 20:45", null, null, "OK", true, -1);
						b = false;
					}
				}
				else
				{
					b = true;
				}
			}
			else
			{
				displayAlertBox("The start and end time both need to be between 8:00 and 20:45", null, null, "OK", true, -1);
				b = false;
			}
		}
		else if (Integer.parseInt(hour1) > Integer.parseInt(hour2))
		{
			displayAlertBox("The start time must be earlier than the end time.", null, null, "OK", true, -1);
			b = false;
		}
		else if (Integer.parseInt(hour1) == Integer.parseInt(hour2))
		{
			// Equal hours also need the start minute below the end minute, so 20:30 to 20:40
			// passes and 20:30 to 20:50 fails the range.
			if(Integer.parseInt(hour1) >= 8 && Integer.parseInt(hour1) <=20 && !(Integer.parseInt(hour1) == 20 && Integer.parseInt(minute2) > 45))
			{
				if (Integer.parseInt(minute1) < Integer.parseInt(minute2))
				{
					b = true;
				}
				else if (Integer.parseInt(minute1) > Integer.parseInt(minute2) || Integer.parseInt(minute1) == Integer.parseInt(minute2))
				{
					displayAlertBox("The start time must be earlier than the end time.", null, null, "OK", true, -1);
					b = false;
				}
				else
				{
					displayAlertBox("The start time must be earlier than the end time.", null, null, "OK", true, -1);
					b = false;
				}
			}
			else
			{
				displayAlertBox("The start and end time both need to be between 8:00 and 20:45", null, null, "OK", true, -1);
				b = false;
			}	
		}
		else
		{
			displayAlertBox("The start time must be earlier than the end time.", null, null, "OK", true, -1);
			b = false;
		}
		return b;
	}
	
	/**
	 * Saves the plan with the current title, sets the sync flag, records the local ID as
	 * intentPlanID, writes form logs and refreshes the snapshot, so backing out right after saving
	 * asks nothing.
	 */
	public void saveAssessmentPlan(Integer saveOrUnlock) {
		
		dbHelper.logDebug(0, 0, "assessment plan editor - saveAssessmentPlan", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		Log.i(TAG, "/// SAVING ASSESSMENT PLAN");
		
		// Save is disabled for the duration so a second tap cannot start another save.
		save.setEnabled(false);
		mAssessmentPlan.setTitle(assessmentPlanTitle.getText().toString());
		assessmentDAO.saveAssessmentPlan(getApplicationContext(), mAssessmentPlan, userManager.GetUserSession(), userManager.GetLearnerSession(), loadFromTemplate);
		mAssessmentPlan.setPlanAsReadyToSync(getApplicationContext(), mAssessmentPlan, isItChecked);
		intentPlanID = mAssessmentPlan.getLocalID().toString();
		dbHelper.logDebug(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, "save assessment plan: mAssessmentPlanID:" + mAssessmentPlan.getLocalID().toString(), NomadConstants.LOGGING_DEBUG_LEVEL_8);
	
		setUpSavingLogData();
		// From here the plan counts as saved, so later toggles update its sync flag.
		editMode = true;
		if(saveOrUnlock == NomadConstants.SAVE) {
			Toast.makeText(this, terminology.getAssessmentPlan() + " saved successfully.", Toast.LENGTH_SHORT).show();
		}
		else if(saveOrUnlock == NomadConstants.UNLOCK) {
			Toast.makeText(this, terminology.getAssessmentPlan() + " unlocked and ready for edit.", Toast.LENGTH_SHORT).show();
		}

		save.setEnabled(true);
        onlyLearnerFormsFound = true;

        onlyLearnerFormsFound = false;

		mAssessmentPlanCopy = new AssessmentPlan(mAssessmentPlan);

	}
	
	/**
	 * Returns true when the text is blank, which the callers treat as a missing location.
	 */
	private boolean visitHasBeenEntered(String visit) {
		return visit.trim().equals("");
	}

}
