package uk.co.cyravan.assessoroffline.assessment.signatures;

/**
 * Receives the signature as PNG bytes from NewSignatureFragment after the user confirms.
 */
public interface SaveSignatureInterface {
	/**
	 * Save a signature, use the passed in signatureType parameter to ensure that the signature
	 * gets attached to the correct string.
	 * @param signature
	 * @param signatureType
	 */
	public void OnSigCompleted(byte[] signature,Integer signatureType);
}
