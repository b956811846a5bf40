package uk.co.cyravan.assessoroffline.assessment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment {


	String s;
	String title;
	Integer Year = -1;
	Integer Month = -1;
	Integer Day = -1;

	private DateSetListener myListener;

	public DatePickerFragment(DateSetListener myListener) {

		this.myListener = myListener;

	}

	public DatePickerFragment(DateSetListener myListener, Integer Year, Integer Month, Integer Day) {

		this.myListener = myListener;
		this.Year = Year;
		this.Month = Month;
		this.Day = Day;

	}

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Integer year, month, day;

		// If Year, Month and Day values not passed as parameters then use todays
		if (Year == -1 || Month == -1 || Day == -1) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		} else //Use the provided values
		{
			year = Year;
			month = Month;
			day = Day;
		}

		Dialog datePicker;
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
		{
			datePicker = new DatePickerDialog(getActivity(),
					android.R.style.Theme_Dialog, myListener, year, month, day);
		}
		else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			datePicker = new DatePickerDialog(getActivity(),
					android.R.style.Theme_Holo_Dialog_NoActionBar, myListener, year, month, day);		
		}
		else
		{
			datePicker = new DatePickerDialog(getActivity(),
					android.R.style.Theme_DeviceDefault_Dialog_NoActionBar, myListener, year, month, day);		
		}

		datePicker.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		// Return the date picker dialog
		return datePicker;
	}

}
