/*
 * Callback that takes a single feedback text with no type attached.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

public interface RejectionInterface{
	
	public void updateFeedback(String feedback);

}
