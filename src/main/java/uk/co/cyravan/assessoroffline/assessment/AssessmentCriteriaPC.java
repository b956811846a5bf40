/*
 * A performance criterion that extends the rule-ID criterion with a title, an element title,
 * attached evidence records and written evidence text with its ID. The copy constructor gives each
 * copy its own evidence records. equals and hashCode compare everything except ElementTitle, so
 * two criteria match only when their rule, title, evidence list and written evidence all agree.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import uk.co.cyravan.assessoroffline.data.EvidenceRecord;

public class AssessmentCriteriaPC extends AssessmentCriteria {

	private static final long serialVersionUID = -7173100597159527236L;

	public String Title = "";
	public String ElementTitle = "";
	public List<EvidenceRecord> Evidence = new LinkedList<EvidenceRecord>();
	public String WrittenEvidence = "";
	/**
	 * Defaults to -1 and is copied and compared as is, so equals treats it as part of the
	 * criterion's value.
	 */
	public Integer WrittenEvidenceID = -1;

	public AssessmentCriteriaPC(String rulID, String label) {
		RuleID = rulID;
		Title = label;
	}

	/**
	 * Copy constructor
	 * 
	 * @param other
	 *            - Assessment Criteria to be copied
	 */
	public AssessmentCriteriaPC(AssessmentCriteriaPC other) {
		Title = other.Title;
		RuleID = other.RuleID;
		ElementTitle = other.ElementTitle;

		// The copy's list is a fresh ArrayList sized to the source and filled with new
		// EvidenceRecord copies in the same order, so editing the copy's records leaves the
		// source's untouched. List equality and hashing go by elements in order, so changing the
		// list type from LinkedList does not affect equals.
		Evidence = new ArrayList<EvidenceRecord>(other.Evidence.size());

		for (int i = 0; i < other.Evidence.size(); i++) {
			this.Evidence.add(i, new EvidenceRecord(other.Evidence.get(i)));

		}

		WrittenEvidence = other.WrittenEvidence;
		WrittenEvidenceID = other.WrittenEvidenceID;

	}

	/**
	 * Folds each field in with the multiplier 31, starting from the RuleID hash of the superclass.
	 * ElementTitle is left out, as in equals: it is a display title that PcCriteriaData fills in.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((Evidence == null) ? 0 : Evidence.hashCode());
		result = prime * result + ((Title == null) ? 0 : Title.hashCode());
		result = prime * result
				+ ((WrittenEvidence == null) ? 0 : WrittenEvidence.hashCode());
		result = prime
				* result
				+ ((WrittenEvidenceID == null) ? 0 : WrittenEvidenceID
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check handles null and class mismatch and requires an equal RuleID before
		// any field below is compared.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;

		AssessmentCriteriaPC other = (AssessmentCriteriaPC) obj;

		Log.i("", "/////// Evidence: " + Evidence.size());
		Log.i("", "/////// other.Evidence: " + other.Evidence.size());

		Log.i("", "/////// other.Title: " + other.Title);
		Log.i("", "/////// Title: " + Title);
		Log.i("", "/////// other.Title: " + other.Title);
		Log.i("", "/////// WrittenEvidence: " + WrittenEvidence);
		Log.i("", "/////// other.WrittenEvidence: " + other.WrittenEvidence);
		Log.i("", "/////// WrittenEvidenceID: " + WrittenEvidenceID);
		Log.i("", "/////// other.WrittenEvidenceID: " + other.WrittenEvidenceID);

		
		// Evidence lists are equal only when they hold the same number of records, pairwise equal
		// in the same order.
		if (Evidence == null) {
			if (other.Evidence != null)
				return false;
		} else if (!Evidence.equals(other.Evidence))
			return false;
		if (Title == null) {
			if (other.Title != null)
				return false;
		} else if (!Title.equals(other.Title))
			return false;
		if (WrittenEvidence == null) {
			if (other.WrittenEvidence != null)
				return false;
		} else if (!WrittenEvidence.equals(other.WrittenEvidence))
			return false;
		if (WrittenEvidenceID == null) {
			if (other.WrittenEvidenceID != null)
				return false;
		} else if (!WrittenEvidenceID.equals(other.WrittenEvidenceID))
			return false;

		return true;
	}

}
