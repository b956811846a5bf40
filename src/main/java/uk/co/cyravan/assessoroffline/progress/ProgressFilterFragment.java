/*
 * Shows a dialog of four radio buttons for choosing the gap filter held in the application's
 * AppStorage object as GAP_FILTER. onCreateView inflates the layout and fetches AppStorage. Each
 * later onResume checks the button that matches the stored value and wires the Apply and Cancel
 * buttons. Apply writes the chosen value back to GAP_FILTER and dismisses; Cancel dismisses
 * without changing it. The value lives on the application object, so it outlives this dialog, and
 * a choice that was not applied is reset to the stored value the next time the dialog resumes.
 */
package uk.co.cyravan.assessoroffline.progress;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;

public class ProgressFilterFragment extends DialogFragment {

	// Declare Variables
	private AppStorage localStorage;
	/**
	 * Root of the inflated layout, set in onCreateView and searched by attachEvidenceNotes, so
	 * that method must not run before onCreateView has set it.
	 */
	private View view;

	/* *************************************************************************
	 * onActivityCreated()
	 * *************************************************************************
	 */
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}	
	
	/* *************************************************************************
	 * onCreateView()
	 * *************************************************************************
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // The title feature has to be requested before the dialog window receives its content,
        // which is why this comes before inflating the layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
       
		view = inflater.inflate(R.layout.progress_filter, container, false);
		// Both minimums are given in pixels, not density-independent units.
		view.setMinimumHeight(300);
		view.setMinimumWidth(1000);

		// Get the AppStorage Object
		localStorage = (AppStorage) getActivity().getApplicationContext();

		// ---------------------------------------------------------------------------
		// setAppStorageVariables()
		// ---------------------------------------------------------------------------

		localStorage.setAppStorageVariables(savedInstanceState);

		// Return view
		return view;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		attachEvidenceNotes();
	}

	/* *************************************************************************
	 * convertPixelsToDp()
	 * 
	 * Converts a value of pixels into a display independent pixel value.
	 * *************************************************************************
	 */

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi divided by 160 is the factor that scales dp up to px, so dividing by it
		// reverses the scaling: 1000 px at 320 dpi gives 1000 / 2 = 500 dp.
		final float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	
	/* *************************************************************************
	 * attachEvidenceNotes()
	 * *************************************************************************
	 */

	private void attachEvidenceNotes() {

		final RadioButton filter_all = (RadioButton) view.findViewById(R.id.filter_all);
		final RadioButton filter_completed = (RadioButton) view.findViewById(R.id.filter_completed);
		final RadioButton filter_not_completed = (RadioButton) view.findViewById(R.id.filter_not_completed);
		final RadioButton filter_not_required = (RadioButton) view.findViewById(R.id.filter_not_required);
		
		// The stored value is compared ignoring case. If it matches none of the four strings, this
		// code checks no button.
		if (localStorage.GAP_FILTER.equalsIgnoreCase("ALL")) {
			filter_all.setChecked(true);
		}
		
		if (localStorage.GAP_FILTER.equalsIgnoreCase("COMPLETED")) {
			filter_completed.setChecked(true);
		}
		
		if (localStorage.GAP_FILTER.equalsIgnoreCase("NOT_COMPLETED")) {
			filter_not_completed.setChecked(true);
		}
		
		if (localStorage.GAP_FILTER.equalsIgnoreCase("NOT_REQUIRED")) {
			filter_not_required.setChecked(true);
		}
		
		// ---------------------------------------------------------------------------
		// Apply Button
		// ---------------------------------------------------------------------------

		final Button applyButton = (Button) view
				.findViewById(R.id.gap_analysis_filter_apply_button);

		// Each onResume replaces this listener rather than adding another, since a view holds a
		// single click listener.
		applyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// If no button is checked, GAP_FILTER keeps its old value. The strings written
				// here are upper case and match the checks above.
				if (filter_all.isChecked()) {
					localStorage.GAP_FILTER = "ALL";
				} else if (filter_completed.isChecked()) {
					localStorage.GAP_FILTER = "COMPLETED";
				} else if (filter_not_completed.isChecked()) {
					localStorage.GAP_FILTER = "NOT_COMPLETED";
				} else if (filter_not_required.isChecked()) {
					localStorage.GAP_FILTER = "NOT_REQUIRED";
				}
				
				refreshScreen();
				
				dismiss();
			}

		});

		// ---------------------------------------------------------------------------
		// Cancel Button
		// ---------------------------------------------------------------------------

		final Button cancelButton = (Button) view
				.findViewById(R.id.gap_analysis_filter_cancel_button);

		// Closes the dialog and leaves GAP_FILTER untouched.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}

		});

	}
	
	private void refreshScreen() {
		Log.i(".", "/// refreshScreen()");
		return;
	}

	/* *************************************************************************
	 * dismiss()
	 * *************************************************************************
	 */

	@Override
	public void dismiss() {

		super.dismiss();

	}

	/* *************************************************************************
	 * onDetach() *
	 * *************************************************************************
	 */

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
