/*
 * Shows a dialog listing the review units passed in through setUnits, which a segmented radio
 * group switches between all units and reviewed units, and opens a ReviewNotesFragment for the
 * tapped unit. That child dialog hands its text back through saveFeedbackOrReviewInfo, which
 * updates the chosen unit, refreshes the list and asks the UpdateCounterInterface to refresh its
 * counter. setUnits and setUpCallback must be called before the dialog is shown, because onResume
 * reads the list and every save calls the callback.
 */
package uk.co.cyravan.assessoroffline.review;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.ReviewListAdapter;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroup;

/**
 * Acts as its own radio-group listener and as the save target of the notes dialogs it opens.
 */
public class ReviewIndividualUnitsFragment extends DialogFragment implements
		RadioGroup.OnCheckedChangeListener, SaveFeedbackOrReviewInterface {

	private View view;
	private ArrayAdapter<ReviewUnit> itemAdapter;
	private List<ReviewUnit> units;
	private SegmentedRadioGroup segmentedRG;
	private Button saveButton;
	private ListView unitsListView;
	private UpdateCounterInterface callback;
	private RadioButton allUnitsRadioButton;
	private RadioButton reviewedUnitsRadioButton;
	/**
	 * Position of the last tapped row; it stays null until a row is tapped, and
	 * saveFeedbackOrReviewInfo indexes units with it.
	 */
	private Integer unitIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The size is in pixels and is applied to the dialog window before the layout is inflated.
		getDialog().getWindow().setLayout(300, 300);

		view = inflater.inflate(R.layout.review_unit_progression, container,
				false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is installed on each resume. The back key closes the dialog on key-down and
		// is consumed, and other key-downs are passed on. Key-up events leave the flag true, so
		// they are reported as handled.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean isKeyEventExecuted = true;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismiss();
					} else {
						isKeyEventExecuted = false;
					}
				}

				return isKeyEventExecuted;
			}
		});

		// Views are looked up and the adapter is rebuilt on every resume, so a dialog returning
		// from the background gets a fresh adapter over the same units list.
		setUpDataObjects();
	}

	private void setUpDataObjects() {
		saveButton = (Button) view.findViewById(R.id.saveButton);
		segmentedRG = (SegmentedRadioGroup) view
				.findViewById(R.id.segment_text);
		segmentedRG.setOnCheckedChangeListener(this);
		allUnitsRadioButton = (RadioButton) view
				.findViewById(R.id.all_units_radio_button);
		reviewedUnitsRadioButton = (RadioButton) view
				.findViewById(R.id.reviewed_units_button);

		// get reference to the units list
		unitsListView = (ListView) view.findViewById(R.id.units_listview);
		// An empty list swaps the list view for the info view; the adapter is still built and
		// attached below.
		if (units.size() == 0) {
			view.findViewById(R.id.displayInfo).setVisibility(View.VISIBLE);
			unitsListView.setVisibility(View.GONE);

		}

		// set up the custom ListView adapter
		setUpAdapter(segmentedRG.getCheckedRadioButtonId() == R.id.reviewed_units_button
				? NomadConstants.REVIEWED_UNITS : NomadConstants.ALL_UNITS);
		// The adapter built just above filters by whichever segment is currently checked, so a
		// resumed dialog keeps the reviewed-only view if that segment was selected.
		unitsListView.setAdapter(itemAdapter);

		unitsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int selectedUnitIndex, long id) {
						// The index is stored here so that saveFeedbackOrReviewInfo knows which
						// unit to update when the notes dialog returns.
						unitIndex = selectedUnitIndex;
						FragmentManager fm = getActivity()
								.getSupportFragmentManager();
						ReviewNotesFragment reviewNotesFragment = new ReviewNotesFragment();
						reviewNotesFragment
								.setFeedbackType(NomadConstants.ADD_UNIT_REVIEW);
						// Inside the anonymous listener, this would refer to the listener, so the
						// helper supplies the fragment as the save target.
						reviewNotesFragment
								.setCallback(returnThisForOnClickListener());
						reviewNotesFragment.setUnitIntex(unitIndex);
						reviewNotesFragment.show(fm, "AddFeedbackFragment");
					}
				});

		// set up the save button click event
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only dismisses, because each unit edit was already written to the list
				// when its notes dialog was dismissed.
				dismiss();
			}
		});
	}

	private SaveFeedbackOrReviewInterface returnThisForOnClickListener() {
		return this;
	}

	/**
	 * Called by the notes dialog when it is dismissed; feedbackType is not used here. A unit is
	 * marked changed only when the text differs from its stored review, so saving unchanged text
	 * leaves the flag alone. A stored null review compared with any text counts as changed.
	 */
	@Override
	public void saveFeedbackOrReviewInfo(String feedbackOrReviewText,
			Integer feedbackType) {

		if (!feedbackOrReviewText.equals(units.get(unitIndex).getUnit_review())) {
			units.get(unitIndex).setHasChanged(true);
		}

		units.get(unitIndex).setUnit_review(feedbackOrReviewText);

		itemAdapter.notifyDataSetChanged();

		// The counter is refreshed on every save, whether the text changed or not.
		callback.updateDisplayCounter(NomadConstants.UPDATE_INDIVIDUAL_REVIEWS_COUNTER);
	}

	public void setUnits(List<ReviewUnit> units) {
		this.units = units;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each branch disables the segment just checked and enables the other, swaps their
		// colours, and then rebuilds and attaches the adapter with the matching filter flag.
		if (group == segmentedRG) {
			if (checkedId == R.id.all_units_radio_button) {
				allUnitsRadioButton.setTextColor(getResources().getColor(
						R.color.nomadblue));
				allUnitsRadioButton.setEnabled(false);
				reviewedUnitsRadioButton.setTextColor(getResources().getColor(
						R.color.White));
				reviewedUnitsRadioButton.setEnabled(true);

				setUpAdapter(NomadConstants.ALL_UNITS);
				unitsListView.setAdapter(itemAdapter);
				itemAdapter.notifyDataSetChanged();
			}

			else if (checkedId == R.id.reviewed_units_button) {
				allUnitsRadioButton.setTextColor(getResources().getColor(
						R.color.White));
				allUnitsRadioButton.setEnabled(true);
				reviewedUnitsRadioButton.setTextColor(getResources().getColor(
						R.color.nomadblue));
				reviewedUnitsRadioButton.setEnabled(false);

				setUpAdapter(NomadConstants.REVIEWED_UNITS);
				unitsListView.setAdapter(itemAdapter);
				itemAdapter.notifyDataSetChanged();
			}

		}

	}

	/**
	 * A new ReviewListAdapter is made on each call over the same units list, so rows reflect edits
	 * made through saveFeedbackOrReviewInfo. Callers must set it on the list view themselves.
	 */
	private void setUpAdapter(Boolean displayUnits) {
		itemAdapter = new ReviewListAdapter(getActivity()
				.getApplicationContext(), R.layout.review_unit_item, units,
				displayUnits);
	}

	public void setUpCallback(UpdateCounterInterface callback) {
		this.callback = callback;
	}

}
