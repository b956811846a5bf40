/*
 * Lets a feedback dialog read and report written text and a recorded-audio evidence ID to its
 * host.
 */
package uk.co.cyravan.assessoroffline.assessment;

public interface AddTextOrAudioInterface {
	void onWrittenFeedbackUpdated(String feedbackText);
	String getWrittenFeedback();	
	void onRecordedFeedbackCompleted(Integer evidenceID);
	void onRecordedFeedbackDeleted();
	Integer getRecordedFeedbackID();
	void onFeedbackUpdated();
}
