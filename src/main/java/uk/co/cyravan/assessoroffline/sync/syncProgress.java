/*
 * Queue entry storing a learner ID as learner_ID, with a username and password, beside the base
 * title and type.
 */
package uk.co.cyravan.assessoroffline.sync;

public class syncProgress extends SyncObject {
	public Integer learner_ID;
	public String username, password;

	public syncProgress(String Title, String Type, Integer LearnerID,
			String username, String password) {
		super(Title, Type);
		this.learner_ID = LearnerID;
		this.username = username;
		this.password = password;
	}
}
