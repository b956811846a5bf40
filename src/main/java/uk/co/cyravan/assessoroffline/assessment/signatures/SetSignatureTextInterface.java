/*
 * Contract for requesting an alert tagged with a signature type, and for setting the next signee
 * by ID.
 */
package uk.co.cyravan.assessoroffline.assessment.signatures;

public interface SetSignatureTextInterface {
	public void setDisplayAlertBox(String Message,String PositiveText,String NegativeText,String CancelText, Boolean isCancelable, Integer taskID, Integer signatureType);
	public boolean nextSigneeSet(Integer signeeID);
}
