/*
 * Lists review units as rows showing a bracketed unit id and title, the current progress with a
 * coloured change since the previous progress, the planned end date and the review text. Each
 * row's views are inflated once and cached in a ViewHolder on the row's tag, so recycled rows skip
 * the findViewById lookups. The displayUnits flag decides whether units with an empty review are
 * shown or collapsed.
 */
package uk.co.cyravan.assessoroffline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.cyravan.assessoroffline.review.ReviewUnit;

public class ReviewListAdapter extends ArrayAdapter<ReviewUnit> {

	Context context;
	/**
	 * Compared with NomadConstants.REVIEWED_UNITS in getView; when they match, units without
	 * review text are hidden.
	 */
	private Boolean unitsToDisplay;

	public ReviewListAdapter(Context context, int resourceId, List<ReviewUnit> units, Boolean displayUnits) {
		super(context, resourceId, units);
		this.context = context;
		this.unitsToDisplay = displayUnits;
		
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReviewUnit reviewUnitItem = getItem(position);
		View v;
		ViewHolder holder;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// holder attached; otherwise the holder stored on the tag is reused.
		if(convertView == null) {
			v = mInflater.inflate(R.layout.review_unit_item, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) v.findViewById(R.id.title);
			holder.progress = (TextView) v.findViewById(R.id.progress);
			holder.endDate = (TextView) v.findViewById(R.id.enddate);
			holder.increase = (TextView) v.findViewById(R.id.increase);
			holder.divider = v.findViewById(R.id.divider); 
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}

		holder.txtTitle.setText("[" + reviewUnitItem.getUnit_id()+"] "+reviewUnitItem.getUnit_title());
		holder.txtTitle.setTypeface(null, Typeface.BOLD);
		// Html.fromHtml renders the font tag from getChange, so the change figure appears in
		// colour after the plain percentage.
		holder.progress.setText(Html.fromHtml("Current progress: " + reviewUnitItem.getProgress() + "% " + getChange(reviewUnitItem)));
		// Both a null and an empty anticipation date fall through to "Not specified".
		if (!(reviewUnitItem.getAnticipation_date() == null) && !reviewUnitItem.getAnticipation_date().equals("")) 
			holder.endDate.setText("Planned end date: " + reviewUnitItem.getAnticipation_date());
		else
			holder.endDate.setText("Not specified");
		holder.increase.setTextColor(getContext().getResources().getColor(R.color.blueTextColor));
		

		// Every branch sets all five views' visibility explicitly, because a recycled row may have
		// been hidden while it showed an earlier unit. An empty review in reviewed-units mode
		// hides every view, but the row still holds its list position.
		if(reviewUnitItem.getUnit_review().equals("")) { 
			holder.increase.setText("No review exists.");
			if(unitsToDisplay.equals(NomadConstants.REVIEWED_UNITS)) {
				holder.txtTitle.setVisibility(View.GONE);
				holder.progress.setVisibility(View.GONE);
				holder.endDate.setVisibility(View.GONE);
				holder.increase.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.txtTitle.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.VISIBLE);
				holder.endDate.setVisibility(View.VISIBLE);
				holder.increase.setVisibility(View.VISIBLE);
				holder.divider.setVisibility(View.VISIBLE);
			}

		} else { 
			holder.increase.setText(reviewUnitItem.getUnit_review());
			holder.txtTitle.setVisibility(View.VISIBLE);
			holder.progress.setVisibility(View.VISIBLE);
			holder.endDate.setVisibility(View.VISIBLE);
			holder.increase.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
		}
		return v;
	}

	/**
	 * Subtracts the previous progress from the current progress and wraps the result as HTML. For
	 * 60 and 45 it returns "(+15%)" in green. For 40 and 50 it returns "(-10%)" in red. When the
	 * two values are equal it returns a plain "(0%)".
	 */
	private String getChange(ReviewUnit unit) {
		Integer difference = null;
		String result;
		difference = unit.getProgress() - unit.getPrevious_progress();
		if(difference > 0)
			result = "<font color=\"#458B00\">(+" + difference + "%)</font>";
		else if(difference < 0)
			result = "<font color=\"#DB0A0A\">(" + "-" + Math.abs(difference) + "%)</font>";
		else
			result = "(" + difference + "%)";
		return result;
	}

	private class ViewHolder {
		TextView txtTitle;
		TextView progress;
		TextView endDate;
		TextView increase;
		View divider;
	}

}
