/*
 * Uploads one queued assessment plan to the server in the background and applies the server's
 * per-plan results to the local database. doInBackground calls callWS, which posts form fields
 * built by getParameters and createUploadParametersXML to the Process endpoint and hands the reply
 * to handleResponse. When the reply's Login result is not accepted, handleResponse logs in again
 * and calls callWS recursively, with retryCounter shared across those calls. Failures reach the
 * callback through errorOccurred, and onPostExecute asks the callback to sync the next item.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.SharedPreferences;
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
import org.apache.http.protocol.HTTP;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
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

public class UploadAssessmentPlansToOnefile extends
		AsyncTask<Object, Integer, Void> {
	private String TAG = "AssessmentPlansUploadTask";
	private String serviceURL;
	private String domain;

	/**
	 * The one plan this task uploads; it supplies the learner ID, its own XML element and the
	 * local action plan ID used when deleting the local copy.
	 */
	private UploadAssessmentPlan QueuedItem;
	private OneFileDbAdapter dbHelper;
	private SharedPreferences shared;

	private String Title = "";
	/**
	 * These flags choose the status text onProgressUpdate shows for a progress value of -1:
	 * Connecting when isConnecting is set, Downloading when only isDownloading is set, otherwise
	 * Updating Nomad.
	 */
	private boolean isConnecting = true;
	private boolean isDownloading = true;

	private HttpClient httpclient = null;
	private UserManager userManager;
	/**
	 * Counts automatic re-logins for this task; handleResponse retries only while it is below 5,
	 * so one task sends at most six requests (the first plus five retries).
	 */
	private Integer retryCounter = 0; // retries not more than 5
	private SyncTaskCallback callback;

	/**
	 * The request URL comes from the domain stored for ServerID, so it is that domain plus
	 * /nomad.asmx/Process, whereas the log entries below use the session's serverID.
	 */
	public UploadAssessmentPlansToOnefile(UploadAssessmentPlan QueuedItem,
			SyncTaskCallback callback, AppStorage localStorage,
			UserManager userManager, Integer ServerID) {

		this.userManager = userManager;
		this.QueuedItem = QueuedItem;
		this.dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
		this.domain = dbHelper.getServerDomainFromServerID(ServerID);
		this.serviceURL = domain+"/nomad.asmx/Process";
		this.callback = callback;
		this.shared = PreferenceManager
				.getDefaultSharedPreferences(callback.getAppContext());

	}

	/**
	 * Sends one upload request and processes its reply, publishing -1 first to show the status
	 * text, then one bar step before and one after the request. Exceptions propagate to
	 * doInBackground, or on a retry to handleResponse's catch blocks.
	 */
	private void callWS() throws ClientProtocolException, IOException {
		publishProgress(new Integer[] { -1 });

		// create the request for the web service
		HttpPost httppost = new HttpPost(serviceURL);

		publishProgress(new Integer[] { 1 });

		// Form-encodes the four fields from getParameters as UTF-8; the parameters XML is rebuilt
		// on every call, retries included.
		httppost.setEntity(new UrlEncodedFormEntity(getParameters(), HTTP.UTF_8));

		// now execute the HttpPost.
		HttpResponse response = ConnectionFactory.getConnection().execute(
				httppost);

		publishProgress(new Integer[] { 1 });

		// deal with the response
		handleResponse(response);

	}

	/**
	 * Any exception from callWS is reported as error code 3 and not rethrown, so the task finishes
	 * normally and onPostExecute still moves the sync on.
	 */
	@Override
	protected Void doInBackground(Object... arg0) {
		try {

			callWS();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			callback.errorOccurred(3,
					e.getLocalizedMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			callback.errorOccurred(3,
					e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			callback.errorOccurred(3,
					e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			callback.errorOccurred(3,
					e.getLocalizedMessage());
		}
		// Final bar step: a pass with no retry moves the bar four times (twice in callWS, once
		// after parsing, once here), and each retry adds three more plus another -1.
		publishProgress(new Integer[] { 1 });
		return null;

	}

	/**
	 * Parses the XML reply, checks the Login result, then walks each AssessmentPlan element; any
	 * exception, including one from a nested retry, ends processing and is reported as code 3.
	 */
	private void handleResponse(HttpResponse response) {
		Log.i("UploadAssessmentPlansToOnefile - handleResponse: ");

		String status = "uploading assessment plans - "
				+ response.getStatusLine();
		dbHelper.logDebug(0, userManager.GetUserSession().serverID, status,
				NomadConstants.LOGGING_DEBUG_LEVEL_1);

		if (response != null) {
			try {
				InputStream ins = response.getEntity().getContent();
				StringWriter writer = new StringWriter();
				IOUtils.copy(ins, writer, "UTF-8");
				String responseString = writer.toString();
				// The body is read as UTF-8 text, kept for logging, and encoded back to bytes so
				// the DOM parser can read it from an in-memory stream.
				byte[] bytes = responseString.getBytes("UTF-8");
				Integer serverID = userManager.GetUserSession().serverID;

				String errorMessage = "uploading assessment plans, Response :"
						+ responseString;
				android.util.Log.i(TAG, errorMessage);
				dbHelper.logDebug(0, serverID, errorMessage,
						NomadConstants.LOGGING_DEBUG_LEVEL_1);

				DocumentBuilderFactory spf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder sp;

				sp = spf.newDocumentBuilder();
				InputSource is = new InputSource(new ByteArrayInputStream(bytes));
				Element docEle = sp.parse(is).getDocumentElement();

				publishProgress(new Integer[] { 1 });

				NodeList loginNodeList = docEle.getElementsByTagName("Login");

				// The first Login element decides authentication; if the reply has none, el is
				// null and the catch-all block reports code 3.
				Element el = (Element) loginNodeList.item(0);
				// Only the results Successful and Learner count as authenticated; any other value,
				// an empty one included, starts a re-login.
				if (!(el.getAttribute("Result").equals("Successful"))
						&& !el.getAttribute("Result").equals("Learner")) {

					// try login automatically
					AutoLogin autoLogin = new AutoLogin(
							callback.getAppContext(), userManager.GetUserSession().serverID);
					Integer userType = userManager.GetUserSession().userType;
					// autoLogIn runs before the counter test, so a login is attempted even after
					// five retries; when either check fails the user gets error 7.
					if (autoLogin.autoLogIn() && retryCounter < 5) {
						// retry
						retryCounter++;
						dbHelper.logDebug(userType, serverID,
								"uploading assessment plans - retrying: "
										+ retryCounter,
								NomadConstants.LOGGING_DEBUG_LEVEL_1);
						// The retry recurses through callWS, so its reply is handled by a nested
						// handleResponse that shares retryCounter.
						callWS();
					} else {
						// unable to authenticate
						dbHelper.logError(
								userType,
								userManager.GetUserSession().serverID,
								0,
								"uploading assessment plans - unable to authenticate");
						callback.errorOccurred(
								7,
								"Unable To Authenticate, Please Log Out and Back Into Nomad");
					}

				} else {
					AssessmentPlansDAO DAO = new AssessmentPlansDAO(
							callback.getAppContext());
					AssessmentDAO DAO2 = new AssessmentDAO(callback.getAppContext());

					NodeList assessmentPlanList = docEle
							.getElementsByTagName("AssessmentPlan");
					for (int x = 0; x < assessmentPlanList.getLength(); x++) {
						Element assessmentPlanElement = (Element) assessmentPlanList
								.item(x);

						Integer userID = userManager.GetUserSession().userType;

						// DOM getAttribute returns an empty string for a missing attribute, so an
						// absent IsError, MobileActionPlanID or one of the IDs below defaults to
						// 0.
						String IsError = assessmentPlanElement
								.getAttribute("IsError");
						if (IsError == null
								|| IsError.equalsIgnoreCase(""))
							IsError = "0";

						String MobileActionPlanID = assessmentPlanElement
								.getAttribute("MobileActionPlanID");
						if (MobileActionPlanID == null
								|| MobileActionPlanID.equalsIgnoreCase(""))
							MobileActionPlanID = "0";

						// A non-numeric IsError or ID throws NumberFormatException, caught below
						// as code 3, and the remaining AssessmentPlan elements are skipped.
						if (Integer.parseInt(IsError) == 0) {
							Log.i("/// MobileActionPlanID: "
									+ Integer.parseInt(MobileActionPlanID));
							// Only a positive MobileActionPlanID deletes the local plan, keyed by
							// that ID and the queued item's local action plan ID; 0 leaves the
							// database untouched.
							if (Integer.parseInt(MobileActionPlanID) > 0) {
								Log.i("UploadAssessmentPlansToOnefile - RemovingAssessmentPlan");
								// delete record from local db
								DAO.removeAssessmentPlanFromDB(
										Integer.parseInt(MobileActionPlanID),
										QueuedItem.getLocalActionPlanID());

								String ActionPlanID = assessmentPlanElement
										.getAttribute("ActionPlanID");
								if (ActionPlanID == null
										|| ActionPlanID.equalsIgnoreCase(""))
									ActionPlanID = "0";

								String logMessage = "deleted assessment plan during uploading assessment plans: MobileActionPlanID: "
										+ Integer.parseInt(MobileActionPlanID)
										+ ", ActionPlanID: "
										+ Integer.parseInt(ActionPlanID);

								dbHelper.logDebug(
										userID,
										userManager.GetUserSession().serverID,
										logMessage,
										NomadConstants.LOGGING_DEBUG_LEVEL_1);
							}

							// keep track of the VisitID from the server
							String VisitID = assessmentPlanElement.getAttribute("VisitID");
							if (VisitID == null
									|| VisitID.equalsIgnoreCase(""))
								VisitID = "0";
							
							String MobileVisitID = assessmentPlanElement.getAttribute("MobileVisitID");
							if (MobileVisitID == null
									|| MobileVisitID.equalsIgnoreCase(""))
								MobileVisitID = "0";
							
							// A VisitID above 0 is stored against MobileVisitID, which is 0 when
							// the reply omits it; for example VisitID 812 with MobileVisitID 3
							// calls updateVisitIDFromOnline(812, 3).
							if (Integer.parseInt(VisitID) > 0) {
								Log.i("/// KEEP TRACK OF: "+ VisitID);
								DAO2.updateVisitIDFromOnline(Integer.parseInt(VisitID), Integer.parseInt(MobileVisitID));
							}

						} else {

							// log error and proceed
							Integer errorCode = 0;
							// An empty or non-numeric ErrorCode leaves errorCode at 0 instead of
							// ending the loop.
							try {
								errorCode = Integer
										.parseInt(assessmentPlanElement
												.getAttribute("ErrorCode"));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							String logMessage = "Error during upload of assessment plan: "
									+ assessmentPlanElement
											.getAttribute("ErrorMessage")
									+ ", MobileActionPlanID: "
									+ Integer.parseInt(MobileActionPlanID);

							dbHelper.logError(userID,
									userManager.GetUserSession().serverID,
									errorCode, logMessage);
							// A failed plan is reported with code 3 and its ErrorMessage, and the
							// loop goes on to the next element.
							callback.errorOccurred(
									3,
									assessmentPlanElement
											.getAttribute("ErrorMessage"));
						}

					}
				}
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				callback.errorOccurred(3, e.getLocalizedMessage());
			} catch (IllegalStateException e) {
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
			// create ERROR logging for SERVICE ERROR
			dbHelper.logError(0,
					userManager.GetUserSession().serverID,
					0,
					"uploading assessment plans, Response : NULL, StatusCode:"
							+ response.getStatusLine().getStatusCode()
							+ "ReasonPhrase:"
							+ response.getStatusLine().getReasonPhrase());
		}

	}

	/**
	 * Unset preferences give UserID -1 and a null AccessToken; Command selects the server
	 * operation and Parameters carries the XML, which is empty if building it failed.
	 */
	private List<NameValuePair> getParameters() {
		String XMLString = createUploadParametersXML();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>(2);
		qparams.add(new BasicNameValuePair("UserID", "" + shared.getInt("UserID", -1)));
		qparams.add(new BasicNameValuePair("AccessToken", shared.getString("AccessToken", null)));
		qparams.add(new BasicNameValuePair("Command", "UploadAssessmentPlans"));
		qparams.add(new BasicNameValuePair("Parameters", XMLString));

		android.util.Log.i(TAG, "upload assessment task, Parameters :"
				+ XMLString);

		Integer serverID = userManager.GetUserSession().serverID;

		String errorMessage = "uploading assessment, Parameters :"
				+ XMLString;

		OneFileDbAdapter.getInstance(callback.getAppContext())
				.logDebug(0, serverID, errorMessage,
						NomadConstants.LOGGING_DEBUG_LEVEL_0);
		return qparams;

	}

	/**
	 * Builds a Parameters root with DeviceID, LearnerID and PhoneAndAppInfo attributes and one
	 * AssessmentPlans child holding the queued plan's element, e.g. LearnerID 42 gives
	 * LearnerID="42"; returns an empty string if the parser or serializer fails.
	 */
	private String createUploadParametersXML() {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder;
		try {
			builder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return "";
		}
		Document doc = builder.newDocument();

		Element parameters = doc.createElement("Parameters");

		parameters.setAttribute("DeviceID",
				Settings.Secure.getString(callback.getAppContext()
						.getContentResolver(), Settings.Secure.ANDROID_ID));

		parameters.setAttribute("LearnerID", "" + QueuedItem.getLearnerID());

		// Phone and App information
		try {
			// If the package lookup fails, the PhoneAndAppInfo attribute is left off and the XML
			// is still built.
			parameters
					.setAttribute(
							"PhoneAndAppInfo",
							"Android Nomad version: "
									+ callback.getActivityContext()
											.getPackageManager()
											.getPackageInfo(
													callback.getActivityContext().getPackageName(), 0).versionName);
		} catch (DOMException e1) {
			e1.printStackTrace();
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Assessment plans
		Element aPs = doc.createElement("AssessmentPlans");

		// Only one plan goes into each request, inside the plural AssessmentPlans wrapper.
		aPs.appendChild(QueuedItem.createElement(doc));

		parameters.appendChild(aPs);

		doc.appendChild(parameters);

		String s;
		try {
			s = NomadUtility.docToString(doc);
			Log.i("UploadAssessmentPlansToOnefile - Parameter XML: " + s);

			Integer serverID = userManager.GetUserSession().serverID;

			String errorMessage = "uploading assessment plan, Parameters :"
					+ s;
			dbHelper.logDebug(0, serverID, errorMessage,
					NomadConstants.LOGGING_DEBUG_LEVEL_0);

		} catch (Exception e) {
			e.printStackTrace();
			s = "";
		}
		return s;

	}

	/**
	 * Runs on the UI thread: -1 refreshes the status text below Title, and any other value
	 * advances the transfer bar by exactly one, whatever the number.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		if (values[0] != null && values[0] == -1) {

			if (isConnecting)
				callback.updatePercentField(Title + "\nConnecting...");
			else if (isDownloading)
				callback.updatePercentField(Title + "\nDownloading...");
			else
				callback.updatePercentField(Title + "\nUpdating Nomad...");

		} else {
			callback.updateTransferBar(1);
		}
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after cancellation, so a cancelled upload
	 * shows a red Cancelled! and does not start the next sync item.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();

		callback.updatePercentField("Cancelled!");
		callback.updatePercentFieldTextColor(Color.RED);
	}

	/**
	 * Runs after doInBackground returns, whatever the upload outcome, so the sync queue moves past
	 * failed items too.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		callback.syncNextItemCallBack();
	}

	/**
	 * Builds an authentication request to the Authenticate endpoint on the same domain, using the
	 * stored username and password (empty when unset), UserID 0 and connection type 1; it also
	 * reloads the shared preferences field.
	 */
	protected HttpPost setAutoLogInPerameters() {
		Hashtable<String, String> Parameters = new Hashtable<String, String>();
		Integer connectionType = 1;
		String tempServiceURL = domain
				+ "/nomad.asmx/Authenticate";

		shared = PreferenceManager.getDefaultSharedPreferences(callback.getAppContext());

		Parameters.put("Username", shared.getString("username", ""));
		System.out.println("APB - "+shared.getString("username", ""));
		Parameters.put("Password", shared.getString("password", ""));
		Parameters.put("UserID", "0");

		return NomadUtility.createHttpRequest(connectionType, tempServiceURL,
				Parameters);
	}

}
