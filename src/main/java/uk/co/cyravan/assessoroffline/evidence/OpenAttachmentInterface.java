/*
 * Declares a callback for opening the attachment of a given evidence ID.
 */
package uk.co.cyravan.assessoroffline.evidence;

public interface OpenAttachmentInterface {
	
	public void openAttachment(Integer evidenceID);

}
