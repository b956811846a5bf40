/*
 * A sync queue item for reviews that also carries a username, password and learner ID.
 */
package uk.co.cyravan.assessoroffline.sync;

public class SyncReviews extends SyncObject{
	public String username,password;
	public Integer learner_ID;
	
	public SyncReviews(String Title,String Type,String username,String password) {
		super(Title,Type);
		this.username=username;
		this.password=password;
	}
	
}
