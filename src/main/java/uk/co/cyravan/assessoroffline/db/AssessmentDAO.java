/*
 * Stores and reads an assessor's offline work (assessment plans and their tasks, visits, reviews
 * with their unit rows, assessments, written-question answers, templates and evidence links) in an
 * SQLCipher database reached through the shared OneFileDbAdapter. The constructor makes sure the
 * adapter exists and that onefile.db in the app's files directory is open; every later method then
 * works through DBAdapter.getDB(). Most queries also filter on a server ID column, so rows from
 * different servers can sit in the same tables. Fetch methods hand back open Cursors that the
 * caller must close, while save, update and delete methods turn model objects into ContentValues
 * or bound statements. Saving a plan replaces its row and then deletes and re-inserts its tasks;
 * createAssessmentsFromTasks later turns the plan's type 1 tasks into assessment rows and makes
 * its type 2 tasks visible.
 */
package uk.co.cyravan.assessoroffline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import uk.co.cyravan.assessoroffline.AssessmentMethod;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.assessment.Assessment;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentPlan;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentTask;
import uk.co.cyravan.assessoroffline.assessment.plans.UnitElementRecord;
import uk.co.cyravan.assessoroffline.review.Review;
import uk.co.cyravan.assessoroffline.review.ReviewUnit;
import uk.co.cyravan.assessoroffline.review.Visit;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;

public class AssessmentDAO {
	private final String TAG = "AssessmentDAO";
	/**
	 * Shared adapter from OneFileDbAdapter.getInstance; every query and write in this class goes
	 * through its getDB(), so the database must be open before any other method runs, which the
	 * constructor ensures.
	 */
	private OneFileDbAdapter DBAdapter;
	private Context context;
	
	/**
	 * Row id of the last assessment inserted by createAssessmentsFromTasks. The written-question
	 * rows created for the same task store it as localAssessmentID, so the insert has to happen
	 * earlier in the same loop pass than the question rows that read it.
	 */
	private Integer assessmentReturnValue;
	/**
	 * Cached by getAssessmentDate on its first call while null or empty. Every assessment created
	 * from tasks through this instance then gets that same date, even if the instance outlives the
	 * day.
	 */
	private String assessmentDate;
	/**
	 * Overwritten for each task built in loadAssessmentTasksForPlan, so after a load it holds the
	 * method of the last task read, or keeps its earlier value when the plan had no tasks.
	 */
	public AssessmentMethod assessmentMethod;
	/**
	 * Holds the most recent string built by getDate; within the class the name refers to this
	 * field, so the java.util.Date type is used only where a local variable or type position needs
	 * it.
	 */
	private String Date;
	private String outcomeDescription;
	/**
	 * Set by loadAssessmentPlan to the outcome index (0 to 4, or a raw stored id) before it is
	 * handed to the plan.
	 */
	private Integer outcomeIdFromDescription;
	
	/**
	 * Gets the adapter singleton. If the SQLCipher native libraries are not yet loaded,
	 * getInstance throws UnsatisfiedLinkError; the catch loads them with SQLiteDatabase.loadLibs
	 * and tries once more, and a second failure propagates to the caller.
	 */
	public AssessmentDAO(Context context) {
		this.context = context;
		
		try {
			DBAdapter = OneFileDbAdapter.getInstance(context);
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(context);
			DBAdapter = OneFileDbAdapter.getInstance(context);
		}
		
		// Opens the file only when the adapter reports it closed, so a DAO created while another
		// one is in use shares the open connection instead of reopening it.
		if(!DBAdapter.isOpen()){
			openDBConnection();
		}
	}
	
	/**
	 * Opens onefile.db under the app's private files directory. As in the constructor, an
	 * UnsatisfiedLinkError leads to loading the native libraries and one retry with the same path.
	 */
	private void openDBConnection() {
		String dbPath;
		
		try {
			dbPath =  context.getFilesDir() + "/onefile.db";

			DBAdapter.openDatabase(dbPath);
		} catch (UnsatisfiedLinkError e) {
			Log.i("AssessmentDAO", "Loading C libraries");
			SQLiteDatabase.loadLibs(context);
			dbPath =  context.getFilesDir() + "/onefile.db";
			DBAdapter.openDatabase(dbPath);
		}
	}

	/**
	 * Writes one plan row into assessment_plans, then replaces all of its task rows and saves its
	 * evidence. The plan's local ID is updated from the insert result, so a new plan comes back
	 * with its row id and later saves overwrite the same row.
	 */
	public void saveAssessmentPlan(Context context, AssessmentPlan assessmentPlan, User user, Learner learner, Boolean loadFromTemplate){

		DBAdapter.logDebug(user.oneFileID, user.serverID, "assessmentDAO - saveAssessmentPlan (to database)", NomadConstants.LOGGING_DEBUG_LEVEL_8);

		ContentValues values = new ContentValues();

		// With _id present the CONFLICT_REPLACE insert below overwrites the existing row; without
		// it SQLite assigns the next row id, which becomes the plan's local ID.
		if (assessmentPlan.getLocalID()!=null)
			values.put("_id", assessmentPlan.getLocalID());

		// Text fields are trimmed before storage, so the title, feedback and issues getters must
		// not return null or trim throws a NullPointerException.
		values.put("title", assessmentPlan.getTitle().trim());

		// The same pattern is used to parse these columns back in loadAssessmentPlan and for the
		// sign dates below, so all plan timestamps are stored as year-month-day followed by
		// 24-hour time with seconds, for example midnight ends in 00:00:00.
		SimpleDateFormat savedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

		// Both the plan date and the next plan date must be set; formatting a null Date throws
		// before anything is written.
		String strSavedDate = savedDateFormat.format(assessmentPlan.getPlanDate());
		String strNextPlanDate = savedDateFormat.format(assessmentPlan.getNextPlanDate());

		values.put("date_set", strSavedDate);
		values.put("date_of_next_plan", strNextPlanDate);
		values.put("visit_type", assessmentPlan.getVisitType());
		values.put("assessor_feedback", assessmentPlan.getAssessorFeedback().trim());
		values.put("assessor_feedback_id", assessmentPlan.getAssessorFeedbackID());
		values.put("learner_feedback_id", assessmentPlan.getLearnerFeedbackID());
		values.put("learner_feedback", assessmentPlan.getLearnerFeedback().trim());
		values.put("issues_arising", assessmentPlan.getIssuesArising().trim());
		values.put("server_id", user.serverID);
		
		// Turns the selected outcome index into the description text that assessment_plan_outcomes
		// is keyed on; an index outside 0 to 4 leaves the empty description set here.
		outcomeDescription = "";

		if(assessmentPlan.getOutcomeSelected() == 0) {
			outcomeDescription = "Not set";
		} else if(assessmentPlan.getOutcomeSelected() == 1) {
			outcomeDescription = "Outcome 1";
		} else if(assessmentPlan.getOutcomeSelected() == 2) {
			outcomeDescription = "Outcome 2";
		} else if(assessmentPlan.getOutcomeSelected() == 3) {
			outcomeDescription = "Outcome 3";
		} else if(assessmentPlan.getOutcomeSelected() == 4) {
			outcomeDescription = "Outcome 4";
		}
		
		// Example: outcome selected 2 gives "Outcome 2", which is looked up for this server and
		// centre; if no such row exists getOutcomeIdFromDescription returns 0 and that is stored.
		// loadAssessmentPlan reverses the mapping when the plan is read.
		values.put("outcome_id", getOutcomeIdFromDescription(user.serverID, user.centreID, outcomeDescription));
		values.put("assessor_name", assessmentPlan.getAssessorName().trim());

		// Three cases for the assessor: a recorded sign date is kept and the signature stored as
		// Base64 or blank; no date but a signature stamps the current time; no date and no
		// signature blanks both columns. An empty sign date is what loadAssessmentPlan reads as
		// unsigned.
		if(assessmentPlan.getAssessorSignedDate() != null) { //we have a signed date
			values.put("assessor_sign_date", savedDateFormat.format(assessmentPlan.getAssessorSignedDate()));
			if (assessmentPlan.getAssessorSig() == null) {
				values.put("assessor_signature", "");
			} else {
				values.put("assessor_signature", assessmentPlan.convertBytesToBase64(assessmentPlan.getAssessorSig()));
			}

		} else { //we don't have a signed date
			if(assessmentPlan.getAssessorSig() == null) { //signature hasn't been entered... blank
				values.put("assessor_sign_date", "");
				values.put("assessor_signature", "");
			} else { //sig has been entered... set a date
				values.put("assessor_sign_date", savedDateFormat.format(new Date()));
				values.put("assessor_signature", assessmentPlan.convertBytesToBase64(assessmentPlan.getAssessorSig()));
			}
		}

		// The learner follows the same rules as the assessor, except that without a sign date an
		// empty signature byte array counts as no signature, so both columns are written blank.
		if(assessmentPlan.getLearnerSignedDate() != null) { //we have a signed date for the learner
			values.put("learner_sign_date", savedDateFormat.format(assessmentPlan.getLearnerSignedDate()));
			if (assessmentPlan.getLearnerSig() == null) {
				values.put("learner_signature", "");
			} else {
				values.put("learner_signature", assessmentPlan.convertBytesToBase64(assessmentPlan.getLearnerSig()));
			}
		} else { 
			if(assessmentPlan.getLearnerSig() == null || assessmentPlan.getLearnerSig().length == 0) { //don't have learner signature yet
				values.put("learner_signature", "");
				values.put("learner_sign_date", "");
			} else if (assessmentPlan.getLearnerSig() == null) {
				values.put("learner_sign_date", savedDateFormat.format(assessmentPlan.getLearnerSignedDate()));
				values.put("learner_signature", "");
			} else {
				values.put("learner_sign_date", savedDateFormat.format(new Date()));
				values.put("learner_signature", assessmentPlan.convertBytesToBase64(assessmentPlan.getLearnerSig()));
			}
		}
		
		// Status 0 is the only value the plan fetch queries below select, so every saved plan is
		// listed.
		values.put("status", 0);
		values.put("assessorID", user.oneFileID);
		values.put("learnerID", learner.oneFileID);
		values.put("onefile_id", assessmentPlan.getOneFileID());
		// The plan's status becomes the sync flag: fetchAssessmentPlansToSync selects sync = 1 and
		// fetchAssessmentPlansNotToSync selects sync = 0; updateAssessmentsPlanAsReadyToSync flips
		// it later.
		values.put("sync", assessmentPlan.getStatus());
		values.put("template_id", assessmentPlan.getTemplateID());
		values.put("mobileVisitID", assessmentPlan.getMobileVisitID());
		values.put("modeID", assessmentPlan.getModeID());
		
		// A plan saved without a mode is only logged; loadAssessmentPlan and
		// loadAssessmentTasksForPlan read a not-set mode back as the normal mode.
		if (assessmentPlan.getModeID() == NomadConstants.ASSESSMENT_PLAN_MODE_ID_NOT_SET)
			DBAdapter.logDebug(0, 0, "modeID should not be zero when saving assessment plan: mobileID:" + assessmentPlan.getLocalID(), NomadConstants.LOGGING_DEBUG_LEVEL_8);
		
		
		// insertWithOnConflict returns the row id, or -1 if the insert failed; it is narrowed to
		// int and stored as the plan's local ID, which the task rows and evidence below refer to.
		assessmentPlan.setLocalID((int)DBAdapter.getDB().insertWithOnConflict("assessment_plans",  "_id", values, SQLiteDatabase.CONFLICT_REPLACE));

		// The plan's existing tasks for this server are deleted first, so a task removed from the
		// plan in memory does not survive in the table after the re-insert below.
		if (assessmentPlan.getLocalID() != null) {
			deleteExistingTasksForPlan(assessmentPlan.getLocalID(), user.serverID);
		} else {
			deleteExistingTasksForPlan(new BigDecimal(assessmentPlan.getLocalID()).intValueExact(), user.serverID);
		}


		// Evidence is saved only after the insert so that the plan already carries its local ID.
		assessmentPlan.saveEvidence(context, user.serverID);
		
		//save Assessment Plan Tasks
		for (AssessmentTask task : assessmentPlan.tasks) {	
			ContentValues taskValues = new ContentValues();

			// A task that already has an _id keeps it; a null _id lets SQLite give the task a new
			// row id.
			if (assessmentPlan.getLocalID() != null)
				taskValues.put("_id", task.get_id());
				
			taskValues.put("plan_id", assessmentPlan.getLocalID());
			Log.i(TAG, "///// id to insert is: " + task.getAssessmentTemplateID());
			
			//store as space separated strings
			String elements = "";
			String units = "";
			
			// Set when at least one selected record has a type; if none do, the task's own stored
			// unit and element strings are written instead, so a task loaded from the table keeps
			// its ids unchanged.
			boolean uniEleFound=false;
			Log.i(TAG, "/////// task.selectedUnitsElements size: " + task.selectedUnitsElements.size());

			for (UnitElementRecord UniEle : task.selectedUnitsElements){
				if (UniEle.getType()!=null){
					uniEleFound=true;
					// Type 0 marks a unit and type 1 an element, the same codes
					// loadAssessmentTasksForPlan gives when it rebuilds the records; any other
					// type is skipped but still sets the flag.
					if(UniEle.getType() == 0 ){
						//is a unit
						units += UniEle.getID() + " ";
					}else if(UniEle.getType() == 1 ){
						//is an element
						elements += UniEle.getID() + " ";
					}
				}
			}
			if(uniEleFound){
				taskValues.put("element_ids", elements);
				taskValues.put("unit_ids", units);
			}else{
				taskValues.put("element_ids", task.getElementIDs());
				taskValues.put("unit_ids", task.getUnitIDs());
			}

			Log.i(TAG, "///// task.getWrittenQuestionBankID(): " + task.getWrittenQuestionBankID());
			taskValues.put("selected_units_elements", task.getSelectedUnitsIDs());
			taskValues.put("primary_assessment_method", task.assessmentMethod.getMethod_ID());
			taskValues.put("assessment_template_id", task.getAssessmentTemplateID());
			taskValues.put("question_bank_id", task.getWrittenQuestionBankID());
			taskValues.put("description", task.getTaskDescription());
			taskValues.put("server_id", user.serverID);
			taskValues.put("type_id", task.getTypeID());
			// Tasks start hidden. createAssessmentsFromTasks later shows the plan's type 2 tasks
			// and updateFPAHiddenValueAfterCreation shows type 1 tasks, and
			// getUnhiddenFuturePlannedAssessments only returns rows with hidden 0.
			taskValues.put("hidden", 1);		// to start with all tasks should be hidden
			taskValues.put("evidence_type_id", task.getPerCriteriaOrHolistic());
			taskValues.put("unit_out_comes", task.getUnitOutcomeIDs());
			taskValues.put("onefile_id", task.getOnefileID());
	
			// Only tasks in merged mode store who started them and their start and due dates; the
			// dates are written with toString, so they must be non-null here.
			// loadAssessmentTasksForPlan reads these columns only for task types 3 and 4.
			if(task.getModeID() == NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED){
			
				taskValues.put("startedByID", task.getStartedBy());
				taskValues.put("datStart",task.getStartDate().toString());
				taskValues.put("datDue", task.getDueDate().toString());
				
			}
	
			 // Replaces any task row with the same _id; the return value is not checked, so a
			 // failed task insert is silent.
			 DBAdapter.getDB().insertWithOnConflict("assessment_plan_tasks",  "_id", taskValues, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	
	/**
	 * Stores one visit in tbl_visits for the given assessor and learner and returns its row id.
	 */
	public Integer saveVisit(Context context, Visit visit, User user, Learner learner) {
		Log.i(TAG, "/// datFrom: " + visit.getDateFrom());
		Log.i(TAG, "/// getDateTo: " + visit.getDateTo());
		Log.i(TAG, "/// getVisitTypeID: " + visit.getVisitTypeID());
		Log.i(TAG, "/// getTitle: " + visit.getTitle());
		Log.i(TAG, "/// getLocation: " + visit.getLocation());
		Log.i(TAG, "/// getBitSMSReminder: " + visit.getBitSMSReminder());
		
		ContentValues values = new ContentValues();

		// A visit saved before keeps its row through its local ID; a new one has none (null), so
		// the insert gives it the next _id.
		values.put("_id", visit.getLocalID());
		// New rows start with no server visit id and no linked review; updateVisitIDFromOnline and
		// updateVisitWithMobileReviewID fill these columns in later.
		values.put("visit_id", 0);	
		values.put("mobile_review_id", 0);	
		values.put("assessor_id", user.oneFileID);
		values.put("learner_id", learner.oneFileID);	
	
		// Only the first 16 characters are kept. For a value in yyyy-MM-dd HH:mm:ss form this
		// keeps the date, hours and minutes and drops the seconds; a string shorter than 16
		// characters throws StringIndexOutOfBoundsException.
		values.put("datFrom", visit.getDateFrom().substring(0,16));
		values.put("datTo", visit.getDateTo().substring(0,16));			
		values.put("visitTypeId", visit.getVisitTypeID());
		values.put("strTitle", visit.getTitle());
		values.put("strLocation", visit.getLocation());	
		values.put("bitSMSReminder", visit.getBitSMSReminder());
		values.put("organisationID", user.centreID);
		values.put("bitAutoGenerated", visit.getBitAutoGenerated());

		// Returns the row id narrowed to int, which is -1 if the insert failed.
		return (int)DBAdapter.getDB().insertWithOnConflict("tbl_visits",  "_id", values, SQLiteDatabase.CONFLICT_REPLACE);      
	}

	/**
	 * Builds today's date as dd/MM/yyyy. The deprecated Date getters give a 0-based month (hence
	 * the +1) and years since 1900 (hence +1900). Each check below rebuilds the whole string: for
	 * day 5 and month 3 the first gives "05/3/Y", the second overwrites it with "5/03/Y", and the
	 * last, which needs both parts to be one digit, gives "05/03/Y".
	 */
	public String getDate() {
		Calendar calendar = Calendar.getInstance();

		Integer AssessmentDay = calendar.get(Calendar.DAY_OF_MONTH);
		Integer AssessmentMonth = calendar.getTime().getMonth();
		Integer AssessmentYear = calendar.getTime().getYear() + 1900;
		AssessmentMonth += 1;

		Date = AssessmentDay +"/" + AssessmentMonth + "/" + AssessmentYear;

		if (String.valueOf(AssessmentDay).length() == 1) {
			Date = "0" + AssessmentDay +"/" + AssessmentMonth + "/" + AssessmentYear;
		}

		if (String.valueOf(AssessmentMonth).length() == 1) {
			Date = AssessmentDay +"/0" + AssessmentMonth + "/" + AssessmentYear;
		}

		if (String.valueOf(AssessmentDay).length() == 1 && String.valueOf(AssessmentMonth).length() == 1) {
			Date = "0" + AssessmentDay +"/0" + AssessmentMonth + "/" + AssessmentYear;
		}

		return Date;
	}
	
	/**
	 * Writes a review into tbl_review with CONFLICT_REPLACE, then saves its unit rows and
	 * evidence. When scheduled is true the review is stored as scheduled, dated today and marked
	 * for sync whatever its own fields say.
	 */
	public void saveReview(Context context, Review review, User user, Learner learner, Boolean scheduled){

		ContentValues values = new ContentValues();

		// An existing review keeps its row and server review id; a new one gets review_id 0 and a
		// fresh _id from SQLite, which is stored back into the review below.
		if (review.getLocalID()!=null){
			values.put("_id", review.getLocalID());
			values.put("review_id", review.getReviewID());
		}else{
			values.put("review_id", 0); // new review record
		}
		
		values.put("progress", review.getProgress());

		if(scheduled){
			// a scheduled review is saved as pending with today's date
			values.put("status_id", NomadConstants.REVIEW_STATUS_ID_SCHEDULED);
			// getDate gives dd/MM/yyyy and convertToDate turns it into yyyy/MM/dd, so day 07 of
			// month 04 in year Y is stored as Y/04/07.
			values.put("dat_review", convertToDate(getDate(), "dd/MM/yyyy", "yyyy/MM/dd"));
		}else{
			Log.i(TAG, "/// review.getStatus(): " + review.getStatus());
			values.put("status_id", review.getStatus());
			// The last review date goes through the same conversion; a null or empty value becomes
			// "", and a value that does not parse as dd/MM/yyyy is stored unchanged.
			values.put("dat_review", convertToDate(review.getLastReview(), "dd/MM/yyyy", "yyyy/MM/dd"));
		}
		
		values.put("dat_scheduled_date", convertToDate(review.getScheduledReview(), "dd/MM/yyyy", "yyyy/MM/dd"));
		values.put("dat_start_date", convertToDate(review.getActualReview(), "dd/MM/yyyy", "yyyy/MM/dd"));
		values.put("review", review.getReviewForAllUnits());	
		values.put("actions", review.getAgreedAction());
		values.put("assessor_feedback", review.getFeedbackToLearner());
		values.put("learner_feedback", review.getLearnerFeedback());
		values.put("assessor_feedback_id", review.getAssessorFeedbackID());
		values.put("learner_feedback_id", review.getLearnerFeedbackID());
		values.put("aln", review.getALN());
		values.put("asn", review.getASN());
		values.put("learner_id", learner.oneFileID);
		values.put("assessor_id", user.oneFileID);
		values.put("server_id", user.serverID);

		//if new scheduled review we change sync to 1 (to be pushed to online)
		if(scheduled)
			values.put("sync", 1);
		else	
			values.put("sync", review.getSync());
		
		values.put("owner_id", user.oneFileID);

		// A missing signature blanks both the signature and its date; otherwise the signature is
		// stored as Base64 and the sign date exactly as the review holds it, with no conversion.
		if (review.getAssessorSig() == null) {
			values.put("assessor_signature", "");
			values.put("assessor_sign_date", "");	
		}else{
			values.put("assessor_signature", review.convertBytesToBase64(review.getAssessorSig()));
			values.put("assessor_sign_date", review.getAssessorSignedDate());
		}
		if (review.getLearnerSig() == null)  {
			values.put("learner_signature", "");	
			values.put("learner_sign_date", "");	
		}else{
			values.put("learner_signature", review.convertBytesToBase64(review.getLearnerSig()));
			values.put("learner_sign_date", review.getLearnerSignedDate());
		}

		// Employer columns are added only when the review has an employer. Because
		// CONFLICT_REPLACE deletes the old row and inserts a new one, columns left out here fall
		// back to their table defaults instead of keeping earlier values.
		if(review.employerID != 0)
			saveEmployerInformation(values, review, learner);

		Log.i(TAG, "/// mobileVisitID SAVING AS: " + review.getMobileVisitID());
		values.put("mobileVisitID", review.getMobileVisitID());
		
		// The local ID must be set before saveReviewUnits, because new unit rows use it as
		// local_review_id.
		review.setLocalID((int)DBAdapter.getDB().insertWithOnConflict("tbl_review",  "_id", values, SQLiteDatabase.CONFLICT_REPLACE));

		saveReviewUnits(review);
		
		review.saveEvidence(context, user.serverID);
		DBAdapter.logDebug(0, 0, "saveReview:", NomadConstants.LOGGING_DEBUG_LEVEL_8);
	}
	
	/**
	 * For each unit of the review, an ID above 0 means the row already exists and only its
	 * unit_review text is updated, and only when the unit is marked changed; an ID of 0 or less
	 * inserts a full new row linked to the review's local ID.
	 */
	private void saveReviewUnits(Review review){
		//save Review Units
		for (ReviewUnit unit : review.units) {
			ContentValues reviewUnitValues = new ContentValues();
			// Put first so the update path writes this single column and leaves progress, grade
			// and the other fields untouched.
			reviewUnitValues.put("unit_review", unit.getUnit_review());
			
			if(unit.getID() > 0){
				// update existing unit
				if(unit.getHasChanged()){
					String whereClause = "_id = ?";
					String[] whereArgs = new String[] {Integer.toString(unit.getID())};
					DBAdapter.getDB().update("tbl_review_unit", reviewUnitValues, whereClause, whereArgs);
					// The changed flag is cleared after the update so saving the review again does
					// not repeat it.
					unit.setHasChanged(false);
				}
			}else{
				// create new record in db
				reviewUnitValues.put("reviewUnitID",unit.getReviewUnitID());
				reviewUnitValues.put("local_review_id",review.getLocalID());
				reviewUnitValues.put("unit_id",unit.getUnit_id());
				reviewUnitValues.put("progress",unit.getProgress());
				reviewUnitValues.put("grade",unit.getGrade());
				reviewUnitValues.put("anticipation_date",unit.getAnticipation_date());
				reviewUnitValues.put("previous_progress",unit.getPrevious_progress());
				reviewUnitValues.put("unit_review",unit.getUnit_review());
				reviewUnitValues.put("is_btec", unit.getIs_btec());
				
				// The new row id becomes the unit's ID, which sends the next save down the update
				// path; a failed insert returns -1, leaving the ID at or below 0 so the next save
				// inserts again.
				unit.setID((int)DBAdapter.getDB().insert("tbl_review_unit", "_id", reviewUnitValues));
			}	
		}
	}
	
	/**
	 * Adds the employer's fields to the caller's review values; nothing is written here. The
	 * learner must have an employer object, and its name is stored as first and last name joined
	 * by a space.
	 */
	private void saveEmployerInformation(ContentValues values, Review review, Learner learner){ 
		values.put("employerID", review.employerID);
		values.put("employer_name", learner.getEmployer().employerFirstName+ " " + learner.getEmployer().employerLastName);
		
		if (review.getEmployerSig() == null) {
			values.put("employer_signature", "");	
			values.put("employer_sign_date", "");	
		}else{
			values.put("employer_signature", review.convertBytesToBase64(review.getEmployerSig()));
			values.put("employer_sign_date", review.getEmployerSignedDate());
		}	
		
		values.put("employer_feedback_id", review.getEmployerFeedbackID());
		values.put("employer_feedback", review.employerFeedback);
	}
	
	/**
	 * Removes every task row of one plan on one server; saveAssessmentPlan calls it before writing
	 * the tasks again. Both ids are unboxed for binding, so neither may be null.
	 */
	private void deleteExistingTasksForPlan(Integer PlanID, Integer ServerID) {
		String sql = "DELETE FROM assessment_plan_tasks WHERE plan_id= ? AND server_id=?";		
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(sql);
		stmt.bindLong(1, PlanID);
		stmt.bindLong(2, ServerID);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Builds an AssessmentPlan from its assessment_plans row, then loads its tasks and evidence.
	 * When no row matches, the plan keeps its defaults but tasks and evidence are still loaded for
	 * the id. planLocalID must be a decimal integer, because it is parsed for the task query.
	 */
	public AssessmentPlan loadAssessmentPlan(String planLocalID, Integer serverID, Integer centerID) {
		AssessmentPlan assessmentPlan = new AssessmentPlan(DBAdapter);

		String[] params = new String[2];
		params[0] = planLocalID;
		params[1] = serverID.toString();

		String MY_QUERY = "SELECT * FROM assessment_plans WHERE _id= ? AND server_id= ?";
		Cursor assessmentPlanCursor =  DBAdapter.getDB().rawQuery(MY_QUERY, params);

		if(assessmentPlanCursor.getCount() > 0){
			//We have found the Assessment Plan
			assessmentPlanCursor.moveToFirst();

			assessmentPlan.setLocalID(assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("_id")));
			assessmentPlan.setOneFileID(assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("onefile_id")));
			assessmentPlan.setTitle(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("title")));

			Date planDate = null;
			Date nextPlanDate = null;

			// All four dates are parsed in one try: if the plan date fails to parse, the next plan
			// date and both sign dates are skipped and stay unset, and the planned and next dates
			// below are set to null.
			try {
				SimpleDateFormat savedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

				planDate = savedDateFormat.parse(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("date_set")));
				nextPlanDate = savedDateFormat.parse(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("date_of_next_plan")));

				// A null or empty sign date means unsigned, matching the blanks saveAssessmentPlan
				// writes when no signature exists.
				if (assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("assessor_sign_date")) != null && !assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("assessor_sign_date")).equals("")) {
					assessmentPlan.setAssessorSignedDate(savedDateFormat.parse(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("assessor_sign_date"))));
				}

				if (assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("learner_sign_date")) != null && !assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("learner_sign_date")).equals("")) {
					assessmentPlan.setLearnerSignedDate(savedDateFormat.parse(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("learner_sign_date"))));
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}

			assessmentPlan.setPlannedDate(planDate);
			assessmentPlan.setNextPlanDate(nextPlanDate);

			assessmentPlan.setVisitType(assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("visit_type")));

			
			// Reverses the save-time mapping: the stored outcome_id is looked up for this server
			// and centre, and a description "Outcome 1" to "Outcome 4" gives index 1 to 4.
			// Example: outcome_id 57 described as "Outcome 3" gives 3, while "Not set" or any
			// other text gives 0.
			String outcomeDescription = getOutcomeDescriptionFromID(serverID, centerID, assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("outcome_id")));
			outcomeIdFromDescription = 0;
			
			if(outcomeDescription != "") {
				if(outcomeDescription.equals("Outcome 1")) {
					outcomeIdFromDescription = 1;
				} else if(outcomeDescription.equals("Outcome 2")) {
					outcomeIdFromDescription = 2;
				} else if(outcomeDescription.equals("Outcome 3")) {
					outcomeIdFromDescription = 3;
				} else if(outcomeDescription.equals("Outcome 4")) {
					outcomeIdFromDescription = 4;
				}
			} else {
				// When no outcome row matches, the stored outcome_id itself becomes the selected
				// value.
				outcomeIdFromDescription = assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("outcome_id"));
			}
			
			// A stored -1 is read as not set (0).
			if(outcomeIdFromDescription == -1) {
				outcomeIdFromDescription = 0;
			}
			
			assessmentPlan.setOutcomeSelected(outcomeIdFromDescription);
			assessmentPlan.setAssessorName(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("assessor_name")));

			assessmentPlan.setLearnerFeedback(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("learner_feedback")));
			assessmentPlan.setIssuesArising(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("issues_arising")));

			assessmentPlan.setStatus(assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("sync")));
			assessmentPlan.setAssessorFeedback(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("assessor_feedback")));

			assessmentPlan.setAssessorFeedbackID(assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("assessor_feedback_id")));
			assessmentPlan.setLearnerFeedbackID(assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("learner_feedback_id")));	
			assessmentPlan.setTemplateID(assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("template_id")));	
			assessmentPlan.setMobileVisitID(assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("mobileVisitID")));	

			int modeID = assessmentPlanCursor.getInt(assessmentPlanCursor.getColumnIndex("modeID"));
			// Rows saved without a mode are read as the normal mode, so callers never see the
			// not-set value.
			if (modeID == NomadConstants.ASSESSMENT_PLAN_MODE_ID_NOT_SET) modeID = NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL;
			assessmentPlan.setModeID(modeID);

			// A non-empty assessor signature is decoded from Base64 into a bitmap and marks the
			// plan as signed; otherwise the plan is flagged as having no signature.
			if (assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("assessor_signature")) != null && !assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("assessor_signature")).equals("")) {
				assessmentPlan.setAssessorSigImg(assessmentPlan.convertBase64ToBitmap(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("assessor_signature")), true));
				assessmentPlan.setSignitureFound(true);
			} else {
				assessmentPlan.setSignitureFound(false);
				assessmentPlan.setIssuesArising(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("issues_arising")));
			}

			if (assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("learner_signature")) != null) {
				assessmentPlan.setLearnerSigImg(assessmentPlan.convertBase64ToBitmap(assessmentPlanCursor.getString(assessmentPlanCursor.getColumnIndex("learner_signature")), false));
			}
		}

		//now load all tasks for this plan
		assessmentPlan.setTasks(loadAssessmentTasksForPlan(Integer.parseInt(planLocalID), serverID));

		assessmentPlan.loadEvidence(DBAdapter, planLocalID, serverID);
		//Now close cursor
		assessmentPlanCursor.close();

		return assessmentPlan;
	}

	/**
	 * Reads a plan's tasks joined to their plan row, so each task also gets the plan's modeID, and
	 * builds one AssessmentTask per row with its method details and selected units and elements.
	 * Tasks whose plan row is missing for this server are not returned.
	 */
	public List<AssessmentTask> loadAssessmentTasksForPlan(Integer PlanID, Integer ServerID) {
		List<AssessmentTask> tasksToReturn = new LinkedList<AssessmentTask>();
		String[] params = new String[2];
		params[0] = PlanID.toString();
		params[1] = ServerID.toString();
		
		String MY_QUERY = "SELECT apt._id, apt.onefile_id, apt.primary_assessment_method, apt.selected_units_elements, apt.assessment_template_id, apt.question_bank_id, apt.description, apt.type_id," +
				"apt.unit_ids,apt.unit_out_comes, apt.element_ids, apt.evidence_type_id, apt.startedByID, apt.datStart, apt.datDue, ap.modeID" +
				" FROM assessment_plan_tasks apt INNER JOIN assessment_plans ap ON apt.plan_id=ap._id AND apt.server_id=ap.server_id WHERE apt.plan_id= ? AND apt.server_id= ?";
		
		Cursor assessmentTasksCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		while (assessmentTasksCursor.moveToNext()) {
			Integer taskID = assessmentTasksCursor.getInt(assessmentTasksCursor.getColumnIndex("_id"));
			Integer AssessmentMethodID = assessmentTasksCursor.getInt(assessmentTasksCursor.getColumnIndex("primary_assessment_method"));					
			String SelectedUnitsIds = assessmentTasksCursor.getString(assessmentTasksCursor.getColumnIndex("selected_units_elements"));
			Integer AssessmentTemplateID = assessmentTasksCursor.getInt(assessmentTasksCursor.getColumnIndex("assessment_template_id"));
			Integer WrittenQuestionBankID = assessmentTasksCursor.getInt(assessmentTasksCursor.getColumnIndex("question_bank_id"));
            Integer TypeID = assessmentTasksCursor.getInt(assessmentTasksCursor.getColumnIndex("type_id"));
            
            String unitIDs = assessmentTasksCursor.getString(assessmentTasksCursor.getColumnIndex("unit_ids"));
            String elementIDs = assessmentTasksCursor.getString(assessmentTasksCursor.getColumnIndex("element_ids"));
            String unitOutcomeIDs = assessmentTasksCursor.getString(assessmentTasksCursor.getColumnIndex("unit_out_comes"));
            Integer onefileID = assessmentTasksCursor.getInt(assessmentTasksCursor.getColumnIndex("onefile_id"));
            Integer perCriteriaOrHolistic = assessmentTasksCursor.getInt(assessmentTasksCursor.getColumnIndex("evidence_type_id"));
            
            // Defaults for task types other than 3 and 4: started by 1 with no start or due date;
            // only types 3 and 4 read these three columns.
            Integer StartedBy = 1;
            String StartDate = null;
            String DueDate = null;
            Log.i(TAG, "/// TypeID: " + TypeID);
			if(TypeID == 3 || TypeID == 4){
	            StartedBy = assessmentTasksCursor.getInt(assessmentTasksCursor.getColumnIndex("startedByID"));
	            StartDate = assessmentTasksCursor.getString(assessmentTasksCursor.getColumnIndex("datStart"));
	            DueDate = assessmentTasksCursor.getString(assessmentTasksCursor.getColumnIndex("datDue"));
			}
			
			
			Integer modeID = assessmentTasksCursor.getInt(assessmentTasksCursor.getColumnIndex("modeID"));
			// As in loadAssessmentPlan, a not-set mode is read as the normal mode.
			if (modeID == NomadConstants.ASSESSMENT_PLAN_MODE_ID_NOT_SET)
				modeID = NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL;
			
			Log.i(TAG, "///// AssessmentMethodID: " + AssessmentMethodID);
			String AssessmentMethodName;
			Integer methodCategoryID;
			Integer LearnerStart;

			// A method id of 0, or one with no row in assessment_methods, gives the name "None"
			// with category 0 and learner start 0; category 2 is what createAssessmentsFromTasks
			// treats as a written-question method.
			if (AssessmentMethodID != 0) {
				String[] params2 = new String[1];
				params2[0] = Integer.toString(AssessmentMethodID);
				
				String assessmentMethodString = "Select am.MethodCategoryID, am.Description AS methodDescription, am.LearnerStart FROM assessment_methods am WHERE am.method_ID = ?"; 
				Cursor assessmentMethodCursor = DBAdapter.getDB().rawQuery(assessmentMethodString, params2);
				
				if (assessmentMethodCursor.getCount() != 0) {
					assessmentMethodCursor.moveToFirst();
					
					AssessmentMethodName = assessmentMethodCursor.getString(assessmentMethodCursor.getColumnIndex("methodDescription"));
					methodCategoryID = assessmentMethodCursor.getInt(assessmentMethodCursor.getColumnIndex("MethodCategoryID"));
					LearnerStart =	assessmentMethodCursor.getInt(assessmentMethodCursor.getColumnIndex("LearnerStart"));
					assessmentMethodCursor.close();
				} else {
					assessmentMethodCursor.close();
					AssessmentMethodName = "None";
					methodCategoryID = 0;
					LearnerStart = 0;
				}	
			} else {
				AssessmentMethodName = "None";
				methodCategoryID = 0;
				LearnerStart = 0;
			}
			
			List<UnitElementRecord> SelectedUnitsElements = new LinkedList<UnitElementRecord>();

			String Description = assessmentTasksCursor.getString(assessmentTasksCursor.getColumnIndex("description"));
			
			// Ids may be stored space-separated (as saveAssessmentPlan writes them) or
			// comma-separated; commas become spaces before splitting. Example: "12,15" and "12 15
			// " both give the tokens 12 and 15, since split drops trailing empty strings.
			if (unitIDs != null && unitIDs.length() != 0) {
				String [] s;
				if(unitIDs.contains(",")) {
					String formattedString = unitIDs.replace(",", " ");
					s = formattedString.split(" ");
				} else {
					s = unitIDs.split(" ");
				}
				for (int i = 0; i < s.length; i++) {
					// Units are rebuilt with type 0 and elements below with type 1, the codes
					// saveAssessmentPlan uses; each record also carries the task's whole unit
					// outcome string.
					UnitElementRecord uer = new UnitElementRecord(s[i],null,0,unitOutcomeIDs);
					SelectedUnitsElements.add(uer);
				}
			}	

			if (elementIDs != null && elementIDs.length() != 0) {
				String [] s;
				
				if(elementIDs.contains(",")) {
					String formattedString = elementIDs.replace(",", " ");
					s = formattedString.split(" ");
				} else {
					s = elementIDs.split(" ");
				}
				for (int i = 0; i < s.length; i++) {
					UnitElementRecord uer = new UnitElementRecord(s[i],null,1,unitOutcomeIDs);
					SelectedUnitsElements.add(uer);
				}
			}	
			
			// The method object is stored in the shared field before it is handed to the task, so
			// each task gets its own instance.
			assessmentMethod = new AssessmentMethod(AssessmentMethodName, AssessmentMethodID,methodCategoryID);

			assessmentMethod.setLearnerStart(LearnerStart);

            AssessmentTask newTask = new AssessmentTask(taskID, assessmentMethod, AssessmentTemplateID, WrittenQuestionBankID, SelectedUnitsIds, SelectedUnitsElements, Description,TypeID,unitOutcomeIDs,onefileID,perCriteriaOrHolistic,methodCategoryID, StartedBy, StartDate, DueDate, modeID);
            
	        tasksToReturn.add(newTask);
		}
		
		//close cursor
		assessmentTasksCursor.close();
		//return loaded tasks
		return tasksToReturn;
	}
	
	/**
	 * Parses a yyyy-MM-dd HH:mm:ss string into a Date, logging and returning null when the text
	 * does not parse.
	 */
	private Date convertToDate2(String stringDate){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date convertedDate = null;
		try {
			convertedDate = dateFormat.parse(stringDate);
			dateFormat.format(convertedDate);
		} catch(Exception ex)	{
			Log.e(TAG,"Parse assessPlanDate Exception: "+ex.getStackTrace());
		}
		return convertedDate;
	}

	/**
	 * Returns false when no assessment row has this AssessmentID on this server. It also returns
	 * false for a row that exists but has not started and came from a plan task (localActionTaskID
	 * above 0); every other existing row returns true.
	 */
	public boolean checkIfAssessmentAlreadyDownloaded(String Assessment_ID, Integer serverID) {
		//Set to true unless proved otherwise
		boolean assessmentDownloaded = true;
		String[] params = {Assessment_ID, serverID.toString()};
		String MY_QUERY = "SELECT AssessmentID, localActionTaskID, hasStarted FROM assessments WHERE AssessmentID= ? AND serverID= ?";
		Cursor check = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		boolean hasStartedString = false;
		Integer localActionTaskID=0;
		
		if(check.getCount() > 0) {
			//We have found the Assessment within the database already.
			check.moveToFirst();
			// hasStarted is read as an integer, so any non-zero value counts as started;
			// updateDraft and updateTemplateDraft set it, and assessments created from tasks start
			// at 0.
			hasStartedString = check.getInt(check.getColumnIndex("hasStarted")) != 0;
			localActionTaskID = check.getInt(check.getColumnIndex("localActionTaskID"));
		}
		
		if(check.getCount() <= 0) {
			assessmentDownloaded = false;
		}
		
		//close cursor
		check.close();
		
		if(!hasStartedString && localActionTaskID > 0){
			return false;
		}else{
			return assessmentDownloaded;
		}
	}
	
	/**
	 * Maps the written-question assessment fields one-to-one onto assessments columns for
	 * createWQAssessment. perCriteria is stored as 1 or 0 here, and isWrittenQuestion is always 1.
	 */
	private ContentValues createWQAssessmentContentValues(Integer AssessmentID,
			String Ref, String Title, String Date, String MethodRef,
			String Method, String OverrideCriteria, String StatusID, String AssessmentDate, 
			String LeanerDate, String DeadlineDate, String LearnerFeedback, 
			String SupportingEvidence, String VisitType, Integer TravelTime, Integer AssessmentTime,
			String sync, Integer Learner_ID, Integer RecordedFeedbackID,
			Integer serverID, Integer ActionTaskID, String Updated, String TemplateID, boolean perCriteria, 
			Integer UserID, String AssessorFeedback, Integer MethodID) {
		
		ContentValues values = new ContentValues();
		values.put("AssessmentID", AssessmentID);
		values.put("Ref", Ref);
		values.put("Title", Title);
		values.put("Date", Date);
		values.put("MethodRef", MethodRef);
		values.put("MethodID", MethodID);
		values.put("Method", Method);
		values.put("OverrideCriteria", OverrideCriteria);
		values.put("StatusID", StatusID);
		values.put("AssessmentDate", AssessmentDate);
		values.put("LearnerDate", LeanerDate);
		values.put("DeadlineDate", DeadlineDate);
		values.put("LearnerFeedback", LearnerFeedback);
		values.put("SupportingEvidence", SupportingEvidence);
		values.put("VisitType", VisitType);
		values.put("TravelTime", TravelTime);
		values.put("AssessmentTime", AssessmentTime);
		values.put("sync", sync);
		values.put("learner_ID", Learner_ID);
		values.put("RecordedFeedbackID", RecordedFeedbackID);
		values.put("serverID", serverID);
		values.put("ActionTaskID", ActionTaskID);
		values.put("Updated", Updated);
		values.put("TemplateID", TemplateID);
		values.put("UserID", UserID);
		values.put("AssessorFeedback", AssessorFeedback);
		
		if(perCriteria == true){
			values.put("perCriteria", 1);
		}else{
			values.put("perCriteria", 0);
		}
		
		values.put("isWrittenQuestion", 1);

		return values;
	}
	
	/**
	 * Each fetch method below returns an open Cursor positioned before the first row; the caller
	 * owns it and must close it.
	 */
	public Cursor fetchAssessmentFromtaskID(String ActionTaskID, Integer serverID) {
		String[] params = {ActionTaskID, serverID.toString()};
		String MY_QUERY = "SELECT * FROM assessments WHERE ActionTaskID= ? AND serverID= ?";
		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		return assessment;
	}
	
	public Cursor fetchAssessmentPlanTemplates() {
		String MY_QUERY = "SELECT * FROM assessments";
		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, null);
		
		return assessment;
	}
	
	/**
	 * The server ID is bound twice: once in the join condition so only this server's methods are
	 * matched, and once in the WHERE clause. The outer join keeps assessments with no matching
	 * method, giving a null Description.
	 */
	public Cursor fetchAssessmentDraft(String DraftID, Integer serverID) {
		
		String[] params = {serverID.toString(), DraftID, serverID.toString()};
		String MY_QUERY = "SELECT ass.*, AM.Description FROM assessments ass " +
				"LEFT OUTER JOIN assessment_methods AM " +
				"ON AM.method_ID=ass.methodID AND AM.serverID= ? " + 
				"WHERE ass._id= ? AND ass.serverID= ?";
		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
			
		return assessment;
	}
	
	/**
	 * Lists one learner's assessments marked ready for upload by this user, newest assessment date
	 * first, with the higher _id first when dates are equal.
	 */
	public Cursor fetchAssessmentsToSync(Integer Learner_ID, Integer serverID, Integer UserID) {
		String[] params = {UserID.toString(), Learner_ID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * FROM assessments WHERE sync='ready' AND UserID = ? AND learner_ID= ? AND serverID= ? ORDER BY AssessmentDate DESC, _id DESC";
	
		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessment;
	}
	
	public Cursor fetchAllAssessmentsToSync(Integer serverID, Integer UserID) {
		String[] params = {UserID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * FROM assessments WHERE sync='ready' AND UserID = ?  AND serverID= ? ORDER BY AssessmentDate DESC, _id DESC";

		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessment;
	}
	
	public Cursor fetchAssessmentDrafts(Integer Learner_ID, Integer serverID) {
		String[] params = {Learner_ID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * FROM assessments WHERE assessments.StatusID='draft' AND assessments.learner_ID= ? AND assessments.serverID= ? ORDER BY AssessmentDate DESC, _id DESC";

		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessment;
	}
	
	/**
	 * Same non-draft filter as the overload below, but across all learners on the server.
	 */
	public Cursor fetchSignedAssessments(Integer serverID) {
		String[] params = {serverID.toString()};
		String MY_QUERY = "SELECT * FROM assessments WHERE assessments.StatusID!='draft' AND assessments.serverID= ? ORDER BY AssessmentDate DESC, _id DESC";
		
		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessment;
	}
	
	public Cursor fetchSignedAssessments(Integer Learner_ID, Integer serverID){
		String[] params = {Learner_ID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * FROM assessments WHERE assessments.StatusID!='draft' AND assessments.learner_ID= ? AND assessments.serverID= ? ORDER BY AssessmentDate DESC, _id DESC";
		
		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessment;
	}
	
	/**
	 * Inserts a written-question assessment and returns the new row id, or -1 if the insert
	 * failed.
	 */
	public long createWQAssessment(Integer AssessmentID, String Ref, String Title, String Date, String MethodRef, String Method, String OverrideCriteria, String StatusID, 
			String AssessmentDate, String LeanerDate, String DeadlineDate, String LearnerFeedBack, 
			String SupportingEvidence, String VisitType, Integer TravelTime, Integer AssessmentTime,
			String sync, Integer Learner_ID, Integer RecordedFeedbackID, Integer serverID, Integer ActionTaskID, String Updated, String TemplateID, boolean perCriteria, 
			Integer UserID, String AssessorFeedback, Integer MethodID) {
		
		ContentValues initialValues = createWQAssessmentContentValues(AssessmentID, Ref, Title, Date, MethodRef, Method, OverrideCriteria, StatusID, AssessmentDate, LeanerDate, DeadlineDate, LearnerFeedBack, 
		SupportingEvidence, VisitType, TravelTime, AssessmentTime, sync, Learner_ID, RecordedFeedbackID, serverID, ActionTaskID, Updated, TemplateID, perCriteria, UserID, AssessorFeedback, MethodID);
		return DBAdapter.getDB().insert("assessments", null, initialValues);
	}
	
	public Cursor fetchAssessmentsNotToSync(Integer Learner_ID, Integer serverID, Integer UserID) {
		String[] params = {UserID.toString(), Learner_ID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * FROM assessments WHERE assessments.sync!='ready' AND UserID = ? AND assessments.learner_ID= ? AND assessments.serverID= ? ORDER BY AssessmentDate DESC, _id DESC";

		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessment;
	}	
	
	public Cursor fetchAllAssessments(Integer Learner_ID, Integer serverID, Integer UserID) {
		String[] params = {UserID.toString(), Learner_ID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * FROM assessments WHERE UserID = ? AND assessments.learner_ID= ? AND assessments.serverID= ? ORDER BY AssessmentDate DESC, _id DESC";

		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessment;
	}
	
	/*
	 * Assessment Plans 
	 */
	
	public Cursor fetchAllAssessmentPlans(Integer Learner_ID, Integer serverID, Integer UserID) {
		// Plans saved through saveAssessmentPlan always carry status 0, so this lists every plan
		// of the learner by this assessor, newest plan date first.
		String[] params = {UserID.toString(), Learner_ID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * FROM assessment_plans WHERE status = 0 AND assessorID = ? AND learnerID = ? AND server_id = ? ORDER BY date_set DESC";
		Cursor assessmentPlans = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessmentPlans;
	}	
	
	public Cursor fetchAssessmentPlansToSync(Integer Learner_ID, Integer serverID, Integer assessorID) {
		// The sync value is bound as the string "1"; these are the plans flagged for upload, and
		// fetchAssessmentPlansNotToSync binds "0" for the rest.
		String[] params = {assessorID.toString(), Learner_ID.toString(), serverID.toString(), "1"};
		String MY_QUERY = "SELECT _id, title, date_set, date_of_next_plan, assessor_sign_date, learner_sign_date, mobileVisitID" + 
				" FROM assessment_plans WHERE status = 0 AND assessorID = ? AND learnerID = ? AND server_id = ? AND sync = ? ORDER BY date_set DESC";
		Cursor assessmentPlans = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessmentPlans;
	}	
	
	public Cursor fetchAllAssessmentPlansToSync(Integer serverID, Integer assessorID) {
		String[] params = {assessorID.toString(), serverID.toString(), "1"};
		String MY_QUERY = "SELECT _id, title, date_set" +
				" FROM assessment_plans WHERE status = 0 AND assessorID = ? AND server_id = ? AND sync = ? ORDER BY date_set DESC";
		Cursor assessmentPlans = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessmentPlans;
	}
	
	public Cursor loadAssessments(Integer localID) {
		// Returns every row of tbl_review_assessment on every server.
		String MY_QUERY = "SELECT * FROM tbl_review_assessment"; 
		Cursor achievementCursor = DBAdapter.getDB().rawQuery(MY_QUERY, null);
		return achievementCursor;
	}
	
	public Cursor loadAchievementsForReview(Integer localID) {
		String[] params = {localID.toString()}; 
		String MY_QUERY = "SELECT * FROM tbl_review_assessment WHERE local_review_id = ?"; 
		Cursor achievementCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return achievementCursor;
	}
	
	public Cursor loadUnitsForReview(Integer localID) {
		String[] params = {localID.toString()}; 
		String MY_QUERY = "SELECT * FROM tbl_review_unit WHERE local_review_id = ?"; 
		Cursor unitsCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return unitsCursor;
	}
	
	public Cursor getTitleFromUnit(Integer localID) {
		String[] params = {localID.toString()}; 
		// Returns the review's unit rows with unit titles; the join to learner_units keeps only
		// units whose standard and server match a learner-unit row, and DISTINCT removes
		// duplicates when several learners share the unit.
		String MY_QUERY = "SELECT DISTINCT U.UnitID, U.Title, U.UserUnitID, U.StandardCategoryID, RU._id, RU.reviewUnitID, RU.progress, RU.grade, " +
				"RU.previous_progress, RU.anticipation_date, RU.unit_review, RU.is_btec" +
				" FROM units U INNER JOIN tbl_review_unit RU ON U.UnitID=RU.unit_id" +
				" INNER JOIN learner_units LU ON U.UnitID=LU.UnitID AND U.serverID=LU.serverID" +
				" AND U.StandardID = LU.StandardID" +
				" AND U.serverID = LU.serverID" +
				" WHERE RU.local_review_id = ?";
		
		Cursor unitTitlesCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return unitTitlesCursor;
	}
	
	public Cursor getUnitsForLearner(Integer learnerID) {
		String[] params = {learnerID.toString()}; 
		String MY_QUERY = "SELECT DISTINCT U.UnitID, U.Title, U.UserUnitID, U.StandardCategoryID, LU.progress" + 
				" FROM units U INNER JOIN learner_units LU ON U.UnitID=LU.UnitID" +
				" AND U.StandardID = LU.StandardID" +
				" AND U.serverID = LU.serverID" +
				" WHERE LU.learner_ID = ?";
		
		Cursor unitTitlesCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return unitTitlesCursor;
	}
	
	public Cursor getUnitsLinkedToReview(Integer localID) {
		String[] params = {localID.toString()}; 
		String MY_QUERY = "SELECT * FROM tbl_review_unit WHERE local_review_id = ?";
		Cursor unitTitlesCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return unitTitlesCursor;
	}
	
	public Cursor loadReview(Integer localID) {
		String[] params = {localID.toString()}; 
		String MY_QUERY = "SELECT * FROM tbl_review WHERE _id = ?"; 
		Cursor reviewCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return reviewCursor;
	}
	
	public Cursor fetchReviews(Integer assessorID, Integer learnerID, Integer serverID) {
		// The assessor ID is bound twice, as assessor and as owner, so only reviews this assessor
		// both ran and owns are listed, highest status_id first.
		String[] params = {assessorID.toString(), learnerID.toString(),serverID.toString(), assessorID.toString()}; 
		String MY_QUERY = "SELECT * from tbl_review WHERE assessor_id = ? AND learner_id = ? AND server_id = ? AND owner_id = ? ORDER BY status_id DESC";
		Cursor reviewCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return reviewCursor;
	}
	
	public Cursor fetchLearnerReviews(Integer learnerID, Integer serverID) {
		// The learner ID doubles as the owner ID, listing only reviews the learner owns.
		String[] params = {learnerID.toString(),serverID.toString(), learnerID.toString()}; 
		String MY_QUERY = "SELECT * from tbl_review WHERE learner_id = ? AND server_id = ? AND owner_id = ? ORDER BY status_id DESC";
		Cursor reviewCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return reviewCursor;
	}
	
	public Cursor fetchSpecificReviews(Integer reviewType,Integer learnerID, Integer assessorID, Integer serverID) {
		String[] params = {reviewType.toString(),learnerID.toString(), assessorID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * from tbl_review WHERE status_id = ? AND learner_id = ? AND assessor_id = ? AND server_id = ?"; 
		Cursor reviewCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return reviewCursor;
	}
	
	/**
	 * sync = 1 is the flag saveReview sets for scheduled reviews and setReviewAsReadyToSync sets
	 * when ticked.
	 */
	public Cursor fetchReviewsToSync(Integer Learner_ID, Integer serverID, Integer UserID) {
		String[] params = {UserID.toString(), Learner_ID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * FROM tbl_review WHERE sync = 1 AND assessor_id = ? AND learner_id = ? AND server_id = ?";
		Cursor reviews = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return reviews;
	}	
	
	public Cursor fetchAllReviewsToSync(Integer serverID, Integer UserID) {
		String[] params = {UserID.toString(), serverID.toString()};
		String MY_QUERY = "SELECT * FROM tbl_review WHERE sync = 1 AND assessor_id = ? AND server_id = ?";
		Cursor reviews = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return reviews;
	}
	
	public Cursor fetchAssessmentPlansNotToSync(Integer Learner_ID, Integer serverID, Integer assessorID) {
		String[] params = {assessorID.toString(), Learner_ID.toString(), serverID.toString(), "0"};
		String MY_QUERY = "SELECT _id, title, date_set, date_of_next_plan, assessor_sign_date, learner_sign_date, mobileVisitID" + 
				" FROM assessment_plans WHERE status = 0 AND assessorID = ? AND learnerID = ? AND server_id = ? AND sync = ? ORDER BY date_set DESC";
		Cursor assessmentPlans = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessmentPlans;
	}	
	
	/**
	 * For each task, a type 1 task becomes a new assessment row, and if its method category is 2
	 * one question row per bank question is linked to that assessment. After the loop the plan's
	 * type 2 tasks are made visible. All inserts happen one by one, so a failure partway leaves
	 * the earlier rows in place.
	 */
	public void createAssessmentsFromTasks(Integer planID, AssessmentPlan assessmentPlan, List<AssessmentTask> assessmentTasks, Integer userID, String StatusID, String OverrideCriteria, Integer serverID, Integer learnerID) {
		for (int i = 0; i < assessmentTasks.size(); i++) {
			
			AssessmentTask newTask = assessmentTasks.get(i);
			// Method category 2 marks a written-question assessment. It decides both the
			// isWrittenQuestion flag and, for type 1 tasks, whether question rows are created below.
			Boolean isWrittenQuestionAssement = newTask.assessmentMethod.getMethodCategoryID() == 2 ? true : false;
			if(newTask.getTypeID() == 1) {
				// The assessment belongs to the assessor unless the method lets the learner start
				// it (learner start 1), in which case the learner ID becomes its UserID.
				int ownerID = userID;
				if(newTask.assessmentMethod.getLearnerStart() == 1) {
					ownerID = learnerID;
				}
				// The task's _id is stored as localActionTaskID, which
				// checkIfAssessmentAlreadyDownloaded reads.
				ContentValues initialValues = createAssessmentContentValuesFromTask(assessmentPlan, newTask.get_id(), newTask, StatusID, ownerID, OverrideCriteria, serverID, learnerID, isWrittenQuestionAssement);
				// The returned row id, or -1 on failure, becomes the localAssessmentID of the
				// question rows created below for the same task.
				assessmentReturnValue = (int) DBAdapter.getDB().insert("assessments", null, initialValues);
				
				Log.i(TAG, "///// assessmentReturnValue: " + assessmentReturnValue);
			}
			
			/*
			 * Written questions
			 */
					
			if(isWrittenQuestionAssement && newTask.getTypeID() == 1) { // is a WQ assessment
				
				/*
				 * Get all questions for written question assessment
				 */
				
				Cursor getAllQuestions = DBAdapter.selectQuestionsForAssessmentPlanTask(newTask.getWrittenQuestionBankID(), serverID);
				// Every question returned for the task's question bank gets an empty answer row
				// linked to the new assessment, with answer id 0 and accepted 0;
				// SaveWrittenQuestion later updates these rows.
				if(getAllQuestions.getCount() > 0) { 
					getAllQuestions.moveToFirst();
					while(!getAllQuestions.isAfterLast()) {
						Integer formID = getAllQuestions.getInt(getAllQuestions.getColumnIndex("formID"));
						Integer questionID = getAllQuestions.getInt(getAllQuestions.getColumnIndex("questionID"));
						
						ContentValues initialValues = createQuestionContentValuesFromTask(formID, questionID, assessmentReturnValue, "", "", 0, 0, serverID);
						int returnValue = (int) DBAdapter.getDB().insert("tbl_question_x_form_x_assessment", null, initialValues);
						Log.i(TAG, "/// tbl_question_x_form_x_assessment returnValue: " + returnValue);
						getAllQuestions.moveToNext();
					}
					getAllQuestions.close();					
				} else {
					getAllQuestions.close();
				}
			}
		}
		// Runs once after all tasks, setting hidden to 0 for this plan's type 2 tasks on the given
		// server.
		updateFuturePlannedAssessmentsHiddenValue(planID, serverID);
	}
	
	/**
	 * Looks up the unit_id of the review-unit row whose _id is unitIndex, so unitIndex is a row id
	 * and not a list position; returns "" when no row matches.
	 */
	public String getUnitID(Review review, Integer unitIndex) {
		String unitReviewText = "";
		String[] params = {review.getLocalID().toString()};  
		String MY_QUERY = "SELECT unit_id FROM tbl_review_unit WHERE local_review_id = ? AND _id = ? ";
		Cursor unitReview = DBAdapter.getDB().rawQuery(MY_QUERY, new String[] {params[0], unitIndex.toString()});
		
		Log.i(TAG, "/// unitReview size: " + unitReview.getCount());
		
		if(unitReview.getCount() > 0) {
			unitReview.moveToFirst();
			
			unitReviewText = unitReview.getString(unitReview.getColumnIndex("unit_id"));
		}
		
		unitReview.close();
		return unitReviewText;
	}
	
	/**
	 * Replaces the review text of one unit of the review and returns the number of rows changed, 0
	 * when the review has no row for that unit.
	 */
	public int insertUnitReview(Review review, String unitReview, String unitID) {
		Log.i(TAG, "/// review: " + review.getLocalID().toString());
		Log.i(TAG, "/// unitReview: " + unitReview);
		Log.i(TAG, "/// unitID: " + unitID);
		
		ContentValues dataToUpdate = new ContentValues();
		dataToUpdate.put("unit_review", unitReview);
		
		String where = "local_review_id=? AND unit_id=?"; 
		String[] whereArgs = {review.getLocalID().toString(), unitID};
		
		int returnValue = DBAdapter.getDB().update("tbl_review_unit", dataToUpdate, where, whereArgs);
		
		return returnValue;
	}
	
	/**
	 * Returns the stored review text, or the placeholder "Enter feedback here" when the review has
	 * no row for that unit; a row with a null text returns null.
	 */
	public String getUnitReview(Review review, String unitID) {
		String unitReviewText;
		String[] params = {review.getLocalID().toString(), unitID};  
		String MY_QUERY = "SELECT unit_review FROM tbl_review_unit WHERE local_review_id = ? AND unit_id = ? ";
		Cursor unitReview = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		if(unitReview.getCount() > 0) {
			unitReview.moveToFirst();
			
			unitReviewText = unitReview.getString(unitReview.getColumnIndex("unit_review"));
		} else {
			unitReviewText = "Enter feedback here";
		}
		
		unitReview.close();
		return unitReviewText;
	}
		
	/**
	 * Sets status_id to 3 on the review's row and returns the number of rows changed.
	 */
	public int updateReviewAsReadyToSync(Review review) {
		ContentValues dataToUpdate = new ContentValues();
		dataToUpdate.put("status_id", 3);
		
		String where = "_id=?"; 
		String[] whereArgs = {review.getLocalID().toString()};
		
		int returnValue = DBAdapter.getDB().update("tbl_review", dataToUpdate, where, whereArgs);
		
		return returnValue;
	}
	
	/**
	 * Links a saved visit to the local review created from it, filling the mobile_review_id that
	 * saveVisit starts at 0.
	 */
	public void updateVisitWithMobileReviewID(Integer localVisitID, Integer mobileReviewID) {

		ContentValues dataToUpdate = new ContentValues();
		dataToUpdate.put("mobile_review_id", mobileReviewID);

		String where = "_id=?";
		String[] whereArgs = {localVisitID.toString()};

		DBAdapter.getDB().update("tbl_visits", dataToUpdate, where, whereArgs);
	}

	/**
	 * Maps a server visit id back to the local row; the caller gets an open Cursor holding _id.
	 */
	public Cursor getLocalVisitID(Integer visitID) {
		String[] params = {visitID.toString()};
		String planTemplateQuery = "SELECT _id FROM tbl_visits WHERE visit_id=?";
		Cursor visitCursor = DBAdapter.getDB().rawQuery(planTemplateQuery, params);
		return visitCursor;
	}

	/**
	 * Stores the server's visit id on the local row once the visit is online.
	 */
	public void updateVisitIDFromOnline(Integer visitID, Integer localVisitID) {

		ContentValues dataToUpdate = new ContentValues();
		dataToUpdate.put("visit_id", visitID);

		String where = "_id=?";
		String[] whereArgs = {localVisitID.toString()};

		DBAdapter.getDB().update("tbl_visits", dataToUpdate, where, whereArgs);
	}

	/**
	 * Sets the plan's sync flag to 1 or 0 and returns the rows changed; the flag decides which of
	 * the two plan-to-sync queries lists it.
	 */
	public int updateAssessmentsPlanAsReadyToSync(AssessmentPlan mAssessmentPlan, Boolean isUploadReady) {
		ContentValues dataToUpdate = new ContentValues();
		
		if(isUploadReady)
			dataToUpdate.put("sync", 1);
		else
			dataToUpdate.put("sync", 0);
		
		String where = "_id=?"; 
		String[] whereArgs = {mAssessmentPlan.getLocalID().toString()};
		
		int returnValue = DBAdapter.getDB().update("assessment_plans", dataToUpdate, where, whereArgs);
		
		return returnValue;
	}
	
	/**
	 * Type 2 tasks of the plan on the given server become visible; the tasks were saved with
	 * hidden 1.
	 */
	private int updateFuturePlannedAssessmentsHiddenValue(Integer planID, Integer serverID) {
		ContentValues dataToUpdate = new ContentValues();
		dataToUpdate.put("hidden", 0); // future planned assessments of this plan become visible
		
		String where = "plan_id=? AND server_id=? AND type_id=?";
		String[] whereArgs = {planID.toString(), serverID.toString(), "2"};
		
		int returnValue = DBAdapter.getDB().update("assessment_plan_tasks", dataToUpdate, where, whereArgs);
		
		return returnValue;
	}
	
	/**
	 * Inserts a new assessment built from the model and returns its row id, or -1 if the insert
	 * failed.
	 */
	public long createAssessment(Assessment mAssessment, Integer userID, String StatusID, String OverrideCriteria) {
		ContentValues initialValues = createAssessmentContentValues(mAssessment, StatusID, userID, OverrideCriteria);
		long returnedID = DBAdapter.getDB().insert("assessments", null, initialValues);

		return returnedID;
	}

	/**
	 * Writes the edited fields and marks the assessment signed with sync "ready", which is what
	 * fetchAssessmentsToSync and getAssessmentReadyToSync select. AssessmentDate must be non-null
	 * because toString is called on it.
	 */
	public void signDraft(Assessment mAssessment) {
		ContentValues dataToUpdate = new ContentValues();
		dataToUpdate.put("Title", mAssessment.AssessmentTitle);
		dataToUpdate.put("MethodID", mAssessment.getAssessmentMethodID());
		dataToUpdate.put("AssessmentDate", mAssessment.AssessmentDate.toString());
		dataToUpdate.put("SupportingEvidence", mAssessment.AssessmentTypedEvidence);
		dataToUpdate.put("LearnerFeedback", mAssessment.AssessmentFeedbackToLearner);
		dataToUpdate.put("TravelTime", mAssessment.AssessmentTravelTime);
		dataToUpdate.put("VisitType", mAssessment.AssessmentVisitType);
		dataToUpdate.put("AssessmentTime", mAssessment.AssessmentTime);
		dataToUpdate.put("sync", "ready");
		dataToUpdate.put("StatusID", "signed");
		dataToUpdate.put("RecordedFeedbackID", mAssessment.RecordedFeedbackID);
		dataToUpdate.put("ActionTaskID", mAssessment.ActionTaskID);
		dataToUpdate.put("Updated", mAssessment.Updated);
		dataToUpdate.put("TemplateID", mAssessment.TemplateID);
		
		// perCriteria 2 marks a per-criteria assessment and 1 a holistic one;
		// checkIfAssessmentIsPC tests for "2".
		if(mAssessment.PerCriteriaAssessment) {
			dataToUpdate.put("perCriteria", 2); // mark as per criteria
		}else{
			dataToUpdate.put("perCriteria", 1);
		}
		Log.i(TAG, "/// mAssessment.localID: " + mAssessment.localID);
		
		String where = "_id=? AND serverID=?"; 
		String[] whereArgs = {mAssessment.localID, Integer.toString(mAssessment.serverID)};
	
		int returnValue = DBAdapter.getDB().update("assessments", dataToUpdate, where, whereArgs);
		Log.e(TAG, "DB returned code: " + returnValue);
	}

	/**
	 * Like updateDraft, but matches the row by the assessmentID argument instead of the
	 * assessment's localID, and does not write TemplateID.
	 */
	public void updateTemplateDraft(Assessment assessment, String assessmentID) {  
		Log.i(TAG, "/// updateTemplateDraft");
		ContentValues args = new ContentValues();
		args.put("Title", assessment.AssessmentTitle);
		args.put("MethodID", assessment.getAssessmentMethodID());
		args.put("AssessmentDate", assessment.AssessmentDate);
		args.put("SupportingEvidence", assessment.AssessmentTypedEvidence);
		args.put("LearnerFeedback", assessment.AssessmentFeedbackToLearner);
		args.put("TravelTime", assessment.AssessmentTravelTime);
		args.put("VisitType", Integer.toString(assessment.AssessmentVisitType));
		args.put("AssessmentTime", assessment.AssessmentTime);
		args.put("RecordedFeedbackID", assessment.RecordedFeedbackID);
		args.put("ActionTaskID", assessment.ActionTaskID);
		args.put("Updated", assessment.Updated);
		// Marks the assessment as started, which makes checkIfAssessmentAlreadyDownloaded treat a
		// row created from a plan task as downloaded.
		args.put("hasStarted", true);
		if(assessment.PerCriteriaAssessment) {
			args.put("perCriteria", 2); // mark as per criteria
		}else{
			args.put("perCriteria", 1);
		}
		
		String[] whereArgs = {String.valueOf(assessmentID), String.valueOf(assessment.serverID)};
		int returnValue = DBAdapter.getDB().update("assessments", args, "_id=? AND serverID=?", whereArgs);  
		Log.e(TAG, "DB returned code: " + returnValue);
	}
	
	public void updateDraft(Assessment assessment) {  
		Log.i(TAG, "/// updateDraft: assessment.localID: " + assessment.localID);
		
		ContentValues args = new ContentValues();
		args.put("Title", assessment.AssessmentTitle);
		args.put("MethodID", assessment.getAssessmentMethodID());
		args.put("AssessmentDate", assessment.AssessmentDate);
		args.put("SupportingEvidence", assessment.AssessmentTypedEvidence);
		args.put("LearnerFeedback", assessment.AssessmentFeedbackToLearner);
		args.put("TravelTime", assessment.AssessmentTravelTime);
		args.put("VisitType", Integer.toString(assessment.AssessmentVisitType));
		args.put("AssessmentTime", assessment.AssessmentTime);
		args.put("RecordedFeedbackID", assessment.RecordedFeedbackID);
		args.put("ActionTaskID", assessment.ActionTaskID);
		args.put("Updated", assessment.Updated);
		args.put("hasStarted", true);
		args.put("TemplateID", assessment.TemplateID);

		if(assessment.PerCriteriaAssessment) {
			args.put("perCriteria", 2); // mark as per criteria
		}else{
			args.put("perCriteria", 1);
		}
		
		String[] whereArgs = {String.valueOf(assessment.localID), String.valueOf(assessment.serverID)};
		int returnValue = DBAdapter.getDB().update("assessments", args, "_id=? AND serverID=?", whereArgs);  
		Log.e(TAG, "DB returned code: " + returnValue);
	}
	
	/**
	 * Stores the server's assessment id and marks the row "online", so the ready-to-sync queries
	 * no longer return it.
	 */
	public void updateAssessmentToOnline(Integer assessment_id , Integer onefile_ID, Integer serverID){ 
		ContentValues args = new ContentValues();
		args.put("AssessmentID", onefile_ID);
		args.put("sync", "online");
		
		DBAdapter.getDB().update("assessments", args, "_id="+ assessment_id+" AND serverID="+serverID , null);    
	}
	
	/**
	 * Stamps the assessor's signing time as yyyy-MM-dd HH:mm:ss and marks the assessment signed;
	 * LearnerSign below does the same for the learner column.
	 */
	public void AssessorSign(String assessmentID, Integer serverID) {
		
		ContentValues args = new ContentValues();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
		Date date = new Date();
			
		Log.i("ONEFILE SIGNING", "Assessor has signed");
		
		args.put("AssessorSigned", dateFormat.format(date));
		args.put("StatusID", "signed");
		String[] whereArgs = {String.valueOf(assessmentID), String.valueOf(serverID)};
		DBAdapter.getDB().update("assessments", args, "_id=? AND serverID=?", whereArgs);
	}
	
	public void LearnerSign(String assessmentID, Integer serverID) {
		
		ContentValues args = new ContentValues();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
		Date date = new Date();
		
		Log.i("ONEFILE SIGNING", "Learner has signed ID: " + assessmentID);
		
		args.put("LearnerSigned", dateFormat.format(date));
		args.put("StatusID", "signed");
		String[] whereArgs = {String.valueOf(assessmentID), String.valueOf(serverID)};
		DBAdapter.getDB().update("assessments", args, "_id=? AND serverID=?", whereArgs);
	}
	
	public void updateAssessmentToError(Integer assessment_id , Integer serverID, String errorMessage){  
		ContentValues args = new ContentValues();
		args.put("uploadError", errorMessage);
	
		DBAdapter.getDB().update("assessments", args, "_id="+ assessment_id+" AND serverID="+serverID , null);   
	}
	
	/**
	 * Shows a hidden action task for one learner on one server.
	 */
	public void updateAssesmentPlanToVisible(Integer learnerID, Integer ActionTaskID, Integer serverID) {
		String sql = "UPDATE action_tasks SET hidden= 0 WHERE learnerID= ? AND serverID=? AND ActionTaskID = ?";	
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(sql);
		stmt.bindLong(1, learnerID);
		stmt.bindLong(2, serverID);
		stmt.bindLong(3, ActionTaskID);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Marks an assessment "offline", clears both signing times and deletes its signature evidence
	 * row. An id shorter than 5 characters is taken as the local _id and a longer one as the
	 * server AssessmentID; for example "123" matches _id and "123456" matches AssessmentID.
	 */
	public void updateAssessmentToNotSync(String assessment_id, Integer serverID) {
		
		ContentValues args = new ContentValues();
		args.put("sync", "offline");
		
		ContentValues args2 = new ContentValues();
		args2.put("AssessorSigned", "");
		args2.put("LearnerSigned", "");

		Log.i(TAG, "/// length: " + assessment_id.length());

		String[] whereArgs = {assessment_id, String.valueOf(serverID)};
		if(assessment_id.length() < 5){
			DBAdapter.getDB().update("assessments", args, "_id=? AND serverID=?", whereArgs);  
			DBAdapter.getDB().update("assessments", args2, "_id=? AND serverID=?", whereArgs);
		}else{
			DBAdapter.getDB().update("assessments", args, "AssessmentID=? AND serverID=?", whereArgs);
			DBAdapter.getDB().update("assessments", args2, "AssessmentID=? AND serverID=?", whereArgs);
		}
		
		// signature evidence records use the negated assessment id
		assessment_id = "-" + assessment_id;
		
		// Signature evidence rows use the negative of the assessment id as their _id, so for id 42
		// this deletes evidence _id -42; getAssessmentSignatureRecord and deleteSignatureRecord
		// use the same rule.
		String sql = "DELETE FROM evidence WHERE _id= ? AND serverID=?";
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(sql);
		stmt.bindString(1, assessment_id);
		stmt.bindLong(2, serverID);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Inserts or replaces a template row; a conflict on the table's unique key replaces the old
	 * row instead of failing.
	 */
	public void insertAssesmentTemplate(String assessor_ID, String server, String TemplateID, String Title, String TemplateDate,
			String PrimaryMethodID, String OverrideCriteria, String centreID, boolean perCriteria, String standardID) { 
		
		ContentValues args = new ContentValues();
		args.put("TemplateID", TemplateID);
		args.put("assessor_ID", assessor_ID);
		args.put("server", server);
		args.put("Title", Title);
		args.put("TemplateDate", TemplateDate);
		args.put("PrimaryMethodID", PrimaryMethodID);
		args.put("OverrideCriteria", OverrideCriteria);
		args.put("centreID", centreID);
		args.put("perCriteria", perCriteria);
		args.put("standardID", standardID);
		
		DBAdapter.getDB().insertWithOnConflict("assessment_templates", null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void insertAssesmentTemplateCriteria(String TemplateID, String RuleID , String UnitID, String ServerID) {
		
		ContentValues args = new ContentValues();
		args.put("TemplateID", TemplateID);
		args.put("RuleID", RuleID);
		args.put("UnitID", UnitID);
		args.put("server", ServerID);
		
		DBAdapter.getDB().insertWithOnConflict("assessment_template_rules", null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void insertAssesmentTemplateSecondaryMethods(String TemplateID, String MethodID , String ServerID) {
		
		ContentValues args = new ContentValues();
		args.put("TemplateID", TemplateID);
		args.put("MethodID", MethodID);
		args.put("server" ,ServerID);
		
		DBAdapter.getDB().insertWithOnConflict("assessment_template_secondary_methods", null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Empties assessment_plan_templates for every assessor and server.
	 */
	public void deleteAssessmentPlanTemplates() {
		String sql = "DELETE FROM assessment_plan_templates";
		DBAdapter.getDB().execSQL(sql);
	}
	
	/**
	 * Lists distinct templates of this assessor and server that have at least one task template.
	 * The derived table A is joined without a condition, so each template appears whenever the
	 * unit join yields any rows, and DISTINCT removes the repeats.
	 */
	public Cursor selectAssessmentPlanTemplates(Integer assessorID, Integer serverID, Integer learnerID) {
		String[] params = {assessorID.toString(), serverID.toString()};
		
		String planTemplateForLearnerStatement =  
			"SELECT DISTINCT A._id, A.title, A.onefile_id" +
			" FROM units U INNER JOIN learner_units LU ON U.UnitID=LU.UnitID" +
			" AND U.StandardID = LU.StandardID" +
			" AND U.serverID = LU.serverID" +
			" INNER JOIN ( SELECT DISTINCT apt._id, apt.title, apt.onefile_id" +
			" FROM assessment_plan_templates apt INNER JOIN assessment_plan_task_templates aptt ON aptt.plan_id = apt._id" +
			" WHERE apt.assessorID = ? AND apt.server_id = ?) A ";
		
		Cursor PlanTemplates = DBAdapter.getDB().rawQuery(planTemplateForLearnerStatement, params);
		
		Log.i(TAG, "/// PlanTemplates: " + PlanTemplates.getCount());
		
		return PlanTemplates;
	}
	
	public Cursor selectSpecificAssessmentPlanTemplate(Integer templateID) {
		String[] params = {templateID.toString()};
		String planTemplateQuery = "SELECT * FROM assessment_plan_templates WHERE onefile_id=?";
		Cursor PlanTemplates = DBAdapter.getDB().rawQuery(planTemplateQuery, params);
		return PlanTemplates;
	}
	
	/**
	 * Lists the task templates of one plan template. The inner join with assessment_methods leaves
	 * out any task whose primary method has no row there.
	 */
	public Cursor selectSpecificAssessmentPlanTaskTemplate(Integer templateID) {
		String[] params = {templateID.toString()};
		
		String planTemplateTasksQuery = "SELECT DISTINCT aptt._id, aptt.description, aptt.selected_units_elements, " +
				"aptt.assessment_template_id, aptt.type_id, aptt.primary_assessment_method, aptt.unit_out_comes, aptt.evidence_type_id," +
				" aptt.question_bank_id, aptt.onefile_id, am.Description, am.MethodCategoryID, am.LearnerStart, apt.modeID " +
				"FROM assessment_plan_task_templates aptt JOIN assessment_methods am " +
				"ON aptt.primary_assessment_method = am.method_ID INNER JOIN assessment_plan_templates apt ON apt._id=aptt.plan_id AND apt.server_id=aptt.server_id " +
				"WHERE aptt.plan_id=? ";
		
		Cursor PlanTemplates = DBAdapter.getDB().rawQuery(planTemplateTasksQuery, params);
		return PlanTemplates;
	}
	
	/**
	 * Returns the stored answer for one question of an assessment, or "" when the answer is null;
	 * the query must find a row, as the cursor is read right after moveToFirst.
	 */
	public String getSavedWrittenAnswerText(Integer localAssessmentID, String QuestionID, Integer serverID){
		String[] params = {localAssessmentID.toString(), QuestionID.toString(),serverID.toString()};
		String questionXfromXassessmentQuery = "SELECT answer FROM tbl_question_x_form_x_assessment WHERE localAssessmentID = ? AND questionID = ? AND serverID = ?";
		Cursor futurePlannedAssessments = DBAdapter.getDB().rawQuery(questionXfromXassessmentQuery, params);
		futurePlannedAssessments.moveToFirst();
		
		String result = "";
		
		if(futurePlannedAssessments.getString(futurePlannedAssessments.getColumnIndex("answer")) != null) {
			result = futurePlannedAssessments.getString(futurePlannedAssessments.getColumnIndex("answer"));
		}
		futurePlannedAssessments.close();
		
		return result;
	}
	
	/**
	 * Type 2 tasks with hidden 0, across all plans, learners and servers.
	 */
	public Cursor getUnhiddenFuturePlannedAssessments() {
		String futurePlannedAssessmentType = "2";
		String futurePlannedtaskIsNotHidden = "0";
		String[] params = {futurePlannedAssessmentType, futurePlannedtaskIsNotHidden};
		String assessmentPlanTaskQuery = "SELECT * FROM assessment_plan_tasks WHERE type_id = ? AND hidden = ?" ;
		Cursor futurePlannedAssessments = DBAdapter.getDB().rawQuery(assessmentPlanTaskQuery, params);
		return futurePlannedAssessments;
	}
	
	/**
	 * Only tasks with a server id (onefile_id above 0) for this learner and assessor are listed.
	 */
	public Cursor getUnhiddenFuturePlannedAssessmentsForLearner(Integer learnerID, Integer assessorID) {
		String futurePlannedAssessmentType = "2";
		String futurePlannedtaskIsNotHidden = "0";
		String[] params = {futurePlannedAssessmentType, futurePlannedtaskIsNotHidden, learnerID.toString(), assessorID.toString()};
		String assessmentPlanTaskQuery = "SELECT planTasks._id, planTasks.assessment_template_id, planTasks.description, planTasks.primary_assessment_method, planTasks.selected_units_elements, planTasks.action FROM " + 
		"assessment_plan_tasks planTasks " + 
		"WHERE planTasks.type_id = ? AND planTasks.hidden = ? AND planTasks.learner_id = ? AND planTasks.assessor_id = ? AND planTasks.onefile_id > 0";
		
		Cursor futurePlannedAssessments = DBAdapter.getDB().rawQuery(assessmentPlanTaskQuery, params);
		return futurePlannedAssessments;
	}
	
	/**
	 * Templates of this assessor that share at least one rule with the learner; DISTINCT removes
	 * the repeats that several shared rules would create.
	 */
	public Cursor selectTemplatesForLearner(Integer learnerID, Integer assessorID){
		String[] params = {assessorID.toString(), learnerID.toString()};
		String assessmentTemplateQuery = "SELECT DISTINCT at.* FROM assessment_templates at INNER JOIN " +
		"assessment_template_rules atr ON at.TemplateID = atr.TemplateID INNER JOIN " +
		"learner_rules lr ON atr.RuleID = lr.RuleID " +
		"WHERE at.assessor_ID = ? AND " +
		"lr.learner_ID = ?";
		
		Cursor Templates = DBAdapter.getDB().rawQuery(assessmentTemplateQuery, params);
		return Templates;
	}
	
	/**
	 * Stores the written evidence text for one rule of one assessment, replacing an earlier row on
	 * a key conflict.
	 */
	public void insertPCWrittenEvidence(String LearnerID, String RuleID, String server, String description, String Assessment_mobileID) {
		ContentValues args = new ContentValues();
		args.put("LearnerID", LearnerID);
		args.put("RuleID", RuleID);
		args.put("server", server);
		args.put("description", description);
		args.put("Assessment_mobileID", Assessment_mobileID);
		
		Log.i(TAG, "Inserting Written Evidence = " + description);
		
		DBAdapter.getDB().insertWithOnConflict("assessment_rules_notes", null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void addPerCriteriaEvidence(String LearnerID, String RuleID, String EvidenceID, String ServerID, String AssessmentID) {
		ContentValues args = new ContentValues();
		args.put("LearnerID", LearnerID);
		args.put("RuleID", RuleID);
		args.put("EvidenceID", EvidenceID);
		args.put("server", ServerID);
		args.put("Assessment_mobileID", AssessmentID);
		
		Log.i(TAG, "Inserting Evidence = " + EvidenceID);
		
		DBAdapter.getDB().insertWithOnConflict("assessment_rules_evidence", null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Returns the written note for the rule, or "" when none is stored.
	 */
	public String getWrittenEvidenceForRule(String LearnerID, String RuleID, String server, String Assessment_mobileID) {
		String[] params = {LearnerID, RuleID, server, Assessment_mobileID};
		String assessmentRuleNoteQuery = "SELECT description FROM assessment_rules_notes WHERE LearnerID = ? AND RuleID = ? AND " +
		"server = ? AND Assessment_mobileID = ?";
		Cursor Rule = DBAdapter.getDB().rawQuery(assessmentRuleNoteQuery, params);
		
		String description = "";
		
		if(Rule.getCount() > 0) {
			Rule.moveToFirst();
			
			description = Rule.getString(Rule.getColumnIndex("description"));
		}
		
		Rule.close();
		
		return description;
	}
	
	
	public Cursor getPerCriteriaEvidenceForAssessment(String AssessmentID, String ServerID, String RuleID) {
		String[] params = {AssessmentID, ServerID, RuleID};
		// Returns the evidence rows linked to one rule of one assessment on the given server.
		String evidenceQuery = "SELECT e.* FROM evidence e INNER JOIN " +
			"assessment_rules_evidence are ON e._id = are.EvidenceID" +
			" WHERE are.Assessment_mobileID = ? AND are.server" +
			" = ? AND are.RuleID = ?";
		
		return DBAdapter.getDB().rawQuery(evidenceQuery, params) ;
	}
	
	/**
	 * Maps a server assessment id to the local _id as a string; returns "" when no row matches.
	 */
	public String getLocalAssessmentIDFromOneFileID(String OneFileID, String ServerID) {
		String localID = "";
		String[] params = {OneFileID, ServerID};
		
		String assessmentQuery = "SELECT _id FROM assessments WHERE AssessmentID = ? AND serverID = ?";
		
		Cursor getID = DBAdapter.getDB().rawQuery(assessmentQuery, params);
		
		if(getID.getCount() > 0) {
			getID.moveToFirst();
			
			localID = getID.getString(getID.getColumnIndex("_id"));
		}
		
		getID.close();
		return localID;
	}	
	
	/**
	 * Returns true only when the row exists and its AssessmentID is not null, not empty and not
	 * "0"; new rows created from tasks store 0 there.
	 */
	public boolean checkIfAssessmentHasOneFileId(String localID, String ServerID) {
		boolean hasID = false;
		String[] params = {localID, ServerID};
		
		String assessmentQuery = "SELECT AssessmentID FROM assessments WHERE _id = ? AND serverID = ?";
		
		Cursor checkID = DBAdapter.getDB().rawQuery(assessmentQuery, params);
		
		if(checkID.getCount() > 0) {
			checkID.moveToFirst();
			
			String OneFileID = checkID.getString(checkID.getColumnIndex("AssessmentID"));
			
			if(OneFileID == null || OneFileID.equalsIgnoreCase("") || OneFileID.equalsIgnoreCase("0")) {
				hasID = false;
			} else {
				hasID = true;
			}
		}
		
		checkID.close();
		
		return hasID;
	}
	
	/**
	 * True when perCriteria is "2"; the row is matched by _id alone.
	 */
	public boolean checkIfAssessmentIsPC(String AssessmentID, String ServerID) {
		boolean isPC = false;
		
		String[] params = {AssessmentID};
		String assessmentQuery = "SELECT perCriteria FROM assessments WHERE _id = ?";
		Cursor checkIfPC = DBAdapter.getDB().rawQuery(assessmentQuery, params);
		
		if(checkIfPC.getCount() > 0) {
			checkIfPC.moveToFirst();
			
			if(checkIfPC.getString(checkIfPC.getColumnIndex("perCriteria")).equalsIgnoreCase("2")) { // it's a PC assessment
				isPC = true;
			}
		}
		
		checkIfPC.close();
		
		return isPC;
	}
	
	public Cursor fetchPCAssessmentEvidence(Integer learnerID, Integer serverID, String AssessmentID, String RuleID) {
		String[] params = {AssessmentID, RuleID, serverID.toString(), learnerID.toString()};
		// Evidence linked to the rule for this learner and server, leaving out rows whose type is
		// feedback or online, newest _id first.
		String MY_QUERY = "SELECT evidence.* FROM evidence, assessment_rules_evidence WHERE assessment_rules_evidence.Assessment_mobileID" +
		" = ? AND assessment_rules_evidence.RuleID = ? AND evidence.serverID= ? AND evidence.learner_ID= ?" +
		" AND type NOT LIKE 'feedback' AND type NOT LIKE 'online' AND assessment_rules_evidence.EvidenceID = evidence._id" + 
		" ORDER BY _id DESC";
	
		Cursor evidence = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		return evidence;
	}
	
	public Cursor getEvidenceForAssessment(Integer AssessmentID, Integer serverID) {
		String[] params = {AssessmentID.toString(), serverID.toString()};
		String assessmentEvidenceQuery = "SELECT e.onefileID FROM evidence e INNER JOIN "
			+ "assessment_evidence ae ON e._id=ae.Evidence_id AND ae.Assessment_id"
			+ "= ? WHERE e.serverID= ?";
		
		return DBAdapter.getDB().rawQuery(assessmentEvidenceQuery, params);
	}
	
	public Cursor fetchWrittenQuestions(String AssessmentID, String ServerID) {
		String[] params = {AssessmentID, ServerID};
		// Each question row of the assessment joined to its question text; rows without a matching
		// tbl_question entry are left out.
		String MY_QUERY = "SELECT DISTINCT qfa._id, qfa.formID, qfa.answer, qfa.questionID, qfa.localAssessmentID, qfa.savedAnswer, qfa.accepted, qfa.answerID, tq.questionText " +
				"FROM tbl_question_x_form_x_assessment qfa JOIN tbl_question tq ON qfa.questionID = tq.questionID " +
				"WHERE localAssessmentID = ? AND qfa.serverID = ? ";
		
		Cursor writtenQuestions = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		return writtenQuestions;
	}
	
	/**
	 * Picks one question by its order position; the overload below picks it by question ID.
	 */
	public Cursor fetchSingleWrittenQuestion(String AssessmentID, Integer QuestionPosition, String ServerID) {
		String[] params = {QuestionPosition.toString(), AssessmentID, ServerID};
		String MY_QUERY = "SELECT * FROM assessments_written_questions WHERE QuestionOrder = ? AND " + 
			"AssessmentID = ? AND serverID = ? ORDER BY QuestionOrder ASC";
		
		Cursor writtenQuestion = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		return writtenQuestion;
	}
	
	public Cursor fetchSingleWrittenQuestion(String AssessmentID, String QuestionID, String ServerID) {
		String[] params = {QuestionID, AssessmentID, ServerID};
		String MY_QUERY = "SELECT * FROM assessments_written_questions WHERE QuestionID = ? AND " + 
			"AssessmentID = ? AND serverID = ? ORDER BY QuestionOrder ASC";
		
		Cursor writtenQuestion = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		return writtenQuestion;
	}
	
	/**
	 * Updates the answer of an existing question row; when no row matches the question, assessment
	 * and server, nothing is written.
	 */
	public void SaveWrittenQuestion(String AssessmentOneFileID, String LocalAnswer, String QuestionID, String ServerID) {
		Log.i(TAG, "/// LocalAnswer: " + LocalAnswer);
		Log.i(TAG, "/// QuestionID: " + QuestionID);
		Log.i(TAG, "/// AssessmentOneFileID: " + AssessmentOneFileID);
		Log.i(TAG, "/// ServerID: " + ServerID);
		Log.i(TAG, "//////////////");

		ContentValues dataToUpdate = new ContentValues();
		dataToUpdate.put("answer", LocalAnswer);
		dataToUpdate.put("questionID", QuestionID);
		dataToUpdate.put("localAssessmentID", AssessmentOneFileID);
		dataToUpdate.put("serverID", ServerID);
		
		String where = "questionID=? AND localAssessmentID=? AND serverID=?"; 
		String[] whereArgs = {QuestionID.toString(), AssessmentOneFileID.toString(), ServerID.toString()};
		DBAdapter.getDB().update("tbl_question_x_form_x_assessment", dataToUpdate, where, whereArgs);
	}
	
	public Cursor fetchCriteriaForWrittenQuestionForSync(String QuestionID) {
		String[] params = {QuestionID};
		String MY_QUERY = "SELECT * FROM tbl_question_x_criteria WHERE QuestionID = ?";
		
		Cursor returnedRules = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return returnedRules;
	}
	
	/**
	 * Returns the stored answer, or "" when no row matches.
	 */
	public String getGivenAnswerForWQ(String QuestionID, String AssessmentID) {
		String returnedAnswer = "";
		String[] params = {QuestionID, AssessmentID};
		String MY_QUERY = "SELECT LocalAnswer FROM assessments_written_questions WHERE QuestionID = ? AND AssessmentID = ?";
		Cursor returnedAnswerCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
	
		if(returnedAnswerCursor.getCount() > 0) {
			returnedAnswerCursor.moveToFirst();
			
			returnedAnswer = returnedAnswerCursor.getString(returnedAnswerCursor.getColumnIndex("LocalAnswer"));
		}
		returnedAnswerCursor.close();
		return returnedAnswer;
	}
	
	public Cursor fetchCriteriaForWrittenQuestion(String QuestionID) {
		String[] params = {QuestionID};
		String MY_QUERY = "SELECT * FROM rules INNER JOIN tbl_question_x_criteria ON rules.RuleID = tbl_question_x_criteria.RuleID" + 
			" INNER JOIN learner_rules ON rules.RuleID = learner_rules.RuleID " +
			" WHERE learner_rules.RuleID = tbl_question_x_criteria.RuleID AND tbl_question_x_criteria.QuestionID = ?";
		
		Cursor returnedRules = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return returnedRules;
	}
	
	/**
	 * Same length rule as updateAssessmentToNotSync: fewer than 5 characters means a local _id,
	 * otherwise the server assessment id. Only an isWrittenQuestion value of 1 returns true.
	 */
	public boolean checkIfAssessmentIsWQAssessment(String AssessmentID) {
		boolean IsWQAssessment = false;
		String[] params = {AssessmentID};
		String MY_QUERY;
		
		if(AssessmentID.length() < 5) { // use local assessmentID
			MY_QUERY = "SELECT isWrittenQuestion FROM assessments WHERE _id = ?";
		} else { // use OneFile assessmentID
			MY_QUERY = "SELECT isWrittenQuestion FROM assessments WHERE assessmentID = ?";
		}
			
		Cursor returnedAssessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		if(returnedAssessment.getCount() > 0) {
			returnedAssessment.moveToFirst();
			
			Integer isWrittenQuestion = returnedAssessment.getInt(returnedAssessment.getColumnIndex("isWrittenQuestion"));
			
			if(isWrittenQuestion == 1) {
				IsWQAssessment = true;
			} else {
				IsWQAssessment = false;
			}
		} else {
			IsWQAssessment = false;
		}
		
		returnedAssessment.close();
		
		return IsWQAssessment;
	}
	
	/**
	 * Inserts or replaces the question text first, then the answer row linking the question to the
	 * assessment, so fetchWrittenQuestions can join them.
	 */
	public void updateWrittenQuestions(String AssessmentID, String QuestionID, String Order, String Question, String AnswerID, String SavedAnswer, String Answer, String Accepted, String FormID, String ServerID) {
		String insertOrReplaceQuestionStatement = "INSERT OR REPLACE INTO tbl_question(questionID, questionText, serverID, formID) VALUES (?, ?, ?, ?)";
		
		SQLiteStatement insertStmt = DBAdapter.getDB().compileStatement(insertOrReplaceQuestionStatement);
		insertStmt.bindString(1, QuestionID);
		insertStmt.bindString(2, Question);
		insertStmt.bindString(3, ServerID);
		insertStmt.bindString(4, FormID);
		insertStmt.execute();
		insertStmt.close();
		
		String insertOrReplaceIntoQuestionXFormXAssessment = "INSERT OR REPLACE INTO tbl_question_x_form_x_assessment" +
			"(localAssessmentID, questionID, answer, savedAnswer, answerID, serverID, formID) VALUES (?, ?, ?, ?, ?, ?, ?)" ;
		
		SQLiteStatement insertStmt2 = DBAdapter.getDB().compileStatement(insertOrReplaceIntoQuestionXFormXAssessment);
		insertStmt2.bindString(1, AssessmentID);
		insertStmt2.bindString(2, QuestionID);
		insertStmt2.bindString(3, Answer);
		insertStmt2.bindString(4, SavedAnswer);
		insertStmt2.bindString(5, AnswerID);
		insertStmt2.bindString(6, ServerID);
		insertStmt2.bindString(7, FormID);
		insertStmt2.execute();
		insertStmt2.close();
	}
	
	public void deleteWrittenQuestionOnAssessmentUpload(String AssessmentID, String serverID) {
		SQLiteStatement deleteStmt = DBAdapter.getDB().compileStatement("DELETE FROM assessments_written_questions WHERE AssessmentID = ? AND serverID = ? ");
		
		deleteStmt.bindString(1, AssessmentID);
		deleteStmt.bindString(2, serverID);
		deleteStmt.execute();
		deleteStmt.close();
	}
	
	/**
	 * For each template of this assessor and server, deletes its rules and secondary methods
	 * first, then deletes the templates themselves, so no child rows are left pointing at removed
	 * templates.
	 */
	public void resetAssessmentTemplates(Integer assessorID, Integer serverID) {
		String[] params = {assessorID.toString(), serverID.toString()};
		String assessmentTemplatesQuery = "SELECT TemplateID FROM assessment_templates WHERE assessor_ID = ? AND server = ?";
	
		Cursor returnedAssessmentTemplates = DBAdapter.getDB().rawQuery(assessmentTemplatesQuery, params);
		
		if(returnedAssessmentTemplates.getCount() > 0) {
			returnedAssessmentTemplates.moveToFirst();
			
			while(!returnedAssessmentTemplates.isAfterLast()) {
				Integer TemplateID = returnedAssessmentTemplates.getInt(returnedAssessmentTemplates.getColumnIndex("TemplateID"));
				
				String deleteFromAssessmentTemplateRulesStatement = "DELETE FROM assessment_template_rules WHERE TemplateID = ? AND server = ?";
				SQLiteStatement deleteStmt = DBAdapter.getDB().compileStatement(deleteFromAssessmentTemplateRulesStatement);
				deleteStmt.bindLong(1, TemplateID);
				deleteStmt.bindLong(2, serverID);
				deleteStmt.execute();
				deleteStmt.close();
				
				String deleteFromAssessmnetTemplateSecondaryMethods = "DELETE FROM assessment_template_secondary_methods WHERE TemplateID = ? AND server = ?";
				deleteStmt = DBAdapter.getDB().compileStatement(deleteFromAssessmnetTemplateSecondaryMethods);
				deleteStmt.bindLong(1, TemplateID);
				deleteStmt.bindLong(2, serverID);
				deleteStmt.execute();
				deleteStmt.close();
				
				returnedAssessmentTemplates.moveToNext();
			}
		}
		returnedAssessmentTemplates.close();
		
		SQLiteStatement deleteStmt = DBAdapter.getDB().compileStatement("DELETE FROM assessment_templates WHERE assessor_ID = ? AND server = ?");
		deleteStmt.bindLong(1, assessorID);
		deleteStmt.bindLong(2, serverID);
		deleteStmt.execute();
		deleteStmt.close();
	}
	
	/**
	 * Links an assessment to a rule; a key conflict replaces the existing link.
	 */
	public void insertOrUpdateAssessmentRules(Integer AssessmentID, Integer RuleID, Integer serverID) {
		ContentValues args = new ContentValues();
		args.put("Assessment_id", AssessmentID);
		args.put("RuleID", RuleID);
		args.put("serverID", serverID);
		
		DBAdapter.getDB().insertWithOnConflict("assessment_rules", null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Delete all assessment evidence records for the assessment.
	 * @param assessmentID
	 */
	public void deleteAssessmentEvidenceRecord(Integer assessmentID, Integer serverID) {
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("DELETE FROM assessment_evidence WHERE Assessment_id= ? AND serverID= ?");
		stmt.bindLong(1, assessmentID);
		stmt.bindLong(2, serverID);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Delete all review evidence records for the review.
	 * @param reviewID
	 */
	public void deleteAssessmentPlanEvidenceRecord(Integer reviewID) {
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("DELETE FROM tbl_review_evidence WHERE local_review_id= ?");
		stmt.bindLong(1, reviewID);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Delete all assessment plan evidence records for plan.
	 * @param planID
	 */
	public void deleteAssessmentPlanEvidenceRecordTemp(Integer planID) {
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("DELETE FROM assessment_plan_evidence WHERE plan_id= ?");
		stmt.bindLong(1, planID);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Sets hidden to 0 on every type 1 task on the server, across all plans.
	 */
	public void updateFPAHiddenValueAfterCreation(Integer id, Integer serverID) {
		ContentValues dataToUpdate = new ContentValues();
		dataToUpdate.put("hidden", 0); // don't hide this task as we know it is an assessment plan
		
		String where = "server_id=? AND type_id=?";
		String[] whereArgs = {serverID.toString(), "1"};
		
		DBAdapter.getDB().update("assessment_plan_tasks", dataToUpdate, where, whereArgs);
	}
	
	public void insertHasStartedValue(Assessment assessment, Integer assessmentID) {
		ContentValues args = new ContentValues();
		args.put("hasStarted", true);
		
		// The ids are placed directly into the WHERE text; a return value of 1 means one row was
		// updated.
		int returnValue = DBAdapter.getDB().update("assessments", args, "_id="+ assessmentID+" AND serverID="+assessment.serverID, null);  
		Log.e(TAG, "DB returned code: " + returnValue); // if 1 it was a success
	}
	
	/**
	 * Insert a new assessment evidence record.
	 * @param assessmentID
	 * @param EvidenceID
	 */
	public void insertAssessmentEvidenceRecord(Integer assessmentID, Integer EvidenceID, Integer serverID) {
		String insertIntoassessmentEvidenceQuery = "INSERT OR REPLACE INTO assessment_evidence (Assessment_id, Evidence_id, serverID) VALUES (?, ?, ?)";
		
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(insertIntoassessmentEvidenceQuery);
		stmt.bindLong(1, assessmentID);
		stmt.bindLong(2, EvidenceID);
		stmt.bindLong(3, serverID);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Insert a new review evidence record.
	 * @param assessmentID
	 * @param EvidenceID
	 */
	public void insertAssessmentPlanEvidenceRecord(Integer assessmentID, Integer EvidenceID) {
		
		// Links evidence to a review through tbl_review_evidence; the first argument is the
		// review's local ID.
		String insertReviewEvidenceQuery = "INSERT OR REPLACE INTO tbl_review_evidence (local_review_id, evidence_id) VALUES (?, ?)";
		
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(insertReviewEvidenceQuery);
		
		Log.i("saveEvidence", "plan_id: " + assessmentID + " evidence_id: " + EvidenceID);
		
		stmt.bindLong(1, assessmentID);
		stmt.bindLong(2, EvidenceID);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Insert a new assessment plan evidence record.
	 * @param assessmentID
	 * @param EvidenceID
	 */
	public void insertAssessmentPlanEvidenceRecordTemp1111(Integer assessmentID, Integer EvidenceID, Integer serverID) {
		// Links evidence to an assessment plan on one server; a repeated link replaces the
		// existing row.
		String insertPlanEvidenceQuery = "INSERT OR REPLACE INTO assessment_plan_evidence (plan_id, evidence_id, server_id) VALUES (?, ?, ?)";
		
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(insertPlanEvidenceQuery);
		stmt.bindLong(1, assessmentID);
		stmt.bindLong(2, EvidenceID);
		stmt.bindLong(3, serverID);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Insert or replace an assessment plan outcome.
	 */
	public void insertAssessmentPlanOutcomes(Integer serverID, Integer outcomeID, Integer centreID, String description) {
		String insertPlanOutcomeQuery = "INSERT OR REPLACE INTO assessment_plan_outcomes (server_id, outcome_id, centre_id, description) VALUES (?, ?, ?, ?)";
		
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(insertPlanOutcomeQuery);
		stmt.bindLong(1, serverID);
		stmt.bindLong(2, outcomeID);
		stmt.bindLong(3, centreID);
		stmt.bindString(4, description);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Returns the outcome_id whose description matches for this server and centre, or 0 when none
	 * does.
	 */
	public Integer getOutcomeIdFromDescription(Integer serverID, Integer centreID, String description) {
		String[] params = {serverID.toString(), centreID.toString(), description.toString()};
		
		String assessmentPlanOutcomesQuery = "SELECT outcome_id FROM assessment_plan_outcomes WHERE server_id= ? AND centre_id= ? AND description= ?";
		
		Cursor outcomeID = DBAdapter.getDB().rawQuery(assessmentPlanOutcomesQuery, params);
		
		Integer returnedID = 0;
		
		if(outcomeID.getCount() > 0) {
			outcomeID.moveToFirst();
			
			returnedID = outcomeID.getInt(outcomeID.getColumnIndex("outcome_id"));
		}
		
		outcomeID.close();
		
		return returnedID;
	}
	
	/**
	 * Returns the description for an outcome id, or "" when none is stored for this server and
	 * centre.
	 */
	public String getOutcomeDescriptionFromID(Integer serverID, Integer centreID, Integer outcomeID) {
		String[] params = {serverID.toString(), centreID.toString(), outcomeID.toString()};
		
		String assessmentPlanOutcomesQuery = "SELECT description FROM assessment_plan_outcomes WHERE server_id= ? AND centre_id= ? AND outcome_id= ?";
		
		Cursor outcomeCursor = DBAdapter.getDB().rawQuery(assessmentPlanOutcomesQuery, params);
		String returnedDesc = "";
		
		if(outcomeCursor.getCount() > 0) {
			outcomeCursor.moveToFirst();
			
			returnedDesc = outcomeCursor.getString(outcomeCursor.getColumnIndex("description"));
		}
		
		outcomeCursor.close();
		
		return returnedDesc;
	}
	
	public void deleteAssessmentPerCriteriaEvidence(Integer assessmentID, Integer serverID) {
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("DELETE FROM assessment_rules_evidence WHERE Assessment_mobileID= ? AND server= ?");
		stmt.bindLong(1, assessmentID);
		stmt.bindLong(2, serverID);
		stmt.execute();
		stmt.close();
	}
	
	public void insertAssessmentPerCriteriaEvidence(Integer assessmentID, Integer EvidenceID, Integer RuleID, Integer learnerID, Integer serverID) {
		
		String insertPerCriteriaQuery = "INSERT OR REPLACE INTO assessment_rules_evidence (Assessment_mobileID, EvidenceID, server, RuleID, LearnerID) VALUES ( ?, ?, ?, ?, ?)";
		
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(insertPerCriteriaQuery);
		stmt.bindLong(1, assessmentID);
		stmt.bindLong(2, EvidenceID);
		stmt.bindLong(3, serverID);
		stmt.bindLong(4, RuleID);
		stmt.bindLong(5, learnerID);
		
		stmt.execute();
		stmt.close();
	}
	
	public Cursor getAssessmentSignatureRecord(Integer AssessmentID, Integer serverID) {
		// Signature evidence is stored under the negated assessment id; for assessment 42 this
		// reads evidence _id -42.
		Integer eviId = 0 - AssessmentID;
		String[] params = {eviId.toString(), serverID.toString()}; 
		String signatureEvidenceQuery = "SELECT * FROM evidence WHERE _id= ? AND serverID= ?";
		return DBAdapter.getDB().rawQuery(signatureEvidenceQuery, params);
	}
	
	/**
	 * Get a single assessment evidence record for ID.
	 * @param EvidenceID
	 * @return
	 */
	public Cursor getAssessmentEvidenceRecord(Integer EvidenceID, Integer serverID) {
		String[] params = {EvidenceID.toString(), serverID.toString()}; 
		String evidenceQuery = "SELECT * FROM evidence WHERE _id= ? AND serverID= ?";
		return DBAdapter.getDB().rawQuery(evidenceQuery, params);
	}
	
	/**
	 * Get all evidence for the requested assessment.
	 * @param AssessmentID
	 * @return
	 */
	public Cursor getAssessmentEvidence(Integer AssessmentID, Integer serverID) {	
		String[] params = {AssessmentID.toString(), serverID.toString()}; 
		String evidenceQuery = "SELECT * from evidence INNER JOIN assessment_evidence" + 
				" ON evidence._id=assessment_evidence.Evidence_id" +
				" AND evidence.serverID=assessment_evidence.serverID" +
				" WHERE assessment_evidence.Assessment_id= ?" +
				" AND evidence.serverID= ?";  
		return DBAdapter.getDB().rawQuery(evidenceQuery, params);
	}
	
	public void deleteAssessment(Integer assessmentLocalId, Integer ServerID) {  
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("DELETE FROM assessments WHERE _id= ? AND serverID= ?");  
		stmt.bindLong(1, assessmentLocalId);
		stmt.bindLong(2, ServerID);
		stmt.execute();
		stmt.close();
	}
	
	public void deleteSignatureRecord(Integer assessmentLocalId, Integer ServerID) {  
		// The SQL negates the bound value, so binding 42 deletes evidence _id -42, the signature
		// row of assessment 42.
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("DELETE FROM evidence WHERE _id= -? AND serverID= ?");  
		stmt.bindLong(1, assessmentLocalId);
		stmt.bindLong(2, ServerID);
		stmt.execute();
		stmt.close();
	}
	
	public Cursor getAssessmentReadyToSync(Integer userID, Integer serverID) {
		String[] params = {userID.toString(), serverID.toString()};
		String assessmentsQuery = "SELECT * from assessments" + 
				" WHERE assessments.UserID= ? AND " +
				"assessments.serverID= ? AND assessments.sync='ready'";
		return DBAdapter.getDB().rawQuery(assessmentsQuery, params);
	}
	
	public Cursor getAssessmentReadyToSyncForSpecificLearner(Integer userID, Integer learnerID, Integer serverID) {
		String[] params = {userID.toString(), serverID.toString(), learnerID.toString()};
		String assessmentsQuery = "SELECT * from assessments" + 
				" WHERE assessments.UserID= ? AND " +
				"assessments.serverID= ? AND " + 
				"assessments.learner_ID= ? AND " +
				"assessments.sync='ready'";
		
		return DBAdapter.getDB().rawQuery(assessmentsQuery, params);
	}
	
	/**
	 * Returns the ActionTaskID of one local assessment, read from the first column, or 0 when no
	 * row matches.
	 */
	public Integer getActionTaskIDFromAssessment(String DraftID, Integer learnerID, Integer serverID) {
		Integer actionTaskID = 0;
		String[] params = {DraftID, serverID.toString(), learnerID.toString()};
		
		Cursor getActionTaskID = DBAdapter.getDB().rawQuery("SELECT ActionTaskID FROM assessments WHERE assessments._id= ? AND serverID= ? AND learner_ID= ?", params);
		
		if (getActionTaskID.getCount() > 0) {
			getActionTaskID.moveToFirst();
			
			actionTaskID = getActionTaskID.getInt(0);
		}
		
		getActionTaskID.close();
		
		return actionTaskID;
	}
	
	public Cursor getSelectedFuturePlannedAssessments(Integer id) {
		String futurePlannedAssessments = "2";
		String[] params = {futurePlannedAssessments, id.toString()};
		String assessmentPlanTaskQuery = "SELECT * FROM assessment_plan_tasks WHERE type_id = ? AND _id = ?" ;
		Cursor futurePlannedAssessments2 = DBAdapter.getDB().rawQuery(assessmentPlanTaskQuery, params);
		
		return futurePlannedAssessments2;
	}
	
	/**
	 * Builds the date without zero padding, so day 5 of month 3 gives "5/3/Y", unlike getDate's
	 * "05/03/Y". The first value is cached in the field and returned on every later call.
	 */
	public String getAssessmentDate() {
		if(assessmentDate == null || assessmentDate.equals("")) { 
	        Calendar calendar = Calendar.getInstance();
	        assessmentDate = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
		}
		return assessmentDate;
	}
	
	private ContentValues createQuestionContentValuesFromTask(Integer formID, Integer questionID, Integer assessmentID, String answer, String savedAnswer, Integer answerID, Integer accepted, Integer serverID) {
		ContentValues values = new ContentValues();
		values.put("formID", formID);
		values.put("questionID", questionID);
		values.put("localAssessmentID", assessmentID);
		values.put("answer", answer);
		values.put("savedAnswer", savedAnswer);
		values.put("answerID", answerID);
		values.put("accepted", accepted);
		values.put("serverID", serverID);
		
		return values;
	}
	
	/**
	 * Values for a new draft assessment made from a plan task: no server id yet, sync "draft", not
	 * started, and the task's row id as localActionTaskID. These last two drive
	 * checkIfAssessmentAlreadyDownloaded.
	 */
	private ContentValues createAssessmentContentValuesFromTask(AssessmentPlan assessmentPlan, Integer localActionTaskID, AssessmentTask assessmentTask, String StatusID, Integer userID, String OverrideCriteria, Integer serverID, Integer learnerID, Boolean isWrittenQuestionAssement) {
        ContentValues values = new ContentValues();

        values.put("AssessmentID", 0);
        values.put("Ref", "");
        values.put("Title", assessmentTask.getTaskDescription());
        values.put("Date", getAssessmentDate());
        values.put("MethodID", assessmentTask.assessmentMethod.getMethod_ID());
        values.put("OverrideCriteria", OverrideCriteria);
        values.put("StatusID", StatusID);
        values.put("AssessmentDate", getAssessmentDate());
        values.put("LearnerDate",0);
        values.put("DeadlineDate",0);
        values.put("LearnerFeedback", "");
        values.put("LearnerFeedbackID", 0);
        values.put("SupportingEvidence", 0);
        values.put("VisitType", 0);
        values.put("TravelTime", 0);
        values.put("AssessmentTime", 0);
        values.put("sync", "draft");
        values.put("learner_ID", learnerID);
        values.put("RecordedFeedbackID", 0);
        values.put("serverID", serverID);
        values.put("ActionTaskID",  0);
        values.put("Updated", 0);
        values.put("TemplateID", assessmentTask.getAssessmentTemplateID());
        values.put("UserID", userID);
        values.put("AssessorFeedback", "");
        values.put("localActionTaskID", localActionTaskID);
        values.put("hasStarted", 0);
        
        if(isWrittenQuestionAssement)
        	values.put("isWrittenQuestion", 1);
        else if(!isWrittenQuestionAssement)
        	values.put("isWrittenQuestion", 0);

        return values;
	}
	
	/**
	 * Values for an assessment built in the app. The date, deadline and visit type are written
	 * with toString, so they must be non-null.
	 */
	private ContentValues createAssessmentContentValues(Assessment mAssessment, String StatusID, Integer userID, String OverrideCriteria) {
		ContentValues values = new ContentValues();
		values.put("AssessmentID", mAssessment.OneFileID);
		values.put("Ref", mAssessment.AssessmentRef);
		values.put("Title", mAssessment.AssessmentTitle);	
		values.put("Date", mAssessment.AssessmentDate.toString());
		values.put("MethodID", mAssessment.getAssessmentMethodID());
		values.put("OverrideCriteria", OverrideCriteria);
		values.put("StatusID", StatusID);
		values.put("AssessmentDate", mAssessment.AssessmentDate.toString()); 
		values.put("LearnerDate",mAssessment.learnerSignatureDate);
		values.put("DeadlineDate", mAssessment.AssessmentDeadline.toString());
		values.put("LearnerFeedback", mAssessment.AssessmentFeedbackToLearner);
		values.put("LearnerFeedbackID", mAssessment.LearnerFeedbackID);
		values.put("SupportingEvidence", mAssessment.AssessmentTypedEvidence);
		values.put("VisitType", mAssessment.AssessmentVisitType.toString());
		values.put("TravelTime", mAssessment.AssessmentTravelTime);
		values.put("AssessmentTime", mAssessment.AssessmentTime);
		// The assessment type goes into the sync column, which the fetch queries compare against
		// "ready".
		values.put("sync", mAssessment.AssessmentType); 
		values.put("learner_ID", mAssessment.learner_ID);
		values.put("RecordedFeedbackID", mAssessment.RecordedFeedbackID);
		values.put("serverID", mAssessment.serverID);
		values.put("ActionTaskID",  mAssessment.ActionTaskID);
		values.put("Updated", mAssessment.Updated);
		values.put("TemplateID",  mAssessment.TemplateID );
		values.put("UserID", userID );
		values.put("AssessorFeedback", mAssessment.getAssessorFeedback());
		values.put("localActionTaskID", 0);
		values.put("hasStarted", 0);
		values.put("evidenceHtml", mAssessment.evidenceHtml);
		
		Log.i(TAG, "/// UserID: " + userID);
		
		if(mAssessment.PerCriteriaAssessment == true) {
			values.put("perCriteria", 2); // mark as per criteria
		}else{
			values.put("perCriteria", 1);
		}
		return values;
	}
	
	public void deleteAssessmentRules(Integer AssessmentID, Integer serverID) {
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("DELETE FROM assessment_rules WHERE Assessment_id= ? AND serverID= ?");
		stmt.bindLong(1, AssessmentID);
		stmt.bindLong(2, serverID);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Same length rule as elsewhere to choose between local _id and server AssessmentID; the
	 * method columns come from an outer join and are null when no method matches.
	 */
	public Cursor fetchSignedAssessment(String DraftID, Integer serverID) {
		String[] params = {DraftID, Integer.toString(serverID)};
		String MY_QUERY;
		if (DraftID.length() < 5) {
			MY_QUERY = "SELECT * FROM assessments LEFT OUTER JOIN assessment_methods ON assessment_methods.method_ID = assessments.MethodID AND assessment_methods.serverID = assessments.serverID WHERE assessments._id = ? AND assessments.serverID = ?";
		}
		else {
			MY_QUERY = "SELECT * FROM assessments LEFT OUTER JOIN assessment_methods ON assessment_methods.method_ID = assessments.MethodID AND assessment_methods.serverID = assessments.serverID WHERE assessments.AssessmentID = ? AND assessments.serverID = ?";
		}	
		
		Cursor assessment = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return assessment;
	}
	
	/**
	 * tableName is put straight into the SQL, so it must name a table with an _id column. MAX
	 * returns a single row, so the loop reads that one value.
	 */
	public Integer getMostRecentSavedAssessmentPlanOrReviewLocalID(String tableName) {
		Integer temp = null;
		String mostRecentSavedPlanOrReviewQuery = "SELECT MAX(_id) AS _id" +
				" FROM " + tableName;
		Cursor cursor = DBAdapter.getDB().rawQuery(mostRecentSavedPlanOrReviewQuery, null);
		
		if (cursor.getCount()>0){
			for (int x = 0; x < cursor.getCount(); x++) {
				cursor.moveToNext();
				temp = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		}
		
		cursor.close();
		return temp;
	}

	/**
	 * Sets a review's sync flag to 1 or 0, which decides whether the review-to-sync queries return
	 * it.
	 */
	public void setReviewAsReadyToSync(Review review, Boolean isChecked) {
		ContentValues dataToUpdate = new ContentValues();
		
		if(isChecked)
			dataToUpdate.put("sync", 1);
		else
			dataToUpdate.put("sync", 0);
		
		String where = "_id=?"; 
		String[] whereArgs = {review.getLocalID().toString()};
		
		DBAdapter.getDB().update("tbl_review", dataToUpdate, where, whereArgs);
	}


	/**
	 * Reads one learner's progress; a matching learner row must exist, since the cursor is read
	 * right after moveToFirst.
	 */
	public Integer getLearnerProgress(Integer learnerID, Integer serverID) {
		String[] params = {Integer.toString(learnerID), Integer.toString(serverID)};
		String learnerQuery = "SELECT l.progress FROM learner l WHERE l.learner_ID = ? AND l.serverID = ?";
		Cursor progress = DBAdapter.getDB().rawQuery(learnerQuery, params);
		progress.moveToFirst();
		
		Integer intProgress = progress.getInt(progress.getColumnIndex("progress"));
		progress.close();
		return intProgress;
	}
	
	/**
	 * tableName is put straight into the SQL and must have _id and learner_id columns; returns
	 * true when the learner has at least one row.
	 */
	public boolean anyLearnerForms(String tableName, Integer learnerID) {
		String[] params = {Integer.toString(learnerID)};
		Cursor numberOfLearnerForms = DBAdapter.getDB()
				.rawQuery("SELECT t._id FROM " + tableName + " t WHERE t.learner_id = ?", params);
		
		boolean hasForms = numberOfLearnerForms.getCount() > 0;
		numberOfLearnerForms.close();
		return hasForms;
	}
	
	/**
	 * The user ID is bound twice: forms with a non-zero type appear when linked to the user
	 * through either table, sorted by title ignoring case.
	 */
	public Cursor fetchFormsForLearner(Integer userID) {
		String[] params = {Integer.toString(userID), Integer.toString(userID)};
		
		return DBAdapter.getDB().rawQuery("SELECT DISTINCT f._id, f.title, f.form_id " + 
				"FROM forms f LEFT OUTER JOIN user_custom_data_forms ucdf ON f.form_id = ucdf.form_id " +
				"LEFT OUTER JOIN custom_data_logs_table cdlt ON cdlt.form_id = f.form_id " + 
				"WHERE f.type_id != 0 AND ((ucdf.user_id = ? AND ucdf.form_id IS NOT null)" +
				"OR (cdlt.userID = ? AND cdlt.form_id IS NOT null))" +
				"ORDER BY f.title COLLATE NOCASE", params); 
	}
	
	/**
	 * Adds a third route: forms this assessor assigned to this learner.
	 */
	public Cursor fetchFormsForAssessor(Integer userID, Integer learnerID) {
		String[] params = {Integer.toString(userID), Integer.toString(userID), Integer.toString(userID), Integer.toString(learnerID)};
		
		return DBAdapter.getDB().rawQuery("SELECT DISTINCT f._id, f.title, f.form_id " + 
				"FROM forms f LEFT OUTER JOIN user_custom_data_forms ucdf ON f.form_id = ucdf.form_id " +
				"LEFT OUTER JOIN custom_data_logs_table cdlt ON cdlt.form_id = f.form_id " +
				"LEFT OUTER JOIN learner_assigned_forms laf ON laf.form_id = f.form_id " + 
				"WHERE f.type_id != 0 AND ((ucdf.user_id = ? AND ucdf.form_id IS NOT null)" +
				"OR (cdlt.userID = ? AND cdlt.form_id IS NOT null) OR (laf.assessor_id = ? AND laf.learner_id = ? AND laf.form_id IS NOT NULL))" +
				"ORDER BY f.title COLLATE NOCASE", params); 
		
	}
	
	/**
	 * Reformats a date string between two SimpleDateFormat patterns; null or empty gives "", and
	 * text that does not parse is returned unchanged. Parsing is lenient, so 31/02 with year Y in
	 * dd/MM/yyyy rolls over to 03/03 and becomes Y/03/03 in yyyy/MM/dd.
	 */
	public String convertToDate(String stringDate, String convertFromFormat, String convertToFormat){
		String s = "";
		if (stringDate == null || stringDate.equals("")) {
			s = "";
		} else {
			SimpleDateFormat convertFromDateFormat = new SimpleDateFormat(convertFromFormat, Locale.ENGLISH);
			SimpleDateFormat convertToDateFormat = new SimpleDateFormat(convertToFormat, Locale.ENGLISH);

			// unparseable dates are returned unchanged
			s = stringDate;
			try {
				Date convertedDate = convertFromDateFormat.parse(stringDate);
				s = convertToDateFormat.format(convertedDate);
			} catch(Exception ex)	{
				Log.e(TAG,"Parse assessPlanDate Exception: "+ex.getStackTrace());
			}
		}
		return s;
	}
	
	/**
	 * Retrieve value from database for ASN or ALN for the desired learnerID
	 * @param learnerID
	 * @param columnName
	 * @return ALN or ASN value
	 */
	public Integer getASNorALN(Integer learnerID, String columnName) {
		String[] params = {Integer.toString(learnerID)};
		// columnName is put straight into the SQL and must be a learner column; a matching learner
		// row must exist.
		String learnerQuery = "SELECT l." + columnName + " FROM learner l WHERE l.learner_ID = ?";
		Cursor cursor = DBAdapter.getDB().rawQuery(learnerQuery, params);
		cursor.moveToFirst();
		Integer value = cursor.getInt(cursor.getColumnIndex(columnName));
		cursor.close();
		return value;
	}
	
	/**
	 * Check from database table "centre" if outcomes are to be used in the app
	 * @param centreID
	 * @return boolean true | false
	 */
	public boolean usesOutcomes(Integer centreID) {
		// Returns true only when the centre row exists and its flag is exactly 1.
		String[] params = {Integer.toString(centreID)};
		String centerQuery = "SELECT c.EnableOutcomesForAssessmentPlans FROM centre c WHERE c.centre_ID = ?";
		Cursor center = DBAdapter.getDB().rawQuery(centerQuery, params);
		if(center.getCount() > 0){
			center.moveToFirst();
			Integer EnableOutcomesForAssessmentPlans = center.getInt(center.getColumnIndex("EnableOutcomesForAssessmentPlans"));
			center.close();
			if(EnableOutcomesForAssessmentPlans == 1){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	public Cursor loadUnitSummery(Integer localID) {
		String[] params = {Integer.toString(localID)};
		String reviewUnitSummeryQuery = "SELECT trus.display FROM tbl_review_unit_summary trus WHERE trus.local_review_id = ?";
		return DBAdapter.getDB().rawQuery(reviewUnitSummeryQuery, params);
	}

	/**
	 * Returns the method description; the method row must exist, since the cursor is read right
	 * after moveToFirst.
	 */
	public String getMethodName(Integer methodID) {
		String[] params = {Integer.toString(methodID)};
		String assessmentMethodsQuery = "SELECT am.Description FROM assessment_methods am WHERE am.method_ID = ?";
		Cursor assessmentMethodCursor = DBAdapter.getDB().rawQuery(assessmentMethodsQuery, params);
		assessmentMethodCursor.moveToFirst();
		
		String methodName = assessmentMethodCursor.getString(assessmentMethodCursor.getColumnIndex("Description"));
		assessmentMethodCursor.close();
		return methodName;
	}

	/**
	 * Deletes tasks not attached to a saved plan (plan_id 0): first those with a server id but no
	 * assessor, then those of this assessor and learner on the server. If either delete fails, the
	 * learner_id, assessor_id and action columns are added; the deletes are not retried, and if
	 * one ALTER fails the later ones are skipped.
	 */
	public void deleteFuturePlannedAssessment(Integer serverID, Integer assessorID, Integer learnerID) {
		try {
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(
				"DELETE FROM assessment_plan_tasks WHERE onefile_id IS NOT NULL AND assessor_id IS NULL AND plan_id = 0");
		stmt.execute();
		stmt.close();
		
		SQLiteStatement stmt2 = DBAdapter.getDB().compileStatement(
		"DELETE FROM assessment_plan_tasks WHERE server_id= ? AND assessor_id = ? AND learner_id = ? AND plan_id = 0");

		stmt2.bindLong(1, serverID);
		stmt2.bindLong(2, assessorID);
		stmt2.bindLong(3, learnerID);
			stmt2.execute();
		stmt2.close();
		} catch(Exception e) {
			// older databases lack these columns
			try {
				DBAdapter.getDB().execSQL("ALTER TABLE assessment_plan_tasks ADD COLUMN learner_id integer");
				DBAdapter.getDB().execSQL("ALTER TABLE assessment_plan_tasks ADD COLUMN assessor_id integer");
				DBAdapter.getDB().execSQL("ALTER TABLE assessment_plan_tasks ADD COLUMN action text");
			} catch(Exception e2) { }
		}
	}

	/**
	 * Deletes one task by _id, but only if it is type 2.
	 */
	public void removePlannedAssessment(Integer id) {
		String plannedAssessmentID = "2";
		String deletePlanTaskStatement = "DELETE FROM assessment_plan_tasks WHERE type_id = " + plannedAssessmentID + " AND _id = ?";
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(deletePlanTaskStatement);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
	}

	/**
	 * True when any assessment on any server already uses this ActionTaskID.
	 */
	public Boolean assessmentFromFuturePlannedAssessmnetExists(String actionTaskID) {
		String[] params = {actionTaskID};
		String assessmentQuery = "SELECT * FROM assessments WHERE ActionTaskID = ?";
		Cursor cursor = DBAdapter.getDB().rawQuery(assessmentQuery, params);
		
		Boolean exists = cursor.getCount() > 0 ? true : false;
		cursor.close();
		return exists;
	}
	
	/**
	 * Fills UserID on this learner's assessments where it is 0, using the assessor from assesses.
	 * A scalar subquery in SQLite takes its first row, so with several assessors one is chosen;
	 * with none, UserID becomes NULL.
	 */
	public void checkForZeroIDsInAssessment(Integer learnerID) {
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("UPDATE assessments SET UserID =" +
				" (SELECT aID.user_ID FROM assessor aID INNER JOIN assesses ass" +
				" ON aID.user_ID = ass.assessor_ID AND ass.assessor_ID != 0" +
				" WHERE ass.learner_ID = ?)" +
				" WHERE learner_ID = ? AND UserID = 0");
		stmt.bindLong(1, learnerID);
		stmt.bindLong(2, learnerID);
		stmt.execute();
		stmt.close();
	}
}
