/*
 * Shows a dialog with a date picker for one date field and hands the chosen date back to the
 * NomadDatePicker that opened it. newInstance puts the starting date string in the arguments,
 * onCreate parses it, and onCreateView sets the picker to that date or to today. setCallback must
 * run before the dialog is created, because the callback is kept only in a field. Pressing done
 * writes the date and its label into the callback, re-runs the mandatory check when required, then
 * closes the dialog.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.date;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadFormItem;

public class DatePickerFormFragment extends DialogFragment {
	
	private Button done;
	/**
	 * Typed as NomadFormItem but only ever set through setCallback with a NomadDatePicker, which
	 * is why the click handler can cast it back.
	 */
	private NomadFormItem callback;
	private View view;
	/**
	 * Starting date parsed from the arguments; null makes the picker open on the current date.
	 */
	private Date date;
	private DatePicker datePicker;

	public static final DatePickerFormFragment newInstance (
			String date,
			String fieldID,
			Integer Row,
			Integer Column
	) {
		
		DatePickerFormFragment f = new DatePickerFormFragment();
		Bundle bdl = new Bundle(4);
		bdl.putString("FieldID", fieldID);
		bdl.putString("date", date);
		bdl.putInt("Row", Row);
		bdl.putInt("Column", Column);
		f.setArguments(bdl);
		return f;
	}
	
	public void setCallback (NomadDatePicker callback) {
		this.callback = callback;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The callback is not kept in the arguments, so an instance that never got setCallback has
		// none and is dismissed; parsing below still runs.
		if (callback == null) {
			//cancel
			dismiss();
		}
		
		String tmpDate = getArguments().getString("date");
		// Create a SimpleDateFormat object with the required date format
        DateFormat formatter = new SimpleDateFormat("dd/MM/yy", Locale.UK);
		
		try {
			// Unpadded numbers such as the d/M/yyyy strings NomadDatePicker stores still parse,
			// and a year with more than two digits is taken as written. A null date string throws,
			// so date stays null.
			date = formatter.parse(tmpDate);
		} catch (ParseException e) {
			date = null;
			e.printStackTrace();
		} catch (Exception e) {
			date = null;
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		int year;
		int month;
		int day;
		
		if(date != null) {
			// Create a new SimpleDateFormat with the date formatting you want in the end result
	        SimpleDateFormat formatNowYear = new SimpleDateFormat("yyyy", Locale.UK);
	        // Each field is formatted to digits and parsed back to an int: day 5 of month 3 gives
	        // day 5 and, after the subtraction, month index 2 as DatePicker expects.
	        String currentYear = formatNowYear.format(date);

	        SimpleDateFormat formatNowMonth = new SimpleDateFormat("MM", Locale.UK);
	        String currentMonth = formatNowMonth.format(date);
	        
	        SimpleDateFormat formatNowDay = new SimpleDateFormat("dd", Locale.UK);
	        String currentDay = formatNowDay.format(date);

	        year = Integer.parseInt(currentYear);
	        
	        // Month is 0-11 - so subtract 1
	        month = Integer.parseInt(currentMonth) - 1;
	        
	        day = Integer.parseInt(currentDay);
	        
		} else {
			//get the current date
			Calendar c = Calendar.getInstance(); 
			// Calendar.MONTH is already zero-based, so no adjustment is needed.
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			
		}
		
		
		// Drops the title and clears the window background so only the inflated layout shows.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        view = inflater.inflate(R.layout.nomad_date_picker_dialog, container);
        setCancelable(true);
        
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        datePicker.updateDate(year, month, day);
        
        done =  (Button) view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int dayOfMonth = datePicker.getDayOfMonth();
				int monthOfYear = datePicker.getMonth();
				int year = datePicker.getYear();
				
				// Numbers are not zero-padded: day 5 with month index 2 gives '5/3/' plus the
				// year, and the label gives '5 March' plus the year.
				String Date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
				String dateForButton = dayOfMonth + " " + convertMonthIntoToMonthString(monthOfYear) + " " + year;
				((NomadDatePicker) callback).setDate(Date);
				((NomadDatePicker) callback).setButtonText(dateForButton);
				
				// The label is set first because checkIfMandatory judges validity from the
				// displayed text; validate then refreshes the validation image.
				if(callback.getNamadValidator().isMandatory()) {
					
					callback.checkIfMandatory();
					callback.validate();
				}
				
				dismiss();
			}
		});
        
        
        return view;
		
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


	
	

}
