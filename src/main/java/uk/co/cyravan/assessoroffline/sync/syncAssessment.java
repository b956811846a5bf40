/*
 * Holds one assessment queued for upload, adding its details to the title and type kept by
 * SyncObject. The constructor copies each argument into a matching field. Rules, pcRules, Evidence
 * and SecondaryMethods start empty and are filled through their public lists. The Questions
 * reference is replaced by the caller's list, so the caller and this object share it.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import uk.co.cyravan.assessoroffline.assessment.AssessmentCriteriaPC;

public class syncAssessment extends SyncObject {
	private static final String TAG = "syncAssessment";

	/**
	 * Starts as an empty list but the constructor overwrites it with the list it is given, which
	 * may be null.
	 */
	List<WrittenQuestionSyncObject> Questions = new LinkedList<WrittenQuestionSyncObject>();
	String LearnerFeedbackID = "";
	public ArrayList<Integer> Rules = new ArrayList<Integer>();
	public ArrayList<AssessmentCriteriaPC> pcRules = new ArrayList<AssessmentCriteriaPC>();
	public ArrayList<Integer> Evidence = new ArrayList<Integer>();
	public ArrayList<Integer> SecondaryMethods = new ArrayList<Integer>();
	String TemplateID = "";
	boolean perCriteria = false;
	Integer LearnerID;
	String AssessmentTitle, SupportingEvidence, VisitType, TravelTime,
			AssessmentTime, AssessmentDate;
	private Integer AssessmentMethodID;
	String username, password;
	Integer AssessmentID;
	Integer RecordedFeedbackID;
	Boolean Signed;
	String WrittenFeedback;
	String AssessorSigned;
	String LearnerSigned;
	Integer ActionTaskID;
	String Updated;
	Integer OneFileID;
	Integer evidenceHtml;

	/**
	 * Nothing is validated, so null arguments are stored as they are; note LearnerSigned comes
	 * before AssessorSigned in the parameter list.
	 */
	public syncAssessment(String Title, String Type, Integer LearnerID,
			String AssessmentTitle, String SupportingEvidence,
			String VisitType, String TravelTime, String AssessmentTime,
			String AssessmentDate, Integer AssessmentMethodID, String Username,
			String Password, Integer AssessmentID, Integer RecordedFeedbackID,
			Boolean Signed, String WrittenFeedback, String LearnerSigned,
			String AssessorSigned, Integer ActionTaskID, String Updated,
			Integer OneFileID, String TemplateID, boolean perCriteria,
			List<WrittenQuestionSyncObject> Questions, String LearnerFeedbackID,
			Integer evidenceHtml) {
		super(Title, Type);
		this.LearnerID = LearnerID;
		this.AssessmentTitle = AssessmentTitle;
		this.SupportingEvidence = SupportingEvidence;
		this.VisitType = VisitType;
		this.TravelTime = TravelTime;
		this.AssessmentTime = AssessmentTime;
		this.AssessmentDate = AssessmentDate;
		this.AssessmentMethodID = AssessmentMethodID;
		this.username = Username;
		this.password = Password;
		this.AssessmentID = AssessmentID;
		this.RecordedFeedbackID = RecordedFeedbackID;
		this.Signed = Signed;
		this.WrittenFeedback = WrittenFeedback;
		this.LearnerFeedbackID = LearnerFeedbackID;
		this.AssessorSigned = AssessorSigned;
		this.LearnerSigned = LearnerSigned;
		this.ActionTaskID = ActionTaskID;
		this.Updated = Updated;
		this.OneFileID = OneFileID;
		this.TemplateID = TemplateID;
		this.perCriteria = perCriteria;
		this.Questions = Questions;
		this.evidenceHtml = evidenceHtml;
	}

	/**
	 * Logs the value at error level on every call before returning it.
	 */
	public Integer getAssessmentMethodID() {
        Log.e(TAG, "getAssessmentMethodID() returns: " + AssessmentMethodID);
        return AssessmentMethodID;
	}

}
