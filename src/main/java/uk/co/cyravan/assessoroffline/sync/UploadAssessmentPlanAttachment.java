/*
 * Holds the details of one evidence attachment and turns them into an XML Attachment element
 * carrying the evidence ID, extension, size and name as attributes.
 */
package uk.co.cyravan.assessoroffline.sync;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UploadAssessmentPlanAttachment {

	private Integer evidenceID;
	private String extension;
	private Integer size;
	private String name;
	
	
	
	public UploadAssessmentPlanAttachment(Integer evidenceID,
			String extension, Integer size, String name) {
		super();
		this.evidenceID = evidenceID;
		this.extension = extension;
		this.size = size;
		this.name = name;
	}
	
	public Element createElement(Document doc){
		Element attachment = doc.createElement("Attachment");
		// Concatenating with an empty string turns a null field into the text "null".
		attachment.setAttribute("EvidenceID", ""+evidenceID);
		attachment.setAttribute("Extension", ""+extension);
		attachment.setAttribute("Size", ""+size);
		attachment.setAttribute("Name", name);
		return attachment;
	}
		
}
