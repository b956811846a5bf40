package uk.co.cyravan.assessoroffline.assessment.formitems.attachments;

/**
 * Process-wide slot that hands a newly saved evidence file (ID, name, extension) from
 * SaveEvidenceActivity back to the custom form's attachment dialog.
 */
public class AttachmentSingleton {

    private static AttachmentSingleton instance;

    private Integer attachmentID;
    private String name;
    private String extention;

    private AttachmentSingleton() {
    }

    public static synchronized AttachmentSingleton getInstance() {
        if (instance == null) {
            instance = new AttachmentSingleton();
        }
        return instance;
    }

    public Integer getAttachmentID() {
        return attachmentID;
    }

    public void setAttachmentID(Integer attachmentID) {
        this.attachmentID = attachmentID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtention() {
        return extention;
    }

    public void setExtention(String extention) {
        this.extention = extention;
    }
}
