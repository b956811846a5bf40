/*
 * Reads and writes assessor records and their link tables in the local encrypted SQLCipher
 * database that is shared through OneFileDbAdapter. The constructor gets the shared adapter and
 * opens the database file if it is closed, loading the native libraries on demand, so the other
 * methods can call getDB() directly. Most writes run an insert-or-ignore and then an update, which
 * together act as an upsert keyed by user ID and server ID. Reads join assessor with its centre,
 * server and centre settings rows. Each instance carries its own random salt, which is used to
 * hash passwords and is stored beside them.
 */
package uk.co.cyravan.assessoroffline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;

import uk.co.cyravan.assessoroffline.user.Assessor;

/**
 * This class is responsible for running Queries on the Assessor table of the database
 * 
 *
 */
public class AssessorDAO {
	private final String TAG = "AssessorDAO";
	private Context context;
	private OneFileDbAdapter DBAdapter;
	/**
	 * A fresh 128-character printable ASCII salt is drawn for every AssessorDAO instance, so two
	 * instances hash the same password differently; insertOrUpdateAssessor writes this salt to the
	 * passwordSalt column next to the hash it produced.
	 */
	private String passwordSalt = RandomStringUtils.randomAscii(128);
	/**
	 * getInstance can throw UnsatisfiedLinkError when the SQLCipher native libraries are not
	 * loaded yet; the catch loads them with loadLibs and retries once, and the database is then
	 * opened only if the shared adapter reports it closed.
	 */
	public AssessorDAO(Context c){
		context = c;
		try {
			DBAdapter = OneFileDbAdapter.getInstance(context);
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(context);	
			DBAdapter = OneFileDbAdapter.getInstance(context);
		}
		if (!DBAdapter.isOpen())
			openDBConnection();
	}
	
	/**
	 * Open a connection to the encrypted database 
	 */
	private void openDBConnection() {
		// Uses the same load-and-retry pattern as the constructor: if the first open fails with
		// UnsatisfiedLinkError, the native libraries are loaded and the open is retried once with
		// the same path under the app's private files directory.
		try {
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
	 * Returns null when no row matches. This includes an assessor whose centre, server or centre
	 * settings row is missing, because getAssessorCursor uses inner joins. Only the first row is
	 * read, and the cursor is closed on both paths.
	 */
	public Assessor getAssessorFromOneFileID(Integer oneFileID, Integer serverID) {
		Cursor curAssessor = getAssessorCursor(oneFileID, serverID);
    	Assessor assessor = new Assessor();
    	if (curAssessor.getCount() > 0){
    		curAssessor.moveToFirst();
    		assessor.oneFileID = curAssessor.getInt(curAssessor.getColumnIndex("user_ID"));
    		assessor.firstname = curAssessor.getString(curAssessor.getColumnIndex("firstname"));
    		assessor.lastname = curAssessor.getString(curAssessor.getColumnIndex("lastname"));
    		assessor.username = curAssessor.getString(curAssessor.getColumnIndex("username"));
    		assessor.password = curAssessor.getString(curAssessor.getColumnIndex("password"));
    		assessor.centreID = curAssessor.getInt(curAssessor.getColumnIndex("centre_ID"));
    		// domain comes from the joined onefile_servers row, and serverID is taken from the
    		// argument, which the WHERE clause forces to equal the row's value.
    		assessor.domain = curAssessor.getString(curAssessor.getColumnIndex("domain"));
    		assessor.serverID = serverID;
    		// The fourteen centre setting flags are read from the joined centre_settings columns
    		// and passed to setCenterSettings in that method's parameter order, which differs from
    		// the order in which they are read here.
    		Integer recordAssessmentSecondaryMethods = curAssessor.getInt(curAssessor.getColumnIndex("record_assessment_secondary_methods"));
    		Integer usesAssessmentTemplates = curAssessor.getInt(curAssessor.getColumnIndex("usesAssessmentTemplates"));
    		Integer usesAssessmentPlanTemplates = curAssessor.getInt(curAssessor.getColumnIndex("usesAssessmentPlanTemplates"));
    		Integer ReviewDisplayAgreedAction = curAssessor.getInt(curAssessor.getColumnIndex("review_display_agreed_action"));
    		Integer ReviewDisplayAttachments = curAssessor.getInt(curAssessor.getColumnIndex("review_display_attachments"));
    		Integer ReviewDisplayFeedback = curAssessor.getInt(curAssessor.getColumnIndex("review_display_feedback"));
    		Integer ReviewDisplayReviewAllUnits = curAssessor.getInt(curAssessor.getColumnIndex("review_display_review_all_units"));
    		Integer ReviewDisplayReviewSingleUnit = curAssessor.getInt(curAssessor.getColumnIndex("review_display_review_single_unit"));
    		Integer EnableEmpoyerGroup = curAssessor.getInt(curAssessor.getColumnIndex("enable_empoyer_group"));
    		Integer EmployerSignsReviews = curAssessor.getInt(curAssessor.getColumnIndex("employer_signs_reviews"));
    		Integer EmployersCanStartAssessments = curAssessor.getInt(curAssessor.getColumnIndex("employers_can_start_assessments"));
    		Integer assessmentPlanTasksMerged = curAssessor.getInt(curAssessor.getColumnIndex("assessmentPlanTasksMerged"));
    		Integer bitSMSReminder = curAssessor.getInt(curAssessor.getColumnIndex("bitSMSReminder"));
    		Integer learnerAssessmentTime = curAssessor.getInt(curAssessor.getColumnIndex("learnerAssessmentTime"));
    		assessor.setCenterSettings(recordAssessmentSecondaryMethods, ReviewDisplayAgreedAction, ReviewDisplayAttachments, ReviewDisplayFeedback, ReviewDisplayReviewAllUnits,
    				ReviewDisplayReviewSingleUnit, EnableEmpoyerGroup, EmployerSignsReviews, EmployersCanStartAssessments, usesAssessmentPlanTemplates, usesAssessmentTemplates, assessmentPlanTasksMerged,
    				 bitSMSReminder, learnerAssessmentTime);
    		Integer wifiOnly = curAssessor.getInt(curAssessor.getColumnIndex("wifiOnly"));
    		// Only the value 1 turns the flag on; 0 or any other integer gives false, and the same
    		// rule applies to useEncryption below.
    		if (wifiOnly == 1)
    			assessor.WiFiOnly = true;
    		else	
    			assessor.WiFiOnly = false;
    		Integer useEncryption = curAssessor.getInt(curAssessor.getColumnIndex("useEncryption"));
    		if (useEncryption == 1)
    			assessor.encryptEvidence = true;
    		else	
    			assessor.encryptEvidence = false;
    	}
    	else
    		assessor = null;
    	
    	curAssessor.close();
    	return assessor;
	}
	
	private Cursor getAssessorCursor(Integer oneFileID, Integer serverID)
	{
		// Integer.toString unboxes both IDs, so a null argument throws NullPointerException before
		// the query runs.
		String[] params = new String[]{Integer.toString(oneFileID), Integer.toString(serverID)};
		// The centre_settings row is matched on both centre and server, so the same centre ID on
		// two servers keeps separate settings.
		String assessorQuery = "SELECT A.*, C.name centreName, CS.usesAssessmentPlanTemplates," +
				"CS.record_assessment_secondary_methods, CS.usesAssessmentTemplates, " +
				"CS.review_display_agreed_action, CS.review_display_attachments, " +
				"CS.review_display_feedback, CS.review_display_review_all_units, CS.review_display_review_single_unit, " +
				"CS.enable_empoyer_group, CS.employer_signs_reviews, CS.employers_can_start_assessments," +
				" CS.assessmentPlanTasksMerged, CS.bitSMSReminder, CS.learnerAssessmentTime," +
				" OS.name serverName, OS.domain " +
				"FROM assessor A INNER JOIN centre C ON C.centre_ID=A.centre_ID " +
				"INNER JOIN onefile_servers OS ON OS._id=A.serverID " +
				"INNER JOIN centre_settings CS ON CS.centre_id = A.centre_ID AND CS.server_id = A.serverID " +
				"WHERE A.user_ID= ? AND A.serverID= ?";
    	Cursor curAssessor = DBAdapter.getDB().rawQuery(assessorQuery, params);
    	return curAssessor;
	}
	
	/**
	 * Builds the row for the assessor_assessment_methods link table used by
	 * createAssessorXAssessmentMethod.
	 */
	private ContentValues createAssessorXMethodContentValues(Integer methodID, Integer assessorID, Integer serverID) {
        ContentValues values = new ContentValues();
        values.put("user_ID", assessorID);
        values.put("method_ID", methodID);
        values.put("serverID", serverID);
        return values;
    }
	
	/**
	 * On API 9 or later, the input plus this instance's salt is hashed with SHA-256 and
	 * hex-encoded, which gives 64 lowercase hex characters whatever the input length; below API 9
	 * the input is returned unchanged.
	 */
	public String setPassword(String password) {
		// Check to see which version of Android is running
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			password = new String(Hex.encodeHex(DigestUtils.sha256(password + passwordSalt)));
		// Sending plain password for older OS's
		return password;
	}

	/**
	 * Works as an upsert: the INSERT OR IGNORE adds the row when it is new, and the UPDATE that
	 * always follows rewrites the same fields on an existing row. If the update ran first for a
	 * new assessor, it would match no row.
	 */
	public void insertOrUpdateAssessor(Integer assessorID, String firstname, String lastname, String username,
			String password, Integer organisationID, Integer serverID) {
		String insertAssessor="INSERT OR IGNORE INTO assessor(user_ID, firstname, lastname, username, password, centre_ID, serverID, passwordSalt) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		String updateAssessorQuery = "UPDATE assessor SET firstname = ?, lastname = ?, username = ?, password = ?, passwordSalt = ?,centre_ID = ? WHERE user_ID = ? AND serverID = ?";
		
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(insertAssessor);
		SQLiteStatement stmt2 = DBAdapter.getDB().compileStatement(updateAssessorQuery);
		
		// A null password becomes the empty string before hashing, so on newer devices the stored
		// value is the hash of the salt alone. A null username is stored as the empty string,
		// which getAllLoggedInUsers treats as having no login.
		String securePassword = (password == null) ? "" : password;
		securePassword = setPassword(securePassword);	
		username = (username == null) ? "" : username;

		// bindLong unboxes the Integer IDs, so assessorID, organisationID and serverID must not be
		// null.
		stmt.bindLong(1, assessorID);
		stmt.bindString(2, firstname);
		stmt.bindString(3, lastname);
		stmt.bindString(4, username);
		stmt.bindString(5, securePassword);
		stmt.bindLong(6, organisationID);
		stmt.bindLong(7, serverID);
		stmt.bindString(8, passwordSalt);
		stmt2.bindString(1, firstname);
		stmt2.bindString(2, lastname);
		stmt2.bindString(3, username);
		stmt2.bindString(4, securePassword);
		// The salt is rewritten together with the hash on every call, which keeps the pair
		// consistent even when a different DAO instance wrote the previous hash.
		stmt2.bindString(5, passwordSalt);
		stmt2.bindLong(6, organisationID);
		stmt2.bindLong(7, assessorID);
		stmt2.bindLong(8, serverID);
		stmt.execute();
		stmt2.execute();
		stmt.close();
		stmt2.close();		
	}
        
    /**
     * Writes the password exactly as passed, without setPassword, and leaves passwordSalt
     * unchanged. The row must already exist, because otherwise update changes zero rows.
     */
    public void updateAssessorOnLogin(String username, String password, String firstname, String lastname, Integer userID, Integer serverID)
    {
    	ContentValues args = new ContentValues();
    	args.put("username", username);
    	args.put("password", password);
    	args.put("firstname", firstname);
    	args.put("lastname", lastname);
    	String[] params = new String[]{Integer.toString(userID), Integer.toString(serverID)};
    	DBAdapter.getDB().update("assessor", args, "user_ID = ? AND serverID= ?", params);
    }
    
    /**
     * Removes every learner link for the assessor on that server, so a caller can rebuild the list
     * with createAssessorXLearner.
     */
    public void resetAssessesData(Integer assessorID, Integer serverID) {
    	String deleteAssesses = "DELETE FROM assesses WHERE assessor_ID= ? AND serverID= ?";
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(deleteAssesses);
		stmt.bindLong(1, assessorID);
		stmt.bindLong(2, serverID);
		stmt.execute();
		stmt.close();
    }
    
    private ContentValues createAssessorXLearnerContentValues(Integer learnerID, Integer assessorID, Integer serverID) {
        ContentValues values = new ContentValues();
        values.put("learner_ID", learnerID);
        values.put("assessor_ID", assessorID);
        values.put("serverID", serverID);
        return values;
    }
    
    /**
     * CONFLICT_REPLACE deletes any row that clashes on a unique constraint and inserts the new
     * one; the return value is the new row ID, or -1 on error.
     */
    public long createAssessorXAssessmentMethod(Integer methodID, Integer assessorID, Integer serverID) {
        ContentValues initialValues = createAssessorXMethodContentValues(methodID, assessorID, serverID);
        return DBAdapter.getDB().insertWithOnConflict("assessor_assessment_methods", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same replace-on-conflict insert as above, but for the assesses link table that
     * resetAssessesData clears.
     */
    public long createAssessorXLearner(Integer learnerID, Integer assessorID, Integer serverID) {
        ContentValues initialValues = createAssessorXLearnerContentValues(learnerID, assessorID, serverID);
        return DBAdapter.getDB().insertWithOnConflict("assesses", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    /**
     * Uses the same insert-then-update upsert as insertOrUpdateAssessor but touches only the names
     * and the centre. An existing row keeps its username, password and salt, and a new row gets
     * none of them set.
     */
    public void insertOrUpdateAssessorFromFB(Integer assessorID, String firstname, String lastname, Integer organisationID, 
			Integer serverID) {
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("INSERT OR IGNORE INTO assessor(user_ID, firstname, lastname, centre_ID, serverID) VALUES ( ?, ?, ?, ?, ?)");
		SQLiteStatement stmt2 = DBAdapter.getDB().compileStatement("UPDATE assessor SET firstname=?, lastname=?, centre_ID=? WHERE user_ID=? AND serverID=?");
		stmt.bindLong(1, assessorID);
		stmt.bindString(2, firstname );
		stmt.bindString(3, lastname);
		stmt.bindLong(4, organisationID);
		stmt.bindLong(5, serverID);
		stmt2.bindString(1, firstname);
		stmt2.bindString(2, lastname);
		stmt2.bindLong(3, organisationID);
		stmt2.bindLong(4, assessorID);
		stmt2.bindLong(5, serverID);
		stmt.execute();
		stmt2.execute();
		stmt.close();
		stmt2.close();		
	}

	/**
	 * Counts by loading every matching row and taking the cursor size, so the result is zero when
	 * nothing matches.
	 */
	public Integer getLogCount(Integer formID, Integer userID) {
		String[] params = new String[]{Integer.toString(formID), Integer.toString(userID)};
		String logsCountQuery = "SELECT * FROM custom_data_logs_table cdlt WHERE cdlt.form_id = ? AND cdlt.userID = ?";
		Cursor logCounterCursor = DBAdapter.getDB().rawQuery(logsCountQuery, params);
		Integer logCount = logCounterCursor.getCount();
		logCounterCursor.close();
		return logCount;
	}

	/**
	 * Combines assessors (userType "1") and learners (userType "2") that can log in. These are
	 * users with a non-empty username and no keychain account, plus users linked to a keychain
	 * account; linked learners also need a stored password. The keychain join matches on user ID
	 * only, not on server. UNION drops exact duplicate rows, and the final ORDER BY sorts the
	 * combined result by first name.
	 */
	public Cursor getAllLoggedInUsers() {
		// get users with username password
		String assessorQuery = "SELECT a.user_ID AS _id , a.firstname AS firstname, a.lastname AS lastname, a.serverID as serverID, \"1\" AS userType FROM assessor a " +
			"LEFT OUTER JOIN keychain_accounts ka ON ka.OneFileUserID = a.user_ID " +
			"WHERE (a.username IS NOT NULL AND a.username !=\"\" AND ka.OneFileUserID IS NULL) " +
			"OR (a.user_ID = ka.OneFileUserID)";
		
		String learnerQuery = "SELECT l.learner_ID AS _id, l.firstname AS firstname, l.lastname AS lastname, l.serverID AS serverID, \"2\" AS userType FROM learner l " +
				"LEFT OUTER JOIN keychain_accounts ka ON ka.OneFileUserID = l.learner_ID " +
				"WHERE (l.username IS NOT NULL AND l.username !=\"\" AND ka.OneFileUserID IS NULL) " +
				"OR (l.learner_ID = ka.OneFileUserID AND l.password IS NOT NULL) ORDER BY firstname ASC";
		
		return DBAdapter.getDB().rawQuery(assessorQuery + " UNION " + learnerQuery, null);		
	}
	
	/**
	 * Matches on user ID alone, so the cursor may hold one row per server; the caller owns the
	 * cursor and must close it.
	 */
	public Cursor getAssessorForSupportLogin(Integer userID) {
		String[] params = new String[]{Integer.toString(userID)};
		return DBAdapter.getDB().rawQuery("SELECT * FROM assessor a WHERE a.user_ID = ?", params);
	}
	
	/**
	 * Like the assessor lookup, this matches on learner ID across all servers and leaves closing
	 * the cursor to the caller.
	 */
	public Cursor getLearnerForSupportLogin(Integer userID) {
		String[] params = new String[]{Integer.toString(userID)};
		String learnerQuery = "SELECT * FROM learner l WHERE l.learner_ID = ?";
		return DBAdapter.getDB().rawQuery(learnerQuery, params);
	}

}
