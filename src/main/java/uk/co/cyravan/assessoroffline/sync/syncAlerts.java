/*
 * Queue entry adding a username and password to the base title and type; the constructor leaves
 * learner_ID null.
 */
package uk.co.cyravan.assessoroffline.sync;

public class syncAlerts extends SyncObject {
	public Integer learner_ID;
	public String username, password;

	public syncAlerts(String Title, String Type, String username, String password) {
		super(Title, Type);
		this.username = username;
		this.password = password;
	}
}
