/*
 * Provides a form field that holds a date as a raw string and shows it as a 'd Month yyyy' label
 * with a clickable area and, for mandatory fields, a validation image. The string comes from a
 * Data element in the form XML or from DatePickerFormFragment, which calls setDate and
 * setButtonText when the user picks a date. setUpDate turns the string into the label, accepting
 * dd/MM/yyyy or yyyy-MM-dd and falling back to 'Select a date'. getDataAsXML writes the raw string
 * back, and checkIfMandatory treats a field as valid once its label is no longer the placeholder.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.date;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadFormItem;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadValidationView;
import uk.co.cyravan.assessoroffline.assessment.formlog.SessionFieldData;

@SuppressLint("SimpleDateFormat")
public class NomadDatePicker extends NomadFormItem {
	
	protected RelativeLayout dateButton;
	protected TextView dateDisplay;
	protected NomadValidationView validationImageView;
	/**
	 * Built from DataID and the loaded text in parseDataElement; a date set later through setDate
	 * does not change it.
	 */
	protected SessionFieldData sessionFieldData;
	/**
	 * Raw date string, either loaded from the Data element or the d/M/yyyy string the dialog
	 * writes; it may be null or unparseable.
	 */
	private String data;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Set by enableDisableView; while false, validate hides the validation image.
	 */
	private boolean isEnabled = true;
	
	public NomadDatePicker(
			Integer fieldID,
			Integer sectionID,
			Integer formID,
			String text,
			Integer viewID,
			Context activityContext,
			Integer row
			) {
		// No data element here, and -1 is passed where a publish option ID would go.
		super(fieldID, sectionID, formID, text, viewID, activityContext, -1);
		
		this.row = row;
		
		setUpView();
		
	}
	
	public NomadDatePicker(
			Integer fieldID,
			Integer sectionID,
			Integer formID,
			String text,
			Integer viewID,
			Context activityContext,
			Element dataEle,
			Integer row,
			Integer publishOptionID
			) {
		super(fieldID, sectionID, formID, text, viewID, activityContext, publishOptionID);
		
		this.row = row;
		
		// Parsed before setUpView so the first label already shows the loaded date.
		parseDataElement(dataEle);
		
		setUpView();
		
	}
	
	/**
	 * Copies field values, sharing the source's button, validation view and session-data objects;
	 * no new layout is inflated.
	 */
	public NomadDatePicker(NomadDatePicker nomadDatePicker)  {
		super(nomadDatePicker.fieldID, nomadDatePicker.sectionID, nomadDatePicker.formID, nomadDatePicker.text, nomadDatePicker.viewID, nomadDatePicker.activityContext, nomadDatePicker.publishOptionID);
		
		this.row = nomadDatePicker.row;
		this.dateButton = nomadDatePicker.dateButton;
		this.sessionFieldData = nomadDatePicker.sessionFieldData;
		this.data = nomadDatePicker.data;
		this.sdf = nomadDatePicker.sdf;
		this.isEnabled = nomadDatePicker.isEnabled;
		this.validationImageView = nomadDatePicker.validationImageView;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result
				+ ((dateButton == null) ? 0 : dateButton.hashCode());
		result = prime * result + (isEnabled ? 1231 : 1237);
		result = prime * result + ((sdf == null) ? 0 : sdf.hashCode());
		result = prime * result
				+ ((sessionFieldData == null) ? 0 : sessionFieldData.hashCode());
		result = prime
				* result
				+ ((validationImageView == null) ? 0 : validationImageView
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		Log.i("","//// Comparing NomadDatePicker!");
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		NomadDatePicker other = (NomadDatePicker) obj;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		if (dateButton == null) {
			if (other.dateButton != null)
				return false;
		} else if (!dateButton.equals(other.dateButton))
			return false;
		if (sdf == null) {
			if (other.sdf != null)
				return false;
		} else if (!sdf.equals(other.sdf))
			return false;
		if (sessionFieldData == null) {
			if (other.sessionFieldData != null)
				return false;
		} else if (!sessionFieldData.equals(other.sessionFieldData))
			return false;
		if (validationImageView == null) {
			if (other.validationImageView != null)
				return false;
		} else if (!validationImageView.equals(other.validationImageView))
			return false;
		return true;
	}
	
	

	@SuppressLint("InflateParams")
	public void setUpView() {
		
		// Inflated with no parent, so the caller decides where layout is attached.
		layout = (RelativeLayout) ((LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	    		.inflate(R.layout.nomad_datepicker_field, null);
		
		TextView fieldTitle = (TextView) layout.findViewById(R.id.fieldTitleView);
		fieldTitle.setText(text);
		
		dateDisplay = (TextView) layout.findViewById(R.id.date_display);
		dateButton = (RelativeLayout) layout.findViewById(R.id.pickDateButton);
		dateButton.setBackgroundResource(R.drawable.section_background);
		// The clickable area takes the item's viewID as its id.
		dateButton.setId(viewID);
		dateDisplay.setText(setUpDate());
		dateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				setDate();
			}
		});
			
	}
	
	public void setUpButtonValidator() {
		
		// Only mandatory fields get a validation image, and each getView call builds a new one.
		if(validator != null && validator.isMandatory()) {
			ImageView validationImage = (ImageView) layout.findViewById(R.id.validationImageView);
			
			validationImageView = new NomadValidationView(validationImage, activityContext, this);
			validationImageView.getView(); //Make the view for the LinearLayout
			checkIfMandatory(); //Set the correct validation status - to be shown when validate() is called.
			validate(); //Show the correct image for initial validation status
		}
	}
	
	@Override
	public void checkMinLength(Integer MinLength) {
		//do nothing
		
	}
	
	@Override
	public void checkMaxLength(Integer MaxLength) {
		//Do nothing
		
	}
	
	@Override
	public void checkLength(Integer MinLength, Integer MaxLength) {
		//Do nothing
		
	}
	
	@Override
	public View getView() {
		setUpButtonValidator();
		return layout;
	}
	
	/**
	 * Tries dd/MM/yyyy first, then yyyy-MM-dd; null, empty or unparseable data gives 'Select a
	 * date'. For '05/03/' plus a year, parseInt drops the leading zero and month index 2 yields '5
	 * March' plus the year.
	 */
	private String setUpDate() {
		String date = null;
		
		if(data != null && !data.equals("")) {
			
			Date dateToConvert = null;
			
			try {
				DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
				dateToConvert = formatter.parse(data);
			} catch(Exception e) {
				
				try {
					//Check data format is yyyy-mm-dd
					DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
					dateToConvert = formatter.parse(data);
					
					sdf.format(dateToConvert);
				} catch (Exception r){
					r.printStackTrace();
				}
			}
			
			if(dateToConvert != null) {
			
				// Create a new SimpleDateFormat with the date formatting you want in the end result
		        SimpleDateFormat formatNowYear = new SimpleDateFormat("yyyy", Locale.UK);
		        String currentYear = formatNowYear.format(dateToConvert);

		        SimpleDateFormat formatNowMonth = new SimpleDateFormat("MM", Locale.UK);
		        String currentMonth = formatNowMonth.format(dateToConvert);
		        
		        SimpleDateFormat formatNowDay = new SimpleDateFormat("dd", Locale.UK);
		        String currentDay = formatNowDay.format(dateToConvert);

		        int year = Integer.parseInt(currentYear);
		        
		        // Month is 0-11 - so subtract 1
		        int monthOfYear = Integer.parseInt(currentMonth) - 1;
		        
		        int dayOfMonth = Integer.parseInt(currentDay);
		        
		      //Convert the month from int into a String.
				date = dayOfMonth + " " + convertMonthIntoToMonthString(monthOfYear) + " " + year;
			
			} else {
				date = "Select a date";
			}
		} else {
			date = "Select a date";
		}
		
		return date;
	}
	
	/**
	 * Maps a zero-based month index to its English name; any value outside 0 to 11 gives 'Invalid
	 * month'.
	 */
	private String convertMonthIntoToMonthString(Integer Month) {
		
		String monthString;
		
		switch(Month){
	        case 0:
	        	monthString = "January";
	        	break;
	        case 1: 
	        	monthString = "February";
	        	break;
	        case 2: 
	        	monthString = "March";
	        	break;
	        case 3: 
	        	monthString = "April";
	        	break;
	        case 4: 
	        	monthString = "May";
	        	break;
	        case 5: 
	        	monthString = "June";
	        	break;
	        case 6: 
	        	monthString = "July";
	        	break;
	        case 7: 
	        	monthString = "August";
	        	break;
	        case 8: 
	        	monthString = "September";
	        	break;
	        case 9: 
	        	monthString = "October";
	        	break;
	        case 10: 
	        	monthString = "November";
	        	break;
	        case 11: 
	        	monthString = "December";
	        	break;
	        default:
	        	monthString = "Invalid month";
	        	break;
	    }
		return monthString;
	}
	
	
	
	/**
	 * The date offered comes from data, as loaded or as last set by the picker. If it is
	 * null or does not parse, the exception lands in the catch and the dialog opens on today.
	 * activityContext must be a FragmentActivity.
	 */
	private void setDate() {
		
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        
		try {
			// Only pass the stored date on if it parses
			formatter.parse(data);
			// The string goes through unchanged and the dialog parses it again with its own
			// pattern; fieldID, row and viewID are stored in the arguments but the dialog reads
			// back only the date.
			DatePickerFormFragment newFragment = DatePickerFormFragment.newInstance(data, fieldID.toString(), row, viewID );
    		// Must come before show, since the dialog dismisses itself in onCreate when it has no
    		// callback.
    		newFragment.setCallback(this);
    		newFragment.show(((FragmentActivity) activityContext).getSupportFragmentManager(),  "datePicker");
		} catch (Exception e) {
			
			DatePickerFormFragment newFragment = DatePickerFormFragment.newInstance(null, fieldID.toString(), row, viewID );
    		newFragment.setCallback(this);
    		newFragment.show(((FragmentActivity) activityContext).getSupportFragmentManager(),  "datePicker");
			
			e.printStackTrace();
		}
	
	}

	@Override
	public void parseDataElement(Element dataEle) {
		// Data is taken only when the element carries a non-empty DataID; otherwise data and
		// sessionFieldData keep their current values.
		if(dataEle != null && dataEle.getAttribute("DataID") != null && !dataEle.getAttribute("DataID").equals("")) {
			DataID = Integer.parseInt(dataEle.getAttribute("DataID"));
			
			// Text of the first Data descendant becomes the raw date string.
			data = dataEle.getElementsByTagName("Data").item(0).getTextContent();
			sessionFieldData = new SessionFieldData (DataID+"", data);
			
		}
		
	}

	@Override
	public void wipeData() {
		// Only the stored value is cleared; the label keeps its text until displayData or
		// setButtonText changes it.
		data = null;
		
	}

	@Override
	public Element getDataAsXML(Document doc) {
		// Writes the raw string, not the label; with null data the element has no text content.
		Element el = doc.createElement("Data");
		el.setTextContent(data);
		return el;
	}
	
	/**
	 * Stores the string as given without parsing; the dialog calls this and setButtonText
	 * separately, since neither updates the other.
	 */
	public void setDate(String date) {
		data = date;
	}
	
	public String getDate() {
		return data;
	}
	
	public void setButtonText(String text) {
		dateDisplay.setText(text);
	}

	@Override
	public String getDataText() {
		// Returns the formatted label, or null when setUpDate falls back to 'Select a date'.
		String string = setUpDate();
		
		if(string.equals("Select a date")) {
			string = null;
		} else if (string == null) {
			string = null;
		}
		
		return string;
	}

	@Override
	public boolean validate() {
		// Returns isValid as last set, even without a validator. The image changes only for
		// mandatory fields whose validation view getView has built.
		if(validator != null) {
			validator.performValidation();
			
			if(validator.isMandatory() && validationImageView != null) {
				if(!isEnabled) {
					validationImageView.hideImage();
				} else if (isValid) {
					validationImageView.showPositiveImage();
				} else {
					validationImageView.showModerateImage();
				}
			}
		}
		
		return isValid;
	}
	
	@Override
	public void checkIfMandatory() {
		// Needs a non-null validator. isValid follows the displayed label, not data, so a wiped
		// value still counts as set until the label changes.
		if (validator.isMandatory()) {

			if (dateDisplay
					.getText()
					.toString()
					.equals("Select a date")) {
				isValid = false;
			} else {
				isValid = true;
			}
		} else {
			isValid = true;
		}

	}
	
	@Override
	public void displayData() {
		// Re-derives the label from data, showing 'Select a date' when it is missing or
		// unparseable.
		String formattedDate = setUpDate();
		dateDisplay.setText(formattedDate);
	}

	@Override
	public void enableDisableView(boolean enabled) {
		// The flag is read by validate; disabling the button stops taps from opening the dialog.
		isEnabled = enabled;
		dateButton.setEnabled(enabled);
		if(enabled) {
			dateDisplay.setTextColor(activityContext.getResources().getColor(R.color.Black));
		} else {
			dateDisplay.setTextColor(activityContext.getResources().getColor(R.color.NeutralGrey));
		}
	}

}
