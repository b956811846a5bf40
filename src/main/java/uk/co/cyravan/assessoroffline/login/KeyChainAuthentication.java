/*
 * Shows a login progress dialog that reads credentials and a server ID from its arguments and then
 * runs one of two logins. An email username goes to keyChainLogin, which starts a KeyChainWS
 * request and polls it every 500 ms on a Handler. When the poll sees the request has finished, it
 * opens KeyChainAccountActivity online, tries the keychains stored on the device, or runs
 * keyChainAutoLogIn into LearnerDashboard when a server ID was saved in the default preferences.
 * Any other username runs facebookLogin, which posts synchronously and stores the keychain
 * accounts parsed from the XML reply. All failures go through displayErrorMessage, and any dismiss
 * that fails sets shouldDismissOnResume so that a later onStart can close the dialog.
 */
package uk.co.cyravan.assessoroffline.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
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

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.ws.ConnectionFactory;
import uk.co.cyravan.assessoroffline.ws.KeyChainWS;
import uk.co.cyravan.assessoroffline.ws.ProfileWS;

public class KeyChainAuthentication extends DialogFragment implements SyncTaskCallback, AlertDialogCallback{

    private Integer OneFileUserID;
	private ProfileWS profileWS;
	private UserManager userManager;
	private AppStorage localStorage;

	private User returnedUser;
	private TextView current_item;
	private ProgressBar current_item_progessbar;


	/**
	 * Stays -1 until onStart reads the arguments; Bundle.getInt gives 0, not -1, when the key is
	 * absent.
	 */
	private Integer ConnectionType = -1;

	private String TAG = "KeyChainAuthentication";
	
	/**
	 * Set by the retry loop in facebookLogin; it reaches the alert only through the no-response
	 * branch, where it is copied into connectionError.
	 */
	public String strErrorMessage = "Unknown Authentication Error";

	
	/**
	 * Set by the poll when a saved server ID leads to keyChainAutoLogIn; displayErrorMessage picks
	 * its default text by this flag and then clears it.
	 */
	private boolean fallBack = false;
	
	public Boolean success = false;
	

	/**
	 * Holds the text displayErrorMessage shows; the exact value "Unknown Error" makes it show a
	 * default message instead.
	 */
	private String connectionError = "";

	
	public String FacebookToken = "";

	private HttpClient httpclient = null;
	private HttpPost httppost = null;
	private String strLoginDomain = "";

	private String serviceURL = "";
	private String facebookKeychain = "";
	/**
	 * Set whenever dismiss throws IllegalStateException, so that onStart can dismiss the dialog
	 * once the fragment is started again.
	 */
	private boolean shouldDismissOnResume = false;
	public boolean isKeyChain = false;
	public boolean isFacebook = false;
	private int loginType;
	/**
	 * Static, so every instance shares it, and each onStart that has arguments overwrites it.
	 */
	public static boolean isFacebookFromBundle;
	
	private View v;
	private OneFileDbAdapter DBAdapter;
	private KeyChainWS keyChainWS;
	private SharedPreferences shared;
	private String username, password;
	private Integer intLoginServer;
	/**
	   * Default constructor
	   */
	
	public KeyChainAuthentication()
	{
		// Lets network I/O run on the main thread, where facebookLogin executes when onStart calls
		// it; without this the platform would throw NetworkOnMainThreadException.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The no-title feature has to be requested before the dialog's content is set, which is
		// why it is done here.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		v = inflater.inflate(R.layout.login_fragment, container, false);
		return v;
	}
	
	/**
	 * Before login, retrieve username..
	 */
	@Override
	public void onStart(){
		super.onStart();
		setCancelable(false);
		isKeyChain = true;
		Bundle bundle = this.getArguments();
		// keyChainLogin and its poll read this field, so onStart has to run before either of them.
		shared = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		if(bundle != null){
			Log.e(TAG, "Found Bundle");
			ConnectionType = bundle.getInt("ConnectionType");
			Log.i(TAG, "Connection Type:" + ConnectionType);
			FacebookToken = bundle.getString("FacebookToken");
			isFacebookFromBundle = bundle.getBoolean("isFacebook");
			username = bundle.getString("username");
			password = bundle.getString("password");
			// Defaults to 0 when absent; the value selects the server domain and is also passed on
			// to every activity that is started.
			intLoginServer = bundle.getInt("intLoginServer");
			Log.i(TAG, "/// intLoginServer:" + intLoginServer);
			// A dismiss that failed earlier is retried here before any login runs again.
			if (shouldDismissOnResume){
				Log.i(TAG, "Dismissing Dialog");
				dismiss();
			}else{
				setCancelable(false);

				
				// A fixed 310 by 115 dp box, converted to pixels for this device.
				Integer width = (int) NomadUtility.convertDpToPixel(310, getActivity());
				Integer height = (int) NomadUtility.convertDpToPixel(115, getActivity());

				getDialog().getWindow().setLayout(width, height);				
				current_item = (TextView) v.findViewById(R.id.current_item);
				current_item_progessbar = (ProgressBar) v.findViewById(R.id.current_item_progessbar);
				//load db
				DBAdapter = OneFileDbAdapter.getInstance(getActivity());
                strLoginDomain = DBAdapter.getServerDomainFromServerID((intLoginServer));
                // Only the token login posts to this URL, through NomadUtility.createHttpRequest.
                serviceURL = strLoginDomain + "/nomad.asmx/Authenticate";
                localStorage = ((AppStorage)getActivity().getApplicationContext());
				userManager = localStorage.userManager;
				if(username!= null ){
					if((username.indexOf("@")>0)){			
						// A later onStart, when the user comes back to the app, leaves the running
						// login and its poll alone.
						if (keyChainWS == null){
							keyChainLogin(ConnectionType);	
						}
					}
					else{
						facebookLogin();
					}
				}else{
					facebookLogin();
				}
				
				
			}
		}

		// Also runs when there are no arguments, so a deferred dismiss still happens in that case.
		if (shouldDismissOnResume){
			Log.i(TAG, "Dismissing Dialog");
			dismiss();
		}	
	}


	private void setUpConnection(){
		// Has to run before facebookLogin calls execute, because httpclient starts out null.
		httpclient = ConnectionFactory.getConnection();
		Log.i("WS", "" + serviceURL);
	}


	/**
	 * Create parameters
	 */
	private HttpPost setUpFacebookParameters(){ 
		Hashtable<String,String> Parameters = new Hashtable<String, String>();
		// Connection type 5 is fixed here and does not depend on the ConnectionType read from the
		// arguments.
		Integer connectionType = 5;

		facebookKeychain = FacebookToken;
		Parameters.put("ActivationCode", facebookKeychain);
		Parameters.put("UserID", "0");
		return NomadUtility.createHttpRequest(connectionType, serviceURL, Parameters);				
	}
	


	/**
	 * Runs synchronously on the caller's thread: it posts the token, parses Login elements, stores
	 * the keychain and its accounts, and then opens KeyChainAccountActivity or shows an alert.
	 */
	public void facebookLogin(){
		Log.i(TAG, "AuthenticationWS starting ''doInBackground''.");

		Document dom = null;
		BufferedReader in = null;
		int retryCount = 0;
		boolean completed = false;
		try{
			setUpConnection();
			httppost = setUpFacebookParameters();
			HttpResponse response = null;
			isFacebook = true;
			/**
			 * Try 3 times before giving up on network request.
			 */
			while((retryCount <3) && !completed)
			{
				try{
					response = httpclient.execute(httppost);
					completed = true;
				}
				catch(ConnectTimeoutException ex){
					// Each failed attempt adds one, so after three failures the loop ends with
					// response still null and the last message kept.
					retryCount++;
					strErrorMessage = "The Internet connection timed out, please check your connection.";
					Log.i(TAG, "Connection Timed Out, retrying count: " + retryCount);
				}
				catch(UnknownHostException ex){
					retryCount++;
					strErrorMessage = "There was an error connecting to Internet, please check your connection.";
					Log.i(TAG, "Connection Broke");
				}
				catch(Exception ex){
					retryCount++;
					ex.printStackTrace();
					strErrorMessage = "There was an error connecting to Internet, please check your connection.";
					Log.i(TAG, "Generic Error");
				}
			}
			
			// Null only when all three attempts failed; that case overwrites strErrorMessage with
			// the no-connection text and shows it.
			if (response != null){
				InputSource is = new InputSource();
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				is.setCharacterStream(in);

				//Create DocumentBuilderFactory;
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// Do not resolve external entities from the response
				try{
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch(ParserConfigurationException ex){
					// A parser that does not support these features only logs the error, and
					// parsing goes on with its default settings.
					Log.i(TAG, "" + ex.toString());
				}
				//Create DocumentBuilder
				DocumentBuilder db = dbf.newDocumentBuilder();
				//Parsing with this module

				dom = db.parse(is);

				Element docEle = dom.getDocumentElement();

				if (docEle != null){
					NodeList nl = null;
					nl = docEle.getElementsByTagName("Login");
					// Every Login element is checked; once any of them gives Successful or
					// Learner, success stays true even if a later element fails.
					if (nl != null && nl.getLength() > 0) {
						String result = "";
						for (int i = 0; i < nl.getLength(); i++) {

							Element el = (Element)nl.item(i);
							result = el.getAttribute("Result");
							if ((result.equals("Successful")) || (result.equals("Learner"))) {
								// The keychain row is stored with empty strings, "0" and the
								// posted token, and the accounts below are keyed by the same
								// KeychainID.
								localStorage.KeychainID = el.getAttribute("KeychainID");
								DBAdapter.insertKeychain(localStorage.KeychainID, "", "", "0", facebookKeychain);

								NodeList accounts = el.getElementsByTagName("Account");
								// Each Account child becomes one keychain account row, always
								// stored with 0 as the last value.
								for (int x = 0; x < accounts.getLength(); x++) {
									Element temp = (Element)accounts.item(x);
									DBAdapter.insertKeychainAccount(localStorage.KeychainID, temp.getAttribute("KeychainAccountID"), 
											temp.getAttribute("ServerKey"), temp.getAttribute("OneFileUserID"), 
											temp.getAttribute("GroupID"), temp.getAttribute("Alias"),
											temp.getAttribute("AccessToken"), 0);
								}
								success = true;
							}
							else if (result.equalsIgnoreCase("Incorrect Password") || result.equalsIgnoreCase("User Not Found"))
								strErrorMessage = "Loading";
							else
							{
								strErrorMessage = "Loading";
							}
							
						}
						
					}
					
					if (success){
						localStorage.fallBack = false;

						// Only the online flag and the server ID are passed on here; the email
						// path also passes the username and password.
						Intent intent = new Intent(getActivity(), KeyChainAccountActivity.class);
						intent.putExtra("intLoginServer", intLoginServer);
						intent.putExtra("offline", false);
						startActivity(intent);
					}
					else{
						connectionError = "Login failed, please check your username, password and internet connection.";
						displayErrorMessage();
					}
					
					Log.i(TAG, "Finsihed background run.");
				}
				
			}
			else{
				strErrorMessage = "No Internet Connection Detected...";
				connectionError = strErrorMessage;
				displayErrorMessage();
				
				Log.i("webservice", "Finsihed background run.");
			}
		} 
		catch (org.apache.http.client.ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so this catch has to come
			// before the IOException one; it only logs and leaves the dialog open.
			Log.i("login", "" + e.toString());
			Log.i("webservice", "Finsihed background run ClientProtocolException.");
		}
		catch (javax.xml.parsers.ParserConfigurationException e){
			Log.i("login", "" + e.toString());
			Log.i("webservice", "Finsihed background run ParserConfigurationException.");
		}
		catch (org.xml.sax.SAXException e ){
			// A reply that is not valid XML is treated as a failed login and shows the alert.
			Log.i("login", "" + e.toString());
			Log.i("webservice", "Finsihed background run SAXException.");
			connectionError = "Login failed, please check your username, password and internet connection.";
			displayErrorMessage();
		} 
		catch (UnsupportedEncodingException e) {
			// Also an IOException subclass caught ahead of the general case; it only logs and
			// shows no alert.
			Log.i("login", "" + e.toString());
			Log.i("webservice", "Finsihed background run UnsupportedEncodingException.");
		}
		catch (IOException e) {
			Log.i("login", "" + e.toString());
			Log.i("webservice", "Finsihed background run IOException.");
			connectionError = "Login failed, please check your username, password and internet connection.";
			displayErrorMessage();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// Closes the reader on every path once a response was read.
			if(in !=null){
				try{
					in.close();
				}
				catch(Exception e){
					Log.i("login", "" + e.toString());
					Log.i("webservice", "Finsihed background run.");
				}
			}
		}
	}

	/**
	 * Records an email session in app storage, starts KeyChainWS only when no server ID has been
	 * saved, and polls until the service stops waiting.
	 */
	private void keyChainLogin(final Integer keyChainType){
		Log.i(TAG, "keyChainLogin()");

		localStorage.emailSession = true;
		localStorage.email = username;
		localStorage.emailPassword = password;
		localStorage.facebookSession = false;

		keyChainWS = new KeyChainWS();
		keyChainWS.setupService(username, password, intLoginServer, getActivity().getApplicationContext(), this);
		// With a saved server ID the request is not started, and the poll takes the saved-server
		// branch as soon as waiting reads false.
		if (!shared.contains("intLoginServer")){
			keyChainWS.execute(username, password, "", "");
		}
		
		final Handler h = new Handler();
		final int delay = 500; //milliseconds

		// Re-posts itself every 500 ms while waiting is true, so a request that ends after 1.2 s
		// is picked up by the third run at 1.5 s.
		h.postDelayed(new Runnable(){
		    public void run(){

		    	if (!keyChainWS.waiting){
		    		if (shared.contains("intLoginServer")){
		    			// A stored value of -1 makes the poll end without taking any further step.
		    			if (shared.getInt("intLoginServer", -1) != -1){
		    				System.out.println("Server = " + shared.getInt("intLoginServer", -1));
		    				fallBack = true;
		    				fallBack = true;
		    				updatePercentField("Starting Offline Login...");
		    				// The maximum of 7 matches the increments that follow: this one, plus
		    				// three in keyChainAutoLogIn before the branch and three after a
		    				// successful user lookup.
		    				updateTransferBarMaxValue(7);
							fallBack = true;
							
							// Uses the profile service's message when there is one, so that a
							// later alert can show it.
							if(profileWS != null && profileWS.strErrorMessage != null){
								connectionError = profileWS.strErrorMessage;
							}
							else{
								connectionError = "";
							}
							
							updateTransferBar(1);
							keyChainAutoLogIn();
						}
		    		}else{
		    			// After a successful online login the credentials are passed on, so
		    			// KeyChainAccountActivity receives the username and password along with
		    			// the online flag.
		    			if (keyChainWS.success) {
		    				localStorage.fallBack = false;
		    				Log.i(TAG, "Login was sucessful!");
		    				Intent intent = new Intent(getActivity(), KeyChainAccountActivity.class);
		    				intent.putExtra("intLoginServer", intLoginServer);
		    				intent.putExtra("offline", false);
		    				intent.putExtra("username", username);
		    				intent.putExtra("password", password);

		    				startActivity(intent);
		    				try{
		    					dismiss();
		    				}catch(IllegalStateException ex){
		    					shouldDismissOnResume = true;
		    					Log.e(TAG, "Could not dismiss fragment");
		    				}
		    			}else{
		    				// Set before the offline lookup so that app storage records that this
		    				// login used the device's stored data.
		    				localStorage.fallBack = true;
		    				offLineKeychainLogIn();
		    			}
		    		}
		    	}else{
		    		h.postDelayed(this, delay);
		    	}
		    }
		}, delay);


	}

	/**
	 * Hashes the password with the stored salt, checks for a matching email keychain, then looks
	 * for an assessor row with the saved UserID and this server, and tries a learner row if there
	 * is none.
	 */
	private void keyChainAutoLogIn(){
		Log.i(TAG, "/// keyChainAutoLogIn: ");
		String securePassword = setPassword(password, DBAdapter.getUserKeychainSalt(username));
		Cursor offlineKeychains = DBAdapter.getEmailKeychain(username, securePassword);
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		System.out.println("Server = " + shared.getInt("intLoginServer", -1));
		Log.i(TAG, "/// offlineKeychains: " + offlineKeychains.getCount());
		if (offlineKeychains.getCount() > 0) {
			offlineKeychains.moveToFirst();
			// The saved UserID defaults to 0 when it was never stored.
			OneFileUserID = shared.getInt("UserID", 0);

			int userID;
			boolean isLearner = false;
			updateTransferBar(1);
			Intent intent;
			AssessorDAO assessorDAO;
			LearnerDAO learnerDAO;
            Log.i(TAG, "intLoginServer: " + intLoginServer);


			updateTransferBar(1);
			Cursor offlineLoginCursor = DBAdapter.offlineKeyChainLogin(OneFileUserID, intLoginServer);
			// An empty assessor result switches to the learner query and marks the user as a
			// learner.
			if(offlineLoginCursor.getCount() == 0){
				isLearner = true;
				offlineLoginCursor.close();
				offlineLoginCursor = DBAdapter.offlineKeyChainLoginLearner(OneFileUserID, intLoginServer);
			}

			updateTransferBar(1);

			if (offlineLoginCursor.getCount() > 0){
				if (isLearner){
					learnerDAO = new LearnerDAO(getActivity().getApplicationContext());
					offlineLoginCursor.moveToFirst();
					// Integer.parseInt throws NumberFormatException if the column is not numeric,
					// and nothing here catches it.
					userID = Integer.parseInt(
                            offlineLoginCursor.getString(
                                    offlineLoginCursor.getColumnIndex("learner_ID")
                            ));
					returnedUser = learnerDAO.getLearnerFromOneFileID(userID, intLoginServer);
					// A learner needs both the user session and the learner session; the password
					// is set on the session object after it is stored.
					userManager.SetUserSession(returnedUser);
					userManager.GetUserSession().password = password;
					userManager.SetLearnerSession((Learner) returnedUser);
					intent = new Intent(getActivity(), LearnerDashboard.class);
					offlineKeychains.close();
					startActivity(intent);
				}
				else{
					assessorDAO = new AssessorDAO(getActivity().getApplicationContext());
					offlineLoginCursor.moveToFirst();
					userID = Integer.parseInt(
                            offlineLoginCursor.getString(
                                    offlineLoginCursor.getColumnIndex("user_ID")
                            ));
					returnedUser = assessorDAO.getAssessorFromOneFileID(userID, intLoginServer);
					returnedUser.password = password;
					userManager.SetUserSession(returnedUser);
					// Both the learner path and the assessor path open LearnerDashboard.
					intent = new Intent(getActivity(), LearnerDashboard.class);
					offlineKeychains.close();
					startActivity(intent);
				}
				
				updateTransferBar(1);

                updateTransferBar(1);


				updateTransferBar(1);
				try{
					dismiss();
				}catch(IllegalStateException ex){
					shouldDismissOnResume = true;
					Log.e(TAG, "Could not dismiss fragment");
				}
			}
			else{
				connectionError = "Either your username or password is incorrect. Please try again.";
				displayErrorMessage();
			}

			offlineLoginCursor.close();
		}
		else{
			connectionError = "Either your username or password is incorrect. Please try again.";
			displayErrorMessage();
		}


	}



	/**
	 * Does the same hashed keychain lookup; on a match it stores the keychainID, dismisses the
	 * dialog and opens KeyChainAccountActivity in offline mode.
	 */
	private void offLineKeychainLogIn(){
		Log.i(TAG, "/// offLineKeychainLogIn: ");
		Log.i(TAG, "Offline Login.");
		String securePassword = setPassword(password, DBAdapter.getUserKeychainSalt(username));
		Cursor offlineKeychains = DBAdapter.getEmailKeychain(username, securePassword);
		if (offlineKeychains.getCount() > 0) {		
			offlineKeychains.moveToFirst();
			String KeychainID = offlineKeychains.getString(offlineKeychains.getColumnIndex("keychainID"));
			localStorage.KeychainID = KeychainID;
			Intent intent = new Intent(getActivity(), KeyChainAccountActivity.class);
			try{
				dismiss();
			}catch(IllegalStateException ex){
				shouldDismissOnResume = true;
				Log.e(TAG, "Could not dismiss fragment");
			}
			
			intent.putExtra("offline", true);
			intent.putExtra("username", username);
			intent.putExtra("password", password);
			startActivity(intent);
		}	
		else{
			// Both branches show the same message.
			if(localStorage.fallBack){
				connectionError = "Either your username or password is incorrect. Please try again.";
				displayErrorMessage();
			}
			else{
				connectionError = "Either your username or password is incorrect. Please try again.";
				displayErrorMessage();
			}
		}

		offlineKeychains.close();
	}

	/**
	 * Hex-encodes the SHA-256 of the password followed by the salt, giving 64 characters; for
	 * "abc" with salt "xy" it hashes "abcxy", and a null salt turns into "abcnull". Below API 9
	 * the password is returned unchanged.
	 */
	private String setPassword(String password, String salt){
		if(Build.VERSION.SDK_INT >= 9){
			password = new String(Hex.encodeHex(DigestUtils.sha256(password + salt)));
		}

		return password;
	}

	protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable, Integer taskID){

		FragmentManager fm = getFragmentManager();
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("OneFile Nomad", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);
		nomadAlertDialog.setCallback(this);
		// Allowing state loss lets a login that ends while the app is in the background still
		// show its alert when the user comes back.
		fm.beginTransaction().add(nomadAlertDialog, "NomadAlertDialog").commitAllowingStateLoss();
	}

	/**
	 * Closes this dialog before showing the alert, then tells the host it failed when the host is
	 * the LoginActivity; the side menu's account logout shows this dialog over another screen.
	 */
	private void displayErrorMessage(){
		// Lets the user close the dialog after a failure, since onStart made it non-cancelable.
		setCancelable(true);
		try{
			dismiss();
		}catch(IllegalStateException ex){
			shouldDismissOnResume = true;
			Log.e(TAG, "Could not dismiss fragment");
		}
		if (getActivity() instanceof LoginActivity){
			((LoginActivity)getActivity()).notifyLoginFailed();
		}
		
		// The progress bar is null if onStart did not get as far as finding its views.
		if(current_item_progessbar != null){
			current_item_progessbar.setVisibility(View.GONE);
		}
		
		// Clearing fallBack after one alert means the next failure uses the internet-connection
		// default text.
		if(fallBack){
			if(!connectionError.equals("Unknown Error")){
				displayAlertBox(connectionError, null, null, "OK", true, null);
			}
			else{
				displayAlertBox("Either your username or password is incorrect. Please try again.", null, null, "OK", true, null);
			}
			fallBack = false;
		}
		else{
			if(!connectionError.equals("Unknown Error")){
				displayAlertBox(connectionError, null, null, "OK", true, null);
			}
			else{
				displayAlertBox("Please make sure that you have a working internet connection before logging into Nomad.", null, null, "OK", true, null);
			}			
		}

	}

	private void learnerLogin(int connectionType){
		// Reads the user from profileWS, so it can only run once that service holds a user;
		// syncNextItemCallBack calls it.
		userManager.SetUserSession(profileWS.GetUser());
		userManager.GetUserSession().password = password;
		userManager.SetLearnerSession((Learner) profileWS.GetUser());
		Intent intent = new Intent(getActivity(), LearnerDashboard.class);
		startActivity(intent);
		try{
			dismiss();
		}catch(IllegalStateException ex){
			shouldDismissOnResume = true;
			Log.e(TAG, "Could not dismiss fragment");
		}
	}


	@Override
	public void updateTransferBar(Integer value) {
		// Changes the view directly, so callers have to be on the UI thread, as the Handler poll
		// created in onStart is.
		current_item_progessbar.incrementProgressBy(value);
	}

	@Override
	public void updateTransferBarMaxValue(Integer value) {
		current_item_progessbar.setMax(value);
		current_item_progessbar.setProgress(0);
	}

	@Override
	public void updatePercentField(String value) {
		final String valueToDisplay;
		// Any message that contains one of these line-prefixed markers is shown as "First time
		// setup..." instead.
		if (value.contains("\nConnecting to") || 
				value.contains("\nDownloading from") || 
				value.contains("\nUpdating Nomad") || 
				value.contains("\nCompleted")){
			valueToDisplay = "First time setup...";
		}else{
			valueToDisplay = value;
		}
		
		// Once the fragment is detached there is no activity, and the text update is skipped.
		if (getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					current_item.setText(valueToDisplay);					
				}
			});
		}
		
	}

	@Override
	public void updatePercentFieldTextColor(Integer value) {
		// Does nothing...
	}

	@Override
	public Context getAppContext() {
		// getActivity returns null after the fragment is detached, so this call then throws
		// NullPointerException.
		return getActivity().getApplicationContext();
	}

	@Override
	public void errorOccurred(Integer ErrorCode, String ErrorDescription) {
		// Codes 1, 3, 4, 5 and 6 are only logged; 5 and 6 share a label, and every other code is
		// ignored.
		switch (ErrorCode) {
		case 1:
			Log.e(TAG, "connectionError");
			break;
		case 3:
			Log.e(TAG, "generalError");
			break;
		case 4:
			Log.e(TAG, "FileMissingError");
			break;
		case 5:
			Log.e(TAG, "EvidenceNotUploadedError");
			break;
		case 6:
			Log.e(TAG, "EvidenceNotUploadedError");
			break;
		default:
			break;
		}
	}

	@Override
	public void syncNextItemCallBack() {
		SharedPreferences prefs = getActivity().getSharedPreferences("app_data.xml", Context.MODE_PRIVATE);
		// commit writes synchronously, so first_run is already false when learnerLogin opens the
		// dashboard.
		prefs.edit().putBoolean("first_run", false).commit();
		learnerLogin(loginType);
	}

	@Override
	public Context getActivityContext() {
		return getActivity();
	}

	/**
	 * The alerts shown by this class only report errors, so none of the three selection handlers
	 * does anything.
	 */
	@Override
	public void onPositiveSelection(Integer taskID) {
		
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		
	}


}
