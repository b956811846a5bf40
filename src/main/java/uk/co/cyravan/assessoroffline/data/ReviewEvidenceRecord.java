/*
 * A serializable evidence reference that holds only an ID. Equality and hash use evidenceID alone,
 * and two null IDs count as equal. Its shape matches the plan evidence record, but being a
 * separate class, equals never matches an instance of the other class. The copy constructor copies
 * the ID.
 */
package uk.co.cyravan.assessoroffline.data;

import java.io.Serializable;

//this is a helper class used to save attached evidence data (just IDs).
public class ReviewEvidenceRecord implements Serializable {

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
		ReviewEvidenceRecord other = (ReviewEvidenceRecord) obj;
		if (evidenceID == null) {
			if (other.evidenceID != null)
				return false;
		} else if (!evidenceID.equals(other.evidenceID))
			return false;
		return true;
	}

	public ReviewEvidenceRecord() {
		//blank
	}
	
	/**
	 * A null argument throws a NullPointerException.
	 */
	public ReviewEvidenceRecord(ReviewEvidenceRecord plan){
		this.evidenceID=plan.evidenceID;
	}
}
