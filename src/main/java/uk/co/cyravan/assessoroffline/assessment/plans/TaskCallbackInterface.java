/*
 * Declares a single callback that receives an operation code and a task ID as boxed integers.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

public interface TaskCallbackInterface {
	
	public void updateTask(Integer aTaskOperation, Integer aTaskID);

}
