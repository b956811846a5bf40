/*
 * Holds one attachment's name, extension and ID as strings, and only the name can change after
 * construction. The copy constructor builds a separate object, so renaming the copy leaves the
 * original's name unchanged.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.attachments;

/**
 * One attachment of a custom form's attachment field: its name, extension and evidence ID.
 */
public class AttachmentInfo {

    private String name;
    private String extension;
    private String ID;

    public AttachmentInfo(String name, String extension, String ID) {
        this.name = name;
        this.extension = extension;
        this.ID = ID;
    }

    public AttachmentInfo(AttachmentInfo copy) {
        this(copy.name, copy.extension, copy.ID);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public String getID() {
        return ID;
    }
}
