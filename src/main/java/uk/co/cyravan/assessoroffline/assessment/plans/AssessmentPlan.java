/*
 * AssessmentPlan keeps one assessment plan in memory: its header fields, signatures, a task list,
 * linked evidence records and the outcome pick list. A plan is built either fresh from a database
 * adapter, which fills defaults and reads every outcome row, or as a copy of another plan whose
 * three lists get new element objects. Evidence is read from SQLite by plain rawQuery cursors,
 * changed in memory by updateEvidenceRecords, and written back through AssessmentDAO by
 * saveEvidence. equals and hashCode cover every field, including the lists, signature byte arrays
 * and bitmaps.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import uk.co.cyravan.assessoroffline.data.PlanEvidenceRecord;
import uk.co.cyravan.assessoroffline.data.PlanOutcomeRecord;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/**
 * Mutable holder with public list fields, so callers can change tasks, evidence and outcomes
 * directly as well as through the methods below.
 */
public class AssessmentPlan {
	private Integer localID;
	private Integer oneFileID;
	private Integer templateID;
	private Integer learnerFeedbackID;
	private Date planDate;
	private Date nextPlanDate;
	private Date learnerSignedDate;
	private Date assessorSignedDate;
	private int visitType;
	private int outcomeSelected;
	private int sync;
	private String title;
	private String learnerFeedback;
	private String issuesArising;
	private Integer learnerID;
	private Integer assessorID;
	private Integer assessorFeedbackID;
	private String assessorFeedback;
	private String learnerName;
	private String assessorName;
	private String assessorSignature;
	private String learnerSignature;
	private Integer status;
	private Integer serverID;
	private byte[] assessorSig;
	private byte[] learnerSig;
	private Bitmap assessorSigImg;
	private Bitmap learnerSigImg;
	private Integer mobileVisitID;
	private Integer modeID;
	/**
	 * Starts false, so a plan from either constructor has a non-null value unless
	 * setSignitureFound(null) is called.
	 */
	private Boolean signitureFound = false;
	/**
	 * Null until a constructor or setTasks assigns it; the database constructor uses a LinkedList,
	 * the copy constructor an ArrayList.
	 */
	public List<AssessmentTask> tasks;
	/**
	 * Evidence links for this plan; the load methods and updateEvidenceRecords append to this same
	 * list.
	 */
	public List<PlanEvidenceRecord> assessmentPlanEvidence = new ArrayList<PlanEvidenceRecord>();
	/**
	 * Outcome pick list; starts empty and is filled by loadOutcomes, which the database
	 * constructor calls.
	 */
	public List<PlanOutcomeRecord> assessmentPlanOutcome = new ArrayList<PlanOutcomeRecord>();
	public boolean PerCriteriaAssessment = false;

	/**
	 * Copies a plan field by field. Dates, byte arrays, bitmaps and strings are shared by
	 * reference, so changing a Date or the bytes of a signature array in one plan shows in the
	 * other. The three lists are rebuilt with new elements from each element type's copy
	 * constructor. The source's tasks, evidence and outcome lists must all be non-null, or the
	 * size() calls throw NullPointerException.
	 */
	public AssessmentPlan(AssessmentPlan assessmentPlan) {
		
		this.localID = assessmentPlan.localID;
		this.oneFileID = assessmentPlan.oneFileID;
		this.templateID = assessmentPlan.templateID;
		this.learnerFeedbackID = assessmentPlan.learnerFeedbackID;
		this.planDate = assessmentPlan.planDate;
		this.nextPlanDate = assessmentPlan.nextPlanDate;
		this.learnerSignedDate = assessmentPlan.learnerSignedDate;
		this.assessorSignedDate = assessmentPlan.assessorSignedDate;
		this.visitType = assessmentPlan.visitType;
		this.outcomeSelected = assessmentPlan.outcomeSelected;
		this.sync = assessmentPlan.sync;
		this.title = assessmentPlan.title;
		this.learnerFeedback = assessmentPlan.learnerFeedback;
		this.issuesArising = assessmentPlan.issuesArising;
		this.learnerID = assessmentPlan.learnerID;
		this.assessorID = assessmentPlan.assessorID;
		this.assessorFeedbackID = assessmentPlan.assessorFeedbackID;
		this.assessorFeedback = assessmentPlan.assessorFeedback;
		this.learnerName = assessmentPlan.learnerName;
		this.assessorName = assessmentPlan.assessorName;
		this.assessorSignature = assessmentPlan.assessorSignature;
		this.learnerSignature = assessmentPlan.learnerSignature;
		this.status = assessmentPlan.status;
		this.serverID = assessmentPlan.serverID;
		this.assessorSig = assessmentPlan.assessorSig;
		this.learnerSig = assessmentPlan.learnerSig;
		this.assessorSigImg = assessmentPlan.assessorSigImg;
		this.learnerSigImg = assessmentPlan.learnerSigImg;
		this.signitureFound = assessmentPlan.signitureFound;
		this.mobileVisitID = assessmentPlan.mobileVisitID;
		this.modeID = assessmentPlan.modeID;
		
		
		//deep copy the tasks list
		this.tasks = new ArrayList<AssessmentTask>(assessmentPlan.tasks.size());
		for (int i = 0; i < assessmentPlan.tasks.size(); i++) {
			// Inserting at index i on a list that already holds i elements appends, so the copy
			// keeps the source order.
			this.tasks.add(i, new AssessmentTask(assessmentPlan.tasks.get(i)));
		}
		
		//deep copy the evidence list
		this.assessmentPlanEvidence = new ArrayList<PlanEvidenceRecord>(assessmentPlan.assessmentPlanEvidence.size());
		for (int i = 0; i < assessmentPlan.assessmentPlanEvidence.size(); i++) {
			this.assessmentPlanEvidence.add(i, new PlanEvidenceRecord(assessmentPlan.assessmentPlanEvidence.get(i)));
		}

		//deep copy outcomes list
		this.assessmentPlanOutcome = new ArrayList<PlanOutcomeRecord>(assessmentPlan.assessmentPlanOutcome.size());
		for (int i = 0; i < assessmentPlan.assessmentPlanOutcome.size(); i++) {
			this.assessmentPlanOutcome.add(i, new PlanOutcomeRecord(assessmentPlan.assessmentPlanOutcome.get(i)));
		}
		
		this.PerCriteriaAssessment = assessmentPlan.PerCriteriaAssessment;
	}

	/**
	 * Create a new assessment plan
	 */
	public AssessmentPlan(OneFileDbAdapter dbh) {
		// Ids stay null until the plan is saved or synced, while templateID and the feedback ids
		// below start at 0.
		localID = null;
		oneFileID = null;
		templateID = 0;
		title = "";
		planDate = new Date();
		
		// The next plan date is two weeks from now; the Calendar rolls over month ends, so a plan
		// made on the 20th of a 30-day month gets the 4th of the next month.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DATE, 14);
		nextPlanDate = c.getTime();
		
		// A new plan starts with visit type 1, no selected outcome, status 0 and sync 0.
		visitType = 1;
		outcomeSelected = 0;
		learnerFeedback = "";
		issuesArising = "";
		learnerID = null;
		assessorID = null;
		assessorFeedback = "";
		learnerName = "";
		assessorName = "";
		learnerSignedDate = null;
		assessorSignedDate = null;
		assessorFeedbackID = 0;
		learnerFeedbackID = 0;
		// Empty task list, so size() and the copy constructor work on a new plan before any tasks
		// are added.
		tasks = new LinkedList<AssessmentTask>();
		status = 0;
		serverID = null;
		sync = 0;
		mobileVisitID = 0;
		modeID = 0;
		
		// load outcomes pick list
		loadOutcomes(dbh);
	}

	/**
	 * Uses the 31-multiplier pattern over the same fields as equals. Integer overflow wraps
	 * silently. Booleans map to 1231 or 1237, so with PerCriteriaAssessment false the first step
	 * gives 31 * 1 + 1237 = 1268. Signature byte arrays are hashed by content to match
	 * Arrays.equals, and lists use List.hashCode, which depends on their element types.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((PerCriteriaAssessment == true)?1231:1237);
		result = prime
				* result
				+ ((assessmentPlanEvidence == null) ? 0 : assessmentPlanEvidence
						.hashCode());
		result = prime
				* result
				+ ((assessmentPlanOutcome == null) ? 0 : assessmentPlanOutcome
						.hashCode());
		result = prime * result
				+ ((assessorFeedback == null) ? 0 : assessorFeedback.hashCode());
		result = prime
				* result
				+ ((assessorFeedbackID == null) ? 0 : assessorFeedbackID
						.hashCode());
		result = prime * result
				+ ((assessorID == null) ? 0 : assessorID.hashCode());
		result = prime * result
				+ ((assessorName == null) ? 0 : assessorName.hashCode());
		// A null array hashes to 0 here, the same as a null object field.
		result = prime * result + Arrays.hashCode(assessorSig);
		result = prime * result
				+ ((assessorSigImg == null) ? 0 : assessorSigImg.hashCode());
		result = prime
				* result
				+ ((assessorSignature == null) ? 0 : assessorSignature
						.hashCode());
		result = prime
				* result
				+ ((assessorSignedDate == null) ? 0 : assessorSignedDate
						.hashCode());
		result = prime * result
				+ ((issuesArising == null) ? 0 : issuesArising.hashCode());
		result = prime * result
				+ ((learnerFeedback == null) ? 0 : learnerFeedback.hashCode());
		result = prime
				* result
				+ ((learnerFeedbackID == null) ? 0 : learnerFeedbackID
						.hashCode());
		result = prime * result
				+ ((learnerID == null) ? 0 : learnerID.hashCode());
		result = prime * result
				+ ((learnerName == null) ? 0 : learnerName.hashCode());
		result = prime * result + Arrays.hashCode(learnerSig);
		result = prime * result
				+ ((learnerSigImg == null) ? 0 : learnerSigImg.hashCode());
		result = prime
				* result
				+ ((learnerSignature == null) ? 0 : learnerSignature.hashCode());
		result = prime
				* result
				+ ((learnerSignedDate == null) ? 0 : learnerSignedDate
						.hashCode());
		result = prime * result + ((localID == null) ? 0 : localID.hashCode());
		result = prime * result
				+ ((nextPlanDate == null) ? 0 : nextPlanDate.hashCode());
		result = prime * result
				+ ((oneFileID == null) ? 0 : oneFileID.hashCode());
		result = prime * result + outcomeSelected;
		result = prime * result
				+ ((planDate == null) ? 0 : planDate.hashCode());
		result = prime * result
				+ ((serverID == null) ? 0 : serverID.hashCode());
		result = prime
				* result
				+ ((signitureFound == null) ? 0 : signitureFound.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + sync;
		result = prime * result + ((tasks == null) ? 0 : tasks.hashCode());
		result = prime * result
				+ ((templateID == null) ? 0 : templateID.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + visitType;
		return result;
	}

	/**
	 * Two plans are equal only if their runtime classes match and every field matches. Null is
	 * equal only to null, byte arrays are compared by content, and other objects use their own
	 * equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AssessmentPlan other = (AssessmentPlan) obj;
		// Logs both visit types at info level with an empty tag on every call that gets past the
		// class check.
		Log.i("", "/// ap visitType: " + this.visitType );
		Log.i("", "/// ap visitType123: " + other.visitType );
		
		if (PerCriteriaAssessment != other.PerCriteriaAssessment)
			return false;
		if (assessmentPlanEvidence == null) {
			if (other.assessmentPlanEvidence != null)
				return false;
		} else if (!assessmentPlanEvidence.equals(other.assessmentPlanEvidence))
			return false;
		if (assessmentPlanOutcome == null) {
			if (other.assessmentPlanOutcome != null)
				return false;
		} else if (!assessmentPlanOutcome.equals(other.assessmentPlanOutcome))
			return false;
		if (assessorFeedback == null) {
			if (other.assessorFeedback != null)
				return false;
		} else if (!assessorFeedback.equals(other.assessorFeedback))
			return false;
		if (assessorFeedbackID == null) {
			if (other.assessorFeedbackID != null)
				return false;
		} else if (!assessorFeedbackID.equals(other.assessorFeedbackID))
			return false;
		if (assessorID == null) {
			if (other.assessorID != null)
				return false;
		} else if (!assessorID.equals(other.assessorID))
			return false;
		if (assessorName == null) {
			if (other.assessorName != null)
				return false;
		} else if (!assessorName.equals(other.assessorName))
			return false;
		if (!Arrays.equals(assessorSig, other.assessorSig))
			return false;
		if (assessorSigImg == null) {
			if (other.assessorSigImg != null)
				return false;
		} else if (!assessorSigImg.equals(other.assessorSigImg))
			return false;
		if (assessorSignature == null) {
			if (other.assessorSignature != null)
				return false;
		} else if (!assessorSignature.equals(other.assessorSignature))
			return false;
		if (assessorSignedDate == null) {
			if (other.assessorSignedDate != null)
				return false;
		} else if (!assessorSignedDate.equals(other.assessorSignedDate))
			return false;
		if (issuesArising == null) {
			if (other.issuesArising != null)
				return false;
		} else if (!issuesArising.equals(other.issuesArising))
			return false;
		if (learnerFeedback == null) {
			if (other.learnerFeedback != null)
				return false;
		} else if (!learnerFeedback.equals(other.learnerFeedback))
			return false;
		if (learnerFeedbackID == null) {
			if (other.learnerFeedbackID != null)
				return false;
		} else if (!learnerFeedbackID.equals(other.learnerFeedbackID))
			return false;
		if (learnerID == null) {
			if (other.learnerID != null)
				return false;
		} else if (!learnerID.equals(other.learnerID))
			return false;
		if (learnerName == null) {
			if (other.learnerName != null)
				return false;
		} else if (!learnerName.equals(other.learnerName))
			return false;
		if (!Arrays.equals(learnerSig, other.learnerSig))
			return false;
		if (learnerSigImg == null) {
			if (other.learnerSigImg != null)
				return false;
		} else if (!learnerSigImg.equals(other.learnerSigImg))
			return false;
		if (learnerSignature == null) {
			if (other.learnerSignature != null)
				return false;
		} else if (!learnerSignature.equals(other.learnerSignature))
			return false;
		if (learnerSignedDate == null) {
			if (other.learnerSignedDate != null)
				return false;
		} else if (!learnerSignedDate.equals(other.learnerSignedDate))
			return false;
		if (localID == null) {
			if (other.localID != null)
				return false;
		} else if (!localID.equals(other.localID))
			return false;
		if (nextPlanDate == null) {
			if (other.nextPlanDate != null)
				return false;
		} else if (!nextPlanDate.equals(other.nextPlanDate))
			return false;
		if (oneFileID == null) {
			if (other.oneFileID != null)
				return false;
		} else if (!oneFileID.equals(other.oneFileID))
			return false;
		if (outcomeSelected != other.outcomeSelected)
			return false;
		if (planDate == null) {
			if (other.planDate != null)
				return false;
		} else if (!planDate.equals(other.planDate))
			return false;
		if (serverID == null) {
			if (other.serverID != null)
				return false;
		} else if (!serverID.equals(other.serverID))
			return false;
		if (signitureFound == null) {
			if (other.signitureFound != null)
				return false;
		} else if (!signitureFound.equals(other.signitureFound))
			return false;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status))
			return false;
		if (sync != other.sync)
			return false;
		// Tasks are compared by size and then by position, so the same tasks in another order make
		// the plans unequal. When this plan has a task list, the other plan's list is read without
		// a null check.
		if (tasks != null) {
			if (tasks.size() != other.tasks.size())
				return false;
			for (int i = 0; i < tasks.size(); i++) {
				if (!tasks.get(i).equals(other.tasks.get(i))) {
					return false;
				}
			}
		} else if (other.tasks != null) {
			return false;
		}
		if (templateID == null) {
			if (other.templateID != null)
				return false;
		} else if (!templateID.equals(other.templateID))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (visitType != other.visitType){
			return false;
		}
			
		return true;
	}

	public Integer getOneFileID() {
		return oneFileID;
	}

	public void setOneFileID(Integer oneFileID) {
		this.oneFileID = oneFileID;
	}

	public Integer getLocalID() {
		return localID;
	}

	public void setLocalID(Integer localID) {
		this.localID = localID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getPlanDate() {
		return planDate;
	}

	/**
	 * Writes planDate; the getter for the same field is getPlanDate.
	 */
	public void setPlannedDate(Date date) {
		this.planDate = date;
	}

	public Date getNextPlanDate() {
		return nextPlanDate;
	}

	public void setNextPlanDate(Date date) {
		this.nextPlanDate = date;
	}

	public int getVisitType() {
		return visitType;
	}

	public void setVisitType(int visitType) {
		this.visitType = visitType;
	}

	public int getOutcomeSelected() {
		return outcomeSelected;
	}

	public void setOutcomeSelected(int outcomeSelected) {
		this.outcomeSelected = outcomeSelected;
	}

	public String getLearnerFeedback() {
		return learnerFeedback;
	}

	public void setLearnerFeedback(String feedback) {
		this.learnerFeedback = feedback;
	}

	public String getIssuesArising() {
		return issuesArising;
	}

	public void setIssuesArising(String issuesArising) {
		this.issuesArising = issuesArising;
	}

	/**
	 * Removes by position; an index outside 0 to size() - 1 throws IndexOutOfBoundsException from
	 * List.remove.
	 */
	public void removeTaskAtIndex(int iIndex) {
		tasks.remove(iIndex);
	}

	public Integer getLearnerID() {
		return learnerID;
	}

	public String getAssessorFeedback() {
		return assessorFeedback;
	}

	public String getLearnerName() {
		return learnerName;
	}

	public String getAssessorName() {
		return assessorName;
	}

	public Date getLearnerSignedDate() {
		return learnerSignedDate;
	}

	public Date getAssessorSignedDate() {
		return assessorSignedDate;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getAssessorID() {
		return assessorID;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show in this
	 * plan.
	 */
	public void setTasks(List<AssessmentTask> tasks) {
		this.tasks = tasks;
	}

	public void setLearnerID(Integer learnerID) {
		this.learnerID = learnerID;
	}

	public void setAssessorFeedback(String assessorFeeback) {
		this.assessorFeedback = assessorFeeback;
	}

	public void setLearnerName(String learnerName) {
		this.learnerName = learnerName;
	}

	public void setAssessorName(String assessorName) {
		this.assessorName = assessorName;
	}

	public void setLearnerSignedDate(Date date) {
		this.learnerSignedDate = date;
	}

	public void setAssessorSignedDate(Date date) {
		this.assessorSignedDate = date;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getServerID() {
		return this.serverID;
	}

	public void setServerID(Integer id) {
		this.serverID = id;
	}

	public void setAssessorID(Integer assessorID) {
		this.assessorID = assessorID;
	}

	/**
	 * Linear scan that returns true at the first record whose evidenceID matches, with the match
	 * decided by ==; an empty list returns false.
	 */
	public boolean checkIfEvidenceRecordExsists(PlanEvidenceRecord er) {
		for (PlanEvidenceRecord evidenceRecord : assessmentPlanEvidence) {
			if (evidenceRecord.evidenceID == er.evidenceID)
				return true;
		}
		return false;
	}

	/**
	 * Works on the plan passed in, not on this instance, and builds a new AssessmentDAO on each
	 * call.
	 */
	public void setPlanAsReadyToSync(Context currentActivity, AssessmentPlan ap, Boolean isReady) {
		AssessmentDAO adao = new AssessmentDAO(currentActivity);
		adao.updateAssessmentsPlanAsReadyToSync(ap, isReady);
	}

	/**
	 * Records serverID on this plan, then rewrites the temp evidence rows for the local ID. The
	 * delete call comes before the inserts, and each evidence record then gets one insert with its
	 * evidenceID and the given serverID, in list order. An empty evidence list leaves only the
	 * delete.
	 */
	public void saveEvidence(Context currentActivity, Integer serverID) {
		this.serverID = serverID;
		AssessmentDAO ad = new AssessmentDAO(currentActivity);
		// Delete temp evidence rows.
		ad.deleteAssessmentPlanEvidenceRecordTemp(this.getLocalID());
		for (int x = 0; x < assessmentPlanEvidence.size(); x++) {
			ad.insertAssessmentPlanEvidenceRecordTemp1111(this.getLocalID(),
					assessmentPlanEvidence.get(x).evidenceID, serverID);
		}
	}

	// Get template evidence from the database records
	public void loadTemplateEvidence(OneFileDbAdapter dbh, Integer pID,
			Integer serverID, Integer learnerID, Integer userID) {
		// Joins evidence rows to the plan's template links and keeps those matching the plan id,
		// server id, learner and user. String.valueOf turns a null argument into the text "null"
		// rather than a SQL NULL.
		String MY_QUERY = "SELECT * FROM evidence evi INNER JOIN assessment_plan_evidence_templates evidence_templates ON evi._id = evidence_templates.evidence_id "
				+ "WHERE evidence_templates.plan_id=? AND evi.serverID=? AND evi.learner_ID=? AND evi.userID=?";
		String[] myArgs = { String.valueOf(pID), String.valueOf(serverID),
				String.valueOf(learnerID), String.valueOf(userID) };
		Cursor evidenceCursor = dbh.getDB().rawQuery(MY_QUERY, myArgs);
		// On an empty result moveToFirst finds no row and isAfterLast is already true, so the loop
		// body never runs.
		evidenceCursor.moveToFirst();
		while (!evidenceCursor.isAfterLast()) {

			// Title and onefileID are read only for the log line below; only evidence_id is kept
			// in the record.
			String title = evidenceCursor.getString(evidenceCursor.getColumnIndex("fileTitle"));
			String onefileid = evidenceCursor.getString(evidenceCursor.getColumnIndex("onefileID"));
			Log.i("AssessmentPlan", "///// title and onefileid: " + title + " " +onefileid);
			PlanEvidenceRecord newEvidenceRecord = new PlanEvidenceRecord();
			newEvidenceRecord.evidenceID = evidenceCursor
					.getInt(evidenceCursor.getColumnIndex("evidence_id"));
			// Rows are appended without clearing the list or checking for an existing evidenceID,
			// so loading twice, or loading after loadEvidence, adds the same ids again.
			assessmentPlanEvidence.add(newEvidenceRecord);

			evidenceCursor.moveToNext();
		}
		evidenceCursor.close();
	}

	// Get evidence links from the database records
	public void loadEvidence(OneFileDbAdapter dbh, String pID, Integer serverID) {
		// Reads the stored evidence links for one plan and server id. serverID.toString() throws
		// NullPointerException when serverID is null, so callers must pass a value.
		String MY_QUERY = "SELECT * FROM assessment_plan_evidence WHERE plan_id = ? AND server_id = ?";
		String[] myArgs = { pID, serverID.toString() };
		Cursor evidenceCursor = dbh.getDB().rawQuery(MY_QUERY, myArgs);
		evidenceCursor.moveToFirst();
		while (!evidenceCursor.isAfterLast()) {
			PlanEvidenceRecord newEvidenceRecord = new PlanEvidenceRecord();
			newEvidenceRecord.evidenceID = evidenceCursor
					.getInt(evidenceCursor.getColumnIndex("evidence_id"));
			// Appends to the existing list in the same way as loadTemplateEvidence, with no clear
			// and no duplicate check.
			assessmentPlanEvidence.add(newEvidenceRecord);

			evidenceCursor.moveToNext();
		}
		evidenceCursor.close();
	}

	/**
	 * Appends one record for each row of assessment_plan_outcomes, holding outcome_id and
	 * description. The query has no ORDER BY, so the pick list order is whatever the table scan
	 * returns.
	 */
	public void loadOutcomes(OneFileDbAdapter dbh) {
		String MY_QUERY = "SELECT * FROM assessment_plan_outcomes";
		Cursor outcomesCursor = dbh.getDB().rawQuery(MY_QUERY, null);
		outcomesCursor.moveToFirst();
		while (!outcomesCursor.isAfterLast()) {
			PlanOutcomeRecord newOutcomeRecord = new PlanOutcomeRecord();
			newOutcomeRecord.outcomeID = outcomesCursor
					.getInt(outcomesCursor.getColumnIndex("outcome_id"));
			newOutcomeRecord.outcomeDesc = outcomesCursor
					.getString(outcomesCursor.getColumnIndex("description"));
			assessmentPlanOutcome.add(newOutcomeRecord);
			outcomesCursor.moveToNext();
		}

		// Passes the same list instance back to its own setter, so the field still refers to the
		// list filled above.
		setAssessmentPlanOutcomes(assessmentPlanOutcome);
		outcomesCursor.close();

	}

	/**
	 * Toggles an evidence link by evidenceID. If a record with that id exists, it is removed and
	 * false is returned; otherwise the given record is added and true is returned. With ids [3,
	 * 7], passing 7 leaves [3] and returns false, and passing 9 then gives [3, 9] and returns
	 * true.
	 */
	public boolean updateEvidenceRecords(PlanEvidenceRecord er) {

		for (PlanEvidenceRecord evidenceRecord : assessmentPlanEvidence) {
			if (evidenceRecord.evidenceID == er.evidenceID) {
				// Removing inside the for-each is followed at once by return, so the iterator
				// never advances past the change and no ConcurrentModificationException is thrown.
				assessmentPlanEvidence.remove(evidenceRecord);
				return false;
			}
		}

		assessmentPlanEvidence.add(er);
		Log.i("AP", "AssessmentPlanEvidence size: "
				+ assessmentPlanEvidence.size());
		return true;
	}
	
 
	/**
	 * Counts records in the in-memory list only, including any repeats added by the load methods.
	 */
	public Integer getNumberOfEvidenceAttachments(){
		return assessmentPlanEvidence.size();
	}

	/**
	 * Decodes the Base64 text and keeps the raw bytes in assessorSig when asr is true, or in
	 * learnerSig otherwise. The returned Bitmap is not stored in either image field. Base64.decode
	 * throws IllegalArgumentException on bad input, BitmapFactory returns null when the bytes are
	 * not a decodable image, and a null asr throws on unboxing.
	 */
	public Bitmap convertBase64ToBitmap(String base64string, Boolean asr) {
		byte[] decodedString = Base64.decode(base64string, Base64.DEFAULT);
		if (asr) {
			this.assessorSig = decodedString;
		} else {
			this.learnerSig = decodedString;
		}
		return BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);

	}

	/**
	 * NO_WRAP puts no line breaks in the output, giving one continuous string;
	 * convertBase64ToBitmap decodes with DEFAULT, which accepts it.
	 */
	public String convertBytesToBase64(byte[] byteImage) {
		return Base64.encodeToString(byteImage, Base64.NO_WRAP);
	}

	/**
	 * Formats the current device time, not any date held by this plan, as year-month-day and
	 * 24-hour time with seconds using the UK locale, such as "yyyy-MM-dd HH:mm:ss".
	 */
	public String getDate() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.UK);
		return sdf.format(cal.getTime());
	}

	public byte[] getAssessorSig() {
		return assessorSig;
	}

	public void setAssessorSig(byte[] assessor) {
		this.assessorSig = assessor;
	}

	public byte[] getLearnerSig() {
		return learnerSig;
	}

	public void setLearnerSig(byte[] learner) {
		this.learnerSig = learner;
	}

	public Bitmap getAssessorSigImg() {
		return assessorSigImg;
	}

	public void setAssessorSigImg(Bitmap assessor) {
		this.assessorSigImg = assessor;
	}

	public Bitmap getLearnerSigImg() {
		return learnerSigImg;
	}

	public void setLearnerSigImg(Bitmap learner) {
		this.learnerSigImg = learner;
	}

	public List<PlanOutcomeRecord> getAssessmentPlanOutcomes() {
		return assessmentPlanOutcome;
	}

	public void setAssessmentPlanOutcomes(
			List<PlanOutcomeRecord> assessmentPlanOutcome) {
		this.assessmentPlanOutcome = assessmentPlanOutcome;
	}

	public Integer getTemplateID() {
		return templateID;
	}

	public void setTemplateID(Integer i) {
		this.templateID = i;
	}

	public Boolean getSignitureFound() {
		System.out.println();
		return signitureFound;
	}

	public void setSignitureFound(Boolean signitureFound) {
		this.signitureFound = signitureFound;
	}

	/**
	 * Clears only the signature byte arrays and signed dates; the signature bitmaps, the Base64
	 * signature strings and signitureFound keep their values.
	 */
	public void clearSignatures() {
		this.learnerSig = null;
		this.assessorSig = null;
		this.learnerSignedDate = null;
		this.assessorSignedDate = null;
	}

	public Integer getLearnerFeedbackID() {
		return learnerFeedbackID;
	}

	public void setLearnerFeedbackID(Integer i) {
		learnerFeedbackID = i;
	}

	public Integer getAssessorFeedbackID() {
		return assessorFeedbackID;
	}

	public void setAssessorFeedbackID(Integer i) {
		assessorFeedbackID = i;
	}

	public String getAssessorSignature() {
		return assessorSignature;
	}

	/**
	 * Stores signature text separately from assessorSig, so setting one does not change the other.
	 */
	public void setAssessorSignature(String sig) {
		assessorSignature = sig;
	}

	public String getLearnerSignature() {
		return learnerSignature;
	}

	public void setLearnerSignature(String sig) {
		learnerSignature = sig;
	}
	
	public Integer getMobileVisitID(){
		return mobileVisitID;
	}
	
	public void setMobileVisitID(Integer id){
		mobileVisitID = id;
	}
	
	public Integer getModeID(){
		return modeID;
	}
	
	public void setModeID(Integer mode){
		modeID = mode;
	}
}
