package uk.co.cyravan.assessoroffline.assessment;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

public class DateSetListener implements DatePickerDialog.OnDateSetListener {
	
	private Integer taskID;

	private DateSetInterface callback;
	
	/**
	 * Keeps track of whether a date has been set on the date picker
	 */
	private boolean dateSet;

	public DateSetListener() {
	}

	public DateSetListener(Integer taskID) {
		this.taskID = taskID;
	}

	public void setCallback(DateSetInterface callback) { 
		this.callback = callback;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		// If the taskID has been passed, the callback interface is set (the calling fragment
		// or activity has implemented the callback interface)
		// and date not previously set on the picker (need to check this to prevent multiple
		// invocations of the onDateSet method from picker - selecting a date more than once)
		if(taskID != null && callback != null && dateSet == false) {
			
			// Sets the date selected flag to true to prevent multiple 
			// invocations of the onDateSet has been called on the picker
			dateSet = true;
			
			callback.onDateSet(year, monthOfYear, dayOfMonth, taskID);
		} 

	}

}
