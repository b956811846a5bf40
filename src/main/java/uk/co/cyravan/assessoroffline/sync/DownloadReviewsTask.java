/*
 * Runs as an Android background task that posts a GetReviews command to the server's
 * nomad.asmx/Process endpoint, parses the XML reply and stores the reviews it contains in the
 * local database. doInBackground calls callWS, which opens the HTTP client, sends the request and
 * passes the response to handleResponse. When the first Login result is rejected, handleResponse
 * retries through AutoLogin; otherwise it parses reviews, then learner forms, then form
 * definitions. Each review is written in its own transaction with its visits, units, assessments,
 * summaries, attachments, forms and logs, and onPostExecute asks the callback to sync the next
 * item.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sqlcipher.DatabaseUtils;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.assessment.formlog.LearnerForms;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.formsAndLogs.FormXMLData;
import uk.co.cyravan.assessoroffline.formsAndLogs.LogXMLData;
import uk.co.cyravan.assessoroffline.login.AutoLogin;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.ws.ConnectionFactory;

/**
 * Each instance is a single-use AsyncTask. Call setDate before execute if the request should carry
 * a review date. The Context passed to execute is never read, because the callback supplies the
 * context everywhere.
 */
public class DownloadReviewsTask extends AsyncTask<Context, Integer, String> {

	/**
	 * Rebuilt by each parseFormNodeList call with one slot per Form element. Slots for forms with
	 * a non-positive ID hold objects that are never saved.
	 */
	private FormXMLData[] formList;
	/**
	 * Replaced on every parseLogsNodeList call, which happens once per downloaded review. After a
	 * run it therefore holds only the logs of the last review that reached the log step.
	 */
	private LogXMLData[] logList;

	// *** Variables for talking to Web Service ***
	private final String TAG = "DownloadReviewsTask";

	/**
	 * serviceURL is fixed by the constructor. Title is sent to the progress label before each
	 * response is handled and stays empty in this class.
	 */
	private String serviceURL, Title = "";

	/**
	 * Stays null until setUpConnection assigns it, so callWS must call that method before execute.
	 */
	private HttpClient httpclient = null;

	/**
	 * Default shared preferences, read for UserID, AccessToken and intLoginServer.
	 * setAutoLoginParameters reloads it before reading the stored credentials.
	 */
	private SharedPreferences shared;

	// Local reference to calling Activity
	private SyncTaskCallback callback;

	// Reference to calling database adapter to perform queries with
	private OneFileDbAdapter dbHelper;

	/**
	 * Local ID of the last review handled by the insert path. It is -1 before any insert and after
	 * cancellation, and getLocalID exposes it to the caller.
	 */
	private Integer localID = -1;
	/**
	 * Set from the constructor argument, but overwritten with the session's centre ID at the start
	 * of parseReviewsNodeList. The visit loop then passes it to the learner lookup.
	 */
	private Integer serverID;
	private String domain;
	/**
	 * Becomes true once the review loop has handled at least one Review element, whether or not
	 * that review was inserted.
	 */
	private Boolean finished = false;

	/**
	 * Used for local review ID lookups, the employer check, the learner-form insert and saving
	 * forms and logs.
	 */
	private AssessmentPlansDAO DAO;
	private LearnerDAO LearnerDAO;

	private Boolean createVisit = false;
	private String getLogDate;
	/**
	 * Counts automatic-login retries. handleResponse stops calling callWS again once this reaches
	 * 5, so a task sends at most six GetReviews requests.
	 */
	private Integer retryCounter = 0;
	private UserManager userManager;
	/**
	 * Learner ID of the review currently being inserted. It is passed on when that review's logs
	 * are saved.
	 */
	private Integer learnerID;

	// Constructor for class
	public DownloadReviewsTask(SyncTaskCallback callback,
			AppStorage localStorage, UserManager userManager, Integer ServerID) {
		// The domain is looked up from the server ID once here, so both the Process URL and the
		// Authenticate URL built later target the same server.
		this.userManager = userManager;
		this.serverID = ServerID;
		dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
		this.domain = dbHelper.getServerDomainFromServerID(ServerID);
		// One endpoint serves every command; the command name travels in the request body, not in
		// the URL.
		serviceURL = this.domain + "/nomad.asmx/Process";
		DAO = new AssessmentPlansDAO(callback.getAppContext());
		LearnerDAO = new LearnerDAO(callback.getAppContext());
		this.callback = callback;
		shared = PreferenceManager.getDefaultSharedPreferences(callback
				.getAppContext());
	}

	@Override
	protected void onPreExecute() {

		// Only logs and defers to AsyncTask; no UI state is prepared before the background run.
		Log.i(TAG, "onPreExecute()");
		super.onPreExecute();
	}

	/**
	 * Performs one request-and-response cycle. handleResponse re-enters it after a successful
	 * automatic login, so each retry sends a fresh GetReviews request with the same parameters and
	 * repeats the whole parse.
	 */
	protected void callWS() {
		Log.i(TAG, "Starting background run.");

		// *** Variable for holding response from webservice ***
		HttpResponse response = null;

		BufferedReader in = null;

		try {

			// Set up the connection
			setUpConnection();

			// *** Set up Parameters for making the call. ***
			HttpPost httppost = setUpParameters("GetReviews");

			// *** Send Web Service call ***
			response = httpclient.execute(httppost);

			// Open database
			dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());

			// Set title of progress dialog to value of title variable
			callback.updatePercentField(Title);

			// All parsing and database writes run here on the background thread. Runtime
			// exceptions not caught inside handleResponse pass through this method, since the
			// catches below cover only the request's checked exceptions.
			handleResponse(response);

		} catch (ClientProtocolException e) {

			callback.errorOccurred(3, "Unexpected Error");
			e.printStackTrace();

		} catch (UnsupportedEncodingException e) {
			// These catches must come before the IOException catch because ClientProtocolException
			// and UnsupportedEncodingException both extend IOException. A plain IOException, such
			// as a failed connection, is reported as the device being offline.
			callback.errorOccurred(3, "Unexpected Error");
			e.printStackTrace();
		} catch (IOException e) {
			callback.errorOccurred(3, "Device is not online");
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.i(TAG, "" + e.toString());
				}
				;
			}
		}
	}

	/**
	 * Returns an empty string because onPostExecute ignores its result and only triggers the next
	 * sync item. Failures reach the UI through callback.errorOccurred instead.
	 */
	@Override
	protected String doInBackground(Context... params) {
		Log.i(TAG, "Starting background run.");

		callWS();

		return "";

	}

	/**
	 * Builds the POST body for the given command. It holds the stored UserID ("-1" when the
	 * preference is absent), the AccessToken ("" when absent) and a Parameters XML element written
	 * as a string. The DeviceID attribute comes from Settings.Secure.ANDROID_ID in both branches.
	 */
	private HttpPost setUpParameters(String Command) {
		// *** Hashtable for holding parameters to be sent to web service ***
		Hashtable<String, String> Parameters = new Hashtable<String, String>();

		Parameters.put("UserID", "" + this.shared.getInt("UserID", -1));

		Parameters.put("AccessToken", this.shared.getString("AccessToken", ""));

		String deviceID = "DeviceID=\""
				+ Settings.Secure.getString(this.callback.getAppContext()
						.getContentResolver(), Settings.Secure.ANDROID_ID) + "\"";

		Parameters.put("Command", Command);

		// Only add log date if calling a date specific command
		if (getLogDate != null) {

			// When setDate supplied a date, the request is narrowed to that review date and to the
			// learner in the current learner session. A learner session must therefore exist
			// whenever getLogDate is non-null.
			String reviewDate = "ReviewDate=\"" + this.getLogDate + "\"";

			String learnerID = "LearnerID=\""
					+ userManager.GetLearnerSession().oneFileID + "\"";

			// Produces an element of the form <Parameters DeviceID="..." ReviewDate="..."
			// LearnerID="..." />, with the attributes separated by single spaces.
			Parameters.put("Parameters", "<Parameters " + deviceID + " "
					+ reviewDate + " " + learnerID + " />");

		} else // e.g. "<Parameters DeviceID="XXX-XXXXXX-XXX" />"
			Parameters.put("Parameters", "<Parameters " + deviceID + "/>");

		// *** Function to create appropriately formatted Http request ***
		return NomadUtility.createHttpRequest(2, serviceURL, Parameters);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Every publishProgress call in this class passes 1, so each one advances the transfer bar
		// by one step. A null value advances it as well.
		super.onProgressUpdate(values);

		// A progress value of -1 does not advance the transfer bar
		if (values[0] == null) {

			callback.updateTransferBar(1);

		} else if (values[0] == -1) {
		} else {

			callback.updateTransferBar(1);
		}

	}

	@Override
	protected void onCancelled() {
		// Shows the cancellation in opaque red (ARGB 0xFFFF0000). localID is reset to -1 so
		// getLocalID no longer reports a review from the cancelled run.
		super.onCancelled();

		callback.updatePercentField("Cancelled!");

		callback.updatePercentFieldTextColor(0xFFFF0000);

		localID = -1;

	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread after doInBackground and hands control back so the next queued
		// sync task can start. This also happens after a failed download whose error was already
		// reported.
		super.onPostExecute(result);
		callback.syncNextItemCallBack();

	}

	/**
	 * Builds an Authenticate request against the same domain, using the username and password
	 * stored in shared preferences with UserID fixed at "0". It uses connection type 1, where
	 * setUpParameters uses 2.
	 */
	protected HttpPost setAutoLoginParameters() {

		Hashtable<String, String> Parameters = new Hashtable<String, String>();

		Integer connectionType = 1;
		// *** Create request to send to web service ***
		String tempServiceURL = this.domain + "/nomad.asmx/Authenticate";

		shared = PreferenceManager.getDefaultSharedPreferences(callback
				.getAppContext());

		Parameters.put("Username", shared.getString("username", ""));

		System.out.println("APB - " + shared.getString("username", ""));

		Parameters.put("Password", shared.getString("password", ""));

		Parameters.put("UserID", "0");

		// *** Function to create appropriately formatted Http request ***
		return NomadUtility.createHttpRequest(connectionType, tempServiceURL,
				Parameters);
	}

	/**
	 * Turns the HTTP response into a DOM tree and branches on the first Login element's Result
	 * attribute. Any value other than Successful or Learner leads to an automatic login and a
	 * recursive retry. Either of those two values leads to parsing reviews, learner forms and
	 * forms.
	 */
	private void handleResponse(HttpResponse response) {

		// These locals shadow the serverID field and are used only for the debug and error log
		// entries in this method.
		int serverID = userManager.GetUserSession().serverID;
		int userID = userManager.GetUserSession().oneFileID;

		Log.i("", "DownloadReviewsTask - handleResponse: ");

		String status = "downloading reviews - "
				+ String.valueOf(response.getStatusLine());
		// Records the HTTP status line at debug level 1 before the body is read.
		dbHelper.logDebug(userID, serverID, status,
				NomadConstants.LOGGING_DEBUG_LEVEL_1);
		if (response != null) {
			try {
				InputStream ins = response.getEntity().getContent();

				StringWriter writer = new StringWriter();
				// The body is buffered as a UTF-8 string and re-encoded to bytes. The stream can
				// be read only once, and this lets it be logged and then parsed from memory.
				IOUtils.copy(ins, writer, "UTF-8");
				String responseString = writer.toString();
				byte[] bytes = responseString.getBytes("UTF-8");

				Log.i("", "DownloadReviewsTask - response: " + responseString);
				System.out.println(responseString);
				String errorMessage = "downloading reviews, Response :"
						+ responseString;
				dbHelper.logDebug(0, serverID, errorMessage,
						NomadConstants.LOGGING_DEBUG_LEVEL_1);

				// *** Set up DocumentBuilder for parsing through returned xml
				// ***
				DocumentBuilder docBuild = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();

				// *** Get Document node of returned xml ***
				Element docEle = docBuild
						.parse(new ByteArrayInputStream(bytes))
						.getDocumentElement();

				// One progress step is published as soon as the XML parses, before the Login
				// check.
				publishProgress(new Integer[] { 1 });

				NodeList loginNodeList = docEle.getElementsByTagName("Login");

				// Only the first Login element decides between retrying and parsing.
				// processLoginNodeList later reads every Login element.
				Element el = (Element) loginNodeList.item(0);

				if (!el.getAttribute("Result").equals("Successful")
						&& !el.getAttribute("Result").equals("Learner")) {

					// autoLogIn runs before the counter is checked, so a login attempt is made
					// even after the limit is reached, and a retry happens only when both
					// conditions hold. Example: on the sixth rejected reply retryCounter is
					// already 5, so error 7 is reported instead of retrying.
					if (new AutoLogin(callback.getAppContext(), userManager
							.GetUserSession().serverID).autoLogIn()
							&& this.retryCounter < 5) {

						this.retryCounter++;
						dbHelper.logDebug(userID, serverID,
								"downloading reviews - retrying: "
										+ this.retryCounter,
								NomadConstants.LOGGING_DEBUG_LEVEL_1);
						// The recursive call sends a new request and handles its reply completely
						// before returning. The outer call does nothing further afterwards.
						callWS();
					} else {
						// Failed to log in
						callback.errorOccurred(7,
								"Unable To Authenticate, Please Log Out and Back Into Nomad");

						dbHelper.logError(userID, serverID, 0,
								"downloading reviews - unable To authenticate");
					}

				} else if (el.getAttribute("Result").equals("Successful")
						|| el.getAttribute("Result").equals("Learner")) {

					// Receives the UserID of the last Login element, or -1 when that element's
					// Result is not accepted. Only -1 skips the parse; a UserID of 0 still
					// proceeds.
					Integer UserID = processLoginNodeList(loginNodeList);

					if (UserID != -1) {

						// *** Get Nodelists for reviews ***
						NodeList reviewsNodeList = docEle
								.getElementsByTagName("Review");

						// getElementsByTagName searches the whole document, so LearnerForm
						// elements are collected wherever they appear in the reply.
						NodeList learnerReveiwFormNodeList = docEle
								.getElementsByTagName("LearnerForm");

						// Selects only Form elements whose parent is Forms inside a Data element.
						// The per-review Form lookup in parseReviewsNodeList instead finds Form
						// elements nested in each Review.
						XPath xpath = XPathFactory.newInstance().newXPath();
						// Get FormNodeList
						XPathExpression expr1 = xpath
								.compile("//Data/Forms/Form");
						NodeList formNodeList = (NodeList) expr1.evaluate(docEle,
								XPathConstants.NODESET);

						// The maximum counts only Login and Review elements. Example: 1 Login and
						// 3 Reviews give 4. The run also publishes a step after parsing and one
						// per learner form and per stored form.
						Integer progMax = loginNodeList.getLength()
								+ reviewsNodeList.getLength();

						callback.updateTransferBarMaxValue(progMax);
						
						// Reviews and their linked rows are written first, then learner forms,
						// then the form definitions under Data/Forms. Each step is a separate pass
						// over the parsed document.
						parseReviewsNodeList(reviewsNodeList, UserID);
						
						parseLearnerForms(learnerReveiwFormNodeList);

						parseFormNodeList(formNodeList, UserID,
								this.shared.getInt("intLoginServer", 0));


					}

				}

			} catch (IllegalStateException e) {
				// Every stream or parse failure here reports the same error code 3. Reviews
				// already committed stay in the database, since each review has its own
				// transaction.
				callback.errorOccurred(3, "Unexpected Error");
				e.printStackTrace();
			} catch (IOException e) {
				callback.errorOccurred(3, "Unexpected Error");
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				callback.errorOccurred(3, "Unexpected Error");
				e.printStackTrace();
			} catch (SAXException e) {
				callback.errorOccurred(3, "Unexpected Error");
				e.printStackTrace();
			} catch (XPathExpressionException e) {
				callback.errorOccurred(3, "Unexpected Error");
				e.printStackTrace();
			}

		} else {

			dbHelper.logError(
					0,
					userManager.GetUserSession().serverID,
					0,
					"downloading review, " + "Response : NULL, " + "StatusCode"
							+ ":"
							+ response.getStatusLine().getStatusCode()
							+ "ReasonPhrase" + ":"
							+ response.getStatusLine().getReasonPhrase());

		}
	}

	/**
	 * Walks every Login element and overwrites the result each time, so the return value belongs
	 * to the last element. That is its UserID when Result is Successful or Learner, otherwise -1,
	 * and 0 for a null or empty list. Example: Successful with UserID 12 followed by Failed
	 * returns -1.
	 */
	private Integer processLoginNodeList(NodeList organisationNodeList) {
		Integer loginID = 0;
		if ((organisationNodeList != null)
				&& (organisationNodeList.getLength() > 0)) {
			for (int i = 0; i < organisationNodeList.getLength(); i++) {
				Element el = (Element) organisationNodeList.item(i);

				// login has been successful
				if (el.getAttribute("Result").equals("Successful")
						|| el.getAttribute("Result").equals("Learner")) {
					loginID = Integer.parseInt(el.getAttribute("UserID"));

					// For a positive user ID the first and last names are only printed to standard
					// output; nothing is stored.
					if (loginID > 0) {
						try {

							String firstName = el.getAttribute("FirstName");
							String lastName = el.getAttribute("LastName");

							System.out.println(loginID + ": " + firstName + " "
									+ lastName);

						} catch (NumberFormatException e) {
							Log.e(TAG,
									"An organsiational setting could not be parsed to an integer. All settings for this organisation are being set to 0.");
						}
					}

				} else {
					loginID = -1;
				}

			}
		}
		return loginID;
	}

	/**
	 * Counts tbl_review rows with this server review ID. parseReviewsNodeList treats any count
	 * above zero as a review already on the device and skips it entirely, including its visits,
	 * units and logs.
	 */
	public Integer entryExists(String id) {
		String[] params = new String[1];
		params[0] = id;
		Cursor cursor = dbHelper.getDB().rawQuery(
				"SELECT * FROM tbl_review WHERE review_id = ?", params);

		Integer count = cursor.getCount();

		// Close cursor
		cursor.close();

		return count;
	}

	/**
	 * Returns the number of tbl_review rows with this review_id, from the same query as
	 * entryExists, not a row ID.
	 */
	public Integer getMobileReviewID(String ReviewID) {
		String[] params = new String[1];
		params[0] = ReviewID;
		Cursor cursor = dbHelper.getDB().rawQuery(
				"SELECT * FROM tbl_review WHERE review_id = ?", params);

		Integer count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Checks reviewUnitID across all reviews, so a unit already stored under any review is not
	 * inserted again.
	 */
	private Integer reviewUnitExists(String id) {
		String[] params = new String[1];
		params[0] = id;
		String reviewUnitQuery = "SELECT * FROM tbl_review_unit WHERE reviewUnitID = ?";
		Cursor cursor = dbHelper.getDB().rawQuery(reviewUnitQuery, params);

		Integer count = cursor.getCount();

		cursor.close();
		return count;
	}

	/**
	 * Duplicates are checked per review, so the same assessment ID can be stored once for each
	 * local review ID.
	 */
	private Integer assessmentExists(String id, Integer localID) {
		String[] params = new String[2];
		params[0] = id;
		params[1] = localID.toString();
		String reviewAssessmentQuery = "SELECT * FROM tbl_review_assessment WHERE assessment_id = ? AND local_review_id = ?";
		Cursor cursor = dbHelper.getDB().rawQuery(reviewAssessmentQuery, params);

		Integer count = cursor.getCount();

		cursor.close();

		return count;
	}

	/**
	 * Queries tbl_review_evidence by evidence_id alone, independent of the review. The attachment
	 * loop skips an attachment whenever this count is above zero.
	 */
	private Integer evidenceExists(String id) {
		String[] params = new String[1];
		params[0] = id;
		String reviewEvidenceQuery = "SELECT * FROM tbl_review_evidence WHERE evidence_id = ?";
		Cursor cursor = dbHelper.getDB().rawQuery(reviewEvidenceQuery, params);

		Integer count = cursor.getCount();

		cursor.close();

		return count;
	}

	/**
	 * Matches on both the local review ID and the form ID, so a form can be linked to several
	 * reviews but only once to each.
	 */
	private Integer reviewFormExists(Integer id, String formID) {
		String[] params = new String[2];
		params[0] = id.toString();
		params[1] = formID;
		String reviewFormsQuery = "SELECT * FROM tbl_review_forms WHERE local_review_id = ? AND form_id = ?";
		Cursor cursor = dbHelper.getDB().rawQuery(reviewFormsQuery, params);

		Integer count = cursor.getCount();

		cursor.close();

		return count;
	}

	/**
	 * Reparses a yyyy-MM-dd HH:mm string and formats it as dd/MM/yyyy HH:mm, a 16-character
	 * result. The visit loop trims trailing characters before calling this so the input fits the
	 * source pattern; the time part, such as 09:30, carries over unchanged.
	 */
	public String convertDate(String dateToConvert) {
		String dateInDesiredFormat = "";
		SimpleDateFormat sourceFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		SimpleDateFormat DesiredFormat = new SimpleDateFormat(
				"dd/MM/yyyy HH:mm");
		Date date = null;
		try {
			date = sourceFormat.parse(dateToConvert);
		} catch (ParseException e1) {

			e1.printStackTrace();
		}
		dateInDesiredFormat = DesiredFormat.format(date);
		dateInDesiredFormat.substring(0, 16);

		return dateInDesiredFormat;
	}


	/**
	 * Inserts each Review element that is not yet in tbl_review and passes the status filter,
	 * together with the rows that hang off it. Each review gets its own transaction and its own
	 * InsertHelpers, so a parse failure in one review rolls back only that review's rows.
	 */
	private void parseReviewsNodeList(NodeList ReviewNodeList,
			Integer UserID) {

		
		Integer UserOrganisationID = userManager.GetUserSession().centreID;
		// From here on the serverID field holds the session's centre ID, and the visit loop passes
		// it to getLearnerFromOneFileID.
		serverID = UserOrganisationID;
		
		Log.i(TAG, "************************");
		Log.i(TAG, "parseReviewNodeList");
		Log.i(TAG, "************************");
		
		if ((ReviewNodeList != null) && (ReviewNodeList.getLength() > 0)) {

			for (int reviewIndex = 0; reviewIndex < ReviewNodeList.getLength(); reviewIndex++) {

				// Get review XML node
				Element el = (Element) ReviewNodeList.item(reviewIndex);

				// this is to prevent duplications
				Integer ret = entryExists(el
						.getAttribute("ReviewID"));

				// Reviews already stored locally are not touched again, so server-side changes to
				// an existing review are not merged by this task.
				if (ret <= 0) {

					// Closed in the finally block below. It is marked successful only after the
					// whole review, including its logs, has been written.
					dbHelper.getDB().beginTransaction();

					// One InsertHelper per target table. The helpers are created even for reviews
					// the status filter skips, and all of them are closed in the finally block.
					DatabaseUtils.InsertHelper iHelpReview = new DatabaseUtils.InsertHelper(
							dbHelper.getDB(), "tbl_review");

					DatabaseUtils.InsertHelper iHelpVisit = new DatabaseUtils.InsertHelper(
							dbHelper.getDB(), "tbl_visits");

					DatabaseUtils.InsertHelper iHelpReviewUnit = new DatabaseUtils.InsertHelper(
							dbHelper.getDB(), "tbl_review_unit");

					DatabaseUtils.InsertHelper iHelpReviewAssessment = new DatabaseUtils.InsertHelper(
							dbHelper.getDB(),
							"tbl_review_assessment");

					DatabaseUtils.InsertHelper iHelpReviewUnitSummary = new DatabaseUtils.InsertHelper(
							dbHelper.getDB(),
							"tbl_review_unit_summary");

					DatabaseUtils.InsertHelper iHelpReviewEvidence = new DatabaseUtils.InsertHelper(
							dbHelper.getDB(),
							"tbl_review_evidence");

					DatabaseUtils.InsertHelper iHelpReviewForms = new DatabaseUtils.InsertHelper(
							dbHelper.getDB(),
							"tbl_review_forms");

					DatabaseUtils.InsertHelper iHelpEvidence = new DatabaseUtils.InsertHelper(
							dbHelper.getDB(), "evidence");

					
					try {

						// Both values are parsed before anything is written. A non-numeric
						// ReviewStatusID or LearnerID sends this review to the
						// NumberFormatException handler with its transaction rolled back.
						Integer statusID = Integer.parseInt(el.getAttribute("ReviewStatusID"));
						
						Integer learnerIDForReview = Integer.parseInt(el.getAttribute("LearnerID"));
						
						//only download the reviews that have not been completed OR are awaiting employer signoff.
							if ( statusID < 4 || (statusID.equals(NomadConstants.REVIEW_STATUS_ID_SIGNED_AL)
											&& userManager.GetUserSession().getCenterSettings().EmployerSignsReviews
											&& userManager.GetUserSession().getCenterSettings().EnableEmpoyerGroup
											&& DAO.doesEmployerExistForLearner(learnerIDForReview))){

							// Reached only when the status filter passes: either a status below 4,
							// or the signed status constant when the centre enables both employer
							// sign-off and the employer group and the learner has an employer.
							// prepareForReplace makes execute replace a row with a clashing key
							// instead of failing.
							iHelpReview.prepareForReplace();

							iHelpReview.bind(
									iHelpReview
											.getColumnIndex("review_id"),
									el.getAttribute("ReviewID"));
							
							Log.i(TAG,"/// ReviewID: "+Integer.parseInt(el.getAttribute("ReviewID")));

							// Review dates arrive as d/MM/yyyy and are stored as yyyy/MM/dd, which
							// sorts correctly as text.
							iHelpReview.bind(
									iHelpReview
											.getColumnIndex("dat_review"),
									NomadUtility.convertDateFormat(
											el.getAttribute("datReview"),
											"d/MM/yyyy", "yyyy/MM/dd"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("learner_id"),
											el.getAttribute("LearnerID"));

							// When the server sends AssessorID "0", the current user's OneFile ID
							// is stored as the assessor instead.
							if (el.getAttribute("AssessorID").equals("0"))
								iHelpReview
										.bind(iHelpReview
												.getColumnIndex("assessor_id"),
												userManager.GetUserSession().oneFileID);
							else
								iHelpReview
										.bind(iHelpReview
												.getColumnIndex("assessor_id"),
												el.getAttribute("AssessorID"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("server_id"),
											userManager.GetUserSession().serverID);

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("actions"),
											el.getAttribute("Actions"));

							iHelpReview.bind(
									iHelpReview
											.getColumnIndex("review"),
									el.getAttribute("Review"));

							Log.i(TAG, "///// datReview: "
									+ el.getAttribute("datReview"));
							Log.i(TAG, "///// datScheduledDate: "
									+ el.getAttribute("datScheduledDate"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("dat_scheduled_date"),
											NomadUtility
													.convertDateFormat(el
															.getAttribute("datScheduledDate"),
															"d/MM/yyyy",
															"yyyy/MM/dd"));

							// A blank datStartDate falls back to the review date, converted with
							// the same patterns.
							if (el.getAttribute("datStartDate").equals(""))

								iHelpReview
										.bind(iHelpReview
												.getColumnIndex("dat_start_date"),
												NomadUtility.convertDateFormat(
														el.getAttribute("datReview"),
														"d/MM/yyyy",
														"yyyy/MM/dd"));
							else
								iHelpReview
										.bind(iHelpReview
												.getColumnIndex("dat_start_date"),
												NomadUtility.convertDateFormat(
														el.getAttribute("datStartDate"),
														"d/MM/yyyy",
														"yyyy/MM/dd"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("progress"),
											el.getAttribute("intProgress"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("status_id"),
											el.getAttribute("ReviewStatusID"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("aln"),
											el.getAttribute("ALN"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("asn"),
											el.getAttribute("ASN"));

							iHelpReview
							.bind(iHelpReview
									.getColumnIndex("grade"),
									el.getAttribute("Grade"));

							// Binds the parsed status, so a value such as "03" is stored as "3". A
							// later bind to the same column replaces an earlier one.
							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("status_id"),
											Integer.toString(statusID));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("assessor_signature"),
											el.getAttribute("AssessorSignature"));
							Log.i(TAG,
									"///// assessor_sign_date: "
											+ el.getAttribute("datAssessorSign"));
							Log.i(TAG,
									"///// learner_sign_date: "
											+ el.getAttribute("datLearnerSign"));
							// Signature dates use a different source pattern, yyyy-MM-dd HH:mm:ss,
							// and only the date part is stored, as yyyy/MM/dd.
							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("assessor_sign_date"),
											NomadUtility.convertDateFormat(el
													.getAttribute("datAssessorSign"),
													"yyyy-MM-dd HH:mm:ss",
													"yyyy/MM/dd"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("learner_signature"),
											el.getAttribute("LearnerSignature"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("learner_sign_date"),
											NomadUtility.convertDateFormat(el
													.getAttribute("datLearnerSign"),
													"yyyy-MM-dd HH:mm:ss",
													"yyyy/MM/dd"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("assessor_feedback_id"),
											el.getAttribute("AssessorFeedbackID"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("assessor_feedback"),
											el.getAttribute("AssessorFeedback"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("learner_feedback_id"),
											el.getAttribute("LearnerFeedbackID"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("learner_feedback"),
											el.getAttribute("LearnerFeedback"));

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("owner_id"),
											userManager.GetUserSession().oneFileID);

							iHelpReview
									.bind(iHelpReview
											.getColumnIndex("owner_id"),
											userManager.GetUserSession().oneFileID);

							// Kept in a field so the logs parsed for this review are saved against
							// the same learner.
							this.learnerID = Integer.parseInt(el.getAttribute("LearnerID"));

							Integer mobileVisitID = 0;

							// Get local VisitID
							AssessmentDAO localVisitDAO = new AssessmentDAO(callback.getAppContext());
							// Looks up an existing local visit by the server VisitID. When one
							// exists, its _id links the review and none of the review's Visit
							// elements are inserted.
							Cursor localVisit = localVisitDAO.getLocalVisitID(Integer.parseInt(el.getAttribute("VisitID")));
							Log.i(TAG,
									"/// VisitID: "
											+ Integer.parseInt(el.getAttribute("VisitID")));
							Log.i(TAG, "/// localVisit size: "
									+ localVisit.getCount());
							
							
							if (localVisit.getCount() > 0) {
								localVisit.moveToFirst();
								Integer localVisitID = localVisit
										.getInt(localVisit
												.getColumnIndex("_id"));

								iHelpReview.bind(
										iHelpReview
												.getColumnIndex("mobileVisitID"),
										localVisitID);

								mobileVisitID = localVisitID;
							}
							localVisit.close();

							// Nested Visit elements are inserted only when no local visit matched.
							// mobileVisitID stays 0 if there are none.
							if (mobileVisitID == 0) {

								NodeList visitNodeList = el
										.getElementsByTagName("Visit");
								Log.i(TAG,
										"/// visitNodeList size "
												+ visitNodeList.getLength());

								if ((visitNodeList != null)
										&& (visitNodeList.getLength() > 0)) {

									// Each Visit element is written in replace mode and its new
									// row ID is rebound to the review. With several Visit
									// elements, the review ends up linked to the last one.
									for (int visitIndex = 0; visitIndex < visitNodeList
											.getLength(); visitIndex++) {

										// Get visit XML node
										Element el2 = (Element) visitNodeList
												.item(visitIndex);

										Integer mobileReviewID = 0;

										// A positive ReviewID on the visit is mapped to its local
										// review ID. Otherwise the visit is stored with
										// mobile_review_id 0 and linked after the review insert.
										if (Integer.valueOf(Integer
												.parseInt(el2
														.getAttribute("ReviewID"))) > 0)
											mobileReviewID = DAO
													.getLocalReviewID(el2
															.getAttribute("ReviewID"));

										// Defaults to the session's centre ID and is replaced by
										// the learner's centre when the learner is found locally.
										Integer organisationID = UserOrganisationID;

										Integer learnerID = Integer.parseInt(el2
												.getAttribute("LearnerID"));

										if (learnerID > 0) {

											Learner currentLearner = LearnerDAO
													.getLearnerFromOneFileID(
															learnerID, serverID);

											if (currentLearner != null)

												organisationID = currentLearner.centreID;

										}

										iHelpVisit.prepareForReplace();

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("visit_id"),
														el2.getAttribute("VisitID"));

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("mobile_review_id"),
														mobileReviewID);

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("assessor_id"),
														el2.getAttribute("AssessorID"));

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("learner_id"),
														learnerID);

										// The last three characters, such as a trailing ":ss", are
										// cut off so convertDate's yyyy-MM-dd HH:mm pattern
										// matches. A value shorter than three characters throws
										// StringIndexOutOfBoundsException, which rolls back this
										// review.
										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("datFrom"),
														convertDate(el2
																.getAttribute("DateFrom")
																.substring(
																		0,
																		el2.getAttribute(
																				"DateFrom")
																				.length() - 3)));

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("datTo"),
														convertDate(el2
																.getAttribute("DateTo")
																.substring(
																		0,
																		el2.getAttribute(
																				"DateTo")
																				.length() - 3)));

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("strLocation"),
														el2.getAttribute("Location"));

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("visitTypeId"),
														el2.getAttribute("VisitTypeID"));

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("strTitle"),
														el2.getAttribute("VisitType"));

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("bitSMSReminder"),
														el2.getAttribute("SMSReminder"));

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("organisationID"),
														organisationID);

										iHelpVisit
												.bind(iHelpVisit
														.getColumnIndex("bitAutoGenerated"),
														0);

										// execute returns the new row ID, or -1 when the insert
										// fails, and that value becomes the review's
										// mobileVisitID.
										Long rec = iHelpVisit.execute();

										mobileVisitID = rec.intValue();
										Log.i(TAG, "/// newLocalID: "
												+ mobileVisitID);
										iHelpReview
												.bind(iHelpReview
														.getColumnIndex("mobileVisitID"),
														mobileVisitID);
									}

									iHelpVisit.close();
								}

							}

							// The review row is written after the visit because it needs the
							// visit's local ID. The visit receives the review's local ID in the
							// update below.
							Long rec = iHelpReview.execute();

							localID = rec.intValue();

							/**
							 * Update Visit with the newly created local review
							 * ID
							 */
							AssessmentDAO assessmentDAO = new AssessmentDAO(callback.getAppContext());
							// Closes the link in the other direction by giving the visit the
							// review's new local ID. A mobileVisitID of 0 means no visit was found
							// or created.
							assessmentDAO.updateVisitWithMobileReviewID(mobileVisitID, localID);

							iHelpReview.close();

							/****************************************************
							 * Insert Review Units
							 **************************************************/

							// Get reviewUnits node list
							NodeList reviewUnitNodeList = el
									.getElementsByTagName("ReviewUnit");
							Log.i(TAG,
									"/// ReviewUnit: local_review_id=localID: "
											+ localID);
							if ((reviewUnitNodeList != null)
									&& (reviewUnitNodeList.getLength() > 0)) {

								for (int reviewUnitIndex = 0; reviewUnitIndex < reviewUnitNodeList
										.getLength(); reviewUnitIndex++) {

									// Get review unit XML node
									Element el2 = (Element) reviewUnitNodeList
											.item(reviewUnitIndex);

									// Units already stored under any review, or with ReviewUnitID
									// "0", are skipped.
									Integer ret2 = reviewUnitExists(el2
											.getAttribute("ReviewUnitID"));

									if (ret2 <= 0
											&& !el2.getAttribute("ReviewUnitID")
													.equals("0")) {

										iHelpReviewUnit.prepareForReplace();

										iHelpReviewUnit
												.bind(iHelpReviewUnit
														.getColumnIndex("local_review_id"),
														localID);

										iHelpReviewUnit
												.bind(iHelpReviewUnit
														.getColumnIndex("unit_id"),
														el2.getAttribute("UnitID"));

										iHelpReviewUnit
												.bind(iHelpReviewUnit
														.getColumnIndex("progress"),
														el2.getAttribute("Progress"));

										iHelpReviewUnit
												.bind(iHelpReviewUnit
														.getColumnIndex("grade"),
														el2.getAttribute("Grade"));

										// Anticipation dates are read as dd/MM/yyyy, with a
										// two-digit day, unlike the d/MM/yyyy used for review
										// dates.
										iHelpReviewUnit
												.bind(iHelpReviewUnit
														.getColumnIndex("anticipation_date"),
														NomadUtility
																.convertDateFormat(
																		el2.getAttribute("AnticipationDate"),
																		"dd/MM/yyyy",
																		"yyyy/MM/dd"));

										iHelpReviewUnit
												.bind(iHelpReviewUnit
														.getColumnIndex("previous_progress"),
														el2.getAttribute("PreviousProgress"));

										iHelpReviewUnit
												.bind(iHelpReviewUnit
														.getColumnIndex("is_btec"),
														el2.getAttribute("IsBTEC"));

										iHelpReviewUnit
												.bind(iHelpReviewUnit
														.getColumnIndex("reviewUnitID"),
														el2.getAttribute("ReviewUnitID"));

										iHelpReviewUnit
												.bind(iHelpReviewUnit
														.getColumnIndex("unit_review"),
														el2.getAttribute("Comments"));

										iHelpReviewUnit.execute();
									}

								}

								iHelpReviewUnit.close();

							}

							/*****************************************************************/
							/**
							 * Insert Assessments
							 */
							/*****************************************************************/

							NodeList assessmentNodeList = el
									.getElementsByTagName("Assessment");

							if ((assessmentNodeList != null)
									&& (assessmentNodeList.getLength() > 0)) {

								for (int assessmentIndex = 0; assessmentIndex < assessmentNodeList
										.getLength(); assessmentIndex++) {

									Element el3 = (Element) assessmentNodeList
											.item(assessmentIndex);
									Integer ret3 = assessmentExists(
											el3.getAttribute("AssessmentID"),
											localID);

									if (ret3 <= 0) {

										iHelpReviewAssessment
												.prepareForReplace();

										iHelpReviewAssessment
												.bind(iHelpReviewAssessment
														.getColumnIndex("local_review_id"),
														localID);

										iHelpReviewAssessment
												.bind(iHelpReviewAssessment
														.getColumnIndex("assessment_id"),
														el3.getAttribute("AssessmentID"));

										iHelpReviewAssessment
												.bind(iHelpReviewAssessment
														.getColumnIndex("review"),
														el3.getAttribute("Ref"));

										iHelpReviewAssessment.execute();
									}

								}

								iHelpReviewAssessment.close();

							}

							/****************************************************
							 * Insert Unit Summaries
							 **************************************************/
							// Get UnitSummaries node list
							NodeList unitSummaryNodeList = el
									.getElementsByTagName("UnitSummary");

							Log.i(TAG,
									"/// UnitSummary: local_review_id=localID: "
											+ localID);
							if ((unitSummaryNodeList != null)
									&& (unitSummaryNodeList.getLength() > 0)) {

								for (int unitSummaryIndex = 0; unitSummaryIndex < unitSummaryNodeList
										.getLength(); unitSummaryIndex++) {

									Element el3 = (Element) unitSummaryNodeList
											.item(unitSummaryIndex);

									// Unit summaries use plain insert, and any exception is
									// swallowed, so a failing summary neither stops the loop nor
									// rolls back the review.
									try {
										iHelpReviewUnitSummary
												.prepareForInsert();

										iHelpReviewUnitSummary
												.bind(iHelpReviewUnitSummary
														.getColumnIndex("local_review_id"),
														localID);

										iHelpReviewUnitSummary
												.bind(iHelpReviewUnitSummary
														.getColumnIndex("unit_id"),
														el3.getAttribute("UserUnitID"));

										iHelpReviewUnitSummary
												.bind(iHelpReviewUnitSummary
														.getColumnIndex("display"),
														el3.getAttribute("Display"));

										iHelpReviewUnitSummary
												.bind(iHelpReviewUnitSummary
														.getColumnIndex("serverID"),
														userManager.GetUserSession().serverID);

										iHelpReviewUnitSummary.execute();

									} catch (Exception e) {
									}
								}

								iHelpReviewUnitSummary.close();

							}

							/*****************************************************************/
							/***
							 * Insert Evidence / Attachment
							 */
							/*****************************************************************/

							NodeList attachmentNodeList = el
									.getElementsByTagName("Attachment");

							if ((attachmentNodeList != null)
									&& (attachmentNodeList.getLength() > 0)) {

								for (int attachmentIndex = 0; attachmentIndex < attachmentNodeList
										.getLength(); attachmentIndex++) {

									Element el3 = (Element) attachmentNodeList
											.item(attachmentIndex);

									Integer ret4 = evidenceExists(el3
											.getAttribute("EvidenceID"));

									if (ret4 <= 0) {

										// Each new attachment becomes an evidence row with status
										// "online", keeping the server EvidenceID in onefileID.
										// Its new local row ID then links it to the review in
										// tbl_review_evidence.
										iHelpEvidence.prepareForReplace();

										iHelpEvidence
												.bind(iHelpEvidence
														.getColumnIndex("fileTitle"),
														el3.getAttribute("Name"));

										// EvidenceDAO derives the evidence type from the file
										// extension.
										iHelpEvidence
												.bind(iHelpEvidence
														.getColumnIndex("type"),
														EvidenceDAO
																.getEvidenceTypeFromString(el3
																		.getAttribute("Extension")));

										iHelpEvidence
												.bind(iHelpEvidence
														.getColumnIndex("status"),
														"online");

										iHelpEvidence
												.bind(iHelpEvidence
														.getColumnIndex("learner_ID"),
														el.getAttribute("LearnerID"));

										iHelpEvidence
												.bind(iHelpEvidence
														.getColumnIndex("onefileID"),
														el3.getAttribute("EvidenceID"));

										iHelpEvidence
												.bind(iHelpEvidence
														.getColumnIndex("serverID"),
														userManager.GetUserSession().serverID);

										iHelpEvidence
												.bind(iHelpEvidence
														.getColumnIndex("userID"),
														userManager.GetUserSession().oneFileID);

										iHelpEvidence
												.bind(iHelpEvidence
														.getColumnIndex("extension"),
														el3.getAttribute("Extension"));

										iHelpEvidence
												.bind(iHelpEvidence
														.getColumnIndex("size_bytes"),
														el3.getAttribute("Size"));

										Long rec3 = iHelpEvidence.execute();

										Integer localEvidenceID = rec3
												.intValue();

										iHelpReviewEvidence.prepareForReplace();

										iHelpReviewEvidence.bind(
												iHelpReviewEvidence
														.getColumnIndex("local_review_id"),
												localID);

										iHelpReviewEvidence
												.bind(iHelpReviewEvidence
														.getColumnIndex("evidence_id"),
														localEvidenceID);

										iHelpReviewEvidence.execute();

									}
								}

								iHelpReviewEvidence.close();
								iHelpEvidence.close();
							}

							/*****************************************************************/
							/***
							 * Insert review forms
							 */
							/*****************************************************************/

							NodeList formNodeList = el
									.getElementsByTagName("Form");

							// getElementsByTagName matches Form elements at any depth within this
							// Review.
							if ((formNodeList != null)
									&& (formNodeList.getLength() > 0)) {

								for (int formIndex = 0; formIndex < formNodeList
										.getLength(); formIndex++) {

									Element el3 = (Element) formNodeList
											.item(formIndex);

									Integer ret5 = reviewFormExists(localID,
											el3.getAttribute("ID"));

									if (ret5 <= 0) {

										iHelpReviewForms.prepareForReplace();

										iHelpReviewForms
												.bind(iHelpReviewForms
														.getColumnIndex("local_review_id"),
														localID);

										iHelpReviewForms
												.bind(iHelpReviewForms
														.getColumnIndex("form_id"),
														el3.getAttribute("ID"));

										iHelpReviewForms
												.bind(iHelpReviewForms
														.getColumnIndex("log_id"),
														-1);

										iHelpReviewForms
												.bind(iHelpReviewForms
														.getColumnIndex("server_id"),
														userManager.GetUserSession().serverID);

										iHelpReviewForms.execute();
									}
								}

								iHelpReviewForms.close();
							}

							/*****************************************************************/
							/***
							 * Insert Logs
							 */
							/*****************************************************************/

							NodeList logNodeList = el
									.getElementsByTagName("Log");

							// Logs are saved inside this review's transaction, so a
							// NumberFormatException while parsing one rolls back the whole review.
							parseLogsNodeList(logNodeList, localID, this.learnerID);
							

							// Re-reads the local ID through the DAO by server review ID, so
							// getLocalID reports the stored row after the loop.
							localID = DAO.getLocalReviewID(el
									.getAttribute("ReviewID"));

						}

						// Also reached when the status filter skipped the review, which commits an
						// empty transaction.
						dbHelper.getDB().setTransactionSuccessful();

					} catch (NumberFormatException e) {
						e.printStackTrace();
						Log.e(TAG, "Error parsing parseAssessPlanNodeList! "
								+ e.getMessage());
					} catch (StringIndexOutOfBoundsException e) {
						e.printStackTrace();
						Log.e(TAG, "Error parsing parseAssessPlanNodeList! "
								+ e.getMessage());
					} finally {
						// Every helper is closed here, whether or not the insert path already
						// closed it. endTransaction commits or rolls back depending on whether
						// setTransactionSuccessful was reached.
						iHelpReview.close();
						iHelpVisit.close();
						iHelpReviewUnit.close();
						iHelpReviewAssessment.close();
						iHelpReviewUnitSummary.close();
						iHelpReviewEvidence.close();
						iHelpReviewForms.close();
						iHelpEvidence.close();
						dbHelper.getDB().endTransaction();
					}

				}

				// Runs after every Review element, including duplicates and filtered ones. Each
				// one advances the transfer bar by a step.
				finished = true;
				
				publishProgress(new Integer[] { 1 });

			}

		}

	}
	
	/**
	 * 
	 * @param learnerFormsNodeList
	 * 
	 * This inserts the learner forms for the learner
	 */
	
	public void parseLearnerForms(NodeList learnerFormsNodeList){
		
		//Init the Learner forms array
		LearnerForms[] learnerFormList = new LearnerForms[learnerFormsNodeList.getLength()];
		
		// The array above is sized from the list before this null check, so callers must pass a
		// non-null list. Each LearnerForm element fills one slot from its LearnerID and ID
		// attributes.
		if (learnerFormsNodeList != null && learnerFormsNodeList.getLength() > 0){
			
			for (int x = 0; x < learnerFormsNodeList.getLength(); x++){
				
				// Get host XML node
				Element el = (Element) learnerFormsNodeList.item(x);
				
				learnerFormList[x] = new LearnerForms(
						Integer.parseInt(el.getAttribute("LearnerID")), 
						Integer.parseInt(el.getAttribute("ID")), 
						userManager.GetUserSession().serverID);

				// *** Report progress back to the UI Thread ***
				publishProgress(new Integer[] { 1 });
			}
			
			// All learner forms go to the DAO in one call, tagged with the current user's ID and
			// user type. Nothing is written when the list is empty.
			DAO.insertOrUpdateLearnerForms(
					learnerFormList, 
					"tbl_review_learner_forms" , 
					userManager.GetUserSession().oneFileID, 
					userManager.GetUserSession().userType);
		}
	}

	/**
	 * Stores each standalone Form definition with a positive ID, including its serialized XML,
	 * with one DAO save and one progress step per stored form.
	 */
	private void parseFormNodeList(NodeList formNodeList, Integer UserID,
			Integer serverID) {

		formList = new FormXMLData[formNodeList.getLength()];

		// Only store it if there are actually Forms to be stored ***
		if ((formNodeList != null) && (formNodeList.getLength() > 0)) {

			// *** Loop round all Form Tasks and save data to database ***
			for (int i = 0; i < formNodeList.getLength(); i++) {

				// Get host XML node
				Element el = (Element) formNodeList.item(i);

				formList[i] = new FormXMLData();

				formList[i].setFormID(Integer.parseInt(el.getAttribute("ID")));

				// Only forms with a positive ID are stored
				if (formList[i].getFormID() > 0) {
					formList[i].setFormTitle(el.getAttribute("Text"));
					formList[i].setServerID(userManager.GetUserSession().serverID);
					String tempPublishOptionID = el
							.getAttribute("PublishOptionID");
					// PublishOptionID and persistData are set only when present and non-empty;
					// otherwise the FormXMLData defaults remain.
					if ((!tempPublishOptionID.equals(""))
							&& (tempPublishOptionID != null)) {
						formList[i].setPublishOptionID(Integer.parseInt(el
								.getAttribute("PublishOptionID")));
					}

					if ((el.getAttribute("persistData") != null)
							&& (!el.getAttribute("persistData").equals("")))
						formList[i].setPersistData(Integer.parseInt(el
								.getAttribute("persistData")));

					// A serialization failure is printed and the form is still saved, without XML
					// code set by this loop.
					try {
						formList[i].setXMLCode(serializeXlm(el));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// *** Report progress back to the UI Thread ***
					publishProgress(new Integer[] { 1 });

					DAO.saveForm(formList[i]);
				}
			}

		}

	}

	/**
	 * Saves each Log element of one review through the DAO, linking it to the review's local ID
	 * through the local_review_id column of tbl_review_forms. FormID serves as both the log ID and
	 * the form ID, so only logs with a positive FormID are saved.
	 */
	private void parseLogsNodeList(NodeList nodeList, Integer localID,
			Integer learnerID) {

		// Turn LogNodeList into something easily manipulatable
		logList = new LogXMLData[nodeList.getLength()];

		// *** Only parse Logs if there are actually any to be parsed ***
		if ((nodeList != null) && (nodeList.getLength() > 0)) {

			for (int j = 0; j < nodeList.getLength(); j++) {

				Element logEle = (Element) nodeList.item(j);

				logList[j] = new LogXMLData();

				logList[j].setLogID(Integer.parseInt(logEle
						.getAttribute("FormID")));

				if (logList[j].getLogID() > 0) {

					logList[j].setLocalID(localID);
					logList[j].setFormID(Integer.parseInt(logEle
							.getAttribute("FormID")));
					logList[j].setTypeID(Integer.parseInt(logEle
							.getAttribute("TypeID")));
					logList[j].setServerID(userManager.GetUserSession().serverID);
					// The local review ID fills both the local ID and the action plan ID of the
					// log.
					logList[j].setActionPlanId(localID);
					logList[j].setName(logEle.getAttribute("Name"));

					try {
						logList[j].setXMLCode(serializeXlm(logEle));

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Save Logs to database
					DAO.saveLogs(logList[j], learnerID, userManager
							.GetUserSession().oneFileID, userManager
							.GetUserSession().serverID,
							"tbl_review_forms",
							"local_review_id");

				}

			}
		}
	}

	/**
	 * Writes the element and its subtree as XML through a default identity Transformer. The bytes
	 * are decoded with the platform default charset.
	 */
	private String serializeXlm(Element element) throws Exception {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Result result = new StreamResult(buffer);
		Source source = new DOMSource(element);

		Transformer transfo = TransformerFactory.newInstance()
				.newTransformer();

		transfo.transform(source, result);

		return new String(buffer.toByteArray());

	}

	/**
	 * Must run before callWS executes a request, since httpclient stays null until then.
	 */
	private void setUpConnection() {
		httpclient = ConnectionFactory.getConnection();
	}

	/**
	 * Call before the task starts. A non-null date switches setUpParameters to the date-specific
	 * form, which also sends the learner session's ID.
	 */
	public void setDate(String date) {
		getLogDate = date;
	}

	/**
	 * After a run, this is the local ID of the last review inserted, or -1 if none was inserted or
	 * the task was cancelled.
	 */
	public Integer getLocalID() {
		return localID;
	}

	public Boolean isFinished() {
		return finished;
	}

	public void setFinished(Boolean finished) {
		this.finished = finished;
	}

}
