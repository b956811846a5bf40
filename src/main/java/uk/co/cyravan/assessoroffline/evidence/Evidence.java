/*
 * Holds the name, evidence id, size in bytes, file extension and server id of one evidence file.
 * The two strings start empty, the three Integer fields start null, and the setters change them
 * without any checks.
 */
package uk.co.cyravan.assessoroffline.evidence;

public class Evidence {

    private String name = "";
    private Integer evidenceID = null;
    private Integer sizeInBytes = null;
    private String fileExtention = "";
    private Integer serverID = null;

    public void setName(String name) { this.name = name; }

    public void setEvidenceID(Integer evidenceID) { this.evidenceID = evidenceID; }

    public void setSizeInBytes(Integer sizeInBytes) { this.sizeInBytes = sizeInBytes; }

    public void setFileExtention(String fileExtention) { this.fileExtention = fileExtention; }

    public void setServerID(Integer serverID) { this.serverID = serverID; }

    public String getName() {
        return name;
    }

    public Integer getEvidenceID() {
        return evidenceID;
    }

    public Integer getSizeInBytes() { return sizeInBytes; }

    public String getFileExtention() { return fileExtention; }

    public Integer getServerID() { return serverID; }

    /**
     * Writes one line to standard output, so evidenceID 12, name "report", extension "pdf" and
     * size 2048 print as "12: report.pdf, 2048", and any unset Integer prints as "null".
     */
    public void printInfo() {
        System.out.println(evidenceID + ": " + name +  "." + fileExtention + ", " + sizeInBytes);
    }

}
