/*
 * Downloads one learner's qualification structure, progress, assessments and evidence from the
 * server and writes them into the local database as a background AsyncTask. The constructor
 * resolves the service URL from the domain stored for the server ID, and doInBackground runs
 * callWS, which deletes the learner's existing rows, posts a UserGapAnalysis command, parses the
 * XML reply and caches one NodeList and count per element type in fields. callWS then calls the
 * process methods in a fixed order: written-question data and planned tasks first, then standards
 * through rules inside one database transaction, then assessments and the records that attach to
 * them by looking up assessments created earlier in the same run. Most steps call publishProgress,
 * and onProgressUpdate turns each call into a one-step advance of the caller's transfer bar. A
 * rejected login triggers an automatic re-login and a full rerun of callWS, at most five times.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sqlcipher.DatabaseUtils;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.assessment.Assessment;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.login.AutoLogin;

/**
 * Background task for one queued learner; the Integer progress values are only used to tell
 * onProgressUpdate whether to advance the bar, and the String result is a fixed marker passed to
 * onPostExecute.
 */
public class DownloadProgressTask extends AsyncTask<Context, Integer, String> {
	/**
	 * Learner whose data is downloaded; taken from the queued item, sent in the request and bound
	 * into learner-specific rows.
	 */
	private Integer Learner_ID;
	/**
	 * Server the learner belongs to; selects the stored domain and is written with the downloaded
	 * rows and passed to the DAO calls.
	 */
	private Integer ServerID;
	/**
	 * Passed to createAssessment and the written-question assessments, stored as assessor_id on
	 * planned tasks and bound into column 10 of evidence rows.
	 */
	private Integer OneFileID;
	/**
	 * Default preferences that supply the UserID and AccessToken sent with the request.
	 */
	private SharedPreferences shared;
	private String domain;
	/**
	 * Built as the server's stored domain followed by "/nomad.asmx/Process"; every request from
	 * this task goes there.
	 */
	private String serviceURL;
	private OneFileDbAdapter dbHelper;
	private AssessmentDAO assessmentDAO;
	private LearnerDAO learnerDAO;
	private final String TAG = "DownloadProgressTask";
	/**
	 * The NodeList fields and their counts are filled by callWS from the parsed reply before any
	 * process method runs; each process method loops from 0 to its stored count.
	 */
	private NodeList listOfStandards;
	private Integer totalStandards;
	private NodeList listOfStandardCategories;
	private Integer totalStandardCategories;
	private NodeList listOfUnits;
	private Integer totalUnits;
	private NodeList listOfElements;
	private Integer totalElements;
	private NodeList listOfRuleCategories;
	private Integer totalRuleCategories;
	private NodeList listOfRuleGroups;
	private Integer totalRuleGroups;
	private NodeList listOfAssessmentRules;
	private Integer totalAssessmentRules;
	private NodeList listOfRules;
	private Integer totalRules;
	/**
	 * Holds the ActionTask elements, which processPlannedAssessments turns into future planned
	 * tasks.
	 */
	private NodeList listOfPlannedAssessments;
	private NodeList listOfSecondaryMethods;
	private Integer totalPlannedAssessment;
	/**
	 * Count of SecondaryMethod elements, used as the loop bound in processSecordaryMethods.
	 */
	private Integer SecondaryMethods;
	private NodeList listOfAssessments;
	private NodeList listOfWrittenQuestionsAssessments;
	/**
	 * Holds the Question elements; WrittenQuestions is their count.
	 */
	private NodeList listOfQuestionsAssessments;
	/**
	 * Holds the Criteria elements that pair a QuestionID with a RuleID.
	 */
	private NodeList listOfQuestionsXRules;
	private NodeList PerCriteriaEvidences;
	private NodeList PerCriteriaAssessmentEvidences;
	private Integer WrittenQuestionsAssessments;
	private Integer WrittenQuestions;
	private Integer QuestionsXRules;
	private Integer totalAssessments;
	private Integer totalPerCriteriaEvidences;
	private Integer totalPerCriteriaAssessmentEvidences;
	/**
	 * Owner of this task: supplies contexts, receives progress-bar and text updates, error reports
	 * and the request to sync the next queued item.
	 */
	private SyncTaskCallback callback;
	/**
	 * Reset at the start of each successful-login pass and filled by processPlannedAssessments
	 * with the ActionTaskIDs it handled.
	 */
	private ArrayList<String> downloadedActionTasks;
	/**
	 * Server AssessmentIDs treated as new in this run; processSecordaryMethods and
	 * processTotalAssessmentRules attach data only to assessments listed here, so assessments that
	 * were already stored locally keep their existing rules and methods.
	 */
	private ArrayList<String> NewAssessments;
	/**
	 * Queue item title shown in the percent field while running and on completion.
	 */
	private String Title = "";
	/**
	 * Counts re-login retries across the recursive callWS calls; checked against 5 before each
	 * retry.
	 */
	private Integer retryCounter = 0;

	/**
	 * Builds the DAOs from the callback's application context and copies the learner ID and title
	 * from the queued item; the service URL comes from the domain the database stores for
	 * ServerID.
	 */
	public DownloadProgressTask(syncProgress QueuedItem,
			SyncTaskCallback callback, Integer ServerID, Integer OneFileID,
			String Domain) {

		this.ServerID = ServerID;
		this.OneFileID = OneFileID;
		// Shared adapter instance; its database is also the one the insert helpers and the
		// transaction in callWS use.
		dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
		assessmentDAO = new AssessmentDAO(callback.getAppContext());
		learnerDAO = new LearnerDAO(callback.getAppContext());
		this.callback = callback;
		Learner_ID = QueuedItem.learner_ID;
		Title = QueuedItem.Title;
		shared = PreferenceManager.getDefaultSharedPreferences(callback
				.getAppContext());
		// The domain is looked up from the database by server ID, so serviceURL always points at
		// the server stored for ServerID.
		domain = dbHelper.getServerDomainFromServerID(ServerID);
		serviceURL = domain + "/nomad.asmx/Process";

	}

	/**
	 * Sets up the same state as the first constructor, reading the learner, title and domain the
	 * same way.
	 */
	public DownloadProgressTask(syncProgress QueuedItem,
			SyncTaskCallback callback, Integer ServerID, Integer OneFileID,
			String Domain,String fbToken, String KeychainID) {

		this.ServerID = ServerID;
		this.OneFileID = OneFileID;
		dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
		assessmentDAO = new AssessmentDAO(callback.getAppContext());
		learnerDAO = new LearnerDAO(callback.getAppContext());
		this.callback = callback;
		Learner_ID = QueuedItem.learner_ID;
		Title = QueuedItem.Title;
		shared = PreferenceManager.getDefaultSharedPreferences(callback
				.getAppContext());
		domain = dbHelper.getServerDomainFromServerID(ServerID);
		serviceURL = domain + "/nomad.asmx/Process";
	}
	/**
	 * Sets up the same state as the first constructor, reading the learner, title and domain the
	 * same way.
	 */
	public DownloadProgressTask(syncProgress QueuedItem,
			SyncTaskCallback callback, Integer ServerID, Integer OneFileID,
			String Domain,String email,String emailPassword, String KeychainID) {

		this.ServerID = ServerID;
		this.OneFileID = OneFileID;
		dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
		assessmentDAO = new AssessmentDAO(callback.getAppContext());
		learnerDAO = new LearnerDAO(callback.getAppContext());
		this.callback = callback;
		Learner_ID = QueuedItem.learner_ID;
		Title = QueuedItem.Title;
		shared = PreferenceManager.getDefaultSharedPreferences(callback
				.getAppContext());
		domain = dbHelper.getServerDomainFromServerID(ServerID);
		serviceURL = domain + "/nomad.asmx/Process";
	}
	/**
	 * Removes this learner's stored data for the server; callWS runs it before each request,
	 * including each retry after a re-login, so rows are rebuilt from the reply rather than
	 * merged.
	 */
	private void deleteExistingLearnerData() {
		learnerDAO.deleteLearnerData(Learner_ID, ServerID);
	}

	/**
	 * Builds the POST for the UserGapAnalysis command: UserID falls back to -1 and AccessToken to
	 * an empty string when they are not in preferences, and Parameters carries an XML fragment
	 * naming the device and learner, for learner 42 as <Parameters DeviceID="..."
	 * LearnerID="42"/>.
	 */
	private HttpPost createHttpRequest() {
		
		Hashtable<String, String> Parameters = new Hashtable<String, String>();
		// The device ID is the platform's ANDROID_ID read through the activity context, so the
		// activity context must be available when the request is built.
		String deviceID = "DeviceID=\""
				+ Settings.Secure.getString(callback.getActivityContext()
						.getContentResolver(), Settings.Secure.ANDROID_ID) + "\"";
		String learnerID = "LearnerID=\"" + Learner_ID + "\"";
		Parameters.put("UserID", Integer.toString(shared.getInt("UserID", -1)));
		Parameters.put("AccessToken", shared.getString("AccessToken", ""));
		Parameters.put("Command", "UserGapAnalysis");
		Parameters.put("Parameters", "<Parameters " + deviceID + " "
				+ learnerID + "/>");

		// NomadUtility turns the parameter table into the POST for the service URL.
		HttpPost httpPost = NomadUtility.createHttpRequest(NomadConstants.COMMAND, serviceURL, Parameters);

		return httpPost;
	}

	/**
	 * Performs one full download attempt: request, parse, then write everything in a fixed order;
	 * on a rejected login it re-authenticates and calls itself again, and any exception is
	 * reported through callback.errorOccurred with code 1.
	 */
	protected void callWS() {
		BufferedReader in = null;

		try {
			// The bar starts at a maximum of 100 so the early fixed ticks show movement before the
			// real total is known; it is reset to totalNodes once the reply is parsed.
			callback.updateTransferBarMaxValue(100);
			callback.updatePercentField(Title);
			HttpClient httpclient = NomadUtility.setUpConnection();

			HttpResponse response;
			String responseBody;
			// Each publishProgress call advances the bar by exactly one step whatever its value,
			// because onProgressUpdate ignores the value except for -1.
			publishProgress(0);
			deleteExistingLearnerData();
			publishProgress(0);
			publishProgress(0);

			// Blocking HTTP call on the background thread; network failures throw and land in the
			// catch below.
			response = httpclient.execute(createHttpRequest());
			InputStream ins = response.getEntity().getContent();
			StringWriter writer = new StringWriter();

			// Reads the whole body as UTF-8 into memory so it can be logged and then parsed from a
			// byte stream.
			IOUtils.copy(ins, writer, "UTF-8");
			responseBody = writer.toString();
			
			byte[] buf = responseBody.getBytes("UTF-8");
			// Logs the full response at debug level 1 before parsing, so the raw reply is recorded
			// even when parsing then fails.
			dbHelper.logDebug(0,ServerID, "downloading progress, Response :"+responseBody, NomadConstants.LOGGING_DEBUG_LEVEL_1);
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			publishProgress(0);
			// Parse XML
			DocumentBuilder db;

			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			// Parse failures on a malformed reply throw here and are reported by the catch with
			// code 1.
			Document doc = db.parse(bis);
			NodeList loginNodeList = doc.getElementsByTagName("Login");
			// The reply must contain a Login element; if it is absent item(0) is null and the
			// attribute read throws, ending the attempt through the catch.
			Element el = (Element) loginNodeList.item(0);
			// Only the results "Successful" and "Learner" count as authenticated; any other value,
			// including an absent attribute, goes to the re-login branch.
			if (el.getAttribute("Result").equals("Successful")
					|| el.getAttribute("Result").equals("Learner")) {
				// getElementsByTagName searches the whole document at any depth and matches the
				// exact tag name, so each list holds every element of that name wherever it sits.
				listOfStandards = doc.getElementsByTagName("Standard");
				totalStandards = listOfStandards.getLength();
				publishProgress(0);
				listOfStandardCategories = doc
						.getElementsByTagName("StandardCategory");
				totalStandardCategories = listOfStandardCategories.getLength();
				publishProgress(0);
				listOfUnits = doc.getElementsByTagName("Unit");
				totalUnits = listOfUnits.getLength();
				publishProgress(0);
				listOfElements = doc.getElementsByTagName("Element");
				totalElements = listOfElements.getLength();
				publishProgress(0);
				listOfRuleCategories = doc
						.getElementsByTagName("RuleCategory");
				totalRuleCategories = listOfRuleCategories.getLength();
				publishProgress(0);
				listOfRuleGroups = doc.getElementsByTagName("RuleGroup");
				totalRuleGroups = listOfRuleGroups.getLength();
				publishProgress(0);
				// Exact-name matching means this list holds only Rule elements, not AssessmentRule
				// or RuleGroup elements.
				listOfRules = doc.getElementsByTagName("Rule");
				totalRules = listOfRules.getLength();
				publishProgress(0);
				Log.i(TAG, "Num of Rules = " + totalRules);

				// Exact-name matching keeps WrittenQuestionsAssessment elements out of this list;
				// they are collected separately below.
				listOfAssessments = doc.getElementsByTagName("Assessment");
				totalAssessments = listOfAssessments.getLength();
				publishProgress(0);
				listOfAssessmentRules = doc
						.getElementsByTagName("AssessmentRule");
				totalAssessmentRules = listOfAssessmentRules.getLength();
				publishProgress(0);

				// Per-criteria evidence lists are read here but are not part of totalNodes, and
				// the methods that process them publish no progress.
				PerCriteriaEvidences = doc
						.getElementsByTagName("PerCriteriaEvidence");
				totalPerCriteriaEvidences = PerCriteriaEvidences.getLength();
				publishProgress(0);

				PerCriteriaAssessmentEvidences = doc
						.getElementsByTagName("PerCriteriaAssessmentEvidence");
				totalPerCriteriaAssessmentEvidences = PerCriteriaAssessmentEvidences
						.getLength();
				publishProgress(0);

				listOfPlannedAssessments = doc
						.getElementsByTagName("ActionTask");
				totalPlannedAssessment = listOfPlannedAssessments.getLength();
				publishProgress(0);
				listOfSecondaryMethods = doc
						.getElementsByTagName("SecondaryMethod");
				SecondaryMethods = listOfSecondaryMethods.getLength();
				publishProgress(0);

				listOfWrittenQuestionsAssessments = doc
						.getElementsByTagName("WrittenQuestionsAssessment");
				WrittenQuestionsAssessments = listOfWrittenQuestionsAssessments
						.getLength();
				listOfQuestionsAssessments = doc
						.getElementsByTagName("Question");
				WrittenQuestions = listOfQuestionsAssessments.getLength();

				// Criteria elements link written questions to rules; they are written to
				// tbl_question_x_criteria.
				listOfQuestionsXRules = doc.getElementsByTagName("Criteria");
				QuestionsXRules = listOfQuestionsXRules.getLength();

				// Evidence elements are kept in a local list and handed straight to
				// processEvidence at the end.
				NodeList listOfEvidence = doc.getElementsByTagName("Evidence");

				publishProgress(0);
				// Rule groups and rules only report progress every tenth item
				Integer totalNodes = totalStandards + totalStandardCategories
						+ totalUnits + totalElements + totalRuleCategories
						+ totalRuleGroups / 10 + totalRules / 10
						+ totalAssessments + totalAssessmentRules
						+ totalPlannedAssessment + SecondaryMethods
						+ WrittenQuestionsAssessments + WrittenQuestions
						+ QuestionsXRules + listOfEvidence.getLength();

				publishProgress(0);

				// Example: 3 standards, 12 units, 40 elements, 25 rule groups and 137 rules with
				// nothing else gives 3 + 12 + 40 + 2 + 13 = 70, since group and rule counts are
				// integer-divided by 10.
				callback.updateTransferBarMaxValue(totalNodes);
				publishProgress(0);
				downloadedActionTasks = new ArrayList<String>();
				// -1 is filtered out by onProgressUpdate, so this call does not move the bar.
				publishProgress(-1);
				// Cleared before the written-question assessments run, because they are the first
				// step that adds IDs to it.
				NewAssessments = new ArrayList<String>();
				// These four steps run outside the transaction below, so their writes stay even if
				// a later step fails.
				processWrittenQuestionsAssessments();
				processWrittenQuestions();
				processWrittenQuestionXRules();

				processPlannedAssessments();

				// Standards, categories, units, elements, rule categories, rule groups and rules
				// are written in one transaction; an exception from any of them, such as a
				// NumberFormatException from a bad ID, skips setTransactionSuccessful so
				// endTransaction rolls all of them back before the outer catch reports it.
				dbHelper.getDB().beginTransaction();
				try {

				processStandards();

				processStandardCatergories();
				processUnits();
				processElements();
				processRuleCatergories();
				processRuleGroups();

				processTotalRules();

				// Reached only when all seven steps return; cancellation makes them skip remaining
				// items rather than throw, so a cancelled run still commits whatever rows were
				// written.
				dbHelper.getDB().setTransactionSuccessful();
				} finally {
					dbHelper.getDB().endTransaction();
				}
				// Assessments must be created before secondary methods and assessment rules,
				// because those steps look up the local ID of each assessment recorded in
				// NewAssessments.
				processTotalAssessments();
				processSecordaryMethods();
				processTotalAssessmentRules();
				// Per-criteria evidence rows are created before the per-criteria assessment links,
				// which look the evidence up by its server EvidenceID.
				processTotalPerCriteriaEvidences();
				processTotalPerCriteriaAssessmentEvidences();

				processEvidence(listOfEvidence);
				// Marks the learner as updated only after every step has returned without
				// throwing.
				learnerDAO.LearnerUpdated(Integer.toString(Learner_ID),
						ServerID);
				Log.i(TAG, "Finished background run.");
			} else {  
				// Session rejected: log in again and retry, at most five times
				AutoLogin login = new AutoLogin(callback.getAppContext(),
						ServerID);

				// Re-authenticates with the stored credentials for this server; this happens
				// before the retry limit is checked, so a login attempt is made even when no retry
				// will follow.
				Boolean loggedInSuccessfully = login.autoLogIn();

				// Retries at most five times, so one task can send up to six requests; each retry
				// reruns the whole method, including the data deletion and bar reset.
				if (loggedInSuccessfully && retryCounter < 5) {
					retryCounter++;
					dbHelper.logDebug(0,ServerID, "downloading progress - retrying: "+retryCounter, NomadConstants.LOGGING_DEBUG_LEVEL_1);
					callWS();

				} else {
					// Authentication failure is reported with code 7, separate from code 1 used
					// for exceptions.
					callback.errorOccurred(
							7,
							"Unable To Authenticate, Please Log Out and Back Into Nomad");
					dbHelper.logDebug(0,ServerID, "downloading progress - unable to authenticate: ", NomadConstants.LOGGING_DEBUG_LEVEL_1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the attempt, from network, parsing, number parsing or a DAO call, is
			// reported here with code 1 and the exception's localized message.
			callback.errorOccurred(1, e.getLocalizedMessage());
		} finally {
			if (in != null) {
				try {
					in.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes one evidence row per Evidence element whose EvidenceID is not already stored, then
	 * links every element's evidence to its assessment, so evidence that already exists locally is
	 * still attached to the assessment named in this reply.
	 */
	private void processEvidence(NodeList listOfEvidence) {
		int x;
		// The insert helper is only created for a non-empty list, which is why it is closed inside
		// this block.
		if (listOfEvidence.getLength() > 0) {
			Log.i(TAG, "/// TING = " + listOfEvidence.getLength());
			Element evidenceEle;
			DatabaseUtils.InsertHelper iHelpEvidence = new DatabaseUtils.InsertHelper(
					dbHelper.getDB(), "evidence");
			String evidenceID;
			String assessmentID;
			String description;
			String filetype;
			String Extension;
			String sizeInBytes;
			EvidenceDAO evidenceDAO = new EvidenceDAO(
					callback.getAppContext());
			for (x = 0; x < listOfEvidence.getLength(); x++) {
				evidenceEle = (Element) listOfEvidence.item(x);
				// Element.getAttribute returns an empty string, not null, for an absent attribute,
				// so an absent EvidenceID reaches the lookup and Integer.parseInt as an empty
				// string.
				if (evidenceEle.getAttribute("EvidenceID") != null) {
					evidenceID = evidenceEle.getAttribute("EvidenceID");
				} else {
					evidenceID = "0";
				}
				if (evidenceEle.getAttribute("AssessmentID") != null) {
					assessmentID = evidenceEle.getAttribute("AssessmentID");
				} else {
					assessmentID = "0";
				}
					// Duplicates are prevented by this lookup rather than by the table, since the
					// row below is a plain insert.
					if (evidenceDAO
							.checkIfEvidenceRecordAlreadyExists(evidenceID) == 0) {
						if (evidenceEle.getAttribute("Description") != null) {
							description = evidenceEle
									.getAttribute("Description");
						} else {
							description = "";
						}
						// Size is tested for emptiness, so an absent Size becomes "0" and the row
						// records 0 bytes.
						if (!evidenceEle.getAttribute("Size").equals("")) {
							sizeInBytes = evidenceEle.getAttribute("Size");
						} else {
							sizeInBytes = "0";
						}
						if (evidenceEle.getAttribute("Extension") != null) {
							Extension = evidenceEle.getAttribute("Extension");
						} else {
							Extension = "";
						}
						// The stored file type is derived from the extension by EvidenceDAO, not
						// taken from the reply.
						filetype = EvidenceDAO
								.getEvidenceTypeFromString(Extension);

						// Binds by column position: 2 description, 3 derived type, 4 upload status
						// "not uploaded", 5 learner, 6 server EvidenceID, 7 server, 10 OneFileID,
						// 11 extension, 12 size.
						iHelpEvidence.prepareForInsert();
						iHelpEvidence.bind(2, description);
						iHelpEvidence.bind(3, filetype);
						iHelpEvidence
								.bind(4, "not uploaded");
						iHelpEvidence.bind(5, Learner_ID);
						// A non-numeric EvidenceID throws NumberFormatException here, which ends
						// the download through the catch in callWS.
						iHelpEvidence.bind(6,Integer.parseInt(evidenceID));
						iHelpEvidence.bind(7, ServerID);
						iHelpEvidence.bind(10,OneFileID);
						iHelpEvidence.bind(11, Extension);
						iHelpEvidence.bind(12, Integer.parseInt(sizeInBytes));
						iHelpEvidence.execute();
					}
					// Runs for new and already-stored evidence alike, using the server IDs of the
					// evidence and the assessment.
					evidenceDAO.checkAndAddToAssessment(evidenceID, assessmentID,
							ServerID);

			}
			iHelpEvidence.close();
		}
	}

	/**
	 * Runs the download on the worker thread and returns the same marker whether or not it
	 * succeeded, so onPostExecute runs after errors as well, unless the task was cancelled.
	 */
	@Override
	protected String doInBackground(Context... params) {

		callWS();
		return "COMPLETED!";
	}

	/**
	 * Writes rule_groups with INSERT OR REPLACE semantics, one row per RuleGroup element; missing
	 * numeric attributes default to "0" and missing ElementID or UnitID to an empty string.
	 */
	private void processRuleGroups() {
		int x;
		Node RuleGroup;
		NamedNodeMap StandardCategoriesAttrs;
		DatabaseUtils.InsertHelper iHelpRuleGroup = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "rule_groups");
		String RuleGroup_RuleGroupID;
		String RuleGroup_RuleCategoryID;
		String RuleGroup_ElementID;
		String RuleGroup_UnitID;
		String RuleGroup_RuleTypeID;
		String RuleGroup_Minimum;
		String RuleGroup_Order;

		for (x = 0; x < totalRuleGroups; x++) {
			// Once the task is cancelled the remaining iterations do nothing, but the loop still
			// runs to the end and the helper is closed.
			if (!isCancelled()) {
				RuleGroup = listOfRuleGroups.item(x);
				StandardCategoriesAttrs = RuleGroup.getAttributes();
				if (StandardCategoriesAttrs.getNamedItem("RuleGroupID") != null) {
					RuleGroup_RuleGroupID = StandardCategoriesAttrs
							.getNamedItem("RuleGroupID").getNodeValue();
				} else {
					RuleGroup_RuleGroupID = "0";
				}

				if (StandardCategoriesAttrs.getNamedItem("RuleCategoryID") != null) {
					RuleGroup_RuleCategoryID = StandardCategoriesAttrs
							.getNamedItem("RuleCategoryID").getNodeValue();
				} else {
					RuleGroup_RuleCategoryID = "0";
				}

				if (StandardCategoriesAttrs.getNamedItem("ElementID") != null) {
					RuleGroup_ElementID = StandardCategoriesAttrs
							.getNamedItem("ElementID").getNodeValue();
				} else {
					RuleGroup_ElementID = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("UnitID") != null) {
					RuleGroup_UnitID = StandardCategoriesAttrs.getNamedItem(
							"UnitID").getNodeValue();
				} else {
					RuleGroup_UnitID = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("RuleTypeID") != null) {
					RuleGroup_RuleTypeID = StandardCategoriesAttrs
							.getNamedItem("RuleTypeID").getNodeValue();
				} else {
					RuleGroup_RuleTypeID = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("Minimum") != null) {
					RuleGroup_Minimum = StandardCategoriesAttrs.getNamedItem(
							"Minimum").getNodeValue();
				} else {
					RuleGroup_Minimum = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("Order") != null) {
					RuleGroup_Order = StandardCategoriesAttrs.getNamedItem(
							"Order").getNodeValue();
				} else {
					RuleGroup_Order = "0";
				}

				// prepareForReplace makes the execute an insert-or-replace, so a group already
				// stored under the same key is overwritten with the downloaded values.
				iHelpRuleGroup.prepareForReplace();
				// Non-numeric IDs throw NumberFormatException here, which rolls back the whole
				// transaction in callWS.
				iHelpRuleGroup.bind(1, Integer.parseInt(RuleGroup_RuleGroupID));
				iHelpRuleGroup.bind(2,
						Integer.parseInt(RuleGroup_RuleCategoryID));
				iHelpRuleGroup.bind(3, RuleGroup_ElementID);
				iHelpRuleGroup.bind(4, RuleGroup_UnitID);
				iHelpRuleGroup.bind(5, Integer.parseInt(RuleGroup_RuleTypeID));
				iHelpRuleGroup.bind(6, Integer.parseInt(RuleGroup_Minimum));
				iHelpRuleGroup.bind(7, Integer.parseInt(RuleGroup_Order));
				iHelpRuleGroup.bind(8, ServerID);
				iHelpRuleGroup.execute();

				// Publishes only for x = 0, 10, 20 and so on; for 25 groups that is 3 ticks
				// against the 2 counted in totalNodes.
				if (x % 10 == 0) {
					publishProgress(x % 10);
				}

			}
		}
		iHelpRuleGroup.close();
	}

	/**
	 * Writes rule_categories with replace semantics, decoding the Category text from HTML first;
	 * one progress tick per category.
	 */
	private void processRuleCatergories() {
		int x;
		Node RuleCategory;
		NamedNodeMap StandardCategoriesAttrs;
		DatabaseUtils.InsertHelper iHelpRuleCategories = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "rule_categories");
		String RuleCategory_RuleCategoryID;
		String RuleCategory_ElementID;
		String RuleCategory_UnitID;
		String RuleCategory_RuleTypeID;
		String RuleCategory_Category;
		String RuleCategory_Order;

		for (x = 0; x < totalRuleCategories; x++) {
			if (!isCancelled()) {
				RuleCategory = listOfRuleCategories.item(x);
				StandardCategoriesAttrs = RuleCategory.getAttributes();
				// RuleCategoryID is dereferenced without first checking that the attribute exists,
				// so a category lacking it throws NullPointerException and the transaction rolls
				// back.
				if (StandardCategoriesAttrs.getNamedItem("RuleCategoryID")
						.getNodeValue() != null) {
					RuleCategory_RuleCategoryID = StandardCategoriesAttrs
							.getNamedItem("RuleCategoryID").getNodeValue();
				} else {
					RuleCategory_RuleCategoryID = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("ElementID") != null) {
					RuleCategory_ElementID = StandardCategoriesAttrs
							.getNamedItem("ElementID").getNodeValue();
				} else {
					RuleCategory_ElementID = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("UnitID") != null) {
					RuleCategory_UnitID = StandardCategoriesAttrs.getNamedItem(
							"UnitID").getNodeValue();
				} else {
					RuleCategory_UnitID = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("RuleTypeID") != null) {
					RuleCategory_RuleTypeID = StandardCategoriesAttrs
							.getNamedItem("RuleTypeID").getNodeValue();
				} else {
					RuleCategory_RuleTypeID = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("Category") != null) {
					RuleCategory_Category = StandardCategoriesAttrs.getNamedItem(
							"Category").getNodeValue();
				} else {
					RuleCategory_Category = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("Order") != null) {
					RuleCategory_Order = StandardCategoriesAttrs.getNamedItem(
							"Order").getNodeValue();
				} else {
					RuleCategory_Order = "0";
				}
				// Html.fromHtml turns markup and entities into plain text, so "Part A &amp; B" is
				// stored as "Part A & B".
				RuleCategory_Category = Html.fromHtml(RuleCategory_Category)
						.toString();
				iHelpRuleCategories.prepareForReplace();
				// Column order is 1 category ID, 2 element, 3 unit, 4 rule type, 5 category text,
				// 6 order, 7 server.
				iHelpRuleCategories.bind(1,
						Integer.parseInt(RuleCategory_RuleCategoryID));
				iHelpRuleCategories.bind(2, RuleCategory_ElementID);
				iHelpRuleCategories.bind(3, RuleCategory_UnitID);
				iHelpRuleCategories.bind(4,
						Integer.parseInt(RuleCategory_RuleTypeID));
				iHelpRuleCategories.bind(5, RuleCategory_Category);
				iHelpRuleCategories.bind(6,
						Integer.parseInt(RuleCategory_Order));
				iHelpRuleCategories.bind(7, ServerID);
				iHelpRuleCategories.execute();

				publishProgress(x);
			}
		}
		iHelpRuleCategories.close();
	}

	/**
	 * Writes each Element twice: its definition into elements and the learner's link to it into
	 * learner_elements, both with replace semantics, with one progress tick per element.
	 */
	private void processElements() {
		int x;
		Node Element;
		NamedNodeMap StandardCategoriesAttrs;
		DatabaseUtils.InsertHelper iHelpElements = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "elements");
		DatabaseUtils.InsertHelper iHelpLearnerElements = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "learner_elements");
		String Element_ElementID;
		String Element_UnitID;
		String Element_Ref;
		String Element_Title;
		for (x = 0; x < totalElements; x++) {
			if (!isCancelled()) {

				Element = listOfElements.item(x);
				StandardCategoriesAttrs = Element.getAttributes();
				if (StandardCategoriesAttrs.getNamedItem("ElementID") != null) {
					Element_ElementID = StandardCategoriesAttrs.getNamedItem(
							"ElementID").getNodeValue();
				} else {
					Element_ElementID = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("UnitID") != null) {
					Element_UnitID = StandardCategoriesAttrs
							.getNamedItem("UnitID").getNodeValue();
				} else {
					Element_UnitID = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("Ref") != null) {
					Element_Ref = StandardCategoriesAttrs.getNamedItem("Ref")
							.getNodeValue();
				} else {
					Element_Ref = "";
				}

				if (StandardCategoriesAttrs.getNamedItem("Title") != null) {
					Element_Title = StandardCategoriesAttrs
							.getNamedItem("Title").getNodeValue();
				} else {
					Element_Title = "";
				}

				Element_Title = Html.fromHtml(Element_Title).toString();
				
				// Binding order does not matter because each value goes to its numbered column: 1
				// ElementID, 2 UnitID, 3 Ref, 4 decoded Title, 5 ServerID.
				iHelpElements.prepareForReplace();
				iHelpElements.bind(5, ServerID);
				iHelpElements.bind(1, Element_ElementID);
				iHelpElements.bind(2, Element_UnitID);
				iHelpElements.bind(3, Element_Ref);
				iHelpElements.bind(4, Element_Title);
				iHelpElements.execute();

				// Link row columns are 1 element, 2 learner, 3 unit, 4 server.
				iHelpLearnerElements.prepareForReplace();
				iHelpLearnerElements.bind(2, Learner_ID);
				iHelpLearnerElements.bind(1, Element_ElementID);
				iHelpLearnerElements.bind(3, Element_UnitID);
				iHelpLearnerElements.bind(4, ServerID);
				iHelpLearnerElements.execute();

				publishProgress(x);
			}

		}
		iHelpElements.close();
		iHelpLearnerElements.close();

	}

	/**
	 * Returns how many units rows have the given UnitID, matching on UnitID alone across all
	 * servers; processUnits treats any count above zero as already stored.
	 */
	public Integer entryExists(String unitID) {
		Cursor cursor = dbHelper.getDB().rawQuery(
				"SELECT * FROM units WHERE UnitID = ?",
				new String[] { unitID });
		Integer i = cursor.getCount();
		cursor.close();
		return i;
	}

	/**
	 * Stores a unit definition only when no units row has its UnitID yet, and always replaces the
	 * learner_units row carrying this learner's Progress and RulePass for the unit.
	 */
	private void processUnits() {
		int x;
		Node Unit;
		NamedNodeMap StandardCategoriesAttrs;
		DatabaseUtils.InsertHelper iHelpUnits = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "units");
		DatabaseUtils.InsertHelper iHelpLearnerUnits = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "learner_units");
		String Unit_UnitID;
		String Unit_StandardCategoryID;
		String Unit_StandardID;
		String Unit_UserUnitID;
		String Unit_Display;
		String Unit_Title;
		String Unit_Progress;
		String Unit_RulePass;

		for (x = 0; x < totalUnits; x++) {
			if (!isCancelled()) {

				Unit = listOfUnits.item(x);
				StandardCategoriesAttrs = Unit.getAttributes();
				if (StandardCategoriesAttrs.getNamedItem("UnitID") != null) {
					Unit_UnitID = StandardCategoriesAttrs
							.getNamedItem("UnitID").getNodeValue();
				} else {
					Unit_UnitID = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("StandardCategoryID") != null) {
					Unit_StandardCategoryID = StandardCategoriesAttrs
							.getNamedItem("StandardCategoryID").getNodeValue();
				} else {
					Unit_StandardCategoryID = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("StandardID") != null) {
					Unit_StandardID = StandardCategoriesAttrs.getNamedItem(
							"StandardID").getNodeValue();
				} else {
					Unit_StandardID = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("UserUnitID") != null) {
					Unit_UserUnitID = StandardCategoriesAttrs.getNamedItem(
							"UserUnitID").getNodeValue();
				} else {
					Unit_UserUnitID = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("Display") != null) {
					Unit_Display = StandardCategoriesAttrs.getNamedItem(
							"Display").getNodeValue();
				} else {
					Unit_Display = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("Title") != null) {
					Unit_Title = StandardCategoriesAttrs.getNamedItem("Title")
							.getNodeValue();
				} else {
					Unit_Title = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("Progress") != null) {
					Unit_Progress = StandardCategoriesAttrs.getNamedItem(
							"Progress").getNodeValue();
				} else {
					Unit_Progress = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("RulePass") != null) {
					Unit_RulePass = StandardCategoriesAttrs.getNamedItem(
							"RulePass").getNodeValue();
				} else {
					Unit_RulePass = "0";
				}

				Unit_Title = Html.fromHtml(Unit_Title).toString();
				// Existing unit definitions are left unchanged, so a changed title on the server
				// is not written; only the learner-specific row below gets fresh values.
				if (entryExists(Unit_UnitID) <= 0) {
					iHelpUnits.prepareForReplace();
					iHelpUnits.bind(1, Unit_UnitID);
					iHelpUnits.bind(2,
							Integer.parseInt(Unit_StandardCategoryID));
					iHelpUnits.bind(3, Integer.parseInt(Unit_StandardID));
					iHelpUnits.bind(4, Integer.parseInt(Unit_UserUnitID));
					iHelpUnits.bind(5, Unit_Display);
					iHelpUnits.bind(6, Unit_Title);
					iHelpUnits.bind(8, ServerID);
					iHelpUnits.execute();
				}
				iHelpLearnerUnits.prepareForReplace();
				iHelpLearnerUnits.bind(1, Unit_UnitID);
				iHelpLearnerUnits.bind(2, Learner_ID);
				// Missing Progress or RulePass default to "0"; non-numeric values throw and roll
				// back the transaction.
				iHelpLearnerUnits.bind(4,
						Integer.parseInt(Unit_Progress.toString()));
				iHelpLearnerUnits.bind(5,
						Integer.parseInt(Unit_RulePass.toString()));
				iHelpLearnerUnits.bind(3, ServerID);
				// The learner's unit row also records the unit's StandardID, defaulting to 0 when
				// absent.
				iHelpLearnerUnits.bind(6, Integer.parseInt(Unit_StandardID));
				iHelpLearnerUnits.execute();

				publishProgress(x);
			}
		}
		iHelpLearnerUnits.close();
		iHelpUnits.close();
	}

	/**
	 * Writes standard_categories with replace semantics, one row per StandardCategory with its
	 * title decoded from HTML, and one progress tick per category.
	 */
	private void processStandardCatergories() {
		int x;
		Node StandardCategory;
		NamedNodeMap StandardCategoriesAttrs;
		DatabaseUtils.InsertHelper iHelpStandardCategory = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "standard_categories");
		String StandardCategory_StandardCategoryID;
		String StandardCategory_Title;
		String StandardCategory_StandardID;
		String StandardCategory_MinOption;
		String StandardCategory_MaxOption;

		for (x = 0; x < totalStandardCategories; x++) {
			if (!isCancelled()) {
				StandardCategory = listOfStandardCategories.item(x);
				StandardCategoriesAttrs = StandardCategory.getAttributes();
				if (StandardCategoriesAttrs.getNamedItem("StandardCategoryID") != null) {
					StandardCategory_StandardCategoryID = StandardCategoriesAttrs
							.getNamedItem("StandardCategoryID").getNodeValue();
				} else {
					StandardCategory_StandardCategoryID = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("StandardID") != null) {
					StandardCategory_StandardID = StandardCategoriesAttrs.getNamedItem(
							"StandardID").getNodeValue();
				} else {
					StandardCategory_StandardID = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("Title") != null) {
					StandardCategory_Title = StandardCategoriesAttrs
							.getNamedItem("Title").getNodeValue();
				} else {
					StandardCategory_Title = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("MinOption") != null) {
					StandardCategory_MinOption = StandardCategoriesAttrs
							.getNamedItem("MinOption").getNodeValue();
				} else {
					StandardCategory_MinOption = "0";
				}
				if (StandardCategoriesAttrs.getNamedItem("MaxOption") != null) {
					StandardCategory_MaxOption = StandardCategoriesAttrs
							.getNamedItem("MaxOption").getNodeValue();
				} else {
					StandardCategory_MaxOption = "0";
				}

				StandardCategory_Title = Html.fromHtml(StandardCategory_Title)
						.toString();
				iHelpStandardCategory.prepareForReplace();
				// Column order is 1 category ID, 2 title, 3 standard ID, 4 MinOption, 5 MaxOption,
				// 6 server; all numeric fields must parse or the transaction rolls back.
				iHelpStandardCategory.bind(1,
						Integer.parseInt(StandardCategory_StandardCategoryID));
				iHelpStandardCategory.bind(2, StandardCategory_Title);
				iHelpStandardCategory.bind(3,
						Integer.parseInt(StandardCategory_StandardID));
				iHelpStandardCategory.bind(4,
						Integer.parseInt(StandardCategory_MinOption));
				iHelpStandardCategory.bind(5,
						Integer.parseInt(StandardCategory_MaxOption));
				iHelpStandardCategory.bind(6, ServerID);
				iHelpStandardCategory.execute();

				publishProgress(x);
			}
		}
		iHelpStandardCategory.close();

	}

	/**
	 * Writes each Standard into standards and a learner_standards row holding this learner's
	 * Progress for it, both with replace semantics and one progress tick per standard.
	 */
	private void processStandards() {
		int x;
		Node Standard;
		NamedNodeMap StandardAttrs;
		DatabaseUtils.InsertHelper iHelpStandards = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "standards");
		DatabaseUtils.InsertHelper iHelpLearnerStandards = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "learner_standards");
		String Standard_StandardID;
		String Standard_Title;
		String Standard_QualificationTypeID;
		String Standard_QualificationMasterTypeID;
		String Standard_Progress;

		for (x = 0; x < totalStandards; x++) {
			if (!isCancelled()) {
				Standard = listOfStandards.item(x);
				StandardAttrs = Standard.getAttributes();

				if (StandardAttrs.getNamedItem("StandardID") != null) {
					Standard_StandardID = StandardAttrs.getNamedItem(
							"StandardID").getNodeValue();
				} else {
					Standard_StandardID = "";
				}
				if (StandardAttrs.getNamedItem("Title") != null) {
					Standard_Title = StandardAttrs.getNamedItem("Title")
							.getNodeValue();
				} else {
					Standard_Title = "";
				}
				if (StandardAttrs.getNamedItem("QualificationTypeID") != null) {
					Standard_QualificationTypeID = StandardAttrs.getNamedItem(
							"QualificationTypeID").getNodeValue();
				} else {
					Standard_QualificationTypeID = "";
				}
				if (StandardAttrs.getNamedItem("QualificationMasterTypeID") != null) {
					Standard_QualificationMasterTypeID = StandardAttrs
							.getNamedItem("QualificationMasterTypeID")
							.getNodeValue();
				} else {
					Standard_QualificationMasterTypeID = "";
				}
				if (StandardAttrs.getNamedItem("Progress") != null) {
					Standard_Progress = StandardAttrs.getNamedItem("Progress")
							.getNodeValue();
				} else {
					Standard_Progress = "0";
				}

				Standard_Title = Html.fromHtml(Standard_Title).toString();
				iHelpStandards.prepareForReplace();
				iHelpStandards.prepareForReplace();
				// StandardID goes to column 2 of standards, while learner_standards keeps it in
				// column 1.
				iHelpStandards.bind(2, Standard_StandardID);
				// Apostrophes are removed from the decoded title, so "Learner's Award" is stored
				// as "Learners Award".
				iHelpStandards.bind(3,
						Standard_Title.replaceAll("'", ""));
				iHelpStandards.bind(4, Standard_QualificationTypeID);
				iHelpStandards.bind(5, Standard_QualificationMasterTypeID);
				// Progress is bound as the raw attribute string, defaulting to "0", with no
				// numeric parsing.
				iHelpStandards.bind(6, Standard_Progress);
				iHelpStandards.bind(7, ServerID);
				iHelpStandards.execute();

				iHelpLearnerStandards.prepareForReplace();
				iHelpLearnerStandards.prepareForReplace();
				iHelpLearnerStandards.bind(1, Standard_StandardID);
				iHelpLearnerStandards.bind(2, Learner_ID);
				iHelpLearnerStandards.bind(3, ServerID);
				iHelpLearnerStandards.bind(4, Standard_Progress);
				iHelpLearnerStandards.execute();

				publishProgress(x);
			}
		}
		iHelpStandards.close();
		iHelpLearnerStandards.close();
	}

	/**
	 * Replaces this learner's future planned tasks: it deletes the stored ones for this server,
	 * assessor and learner, then inserts one assessment_plan_tasks row per ActionTask with a
	 * positive MethodID that has not already been turned into a local assessment.
	 */
	private void processPlannedAssessments() {

		int x;
		Node PlannedAssessment;
		NamedNodeMap StandardAttrs;
		DatabaseUtils.InsertHelper iHelpFuturePlannedAssessments = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "assessment_plan_tasks");
		String PA_ActionTaskID;
		String PA_Unit;
		String PA_AssessmentTemplateID;
		String PA_ActionPlanID;
		String PA_AssessmentTypeID;
		String PA_MethodID;
		String PA_EvidenceTypeID;
		String PA_Action;
		String PA_ActionPlanUnitsOutcomes;

		// clear table just incase;
		assessmentDAO.deleteFuturePlannedAssessment(ServerID, OneFileID,Learner_ID);
		for (x = 0; x < totalPlannedAssessment; x++) {
			if (!isCancelled()) {
				PlannedAssessment = listOfPlannedAssessments.item(x);
				StandardAttrs = PlannedAssessment.getAttributes();

				if (StandardAttrs.getNamedItem("ActionTaskID") != null) {
					PA_ActionTaskID = StandardAttrs.getNamedItem("ActionTaskID")
							.getNodeValue();
				} else {
					PA_ActionTaskID = "0";
				}

				if (StandardAttrs.getNamedItem("MethodID") != null) {
					PA_MethodID = StandardAttrs.getNamedItem("MethodID").getNodeValue();
				} else {
					PA_MethodID = "0";
				}
				// Tasks with no MethodID, or MethodID "0", are skipped but still counted by the
				// progress call at the end of the iteration.
				if (!PA_MethodID.equals("0")) {

					// Skips tasks that already have a local assessment created from them, so a
					// task is not offered again for planning once it has been started.
					if (!assessmentDAO
							.assessmentFromFuturePlannedAssessmnetExists(PA_ActionTaskID)) {
						// EvidenceTypeID is dereferenced without a presence check; a task lacking
						// it throws NullPointerException, which the NumberFormatException handler
						// below does not catch, so the whole download ends through callWS.
						if (StandardAttrs.getNamedItem("EvidenceTypeID").getNodeValue() != null) {
							PA_EvidenceTypeID = StandardAttrs
									.getNamedItem("EvidenceTypeID").getNodeValue();
						} else {
							PA_EvidenceTypeID = "0";
						}

						if (StandardAttrs.getNamedItem("ActionPlanID") != null) {
							PA_ActionPlanID = StandardAttrs
									.getNamedItem("ActionPlanID").getNodeValue();
						} else {
							PA_ActionPlanID = "0";
						}

						if (StandardAttrs.getNamedItem("TypeID") != null) {
							PA_AssessmentTypeID = StandardAttrs
									.getNamedItem("TypeID").getNodeValue();
						} else {
							PA_AssessmentTypeID = "0";
						}

						if (StandardAttrs.getNamedItem("Unit") != null) {
							PA_Unit = StandardAttrs.getNamedItem("Unit")
									.getNodeValue();
						} else {
							PA_Unit = "";
						}

						if (StandardAttrs.getNamedItem("Action") != null) {
							PA_Action = StandardAttrs.getNamedItem("Action")
									.getNodeValue();
						} else {
							PA_Action = "";
						}

						if (StandardAttrs.getNamedItem("AssessmentTemplateID") != null) {
							PA_AssessmentTemplateID = StandardAttrs
									.getNamedItem("AssessmentTemplateID")
									.getNodeValue();
						} else {
							PA_AssessmentTemplateID = "0";
						}

						if (StandardAttrs.getNamedItem("UnitOutcomes") != null) {
							PA_ActionPlanUnitsOutcomes = StandardAttrs
									.getNamedItem("UnitOutcomes").getNodeValue();
						} else {
							PA_ActionPlanUnitsOutcomes = "";
						}

						Log.i(TAG, "/// ActionPlanID: "
								+ PA_ActionPlanUnitsOutcomes);
						// The ID is recorded before the method and number checks, so the list also
						// holds tasks with a negative MethodID or unparsable IDs that produce no
						// row.
						downloadedActionTasks.add(PA_ActionTaskID);

						try {
							int MethodIDInt = Integer.parseInt(PA_MethodID);
							// A MethodID such as "-2" passes the "0" check above but fails here,
							// so no row is written for it.
							if (MethodIDInt > 0) {

									iHelpFuturePlannedAssessments
											.prepareForInsert();

									// Columns are located by name through getColumnIndex, so
									// binding does not depend on the table's column order.
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("plan_id"),
													Integer.parseInt(PA_ActionPlanID));
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("primary_assessment_method"),
													MethodIDInt);
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("selected_units_elements"),
													PA_Unit);
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("assessment_template_id"),
													PA_AssessmentTemplateID);
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("evidence_type_id"),
													PA_EvidenceTypeID);
									// question_bank_id, unit_out_comes and hidden are written as
									// fixed values 0, empty and 0.
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("question_bank_id"),
													0);
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("description"),
													PA_Action);
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("unit_out_comes"),
													"");
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("hidden"), 0);
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("server_id"),
													ServerID);
									// onefile_id holds the server ActionTaskID, while assessor_id
									// holds this task's OneFileID.
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("onefile_id"),
													Integer.parseInt(PA_ActionTaskID));
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("type_id"),
													Integer.parseInt(PA_AssessmentTypeID));
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("learner_id"),
													Learner_ID);
									iHelpFuturePlannedAssessments
											.bind(iHelpFuturePlannedAssessments
													.getColumnIndex("assessor_id"),
													OneFileID);
									iHelpFuturePlannedAssessments.execute();

							}
						} catch (NumberFormatException e) {
							// A non-numeric plan, type or task ID skips this task only; execute is
							// not reached, so no partial row is written.
							Log.e(TAG, "Error parsing planned assessment");
						}
					}
				}
				publishProgress(x);
			}
		}

		iHelpFuturePlannedAssessments.close();

	}

	/**
	 * Writes tbl_question_x_criteria with replace semantics, one row per Criteria element linking
	 * a QuestionID to a RuleID for this server; it publishes no progress.
	 */
	private void processWrittenQuestionXRules() {
		int x;
		Node WrittenQuestion;
		NamedNodeMap WrittenQuestionAttrs;
		DatabaseUtils.InsertHelper iHelpWrittenQuestionXRule = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "tbl_question_x_criteria");
		String WrittenQuestion_QuestionID;
		String WrittenQuestion_RuleID;
		for (x = 0; x < QuestionsXRules; x++) {
			if (!isCancelled()) {
				WrittenQuestion = listOfQuestionsXRules.item(x);
				if (WrittenQuestion != null) {
					WrittenQuestionAttrs = WrittenQuestion.getAttributes();
					// QuestionID and RuleID are dereferenced without presence checks, so a
					// Criteria element lacking either throws NullPointerException and ends the
					// download; this step runs outside the transaction.
					if (WrittenQuestionAttrs.getNamedItem("QuestionID")
							.getNodeValue() != null) {
						WrittenQuestion_QuestionID = WrittenQuestionAttrs
								.getNamedItem("QuestionID").getNodeValue();
					} else {
						WrittenQuestion_QuestionID = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("RuleID")
							.getNodeValue() != null) {
						WrittenQuestion_RuleID = WrittenQuestionAttrs
								.getNamedItem("RuleID").getNodeValue();
					} else {
						WrittenQuestion_RuleID = "0";
					}

					iHelpWrittenQuestionXRule.prepareForReplace();
					// Both IDs are bound as strings exactly as received.
					iHelpWrittenQuestionXRule.bind(1, WrittenQuestion_QuestionID);
					iHelpWrittenQuestionXRule.bind(2, WrittenQuestion_RuleID);
					iHelpWrittenQuestionXRule.bind(3, ServerID);
					iHelpWrittenQuestionXRule.execute();
				}

			}
		}
		iHelpWrittenQuestionXRule.close();
	}

	/**
	 * Hands each Question element's attributes to assessmentDAO.updateWrittenQuestions, one call
	 * per question, publishing no progress; missing IDs default to an empty string and AnswerID
	 * and FormID to "0".
	 */
	private void processWrittenQuestions() {

		int x;
		Node WrittenQuestion;
		NamedNodeMap WrittenQuestionAttrs;
		String WrittenQuestion_AssessmentID;
		String WrittenQuestion_QuestionID;
		String WrittenQuestion_Order;
		String WrittenQuestion_Question;
		String WrittenQuestion_AnswerID;
		String WrittenQuestion_SavedAnswer;
		String WrittenQuestion_Answer;
		String WrittenQuestion_Accepted;
		String WrittenQuestion_FormID;

		for (x = 0; x < WrittenQuestions; x++) {
			Log.i(TAG, "///// WrittenQuestions SIZE: " + WrittenQuestions);
			if (!isCancelled()) {
				WrittenQuestion = listOfQuestionsAssessments.item(x);
				WrittenQuestionAttrs = WrittenQuestion.getAttributes();

				if (WrittenQuestionAttrs.getNamedItem("AssessmentID") != null) {
					WrittenQuestion_AssessmentID = WrittenQuestionAttrs
							.getNamedItem("AssessmentID").getNodeValue();
				} else {
					WrittenQuestion_AssessmentID = "";
				}
				if (WrittenQuestionAttrs.getNamedItem("QuestionID") != null) {
					WrittenQuestion_QuestionID = WrittenQuestionAttrs
							.getNamedItem("QuestionID").getNodeValue();
				} else {
					WrittenQuestion_QuestionID = "";
				}
				if (WrittenQuestionAttrs.getNamedItem("Order") != null) {
					WrittenQuestion_Order = WrittenQuestionAttrs.getNamedItem(
							"Order").getNodeValue();
				} else {
					WrittenQuestion_Order = "";
				}
				if (WrittenQuestionAttrs.getNamedItem("Question") != null) {
					WrittenQuestion_Question = WrittenQuestionAttrs
							.getNamedItem("Question").getNodeValue();
				} else {
					WrittenQuestion_Question = "";
				}
				if (WrittenQuestionAttrs.getNamedItem("AnswerID") != null) {
					WrittenQuestion_AnswerID = WrittenQuestionAttrs
							.getNamedItem("AnswerID").getNodeValue();
				} else {
					WrittenQuestion_AnswerID = "0";
				}
				if (WrittenQuestionAttrs.getNamedItem("SavedAnswer") != null) {
					WrittenQuestion_SavedAnswer = WrittenQuestionAttrs
							.getNamedItem("SavedAnswer").getNodeValue();
				} else {
					WrittenQuestion_SavedAnswer = "";
				}

				if (WrittenQuestionAttrs.getNamedItem("Answer") != null) {
					WrittenQuestion_Answer = WrittenQuestionAttrs
							.getNamedItem("Answer").getNodeValue();
				} else {
					WrittenQuestion_Answer = "";
				}
				if (WrittenQuestionAttrs.getNamedItem("Accepted") != null) {
					WrittenQuestion_Accepted = WrittenQuestionAttrs
							.getNamedItem("Accepted").getNodeValue();
				} else {
					WrittenQuestion_Accepted = "";
				}

				if (WrittenQuestionAttrs.getNamedItem("FormID") != null) {
					WrittenQuestion_FormID = WrittenQuestionAttrs.getNamedItem(
							"FormID").getNodeValue();
				} else {
					WrittenQuestion_FormID = "0";
				}

				// Only the question text is HTML-decoded; answers are passed as received.
				WrittenQuestion_Question = Html.fromHtml(
						WrittenQuestion_Question).toString();
				Log.i(TAG, "///// Question: " + WrittenQuestion_Question);
				Log.i(TAG, "///// QuestionID: " + WrittenQuestion_QuestionID);
				Log.i(TAG, "///// AssessmentID: " + WrittenQuestion_AssessmentID);
				// The server ID is passed as its decimal string, for server 3 as "3".
				assessmentDAO.updateWrittenQuestions(WrittenQuestion_AssessmentID,
						WrittenQuestion_QuestionID, WrittenQuestion_Order,
						WrittenQuestion_Question, WrittenQuestion_AnswerID,
						WrittenQuestion_SavedAnswer, WrittenQuestion_Answer,
						WrittenQuestion_Accepted, WrittenQuestion_FormID,
						Integer.toString(ServerID.intValue()));
			}

		}

	}

	/**
	 * Creates local assessments for WrittenQuestionsAssessment elements not yet downloaded for
	 * this server, choosing between whole-assessment and per-criteria storage by EvidenceTypeID,
	 * and records each new AssessmentID in NewAssessments; it publishes no progress.
	 */
	private void processWrittenQuestionsAssessments() {

		int x;
		NamedNodeMap WrittenQuestionAttrs;
		DatabaseUtils.InsertHelper iHelpWrittenQuestionAssessment = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "assessments");
		String WrittenQuestion_ActionTaskID;
		String WrittenQuestion_Ref;
		String WrittenQuestion_Title;
		String WrittenQuestion_Date;
		String WrittenQuestion_MethodRef;
		String WrittenQuestion_Method;
		String WrittenQuestion_OverrideCriteria;
		String WrittenQuestion_StatusID;
		String WrittenQuestion_AssessmentDate;
		String WrittenQuestion_DeadlineDate;
		String WrittenQuestion_VisitTypeID;
		String WrittenQuestion_Updated;
		String WrittenQuestion_EvidenceTypeID;
		String WrittenQuestion_SupportingEvidence;
		String WrittenQuestion_AssessorFeedback;
		String WrittenQuestion_AssessmentMethodID;

		Node WrittenQuestion;
		String WrittenQuestion_AssessmentIDString;
		for (x = 0; x < WrittenQuestionsAssessments; x++) {
			if (!isCancelled()) {
				WrittenQuestion = listOfWrittenQuestionsAssessments.item(x);
				WrittenQuestionAttrs = WrittenQuestion.getAttributes();
				long ID = -1;
				// Most attributes here are dereferenced without presence checks, so an element
				// missing one of them throws NullPointerException, which the empty catch below
				// does not handle, ending the download.
				if (WrittenQuestionAttrs.getNamedItem("AssessmentID")
						.getNodeValue() != null) {
					WrittenQuestion_AssessmentIDString = WrittenQuestionAttrs
							.getNamedItem("AssessmentID").getNodeValue();
				} else {
					WrittenQuestion_AssessmentIDString = "0";
				}
				// Assessments already stored locally for this server are skipped entirely, so
				// local edits to them are not overwritten.
				if (!assessmentDAO
						.checkIfAssessmentAlreadyDownloaded(
								WrittenQuestion_AssessmentIDString, ServerID)) {

					// Added before the method and evidence-type checks, so an ID can be in
					// NewAssessments with no assessment created; later steps skip such IDs when
					// the local lookup returns an empty string.
					NewAssessments.add(WrittenQuestion_AssessmentIDString);
					// insert new entry here
					if (WrittenQuestionAttrs.getNamedItem("ActionTaskID")
							.getNodeValue() != null) {
						WrittenQuestion_ActionTaskID = WrittenQuestionAttrs
								.getNamedItem("ActionTaskID").getNodeValue();
					} else {
						WrittenQuestion_ActionTaskID = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("Ref").getNodeValue() != null) {
						WrittenQuestion_Ref = WrittenQuestionAttrs
								.getNamedItem("Ref").getNodeValue();
					} else {
						WrittenQuestion_Ref = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("Title")
							.getNodeValue() != null) {
						WrittenQuestion_Title = WrittenQuestionAttrs
								.getNamedItem("Title").getNodeValue();
					} else {
						WrittenQuestion_Title = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("Date").getNodeValue() != null) {
						WrittenQuestion_Date = WrittenQuestionAttrs
								.getNamedItem("Date").getNodeValue();
					} else {
						WrittenQuestion_Date = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("AssessmentMethodID")
							.getNodeValue() != null) {
						WrittenQuestion_AssessmentMethodID = WrittenQuestionAttrs
								.getNamedItem("AssessmentMethodID")
								.getNodeValue();
					} else {
						WrittenQuestion_AssessmentMethodID = "-1";
					}
					if (WrittenQuestionAttrs.getNamedItem("MethodRef")
							.getNodeValue() != null) {
						WrittenQuestion_MethodRef = WrittenQuestionAttrs
								.getNamedItem("MethodRef").getNodeValue();
					} else {
						WrittenQuestion_MethodRef = "";
					}
					if (WrittenQuestionAttrs.getNamedItem("Method")
							.getNodeValue() != null) {
						WrittenQuestion_Method = WrittenQuestionAttrs
								.getNamedItem("Method").getNodeValue();
					} else {
						WrittenQuestion_Method = "";
					}
					if (WrittenQuestionAttrs.getNamedItem("OverrideCriteria")
							.getNodeValue() != null) {
						WrittenQuestion_OverrideCriteria = WrittenQuestionAttrs
								.getNamedItem("OverrideCriteria").getNodeValue();
					} else {
						WrittenQuestion_OverrideCriteria = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("StatusID")
							.getNodeValue() != null) {
						WrittenQuestion_StatusID = WrittenQuestionAttrs
								.getNamedItem("StatusID").getNodeValue();
					} else {
						WrittenQuestion_StatusID = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("AssessmentDate")
							.getNodeValue() != null) {
						WrittenQuestion_AssessmentDate = WrittenQuestionAttrs
								.getNamedItem("AssessmentDate").getNodeValue();
					} else {
						WrittenQuestion_AssessmentDate = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("DeadlineDate")
							.getNodeValue() != null) {
						WrittenQuestion_DeadlineDate = WrittenQuestionAttrs
								.getNamedItem("DeadlineDate").getNodeValue();
					} else {
						WrittenQuestion_DeadlineDate = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("VisitTypeID")
							.getNodeValue() != null) {
						WrittenQuestion_VisitTypeID = WrittenQuestionAttrs
								.getNamedItem("VisitTypeID").getNodeValue();
					} else {
						WrittenQuestion_VisitTypeID = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("Updated")
							.getNodeValue() != null) {
						WrittenQuestion_Updated = WrittenQuestionAttrs
								.getNamedItem("Updated").getNodeValue();
					} else {
						WrittenQuestion_Updated = "0";
					}
					if (WrittenQuestionAttrs.getNamedItem("EvidenceTypeID")
							.getNodeValue() != null) {
						WrittenQuestion_EvidenceTypeID = WrittenQuestionAttrs
								.getNamedItem("EvidenceTypeID").getNodeValue();
					} else {
						WrittenQuestion_EvidenceTypeID = "0";
					}
					// SupportingEvidence and AssessorFeedback are the only attributes checked for
					// presence first; both are HTML-decoded after a missing value falls back to an
					// empty string.
					if (WrittenQuestionAttrs.getNamedItem("SupportingEvidence") != null) {
						if(WrittenQuestionAttrs.getNamedItem("SupportingEvidence").getNodeValue()!=null){
							WrittenQuestion_SupportingEvidence = WrittenQuestionAttrs
									.getNamedItem("SupportingEvidence").getNodeValue();
						}else{
							WrittenQuestion_SupportingEvidence = "";
						}
						
						WrittenQuestion_SupportingEvidence = Html.fromHtml(
								WrittenQuestion_SupportingEvidence).toString();
					} else {
						WrittenQuestion_SupportingEvidence = "";
					}
					if (WrittenQuestionAttrs.getNamedItem("AssessorFeedback") != null) {
						if (WrittenQuestionAttrs.getNamedItem("AssessorFeedback").getNodeValue() != null) {
						WrittenQuestion_AssessorFeedback = WrittenQuestionAttrs
								.getNamedItem("AssessorFeedback")
								.getNodeValue();
			
					} else {
						WrittenQuestion_AssessorFeedback = "";
					}
					
					WrittenQuestion_AssessorFeedback = Html.fromHtml(
							WrittenQuestion_AssessorFeedback).toString();
					} else {
						WrittenQuestion_AssessorFeedback = "";
					}

					// Any non-numeric method, assessment or task ID is swallowed by the empty
					// catch, so that assessment is skipped silently while its ID stays in
					// NewAssessments.
					try {
						// Only assessments with a positive method ID are created; EvidenceTypeID
						// "1" creates a whole-assessment record and "2" a per-criteria one, and
						// other values create nothing.
						if (Integer.parseInt(WrittenQuestion_AssessmentMethodID) > 0) {
							if (WrittenQuestion_EvidenceTypeID
									.equalsIgnoreCase("1")) {
								// Title and method text lose apostrophes, so "Learner's Task" is
								// stored as "Learners Task"; the boolean argument false marks the
								// record as not per-criteria.
								ID = assessmentDAO
										.createWQAssessment(
												Integer.parseInt(WrittenQuestion_AssessmentIDString),
												WrittenQuestion_Ref,
												WrittenQuestion_Title.replaceAll(
														"'", ""),
												WrittenQuestion_Date,
												WrittenQuestion_MethodRef,
												WrittenQuestion_Method
														.replaceAll("'", ""),
												WrittenQuestion_OverrideCriteria,
												WrittenQuestion_StatusID,
												WrittenQuestion_AssessmentDate,
												"",
												WrittenQuestion_DeadlineDate,
												"",
												WrittenQuestion_SupportingEvidence,
												WrittenQuestion_VisitTypeID,
												0,
												0,
												"offline",
												Learner_ID,
												0,
												ServerID,
												Integer.parseInt(WrittenQuestion_ActionTaskID),
												WrittenQuestion_Updated,
												"",
												false, OneFileID,WrittenQuestion_AssessorFeedback,Integer.parseInt(WrittenQuestion_AssessmentMethodID));

							} else if (WrittenQuestion_EvidenceTypeID
									.equalsIgnoreCase("2")) {
								// per Criteria
								ID = assessmentDAO
										.createWQAssessment(
												Integer.parseInt(WrittenQuestion_AssessmentIDString),
												WrittenQuestion_Ref,
												WrittenQuestion_Title.replaceAll(
														"'", ""),
												WrittenQuestion_Date,
												WrittenQuestion_MethodRef,
												WrittenQuestion_Method
														.replaceAll("'", ""),
												WrittenQuestion_OverrideCriteria,
												WrittenQuestion_StatusID,
												WrittenQuestion_AssessmentDate,
												"",
												WrittenQuestion_DeadlineDate,
												"",
												WrittenQuestion_SupportingEvidence,
												WrittenQuestion_VisitTypeID,
												0,
												0,
												"offline",
												Learner_ID,
												0,
												ServerID,
												Integer.parseInt(WrittenQuestion_ActionTaskID),
												WrittenQuestion_Updated,
												"",
												true, OneFileID,WrittenQuestion_AssessorFeedback,Integer.parseInt(WrittenQuestion_AssessmentMethodID));

							}

							// Deletes any leftover signature image for the new local ID; the path
							// is the signatures directory path with the ID and ".png" appended
							// directly, so ID 12 gives a file named app_signatures12.png beside
							// the directory, and -1 is used when neither branch created a record.
							ContextWrapper cw = new ContextWrapper(callback
									.getAppContext());
							File directory = cw.getDir("signatures",
									Context.MODE_PRIVATE);

							File signatureFile = new File(
									directory.getAbsolutePath() + (int) ID
											+ ".png");
							if (signatureFile.exists()) {
								signatureFile.delete();
							}
						}
					} catch (NumberFormatException e) {

					}
				}
			}
		}

		iHelpWrittenQuestionAssessment.close();
	}

	/**
	 * Writes each Rule into rules and learner_rules, and for rules without an ElementID of type 3
	 * or 4 creates a synthetic element under the unit so those rules have an element to hang from;
	 * all writes use replace semantics inside the callWS transaction.
	 */
	private void processTotalRules() {
		int x;
		Node Rule;
		NamedNodeMap StandardCategoriesAttrs;
		DatabaseUtils.InsertHelper iHelpRules = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "rules");
		DatabaseUtils.InsertHelper iHelpLearnerRules = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "learner_rules");
		DatabaseUtils.InsertHelper iHelpElements = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "elements");
		DatabaseUtils.InsertHelper iHelpLearnerElements = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "learner_elements");

		String Rule_RuleID;
		String Rule_RuleGroupID;
		String Rule_RuleCategoryID;
		String Rule_ElementID;
		String Rule_UnitID;
		String Rule_RuleTypeID;
		String Rule_Order;
		String Rule_Ref;
		String Rule_Progress;
		String Rule_Required;
		String Rule_Done;
		String Rule_ToDo;
		String Rule_RuleCompleted;
		String Rule_RuleGroupCompleted;
		String Rule_PendingMethodCount;
		String Rule_GroupProgress;
		String Rule_Description;

		for (x = 0; x < totalRules; x++) {
			if (!isCancelled()) {
				Rule = listOfRules.item(x);
				// Rule elements without attributes are skipped, but still reach the progress check
				// below.
				if (Rule != null && Rule.hasAttributes()) {

					StandardCategoriesAttrs = Rule.getAttributes();

					if (StandardCategoriesAttrs.getNamedItem("RuleID") != null) {
						Rule_RuleID = StandardCategoriesAttrs
								.getNamedItem("RuleID").getNodeValue();
					} else {
						Rule_RuleID = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("RuleGroupID") != null) {
						Rule_RuleGroupID = StandardCategoriesAttrs
								.getNamedItem("RuleGroupID").getNodeValue();
					} else {
						Rule_RuleGroupID = "0";
					}
	
					if (StandardCategoriesAttrs.getNamedItem("RuleCategoryID") != null) {
						Rule_RuleCategoryID = StandardCategoriesAttrs
								.getNamedItem("RuleCategoryID").getNodeValue();
					} else {
						Rule_RuleCategoryID = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("ElementID") != null) {
						Rule_ElementID = StandardCategoriesAttrs
								.getNamedItem("ElementID").getNodeValue();
					} else {
						Rule_ElementID = "";
					}
					if (StandardCategoriesAttrs.getNamedItem("UnitID") != null) {
						Rule_UnitID = StandardCategoriesAttrs
								.getNamedItem("UnitID").getNodeValue();
					} else {
						Rule_UnitID = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("RuleTypeID") != null) {
						Rule_RuleTypeID = StandardCategoriesAttrs
								.getNamedItem("RuleTypeID").getNodeValue();
					} else {
						Rule_RuleTypeID = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("Order") != null) {
						Rule_Order = StandardCategoriesAttrs
								.getNamedItem("Order").getNodeValue();
					} else {
						Rule_Order = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("Ref") != null) {
						Rule_Ref = StandardCategoriesAttrs.getNamedItem("Ref")
								.getNodeValue();
					} else {
						Rule_Ref = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("Progress") != null) {
						Rule_Progress = StandardCategoriesAttrs.getNamedItem(
								"Progress").getNodeValue();
					} else {
						Rule_Progress = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("Required") != null) {
						Rule_Required = StandardCategoriesAttrs.getNamedItem(
								"Required").getNodeValue();
					} else {
						Rule_Required = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("Done") != null) {
						Rule_Done = StandardCategoriesAttrs
								.getNamedItem("Done").getNodeValue();
					} else {
						Rule_Done = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("ToDo") != null) {
						Rule_ToDo = StandardCategoriesAttrs.getNamedItem("ToDo")
								.getNodeValue();
					} else {
						Rule_ToDo = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("RuleCompleted") != null) {
						Rule_RuleCompleted = StandardCategoriesAttrs
								.getNamedItem("RuleCompleted").getNodeValue();
					} else {
						Rule_RuleCompleted = "0";
					}
					if (StandardCategoriesAttrs
							.getNamedItem("RuleGroupCompleted") != null) {
						Rule_RuleGroupCompleted = StandardCategoriesAttrs
								.getNamedItem("RuleGroupCompleted").getNodeValue();
					} else {
						Rule_RuleGroupCompleted = "0";
					}
					if (StandardCategoriesAttrs
							.getNamedItem("PendingMethodCount") != null) {
						Rule_PendingMethodCount = StandardCategoriesAttrs
								.getNamedItem("PendingMethodCount").getNodeValue();
					} else {
						Rule_PendingMethodCount = "0";
					}
					if (StandardCategoriesAttrs
							.getNamedItem("GroupProgress") != null) {
						Rule_GroupProgress = StandardCategoriesAttrs
								.getNamedItem("GroupProgress").getNodeValue();
					} else {
						Rule_GroupProgress = "0";
					}
					if (StandardCategoriesAttrs.getNamedItem("Description") != null) {
						Rule_Description = StandardCategoriesAttrs
								.getNamedItem("Description").getNodeValue();
					} else {
						Rule_Description = "";
					}

					Rule_Description = Html.fromHtml(Rule_Description).toString();
					// Bind calls are not in column order; the index decides the column, with 13
					// RuleCompleted, 14 PendingMethodCount, 15 Description, 16 RuleGroupCompleted,
					// 17 GroupProgress and 18 ServerID.
					iHelpRules.prepareForReplace();
					iHelpRules.bind(1, Integer.parseInt(Rule_RuleID));
					iHelpRules.bind(2, Integer.parseInt(Rule_RuleGroupID));
					iHelpRules.bind(3, Integer.parseInt(Rule_RuleCategoryID));
					iHelpRules.bind(4, Rule_ElementID); 
					iHelpRules.bind(5, Rule_UnitID); 
					iHelpRules.bind(6, Integer.parseInt(Rule_RuleTypeID));
					iHelpRules.bind(7, Integer.parseInt(Rule_Order));
					iHelpRules.bind(8, Rule_Ref);
					iHelpRules.bind(9, Integer.parseInt(Rule_Progress));
					iHelpRules.bind(10, Integer.parseInt(Rule_Required));
					iHelpRules.bind(11, Integer.parseInt(Rule_Done));
					iHelpRules.bind(12, Integer.parseInt(Rule_ToDo));
					iHelpRules.bind(13, Integer.parseInt(Rule_RuleCompleted));
					iHelpRules.bind(16, Integer.parseInt(Rule_RuleGroupCompleted));
					iHelpRules.bind(14, Integer.parseInt(Rule_PendingMethodCount));
					iHelpRules.bind(17, Integer.parseInt(Rule_GroupProgress));
					iHelpRules.bind(15, Rule_Description);
					iHelpRules.bind(18, ServerID);
					// The rules row is written before the synthetic element ID is derived, so it
					// keeps the empty ElementID while the learner rows below get the derived one.
					iHelpRules.execute();
	
					// Sentinel title: it stays "pre title" unless a synthetic element is derived
					// below, and only then is an elements row written.
					String ruleTitle = "pre title";
	
					// ==============Fill elements table with Knowledge and Scope
					// elements
					// ==============if elementID is empty, then it's one of the fake
					// elements
					if (Rule_ElementID.equalsIgnoreCase("")) {
	
						// ===================Set the elementID
						if (Rule_RuleTypeID.equalsIgnoreCase("3")) {
							// =========Knowledge
							Rule_ElementID = Rule_UnitID + "__3"; 
							ruleTitle = "Knowledge";
	
						} else if (Rule_RuleTypeID.equalsIgnoreCase("4")) {
							// =========Scope
							Rule_ElementID = Rule_UnitID + "__4"; 
							ruleTitle = "Scope";
						}
					}
	
					// Example: a rule with UnitID "U7", RuleTypeID "3" and no ElementID gets
					// ElementID "U7__3" and an elements row titled "Knowledge" that reuses the
					// rule's Ref; type "4" gives "U7__4" titled "Scope".
					if (!ruleTitle.equalsIgnoreCase("pre title")) {
						// =======Elements
						iHelpElements.prepareForReplace();
						iHelpElements.bind(5, ServerID);
						iHelpElements.bind(1, Rule_ElementID); // ElementID
						iHelpElements.bind(2, Rule_UnitID); // UnitID
						iHelpElements.bind(3, Rule_Ref); // Ref
						iHelpElements.bind(4, ruleTitle); // Title			
						iHelpElements.execute();
	
					}
					// The learner's element link is written for each rule with attributes, so a
					// rule with an empty ElementID and a type other than 3 or 4 links the learner
					// to the element "".
					iHelpLearnerElements.prepareForReplace();
					iHelpLearnerElements.bind(2, Learner_ID);
					iHelpLearnerElements.bind(1, Rule_ElementID);
					iHelpLearnerElements.bind(3, Rule_UnitID); 
					iHelpLearnerElements.bind(4, ServerID);
					iHelpLearnerElements.execute();
	
					// ======rules
					iHelpLearnerRules.prepareForReplace();
					iHelpLearnerRules.bind(1,
							Integer.parseInt(Rule_RuleID));
					iHelpLearnerRules.bind(2, Learner_ID);
					iHelpLearnerRules.bind(3, Rule_ElementID);
					iHelpLearnerRules.bind(4, Rule_UnitID);
					iHelpLearnerRules.bind(6, Integer.parseInt(Rule_Progress));
					iHelpLearnerRules.bind(7,
							Integer.parseInt(Rule_Required));
					iHelpLearnerRules.bind(8, Integer.parseInt(Rule_Done));
					iHelpLearnerRules.bind(9, Integer.parseInt(Rule_ToDo));
					iHelpLearnerRules.bind(10,
							Integer.parseInt(Rule_RuleCompleted));
					iHelpLearnerRules.bind(12,
							Integer.parseInt(Rule_RuleGroupCompleted));
					iHelpLearnerRules.bind(11,
							Integer.parseInt(Rule_PendingMethodCount));
					iHelpLearnerRules.bind(13,
							Integer.parseInt(Rule_GroupProgress));
					iHelpLearnerRules.bind(5, ServerID);
	
					iHelpLearnerRules.execute();
	
				}
	
			}
			// Outside the cancellation check, so progress keeps ticking after cancel; 137 rules
			// publish at x = 0, 10, ..., 130, giving 14 ticks.
			if (x % 10 == 0) {
				publishProgress(x % 10);
			}
		}
		iHelpLearnerElements.close();
		iHelpElements.close();
		iHelpLearnerRules.close();
		iHelpRules.close();
	}

	/**
	 * Creates a local assessment for each Assessment element that is not yet downloaded for this
	 * server and has a positive AssessmentMethodID, records its AssessmentID in NewAssessments and
	 * clears any old signature for the new local row.
	 */
	private void processTotalAssessments() {

		Node RuleGroup;
		NamedNodeMap StandardCategoriesAttrs;
		String Assessment_OverrideCriteria;
		String Assessment_StatusID;
		String Assessment_AssessmentDate;
		String Assessment_LearnerSignatureDate;
		String Assessment_DeadlineDate;
		String Assessment_ActionTaskID;
		String Assessment_Updated;
		String Assessment_SupportingEvidence;
		String Assessment_VisitTypeID;
		String Assessment_TravelTime;
		String Assessment_AssessmentTime;
		String Assessment_AssessorFeedback;
		String Assessment_LearnerFeedback;
		String Assessment_LearnerFeedbackID;
		String Assessment_AssessmentID;
		String Assessment_ref;
		String Assessment_title;
		String Assessment_EvidenceTypeID;
		String Assessment_methodID;

		Log.i(TAG, "/// totalAssessments: " + totalAssessments);
		for (int x = 0; x < totalAssessments; x++) {
			if (!isCancelled()) {
				RuleGroup = listOfAssessments.item(x);
				StandardCategoriesAttrs = RuleGroup.getAttributes();
				if (StandardCategoriesAttrs.getNamedItem("AssessmentID") != null) {
					Assessment_AssessmentID = StandardCategoriesAttrs
							.getNamedItem("AssessmentID").getNodeValue();
				} else {
					Assessment_AssessmentID = "";
				}

				if (StandardCategoriesAttrs
						.getNamedItem("AssessmentMethodID") != null) {
					Assessment_methodID = StandardCategoriesAttrs
							.getNamedItem("AssessmentMethodID")
							.getNodeValue();
				} else {
					Assessment_methodID = "-1";
				}
				// Already-downloaded assessments are left as stored, so local changes to them are
				// kept.
				boolean assessmentDownloaded = assessmentDAO
						.checkIfAssessmentAlreadyDownloaded(
								Assessment_AssessmentID, ServerID);
				int methodId = -1;
				if (!assessmentDownloaded) {

					try {
						methodId = Integer.parseInt(Assessment_methodID);
						if (methodId > 0) {
							Assessment newAssessment = new Assessment();
							newAssessment.OneFileID = Assessment_AssessmentID;

							// EvidenceTypeID is dereferenced without a presence check; its absence
							// throws NullPointerException, which the handler below does not catch,
							// ending the download after the transaction has already committed.
							Assessment_EvidenceTypeID = StandardCategoriesAttrs
									.getNamedItem("EvidenceTypeID")
									.getNodeValue();

							// Added once the method ID is positive; a later number-parse failure
							// skips the assessment but leaves its ID in the list.
							NewAssessments.add(newAssessment.OneFileID);
							newAssessment.serverID = ServerID;
							if (StandardCategoriesAttrs.getNamedItem("Ref") != null) {
								Assessment_ref = StandardCategoriesAttrs
										.getNamedItem("Ref").getNodeValue();
							} else {
								Assessment_ref = "";
							}
							newAssessment.AssessmentRef = Assessment_ref;
							newAssessment.setAssessmentMethod(Integer
									.parseInt(Assessment_methodID));

							if (StandardCategoriesAttrs.getNamedItem("Title") != null) {
								Assessment_title = StandardCategoriesAttrs
										.getNamedItem("Title").getNodeValue();
							} else {
								Assessment_title = "";
							}
							newAssessment.AssessmentTitle = Assessment_title;

							if (StandardCategoriesAttrs
									.getNamedItem("OverrideCriteria") != null) {
								Assessment_OverrideCriteria = StandardCategoriesAttrs
										.getNamedItem("OverrideCriteria")
										.getNodeValue();
							} else {
								Assessment_OverrideCriteria = "";
							}

							if (StandardCategoriesAttrs.getNamedItem("StatusID") != null) {
								Assessment_StatusID = StandardCategoriesAttrs
										.getNamedItem("StatusID").getNodeValue();
							} else {
								Assessment_StatusID = "";
							}

							if (StandardCategoriesAttrs
									.getNamedItem("AssessmentDate") != null) {
								Assessment_AssessmentDate = StandardCategoriesAttrs
										.getNamedItem("AssessmentDate")
										.getNodeValue();
							} else {
								Assessment_AssessmentDate = "";
							}
							newAssessment.AssessmentDate = Assessment_AssessmentDate;

							if (StandardCategoriesAttrs
									.getNamedItem("LearnerDate") != null) {
								Assessment_LearnerSignatureDate = StandardCategoriesAttrs
										.getNamedItem("LearnerDate")
										.getNodeValue();
							} else {
								Assessment_LearnerSignatureDate = "";
							}
							newAssessment.learnerSignatureDate = Assessment_LearnerSignatureDate;

							if (StandardCategoriesAttrs
									.getNamedItem("DeadlineDate") != null) {
								Assessment_DeadlineDate = StandardCategoriesAttrs
										.getNamedItem("DeadlineDate")
										.getNodeValue();
							} else {
								Assessment_DeadlineDate = "";
							}
							newAssessment.AssessmentDeadline = Assessment_DeadlineDate;

							if (StandardCategoriesAttrs
									.getNamedItem("ActionTaskID") != null) {
								Assessment_ActionTaskID = StandardCategoriesAttrs
										.getNamedItem("ActionTaskID")
										.getNodeValue();
							} else {
								Assessment_ActionTaskID = "0";
							}
							// ActionTaskID, VisitTypeID, TravelTime and AssessmentTime default to
							// "0" and must be numeric, otherwise the handler below logs and skips
							// this assessment.
							newAssessment.ActionTaskID = Integer
									.parseInt(Assessment_ActionTaskID);

							if (StandardCategoriesAttrs.getNamedItem("Updated") != null) {
								Assessment_Updated = StandardCategoriesAttrs
										.getNamedItem("Updated").getNodeValue();
							} else {
								Assessment_Updated = "";
							}
							newAssessment.Updated = Assessment_Updated;

							if (StandardCategoriesAttrs
									.getNamedItem("SupportingEvidence") != null) {
								Assessment_SupportingEvidence = StandardCategoriesAttrs
										.getNamedItem("SupportingEvidence")
										.getNodeValue();
							} else {
								Assessment_SupportingEvidence = "";
							}

							newAssessment.AssessmentTypedEvidence = Assessment_SupportingEvidence;

							if (StandardCategoriesAttrs
									.getNamedItem("VisitTypeID") != null) {
								Assessment_VisitTypeID = StandardCategoriesAttrs
										.getNamedItem("VisitTypeID")
										.getNodeValue();
							} else {
								Assessment_VisitTypeID = "0";
							}
							newAssessment.AssessmentVisitType = Integer
									.parseInt(Assessment_VisitTypeID);

							if (StandardCategoriesAttrs.getNamedItem("TravelTime") != null) {
								Assessment_TravelTime = StandardCategoriesAttrs
										.getNamedItem("TravelTime")
										.getNodeValue();
							} else {
								Assessment_TravelTime = "0";
							}
							newAssessment.AssessmentTravelTime = Integer
									.parseInt(Assessment_TravelTime);

							if (StandardCategoriesAttrs
									.getNamedItem("AssessmentTime") != null) {
								Assessment_AssessmentTime = StandardCategoriesAttrs
										.getNamedItem("AssessmentTime")
										.getNodeValue();
							} else {
								Assessment_AssessmentTime = "0";
							}
							newAssessment.AssessmentTime = Integer
									.parseInt(Assessment_AssessmentTime);

							if (StandardCategoriesAttrs
									.getNamedItem("AssessorFeedback") != null) {
								Assessment_AssessorFeedback = StandardCategoriesAttrs
										.getNamedItem("AssessorFeedback")
										.getNodeValue();
							} else {
								Assessment_AssessorFeedback = "";
							}
							newAssessment
									.setAssessorFeedback(Assessment_AssessorFeedback);

							if (StandardCategoriesAttrs
									.getNamedItem("LearnerFeedback") != null) {
								Assessment_LearnerFeedback = StandardCategoriesAttrs
										.getNamedItem("LearnerFeedback")
										.getNodeValue();
							} else {
								Assessment_LearnerFeedback = "";
							}
							newAssessment.AssessmentFeedbackToLearner = Assessment_LearnerFeedback;

							if (StandardCategoriesAttrs
									.getNamedItem("LearnerFeedbackID") != null) {
								Assessment_LearnerFeedbackID = StandardCategoriesAttrs
										.getNamedItem("LearnerFeedbackID")
										.getNodeValue();
							} else {
								Assessment_LearnerFeedbackID = "";
							}
							newAssessment.LearnerFeedbackID = Assessment_LearnerFeedbackID;

							// Assessor feedback takes precedence: with AssessorFeedback "Good
							// work" and LearnerFeedback "Thanks", the stored feedback to learner
							// becomes empty.
							if (!newAssessment.getAssessorFeedback().equals("")) {
								newAssessment.AssessmentFeedbackToLearner = "";
							}

							newAssessment.AssessmentType = "offline";
							newAssessment.learner_ID = Learner_ID;

							// Only "1" means a whole-assessment record; any other value, including
							// "2" or empty, is stored as per-criteria.
							if (Assessment_EvidenceTypeID.equalsIgnoreCase("1")) {

								newAssessment.PerCriteriaAssessment = false;
							} else {
								newAssessment.PerCriteriaAssessment = true;
							}

							// EvidenceHtml is stored as an integer flag, 0 when absent; a
							// non-numeric value skips the assessment through the handler below.
							if (StandardCategoriesAttrs.getNamedItem("EvidenceHtml") != null){
								int node = Integer
										.parseInt(StandardCategoriesAttrs
												.getNamedItem("EvidenceHtml")
												.getNodeValue());
								newAssessment.evidenceHtml = node;
							}else{
								newAssessment.evidenceHtml = 0;
							}
							
							long mRowID = assessmentDAO.createAssessment(
									newAssessment,
									OneFileID,
									Assessment_StatusID,
									Assessment_OverrideCriteria);

							// createAssessment returning -1 is treated as a failed insert and only
							// logged; any other value is the new local row ID.
							if ((int) mRowID == -1) {
								Log.e(TAG, "Error inserting Assessment!");
							} else {
								Log.i(TAG, "Inserting Assessment: " + mRowID);
								deleteExistingSignatureRecord((int) mRowID);
							}
						}
					} catch (NumberFormatException e) {
						Log.e(TAG, "Error Parsing Assessment");
					}

				}
			}
			// Outside the cancellation check, so one tick is published per Assessment element,
			// created, skipped or cancelled.
			publishProgress(x);
		}
		
	}

	/**
	 * Removes the signature image and signature record for a local assessment ID; the file path is
	 * the directory path with the ID and ".png" appended directly, so ID 57 gives
	 * app_signatures57.png, and a missing file is simply not deleted.
	 */
	private void deleteExistingSignatureRecord(Integer AssessmentID) {

		ContextWrapper cw = new ContextWrapper(callback.getAppContext());
		File directory = cw.getDir("signatures", Context.MODE_PRIVATE);
		File signatureFile = new File(directory.getAbsolutePath()
				+ AssessmentID + ".png");
		signatureFile.delete();
		assessmentDAO.deleteSignatureRecord(AssessmentID, ServerID);

	}

	/**
	 * Attaches AssessmentRule elements to assessments created in this run: each rule is linked to
	 * the local assessment, and a non-empty Evidence attribute is also stored as per-criteria
	 * written evidence for the assessment's learner.
	 */
	private void processTotalAssessmentRules() {
		int x;
		Node AssessmentRule;
		NamedNodeMap StandardCategoriesAttrs;
		String AR_RuleID;
		String AR_RuleEvidence;
		String AR_AssessmentID;
		for (x = 0; x < totalAssessmentRules; x++) {
			if (!isCancelled()) {
				Log.e(TAG, "Processing assessment rule");
				AssessmentRule = listOfAssessmentRules.item(x);
				StandardCategoriesAttrs = AssessmentRule.getAttributes();
				if (StandardCategoriesAttrs.getNamedItem("RuleID") != null) {
					AR_RuleID = StandardCategoriesAttrs.getNamedItem("RuleID")
							.getNodeValue();
				} else {
					AR_RuleID = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("Evidence") != null) {
					AR_RuleEvidence = StandardCategoriesAttrs
							.getNamedItem("Evidence").getNodeValue();
				} else {
					AR_RuleEvidence = "";
				}
				if (StandardCategoriesAttrs.getNamedItem("AssessmentID") != null) {
					AR_AssessmentID = StandardCategoriesAttrs
							.getNamedItem("AssessmentID").getNodeValue();
				} else {
					AR_AssessmentID = "";
				}
				// Rules for assessments not created in this run are ignored, so stored assessments
				// keep their existing rules.
				if (NewAssessments.contains(AR_AssessmentID)) {

					String AssessmentIDAsString = assessmentDAO
							.getLocalAssessmentIDFromOneFileID(AR_AssessmentID,
									Integer.toString(ServerID));

					// An empty local ID means no assessment was created for this server ID, so the
					// rule is skipped.
					if (!AssessmentIDAsString.equals("")) {
						Integer AssessmentID = Integer
								.parseInt(AssessmentIDAsString);
						Log.e(TAG, "Adding assessment rule");
						// RuleID must be numeric; an absent RuleID becomes "" and throws here,
						// ending the download through callWS.
						assessmentDAO.insertOrUpdateAssessmentRules(AssessmentID,
								Integer.parseInt(AR_RuleID), ServerID);

						// ========Per Criteria Written Evidence
						if (!AR_RuleEvidence.equalsIgnoreCase("")) {
							String serverID = Integer.toString(ServerID);
							// The learner comes from the local assessment, not from this task's
							// learner field.
							String LearnerID = dbHelper.getLearnerIdFromAssessment(AssessmentIDAsString, serverID);

							assessmentDAO.insertPCWrittenEvidence(LearnerID, AR_RuleID, serverID, AR_RuleEvidence, AssessmentIDAsString);
						}
					}
				}
			}
			// Outside the cancellation check, so one tick is published per AssessmentRule element.
			publishProgress(x);
		}
	}

	/**
	 * Creates an "Online" evidence row for each PerCriteriaEvidence element and then ties it to
	 * the server EvidenceID; unlike processEvidence it does not check for an existing row first,
	 * and it publishes no progress.
	 */
	private void processTotalPerCriteriaEvidences() {

		Node AssessmentPCEvidence;
		NamedNodeMap PCEvidenceAttrs;
		String AR_EvidenceID;
		EvidenceDAO evidenceDAO = new EvidenceDAO(callback.getAppContext());
		for (int x = 0; x < totalPerCriteriaEvidences; x++) {
			if (!isCancelled()) {
				AssessmentPCEvidence = PerCriteriaEvidences.item(x);
				PCEvidenceAttrs = AssessmentPCEvidence.getAttributes();
				if (PCEvidenceAttrs.getNamedItem("EvidenceID") != null) {
					AR_EvidenceID = PCEvidenceAttrs.getNamedItem("EvidenceID")
							.getNodeValue();
				} else {
					AR_EvidenceID = "";
				}

				String description;

				if (PCEvidenceAttrs.getNamedItem("Description") != null) {
					description = PCEvidenceAttrs.getNamedItem("Description").getNodeValue();
				} else {
					description = "";
				}

				// The row is created before the EvidenceID is parsed, so a non-numeric or absent
				// EvidenceID leaves the new row without a server ID when the parse throws.
				int mRowID = (int) evidenceDAO.createEvidence(description,
						"Online",
						0, ServerID, OneFileID, 0L);
				
				int eviID = Integer.parseInt(AR_EvidenceID);

				// Associates the new local row with the server EvidenceID, which
				// processTotalPerCriteriaAssessmentEvidences later uses to find it.
				evidenceDAO.updateEvidenceToOnline(mRowID, eviID, ServerID);

			}
		}

	}

	/**
	 * Links per-criteria evidence to assessment rules: for each PerCriteriaAssessmentEvidence it
	 * resolves the local assessment, its learner and the local evidence row from server IDs, sets
	 * the learner on the evidence and records the rule link; it publishes no progress.
	 */
	private void processTotalPerCriteriaAssessmentEvidences() {
		Node AssessmentPCEvidence;
		NamedNodeMap PCEvidenceAttrs;
		String AR_EvidenceID;
		String AR_AssessmentID;
		String AR_RuleID;
		EvidenceDAO evidenceDAO = new EvidenceDAO(callback.getAppContext());
		for (int x = 0; x < totalPerCriteriaAssessmentEvidences; x++) {
			if (!isCancelled()) {
				AssessmentPCEvidence = PerCriteriaAssessmentEvidences.item(x);
				PCEvidenceAttrs = AssessmentPCEvidence.getAttributes();
				if (PCEvidenceAttrs.getNamedItem("AssessmentID") != null) {
					AR_AssessmentID = PCEvidenceAttrs
							.getNamedItem("AssessmentID").getNodeValue();
				} else {
					AR_AssessmentID = "";
				}
				if (PCEvidenceAttrs.getNamedItem("EvidenceID") != null) {
					AR_EvidenceID = PCEvidenceAttrs.getNamedItem("EvidenceID")
							.getNodeValue();
				} else {
					AR_EvidenceID = "";
				}
				if (PCEvidenceAttrs.getNamedItem("RuleID") != null) {
					AR_RuleID = PCEvidenceAttrs.getNamedItem("RuleID").getNodeValue();
				} else {
					AR_RuleID = "";
				}

				String serverID = Integer.toString(ServerID);
				// Relies on the assessment having been created earlier in this run or in a
				// previous one; the learner lookup then uses the local assessment ID.
				String AssessmentIDAsString = assessmentDAO.getLocalAssessmentIDFromOneFileID(AR_AssessmentID, serverID);
				String LearnerID = dbHelper.getLearnerIdFromAssessment(AssessmentIDAsString, serverID);
				String localEviID = evidenceDAO.getLocalEvidenceIDFromOneFileID(
						AR_EvidenceID, serverID);
				
				// LearnerID must be a numeric string, otherwise Integer.parseInt throws and ends
				// the download; the evidence is addressed here by its server EvidenceID.
				evidenceDAO.updateLearnerIdOnEvidence(Integer.parseInt(LearnerID), Integer.parseInt(AR_EvidenceID), Integer.parseInt(serverID));
				
				// The link takes the local evidence ID but the server AssessmentID.
				assessmentDAO.addPerCriteriaEvidence(LearnerID, AR_RuleID,
						localEviID, serverID, AR_AssessmentID);

			}
		}
	}

	/**
	 * Inserts assessment_secondary_methods rows for SecondaryMethod elements whose AssessmentID is
	 * in NewAssessments, binding 1 the local assessment ID, 3 the method ID string and 4 the
	 * server; assessments stored before this run are skipped.
	 */
	private void processSecordaryMethods() {
		int x;
		Node SecondaryMethod;
		NamedNodeMap StandardAttrs;
		DatabaseUtils.InsertHelper iHelpSecondaryMethods = new DatabaseUtils.InsertHelper(
				dbHelper.getDB(), "assessment_secondary_methods");
		String SM_MethodID;
		String SM_AssessmentID;

		for (x = 0; x < SecondaryMethods; x++) {
			if (!isCancelled()) {
				SecondaryMethod = listOfSecondaryMethods.item(x);
				StandardAttrs = SecondaryMethod.getAttributes();

				if (StandardAttrs.getNamedItem("AssessmentMethodID") != null) {
					SM_MethodID = StandardAttrs.getNamedItem(
							"AssessmentMethodID").getNodeValue();
				} else {
					SM_MethodID = "";
				}

				if (StandardAttrs.getNamedItem("AssessmentID") != null) {
					SM_AssessmentID = StandardAttrs.getNamedItem("AssessmentID")
							.getNodeValue();
				} else {
					SM_AssessmentID = "";
				}
				if (NewAssessments.contains(SM_AssessmentID)) {

					String AssessmentIDAsString = assessmentDAO
							.getLocalAssessmentIDFromOneFileID(SM_AssessmentID,
									Integer.toString(ServerID));
					// An empty local ID means no assessment was created for that server ID, so
					// nothing is inserted.
					if (!AssessmentIDAsString.equals("")) {
					Integer _id = Integer.parseInt(AssessmentIDAsString);

					iHelpSecondaryMethods.prepareForInsert();
					iHelpSecondaryMethods.bind(1, _id);
					iHelpSecondaryMethods.bind(3, SM_MethodID);
					iHelpSecondaryMethods.bind(4, ServerID);
					iHelpSecondaryMethods.execute();
					}
				}
				// Inside the cancellation check, so cancelled iterations publish nothing.
				publishProgress(x);
			}
		}
		iHelpSecondaryMethods.close();
	}

	/**
	 * Runs on the UI thread for each publishProgress call and advances the caller's bar by one
	 * step, whatever the value, except for -1, which is used as a marker that must not move the
	 * bar.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values[0] == null || values[0] != -1) {
			super.onProgressUpdate(values);
			callback.updateTransferBar(1);
		}
	}

	/**
	 * Shows "Cancelled!" in red; syncNextItemCallBack is not called on this path.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		callback.updatePercentField("Cancelled!");
		callback.updatePercentFieldTextColor(Color.RED);
	}

	/**
	 * Runs after doInBackground returns, including after reported errors, showing the title with
	 * "Completed." on a new line and asking the callback to start the next queued item.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		callback.updatePercentField(Title + " \nCompleted.");
		callback.syncNextItemCallBack();
	}

}
