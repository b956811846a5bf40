/*
 * Declares a single callback signalling that an evidence upload has completed.
 */
package uk.co.cyravan.assessoroffline.evidence;

public interface UploadEvidenceInterface {
	
	public void uploadCompleted();

}
