/*
 * Holds a learner, form and server identifier together as public mutable fields, all set by the
 * constructor.
 */
package uk.co.cyravan.assessoroffline.assessment.formlog;

public class LearnerForms {

	public Integer learnerID;
	public Integer formID;
	public Integer serverID;
	
	public LearnerForms( Integer learnerID, Integer formID, Integer serverID ) {
		this.learnerID = learnerID;
		this.formID = formID;
		this.serverID = serverID;
	}
}
