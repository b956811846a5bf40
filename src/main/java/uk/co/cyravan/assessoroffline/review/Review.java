/*
 * Holds one learner review in memory: review dates, feedback texts, signatures as bytes and
 * bitmaps, per-unit rows and attached evidence IDs. It moves that data to and from the local
 * SQLite store through AssessmentDAO and one raw query. A usual load builds the object with the
 * adapter constructor for defaults, calls loadReview to fill it from the review row, signatures,
 * optional employer details and evidence, and then fills units with loadUnitsForReview, or with
 * setUpUnitsForNewReview for a new review. loadReview runs each stored date through
 * convertDateFormat with the pair yyyy/MM/dd then dd/MM/yyyy, and changeDateToDatabaseFormat runs
 * the reverse pair, so it must be called before dates are written back. equals and hashCode
 * compare the same fields, and neither looks at the employer fields or the mobile visit ID.
 */
package uk.co.cyravan.assessoroffline.review;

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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.data.ReviewEvidenceRecord;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;

public class Review {
	
	/**
	 * Row key of the review in the local table, read from the _id column by loadReview;
	 * saveEvidence uses it as the key for evidence rows.
	 */
	private Integer localID;
	private Integer oneFileID;
	private Integer reviewID;
	private Integer serverID;
	private Integer learnerID;
	private String learnerName;
	/**
	 * ALN and ASN start at -2 in the adapter constructor and are overwritten from the aln and asn
	 * columns by loadReview.
	 */
	private Integer ALN;
	private Integer ASN;
	private Integer assessorID;
	private String assessorName;
	/**
	 * Starts as NomadConstants.REVIEW_STATUS_ID_NOT_SET and is replaced from the status_id column
	 * on load.
	 */
	private Integer status;
	/**
	 * Starts at 0 and is loaded from the sync column; the object itself never changes it
	 * otherwise.
	 */
	private Integer sync;
	private String scheduledReview;
	private String actualReview;
	private String lastReview;
	private Integer progress;
	/**
	 * Filled by loadReview from the assessor_feedback column, and tested by
	 * learnerFeedbackCompleted.
	 */
	public String feedbackToLearner = "";
	public String agreedAction = "";
	public String reviewForAllUnits = "";
	/**
	 * loadReview sets this to true only when both an assessor sign date and an assessor signature
	 * are stored, to false when the date is stored but the signature is not, and leaves it
	 * unchanged when no date is stored.
	 */
	private Boolean signitureFound = false;
	
	/**
	 * Not read from the review row; loadReview puts the assessor_feedback column into
	 * feedbackToLearner instead, so this keeps the empty string from the constructor unless
	 * setAssessorFeeback is called.
	 */
	private String assessorFeedback;
	public String learnerFeedback = "";
	private Integer assessorFeedbackID;
	private Integer learnerFeedbackID;
	
	/**
	 * Raw signature bytes, written as a side effect of convertBase64ToBitmap for the matching
	 * signer type, and turned back into text with convertBytesToBase64.
	 */
	private byte[] assessorSig;
	private byte[] learnerSig;
	public byte[] employerSig;
	
	/**
	 * Decoded signature images; loadReview stores the bitmap that convertBase64ToBitmap returns
	 * here.
	 */
	private Bitmap assessorSigImg;
	private Bitmap learnerSigImg;
	public Bitmap employerSigImg;
	
	private String learnerSignedDate;
	private String assessorSignedDate;
	public String employerSignedDate;
	public String employerName;
	
	/**
	 * A LinkedList after the adapter constructor and an ArrayList after the copy constructor; both
	 * loaders append to it without clearing it first.
	 */
	public List<ReviewUnit> units;
	/**
	 * Evidence attached to the review, keyed by evidenceID; updateEvidenceRecords adds or removes
	 * entries and saveEvidence writes them out.
	 */
	public ArrayList<ReviewEvidenceRecord> reviewEvidence = new ArrayList<ReviewEvidenceRecord>();
	
	/**
	 * 0 means no employer is stored on the review; loadEmployerReviewInformation relies on that
	 * value to fall back to the learner's employer.
	 */
	public Integer employerID = 0;
	public String employerFeedback;
	public Integer employerFeedbackID;

	
	public Integer getEmployerID() {
		return employerID;
	}

	public void setEmployerID(Integer employerID) {
		this.employerID = employerID;
	}

	public String getEmployerFeedback() {
		return employerFeedback;
	}

	public void setEmployerFeedback(String employerFeedback) {
		this.employerFeedback = employerFeedback;
	}

	public Integer getEmployerFeedbackID() {
		return employerFeedbackID;
	}

	public void setEmployerFeedbackID(Integer employerFeedbackID) {
		this.employerFeedbackID = employerFeedbackID;
	}

	public String getEmployerSignedDate() {
		return employerSignedDate;
	}

	public void setEmployerSignedDate(String employerSignedDate) {
		this.employerSignedDate = employerSignedDate;
	}

	public byte[] getEmployerSig() {
		return employerSig;
	}

	public void setEmployerSig(byte[] employerSig) {
		this.employerSig = employerSig;
	}

	public Bitmap getEmployerSigImg() {
		return employerSigImg;
	}

	public void setEmployerSigImg(Bitmap employerSigImg) {
		this.employerSigImg = employerSigImg;
	}

	public String getEmployerName() {
		return employerName;
	}

	public void setEmployerName(String employerName) {
		this.employerName = employerName;
	}

	/**
	 * Set to 0 by the adapter constructor and again by loadReview.
	 */
	public Integer mobileVisitID;

	public void setUnits(List<ReviewUnit> tasks){
		units = tasks; 
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
	 */
	public void removeUnitAtIndex(int index){
		units.remove(index);
	}
	
	public void setFeedbackToLearner(String newFeed){
		feedbackToLearner = newFeed;
	
	}
	
	public String getFeedbackToLearner(){
		return feedbackToLearner;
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
	
	public Integer getMobileVisitID() {
		return mobileVisitID;
	}


	public void setLocalID(Integer localID) {
		this.localID = localID;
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

	public String getLearnerSignedDate() {
		return learnerSignedDate;
	}

	public String getAssessorSignedDate() {
		return assessorSignedDate;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getAssessorID() {
		return assessorID;
	}

	public Integer getSync() {
		return sync;
	}

	public void setLearnerID(Integer learnerID) {
		this.learnerID = learnerID;
	}

	public void setAssessorFeeback(String assessorFeeback) {
		this.assessorFeedback = assessorFeeback;
	}

	public void setLearnerName(String learnerName) {
		this.learnerName = learnerName;
	}

	public void setAssessorName(String assessorName) {
		this.assessorName = assessorName;
	}

	public void setLearnerSignedDate(String learnerSignedDate) {
		this.learnerSignedDate = learnerSignedDate;
	}

	public void setAssessorSignedDate(String assessorSignedDate) {
		this.assessorSignedDate = assessorSignedDate;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getServerID() {
		return serverID;
	}
	
	public void setServerID(Integer serverID) {
		this.serverID = serverID;
	}
	public void setAssessorID(Integer assessorID) {
		this.assessorID = assessorID;
	}

	public void setSync(Integer sync) {
		this.sync = sync;
	}

	public void setMobileVisitID(Integer mobileVisitID) {
		this.mobileVisitID = mobileVisitID;
	}
	
	/**
	 * Matches on evidenceID alone, with ==, so the other fields of the two records play no part;
	 * an empty list gives false.
	 */
	public boolean checkIfEvidenceRecordExsists(ReviewEvidenceRecord er){
		for (ReviewEvidenceRecord evidenceRecord : reviewEvidence) {
			if (evidenceRecord.evidenceID == er.evidenceID) {
				return true;
			} 
		}
		
		return false;
	}
	
	/**
	 * Calls the DAO delete for the given ID first and then one insert per record, in list order;
	 * with an empty list only the delete runs.
	 */
	private void insertAssessmentEvidence(int assessment_id_int, AssessmentDAO assessmentDAO){
		assessmentDAO.deleteAssessmentPlanEvidenceRecord(assessment_id_int);
		
		for (int x = 0; x < reviewEvidence.size(); x++) {
			assessmentDAO.insertAssessmentPlanEvidenceRecord(assessment_id_int, reviewEvidence.get(x).evidenceID);
		}
	}
	
	/**
	 * The local ID, not the server ID passed in, keys the evidence rows, and it must be set
	 * because it is unboxed to int; the server ID is only stored on the object.
	 */
	public void saveEvidence(Context context, Integer serverID){
		
		this.serverID = serverID;
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		insertAssessmentEvidence(getLocalID(), assessmentDAO);
		
	}
	
	/**
	 * Appends every matching row to reviewEvidence without clearing it first, so loading twice
	 * gives duplicate records; on an empty result the loop body does not run.
	 */
	public void loadEvidence(OneFileDbAdapter dbHelper, String planLocalID) {

		String[] params = { planLocalID };
		String MY_QUERY = "SELECT * FROM tbl_review_evidence WHERE local_review_id= ?";
		
		Cursor evidenceCursor = dbHelper.getDB().rawQuery(MY_QUERY, params);
		evidenceCursor.moveToFirst();

		while (!evidenceCursor.isAfterLast()) {

			ReviewEvidenceRecord newEvidenceRecord = new ReviewEvidenceRecord();
			
			// Only evidence_id is copied into the record; other columns of the row are not read.
			newEvidenceRecord.evidenceID=evidenceCursor.getInt(evidenceCursor.getColumnIndex("evidence_id"));

			reviewEvidence.add(newEvidenceRecord);
			evidenceCursor.moveToNext();
		}
		evidenceCursor.close();
	}

	
	/**
	 * Copies every field, but the byte arrays and bitmaps are shared with the source, so drawing
	 * on a shared bitmap changes both objects; units and evidence are rebuilt element by element
	 * through their own copy constructors.
	 */
	public Review(Review review){
		this.localID = review.localID;
		this.oneFileID = review.oneFileID;
		this.reviewID = review.reviewID;
		this.progress = review.progress;
		this.actualReview = review.actualReview;
		this.scheduledReview = review.scheduledReview;
		this.lastReview = review.lastReview;
		this.feedbackToLearner = review.feedbackToLearner;
		this.agreedAction = review.agreedAction;
		this.reviewForAllUnits = review.reviewForAllUnits;
		this.learnerFeedback = review.learnerFeedback;
		this.learnerID = review.learnerID;
		this.assessorID = review.assessorID;
		this.assessorFeedback = review.assessorFeedback;
		this.learnerFeedbackID = review.learnerFeedbackID;
		this.assessorFeedbackID = review.assessorFeedbackID;
		this.learnerName = review.learnerName;
		this.assessorName = review.assessorName;
		this.learnerSignedDate = review.learnerSignedDate;
		this.assessorSignedDate = review.assessorSignedDate;
		this.ALN = review.ALN;
		this.ASN = review.ASN;
		this.status = review.status;
		this.serverID = review.serverID;
		this.sync = review.sync;
		this.signitureFound = review.signitureFound;
		this.assessorSig = review.assessorSig;
		this.learnerSig = review.learnerSig;
		this.assessorSigImg = review.assessorSigImg;
		this.learnerSigImg = review.learnerSigImg;
		this.mobileVisitID = review.mobileVisitID;
		this.employerID = review.employerID;
		this.employerName = review.employerName;
		this.employerFeedback = review.employerFeedback;
		this.employerFeedbackID = review.employerFeedbackID;
		this.employerSignedDate = review.employerSignedDate;
		this.employerSig = review.employerSig;
		this.employerSigImg = review.employerSigImg;
		
		
		// The copy is always an ArrayList, whatever list type the source held; List.equals still
		// treats it as equal to a LinkedList with equal elements.
		this.units = new ArrayList<ReviewUnit>(review.units.size());
		for(int i = 0; i < review.units.size(); i++){
			this.units.add(i, new ReviewUnit(review.units.get(i)));
		}
		
		
		this.reviewEvidence = new ArrayList<ReviewEvidenceRecord>(review.reviewEvidence.size());
		for(int i = 0; i < review.reviewEvidence.size(); i++){
			this.reviewEvidence.add(i, new ReviewEvidenceRecord(review.reviewEvidence.get(i)));
		}

		
		
		
	}
	
	
	/**
	 * Sets the defaults that a new, unsaved review starts from: null IDs, empty date and name
	 * strings, an empty unit list, sync 0 and status not set.
	 */
	public Review(OneFileDbAdapter dbHelper){
		localID = null;
		oneFileID = null;
		
		this.setActualReview("");
		this.setScheduledReview("");
		this.setLastReview("");
		
		learnerID = null;
		assessorID = null;
		assessorFeedback = "";
		learnerName = "";
		assessorName = "";
		learnerSignedDate = null;
		assessorSignedDate = null;
		units = new LinkedList<ReviewUnit>();
		sync = 0;
		status = NomadConstants.REVIEW_STATUS_ID_NOT_SET;
		serverID = null;
		progress = 0;
		reviewID = 0;
		
		ALN = -2;
		ASN = -2;
		
		employerID = 0;
		employerFeedback = "";
		employerFeedbackID = 0;
		employerSignedDate = null;
		mobileVisitID = 0;
	}
	

	// Simply changes the date format so we can insert it into the database
	public void changeDateToDatabaseFormat(){
		// Uses the same argument pair that loadReview applies to each date when reading, in the
		// reverse order.
		this.setActualReview(NomadUtility.convertDateFormat(this.getActualReview(), "dd/MM/yyyy", "yyyy/MM/dd"));
		this.setScheduledReview(NomadUtility.convertDateFormat(this.getScheduledReview(), "dd/MM/yyyy", "yyyy/MM/dd"));
		this.setLastReview(NomadUtility.convertDateFormat(this.getLastReview(), "dd/MM/yyyy", "yyyy/MM/dd"));
		
	}
	
	/**
	 * Acts on the review passed in, not on this object.
	 */
	public void setReviewAsReadyToSync(Context context, Review review){
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		assessmentDAO.updateReviewAsReadyToSync(review);
		
	}
	
	/**
	 * Toggles a record by evidenceID: for a list holding IDs 5 and 7, passing 7 removes it and
	 * returns false, leaving only 5, while passing 9 appends it and returns true, leaving 5, 7 and
	 * 9.
	 */
	public boolean updateEvidenceRecords(ReviewEvidenceRecord er) {
		
		for (ReviewEvidenceRecord evidenceRecord : reviewEvidence) {
			if (evidenceRecord.evidenceID == er.evidenceID) {
				// The method returns right after the remove, so the for-each loop never advances
				// over a list it has just changed, which would otherwise throw
				// ConcurrentModificationException.
				reviewEvidence.remove(evidenceRecord);
				return false;
			}
		}
		
		reviewEvidence.add(er); 
		
		Log.i("AP", "ReviewEvidence size: " + reviewEvidence.size());
		
		return true;
	}

	/**
	 * Counts records in memory, including any added since the last load or save.
	 */
	public Integer getNumberOfEvidenceAttachments() {
		
		return reviewEvidence.size();
	}


	/**
	 * Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException, and bytes
	 * that are not an image make BitmapFactory return null; a sigType other than the three signer
	 * constants decodes the bitmap but stores no bytes.
	 */
	public Bitmap convertBase64ToBitmap(String input, Integer sigType){

		
		byte[] decodedString = Base64.decode(input, Base64.DEFAULT);
		
		// The decoded bytes are kept for the matching signer so they can be encoded again with
		// convertBytesToBase64 without re-reading the bitmap.
		if(sigType == NomadConstants.SIGN_AS_ASSESSOR){
			
			assessorSig = decodedString;
		}else if(sigType == NomadConstants.SIGN_AS_LEARNER){
			
			learnerSig = decodedString;
		}else if(sigType == NomadConstants.SIGN_AS_EMPLOYER){
			
			employerSig = decodedString;
		}

		return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

		
	}
	
	/**
	 * NO_WRAP keeps the result on one line with no line breaks inserted every 76 characters.
	 */
	public String convertBytesToBase64(byte[] input){
		
		return Base64.encodeToString(input, Base64.NO_WRAP);
		
		
	}
	
	/**
	 * Builds the current local time with dashes between the date parts, unlike the slash formats
	 * used for review dates, with the hour of the day, 0 to 23.
	 */
	public String getDate(){

		Calendar cal = Calendar.getInstance();
		// Locale.UK fixes the digits and separators regardless of the device's language settings.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy" + "-" + "MM" + "-" + "dd HH:mm:ss", Locale.UK);

		return sdf.format(cal.getTime());

	}

	public byte[] getAssessorSig() {
		return assessorSig;
	}
	public void setAssessorSig(byte[] assessorSig) {
		this.assessorSig = assessorSig;
	}
	public byte[] getLearnerSig() {
		return learnerSig;
	}
	public void setLearnerSig(byte[] learnerSig) {
		this.learnerSig = learnerSig;
	}
	public Bitmap getAssessorSigImg() {
		return assessorSigImg;
	}
	public void setAssessorSigImg(Bitmap assessorSigImg) {
		this.assessorSigImg = assessorSigImg;
	}
	public Bitmap getLearnerSigImg() {
		return learnerSigImg;
	}
	public void setLearnerSigImg(Bitmap learnerSigImg) {
		this.learnerSigImg = learnerSigImg;
	}

	public String getActualReview() {
		return actualReview;
	}

	public void setActualReview(String actualReview) {
		this.actualReview = actualReview;
	}

	public String getScheduledReview() {
		return scheduledReview;
	}

	public void setScheduledReview(String scheduledReview) {
		this.scheduledReview = scheduledReview;
	}

	public String getLastReview() {
		return lastReview;
	}

	public void setLastReview(String lastReview) {
		this.lastReview = lastReview;
	}

	public Integer getReviewID() {
		return reviewID;
	}

	public void setReviewID(Integer reviewID) {
		this.reviewID = reviewID;
	}

	public String getReviewForAllUnits() {
		return reviewForAllUnits;
	}

	public void setReviewForAllUnits(String reviewForAllUnits) {
		this.reviewForAllUnits = reviewForAllUnits;
	}

	public String getAgreedAction() {
		return agreedAction;
	}

	public void setAgreedAction(String agreedAction) {
		this.agreedAction = agreedAction;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public String getLearnerFeedback() {
		return learnerFeedback;
	}

	public void setLearnerFeedback(String learnerFeedback) {
		this.learnerFeedback = learnerFeedback;
	}
	
	public Integer getLearnerFeedbackID() {
		return learnerFeedbackID;
	}

	public void setLearnerFeedbackID(Integer learnerFeedbackID) {
		this.learnerFeedbackID = learnerFeedbackID;
	}

	public Integer getAssessorFeedbackID() {
		return assessorFeedbackID;
	}

	public void setAssessorFeedbackID(Integer assessorFeedbackID) {
		this.assessorFeedbackID = assessorFeedbackID;
	}
	
	/**
	 * True only for text that is non-null, non-empty and not exactly "No employer feedback"; a
	 * null employerFeedback gives false.
	 */
	public boolean employerFeedbackCompleted(){
		return (employerFeedback != null &&  (!employerFeedback.equals("") && !employerFeedback.equals("No employer feedback")));
	}

	/**
	 * Tests feedbackToLearner, which loadReview fills from the assessor_feedback column, and
	 * treats "No learner feedback" as not completed.
	 */
	public boolean learnerFeedbackCompleted(){
		return (feedbackToLearner != null && (!feedbackToLearner.equals("") && !feedbackToLearner.equals("No learner feedback")));
	}
	
	/**
	 * Gives the same result as feedbackToAssessorCompleted, since equals and equalsIgnoreCase
	 * agree when comparing with the empty string.
	 */
	public boolean FeedbackToAssessorCompleted(){
		return (learnerFeedback != null && !learnerFeedback.equals(""));
	}
	
	public boolean feedbackToAssessorCompleted(){
		return (learnerFeedback != null && !learnerFeedback.equalsIgnoreCase(""));
	}
	
	/**
	 * True when the text is non-null and not empty; text made only of spaces counts as completed.
	 */
	public boolean allReviewsFeedbackCompleted(){
		return (reviewForAllUnits != null && !reviewForAllUnits.equalsIgnoreCase(""));
	}
	
	public boolean agreedActionFeedbackCompleted(){
		return (agreedAction != null && !agreedAction.equalsIgnoreCase(""));
	}


	public Boolean getSignitureFound() {
		return signitureFound;
	}

	public void setSignitureFound(Boolean signitureFound) {
		this.signitureFound = signitureFound;
	}
	
	

	/**
	 * Returns the DAO's progress for the given learner and server IDs without storing it in the
	 * progress field.
	 */
	public Integer getLearnerProgress(Integer learnerID, Integer serverID, Context context){
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		return assessmentDAO.getLearnerProgress(learnerID, serverID);
	}

	/**
	 * Appends one unit per row the DAO returns for the learner, with id, reviewUnitID, grade,
	 * previous progress and isBTEC all 0 and an empty end date and review text; only title, unit
	 * ID and progress come from the row.
	 */
	public void setUpUnitsForNewReview(Context applicationContext, Integer localID){
		

		// learnerID must be non-null here, since the comparison unboxes it; a value of 0 or below
		// skips the query and only logs an error.
		if(learnerID >0){
			
			AssessmentDAO assessmentDAO = new AssessmentDAO(applicationContext);
			Cursor allUnitsForLearner = assessmentDAO.getUnitsForLearner(learnerID);
			Log.i("", "/// setUpUnitsForNewReview:allUnitsForLearner: " + allUnitsForLearner.getCount());
			allUnitsForLearner.moveToFirst();
			
			while (!allUnitsForLearner.isAfterLast()) {
				  
					String unitTitle = allUnitsForLearner.getString(allUnitsForLearner.getColumnIndex("Title"));
					Integer progress = allUnitsForLearner.getInt(allUnitsForLearner.getColumnIndex("Progress"));
					String unitID = allUnitsForLearner.getString(allUnitsForLearner.getColumnIndex("UnitID"));
				
					ReviewUnit newReviewUnit = new ReviewUnit(0, 0, localID, unitTitle, unitID, progress, 0, "", 0, "", 0);
					units.add(newReviewUnit);
					
					
					allUnitsForLearner.moveToNext();
				}
			  	allUnitsForLearner.close();
		}else{
						
			Log.e("REVIEW", "No LearnerID when trying to setup Review Units");
		
		}
		
	}
	
	
	/**
	 * Delegates to the DAO and does not store the result in ALN or ASN.
	 */
	public Integer getASNorALN(Integer learnerID, String columnName, Context context) {
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		return assessmentDAO.getASNorALN(learnerID, columnName);
	}

	public Integer getALN() {
		return ALN;
	}

	public void setALN(Integer aLN) {
		ALN = aLN;
	}

	public Integer getASN() {
		return ASN;
	}

	public void setASN(Integer aSN) {
		ASN = aSN;
	}
	
	/**
	 * Folds each field in as 31 times the running value plus the field's hash, with 0 for null:
	 * with ALN and ASN both null the value goes from 1 to 31 and then to 961. It covers exactly
	 * the fields equals compares, so equal reviews get equal hash codes.
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		
		result = prime * result + ((ALN == null) ? 0 : ALN.hashCode());
		result = prime * result + ((ASN == null) ? 0 : ASN.hashCode());
		result = prime * result + ((actualReview == null) ? 0 : actualReview.hashCode());
		result = prime * result + ((agreedAction == null) ? 0 : agreedAction.hashCode());
		result = prime * result + ((assessorFeedback == null) ? 0 : assessorFeedback.hashCode());
		result = prime * result + ((assessorFeedbackID == null) ? 0 : assessorFeedbackID.hashCode());
		result = prime * result + ((assessorID == null) ? 0 : assessorID.hashCode());
		result = prime * result + ((assessorName == null) ? 0 : assessorName.hashCode());
		// Arrays.hashCode hashes the array contents and returns 0 for a null array, matching the
		// Arrays.equals check in equals.
		result = prime * result + Arrays.hashCode(assessorSig);
		result = prime * result + ((assessorSigImg == null) ? 0 : assessorSigImg.hashCode());
		result = prime * result + ((assessorSignedDate == null) ? 0 : assessorSignedDate.hashCode());
		
		
		result = prime * result + ((feedbackToLearner == null) ? 0 : feedbackToLearner.hashCode());
		result = prime * result + ((lastReview == null) ? 0 : lastReview.hashCode());
		result = prime * result + ((learnerFeedback == null) ? 0 : learnerFeedback.hashCode());
		result = prime * result + ((learnerFeedbackID == null) ? 0 : learnerFeedbackID.hashCode());
		result = prime * result + ((learnerID == null) ? 0 : learnerID.hashCode());
		result = prime * result + ((learnerName == null) ? 0 : learnerName.hashCode());
		result = prime * result + Arrays.hashCode(learnerSig);
		result = prime * result + ((learnerSigImg == null) ? 0 : learnerSigImg.hashCode());
		result = prime * result + ((learnerSignedDate == null) ? 0 : learnerSignedDate.hashCode());
		result = prime * result + ((localID == null) ? 0 : localID.hashCode());
		result = prime * result + ((oneFileID == null) ? 0 : oneFileID.hashCode());
		result = prime * result + ((progress == null) ? 0 : progress.hashCode());
		result = prime * result + ((reviewEvidence == null) ? 0 : reviewEvidence.hashCode());
		result = prime * result + ((reviewForAllUnits == null) ? 0 : reviewForAllUnits.hashCode());
		result = prime * result + ((reviewID == null) ? 0 : reviewID.hashCode());
		result = prime * result + ((scheduledReview == null) ? 0 : scheduledReview.hashCode());
		result = prime * result + ((serverID == null) ? 0 : serverID.hashCode());
		result = prime * result + ((signitureFound == null) ? 0 : signitureFound.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((sync == null) ? 0 : sync.hashCode());
		// List.hashCode combines the elements' hashes, so the result depends on ReviewUnit's own
		// hashCode.
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		
		
		return result;
	}

	
	
	/**
	 * Compares the same fields as hashCode, one by one, treating two nulls as equal; the getClass
	 * check means a subclass instance never equals a Review.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		
		Review other = (Review) obj;
		
		if (ALN == null) {
			if (other.ALN != null)
				return false;
		} else if (!ALN.equals(other.ALN))
			return false;
		if (ASN == null) {
			if (other.ASN != null)
				return false;
		} else if (!ASN.equals(other.ASN))
			return false;
		if (actualReview == null) {
			if (other.actualReview != null)
				return false;
		} else if (!actualReview.equals(other.actualReview))
			return false;
		if (agreedAction == null) {
			if (other.agreedAction != null)
				return false;
		} else if (!agreedAction.equals(other.agreedAction))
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
		// Arrays.equals compares the bytes, so two separately decoded copies of one signature
		// count as equal, and two null arrays count as equal.
		if (!Arrays.equals(assessorSig, other.assessorSig))
			return false;
		if (assessorSigImg == null) {
			if (other.assessorSigImg != null)
				return false;
		} else if (!assessorSigImg.equals(other.assessorSigImg))
			return false;
		if (assessorSignedDate == null) {
			if (other.assessorSignedDate != null)
				return false;
		} else if (!assessorSignedDate.equals(other.assessorSignedDate))
			return false;
		if (feedbackToLearner == null) {
			if (other.feedbackToLearner != null)
				return false;
		} else if (!feedbackToLearner.equals(other.feedbackToLearner))
			return false;
		if (lastReview == null) {
			if (other.lastReview != null)
				return false;
		} else if (!lastReview.equals(other.lastReview))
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
		if (oneFileID == null) {
			if (other.oneFileID != null)
				return false;
		} else if (!oneFileID.equals(other.oneFileID))
			return false;
		if (progress == null) {
			if (other.progress != null)
				return false;
		} else if (!progress.equals(other.progress))
			return false;
		if (reviewEvidence == null) {
			if (other.reviewEvidence != null)
				return false;
		} else if (!reviewEvidence.equals(other.reviewEvidence))
			return false;
		if (reviewForAllUnits == null) {
			if (other.reviewForAllUnits != null)
				return false;
		} else if (!reviewForAllUnits.equals(other.reviewForAllUnits))
			return false;
		if (reviewID == null) {
			if (other.reviewID != null)
				return false;
		} else if (!reviewID.equals(other.reviewID))
			return false;
		if (scheduledReview == null) {
			if (other.scheduledReview != null)
				return false;
		} else if (!scheduledReview.equals(other.scheduledReview))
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
		if (sync == null) {
			if (other.sync != null)
				return false;
		} else if (!sync.equals(other.sync))
			return false;
		// List.equals compares elements in order regardless of list type, so a LinkedList and an
		// ArrayList of equal units are equal.
		if (units == null) {
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		
		return true;
	}
	
	/**
	 * Fills this object from the review row with the given local ID. When no row matches, the
	 * cursor is closed and the object is left unchanged. All three review dates go through the
	 * format pair that changeDateToDatabaseFormat applies in reverse.
	 */
	public void loadReview(Integer localID, Context context, OneFileDbAdapter dbHelper, User currentUser, Integer learnerID, Learner learner){

		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		
		// The cursor must be closed on both branches below; each branch closes it itself.
		Cursor selectedReview = assessmentDAO.loadReview(localID);
			
		if(selectedReview.getCount() > 0){
			
			selectedReview.moveToFirst();
			
			this.setLocalID(selectedReview.getInt(selectedReview.getColumnIndex("_id")));
			this.setProgress(selectedReview.getInt(selectedReview.getColumnIndex("progress")));
			this.setStatus(selectedReview.getInt(selectedReview.getColumnIndex("status_id")));
			// Each stored date passes through convertDateFormat with yyyy/MM/dd first and
			// dd/MM/yyyy second, the pair that changeDateToDatabaseFormat later applies the other
			// way round.
			this.setActualReview(NomadUtility.convertDateFormat(selectedReview.getString(selectedReview.getColumnIndex("dat_start_date")), "yyyy/MM/dd", "dd/MM/yyyy"));
			this.setScheduledReview(NomadUtility.convertDateFormat(selectedReview.getString(selectedReview.getColumnIndex("dat_scheduled_date")), "yyyy/MM/dd",  "dd/MM/yyyy"));
			this.setLastReview(NomadUtility.convertDateFormat(selectedReview.getString(selectedReview.getColumnIndex("dat_review")), "yyyy/MM/dd",  "dd/MM/yyyy"));
			this.setReviewID(selectedReview.getInt(selectedReview.getColumnIndex("review_id")));
			this.setLearnerID(selectedReview.getInt(selectedReview.getColumnIndex("learner_id")));
			this.setAssessorID(selectedReview.getInt(selectedReview.getColumnIndex("assessor_id")));
			
			this.setReviewForAllUnits(selectedReview.getString(selectedReview.getColumnIndex("review")));
			
			this.setAgreedAction(selectedReview.getString(selectedReview.getColumnIndex("actions")));
			
			// The assessor_feedback column is the text shown to the learner, so it fills
			// feedbackToLearner rather than assessorFeedback.
			this.setFeedbackToLearner(selectedReview.getString(selectedReview.getColumnIndex("assessor_feedback")));
			this.setAssessorFeedbackID(selectedReview.getInt(selectedReview.getColumnIndex("assessor_feedback_id")));
			
			this.setLearnerFeedback(selectedReview.getString(selectedReview.getColumnIndex("learner_feedback")));
			this.setLearnerFeedbackID(selectedReview.getInt(selectedReview.getColumnIndex("learner_feedback_id")));
			
			this.setSync(selectedReview.getInt(selectedReview.getColumnIndex("sync")));
			
			
			// getInt on a NULL column yields 0, so a missing aln or asn replaces the -2 default
			// with 0.
			this.setALN(selectedReview.getInt(selectedReview.getColumnIndex("aln")));
			this.setASN(selectedReview.getInt(selectedReview.getColumnIndex("asn")));
			
			this.setMobileVisitID(0);
			
			// The signature is decoded only when a sign date is stored; a stored signature with no
			// date is ignored and leaves signitureFound unchanged.
			if(!(selectedReview.getString(selectedReview.getColumnIndex("assessor_sign_date")) == null || selectedReview.getString(selectedReview.getColumnIndex("assessor_sign_date")).equals(""))){
				this.setAssessorSignedDate(selectedReview.getString(selectedReview.getColumnIndex("assessor_sign_date")));
				if(!(selectedReview.getString(selectedReview.getColumnIndex("assessor_signature")) == null || selectedReview.getString(selectedReview.getColumnIndex("assessor_signature")).equals(""))){
					this.setAssessorSigImg(this.convertBase64ToBitmap(selectedReview.getString(selectedReview.getColumnIndex("assessor_signature")), NomadConstants.SIGN_AS_ASSESSOR));
					this.setSignitureFound(true);
				}else{
					this.setSignitureFound(false);
				}
			}
			
			// Same gating as the assessor block, but signitureFound tracks only the assessor
			// signature and is not touched here.
			if(!(selectedReview.getString(selectedReview.getColumnIndex("learner_sign_date")) == null || selectedReview.getString(selectedReview.getColumnIndex("learner_sign_date")).equals(""))){
				this.setLearnerSignedDate(selectedReview.getString(selectedReview.getColumnIndex("learner_sign_date")));
				if(!(selectedReview.getString(selectedReview.getColumnIndex("learner_signature")) == null || selectedReview.getString(selectedReview.getColumnIndex("learner_signature")).equals(""))){
					this.setLearnerSigImg(this.convertBase64ToBitmap(selectedReview.getString(selectedReview.getColumnIndex("learner_signature")), NomadConstants.SIGN_AS_LEARNER));
				}
			}
						
			// Employer details load only for an assessor user whose centre settings enable both
			// employer sign-off and the employer group, and whose learner has an employer;
			// otherwise the employer fields keep their defaults.
			if(currentUser.userType == User.ASSESSOR && currentUser.getCenterSettings().EmployerSignsReviews == true && currentUser.getCenterSettings().EnableEmpoyerGroup == true &&  learner.hasEmployer() == true){
				this.loadEmployerReviewInformation(selectedReview, learner);
			}
			
			// Evidence is looked up by the localID argument rather than the _id just read, and is
			// appended to any records already held; it runs before the close, while dbHelper is
			// still in use.
			loadEvidence(dbHelper, localID.toString());
			selectedReview.close();
		
			
		}else{
			selectedReview.close();
		}
		
	
	}
	
	/**
	 * A learner employer ID of 0 or below leaves every employer field untouched. When the review
	 * row's employerID is 0, the ID and the name, first and last joined by one space, come from
	 * the learner's employer, and feedback and signature are not read. For example, a row value of
	 * 0 and a learner employer ID of 12 give employerID 12.
	 */
	private void loadEmployerReviewInformation(Cursor selectedReview, Learner leaner){
		
		if (leaner.getEmployer().employerID > 0) {
			this.setEmployerID(selectedReview.getInt(selectedReview.getColumnIndex("employerID")));
		
			// No employer stored on the review yet, so take it from the learner
			if(this.employerID == 0){
				this.setEmployerID(leaner.getEmployer().employerID);
				this.setEmployerName(leaner.getEmployer().employerFirstName + " " +  leaner.getEmployer().employerLastName);
			}else{
				this.setEmployerName(selectedReview.getString(selectedReview.getColumnIndex("employer_name")));
				
				this.setEmployerFeedbackID(selectedReview.getInt(selectedReview.getColumnIndex("employer_feedback_id")));
			
				this.setEmployerFeedback(selectedReview.getString(selectedReview.getColumnIndex("employer_feedback")));
				
				// As with the other signers, the employer signature is decoded only when a sign
				// date is stored.
				if(!(selectedReview.getString(selectedReview.getColumnIndex("employer_sign_date")) == null || selectedReview.getString(selectedReview.getColumnIndex("employer_sign_date")).equals(""))){
					this.setEmployerSignedDate(selectedReview.getString(selectedReview.getColumnIndex("employer_sign_date")));
					if(!(selectedReview.getString(selectedReview.getColumnIndex("employer_signature")) == null || selectedReview.getString(selectedReview.getColumnIndex("employer_signature")).equals(""))){
						this.setEmployerSigImg(this.convertBase64ToBitmap(selectedReview.getString(selectedReview.getColumnIndex("employer_signature")), NomadConstants.SIGN_AS_EMPLOYER));
					}
				}
				
				
			}
		
		}
		
	}


	
	
	/**
	 * Appends one unit per row the DAO returns for this review, so calling it after
	 * setUpUnitsForNewReview, or twice, leaves both sets of units in the list.
	 */
	public void loadUnitsForReview(Integer localID, Context applicationContext ){
		Log.i("", "/// loadUnitsForReview: localID: " + localID);
		
		AssessmentDAO assessmentDAO = new AssessmentDAO(applicationContext);
		Cursor allUnitsForReview = assessmentDAO.getTitleFromUnit(localID);
			
		// On an empty result isAfterLast is already true after moveToFirst, so no unit is added.
		allUnitsForReview.moveToFirst();
		while (!allUnitsForReview.isAfterLast()) {
						
				Integer id = allUnitsForReview.getInt(allUnitsForReview.getColumnIndex("_id"));
				String unitTitle = allUnitsForReview.getString(allUnitsForReview.getColumnIndex("Title"));
				Integer progress = allUnitsForReview.getInt(allUnitsForReview.getColumnIndex("progress"));
				Integer grade = allUnitsForReview.getInt(allUnitsForReview.getColumnIndex("grade"));
				// The anticipation date is converted with the same pair loadReview uses for review
				// dates.
				String endDate = NomadUtility.convertDateFormat(allUnitsForReview.getString(allUnitsForReview.getColumnIndex("anticipation_date")),  "yyyy/MM/dd",  "dd/MM/yyyy");
				Integer previousProgress = allUnitsForReview.getInt(allUnitsForReview.getColumnIndex("previous_progress"));
				String unitID =  allUnitsForReview.getString(allUnitsForReview.getColumnIndex("UnitID"));
				String unitReview =  allUnitsForReview.getString(allUnitsForReview.getColumnIndex("unit_review"));
				Integer reviewUnitID = allUnitsForReview.getInt(allUnitsForReview.getColumnIndex("reviewUnitID"));
				Integer isBTEC = allUnitsForReview.getInt(allUnitsForReview.getColumnIndex("is_btec"));
				
				// A NULL unit_review becomes an empty string so that ReviewUnit never receives
				// null review text.
				if(unitReview == null){
					unitReview = "";
				}
								
				// The row's _id fills the unit's first ID and reviewUnitID its second, the same
				// positions that setUpUnitsForNewReview fills with 0.
				ReviewUnit newReviewUnit = new ReviewUnit(id ,reviewUnitID, localID, unitTitle, unitID, progress, grade, endDate, previousProgress, unitReview, isBTEC);
				units.add(newReviewUnit);
								
				allUnitsForReview.moveToNext();
		}
		
		allUnitsForReview.close();
		
	}

}
