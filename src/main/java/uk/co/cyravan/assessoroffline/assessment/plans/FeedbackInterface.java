/*
 * Receives edited feedback text with its feedback type from the feedback dialog.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

public interface FeedbackInterface{
	
	public void updateFeedback(String feedback, Integer typeID);

}
