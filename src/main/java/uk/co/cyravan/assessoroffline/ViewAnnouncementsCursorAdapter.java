/*
 * Turns a cursor of announcement rows into list items. newView inflates the row layout once for
 * each new view and stores its three TextViews in a holder on the view's tag. bindView then fills
 * those stored views from the title, dateAnnouncement and summary columns of the current cursor
 * row.
 */
package uk.co.cyravan.assessoroffline;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ViewAnnouncementsCursorAdapter extends SimpleCursorAdapter{

    /**
     * Row layout resource given to the constructor, reused by newView for every inflation.
     */
    private int layout;
    private LayoutInflater layoutInflater;

    /**
     * Holds the row's TextViews so bindView can skip findViewById each time a recycled row is
     * rebound.
     */
    private static class ItemHolder{
        TextView announcement_title,
        	     announcement_date,
        	     announcement_summary;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
			
        View view = layoutInflater.inflate(layout, parent, false);

        TextView announcement_title = (TextView) view.findViewById(R.id.announcement_title);
        TextView announcement_date = (TextView) view.findViewById(R.id.announcement_date);
        TextView announcement_summary = (TextView) view.findViewById(R.id.announcement_summary);       

        ItemHolder holder = new ItemHolder();
        holder.announcement_title = announcement_title;
        holder.announcement_date = announcement_date;
        holder.announcement_summary = announcement_summary;
        
        // bindView casts this tag back, so every row it binds must have been created by this
        // method.
        view.setTag(holder);

        return view;
    }

    public ViewAnnouncementsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
        super(context, layout, c, from, to);
        this.layout = layout;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor){

        ItemHolder holder = (ItemHolder) view.getTag();
        
        // getColumnIndex returns -1 for a missing column, so the cursor must expose all three of
        // these names.
        String announcementTitle = cursor.getString(cursor.getColumnIndex("title"));
        String announcementDate = cursor.getString(cursor.getColumnIndex("dateAnnouncement"));
        String announcementSummary = cursor.getString(cursor.getColumnIndex("summary"));

        holder.announcement_title.setText(announcementTitle);
        holder.announcement_date.setText(announcementDate);
        holder.announcement_summary.setText(announcementSummary);
    }
}
