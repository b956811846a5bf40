/*
 * Sync item carrying a title and type plus username and password; the constructor leaves
 * learner_ID unset.
 */
package uk.co.cyravan.assessoroffline.sync;

public class SyncAssessmentPlans extends SyncObject {
		
	
		public Integer learner_ID;
		public String username;
		public String password;
		
		public SyncAssessmentPlans(String Title, String Type, String username, String password) {
			super(Title, Type);
			this.username = username;
			this.password = password;

		}

}
