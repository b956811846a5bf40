/*
 * Holds one assessment that is being edited on the device, and moves it between memory and the
 * local SQLCipher database through the DAO classes and OneFileDbAdapter. The loaders (loadDraft,
 * loadTemplate, loadPlan) fill the fields and lists from cursors. The editing methods toggle
 * criteria, evidence and secondary methods in those lists. saveDraft, saveFromTemplate,
 * markAsReadyToSync and sign then write the assessment row and rewrite its mapping tables from the
 * same lists. An empty localID marks an assessment with no row yet; the first save stores the new
 * row ID there so that later saves take the update branch. Signing also stores the learner's
 * signature bitmap as a PNG, encrypted when the user's encryptEvidence flag is set, and several
 * methods read or write static IDs on AssessmentEditorActivity.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.sqlcipher.DatabaseUtils;

import org.apache.commons.codec.binary.Hex;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.assessment.writtenQuestions.QuestionAnswerObject;
import uk.co.cyravan.assessoroffline.data.EvidenceRecord;
import uk.co.cyravan.assessoroffline.data.selectedRuleRecord;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.CenterDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.evidence.encryption.Crypto;
import uk.co.cyravan.assessoroffline.evidence.encryption.DesEncrypter;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.User;

/**
 * Serializable so a whole assessment, lists included, can be passed as one object. Each field it
 * holds must therefore be serializable too, including the CustomTerminology reference.
 */
public class Assessment implements Serializable {

	/**
	 * Fixed value so that serialized instances still match the class after compatible edits;
	 * changing it makes older serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = -375967325575979195L;
	
	// Assessment Date Format
	private static final SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);
	//General Variables
	private String feedbackToAssessor="";
	/**
	 * Zero means no action task is attached. checkIfAssmentMethodAndTypeCanBeChanged locks the
	 * method and criteria type when this is non-zero, and loadPlan fills it from the plan's
	 * onefile_id column.
	 */
	public Integer ActionTaskID=0;
	/**
	 * String state of the saved record: the save paths set "draft" and markAsReadyToSync sets
	 * "ready". It is separate from getAssessmentType/setAssessmentType, which work on
	 * PerCriteriaAssessment and not on this field.
	 */
	public String AssessmentType="";
	/**
	 * Empty means no database row exists yet (see isNewAssessment). After the first save it holds
	 * the row ID as a decimal string, which many methods pass to Integer.parseInt, so it must
	 * never hold anything other than "" or digits.
	 */
	public String localID="";
	/**
	 * Filled from the draft's AssessmentID column. isDraftAssessment returns true once this is
	 * non-empty.
	 */
	public String OneFileID="";
	/**
	 * "0" means no template; checkIfAssmentMethodAndTypeCanBeChanged compares against that exact
	 * string. saveFromTemplate parses it with Integer.parseInt, so it must hold an integer string.
	 */
	public String TemplateID="0";
	public String AssessmentTitle="";
	/**
	 * -1 means no primary method is chosen; isPrimaryMethodValid accepts only values above zero.
	 * The loaders fall back to -1 when reading the method column throws.
	 */
	private Integer MethodID=-1;
	public String AssessmentRef="";
	public String AssessmentDate="";
	/**
	 * Null until startNewAssessment, a loader or a save method sets it. updatePCEvidence passes it
	 * to every per-criteria evidence insert.
	 */
	public Integer learner_ID;
	/**
	 * Passed to almost every DAO call alongside the local ID, so it must be set before saving.
	 * insertSecondaryMethods calls intValue() on it and other paths call Integer.toString on it.
	 */
	public Integer serverID;
	/**
	 * Read from the draft's Updated column. It is only copied, hashed and compared here.
	 */
	public String Updated;
	
	// Supporting evidence
	public ArrayList<String> SecondaryAssessmentMethods=new ArrayList<String>();
	/**
	 * Evidence attached to the assessment as a whole, not to one rule. The toggle and lookup
	 * methods match entries by EvidenceID, and insertAssessmentEvidence writes one mapping row per
	 * entry.
	 */
	public ArrayList<EvidenceRecord> AssessmentEvidence=new ArrayList<EvidenceRecord>();
	/**
	 * Replaced wholesale by loadDraft. The copy constructor does not copy it, and equals and
	 * hashCode ignore it.
	 */
	public List<QuestionAnswerObject> WrittenQuestionAnswers  = new LinkedList<QuestionAnswerObject>();
	/**
	 * May contain HTML markup: the truncated form of getWrittenEvidence runs it through
	 * Html.fromHtml before measuring its length.
	 */
	public String AssessmentTypedEvidence="";
	
	// Assessment Criteria - Holistic
	public boolean PerCriteriaAssessment=false; // True if criteria approach - otherwise holistic
	/**
	 * The live criteria list when PerCriteriaAssessment is false. It holds rule IDs only, with no
	 * per-rule evidence.
	 */
	public ArrayList<AssessmentCriteria> AssessmentCriteria=new ArrayList<AssessmentCriteria>();
	
	// Assessment Criteria - Per criteria
	public ArrayList<AssessmentCriteriaPC> AssessmentCriteriaPC=new ArrayList<AssessmentCriteriaPC>();
	/**
	 * One record per selected rule, kept alongside whichever criteria list is live.
	 * insertAssessmentRules takes its rule IDs from here, and
	 * checkIfDetailedAssessmentCriteriaHasChild searches its element and unit IDs, so the list
	 * must stay in step with the active criteria list.
	 */
	public ArrayList<selectedRuleRecord> DetailedAssessmentCriteria=new ArrayList<selectedRuleRecord>();
	
	// Assessment Feedback
	public String AssessmentFeedbackToLearner="";
	public String LearnerFeedbackID="";
	/**
	 * Zero means no recorded feedback. LearnerFeedbackCompleted treats any non-zero value as
	 * completed feedback, even when the written feedback is empty.
	 */
	public Integer RecordedFeedbackID=0;
	
	// Assessment Extra Details
	public Integer AssessmentVisitType=0;
	/**
	 * Both values are read from the draft's TravelTime and AssessmentTime columns.
	 * checkLearnerAssessmentTime decides from the centre record whether the time needs to be
	 * shown.
	 */
	public Integer AssessmentTravelTime=0;
	public Integer AssessmentTime=0;
	
	// Signature Details
	public Boolean signed=false;
		
	// Future Planned Assessment Details
	public Boolean futurePlannedAssessment=false;
	/**
	 * checkAssessmentDeadline turns null into "" before any save passes this object to the DAO.
	 */
	public String AssessmentDeadline="";
	public String learnerSignatureDate="";
	
	///WRITTEN QUESTION INFORMATION/////////////////
	public boolean isWQAssessment=false;
	
	// Evidence html flag
	public Integer evidenceHtml = 0;
	
	// Debug
	private String TAG  = "Assessment";
	
	 // Gets custom terminology singleton
	private CustomTerminology terminology = CustomTerminology.getInstance();
		
    /**
     * Leaves every field at its default. learner_ID and serverID stay null until
     * startNewAssessment, a loader or a save method sets them.
     */
    public Assessment()
    {
    }

    /**
     * Builds an editable copy. Evidence, secondary methods and both criteria lists get new list
     * objects with copied elements, but DetailedAssessmentCriteria is the same list object in both
     * instances, so adding or removing a rule record on one changes the other.
     * WrittenQuestionAnswers and evidenceHtml are not copied and keep their defaults.
     */
    public Assessment(Assessment _other) {
       this.feedbackToAssessor = _other.feedbackToAssessor;
       this.ActionTaskID = _other.ActionTaskID;
       this.learner_ID = _other.learner_ID;
       this.serverID = _other.serverID;
       this.Updated = _other.Updated;
       this.AssessmentType = _other.AssessmentType;
       this.localID = _other.localID;
       this.OneFileID = _other.OneFileID;
       this.TemplateID = _other.TemplateID;
       this.AssessmentTitle = _other.AssessmentTitle;
       this.MethodID = _other.MethodID;
       this.AssessmentRef = _other.AssessmentRef;
       this.AssessmentDate= _other.AssessmentDate;
       // The new list is filled element by element at matching indexes, so toggling a method on
       // the copy leaves the original's list unchanged.
       this.SecondaryAssessmentMethods = new ArrayList<>(_other.SecondaryAssessmentMethods.size());
       for (int i = 0; i < _other.SecondaryAssessmentMethods.size(); i++) {
    	   this.SecondaryAssessmentMethods.add(i,new String(_other.SecondaryAssessmentMethods.get(i)));
       }
       // Each record goes through the EvidenceRecord copy constructor rather than being shared, so
       // editing a copied record does not touch the original.
       this.AssessmentEvidence = new ArrayList<EvidenceRecord>(_other.AssessmentEvidence.size());
       for (int i = 0; i < _other.AssessmentEvidence.size(); i++) {
    	   this.AssessmentEvidence.add(i,new EvidenceRecord(_other.AssessmentEvidence.get(i)));
       }
      // Implicit copy
       this.AssessmentTypedEvidence = _other.AssessmentTypedEvidence;
       this.PerCriteriaAssessment = _other.PerCriteriaAssessment;
       // The criteria copy constructors are used so that changes to a copied rule, such as its
       // evidence list, stay in the copy.
       this.AssessmentCriteria = new ArrayList<AssessmentCriteria>(_other.AssessmentCriteria.size());
       for (int i = 0; i < _other.AssessmentCriteria.size(); i++) {
    	   this.AssessmentCriteria.add(i,new AssessmentCriteria(_other.AssessmentCriteria.get(i)));
       }
       this.AssessmentCriteriaPC = new ArrayList<AssessmentCriteriaPC>(_other.AssessmentCriteriaPC.size());
       for (int i = 0; i < _other.AssessmentCriteriaPC.size(); i++) {
    	   this.AssessmentCriteriaPC.add(i,new AssessmentCriteriaPC(_other.AssessmentCriteriaPC.get(i)));
       }
      // Implicit copy
       this.DetailedAssessmentCriteria = _other.DetailedAssessmentCriteria;
       this.AssessmentFeedbackToLearner = _other.AssessmentFeedbackToLearner;
      this.LearnerFeedbackID = _other.LearnerFeedbackID;
      this.RecordedFeedbackID = _other.RecordedFeedbackID;
      this.AssessmentVisitType = _other.AssessmentVisitType;
      this.AssessmentTravelTime = _other.AssessmentTravelTime;
      this.AssessmentTime = _other.AssessmentTime;
      this.signed = _other.signed;
      this.futurePlannedAssessment = _other.futurePlannedAssessment;
      this.AssessmentDeadline = _other.AssessmentDeadline;
      this.learnerSignatureDate = _other.learnerSignatureDate;
      this.isWQAssessment = _other.isWQAssessment;
      this.TAG = _other.TAG;
    }
    
    /**
     * Combines the same 32 fields that equals compares, in the usual 31-multiplier chain: result
     * starts at 1 and each step computes 31 * result + fieldHash, with null fields counting 0. For
     * example, an ActionTaskID of 0 gives 31 * 1 + 0 = 31 after the first step. Because the lists
     * are hashed by content, changing the selection changes the hash, so an instance must not be
     * mutated while it sits in a hash-based collection.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((ActionTaskID == null) ? 0 : ActionTaskID.hashCode());
		result = prime * result
				+ ((AssessmentCriteria == null) ? 0 : AssessmentCriteria.hashCode());
		result = prime
				* result
				+ ((AssessmentCriteriaPC == null) ? 0 : AssessmentCriteriaPC.hashCode());
		result = prime * result
				+ ((AssessmentDate == null) ? 0 : AssessmentDate.hashCode());
		result = prime * result
				+ ((AssessmentDeadline == null) ? 0 : AssessmentDeadline.hashCode());
		result = prime * result
				+ ((AssessmentEvidence == null) ? 0 : AssessmentEvidence.hashCode());
		result = prime
				* result
				+ ((AssessmentFeedbackToLearner == null) ? 0
						: AssessmentFeedbackToLearner.hashCode());
		result = prime * result
				+ ((AssessmentRef == null) ? 0 : AssessmentRef.hashCode());
		result = prime * result
				+ ((AssessmentTime == null) ? 0 : AssessmentTime.hashCode());
		result = prime * result
				+ ((AssessmentTitle == null) ? 0 : AssessmentTitle.hashCode());
		result = prime
				* result
				+ ((AssessmentTravelTime == null) ? 0 : AssessmentTravelTime.hashCode());
		result = prime * result
				+ ((AssessmentType == null) ? 0 : AssessmentType.hashCode());
		result = prime
				* result
				+ ((AssessmentTypedEvidence == null) ? 0 : AssessmentTypedEvidence.hashCode());
		result = prime
				* result
				+ ((AssessmentVisitType == null) ? 0 : AssessmentVisitType.hashCode());
		result = prime
				* result
				+ ((DetailedAssessmentCriteria == null) ? 0
						: DetailedAssessmentCriteria.hashCode());
		result = prime * result
				+ ((LearnerFeedbackID == null) ? 0 : LearnerFeedbackID.hashCode());
		result = prime * result
				+ ((MethodID == null) ? 0 : MethodID.hashCode());
		result = prime * result
				+ ((OneFileID == null) ? 0 : OneFileID.hashCode());
		// Primitive booleans contribute 1231 for true and 1237 for false, the same values
		// Boolean.hashCode returns.
		result = prime * result + (PerCriteriaAssessment ? 1231 : 1237);
		result = prime
				* result
				+ ((RecordedFeedbackID == null) ? 0 : RecordedFeedbackID.hashCode());
		result = prime
				* result
				+ ((SecondaryAssessmentMethods == null) ? 0
						: SecondaryAssessmentMethods.hashCode());
		result = prime * result + ((TAG == null) ? 0 : TAG.hashCode());
		result = prime * result
				+ ((TemplateID == null) ? 0 : TemplateID.hashCode());
		result = prime * result
				+ ((Updated == null) ? 0 : Updated.hashCode());
		result = prime
				* result
				+ ((feedbackToAssessor == null) ? 0 : feedbackToAssessor.hashCode());
		result = prime
				* result
				+ ((futurePlannedAssessment == null) ? 0 : futurePlannedAssessment.hashCode());
		result = prime * result + (isWQAssessment ? 1231 : 1237);
		result = prime
				* result
				+ ((learnerSignatureDate == null) ? 0 : learnerSignatureDate.hashCode());
		result = prime * result
				+ ((learner_ID == null) ? 0 : learner_ID.hashCode());
		result = prime * result + ((localID == null) ? 0 : localID.hashCode());
		result = prime * result
				+ ((serverID == null) ? 0 : serverID.hashCode());
		result = prime * result + ((signed == null) ? 0 : signed.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The same reference is equal without looking at any field.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass is never equal to a plain
		// Assessment.
		if (getClass() != obj.getClass())
			return false;
		Assessment other = (Assessment) obj;
		// Every comparison that passes the class check writes both visit types to the log before
		// any field is compared.
		Log.i (TAG, "/// AssessmentVisitType" + AssessmentVisitType);
		Log.i (TAG, "/// other.AssessmentVisitType" + other.AssessmentVisitType);
		// Each field below follows the same rule: two nulls match, one null does not, and
		// otherwise the field's own equals decides. The first mismatch returns false at once.
		if (ActionTaskID == null) {
			if (other.ActionTaskID != null)
				return false;
		} else if (!ActionTaskID.equals(other.ActionTaskID))
			return false;
		if (AssessmentCriteria == null) {
			if (other.AssessmentCriteria != null)
				return false;
		} else if (!AssessmentCriteria.equals(other.AssessmentCriteria))
			return false;
		if (AssessmentCriteriaPC == null) {
			if (other.AssessmentCriteriaPC != null)
				return false;
		} else if (!AssessmentCriteriaPC.equals(other.AssessmentCriteriaPC))
			return false;
		if (AssessmentDate == null) {
			if (other.AssessmentDate != null)
				return false;
		} else if (!AssessmentDate.equals(other.AssessmentDate))
			return false;
		if (AssessmentDeadline == null) {
			if (other.AssessmentDeadline != null)
				return false;
		} else if (!AssessmentDeadline.equals(other.AssessmentDeadline))
			return false;
		// Only when the whole evidence lists are already equal does the loop run, comparing the
		// entries again position by position. Order therefore matters: the same records in a
		// different order are not equal.
		if (AssessmentEvidence == null) {
			if (other.AssessmentEvidence != null)
				return false;
		} else if (!AssessmentEvidence.equals(other.AssessmentEvidence))
			return false;
		else 
			for (int i = 0; i < AssessmentEvidence.size(); i++) {
				if (!AssessmentEvidence.get(i).equals(other.AssessmentEvidence.get(i)))
					return false;
			}
		if (AssessmentFeedbackToLearner == null) {
			if (other.AssessmentFeedbackToLearner != null)
				return false;
		} else if (!AssessmentFeedbackToLearner.equals(other.AssessmentFeedbackToLearner))
			return false;
		if (AssessmentRef == null) {
			if (other.AssessmentRef != null)
				return false;
		} else if (!AssessmentRef.equals(other.AssessmentRef))
			return false;
		if (AssessmentTime == null) {
			if (other.AssessmentTime != null)
				return false;
		} else if (!AssessmentTime.equals(other.AssessmentTime))
			return false;
		if (AssessmentTitle == null) {
			if (other.AssessmentTitle != null)
				return false;
		} else if (!AssessmentTitle.equals(other.AssessmentTitle))
			return false;
		if (AssessmentTravelTime == null) {
			if (other.AssessmentTravelTime != null)
				return false;
		} else if (!AssessmentTravelTime.equals(other.AssessmentTravelTime))
			return false;
		if (AssessmentType == null) {
			if (other.AssessmentType != null)
				return false;
		} else if (!AssessmentType.equals(other.AssessmentType))
			return false;
		if (AssessmentTypedEvidence == null) {
			if (other.AssessmentTypedEvidence != null)
				return false;
		} else if (!AssessmentTypedEvidence.equals(other.AssessmentTypedEvidence))
			return false;
		if (AssessmentVisitType == null) {
			if (other.AssessmentVisitType != null)
				return false;
		} else if  (!AssessmentVisitType.equals(other.AssessmentVisitType))
				return false;
		if (DetailedAssessmentCriteria == null) {
			if (other.DetailedAssessmentCriteria != null)
				return false;
		} else if (!DetailedAssessmentCriteria.equals(other.DetailedAssessmentCriteria))
			return false;
		if (LearnerFeedbackID == null) {
			if (other.LearnerFeedbackID != null)
				return false;
		} else if (!LearnerFeedbackID.equals(other.LearnerFeedbackID))
			return false;
		if (MethodID == null) {
			if (other.MethodID != null)
				return false;
		} else if (!MethodID.equals(other.MethodID))
			return false;
		if (OneFileID == null) {
			if (other.OneFileID != null)
				return false;
		} else if (!OneFileID.equals(other.OneFileID))
			return false;
		// The two flags are primitives, so they are compared directly with no null handling.
		if (PerCriteriaAssessment != other.PerCriteriaAssessment)
			return false;
		if (RecordedFeedbackID == null) {
			if (other.RecordedFeedbackID != null)
				return false;
		} else if (!RecordedFeedbackID.equals(other.RecordedFeedbackID))
			return false;
		if (SecondaryAssessmentMethods == null) {
			if (other.SecondaryAssessmentMethods != null)
				return false;
		} else if (!SecondaryAssessmentMethods
				.equals(other.SecondaryAssessmentMethods))
			return false;
		if (TAG == null) {
			if (other.TAG != null)
				return false;
		} else if (!TAG.equals(other.TAG))
			return false;
		if (TemplateID == null) {
			if (other.TemplateID != null)
				return false;
		} else if (!TemplateID.equals(other.TemplateID))
			return false;
		if (Updated == null) {
			if (other.Updated != null)
				return false;
		} else if (!Updated.equals(other.Updated))
			return false;
		if (feedbackToAssessor == null) {
			if (other.feedbackToAssessor != null)
				return false;
		} else if (!feedbackToAssessor.equals(other.feedbackToAssessor))
			return false;
		if (futurePlannedAssessment == null) {
			if (other.futurePlannedAssessment != null)
				return false;
		} else if (!futurePlannedAssessment.equals(other.futurePlannedAssessment))
			return false;
		if (isWQAssessment != other.isWQAssessment)
			return false;
		if (learnerSignatureDate == null) {
			if (other.learnerSignatureDate != null)
				return false;
		} else if (!learnerSignatureDate.equals(other.learnerSignatureDate))
			return false;
		if (learner_ID == null) {
			if (other.learner_ID != null)
				return false;
		} else if (!learner_ID.equals(other.learner_ID))
			return false;
		if (localID == null) {
			if (other.localID != null)
				return false;
		} else if (!localID.equals(other.localID))
			return false;
		if (serverID == null) {
			if (other.serverID != null)
				return false;
		} else if (!serverID.equals(other.serverID))
			return false;
		if (signed == null) {
			if (other.signed != null)
				return false;
		} else if (!signed.equals(other.signed))
			return false;
		// Reached only when all 32 compared fields match. WrittenQuestionAnswers, evidenceHtml and
		// terminology are never looked at.
		return true;
	}
    
    /**
     * Starts a new Assessment
     */
    public void startNewAssessment(Integer learnerID, Integer serverID) {
    	// Only the two IDs are set here; nothing reaches the database until one of the save
    	// methods runs.
    	learner_ID = learnerID;
    	this.serverID = serverID;
    }
    
    /**
     * Marks the assessment as ready to sync when possible 
     */
    public void markAsReadyToSync(Context context, Integer userID) {
    	// Shares the save pattern of saveDraft: normalise the date and deadline, then either
    	// update the existing row or create one, and finally rewrite the four mapping tables under
    	// that row ID. A new record is created with the "finishOnline" argument rather than
    	// "offline", and AssessmentType is set to "ready" before createAssessment receives this
    	// object.
    	OneFileDbAdapter dbHelper = OneFileDbAdapter.getInstance(context);
    	AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		// Both checks run before any DAO call, so the row is never written with a null date or
		// deadline.
		checkAssessmentDate();
		checkAssessmentDeadline();
		Log.i(TAG,"/// this.localID: " + this.localID);
		// An existing row goes through signDraft. The mapping writes then parse localID, which has
		// to be numeric by this point.
		if(!isNewAssessment()) {
			assessmentDAO.signDraft(this);
			insertSecondaryMethods(Integer.parseInt(localID), dbHelper);
			insertAssessmentRules(Integer.parseInt(localID), assessmentDAO);
			insertAssessmentEvidence(Integer.parseInt(localID), assessmentDAO);
			updatePCEvidence(Integer.parseInt(localID), assessmentDAO);
		} else {
			// Mark as ready to Sync
			AssessmentType = "ready";
			// Create new record in assessments
			long assessment_id = assessmentDAO.createAssessment(this, userID, "finishOnline","");
			// Storing the new row ID makes any later save on this instance take the update branch.
			// The cast keeps the low 32 bits, so a returned 42L becomes "42".
			localID = "" + (int) assessment_id;
			// Load new assessment record and additional records
			int assessment_id_int = Long.valueOf(assessment_id).intValue();
			insertSecondaryMethods(assessment_id_int, dbHelper);
			insertAssessmentRules(assessment_id_int, assessmentDAO);
			insertAssessmentEvidence(assessment_id_int, assessmentDAO);
			updatePCEvidence(assessment_id_int, assessmentDAO);
		}

	}
    
    /**
     * Saves an Assessment from a Template
     */
    public void saveFromTemplate (Context context, OneFileDbAdapter dbHelper, Integer serverID, Integer learnerID, Integer userID, String assessmentID, String templateID) {
    	// The caller passes "" for assessmentID when the template comes from a plan; that case is
    	// turned into null and marks the assessment as future planned. After that, work proceeds
    	// only when TemplateID parses to a value above zero: with an assessmentID the existing
    	// draft is updated, and without one a new draft row is created. In every other case only
    	// updateFPAHiddenValueAfterCreation runs.
    	this.serverID = serverID;
    	this.learner_ID = learnerID;
    	OneFileDbAdapter instance = OneFileDbAdapter.getInstance(context);
		checkAssessmentDate();
		checkAssessmentDeadline();
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		// Uses the static AssessmentEditorActivity.id, not a parameter, so the editor must have
		// set that ID before this call.
		assessmentDAO.updateFPAHiddenValueAfterCreation(AssessmentEditorActivity.id, serverID);
		// Only the empty string is converted; a null assessmentID passes straight through to the
		// create branch without setting futurePlannedAssessment.
		if((assessmentID!=null) && assessmentID.equals("")) {
			assessmentID=null;
			//Loading Template from plan
			futurePlannedAssessment = true;
		}
		Log.i(TAG, "///// templateID: " + templateID);
		Log.i(TAG, "///// assessmentID: " + assessmentID);
		// Integer.parseInt throws NumberFormatException if TemplateID is null or non-numeric. A
		// TemplateID of "0" matches neither branch, so no assessment row is written.
		if ((Integer.parseInt(this.TemplateID)>0)&&(assessmentID!=null)) {
			Log.i(TAG, "/// Updating assessment with a loaded template...");
			assessmentDAO.updateTemplateDraft(this,assessmentID );
			insertSecondaryMethods(Integer.parseInt(assessmentID), instance);
			insertAssessmentRules(Integer.parseInt(assessmentID), assessmentDAO);
			insertAssessmentEvidence(Integer.parseInt(assessmentID), assessmentDAO);
			updatePCEvidence(Integer.parseInt(assessmentID), assessmentDAO);
		} else if ((Integer.parseInt(this.TemplateID)>0)&&(assessmentID==null)) {
			// Create new assessment from template
			Log.i(TAG, "/// Creating new assessment with a loaded template...");
			AssessmentType = "draft";
			// localID holds "0" while createAssessment receives this object, and is replaced with
			// the new row ID right after.
			localID = "0";
			// Create new record in assessments
			long assessment_id = assessmentDAO.createAssessment(this, userID, "offline","");
			// Publishes the new row ID through the static AssessmentEditorActivity.assessmentID,
			// so other code holding that static sees the created draft.
			AssessmentEditorActivity.assessmentID = String.valueOf(assessment_id);
			assessmentDAO.deleteSignatureRecord((int) assessment_id, serverID);
			// Once set, the next save on this instance takes the update path in saveDraft and
			// markAsReadyToSync.
			localID = Long.toString(assessment_id);
			// Load new assessment record and additional records
			int assessment_id_int = Long.valueOf(assessment_id).intValue();
			insertSecondaryMethods(assessment_id_int, instance);
			insertAssessmentRules(assessment_id_int, assessmentDAO);
			insertAssessmentEvidence(assessment_id_int, assessmentDAO);
			// Only this create-from-template path calls insertHasStartedValue; the other save
			// paths do not.
			assessmentDAO.insertHasStartedValue(this, assessment_id_int);
			if(futurePlannedAssessment) {
			}
			updatePCEvidence(assessment_id_int, assessmentDAO);
		}
    }
    
    /**
     * Saves an Assessment as a draft
     */
    public void saveDraft(Context context, OneFileDbAdapter dbHelper, Integer serverID, Integer learnerID, Integer userID) {
    	// Either updates the existing draft row or creates one with AssessmentType "draft" and the
    	// "offline" argument. It then rewrites secondary methods, rules, evidence and per-criteria
    	// evidence under the row ID. sign calls this first, so the ID is in place before any
    	// signature is stored.
    	Log.i(TAG,"/// SAVING ASSESSMENT...");
    	Log.i(TAG,"/// userID: " + userID);
    	this.serverID = serverID;
    	this.learner_ID = learnerID;
    	OneFileDbAdapter instance = OneFileDbAdapter.getInstance(context);
    	// The debug log entry is written through the adapter at the level given by
    	// LOGGING_DEBUG_LEVEL_8, before any DAO work.
    	instance.logDebug(learnerID, serverID, "Saving assessment - saveDraft", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		checkAssessmentDate();
		checkAssessmentDeadline();
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		Log.i(TAG,"/// localID: " + localID);
		// A non-empty localID is parsed for each mapping write, so it must be a decimal row ID.
		if(!isNewAssessment()) {
			instance.logDebug(learnerID, serverID, "updating assessment - saveDraft - localID:" + localID, NomadConstants.LOGGING_DEBUG_LEVEL_8);
			assessmentDAO.updateDraft(this);
			insertSecondaryMethods(Integer.parseInt(localID), instance);
			insertAssessmentRules(Integer.parseInt(localID), assessmentDAO);
			insertAssessmentEvidence(Integer.parseInt(localID), assessmentDAO);
			updatePCEvidence(Integer.parseInt(localID), assessmentDAO);
		} else {
			Log.i(TAG,"/// Creating new assessment...");
			AssessmentType = "draft";
			// Create new record in assessments
			long assessment_id = assessmentDAO.createAssessment(this, userID, "offline","");
			// This log line still shows the old, empty localID; the new row ID appears as
			// assessmentID.
			instance.logDebug(learnerID, serverID, "creating new assessment - saveDraft - localID:" + localID + " assessmentID:" + assessment_id, NomadConstants.LOGGING_DEBUG_LEVEL_8);
			// Runs against the new row ID before any signature is stored for it.
			assessmentDAO.deleteSignatureRecord((int) assessment_id, serverID);
			// Set before the mapping writes and before sign re-parses it.
			localID = Long.toString((int) assessment_id);
			// Load new assessment record and additional records
			int assessment_id_int = Long.valueOf(assessment_id).intValue();
			insertSecondaryMethods(assessment_id_int, instance);
			insertAssessmentRules(assessment_id_int, assessmentDAO);
			insertAssessmentEvidence(assessment_id_int, assessmentDAO);
			updatePCEvidence(assessment_id_int, assessmentDAO);
		}

    }
	
    /**
     * Retrieves a saved assessment from the database and populates the Assessments Instance
     */
	public void loadDraft(String DraftID, Context context, OneFileDbAdapter dbHelper, User currentUser, Integer learnerID, Boolean writtenQuestions) {
		// Fills this instance from the saved draft row. The list loaders append without clearing,
		// so a draft should be loaded into a fresh instance or existing entries stay in the lists.
		// If the query returns no row, nothing is changed and the cursor is still closed.
		Log.i(TAG, "/// loadDraft() called.");
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		Cursor assessmentDraft = assessmentDAO.fetchAssessmentDraft(DraftID,currentUser.serverID);
		if(assessmentDraft.getCount()>0) {
			assessmentDraft.moveToFirst();
			// Load General variables
			this.learner_ID = learnerID;
			this.serverID = currentUser.serverID;
			// Set before the helper loaders run, because loadSecondaryMethods, loadCriteria and
			// loadAssessmentEvidence all query by localID and serverID.
			localID= assessmentDraft.getString(assessmentDraft.getColumnIndex("_id"));
			// A stored perCriteria of 2 selects the per-criteria approach; any other value, such
			// as 1 or 0, selects holistic.
			PerCriteriaAssessment= (assessmentDraft.getInt(assessmentDraft.getColumnIndex("perCriteria")))==2 ? true : false;
			AssessmentTitle = assessmentDraft.getString(assessmentDraft.getColumnIndex("Title"));
			Log.i (TAG,"/// PerCriteriaAssessment: " + PerCriteriaAssessment);

			// If reading MethodID throws, the method falls back to -1, which isPrimaryMethodValid
			// rejects.
			try {
				MethodID=assessmentDraft.getInt(assessmentDraft.getColumnIndex("MethodID"));
			} catch (Exception e) {
				MethodID=-1;
			}
			
			// Assessment feedback
			AssessmentFeedbackToLearner = assessmentDraft.getString(assessmentDraft.getColumnIndex("LearnerFeedback"));
			AssessmentTypedEvidence = assessmentDraft.getString(assessmentDraft.getColumnIndex("SupportingEvidence"));
			
			// Assessment Details
			AssessmentVisitType = assessmentDraft.getInt(assessmentDraft.getColumnIndex("VisitType"));
			AssessmentTime = assessmentDraft.getInt(assessmentDraft.getColumnIndex("AssessmentTime"));
			AssessmentTravelTime = assessmentDraft.getInt(assessmentDraft.getColumnIndex("TravelTime"));
			
			//Evidence html flag
			evidenceHtml = assessmentDraft.getInt(assessmentDraft.getColumnIndex("evidenceHtml"));
			
			// Load Extra Details from Draft
			AssessmentType="draft";
			// Read as a string; saveFromTemplate and checkIfAssmentMethodAndTypeCanBeChanged later
			// rely on it holding an integer string such as "0".
			this.TemplateID=assessmentDraft.getString(assessmentDraft.getColumnIndex("TemplateID"));
			
			// Load SecondaryMethods from Draft
			this.loadSecondaryMethods(dbHelper);
			
			// Load Criteria from Draft
			this.loadCriteria(context, dbHelper,PerCriteriaAssessment);
			
			// Load Assessment Evidence from the Draft
			this.loadAssessmentEvidence(dbHelper);
			
			// Load Assessment Date
			try {
				// The fallback to today, formatted with fmt, runs only when reading the column
				// throws. A null that reads without an error stays null until checkAssessmentDate
				// fills it on the next save.
				AssessmentDate = assessmentDraft.getString(assessmentDraft.getColumnIndex("AssessmentDate"));
			} catch (Exception e) {
				Calendar cal = Calendar.getInstance();
				Date utilDate = cal.getTime();
				AssessmentDate = fmt.format(utilDate);
			}
			
			// Load recorded feedback 
			RecordedFeedbackID = assessmentDraft.getInt(assessmentDraft.getColumnIndex("RecordedFeedbackID"));
			
			this.ActionTaskID = assessmentDraft.getInt(assessmentDraft.getColumnIndex("ActionTaskID"));
			this.Updated = assessmentDraft.getString(assessmentDraft.getColumnIndex("Updated"));
			
			// Only a stored value of 1 marks a written-question assessment.
			this.isWQAssessment = assessmentDraft.getInt(assessmentDraft.getColumnIndex("isWrittenQuestion")) == 1 ? true : false;
			this.OneFileID= assessmentDraft.getString(assessmentDraft.getColumnIndex("AssessmentID"));
			// The AssessmentID column is passed in, but getWrittenQuestions looks up
			// AssessmentEditorActivity.id instead, so the editor's static ID must match this
			// draft.
			WrittenQuestionAnswers = this.getWrittenQuestions(context, assessmentDraft.getString(assessmentDraft.getColumnIndex("AssessmentID")),Integer.toString(currentUser.serverID),dbHelper);
			
			// Load assessor feedback
			feedbackToAssessor = assessmentDraft.getString(assessmentDraft.getColumnIndex("AssessorFeedback"));
		}
		// Closed outside the if, so an empty result still releases the cursor.
		assessmentDraft.close();
	}
	
	/**
     * Called when signing an assessment off
     */
    public void sign(Context context, Bitmap signedSignature, User currentUser, Integer learnerID) {
    	// Saves first so that localID holds a row ID, then rewrites the mapping tables. If a
    	// bitmap is supplied, it stores the signature image, encrypted or plain according to
    	// currentUser.encryptEvidence, and records the learner signature. Assessors also get an
    	// assessor signature, and signDraft runs last, after all of these writes.
    	AssessmentDAO assessmentDAO = new AssessmentDAO(context);
    	OneFileDbAdapter dbHelper = OneFileDbAdapter.getInstance(context);
    	// Save the assessment as a draft first
    	saveDraft(context, dbHelper, currentUser.serverID, learnerID, currentUser.oneFileID);
		// saveDraft has already written these four tables; they are rewritten here under the now
		// numeric localID before any signature work.
		insertSecondaryMethods(Integer.parseInt(localID), dbHelper);
		insertAssessmentRules(Integer.parseInt(localID), assessmentDAO);
		insertAssessmentEvidence(Integer.parseInt(localID), assessmentDAO);
		updatePCEvidence(Integer.parseInt(localID), assessmentDAO);
    	// A null bitmap skips the image and the learner signature flag, but assessor signing and
    	// signDraft still run.
    	if(signedSignature!=null) {
    		
    		if(currentUser.encryptEvidence) {
    			createEncryptedSignature(context, signedSignature, currentUser, dbHelper);
    		}else {
    			createSignature(context, signedSignature, currentUser, dbHelper);
    		}
    		// Called only after the image file and its signature record have been written.
    		assessmentDAO.LearnerSign(localID, serverID);
    	}
    	// Runs whether or not a learner signature was given.
    	if(currentUser.userType==User.ASSESSOR) {
    		assessmentDAO.AssessorSign(localID, serverID);
    	}
    	assessmentDAO.signDraft(this);
    }
	
	/**
     * Creates a new assessment based on the selected Template 
     * @param TemplateID - ID of the template selected 
     * @param dbHelper - Instance of the OneFileDbAdapter
     * @param currentUser - This is the logged in user
     * @param learnerID - The learner the assessment is for
     */
    public void loadTemplate(String TemplateID, OneFileDbAdapter dbHelper, User currentUser, Integer learnerID) {
    	// Fills the instance from a template row. DetailedAssessmentCriteria is reset, but the
    	// other lists are appended to, so a fresh instance is expected. TemplateID, learner_ID and
    	// serverID are set first because the criteria and secondary-method loaders query by all
    	// three.
    	Log.i(TAG, "///// loadTemplate");
    	this.DetailedAssessmentCriteria = new ArrayList<selectedRuleRecord>();
    	this.learner_ID = learnerID;
		this.serverID= currentUser.serverID;
		this.TemplateID = TemplateID;
		Cursor assessmentTemplate = dbHelper.selectTemplateFromID(TemplateID);
		if(assessmentTemplate.getCount()>0) {
			assessmentTemplate.moveToFirst();
			System.out.println("TEMPLATE EVIDENCE TYPE: " + assessmentTemplate.getInt(assessmentTemplate.getColumnIndex("EvidenceTypeID")));
			// An EvidenceTypeID of 2 selects per-criteria, which decides which criteria loader
			// runs below; any other value gives holistic.
			PerCriteriaAssessment= (assessmentTemplate.getInt(assessmentTemplate.getColumnIndex("EvidenceTypeID")))==2 ? true : false;
			AssessmentTitle = assessmentTemplate.getString(assessmentTemplate.getColumnIndex("Title"));
			try {
				MethodID=assessmentTemplate.getInt(assessmentTemplate.getColumnIndex("PrimaryMethodID"));
			} catch (Exception e) {
				MethodID=-1;
			}
			
			 // Load todays date as the assessment date
			    Calendar cal = Calendar.getInstance();
				Date utilDate = cal.getTime();
				// Stored in the dd/MM/yyyy form that getAssessmentDate parses.
				AssessmentDate = fmt.format(utilDate);
			
			AssessmentTypedEvidence = assessmentTemplate.getString(assessmentTemplate.getColumnIndex("written_evidence"));
			AssessmentFeedbackToLearner = assessmentTemplate.getString(assessmentTemplate.getColumnIndex("written_feedback"));
			// Both loaders use the same query. The per-criteria one also keeps each rule's
			// Description as its title.
			if(PerCriteriaAssessment) {
				this.loadPcCriteriaForTemplate(dbHelper);
			} else {
				this.loadHollisticCriteriaForTemplateOrPlan(dbHelper);
			}
			// Template secondary methods are read from the MethodID column, unlike drafts, which
			// use Assessment_method_description.
			this.loadSecondaryMethodsFromTemplate(dbHelper);
		}
		assessmentTemplate.close();
	}
    
    /**
     * Loads the secondary methods attached to the template
     * @param dbHelper The database adapter
     */
    private void loadSecondaryMethodsFromTemplate(OneFileDbAdapter dbHelper) {
    	// Appends each row's MethodID to SecondaryAssessmentMethods. On an empty cursor
    	// moveToFirst fails and isAfterLast is already true, so the loop body never runs.
    	Cursor secMethodsCursor = dbHelper.fetchTemplateSecondaryEvidence(this.TemplateID,this.serverID);
		secMethodsCursor.moveToFirst();
		while (!secMethodsCursor.isAfterLast()) {
			this.SecondaryAssessmentMethods.add(secMethodsCursor.getString(secMethodsCursor.getColumnIndex("MethodID")));
			secMethodsCursor.moveToNext();
		}
		secMethodsCursor.close();
    }
    
    /**
     * Retrieves a saved assessment plan from the database and populates the Assessments Instance
     */
 	public void loadPlan(Integer id, Context context, OneFileDbAdapter dbHelper, Integer serverID) {
		Log.i(TAG, "///// loadPlan");
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		// Reads the plan row by its ID and sets the method, title, criteria type, state and action
		// task. No criteria, template or evidence are loaded here.
		Cursor selectedFPA = assessmentDAO.getSelectedFuturePlannedAssessments(id);
		if(selectedFPA.getCount()>0) {
			selectedFPA.moveToFirst();
			try {
				MethodID=selectedFPA.getInt(selectedFPA.getColumnIndex("primary_assessment_method"));
			} catch (Exception e) {
				MethodID=-1;
			}	
			// The title is built from the method name plus the centre's own term for a plan. For
			// example, a method named Observation gives "Observation from " followed by that term.
			// It is built after MethodID, so a failed read produces a lookup for "-1".
			AssessmentTitle = dbHelper.getMethodFromID(Integer.toString(MethodID),serverID) +" from "+terminology.getAssessmentPlan();
			// As with drafts and templates, an evidence_type_id of 2 means per-criteria.
			PerCriteriaAssessment= (selectedFPA.getInt(selectedFPA.getColumnIndex("evidence_type_id")))==2 ? true : false;
			AssessmentType="draft";
			// A plan-based assessment carries a non-zero ActionTaskID, which later blocks changing
			// the method and criteria type.
			ActionTaskID = selectedFPA.getInt(selectedFPA.getColumnIndex("onefile_id"));
			isWQAssessment=false;
		}
		selectedFPA.close();
	}
	
	private void loadPcCriteriaForTemplate(OneFileDbAdapter dbHelper) {
		// Builds one AssessmentCriteriaPC, titled from Description, and one detailed record,
		// including standardID, per template rule for this learner. DetailedAssessmentCriteria is
		// replaced, while AssessmentCriteriaPC is appended to.
		Cursor criteriaCursor= dbHelper.fetchTemplateCriteriaForLearner(TemplateID,serverID,learner_ID);
		this.DetailedAssessmentCriteria = new ArrayList<selectedRuleRecord>();
		criteriaCursor.moveToFirst();
		while (!criteriaCursor.isAfterLast()) {
			AssessmentCriteriaPC tmpCrit=new AssessmentCriteriaPC(criteriaCursor.getString(criteriaCursor.getColumnIndex("RuleID")),criteriaCursor.getString(criteriaCursor.getColumnIndex("Description")));
			this.AssessmentCriteriaPC.add(tmpCrit);
			// Load Detailed Assessment Criteria
			selectedRuleRecord tmpRuleRecord = new selectedRuleRecord();
			tmpRuleRecord.ruleID=criteriaCursor.getString(criteriaCursor.getColumnIndex("RuleID"));
			tmpRuleRecord.elementID = criteriaCursor.getString(criteriaCursor.getColumnIndex("ElementID"));
			tmpRuleRecord.unitID = criteriaCursor.getString(criteriaCursor.getColumnIndex("UnitID"));
			tmpRuleRecord.standardID = criteriaCursor.getString(criteriaCursor.getColumnIndex("StandardID"));
			this.DetailedAssessmentCriteria.add(tmpRuleRecord);
			criteriaCursor.moveToNext();
		}
		criteriaCursor.close();
	}
	
	private void loadHollisticCriteriaForTemplateOrPlan(OneFileDbAdapter dbHelper) {
		// Same query and detailed records as the per-criteria loader, but the holistic list keeps
		// only rule IDs.
		Cursor criteriaCursor= dbHelper.fetchTemplateCriteriaForLearner(TemplateID,serverID,learner_ID);
		this.DetailedAssessmentCriteria = new ArrayList<selectedRuleRecord>();
		criteriaCursor.moveToFirst();
		while (!criteriaCursor.isAfterLast()) {
			AssessmentCriteria tmpCrit=new AssessmentCriteria(criteriaCursor.getString(criteriaCursor.getColumnIndex("RuleID")));
			this.AssessmentCriteria.add(tmpCrit);
			// Load Detailed Assessment Criteria
			selectedRuleRecord tmpRuleRecord = new selectedRuleRecord();
			tmpRuleRecord.ruleID=criteriaCursor.getString(criteriaCursor.getColumnIndex("RuleID"));
			tmpRuleRecord.elementID = criteriaCursor.getString(criteriaCursor.getColumnIndex("ElementID"));
			tmpRuleRecord.unitID = criteriaCursor.getString(criteriaCursor.getColumnIndex("UnitID"));
			tmpRuleRecord.standardID = criteriaCursor.getString(criteriaCursor.getColumnIndex("StandardID"));
			this.DetailedAssessmentCriteria.add(tmpRuleRecord);
			criteriaCursor.moveToNext();
		}
		criteriaCursor.close();
	}
    
    /**
     * This returns the answer for a specified question
     * @param QuestionID The question ID
     * @return Answer for the question requested
     */
    public String getWrittenAnswerText(String QuestionID) {
    	// Returns the answer of the first entry whose QuestionID matches exactly (case-sensitive),
    	// or "" when no entry matches.
    	for (QuestionAnswerObject answer : WrittenQuestionAnswers) {
    		if(answer.QuestionID.equals(QuestionID)) {
    			return answer.Answer;
    		}
    	}
    	return "";
    }

	public String getAssessorFeedback() {
		return feedbackToAssessor;
	}
	
	public void setAssessorFeedback(String feedbackToSet) {
		feedbackToAssessor = feedbackToSet;
	}

    /**
     * Saves an Answer For a particular question
     * @param position Position of the element in the list
     * @param QuestionID Question ID
     * @param Answer The answer to be saved
     */
    public void saveAnswerForQuestion(Context context, Integer position, String QuestionID, String Answer) {
    	// Updates the matching entry in place, or appends a new one if none matches, and after
    	// each change writes the whole answer list through saveWrittenQuestions, not just the
    	// changed answer.
    	Boolean isAnswerFound=false;
    	AssessmentDAO assessmentDAO = new AssessmentDAO(context);	
    	for (int i=0;i<this.WrittenQuestionAnswers.size();i++) {
    		QuestionAnswerObject answer = this.WrittenQuestionAnswers.get(i);
    		if(answer.QuestionID.equals(QuestionID)) {
    			isAnswerFound = true;
    			if(Answer!="") {
    				answer.Answer=Answer;
    				this.WrittenQuestionAnswers.set(i, answer);
    				saveWrittenQuestions(assessmentDAO, this.serverID);
    			}
    		} 
    	}
    	if(!isAnswerFound) {
    		QuestionAnswerObject answer = new QuestionAnswerObject();
    		answer.QuestionID=QuestionID;
    		if(Answer!="") {
    			answer.Answer=Answer;
    			this.WrittenQuestionAnswers.add(answer);
    			saveWrittenQuestions(assessmentDAO, this.serverID);
    		}
    		
    		
    	}
    }
    
    /**
     * Adds or removes the rule selected / deselected
     * @param RuleIDString The Rule selected/deselected
     * @param RuleTitleString The title of Rule selected/deselected
     * @param detailedRule Detailed Rule needed if not already set
     * @return True if added, False if removed
     */
    public boolean updateSelectedRules(String RuleIDString, String RuleTitleString, selectedRuleRecord detailedRule) {
    	
    	// Toggles a rule: if it is already selected in the live list, it is removed there and from
    	// DetailedAssessmentCriteria; otherwise it is added to both. Matching ignores case. On
    	// removal, detailedRule must be non-null because its ruleID is read.
    	if(checkIfSelected(RuleIDString)) {
    		// Remove rule if already there
    		if(this.PerCriteriaAssessment) {
    			for (int i=0;i<AssessmentCriteriaPC.size();i++) {
        			if(AssessmentCriteriaPC.get(i).RuleID.equalsIgnoreCase(RuleIDString)) {
        				AssessmentCriteriaPC.remove(i);
            		}	
        		}
    		}else {
    			for (int i=0;i<AssessmentCriteria.size();i++) {
        			if(AssessmentCriteria.get(i).RuleID.equalsIgnoreCase(RuleIDString)) {
        				AssessmentCriteria.remove(i);
            		}	
        		}
    		}
    		// Only the first detailed record whose ruleID matches detailedRule.ruleID is removed,
    		// case ignored.
    		for (int x=0;x<this.DetailedAssessmentCriteria.size();x++) {	
    			selectedRuleRecord recordSearch = this.DetailedAssessmentCriteria.get(x);
    			if(recordSearch.ruleID.equalsIgnoreCase(detailedRule.ruleID)) {
    				this.DetailedAssessmentCriteria.remove(x);
    				break;
    			} 
        	}
    		return false;
    	} else {
    		// Added as a new entry to whichever list PerCriteriaAssessment selects. Per-criteria
    		// entries also keep the rule title.
    		if(this.PerCriteriaAssessment) {
    			this.AssessmentCriteriaPC.add(new AssessmentCriteriaPC(RuleIDString,RuleTitleString));
    		}else {
    			this.AssessmentCriteria.add(new AssessmentCriteria(RuleIDString));
    		}
    		this.DetailedAssessmentCriteria.add(detailedRule);
    		return true;
    	}
    	
    }
    
    /**
     * Gets the Local assessment ID (used to lookup evidence)
     * @return Local ID (SQL ID)
     */
    public String getDraftID() {
    	return localID;
    }
    
    /**
     * Gets the One File ID
     * @return OneFile ID
     */
    public String getOneFileID() {
    	return OneFileID;
    }
	
	/**
	 * Adds or removes an evidence record of the assessment's supporting evidence
	 * @return True if added, false if removed
	 */
	public boolean updateEvidenceRecords(EvidenceRecord er) {
		// Toggles an evidence record by EvidenceID. A match is removed and the method returns at
		// once, so the for-each loop never continues over the changed list. With no match, the
		// record is appended and true is returned.
		boolean result = false;
		for(EvidenceRecord evidenceRecord : this.AssessmentEvidence) {
			if (evidenceRecord.EvidenceID==er.EvidenceID) {
				this.AssessmentEvidence.remove(evidenceRecord);
				return result;
			}
		}
		this.AssessmentEvidence.add(er);
		result=true;
		return result;
	}
    
    public boolean AssessmentIsWQAssessment() {
		return this.isWQAssessment;
	}
    
    /**
     * Matches on EvidenceID only, the same test updateEvidenceRecords uses to decide between add
     * and remove.
     */
    public boolean checkIfEvidenceRecordExsists(EvidenceRecord er) {
    	boolean result = false;
		for(EvidenceRecord evidenceRecord : this.AssessmentEvidence) {
			if (evidenceRecord.EvidenceID==er.EvidenceID) {
				result=true;
				return result;
			}
		}	
    	return result;
    }
    
    /**
     * Adds or removes to the Secondary Assessment Methods List
     * @param methodID The method to be added/removed
     * @return True if added, false if removed from the list
     */
    public boolean updateSecodnaryMethod(String methodID) {
    	
    	// Removes only the first occurrence when the ID is present, so a duplicate ID would need
    	// two calls to clear.
    	if (this.SecondaryAssessmentMethods.contains(methodID)) {
    		this.SecondaryAssessmentMethods.remove(this.SecondaryAssessmentMethods.indexOf(methodID));
    		return false;
    	} else {
    		this.SecondaryAssessmentMethods.add(methodID);
    		return true;
    	}
    	
    	
    }
    
    
    /**
     * Sets the assessment visit type
     * @param newVisitType The visit type flag
     */
    public void setAssessmentVisitType(Integer newVisitType) {
    	this.AssessmentVisitType = newVisitType;
    }
    
    /**
     * Gets the visit type flag
     * @return The visit type flag
     */
    public Integer getAssessmentVisitType() {
    	return this.AssessmentVisitType;
    }
    
    /**
     * Sets the assessment travel time
     * @param time 
     */
    public void setAssessmentTravelTime(Integer time) {
    	this.AssessmentTravelTime = time;
    }
    
    /**
     * Gets the assessment travel time
     * @return Integer travel time
     */
    public Integer getAssessmentTravelTime() {
    	return this.AssessmentTravelTime;
    }
    
    /**
     * Sets the assessment time
     * @param time 
     */
    public void setAssessmentTime(Integer time) {
    	this.AssessmentTime = time;
    }
    
    /**
     * Gets the assessment time
     * @return Integer time
     */
    public Integer getAssessmentTime() {
    	return this.AssessmentTime;
    }
    
      /**
     * Sets the assessment date
     * @param newDate 
     */
    public void setAssessmentDate(String newDate) {
    	this.AssessmentDate = newDate;
    }
    
    /**
     * Gets the assessment date
     * @return AssessmentDate
     */
    public Date getAssessmentDate() {
    	Date date;
    	// A null or empty date is first replaced with today's date as day/month/year without zero
    	// padding. For example, 5 March 2024 becomes "5/3/2024", which fmt still parses. A string
    	// that fails to parse yields the current moment instead of throwing.
    	if((this.AssessmentDate==null) || (this.AssessmentDate.equals(""))){
    		Calendar calendar = Calendar.getInstance();
    		int day = calendar.get(Calendar.DAY_OF_MONTH);
    		int year = calendar.get(Calendar.YEAR);
    		int month = calendar.get(Calendar.MONTH)+1;
    		this.AssessmentDate = day+"/"+month+"/"+year;
    	}
    	try
        {
          date = (Date) fmt.parse(this.AssessmentDate);
        } 
        catch (ParseException e)
        {
          date = new Date();
        }
    	return date;
    }
    
    /**
     * Gets the secondary methods list
     * @return Secondary methods ID list
     */
    public ArrayList<String> getSecondaryAssessmentMethods() {
    	return this.SecondaryAssessmentMethods;
    }
    
    /** Sets the assessment method
     * @param MethodID The assessment method
     */
    public void setAssessmentMethod(Integer MethodID) {
    	this.MethodID = MethodID;
    }
    
    /**
     * Gets the assessment method ID
     * @return Assessment method ID
     */
    public Integer getAssessmentMethodID() {
    	return this.MethodID;
    }
    
    /**
     * Checks if the title is valid
     * @return true if valid
     */
    public boolean isTitleValid() {
    	// Whitespace-only titles count as invalid, because trim runs before the empty check.
    	return !(this.getAssessmentTitle().trim().equalsIgnoreCase(""));
    }
    
    /**
     * Checks if the primary method has been set
     * @return true if the primary method has been set.
     */
    public boolean isPrimaryMethodValid() {
    	// The default -1, and 0, both fail this check; any positive method ID passes.
    	return this.MethodID > 0 ? true : false;
    }
    
    /**
     * Checks if the correct amount of criteria selected
     * @param context Pointer to the Android context
     * @return true if valid
     */
    public boolean isCriteriaValid(User currentUser, Context context) {
    	// Reads the centre's AssessmentCriteriaRequired setting. Only the string "1" (case
    	// ignored) combined with zero selected criteria makes the check fail. With no centre row
    	// the setting stays "", and the check passes.
    	boolean result = true;
    	String CriteriaRequired = "";
    	CenterDAO centerDAO = new CenterDAO(context);
    	Cursor criteriaCheck = centerDAO.fetchCentre(currentUser.oneFileID, currentUser.serverID, currentUser.userType);
    	if(criteriaCheck.getCount()>0) {
    		criteriaCheck.moveToFirst();
    		CriteriaRequired = criteriaCheck.getString(criteriaCheck.getColumnIndex("AssessmentCriteriaRequired"));
    	}
    	criteriaCheck.close();
    	if(CriteriaRequired.equalsIgnoreCase("1") && this.getNumberOfSetCriteria()<1) {
    		result = false;
    	}
    	return result;
    }
    
 // Checks if the assessment time needs to get displayed
 	public boolean checkLearnerAssessmentTime(User currentUser, Context context) {
 		// Shows the assessment time only when the centre's learnerAssessmentTime value is above
 		// zero; a missing centre row leaves it at 0, so the result is false.
 		boolean result = false;
 		Integer validate=0;
 		CenterDAO centerDAO = new CenterDAO(context);
 		Cursor centreRecord = centerDAO.fetchCentre(currentUser.oneFileID, currentUser.serverID,currentUser.userType);
 		if(centreRecord.getCount()>0) {
 			centreRecord.moveToFirst();
 			validate= centreRecord.getInt(centreRecord.getColumnIndex("learnerAssessmentTime"));
 		}
 		centreRecord.close();
		if(validate>0) {
			result=true;
		}
 		return result;
 	}
    
    /**
     * Checks if the There is enough data to be synchronised
     * @param syncType NomadConstants.ASSESSMENT_FINISH_ONLINE or NomadConstants.ASSESSMENT_SIGN
     * @param currentUser User logged in
     * @param context Pointer to the Android context
     * @return true if valid or false if not valid
     */
    public boolean checkAssessmentReadyForSync(Integer syncType, User currentUser, Context context) {
    	// ASSESSMENT_FINISH_ONLINE needs a valid title and primary method. ASSESSMENT_SIGN needs
    	// the same, plus enough criteria, except that a learner signing a written-question
    	// assessment skips the criteria check. Any other syncType returns false. For example, an
    	// assessor signing with title "Visit", MethodID 3 and no criteria fails only if the centre
    	// requires criteria.
    	boolean result = true;

    	if(syncType == NomadConstants.ASSESSMENT_FINISH_ONLINE) {
    		if(!this.isTitleValid() || !this.isPrimaryMethodValid()) {
    			result = false;
    		}
    	} else if(syncType == NomadConstants.ASSESSMENT_SIGN) {
    		if ((currentUser.userType == User.LEARNER) && this.AssessmentIsWQAssessment()) {
    			if(!this.isTitleValid() || !this.isPrimaryMethodValid()) {
        			result = false;
        		}
    		} else {
    			if(!this.isTitleValid() || !this.isPrimaryMethodValid() || !this.isCriteriaValid(currentUser, context)) {
        			result = false;
        		}
    		}
    		
    	} else {
    		result = false;
    	}
    	
    	
    	return result;
    }
    
    /**
     * Set the assessment feedback to learner
     * @param newFeed String to be set
     */
    public void setFeedbackToLearner(String newFeed) {
    	this.AssessmentFeedbackToLearner = newFeed;
    }
    
    /**
     * Get the assessment feedback to learner
     * @return String value
     */
    public String getFeedbackToLearner() {
    	return this.AssessmentFeedbackToLearner;
    }
    
    /**
     * Returns true or false if learner feedback completed
     * @return True or False
     */
    public boolean LearnerFeedbackCompleted() {
    	// True when there is non-empty written feedback or a non-zero recorded feedback ID, so
    	// either one alone counts as completed.
    	return ((RecordedFeedbackID !=0 && this.AssessmentFeedbackToLearner!=null && !this.AssessmentFeedbackToLearner.equalsIgnoreCase(""))||
    			((this.AssessmentFeedbackToLearner!=null)&& (!this.AssessmentFeedbackToLearner.equalsIgnoreCase(""))) ||
    			((RecordedFeedbackID!=null) && (RecordedFeedbackID !=0)));
    }
    
    /**
     * Gets the number of Evidence attachments on the criteria list
     * @return Number of evidence records attached
     */
    public Integer getNumberOfEvidenceAttachments() {
    	return this.AssessmentEvidence.size();
    }
    
    /**
     * Set the new written evidence
     * @param evidence String to be set
     */
    public void setWrittenEvidence(String evidence) {
    	this.AssessmentTypedEvidence = evidence;
    }
    
    /**
     * Get the written evidence
     * @return String value
     */
    public String getWrittenEvidence(boolean truncate) {
    	if(truncate) {
    		// Truncation measures the text after Html.fromHtml strips markup. Text of 17
    		// characters or more is cut to its first 17 and ".." is appended, so a 20-character
    		// text returns 19 characters. Null or empty evidence gives "None" here, but "" in the
    		// untruncated form below.
    		return (this.AssessmentTypedEvidence!=null) && (!this.AssessmentTypedEvidence.equalsIgnoreCase("")) ? (Html.fromHtml(this.AssessmentTypedEvidence).toString().length()>=17 ? Html.fromHtml(this.AssessmentTypedEvidence).toString().substring(0, 17)+".." : Html.fromHtml(this.AssessmentTypedEvidence).toString()) : "None";
    	} else {
    		return this.AssessmentTypedEvidence==null ? "" : this.AssessmentTypedEvidence;
    	}
    	
    }
    
    /**
     * Get the assessmentTitle
     * @return String value
     */
    public String getAssessmentTitle() {
    	return this.AssessmentTitle;
    }
    
    /**
     * Set the new title
     * @param Title new title of the assessment
     */
    public void setAssessmentTitle(String Title) {
    	this.AssessmentTitle = Title;
    }
    
    /**
     * Set the recorded feedback ID
     * @param ID ID to be set
     */
    public void setRecordedFeedbackID(Integer ID) {
    	this.RecordedFeedbackID = ID;
    }
    
    /**
     * Gets the recorded feedback ID
     * @return RecordedFeedbackID The recorded feedback ID
     */
    public Integer getRecordedFeedbackID() {
    	return this.RecordedFeedbackID;
    }
    
    /**
     * Add / remove a piece of evidence
     * @param RuleID Rule ID the evidence is to be added/removed from
     * @param er The evidence record to be added/removed
     * @return true if added, false if removed
     */
    public boolean updateEvidenceToPcCriteria(String RuleID, EvidenceRecord er) {
    	// Toggles er on the first rule whose ID matches, case ignored, using contains and indexOf,
    	// which rely on EvidenceRecord.equals rather than on EvidenceID. It returns false both
    	// when the record was removed and when no rule matched, so callers cannot tell those two
    	// cases apart.
    	boolean result=false;
    	for(int i=0; i< this.AssessmentCriteriaPC.size();i++) {
    		if(this.AssessmentCriteriaPC.get(i).RuleID.equalsIgnoreCase(RuleID)) {
    			if(this.AssessmentCriteriaPC.get(i).Evidence.contains(er)) {
    				this.AssessmentCriteriaPC.get(i).Evidence.remove(this.AssessmentCriteriaPC.get(i).Evidence.indexOf(er));
    				result=false;
    			} else {
    				this.AssessmentCriteriaPC.get(i).Evidence.add(er);
    				result=true;
    			}
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Returns whether an assessment method has been selected
     * @param MethodID The ID of the method to be checked
     * @return True if selected, otherwise false
     */
    public boolean checkIfAssessmentMethodIsSelected(Integer MethodID) {
    	// Compares with Integer.equals, so values are matched by number rather than by object
    	// identity.
    	return (this.MethodID.equals(MethodID));
    }
    
    /**
    * Returns whether a piece of evidence has been selected for a rule
    * @param RuleID The ID being searched
    * @param er Evidence requested to be checked
    * @return True if selected, otherwise false
    */
    public boolean checkIfEvidenceIsSelectedInPcRule(String RuleID, EvidenceRecord er) {
    	// Searches every rule whose ID matches and compares evidence by EvidenceID, so a record
    	// counts as selected under any such rule.
    	for(int i=0; i< this.AssessmentCriteriaPC.size();i++) {
    		if(this.AssessmentCriteriaPC.get(i).RuleID.equalsIgnoreCase(RuleID)) {
    			for(int x=0; x<this.AssessmentCriteriaPC.get(i).Evidence.size();x++) {
    				if (this.AssessmentCriteriaPC.get(i).Evidence.get(x).EvidenceID == er.EvidenceID) {
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Returns whether a piece of criteria has been selected
     * @param RuleIDString The ID being searched
     * @return True if selected, otherwise false
     */
    public boolean checkIfSelected(String RuleIDString) {
    	// Searches only the live list chosen by PerCriteriaAssessment. A rule held only in the
    	// other list is reported as not selected.
    	boolean isSelected = false;
    	if(this.PerCriteriaAssessment) {
    		for(int i=0; i< this.AssessmentCriteriaPC.size();i++) {
        		if(this.AssessmentCriteriaPC.get(i).RuleID.equalsIgnoreCase(RuleIDString)) {
        			isSelected=true;
        		}
        	}
    	} else {
    		for(int i=0; i< this.AssessmentCriteria.size();i++) {
        		if(this.AssessmentCriteria.get(i).RuleID.equalsIgnoreCase(RuleIDString)) {
        			isSelected=true;
        		}
        	}
    	}
    	 	
    	return isSelected;
    }
    
    /**
     * Checks whether a criteria has childen (i.e unit has no elements)
     * @param ElementID The ID being searched
     * @param mode 1 or 3 - match on element ID, 2 - match on unit ID
     * @return True if selected, otherwise false
     */
    public boolean checkIfDetailedAssessmentCriteriaHasChild(String ElementID, Integer mode) {
    	// Returns true as soon as any detailed record matches. Modes 1 and 3 compare elementID,
    	// mode 2 compares unitID, all ignoring case. Any other mode, or an empty list, returns
    	// false.
    	boolean result=true;
    	for (int x=0;x<DetailedAssessmentCriteria.size();x++) {	
			selectedRuleRecord childCheck = DetailedAssessmentCriteria.get(x);
			if(mode==1) {
				if(childCheck.elementID.equalsIgnoreCase(ElementID)) {
					return result;
				}	
			} else if (mode==2) {
				if(childCheck.unitID.equalsIgnoreCase(ElementID)) {
					return result;
				}	
			} else if (mode==3) {
				Log.i(TAG, "///// childCheck.elementID: " + childCheck.elementID + " --- ElementID: " + ElementID);
				if(childCheck.elementID.equalsIgnoreCase(ElementID)) {
					return result;
				}	
			}
			
    	}
    	return false;
    }
    
    /** 
     * Returns true or false if the method list contains an element
     * @param ID  ID to be searched
     * @return true if contains ID, otherwise false
     */
    public boolean checkIfSecondaryMethodSelected (String ID) {
    	return this.SecondaryAssessmentMethods.contains(ID);
    }
	
	/**
	 * Return the criteria selected
	 * @return ArrayList
	 */
	public ArrayList<AssessmentCriteriaPC> getPcCriteriaData() {
		return this.AssessmentCriteriaPC;
	}
    
    /**
     * Get the total number of criteria ticked
     * @return Integer count
     */
    public Integer getNumberOfSetCriteria() {
    	// Counts only the live list, so after switching PerCriteriaAssessment without
    	// criteriaTypeChanged the count reflects the other, possibly stale, list.
    	return this.PerCriteriaAssessment ? this.AssessmentCriteriaPC.size() : this.AssessmentCriteria.size();
    }
    
    /**
     * Set the criteria type for the assessment
     * @param AssessmentType NomadConstants.PER_CRITERIA for per criteria, otherwise holistic
     */
    public void setAssessmentType(Integer AssessmentType) {
    	// Changes only PerCriteriaAssessment, not the AssessmentType string field. Call
    	// criteriaTypeChanged afterwards to rebuild the newly live list from the other one.
    	if(AssessmentType == NomadConstants.PER_CRITERIA) {
    		this.PerCriteriaAssessment=true;
    	} else {
    		this.PerCriteriaAssessment=false;
    	}
    }
    
    /**
     * Get the criteria type for the assessment
     * @return Integer criteria type
     */
    public Integer getAssessmentType() {
    	// Derived from PerCriteriaAssessment, not from the AssessmentType field.
    	return this.PerCriteriaAssessment ? NomadConstants.PER_CRITERIA : NomadConstants.HOLISTIC;
    }
    
    //////////LOAD CRITERIA / DETAILED ASSESSMENT CRITERIA /////////
    
    private void loadSecondaryMethods(OneFileDbAdapter dbHelper) {
		// Appends each stored Assessment_method_description for this draft, the same column
		// insertSecondaryMethods writes.
		Cursor secMethodsCursor = dbHelper.fetchDraftSecondaryEvidence(this.localID,this.serverID);
		secMethodsCursor.moveToFirst();
		while (!secMethodsCursor.isAfterLast()) {
			this.SecondaryAssessmentMethods.add(secMethodsCursor.getString(secMethodsCursor.getColumnIndex("Assessment_method_description")));
			secMethodsCursor.moveToNext();
		}
		secMethodsCursor.close();
	}
    
    /**
     * Walks the draft's rules once, building either a holistic entry or a per-criteria entry with
     * its evidence, and always a detailed record. The detailed records loaded here carry no
     * standardID, unlike the template loaders.
     */
    private void loadCriteria(Context context, OneFileDbAdapter dbHelper, boolean perCriteria) {
    	Log.i (TAG, "/// loadCriteria: perCriteria: " + perCriteria);
    	AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		Cursor criteriaCursor= dbHelper.fetchDraftCriteria(this.localID,this.serverID); 
		criteriaCursor.moveToFirst();
	
		while (!criteriaCursor.isAfterLast()) {
			if(perCriteria) {
				AssessmentCriteriaPC tmpCrit=new AssessmentCriteriaPC(criteriaCursor.getString(criteriaCursor.getColumnIndex("RuleID")),criteriaCursor.getString(criteriaCursor.getColumnIndex("Description")));
				// Load Per criteria evidence
				Cursor evidenceForRule = assessmentDAO.getPerCriteriaEvidenceForAssessment(localID,Integer.toString(this.serverID),criteriaCursor.getString(criteriaCursor.getColumnIndex("RuleID")));
				// Per-criteria evidence is read with a second cursor for each rule and closed
				// before the next rule, so only one evidence cursor is open at a time.
				if(evidenceForRule.getCount()>0) {
					evidenceForRule.moveToFirst();
					while (!evidenceForRule.isAfterLast()) {
						EvidenceRecord newEvidenceRecord = new EvidenceRecord();
						newEvidenceRecord.EvidenceID = evidenceForRule.getInt(evidenceForRule.getColumnIndex("_id"));
						newEvidenceRecord.EvidenceTitle = evidenceForRule.getString(evidenceForRule.getColumnIndex("fileTitle"));
						newEvidenceRecord.Type = evidenceForRule.getString(evidenceForRule.getColumnIndex("type"));
						tmpCrit.Evidence.add(newEvidenceRecord);
						evidenceForRule.moveToNext();
					}
				}
				evidenceForRule.close();
				this.AssessmentCriteriaPC.add(tmpCrit);
			} else {
				this.AssessmentCriteria.add(new AssessmentCriteria(criteriaCursor.getString(criteriaCursor.getColumnIndex("RuleID"))));
			}
			// Load Detailed Assessment Criteria
			selectedRuleRecord tmpRuleRecord = new selectedRuleRecord();
			// Added in the same order as the criteria entries, which keeps the two lists in step.
			tmpRuleRecord.ruleID=criteriaCursor.getString(criteriaCursor.getColumnIndex("RuleID"));
			tmpRuleRecord.elementID = criteriaCursor.getString(criteriaCursor.getColumnIndex("ElementID"));
			tmpRuleRecord.unitID = criteriaCursor.getString(criteriaCursor.getColumnIndex("UnitID"));
			this.DetailedAssessmentCriteria.add(tmpRuleRecord);
			criteriaCursor.moveToNext();	
		}
		criteriaCursor.close();		
	}
	
	/** Loads assessment evidence into the assessment class
	 * @param dbHelper
	 */
	private void loadAssessmentEvidence(OneFileDbAdapter dbHelper) {
		// Evidence records are built with ID, title and type only; any other EvidenceRecord fields
		// keep their defaults.
		Cursor evidenceCursor = dbHelper.fetchDraftEvidence(this.localID,this.serverID);
		evidenceCursor.moveToFirst();
		while (!evidenceCursor.isAfterLast()) {
			EvidenceRecord newEvidenceRecord = new EvidenceRecord();
			newEvidenceRecord.EvidenceID = evidenceCursor.getInt(evidenceCursor.getColumnIndex("_id"));
			newEvidenceRecord.EvidenceTitle = evidenceCursor.getString(evidenceCursor.getColumnIndex("fileTitle"));
			newEvidenceRecord.Type = evidenceCursor.getString(evidenceCursor.getColumnIndex("type"));
			this.AssessmentEvidence.add(newEvidenceRecord);
			evidenceCursor.moveToNext();
		}
		evidenceCursor.close();
		
	}
	
	/**
	 * Looks up the written questions and answers of the assessment open in the editor
	 * @param AssessmentID Not used; the lookup uses AssessmentEditorActivity.id
	 * @return List of questions and answers
	 */
	private List<QuestionAnswerObject> getWrittenQuestions(Context context, String AssessmentID, String ServerID, OneFileDbAdapter dbHelper) {
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		String LocalAnswer;
		List<QuestionAnswerObject> WrittenQuestionAnswers  = new LinkedList<QuestionAnswerObject>();
		// The AssessmentID argument is ignored; the query keys on the static
		// AssessmentEditorActivity.id.
		Cursor returnedQuestions  = assessmentDAO.fetchWrittenQuestions(AssessmentEditorActivity.id.toString(), ServerID);
		if(returnedQuestions.getCount()>0) {
			returnedQuestions.moveToFirst();
			while (!returnedQuestions.isAfterLast()) {
					String QuestionID = returnedQuestions.getString(returnedQuestions.getColumnIndex("questionID"));
					LocalAnswer = returnedQuestions.getString(returnedQuestions.getColumnIndex("answer"));
					QuestionAnswerObject answer = new QuestionAnswerObject();
					answer.QuestionID=QuestionID;
					// A null answer becomes "", so getWrittenAnswerText never returns null for a
					// question loaded here.
					if (LocalAnswer == null) {
						LocalAnswer  = "";
		    		}
					answer.Answer=LocalAnswer;	
					WrittenQuestionAnswers.add(answer);
					returnedQuestions.moveToNext();
				}
			}
			returnedQuestions.close();
		return WrittenQuestionAnswers;
	}
    
    //////////SAVE ASSESSMENT TO DATABASE OPERATIONS /////////
    
    private void checkAssessmentDate(){
    	Log.i(TAG, "/// AssessmentDate is already: " + AssessmentDate);
    	// Only null is replaced; an empty string is left as it is. The date is rebuilt from
    	// today's day, month and year with the deprecated Date constructor, so the stored value
    	// has no time part, for example "05/03/2024".
    	if (this.AssessmentDate==null) {
    		Calendar calendar = Calendar.getInstance();
        	
    		int AssessmentDay = calendar.get(Calendar.DATE);
    		int AssessmentMonth = calendar.getTime().getMonth();
    		int AssessmentYear = 1900 + calendar.getTime().getYear();
    		
    		Date newAssessmentDeadlineDate = new Date(AssessmentYear - 1900, AssessmentMonth, AssessmentDay);
    		this.AssessmentDate = fmt.format(newAssessmentDeadlineDate);
    		Log.i(TAG, "/// Setting AssessmentDate to: " + this.AssessmentDate);
    	}
	}
    
    /**
     * Checks if the assessment has a OneFile ID
     * @return true if the OneFile ID is set
     */
    public boolean isDraftAssessment() {
    	// True once OneFileID holds any non-empty value.
    	return !this.OneFileID.equals("");
    }
    
 // Checks if the assessment method and criteria type may still be changed
 	public boolean checkIfAssmentMethodAndTypeCanBeChanged(Context context) {
 		// Locks the method and criteria type when the saved row already has a remote ID, when a
 		// template is attached (TemplateID other than "0"), or when an action task is attached
 		// (ActionTaskID non-zero). Any one of the three is enough. The database lookup runs only
 		// when localID is non-empty.
 		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
 		boolean canBeChanged=true;
 		// Check if Assessment already has a OneFile ID
 		if(!this.localID.equals("") &&(assessmentDAO.checkIfAssessmentHasOneFileId(this.localID,Integer.toString(this.serverID)))) {
 			canBeChanged = false;
 		} 
 		// Check if Assessment has template attached
 		if(!this.TemplateID.equals("0")) {
 			canBeChanged = false;
 		}
 		// Check if Assessment has task attached
 		if(this.ActionTaskID!=0) {
 			canBeChanged = false;
 		}
 		return canBeChanged;
 	}
 	
 	/**
 	 * Rebuilds the newly live criteria list from the other list, so PerCriteriaAssessment must
 	 * already hold the new mode. Moving to per-criteria looks up each rule's title through
 	 * QualsDAO. Moving to holistic keeps only rule IDs, so any per-criteria evidence is not
 	 * carried over into the holistic list.
 	 */
 	public void criteriaTypeChanged(Context context, Integer serverID) {
 		QualsDAO qualDAO = new QualsDAO(context);
 		if(this.PerCriteriaAssessment) {
 			this.AssessmentCriteriaPC = new ArrayList<AssessmentCriteriaPC>();
 			for(int i=0;i<this.AssessmentCriteria.size();i++) {
 				String ruleTitle = qualDAO.getRuleTitleFromID(this.AssessmentCriteria.get(i).RuleID,Integer.toString(serverID));
 				AssessmentCriteriaPC tmpCriteria = new AssessmentCriteriaPC(this.AssessmentCriteria.get(i).RuleID,ruleTitle);
 				this.AssessmentCriteriaPC.add(tmpCriteria);
 			}
 		} else {
 			this.AssessmentCriteria = new ArrayList<AssessmentCriteria>();
 			for(int i=0;i<this.AssessmentCriteriaPC.size();i++) {
 				AssessmentCriteria tmpCriteria = new AssessmentCriteria(this.AssessmentCriteriaPC.get(i).RuleID);
 				this.AssessmentCriteria.add(tmpCriteria);
 			}
 		}
 		System.out.println("My size is changed Shuur: " + this.AssessmentCriteriaPC.size());
 	}
    
 	/**
 	 * The device UUID string from DeviceUuidFactory is what createEncryptedSignature passes to the
 	 * Crypto constructor.
 	 */
 	private String getID(Context context) {
 		DeviceUuidFactory getID = new DeviceUuidFactory(context); // gets the device UUID
 		UUID ID = getID.getDeviceUuid(); 
 		return ID.toString();
 	}
 	
 	/**
 	 * Turns a null deadline into "" so the DAO receives a string.
 	 */
 	private void checkAssessmentDeadline(){
 		if (this.AssessmentDeadline==null) {
 			this.AssessmentDeadline="";
     	}
 	}
	   
     /**
      * Runs the delete call for this assessment first, then writes one row per secondary method
      * through SQLCipher's InsertHelper, using prepareForInsert, bind and execute for each row.
      * Because of that order, a re-save writes the current list rather than adding to earlier
      * rows. The helper is closed after the loop.
      */
     private void insertSecondaryMethods (int assessment_id_int, OneFileDbAdapter dbHelper){
    	// Insert secondary Assessment Methods
  		dbHelper.deleteAssessmentSecondaryMethods(assessment_id_int, this.serverID);
  		DatabaseUtils.InsertHelper iHelpSecondaryMethods = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "assessment_secondary_methods");
  		for (int x=0;x<this.SecondaryAssessmentMethods.size();x++) {	
  			iHelpSecondaryMethods.prepareForInsert();
  			// Column indexes are looked up by name for every row; the bound values are the row ID,
  			// the method string and serverID.
  			iHelpSecondaryMethods.bind(iHelpSecondaryMethods.getColumnIndex("Assessment_id"), assessment_id_int);
  			iHelpSecondaryMethods.bind(iHelpSecondaryMethods.getColumnIndex("Assessment_method_description"), this.SecondaryAssessmentMethods.get(x).toString());
  			iHelpSecondaryMethods.bind(iHelpSecondaryMethods.getColumnIndex("serverID"), this.serverID.intValue());
  			iHelpSecondaryMethods.execute();
  		}
  		iHelpSecondaryMethods.close();
      }
      
      private void insertAssessmentRules(int assessment_id_int, AssessmentDAO assessmentDAO) {
  		// delete assessment rules
  		assessmentDAO.deleteAssessmentRules(assessment_id_int, this.serverID);
  		// Insert assessment rules
 		for (int x=0;x<this.DetailedAssessmentCriteria.size();x++) {
 			// Each ruleID goes through Integer.parseInt, so a non-numeric rule ID throws
 			// NumberFormatException partway through the save.
 			assessmentDAO.insertOrUpdateAssessmentRules(assessment_id_int, Integer.parseInt(this.DetailedAssessmentCriteria.get(x).ruleID), this.serverID);
 		}
      }
      
      private void insertAssessmentEvidence(int assessment_id_int, AssessmentDAO assessmentDAO) {
  		// delete assessment evidence mapping table
  		assessmentDAO.deleteAssessmentEvidenceRecord(assessment_id_int, this.serverID);
  		// Insert assessment evidence mapping table
  		for (int x=0;x<this.AssessmentEvidence.size();x++) {
  			// One mapping row per evidence entry, keyed by EvidenceID, written after the delete
  			// call above.
  			assessmentDAO.insertAssessmentEvidenceRecord(assessment_id_int,this.AssessmentEvidence.get(x).EvidenceID, this.serverID);
  		}
      }
      
      /**
       * Does nothing for holistic assessments. For per-criteria ones it runs the delete call, then
       * writes one row per evidence record per rule with the rule ID parsed as an integer; a rule
       * with three records produces three rows.
       */
      private void updatePCEvidence(int assessment_id_int, AssessmentDAO assessmentDAO) {
  		if(this.PerCriteriaAssessment) {
  			// delete Assessment PC criteria and Evidence Tied to Assessment
  			assessmentDAO.deleteAssessmentPerCriteriaEvidence(assessment_id_int, this.serverID);
  			// Insert the evidence of each per criteria rule
  			for(int x=0; x< this.AssessmentCriteriaPC.size();x++) {
  				for(int i=0; i<this.AssessmentCriteriaPC.get(x).Evidence.size();i++) {
  					assessmentDAO.insertAssessmentPerCriteriaEvidence(assessment_id_int,this.AssessmentCriteriaPC.get(x).Evidence.get(i).EvidenceID,Integer.parseInt(this.AssessmentCriteriaPC.get(x).RuleID),this.learner_ID,this.serverID);
  				}
  			}
  			
  		}
  		System.out.println("My size is now updated to: " + this.AssessmentCriteriaPC.size());
      }
      
      /**
       * Saves all the questions and answers into the database
       */
      private void saveWrittenQuestions(AssessmentDAO assessmentDAO, Integer serverID) {
    		
    		// Writes every answer in the list, keyed by the static AssessmentEditorActivity.id, so
    		// each save rewrites all answers and not just the changed one.
    		for (QuestionAnswerObject answer : this.WrittenQuestionAnswers) {
    			Log.i (TAG, "/// answer.Answer: " + answer.Answer);
    			Log.i (TAG, "/// answer.QuestionID: " + answer.QuestionID);
    			assessmentDAO.SaveWrittenQuestion(AssessmentEditorActivity.id.toString(), answer.Answer, answer.QuestionID, Integer.toString(serverID));
    		}
    		
    	}
      
      /**
       * Scales the signature to 360 pixels wide and keeps its aspect ratio. For example, a 720x300
       * bitmap gives scale 0.5 and a 360x150 result.
       */
      private Bitmap processBitmap(Bitmap signedSignature) {
    	  int newWidth = 360;
    	  float scale = (float) newWidth / signedSignature.getWidth();

    		Matrix matrix = new Matrix();
    		matrix.postScale(scale, scale); // set scale

    		Paint paint = new Paint();
    		paint.setAntiAlias(true);
    		paint.setFilterBitmap(true);
    		paint.setDither(true);

    		Integer height = (int) (signedSignature.getHeight() * scale);
    		Integer width = (int) (signedSignature.getWidth() * scale);
    		Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // new bitmap

    		Canvas mCanvas = new Canvas(mBitmap);
    		mCanvas.drawBitmap(signedSignature, width, height, paint);
    		// The returned bitmap is built from the original through the scale matrix with
    		// filtering on.
    		signedSignature = Bitmap.createBitmap(signedSignature,0,0,signedSignature.getWidth(),signedSignature.getHeight(),matrix,true);
    		return signedSignature;
      }
      
      /**
       * Writes the scaled signature as a PNG to a temporary path, records the key material for
       * this assessment, encrypts the temporary file into the localID-named file, and deletes the
       * temporary file. Below API level 11, a generated DES key is stored Base64-encoded with an
       * empty string beside it. Otherwise, Crypto is seeded with the device UUID and its IV and
       * salt are stored as uppercase hex.
       */
      @SuppressLint("TrulyRandom")
      private void createEncryptedSignature(Context context,  Bitmap signedSignature, User currentUser, OneFileDbAdapter dbHelper) {
    	  
    	  AssessmentDAO assessmentDAO = new AssessmentDAO(context);
    	  EvidenceDAO evidenceDAO = new EvidenceDAO(context);
    	 
    	 signedSignature = processBitmap(signedSignature);
    	 
         ContextWrapper cw = new ContextWrapper(context);
         File directory = cw.getDir("signatures", Context.MODE_PRIVATE);

         try {
             // The temporary file sits next to the signatures directory path, not inside it,
             // because the name is appended to the path with no separator.
             FileOutputStream out = new FileOutputStream(directory.getAbsolutePath()+ "tmp.png");
              signedSignature.compress(Bitmap.CompressFormat.PNG, 100, out);
              out.close();
       } catch (IOException e) {
             e.printStackTrace();
       }
	
       Crypto crypto =new Crypto(getID(context));
       SecretKey key = null;
       DesEncrypter encrypter = null;
       // The same API check decides the encryption method again further down, so the stored key
       // material always matches the method used on the file.
       if (Build.VERSION.SDK_INT<11) {
    	   try {
    	     key = KeyGenerator.getInstance("DES").generateKey();
    	     encrypter = new DesEncrypter(key); //using DesEncrypter

    	   } catch (Exception e) {
    	     e.printStackTrace();
    	   }
    	   
    	   // The cypher key is stored in the database against the assessment
           byte[] keyAsBytes = key.getEncoded();
           // Android's Base64 with flag 0 is Base64.DEFAULT.
           String keyAsBase64String = Base64.encodeToString(keyAsBytes, 0);
           String iv = "";
           // On this path the third argument is the Base64 key and the fourth is an empty string;
           // the newer path passes the IV and salt in those positions.
           evidenceDAO.createEncryptedSignatureRecord(Integer.parseInt(this.localID),this.serverID,keyAsBase64String,iv,currentUser.oneFileID);
    	   
       } else {
    	   
    	   try {
    		     crypto.setupEncrypt();

    		   } catch (Exception e) {
    		     e.printStackTrace();
    		   }
 		   // Hex.encodeHex gives lowercase digits, which are uppercased with Locale.US so the
 		   // result does not depend on the device locale; a byte 0xAB becomes "AB".
 		   String iv = new String(Hex.encodeHex(crypto.getInitVec())).toUpperCase(Locale.US);
 		   String salt = new String(Hex.encodeHex(crypto.getSalt())).toUpperCase(Locale.US);
           // Initialisation Vector and salt are stored in the database against the assessment
           assessmentDAO.deleteSignatureRecord(Integer.parseInt(this.localID),this.serverID);
           evidenceDAO.createEncryptedSignatureRecord(Integer.parseInt(this.localID),this.serverID,iv, salt, currentUser.oneFileID);
    	   
       }
       
       File tempFile = new File(directory.getAbsolutePath()+ "tmp.png");
       // The encrypted output is named after localID, so each assessment has its own signature
       // file and signing again overwrites it.
       File file = new File(directory.getAbsolutePath()+ this.localID+".png");
      
       if (Build.VERSION.SDK_INT<11) {
    	   try{
    		   encrypter.encrypt(new FileInputStream(tempFile), new FileOutputStream(file));
    	   } catch (Exception e) {
    		   e.printStackTrace();
    	   }
       } else {
    	   try {
    		   crypto.WriteEncryptedFile(tempFile,file);
    		} catch( Exception e ) {
       		 e.printStackTrace();
       	   }
       }
       // The unencrypted temporary PNG is deleted whether or not encryption succeeded.
       if(tempFile.exists()) {
	    	tempFile.delete();
       }
       
      }
      
      /**
       * Writes the scaled signature as an unencrypted PNG named after localID beside the
       * signatures directory path, then replaces this assessment's signature record.
       */
      private void createSignature(Context context,  Bitmap signedSignature, User currentUser, OneFileDbAdapter dbHelper) {
    	  
    	  AssessmentDAO assessmentDAO = new AssessmentDAO(context);
    	  EvidenceDAO evidenceDAO = new EvidenceDAO(context);
    			  
     	 signedSignature = processBitmap(signedSignature);
     	 
          ContextWrapper cw = new ContextWrapper(context);
          File directory = cw.getDir("signatures", Context.MODE_PRIVATE);

          try {
              FileOutputStream out = new FileOutputStream(directory.getAbsolutePath()+ this.localID+".png");
               signedSignature.compress(Bitmap.CompressFormat.PNG, 100, out);
               out.close();
        } catch (IOException e) {
              e.printStackTrace();
        }
        
        // Delete, then create, so only one signature record remains for the assessment.
        assessmentDAO.deleteSignatureRecord(Integer.parseInt(this.localID),this.serverID);
        evidenceDAO.createSignatureRecord(Integer.parseInt(this.localID),this.serverID, currentUser.oneFileID);
       }
      
     /**
      * An empty localID means no row exists yet; the save methods use this to choose between
      * create and update.
      */
     private boolean isNewAssessment() {
		return this.localID.equalsIgnoreCase("");
     }
	  
			
}
