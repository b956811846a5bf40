/*
 * Single-line text field. The constructor inflates the view, the text lives in data, and every
 * edit revalidates and updates the status tick through NomadValidationView. Data flows from XML
 * through parseDataElement into data, then into the text box. saveData copies the box back into
 * data, and getDataAsXML writes data out. A validator must be set before getView, because building
 * the icon reads its mandatory flag.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.co.cyravan.assessoroffline.R;

public class SingleLineTextField extends NomadFormItem {

	
	
	//Class to create a single line text field by calling getView();
	
	protected String data;
	protected EditText textBox;
	protected TextWatcher textWatcher;
	protected NomadValidationView validationImageView;
	/**
	 * When false, validate hides the tick instead of showing a state.
	 */
	protected boolean isEnabled=true;

	
	public SingleLineTextField(Integer fieldID, Integer sectionID, Integer formID,
			String text, Integer viewID, Context activityContext) {
		// No data element, so the box starts empty; publishOptionID is fixed at -1.
		super(fieldID, sectionID, formID, text, viewID, activityContext, -1);
		setUpView();
	}

	public SingleLineTextField(Integer fieldID, Integer sectionID, Integer formID,
			String text, Integer viewID, Context activityContext,
			Element dataEle, Integer publishOptionID) {
		super(fieldID, sectionID, formID, text, viewID, activityContext,publishOptionID);
		// Parsing runs before setUpView so the parsed text is put into the text box.
		parseDataElement(dataEle);
		setUpView();
	}
	

	/**
	 * The copy shares the source's EditText and validation view, and that view's callback stays
	 * the source item.
	 */
	public SingleLineTextField(SingleLineTextField singleLineTextField) {
		super(singleLineTextField.fieldID, singleLineTextField.sectionID
				, singleLineTextField.formID, singleLineTextField.text
				, singleLineTextField.viewID, singleLineTextField.activityContext
				, singleLineTextField.publishOptionID);
		this.textWatcher=singleLineTextField.textWatcher;
		this.textBox=singleLineTextField.textBox;
		this.data=singleLineTextField.data;
		this.validationImageView=singleLineTextField.validationImageView;
		this.isEnabled=singleLineTextField.isEnabled;
	}

	public void setData(String content){
		this.data=content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds this class's fields into the base hash with the same 31 scheme.
		int result = super.hashCode();
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + (isEnabled ? 1231 : 1237);
		result = prime * result + ((textBox == null) ? 0 : textBox.hashCode());
		result = prime * result
				+ ((textWatcher == null) ? 0 : textWatcher.hashCode());
		result = prime
				* result
				+ ((validationImageView != null) ? validationImageView.hashCode()
						: 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals always passes, so the result rests on class, data text and the three view
		// fields. getDataText also replaces null data with "" on both objects.
		Log.i("", "//// Comparing SingleLineTextField!");
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SingleLineTextField other = (SingleLineTextField) obj;
		if (this.getDataText() == null) {
			if (other.getDataText() != null){
				return false;
			}
		} else if (!this.getDataText().equals(other.getDataText()))
			return false;
		if (textBox == null) {
			if (other.textBox != null){
				return false;
			}
		} else if (!textBox.equals(other.textBox))
			return false;
		if (textWatcher == null) {
			if (other.textWatcher != null){
				return false;
			}
		} else if (!textWatcher.equals(other.textWatcher))
			return false;
		if (validationImageView == null) {
			// NomadValidationView does not override equals, so this is an identity test.
			if (other.validationImageView != null){
				return false;
			}
		} else if (!validationImageView.equals(other.validationImageView))
			return false;
		return true;
	}

	public String getData() {
		return data;
	}
	
	@SuppressLint("InflateParams") 
	public void setUpView(){
		// Inflated with no parent; the layout and the text box below both take viewID.
		this.layout=(RelativeLayout)((LayoutInflater)activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nomad_single_line_textfield, null);
		layout.setId(viewID);
		
		//Set Field Title;
		TextView fieldTitle = (TextView)layout.findViewById(R.id.fieldTitleView);
		fieldTitle.setText(text);
		
		//SetContent
		textBox = (EditText)layout.findViewById(R.id.editText);
		textBox.setText(data);
		
		//SetImage
		ImageView validationImage = (ImageView)layout.findViewById(R.id.validationImageView);
		validationImageView = new NomadValidationView(validationImage, activityContext, this);
		
		//Set Listener
		textBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				final String text = s.toString();
				final int lastBreakIndex = text.lastIndexOf("\n");
				if(lastBreakIndex != -1) {
				    final String newText = text.substring(0,lastBreakIndex);
				    s.clear();
				    s.append(newText);
				}
				validate();
			}
		});
		textBox.setId(viewID);

	}

	public View getView(){
		// Order: length filter, then validation state, then icon sizing and click handling.
		setUpTextViewValidator();
		validate();
		validationImageView.getView();
		return layout;
	}


	public void setUpTextViewValidator() {
		// A maximum of 0 or -1 leaves input unlimited. LengthFilter(5) lets at most five
		// characters be typed, and setFilters replaces any earlier filters.
		if(validator!=null&&validator.getMaxLength()>0){
			//Apply the maximum length limiter if applicable
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(validator.getMaxLength());
			textBox.setFilters(FilterArray);	
		}
	}
	
	public boolean validate(){
		// isValid is updated for any validator, but the icon changes only for mandatory fields:
		// hidden when disabled, positive when valid, moderate otherwise.
		if(validator != null){
			validator.performValidation();
			if(validator.isMandatory()){
				if(!isEnabled)
					validationImageView.hideImage();
				else if(isValid)
					validationImageView.showPositiveImage();
				else
					validationImageView.showModerateImage();
			}
		}
		return isValid;
	}
	
	@Override
	public void parseDataElement(Element dataEle) {
		// W3C DOM getAttribute returns "" for a missing attribute, so that check skips elements
		// without DataID. ID and the first Data child are then read, and parseInt throws on
		// non-numeric text.
		if(dataEle!=null&&dataEle.getAttribute("DataID")!=null&&!dataEle.getAttribute("DataID").equals("") ){
			this.DataID=Integer.parseInt(dataEle.getAttribute("DataID"));
			this.fieldID=Integer.parseInt(dataEle.getAttribute("ID"));
			this.data=dataEle.getElementsByTagName("Data").item(0).getTextContent();
		}
	}

	@Override
	public String getDataText() {
		// Lazily replaces null with "", so calling this changes the stored value.
		if(data==null)
			data="";
		return data;
	}

	@Override
	public void wipeData() {
		// The text box keeps showing the old text until displayData runs.
		this.data=null;
	}

	@Override
	public void saveData() {
		// Must run before getDataAsXML, or the export holds the last saved value, not what is on
		// screen.
		data=textBox.getText().toString();
	}

	@Override
	public Element getDataAsXML(Document doc) {
		// The element is returned unattached; the caller places it in the document.
		Element el = doc.createElement("Data");
		el.setTextContent(data);
		System.out.println("Data: " + data);
		return el;
	}

	@Override
	public void checkIfMandatory() {
		// Any character, whitespace included, makes the field valid.
		if(textBox.getText().toString().length() == 0)
			isValid=false;
		else
			isValid=true;
	}

	@Override
	public void checkMinLength(Integer MinLength) {
		// Length must reach MinLength: with 3, three characters pass and two fail.
		if(textBox.getText().toString().length() < MinLength)
			isValid=false;
		else
			isValid=true;			
	}

	@Override
	public void checkMaxLength(Integer MaxLength) {
		// With MaxLength 5, four characters pass and five fail.
		if(textBox.getText().toString().length() >= MaxLength)
			isValid=false;
		else
			isValid=true;			
	}

	@Override
	public void checkLength(Integer MinLength, Integer MaxLength) {
		// Both ends are inclusive: with 3 and 5, lengths 3 to 5 pass and 2 or 6 fail.
		if(textBox.getText().toString().length() >= MinLength
				&&textBox.getText().toString().length() <= MaxLength)
			isValid=true;
		else
			isValid=false;			
	}

	@Override
	public void enableDisableView(boolean enabled) {
		// Does not revalidate, so the icon reflects the new state only on the next validate call.
		isEnabled=enabled;
		textBox.setEnabled(enabled);
		if(!enabled)
			textBox.setTextColor(activityContext.getResources().getColor(R.color.NeutralGrey));
		else
			textBox.setTextColor(activityContext.getResources().getColor(R.color.Black));
	}

	@Override
	public void displayData() {
		// Setting the text fires the text watcher, which runs validate again.
		textBox.setText(data);
	}
}
