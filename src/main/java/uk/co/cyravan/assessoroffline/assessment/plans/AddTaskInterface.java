/*
 * Callback that receives a task together with a success flag.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

public interface AddTaskInterface {
    void OnTaskCompleted(AssessmentTask task, Boolean successful);
}
