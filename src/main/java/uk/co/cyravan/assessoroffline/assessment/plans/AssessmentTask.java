/*
 * Holds one task of an assessment plan: its assessment method, its template or written question
 * bank, the selected unit elements, a description, dates and a mode. The one-argument constructor
 * builds a new task with placeholder values. The long constructor rebuilds a stored task, marks it
 * not new and derives isQuestionBank and isTemplate from its IDs, while the copy constructor
 * duplicates another task field by field. Most fields are public and mutable and are reached both
 * directly and through the getters and setters. equals and hashCode cover nineteen fields,
 * including the SessionID, which each of the first two constructors sets to a fresh random UUID.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import uk.co.cyravan.assessoroffline.AssessmentMethod;
import uk.co.cyravan.assessoroffline.NomadConstants;

public class AssessmentTask {
	public AssessmentMethod assessmentMethod;
	public Integer AssessmentTemplateID;
	public Integer WrittenQuestionBankID;
	public String Description;
	public String selectedUnitsIDs;
	public String unitIDs;
	public List<UnitElementRecord> selectedUnitsElements;
	/**
	 * Random for each constructed task and kept by the copy constructor. Because equals includes
	 * it, two separately built tasks with identical data are unequal, while a copy starts equal to
	 * its source.
	 */
	public UUID SessionID;
	/**
	 * Not used by equals or hashCode and not carried over by the copy constructor, so a copy
	 * starts with it null.
	 */
	private Integer taskPosition;
	public Integer _id;
	public Integer typeID;
	public String unitOutcomeIDs;
	public Integer onefileID;
	public String elementIDs;	
	public Integer perCriteriaOrHolistic;
	public Integer methodCriteriaID;
	/**
	 * The methodCriteriaID value that makes the loading constructor set isQuestionBank.
	 */
	public final Integer QUESTION_BANK = 2;
	/**
	 * Snapshot of toString taken by setOldDescription; it takes part in equals and hashCode.
	 */
	public String oldString;
	public Boolean isQuestionBank;
	public Boolean isTemplate;
	public Boolean isNew;
	/**
	 * Like startDate, dueDate and modeID, this is left out of equals and hashCode, so tasks
	 * differing only in these compare equal.
	 */
	private Integer startedBy;
	public String startDate;
	public String dueDate;
	private Integer modeID;
	
	/**
	 * Builds a new, unsaved task: template and question bank IDs are -1 with both flags false, the
	 * element list starts empty, perCriteriaOrHolistic is HOLISTIC and the description is the
	 * placeholder "None". _id, typeID, assessmentMethod and methodCriteriaID stay null, so
	 * toString falls back to "No method".
	 */
	public AssessmentTask(Integer modeIDIn){
		this.AssessmentTemplateID = -1;
		this.WrittenQuestionBankID  = -1;
		this.isQuestionBank  = false;
		this.isTemplate = false;
		
		this.setIsNew(true);
		this.setSelectedUnitsElements(new LinkedList<UnitElementRecord>());
		this.setPerCriteriaOrHolistic(NomadConstants.HOLISTIC);	
		this.Description = "None";
		this.SessionID = UUID.randomUUID();
		
		this.startedBy = 1;
		this.startDate = "";
		this.dueDate = "";
		
		this.modeID = modeIDIn;
	}
	
	/**
	 * Rebuilds a stored task and marks it not new. The element list is kept as passed rather than
	 * copied, and the SessionID is fresh, so the result will not compare equal to another load of
	 * the same task.
	 */
	public AssessmentTask(Integer _id,
			AssessmentMethod assessmentMethod,
			Integer aAssessmentTempleteID,
			Integer aWrittenQuestionBankID,
			String aSelectedUnitsIds,
			List<UnitElementRecord> someSelectedUnitsElements,
			String aTaskDescription,
			Integer aTypeID,
			String unitOutComeIDs,
			Integer aOnefileID,
			Integer perCriteriaOrHolistic,
			Integer methodCriteriaID,
			Integer startedBy,
    		String startDate,
    		String dueDate,
    		Integer modeID){
		
		this.set_id(_id);
		this.assessmentMethod = assessmentMethod;
		this.setAssessmentTemplateID(aAssessmentTempleteID);
		this.setWrittenQuestionBankID(aWrittenQuestionBankID);
		this.setDescription(aTaskDescription);
		this.setSelectedUnitsIDs(aSelectedUnitsIds);
		this.setSelectedUnitsElements(someSelectedUnitsElements);
		this.SessionID = UUID.randomUUID();
		this.setTypeID(aTypeID);
		this.setUnitIDs(this.unitIDs);
		this.setUnitOutcomeIDs(unitOutComeIDs);
		this.setOnefileID(aOnefileID);
		this.setElementIDs(this.elementIDs);
		this.setPerCriteriaOrHolistic(perCriteriaOrHolistic);
		this.setMethodCriteriaID(methodCriteriaID);
		this.setStartedBy(startedBy);
	    this.setStartDate(startDate);
	    this.setDueDate(dueDate);	 
	    this.setModeID(modeID);
		this.setIsNew(false);
		
		// isQuestionBank comes only from methodCriteriaID; WrittenQuestionBankID plays no part in
		// it.
		if(methodCriteriaID==QUESTION_BANK){
			this.isQuestionBank = true;		
		}else{
			this.isQuestionBank =false;
		}

		// Any template ID above zero counts as a template: 5 gives true, while 0 and the -1
		// placeholder give false. A null ID throws here when it is unboxed.
		if(this.AssessmentTemplateID>0){
			this.isTemplate = true;
		}else{
			this.isTemplate = false;
		}		
	}


	/**
	 * Shallow copy: the selected element list is shared, so adding or removing elements through
	 * either task shows in both. SessionID, isNew and every other compared field come across
	 * unchanged, so the copy starts equal to the original.
	 */
	public AssessmentTask( AssessmentTask aTask) {
		this.assessmentMethod = aTask.assessmentMethod;
		this.AssessmentTemplateID = aTask.AssessmentTemplateID;
		this.WrittenQuestionBankID = aTask.WrittenQuestionBankID;
		this.typeID = aTask.typeID;
		this._id = aTask._id;
		this.onefileID = aTask.onefileID;
		this.perCriteriaOrHolistic = aTask.perCriteriaOrHolistic;
		this.methodCriteriaID = aTask.methodCriteriaID;
		this.SessionID = aTask.SessionID;
		this.isQuestionBank = aTask.isQuestionBank;
		this.isTemplate = aTask.isTemplate;
		this.isNew = aTask.isNew;
		this.selectedUnitsElements = aTask.selectedUnitsElements;
		this.selectedUnitsIDs = aTask.selectedUnitsIDs;
		this.unitIDs = aTask.unitIDs;
		this.unitOutcomeIDs = aTask.unitOutcomeIDs;	
		this.elementIDs = aTask.elementIDs;
		this.Description = aTask.Description;
		this.oldString = aTask.oldString;	
		this.startedBy = aTask.startedBy;
		this.startDate = aTask.startDate;
		this.dueDate = aTask.dueDate;
		this.modeID = aTask.modeID;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((AssessmentTemplateID == null) ? 0 : AssessmentTemplateID
						.hashCode());
		result = prime * result
				+ ((Description == null) ? 0 : Description.hashCode());
		result = prime * result
				+ ((SessionID == null) ? 0 : SessionID.hashCode());
		result = prime
				* result
				+ ((WrittenQuestionBankID == null) ? 0 : WrittenQuestionBankID
						.hashCode());
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		result = prime * result
				+ ((assessmentMethod == null) ? 0 : assessmentMethod.hashCode());
		result = prime * result
				+ ((elementIDs == null) ? 0 : elementIDs.hashCode());
		result = prime * result + ((isNew == null) ? 0 : isNew.hashCode());
		result = prime * result
				+ ((isQuestionBank == null) ? 0 : isQuestionBank.hashCode());
		result = prime * result
				+ ((isTemplate == null) ? 0 : isTemplate.hashCode());
		result = prime * result
				+ ((methodCriteriaID == null) ? 0 : methodCriteriaID.hashCode());
		result = prime * result
				+ ((oldString == null) ? 0 : oldString.hashCode());
		result = prime * result
				+ ((onefileID == null) ? 0 : onefileID.hashCode());
		result = prime
				* result
				+ ((perCriteriaOrHolistic == null) ? 0 : perCriteriaOrHolistic
						.hashCode());
		result = prime
				* result
				+ ((selectedUnitsElements == null) ? 0
						: selectedUnitsElements.hashCode());
		result = prime
				* result
				+ ((selectedUnitsIDs == null) ? 0 : selectedUnitsIDs.hashCode());
		result = prime * result + ((typeID == null) ? 0 : typeID.hashCode());
		result = prime * result
				+ ((unitIDs == null) ? 0 : unitIDs.hashCode());
		result = prime * result
				+ ((unitOutcomeIDs == null) ? 0 : unitOutcomeIDs.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AssessmentTask other = (AssessmentTask) obj;
		if (AssessmentTemplateID == null) {
			if (other.AssessmentTemplateID != null)
				return false;
		} else if (!AssessmentTemplateID.equals(other.AssessmentTemplateID))
			return false;
		if (Description == null) {
			if (other.Description != null)
				return false;
		} else if (!Description.equals(other.Description))
			return false;
		if (SessionID == null) {
			if (other.SessionID != null)
				return false;
		} else if (!SessionID.equals(other.SessionID))
			return false;
		if (WrittenQuestionBankID == null) {
			if (other.WrittenQuestionBankID != null)
				return false;
		} else if (!WrittenQuestionBankID.equals(other.WrittenQuestionBankID))
			return false;
		if (_id == null) {
			if (other._id != null)
				return false;
		} else if (!_id.equals(other._id))
			return false;
		if (assessmentMethod == null) {
			if (other.assessmentMethod != null)
				return false;
		} else if (!assessmentMethod.equals(other.assessmentMethod))
			return false;
		if (elementIDs == null) {
			if (other.elementIDs != null)
				return false;
		} else if (!elementIDs.equals(other.elementIDs))
			return false;
		if (isNew == null) {
			if (other.isNew != null)
				return false;
		} else if (!isNew.equals(other.isNew))
			return false;
		if (isQuestionBank == null) {
			if (other.isQuestionBank != null)
				return false;
		} else if (!isQuestionBank.equals(other.isQuestionBank))
			return false;
		if (isTemplate == null) {
			if (other.isTemplate != null)
				return false;
		} else if (!isTemplate.equals(other.isTemplate))
			return false;
		if (methodCriteriaID == null) {
			if (other.methodCriteriaID != null)
				return false;
		} else if (!methodCriteriaID.equals(other.methodCriteriaID))
			return false;
		if (oldString == null) {
			if (other.oldString != null)
				return false;
		} else if (!oldString.equals(other.oldString))
			return false;
		if (onefileID == null) {
			if (other.onefileID != null)
				return false;
		} else if (!onefileID.equals(other.onefileID))
			return false;
		if (perCriteriaOrHolistic == null) {
			if (other.perCriteriaOrHolistic != null)
				return false;
		} else if (!perCriteriaOrHolistic.equals(other.perCriteriaOrHolistic))
			return false;
		if (selectedUnitsElements == null) {
			if (other.selectedUnitsElements != null)
				return false;
		} else if (!selectedUnitsElements.equals(other.selectedUnitsElements))
			return false;
		if (selectedUnitsIDs == null) {
			if (other.selectedUnitsIDs != null)
				return false;
		} else if (!selectedUnitsIDs.equals(other.selectedUnitsIDs))
			return false;
		if (typeID == null) {
			if (other.typeID != null)
				return false;
		} else if (!typeID.equals(other.typeID))
			return false;
		if (unitIDs == null) {
			if (other.unitIDs != null)
				return false;
		} else if (!unitIDs.equals(other.unitIDs))
			return false;
		if (unitOutcomeIDs == null) {
			if (other.unitOutcomeIDs != null)
				return false;
		} else if (!unitOutcomeIDs.equals(other.unitOutcomeIDs))
			return false;
		return true;
	}


	/**
	 * Produces three lines: the method description or "No method", the element count and the
	 * description. For example, a new task with two elements gives "No method\n2 criteria
	 * selected\nNone".
	 */
	public String toString(){
		String taskDescription = "No method";
		if(assessmentMethod!=null){
			taskDescription = assessmentMethod.getMethodDescription();					
		}
		
		taskDescription = taskDescription + "\n" + getSelectedUnitsElementsSize()+ " criteria selected" + "\n" + Description;
		return taskDescription;
	}
	
	public String getMethodDescription(){
		String taskDescription = "No method";
		if(assessmentMethod!=null){
			taskDescription = assessmentMethod.getMethodDescription();					
		}
		return  taskDescription; 
	}
	
	public UUID getSessionID(){
		return SessionID;
	}
	
	/**
	 * Reads the list directly, so a null list passed to the loading constructor makes this and
	 * toString throw.
	 */
	public int getSelectedUnitsElementsSize(){
		return selectedUnitsElements.size();		
	}

	public Integer getAssessmentTemplateID() {
		return AssessmentTemplateID;
	}

	public void setAssessmentTemplateID(Integer assessmentTempleteID) {
		this.AssessmentTemplateID = assessmentTempleteID;
	}

	public Integer getWrittenQuestionBankID() {
		return WrittenQuestionBankID;
	}

	public void setWrittenQuestionBankID(Integer writtenQuestionBankID) {
		WrittenQuestionBankID = writtenQuestionBankID;
	}

	/**
	 * Returns the Description field, which new tasks start as "None".
	 */
	public String getTaskDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public List<UnitElementRecord> getSelectedUnitsElements() {
		return selectedUnitsElements;
	}

	public void setSelectedUnitsElements(
			List<UnitElementRecord> selectedUnitsElements) {
		this.selectedUnitsElements = selectedUnitsElements;
	}

	public String getSelectedUnitsIDs() {
		return selectedUnitsIDs;
	}
	
	public Integer getTypeID() {
		return typeID;
	}

	public void setTypeID(Integer typeID) {
		this.typeID = typeID;
	}

	public void setSelectedUnitsIDs(String selectedUnitsIDs) {
		this.selectedUnitsIDs = selectedUnitsIDs;
	}

	public Integer get_id() {
		return _id;
	}

	public void set_id(Integer _id) {
		this._id = _id;
	}

	public String getUnitIDs() {
		return unitIDs;
	}

	public void setUnitIDs(String unitIDs) {
		this.unitIDs = unitIDs;
	}

	public String getUnitOutcomeIDs() {
		return unitOutcomeIDs;
	}

	public void setUnitOutcomeIDs(String unitOutcomeIDs) {
		this.unitOutcomeIDs = unitOutcomeIDs;
	}

	public Integer getOnefileID() {
		return onefileID;
	}

	public void setOnefileID(Integer onefileID) {
		this.onefileID = onefileID;
	}

	public String getElementIDs() {
		return elementIDs;
	}

	public void setElementIDs(String elementIDs) {
		this.elementIDs = elementIDs;
	}
	
	/**
	 * Freezes the current toString text in oldString. Since oldString is part of equals and
	 * hashCode, calling this can change both.
	 */
	public void setOldDescription(){
		oldString = this.toString();
	}
	
	public String getOldString(){
		return oldString;
	}

	public Boolean getIsQuestionBank() {
		return isQuestionBank;
	}

	public void setIsQuestionBank(Boolean isQuestionBank) {
		this.isQuestionBank = isQuestionBank;
	}

	public Boolean getIsTemplate() {
		return isTemplate;
	}

	public void setIsTemplate(Boolean isTemplate) {
		this.isTemplate = isTemplate;
	}

	public Integer getPerCriteriaOrHolistic() {
		return perCriteriaOrHolistic;
	}

	public void setPerCriteriaOrHolistic(Integer perCriteriaOrHolistic) {
		this.perCriteriaOrHolistic = perCriteriaOrHolistic;
	}

	public Integer getMethodCriteriaID() {
		return methodCriteriaID;
	}

	public void setMethodCriteriaID(Integer methodCriteriaID) {
		this.methodCriteriaID = methodCriteriaID;
	}

	public Boolean getIsNew() {
		return isNew;
	}

	public void setIsNew(Boolean isNew) {
		this.isNew = isNew;
	}

	public Integer getTaskPosition() {
		return taskPosition;
	}

	public void setTaskPosition(Integer taskPosition) {
		this.taskPosition = taskPosition;
	}
	
	public Integer getStartedBy() {
		return startedBy;
	}

	/**
	 * New tasks start with 1 here; the loading constructor takes the stored value.
	 */
	public void setStartedBy(Integer startedBy) {
		this.startedBy = startedBy;
	}

	/**
	 * Dates are kept as plain strings with no parsing; new tasks use empty strings.
	 */
	public void setStartDate( String startDate) {
		this.startDate = startDate;
	}
	
	public String getStartDate(){
		return startDate;		
	}
		
	public void setDueDate( String dueDate) {
		this.dueDate = dueDate;
	}
	
	public String getDueDate(){
		return dueDate;		
	}

	public void setModeID(Integer aModeID) {
		this.modeID = aModeID;
	}

	public Integer getModeID(){
		return this.modeID;		
	}
}
