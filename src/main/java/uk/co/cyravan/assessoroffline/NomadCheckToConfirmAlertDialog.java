/*
 * A confirmation variant of NomadAlertDialog whose positive button can be pressed only while a
 * checkbox is ticked. newCheckInstance packs the texts, cancel flag and task id into the fragment
 * arguments, onCreateView inflates the checkbox layout into an untitled transparent window, and
 * setUpUi runs the superclass setup and then ties the positive button's enabled state and
 * background to the checkbox.
 */
package uk.co.cyravan.assessoroffline;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * 
 * The "I confirm this action" checked type NomadAlertDialog class
 * 
 *
 */
public class NomadCheckToConfirmAlertDialog extends NomadAlertDialog{
	
	private CheckBox checkBox;
	
	/**
	 * A null isCancelable is stored as true and a null taskID as -1, so both keys are always
	 * written; passing null for both stores isCancelable=true and TaskID=-1. The Bundle is sized
	 * for exactly the seven keys put into it.
	 */
	public static final NomadCheckToConfirmAlertDialog newCheckInstance(String Title, String Message, String PositiveText, 
		    String NegativeText, 
		    String CancelText, 
		    Boolean isCancelable,
		    Integer taskID){
		 NomadCheckToConfirmAlertDialog f = new NomadCheckToConfirmAlertDialog();
		 Bundle bdl = new Bundle(7);
		 bdl.putString("Title", Title);
		 bdl.putString ("Message", Message); 
		 bdl.putString("PositiveText", PositiveText);
		 bdl.putString("NegativeText", NegativeText);
		 bdl.putString("CancelText", CancelText);
		 Boolean b = (isCancelable == null) ? Boolean.TRUE : isCancelable;
		 Integer integer = (taskID != null) ? taskID : -1;
		 bdl.putBoolean("isCancelable", b);
		 bdl.putInt("TaskID", integer);
		    f.setArguments(bdl);
		    return f;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the inflated layout's own background be the only
        // one drawn, with no default dialog frame around it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        view = inflater.inflate(R.layout.nomad_check_to_confirm_dialog, container, false);
        // Applies the isCancelable field held by the superclass to the fragment, so back-press and
        // outside-touch dismissal follow it.
        this.setCancelable(isCancelable);
        return view;
	}
	
	/**
	 * Get UI elements and setup view from layout and content passed into dialog
	 */
	@Override
	protected void setUpUi() {
		// The superclass setup runs first, before view and PositiveButton are used below.
		super.setUpUi();
		checkBox = (CheckBox) view.findViewById(R.id.confirm_action);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The listener runs only when the checked state changes; ticking enables the
				// positive button with the normal background, and unticking disables it and swaps
				// in the greyed-out drawable, so its look matches whether it can be pressed.
				if (buttonView.isChecked()) {
					NomadCheckToConfirmAlertDialog.this.PositiveButton
							.setEnabled(true);
					NomadCheckToConfirmAlertDialog.this.PositiveButton
							.setBackgroundResource(R.drawable.positive_button_bg);
				} else {
					NomadCheckToConfirmAlertDialog.this.PositiveButton
							.setEnabled(false);
					NomadCheckToConfirmAlertDialog.this.PositiveButton
							.setBackgroundResource(R.drawable.greyed_out_button);
				}
			}
        });

	}
	
	
}
