/*
 * Callbacks for storing a chosen date string and showing its display text.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.date;

public interface NomadDatePickerInterface {
	
	public void setDate(String date);
	
	public void setButtonText(String text);

}
