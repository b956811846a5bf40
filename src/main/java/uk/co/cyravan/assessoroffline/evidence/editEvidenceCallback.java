/*
 * Declares a callback that receives the value chosen when evidence is selected.
 */
package uk.co.cyravan.assessoroffline.evidence;

public interface editEvidenceCallback {
	
	public void evidenceSelected(String selectedValue);

}
