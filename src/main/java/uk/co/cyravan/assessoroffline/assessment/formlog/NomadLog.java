/*
 * Records one form log entry: its action plan, name, form, type, local and server ids, plus IV and
 * user feedback, learner, rejection state, two flags and an ordered list of section ids. The
 * constructor fixes the identity fields and sets the rest to neutral defaults. Setters then fill
 * in the rest. getDataAsXML exports only four of these values, so the remaining state lives only
 * in this object.
 */
package uk.co.cyravan.assessoroffline.assessment.formlog;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NomadLog {

	/**
	 * serverID has no setter, so it keeps the value given at construction.
	 */
	private Integer actionPlanId;
	private String name;
	private Integer formID;
	private Integer typeID;
	private Integer localID;
	private Integer serverID;
	private Integer IVID;
	private String IVFeedback;
	private Integer userID;
	private String userFeeback;
	private Integer learnerID;
	private Boolean hasCustomDataFormFeedback = false;
	private Boolean uploadReady = false;
	
	/**
	 * Starts empty and is shared by reference with whatever getSectionList returns or
	 * setSectionList supplies.
	 */
	private LinkedList<Integer> sectionList = new LinkedList<Integer>();
	private Integer rejected;

	
	public NomadLog(Integer actionPlanId, String name, Integer formID, Integer typeID, Integer localID, Integer serverID)
	{
		this.actionPlanId = actionPlanId;
		this.name = name;
		this.formID = formID;
		this.typeID = typeID;
		this.localID = localID;
		this.serverID = serverID;

		// Numeric ids and rejected start at 0 and feedback strings at "" rather than null, so
		// readers can use them without null checks.
		this.IVID = 0;
		this.IVFeedback = "";
		this.userID = 0;
		this.userFeeback = "";		
		this.learnerID = 0;
		this.setRejected(0);
	}
	
	/**
	 * Builds a detached Log element from the caller's document; the caller must append it.
	 * actionPlanId, formID and typeID must be non-null because toString is called on each.
	 */
	public Element getDataAsXML(Document doc) {
		
		Element log = doc.createElement("Log");
		log.setAttribute("ActionPlanID", this.actionPlanId.toString());
		log.setAttribute("Name", this.name);
		log.setAttribute("FormID", this.formID.toString());
		log.setAttribute("TypeID", this.typeID.toString());				
		
		return log;
	}
	
	public Integer getFormID()
	{
		return this.formID;
	}
	public Integer getActionPlanID()
	{
		return this.actionPlanId;
	}
	public String getName()
	{
		return this.name;
	}
	public Integer getTypeID()
	{
		return this.typeID;
	}
	public void setLocalID(Integer localID)
	{
		this.localID = localID;
	}
	public Integer getLocalID() {
		return this.localID;
	}
	public Integer getServerID()
	{
		return this.serverID;
	}
	public void setActionPlanID(Integer actionPlanID) {
		this.actionPlanId = actionPlanID;
		
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns the live list, so changes by the caller alter this log's sections.
	 */
	public LinkedList<Integer> getSectionList() {
		return this.sectionList;
	}
	public void setSectionList(LinkedList<Integer> sectionList) {
		this.sectionList = sectionList;
	}
	/**
	 * Appends to the current list, which may be one passed to setSectionList.
	 */
	public void addSection(Integer section){
		this.sectionList.add(section);
	}
	public Integer getIVID() {
		return IVID;
	}
	public void setIVID(Integer iVID) {
		IVID = iVID;
	}
	public Integer getUserID() {
		return userID;
	}
	public void setUserID(Integer userID) {
		this.userID = userID;
	}
	public String getIVFeedback() {
		return IVFeedback;
	}
	public void setIVFeedback(String iVFeedback) {
		IVFeedback = iVFeedback;
	}
	public String getUserFeeback() {
		return userFeeback;
	}
	public void setUserFeeback(String userFeeback) {
		this.userFeeback = userFeeback;
	}
	public Boolean getHasCustomDataFormFeedback() {
		return hasCustomDataFormFeedback;
	}
	public void setHasCustomDataFormFeedback(Boolean hasCustomDataFormFeedback) {
		this.hasCustomDataFormFeedback = hasCustomDataFormFeedback;
	}
	public Boolean getUploadReady() {
		return uploadReady;
	}
	public void setUploadReady(Boolean uploadReady) {
		this.uploadReady = uploadReady;
	}
	public void setFormID(Integer formID) {
		this.formID = formID;
	}
	public Integer getLearnerID() {
		return learnerID;
	}
	public void setLearnerID(Integer learnerID) {
		this.learnerID = learnerID;
	}
	public Integer getRejected() {
		return rejected;
	}
	public void setRejected(Integer rejected) {
		this.rejected = rejected;
	}
	
}
