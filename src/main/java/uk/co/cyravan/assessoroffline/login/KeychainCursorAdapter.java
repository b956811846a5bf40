/*
 * Shows one list row per stored keychain account from a cursor, with its alias, IDs, server key, a
 * server label and a profile picture loaded off the UI thread. newView inflates a row and caches
 * its child views in an ItemHolder set as the row's tag. bindView reads that tag back, so each row
 * it binds must have been created by newView. bindView fills the text from named cursor columns,
 * then starts a LoadProfileImage task that shows a progress bar until the picture is fetched.
 */
package uk.co.cyravan.assessoroffline.login;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.ws.DownloadMugShot;

public class KeychainCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Row layout resource, kept so newView can inflate the row itself rather than through the
	 * superclass.
	 */
	private int layout;
	private LayoutInflater layoutInflater;
	/**
	 * Second context, used only by the background task for the database adapter and the picture
	 * download.
	 */
	private Context app_context;
	private String TAG = "fbKeychainCursorAdapter";
	
	public KeychainCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Context appContext) {
		super(context, layout, c, from, to);
		this.layout = layout;
		this.layoutInflater = LayoutInflater.from(context);
		this.app_context = appContext;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the adapter view adds the returned row to the parent
		// itself.
		final View view = layoutInflater.inflate(layout, parent, false);

		final TextView alias = (TextView) view.findViewById(R.id.alias);

        final TextView serverName = (TextView) view.findViewById(R.id.serverName);

        final ImageView ProfilePicture = (ImageView) view.findViewById(R.id.mug_shot);

        final ProgressBar PicturePlaceHolder = (ProgressBar) view.findViewById(R.id.ProfileProgressBar);

        //we need to keep all this stuff for later so cache it in a holder object
		ItemHolder holder = new ItemHolder();
		holder.alias = alias;
		holder.serverName = serverName;
        holder.ProfilePicture = ProfilePicture;
        holder.PicturePlaceHolder = PicturePlaceHolder;
        holder.keychainAccountID = (TextView) view.findViewById(R.id.keychainAccountID);
        holder.OneFileUserID = (TextView) view.findViewById(R.id.OneFileUserID);
        holder.serverKey = (TextView) view.findViewById(R.id.serverKey);
        // The holder rides on the view's tag so every later bindView reuses these lookups instead
        // of calling findViewById again.
        view.setTag(holder);
		return view;
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ItemHolder holder = (ItemHolder) view.getTag();
		// Columns are found by name on each bind, so the cursor must expose Alias, keychainID,
		// OneFileUserID and ServerKey.
		String alias = cursor.getString(cursor.getColumnIndex("Alias"));
		String keychainAccountID = cursor.getString(cursor.getColumnIndex("keychainID"));
		String OneFileUserID = cursor.getString(cursor.getColumnIndex("OneFileUserID"));
		String serverKeyText = cursor.getString(cursor.getColumnIndex("ServerKey"));
		// Concatenating with an empty string turns a null alias into the text "null" rather than
		// passing null to setText.
		holder.alias.setText("" + alias);
		holder.keychainAccountID.setText(keychainAccountID);
		holder.OneFileUserID.setText(OneFileUserID);
		holder.serverKey.setText(serverKeyText);
        // Each known server key maps to a fixed label, for example "suat" gives the UAT label, and
        // any other key leaves the label empty.
        if(serverKeyText.equals("sof1")){
            holder.serverName.setText("OneFile Live");
        } else if(serverKeyText.equals("sof2")){
            holder.serverName.setText("OneFile Training");
        } else if(serverKeyText.equals("sof3")){
            holder.serverName.setText("OneFile QA");
        } else if(serverKeyText.equals("suat")){
            holder.serverName.setText("OneFile UAT");
        } else {
            holder.serverName.setText("");
        }

		LoadProfileImage loadProfileImage;
		loadProfileImage = new LoadProfileImage(OneFileUserID, serverKeyText, holder);

        // A fresh task starts on every bind, and doInBackground never reads the -1 argument.
        loadProfileImage.execute(-1);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and swap the picture and the progress
     * bar, while doInBackground fetches the bitmap between them.
     */
    private class LoadProfileImage extends AsyncTask<Object, Integer, Void> {

        String UserID;
        String ServerKey;
        Bitmap profilePicture;
        private OneFileDbAdapter DBAdapter;
        ItemHolder holder;

        public LoadProfileImage(String UserID, String ServerKey, ItemHolder holder) {
            this.UserID = UserID;
            this.ServerKey = ServerKey;
            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            holder.ProfilePicture.setVisibility(View.GONE);
            holder.PicturePlaceHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Object... params) {
            Log.i(TAG, "/// doInBackground: ");

            DBAdapter = OneFileDbAdapter.getInstance(app_context);
            // The server key is resolved to a server ID, so the picture comes from the account's
            // own server. A cached file is used without a request.
            profilePicture = DownloadMugShot.getMugShot(app_context, UserID, DBAdapter.returnServerIdFromKey(ServerKey), true);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The bitmap goes into the holder captured when the task was built, and then the
            // picture takes the progress bar's place.
            holder.ProfilePicture.setImageBitmap(profilePicture);
            holder.ProfilePicture.setVisibility(View.VISIBLE);
            holder.PicturePlaceHolder.setVisibility(View.GONE);
        }
    }

        /**
         * One row's child views, filled in newView and read back from the row's tag in bindView
         * and in LoadProfileImage.
         */
        private static class ItemHolder {
        TextView alias;
        TextView keychainAccountID;
        TextView OneFileUserID;
        TextView serverKey;
        TextView serverName;
        ImageView ProfilePicture;
        ProgressBar PicturePlaceHolder;
	}
}
