package uk.co.cyravan.assessoroffline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/***
 * Adapter for the dashboard list.
 */
public class DashboardListAdapter extends ArrayAdapter<RowItem> {

	private List<RowItem> items;
	Integer deviceID;
	Bitmap learnerPie;
	BitmapDrawable bitmapDrawable;
	Context context;
	Boolean update;

	/**
	 * update picks which row shows the learnerPie bitmap: row 1 when true, row 0 when false.
	 * deviceID must not be null, because comparing it with an int unboxes it.
	 */
	public DashboardListAdapter(Context context, int resourceId, List<RowItem> items, Bitmap b, Integer id, Boolean update) {
		super(context, resourceId, items);
		this.items = items;
		learnerPie = b;
		deviceID = id;
		this.context = context;
		this.update = update;
	}

	// ViewHolder class holds a TextView and an ImageView.
	private class ViewHolder {
		TextView txtTitle;
		ImageView imageView;
	}

	@SuppressLint("InflateParams")
	@Override
	/***
	 * Returns a view for each row in the adapter. The role of this class is to take the data, which is an image and descriptive text, and package it up to be used as a list item.
	 *
	 * @param position -The current item position in the ListView for which a view is to be returned.
	 * @param convertView -The View to be recycled, or null if no View is to be recycled.
	 * @param parent -The container View.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row reuses its ViewHolder, so only a new convertView pays for inflation and
		// findViewById.
		RowItem rowItem = items.get(position);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dashboard_item, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Phones get 15sp text. Tablets keep the size from the layout.
		if (!isTablet(context)) {
			holder.txtTitle.setTextSize((float) 15.0);
		}

		// The two branches differ only in which position shows the pie. Only deviceID 1, 2 or 3
		// sets padding; any other value leaves a recycled view with the padding of the row it last
		// showed.
		if (update) {
			if (position == 1) {
				holder.txtTitle.setText(rowItem.getTitle());
				if (deviceID == 1)
					holder.imageView.setPadding(20, -30, 13, 20);
				if (deviceID == 2)
					holder.imageView.setPadding(10, -10, 25, 20);
				if (deviceID == 3)
					holder.imageView.setPadding(-20, 0, -30, 20);
				holder.imageView.setImageBitmap(learnerPie);
			} else {
				holder.txtTitle.setText(rowItem.getTitle());
				if (deviceID == 1)
					holder.imageView.setPadding(80, 30, 15, 20);
				if (deviceID == 2)
					holder.imageView.setPadding(40, 10, 23, 20);
				if (deviceID == 3)
					holder.imageView.setPadding(0, 30, -50, 20);
				holder.imageView.setImageResource(rowItem.getImageId());
			}
		} else {
			if (position == 0) {
				holder.txtTitle.setText(rowItem.getTitle());
				if (deviceID == 1)
					holder.imageView.setPadding(20, -30, 13, 20);
				if (deviceID == 2)
					holder.imageView.setPadding(10, -10, 25, 20);
				if (deviceID == 3)
					holder.imageView.setPadding(-20, 0, -30, 20);
				holder.imageView.setImageBitmap(learnerPie);
			} else {
				holder.txtTitle.setText(rowItem.getTitle());
				if (deviceID == 1)
					holder.imageView.setPadding(80, 30, 15, 20);
				if (deviceID == 2)
					holder.imageView.setPadding(40, 10, 23, 20);
				if (deviceID == 3)
					holder.imageView.setPadding(0, 30, -50, 20);
				holder.imageView.setImageResource(rowItem.getImageId());
			}
		}

		return convertView;
	}

	@Override
	/***
	 * Gets the number of rows that the adapter is holding.
	 */
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		return items == null ? 0 : items.size();
	}

	/**
	 * This replaces the list that getView and getCount read, along with the pie bitmap, and then
	 * redraws the list.
	 */
	public void setItemList(List<RowItem> newItems, Bitmap b) {

		items = newItems;

		learnerPie = b;

		notifyDataSetChanged();
	}



	/***
	 * This function gives the ability to detect whether the device in use was a tablet or not.
	 * @param c -A Context
	 * @return true if the device is identified as a tablet, false if it is not
	 */
	public static boolean isTablet (Context c) {

		// The size bits are ordered, so LARGE and XLARGE screens both count as tablets.
		return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
