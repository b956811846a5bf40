/*
 * Uploads one locally stored assessment to the server as a form-encoded "CreateAssessments"
 * command carrying XML. The constructor first checks that the evidence, signature and recorded
 * feedback linked to the assessment all have server IDs. It collects those IDs and raises
 * evidenceError when any is missing. doInBackground posts only when that flag is clear, and
 * handleResponse parses the XML reply to retry a failed login, mark the assessment as errored, or
 * delete it locally on success. onPostExecute then asks the callback to sync the next item,
 * whether or not the upload worked.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.login.AutoLogin;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.ws.ConnectionFactory;

/**
 * One instance handles one assessment and mutates that assessment's ActionTaskID and
 * RecordedFeedbackID while preparing it, so a record should not be shared between concurrent
 * tasks.
 */
public class AssessmentUploadTask extends AsyncTask<Object, Integer, Void> {
	private String TAG = "AssessmentUploadTask";
	private OneFileDbAdapter dbHelper;

	private syncAssessment AssessmentRecord;
	private SyncTaskCallback callback;
	private String serviceURL;
	private String domain;
	private SharedPreferences shared;
	/**
	 * Server-side IDs of the assessment's evidence rows, filled by checkAssessmentEvidenceUploaded
	 * and handed to the XML creator.
	 */
	private ArrayList<Integer> Evidence = new ArrayList<Integer>();
	/**
	 * Starts at 0, becomes 1 when the record is signed, and is replaced by the signature record's
	 * server ID when checkSignatureUploaded finds a usable one.
	 */
	private Integer AssessmentSignature = 0;
	private UserManager userManager;
	private EvidenceDAO evidenceDAO;
	private AssessmentDAO assessmentDAO;
	/**
	 * Set by any of the four constructor checks; once true, doInBackground sends nothing and the
	 * task just advances to the next item.
	 */
	private boolean evidenceError = false;
	/**
	 * Counts re-logins after a rejected login result; handleResponse allows at most five.
	 */
	private Integer retryNumber = 0;
	
	/**
	 * Field setup must come before the checks, because every check reads the DAOs, the user
	 * session and the callback assigned here.
	 */
	public AssessmentUploadTask(syncAssessment assessment,
			SyncTaskCallback callback, AppStorage localStorage,
			UserManager userManagerIn) {
		
		this.AssessmentRecord = assessment;

		this.userManager = userManagerIn;

		dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
		assessmentDAO = new AssessmentDAO(callback.getAppContext());
		evidenceDAO = new EvidenceDAO(callback.getAppContext());
		this.callback = callback;
		shared = PreferenceManager.getDefaultSharedPreferences(callback
				.getAppContext());
		domain = dbHelper.getServerDomainFromServerID(userManagerIn.GetUserSession().serverID);
		// Every request posts to the Process endpoint of the domain stored for the session's
		// server ID.
		serviceURL = domain + "/nomad.asmx/Process";

		// Defaults a missing action task to 0 so later code reading it never sees null.
		if (AssessmentRecord.ActionTaskID == null) {
			AssessmentRecord.ActionTaskID = 0;
		}

		if (assessment.Signed) {
			this.AssessmentSignature = 1;
		}

		// The check calls below run in order and each adds its own progress tick; the signature
		// check can overwrite the 0 or 1 set just above.
		Evidence.clear();

		checkAssessmentEvidenceUploaded();
		checkAssessmentPCEvidenceUploaded();
		checkSignatureUploaded();
		checkRecordedFeedbackUploaded();
	}

	@Override
	protected void onPreExecute() {
		callback.updateTransferBarMaxValue(100);
		
    	
		super.onPreExecute();
	}

	/**
	 * Shows the upload label (-1), ticks once before and once after the request, then parses the
	 * reply; network and encoding exceptions propagate to doInBackground, and handleResponse may
	 * call this method again on retry.
	 */
	private void callWS() throws ClientProtocolException, IOException {
		publishProgress(-1);
			
			HttpPost httppost = new HttpPost(serviceURL);
			HttpResponse response = null;
			
			publishProgress(1);
				httppost.setEntity(new UrlEncodedFormEntity(getParameters(),
						"UTF-8"));
		
			HttpClient httpclient = ConnectionFactory.getConnection();
			response = httpclient.execute(httppost);
			publishProgress(1);
			handleResponse(response);
		
	}

	@Override
	protected Void doInBackground(Object... arg0) {
		
		// Nothing is posted when a constructor check failed; the errors were already reported
		// there.
		if ( this.evidenceError == false) {
			
			// All failures are reported through the callback with code 3 and the exception
			// message; the closing tick is then published either way.
			try {
	
				// the actual ws call
				callWS();
	
	
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				callback.errorOccurred(
						3,
						e.getLocalizedMessage());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				callback.errorOccurred(
						3,
						e.getLocalizedMessage());
			} catch (IOException e) {
				e.printStackTrace();
				callback.errorOccurred(
						3,
						e.getLocalizedMessage());
			} catch (Exception e) {
				e.printStackTrace();
				callback.errorOccurred(
						3,
						e.getLocalizedMessage());
			}
	
			publishProgress(1);
	
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);

		// -1 is a sentinel meaning "show the title and type label"; any other value is passed
		// straight to updateTransferBar.
		if (progress[0] != null && progress[0] == -1)
			callback.updatePercentField(AssessmentRecord.Title + " \nUploading "
					+ AssessmentRecord.Type);
		else
			callback.updateTransferBar(progress[0]);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		Log.i(TAG, "onCancelled()");
		callback.updatePercentField("Cancelled!");
		callback.updatePercentFieldTextColor(Color.RED);
		
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		callback.syncNextItemCallBack();
	}

	/**
	 * Walks every evidence row of the assessment and keeps each server ID above zero. A row whose
	 * onefileID is null, empty or 0 counts as not uploaded: it sets evidenceError, reports code 5
	 * and logs the row's _id. The loop carries on, so several bad rows give several errors.
	 * Example: rows with onefileID "42" and "" add 42 to Evidence and log one error.
	 */
	private void checkAssessmentEvidenceUploaded() {

		Cursor assessment_evidence = assessmentDAO
				.getAssessmentEvidence(AssessmentRecord.AssessmentID,
						userManager.GetUserSession().serverID);
		
		callback.updateTransferBarMaxValue(20);
		
		publishProgress(-1);
		
		Log.i(TAG,
				"Checking if " + assessment_evidence.getCount()
						+ " records have been uploaded.");

		if (assessment_evidence.getCount() > 0) {
			assessment_evidence.moveToFirst();

			while (!assessment_evidence.isAfterLast()) {

				int OneFileID = 0;

				Log.i(TAG,
						"Evidence record onefile id: "
								+ assessment_evidence
										.getString(assessment_evidence
												.getColumnIndex("onefileID")));

				// The nested tests keep equals from being called on a null column value; OneFileID
				// stays 0 in both null and empty cases.
				if (assessment_evidence.getString(assessment_evidence
						.getColumnIndex("onefileID")) != null) if (!assessment_evidence
						.getString(
								assessment_evidence
										.getColumnIndex("onefileID"))
						.equals("")) {
					OneFileID = assessment_evidence
							.getInt(assessment_evidence
									.getColumnIndex("onefileID"));
				}
				
				Log.i(TAG,"/// OneFileID: " + OneFileID);

				if (OneFileID > 0) {
					Evidence.add(OneFileID);

				} else {
					evidenceError = true;
					
					callback.errorOccurred(
							5,
							"1 Assessment Evidence does not "
									+ "have onefile ID above zero.");
					
					String MobileID = assessment_evidence
							.getString(assessment_evidence
									.getColumnIndex("_id"));
					
					String errorMessage = "1 Assessment Evidence does not "
							+ "have onefile ID above zero - "
							+ "checkAssessmentEvidenceUploaded - _id:" + MobileID;
					dbHelper.logError(0, userManager.GetUserSession().serverID, 0,errorMessage);
				}

				assessment_evidence.moveToNext();
			}
		}
		assessment_evidence.close();
		
		publishProgress(1);

	}

	/**
	 * For every evidence item under every pcRule, asks the evidence table for its server ID. A
	 * null or empty result flags the error but no ID is collected here. A null pcRules list skips
	 * the check entirely.
	 */
	private void checkAssessmentPCEvidenceUploaded() {
		String OnefileID;
		
		if (AssessmentRecord.pcRules != null) {
			for (int i = 0; i < AssessmentRecord.pcRules.size(); i++) {
				for (int x = 0; x < AssessmentRecord.pcRules.get(i).Evidence
						.size(); x++) {

					
					OnefileID = evidenceDAO.getOneFileIDForEvidence(Integer.toString(AssessmentRecord.pcRules
							.get(i).Evidence.get(x).EvidenceID));
					
					
					if (OnefileID == null || OnefileID.equals("")) {
						evidenceError = true;
						callback.errorOccurred(
								5,
								"2 Assessment Evidence does not "
										+ "have onefile ID");
						String errorMessage = "2 Assessment Evidence does not "
								+ "have onefile ID - "
								+ "checkAssessmentPCEvidenceUploaded - ";
						dbHelper.logError(0, userManager.GetUserSession().serverID, 0,errorMessage);
					}
				}
			}
		}
		publishProgress(1);
	}

	/**
	 * Only the first signature row is inspected. A null onefileID reports error "4", an empty one
	 * error "5", and any other value replaces AssessmentSignature. With no row at all, the value
	 * from the constructor (0 or 1) is kept.
	 */
	private void checkSignatureUploaded() {
		Cursor assessment_feedback_file = assessmentDAO
				.getAssessmentSignatureRecord(AssessmentRecord.AssessmentID,
						userManager.GetUserSession().serverID);

		if (assessment_feedback_file.getCount() > 0) {
			assessment_feedback_file.moveToFirst();
			if (assessment_feedback_file.getString(assessment_feedback_file
					.getColumnIndex("onefileID")) == null) {
				evidenceError = true;
				callback.errorOccurred(
						5,
						"4 Assessment Evidence does not "
								+ "have onefile ID");
				String MobileID = assessment_feedback_file
						.getString(assessment_feedback_file
								.getColumnIndex("_id"));
				String errorMessage = "4 Assessment Evidence does not "
						+ "have onefile ID - "
						+ "checkSignatureUploaded - _id:" + MobileID;
				dbHelper.logError(0, userManager.GetUserSession().serverID, 0,errorMessage);
			} else if (!assessment_feedback_file.getString(
					assessment_feedback_file.getColumnIndex("onefileID"))
					.equals("")) {

				AssessmentSignature = assessment_feedback_file
						.getInt(assessment_feedback_file
								.getColumnIndex("onefileID"));

				assessment_feedback_file.moveToNext();
			}

			else {
				evidenceError = true;
				callback.errorOccurred(
						5,
						"5 Assessment Evidence does not "
								+ "have onefile ID");
				String MobileID = assessment_feedback_file
						.getString(assessment_feedback_file
								.getColumnIndex("_id"));
				String errorMessage = "5 Assessment Evidence does not "
						+ "have onefile ID - "
						+ "checkSignatureUploaded - _id:" + MobileID;
				dbHelper.logError(0, userManager.GetUserSession().serverID, 0,errorMessage);
			}
		}

		assessment_feedback_file.close();
		publishProgress(1);

	}

	/**
	 * Looks up the recorded feedback by its local ID and swaps in the server ID. For example, a
	 * local ID of 17 whose row has onefileID "905" leaves RecordedFeedbackID at 905. A row with no
	 * positive server ID flags the error. With no row, the ID is left unchanged.
	 */
	private void checkRecordedFeedbackUploaded() {

		Cursor assessmentRecoredFeedbackCursor = assessmentDAO
				.getAssessmentEvidenceRecord(AssessmentRecord.RecordedFeedbackID,
						userManager.GetUserSession().serverID);

		if (assessmentRecoredFeedbackCursor.getCount() > 0) {
			assessmentRecoredFeedbackCursor.moveToFirst();

			int OneFileID = 0;
			if (assessmentRecoredFeedbackCursor
					.getString(assessmentRecoredFeedbackCursor
							.getColumnIndex("onefileID")) != null)
				if (!assessmentRecoredFeedbackCursor
						.getString(
								assessmentRecoredFeedbackCursor
										.getColumnIndex("onefileID"))
						.equals("")) {
					OneFileID = assessmentRecoredFeedbackCursor
							.getInt(assessmentRecoredFeedbackCursor
									.getColumnIndex("onefileID"));
				}

			if (OneFileID > 0)
				AssessmentRecord.RecordedFeedbackID = OneFileID;
			else {
				evidenceError = true;
				callback.errorOccurred(
						5,
						"Assessment Evidence does not "
								+ "have onefile ID");
				
				String MobileID = assessmentRecoredFeedbackCursor
						.getString(assessmentRecoredFeedbackCursor
								.getColumnIndex("_id"));
				String errorMessage = "Assessment Evidence does not "
						+ "have onefile ID - "
						+ "checkRecordedFeedbackUploaded - _id:" + MobileID;
				dbHelper.logError(0, userManager.GetUserSession().serverID, 0,errorMessage);
			}
		}
		assessmentRecoredFeedbackCursor.close();
		publishProgress(1);

	}

	/**
	 * Builds a fresh XML string on each call from the current record, signature ID and collected
	 * evidence IDs.
	 */
	private String getAssessmentXMLAsString() {

		AssessmentXmlCreator xmlCreator = new AssessmentXmlCreator();

		return xmlCreator.getAssessmentXMLAsString(this.AssessmentRecord,
				this.callback.getAppContext().getContentResolver(),
				this.AssessmentSignature,
				this.callback.getAppContext(),
				this.Evidence);
	}

	/**
	 * Sends the stored UserID (-1 when none is saved), the AccessToken, the command name and the
	 * assessment XML. The XML is built again for the log line and for the debug record.
	 */
	private List<NameValuePair> getParameters() {

		List<NameValuePair> qparams = new ArrayList<NameValuePair>(2);
		qparams.add(new BasicNameValuePair("UserID", shared.getInt("UserID",
				-1) + ""));
		qparams.add(new BasicNameValuePair("AccessToken", shared.getString(
				"AccessToken", null)));
		qparams.add(new BasicNameValuePair("Command", "CreateAssessments"));

		qparams.add(new BasicNameValuePair("Parameters", getAssessmentXMLAsString()));
		
		Log.i(TAG, "upload assessment task, Parameters :"+ getAssessmentXMLAsString());

		Integer serverID = userManager.GetUserSession().serverID;
		
		String errorMessage = "uploading assessment, Parameters :"+ getAssessmentXMLAsString();
		
		OneFileDbAdapter.getInstance(callback.getAppContext()).logDebug(0,serverID,errorMessage,
	    		  NomadConstants.LOGGING_DEBUG_LEVEL_0);		
		return qparams;
	}

	
	/**
	 * Reads the whole body as UTF-8, logs it, and parses it into a DOM. No action is taken unless
	 * the reply has at least one Login element. A reply without one is only logged and consumed.
	 */
	private void handleResponse(HttpResponse response) {

		if (response != null) {

			InputStream ins;

			try {

				ins = response.getEntity().getContent();

				StringWriter writer = new StringWriter();

				IOUtils.copy(ins, writer, "UTF-8");

				String responseString = writer.toString();

				byte[] bytes = responseString.getBytes("UTF-8");

				  Integer serverID = userManager.GetUserSession().serverID;
				  
				  String errorMessage = "uploading assessment, Response :"+responseString;
				  
				  Log.i(TAG,errorMessage);
				  				  				  
				  dbHelper.logDebug(userManager.GetUserSession().oneFileID,serverID,errorMessage,
				    		  NomadConstants.LOGGING_DEBUG_LEVEL_1);

				  
				  
				 Document XMLdoc = null;

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();

				DocumentBuilder db = dbf.newDocumentBuilder();
				XMLdoc = db.parse(new ByteArrayInputStream(bytes));
				
				publishProgress(-1);
				
				NodeList LoginTag = XMLdoc.getElementsByTagName("Login");
				NodeList ErrorList = XMLdoc.getElementsByTagName("Error");
				XMLdoc.getElementsByTagName("Data");
				NodeList AssessmentList = XMLdoc
						.getElementsByTagName("Assessment");

				// The loop leaves loginResult holding the last Login element's Result, but the
				// decisions below read only the first element.
				if (LoginTag != null) if (LoginTag.getLength() > 0) {

					String loginResult = "";
					for (int i = 0; i < LoginTag.getLength(); i++) {

						Element el = (Element) LoginTag.item(i);

						loginResult = el.getAttribute("Result");

					}

					Element temp = (Element) LoginTag.item(0);
					// Any result other than Successful or Learner triggers an auto-login. If that
					// succeeds and fewer than five retries were made, the whole request is resent
					// and this reply is abandoned. For example, when retryNumber is 4 it becomes 5
					// and the request is resent. The next rejection finds 5 and falls through to
					// marking the assessment as errored.
					if (!temp.getAttribute("Result").equals("Successful")
							&& !temp.getAttribute("Result").equals("Learner")) {

						AutoLogin mAutoLogin = new AutoLogin(callback.getAppContext(), userManager.GetUserSession().serverID);

						 Integer userID = userManager.GetUserSession().oneFileID;
						 serverID = userManager.GetUserSession().serverID;

						if (mAutoLogin.autoLogIn()) {								
							if (this.retryNumber < 5) {

								this.retryNumber++;
								  dbHelper.logDebug(userID,serverID,
										  "uploading assessment - retrying: " + this.retryNumber,
								    		  NomadConstants.LOGGING_DEBUG_LEVEL_1);
								// the actual ws call
								callWS();

								return;
							}
						}

						assessmentDAO.updateAssessmentToError(AssessmentRecord.AssessmentID,
							userManager.GetUserSession().serverID,responseString);

						callback.errorOccurred(2,
								"Error Returned From Server");
						
						callback.errorOccurred(2,
								loginResult);

						  dbHelper.logError(userID,serverID,0,"uploading assessment - error returned from server, AssessmentID:"+ this.AssessmentRecord.AssessmentID);
					}
										

					// This runs whether or not the login branch above fired. An Error element
					// always marks the assessment as errored, and the success path below is
					// reached only when there are no Error elements and the first Login result is
					// accepted.
					if (ErrorList != null) if (ErrorList.getLength() > 0) {
						String errorResult = "";

						for (int i = 0; i < ErrorList.getLength(); i++) {

							Element el = (Element) ErrorList.item(i);

							errorResult = el.getAttribute("Message");

						}
												
						// This one server message causes the local signature state to be reset or
						// removed before the assessment is marked as errored.
						if (errorResult
								.contains("LearnerSignatureEvidenceID was not found in Evidence")) {

							// the server could not find the learner signature evidence

							learnerSignatureHotFix();

						}
						
						assessmentDAO.updateAssessmentToError(AssessmentRecord.AssessmentID,
								userManager.GetUserSession().serverID, responseString);						
												
						callback.errorOccurred(
								2,
								errorResult
										+ " " + getParameters());

						  dbHelper.logError(userManager.GetUserSession().oneFileID,serverID,0,"uploading assessment - error list returned from server, AssessmentID:"+ this.AssessmentRecord.AssessmentID);
						
					} else if (temp.getAttribute("Result").equals("Successful")
					|| temp.getAttribute("Result").equals("Learner")) {

						Element assessmentElement;

						for (int x = 0; x < AssessmentList.getLength(); x++) {

							assessmentElement = (Element) AssessmentList
									.item(x);

							// UserID comes from the first Login element; a non-numeric value
							// throws NumberFormatException, which is not caught here and reaches
							// doInBackground's general handler.
							Integer userID = Integer.parseInt(temp
									.getAttribute("UserID"));
							
							Integer serverID1 = userManager.GetUserSession().serverID;

							String IsError = assessmentElement
									.getAttribute("IsError");

							if (IsError == null || IsError.equalsIgnoreCase("")) {
								IsError = "0";
							}

							if (Integer.parseInt(IsError) == 0) {

								deleteAssessmentOnSuccess();								
								 dbHelper.logDebug(userID,serverID1,"uploading assessment - deleting assessment",
										    NomadConstants.LOGGING_DEBUG_LEVEL_1);								

							} else
							{

								// Missing ErrorCode and MobileAssessmentID attributes default to
								// "0" so they can be parsed for the log entry and the callback
								// message.
								String ErrorCode = assessmentElement
										.getAttribute("ErrorCode");
								if (ErrorCode == null
										|| ErrorCode.equalsIgnoreCase("")) {
									ErrorCode = "0";
								}
								
								Integer errorCode = Integer
										.parseInt(ErrorCode);
								
								String MobileAssessmentID = assessmentElement
										.getAttribute("MobileAssessmentID");
								
								if (MobileAssessmentID == null
										|| MobileAssessmentID
												.equalsIgnoreCase("")) {
									MobileAssessmentID = "0";
								}
			
								String errorMessage1 = "Error during upload of assessment: '"
										+ assessmentElement
												.getAttribute("ErrorMessage")
										+ "', MobileAssessmentID: "
										+ Integer
												.parseInt(MobileAssessmentID);
								
								 dbHelper.logError(userID,serverID1,errorCode,errorMessage1);
								
								callback.errorOccurred(
										2,
										"uploading assessment - IsError:" + errorCode + " mobileAssessmentID:" +  Integer
										.parseInt(MobileAssessmentID));	
													
							}
						}
					}
				}

				// Releases the response entity; it is skipped on the retry path, which returns
				// earlier.
				response.getEntity().consumeContent();

			} catch (IllegalStateException e) {
				e.printStackTrace();
				callback.errorOccurred(
						3,
						e.getLocalizedMessage() + " " + getParameters());
			} catch (IOException e) {
				e.printStackTrace();
				callback.errorOccurred(
						3,
						e.getLocalizedMessage() + " " + getParameters());
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				callback.errorOccurred(
						3,
						e.getLocalizedMessage() + " " + getParameters());
			} catch (SAXException e) {
				e.printStackTrace();
				callback.errorOccurred(
						3,
						e.getLocalizedMessage() + " " + getParameters());
			}

		} else {

			dbHelper.logError(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID, 0,
	    			"uploading assessment, Response : NULL");
		}
	}

	/**
	 * Removes the uploaded assessment, its written questions (keyed by the record's OneFileID),
	 * its signature PNG and its signature record. The PNG path formula is the same as in
	 * learnerSignatureHotFix, so the two must stay in step.
	 */
	private void deleteAssessmentOnSuccess() {
		assessmentDAO.deleteAssessment(AssessmentRecord.AssessmentID,
				userManager.GetUserSession().serverID);
		
		ContextWrapper cw = new ContextWrapper(callback.getAppContext());

		File directory = cw.getDir("signatures", Context.MODE_PRIVATE);

		assessmentDAO.deleteWrittenQuestionOnAssessmentUpload (Integer.toString(AssessmentRecord.OneFileID),Integer.toString(userManager.GetUserSession().serverID));
		File signatureFile = new File(directory.getAbsolutePath()
				+ AssessmentRecord.AssessmentID + ".png");

		signatureFile.delete();

		assessmentDAO.deleteSignatureRecord(AssessmentRecord.AssessmentID,
				userManager.GetUserSession().serverID);
	}

	/**
	 * When the signature PNG still exists locally, the signature's onefileID is reset through the
	 * evidence ID "-" plus the assessment ID, for example "-12" for assessment 12. Otherwise the
	 * signature record is deleted.
	 */
	private void learnerSignatureHotFix() {
		ContextWrapper cw = new ContextWrapper(callback.getAppContext());

		File directory = cw.getDir("signatures", Context.MODE_PRIVATE);

		File signatureFile = new File(directory.getAbsolutePath()
				+ AssessmentRecord.AssessmentID + ".png");

		if (signatureFile.exists())
		{

			String evidenceID = "-" + AssessmentRecord.AssessmentID;
			dbHelper.resetSignatureOnefileID(evidenceID);

		} else {
			assessmentDAO.deleteSignatureRecord(AssessmentRecord.AssessmentID,
					userManager.GetUserSession().serverID);
		}
	}
}
