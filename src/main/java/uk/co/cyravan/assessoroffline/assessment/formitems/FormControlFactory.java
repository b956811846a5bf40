/*
 * Builds one form item from an XML field element, picking the control class by the element's
 * numeric TypeID. createFormControl first finds the field's saved entry among the log items by ID,
 * then passes that entry, or null, to the chosen constructor so stored answers come back. Every
 * type except labels then gets a NomadValidator built from the field's first Properties element,
 * and multi-line fields also take a row count from checkNumberOfLines.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.assessment.formitems.attachments.NomadAttachment;
import uk.co.cyravan.assessoroffline.assessment.formitems.datatable.NomadDataTable;
import uk.co.cyravan.assessoroffline.assessment.formitems.date.NomadDatePicker;
import uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems.MultiChoiceItem;

public class FormControlFactory {

	/**
	 * TypeID values as read from the field element; any other value matches no case below, and
	 * createFormControl returns null.
	 */
	private static final int FORM_CONTROL_SINGLE_LINE_TEXT = 1;
	private static final int FORM_CONTROL_MULTI_LINE_TEXT = 2;
	private static final int FORM_CONTROL_DATE_PICKER = 3;
	private static final int FORM_CONTROL_MULTIPLE_CHOICE = 4;
	private static final int FORM_CONTROL_CHECKBOX = 5;
	private static final int FORM_CONTROL_DATATABLE = 6;
	private static final int FORM_CONTROL_ATTACHMENTS = 7;
	private static final int FORM_CONTROL_LABEL = 8;

	public static NomadFormItem createFormControl(Context context, Element el,
			Integer viewID, Integer sectionID, Integer formID, NodeList logItems, Integer publishOptionID) {

		NomadFormItem newItem = null;
		Element logEle = null;
		Boolean found = false;
		// TypeID and ID go through Integer.parseInt, so a missing attribute (DOM getAttribute
		// gives an empty string) or a non-numeric one throws NumberFormatException here.
		Integer typeID = Integer.parseInt(el.getAttribute("TypeID"));
		String text = el.getAttribute("Text");
		Integer fieldID = Integer
				.parseInt(el.getAttribute("ID"));
		if (logItems!=null){
			// Stops at the first log item whose ID equals the field's ID; with no match, or with
			// null logItems, logEle stays null and the item starts with no stored data.
			for (Integer x = 0; x < logItems.getLength() && !found; x++) {
				if (fieldID.equals(Integer.parseInt(((Element) logItems.item(x))
						.getAttribute("ID")))) {
					found = true;
					logEle = (Element) logItems.item(x);
				}
			}
		}
		// getElementsByTagName searches all descendants, so Properties elements nested deeper in
		// the field element are found too.
		NodeList FieldProperties = el.getElementsByTagName("Properties");

		switch (typeID) {
		case FORM_CONTROL_SINGLE_LINE_TEXT:
			newItem = new SingleLineTextField(fieldID, sectionID, formID,
					text, viewID, context, logEle, publishOptionID);
			setValidatior(FieldProperties, newItem, typeID);
			break;
		case FORM_CONTROL_MULTI_LINE_TEXT:
			newItem = new MultiLineTextField(fieldID, sectionID, formID,
					text, viewID, context, logEle, checkNumberOfLines(FieldProperties), publishOptionID);
			setValidatior(FieldProperties, newItem, typeID);
			break;
		case FORM_CONTROL_DATE_PICKER:
			newItem = new NomadDatePicker(fieldID, sectionID, formID, text,
					viewID, context, logEle, -1, publishOptionID);
			setValidatior(FieldProperties, newItem, typeID);
			break;
		case FORM_CONTROL_MULTIPLE_CHOICE:
			newItem = new MultiChoiceItem(fieldID, sectionID, formID,
					text, viewID, context, logEle, el, -1, publishOptionID);
			setValidatior(FieldProperties, newItem, typeID);
			break;
		case FORM_CONTROL_CHECKBOX:
			newItem = new NomadCheckBox(fieldID,
					sectionID, formID, text, viewID, context, logEle, publishOptionID);		
			setValidatior(FieldProperties, newItem, typeID);
			break;
		case FORM_CONTROL_DATATABLE:
			NodeList columns = el.getElementsByTagName("Column");		
			newItem = new NomadDataTable(fieldID, sectionID, formID, text, viewID, context, columns, logEle, publishOptionID);
			setValidatior(FieldProperties, newItem, typeID);		
			// Only the data table is checked straight after construction, and both calls come
			// after setValidatior so the validator is already attached.
			newItem.checkIfMandatory();
			newItem.validate();
			break;
		case FORM_CONTROL_ATTACHMENTS:
			newItem = new NomadAttachment(fieldID, sectionID, formID, text,
					viewID, context, logEle, publishOptionID);
			setValidatior(FieldProperties, newItem, typeID);
			break;
		case FORM_CONTROL_LABEL:
			// Labels are the only type built without setValidatior.
			newItem = new NomadLabel(fieldID, sectionID, formID, text, viewID, context, logEle, publishOptionID);
			break;
		}
		return newItem;
	}


	/**
	 * Uses the first Properties element only; with none, the field is not mandatory and has no
	 * length limits. Lengths are read only for TypeID 1 and 2, the text types. Example:
	 * Mandatory="True", MinLength="3", Length="0" gives mandatory, minimum 3 and maximum null,
	 * since 0 and empty both mean no limit.
	 */
	private static void setValidatior(NodeList FieldProperties, NomadFormItem newItem, Integer typeID) {
		boolean Mandatory = false; 
		Integer MinLength = null; 
		Integer MaxLength = null;
		if(FieldProperties != null && FieldProperties.getLength() > 0) {
			Element propertyEl = (Element) FieldProperties.item(0);
			String MandatoryS = propertyEl.getAttribute("Mandatory");
			if (MandatoryS != null && (MandatoryS.equals("1") || MandatoryS.equals("True"))) {
				Mandatory = true;
			}
			if(typeID.equals(1) || typeID.equals(2)) {
				String MinLengthS = propertyEl.getAttribute("MinLength");
				if(MinLengthS != null && !MinLengthS.equals("") && !MinLengthS.equals("0")) {
					MinLength = Integer.parseInt(MinLengthS);
				}
				String LengthS = propertyEl.getAttribute("Length");
				if(LengthS != null && !LengthS.equals("") && !LengthS.equals("0")) {
					MaxLength = Integer.parseInt(LengthS);
				}
			}
		}
		NomadValidator validator = new NomadValidator(Mandatory, MinLength, MaxLength, newItem);
		newItem.setNomadValidator(validator);
	}
		
	/**
	 * Returns the Rows value of the last Properties element with a non-empty one, or 1 when none
	 * has one. Example: Rows="4" then Rows="" gives 4; a non-numeric value throws
	 * NumberFormatException.
	 */
	private static int checkNumberOfLines(NodeList FieldProperties) {
		int numberOfLines = 1;
		if(FieldProperties != null && FieldProperties.getLength() > 0) {
			for(int i = 0; i < FieldProperties.getLength(); i++) {
				String numberOfLinesAsString = ((Element) FieldProperties.item(i)).getAttribute("Rows");
				if (numberOfLinesAsString != null && !numberOfLinesAsString.equals("")) {
						numberOfLines = Integer.parseInt(numberOfLinesAsString);
				}
			}
		}
		return numberOfLines;
	}

}
