/*
 * Base type for one form field: it holds the field's IDs, label text, context, layout, validator,
 * row and validity flag. Validation goes in a loop: validate() asks the NomadValidator to
 * performValidation, that call runs one of this item's abstract check methods, and the check sets
 * isValid, which validate() then returns. The data hooks (parse, save, wipe, display, XML export)
 * do nothing here and return null, so each subclass overrides only the ones it needs. The copy
 * constructor copies references, so a copy and its source share the layout, validator and context.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class NomadFormItem{

	//class to hold the field including the ID and content
	protected String text;
	protected Integer fieldID;
	protected Integer sectionID;
	protected Integer formID;
	protected Integer DataID;
	protected Integer viewID;
	protected Context activityContext;
	protected RelativeLayout layout;
	protected NomadValidator validator;
	/**
	 * Stays -1 until setRow is called.
	 */
	protected Integer row=-1;
	/**
	 * Starts true, so validate() returns true for an item with no validator until a check method
	 * clears it.
	 */
	protected boolean isValid=true;
	protected Integer publishOptionID;
	
	public NomadFormItem(Integer fieldID, Integer sectionID, Integer formID,
			String text, Integer viewID, Context activityContext, Integer publishOptionID) {
		this.fieldID=fieldID;
		this.sectionID=sectionID;
		this.formID=formID;
		this.text=text;
		this.viewID=viewID;
		this.activityContext=activityContext;
		this.publishOptionID=publishOptionID;
	}
	
	/**
	 * Shallow copy: the shared validator's callback still points at whichever item it was built
	 * with.
	 */
	public NomadFormItem(NomadFormItem nomadFormItem) {
		this.text=nomadFormItem.text;
		this.fieldID=nomadFormItem.fieldID;
		this.sectionID=nomadFormItem.sectionID;
		this.formID=nomadFormItem.formID;
		this.viewID=nomadFormItem.viewID;
		this.activityContext=nomadFormItem.activityContext;
		this.layout=nomadFormItem.layout;
		this.validator=nomadFormItem.validator;
		this.DataID=nomadFormItem.DataID;
		this.row=nomadFormItem.row;
		this.isValid=nomadFormItem.isValid;
		this.publishOptionID=nomadFormItem.publishOptionID;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((DataID == null) ? 0 : DataID.hashCode());
		result = prime
				* result
				+ ((activityContext == null) ? 0 : activityContext.hashCode());
		result = prime * result
				+ ((fieldID == null) ? 0 : fieldID.hashCode());
		result = prime * result
				+ ((formID == null) ? 0 : formID.hashCode());
		result = prime * result + (isValid ? 1231 : 1237);
		result = prime * result + ((layout == null) ? 0 : layout.hashCode());
		result = prime * result + ((publishOptionID == null) ? 0 : publishOptionID.hashCode());
		result = prime * result + ((row == null) ? 0 : row.hashCode());
		result = prime * result
				+ ((sectionID == null) ? 0 : sectionID.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result
				+ ((validator == null) ? 0 : validator.hashCode());
		result = prime * result
				+ ((viewID != null) ?viewID.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		Log.e("NOMAD", "Equals not implemented in NomadFormItem class:" + this.getClass().getName());
		return true;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getFieldID() {
		return fieldID;
	}

	public void setFieldID(Integer fieldID) {
		this.fieldID = fieldID;
	}

	public Integer getSectionID() {
		return sectionID;
	}

	public void setSectionID(Integer sectionID) {
		this.sectionID = sectionID;
	}

	public Integer getFormID() {
		return formID;
	}

	public void setFormID(Integer formID) {
		this.formID = formID;
	}

	public Integer getViewID() {
		return viewID;
	}

	public void setViewID(Integer viewID) {
		this.viewID = viewID;
	}

	public Context getActivityContext() {
		return activityContext;
	}

	public void setActivityContext(Context activityContext) {
		this.activityContext = activityContext;
	}

	public void setView(RelativeLayout layout){
		this.layout=layout;
	}

	/**
	 * Returns whatever setView stored, which is null until it is called, unless a subclass
	 * overrides this.
	 */
	public View getView(){
		return layout;
	}

	public void setNomadValidator(NomadValidator validator) {
		this.validator=validator;
		
	}

	/**
	 * NomadValidationView.getView calls isMandatory on this result, so a validator must be set
	 * before that view is built.
	 */
	public NomadValidator getNamadValidator() {
		return validator;
	}

	public Integer getDataID() {
		return DataID;
	}

	public void setDataID(Integer dataID) {
		DataID = dataID;
	}

	public Integer getRow() {
		return row;
	}

	public void setRow(Integer row) {
		this.row = row;
	}

	/**
	 * Default no-op hooks; subclasses override those that apply to their data.
	 */
	public void updateData(String date) {
		
	}

	public String getDataText() {
		return null;
	}

	public void parseDataElement(Element dataEle) {
		
	}

	public void wipeData() {
		
	}

	public View getViewList(Integer row) {
		return null;
	}

	public void saveData() {
		
	}

	public Element getDataAsXML(Document doc) {
		return null;
	}
	
	public String getValidationMessage(){
		// Gives an empty string when there is no validator.
		if(validator!=null)
			return validator.getMessage();
		else
			return "";
	}
	
	public boolean validate(){
		// performValidation calls back into a check method, which updates isValid before it is
		// read below; with no validator the current flag is returned unchanged.
		if(validator!=null)
		validator.performValidation();
		return isValid;
	}

	/**
	 * Called only through NomadValidator.performValidation; each implementation is expected to set
	 * isValid.
	 */
	public abstract void checkIfMandatory();

	public abstract void checkMinLength(Integer MinLength);

	public abstract void checkMaxLength(Integer MaxLength);

	public abstract void checkLength(Integer MinLength, Integer MaxLength);

	public void enableDisableView(boolean enabled) {
		
	}

	public void displayData() {
		
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid=isValid;
	}

	public Integer getPublishOptionID() {
		return publishOptionID;
	}

	public void setPublishOptionID(Integer publishOptionID) {
		this.publishOptionID = publishOptionID;
	}
	
}
