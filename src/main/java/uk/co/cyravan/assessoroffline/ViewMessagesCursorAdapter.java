/*
 * Turns a cursor of message rows into list items. newView inflates the row layout and stores its
 * five TextViews in a holder on the view's tag. bindView fills them from the senderName, subject,
 * message, messageDate and msgID columns of the current row, showing the sender in bold and the
 * date in a fixed colour. The msgID text in message_objectID is what ViewMessages reads back on a
 * click to open that message.
 */
package uk.co.cyravan.assessoroffline;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ViewMessagesCursorAdapter extends SimpleCursorAdapter{

    /**
     * Row layout from the constructor, reused by newView for each inflation.
     */
    private int layout;
    private LayoutInflater layoutInflater;

    private static class ItemHolder{
        TextView message_sender_name,
        	     message_subject,
        	     message_body,
        	     message_date,
        	     message_objectID;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
			
        View view = layoutInflater.inflate(layout, parent, false);

        TextView message_sender_name = (TextView) view.findViewById(R.id.message_sender_name);
        TextView message_subject = (TextView) view.findViewById(R.id.message_subject);
        TextView message_body = (TextView) view.findViewById(R.id.message_body);
        TextView message_date = (TextView) view.findViewById(R.id.message_date);
        TextView message_objectID = (TextView) view.findViewById(R.id.message_objectID);

        ItemHolder holder = new ItemHolder();
        holder.message_sender_name = message_sender_name;
        holder.message_subject = message_subject;
        holder.message_body = message_body;
        holder.message_date = message_date;
        holder.message_objectID = message_objectID;
        
        // bindView reads this tag back, so it only works on views created by newView.
        view.setTag(holder);

        return view;
    }

    public ViewMessagesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
        super(context, layout, c, from, to);
        this.layout = layout;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor){

        ItemHolder holder = (ItemHolder) view.getTag();
        
        // All five column names must exist in the cursor; getColumnIndex returns -1 for a missing
        // one.
        String messageSenderName = cursor.getString(cursor.getColumnIndex("senderName"));
        String messageSubject = cursor.getString(cursor.getColumnIndex("subject"));
        String messageBody = cursor.getString(cursor.getColumnIndex("message"));
        String messageDate = cursor.getString(cursor.getColumnIndex("messageDate"));
        String objectID = cursor.getString(cursor.getColumnIndex("msgID"));

        holder.message_sender_name.setText(messageSenderName);
        holder.message_sender_name.setTypeface(null, Typeface.BOLD);
        holder.message_subject.setText(messageSubject);
        holder.message_body.setText(messageBody);
        holder.message_date.setText(messageDate);
        holder.message_date.setTextColor(Color.parseColor("#6699CC"));
        // The ID is stored as view text so the click listener can recover it from the row view
        // alone.
        holder.message_objectID.setText(objectID);
    }
}
