/*
 * Declares one callback that receives a piece of text to save.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

public interface SaveTextInterface {

	public void saveText(String text);
}
