/*
 * Holds one unit's progress, grade, dates and review text within a review. Equality and hashing
 * cover ten of its fields and leave out id and hasChanged. The no-argument constructor starts the
 * date and review text as empty strings with the other fields null. The full constructor fills the
 * fields through the setters, and the copy constructor copies the ten compared fields. hasChanged
 * is set by ReviewIndividualUnitsFragment when a unit's review text is edited to a different
 * value.
 */
package uk.co.cyravan.assessoroffline.review;

public class ReviewUnit {

	private Integer local_review_id;
	private String unit_title;
	private String unit_id;
	private String anticipation_date;
	private String unit_review;
	private Integer progress;
	private Integer grade;
	private Integer previous_progress;
	private Integer is_btec;
	private Integer id;
	private Integer reviewUnitID;
	/**
	 * Starts false after every constructor, since only this initializer sets it; it is not part of
	 * equals or hashCode.
	 */
	private Boolean hasChanged = false;
	
    /**
     * Empty strings here let callers compare the date and review text with equals without a null
     * check; the other fields start null.
     */
    public ReviewUnit() {
    	anticipation_date = "";
    	unit_review = "";
    }
    
    /**
     * id is assigned directly and every other value goes through its setter. The parameter order
     * differs from the field order, so callers must follow the parameter list.
     */
    public ReviewUnit(Integer id, Integer reviewUnitID, Integer local_review_id, String unit_title, String unit_id, Integer progress, Integer grade, String anticipation_date, Integer previous_progress, String unit_review, Integer is_btec) {
    	this.id = id;
    	setReviewUnitID(reviewUnitID);
    	setLocal_review_id(local_review_id);
		setUnit_title(unit_title);
		setUnit_id(unit_id);
		setProgress(progress);
		setGrade(grade);
		setAnticipation_date(anticipation_date);
		setPrevious_progress(previous_progress);
		setUnit_review(unit_review);
		setIs_btec(is_btec);
	}

    /**
     * id and hasChanged are not taken from the source, so the copy has a null id and a false flag.
     * It still equals the source, because neither field is compared. Strings and Integers are
     * immutable, so sharing their references gives an independent copy of these values.
     */
    public ReviewUnit(ReviewUnit reviewUnit) {

    	local_review_id = reviewUnit.local_review_id;
    	progress = reviewUnit.progress;
    	grade = reviewUnit.grade;
		previous_progress = reviewUnit.previous_progress;
		is_btec = reviewUnit.is_btec;
		reviewUnitID = reviewUnit.reviewUnitID;
		anticipation_date = reviewUnit.anticipation_date;
		unit_review = reviewUnit.unit_review;
		unit_title = reviewUnit.unit_title;
		unit_id = reviewUnit.unit_id;
	}

	@Override
	public int hashCode() {
		// Each step multiplies by 31 and adds one field's hash, with null counting as 0, and int
		// overflow wraps. For a unit from the no-argument constructor, the empty date hashes to 0,
		// giving 31 * 1 + 0 = 31. A null grade then gives 31 * 31 + 0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((anticipation_date == null) ? 0 : anticipation_date.hashCode());
		result = prime * result + ((grade == null) ? 0 : grade.hashCode());
		result = prime * result + ((is_btec == null) ? 0 : is_btec.hashCode());
		result = prime * result + ((local_review_id == null) ? 0 : local_review_id.hashCode());
		result = prime * result + ((previous_progress == null) ? 0 : previous_progress.hashCode());
		result = prime * result + ((progress == null) ? 0 : progress.hashCode());
		result = prime * result + ((reviewUnitID == null) ? 0 : reviewUnitID.hashCode());
		result = prime * result + ((unit_id == null) ? 0 : unit_id.hashCode());
		result = prime * result + ((unit_review == null) ? 0 : unit_review.hashCode());
		result = prime * result + ((unit_title == null) ? 0 : unit_title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals a plain ReviewUnit.
		if (getClass() != obj.getClass())
			return false;
		ReviewUnit other = (ReviewUnit) obj;
		// Each field is compared null-safely: two nulls match, while a null against a value does
		// not.
		if (anticipation_date == null) {
			if (other.anticipation_date != null)
				return false;
		} else if (!anticipation_date.equals(other.anticipation_date))
			return false;
		if (grade == null) {
			if (other.grade != null)
				return false;
		} else if (!grade.equals(other.grade))
			return false;
		if (is_btec == null) {
			if (other.is_btec != null)
				return false;
		} else if (!is_btec.equals(other.is_btec))
			return false;
		if (local_review_id == null) {
			if (other.local_review_id != null)
				return false;
		} else if (!local_review_id.equals(other.local_review_id))
			return false;
		if (previous_progress == null) {
			if (other.previous_progress != null)
				return false;
		} else if (!previous_progress.equals(other.previous_progress))
			return false;
		if (progress == null) {
			if (other.progress != null)
				return false;
		} else if (!progress.equals(other.progress))
			return false;
		if (reviewUnitID == null) {
			if (other.reviewUnitID != null)
				return false;
		} else if (!reviewUnitID.equals(other.reviewUnitID))
			return false;
		if (unit_id == null) {
			if (other.unit_id != null)
				return false;
		} else if (!unit_id.equals(other.unit_id))
			return false;
		if (unit_review == null) {
			if (other.unit_review != null)
				return false;
		} else if (!unit_review.equals(other.unit_review))
			return false;
		if (unit_title == null) {
			if (other.unit_title != null)
				return false;
		} else if (!unit_title.equals(other.unit_title))
			return false;
		return true;
	}

	public Integer getLocal_review_id() {
		return local_review_id;
	}
	public void setLocal_review_id(Integer local_review_id) {
		this.local_review_id = local_review_id;
	}
	public String getUnit_id() {
		return unit_id;
	}
	public void setUnit_id(String unit_id) {
		this.unit_id = unit_id;
	}
	public Integer getProgress() {
		return progress;
	}
	public void setProgress(Integer progress) {
		this.progress = progress;
	}
	public Integer getGrade() {
		return grade;
	}
	public void setGrade(Integer grade) {
		this.grade = grade;
	}
	public Integer getPrevious_progress() {
		return previous_progress;
	}
	public void setPrevious_progress(Integer previous_progress) {
		this.previous_progress = previous_progress;
	}
	public Integer getIs_btec() {
		return is_btec;
	}
	public void setIs_btec(Integer is_btec) {
		this.is_btec = is_btec;
	}
	public String getAnticipation_date() {
		return anticipation_date;
	}
	public void setAnticipation_date(String anticipation_date) {
		this.anticipation_date = anticipation_date;
	}
	public String getUnit_review() {
		return unit_review;
	}
	public void setUnit_review(String unit_review) {
		this.unit_review = unit_review;
	}
	
	public String getUnit_title() {
		return unit_title;
	}
	public void setUnit_title(String unit_title) {
		this.unit_title = unit_title;
	}
	public Integer getReviewUnitID() {
		return reviewUnitID;
	}
	public void setReviewUnitID(Integer reviewUnitID) {
		this.reviewUnitID = reviewUnitID;
	}
	public Integer getID() {
		return id;
	}
	public void setID(Integer id) {
		this.id = id;
	}
	public Boolean getHasChanged() {
		return hasChanged;
	}
	/**
	 * Accepts null, in which case getHasChanged returns null instead of the initial false.
	 */
	public void setHasChanged(Boolean hasChanged) {
		this.hasChanged = hasChanged;
	}
	
}
