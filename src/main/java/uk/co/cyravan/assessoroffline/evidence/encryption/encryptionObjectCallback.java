/*
 * One no-argument hook, called once a queued encryption or decryption run empties.
 */
package uk.co.cyravan.assessoroffline.evidence.encryption;

public interface encryptionObjectCallback {
	
	public void encryptionOperationComplete();

}
