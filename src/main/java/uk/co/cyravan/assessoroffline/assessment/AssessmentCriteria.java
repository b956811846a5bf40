package uk.co.cyravan.assessoroffline.assessment;

import java.io.Serializable;

public class AssessmentCriteria implements Serializable {

	/**
	 * Fixed so that serialized criteria stay readable after the class changes.
	 */
	private static final long serialVersionUID = 996920465793571865L;

	public String RuleID;

	/**
	 * Hashes RuleID alone, matching equals; a null RuleID hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((RuleID == null) ? 0 : RuleID.hashCode());
		return result;
	}

	/**
	 * Determines if two criteria have the same values.
	 * 
	 * @return true if the objects have same values and false if not.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a plain criterion.
		if (getClass() != obj.getClass())
			return false;
		AssessmentCriteria other = (AssessmentCriteria) obj;
		// Two criteria with null RuleIDs count as equal.
		if (RuleID == null) {
			if (other.RuleID != null)
				return false;
		} else if (!RuleID.equals(other.RuleID))
			return false;
		return true;
	}

	/**
	 * Minimal constructor for creating a new AssessmentCriteria
	 */
	public AssessmentCriteria(String criteriaTitle) {

		RuleID = criteriaTitle;

	}

	/**
	 * Copy constructor for the AssessmentCriteria object
	 * 
	 * @param criteria
	 *            - The criteria to be copied
	 */
	public AssessmentCriteria(AssessmentCriteria criteria) {
		RuleID = criteria.RuleID;
	}

	public AssessmentCriteria() {
	}

}
