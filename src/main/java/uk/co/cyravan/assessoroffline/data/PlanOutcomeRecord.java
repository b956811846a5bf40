/*
 * A serializable outcome made of an ID and a description. Equality and hash use both fields, and
 * either side may be null. Two records with the same ID but different descriptions are therefore
 * distinct in sets and maps. The copy constructor copies both field references.
 */
package uk.co.cyravan.assessoroffline.data;

import java.io.Serializable;

//this is a helper class used to save an outcome's ID and description.
public class PlanOutcomeRecord implements Serializable {

private static final long serialVersionUID = 8332311525696370342L;

	public Integer outcomeID=0;
	public String outcomeDesc="";

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The description is hashed before the ID; equals checks the fields in that same order
		// too.
		result = prime * result
				+ ((outcomeDesc == null) ? 0 : outcomeDesc.hashCode());
		result = prime * result
				+ ((outcomeID == null) ? 0 : outcomeID.hashCode());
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
		PlanOutcomeRecord other = (PlanOutcomeRecord) obj;
		if (outcomeDesc == null) {
			if (other.outcomeDesc != null)
				return false;
		} else if (!outcomeDesc.equals(other.outcomeDesc))
			return false;
		if (outcomeID == null) {
			if (other.outcomeID != null)
				return false;
		} else if (!outcomeID.equals(other.outcomeID))
			return false;
		return true;
	}

	public PlanOutcomeRecord() {
		//blank
	}
	
	/**
	 * A null argument throws a NullPointerException.
	 */
	public PlanOutcomeRecord(PlanOutcomeRecord plan){
		this.outcomeID=plan.outcomeID;
		this.outcomeDesc=plan.outcomeDesc;
	}
}
