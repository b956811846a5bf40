/*
 * Checkbox form item whose answer is the Boolean checked, kept apart from the CheckBox widget.
 * parseDataElement loads it from stored XML, setUpView and displayData push it into the widget,
 * saveData pulls it back, and getDataAsXML writes it as "True" or "False". The mandatory and
 * length checks are empty, so none of them changes isValid.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.R;

public class NomadCheckBox extends NomadFormItem  {

	private CheckBox checkBox;
	/**
	 * Unchecked by default; stored data that is neither "True" nor "False" keeps this default.
	 */
	private Boolean checked = false;
	private Boolean isEnabled = true;

	public NomadCheckBox(Integer fieldID, Integer sectionID, Integer formID,
			String text, Integer viewID, Context activityContext) {
		super(fieldID, sectionID, formID, text, viewID, activityContext, -1);
		setUpView();
	}

	public NomadCheckBox(Integer fieldID, Integer sectionID, Integer formID,
			String text, Integer viewID, Context activityContext, Element dataEle, Integer publishOptionID) {
		super(fieldID, sectionID, formID, text, viewID, activityContext, publishOptionID);
		parseDataElement(dataEle);
		setUpView();
	}

	/**
	 * Shares the source's CheckBox widget instead of inflating its own.
	 */
	public NomadCheckBox(NomadCheckBox nomadCheckBox) {
		super(nomadCheckBox.fieldID, nomadCheckBox.sectionID, nomadCheckBox.formID, nomadCheckBox.text, nomadCheckBox.viewID, nomadCheckBox.activityContext, nomadCheckBox.publishOptionID);
		this.checkBox = nomadCheckBox.checkBox;
		this.checked = nomadCheckBox.checked;
		this.isEnabled = nomadCheckBox.isEnabled;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((checkBox == null) ? 0 : checkBox.hashCode());
		result = prime * result
				+ ((checked == null) ? 0 : checked.hashCode());
		result = prime * result
				+ ((isEnabled == null) ? 0 : isEnabled.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		NomadCheckBox other = (NomadCheckBox) obj;
		if (checkBox == null) {
			if (other.checkBox != null)
				return false;
		} else if (!checkBox.equals(other.checkBox))
			return false;
		if (checked == null) {
			if (other.checked != null)
				return false;
		} else if (!checked.equals(other.checked))
			return false;
		
		return true;
	}

	@SuppressLint("InflateParams")
	public void setUpView() {
		LayoutInflater inflater = (LayoutInflater) activityContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (RelativeLayout) inflater.inflate(
				R.layout.nomad_checkbox_field, null);
		TextView fieldTitle = (TextView) layout.findViewById(R.id.fieldTitleView);
		fieldTitle.setText(this.text);
		checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
		if (this.checked) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		// The widget takes the item's viewID in place of its layout ID.
		checkBox.setId(viewID);
	}

	/**
	 * Returns the layout built in the constructor without refreshing it; displayData is what shows
	 * a changed checked value.
	 */
	@Override
	public View getView() {
		return layout;
	}

	@Override
	public void parseDataElement(Element dataEle) {

		if (dataEle != null && dataEle.getAttribute("DataID") != null
				&& !dataEle.getAttribute("DataID").equals("")) {
			this.DataID = Integer.parseInt(dataEle.getAttribute("DataID"));
			NodeList node = dataEle.getElementsByTagName("Data");
			String contents = node.item(0).getTextContent();
			// Matching is exact and case-sensitive, so "true" or "1" leaves checked as it was.
			if (contents.equals("False")) {
				checked = false;
			} else if (contents.equals("True")) {
				checked = true;
			}
		}
	}

	@Override
	public String getDataText() {
		// An unchecked box gives null rather than text; for a field titled Smoker, a checked box
		// gives "Smoker - checked".
		return checked ? this.text + " - checked" : null;
	}

	@Override
	public void wipeData() {
		checked = false;
	}

	/**
	 * Copies the widget state into checked; getDataAsXML and getDataText read only checked, so
	 * clicks made since the last save are not reported.
	 */
	@Override
	public void saveData() {
		if (checkBox.isChecked()) {
			checked = true;
		} else {
			checked = false;
		}
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	public Boolean getChecked() {
		return this.checked;
	}

	@Override
	public Element getDataAsXML(Document doc) {
		Element el = doc.createElement("Data");

		if (!checked) {
			el.setTextContent("False");
			System.out.println("Data: False");
		} else {
			el.setTextContent("True");
			System.out.println("Data: True");
		}
		return el;
	}

	/**
	 * This check and the three below do nothing for a checkbox.
	 */
	@Override
	public void checkIfMandatory() {
		// not required for Nomad Checkbox
	}

	@Override
	public void checkMinLength(Integer MinLength) {
		// not required for Nomad Checkbox
	}

	@Override
	public void checkMaxLength(Integer MaxLength) {
		// not required for Nomad Checkbox
	}

	@Override
	public void checkLength(Integer MinLength, Integer MaxLength) {
		// not required for Nomad Checkbox
	}
	@Override
	public void enableDisableView(boolean enabled) {
		// The stored flag is copied and hashed, but only the widget call changes what the user can
		// do.
		isEnabled = enabled;
		checkBox.setEnabled(enabled);
	}

	@Override
	public void displayData() {
		if (this.checked) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		
	}

}
