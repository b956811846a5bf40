/*
 * A serializable evidence reference that holds only an ID. Equality and hash depend on evidenceID
 * alone, and two null IDs count as equal, so duplicates can be caught in sets. The copy
 * constructor copies the ID reference.
 */
package uk.co.cyravan.assessoroffline.data;

import java.io.Serializable;

//this is a helper class used to save attached evidence data (just IDs).
public class PlanEvidenceRecord implements Serializable {

private static final long serialVersionUID = 8332311525696370342L;

	public Integer evidenceID=0;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((evidenceID == null) ? 0 : evidenceID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlanEvidenceRecord other = (PlanEvidenceRecord) obj;
		if (evidenceID == null) {
			if (other.evidenceID != null)
				return false;
		} else if (!evidenceID.equals(other.evidenceID))
			return false;
		return true;
	}

	public PlanEvidenceRecord() {
		//blank
	}
	
	/**
	 * A null argument throws a NullPointerException.
	 */
	public PlanEvidenceRecord(PlanEvidenceRecord plan){
		this.evidenceID=plan.evidenceID;
	}
}
