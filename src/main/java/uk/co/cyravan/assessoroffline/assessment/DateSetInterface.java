/*
 * Callback receiving a picked date with the requesting task id.
 */
package uk.co.cyravan.assessoroffline.assessment;

public interface DateSetInterface {
	public void onDateSet(int year, int monthOfYear, int dayOfMonth, int taskID);
}
