/*
 * Callback contract for passing back a comment text along with an integer tag.
 */
package uk.co.cyravan.assessoroffline.review;

public interface SaveFeedbackOrReviewInterface {
	public void saveFeedbackOrReviewInfo (String comment, Integer tag);


}
