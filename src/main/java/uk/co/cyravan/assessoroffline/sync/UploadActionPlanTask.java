/*
 * Holds the values of one action plan task and writes them out as an ActionPlanTask XML element
 * for upload. The constructor normalizes input once: a template id of -1 becomes 0 and null text
 * fields become blank, so createElement can call string methods on them. The parent plan id passed
 * to the constructor is not kept; createElement receives it again and writes it as ActionPlanID.
 */
package uk.co.cyravan.assessoroffline.sync;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UploadActionPlanTask {
	private Integer actionPlanTaskID;
	private Integer mobileActionPlanID;
	private Integer assessmentID;
	private Integer mobileAssessmentID;
	private Integer evidenceTypeID;
	private Integer methodID;
	private Integer methodFormID;
	private Integer typeID;
	private Integer templateID;
	private Integer templateStandardID;
	private String unitOutcomes;
	private String description;
	private String unitIDs;
	private String elementIDs;
	private Integer startedByID;
	private String startDate;
	private String dueDate;

		
	public UploadActionPlanTask(Integer actionPlanID,
			Integer actionPlanTaskID, Integer mobileActionPlanID, Integer assessmentID, Integer mobileAssessmentID,
			Integer evidenceTypeID, Integer methodID, Integer methodFormID, Integer typeID, Integer templateID,
			Integer templateStandardID, String unitOutcomes, String description,
			String unitIDs, String elementIDs, Integer startedByID,
			String startDate, String dueDate) {
		this.actionPlanTaskID = actionPlanTaskID;
		this.mobileActionPlanID = mobileActionPlanID;
		this.assessmentID = assessmentID;
		this.mobileAssessmentID = mobileAssessmentID;
		this.evidenceTypeID = evidenceTypeID;
		this.methodID = methodID;
		this.methodFormID = methodFormID;
		this.typeID = typeID;
		// -1 is mapped to 0, so the TemplateID attribute carries 0 rather than -1.
		if(templateID == -1){
			this.templateID = 0;
		}else{
			this.templateID = templateID;
		}
		this.templateStandardID = templateStandardID;
		// Blanking nulls here lets createElement call replace on these four fields without a null
		// check.
		this.unitOutcomes = nullToBlankString(unitOutcomes);
		this.description = nullToBlankString(description);
		this.unitIDs = nullToBlankString(unitIDs);
		this.elementIDs = nullToBlankString(elementIDs);
		this.startedByID = startedByID;
		this.startDate = startDate;
		this.dueDate = dueDate;
	}

	public Element createElement(Document doc, Integer actionPlanID){
		Element actionPlanTask = doc.createElement("ActionPlanTask");
		// Integer attributes are built by concatenation with "", so a null field is written as the
		// text "null".
		actionPlanTask.setAttribute("ActionPlanID", actionPlanID+"");
		actionPlanTask.setAttribute("ActionPlanTaskID", actionPlanTaskID +"");
		actionPlanTask.setAttribute("MobileActionPlanTaskID", mobileActionPlanID +"");
		actionPlanTask.setAttribute("AssessmentID", assessmentID +"");
		actionPlanTask.setAttribute("MobileAssessmentID", mobileAssessmentID +"");
		actionPlanTask.setAttribute("EvidenceTypeID", evidenceTypeID +"");
		actionPlanTask.setAttribute("MethodID", methodID+"");
		actionPlanTask.setAttribute("MethodFormID", methodFormID+"");
		actionPlanTask.setAttribute("TypeID", typeID+"");
		actionPlanTask.setAttribute("TemplateID", templateID+"");
		actionPlanTask.setAttribute("TemplateStandardID", templateStandardID+"");
		// Space-separated id lists become comma-separated, e.g. "3 7 12" is written as "3,7,12";
		// UnitIDs and ElementIDs below get the same treatment.
		actionPlanTask.setAttribute("UnitOutcomes", unitOutcomes.replace(" ", ",") +"");
		
		actionPlanTask.setAttribute("Description", description+"");
		actionPlanTask.setAttribute("UnitIDs", unitIDs.replace(" ", ",") +"");
		actionPlanTask.setAttribute("ElementIDs", elementIDs.replace(" ", ",") +"");
		
		// Start and due dates are written as given; the caller's older task path passes "" for
		// both.
		actionPlanTask.setAttribute("DateStart", startDate);
		actionPlanTask.setAttribute("DateDue", dueDate);
		actionPlanTask.setAttribute("StartedBy", startedByID+"");
		
		return actionPlanTask;
	}
	
	/**
	 * Returns "" for null and the argument unchanged otherwise.
	 */
	private String nullToBlankString(String stringToConvert){
		if(stringToConvert == null){
			stringToConvert = "";
		}
		return stringToConvert;
	}
}
