package uk.co.cyravan.assessoroffline.ws;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.login.AutoLogin;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;

/**
 * Downloads one evidence file into local storage after an automatic login. setupService must be
 * called before execute(), because doInBackground uses the fields it fills.
 */
public class DownloadEvidenceWS extends AsyncTask<String, Integer, String> {
	private String TAG = "DownloadEvidenceWS";

	// Delegate Variables
	public Boolean success = false;
	public Boolean waiting = false;
	public String strErrorMessage = "Unknown Error";

	// Needed Service Variables
	private String serviceURL = "";
	private String title;
	private Integer onefileID;
	private String filePath;
	private String strLoginDomain = "";
	private Integer intServerID;
	private Context appContext;
	
	
	// Local Database
	private OneFileDbAdapter DBAdapter;
	private SharedPreferences shared;
	private AppStorage localStorage;
	private SyncTaskCallback callback;

	@Override
	protected void onPreExecute() {
		waiting = true;
	}

	public void setupService(SyncTaskCallback callback, Integer onefileID
			,Integer sizeInBytes,String title,String fileType,Float localID, String extension, Integer intServerID){

		this.onefileID = onefileID;
		this.title = title;
		this.intServerID = intServerID;

		// The application context is cast to AppStorage, so the callback must return the
		// application context itself.
		appContext = callback.getAppContext();

		System.out.println("APB ID: "+onefileID+ " Size: "+sizeInBytes+" title "+title+" fileType "+fileType+" localID "+localID+" extension " + extension);

		// Initialize the LocalStorage
		localStorage = ((AppStorage) appContext);

		// Initialize Database
		DBAdapter = OneFileDbAdapter.getInstance(appContext);
		strLoginDomain = DBAdapter.getServerDomainFromServerID(intServerID);

		// Gets shared preferences which will be used to retrieve the accesstoken and userid
		shared = PreferenceManager.getDefaultSharedPreferences(appContext);

		// Setup the Destination Filepath
		this.filePath = getFileLocation(fileType, localID,extension);
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = downloadFile();
		if (result != null)
			strErrorMessage = result;
		this.waiting = false;
		return null;

	}

	@SuppressLint("Wakelock")
	private String downloadFile() {

		// Attempt Auto Login before proceeding
		callback.updatePercentField("Connecting...");
		AutoLogin autoLogin = new AutoLogin(callback.getAppContext(), intServerID);
		// When auto-login fails, nothing is downloaded and null is returned.
		if(autoLogin.autoLogIn()){

			// Calculating url and declaring variables.
			Log.i(TAG,"/// " + "shared.getInt(UserID, -1): " + shared.getInt("UserID", -1));
			// The credentials come from the preferences written at login. If those keys are
			// absent, the URL carries UserID=-1 and AccessToken=null.
			serviceURL = strLoginDomain
					+ "/nomad.asmx/GetEvidenceAsFile?UserID="+shared.getInt("UserID", -1)
					+ "&AccessToken=" + shared.getString("AccessToken", null)
					+ "&EvidenceID=" + this.onefileID.toString();

			PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen is off. The finally block
			// releases it on every path, including early returns.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wl.acquire();

			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {

				// Start the connection.
				URL url = new URL(serviceURL);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// Expect the response before the connection gets disconnected.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();

				// Sets the title in the percentField.
				callback.updatePercentField("Downloading: " + title);

				// Sets the max value of the progress bar to 100 %.
				callback.updateTransferBarMaxValue(100);

				input = connection.getInputStream();
				output = new FileOutputStream(this.filePath);

				byte data[] = new byte[8192];
				int count;

				// The full URL carries the access token, so only the endpoint is printed.
				System.out.println(strLoginDomain + "/nomad.asmx/GetEvidenceAsFile");

				while ((count = input.read(data)) != -1) {
					// Cancellation is checked once per chunk of up to 8192 bytes. Returning here
					// still closes the streams in finally.
					if (isCancelled()) {
						return null;
					}

					output.write(data, 0, count);
				}

			} catch (Exception e) {
				// The returned text is stored in strErrorMessage by doInBackground.
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
				wl.release();
			}
			// Setting this here means it is garanteed to be set before proceeding into onPostExecute.
			this.success = true;
			return null;

		}else{
			// Fallen out. Return from method.
			return null;
		}

	}

	/**
	 * Example: a photo with EvidenceID 12.0f gives storageDirectory + "OneFile_Photo_12.0.png",
	 * since a Float prints with its decimal part.
	 */
	private String getFileLocation(String EvidenceFileType, Float EvidenceID,String extension) {
		String fileLocation = "";
		
		// Builds the destination path from the file type; unsupported types give an empty path.
		if (EvidenceFileType.equalsIgnoreCase("photo")) {
			// Saving the file as a photo
			fileLocation = localStorage.storageDirectory + "OneFile_Photo_"
					+ EvidenceID + ".png";
		} else if (EvidenceFileType.equalsIgnoreCase("audio")
				|| EvidenceFileType.equalsIgnoreCase("feedback")) {
			// Saving the file as an audio file
			fileLocation = localStorage.storageDirectory + "OneFile_Audio_"
					+ EvidenceID + ".wav";
			// The .wav name is kept only if that file already exists; otherwise the .3gp name is
			// used.
			File tempFile = new File(fileLocation);
			if (!tempFile.exists()) {
				fileLocation = localStorage.storageDirectory + "OneFile_Audio_"
					+ EvidenceID + ".3gp";
			}
		} else if (EvidenceFileType.equalsIgnoreCase("video")) {
			// Saving the file as a video
			fileLocation = localStorage.storageDirectory + "OneFile_Video_"
					+ EvidenceID + ".mp4";
		} else if (EvidenceFileType.equalsIgnoreCase("other")) {
			// Saving the file as an unknown file type, keep it same as in server
			fileLocation = localStorage.storageDirectory + "OneFile_Evidence_"
					+ EvidenceID + "." + extension;
		} 
		return fileLocation;
	}

}
