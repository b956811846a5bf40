package uk.co.cyravan.assessoroffline.sync;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class manages the creation of the XML containing data describing review units 
 * associated with the upload of review items. 
 *
 */
public class UploadReviewUnits {

	/**
	 * The unique review unit ID
	 */
	private Integer reviewUnitID;
	
	/**
	 * The unique review ID associated with the review unit
	 */
	private Integer reviewID;
	
	/**
	 * The mobile (local) unique review ID associated with the review unit
	 */
	private Integer mobileReviewID;
	
	/**
	 * The mobile (local) unique review unit ID
	 */
	private Integer mobileReviewUnitID;
	
	/**
	 * Assessor comments
	 */
	private String comments;
	
	/**
	 * The unique unit ID
	 */
	private String UnitID;
	
	/**
	 * The unit's display
	 */
	private String display;
	
	/**
	 * The unit title
	 */
	private String title;
	
	/**
	 * The unit's progress
	 */
	private Integer progress;
	
	/**
	 * The learner's unit grade
	 */
	private Integer grade;
	
	/**
	 * The unit completion anticipation date
	 */
	private String anticipationDate;
	
	/**
	 * The unit's previous progress
	 */
	private Integer previousProgress;
	
	/**
	 * The learner's unit grade in the previous review unit
	 */
	private Integer previousGrade;
	
	/**
	 * The unit's progress increase
	 */
	private Integer progressIncrease;
	
	/**
	 * The BTEC flag
	 */
	private Integer isBTEC;
	
	/**
	 * The constructor
	 * 
	 * @param reviewUnitID The unique review unit ID
	 * @param reviewID The unique review ID associated with the review unit
	 * @param mobileReviewID The mobile (local) unique review ID associated with the review unit
	 * @param mobileReviewUnitID The mobile (local) unique review unit ID
	 * @param comments Assessor comments
	 * @param UnitID The unique unit ID
	 * @param display The unit's display
	 * @param title The unit title
	 * @param progress The unit's progress
	 * @param grade The learner's unit grade
	 * @param anticipationDate The anticipation date
	 * @param previousProgress The unit's previous progress
	 * @param previousGrade The learner's unit grade in the previous review unit
	 * @param progressIncrease The unit's progress increase
	 * @param isBTEC The BTEC flag
	 */
	public UploadReviewUnits(Integer reviewUnitID, Integer reviewID, 
			Integer mobileReviewID, Integer mobileReviewUnitID, String comments, 
			String UnitID, String display, String title, 
			Integer progress, Integer grade, String anticipationDate, 
			Integer previousProgress, Integer previousGrade, 
			Integer progressIncrease, Integer isBTEC) {
		super();
		this.reviewUnitID = reviewUnitID;
		this.reviewID = reviewID;
		this.mobileReviewID = mobileReviewID;
		this.mobileReviewUnitID = mobileReviewUnitID;
		this.comments = comments;
		if(this.comments == null)
			this.comments = "";
		this.UnitID = UnitID;
		this.display = display;
		this.title = title;
		this.progress = progress;
		this.grade = grade;
		this.anticipationDate = anticipationDate;
		this.previousProgress = previousProgress;
		this.previousGrade = previousGrade;
		this.progressIncrease = progressIncrease;
		this.isBTEC = isBTEC;
	}

	/**
	 * Returns the unique review unit ID
	 * @return The unique review unit ID
	 */
	public Integer getReviewUnitID() {
		return reviewUnitID;
	}

	/**
	 * Sets the unique review unit ID
	 * @param reviewUnitID The unique review unit ID
	 */
	public void setReviewUnitID(Integer reviewUnitID) {
		this.reviewUnitID = reviewUnitID;
	}

	/**
	 * Returns the unique review ID associated with the review unit
	 * @return the unique review ID associated with the review unit
	 */
	public Integer getReviewID() {
		return reviewID;
	}

	/**
	 * Sets the unique review ID associated with the review unit
	 * @param reviewID The unique review ID associated with the review unit
	 */
	public void setReviewID(Integer reviewID) {
		this.reviewID = reviewID;
	}
	
	/**
	 * Returns the mobile (local) unique review unit ID
	 * @return the mobile (local) unique review unit ID
	 */
	public Integer getMobileReviewUnitID() {
		return mobileReviewUnitID;
	}

	/**
	 * Sets the mobile (local) unique review unit ID
	 * @param mobileReviewUnitID The mobile (local) unique review unit ID
	 */
	public void setMobileReviewUnitID(Integer mobileReviewUnitID) {
		this.mobileReviewUnitID = mobileReviewUnitID;
	}

	/**
	 * Returns assessor comments
	 * @return Assessor comments
	 */
	public String getComments() {
		return comments;
	}

	/**
	 * Sets assessor comments
	 * @param comments Assessor comments
	 */
	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * Returns the unique unit ID
	 * @return The unique unit ID
	 */
	public String getUnitID() {
		return UnitID;
	}

	/**
	 * Sets the unique unit ID
	 * @param unitID The unique unit ID
	 */
	public void setUnitID(String unitID) {
		UnitID = unitID;
	}

	/**
	 * Returns the unit's display
	 * @return The unit's display
	 */
	public String getDisplay() {
		return display;
	}

	/**
	 * Sets the unit's display
	 * @param display The unit's display
	 */
	public void setDisplay(String display) {
		this.display = display;
	}

	/**
	 * Returns the unit title
	 * @return The unit title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the unit title
	 * @param title The unit title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the unit's progress
	 * @return The unit's progress
	 */
	public Integer getProgress() {
		return progress;
	}

	/**
	 * Sets the unit's progress
	 * @param progress The unit's progress
	 */
	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	/**
	 * Returns the learner's unit grade
	 * @return The learner's unit grade
	 */
	public Integer getGrade() {
		return grade;
	}

	/**
	 * Sets the learner's unit grade 
	 * @param grade The learner's unit grade
	 */
	public void setGrade(Integer grade) {
		this.grade = grade;
	}

	/**
	 * Returns the unit completion anticipation date
	 * @return the unit completion anticipation date
	 */
	public String getAnticipationDate() {
		return anticipationDate;
	}

	/**
	 * Sets the unit completion anticipation date
	 * @param anticipationDate The unit completion anticipation date
	 */
	public void setAnticipationDate(String anticipationDate) {
		this.anticipationDate = anticipationDate;
	}

	/**
	 * Returns the unit's previous progress
	 * @return The unit's previous progress
	 */
	public Integer getPreviousProgress() {
		return previousProgress;
	}

	/**
	 * Sets the unit's previous progress
	 * @param previousProgress The unit's previous progress
	 */
	public void setPreviousProgress(Integer previousProgress) {
		this.previousProgress = previousProgress;
	}

	/**
	 * Returns the learner's unit grade in the previous review unit
	 * @return The learner's unit grade in the previous review unit
	 */
	public Integer getPreviousGrade() {
		return previousGrade;
	}

	/**
	 * Sets the learner's unit grade in the previous review unit
	 * @param previousGrade The learner's unit grade in the previous review unit
	 */
	public void setPreviousGrade(Integer previousGrade) {
		this.previousGrade = previousGrade;
	}

	/**
	 * Returns the unit's progress increase
	 * @return The unit's progress increase
	 */
	public Integer getProgressIncrease() {
		return progressIncrease;
	}

	/**
	 * Sets the unit's progress increase
	 * @param progressIncrease The unit's progress increase
	 */
	public void setProgressIncrease(Integer progressIncrease) {
		this.progressIncrease = progressIncrease;
	}

	/**
	 * Returns the BTEC flag
	 * @return The BTEC flag
	 */
	public Integer getIsBTEC() {
		return isBTEC;
	}

	/**
	 * Sets the BTEC flag
	 * @param isBTEC The BTEC flag
	 */
	public void setIsBTEC(Integer isBTEC) {
		this.isBTEC = isBTEC;
	}
	
	/**
	 * Returns the mobile (local) unique review ID associated with the review unit
	 * @return The mobile (local) unique review ID associated with the review unit
	 */
	public Integer getMobileReviewID() {
		return mobileReviewID;
	}

	/**
	 * Sets the mobile (local) unique review ID associated with the review unit
	 * @param mobileReviewID The mobile (local) unique review ID associated with the review unit
	 */
	public void setMobileReviewID(Integer mobileReviewID) {
		this.mobileReviewID = mobileReviewID;
	}

	/**
	 * Creates the review unit XML element, setting the element attributes
	 * 
	 * @param doc The XML document that creates the element
	 * @return The review unit XML element
	 */
	public Element createElement(Document doc) {
		Element reviewUnit = doc.createElement("ReviewUnit");
				
		reviewUnit.setAttribute("ReviewUnitID", ""+this.reviewUnitID);
		reviewUnit.setAttribute("ReviewID", ""+this.reviewID);
		reviewUnit.setAttribute("MobileReviewID", ""+this.mobileReviewID);
		reviewUnit.setAttribute("MobileReviewUnitID", ""+this.mobileReviewUnitID);
		reviewUnit.setAttribute("Comments", ""+this.comments);
		reviewUnit.setAttribute("UnitID", ""+this.UnitID);
		reviewUnit.setAttribute("Display", ""+this.display);
		reviewUnit.setAttribute("Title", ""+this.title);
		reviewUnit.setAttribute("Progress",""+this.progress);
		reviewUnit.setAttribute("Grade", ""+this.grade);
		reviewUnit.setAttribute("AnticipationDate", ""+this.anticipationDate);
		reviewUnit.setAttribute("ProgressIncrease", ""+this.progressIncrease);
		reviewUnit.setAttribute("IsBTEC", ""+this.isBTEC);
		
		return reviewUnit;
	}
}
