/*
 * Callback contract for handing an integer count on to be displayed.
 */
package uk.co.cyravan.assessoroffline.review;

public interface UpdateCounterInterface {
	public void updateDisplayCounter (Integer count);

}
