package uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.cyravan.assessoroffline.R;

/*
 * Adapter class for the ArrayList of multichoice list items
 */
public class MultiChoiceListItemAdapter extends ArrayAdapter<MultiChoiceListItem> {

	private Context context;
	private ArrayList<MultiChoiceListItem> items;
	
	public MultiChoiceListItemAdapter(Context context, int textViewResourceId,
			ArrayList<MultiChoiceListItem> items) {
		// getView below inflates its own layout, so this id is not used for list rows.
		super(context, textViewResourceId, items);
		this.context = context;
		// The same list object the fragment holds, so toggles made there appear when rows are
		// redrawn.
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		
		TextView itemView = null;
		ImageView checkedImage = null;
		
		// if this view is empty create a new one.
		if (view == null)
		{
			// create view from listItemLayout file.
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater)this.context.getSystemService(inflater);
			// With a null root, the layout's own root layout parameters are ignored.
			view = li.inflate(R.layout.multi_choice_list_item, null);
		}
		// get the TextView for the list item.
		itemView = (TextView)view.findViewById(R.id.item_name);
		checkedImage = (ImageView) view.findViewById(R.id.tickView);

		// get the appropriate item by position.
		MultiChoiceListItem item = items.get(position);

		// if both the item and textview are not null update the textlabel.
		if (item != null && itemView != null)
		{
			itemView.setText(item.getItemName());
			// The image is set in both branches because recycled rows keep their previous tick.
			if(item.isSelected()) {
				checkedImage.setImageResource(R.drawable.green_tick);
			}
			else {
				checkedImage.setImageResource(R.drawable.tickbox);
			}
		}
		
		return view;
	}
}
