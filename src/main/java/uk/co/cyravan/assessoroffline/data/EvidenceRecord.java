/*
 * A serializable evidence entry made of a title, a type and an ID. Its equality and hash both use
 * all three fields, and either side may be null, so it works as a map key or set member. The copy
 * constructor copies the three field references, which is safe to share for String and Integer
 * because they are immutable.
 */
package uk.co.cyravan.assessoroffline.data;

import java.io.Serializable;

public class EvidenceRecord implements Serializable {

	private static final long serialVersionUID = 8332311525696370342L;
	public String EvidenceTitle="";
	public String Type="";
	public Integer EvidenceID=0;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The fields are hashed in the same order each time, and each null field adds 0, so
		// records that are equal under equals always get the same hash.
		result = prime * result
				+ ((EvidenceID == null) ? 0 : EvidenceID.hashCode());
		result = prime * result
				+ ((EvidenceTitle == null) ? 0 : EvidenceTitle.hashCode());
		result = prime * result + ((Type == null) ? 0 : Type.hashCode());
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
		EvidenceRecord other = (EvidenceRecord) obj;
		if (EvidenceID == null) {
			if (other.EvidenceID != null)
				return false;
		} else if (!EvidenceID.equals(other.EvidenceID))
			return false;
		if (EvidenceTitle == null) {
			if (other.EvidenceTitle != null)
				return false;
		} else if (!EvidenceTitle.equals(other.EvidenceTitle))
			return false;
		if (Type == null) {
			if (other.Type != null)
				return false;
		} else if (!Type.equals(other.Type))
			return false;
		return true;
	}

	public EvidenceRecord() {
		//blank
	}
	
	/**
	 * A null argument throws a NullPointerException.
	 */
	public EvidenceRecord(EvidenceRecord plan){
		this.EvidenceTitle=plan.EvidenceTitle;
		this.Type=plan.Type;
		this.EvidenceID=plan.EvidenceID;
	}
	
}
