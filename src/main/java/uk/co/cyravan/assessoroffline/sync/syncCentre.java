/*
 * Queue entry adding a public username and password to the base title and type.
 */
package uk.co.cyravan.assessoroffline.sync;

public class syncCentre extends SyncObject {
	public String Username, Password;

	public syncCentre(String Title, String Type, String Username,
			String Password) {
		super(Title, Type);
		this.Username = Username;
		this.Password = Password;
	}
}
