/*
 * A selected rule made of element, rule, unit and standard IDs, in which identity and ordering
 * rest on ruleID alone. Two records with the same ruleID are equal and share a hash whatever their
 * other fields hold, so a set keeps only one of them. Sorting compares ruleID as text, so "R10"
 * comes before "R2".
 */
package uk.co.cyravan.assessoroffline.data;

import java.io.Serializable;

public class selectedRuleRecord implements Comparable<selectedRuleRecord>, Serializable {

	private static final long serialVersionUID = 8625906396320979244L;
	public String elementID;
	public String ruleID;
	public String unitID;
	public String standardID;
	

	public boolean equals(Object aThat) {
	    //check for reference equality.
	    if (this == aThat) return true;
	  
	    //type check and cast
	    if (!(aThat instanceof selectedRuleRecord) ) return false;
	    // Because the check uses instanceof, a subclass instance with the same ruleID also counts
	    // as equal.
	    selectedRuleRecord that = (selectedRuleRecord)aThat;
	  
	    //compare significant fields
	    return that.ruleID == null ? this.ruleID == null : that.ruleID.equals(this.ruleID)
	      ;
	  }

	@Override
	public int hashCode() {
		// Only ruleID is hashed, which matches equals.
		return ruleID == null ? 0 : ruleID.hashCode();
	}

	@Override
	public int compareTo(selectedRuleRecord another) {
		// Equal ruleIDs give 0 at once; other pairs use String.compareTo, which compares character
		// by character.
		if (another.ruleID.equals(this.ruleID)) return 0;
	      return this.ruleID == null ? -1 : this.ruleID.compareTo(another.ruleID);
	}
}
