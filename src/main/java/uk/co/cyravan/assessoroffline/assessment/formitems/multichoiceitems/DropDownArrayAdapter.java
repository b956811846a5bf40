/*
 * Binds MultiFieldDataItem entries to a spinner. The closed row is built here from the given
 * layout and shows each item's value field, grey while isLocked is set and black otherwise. The
 * open list is left to ArrayAdapter's default rendering.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formlog.MultiFieldDataItem;

/*
 * Adapter which is passed into a spinner view to display the data in the dropdown
 * box
 */
public class DropDownArrayAdapter extends ArrayAdapter<MultiFieldDataItem>  {
	
	private Context context;
	private int layoutID;
	private List<MultiFieldDataItem> data;
	/**
	 * Read on each getView call, so flipping it through changeHolderColor only shows once the
	 * spinner rebinds its row.
	 */
	public boolean isLocked = false;

	public DropDownArrayAdapter(Context context, int layoutResourceId,
			int textViewResourceId, List<MultiFieldDataItem> dropDownDataList) {
		super(context, layoutResourceId, textViewResourceId, dropDownDataList);
		this.context = context;
		this.layoutID = layoutResourceId;
		this.data = dropDownDataList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)  {
		View row = convertView;
		itemHolder holder = null;

		// Recycled rows keep their TextView in the tag, so findViewById runs only when a row is
		// first inflated; the layout must contain drop_down_title.
		if(row == null)  {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(layoutID, parent, false);
			holder = new itemHolder();
			holder.txtTitle = (TextView)row.findViewById(R.id.drop_down_title);
			row.setTag(holder);
		}
		else  {
			holder = (itemHolder)row.getTag();
		}

		MultiFieldDataItem item = data.get(position);
		holder.txtTitle.setText(item.value);
		
		if(isLocked) {
			holder.txtTitle.setTextColor(context.getResources().getColor(R.color.NeutralGrey));
		} else {
			holder.txtTitle.setTextColor(context.getResources().getColor(R.color.Black));
		}
		
		return row;
	}
	
	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent)  {
		// ArrayAdapter fills the TextView given to the constructor with each item's toString(),
		// not its value field.
		View v = super.getDropDownView(position, convertView, parent);
			
		return v;
	}	
	
	public void changeHolderColor(Boolean enabled)  {
		isLocked = !enabled;
	}
	
	private static class itemHolder  {
	    TextView txtTitle;
	}
}
