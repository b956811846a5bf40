/*
 * Logs a user in by posting the username and password to the Authenticate endpoint of the server
 * looked up by ID, retrying up to three times. It parses the XML reply and handles each Login
 * element. A keychain login (username with "@" after the first character) is saved with its
 * accounts in the local database. Any other login saves its access token, user ID and group ID in
 * the default shared preferences. Progress and status go to the callback, and callers read the
 * outcome from success, strErrorMessage and isSuspended() after authentication() returns.
 */
package uk.co.cyravan.assessoroffline.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;

public class AuthenticateWS {
	// For Debugging
	private String TAG = "AuthenticateWS";
	
	// Delegate Variables
	public Boolean success = false;
	/**
	 * Only ever cleared here, on the no-response path and on the caught exceptions.
	 */
	public Boolean waiting = false;
	/**
	 * Overwritten by each failed attempt and by each non-successful Login result, so it holds the
	 * last failure seen.
	 */
	public String strErrorMessage = "Unknown Authentication Error";
	
	// Set when the server reports the user as locked out
	private Boolean userSuspended = false;
	
	// Needed Service Variables
	private String serviceURL = "";
	private String Username = "";
	private String Password = "";
	private String strLoginDomain = "";
	
	// Access token returned by the service for a non keychain login
	private String accessToken;
	
	// Connection
	private HttpClient httpclient = null;
	private HttpPost httppost = null;
	
	// Local Database
	private OneFileDbAdapter DBAdapter;
	/**
	 * Supplies the context for preferences and receives all progress bar and status text updates.
	 */
	private SyncTaskCallback callback; 
	private AppStorage localStorage;
	private SharedPreferences shared;

	/**
	 * The server domain comes from the database by server ID, and the endpoint path is appended to
	 * it. The application context is cast to AppStorage, so a different application class throws
	 * ClassCastException here.
	 */
	public AuthenticateWS(String Username, String Password,
			Integer intServerID, Context appContext, SyncTaskCallback callback) {

		this.Username = Username;
		this.Password = Password;

		// Initialize Database
		DBAdapter = OneFileDbAdapter.getInstance(appContext);
		strLoginDomain = DBAdapter.getServerDomainFromServerID(intServerID);
		serviceURL = strLoginDomain + "/nomad.asmx/Authenticate";
		this.callback = callback;

		localStorage = ((AppStorage) appContext.getApplicationContext());
		shared = PreferenceManager.getDefaultSharedPreferences(callback.getAppContext());
	}

	/**
	 * Runs the whole exchange synchronously: the request is built, sent with retries, then the
	 * reply is parsed and stored, with the callback updated along the way.
	 */
	public void authentication() {

		// Progress setup is skipped when a "connectionType" preference exists. The bar gets 4
		// steps for a keychain login and 10 otherwise.
		if (!shared.contains("connectionType")) {
			callback.updatePercentField("Logging into Nomad");
			// indexOf > 0 requires "@" after the first character: "a@b" gives 1 and counts as a
			// keychain, while "@ab" gives 0 and does not.
			if (Username.indexOf("@") > 0) {
				callback.updateTransferBarMaxValue(4);
			} else {
				callback.updateTransferBarMaxValue(10);
			}
		}

		Log.i(TAG, "AuthenticationWS starting ''doInBackground''.");

		// Declared outside the try so the finally block can close it.
		BufferedReader in = null;
		HttpResponse response = null;
		try {
			setUpConnection();

			httppost = setUpParameters();

			// Setup is complete. Now running the request, retrying on failure.
			int connectTries = 0;
			boolean connectionMade = false;
			final int TRIES_ALLOWED = 3;
			// Every exception counts as one attempt. After three failures, response stays null and
			// the no-connection branch below replaces the message set here.
			while(connectTries < TRIES_ALLOWED && !connectionMade) {
				try { 
					response = httpclient.execute(httppost);
					connectionMade = true;
				} catch(ConnectTimeoutException connTimeout) {
					connectTries ++;
					strErrorMessage = "The Internet connection timed out, please check your connection.";
					Log.i(TAG, "Connection Timed Out, retrying count: " + connectTries);
				} catch(UnknownHostException e) {
					connectTries ++;
					strErrorMessage = "There was an error connecting to Internet, please check your connection.";
					Log.i(TAG, "Connection Broke");
				} catch(Exception e) {
					connectTries ++;
					e.printStackTrace();
					strErrorMessage = "There was an error connecting to Internet, please check your connection.";
					Log.i(TAG, "Generic Error");
				}	
			}

			// Confirm response was recieved and parse result
			if (response != null) {
				// Update the progress bar.
				callback.updateTransferBar(1);
				// The response body is wrapped as a character stream so the DOM parser can read
				// it.
				InputSource is = new InputSource();
				in = new BufferedReader(new InputStreamReader(response.getEntity()
						.getContent()));
				is.setCharacterStream(in);

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity references are not expanded while the reply is parsed.
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document dom = db.parse(is);

				Element docEle = dom.getDocumentElement();

				// Update the progress bar.
				callback.updateTransferBar(1);

				if (docEle != null) {

					// Searches all descendants of the root, not only its direct children.
					NodeList nl = docEle.getElementsByTagName("Login");

					if (nl != null && nl.getLength() > 0) {
						// Each Login element is handled in turn, and success stays true once any
						// of them succeeds.
						for (int i = 0; i < nl.getLength(); i++) {
							// Update the progress bar for each element.
							callback.updateTransferBar(1);
							Element el = (Element) nl.item(i);
							String result = el.getAttribute("Result");

							// Handle the authentication result.
							if (result.equals("Successful")
									|| result.equals("Learner")) {

								// Save the keychain, access token and userID if
								// a keychain was logged into.
								if (Username.indexOf("@") > 0) {
									// Kept in the shared AppStorage as well as the database, so
									// other code can read the current keychain.
									localStorage.KeychainID = el
											.getAttribute("KeychainID");
									DBAdapter.insertKeychain(
											localStorage.KeychainID, Username,
											Password, "0", "");

									NodeList accounts = el
											.getElementsByTagName("Account");
									// Resets the bar maximum to the number of accounts, so each
									// account inserted below advances it one step.
									callback.updateTransferBarMaxValue(accounts.getLength());
									callback.updatePercentField("Loading Accounts...");
									for (int x = 0; x < accounts.getLength(); x++) {
										Element temp = (Element) accounts
												.item(x);
										DBAdapter.insertKeychainAccount(
												localStorage.KeychainID, temp
														.getAttribute("KeychainAccountID"),
												temp.getAttribute("ServerKey"),
												temp.getAttribute("OneFileUserID"),
												temp.getAttribute("GroupID"),
												temp.getAttribute("Alias"),
												temp.getAttribute("AccessToken"),
												0);
										// Update the progress bar for each account.
										callback.updateTransferBar(1);
									}

									// Else get the access token and userID if a
									// non keychain was logged into.
								} else {
									// Update the accessToken
									accessToken = docEle.getAttribute("AccessToken");

									// parseInt throws NumberFormatException if GroupID is missing
									// or not numeric. That exception is not among those caught
									// below, so it leaves this method.
									Integer groupID = Integer.parseInt(el
											.getAttribute("GroupID"));
									// Update the progress bar.
									callback.updateTransferBar(1);

									// Update the progress bar.
									callback.updateTransferBar(1);
									
									
									// After successful login, store the login data in the shared preferences,
									// overwriting any existing values
									Integer userID = Integer.parseInt(el.getAttribute("UserID"));	     
									
									// Both branches write the same three keys, and commit saves
									// them synchronously before success is set.
									if(shared.contains("AccessToken"))
									{
										//Shared pref exist already. UPDATE it
										SharedPreferences.Editor editor = shared.edit();
								        editor.putString("AccessToken", accessToken);
								        editor.putInt("UserID", userID);
								        editor.putInt("GroupID", groupID);
								        editor.commit();
									}
									else
									{
										//Shared pref not yet exist. INSERT it
										SharedPreferences.Editor editor = shared.edit();
								        editor.putString("AccessToken", accessToken);
								        editor.putInt("UserID", userID);
								        editor.putInt("GroupID", groupID);
								        editor.commit();
									}
								}

								// Notify the values have been captured.
								success = true;
								callback.updateTransferBar(1);
							} else if (result
									.equalsIgnoreCase("Incorrect Password")
									|| result
											.equalsIgnoreCase("User Not Found")) {
								// A wrong password and an unknown user both report "Loading", so
								// callers cannot tell them apart by this message.
								strErrorMessage = "Loading";
								callback.updatePercentField(strErrorMessage);
								
								// Handle the authentication errors.
							} else if(result.equalsIgnoreCase("User Is Locked Out")){
								// Read through isSuspended(), so callers can tell a locked-out
								// account from other failures.
								userSuspended = true;
								strErrorMessage = "Suspended";
								callback.updatePercentField(strErrorMessage);
							}else {
								strErrorMessage = "Loading";
								callback.updatePercentField(strErrorMessage);
							}
						}
					}
				}
				
				Log.i(TAG, "Finsihed background run.");

				// Although there was a problem handle the response.
			} else {
				// Case for when the device has no Internet Connection
				strErrorMessage = "No Internet Connection Detected...";
				// Reached only when all three attempts threw, leaving success false.
				waiting = false;
				Log.i("webservice", "Finsihed background run.");
				callback.updatePercentField(strErrorMessage);
			}

		} catch (ClientProtocolException e) {
			// Parse and I/O failures are only logged, leaving success false and strErrorMessage as
			// it was.
			Log.i("login", "" + e.toString());
			waiting = false;
			Log.i("webservice", "Finsihed background run ClientProtocolException.");
		} catch (ParserConfigurationException e) {
			Log.i("login", "" + e.toString());
			waiting = false;
			Log.i("webservice", "Finsihed background run ParserConfigurationException.");
		} catch (SAXException e) {
			Log.i("login", "" + e.toString());
			waiting = false;
			Log.i("webservice", "Finsihed background run SAXException.");
		} catch (UnsupportedEncodingException e) {
			Log.i("login", "" + e.toString());
			waiting = false;
			Log.i("webservice", "Finsihed background run UnsupportedEncodingException.");
		} catch (IOException e) {
			Log.i("login", "" + e.toString());
			waiting = false;
			Log.i("webservice", "Finsihed background run IOException.");
		} finally {
			// Closes the response reader on every path, including after an exception.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				Log.i("login", "" + e.toString());
				waiting = false;
				Log.i("webservice", "Finsihed background run.");
			}

		}

	}

	/**
	 * Must run before the request is executed, since httpclient starts as null.
	 */
	private void setUpConnection(){

		// Setup Connection.
		httpclient = ConnectionFactory.getConnection();

		Log.i("WS",""+ serviceURL);
	}

	private HttpPost setUpParameters(){

		// Setup Parameters
		Hashtable<String, String> Parameters = new Hashtable<String, String>();
		// This value and the three parameters are handed to NomadUtility.createHttpRequest to
		// build the POST for serviceURL. UserID is sent as "0" because no user ID is known before
		// login.
		Integer connectionType = 1;

		Parameters.put("Username", Username);
		Parameters.put("Password", Password);
		Parameters.put("UserID", "0");

		return NomadUtility.createHttpRequest(connectionType, serviceURL, Parameters);
	}

	// Getters & Setters
	public Boolean isSuspended(){
		return this.userSuspended;
	}
}
