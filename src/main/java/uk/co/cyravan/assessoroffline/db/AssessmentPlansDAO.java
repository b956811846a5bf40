/*
 * Reads and writes the app's local SQLCipher database for assessment plans, plan tasks,
 * learner-form links, forms, logs, evidence placeholders, reviews, visits and plan templates. The
 * constructor takes the shared OneFileDbAdapter and opens the database file if needed, and every
 * method then works through DBAdapter.getDB(). Saving a log runs in steps: saveLogs checks for an
 * existing log, saveAttachments rewrites attachment IDs in the XML to local evidence row ids,
 * createNewLog inserts the log and stores its row id in the static id field, and then
 * saveCustomDataLog or the private saveLogs links that id to its owner. Callers must close the
 * cursors that are returned.
 */
package uk.co.cyravan.assessoroffline.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.assessment.formlog.LearnerForms;
import uk.co.cyravan.assessoroffline.assessment.plans.ActionPlanTasks;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentPlan;
import uk.co.cyravan.assessoroffline.formsAndLogs.FormXMLData;
import uk.co.cyravan.assessoroffline.formsAndLogs.LogXMLData;
import uk.co.cyravan.assessoroffline.user.User;

public class AssessmentPlansDAO {

	/**
	 * Log tag for the info messages written by this class.
	 */
	private final String TAG = "AssessmentPlansDAO";
	/**
	 * Shared adapter from OneFileDbAdapter.getInstance. Every method reaches the database through
	 * its getDB(), so the database must already be open, and the constructor makes sure of that.
	 */
	private OneFileDbAdapter DBAdapter;
	private Context context;
	/**
	 * This field is static, so every instance shares it and it keeps its value between calls.
	 * createNewLog overwrites it with the logs row _id it finds. If that lookup returns no rows,
	 * the value from an earlier call, or null before any call, is passed on unchanged.
	 */
	public static Integer id = null;

	/**
	 * Gets the shared adapter and makes sure its database is open, so later methods can call
	 * getDB() straight away.
	 */
	public AssessmentPlansDAO(Context context) {
		// Class for querying the database and inserting data into the database.
		this.context = context;
		try {
			// getInstance can throw UnsatisfiedLinkError while SQLCipher's native libraries are
			// not loaded yet. The catch loads them with SQLiteDatabase.loadLibs and asks again,
			// and a second failure is not caught.
			DBAdapter = OneFileDbAdapter.getInstance(context);

		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(context);
			DBAdapter = OneFileDbAdapter.getInstance(context);
		}

		// Opening only when the database is closed avoids reopening the adapter that other
		// instances already share.
		if (DBAdapter.isOpen()) {
			// Do nothing.
		} else {
			openDBConnection();
		}
	}

	/**
	 * Opens onefile.db in the app's internal files directory through the adapter. If the first
	 * attempt throws UnsatisfiedLinkError, it loads the native libraries and tries once more.
	 */
	private void openDBConnection() {
		// Open database connection.

		try {
			// Get path
			String dbPath = context.getFilesDir() + "/onefile.db";
			DBAdapter.openDatabase(dbPath);
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(context);
			String dbPath = context.getFilesDir() + "/onefile.db";
			DBAdapter.openDatabase(dbPath);
		}
	}

	/**
	 * True when at least one assessment_plans row has the given onefile_id. The cursor is closed
	 * on both branches before the method returns.
	 */
	public boolean checkAssessmenPlanExists(Integer oneFileID) {
		// Check if assessment plan exists based on the OneFile ID.
		boolean planExists;
		// A null oneFileID throws NullPointerException here, because Integer.toString takes a
		// primitive int and the argument is unboxed.
		String[] params = { Integer.toString(oneFileID) };
		String assessmentPlanQuery = "SELECT _id FROM assessment_plans ap WHERE ap.onefile_id = ?";
		Cursor cursor = DBAdapter.getDB().rawQuery(assessmentPlanQuery, params);
		// return true if records
		if (cursor.getCount() > 0) {
			cursor.close();
			planExists = true;

		} else {
			cursor.close();
			planExists = false;
		}

		return planExists;
	}

	/**
	 * Inserts the plan only when no assessment_plans row has its onefile_id yet, and leaves an
	 * existing row as it is. In both cases it then looks up the local _id of the row matching
	 * onefile_id, server_id, learnerID and assessorID and returns it. Callers use that local id to
	 * attach tasks, forms and evidence.
	 */
	public Integer insertOrUpdateAssessmentPlan(AssessmentPlan AssessPlan) {

		if (!entryExists(AssessPlan.getOneFileID(), "assessment_plans",
				"onefile_id")) {
			String insertPlanQuery = "INSERT INTO assessment_plans (title, onefile_id, learner_feedback,"
					+ " assessor_feedback, issues_arising, visit_type, date_set, date_of_next_plan, assessor_name,"
					+ " learner_name, learnerID , assessor_sign_date, learner_sign_date, server_id, status, assessorID, outcome_id, assessor_feedback_id, learner_feedback_id, assessor_signature, learner_signature, mobileVisitID, modeID)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement(
					insertPlanQuery);
			// Dates are stored as text in this pattern with the English locale, so the digits and
			// separators do not change with the device language.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			sqlStatement.bindString(1, AssessPlan.getTitle());
			sqlStatement.bindLong(2, AssessPlan.getOneFileID());
			sqlStatement.bindString(3, AssessPlan.getLearnerFeedback());
			sqlStatement.bindString(4, AssessPlan.getAssessorFeedback());
			sqlStatement.bindString(5, AssessPlan.getIssuesArising());
			sqlStatement.bindLong(6, AssessPlan.getVisitType());
			sqlStatement.bindString(7,
					dateFormat.format(AssessPlan.getPlanDate()));
			sqlStatement.bindString(8,
					dateFormat.format(AssessPlan.getNextPlanDate()));
			sqlStatement.bindString(9, AssessPlan.getAssessorName());
			sqlStatement.bindString(10, AssessPlan.getLearnerName());
			sqlStatement.bindLong(11, AssessPlan.getLearnerID());

			// A signed date is null when that party has not signed yet. The column then gets an
			// empty string instead of a formatted date.
			if (AssessPlan.getAssessorSignedDate() == null) {
				sqlStatement.bindString(12, "");
			} else {
				sqlStatement.bindString(
						12,
						dateFormat.format(AssessPlan.getAssessorSignedDate()));
			}
			if (AssessPlan.getLearnerSignedDate() == null) {
				sqlStatement.bindString(13, "");
			} else {
				sqlStatement.bindString(
						13,
						dateFormat.format(AssessPlan.getLearnerSignedDate()));
			}

			sqlStatement.bindLong(14, AssessPlan.getServerID());

			// The status column is always written as 0 for a newly inserted plan.
			sqlStatement.bindLong(15, 0);
			sqlStatement.bindLong(16, AssessPlan.getAssessorID());
			sqlStatement.bindLong(17, AssessPlan.getOutcomeSelected());
			sqlStatement.bindLong(18, AssessPlan.getAssessorFeedbackID());
			sqlStatement.bindLong(19, AssessPlan.getLearnerFeedbackID());
			sqlStatement.bindString(20, AssessPlan.getAssessorSignature());
			sqlStatement.bindString(21, AssessPlan.getLearnerSignature());
			Log.i(TAG,
					"/// SAVING VISIT ID AS : "
							+ AssessPlan.getMobileVisitID());
			sqlStatement.bindLong(22, AssessPlan.getMobileVisitID());
			sqlStatement.bindLong(23, AssessPlan.getModeID());

			runAndCloseSQLStatement(sqlStatement);

		}

		// The lookup runs after the optional insert, so it finds the row whether it was just
		// created or already there.
		String[] PlanParams = {
				Integer.toString(AssessPlan.getOneFileID()),
				Integer.toString(AssessPlan.getServerID()),
				Integer.toString(AssessPlan.getLearnerID()),
				Integer.toString(AssessPlan.getAssessorID()) };

		String plansQuery = "SELECT ap._id FROM assessment_plans ap WHERE ap.onefile_id = ?"
				+ " AND ap.server_id = ?" + " AND ap.learnerID = ?"
				+ " AND ap.assessorID = ?";

		Cursor cursor = DBAdapter.getDB()
				.rawQuery(plansQuery, PlanParams);
		// This local id hides the static field of the same name, so the method leaves that field
		// unchanged. It returns -1 when no row matches all four keys.
		Integer id = -1;
		if (cursor.getCount() > 0) {

			// When several rows match, the loop steps through all of them and keeps the _id of the
			// last row the cursor returns.
			for (int x = 0; x < cursor.getCount(); x++) {

				cursor.moveToNext();
				id = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		}
		cursor.close();
		return id;

	}

	/**
	 * Inserts the task only when no assessment_plan_tasks row has its action plan task ID as
	 * onefile_id, and leaves existing tasks unchanged. The hidden column is always 0 for a new
	 * row.
	 */
	public void insertOrUpdateActionPlanTasks(ActionPlanTasks APT) {

		if (!entryExists(APT.getActionPlanTaskID(), "assessment_plan_tasks",
				"onefile_id")) {
			String insertPlanTaskQuery = "INSERT INTO assessment_plan_tasks (onefile_id, primary_assessment_method,"
					+ " unit_out_comes, description, server_id, type_id, plan_id,"
					+ "assessment_template_id, assessment_template_standard_id, evidence_type_id,"
					+ " question_bank_id, hidden,element_ids, unit_ids, selected_units_elements, startedByID, datStart, datDue)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement(
					insertPlanTaskQuery);

			sqlStatement.bindLong(1, APT.getActionPlanTaskID());
			sqlStatement.bindLong(2, APT.getMethodID());
			sqlStatement.bindString(3, APT.getUnitOutComes());
			sqlStatement.bindString(4, APT.getDescription());
			sqlStatement.bindLong(5, APT.getServerId());
			sqlStatement.bindLong(6, APT.getTypeID());
			sqlStatement.bindLong(7, APT.getActionPlanID());
			sqlStatement.bindLong(8, APT.getTemplateID());
			sqlStatement.bindLong(9, APT.getTemplateStandardID());
			sqlStatement.bindLong(10, APT.getEvidenceTypeID());
			sqlStatement.bindLong(11, APT.getMethodFormID());
			sqlStatement.bindLong(12, 0);
			sqlStatement.bindString(13, APT.getElementIDs());
			sqlStatement.bindString(14, APT.getUnitIDs());
			// selected_units_elements takes the unit IDs and the element IDs, turns their commas
			// into spaces, and joins the two strings with nothing between them. For example, units
			// "3,4" and an empty element string give "3 4".
			sqlStatement.bindString(
					15,
					APT.getUnitIDs().replace(",", " ")
							+ APT.getElementIDs().replace(",", " "));
			sqlStatement.bindLong(16, APT.getStartedBy());
			// The start and due dates are stored in the toString form of the objects the task
			// returns, not in the pattern the plan insert uses.
			sqlStatement.bindString(17, APT.getStartDate().toString());
			sqlStatement.bindString(18, APT.getDueDate().toString());
			Log.i(TAG, "/// APT.getStartDate: " + APT.getStartDate().toString());
			Log.i(TAG, "/// APT.getDueDate: " + APT.getDueDate().toString());

			runAndCloseSQLStatement(sqlStatement);
		}
	}

	/**
	 * Replaces the stored learner-form links in tableName by deleting the user's existing rows and
	 * then inserting each entry that is not already present. For an assessor, the delete covers
	 * every learner that assesses links to that assessor on the first entry's server. For a
	 * learner, it covers rows whose learner_id equals the assessorID argument. Any other user type
	 * deletes nothing. The table name is concatenated into the SQL, so the table must have
	 * learner_id, form_id and server_id columns.
	 */
	public void insertOrUpdateLearnerForms(LearnerForms[] learnerFormsList,
			String tableName, Integer assessorID, Integer userType) {

		if (userType.equals(User.ASSESSOR)) {
			String deleteLearnerFormStatement = "DELETE FROM "
					+ tableName
					+ " WHERE learner_id IN (SELECT a.learner_ID FROM assesses a "
					+ "WHERE a.assessor_ID = ? AND a.serverID = ?)";
			SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement(
					deleteLearnerFormStatement);
			sqlStatement.bindLong(1, assessorID);
			// The server ID comes from the first array element, so for an assessor an empty array
			// throws ArrayIndexOutOfBoundsException here.
			sqlStatement.bindLong(2,
					learnerFormsList[0].serverID);
			runAndCloseSQLStatement(sqlStatement);
		} else if (userType.equals(User.LEARNER)) {
			String deleteLearnerFormStatement = "DELETE FROM " + tableName
					+ " WHERE learner_id = ?";
			SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement(
					deleteLearnerFormStatement);
			// For a learner, the assessorID argument holds the id whose rows are removed.
			sqlStatement.bindLong(1, assessorID);
			runAndCloseSQLStatement(sqlStatement);
		}

		for (int x = 0; x < learnerFormsList.length; x++) {

			String[] params = {
					Integer.toString(learnerFormsList[x].formID),
					Integer.toString(learnerFormsList[x].learnerID),
					Integer.toString(learnerFormsList[x].serverID) };

			// The check matches form_id, learner_id and server_id together, so an array that holds
			// the same triple twice still produces only one row.
			String learnerFormQuery = "SELECT x._id FROM "
					+ tableName
					+ " x WHERE x.form_id = ? AND x.learner_id = ? AND x.server_id = ?";

			Cursor cursor = DBAdapter.getDB()
					.rawQuery(learnerFormQuery, params);
			// entry not found
			if (cursor.getCount() == 0) {
				String insertLearnerFormsStatement = "INSERT INTO "
						+ tableName
						+ " (learner_id, form_id, server_id)"
						+ " VALUES (?, ?, ?)";

				SQLiteStatement sqlStatement = DBAdapter.getDB()
						.compileStatement(insertLearnerFormsStatement);
				sqlStatement.bindLong(1, learnerFormsList[x].learnerID);
				sqlStatement.bindLong(2, learnerFormsList[x].formID);
				sqlStatement.bindLong(3,
						learnerFormsList[x].serverID);

				runAndCloseSQLStatement(sqlStatement);
			}

			// The cursor is closed after the optional insert, whether or not a row was added.
			cursor.close();
		}
	}

	/**
	 * Inserts one forms row from the form data without checking for an existing row. saveForm
	 * makes that check before calling this method.
	 */
	public void createNewForm(FormXMLData form) {

		SQLiteStatement sqlStatement = DBAdapter
				.getDB()
				.compileStatement(
						"INSERT INTO forms (form_id, formXML, title, server_id,publish_option_id,persistData) VALUES (?, ?, ?, ?, ?, ?)");
		sqlStatement.bindLong(1, form.getFormID());
		sqlStatement.bindString(2, form.getXMLCode());
		sqlStatement.bindString(3, form.getFormTitle());
		sqlStatement.bindLong(4, form.getServerID());
		sqlStatement.bindLong(5, form.getPublishOptionID());
		sqlStatement.bindLong(6, form.getPersistData());
		runAndCloseSQLStatement(sqlStatement);

	}

	/**
	 * Inserts the log into logs, finds a local _id by form_id and server_id, and passes it to the
	 * table-specific linking step. A tableName of exactly "custom_data_logs_table" selects
	 * saveCustomDataLog with userID. Any other name selects the private saveLogs, which updates
	 * rows in tableName keyed by columnName.
	 */
	public void createNewLog(LogXMLData log, String tableName,
			String columnName, String assesOrRevTableName, Integer userID) {

		SQLiteStatement sqlStatement = DBAdapter
				.getDB()
				.compileStatement(
						"INSERT INTO logs (log_id, form_id, logXML, server_id, log_title, type_id, publish_point_id)"
								+ " VALUES (?, ?, ?, ?, ?, ?, ?)");
		sqlStatement.bindLong(1, log.getLogID());
		sqlStatement.bindLong(2, log.getFormID());
		sqlStatement.bindString(3, log.getXMLCode());
		sqlStatement.bindLong(4, log.getServerID());
		sqlStatement.bindString(5, log.getName());
		sqlStatement.bindLong(6, log.getTypeID());
		sqlStatement.bindLong(7, log.getPublishPointID());
		runAndCloseSQLStatement(sqlStatement);

		String[] params = { Integer.toString(log.getFormID()),
				Integer.toString(log.getServerID()) };
		Cursor cursor = DBAdapter
				.getDB()
				.rawQuery(
						"SELECT l._id FROM logs l WHERE l.form_id = ? AND l.server_id = ?",
						params);

		// When several logs share the form and server, the last row the cursor returns wins. The
		// result goes into the static id field, not a local variable.
		if (cursor.getCount() > 0) {

			for (int x = 0; x < cursor.getCount(); x++) {

				cursor.moveToNext();
				id = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		}
		cursor.close();

		if (tableName.equals("custom_data_logs_table")) {
			saveCustomDataLog(log, tableName, id, userID);

		} else {
			saveLogs(log, tableName, columnName, assesOrRevTableName, id);
		}

	}

	/**
	 * Does nothing when id is null. Otherwise it uses InsertHelper to insert a row into tableName
	 * holding the form, the local log id, the user, the learner, the upload flag and the rejected
	 * flag. Columns are looked up by name, so the table needs all of them.
	 */
	private void saveCustomDataLog(LogXMLData log, String tableName,
			Integer id, Integer userID) {

		if (id != null) {
			DatabaseUtils.InsertHelper iHelpCustomDataLog = new DatabaseUtils.InsertHelper(
					DBAdapter.getDB(), tableName);
			iHelpCustomDataLog.prepareForInsert();

			iHelpCustomDataLog.bind(
					iHelpCustomDataLog.getColumnIndex("form_id"),
					log.getFormID());
			iHelpCustomDataLog.bind(
					iHelpCustomDataLog.getColumnIndex("log_id"), id);
			iHelpCustomDataLog.bind(iHelpCustomDataLog.getColumnIndex("userID"),
					userID);
			iHelpCustomDataLog.bind(
					iHelpCustomDataLog.getColumnIndex("learner_id"),
					log.getLearnerID());
			iHelpCustomDataLog.bind(
					iHelpCustomDataLog.getColumnIndex("sync_ready"),
					getUploadIntFromBoolean(log.getUplaodReady()));
			iHelpCustomDataLog.bind(
					iHelpCustomDataLog.getColumnIndex("rejected"),
					log.getRejected());

			iHelpCustomDataLog.execute();
			iHelpCustomDataLog.close();

			// Only logs of type 5 or 7 also get a custom_form_feedback row. That row holds the IV
			// and user messages with their IDs and points back to the same log through
			// local_log_id.
			if (log.getTypeID() == 5 || log.getTypeID() == 7) {
				DatabaseUtils.InsertHelper iHelpCustomFormMessages = new DatabaseUtils.InsertHelper(
						DBAdapter.getDB(), "custom_form_feedback");
				iHelpCustomFormMessages.prepareForInsert();
				iHelpCustomFormMessages.bind(
						iHelpCustomFormMessages.getColumnIndex("IV_message"),
						log.getIVMessage());
				iHelpCustomFormMessages.bind(
						iHelpCustomFormMessages
								.getColumnIndex("IV_message_id"),
						log.getIVMessageID());
				iHelpCustomFormMessages.bind(
						iHelpCustomFormMessages.getColumnIndex("user_message"),
						log.getUserMessage());
				iHelpCustomFormMessages.bind(
						iHelpCustomFormMessages
								.getColumnIndex("user_message_id"),
						log.getUserMessageID());
				iHelpCustomFormMessages.bind(
						iHelpCustomFormMessages.getColumnIndex("local_log_id"),
						id);
				iHelpCustomFormMessages.execute();
				iHelpCustomFormMessages.close();

			}
		}
	}

	/**
	 * Maps true to 1 and false to 0 for integer columns such as sync_ready. A null argument throws
	 * NullPointerException when it is unboxed.
	 */
	public Integer getUploadIntFromBoolean(Boolean uploadReady) {
		if (uploadReady) {
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Links a saved log to its plan or review row by setting log_id in tableName. When the log has
	 * no local ID, its action plan ID is treated as a onefile_id and looked up in
	 * assesOrRevTableName with the server ID to find the local row id. Otherwise the action plan
	 * ID is already the local row id. The update then matches on form_id, columnName and
	 * server_id.
	 */
	private void saveLogs(LogXMLData log, String tableName, String columnName,
			String assesOrRevTableName, Integer id) {

		Integer apID = null;
		String updateLogsStatement;
		SQLiteStatement sqlStatement;

		if (log.getLocalID() == null) {
			String[] params = {
					Integer.toString(log.getActionPlanID()),
					Integer.toString(log.getServerID()) };
			String selectLogFromCorrectTableQuery = "SELECT x._id FROM "
					+ assesOrRevTableName
					+ " x WHERE x.onefile_id = ? AND x.server_id = ?";
			Cursor cursor = DBAdapter.getDB().rawQuery(
					selectLogFromCorrectTableQuery, params);
			if (cursor.getCount() > 0) {

				// When several rows match, the _id of the last row is kept.
				for (int x = 0; x < cursor.getCount(); x++) {

					cursor.moveToNext();
					apID = cursor.getInt(cursor.getColumnIndex("_id"));
				}
			}
			cursor.close();
		} else {
			apID = log.getActionPlanID();
		}

		// When tableName is action_plan_forms, this replaces the -1 log_id written by
		// assignAssessmentPlanForm with the real local log id. After that, getAssessmentPlanLogs
		// can join the link to its log.
		if (id != null) {
			updateLogsStatement = "UPDATE " + tableName
					+ " SET log_id = ? WHERE form_id = ?" + " AND "
					+ columnName + " = ? AND server_id = ?";

			sqlStatement = DBAdapter.getDB().compileStatement(
					updateLogsStatement);
			sqlStatement.bindLong(1, id);
			sqlStatement.bindLong(2, log.getFormID());
			sqlStatement.bindLong(3, apID);
			sqlStatement.bindLong(4, log.getServerID());

			runAndCloseSQLStatement(sqlStatement);
		}

	}

	/**
	 * Chooses the existence test by table. For custom_data_logs_table it checks logs by logID. For
	 * any other table it checks tableName for a row matching formID and localID whose log_id is
	 * not -1.
	 */
	public Boolean logEntryExists(Integer formID, Integer localID,
			String columnName, String columnName_localID, String tableName,
			Integer logID, Integer userID) {

		Boolean returnedBoolean;
		if (tableName.equals("custom_data_logs_table")) {
			returnedBoolean = doesCustomDataLogExist(logID);
		} else {
			returnedBoolean = doesReviewOrAssessmentPlanLogExist(formID,
					localID, columnName, columnName_localID, tableName);
		}
		return returnedBoolean;
	}

	/**
	 * Reads only the first row where columnName equals formID and columnName_localID equals
	 * localID. The log counts as existing when that row's log_id is not -1, the marker
	 * assignAssessmentPlanForm stores before any log is linked. No matching row also gives false.
	 * Table and column names are concatenated into the query, and only the values are bound.
	 */
	private boolean doesReviewOrAssessmentPlanLogExist(Integer formID,
			Integer localID, String columnName, String columnName_localID,
			String tableName) {
		boolean returnedBoolean = true;
		String[] params = { Integer.toString(formID), Integer.toString(localID) };

		String checkIfLogExistsQuery = "SELECT * FROM " + tableName
				+ " WHERE " + columnName + " = ? AND " + columnName_localID
				+ " = ?";

		Cursor cursor = DBAdapter.getDB()
				.rawQuery(checkIfLogExistsQuery, params);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			Integer temp = cursor.getInt(cursor.getColumnIndex("log_id"));
			cursor.close();
			if (temp.equals(-1)) {
				returnedBoolean = false;
			}
		} else {
			cursor.close();
			returnedBoolean = false;
		}
		return returnedBoolean;
	}

	/**
	 * True when logs has any row with the given log_id.
	 */
	private boolean doesCustomDataLogExist(Integer logID) {
		boolean returnedBoolean = true;
		String[] params = { Integer.toString(logID) };

		String checkIfLogExistsQuery = "SELECT * FROM logs l WHERE l.log_id = ?";

		Cursor cursor = DBAdapter.getDB()
				.rawQuery(checkIfLogExistsQuery, params);
		if (cursor.getCount() > 0) {
			cursor.close();

		} else {
			cursor.close();
			returnedBoolean = false;
		}
		return returnedBoolean;
	}

	/**
	 * True when user_custom_data_forms has a row for this user, form and learner together.
	 */
	public Boolean entryExistsForUser(Integer formID, Integer userID,
			Integer learnerID) {
		Boolean returnedBoolean;

		String[] params = { Integer.toString(userID), Integer.toString(formID),
				Integer.toString(learnerID) };

		String customDataFormsQuery = "SELECT ucdf._id FROM user_custom_data_forms ucdf "
				+ "WHERE ucdf.user_id  = ? AND ucdf.form_id = ? AND ucdf.learner_id = ?";

		Cursor cursor = DBAdapter.getDB().rawQuery(customDataFormsQuery,
				params);
		if (cursor.getCount() > 0) {
			cursor.close();
			returnedBoolean = true;
		} else {
			cursor.close();
			returnedBoolean = false;
		}
		return returnedBoolean;

	}

	/**
	 * True when forms already holds this form ID for this server. saveForm uses the result to
	 * choose between insert and update.
	 */
	public Boolean entryExists(Integer formID, Integer serverID) {
		Boolean returnedBoolean;

		String[] params = { Integer.toString(formID), Integer.toString(serverID) };
		Cursor cursor = DBAdapter
				.getDB()
				.rawQuery(
						"SELECT f._id FROM forms f WHERE f.form_id  = ? AND f.server_id = ?",
						params);
		if (cursor.getCount() > 0) {
			cursor.close();
			returnedBoolean = true;
		} else {
			cursor.close();
			returnedBoolean = false;
		}
		return returnedBoolean;

	}

	/**
	 * Checks whether a table has a row whose integer column equals the given value. Table and
	 * column names are placed straight into the SQL, so they must be valid identifiers, and only
	 * the value is bound.
	 */
	public Boolean entryExists(Integer oneFileIDToCheck, String tableName,
			String columnName) {
		// checks whether a row with the given value exists in the table
		Boolean x;
		Log.i(TAG, tableName + " checking " + columnName);
		String[] array = { Integer.toString(oneFileIDToCheck) };
		Cursor cursor = DBAdapter.getDB().rawQuery(
				"SELECT * FROM " + tableName + " WHERE " + columnName
						+ " = ?", array);

		// if no rows then the entry does not exist
		if (cursor.getCount() > 0) {
			cursor.close();

			x = true;
		} else {
			cursor.close();
			x = false;
		}
		return x;
	}

	/**
	 * Links a form to a local assessment plan in action_plan_forms, unless that link already
	 * exists for the server. A new link gets log_id -1, which doesReviewOrAssessmentPlanLogExist
	 * reads as "no log yet" until the log-saving path replaces it.
	 */
	public void assignAssessmentPlanForm(Integer formID, Integer localID,
			Integer serverID) {
		String[] params = { Integer.toString(formID),
				Integer.toString(localID), Integer.toString(serverID) };
		String assessmentPlanFormQuery = "Select apf._id FROM action_plan_forms apf WHERE apf.form_id = ?"
				+ " AND apf.assessment_plan_id = ?" + " AND apf.server_id = ?";
		Cursor cursor = DBAdapter.getDB().rawQuery(assessmentPlanFormQuery,
				params);
		if (cursor.getCount() == 0) {
			SQLiteStatement sqlStatement = DBAdapter
					.getDB()
					.compileStatement(
							"INSERT INTO action_plan_forms (form_id, assessment_plan_id, server_id, log_id)"
									+ " VALUES (?, ?, ?, ?)");

			sqlStatement.bindLong(1, formID);
			sqlStatement.bindLong(2, localID);
			sqlStatement.bindLong(3, serverID);
			sqlStatement.bindLong(4, -1);

			runAndCloseSQLStatement(sqlStatement);
		}
		cursor.close();
	}

	/**
	 * Saves a log only when logEntryExists reports that none exists. Before the insert,
	 * saveAttachments rewrites the XML so each attachment ID points at a local evidence row,
	 * creating placeholder rows where needed. createNewLog then inserts the log, using tableName
	 * as both the link table and the lookup table and loginID as the user id.
	 */
	public void saveLogs(LogXMLData logXMLData, Integer learnerID,
			Integer loginID, Integer serverID, String tableName,
			String columnName) {

		if (!logEntryExists(logXMLData.getFormID(), logXMLData.getLocalID(),
				"form_id", columnName, tableName, logXMLData.getLogID(),
				learnerID)) {

			logXMLData.setXMLCode(saveAttachments(logXMLData.getXMLCode(),
					learnerID, loginID, serverID));

			// --// Inserting log \\--//
			createNewLog(logXMLData, tableName, columnName, tableName, loginID);

		}
	}

	/**
	 * Insert or update, keyed on form_id and server_id.
	 */
	public void saveForm(FormXMLData formXMLData) {
		if (!entryExists(formXMLData.getFormID(), formXMLData.getServerID())) {
			createNewForm(formXMLData);
		} else {
			updateForm(formXMLData);
		}

	}

	/**
	 * Overwrites every column of the forms rows that match the form's own ID and server ID. The
	 * two key columns are rewritten with the same values.
	 */
	private void updateForm(FormXMLData form) {
		String updateFormsStatement;
		SQLiteStatement sqlStatement;
		updateFormsStatement = "UPDATE forms SET " + "form_id = ?, "
				+ "formXML = ?, " + "title = ?, " + "server_id = ?, "
				+ "publish_option_id = ?, " + "persistData = ?"
				+ "WHERE form_id = ? AND server_id = ?";

		sqlStatement = DBAdapter.getDB().compileStatement(updateFormsStatement);
		sqlStatement.bindLong(1, form.getFormID());
		sqlStatement.bindString(2, form.getXMLCode());
		sqlStatement.bindString(3, form.getFormTitle());
		sqlStatement.bindLong(4, form.getServerID());
		sqlStatement.bindLong(5, form.getPublishOptionID());
		sqlStatement.bindLong(6, form.getPersistData());
		sqlStatement.bindLong(7, form.getFormID());
		sqlStatement.bindLong(8, form.getServerID());
		runAndCloseSQLStatement(sqlStatement);
	}

	/**
	 * Replaces each attachment item's ID in the log XML with the local evidence row id from
	 * savePlaceholder, then serialises the document back to a string. It handles two layouts: a
	 * Field whose own Data/Items/Item has an Extension child, and a Field whose Column elements
	 * hold that structure. If any step throws, the exception is printed and the original string is
	 * returned, because tempXML is only reassigned after the whole walk succeeds.
	 */
	private String saveAttachments(String tempXML, Integer learnerID,
			Integer loginID, Integer serverID) {

		String fieldPath = "Data/Items/Item/Extension";
		String columnPath = "Columns/Column/Data/Items/Item/Extension";
		Document doc;
		Node field;
		DocumentBuilderFactory docBilFac = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder;

		try {
			documentBuilder = docBilFac.newDocumentBuilder();
			// getBytes uses the platform's default charset to turn the text into bytes for the
			// parser.
			doc = documentBuilder
					.parse(new ByteArrayInputStream(tempXML.getBytes()));

			// A quick scan for any Extension element in the document. Without one, no field is
			// walked and the document is serialised as it was parsed.
			if (attachmentFound(doc)) {
				NodeList fieldList = doc.getElementsByTagName("Field");

				for (int x = 0; x < fieldList.getLength(); x++) {

					field = fieldList.item(x);
					// A Field that matches the direct path is handled as a whole and its columns
					// are not examined. The column path is tried only when the direct one does not
					// match.
					if (attachmentFound(field, fieldPath)) {
						saveAndEditAttachment(field, learnerID, loginID,
								serverID);
					} else if (attachmentFound(field, columnPath)) {
						// getElementsByTagName searches all descendants, so Column elements nested
						// at any depth inside the Field are included.
						Element Ele = (Element) fieldList.item(x);
						NodeList columnList = Ele
								.getElementsByTagName("Column");

						for (int y = 0; y < columnList.getLength(); y++) {
							Node column = columnList.item(y);

							if (attachmentFound(column, fieldPath)) {
								saveAndEditAttachment(column, learnerID,
										loginID, serverID);
							}
						}

					}
				}

			}
			tempXML = NomadUtility.docToString(doc);
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();

		} catch (IOException ioe) {
			ioe.printStackTrace();

		} catch (SAXException sae) {
			sae.printStackTrace();

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return tempXML;

	}

	/**
	 * Does the reverse of saveAttachments before upload. Each attachment item's ID, which is a
	 * local evidence _id, is replaced by that evidence row's onefileID, or by "0" when no evidence
	 * row has that _id. It handles the same two layouts and the same exceptions, and returns the
	 * input string when parsing or editing throws.
	 */
	public String changeLogIDsFromLocalToOnefile(String tempXML) {

		String fieldPath = "Data/Items/Item/Extension";
		String columnPath = "Columns/Column/Data/Items/Item/Extension";
		Document doc;
		Node field;
		String updatedXML = tempXML;
		DocumentBuilderFactory docBilFac = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder;

		try {
			documentBuilder = docBilFac.newDocumentBuilder();
			doc = documentBuilder
					.parse(new ByteArrayInputStream(tempXML.getBytes()));

			if (attachmentFound(doc)) {

				NodeList fieldList = doc.getElementsByTagName("Field");

				for (int x = 0; x < fieldList.getLength(); x++) {

					field = fieldList.item(x);
					if (attachmentFound(field, fieldPath)) {
						updatedXML = editAndUpdateLogAttachment(field, tempXML);

					} else if (attachmentFound(field, columnPath)) {

						Element Ele = (Element) fieldList.item(x);
						NodeList columnList = Ele
								.getElementsByTagName("Column");

						for (int y = 0; y < columnList.getLength(); y++) {
							Node column = columnList.item(y);

							if (attachmentFound(column, fieldPath)) {
								updatedXML = editAndUpdateLogAttachment(column,
										tempXML);

							}
						}
					}
				}
			}
			// The result is the serialised DOM, which carries the edits made to the item nodes.
			updatedXML = NomadUtility.docToString(doc);
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();

		} catch (IOException ioe) {
			ioe.printStackTrace();

		} catch (SAXException sae) {
			sae.printStackTrace();

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return updatedXML;

	}

	/**
	 * For each Data/Items/Item under the node, finds its first ID child, looks up the matching
	 * onefileID and writes it into the item's ID element. The DOM nodes are changed in place, and
	 * the caller serialises the document afterwards.
	 */
	private String editAndUpdateLogAttachment(Node field, String XML)
			throws XPathExpressionException {
		String path = "Data/Items/Item";
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr1 = xpath.compile(path);
		Node currentChild = null;
		Node attachItem;
		NodeList attachmentList = (NodeList) expr1.evaluate(field,
				XPathConstants.NODESET);

		for (int y = 0; y < attachmentList.getLength(); y++) {
			attachItem = attachmentList.item(y);
			NodeList childNodes = attachItem.getChildNodes();
			String id = null;
			for (int x = 0; x < childNodes.getLength(); x++) {
				currentChild = childNodes.item(x);
				if ("ID".equals(currentChild.getNodeName())) {
					id = currentChild.getTextContent();
					break;
				}
			}
			String onefileID = getOneFileID(id);
			currentChild.setTextContent(onefileID);
			setAttachmentLocalID(attachItem, onefileID, "ID");
			XML.replace("<ID>" + id + "</ID>", "<ID>" + onefileID + "</ID>");
		}

		return XML;

	}

	/**
	 * Maps a local evidence _id to its onefileID as a string. It returns "0" when no evidence row
	 * has that _id.
	 */
	private String getOneFileID(String id) {

		String[] params = { id };
		String evidenceQuery = "SELECT e.onefileID FROM evidence e WHERE e._id = ?";

		Cursor attachmentForLogsCursor = DBAdapter.getDB().rawQuery(
				evidenceQuery, params);
		String string;
		if (attachmentForLogsCursor.getCount() > 0) {
			attachmentForLogsCursor.moveToFirst();

			string = attachmentForLogsCursor.getString(attachmentForLogsCursor
					.getColumnIndex("onefileID"));

			attachmentForLogsCursor.close();
		} else {
			attachmentForLogsCursor.close();
			string = "0";
		}
		return string;
	}

	/**
	 * Evaluates path relative to element and sets the text of the first match. The element needs
	 * at least one such child, because item(0) of an empty result is null. It returns the same
	 * element it was given.
	 */
	private Node setAttachmentLocalID(Node element, String localID, String path)
			throws XPathExpressionException {
		Node extElement;
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr1 = xpath.compile(path);
		extElement = ((NodeList) expr1.evaluate(element, XPathConstants.NODESET))
				.item(0);
		extElement.setTextContent(localID);
		return element;
	}

	/**
	 * True when the XPath path, evaluated relative to the given node, matches at least one node. A
	 * new XPath is compiled on every call.
	 */
	private Boolean attachmentFound(Node element, String path)
			throws XPathExpressionException {

		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr1 = xpath.compile(path);
		NodeList temp = (NodeList) expr1.evaluate(element,
				XPathConstants.NODESET);
		return temp.getLength() > 0 ? true : false;

	}

	/**
	 * Checks the whole document for any Extension element. It serves as a cheap test before the
	 * per-field XPath walk.
	 */
	private Boolean attachmentFound(Document doc) {
		NodeList temp = doc.getElementsByTagName("Extension");
		return temp.getLength() > 0 ? true : false;

	}

	/**
	 * For each Data/Items/Item under the node, reads its ID, Name and Extension children, keeping
	 * the last one of each name. It gets or creates the matching local evidence row through
	 * savePlaceholder and writes that row's _id back into the item's ID element. For example, an
	 * item with ID 42 whose evidence is stored locally as row 7 ends up with ID 7.
	 */
	private void saveAndEditAttachment(Node attachmentNode, Integer learnerID,
			Integer loginID, Integer serverID)
			throws XPathExpressionException {
		String path = "Data/Items/Item";
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr1 = xpath.compile(path);

		NodeList attachmentList = (NodeList) expr1.evaluate(attachmentNode,
				XPathConstants.NODESET);

		for (int y = 0; y < attachmentList.getLength(); y++) {
			Node attachItem = attachmentList.item(y);
			NodeList childNodes = attachItem.getChildNodes();
			String id = null;
			String name = null;
			String ext = null;
			for (int x = 0; x < childNodes.getLength(); x++) {
				Node currentChild = childNodes.item(x);
				if ("ID".equals(currentChild.getNodeName())) {
					id = currentChild.getTextContent();
				} else if ("Name".equals(currentChild.getNodeName())) {
					name = currentChild.getTextContent();
				} else if ("Extension".equals(currentChild.getNodeName())) {
					ext = currentChild.getTextContent();
				}
			}
			String localID = savePlaceholder(id, name, ext, learnerID, loginID,
					serverID);

			setAttachmentLocalID(attachItem, localID, "ID");
		}

	}

	/**
	 * Returns, as a string, the local evidence _id for the attachment with this onefile ID on this
	 * server. When no such row exists, it first inserts a placeholder evidence row. That row has
	 * type "other", the name and extension from the XML, onefileID parsed from id, a newly
	 * generated DES key encoded in base64 in inputVector, and an empty salt. id must be a decimal
	 * integer, or Integer.parseInt throws.
	 */
	@SuppressLint("TrulyRandom")
	private String savePlaceholder(String id, String name, String ext,
			Integer learnerID, Integer loginID, Integer serverID) {
		String tempID = null;
		String[] params = { id, Integer.toString(serverID) };

		Cursor cursor = getEvideceLocalID(params);
		if (cursor.getCount() == 0) {
			cursor.close();
			SecretKey key = null;
			try {

				key = KeyGenerator.getInstance("DES").generateKey();

			} catch (Exception e) {
				e.printStackTrace();
			}
			String keyAsBase64String = Base64.encodeToString(key.getEncoded(),
					Base64.DEFAULT);

			String insertIntoEvidenceStatement = "INSERT INTO evidence (fileTitle, type, "
					+ "learner_ID, serverID, inputVector, salt, userID, "
					+ "extension, onefileID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement(
					insertIntoEvidenceStatement);

			sqlStatement.bindString(1, name);
			sqlStatement.bindString(2, "other");
			sqlStatement.bindLong(3, learnerID);
			sqlStatement.bindLong(4, serverID);
			sqlStatement.bindString(5, keyAsBase64String);
			sqlStatement.bindString(6, "");
			sqlStatement.bindLong(7, loginID);
			sqlStatement.bindString(8, ext);
			sqlStatement.bindLong(9, Integer.parseInt(id));

			runAndCloseSQLStatement(sqlStatement);

			// Querying again by onefileID and serverID finds the row just inserted. When several
			// rows match, the last one returned is used.
			cursor = getEvideceLocalID(params);

			if (cursor.getCount() > 0) {

				for (int x = 0; x < cursor.getCount(); x++) {

					cursor.moveToNext();
					tempID = Integer
							.toString(cursor.getInt(cursor
									.getColumnIndex("_id")));

				}
			}
		} else {
			// For an existing row, the first match is used.
			cursor.moveToFirst();
			tempID = Integer.toString(cursor.getInt(cursor
					.getColumnIndex("_id")));
		}
		cursor.close();
		return tempID;
	}

	/**
	 * params must hold the onefileID and then the serverID, in that order. The caller closes the
	 * cursor.
	 */
	private Cursor getEvideceLocalID(String[] params) {
		Cursor cursor;
		String evidenceLocalIdQuery = "SELECT e._id FROM evidence e WHERE e.onefileID = ? "
				+ "AND e.serverID = ?";
		cursor = DBAdapter.getDB().rawQuery(evidenceLocalIdQuery, params);
		return cursor;
	}

	/**
	 * Returns synced plans (sync = 1) for one learner, server and assessor, with the columns the
	 * plan screens read. The parameter order matches the placeholders: learner, then server, then
	 * assessor.
	 */
	public Cursor getLearnerAssessmentPlans(Integer currentUserOneFileID,
			Integer learnerID, Integer serverID) {
		String[] params = { Integer.toString(learnerID),
				Integer.toString(serverID),
				Integer.toString(currentUserOneFileID) };

		String assessmentPlanQuery = "SELECT ap._id, ap.title, ap.date_set, ap.date_of_next_plan,"
				+ " ap.visit_type, ap.assessor_feedback, ap.learner_feedback,"
				+ " ap.issues_arising, ap.outcome_id, ap.assessor_signature, ap.learner_signature,"
				+ " ap.learnerID, ap.assessor_name, ap.assessor_sign_date, ap.learner_sign_date, "
				+ "ap.onefile_id, ap.server_id, ap.assessor_feedback_id, ap.learner_feedback_id,"
				+ " ap.template_id, ap.mobileVisitID, ap.modeID FROM assessment_plans ap WHERE "
				+ "ap.learnerID = ? AND" + " ap.server_id = ? AND "
				+ "ap.assessorID = ? AND " + "ap.sync = 1";
		return DBAdapter.getDB().rawQuery(assessmentPlanQuery, params);

	}

	/**
	 * Returns the same columns as getLearnerAssessmentPlans, but for all learners of the assessor
	 * on the server.
	 */
	public Cursor getAllLearnerAssessmentPlans(Integer serverID,
			Integer currentUseroneFileID) {
		String[] params = { Integer.toString(serverID),
				Integer.toString(currentUseroneFileID) };

		String assessmentPlanQuery = "SELECT ap._id, ap.title, ap.date_set, ap.date_of_next_plan,"
				+ " ap.visit_type, ap.assessor_feedback, ap.learner_feedback,"
				+ " ap.issues_arising, ap.outcome_id, ap.assessor_signature, ap.learner_signature,"
				+ " ap.learnerID, ap.assessor_name, ap.assessor_sign_date, ap.learner_sign_date, "
				+ "ap.onefile_id, ap.server_id, ap.assessor_feedback_id, ap.learner_feedback_id,"
				+ " ap.template_id, ap.mobileVisitID, ap.modeID FROM assessment_plans ap WHERE ap.server_id = ? AND "
				+ "ap.assessorID = ? AND " + "ap.sync = 1";
		return DBAdapter.getDB().rawQuery(assessmentPlanQuery, params);

	}

	/**
	 * Lists a plan's tasks together with any linked assessment. The LEFT OUTER JOIN keeps tasks
	 * that have no assessment, and for those AssessmentID and assessment_local_id are null.
	 * serverID is bound twice because it appears in the join condition and then in the WHERE
	 * clause, before the plan id.
	 */
	public Cursor getActionPlanTasks(Integer actionPlanID, Integer serverID) {
		String[] params = { Integer.toString(serverID),Integer.toString(serverID),
				Integer.toString(actionPlanID) };

		return DBAdapter.getDB().rawQuery(
				"SELECT apt._id,apt.plan_id,apt.primary_assessment_method,apt.selected_units_elements,"
						+ "apt.assessment_template_id, apt.assessment_template_standard_id, "
						+ "apt.evidence_type_id,apt.question_bank_id,apt.description,"
						+ "apt.unit_out_comes,apt.server_id,apt.onefile_id,apt.type_id,apt.hidden, "
						+ "apt.unit_ids, apt.element_ids, apt.startedByID, apt.datStart, apt.datDue, A.AssessmentID, A._id AS assessment_local_id "
						+ "FROM assessment_plan_tasks apt LEFT OUTER JOIN assessments A ON apt._id = A.localActionTaskID AND A.serverID = ? "
						+ "WHERE apt.server_id = ? AND apt.plan_id = ?",
				params);

	}

	/**
	 * Returns evidence linked to a plan through assessment_plan_evidence, matched on the evidence
	 * _id and the same server. The local _id is returned as local_id.
	 */
	public Cursor getAssessmentPlanAttachments(Integer planID, Integer serverID) {
		String[] params = { Integer.toString(serverID),
				Integer.toString(planID) };

		String evidenceQuery = "SELECT e.onefileID, e.fileTitle, e.extension, e.size_bytes,"
				+ " e._id AS local_id, e.type, e.type FROM  evidence e INNER JOIN assessment_plan_evidence"
				+ " ape ON ape.evidence_id = e._id AND ape.server_id = e.serverID WHERE ape.server_id = ?"
				+ " AND ape.plan_id = ?";

		return DBAdapter.getDB().rawQuery(evidenceQuery, params);

	}

	/**
	 * Returns form IDs from a link table whose plan column is named by columnName. Table and
	 * column names are concatenated into the query, and only the values are bound.
	 */
	public Cursor getForms(Integer planID, Integer serverID, String tableName,
			String columnName) {
		String[] params = { Integer.toString(serverID),
				Integer.toString(planID) };

		String formsQuery = "SELECT tn.form_id FROM  " + tableName
				+ " tn WHERE tn.server_id = ? AND tn." + columnName + " = ?";

		return DBAdapter.getDB().rawQuery(formsQuery, params);

	}

	/**
	 * Only links that hold a saved log's _id appear in the result. DISTINCT removes duplicates
	 * when several links point at the same log.
	 */
	public Cursor getAssessmentPlanLogs(Integer localPlanID, Integer serverID) {

		String[] params = { Integer.toString(serverID),
				Integer.toString(localPlanID) };

		String logsQuery = "SELECT DISTINCT l.log_id, l.form_id, l.logXML, l.server_id,"
				+ " l.name, l.type_id FROM  logs l INNER JOIN action_plan_forms apf ON"
				+ " apf.server_id = l.server_id AND apf.form_id = l.form_id AND apf.log_id = l._id"
				+ " WHERE apf.server_id = ? AND apf.assessment_plan_id = ?";

		return DBAdapter.getDB().rawQuery(logsQuery, params);

	}

	/**
	 * Looks up one evidence row by its local _id. The caller closes the cursor.
	 */
	public Cursor getAttachmentForLogs(String id) {
		String[] params = { id };
		String attachmentForLogQuery = "SELECT e.onefileID, e.fileTitle, e.extension, e.size_bytes,"
				+ " e._id, e.type FROM  evidence e WHERE e._id = ?";

		return DBAdapter.getDB().rawQuery(attachmentForLogQuery, params);

	}

	/**
	 * Deletes a local plan and the rows attached to it. Logs are found through a subquery on
	 * action_plan_forms, so they must be deleted before those link rows, or the subquery would
	 * find nothing and the logs would stay. Only the plan's links in assessment_plan_evidence are
	 * deleted here, not the evidence rows themselves.
	 */
	public void removeAssessmentPlanFromDB(Integer localID, Integer learnerID) {

		SQLiteStatement sqlStatement;

		String deleteFromPlanStatement = "DELETE FROM assessment_plans WHERE _id = ? ";
		sqlStatement = DBAdapter.getDB().compileStatement(
				deleteFromPlanStatement);
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

		String deleteFromPlanTasksStatement = "DELETE FROM assessment_plan_tasks WHERE plan_id = ?";
		sqlStatement = DBAdapter.getDB().compileStatement(
				deleteFromPlanTasksStatement);
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

		String deletePlanLogsStatement = "DELETE FROM logs WHERE logs._id IN"
				+ " (SELECT ap.log_id FROM action_plan_forms ap WHERE ap.assessment_plan_id = ?) ";
		sqlStatement = DBAdapter.getDB().compileStatement(
				deletePlanLogsStatement);
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

		String deletePlanFormsStatement = "DELETE FROM action_plan_forms WHERE assessment_plan_id = ?";
		sqlStatement = DBAdapter.getDB().compileStatement(
				deletePlanFormsStatement);
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

		String deletePlanEvidenceStatement = "DELETE FROM assessment_plan_evidence WHERE plan_id = ?";
		sqlStatement = DBAdapter.getDB().compileStatement(
				deletePlanEvidenceStatement);
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

	}

	/**
	 * Returns synced reviews (sync = 1) for one learner, server and assessor. The result includes
	 * employer columns that getAllLearnerReviews does not return.
	 */
	public Cursor getLearnerReviews(Integer currentUser, Integer learnerID,
			Integer serverID) {
		String[] params = { Integer.toString(learnerID),
				Integer.toString(serverID), Integer.toString(currentUser) };
		return DBAdapter
				.getDB()
				.rawQuery(
						"SELECT r._id, r.review_id, r.dat_review, r.learner_id, r.assessor_id,"
								+ " r.server_id, r.actions, r.review, r.dat_scheduled_date,"
								+ " r.dat_start_date,"
								+ " r.progress, r.status_id, r.grade, r.assessor_feedback_id,"
								+ " r.assessor_feedback, r.assessor_signature, r.learner_signature,"
								+ " r.assessor_sign_date, r.learner_sign_date, r.learner_feedback,"
								+ " r.learner_feedback_id, r.aln, r.asn, r.employerID, r.employer_name, "
								+ "r.employer_signature, r.employer_sign_date, r.employer_feedback, r.employer_feedback_id, r.mobileVisitID"
								+ " FROM tbl_review r WHERE r.learner_id = ?"
								+ " AND r.server_id = ? AND r.assessor_id = ? AND r.sync = 1",
						params);

	}

	/**
	 * Looks up one visit by its local _id, limited to the given learner and assessor.
	 */
	public Cursor getLearnerVisit(Integer mobileVisitID, Integer currentUser,
			Integer learnerID) {
		String[] params = { Integer.toString(mobileVisitID),
				Integer.toString(learnerID), Integer.toString(currentUser) };
		return DBAdapter
				.getDB()
				.rawQuery(
						"SELECT v._id, v.visit_id, v.assessor_id, v.learner_id, v.datFrom,"
								+ " v.datTo, v.visitTypeId, v.strTitle, v.strLocation, v.bitSMSReminder,"
								+ " v.organisationID, v.bitAutoGenerated"
								+ " FROM tbl_visits v WHERE v._id = ?"
								+ " AND v.learner_id = ? AND v.assessor_id = ? ",
						params);

	}

	/**
	 * Returns synced reviews for every learner of the assessor on the server.
	 */
	public Cursor getAllLearnerReviews(Integer serverID, Integer currentUser) {
		String[] params = { Integer.toString(serverID),
				Integer.toString(currentUser) };

		String reviewQuery = "SELECT r._id, r.review_id, r.dat_review, r.learner_id, r.assessor_id,"
				+ " r.server_id, r.actions, r.review, r.dat_scheduled_date, r.dat_start_date,"
				+ " r.progress, r.status_id, r.grade, r.assessor_feedback_id,"
				+ " r.assessor_feedback, r.assessor_signature, r.learner_signature,"
				+ " r.assessor_sign_date, r.learner_sign_date, r.learner_feedback, r.learner_feedback_id,"
				+ " r.aln, r.asn, r.mobileVisitID FROM tbl_review r WHERE r.server_id = ?"
				+ " AND r.assessor_id = ? AND r.sync = 1";
		return DBAdapter.getDB().rawQuery(reviewQuery, params);

	}

	/**
	 * Returns evidence linked to a review through tbl_review_evidence by local review id, limited
	 * to the server.
	 */
	public Cursor getReviewAttachments(Integer reviewID, Integer serverID) {
		String[] params = { Integer.toString(serverID),
				Integer.toString(reviewID) };

		String reviewAttachmentQuery = "SELECT e.onefileID, e.fileTitle, e.extension,"
				+ " e.size_bytes, e._id AS local_id, e.type, e.type FROM  evidence e"
				+ " INNER JOIN tbl_review_evidence tre ON tre.evidence_id = e._id"
				+ " WHERE e.serverID = ? AND tre.local_review_id = ?";

		return DBAdapter.getDB().rawQuery(reviewAttachmentQuery, params);

	}

	/**
	 * Works like getReviewAttachments but returns only evidence the server does not know yet,
	 * meaning onefileID is NULL or 0. These are the files still to be uploaded.
	 */
	public Cursor getReviewAttachmentsToUpload(Integer reviewID,
			Integer serverID) {
		String[] params = { Integer.toString(serverID),
				Integer.toString(reviewID) };

		String reviewAttachmentToUploadQuery = "SELECT e.onefileID, e.fileTitle, e.extension,"
				+ " e.size_bytes, e._id AS local_id, e.type, e.type FROM  evidence e"
				+ " INNER JOIN tbl_review_evidence tre ON tre.evidence_id = e._id"
				+ " WHERE e.serverID = ? AND tre.local_review_id = ? AND (e.onefileID IS NULL OR e.onefileID = 0)";

		return DBAdapter.getDB().rawQuery(reviewAttachmentToUploadQuery,
				params);

	}

	/**
	 * Returns logs linked to a review through tbl_review_forms, matched on form_id and the log row
	 * _id. The parameters are the review and then the server, the reverse of the order in the plan
	 * log query.
	 */
	public Cursor getReviewLogs(Integer localPlanID, Integer serverID) {

		String[] params = { Integer.toString(localPlanID),
				Integer.toString(serverID) };

		String reviewLogsQuery = "SELECT l.log_id, l.form_id, l.logXML, l.server_id,"
				+ " l.name, l.type_id FROM  logs l INNER JOIN tbl_review_forms trf ON"
				+ " trf.form_id = l.form_id AND trf.log_id = l._id WHERE trf.local_review_id = ?"
				+ " AND l.server_id = ?";

		return DBAdapter.getDB().rawQuery(reviewLogsQuery, params);

	}

	/**
	 * Joins each review unit to its units row to add Display and Title. DISTINCT drops repeated
	 * rows produced by the join.
	 */
	public Cursor getReviewUnits(Integer mobileReviewID) {
		// relationship between table review units and units
		String[] params = { Integer.toString(mobileReviewID) };

		String reviewUnits = "SELECT DISTINCT tru._id,tru.reviewUnitID,tru.local_review_id,tru.unit_id,tru.progress,tru.grade, tru.anticipation_date,tru.previous_progress,tru.unit_review,tru.is_btec, tru.comments, u.Display, u.Title FROM tbl_review_unit tru INNER JOIN units u ON u.UnitID = tru.unit_id"
				+ " WHERE tru.local_review_id = ?";

		return DBAdapter.getDB().rawQuery(reviewUnits, params);
	}

	public Cursor getReviewAssessments(Integer mobileReviewID) {
		String[] params = { Integer.toString(mobileReviewID) };

		String reviewQuery = "SELECT tra.assessment_id,tra.review"
				+ " FROM tbl_review_assessment tra"
				+ " WHERE tra.local_review_id = ?";

		return DBAdapter.getDB().rawQuery(reviewQuery, params);

	}

	public Cursor getReviewUnitSummery(Integer mobileReviewID) {
		// relationship between table review unit summery and units and review
		String[] parmas = { Integer.toString(mobileReviewID) };
		String reviewUnitSummeryQuery = "SELECT trus.unit_id,trus.display"
				+ " FROM tbl_review_unit_summary trus"
				+ " WHERE trus.local_review_id = ?";

		return DBAdapter.getDB().rawQuery(reviewUnitSummeryQuery, parmas);
	}

	/**
	 * Returns every tbl_review_unit row, and callers count them through the cursor.
	 */
	public Cursor countReviewUnits() {

		String reviewQuery = "SELECT * FROM tbl_review_unit";
		return DBAdapter.getDB().rawQuery(reviewQuery, null);

	}

	/**
	 * Sets mobile_review_id to 0 on every visit whose mobile_review_id equals the given value.
	 */
	public void updateVisitMobileReviewIDToZero(Integer localVisitID) {
		ContentValues dataToUpdate = new ContentValues();
		dataToUpdate.put("mobile_review_id", 0);

		String where = "mobile_review_id=?";
		String[] whereArgs = { localVisitID.toString() };
		DBAdapter.getDB().update("tbl_visits", dataToUpdate, where, whereArgs);
	}

	/**
	 * Deletes logs before tbl_review_forms and evidence before tbl_review_evidence, because each
	 * of those deletes finds its rows through the link table. Unlike removeAssessmentPlanFromDB,
	 * this also deletes the evidence rows themselves.
	 */
	public void removeReviewFromDB(Integer localID) {

		SQLiteStatement sqlStatement;
		sqlStatement = DBAdapter.getDB().compileStatement(
				"DELETE FROM tbl_review WHERE _id = ?");
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

		sqlStatement = DBAdapter.getDB().compileStatement(
				"DELETE FROM tbl_review_unit WHERE local_review_id = ?");
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

		sqlStatement = DBAdapter
				.getDB()
				.compileStatement(
						"DELETE FROM logs WHERE logs._id IN (SELECT trf.log_id FROM tbl_review_forms trf WHERE trf.local_review_id = ?) ");
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

		sqlStatement = DBAdapter.getDB().compileStatement(
				"DELETE FROM tbl_review_forms WHERE local_review_id = ?");
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

		sqlStatement = DBAdapter
				.getDB()
				.compileStatement(
						"DELETE FROM evidence WHERE evidence._id IN (SELECT tre.evidence_id FROM tbl_review_evidence tre WHERE tre.local_review_id = ?)");
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

		sqlStatement = DBAdapter.getDB().compileStatement(
				"DELETE FROM tbl_review_evidence WHERE local_review_id = ?");
		sqlStatement.bindLong(1, localID);
		runAndCloseSQLStatement(sqlStatement);

	}

	/**
	 * Executes a compiled statement and then closes it, so none of the statement-based writes
	 * leaves a statement open.
	 */
	private void runAndCloseSQLStatement(SQLiteStatement sqlStatement) {
		sqlStatement.execute();
		sqlStatement.close();
	}

	/**
	 * Maps a server review_id to the local tbl_review _id. It returns 0 when no review matches and
	 * the first match when several do.
	 */
	public Integer getLocalReviewID(String onefileID) {
		String[] params = { onefileID };
		Cursor getLocalIDCursor = DBAdapter
				.getDB()
				.rawQuery("SELECT tr._id FROM tbl_review tr WHERE tr.review_id = ?",
						params);
		Integer returned = 0;
		if (getLocalIDCursor.getCount() > 0) {
			getLocalIDCursor.moveToFirst();
			returned = getLocalIDCursor.getInt(getLocalIDCursor
					.getColumnIndex("_id"));
		}

		getLocalIDCursor.close();

		return returned;
	}

	/**
	 * Finds the local _id of the newest row for a user. columnName alone serves as a condition, so
	 * a row qualifies only when that column is non-zero and not null by SQLite's truth test, and
	 * learnerIdColumn equals userID, which is concatenated into the SQL. Reviews are sorted by
	 * columnName descending and other tables by _id descending. The first row wins, and -1 means
	 * none.
	 */
	public Integer getMostRecentPlanOrReview(String tableName,
			String columnName, Integer userID, String learnerIdColumn) {
		Cursor getLocalIDCursor;
		Integer integer;
		if (tableName.equals("tbl_review")) {
			getLocalIDCursor = DBAdapter.getDB().rawQuery(
					"SELECT t._id FROM " + tableName + " t WHERE t."
							+ columnName + " AND t." + learnerIdColumn + " = "
							+ userID + " ORDER BY t." + columnName + " DESC ",
					null);
		} else {
			getLocalIDCursor = DBAdapter.getDB().rawQuery(
					"SELECT t._id FROM " + tableName + " t WHERE t."
							+ columnName + " AND t." + learnerIdColumn + " = "
							+ userID + " ORDER BY t._id DESC ", null);
		}
		if (getLocalIDCursor.getCount() > 0) {
			getLocalIDCursor.moveToFirst();
			integer = getLocalIDCursor.getInt(getLocalIDCursor
					.getColumnIndex("_id"));

		} else {
			System.out.println("APB - NOTHING!!!!!");
			integer = -1;
		}
		getLocalIDCursor.close();

		return integer;

	}

	/**
	 * Counts the rows in table whose column equals oneFileID.
	 */
	public int getAllPlans(String table, String column, Integer oneFileID) {
		String[] parmas = { Integer.toString(oneFileID) };

		Cursor counterCursor = DBAdapter.getDB().rawQuery(
				"SELECT * FROM " + table + " t WHERE t." + column + " = ?",
				parmas);

		Integer count = counterCursor.getCount();

		counterCursor.close();
		return count;
	}

	/**
	 * Returns the number of matching rows rather than a boolean, where 0 means the form is not
	 * linked to the user.
	 */
	public Integer customFormExistsForUser(Integer formOneFileID,
			Integer oneFileID) {
		String[] params = { Integer.toString(oneFileID),
				Integer.toString(formOneFileID) };
		String userCustomDataFormsQuery = "SELECT * FROM user_custom_data_forms ucdf WHERE "
				+ "ucdf.user_id = ? AND ucdf.form_id = ?";
		Cursor counterCursor = DBAdapter.getDB().rawQuery(
				userCustomDataFormsQuery, params);

		Integer count = counterCursor.getCount();
		counterCursor.close();
		return count;
	}

	/**
	 * Returns the local evidence _id for a onefileID on any server, taking the first match, or
	 * null when there is none.
	 */
	public Integer evidenceExists(Integer onefileID) {

		Integer local_id;
		String[] params = { Integer.toString(onefileID) };
		Cursor cursor = DBAdapter.getDB().rawQuery(
				"SELECT e._id FROM evidence e WHERE e.onefileID = ?", params);
		if (cursor.getCount() > 0) {
			// Get the evidence id from the evidence table
			cursor.moveToFirst();
			local_id = cursor.getInt(cursor.getColumnIndex("_id"));
			cursor.close();

		} else {
			cursor.close();
			local_id = null;
		}

		return local_id;
	}

	/**
	 * True when the plan already links to this evidence on this server.
	 */
	public Boolean evidenceExistsInPlan(Integer planID, Integer evidenceID,
			Integer serverID) {
		// does the evidence exist for the assessment plan

		String[] params = { Integer.toString(planID),
				Integer.toString(evidenceID), Integer.toString(serverID) };
		String assessmentPlanEvidenceQuery = "SELECT * FROM assessment_plan_evidence ape WHERE "
				+ "ape.plan_id = ? AND ape.evidence_id = ? AND ape.server_id = ?";
		Cursor cursor = DBAdapter.getDB().rawQuery(assessmentPlanEvidenceQuery,
				params);

		Boolean x;
		if (cursor.getCount() > 0) {
			cursor.close();
			x = true;
		} else {
			cursor.close();
			x = false;
		}
		return x;
	}

	/**
	 * Returns a user's custom form logs with sync_ready = 1. These are the logs tied to the given
	 * learner plus those stored with learner_id -1, which are included for every learner.
	 */
	public Cursor getLearnerCDFs(Integer oneFileID, Integer learnerID,
			Integer serverID) {
		String[] params = { Integer.toString(oneFileID),
				Integer.toString(learnerID) };

		String customFormLogsTableQuery = "SELECT l.logXML, l.type_id, l._id FROM logs l INNER JOIN custom_data_logs_table cdlt ON "
				+ "cdlt.log_id = l._id WHERE cdlt.userID= ? AND (cdlt.learner_id = ? "
				+ "OR cdlt.learner_id = -1)" + "AND cdlt.sync_ready = 1";

		return DBAdapter.getDB().rawQuery(customFormLogsTableQuery, params);

	}

	/**
	 * Returns all of a user's custom form logs marked sync_ready = 1, for any learner.
	 */
	public Cursor getAllLearnerCDFs(Integer oneFileID, Integer serverID) {
		String[] params = { Integer.toString(oneFileID) };

		String logsQuery = "SELECT l.logXML, l.type_id, l._id FROM "
				+ "logs l INNER JOIN custom_data_logs_table cdlt ON cdlt.log_id = l._id WHERE "
				+ "cdlt.userID = ?" + " AND cdlt.sync_ready = 1";

		return DBAdapter.getDB().rawQuery(logsQuery, params);
	}

	/**
	 * Deletes an assessor's plan templates on a server together with their child rows. The three
	 * child tables go first because each finds its rows through a subquery on
	 * assessment_plan_templates, so deleting the templates first would leave the children behind.
	 * Template forms are matched on the template's onefile_id, while evidence and task templates
	 * are matched on its local _id.
	 */
	public void removeAssessmentPlanTemplatesForUser(Integer oneFileID,
			Integer serverID) {

		SQLiteStatement sqlStatement;

		sqlStatement = DBAdapter
				.getDB()
				.compileStatement(
						"DELETE FROM assessment_plan_template_forms WHERE assessent_plan_template_id IN "
								+ "(SELECT a.onefile_id FROM assessment_plan_templates a WHERE a.assessorID = ? AND a.server_id = ?)");
		sqlStatement.bindLong(1, oneFileID);
		sqlStatement.bindLong(2, serverID);
		runAndCloseSQLStatement(sqlStatement);

		sqlStatement = DBAdapter
				.getDB()
				.compileStatement(
						"DELETE FROM assessment_plan_evidence_templates WHERE plan_id IN "
								+ "(SELECT a._id FROM assessment_plan_templates a WHERE a.assessorID = ? AND a.server_id = ?)");
		sqlStatement.bindLong(1, oneFileID);
		sqlStatement.bindLong(2, serverID);
		runAndCloseSQLStatement(sqlStatement);

		sqlStatement = DBAdapter
				.getDB()
				.compileStatement(
						"DELETE FROM assessment_plan_task_templates WHERE plan_id IN "
								+ "(SELECT a._id FROM assessment_plan_templates a WHERE a.assessorID = ? AND a.server_id = ?)");
		sqlStatement.bindLong(1, oneFileID);
		sqlStatement.bindLong(2, serverID);
		runAndCloseSQLStatement(sqlStatement);

		sqlStatement = DBAdapter
				.getDB()
				.compileStatement(
						"DELETE FROM assessment_plan_templates WHERE assessorID = ? AND server_id = ?");
		sqlStatement.bindLong(1, oneFileID);
		sqlStatement.bindLong(2, serverID);
		runAndCloseSQLStatement(sqlStatement);

	}

	/**
	 * True only when the learner's first employer_x_learner row has an employerID greater than 0.
	 * No row, or an employerID of 0, gives false.
	 */
	public Boolean doesEmployerExistForLearner(Integer learnerID) {
		boolean employerForLearnerExists;
		String[] params = { Integer.toString(learnerID) };

		String learnerHasEmployerQuery = "SELECT ExL.employerID FROM employer_x_learner ExL WHERE ExL.learnerID = ?";
		Cursor learnerCursor = DBAdapter.getDB().rawQuery(
				learnerHasEmployerQuery, params);
		if (learnerCursor.getCount() > 0) {
			learnerCursor.moveToFirst();
			employerForLearnerExists = (learnerCursor.getInt(learnerCursor
					.getColumnIndex("employerID")) > 0 ? true : false);
		} else {
			employerForLearnerExists = false;
		}
		learnerCursor.close();
		return employerForLearnerExists;

	}

}
