package uk.co.cyravan.assessoroffline.ws;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import uk.co.cyravan.assessoroffline.MugShotCallbackInterface;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Loads a user's profile picture off the UI thread and hands it to the callback. The picture is
 * fetched from the server once per login (UserManager.profilePicSet) and cached on external
 * storage under the user's ID, where the side menu looks for it.
 */
public class DownloadMugShot extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "DownloadMugShot";

    private String oneFileID;
    private String serverID;
    private MugShotCallbackInterface callback;
    private Context appContext;

    public DownloadMugShot(String oneFileID, String serverID, MugShotCallbackInterface callback, Context appContext) {
        this.oneFileID = oneFileID;
        this.serverID = serverID;
        this.callback = callback;
        this.appContext = appContext;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        UserManager userManager = ((AppStorage) appContext.getApplicationContext()).userManager;
        Bitmap mugShot = getMugShot(appContext, oneFileID, Integer.parseInt(serverID), userManager.profilePicSet);
        userManager.profilePicSet = true;
        return mugShot;
    }

    @Override
    protected void onPostExecute(Bitmap mugShot) {
        super.onPostExecute(mugShot);
        callback.setMugShot(mugShot);
    }

    /**
     * Returns the user's picture. With useCache, a cached file is used and no request is made.
     * Otherwise the picture is fetched from the server's website on Wi-Fi and cached, with an
     * earlier cached file, then the bundled default user image, as the fallback.
     */
    public static Bitmap getMugShot(Context appContext, String userID, Integer serverID, boolean useCache) {
        Bitmap profilePicture;
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/.onefile/assessor/" + userID + ".png"); //image path
        if (useCache && file.exists()) {
            //image already downloaded from web so load it from the file system
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        //no picture to use yet so download it from the server
        byte[] buffer = null;

        // The request is only sent on Wi-Fi, so no response is left unread in the shared client;
        // without Wi-Fi buffer stays null and the fallback below is used.
        if (checkWifi(appContext)) {
            // The server ID gives the website, so the picture comes from the user's own server.
            // For example, UserID 42 gives <website>/users/getmugshot.aspx?UserID=42.
            String URL = OneFileDbAdapter.getInstance(appContext).getServerWebsiteFromServerID(serverID);
            Log.i(TAG, "/// URL: " + URL);
            Log.i(TAG, "/// UserID: " + userID);

            // Any failure here, including a failed request, is caught and leaves buffer null.
            try {
                HttpResponse HTTPResponse = ConnectionFactory.getConnection().execute(new HttpGet(URL + "/users/getmugshot.aspx?UserID=" + userID));
                InputStream is = HTTPResponse.getEntity().getContent();

                /* Read bytes to the Buffer until there is nothing more to read(-1) but assume bigger than 8k and grow dynamically */
                byte[] HTTPbuffer = new byte[8192];
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int bytesRead;
                // A null content stream leaves buffer null, which takes the fallback path.
                if (is != null) {
                    while ((bytesRead = is.read(HTTPbuffer)) != -1) {
                        output.write(HTTPbuffer, 0, bytesRead);
                    }
                    if (HTTPResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        buffer = output.toByteArray();
                    }
                }
            } catch (Exception e) {
                //do nothing it will be dealt with below
            }
        }

        // Prefers a previously cached file and uses the bundled default user image only when
        // there is none.
        if (buffer == null) { //either we didn't do the above cause of no wifi or an error occurred
            Log.i(TAG, "Cant fetch users mugshot, using default");

            if (file.exists()) {
                //image already downloaded from server sometime ago
                profilePicture = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                //we have no image to use - so either no wifi or just first time get used image
                Drawable image = appContext.getResources().getDrawable(R.drawable.defaultuser);
                profilePicture = ((BitmapDrawable) image).getBitmap();
            }
        } else {
            //returned buffer so use that or throw into default
            Log.i("ONEFILE", "Image buffer size (mugshot): " + buffer.length);
            try {
                profilePicture = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                if (profilePicture == null) {
                    throw new IOException("Image could not be decoded");
                }

                // The old file is deleted and recreated so the save below writes a fresh copy.
                // saveFile catches its own errors, so a failed write does not reach the catch
                // below.
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                } else {
                    file.createNewFile();
                }
                saveFile(buffer, file); //write image to file for ease of future retrieval.
            } catch (Exception e) {
                //problem decoding or caching the image so use default
                Drawable image = appContext.getResources().getDrawable(R.drawable.defaultuser);
                profilePicture = ((BitmapDrawable) image).getBitmap();
            }
        }
        return profilePicture;
    }

    /**
     * Returns true only when the Wi-Fi network is connected. A mobile data connection counts as
     * false.
     */
    private static boolean checkWifi(Context appContext) {
        ConnectivityManager connManager;
        connManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi != null && mWifi.isConnected();
    }

    /**
     * Copies the bytes to the file in 4096 byte chunks. Errors are printed and not rethrown.
     */
    private static void saveFile(byte[] input, File output) {

        BufferedOutputStream outputStream = null;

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
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
