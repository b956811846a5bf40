/*
 * Uploads one queued review to the server's Process endpoint and applies the server's per-review
 * results to the local database. doInBackground calls callWS, which posts UserID, AccessToken, the
 * command UploadReviews and a Parameters XML built from the queued item and device details, then
 * passes the reply to handleResponse. If the reply's Login element reports success, each returned
 * Review either removes its local copy and links visit IDs or is reported as an error. If login
 * fails, an auto login is tried and the post repeated, up to five retries. Progress and errors go
 * through the SyncTaskCallback, and onPostExecute asks it to move to the next queued item.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.analytics.tracking.android.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.login.AutoLogin;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.ws.ConnectionFactory;

/**
 * Context arguments to execute are ignored, since the context comes from the callback; progress
 * value -1 means show a status line and any other value steps the transfer bar, and the String
 * result is always empty.
 */
public class UploadReviewsToOnefile extends AsyncTask<Context, Integer, String>
{
	
	private String TAG = "UploadReviewsToOnefile";

	// Variables
	private String Title = "";
	/**
	 * Both start true and nothing in this class changes them, so a -1 progress update shows the
	 * Connecting text.
	 */
	private boolean isConnecting = true;
	private boolean isDownloading = true;
	private HttpClient httpclient = null;
	private SharedPreferences shared;
	private String domain;
	private OneFileDbAdapter dbHelper;
	private SyncTaskCallback callback;
	/**
	 * Counts re-posts made after a successful auto login within this task; handleResponse stops
	 * retrying once it reaches 5.
	 */
	private Integer retryCounter = 0;
	private UserManager userManager;
	private String serviceURL;
	/**
	 * The single review this task uploads; it supplies the LearnerID attribute and the element
	 * placed inside Reviews.
	 */
	private UploadReviews QueuedItem;

	// Construction
	public UploadReviewsToOnefile(UploadReviews QueuedItem, SyncTaskCallback callback, AppStorage localStorage, UserManager userManager, Integer ServerID)
	{		
		this.userManager = userManager;
		this.QueuedItem = QueuedItem;
		dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
		// The domain is looked up by ServerID and the endpoint appends /nomad.asmx/Process, so a
		// domain D posts to D/nomad.asmx/Process.
		domain = dbHelper.getServerDomainFromServerID(ServerID);
		serviceURL = domain + "/nomad.asmx/Process";
		this.callback = callback;
		shared = PreferenceManager
				.getDefaultSharedPreferences(callback.getAppContext()); // SharedPreferences are used to store Logins, amongst others
	}
	
	/**
	 * Posts the form and handles the reply on the background thread; handleResponse may call this
	 * again after an auto login, so one task can send up to six posts.
	 */
	private void callWS() throws ClientProtocolException,IOException 
	{
			// -1 makes onProgressUpdate show the status text; each later 1 advances the transfer
			// bar by one step.
			publishProgress(-1);
			HttpPost httppost = new HttpPost(serviceURL);
			publishProgress(1);
		    // getParameters rebuilds the XML and re-reads UserID and AccessToken from preferences
		    // on every call, so a retry sends whatever token is stored at that moment.
		    httppost.setEntity(new UrlEncodedFormEntity(getParameters(), "UTF-8"));
		    HttpResponse response = ConnectionFactory.getConnection().execute(httppost);	    
		    publishProgress(1);
		   	handleResponse(response);
	}
	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole stream as
	 * one token; an empty stream throws NoSuchElementException and an empty string is returned.
	 */
	String convertStreamToString(InputStream is) {
		String s = "";
        try {
            s = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
        }
        return s;
	}
	
	private void handleResponse(HttpResponse response)
	{
		Log.i(TAG + " - handleResponse: ");
		// Read once and used to tag every debug and error row this method writes.
		Integer serverID = userManager.GetUserSession().serverID;
		Integer userID = userManager.GetUserSession().oneFileID;

		String status = "uploading review - " + String.valueOf(response.getStatusLine());
		dbHelper.logDebug(new Integer(0), serverID, status, NomadConstants.LOGGING_DEBUG_LEVEL_1);
		
		if (response != null)
		{
			try {
				//Convert response to XML Document
				//Create input stream from response
				InputStream ins = response.getEntity().getContent();
				
				//convert from stream to string, for our error log.
				StringWriter writer = new StringWriter();
				// The body is read once into a string so the same text can be logged and then
				// parsed from its UTF-8 bytes.
				IOUtils.copy(ins, writer, "UTF-8");
				String responseString = writer.toString();

				byte[] bytes = responseString.getBytes("UTF-8");				
				String errorMessage = "uploading review, Response :" + responseString;
				dbHelper.logDebug(userID, serverID, errorMessage, NomadConstants.LOGGING_DEBUG_LEVEL_1);
				
				DocumentBuilder docBuild = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Element docEle;
				docEle = docBuild.parse(new ByteArrayInputStream(bytes)).getDocumentElement();

				publishProgress(1);

				//Check Login is Ok
				NodeList loginNodeList = docEle.getElementsByTagName("Login");
				// Only the first Login element is checked; if the reply has none, el is null,
				// getAttribute throws, and the general catch below reports error 3.
				Element el = (Element) loginNodeList.item(0);
				if (el.getAttribute("Result").equals("Successful")
						|| el.getAttribute("Result").equals("Learner")) { // If the login authenticates
					
						//Run through each Review returned from the Server
						AssessmentPlansDAO DAO = new AssessmentPlansDAO(callback.getAppContext());
						AssessmentDAO DAO2 = new AssessmentDAO(callback.getAppContext());

						// getElementsByTagName searches all descendants, so Review elements at any
						// depth are handled in document order.
						NodeList ReviewList = docEle.getElementsByTagName("Review");
						for (int x = 0; x < ReviewList.getLength(); x++) {
							Element ReviewElement = (Element) ReviewList.item(x);
							
							// getAttribute returns an empty string for a missing attribute, so
							// each ID defaults to "0" for parseInt; a non-numeric value still
							// throws NumberFormatException, which ends the loop and is reported as
							// error 3.
							String IsError =  ReviewElement.getAttribute("IsError");
							if (IsError == null || IsError.equalsIgnoreCase("")) {
								IsError = "0";
							}
							
							String MobileReviewID =  ReviewElement.getAttribute("MobileReviewID");
							if ((MobileReviewID == null) || (MobileReviewID.equalsIgnoreCase(""))) {
								MobileReviewID = "0";
							}
							
							String ReviewID =  ReviewElement.getAttribute("ReviewID");
							if (ReviewID == null || ReviewID.equalsIgnoreCase("")) {
								ReviewID = "0";
							}

							// IsError 0 means success: with MobileReviewID "12" and ReviewID
							// "345", local review 12 is removed and the log reads MobileReviewID:
							// 12, ReviewID:345; a MobileReviewID of 0 removes nothing.
							if (Integer.parseInt(IsError) == 0) {
								if (Integer.parseInt(MobileReviewID) > 0) {
									DAO.removeReviewFromDB(Integer.parseInt(MobileReviewID));
									
									String deleteMessage = "deleted review during uploading review: MobileReviewID: " + Integer.parseInt(MobileReviewID)
											 + ", ReviewID:" + Integer.parseInt(ReviewID);
									dbHelper.logDebug(userID, serverID, deleteMessage, NomadConstants.LOGGING_DEBUG_LEVEL_1);
								}
								String VisitID =  ReviewElement.getAttribute("VisitID");
								if (VisitID == null || VisitID.equalsIgnoreCase("")) {
									VisitID = "0";
								}
								String MobileVisitID =  ReviewElement.getAttribute("MobileVisitID");
								if (MobileVisitID == null || MobileVisitID.equalsIgnoreCase("")) {
									MobileVisitID = "0";
								}
																
								// A server VisitID above 0 is passed with the local MobileVisitID,
								// 0 if absent, so the local visit is linked to the online one.
								if (Integer.parseInt(VisitID) > 0) {
									Log.i("/// KEEP TRACK OF: " + VisitID);
									// Put the visitID in the assessment
									DAO2.updateVisitIDFromOnline(Integer.parseInt(VisitID), Integer.parseInt(MobileVisitID));
								}
							} else {
								// A failed review is logged with its ErrorCode (0 if missing) and
								// ErrorMessage and reported as error 2; its local copy is not
								// removed and the loop goes on.
								String ErrorCode = ReviewElement.getAttribute("ErrorCode");
								if (ErrorCode == null || ErrorCode.equalsIgnoreCase("")) {
									ErrorCode = "0";
								}
								
								//Report error upstream
								Integer errorCode = Integer.parseInt(ErrorCode);
								String uploadError = "Error during upload of review: '" + ReviewElement.getAttribute("ErrorMessage") 
										+ "', MobileReviewID: " + Integer.parseInt(MobileReviewID);
								dbHelper.logError(userID, serverID, errorCode, uploadError);
								callback.errorOccurred(2, uploadError);
							}
					}				
				}else{//Login has failed
						//try to Auto LogIn, then retry the upload
						if(new AutoLogin(callback.getAppContext(), serverID).autoLogIn() && retryCounter < 5){
							retryCounter++;
							dbHelper.logDebug(userID, serverID, "uploading reviews - retrying: " + retryCounter, 
									NomadConstants.LOGGING_DEBUG_LEVEL_1);
							this.callWS();
						}else{
							callback.errorOccurred(7, "Unable To Authenticate, Please Log Out and Back Into Nomad");
							dbHelper.logError(userID, serverID, 0, "uploading reviews -  unable to authenticate");
						}
					}
				
				
			} catch (IllegalStateException e) {
				// Any failure reading or parsing the reply, including a missing Login element or a
				// bad number, is reported to the callback as error 3.
				e.printStackTrace();
				callback.errorOccurred(3, e.getLocalizedMessage());
			} catch (IOException e) {
				e.printStackTrace();
				callback.errorOccurred(3, e.getLocalizedMessage());
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				callback.errorOccurred(3, e.getLocalizedMessage());
			} catch (SAXException e) {
				e.printStackTrace();
				callback.errorOccurred(3, e.getLocalizedMessage());
			} catch (Exception e) {
				e.printStackTrace();
				callback.errorOccurred(3, e.getLocalizedMessage());
			}			
		} else {
			dbHelper.logError(new Integer(0), userManager.GetUserSession().serverID, 0,
					"uploading reviews, Response : NULL, StatusCode:" 
			+ response.getStatusLine().getStatusCode() 
			+ "ReasonPhrase:" 
			+ response.getStatusLine().getReasonPhrase());
		}	
	}

	/**
	 * Any exception from callWS, including from a retried post, is reported as error 3;
	 * onPostExecute still runs afterwards and moves the queue on.
	 */
	@Override
	protected String doInBackground(Context... params) {
		
		try {
			callWS();
				
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			callback.errorOccurred(
					3, e.getLocalizedMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			callback.errorOccurred(
					3, e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			callback.errorOccurred(
					3, e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			callback.errorOccurred(
					3, e.getLocalizedMessage());
		}

		return "";
	}

	/**
	 * Puts the same four fields as getParameters into a Hashtable for createHttpRequest with
	 * connection type 2, AccessToken defaulting to empty; if a put throws, the fields put so far
	 * are sent.
	 */
	private HttpPost setUpParameters() {
		Hashtable<String, String> Parameters = new Hashtable<String, String>();

		// Access Token and UserID are needed along with the command
		try {
			Parameters.put("UserID", shared.getInt("UserID", -1) + "");
			Parameters.put("AccessToken", shared.getString("AccessToken", ""));
			Parameters.put("Command", "UploadReviews");
			Parameters.put("Parameters", createUploadParametersXML());			

			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NomadUtility.createHttpRequest(2, serviceURL,
				Parameters);

	}
	/**
	 * Returns UserID (-1 if none stored), AccessToken (null if none stored), the command
	 * UploadReviews and the Parameters XML, in that order, and logs the XML at debug level 0.
	 */
	private List<NameValuePair> getParameters()	{
	    
		  String XMLString = createUploadParametersXML();
      List<NameValuePair> qparams = new ArrayList<NameValuePair>(2);
      qparams.add(new BasicNameValuePair("UserID", shared.getInt("UserID", -1) + ""));
      qparams.add(new BasicNameValuePair("AccessToken", shared.getString("AccessToken", null)));
      qparams.add(new BasicNameValuePair("Command", "UploadReviews"));
      qparams.add(new BasicNameValuePair("Parameters", XMLString));
		
		Integer serverID = userManager.GetUserSession().serverID;
		String errorMessage = "uploading assessment, Parameters :" + XMLString;
		OneFileDbAdapter.getInstance(callback.getAppContext()).logDebug(new Integer(0), 
				serverID, errorMessage, NomadConstants.LOGGING_DEBUG_LEVEL_0);
    
    return qparams;
	}
	/**
	 * Builds Parameters with DeviceID, LearnerID, DeviceType and NomadVersion attributes around
	 * Reviews holding the queued review, then serializes it; returns an empty string if no
	 * DocumentBuilder can be made and null if serializing or logging throws.
	 */
	private String createUploadParametersXML() {

		// Review Upload XML:

		String s = null;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
			return "";
		}
		Document doc = builder.newDocument();

		// base element
		Element parameters = doc.createElement("Parameters");
		// DeviceID is the device's Settings.Secure ANDROID_ID value.
		parameters.setAttribute("DeviceID", Settings.Secure.getString(callback.getAppContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID));
		parameters.setAttribute("LearnerID", QueuedItem.getLearnerID() + "");
		
		/************************************************** ADDING DEVICE TYPE DETAILS FOR THIS UPLOAD *************************************/
		displayAndroidVersion();
		parameters	.setAttribute(
								"DeviceType",
								AndroidVersion);
		try {
			// NomadVersion is this app's own versionName, or Unknown if the package lookup fails.
			PackageInfo pinfo = callback.getAppContext().getPackageManager().getPackageInfo(callback.getAppContext().getPackageName(),0);
			String versionName = pinfo.versionName;
			parameters.setAttribute("NomadVersion", versionName);
		} catch (PackageManager.NameNotFoundException e) {
			parameters.setAttribute("NomadVersion", "Unknown");
			e.printStackTrace();
		}
	    /************************************************************** END OF DEVICE TYPE descriptor **********************************************************/
		
		// <Reviews> tag
		try {
			Element reviews = doc.createElement("Reviews");
			// If createElement throws, the appends after it are skipped, so parameters never
			// becomes the document root before serializing.
			reviews.appendChild(QueuedItem.createElement(doc));			
			parameters.appendChild(reviews);			
			doc.appendChild(parameters);			

		} catch (Exception e) {
			e.printStackTrace();
		}
		

		/************************* OUTPUT AS STRING *******************************/
		try {
			s = NomadUtility.docToString(doc);
			Log.i(TAG + " - Parameter XML: " + s);
			
			Integer serverID = userManager.GetUserSession().serverID;
			String errorMessage = "uploading review, Parameters :" + s;
			dbHelper.logDebug(new Integer(0), serverID, errorMessage, NomadConstants.LOGGING_DEBUG_LEVEL_1);
			
		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		}

		return s;

	}

	/**
	 * Set only by displayAndroidVersion and sent as the DeviceType attribute.
	 */
	private String AndroidVersion;
	/**
	 * Maps SDK_INT to a release label; for example SDK_INT 16 gives Android Version 4.1 and 19
	 * gives Android Version 4.4.
	 */
	private void displayAndroidVersion() {
		

		if (android.os.Build.VERSION.SDK_INT == 8) {
			AndroidVersion = "Android Version 2.2";
		} else
			if (android.os.Build.VERSION.SDK_INT == 9) {
			AndroidVersion = "Android Version 2.3";
		} else
			if (android.os.Build.VERSION.SDK_INT == 10) {
			AndroidVersion = "Android Version 2.3.3";
		} else
			if (android.os.Build.VERSION.SDK_INT == 11) {
			AndroidVersion = "Android Version 3.0";
		} else
			if (android.os.Build.VERSION.SDK_INT == 12) {
			AndroidVersion = "Android Version 3.1";
		} else
			if (android.os.Build.VERSION.SDK_INT == 13) {
			AndroidVersion = "Android Version 3.2";
		} else
			if (android.os.Build.VERSION.SDK_INT == 14) {
			AndroidVersion = "Android Version 4.0";
		} else
			if (android.os.Build.VERSION.SDK_INT == 15) {
			AndroidVersion = "Android Version 4.0.3";
		} else
			if (android.os.Build.VERSION.SDK_INT == 16) {
			AndroidVersion = "Android Version 4.1";
		} else
			if (android.os.Build.VERSION.SDK_INT == 17) {
			AndroidVersion = "Android Version 4.2";
		} else
			if (android.os.Build.VERSION.SDK_INT == 18) {
			AndroidVersion = "Android Version 4.3";
		} else
			if (android.os.Build.VERSION.SDK_INT == 19) {
			AndroidVersion = "Android Version 4.4";
		} else {
			// Any other SDK level is reported as 5.0
			AndroidVersion = "Android Version 5.0";
		}

	}

	/**
	 * Runs on the UI thread; for -1 the status line is prefixed by Title, which is empty, so the
	 * text starts with a newline, and any other value steps the bar by one whatever its size.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);		
		if( values[0] != null && values[0] == -1 ){			
			if (isConnecting) {
				callback.updatePercentField(Title
						+ "\nConnecting...");
			} else if (isDownloading) {
				callback.updatePercentField(Title
						+ "\nDownloading...");
			} else {
				callback.updatePercentField(Title
						+ "\nUpdating Nomad...");
			}
		} else {						
			callback.updateTransferBar(1);
		}
	}

	/**
	 * On cancellation AsyncTask calls this instead of onPostExecute, so syncNextItemCallBack is
	 * not called and the status shows in red.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		callback.updatePercentField("Cancelled!");
		callback.updatePercentFieldTextColor(
				Color.RED);
	}

	/**
	 * Runs after doInBackground even when errors were reported, handing control back so the next
	 * queued item can start.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		callback.syncNextItemCallBack();
		
	}
	
	

	/**
	 * Builds an Authenticate request to the domain's /nomad.asmx/Authenticate with connection type
	 * 1, the stored username and password (empty if absent) and UserID 0; it reassigns shared from
	 * the same default preferences the constructor uses.
	 */
	protected HttpPost setAutoLogInPerameters() {

		Hashtable<String, String> Parameters = new Hashtable<String, String>();
		Integer connectionType = 1;
		String tempServiceURL = domain + "/nomad.asmx/Authenticate";

		shared = PreferenceManager
				.getDefaultSharedPreferences(callback.getAppContext()); // SharedPreferences are used to store Logins, amongst others
		Parameters.put("Username", shared.getString("username", ""));
		System.out.println("APB - " + shared.getString("username", ""));
		Parameters.put("Password", shared.getString("password", ""));
		Parameters.put("UserID", "0");

		return NomadUtility.createHttpRequest(connectionType,
				tempServiceURL, Parameters);
	}

}
