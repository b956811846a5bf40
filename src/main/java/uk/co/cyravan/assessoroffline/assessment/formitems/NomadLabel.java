/*
 * Read-only form item that shows its text as HTML in a WebView and takes no part in validation or
 * data handling, since its check methods do nothing and getDataText returns null.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.w3c.dom.Element;

import uk.co.cyravan.assessoroffline.R;

public class NomadLabel extends NomadFormItem {

	private static final String mime = "text/html";
	private static final String encoding = "utf-8";

	/**
	 * The data element is accepted for a uniform signature but is not read.
	 */
	public NomadLabel(Integer fieldID, Integer sectionID, Integer formID, 
			String text, Integer viewID, Context activityContext, Element dataEle, Integer publishOptionID) {
		super(fieldID, sectionID, formID, text, viewID, activityContext, publishOptionID);
	}

	@SuppressLint("InflateParams") @Override
	public View getView() {
		// Inflates a new layout on every call and replaces the stored one.
		layout = (RelativeLayout) ((LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.nomad_label_field, null);
		WebView label = (WebView) layout.findViewById(R.id.webView);
		// The label text is rendered as UTF-8 HTML with no base URL.
		label.loadDataWithBaseURL(null, this.text, mime, encoding, null);
		// The WebView takes the item's viewID.
		label.setId(viewID);
		return layout;
	}

	@Override
	public String getDataText() {
		return null;
	}

	@Override
	public void checkIfMandatory() {
	}

	@Override
	public void checkMinLength(Integer MinLength) {
	}

	@Override
	public void checkMaxLength(Integer MaxLength) {
	}

	@Override
	public void checkLength(Integer MinLength, Integer MaxLength) {
	}

	
	/**
	 * Copies only the constructor fields; layout, validator, DataID, row and isValid start at
	 * their defaults in the copy.
	 */
	public NomadLabel(NomadLabel nomadLabel) {
		super(nomadLabel.fieldID, nomadLabel.sectionID, nomadLabel.formID,
				nomadLabel.text, nomadLabel.viewID,
				nomadLabel.activityContext, nomadLabel.publishOptionID);
	}
}
