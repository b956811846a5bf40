/*
 * Plain data holder for one task in an action plan: its ids for task, method, form, template, plan
 * and server, evidence type, mode, unit and element id strings, dates and who started it. Each
 * field has a getter and setter. Only setEvidenceTypeID adds a rule of its own. Defaults differ by
 * field. Task, method, server and plan ids start as null, and so do evidence type, template,
 * method form and the unit and element strings. typeID and templateStandardID start at 0, modeID
 * at 1, startedBy at 0, and description, outcomes and dates at "".
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

public class ActionPlanTasks {

    private Integer actionPlanTaskId = null;
    private Integer methodID = null;
    private Integer methodFormID;

    private Integer typeID = 0;
    private String unitOutComes = "";
    private String description = "";
    private Integer serverID = null;
    private Integer actionPlanID = null;
    private Integer templateID;
    /**
     * Stays null until setEvidenceTypeID is first called; after that it is always 1 or 2.
     */
    private Integer EvidenceTypeID = null;
    private Integer templateStandardID = 0;
    private Integer modeID = 1;
    private String unitIDs;
    private String elementIDs;
    private String startDate = "";
    private String dueDate = "";
    private Integer startedBy = 0;

    public Integer getActionPlanTaskID() {
        return actionPlanTaskId;
    }

    public Integer getMethodID() {
        return methodID;
    }

    public Integer getTypeID() {
        return typeID;
    }

    public String getUnitOutComes() {
        return unitOutComes;
    }

    public String getDescription() {
        return description;
    }

    public Integer getServerId() {
        return serverID;
    }

    public Integer getActionPlanID() {
        return actionPlanID;
    }

    public Integer getTemplateID() {
        return templateID;
    }

    public Integer getModeID() {
        return modeID;
    }

    public void setActionPlanTaskID(Integer actionPlanTaskID) {
        this.actionPlanTaskId = actionPlanTaskID;
    }

    public void setMethodID(Integer methodID) {
        this.methodID = methodID;
    }

    public void setTypeID(Integer typeID) {
        this.typeID = typeID;
    }

    public void setUnitOutComes(String unitOutComes) {
        this.unitOutComes = unitOutComes;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setServerID(Integer serverID) {
        this.serverID = serverID;
    }

    public void setActionPlanID(Integer actionPlanID) {
        this.actionPlanID = actionPlanID;
    }

    public void setTemplateID(Integer templateID) {
        this.templateID = templateID;
    }

    public void setModeID(Integer modeID) {
        this.modeID = modeID;
    }

    /**
     * Prints a one-line summary of method, type, units and description to standard output; null
     * fields print as the text null.
     */
    public void showInfo() {


        System.out.println(methodID + ", Type: " + typeID + ", Units: " + unitOutComes + ", Description:" + description);
    }

    public Integer getEvidenceTypeID() {
        return EvidenceTypeID;
    }

    /**
     * The comparisons unbox the argument and test its value; for example 2 is stored as 2 while 0
     * or 3 is stored as 1. A null argument throws NullPointerException on unboxing.
     */
    public void setEvidenceTypeID(Integer evidenceTypeID) {
        // Only types 1 and 2 are valid; anything else falls back to 1
        if (evidenceTypeID == 1 || evidenceTypeID == 2)
            EvidenceTypeID = evidenceTypeID;
        else
            EvidenceTypeID = 1;
    }

    public Integer getTemplateStandardID() {
        return templateStandardID;
    }

    public void setTemplateStandardID(Integer templateStandardID) {
        this.templateStandardID = templateStandardID;
    }

    public Integer getMethodFormID() {
        return methodFormID;
    }

    public void setMethodFormID(Integer methodFormID) {
        this.methodFormID = methodFormID;
    }

    public String getUnitIDs() {
        return unitIDs;
    }

    public void setUnitIDs(String unitIDs) {
        this.unitIDs = unitIDs;
    }

    public String getElementIDs() {
        return elementIDs;
    }

    public void setElementIDs(String elementIDs) {
        this.elementIDs = elementIDs;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public Integer getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(Integer startedBy) {
        this.startedBy = startedBy;
    }
}
