/*
 * Adapts a TimePickerDialog time-set callback to TimeSetInterface, adding the task ID fixed at
 * construction so one receiver can tell which task's time was picked.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
	
	private Integer taskID;
	private TimeSetInterface callback;
	
	public TimeSetListener(Integer taskID, TimeSetInterface callback) {
		
		this.taskID = taskID;
		this.callback = callback;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
		// If the callback or task ID is null, the picked time is dropped without notice.
		if (callback != null && taskID != null) {
			
			callback.onTimeSet(hourOfDay, minute, taskID);
		}
		
	}
}
