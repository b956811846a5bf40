package uk.co.cyravan.assessoroffline.login;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.ws.MySSLSocketFactory;

/**
 * Lists keychain accounts from a cursor, showing each account's alias, its server name and a
 * profile picture loaded in the background.
 */
public class KeychainCursorAdapter extends SimpleCursorAdapter {
	private int layout;
	private LayoutInflater layoutInflater;
	private Context app_context;
	private HttpClient theClient;
	private String TAG = "fbKeychainCursorAdapter";
	
	public KeychainCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Context appContext) {
		super(context, layout, c, from, to);
		this.layout = layout;
		this.layoutInflater = LayoutInflater.from(context);
		this.app_context = appContext;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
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
        view.setTag(holder);
		return view;
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is the one attached in newView, so no view lookups are repeated per bind.
		ItemHolder holder = (ItemHolder) view.getTag();
		String alias = cursor.getString(cursor.getColumnIndex("Alias"));
		String keychainAccountID = cursor.getString(cursor.getColumnIndex("keychainID"));
		String OneFileUserID = cursor.getString(cursor.getColumnIndex("OneFileUserID"));
		String serverKeyText = cursor.getString(cursor.getColumnIndex("ServerKey"));
		// String concatenation shows a null alias as the text "null" instead of throwing.
		holder.alias.setText("" + alias);
		holder.keychainAccountID.setText(keychainAccountID);
		holder.OneFileUserID.setText(OneFileUserID);
		holder.serverKey.setText(serverKeyText);
        // Maps known server keys to display names. Any other key shows a blank server name.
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

        // Each bind starts its own background load for this row.
        loadProfileImage.execute(-1);
    }

    /**
     * Loads one row's profile picture off the UI thread. A cached file on external storage is used
     * first. Otherwise the picture is fetched from the account's server and cached, with the
     * bundled default user image as the fallback. The pre and post steps run on the UI thread and
     * swap the spinner for the image.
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

            // If this file exists, no request is made at all, so a cached picture is reused until
            // the file is removed.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/" + UserID + ".png"); //image path
            if (file.exists()) {
                //image already downloaded from web so load it from the file system
                profilePicture = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                //populate image from URL so prepare to get it from the web

                DBAdapter = OneFileDbAdapter.getInstance(app_context);
                //no picture in the file system so download it from the server
                byte[] buffer = null;
                Integer serverId;


                // The server key is resolved to a server ID and then to a website, so the picture
                // comes from the account's own server.
                serverId = DBAdapter.returnServerIdFromKey(ServerKey);
                String URL = DBAdapter.getServerWebsiteFromServerID(serverId); //get the server website based on server key so we get the right image back

                HttpResponse HTTPResponse;
                HTTPResponse = Connect(URL);

                // The request has already been sent above. Wi-Fi only decides whether the body is
                // read; without it buffer stays null and the fallback below is used.
                if (checkWifi()) {//wifi is available so go ahead and read the picture from the response

                    // Any failure here, including a null response from Connect, is caught and
                    // leaves buffer null.
                    try {
                        InputStream is;
                        is = HTTPResponse.getEntity().getContent();

                        /* Read bytes to the Buffer until there is nothing more to read(-1) but assume bigger than 8k and grow dynamically */
                        byte[] HTTPbuffer = new byte[8192];
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        int bytesRead;
                        // A null content stream leaves buffer null, which takes the fallback path.
                        if (is != null) {
                            while ((bytesRead = is.read(HTTPbuffer)) != -1) {
                                output.write(HTTPbuffer, 0, bytesRead);
                            }
                            buffer = output.toByteArray();
                        }
                    } catch (Exception e) {
                        //do nothing it will be dealt with below
                    }
                }

                // Prefers a previously cached file and uses the bundled default user image only
                // when there is none.
                if(buffer==null) { //either we didn't do the above cause of no wifi or an error occurred
                    Log.i(TAG, "Cant fetch users mugshot, using default");

                    File logofile = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/" + UserID + ".png"); //image path
                    if (logofile.exists()) {
                        //image already downloaded from server sometime ago
                        profilePicture = BitmapFactory.decodeFile(logofile.getAbsolutePath());
                    } else {
                        //we have no image to use - so either no wifi or just first time get used image
                        Drawable image = app_context.getResources().getDrawable(R.drawable.defaultuser);
                        profilePicture = ((BitmapDrawable) image).getBitmap();
                    }
                } else {
                    //returned buffer so use that or throw into default
                    Log.i("ONEFILE", "Image buffer size (mugshot): " + buffer.length);
                    try {
                        profilePicture = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

                        File logofile = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/" + UserID + ".png"); //image path
                        // The old file is deleted and recreated so the save below writes a fresh
                        // copy. saveFile catches its own errors, so a failed write does not reach
                        // the catch below.
                        if (logofile.exists()) {
                            logofile.delete();
                            logofile.createNewFile();
                        } else {
                            logofile.createNewFile();
                        }
                        saveFile(buffer, logofile); //write image to file for ease of future retrieval.
                    } catch (Exception e) {
                        //problem decoding or caching the image so use default
                        Drawable image = app_context.getResources().getDrawable(R.drawable.defaultuser);
                        profilePicture = ((BitmapDrawable) image).getBitmap();
                    }

                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            holder.ProfilePicture.setImageBitmap(profilePicture);
            holder.ProfilePicture.setVisibility(View.VISIBLE);
            holder.PicturePlaceHolder.setVisibility(View.GONE);
        }

        /**
         * Returns true only when the Wi-Fi network is connected. A mobile data connection counts
         * as false.
         */
        private boolean checkWifi(){
            //TODO check connectivity status first before even going near downloading here
            ConnectivityManager connManager;
            connManager = (ConnectivityManager) app_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean WifiAvailable = mWifi.isConnected();
            if (WifiAvailable) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Copies the bytes to the file in 4096 byte chunks. Errors are printed and not rethrown.
         */
        private void saveFile(byte[] input, File output) {

            BufferedOutputStream outputStream;

            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(output));
                BufferedInputStream inputStream = new BufferedInputStream(new ByteArrayInputStream(input));
                byte[] buff = new byte[4096];
                int len = 0;

                while ((len = inputStream.read(buff)) > 0) {
                    outputStream.write(buff, 0, len);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Built once and kept in the outer field theClient, so every task from this adapter shares
         * one client and its connection manager.
         */
        private HttpClient getHttpClient() {
            if (theClient != null) {
                return theClient;
            } else {
                // sets up parameters
                SchemeRegistry registry;
                HttpParams hparams;

                // Both branches enforce strict hostname verification. Before Gingerbread, the
                // HTTPS scheme uses MySSLSocketFactory over a keystore that load(null, null)
                // initialises empty.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    SSLSocketFactory sf = null;

                    try {
                        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        trustStore.load(null, null);
                        sf = new MySSLSocketFactory(trustStore);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

                    HttpParams params = new BasicHttpParams();
                    // 30 * 1000 ms is a 30 second limit on opening the connection. No read timeout
                    // is set here.
                    HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

                    registry = new SchemeRegistry();
                    registry.register(new Scheme("http", PlainSocketFactory
                            .getSocketFactory(), 80));
                    registry.register(new Scheme("https", sf, 443));
                    hparams = params;
                } else {
                    final HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

                    registry = new SchemeRegistry();
                    SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                    socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);

                    HttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

                    registry.register(new Scheme("http", PlainSocketFactory
                            .getSocketFactory(), 80));
                    registry.register(new Scheme("https", socketFactory, 443));
                    hparams = params;
                }

                // The thread-safe manager lets the single shared client serve several row tasks
                // running at the same time.
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(hparams, registry);

                theClient = (HttpClient) new DefaultHttpClient(ccm, hparams);
                return theClient;
            }
        }

        private HttpResponse Connect(String URL) {
            HttpResponse response = null;

            Log.i(TAG, "/// URL: " + URL);
            Log.i(TAG, "/// UserID: " + UserID);

            // Forms the picture request from the server website. For example, UserID 42 gives
            // <website>/users/getmugshot.aspx?UserID=42. Protocol and IO errors are printed and a
            // null response is returned.
            HttpGet request = new HttpGet(URL + "/users/getmugshot.aspx?UserID=" + UserID);

            try {
                response = getHttpClient().execute(request);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }
    }

        /**
         * Caches the row's child views and is stored as the row view's tag.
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
