/*
 * Receives a picked hour and minute, along with the ID of the task they belong to.
 */
package uk.co.cyravan.assessoroffline.assessment;

public interface TimeSetInterface {
	
	public void onTimeSet(int hour, int minute, int taskID);

}
