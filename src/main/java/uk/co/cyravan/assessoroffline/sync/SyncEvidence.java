/*
 * Sync item for one evidence file: local path, evidence ID, owning user and, when stored
 * encrypted, the IV and salt that FileUploadTask uses to decrypt it.
 */
package uk.co.cyravan.assessoroffline.sync;

public class SyncEvidence extends SyncObject {
		
		public Integer Evidence_ID;
		public String uri;
		public Integer uploadToUserID;
		public Integer userID;
		public String InputVector;
		public String Salt;
		
		/**
		 * Leaves InputVector and Salt null, so the file uploads without decryption.
		 */
		public SyncEvidence(String Title, String Type, Integer Evidence_ID, String uri, Integer userID) {
			super(Title, Type);
			this.Evidence_ID = Evidence_ID;
			this.uri = uri;
			this.userID = userID;

		}
		
		public SyncEvidence(String Title, String Type, Integer Evidence_ID, String uri, String InputVector, String Salt, Integer userID) {
			super(Title, Type);
			this.Evidence_ID = Evidence_ID;
			this.uri = uri;
			this.InputVector = InputVector;
			this.Salt = Salt;
			this.userID = userID;

		}

}
