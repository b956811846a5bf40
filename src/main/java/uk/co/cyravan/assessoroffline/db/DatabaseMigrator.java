/*
 * Copies a fixed list of tables from an older plain SQLite database into a SQLCipher database, row
 * by row, inside one transaction on the target. migrateOldDB calls the copy methods in a set
 * order. Each one reads all rows with SELECT *, turns NULL into '' in most columns, binds the
 * values by position into an InsertHelper for the target table of the same name, and reports
 * progress through the SyncTaskCallback. While assessments are copied, an owner is looked up in
 * the old database, and a missing MethodRef sets a flag. After the transaction closes, that flag
 * makes migrateOldDB back-fill MethodRef with a single UPDATE. A SQLiteException inside a copy
 * method is logged and ends only that table's copy.
 */
package uk.co.cyravan.assessoroffline.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.util.Log;

import net.sqlcipher.DatabaseUtils;

import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;

/**
 * Holds the target database, the source database and the progress callback for one migration. The
 * source is assigned only inside migrateOldDB, so the private copy methods work only when called
 * from there.
 */
public class DatabaseMigrator {

	/**
	 * Log tag used by every Log call in this class.
	 */
	private final String TAG = "DatabaseMigrator";
	
	/**
	 * Target SQLCipher database. Every copy method writes into it through an InsertHelper, so it
	 * must be open and writable before execute is called.
	 */
	public net.sqlcipher.database.SQLiteDatabase database;
	/**
	 * Source database. It stays null until migrateOldDB assigns it, so the copy methods and both
	 * owner lookups must run after that assignment.
	 */
	private SQLiteDatabase oldDatabase;
	/**
	 * Progress sink. Each copy method that finds rows calls updatePercentField once, then
	 * updateTransferBarMaxValue once with the row count, then updateTransferBar(1) for each row it
	 * copies. It must be non-null for any table that has rows.
	 */
	private SyncTaskCallback callback;
	/**
	 * Used here only to reach the helper that opens the source database.
	 */
	private Context context;
	
	/**
	 * Only stores the three collaborators; no database work happens until execute.
	 */
	public DatabaseMigrator(net.sqlcipher.database.SQLiteDatabase database, SyncTaskCallback callback, Context context){
		this.database = database;
		this.callback = callback;
		this.context = context;
	}
	
	/**
	 * Runs the whole migration synchronously on the calling thread and returns when the copies and
	 * any back-fill have finished.
	 */
	public void execute(boolean migratingDatabase){
		migrateOldDB(migratingDatabase);
	}

	/**
	 * Opens the source, copies every listed table inside one target transaction, and then
	 * back-fills MethodRef if needed. Each copy method catches SQLiteException itself, so a failed
	 * table does not stop the tables after it. Only an exception that escapes a copy method skips
	 * setTransactionSuccessful. In that case endTransaction in the finally block rolls back every
	 * row written so far.
	 */
	private void migrateOldDB(boolean migratingDatabase) {
		// Only copyAssessments can set this. It stays false when the source is null, so no
		// back-fill runs in that case.
		boolean needToUpdateMethodRef = false;
		// The source is opened writable through the helper's shared instance, and nothing in this
		// class closes it afterwards.
		OneFileDatabaseHelper dbHelper = OneFileDatabaseHelper.getInstance(context);
		oldDatabase = dbHelper.getWritableDatabase();
		if(oldDatabase != null){
			// One transaction wraps the thousands of single-row inserts, so they commit together,
			// and a failure that escapes rolls all of them back.
			database.beginTransaction();
			try{
			Log.i(TAG, "Migrating old data...");
			// The order matters for the MethodRef back-fill after the transaction, which reads
			// assessment_methods, classroom and learner in the target. All three are copied inside
			// this block, so they are present by the time the back-fill runs.
			copyAssessmentTemplateRules(callback);
			copyCenterSettings(callback);
			copyAssessmentRulesEvidence(callback);
			copyAssessmentTemplates(callback);
			copyAssessmentRulesNotes(callback);
			copyAssessmentTemplatesSecondaryMethods(callback);
			copyEvidenceRecords(callback);
			copyActionTasks(callback);
			copyAssessmentEvidence(callback);
			copyAssessmentMethods(callback);
			copyAssessmentRules(callback);
			copyAssessmentSecondaryMethods(callback);
			// This is the only copy method that returns a value. The others report problems only
			// through the log.
			needToUpdateMethodRef = copyAssessments(callback);
			copyClassrooms(callback);
			copyPlacements(callback);
			copyLearnerSyncStatus(callback);
			copySignatures(callback);
			copyLearnerRules(callback);
			copyLearnerScope(callback);
			copyLearnerStandards(callback);
			copyUnits(callback);
			copyLearnerUnits(callback);
			copyClassroomMethods(callback);
			copyRuleCategories(callback);
			copyRuleGroups(callback);
			copyRules(callback);
			copyStandards(callback);
			copyStandardCatergories(callback);
			copyLearnerKnowledge(callback);
			copyLearnerElements(callback);
			copyLearners(callback);
			copyElements(callback);
			copyAssesses(callback);
			copyAssessorAssessmentMethods(callback);
			copyKeychainAccounts(callback);
			copyAssessors(callback);
			// Reached whenever no exception escaped the copies. A SQLiteException already caught
			// inside a copy still counts as success here, so a table that was copied only in part
			// is committed with the rest.
			database.setTransactionSuccessful();
			}finally{
				// Runs on both success and failure. It commits if the success flag was set and
				// rolls back otherwise, so the target is never left with an open transaction.
				database.endTransaction();
			}
		}

		// The back-fill runs after endTransaction, so it commits separately from the copies and
		// works on rows that are already committed.
		if(needToUpdateMethodRef)
			UpdateAssessmentsToUseMethodRef();
		
		// Logged even when the source was null and nothing was copied.
		Log.i(TAG, "Finished Migrating old data...");
	}
	
	/**
	 * Derives MethodRef for each assessment from assessment_methods. It picks the method whose
	 * Description equals the assessment's Method text and whose serverID matches. That method's
	 * centre_ID must also equal the centre of the learner's classroom on the same server. The
	 * statement rewrites only assessments whose MethodRef is NULL or empty, so stored values are
	 * kept. Where no method matches, the scalar subquery yields NULL and MethodRef becomes
	 * NULL. Where several methods match, SQLite takes the first row the subquery returns. Example:
	 * an assessment with Method "Observation" on serverID 2, for a learner whose classroom belongs
	 * to centre 7, takes the Ref of the method described "Observation" with serverID 2 and
	 * centre_ID 7. It writes to the new database only, so assessment_methods, classroom and
	 * learner must already be copied there.
	 */
	public void UpdateAssessmentsToUseMethodRef(){
		// Description is compared with Method using SQLite's = on text. Unless the column declares
		// another collation, this is an exact, case-sensitive match, so a Method of "observation"
		// would not match a Description of "Observation".
		database.execSQL("UPDATE assessments SET MethodRef = " +
				"(SELECT Ref FROM assessment_methods " +
			    "WHERE assessment_methods.Description = assessments.Method AND " +
				"assessment_methods.serverID = assessments.serverID AND " +
			    "assessment_methods.centre_ID = (SELECT classroom.centre_ID " +
			    "FROM classroom INNER JOIN learner " +
			    "ON classroom.classroom_ID = learner.classroom_ID " +
			    "WHERE learner.learner_ID = assessments.learner_ID " +
			    "AND classroom.serverID = learner.serverID) ) " +
			    "WHERE MethodRef IS NULL OR MethodRef = '' ");
		
	}

	/**
	 * Looks up, in the source only, an assessor who assesses the learner of the given assessment
	 * on the given server. The three IDs are joined into the SQL without quotes, so they must be
	 * numeric text. With learner 42, assessment _id 7 and server 3, the filter reads
	 * learner.learner_ID = 42 AND assessments._id = 7 AND assessor.serverID = 3. The method
	 * returns the first user_ID SQLite yields, or '' when no row matches. It does not catch the
	 * SQLiteException that malformed SQL raises.
	 */
	private String getOwnerOfAssessment(SQLiteDatabase oldDatabase,
			String AssessmentID, String ServerID, String learner_ID) {
		
		String owner = "";
		// Joins assessor to assesses on the assessor ID, then to learner, then to assessments on
		// serverID. The assessment must therefore exist with that _id, belong to the same learner
		// and share the assessor's server; otherwise the query returns nothing.
		final String MY_QUERY = "SELECT user_ID FROM assessor INNER JOIN assesses ON assessor.user_ID = assesses.assessor_ID "
								+ " INNER JOIN learner ON assesses.learner_ID = learner.learner_ID "
								+ " INNER JOIN assessments ON assessor.serverID = assessments.serverID "
								+ " WHERE learner.learner_ID = assessments.learner_ID "
								+ " AND learner.learner_ID = " + learner_ID
								+ " AND assessments._id = " + AssessmentID
								+ " AND assessor.serverID = " + ServerID;
		
		// Only the first row is read, so when several assessors assess the same learner the result
		// depends on the row order SQLite happens to produce.
		final Cursor returnedAssessment = oldDatabase.rawQuery(MY_QUERY, null);
		if(returnedAssessment.getCount() > 0){
			returnedAssessment.moveToFirst();
			owner = returnedAssessment.getString(returnedAssessment.getColumnIndex("user_ID"));
		}
		
		returnedAssessment.close();
		return owner;
	}
	
	/**
	 * Finds the evidence owner in the source by one of two joins, chosen by whether the evidence
	 * row has a learner. With a learner_ID, the evidence row itself is matched by _id, learner and
	 * server. Without one, the owner is found through the assessments table, using the evidence ID
	 * without its first character as assessments._id. For example, an ID "x12" on server 3 looks
	 * for assessments._id = 12 and an assessor on server 3 who assesses that assessment's learner.
	 * The method returns '' when nothing matches.
	 */
	private String getOwnerOfEvidence(SQLiteDatabase oldDatabase,
			String EvidenceID, String ServerID, String learner_ID) {
		
		String owner = "";
		String MY_QUERY;
		// copyEvidenceRecords turns a NULL learner_ID into '' before calling, so in practice it is
		// the empty string that selects the assessment branch below.
		if(learner_ID != null && !learner_ID.equals("")){
				MY_QUERY = "SELECT user_ID FROM assessor "
						+ " INNER JOIN assesses ON assessor.user_ID = assesses.assessor_ID "
						+ " INNER JOIN learner ON assesses.learner_ID = learner.learner_ID "
						+ " INNER JOIN evidence ON assessor.serverID = evidence.serverID "
						+ " WHERE learner.learner_ID = evidence.learner_ID "
						+ " AND learner.learner_ID = " + learner_ID
						+ " AND evidence._id = " + EvidenceID
						+ " AND assessor.serverID = " + ServerID;
		}else{
			// In this branch the learner comes from the matched assessment row, not from a
			// parameter, so only the assessment _id and the server narrow the result.
			MY_QUERY = "SELECT user_ID FROM assessor INNER JOIN assesses ON assessor.user_ID = assesses.assessor_ID "
					+ "INNER JOIN learner ON assesses.learner_ID = learner.learner_ID "
					+ "INNER JOIN assessments ON assessor.serverID = assessments.serverID "
					+ "WHERE learner.learner_ID = assessments.learner_ID "
					+ "AND assessments._id = " + EvidenceID.substring(1)  /* skip the first character of the evidence ID */
					+ " AND assessor.serverID = " + ServerID;
		}
		
		// As in the assessment lookup, only the first user_ID is kept, even if several assessors
		// qualify.
		final Cursor returnedAssessment = oldDatabase.rawQuery(MY_QUERY, null);
		if(returnedAssessment.getCount() > 0){
			returnedAssessment.moveToFirst();
			owner = returnedAssessment.getString(returnedAssessment.getColumnIndex("user_ID"));
		}
		
		returnedAssessment.close();
		return owner;
	}

	/**
	 * Copies assessment_template_rules into target positions 1 to 4, in the order the four columns
	 * are read. Each NULL becomes '', so none of these columns receives NULL in the target. When
	 * the table has no rows, there are no progress calls and no inserts, and the cursor is simply
	 * closed.
	 */
	private void copyAssessmentTemplateRules(SyncTaskCallback callback) {
		try{
			final Cursor assessmentTemplateRulesCursor = oldDatabase.rawQuery("SELECT * from assessment_template_rules ", null);
			// The row count controls all progress reporting. An empty table leaves the label and
			// bar as the previous table set them.
			if (assessmentTemplateRulesCursor.getCount() > 0){
				callback.updatePercentField("Copying assessment template data...");
				callback.updateTransferBarMaxValue(assessmentTemplateRulesCursor.getCount());
				// A new cursor sits before its first row, so moveToFirst is needed before the
				// loop. The loop then stops once moveToNext has moved past the last row.
				assessmentTemplateRulesCursor.moveToFirst();
				String TemplateID;
				String RuleID;
				String UnitID;
				String server;
				// InsertHelper builds its statement from the target table's own columns, so each
				// bind index is a position in the target table, not in the source. A wrong index
				// puts the value into a different column.
				DatabaseUtils.InsertHelper iHelpAssessmentTemplateRules = new DatabaseUtils.InsertHelper(database, "assessment_template_rules");
				while(!assessmentTemplateRulesCursor.isAfterLast()){
					
					// Each column is read twice: once to test for NULL and once for the value
					// itself. A NULL is then replaced by ''.
					if(assessmentTemplateRulesCursor.getString(assessmentTemplateRulesCursor.getColumnIndex("TemplateID")) != null)
						TemplateID = assessmentTemplateRulesCursor.getString(assessmentTemplateRulesCursor.getColumnIndex("TemplateID"));
					else 
						TemplateID = "";
					
					if(assessmentTemplateRulesCursor.getString(assessmentTemplateRulesCursor.getColumnIndex("RuleID")) != null)
						RuleID = assessmentTemplateRulesCursor.getString(assessmentTemplateRulesCursor.getColumnIndex("RuleID"));
					else 
						RuleID = "";
					
					if(assessmentTemplateRulesCursor.getString(assessmentTemplateRulesCursor.getColumnIndex("UnitID")) != null)
						UnitID = assessmentTemplateRulesCursor.getString(assessmentTemplateRulesCursor.getColumnIndex("UnitID"));
					else 
						UnitID = "";
					
					if(assessmentTemplateRulesCursor.getString(assessmentTemplateRulesCursor.getColumnIndex("server")) != null)
						server = assessmentTemplateRulesCursor.getString(assessmentTemplateRulesCursor.getColumnIndex("server"));
					else 
						server = "";
					
					// prepareForReplace makes the statement INSERT OR REPLACE. A row whose unique
					// key already exists in the target overwrites the old row instead of failing,
					// so running the migration again does not duplicate rows that have such a key.
					iHelpAssessmentTemplateRules.prepareForReplace();
					iHelpAssessmentTemplateRules.bind(1, TemplateID);
					iHelpAssessmentTemplateRules.bind(2, RuleID);
					iHelpAssessmentTemplateRules.bind(3, UnitID);
					iHelpAssessmentTemplateRules.bind(4, server);
					iHelpAssessmentTemplateRules.execute();
					// The bar moves by one per row, so it reaches the maximum set above once the
					// last row is done.
					callback.updateTransferBar(1);
					assessmentTemplateRulesCursor.moveToNext();
				}
				iHelpAssessmentTemplateRules.close();
			}
			assessmentTemplateRulesCursor.close();
			}catch(SQLiteException e){
				// Only this table's copy stops here. The exception does not reach migrateOldDB, so
				// the transaction still commits whatever rows of this table were already inserted.
				Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Copies the centre table's thirteen columns, including the source _id and serverID, into
	 * positions 1 to 13 in the order they are read. Settings such as the traffic-light boundaries
	 * and MaxUploadMB are read as strings and passed on unchanged, with NULL turned into ''.
	 */
	private void copyCenterSettings(SyncTaskCallback callback) {
		try{
			final Cursor centerCursor = oldDatabase.rawQuery("SELECT * from centre " , null);
			if (centerCursor.getCount() > 0){
				callback.updatePercentField("Copying center settings...");
				callback.updateTransferBarMaxValue(centerCursor.getCount());
				centerCursor.moveToFirst();
				String centre_ID;
				String name;
				String RecordAssessmentSecondaryMethods;
				String AssessmentEvidencePerCriteria;
				String AllowAssessorToSign;
				String AssessmentCriteriaRequired;
				String ProgressTrafficLight_RedAmberBoundary;
				String ProgressTrafficLight_AmberGreenBoundary;
				String UseTrafficLight;
				String MaxUploadMB;
				String last_sync;
				String _id;
				String serverID;
				
				// This helper writes to centre. Position 12 receives the source _id, so the copy
				// keeps the old identifier value instead of leaving it to the target.
				DatabaseUtils.InsertHelper iHelpCenter = new DatabaseUtils.InsertHelper(database, "centre");
				while(!centerCursor.isAfterLast()){
					if(centerCursor.getString(centerCursor.getColumnIndex("centre_ID")) != null)
						centre_ID = centerCursor.getString(centerCursor.getColumnIndex("centre_ID"));
					else 
						centre_ID = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("name")) != null)
						name = centerCursor.getString(centerCursor.getColumnIndex("name"));
					else 
						name = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("RecordAssessmentSecondaryMethods")) != null)
						RecordAssessmentSecondaryMethods = centerCursor.getString(centerCursor.getColumnIndex("RecordAssessmentSecondaryMethods"));
					else 
						RecordAssessmentSecondaryMethods = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("AssessmentEvidencePerCriteria")) != null)
						AssessmentEvidencePerCriteria = centerCursor.getString(centerCursor.getColumnIndex("AssessmentEvidencePerCriteria"));
					else 	
						AssessmentEvidencePerCriteria = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("AllowAssessorToSign")) != null)
						AllowAssessorToSign = centerCursor.getString(centerCursor.getColumnIndex("AllowAssessorToSign"));
					else 
						AllowAssessorToSign = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("AssessmentCriteriaRequired")) != null)
						AssessmentCriteriaRequired = centerCursor.getString(centerCursor.getColumnIndex("AssessmentCriteriaRequired"));
					else 
						AssessmentCriteriaRequired = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("ProgressTrafficLight_RedAmberBoundary")) != null)
						ProgressTrafficLight_RedAmberBoundary = centerCursor.getString(centerCursor.getColumnIndex("ProgressTrafficLight_RedAmberBoundary"));
					else
						ProgressTrafficLight_RedAmberBoundary = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("ProgressTrafficLight_AmberGreenBoundary")) != null)
						ProgressTrafficLight_AmberGreenBoundary = centerCursor.getString(centerCursor.getColumnIndex("ProgressTrafficLight_AmberGreenBoundary"));
					else
						ProgressTrafficLight_AmberGreenBoundary = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("UseTrafficLight")) != null)
						UseTrafficLight = centerCursor.getString(centerCursor.getColumnIndex("UseTrafficLight"));
					else
						UseTrafficLight = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("MaxUploadMB")) != null)
						MaxUploadMB = centerCursor.getString(centerCursor.getColumnIndex("MaxUploadMB"));
					else 
						MaxUploadMB = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("last_sync")) != null)
						last_sync = centerCursor.getString(centerCursor.getColumnIndex("last_sync"));
					else
						last_sync = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("_id")) != null)
						_id = centerCursor.getString(centerCursor.getColumnIndex("_id"));
					else 
						_id = "";
					
					if(centerCursor.getString(centerCursor.getColumnIndex("serverID")) != null)
						serverID = centerCursor.getString(centerCursor.getColumnIndex("serverID"));
					else 
						serverID = "";
					
					// Thirteen binds match the thirteen values read above. A target with more
					// columns than this would get nothing from the source in the extra ones.
					iHelpCenter.prepareForReplace();
					iHelpCenter.bind(1, centre_ID);
					iHelpCenter.bind(2, name);
					iHelpCenter.bind(3, RecordAssessmentSecondaryMethods);
					iHelpCenter.bind(4, AssessmentEvidencePerCriteria);
					iHelpCenter.bind(5, AllowAssessorToSign);
					iHelpCenter.bind(6, AssessmentCriteriaRequired);
					iHelpCenter.bind(7, ProgressTrafficLight_RedAmberBoundary);
					iHelpCenter.bind(8, ProgressTrafficLight_AmberGreenBoundary);
					iHelpCenter.bind(9, UseTrafficLight);
					iHelpCenter.bind(10, MaxUploadMB);
					iHelpCenter.bind(11, last_sync);
					iHelpCenter.bind(12, _id);
					iHelpCenter.bind(13, serverID);
					iHelpCenter.execute();
					callback.updateTransferBar(1);
					centerCursor.moveToNext();
				}
				iHelpCenter.close();
			}
			centerCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Copies assessment_rules_evidence into positions 1 to 5, with NULL turned into ''. The IDs
	 * are copied as they are. Nothing here checks that the evidence they name exists, and evidence
	 * rows are in fact copied later in the sequence.
	 */
	private void copyAssessmentRulesEvidence(SyncTaskCallback callback) {
		try{
			final Cursor assessmentRulesEvidenceCursor = oldDatabase.rawQuery("SELECT * from assessment_rules_evidence ", null);
			if (assessmentRulesEvidenceCursor.getCount() > 0){
				callback.updatePercentField("Copying assessment data...");
				callback.updateTransferBarMaxValue(assessmentRulesEvidenceCursor.getCount());
				assessmentRulesEvidenceCursor.moveToFirst();
				String LearnerID;
				String RuleID;
				String EvidenceID;
				String server;
				String Assessment_mobileID;
				// The target column order is learner, rule, evidence, server, then
				// Assessment_mobileID, which matches the bind order below.
				DatabaseUtils.InsertHelper iHelpAssessmentRulesEvidence = new DatabaseUtils.InsertHelper(database, "assessment_rules_evidence");
				while(!assessmentRulesEvidenceCursor.isAfterLast()){
					
					if(assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("LearnerID")) != null)
						LearnerID = assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("LearnerID"));
					else 
						LearnerID = "";
					
					if(assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("RuleID")) != null)
						RuleID = assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("RuleID"));
					else 
						RuleID = "";
					
					if(assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("EvidenceID")) != null)
						EvidenceID = assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("EvidenceID"));
					else 
						EvidenceID = "";
					
					if(assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("server")) != null)
						server = assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("server"));
					else 
						server = "";
					
					if(assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("Assessment_mobileID")) != null)
						Assessment_mobileID = assessmentRulesEvidenceCursor.getString(assessmentRulesEvidenceCursor.getColumnIndex("Assessment_mobileID"));
					else
						Assessment_mobileID = "";
					
					// Replacing rather than inserting means that two source rows with the same
					// unique key in the target leave only the later one.
					iHelpAssessmentRulesEvidence.prepareForReplace();
					iHelpAssessmentRulesEvidence.bind(1, LearnerID);
					iHelpAssessmentRulesEvidence.bind(2, RuleID);
					iHelpAssessmentRulesEvidence.bind(3, EvidenceID);
					iHelpAssessmentRulesEvidence.bind(4, server);
					iHelpAssessmentRulesEvidence.bind(5, Assessment_mobileID);
					iHelpAssessmentRulesEvidence.execute();
					callback.updateTransferBar(1);
					assessmentRulesEvidenceCursor.moveToNext();
				}
				iHelpAssessmentRulesEvidence.close();
			}
			assessmentRulesEvidenceCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

	/**
	 * Copies assessment_templates' ten source columns into target positions 2 to 11, with NULL
	 * turned into ''. Position 1 is left unbound, so that column gets no value from the source
	 * row.
	 */
	private void copyAssessmentTemplates(SyncTaskCallback callback) {
		try{
			final Cursor assessmentTemplatesCursor = oldDatabase.rawQuery("SELECT * from assessment_templates ", null);
			if (assessmentTemplatesCursor.getCount() > 0){
				callback.updatePercentField("Copying assessment templates...");
				callback.updateTransferBarMaxValue(assessmentTemplatesCursor.getCount());
				assessmentTemplatesCursor.moveToFirst();
				String TemplateID;
				String assessor_ID;
				String Title;
				String TemplateDate;
				String PrimaryMethodID;
				String OverrideCriteria;
				String server;
				String centreID;
				String perCriteria;
				String standardID;
				// The helper writes to assessment_templates. Its bind indices below are one higher
				// than the order in which the values are read.
				DatabaseUtils.InsertHelper iHelpAssessmentTemplates = new DatabaseUtils.InsertHelper(database, "assessment_templates");
				while(!assessmentTemplatesCursor.isAfterLast()){
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("TemplateID")) != null)
						TemplateID = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("TemplateID"));
					else 
						TemplateID = "";
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("assessor_ID")) != null)
						assessor_ID = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("assessor_ID"));
					else 
						assessor_ID = "";
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("Title")) != null)
						Title = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("Title"));
					else 
						Title = "";
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("TemplateDate")) != null)
						TemplateDate = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("TemplateDate"));
					else 	
						TemplateDate = "";
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("PrimaryMethodID")) != null)
						PrimaryMethodID = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("PrimaryMethodID"));
					else 	
						PrimaryMethodID = "";
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("OverrideCriteria")) != null)
						OverrideCriteria = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("OverrideCriteria"));
					else 
						OverrideCriteria = "";
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("server")) != null)
						server = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("server"));
					else
						server = "";
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("centreID")) != null)
						centreID = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("centreID"));
					else
						centreID = "";
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("perCriteria")) != null)
						perCriteria = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("perCriteria"));
					else
						perCriteria = "";
					
					if(assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("standardID")) != null)
						standardID = assessmentTemplatesCursor.getString(assessmentTemplatesCursor.getColumnIndex("standardID"));
					else
						standardID = "";
					
					// Binding starts at 2 and runs through 11. Position 1 is skipped for every
					// row.
					iHelpAssessmentTemplates.prepareForReplace();
					iHelpAssessmentTemplates.bind(2, TemplateID);
					iHelpAssessmentTemplates.bind(3, assessor_ID);
					iHelpAssessmentTemplates.bind(4, Title);
					iHelpAssessmentTemplates.bind(5, TemplateDate);
					iHelpAssessmentTemplates.bind(6, PrimaryMethodID);
					iHelpAssessmentTemplates.bind(7, OverrideCriteria);
					iHelpAssessmentTemplates.bind(8, server);
					iHelpAssessmentTemplates.bind(9, centreID);
					iHelpAssessmentTemplates.bind(10, perCriteria);
					iHelpAssessmentTemplates.bind(11, standardID);
					iHelpAssessmentTemplates.execute();
					callback.updateTransferBar(1);
					assessmentTemplatesCursor.moveToNext();
				}
				iHelpAssessmentTemplates.close();
			}
			assessmentTemplatesCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

	/**
	 * Copies assessment_rules_notes into positions 1 to 5, with NULL turned into ''. The free-text
	 * description is stored as it is, without the HTML-to-text conversion that copyRules applies
	 * to rule descriptions.
	 */
	private void copyAssessmentRulesNotes(SyncTaskCallback callback) {
		try{
			final Cursor assessmentRulesNotesCursor = oldDatabase.rawQuery("SELECT * from assessment_rules_notes", null);
				if (assessmentRulesNotesCursor.getCount() > 0){
					callback.updatePercentField("Copying assessment rule notes...");
					callback.updateTransferBarMaxValue(assessmentRulesNotesCursor.getCount());
					assessmentRulesNotesCursor.moveToFirst();
				
					String LearnerID;
					String RuleID;
					String server;
					String description;
					String Assessment_mobileID;
				
					// The target order is learner, rule, server, description, then
					// Assessment_mobileID. server is bound before description here, unlike the
					// read order of the evidence links above.
					DatabaseUtils.InsertHelper iHelpAssessmentRulesNotes = new DatabaseUtils.InsertHelper(database, "assessment_rules_notes");
				
					while(!assessmentRulesNotesCursor.isAfterLast()){
						
						if(assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("LearnerID")) != null)
							LearnerID = assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("LearnerID"));
						else 
							LearnerID = "";
					
						if(assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("RuleID")) != null)
							RuleID = assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("RuleID"));
						else 
							RuleID = "";
						
						if(assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("server")) != null)
							server = assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("server"));
						else 
							server = "";
					
						if(assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("description")) != null)
							description = assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("description"));
						else 
							description = "";
					
						if(assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("Assessment_mobileID")) != null)
							Assessment_mobileID = assessmentRulesNotesCursor.getString(assessmentRulesNotesCursor.getColumnIndex("Assessment_mobileID"));
						else 	
							Assessment_mobileID = "";
				
						iHelpAssessmentRulesNotes.prepareForReplace();
						iHelpAssessmentRulesNotes.bind(1, LearnerID);
						iHelpAssessmentRulesNotes.bind(2, RuleID);
						iHelpAssessmentRulesNotes.bind(3, server);
						iHelpAssessmentRulesNotes.bind(4, description);
						iHelpAssessmentRulesNotes.bind(5, Assessment_mobileID);
						iHelpAssessmentRulesNotes.execute();
						callback.updateTransferBar(1);
						assessmentRulesNotesCursor.moveToNext();
					}
					iHelpAssessmentRulesNotes.close();
				}
				assessmentRulesNotesCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		/**
		 * Copies the template-to-method links of assessment_template_secondary_methods, three
		 * columns into positions 1 to 3, with NULL turned into ''. It shows the same progress
		 * label as copyAssessmentTemplateRules, so the two phases look the same on screen.
		 */
		private void copyAssessmentTemplatesSecondaryMethods(SyncTaskCallback callback) {
		try{
			final Cursor assessmentTemplateSecondaryMethodsCursor = oldDatabase.rawQuery("SELECT * from assessment_template_secondary_methods ", null);
				if (assessmentTemplateSecondaryMethodsCursor.getCount() > 0){
					callback.updatePercentField("Copying assessment template data...");
					callback.updateTransferBarMaxValue(assessmentTemplateSecondaryMethodsCursor.getCount());
					assessmentTemplateSecondaryMethodsCursor.moveToFirst();
				
					String TemplateID;
					String MethodID;
					String server;
				
					// The source's server column is named server, and its value is bound at
					// position 3 whatever the target column is called.
					DatabaseUtils.InsertHelper iHelpAssessmentTemplateSecondaryMethods = new DatabaseUtils.InsertHelper(database, "assessment_template_secondary_methods");
				
					while(!assessmentTemplateSecondaryMethodsCursor.isAfterLast()){
						
						if(assessmentTemplateSecondaryMethodsCursor.getString(assessmentTemplateSecondaryMethodsCursor.getColumnIndex("TemplateID")) != null)
							TemplateID = assessmentTemplateSecondaryMethodsCursor.getString(assessmentTemplateSecondaryMethodsCursor.getColumnIndex("TemplateID"));
						else 
							TemplateID = "";
					
						if(assessmentTemplateSecondaryMethodsCursor.getString(assessmentTemplateSecondaryMethodsCursor.getColumnIndex("MethodID")) != null)
							MethodID = assessmentTemplateSecondaryMethodsCursor.getString(assessmentTemplateSecondaryMethodsCursor.getColumnIndex("MethodID"));
						else 
							MethodID = "";
					
						if(assessmentTemplateSecondaryMethodsCursor.getString(assessmentTemplateSecondaryMethodsCursor.getColumnIndex("server")) != null)
							server = assessmentTemplateSecondaryMethodsCursor.getString(assessmentTemplateSecondaryMethodsCursor.getColumnIndex("server"));
						else 	
							server = "";
				
						iHelpAssessmentTemplateSecondaryMethods.prepareForReplace();
						iHelpAssessmentTemplateSecondaryMethods.bind(1, TemplateID);
						iHelpAssessmentTemplateSecondaryMethods.bind(2, MethodID);
						iHelpAssessmentTemplateSecondaryMethods.bind(3, server);
						iHelpAssessmentTemplateSecondaryMethods.execute();
						callback.updateTransferBar(1);
						assessmentTemplateSecondaryMethodsCursor.moveToNext();
					}
					iHelpAssessmentTemplateSecondaryMethods.close();
				}
				assessmentTemplateSecondaryMethodsCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		/**
		 * Copies evidence rows and adds an owner to each, found from the source's assessor links.
		 * The seven columns read go to positions 1 to 7, positions 8 and 9 are left unbound, and
		 * the owner from getOwnerOfEvidence goes to position 10. Evidence is copied before
		 * assessments and assessors, but the lookup reads only the source, so that order does not
		 * affect it.
		 */
		private void copyEvidenceRecords(SyncTaskCallback callback) {
		try{
			final Cursor eviCursor = oldDatabase.rawQuery("SELECT * from evidence ", null);
			if (eviCursor.getCount() > 0){
				callback.updatePercentField("Copying evidence records...");
				callback.updateTransferBarMaxValue(eviCursor.getCount());
				eviCursor.moveToFirst();
				String ID;
				String fileTitle;
				String type;
				String status;
				String learner_ID;
				String onefileID;
				String serverID;
				// The helper writes to evidence. Its bind positions skip 8 and 9, so those target
				// columns get no value from the source.
				DatabaseUtils.InsertHelper iHelpEvidence = new DatabaseUtils.InsertHelper(database, "evidence");
				while(!eviCursor.isAfterLast()){
					
					if(eviCursor.getString(eviCursor.getColumnIndex("_id")) != null)
						ID = eviCursor.getString(eviCursor.getColumnIndex("_id"));
					else 
						ID = "";
					
					if(eviCursor.getString(eviCursor.getColumnIndex("fileTitle")) != null)
						fileTitle = eviCursor.getString(eviCursor.getColumnIndex("fileTitle"));
					else 
						fileTitle = "";
					
					if(eviCursor.getString(eviCursor.getColumnIndex("type")) != null)
						type = eviCursor.getString(eviCursor.getColumnIndex("type"));
					else 	
						type = "";
					
					if(eviCursor.getString(eviCursor.getColumnIndex("status")) != null)
						status = eviCursor.getString(eviCursor.getColumnIndex("status"));
					else 	
						status = "";
					
					// An empty learner_ID sends the owner lookup below down its assessment branch,
					// which removes the first character of the ID.
					if(eviCursor.getString(eviCursor.getColumnIndex("learner_ID")) != null)
						learner_ID = eviCursor.getString(eviCursor.getColumnIndex("learner_ID"));
					else 
						learner_ID = "";
					
					if(eviCursor.getString(eviCursor.getColumnIndex("onefileID")) != null)
						onefileID = eviCursor.getString(eviCursor.getColumnIndex("onefileID"));
					else
						onefileID = "";
					
					if(eviCursor.getString(eviCursor.getColumnIndex("serverID")) != null)
						serverID = eviCursor.getString(eviCursor.getColumnIndex("serverID"));
					else
						serverID = "";
					
					// One log line is written for each evidence row, so a large table produces a
					// large log.
					Log.i(TAG, "Inserting Evidence ID: " + ID);
					iHelpEvidence.prepareForReplace();
					iHelpEvidence.bind(1, ID);
					iHelpEvidence.bind(2, fileTitle);
					iHelpEvidence.bind(3, type);
					iHelpEvidence.bind(4, status);
					iHelpEvidence.bind(5, learner_ID);
					iHelpEvidence.bind(6, onefileID);
					iHelpEvidence.bind(7, serverID);
					// The owner is '' when no assessor matches in the source. It is bound at
					// position 10, after the two skipped positions.
					iHelpEvidence.bind(10, getOwnerOfEvidence(oldDatabase, ID, serverID, learner_ID));
					Log.i(TAG, "Inserting Evidence UserID: " + getOwnerOfEvidence(oldDatabase, ID, serverID, learner_ID));
					iHelpEvidence.execute();
					callback.updateTransferBar(1);
					eviCursor.moveToNext();
				}
				iHelpEvidence.close();
			}
			eviCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		/**
		 * Copies action_tasks' thirteen columns into positions 1 to 13 in the order they are read,
		 * with NULL turned into ''. Unlike copyAssessments, an empty MethodRef here sets no flag.
		 * The later back-fill changes only the assessments table.
		 */
		private void copyActionTasks(SyncTaskCallback callback) {
		try{
			final Cursor actionTasksCursor = oldDatabase.rawQuery("SELECT * from action_tasks", null);
				if (actionTasksCursor.getCount() > 0){
					callback.updatePercentField("Copying action tasks...");
					callback.updateTransferBarMaxValue(actionTasksCursor.getCount());
					actionTasksCursor.moveToFirst();
					
					String learnerID;
				    String serverID;
				    String ActionTaskID;
				    String ActionPlanID;
				    String TypeID;
				    String MethodID;
				    String MethodRef;
				    String Method;
				    String strUnit;
				    String strAction;
				    String hidden;
				    String AssessmentTemplateID;
				    String EvidenceTypeID;
				
					DatabaseUtils.InsertHelper iHelpActionTasks = new DatabaseUtils.InsertHelper(database, "action_tasks");
				
					while(!actionTasksCursor.isAfterLast()){
				    
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("learnerID")) != null)
							learnerID = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("learnerID"));
						else 
							learnerID = "";
					
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("serverID")) != null)
							serverID = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("serverID"));
						else 
							serverID = "";
						
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("ActionTaskID")) != null)
							ActionTaskID = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("ActionTaskID"));
						else 
							ActionTaskID = "";
					
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("ActionPlanID")) != null)
							ActionPlanID = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("ActionPlanID"));
						else 
							ActionPlanID = "";
					
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("TypeID")) != null)
							TypeID = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("TypeID"));
						else 	
							TypeID = "";
						
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("MethodID")) != null)
							MethodID = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("MethodID"));
						else 	
							MethodID = "";
					
						// MethodRef and Method are copied as stored. An empty MethodRef stays ''
						// in the target action_tasks.
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("MethodRef")) != null)
							MethodRef = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("MethodRef"));
						else 
							MethodRef = "";
					
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("Method")) != null)
							Method = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("Method"));
						else
							Method = "";
					
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("strUnit")) != null)
							strUnit = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("strUnit"));
						else
							strUnit = "";
					
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("strAction")) != null)
							strAction = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("strAction"));
						else
							strAction = "";
					
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("hidden")) != null)
							hidden = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("hidden"));
						else
							hidden = "";
					
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("AssessmentTemplateID")) != null)
							AssessmentTemplateID = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("AssessmentTemplateID"));
						else
							AssessmentTemplateID = "";
					
						if(actionTasksCursor.getString(actionTasksCursor.getColumnIndex("EvidenceTypeID")) != null)
							EvidenceTypeID = actionTasksCursor.getString(actionTasksCursor.getColumnIndex("EvidenceTypeID"));
						else
							EvidenceTypeID = "";
						
						// All thirteen positions are bound, so each target column up to 13 takes
						// its value from the source row.
						iHelpActionTasks.prepareForReplace();
						iHelpActionTasks.bind(1, learnerID);
						iHelpActionTasks.bind(2, serverID);
						iHelpActionTasks.bind(3, ActionTaskID);
						iHelpActionTasks.bind(4, ActionPlanID);
						iHelpActionTasks.bind(5, TypeID);
						iHelpActionTasks.bind(6, MethodID);
						iHelpActionTasks.bind(7, MethodRef);
						iHelpActionTasks.bind(8, Method);
						iHelpActionTasks.bind(9, strUnit);
						iHelpActionTasks.bind(10, strAction);
						iHelpActionTasks.bind(11, hidden);
						iHelpActionTasks.bind(12, AssessmentTemplateID);
						iHelpActionTasks.bind(13, EvidenceTypeID);
						iHelpActionTasks.execute();
						callback.updateTransferBar(1);
						actionTasksCursor.moveToNext();
					}
				iHelpActionTasks.close();
			}
			actionTasksCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		/**
		 * Copies the assessment_evidence link table, three columns into positions 1 to 3, with
		 * NULL turned into ''. Assessment_id and Evidence_id are copied as they are. No mapping to
		 * new identifiers takes place.
		 */
		private void copyAssessmentEvidence(SyncTaskCallback callback) {
		try{
			final Cursor assessmentEvidenceCursor = oldDatabase.rawQuery("SELECT * from assessment_evidence", null);
				if (assessmentEvidenceCursor.getCount() > 0){
					callback.updatePercentField("Copying assessment evidence...");
					callback.updateTransferBarMaxValue(assessmentEvidenceCursor.getCount());
					assessmentEvidenceCursor.moveToFirst();
					
					String Assessment_id;
					String Evidence_id;
					String serverID;
				
					DatabaseUtils.InsertHelper iHelpAssessmentEvidence = new DatabaseUtils.InsertHelper(database, "assessment_evidence");
				
					while(!assessmentEvidenceCursor.isAfterLast()){
				    
						if(assessmentEvidenceCursor.getString(assessmentEvidenceCursor.getColumnIndex("Assessment_id")) != null)
							Assessment_id = assessmentEvidenceCursor.getString(assessmentEvidenceCursor.getColumnIndex("Assessment_id"));
						else 
							Assessment_id = "";
					
						if(assessmentEvidenceCursor.getString(assessmentEvidenceCursor.getColumnIndex("Evidence_id")) != null)
							Evidence_id = assessmentEvidenceCursor.getString(assessmentEvidenceCursor.getColumnIndex("Evidence_id"));
						else 
							Evidence_id = "";
				   
						if(assessmentEvidenceCursor.getString(assessmentEvidenceCursor.getColumnIndex("serverID")) != null)
							serverID = assessmentEvidenceCursor.getString(assessmentEvidenceCursor.getColumnIndex("serverID"));
						else 
							serverID = "";
					
						// Replacing on a key collision keeps one link per unique key in the
						// target, whichever source row arrives last.
						iHelpAssessmentEvidence.prepareForReplace();
						iHelpAssessmentEvidence.bind(1, Assessment_id);
						iHelpAssessmentEvidence.bind(2, Evidence_id);
						iHelpAssessmentEvidence.bind(3, serverID);
						iHelpAssessmentEvidence.execute();
						callback.updateTransferBar(1);
						assessmentEvidenceCursor.moveToNext();
					}
				iHelpAssessmentEvidence.close();
			}
			assessmentEvidenceCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	
	/**
	 * Copies assessment_methods, the table the MethodRef back-fill searches by Description,
	 * serverID and centre_ID, so those three values must arrive unchanged. Eight values go to
	 * positions 1 to 8, position 9 is left unbound, and the source _id goes to position 10. NULL
	 * is turned into '' throughout.
	 */
	private void copyAssessmentMethods(SyncTaskCallback callback){
			try{
				final Cursor assessmentMethodsCursor = oldDatabase.rawQuery("SELECT * from assessment_methods", null);
			if (assessmentMethodsCursor.getCount() > 0){
				callback.updatePercentField("Copying assessment methods...");
				callback.updateTransferBarMaxValue(assessmentMethodsCursor.getCount());
				assessmentMethodsCursor.moveToFirst();
				
				String centre_ID;
				String method_ID;
				String IVColor;
				String Description;
				String Ref;
				String OverrideCriteria;
				String serverID;
				String supportMethod;
				String _id;
			
				// Copied before assessments in migrateOldDB, although the back-fill only needs
				// this table to be present after the transaction.
				DatabaseUtils.InsertHelper iHelpAssessmentMethods = new DatabaseUtils.InsertHelper(database, "assessment_methods");
			
				while(!assessmentMethodsCursor.isAfterLast()){
				    
					if(assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("centre_ID")) != null)
						centre_ID = assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("centre_ID"));
					else 
						centre_ID = "";
				
					if(assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("method_ID")) != null)
						method_ID = assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("method_ID"));
					else 
						method_ID = "";
					
					if(assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("IVColor")) != null)
						IVColor = assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("IVColor"));
					else 
						IVColor = "";
				
					if(assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("Description")) != null)
						Description = assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("Description"));
					else 
						Description = "";
				
					if(assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("Ref")) != null)
						Ref = assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("Ref"));
					else
						Ref = "";
				
					if(assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("OverrideCriteria")) != null)
						OverrideCriteria = assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("OverrideCriteria"));
					else
						OverrideCriteria = "";
				
					if(assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("serverID")) != null)
						serverID = assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("serverID"));
					else
						serverID = "";
				
					// supportMethod is preset to ''. If reading the column throws
					// IllegalStateException, as a read of a column that cannot be found does, the
					// value stays '' and the row is still copied instead of the table's copy
					// stopping.
					supportMethod = "";
					try{
						if(assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("supportMethod")) != null)
							supportMethod = assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("supportMethod"));
						else
							supportMethod = "";
					}catch(IllegalStateException ex){
						Log.e(TAG, ex.getLocalizedMessage());
					}
				
					if(assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("_id")) != null)
						_id = assessmentMethodsCursor.getString(assessmentMethodsCursor.getColumnIndex("_id"));
					else 	
						_id = "";
					
					iHelpAssessmentMethods.prepareForReplace();
					iHelpAssessmentMethods.bind(1, centre_ID);
					iHelpAssessmentMethods.bind(2, method_ID);
					iHelpAssessmentMethods.bind(3, IVColor);
					iHelpAssessmentMethods.bind(4, Description);
					iHelpAssessmentMethods.bind(5, Ref);
					iHelpAssessmentMethods.bind(6, OverrideCriteria);
					iHelpAssessmentMethods.bind(7, serverID);
					iHelpAssessmentMethods.bind(8, supportMethod);
					// Position 9 is skipped and the source _id lands at 10.
					iHelpAssessmentMethods.bind(10, _id);
					iHelpAssessmentMethods.execute();
					callback.updateTransferBar(1);
					assessmentMethodsCursor.moveToNext();
				}
				iHelpAssessmentMethods.close();
			}
			assessmentMethodsCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

	/**
	 * Copies assessment_rules, ten columns into positions 1 to 10 in the order they are read, with
	 * NULL turned into ''. Assessment_id is copied unchanged and is not checked against the
	 * assessments table.
	 */
	private void copyAssessmentRules(SyncTaskCallback callback) {
		try{
			final Cursor assessmentRulesCursor = oldDatabase.rawQuery("SELECT * from assessment_rules", null);
			if (assessmentRulesCursor.getCount() > 0){
				callback.updatePercentField("Copying assessment rules...");
				callback.updateTransferBarMaxValue(assessmentRulesCursor.getCount());
				assessmentRulesCursor.moveToFirst();
			
				String RuleID;
			    String StandardID;
			    String Assessment_id;
			    String SLACheck;
			    String SLICheck;
			    String IVCheck;
			    String EVCheck;
			    String Color;
			    String ProgressFlag;
			    String serverID;
			
				DatabaseUtils.InsertHelper iHelpAssessmentRules = new DatabaseUtils.InsertHelper(database, "assessment_rules");
			
				while(!assessmentRulesCursor.isAfterLast()){
			    
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("RuleID")) != null)
						RuleID = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("RuleID"));
					else 
						RuleID = "";
				
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("StandardID")) != null)
						StandardID = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("StandardID"));
					else 
						StandardID = "";
					
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("Assessment_id")) != null)
						Assessment_id = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("Assessment_id"));
					else 
						Assessment_id = "";
			
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("SLACheck")) != null)
						SLACheck = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("SLACheck"));
					else
						SLACheck = "";
				
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("SLICheck")) != null)
						SLICheck = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("SLICheck"));
					else
						SLICheck = "";
				
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("IVCheck")) != null)
						IVCheck = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("IVCheck"));
					else
						IVCheck = "";
				
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("EVCheck")) != null)
						EVCheck = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("EVCheck"));
					else
						EVCheck = "";
				
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("Color")) != null)
						Color = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("Color"));
					else
						Color = "";
				
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("ProgressFlag")) != null)
						ProgressFlag = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("ProgressFlag"));
					else
						ProgressFlag = "";
				
					if(assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("serverID")) != null)
						serverID = assessmentRulesCursor.getString(assessmentRulesCursor.getColumnIndex("serverID"));
					else
						serverID = "";
					
					// Ten binds match the ten values read. The check and color flags are passed as
					// the source's strings.
					iHelpAssessmentRules.prepareForReplace();
					iHelpAssessmentRules.bind(1, RuleID);
					iHelpAssessmentRules.bind(2, StandardID);
					iHelpAssessmentRules.bind(3, Assessment_id);
					iHelpAssessmentRules.bind(4, SLACheck);
					iHelpAssessmentRules.bind(5, SLICheck);
					iHelpAssessmentRules.bind(6, IVCheck);
					iHelpAssessmentRules.bind(7, EVCheck);
					iHelpAssessmentRules.bind(8, Color);
					iHelpAssessmentRules.bind(9, ProgressFlag);
					iHelpAssessmentRules.bind(10, serverID);
					iHelpAssessmentRules.execute();
					callback.updateTransferBar(1);
					assessmentRulesCursor.moveToNext();
				}
				iHelpAssessmentRules.close();
			}
			assessmentRulesCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

	/**
	 * Copies assessment_secondary_methods, four columns into positions 1 to 4, with NULL turned
	 * into ''. The method description is copied as text next to method_ID. The progress label is
	 * the same as the one copyAssessmentMethods shows.
	 */
	private void copyAssessmentSecondaryMethods(SyncTaskCallback callback){
			try{
				final Cursor assessmentSecondaryMethodsCursor = oldDatabase.rawQuery("SELECT * from assessment_secondary_methods", null);
			if (assessmentSecondaryMethodsCursor.getCount() > 0){
				callback.updatePercentField("Copying assessment methods...");
				callback.updateTransferBarMaxValue(assessmentSecondaryMethodsCursor.getCount());
				assessmentSecondaryMethodsCursor.moveToFirst();
			
				String Assessment_id;
				String method_ID;
				String Assessment_method_description;
				String serverID;
			
				DatabaseUtils.InsertHelper iHelpAssessmentSecondaryMethods = new DatabaseUtils.InsertHelper(database, "assessment_secondary_methods");
			
				while(!assessmentSecondaryMethodsCursor.isAfterLast()){
			    
					if(assessmentSecondaryMethodsCursor.getString(assessmentSecondaryMethodsCursor.getColumnIndex("Assessment_id")) != null)
						Assessment_id = assessmentSecondaryMethodsCursor.getString(assessmentSecondaryMethodsCursor.getColumnIndex("Assessment_id"));
					else 
						Assessment_id = "";
				
					if(assessmentSecondaryMethodsCursor.getString(assessmentSecondaryMethodsCursor.getColumnIndex("method_ID")) != null)
						method_ID = assessmentSecondaryMethodsCursor.getString(assessmentSecondaryMethodsCursor.getColumnIndex("method_ID"));
					else 
						method_ID = "";
					
					if(assessmentSecondaryMethodsCursor.getString(assessmentSecondaryMethodsCursor.getColumnIndex("Assessment_method_description")) != null)
						Assessment_method_description = assessmentSecondaryMethodsCursor.getString(assessmentSecondaryMethodsCursor.getColumnIndex("Assessment_method_description"));
					else 
						Assessment_method_description = "";
				
					if(assessmentSecondaryMethodsCursor.getString(assessmentSecondaryMethodsCursor.getColumnIndex("serverID")) != null)
						serverID = assessmentSecondaryMethodsCursor.getString(assessmentSecondaryMethodsCursor.getColumnIndex("serverID"));
					else
						serverID = "";
				
				
					// The target order is assessment, method, description, then server.
					iHelpAssessmentSecondaryMethods.prepareForReplace();
					iHelpAssessmentSecondaryMethods.bind(1, Assessment_id);
					iHelpAssessmentSecondaryMethods.bind(2, method_ID);
					iHelpAssessmentSecondaryMethods.bind(3, Assessment_method_description);
					iHelpAssessmentSecondaryMethods.bind(4, serverID);
					iHelpAssessmentSecondaryMethods.execute();
					callback.updateTransferBar(1);
					assessmentSecondaryMethodsCursor.moveToNext();
				}
				iHelpAssessmentSecondaryMethods.close();
			}
			assessmentSecondaryMethodsCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

	/**
	 * Copies assessments, 29 source columns into positions 1 to 29 plus an owner at position 30,
	 * and returns whether any row lacked a MethodRef. TemplateID, perCriteria and
	 * LearnerFeedbackID are read inside IllegalStateException guards, so a failed read leaves ''.
	 * serverID and perCriteria skip the NULL-to-'' step, so a NULL in either stays null.
	 */
	private boolean copyAssessments(SyncTaskCallback callback){
		// Returned even when the copy fails partway, because the catch below does not reset it. A
		// flag set before a SQLiteException still triggers the back-fill.
		boolean needToUpdateMethodRef = false;
			try{
				final Cursor assessmentsCursor = oldDatabase.rawQuery("SELECT * from assessments", null);
			if (assessmentsCursor.getCount() > 0){
				callback.updatePercentField("Copying assessments...");
				callback.updateTransferBarMaxValue(assessmentsCursor.getCount());
				assessmentsCursor.moveToFirst();
			
				String AssessmentID;
			    String learner_ID;
			    String Ref;
			    String Title;
			    String SupportingEvidence;
			    String LearnerFeedback;
			    String VisitType;
			    String TravelTime;
			    String AssessmentTime;
			    String Date;
			    String MethodRef;
			    String Method;
			    String OverrideCriteria;
			    String StatusID;
			    String AssessmentDate;
			    String LearnerDate;
			    String DeadlineDate;
			    String _id;
			    String sync;
			    String RecordedFeedbackID;
			    String AssessorSigned;
			    String LearnerSigned;
			    String serverID;
			    String ActionTaskID;
			    String Updated;
			    String uploadError;
			    String TemplateID;
			    String perCriteria;
			    String LearnerFeedbackID;
			
				// The helper writes to assessments. Its 30 positions are the 29 copied columns
				// followed by the owner.
				DatabaseUtils.InsertHelper iHelpAssessments = new DatabaseUtils.InsertHelper(database, "assessments");
			
				while(!assessmentsCursor.isAfterLast()){
				    
					// AssessmentID and _id are different source columns. _id is the one the owner
					// lookup and assessment_evidence use.
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("AssessmentID")) != null)
						AssessmentID = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("AssessmentID"));
					else 
						AssessmentID = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("learner_ID")) != null)
						learner_ID = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("learner_ID"));
					else 
						learner_ID = "";
					
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Ref")) != null)
						Ref = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Ref"));
					else 
						Ref = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Title")) != null)
						Title = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Title"));
					else
						Title = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("SupportingEvidence")) != null)
						SupportingEvidence = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("SupportingEvidence"));
					else
						SupportingEvidence = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("LearnerFeedback")) != null)
						LearnerFeedback = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("LearnerFeedback"));
					else
						LearnerFeedback = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("VisitType")) != null)
						VisitType = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("VisitType"));
					else
						VisitType = "";
					
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("TravelTime")) != null)
						TravelTime = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("TravelTime"));
					else
						TravelTime = "";
					
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("AssessmentTime")) != null)
						AssessmentTime = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("AssessmentTime"));
					else
						AssessmentTime = "";
					
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Date")) != null)
						Date = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Date"));
					else
						Date = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("MethodRef")) != null)
						MethodRef = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("MethodRef"));
					else
						MethodRef = "";
					
					// NULL was already turned into '' above, so both a NULL and an empty MethodRef
					// set the flag. The flag is never cleared. One such row is enough to make
					// migrateOldDB run the back-fill, and that back-fill rewrites MethodRef on
					// every assessment whose MethodRef is NULL or empty.
					if(MethodRef.equals("")){
						needToUpdateMethodRef = true;
					}
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Method")) != null)
						Method = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Method"));
					else
						Method = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("OverrideCriteria")) != null)
						OverrideCriteria = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("OverrideCriteria"));
					else
						OverrideCriteria = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("StatusID")) != null)
						StatusID = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("StatusID"));
					else
						StatusID = "";
					
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("AssessmentDate")) != null)
						AssessmentDate = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("AssessmentDate"));
					else
						AssessmentDate = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("LearnerDate")) != null)
						LearnerDate = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("LearnerDate"));
					else
						LearnerDate = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("DeadlineDate")) != null)
						DeadlineDate = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("DeadlineDate"));
					else
						DeadlineDate = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("_id")) != null)
						_id = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("_id"));
					else 	
						_id = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("sync")) != null)
						sync = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("sync"));
					else
						sync = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("RecordedFeedbackID")) != null)
						RecordedFeedbackID = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("RecordedFeedbackID"));
					else
						RecordedFeedbackID = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("AssessorSigned")) != null)
						AssessorSigned = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("AssessorSigned"));
					else
						AssessorSigned = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("LearnerSigned")) != null)
						LearnerSigned = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("LearnerSigned"));
					else
						LearnerSigned = "";
				
					// There is no NULL check here. A NULL serverID is bound as null, and the owner
					// lookup's string concatenation turns it into the text null. Because = null is
					// never true in SQL, that row's owner comes back as ''.
					serverID = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("serverID"));
					
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("ActionTaskID")) != null)
						ActionTaskID = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("ActionTaskID"));
					else
						ActionTaskID = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Updated")) != null)
						Updated = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("Updated"));
					else
						Updated = "";
				
					if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("uploadError")) != null)
						uploadError = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("uploadError"));
					else
						uploadError = "";
				
					// Preset to '' so that a failed read still leaves a value. The catch keeps one
					// unreadable column from ending the whole assessments copy.
					TemplateID = "";
					try{
						if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("TemplateID")) != null)
							TemplateID = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("TemplateID"));
						else
							TemplateID = "";
					}catch(IllegalStateException ex){
						Log.e(TAG, ex.getLocalizedMessage());
					}

					// perCriteria has no NULL check, so a NULL here is bound as null, not ''.
					perCriteria = "";
					try{
						perCriteria = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("perCriteria"));
					}catch(IllegalStateException ex){
						Log.e(TAG, ex.getLocalizedMessage());
					}

					// This guard follows the same pattern as TemplateID: it starts at '' and keeps
					// that value if the read throws.
					LearnerFeedbackID = "";
					try{
						if(assessmentsCursor.getString(assessmentsCursor.getColumnIndex("LearnerFeedbackID")) != null)
							LearnerFeedbackID = assessmentsCursor.getString(assessmentsCursor.getColumnIndex("LearnerFeedbackID"));
						else
							LearnerFeedbackID = "";
					}catch(IllegalStateException ex){
						Log.e(TAG, ex.getLocalizedMessage());
					}

					// Positions follow the target's column order. _id at 18 keeps the source
					// identifier.
					iHelpAssessments.prepareForReplace();
					iHelpAssessments.bind(1, AssessmentID);
					iHelpAssessments.bind(2, learner_ID);
					iHelpAssessments.bind(3, Ref);
					iHelpAssessments.bind(4, Title);
					iHelpAssessments.bind(5, SupportingEvidence);
					iHelpAssessments.bind(6, LearnerFeedback);
					iHelpAssessments.bind(7, VisitType);
					iHelpAssessments.bind(8, TravelTime);
					iHelpAssessments.bind(9, AssessmentTime);
					iHelpAssessments.bind(10, Date);
					iHelpAssessments.bind(11, MethodRef);
					iHelpAssessments.bind(12, Method);
					iHelpAssessments.bind(13, OverrideCriteria);
					iHelpAssessments.bind(14, StatusID);
					iHelpAssessments.bind(15, AssessmentDate);
					iHelpAssessments.bind(16, LearnerDate);
					iHelpAssessments.bind(17, DeadlineDate);
					iHelpAssessments.bind(18, _id);
					iHelpAssessments.bind(19, sync);
					iHelpAssessments.bind(20, RecordedFeedbackID);
					iHelpAssessments.bind(21, AssessorSigned);
					iHelpAssessments.bind(22, LearnerSigned);
					iHelpAssessments.bind(23, serverID);
					iHelpAssessments.bind(24, ActionTaskID);
					iHelpAssessments.bind(25, Updated);
					iHelpAssessments.bind(26, uploadError);
					iHelpAssessments.bind(27, TemplateID);
					iHelpAssessments.bind(28, perCriteria);
					iHelpAssessments.bind(29, LearnerFeedbackID);
					// The owner is found by the old _id column, not by AssessmentID, because the
					// lookup compares against assessments._id in the old database. It reads the
					// old assessor, assesses and learner tables, so it works even though those
					// tables are copied to the new database later.
					// A lookup that fails for this row, as it does for an empty learner_ID, leaves the
					// owner '' and the copy goes on with the next row.
					String owner = "";
					try{
						owner = getOwnerOfAssessment(oldDatabase, _id, serverID, learner_ID);
					}catch(SQLiteException ex){
						Log.e(TAG, ex.getLocalizedMessage());
					}
					iHelpAssessments.bind(30, owner);
					iHelpAssessments.execute();
					callback.updateTransferBar(1);
					assessmentsCursor.moveToNext();
				}
				iHelpAssessments.close();
			}
			assessmentsCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		return needToUpdateMethodRef;
	}
	
	/**
	 * Copies classroom, five columns into positions 1 to 5, with NULL turned into ''. The
	 * MethodRef back-fill joins classroom to learner on classroom_ID and serverID and reads
	 * centre_ID from this table, so those three values must stay unchanged.
	 */
	private void copyClassrooms(SyncTaskCallback callback) {
		try{
			final Cursor classroomCursor = oldDatabase.rawQuery("SELECT * from classroom", null);
			if (classroomCursor.getCount() > 0){
				callback.updatePercentField("Copying classroom data...");
				callback.updateTransferBarMaxValue(classroomCursor.getCount());
				classroomCursor.moveToFirst();
				String classroom_ID;
				String centre_ID;
				String class_name;
				String last_sync;
				String serverID;
				DatabaseUtils.InsertHelper iHelpClassroom = new DatabaseUtils.InsertHelper(database, "classroom");
				while(!classroomCursor.isAfterLast()){
					if(classroomCursor.getString(classroomCursor.getColumnIndex("classroom_ID")) != null)
						classroom_ID = classroomCursor.getString(classroomCursor.getColumnIndex("classroom_ID"));
					else 
						classroom_ID = "";
					
					if(classroomCursor.getString(classroomCursor.getColumnIndex("centre_ID")) != null)
						centre_ID = classroomCursor.getString(classroomCursor.getColumnIndex("centre_ID"));
					else 
						centre_ID = "";
					
					if(classroomCursor.getString(classroomCursor.getColumnIndex("class_name")) != null)
						class_name = classroomCursor.getString(classroomCursor.getColumnIndex("class_name"));
					else 	
						class_name = "";
					
					if(classroomCursor.getString(classroomCursor.getColumnIndex("last_sync")) != null)
						last_sync = classroomCursor.getString(classroomCursor.getColumnIndex("last_sync"));
					else 
						last_sync = "";
					
					if(classroomCursor.getString(classroomCursor.getColumnIndex("serverID")) != null)
						serverID = classroomCursor.getString(classroomCursor.getColumnIndex("serverID"));
					else
						serverID = "";
				
					// The target order is classroom_ID, centre_ID, class_name, last_sync, then
					// serverID.
					iHelpClassroom.prepareForReplace();
					iHelpClassroom.bind(1, classroom_ID);
					iHelpClassroom.bind(2, centre_ID);
					iHelpClassroom.bind(3, class_name);
					iHelpClassroom.bind(4, last_sync);
					iHelpClassroom.bind(5, serverID);
					iHelpClassroom.execute();
					callback.updateTransferBar(1);
					classroomCursor.moveToNext();
				}
				iHelpClassroom.close();
			}
			classroomCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		/**
		 * Copies placement, five columns including the source _id, into positions 1 to 5, with
		 * NULL turned into ''.
		 */
		private void copyPlacements(SyncTaskCallback callback) {
		try{
			final Cursor placementCursor = oldDatabase.rawQuery("SELECT * from placement", null);
			if (placementCursor.getCount() > 0){
				callback.updatePercentField("Copying placement data...");
				callback.updateTransferBarMaxValue(placementCursor.getCount());
				placementCursor.moveToFirst();
				String placement_ID;
				String name;
				String last_sync;
				String _id;
				String serverID;
				DatabaseUtils.InsertHelper iHelpPlacement = new DatabaseUtils.InsertHelper(database, "placement");
				while(!placementCursor.isAfterLast()){
					if(placementCursor.getString(placementCursor.getColumnIndex("placement_ID")) != null)
						placement_ID = placementCursor.getString(placementCursor.getColumnIndex("placement_ID"));
					else 
						placement_ID = "";
					
					if(placementCursor.getString(placementCursor.getColumnIndex("name")) != null)
						name = placementCursor.getString(placementCursor.getColumnIndex("name"));
					else 
						name = "";
					
					if(placementCursor.getString(placementCursor.getColumnIndex("last_sync")) != null)
						last_sync = placementCursor.getString(placementCursor.getColumnIndex("last_sync"));
					else 	
						last_sync = "";
					
					if(placementCursor.getString(placementCursor.getColumnIndex("_id")) != null)
						_id = placementCursor.getString(placementCursor.getColumnIndex("_id"));
					else 
						_id = "";
					
					if(placementCursor.getString(placementCursor.getColumnIndex("serverID")) != null)
						serverID = placementCursor.getString(placementCursor.getColumnIndex("serverID"));
					else
						serverID = "";
					
					iHelpPlacement.prepareForReplace();
					iHelpPlacement.bind(1, placement_ID);
					iHelpPlacement.bind(2, name);
					iHelpPlacement.bind(3, last_sync);
					// The source _id is kept at position 4, ahead of serverID.
					iHelpPlacement.bind(4, _id);
					iHelpPlacement.bind(5, serverID);
					iHelpPlacement.execute();
					callback.updateTransferBar(1);
					placementCursor.moveToNext();
				}
				iHelpPlacement.close();
			}
			placementCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	
	/**
	 * Copies learnerSyncStatus, three columns into positions 1 to 3, with NULL turned into ''.
	 * last_sync is carried as the source's text and not parsed as a date.
	 */
	private void copyLearnerSyncStatus(SyncTaskCallback callback) {
			try{
				final Cursor learnerSyncStatusCursor = oldDatabase.rawQuery("SELECT * from learnerSyncStatus", null);
				if (learnerSyncStatusCursor.getCount() > 0){
					callback.updatePercentField("Copying learner data...");
					callback.updateTransferBarMaxValue(learnerSyncStatusCursor.getCount());
					learnerSyncStatusCursor.moveToFirst();
					String learner_ID;
					String last_sync;
					String serverID;
					DatabaseUtils.InsertHelper iHelpLearnerSyncStatus = new DatabaseUtils.InsertHelper(database, "learnerSyncStatus");
					while(!learnerSyncStatusCursor.isAfterLast()){
						if(learnerSyncStatusCursor.getString(learnerSyncStatusCursor.getColumnIndex("learner_ID")) != null)
							learner_ID = learnerSyncStatusCursor.getString(learnerSyncStatusCursor.getColumnIndex("learner_ID"));
						else 
							learner_ID = "";
						
						if(learnerSyncStatusCursor.getString(learnerSyncStatusCursor.getColumnIndex("last_sync")) != null)
							last_sync = learnerSyncStatusCursor.getString(learnerSyncStatusCursor.getColumnIndex("last_sync"));
						else 
							last_sync = "";
						
						if(learnerSyncStatusCursor.getString(learnerSyncStatusCursor.getColumnIndex("serverID")) != null)
							serverID = learnerSyncStatusCursor.getString(learnerSyncStatusCursor.getColumnIndex("serverID"));
						else 
							serverID = "";
						
						iHelpLearnerSyncStatus.prepareForReplace();
						iHelpLearnerSyncStatus.bind(1, learner_ID);
						iHelpLearnerSyncStatus.bind(2, last_sync);
						iHelpLearnerSyncStatus.bind(3, serverID);
						iHelpLearnerSyncStatus.execute();
						callback.updateTransferBar(1);
						learnerSyncStatusCursor.moveToNext();
					}
					iHelpLearnerSyncStatus.close();
				}
				learnerSyncStatusCursor.close();
				}catch(SQLiteException e){
					Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
		/**
		 * Copies the signatures table's three columns, the source _id, a further ID and serverID,
		 * into positions 1 to 3, with NULL turned into ''. No other column of the signatures table
		 * is read.
		 */
		private void copySignatures(SyncTaskCallback callback) {
			try{
				final Cursor signaturesCursor = oldDatabase.rawQuery("SELECT * from signatures", null);
				if (signaturesCursor.getCount() > 0){
					callback.updatePercentField("Copying signature data...");
					callback.updateTransferBarMaxValue(signaturesCursor.getCount());
					signaturesCursor.moveToFirst();
					String _id;
					String oneFileID;
					String serverID;
					DatabaseUtils.InsertHelper iHelpSignatures = new DatabaseUtils.InsertHelper(database, "signatures");
					while(!signaturesCursor.isAfterLast()){
						if(signaturesCursor.getString(signaturesCursor.getColumnIndex("_id")) != null)
							_id = signaturesCursor.getString(signaturesCursor.getColumnIndex("_id"));
						else 
							_id = "";
						
						if(signaturesCursor.getString(signaturesCursor.getColumnIndex("oneFileID")) != null)
							oneFileID = signaturesCursor.getString(signaturesCursor.getColumnIndex("oneFileID"));
						else 
							oneFileID = "";
						
						if(signaturesCursor.getString(signaturesCursor.getColumnIndex("serverID")) != null)
							serverID = signaturesCursor.getString(signaturesCursor.getColumnIndex("serverID"));
						else 
							serverID = "";
						
						iHelpSignatures.prepareForReplace();
						iHelpSignatures.bind(1, _id);
						iHelpSignatures.bind(2, oneFileID);
						iHelpSignatures.bind(3, serverID);
						iHelpSignatures.execute();
						callback.updateTransferBar(1);
						signaturesCursor.moveToNext();
					}
					iHelpSignatures.close();
				}
				signaturesCursor.close();
				}catch(SQLiteException e){
					Log.e(TAG, e.getLocalizedMessage());
			}
		}

	private void copyLearnerRules(SyncTaskCallback callback) {
		try{
			final Cursor learnerRulesCursor = oldDatabase.rawQuery("SELECT * from learner_rules", null);
			if (learnerRulesCursor.getCount() > 0){
				callback.updatePercentField("Copying learner rules...");
				callback.updateTransferBarMaxValue(learnerRulesCursor.getCount());
				learnerRulesCursor.moveToFirst();
				
				DatabaseUtils.InsertHelper iHelpLearnerRules = new DatabaseUtils.InsertHelper(database, "learner_rules");
				
				String RuleID;
			    String learner_ID;
			    String ElementID;
			    String UnitID;
			    String serverID;
			    String Progress;
			    String Required;
			    String Done;
			    String ToDo;
			    String RuleCompleted;
			    String PendingMethodCount;
			    String RuleGroupCompleted;
			    String GroupProgress;
				
				while(!learnerRulesCursor.isAfterLast()){
					// Values are read once with no NULL test, so whatever getString returns,
					// including null, is bound directly.
					RuleID = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("RuleID"));
					learner_ID = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("learner_ID"));
					ElementID = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("ElementID"));
					UnitID = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("UnitID"));
					serverID = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("serverID"));
					Progress = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("Progress"));
					Required = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("Required"));
					Done = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("Done"));
					ToDo = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("ToDo"));
					RuleCompleted = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("RuleCompleted"));
					PendingMethodCount = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("PendingMethodCount"));
					RuleGroupCompleted = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("RuleGroupCompleted"));
					GroupProgress = learnerRulesCursor.getString(learnerRulesCursor.getColumnIndex("GroupProgress"));
					
					iHelpLearnerRules.prepareForReplace();
					iHelpLearnerRules.bind(1, RuleID);
					iHelpLearnerRules.bind(2, learner_ID);
					iHelpLearnerRules.bind(3, ElementID);
					iHelpLearnerRules.bind(4, UnitID);
					iHelpLearnerRules.bind(5, serverID);
					iHelpLearnerRules.bind(6, Progress);
					iHelpLearnerRules.bind(7, Required);
					iHelpLearnerRules.bind(8, Done);
					iHelpLearnerRules.bind(9, ToDo);
					iHelpLearnerRules.bind(10, RuleCompleted);
					iHelpLearnerRules.bind(11, PendingMethodCount);
					iHelpLearnerRules.bind(12, RuleGroupCompleted);
					iHelpLearnerRules.bind(13, GroupProgress);
					iHelpLearnerRules.execute();
					callback.updateTransferBar(1);
					learnerRulesCursor.moveToNext();
				}
				iHelpLearnerRules.close();
				learnerRulesCursor.close();
				}
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
	/**
	 * Copies learner_scope, five columns including the source _id, into positions 1 to 5, and
	 * keeps NULL as null.
	 */
	private void copyLearnerScope(SyncTaskCallback callback) {
			try{
				final Cursor learnerScopeCursor = oldDatabase.rawQuery("SELECT * from learner_scope", null);
				if (learnerScopeCursor.getCount() > 0){
					callback.updatePercentField("Copying learner scope data...");
					callback.updateTransferBarMaxValue(learnerScopeCursor.getCount());
					learnerScopeCursor.moveToFirst();
					DatabaseUtils.InsertHelper iHelpLearnerScope = new DatabaseUtils.InsertHelper(database, "learner_scope");
					String RuleID;
					String UnitID;
					String learner_ID;
					String _id;
					String serverID;
				
				while(!learnerScopeCursor.isAfterLast()){
					RuleID = learnerScopeCursor.getString(learnerScopeCursor.getColumnIndex("RuleID"));
					UnitID = learnerScopeCursor.getString(learnerScopeCursor.getColumnIndex("UnitID"));
					learner_ID = learnerScopeCursor.getString(learnerScopeCursor.getColumnIndex("learner_ID"));
					_id = learnerScopeCursor.getString(learnerScopeCursor.getColumnIndex("_id"));
					serverID = learnerScopeCursor.getString(learnerScopeCursor.getColumnIndex("serverID"));
					iHelpLearnerScope.prepareForReplace();
					iHelpLearnerScope.bind(1, RuleID);
					iHelpLearnerScope.bind(2, UnitID);
					iHelpLearnerScope.bind(3, learner_ID);
					iHelpLearnerScope.bind(4, _id);
					iHelpLearnerScope.bind(5, serverID);
					iHelpLearnerScope.execute();
					callback.updateTransferBar(1);
					learnerScopeCursor.moveToNext();
				}
				iHelpLearnerScope.close();
				learnerScopeCursor.close();
				}
				learnerScopeCursor.close();
				}catch(SQLiteException e){
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
	
	/**
	 * Copies learner_standards, four columns into positions 1 to 4, and keeps NULL as null.
	 * Progress is passed in the source's string form.
	 */
	private void copyLearnerStandards(SyncTaskCallback callback) {
		try{
			final Cursor learnerStandardsCursor = oldDatabase.rawQuery("SELECT * from learner_standards", null);
			if (learnerStandardsCursor.getCount() > 0){
				callback.updatePercentField("Copying learner standards...");
				callback.updateTransferBarMaxValue(learnerStandardsCursor.getCount());
				learnerStandardsCursor.moveToFirst();
				DatabaseUtils.InsertHelper iHelpLearnerStandards = new DatabaseUtils.InsertHelper(database, "learner_standards");
				
				String StandardID;
			    String learner_ID;
			    String serverID;
			    String Progress;
				
				while(!learnerStandardsCursor.isAfterLast()){
			    StandardID = learnerStandardsCursor.getString(learnerStandardsCursor.getColumnIndex("StandardID"));
			    learner_ID = learnerStandardsCursor.getString(learnerStandardsCursor.getColumnIndex("learner_ID"));
			    serverID = learnerStandardsCursor.getString(learnerStandardsCursor.getColumnIndex("serverID"));
			    Progress = learnerStandardsCursor.getString(learnerStandardsCursor.getColumnIndex("Progress"));
				iHelpLearnerStandards.prepareForReplace();
				iHelpLearnerStandards.bind(1, StandardID);
				iHelpLearnerStandards.bind(2, learner_ID);
				iHelpLearnerStandards.bind(3, serverID);
				iHelpLearnerStandards.bind(4, Progress);
				iHelpLearnerStandards.execute();
				callback.updateTransferBar(1);
				learnerStandardsCursor.moveToNext();
				}
			iHelpLearnerStandards.close();
			}
			learnerStandardsCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
	
	/**
	 * Copies learner_units, six columns into positions 1 to 6, and keeps NULL as null. It runs
	 * straight after copyUnits in migrateOldDB, but nothing here reads the units table.
	 */
	private void copyLearnerUnits(SyncTaskCallback callback) {
		try{
			final Cursor learnerUnitsCursor = oldDatabase.rawQuery("SELECT * from learner_units", null);
			if (learnerUnitsCursor.getCount() > 0){
				callback.updatePercentField("Copying learner units...");
				callback.updateTransferBarMaxValue(learnerUnitsCursor.getCount());
				learnerUnitsCursor.moveToFirst();
				DatabaseUtils.InsertHelper iHelpLearnerUnits = new DatabaseUtils.InsertHelper(database, "learner_units");
				
				String UnitID;
			    String learner_ID;
			    String serverID;
			    String Progress;
			    String rulePass;
			    String StandardID;
				
				while(!learnerUnitsCursor.isAfterLast()){
			    UnitID = learnerUnitsCursor.getString(learnerUnitsCursor.getColumnIndex("UnitID"));
			    learner_ID = learnerUnitsCursor.getString(learnerUnitsCursor.getColumnIndex("learner_ID"));
			    serverID = learnerUnitsCursor.getString(learnerUnitsCursor.getColumnIndex("serverID"));
			    Progress = learnerUnitsCursor.getString(learnerUnitsCursor.getColumnIndex("Progress"));
			    rulePass = learnerUnitsCursor.getString(learnerUnitsCursor.getColumnIndex("rulePass"));
			    StandardID = learnerUnitsCursor.getString(learnerUnitsCursor.getColumnIndex("StandardID"));
				iHelpLearnerUnits.prepareForReplace();
				iHelpLearnerUnits.bind(1, UnitID);
				iHelpLearnerUnits.bind(2, learner_ID);
				iHelpLearnerUnits.bind(3, serverID);
				iHelpLearnerUnits.bind(4, Progress);
				iHelpLearnerUnits.bind(5, rulePass);
				iHelpLearnerUnits.bind(6, StandardID);
				iHelpLearnerUnits.execute();
				callback.updateTransferBar(1);
				learnerUnitsCursor.moveToNext();
				}
			iHelpLearnerUnits.close();
			learnerUnitsCursor.close();
			}
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}

	/**
	 * Copies the classroom_methods links, three columns into positions 1 to 3, with NULL turned
	 * into ''.
	 */
	private void copyClassroomMethods(SyncTaskCallback callback) {
		try{
			final Cursor classroomMethodsCursor = oldDatabase.rawQuery("SELECT * from classroom_methods", null);
			if (classroomMethodsCursor.getCount() > 0){
				callback.updatePercentField("Copying classroom methods...");
				callback.updateTransferBarMaxValue(classroomMethodsCursor.getCount());
				classroomMethodsCursor.moveToFirst();
				DatabaseUtils.InsertHelper iHelpClassroomMethods = new DatabaseUtils.InsertHelper(database, "classroom_methods");
				
				String classroomID;
				String methodID;
				String server;
				
				while(!classroomMethodsCursor.isAfterLast()){
					if(classroomMethodsCursor.getString(classroomMethodsCursor.getColumnIndex("classroomID")) != null)
						classroomID = classroomMethodsCursor.getString(classroomMethodsCursor.getColumnIndex("classroomID"));
					else 
						classroomID = "";
					
					if(classroomMethodsCursor.getString(classroomMethodsCursor.getColumnIndex("methodID")) != null)
						methodID = classroomMethodsCursor.getString(classroomMethodsCursor.getColumnIndex("methodID"));
					else 
						methodID = "";
					
					// The source names this column server, not serverID. It is bound at position 3
					// whatever the target calls it.
					if(classroomMethodsCursor.getString(classroomMethodsCursor.getColumnIndex("server")) != null)
						server = classroomMethodsCursor.getString(classroomMethodsCursor.getColumnIndex("server"));
					else 
						server = "";
					
					iHelpClassroomMethods.prepareForReplace();
					iHelpClassroomMethods.bind(1, classroomID);
					iHelpClassroomMethods.bind(2, methodID);
					iHelpClassroomMethods.bind(3, server);
					iHelpClassroomMethods.execute();
					callback.updateTransferBar(1);
					classroomMethodsCursor.moveToNext();
				}
				iHelpClassroomMethods.close();
			}
			classroomMethodsCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}

	/**
	 * Copies rule_categories, seven columns into positions 1 to 7, with NULL turned into ''.
	 */
	private void copyRuleCategories(SyncTaskCallback callback) {
		try{
			final Cursor ruleCategoriesCursor = oldDatabase.rawQuery("SELECT * from rule_categories", null);
			if (ruleCategoriesCursor.getCount() > 0){
				callback.updatePercentField("Copying rule categories...");
				callback.updateTransferBarMaxValue(ruleCategoriesCursor.getCount());
				ruleCategoriesCursor.moveToFirst();
				DatabaseUtils.InsertHelper iHelpRuleCategories = new DatabaseUtils.InsertHelper(database, "rule_categories");
				String RuleCategoryID;
			    String ElementID;
			    String UnitID;
			    String RuleTypeID;
			    String Category;
			    String Order;
			    String serverID;
				
				while(!ruleCategoriesCursor.isAfterLast()){
					if(ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("RuleCategoryID")) != null)
						RuleCategoryID = ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("RuleCategoryID"));
					else 
						RuleCategoryID = "";
					
					if(ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("ElementID")) != null)
						ElementID = ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("ElementID"));
					else 
						ElementID = "";
					
					if(ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("UnitID")) != null)
						UnitID = ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("UnitID"));
					else 
						UnitID = "";
					
					if(ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("RuleTypeID")) != null)
						RuleTypeID = ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("RuleTypeID"));
					else 
						RuleTypeID = "";
					
					if(ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("Category")) != null)
						Category = ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("Category"));
					else 
						Category = "";
					
					// Order is an SQL keyword, but here it is only looked up by name on the cursor
					// and bound by position, so this code needs no quoting for it.
					if(ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("Order")) != null)
						Order = ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("Order"));
					else 
						Order = "";
					
					if(ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("serverID")) != null)
						serverID = ruleCategoriesCursor.getString(ruleCategoriesCursor.getColumnIndex("serverID"));
					else 
						serverID = "";
					
					iHelpRuleCategories.prepareForReplace();
					iHelpRuleCategories.bind(1, RuleCategoryID);
					iHelpRuleCategories.bind(2, ElementID);
					iHelpRuleCategories.bind(3, UnitID);
					iHelpRuleCategories.bind(4, RuleTypeID);
					iHelpRuleCategories.bind(5, Category);
					iHelpRuleCategories.bind(6, Order);
					iHelpRuleCategories.bind(7, serverID);
					iHelpRuleCategories.execute();
					callback.updateTransferBar(1);
					ruleCategoriesCursor.moveToNext();
				}
				iHelpRuleCategories.close();
			}
			ruleCategoriesCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
	
	/**
	 * Copies rule_groups, eight columns into positions 1 to 8, with NULL turned into ''. Minimum
	 * and Order are passed on as strings.
	 */
	private void copyRuleGroups(SyncTaskCallback callback) {
		try{
			final Cursor ruleGroupsCursor = oldDatabase.rawQuery("SELECT * from rule_groups", null);
			if (ruleGroupsCursor.getCount() > 0){
				callback.updatePercentField("Copying rule groups...");
				callback.updateTransferBarMaxValue(ruleGroupsCursor.getCount());
				ruleGroupsCursor.moveToFirst();
				
				DatabaseUtils.InsertHelper iHelpRuleGroups = new DatabaseUtils.InsertHelper(database, "rule_groups");
				String RuleGroupID;
			    String RuleCategoryID;
			    String ElementID;
			    String UnitID;
			    String RuleTypeID;
			    String Minimum;
			    String Order;
			    String serverID;
				
				while(!ruleGroupsCursor.isAfterLast()){
					if(ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("RuleGroupID")) != null)
						RuleGroupID = ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("RuleGroupID"));
					else 
						RuleGroupID = "";
					
					if(ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("RuleCategoryID")) != null)
						RuleCategoryID = ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("RuleCategoryID"));
					else 
						RuleCategoryID = "";
					
					if(ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("ElementID")) != null)
						ElementID = ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("ElementID"));
					else 
						ElementID = "";
					
					if(ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("UnitID")) != null)
						UnitID = ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("UnitID"));
					else 
						UnitID = "";
					
					if(ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("RuleTypeID")) != null)
						RuleTypeID = ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("RuleTypeID"));
					else 
						RuleTypeID = "";
					
					if(ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("Minimum")) != null)
						Minimum = ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("Minimum"));
					else 
						Minimum = "";
					
					if(ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("Order")) != null)
						Order = ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("Order"));
					else 
						Order = "";
					
					if(ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("serverID")) != null)
						serverID = ruleGroupsCursor.getString(ruleGroupsCursor.getColumnIndex("serverID"));
					else 
						serverID = "";
					
					iHelpRuleGroups.prepareForReplace();
					iHelpRuleGroups.bind(1, RuleGroupID);
					iHelpRuleGroups.bind(2, RuleCategoryID);
					iHelpRuleGroups.bind(3, ElementID);
					iHelpRuleGroups.bind(4, UnitID);
					iHelpRuleGroups.bind(5, RuleTypeID);
					iHelpRuleGroups.bind(6, Minimum);
					iHelpRuleGroups.bind(7, Order);
					iHelpRuleGroups.bind(8, serverID);
					iHelpRuleGroups.execute();
					callback.updateTransferBar(1);
					ruleGroupsCursor.moveToNext();
				}
				iHelpRuleGroups.close();
			}
			ruleGroupsCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
			
	/**
	 * Copies rules, eighteen columns into positions 1 to 18, with NULL turned into ''. Before
	 * binding, Description is converted to plain text. The progress and completion columns are
	 * copied as stored; nothing recalculates them.
	 */
	private void copyRules(SyncTaskCallback callback) {
		try{
			final Cursor rulesCursor = oldDatabase.rawQuery("SELECT * from rules", null);
			if (rulesCursor.getCount() > 0){
				callback.updatePercentField("Copying rules...");
				callback.updateTransferBarMaxValue(rulesCursor.getCount());
				rulesCursor.moveToFirst();
				String RuleID;
			    String RuleGroupID;
			    String RuleCategoryID;
			    String ElementID;
			    String UnitID;
			    String RuleTypeID;
			    String Order;
			    String ref;
			    String Progress;
			    String Required;
			    String Done;
			    String ToDo;
			    String RuleCompleted;
			    String PendingMethodCount;
			    String Description;
			    String RuleGroupCompleted;
			    String GroupProgress;
			    String serverID;
			    
			    DatabaseUtils.InsertHelper iHelpRules = new DatabaseUtils.InsertHelper(database, "rules");
				while(!rulesCursor.isAfterLast()){
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("RuleID")) != null)
						RuleID = rulesCursor.getString(rulesCursor.getColumnIndex("RuleID"));
					else 
						RuleID = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("RuleGroupID")) != null)
						RuleGroupID = rulesCursor.getString(rulesCursor.getColumnIndex("RuleGroupID"));
					else 
						RuleGroupID = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("RuleCategoryID")) != null)
						RuleCategoryID = rulesCursor.getString(rulesCursor.getColumnIndex("RuleCategoryID"));
					else 
						RuleCategoryID = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("ElementID")) != null)
						ElementID = rulesCursor.getString(rulesCursor.getColumnIndex("ElementID"));
					else 
						ElementID = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("UnitID")) != null)
						UnitID = rulesCursor.getString(rulesCursor.getColumnIndex("UnitID"));
					else 
						UnitID = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("RuleTypeID")) != null)
						RuleTypeID = rulesCursor.getString(rulesCursor.getColumnIndex("RuleTypeID"));
					else 
						RuleTypeID = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("Order")) != null)
						Order = rulesCursor.getString(rulesCursor.getColumnIndex("Order"));
					else 
						Order = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("ref")) != null)
						ref = rulesCursor.getString(rulesCursor.getColumnIndex("ref"));
					else
						ref = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("Progress")) != null)
						Progress = rulesCursor.getString(rulesCursor.getColumnIndex("Progress"));
					else 
						Progress = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("Required")) != null)
						Required = rulesCursor.getString(rulesCursor.getColumnIndex("Required"));
					else 
						Required = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("Done")) != null)
						Done = rulesCursor.getString(rulesCursor.getColumnIndex("Done"));
					else 	
						Done = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("ToDo")) != null)
						ToDo = rulesCursor.getString(rulesCursor.getColumnIndex("ToDo"));
					else 
						ToDo = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("RuleCompleted")) != null)
						RuleCompleted = rulesCursor.getString(rulesCursor.getColumnIndex("RuleCompleted"));
					else
						RuleCompleted = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("PendingMethodCount")) != null)
						PendingMethodCount = rulesCursor.getString(rulesCursor.getColumnIndex("PendingMethodCount"));
					else
						PendingMethodCount = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("Description")) != null)
						Description = rulesCursor.getString(rulesCursor.getColumnIndex("Description"));
					else
						Description = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("RuleGroupCompleted")) != null)
						RuleGroupCompleted = rulesCursor.getString(rulesCursor.getColumnIndex("RuleGroupCompleted"));
					else
						RuleGroupCompleted = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("GroupProgress")) != null)
						GroupProgress = rulesCursor.getString(rulesCursor.getColumnIndex("GroupProgress"));
					else
						GroupProgress = "";
					
					if(rulesCursor.getString(rulesCursor.getColumnIndex("serverID")) != null)
						serverID = rulesCursor.getString(rulesCursor.getColumnIndex("serverID"));
					else
						serverID = "";
					
					// Description is stored as plain text. Html.fromHtml drops tags and decodes
					// entities, so "<b>A &amp; B</b>" becomes "A & B". It runs after the NULL
					// check, so fromHtml always gets a string.
					Description = Html.fromHtml(Description).toString();
					
					// Eighteen binds match the eighteen values read. Description at 15 is the
					// converted text.
					iHelpRules.prepareForReplace();
					iHelpRules.bind(1, RuleID);
					iHelpRules.bind(2, RuleGroupID);
					iHelpRules.bind(3, RuleCategoryID);
					iHelpRules.bind(4, ElementID);
					iHelpRules.bind(5, UnitID);
					iHelpRules.bind(6, RuleTypeID);
					iHelpRules.bind(7, Order);
					iHelpRules.bind(8, ref);
					iHelpRules.bind(9, Progress);
					iHelpRules.bind(10, Required);
					iHelpRules.bind(11, Done);
					iHelpRules.bind(12, ToDo);
					iHelpRules.bind(13, RuleCompleted);
					iHelpRules.bind(14, PendingMethodCount);
					iHelpRules.bind(15, Description);
					iHelpRules.bind(16, RuleGroupCompleted);
					iHelpRules.bind(17, GroupProgress);
					iHelpRules.bind(18, serverID);
					iHelpRules.execute();
					callback.updateTransferBar(1);
					rulesCursor.moveToNext();
				}
				iHelpRules.close();
			}
			rulesCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
			
	/**
	 * Copies standards, six columns into target positions 2 to 7, leaving position 1 unbound. NULL
	 * values stay null, because this copy has no NULL-to-'' step.
	 */
	private void copyStandards(SyncTaskCallback callback) {
		try{
			final Cursor standardsCursor = oldDatabase.rawQuery("SELECT * from standards", null);
			if (standardsCursor.getCount() > 0){
				callback.updatePercentField("Copying standards...");
				callback.updateTransferBarMaxValue(standardsCursor.getCount());
				standardsCursor.moveToFirst();
				DatabaseUtils.InsertHelper iHelpStandards = new DatabaseUtils.InsertHelper(database, "standards");
				String StandardID;
				String Title;
				String QualificationTypeID;
				String QualificationMasterTypeID;
				String progress;
				String serverID;
			
				while(!standardsCursor.isAfterLast()){
			    
					StandardID = standardsCursor.getString(standardsCursor.getColumnIndex("StandardID"));
					Title = standardsCursor.getString(standardsCursor.getColumnIndex("Title"));
					QualificationTypeID = standardsCursor.getString(standardsCursor.getColumnIndex("QualificationTypeID"));
					QualificationMasterTypeID = standardsCursor.getString(standardsCursor.getColumnIndex("QualificationMasterTypeID"));
					progress = standardsCursor.getString(standardsCursor.getColumnIndex("progress"));
					serverID = standardsCursor.getString(standardsCursor.getColumnIndex("serverID"));
					// Title is turned into plain text before binding, with tags dropped and
					// entities decoded, as for rule descriptions. A NULL Title stays NULL.
					if(Title != null)
						Title = Html.fromHtml(Title).toString();
					// Binding starts at 2. Position 1 gets no value from the source row.
					iHelpStandards.prepareForReplace();
					iHelpStandards.bind(2, StandardID);
					iHelpStandards.bind(3, Title);
					iHelpStandards.bind(4, QualificationTypeID);
					iHelpStandards.bind(5, QualificationMasterTypeID);
					iHelpStandards.bind(6, progress);
					iHelpStandards.bind(7, serverID);
					iHelpStandards.execute();
					callback.updateTransferBar(1);
					standardsCursor.moveToNext();
				}
				iHelpStandards.close();
			}
			standardsCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
			
	/**
	 * Copies standard_categories, six columns into positions 1 to 6, and keeps NULL as null.
	 */
	private void copyStandardCatergories(SyncTaskCallback callback) {
		try{
			final Cursor standardCategoriesCursor = oldDatabase.rawQuery("SELECT * from standard_categories", null);
			if (standardCategoriesCursor.getCount() > 0){
				callback.updatePercentField("Copying standard categories data...");
				callback.updateTransferBarMaxValue(standardCategoriesCursor.getCount());
				standardCategoriesCursor.moveToFirst();
				DatabaseUtils.InsertHelper iHelpStandardCategories = new DatabaseUtils.InsertHelper(database, "standard_categories");
				String StandardCategoryID;
				String Title;
				String StandardID;
				String MinOption;
				String MaxOption;
				String serverID;
			
				while(!standardCategoriesCursor.isAfterLast()){
			    
					StandardCategoryID = standardCategoriesCursor.getString(standardCategoriesCursor.getColumnIndex("StandardCategoryID"));
					// This Title is stored as it is, without the HTML-to-text conversion used for
					// standards, units and elements.
					Title = standardCategoriesCursor.getString(standardCategoriesCursor.getColumnIndex("Title"));
					StandardID = standardCategoriesCursor.getString(standardCategoriesCursor.getColumnIndex("StandardID"));
					MinOption = standardCategoriesCursor.getString(standardCategoriesCursor.getColumnIndex("MinOption"));
					MaxOption = standardCategoriesCursor.getString(standardCategoriesCursor.getColumnIndex("MaxOption"));
					serverID = standardCategoriesCursor.getString(standardCategoriesCursor.getColumnIndex("serverID"));
					iHelpStandardCategories.prepareForReplace();
					iHelpStandardCategories.bind(1, StandardCategoryID);
					iHelpStandardCategories.bind(2, Title);
					iHelpStandardCategories.bind(3, StandardID);
					iHelpStandardCategories.bind(4, MinOption);
					iHelpStandardCategories.bind(5, MaxOption);
					iHelpStandardCategories.bind(6, serverID);
					iHelpStandardCategories.execute();
					callback.updateTransferBar(1);
					standardCategoriesCursor.moveToNext();
				}
				iHelpStandardCategories.close();
			}
			standardCategoriesCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
			
	/**
	 * Copies units, seven columns into positions 1 to 7, with NULL turned into ''. Title is
	 * converted from HTML to plain text before it is bound.
	 */
	private void copyUnits(SyncTaskCallback callback) {
		try{
			final Cursor unitsCursor = oldDatabase.rawQuery("SELECT * from units", null);
			if (unitsCursor.getCount() > 0){
				callback.updatePercentField("Copying units...");
				callback.updateTransferBarMaxValue(unitsCursor.getCount());
				unitsCursor.moveToFirst();
				DatabaseUtils.InsertHelper iHelpUnits = new DatabaseUtils.InsertHelper(database, "units");
				
				String UnitID;
			    String StandardCategoryID;
			    String StandardID;
			    String UserUnitID;
			    String Display;
			    String Title;
			    String serverID;
			
				while(!unitsCursor.isAfterLast()){
			    
					if(unitsCursor.getString(unitsCursor.getColumnIndex("UnitID")) != null)
						UnitID = unitsCursor.getString(unitsCursor.getColumnIndex("UnitID"));
					else 
						UnitID = "";
					
					if(unitsCursor.getString(unitsCursor.getColumnIndex("StandardCategoryID")) != null)
						StandardCategoryID = unitsCursor.getString(unitsCursor.getColumnIndex("StandardCategoryID"));
					else 
						StandardCategoryID = "";
					
					if(unitsCursor.getString(unitsCursor.getColumnIndex("StandardID")) != null)
						StandardID = unitsCursor.getString(unitsCursor.getColumnIndex("StandardID"));
					else 	
						StandardID = "";
				
					if(unitsCursor.getString(unitsCursor.getColumnIndex("UserUnitID")) != null)
						UserUnitID = unitsCursor.getString(unitsCursor.getColumnIndex("UserUnitID"));
					else 
						UserUnitID = "";
				
					if(unitsCursor.getString(unitsCursor.getColumnIndex("Display")) != null)
						Display = unitsCursor.getString(unitsCursor.getColumnIndex("Display"));
					else 
						Display = "";
				
					if(unitsCursor.getString(unitsCursor.getColumnIndex("Title")) != null)
						Title = unitsCursor.getString(unitsCursor.getColumnIndex("Title"));
					else
						Title = "";
				
					if(unitsCursor.getString(unitsCursor.getColumnIndex("serverID")) != null)
						serverID = unitsCursor.getString(unitsCursor.getColumnIndex("serverID"));
					else
						serverID = "";
					// This runs after NULL has become '', so fromHtml always gets a string, and a
					// NULL Title ends up as ''. That differs from standards, where a NULL Title
					// stays null.
					Title = Html.fromHtml(Title).toString();
					iHelpUnits.prepareForReplace();
					iHelpUnits.bind(1, UnitID);
					iHelpUnits.bind(2, StandardCategoryID);
					iHelpUnits.bind(3, StandardID);
					iHelpUnits.bind(4, UserUnitID);
					iHelpUnits.bind(5, Display);
					iHelpUnits.bind(6, Title);
					iHelpUnits.bind(7, serverID);
					iHelpUnits.execute();
					callback.updateTransferBar(1);
					unitsCursor.moveToNext();
				}
				iHelpUnits.close();
			}
			unitsCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
			
	/**
	 * Copies learner_knowledge, five columns including the source _id, into positions 1 to 5, with
	 * NULL turned into ''. It shares the progress label of copyLearnerSyncStatus and copyLearners.
	 */
	private void copyLearnerKnowledge(SyncTaskCallback callback) {
		try{
			final Cursor learnerKnowledgeCursor = oldDatabase.rawQuery("SELECT * from learner_knowledge", null);
			if (learnerKnowledgeCursor.getCount() > 0){
				callback.updatePercentField("Copying learner data...");
				callback.updateTransferBarMaxValue(learnerKnowledgeCursor.getCount());
				learnerKnowledgeCursor.moveToFirst();
				String RuleID;
				String UnitID;
				String learner_ID;
				String _id;
				String serverID;
				DatabaseUtils.InsertHelper iHelpLearnerKnowledge = new DatabaseUtils.InsertHelper(database, "learner_knowledge");
				while(!learnerKnowledgeCursor.isAfterLast()){
					if(learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("RuleID")) != null)
						RuleID = learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("RuleID"));
					else 
						RuleID = "";
					
					if(learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("UnitID")) != null)
						UnitID = learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("UnitID"));
					else 
						UnitID = "";
					
					if(learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("learner_ID")) != null)
						learner_ID = learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("learner_ID"));
					else 	
						learner_ID = "";
					
					if(learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("_id")) != null)
						_id = learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("_id"));
					else 
						_id = "";
					
					if(learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("serverID")) != null)
						serverID = learnerKnowledgeCursor.getString(learnerKnowledgeCursor.getColumnIndex("serverID"));
					else
						serverID = "";
					
					iHelpLearnerKnowledge.prepareForReplace();
					iHelpLearnerKnowledge.bind(1, RuleID);
					iHelpLearnerKnowledge.bind(2, UnitID);
					iHelpLearnerKnowledge.bind(3, learner_ID);
					iHelpLearnerKnowledge.bind(4, _id);
					iHelpLearnerKnowledge.bind(5, serverID);
					iHelpLearnerKnowledge.execute();
					callback.updateTransferBar(1);
					learnerKnowledgeCursor.moveToNext();
				}
				iHelpLearnerKnowledge.close();
			}
			learnerKnowledgeCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}

	/**
	 * Copies learner_elements, four columns into positions 1 to 4, with NULL turned into ''.
	 */
	private void copyLearnerElements(SyncTaskCallback callback) {
		try{
			final Cursor learnerElementsCursor = oldDatabase.rawQuery("SELECT * from learner_elements", null);
			if (learnerElementsCursor.getCount() > 0){
				callback.updatePercentField("Copying learner elements data...");
				callback.updateTransferBarMaxValue(learnerElementsCursor.getCount());
				learnerElementsCursor.moveToFirst();
				
				String ElementID;
			    String learner_ID;
			    String UnitID;
			    String serverID;
				
				DatabaseUtils.InsertHelper iHelpLearnerElements = new DatabaseUtils.InsertHelper(database, "learner_elements");
				while(!learnerElementsCursor.isAfterLast()){
					if(learnerElementsCursor.getString(learnerElementsCursor.getColumnIndex("ElementID")) != null)
						ElementID = learnerElementsCursor.getString(learnerElementsCursor.getColumnIndex("ElementID"));
					else 
						ElementID = "";
					
					if(learnerElementsCursor.getString(learnerElementsCursor.getColumnIndex("learner_ID")) != null)
						learner_ID = learnerElementsCursor.getString(learnerElementsCursor.getColumnIndex("learner_ID"));
					else 
						learner_ID = "";
					
					if(learnerElementsCursor.getString(learnerElementsCursor.getColumnIndex("UnitID")) != null)
						UnitID = learnerElementsCursor.getString(learnerElementsCursor.getColumnIndex("UnitID"));
					else 
						UnitID = "";
					
					if(learnerElementsCursor.getString(learnerElementsCursor.getColumnIndex("serverID")) != null)
						serverID = learnerElementsCursor.getString(learnerElementsCursor.getColumnIndex("serverID"));
					else 
						serverID = "";
					
					// This is the only copy that uses prepareForInsert, a plain INSERT. A row that
					// matches an existing unique key is not replaced as it is in the other tables.
					iHelpLearnerElements.prepareForInsert();
					iHelpLearnerElements.bind(1, ElementID);
					iHelpLearnerElements.bind(2, learner_ID);
					iHelpLearnerElements.bind(3, UnitID);
					iHelpLearnerElements.bind(4, serverID);
					iHelpLearnerElements.execute();
					callback.updateTransferBar(1);
					learnerElementsCursor.moveToNext();
				}
				iHelpLearnerElements.close();
				learnerElementsCursor.close();
			}
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
			
	/**
	 * Copies learner rows: ten source columns plus one constant. classroom_ID and serverID must
	 * stay unchanged, because the MethodRef back-fill joins learner to classroom on them.
	 */
	private void copyLearners(SyncTaskCallback callback) {
		try{
			final Cursor learnersCursor = oldDatabase.rawQuery("SELECT * from learner", null);
			if (learnersCursor.getCount() > 0){
				callback.updatePercentField("Copying learner data...");
				callback.updateTransferBarMaxValue(learnersCursor.getCount());
				learnersCursor.moveToFirst();
				String learner_ID;
				String firstname;
				String lastname;
				String classroom_ID;
				String placement_ID;
				String last_sync;
				String _id;
				String progress;
				String target;
				String serverID;
				DatabaseUtils.InsertHelper iHelpLearners = new DatabaseUtils.InsertHelper(database, "learner");
				while(!learnersCursor.isAfterLast()){
					if(learnersCursor.getString(learnersCursor.getColumnIndex("learner_ID")) != null)
						learner_ID = learnersCursor.getString(learnersCursor.getColumnIndex("learner_ID"));
					else 
						learner_ID = "";
					
					if(learnersCursor.getString(learnersCursor.getColumnIndex("firstname")) != null)
						firstname = learnersCursor.getString(learnersCursor.getColumnIndex("firstname"));
					else 
						firstname = "";
					
					if(learnersCursor.getString(learnersCursor.getColumnIndex("lastname")) != null)
						lastname = learnersCursor.getString(learnersCursor.getColumnIndex("lastname"));
					else 	
						lastname = "";
					
					if(learnersCursor.getString(learnersCursor.getColumnIndex("classroom_ID")) != null)
						classroom_ID = learnersCursor.getString(learnersCursor.getColumnIndex("classroom_ID"));
					else 
						classroom_ID = "";
					
					if(learnersCursor.getString(learnersCursor.getColumnIndex("placement_ID")) != null)
						placement_ID = learnersCursor.getString(learnersCursor.getColumnIndex("placement_ID"));
					else 
						placement_ID = "";
					
					if(learnersCursor.getString(learnersCursor.getColumnIndex("last_sync")) != null)
						last_sync = learnersCursor.getString(learnersCursor.getColumnIndex("last_sync"));
					else
						last_sync = "";
					
					if(learnersCursor.getString(learnersCursor.getColumnIndex("_id")) != null)
						_id = learnersCursor.getString(learnersCursor.getColumnIndex("_id"));
					else 
						_id = "";
					
					if(learnersCursor.getString(learnersCursor.getColumnIndex("progress")) != null)
						progress = learnersCursor.getString(learnersCursor.getColumnIndex("progress"));
					else
						progress = "";
					
					if(learnersCursor.getString(learnersCursor.getColumnIndex("target")) != null)
						target = learnersCursor.getString(learnersCursor.getColumnIndex("target"));
					else
						target = "";
					
					if(learnersCursor.getString(learnersCursor.getColumnIndex("serverID")) != null)
						serverID = learnersCursor.getString(learnersCursor.getColumnIndex("serverID"));
					else
						serverID = "";
					
					// Positions 1 to 3 take the ID and names. Positions 4 to 8 are left unbound,
					// so those target columns get no value from the source.
					iHelpLearners.prepareForReplace();
					iHelpLearners.bind(1, learner_ID);
					iHelpLearners.bind(2, firstname);
					iHelpLearners.bind(3, lastname);
					// Position 9 has no source column. Each row stores '' there instead of leaving
					// it unbound.
					iHelpLearners.bind(9, "");
					iHelpLearners.bind(10, classroom_ID);
					iHelpLearners.bind(11, placement_ID);
					iHelpLearners.bind(12, last_sync);
					iHelpLearners.bind(13, _id);
					iHelpLearners.bind(14, progress);
					iHelpLearners.bind(15, target);
					iHelpLearners.bind(16, serverID);
					iHelpLearners.execute();
					callback.updateTransferBar(1);
					learnersCursor.moveToNext();
				}
				iHelpLearners.close();
				learnersCursor.close();
			}
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
			
	/**
	 * Copies elements, six columns with NULL turned into '', and converts Title from HTML to plain
	 * text.
	 */
	private void copyElements(SyncTaskCallback callback) {
		try{
			final Cursor elementsCursor = oldDatabase.rawQuery("SELECT * from elements", null);
			if (elementsCursor.getCount() > 0){
				callback.updatePercentField("Copying elements...");
				callback.updateTransferBarMaxValue(elementsCursor.getCount());
				elementsCursor.moveToFirst();
				DatabaseUtils.InsertHelper iHelpElements = new DatabaseUtils.InsertHelper(database, "elements");
				String ElementID;
				String UnitID;
				String Ref;
				String Title;
				String _id;
				String serverID;
				while(!elementsCursor.isAfterLast()){
					
					if(elementsCursor.getString(elementsCursor.getColumnIndex("ElementID")) != null)
						ElementID = elementsCursor.getString(elementsCursor.getColumnIndex("ElementID"));
					else 
						ElementID = "";
					
					if(elementsCursor.getString(elementsCursor.getColumnIndex("UnitID")) != null)
						UnitID = elementsCursor.getString(elementsCursor.getColumnIndex("UnitID"));
					else 
						UnitID = "";
					
					if(elementsCursor.getString(elementsCursor.getColumnIndex("Ref")) != null)
						Ref = elementsCursor.getString(elementsCursor.getColumnIndex("Ref"));
					else 
						Ref = "";
					
					if(elementsCursor.getString(elementsCursor.getColumnIndex("Title")) != null)
						Title = elementsCursor.getString(elementsCursor.getColumnIndex("Title"));
					else 
						Title = "";
					
					if(elementsCursor.getString(elementsCursor.getColumnIndex("_id")) != null)
						_id = elementsCursor.getString(elementsCursor.getColumnIndex("_id"));
					else 
						_id = "";
					
					if(elementsCursor.getString(elementsCursor.getColumnIndex("serverID")) != null)
						serverID = elementsCursor.getString(elementsCursor.getColumnIndex("serverID"));
					else 
						serverID = "";
					
					// Title is converted after the NULL step, so fromHtml gets '' rather than null
					// for a missing title.
					iHelpElements.prepareForReplace();
					Title = Html.fromHtml(Title).toString();
					iHelpElements.bind(1, ElementID);
					iHelpElements.bind(2, UnitID);
					iHelpElements.bind(3, Ref);
					iHelpElements.bind(4, Title);
					// The target order differs from the read order here: _id goes to position 6
					// and serverID to position 5.
					iHelpElements.bind(6, _id);
					iHelpElements.bind(5, serverID);
					iHelpElements.execute();
					callback.updateTransferBar(1);
					elementsCursor.moveToNext();
				}
				iHelpElements.close();
				elementsCursor.close();
			}
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}

		/**
		 * Copies assesses, the assessor-to-learner links that both owner lookups join through in
		 * the source, four columns into positions 1 to 4, with NULL turned into ''.
		 */
		private void copyAssesses(SyncTaskCallback callback) {
		try{
			final Cursor assessesCursor = oldDatabase.rawQuery("SELECT * from assesses", null);
			if (assessesCursor.getCount() > 0){
				callback.updatePercentField("Copying assessor data...");
				callback.updateTransferBarMaxValue(assessesCursor.getCount());
				assessesCursor.moveToFirst();
				String assessor_ID;
				String learner_ID;
				String _id;
				String serverID;
				DatabaseUtils.InsertHelper iHelpCenterDictionary = new DatabaseUtils.InsertHelper(database, "assesses");
				while(!assessesCursor.isAfterLast()){
					if(assessesCursor.getString(assessesCursor.getColumnIndex("assessor_ID")) != null)
						assessor_ID = assessesCursor.getString(assessesCursor.getColumnIndex("assessor_ID"));
					else 
						assessor_ID = "";
					
					if(assessesCursor.getString(assessesCursor.getColumnIndex("learner_ID")) != null)
						learner_ID = assessesCursor.getString(assessesCursor.getColumnIndex("learner_ID"));
					else 	
						learner_ID = "";
					
					if(assessesCursor.getString(assessesCursor.getColumnIndex("_id")) != null)
						_id = assessesCursor.getString(assessesCursor.getColumnIndex("_id"));
					else 
						_id = "";
					
					if(assessesCursor.getString(assessesCursor.getColumnIndex("serverID")) != null)
						serverID = assessesCursor.getString(assessesCursor.getColumnIndex("serverID"));
					else
						serverID = "";
					
					// This InsertHelper writes to the assesses table. The target order is
					// assessor_ID, learner_ID, _id, then serverID.
					iHelpCenterDictionary.prepareForReplace();
					iHelpCenterDictionary.bind(1, assessor_ID);
					iHelpCenterDictionary.bind(2, learner_ID);
					iHelpCenterDictionary.bind(3, _id);
					iHelpCenterDictionary.bind(4, serverID);
					iHelpCenterDictionary.execute();
					callback.updateTransferBar(1);
					assessesCursor.moveToNext();
				}
				iHelpCenterDictionary.close();
			}
			assessesCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}

	/**
	 * Copies assessor_assessment_methods, which pairs user_ID with method_ID for each server, into
	 * positions 1 to 3, with NULL turned into ''.
	 */
	private void copyAssessorAssessmentMethods(SyncTaskCallback callback) {
			try{
				final Cursor assessorAssessmentMethodsCursor = oldDatabase.rawQuery("SELECT * from assessor_assessment_methods", null);
				if (assessorAssessmentMethodsCursor.getCount() > 0){
					callback.updatePercentField("Copying assessment methods data...");
					callback.updateTransferBarMaxValue(assessorAssessmentMethodsCursor.getCount());
					assessorAssessmentMethodsCursor.moveToFirst();
					String user_ID;
					String method_ID;
					String serverID;
					DatabaseUtils.InsertHelper iHelpAssessorAssessmentMethods = new DatabaseUtils.InsertHelper(database, "assessor_assessment_methods");
					while(!assessorAssessmentMethodsCursor.isAfterLast()){
						if(assessorAssessmentMethodsCursor.getString(assessorAssessmentMethodsCursor.getColumnIndex("user_ID")) != null)
							user_ID = assessorAssessmentMethodsCursor.getString(assessorAssessmentMethodsCursor.getColumnIndex("user_ID"));
						else 
							user_ID = "";
						
						if(assessorAssessmentMethodsCursor.getString(assessorAssessmentMethodsCursor.getColumnIndex("method_ID")) != null)
							method_ID = assessorAssessmentMethodsCursor.getString(assessorAssessmentMethodsCursor.getColumnIndex("method_ID"));
						else 	
							method_ID = "";
						
						if(assessorAssessmentMethodsCursor.getString(assessorAssessmentMethodsCursor.getColumnIndex("serverID")) != null)
							serverID = assessorAssessmentMethodsCursor.getString(assessorAssessmentMethodsCursor.getColumnIndex("serverID"));
						else
							serverID = "";
						
						iHelpAssessorAssessmentMethods.prepareForReplace();
						iHelpAssessorAssessmentMethods.bind(1, user_ID);
						iHelpAssessorAssessmentMethods.bind(2, method_ID);
						iHelpAssessorAssessmentMethods.bind(3, serverID);
						iHelpAssessorAssessmentMethods.execute();
						callback.updateTransferBar(1);
						assessorAssessmentMethodsCursor.moveToNext();
					}
					iHelpAssessorAssessmentMethods.close();
				}
				assessorAssessmentMethodsCursor.close();
			}catch(SQLiteException e){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
		/**
		 * Copies keychain_accounts, eight columns including the source _id and ServerKey, into
		 * positions 1 to 8, with NULL turned into ''. The values are copied as stored text into
		 * the SQLCipher target, with no change.
		 */
		private void copyKeychainAccounts(SyncTaskCallback callback) {
			try{
				final Cursor keychainAccountsCursor = oldDatabase.rawQuery("SELECT * from keychain_accounts", null);
				if (keychainAccountsCursor.getCount() > 0){
					callback.updatePercentField("Copying keychain data...");
					callback.updateTransferBarMaxValue(keychainAccountsCursor.getCount());
					keychainAccountsCursor.moveToFirst();
					DatabaseUtils.InsertHelper iHelpKeychainAccounts = new DatabaseUtils.InsertHelper(database, "keychain_accounts");
					String _id;
					String keychainID;
					String keychainAccountID;
					String ServerKey;
					String OneFileUserID;
					String GroupID;
					String Alias;
					String OneFilePortalID;
				
					while(!keychainAccountsCursor.isAfterLast()){
					
						if(keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("_id")) != null)
							_id = keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("_id"));
						else 
							_id = "";
					
						if(keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("keychainID")) != null)
							keychainID = keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("keychainID"));
						else 
							keychainID = "";
						
						if(keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("keychainAccountID")) != null)
							keychainAccountID = keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("keychainAccountID"));
						else 
							keychainAccountID = "";
					
						// ServerKey is bound at position 4, in the same order it is read.
						if(keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("ServerKey")) != null)
							ServerKey = keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("ServerKey"));
						else
							ServerKey = "";
					
						if(keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("OneFileUserID")) != null)
							OneFileUserID = keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("OneFileUserID"));
						else
							OneFileUserID = "";
					
						if(keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("GroupID")) != null)
							GroupID = keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("GroupID"));
						else
							GroupID = "";
					
						if(keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("Alias")) != null)
							Alias = keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("Alias"));
						else
							Alias = "";
					
						if(keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("OneFilePortalID")) != null)
							OneFilePortalID = keychainAccountsCursor.getString(keychainAccountsCursor.getColumnIndex("OneFilePortalID"));
						else
							OneFilePortalID = "";
					
						iHelpKeychainAccounts.prepareForReplace();
						iHelpKeychainAccounts.bind(1, _id);
						iHelpKeychainAccounts.bind(2, keychainID);
						iHelpKeychainAccounts.bind(3, keychainAccountID);
						iHelpKeychainAccounts.bind(4, ServerKey);
						iHelpKeychainAccounts.bind(5, OneFileUserID);
						iHelpKeychainAccounts.bind(6, GroupID);
						iHelpKeychainAccounts.bind(7, Alias);
						iHelpKeychainAccounts.bind(8, OneFilePortalID);
						iHelpKeychainAccounts.execute();
						callback.updateTransferBar(1);
						keychainAccountsCursor.moveToNext();
					}
					iHelpKeychainAccounts.close();
				}
				keychainAccountsCursor.close();
				}catch(SQLiteException e){
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
			
		/**
		 * Copies assessor rows, the last table in the sequence. Ten values go to positions 1 to
		 * 10, position 11 is left unbound, and wifiOnly goes to position 12. password and
		 * passwordSalt are copied as stored, with no change, and NULL is turned into '' elsewhere
		 * in the row.
		 */
		private void copyAssessors(SyncTaskCallback callback) {
		try{
			final Cursor assessorsCursor = oldDatabase.rawQuery("SELECT * from assessor", null);
			if (assessorsCursor.getCount() > 0){
				callback.updatePercentField("Copying assessor data...");
				callback.updateTransferBarMaxValue(assessorsCursor.getCount());
				assessorsCursor.moveToFirst();
				String user_ID;
				String username;
				String password;
				String passwordSalt;
				String firstname;
				String lastname;
				String serverID;
				String last_sync;
				String centre_ID;
				String _id;
				String wifiOnly;
				DatabaseUtils.InsertHelper iHelpAssessors = new DatabaseUtils.InsertHelper(database, "assessor");
				while(!assessorsCursor.isAfterLast()){
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("user_ID")) != null)
						user_ID = assessorsCursor.getString(assessorsCursor.getColumnIndex("user_ID"));
					else 
						user_ID = "";
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("username")) != null)
						username = assessorsCursor.getString(assessorsCursor.getColumnIndex("username"));
					else 
						username = "";
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("password")) != null)
						password = assessorsCursor.getString(assessorsCursor.getColumnIndex("password"));
					else 	
						password = "";
					
					// passwordSalt is preset to ''. If reading the column throws
					// IllegalStateException, the value stays '' and the assessor row is still
					// copied.
					passwordSalt = "";
					try{
						if(assessorsCursor.getString(assessorsCursor.getColumnIndex("passwordSalt")) != null)
							passwordSalt = assessorsCursor.getString(assessorsCursor.getColumnIndex("passwordSalt"));
						else 
							passwordSalt = "";
					}catch(IllegalStateException ex){
						Log.e(TAG, ex.getLocalizedMessage());
					}
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("firstname")) != null)
						firstname = assessorsCursor.getString(assessorsCursor.getColumnIndex("firstname"));
					else 
						firstname = "";
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("lastname")) != null)
						lastname = assessorsCursor.getString(assessorsCursor.getColumnIndex("lastname"));
					else 
						lastname = "";
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("serverID")) != null)
						serverID = assessorsCursor.getString(assessorsCursor.getColumnIndex("serverID"));
					else
						serverID = "";
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("last_sync")) != null)
						last_sync = assessorsCursor.getString(assessorsCursor.getColumnIndex("last_sync"));
					else
						last_sync = "";
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("centre_ID")) != null)
						centre_ID = assessorsCursor.getString(assessorsCursor.getColumnIndex("centre_ID"));
					else
						centre_ID = "";
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("_id")) != null)
						_id = assessorsCursor.getString(assessorsCursor.getColumnIndex("_id"));
					else
						_id = "";
					
					if(assessorsCursor.getString(assessorsCursor.getColumnIndex("wifiOnly")) != null)
						wifiOnly = assessorsCursor.getString(assessorsCursor.getColumnIndex("wifiOnly"));
					else
						wifiOnly = "";
					// Replacing on a key collision means that an assessor already in the target
					// with the same unique key is overwritten by the source row.
					iHelpAssessors.prepareForReplace();
					iHelpAssessors.bind(1, user_ID);
					iHelpAssessors.bind(2, username);
					iHelpAssessors.bind(3, password);
					iHelpAssessors.bind(4, passwordSalt);
					iHelpAssessors.bind(5, firstname);
					iHelpAssessors.bind(6, lastname);
					iHelpAssessors.bind(7, serverID);
					iHelpAssessors.bind(8, last_sync);
					iHelpAssessors.bind(9, centre_ID);
					iHelpAssessors.bind(10, _id);
					// Position 11 is skipped, so wifiOnly lands at position 12.
					iHelpAssessors.bind(12, wifiOnly);
					iHelpAssessors.execute();
					callback.updateTransferBar(1);
					assessorsCursor.moveToNext();
				}
				iHelpAssessors.close();
			}
			assessorsCursor.close();
		}catch(SQLiteException e){
			Log.e(TAG, e.getLocalizedMessage());
			}
		}
}
