/*
 * Binds each row of the support user list. The base adapter fills its mapped columns first, then
 * the user's full name and a label built from the userType and serverID columns are set by hand.
 */
package uk.co.cyravan.assessoroffline.techsupport;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class SupportUserCursorAdapter extends SimpleCursorAdapter{

	public SupportUserCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Context app_Context) {
		super(context, layout, c, from, to);
	}

	public void bindView(View row, Context context, Cursor cursor) {
		super.bindView(row, context, cursor);
		updateRow(row, cursor, context);
	}

	private void updateRow(View row, Cursor cursor, Context context) {		
		TextView usersName = (TextView) row.findViewById(R.id.support_users_name);
		TextView userInfo = (TextView) row.findViewById(R.id.support_user_type);

				
		// userType "1" maps to ASSESSOR and "2" to LEARNER; any other value leaves null, which
		// string concatenation shows as "null" in the label.
		String userType = null;
		if(cursor.getString(cursor.getColumnIndex("userType")).equals("1")){
			userType = "ASSESSOR";
		}
		else if(cursor.getString(cursor.getColumnIndex("userType")).equals("2")){
			userType = "LEARNER";
		}
		
		
		String server;
		// serverID "0" to "3" map to named servers and any other value shows UNKNOWN. For example,
		// userType "1" with serverID "1" reads (ASSESSOR - DEMO).
		if(cursor.getString(cursor.getColumnIndex("serverID")).equals("0")){
			server = "LIVE";
		}
		else if(cursor.getString(cursor.getColumnIndex("serverID")).equals("1")){
			server = "DEMO";
		}
		else if(cursor.getString(cursor.getColumnIndex("serverID")).equals("2")){
			server = "QA";
		}
		else if(cursor.getString(cursor.getColumnIndex("serverID")).equals("3")){
			server = "NomadUAT";
		}
		else{
			server = "UNKNOWN";
		}
				
		// The first and last names are joined by a single space.
		usersName.setText(cursor.getString(cursor.getColumnIndex("firstname")) + " " + cursor.getString(cursor.getColumnIndex("lastname")));
		userInfo.setText("(" + userType  + " - "+ server + ")");
		
		
	}
}
