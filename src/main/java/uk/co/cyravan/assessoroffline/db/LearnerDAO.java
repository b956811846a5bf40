/*
 * Reads and writes learner records in an SQLCipher database file named onefile.db in the app's
 * files directory, using an adapter from OneFileDbAdapter.getInstance that the constructor opens
 * if it reports closed. Learner writes first call learnerExists on the (learner_ID, serverID)
 * pair, then run either a bound UPDATE or an INSERT on that same pair. The read methods join
 * learner with classroom and placement. Those that build a Learner also fill in employer details
 * through setUpLearnerEmployer, and the two Learner builders that set a domain get it from
 * getServerDomainFromServerID. fetchLearners and fetchSyncedLearnersByClass hand back open
 * cursors, and the caller must close them.
 */
package uk.co.cyravan.assessoroffline.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;

import uk.co.cyravan.assessoroffline.user.Learner;

public class LearnerDAO{
	
	private final String TAG="LearnerDAO";
	
	/**
	 * Used to build the database path, to load the native libraries and to reach the default
	 * SharedPreferences in getLearnerFromOneFileID.
	 */
	private Context context;
	/**
	 * Every statement and query calls getDB() on this adapter at the moment it runs; no database
	 * handle is kept in this class.
	 */
	private OneFileDbAdapter DBAdapter;
	/**
	 * Each DAO instance draws its own random 128-character salt once. Every hash this instance
	 * produces uses it, and the same salt is written to the passwordSalt column next to the hash.
	 */
	private String passwordSalt = RandomStringUtils.randomAscii(128);
	
	/**
	 * If the native SQLCipher libraries are not loaded yet, getInstance throws
	 * UnsatisfiedLinkError. The catch loads them and tries once more; a second failure propagates
	 * out of the constructor.
	 */
	public LearnerDAO(Context Context) {
		this.context = Context;
	    try {
	    	DBAdapter = OneFileDbAdapter.getInstance(context);
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG,"Loading C libraries");
	    	SQLiteDatabase.loadLibs(context);
			DBAdapter = OneFileDbAdapter.getInstance(context);
		}
	    // The database is opened only when the adapter reports it closed, so creating another DAO
	    // while the database is open does not open it again.
	    if(!DBAdapter.isOpen())openDBConnection();
	}
	
	private void openDBConnection(){
    	try {
    		// Absolute path inside the app's private files directory, so the database needs no
    		// storage permission.
    		String dbPath = context.getFilesDir() + "/onefile.db";
			DBAdapter.openDatabase(dbPath);
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG,"Loading C libraries");
	    	SQLiteDatabase.loadLibs(context);
    		String dbPath = context.getFilesDir() + "/onefile.db";
			DBAdapter.openDatabase(dbPath);
		}
	}
	
	/**
	 * Upsert keyed on (learner_ID, serverID). Unlike insertOrUpdateLearnerForAssessor, it writes
	 * the login fields and the centre on both paths. Integer arguments are auto-unboxed by
	 * bindLong, so a null one throws NullPointerException before the statement runs.
	 */
	public void insertOrUpdateLearner(Integer LearnerNumber, String firstname, String lastname, Integer ClassroomNumber,
            Integer PlacementNumber, Integer serverID, Integer actualProgress, Integer targetProgress, String username,
            String password, Integer organisationID, String learningAimTitle){
		
		// The hash is computed before the branch, so the update and the insert both store the hash
		// and salt from this instance.
		String securePassword = setPassword(password);
		
		if(learnerExists(LearnerNumber,serverID)){
			
			String updateLearnerStatement = "UPDATE learner SET firstname = ?, lastname = ?, placement_ID = ?, progress = ?, target = ?, classroom_ID = ?, username = ?, password = ?, passwordSalt = ?, centre_ID = ?, learningAimtitle = ? WHERE learner_ID = ? AND serverID=?";

			// The WHERE keys are the last two placeholders (12 and 13). A column added to SET must
			// shift them, or the statement will match the wrong row or none.
			SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement(updateLearnerStatement);
					
			sqlStatement.bindString(1, firstname); 
			sqlStatement.bindString(2, lastname); 
			sqlStatement.bindLong(3, PlacementNumber);
			sqlStatement.bindLong(4, actualProgress);
			sqlStatement.bindLong(5, targetProgress);
			sqlStatement.bindLong(6, ClassroomNumber);
			sqlStatement.bindString(7, username);
			sqlStatement.bindString(8, securePassword);
			sqlStatement.bindString(9, passwordSalt);
			sqlStatement.bindLong(10, organisationID);
			sqlStatement.bindString(11, learningAimTitle);
			sqlStatement.bindLong(12, LearnerNumber);
			sqlStatement.bindLong(13, serverID);
					
			sqlStatement.execute();
			sqlStatement.close(); 
			
		}else{
		
			// Thirteen columns and thirteen placeholders; serverID is bound at position 8 here,
			// not last as in the UPDATE.
			String insertLearnerStatment = "INSERT INTO learner(learner_ID, firstname, lastname, placement_ID, progress, target, classroom_ID, serverID, username, password, passwordSalt, centre_ID, learningAimtitle) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,? , ?, ?);";
			
			SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement(insertLearnerStatment);
					
			sqlStatement.bindLong(1, LearnerNumber);
			sqlStatement.bindString(2, firstname); 
			sqlStatement.bindString(3, lastname); 
			sqlStatement.bindLong(4, PlacementNumber);
			sqlStatement.bindLong(5, actualProgress);
			sqlStatement.bindLong(6, targetProgress);
			sqlStatement.bindLong(7, ClassroomNumber);
			sqlStatement.bindLong(8, serverID);
			sqlStatement.bindString(9, username);
			sqlStatement.bindString(10, securePassword);
			sqlStatement.bindString(11, passwordSalt);
			sqlStatement.bindLong(12, organisationID);
			sqlStatement.bindString(13, learningAimTitle);
					
			sqlStatement.execute();
			sqlStatement.close(); 
			
			
		}
	}
	
	
	/**
	 * Counts the rows matching both IDs. Any count above zero means the row exists, and the cursor
	 * is closed before returning.
	 */
	private Boolean learnerExists(Integer learnerID,Integer serverID){
		
		// rawQuery takes only string arguments, so the integers are converted here and compared by
		// SQLite against the stored columns.
		String[] params = new String[] { Integer.toString(learnerID), Integer.toString(serverID)};
		
		String learnerExistsQuery = "SELECT l.learner_ID FROM learner l WHERE l.learner_ID = ? AND l.serverID = ?";
		Cursor learner = DBAdapter.getDB().rawQuery(learnerExistsQuery, params);
		
		Boolean learnerExists = learner.getCount() > 0;

		learner.close();
		
		return learnerExists; 
	}
	
	/**
	 * Upsert used for an assessor's learner list. It never touches username, password or
	 * passwordSalt, and organisationID is written to centre_ID only on insert, so an update keeps
	 * the stored centre.
	 */
	public void insertOrUpdateLearnerForAssessor(Integer learnerID, String firstname, String lastname, Integer classroomID,
	    Integer placementID, Integer serverID, Integer actualProgress, Integer targetProgress, Integer organisationID, Integer ASN, Integer ALN, Integer useReviews, String learningAimtitle){
		
		if(learnerExists(learnerID,serverID)){
			String updateLearnerStatement = "UPDATE learner SET firstname = ?, lastname = ?, placement_ID = ?, progress = ?,target = ?,classroom_ID = ?, ASN = ?, ALN = ?, useReviews = ?, learningAimtitle = ? WHERE learner_ID=? AND serverID=?";
			
			SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement(updateLearnerStatement);
					
			sqlStatement.bindString(1, firstname); 
			sqlStatement.bindString(2, lastname); 
			sqlStatement.bindLong(3, placementID);
			sqlStatement.bindLong(4, actualProgress);
			sqlStatement.bindLong(5, targetProgress);
			sqlStatement.bindLong(6, classroomID);
			sqlStatement.bindLong(7, ASN);
			sqlStatement.bindLong(8, ALN);
			sqlStatement.bindLong(9, useReviews);
			sqlStatement.bindString(10, learningAimtitle);
			sqlStatement.bindLong(11, learnerID);
			sqlStatement.bindLong(12, serverID);
					
			sqlStatement.execute();
			sqlStatement.close();
		
		}else{
			
			// OR IGNORE makes a constraint conflict skip the row silently instead of throwing, so
			// a failed insert leaves the table as it was with no error.
			String insertLearnerStatement = "INSERT OR IGNORE INTO learner(learner_ID, firstname, lastname, placement_ID, progress, target, classroom_ID, serverID, centre_ID, ASN, ALN, useReviews, learningAimtitle) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			
			SQLiteStatement stmt = DBAdapter.getDB().compileStatement(insertLearnerStatement);
			
			stmt.bindLong(1, learnerID);
			stmt.bindString(2, firstname);
			stmt.bindString(3, lastname);
			stmt.bindLong(4, placementID);
			stmt.bindLong(5, actualProgress);
			stmt.bindLong(6, targetProgress);
			stmt.bindLong(7, classroomID);
			stmt.bindLong(8, serverID);
			stmt.bindLong(9, organisationID);
			stmt.bindLong(10, ASN);
			stmt.bindLong(11, ALN);
			stmt.bindLong(12, useReviews);
			stmt.bindString(13, learningAimtitle);
			
			stmt.execute();
			stmt.close(); 
		}

	}
	
	/**
	 * Records the current time as the learner's last sync. OR REPLACE swaps in the new timestamp
	 * when the row conflicts with an existing unique key.
	 */
	public void LearnerUpdated(String LearnerID, Integer serverID){
				
		String insertOrReplaceLearnerSyncStatus = "INSERT OR REPLACE INTO learnerSyncStatus (last_sync, learner_ID, serverID) VALUES (?, ?, ?)";
		
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(insertOrReplaceLearnerSyncStatus);
			
		// This pattern and locale match the parser in fetchLearner. Changing one without the other
		// sends every stored sync time down the parse-failure path there.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.UK);
		Date date = new Date();	
		stmt.bindString(1, dateFormat.format(date));
		// The learner ID arrives as a String here and is bound as text, while the other methods
		// bind it as a long.
		stmt.bindString(2, LearnerID);
		stmt.bindLong(3, serverID);
				
		stmt.execute();
		stmt.close(); 
	}
	
	// Hashes the password with this DAO's salt (SHA-256, hex encoded)
	public String setPassword(String password){
		// On API 9 and above the password plus salt is hashed to 32 bytes and hex-encoded into a
		// 64-character lowercase string. On lower API levels the input is returned as given.
		if (Build.VERSION.SDK_INT >= 9) {   
			password = new String(Hex.encodeHex(DigestUtils.sha256(password + passwordSalt)));
		}
		return password;
	}
	
	/**
	 * Clears the learner's standards, units, elements and rules for one server, but leaves the
	 * learner row itself in place. The four deletes run one after another with no transaction
	 * here, so a failure partway keeps the deletes that already ran.
	 */
	public void deleteLearnerData(Integer Learner_ID, Integer ServerID){
		
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement("DELETE FROM learner_standards WHERE learner_ID= ? AND serverID= ?");
		stmt.bindLong(1, Learner_ID);
		stmt.bindLong(2, ServerID);
		stmt.execute();
		stmt.close();
		
		SQLiteStatement stmt2 = DBAdapter.getDB().compileStatement("DELETE FROM learner_units WHERE learner_ID= ? AND serverID= ?");
		stmt2.bindLong(1, Learner_ID);
		stmt2.bindLong(2, ServerID);
		stmt2.execute();
		stmt2.close();
		
		SQLiteStatement stmt3 = DBAdapter.getDB().compileStatement("DELETE FROM learner_elements WHERE learner_ID= ? AND serverID= ?");
		stmt3.bindLong(1, Learner_ID);
		stmt3.bindLong(2, ServerID);
		stmt3.execute();
		stmt3.close();
		
		SQLiteStatement stmt4 = DBAdapter.getDB().compileStatement("DELETE FROM learner_rules WHERE learner_ID= ? AND serverID= ?");
		stmt4.bindLong(1, Learner_ID);
		stmt4.bindLong(2, ServerID);
		stmt4.execute();
		stmt4.close();
		
	}
	
	/**
	 * Builds a Learner with class, placement and last-sync date. When no row matches, it returns a
	 * Learner made with the no-argument constructor rather than null, unlike
	 * getLearnerFromOneFileID.
	 */
	public Learner fetchLearner(Integer serverID, Integer learnerID) {

		String[] params = new String[2];
		  params[0] = learnerID.toString();
		  params[1] = serverID.toString();
		
		// The WHERE clause compares the column aliases (learner_id, learner_classroom_ID and so
		// on), which SQLite resolves. The inner join means a learner whose classroom or placement
		// row is missing is not found.
		String MY_QUERY = "SELECT learner.learner_ID as learner_id, learner.firstname as learner_firstname, learner.lastname as learner_lastname, learner.progress as learner_progress, learner.target as learner_target, learner.classroom_ID as learner_classroom_ID, learner.placement_ID as learner_placement_ID, learner.last_sync as learner_last_sync, classroom.classroom_ID as classroom_classroom_ID, classroom.class_name, placement.name as placement_name, placement.placement_ID as placement_placement_ID, learner.useReviews as learner_usesReviews, learner.learningAimtitle as learner_Aim FROM learner, classroom, placement WHERE learner_id=? AND learner_classroom_ID=classroom_classroom_ID AND placement_placement_ID=learner_placement_ID AND learner.serverID=?";
		Cursor learnerCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		Learner returnedLearner = new Learner();
		
		if(learnerCursor.getCount()>0){
		
			learnerCursor.moveToFirst();  // set the cursor to point to our single record. 
			
			String firstname= learnerCursor.getString(learnerCursor.getColumnIndex("learner_firstname"));
			String lastname= learnerCursor.getString(learnerCursor.getColumnIndex("learner_lastname"));
			Integer Progress = learnerCursor.getInt(learnerCursor.getColumnIndex("learner_progress"));
			Integer targetProgress = learnerCursor.getInt(learnerCursor.getColumnIndex("learner_target"));
			Integer classroomID = learnerCursor.getInt(learnerCursor.getColumnIndex("classroom_classroom_ID"));
			Integer placementID = learnerCursor.getInt(learnerCursor.getColumnIndex("placement_placement_ID"));
			String className = learnerCursor.getString(learnerCursor.getColumnIndex("class_name"));
			String placementName = learnerCursor.getString(learnerCursor.getColumnIndex("placement_name"));
			Integer useReviews = learnerCursor.getInt(learnerCursor.getColumnIndex("learner_usesReviews"));
			String learnerAim = learnerCursor.getString(learnerCursor.getColumnIndex("learner_Aim"));
			
			// Default last-sync value of one millisecond after the epoch; it is kept when no sync
			// row exists or its text fails to parse.
			Date lastSync = new Date(1);
			String testDate = "";
			String DATE_QUERY = "Select * from learnerSyncStatus where learner_id= ? AND serverID=?";
			
			String[] newparams = new String[2];
			  newparams[0] = learnerID.toString();
			  newparams[1] = serverID.toString();
			
			Cursor dateCursor = DBAdapter.getDB().rawQuery(DATE_QUERY, newparams);  
	        // moveToFirst returns false on an empty cursor, so testDate stays "" when the learner
	        // has never been marked as synced.
	        if (dateCursor.moveToFirst()) {  
	        	Log.i("DB Adaptor","Date Cursor Contains DATA");
	        	dateCursor.moveToFirst(); // set the cursor to point to our single record.
	        	testDate = dateCursor.getString(dateCursor.getColumnIndex("last_sync"));
	        }
	        
	        dateCursor.close();
			
			DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.UK);
			
		    try {
		        // An empty or malformed string throws ParseException, which is logged, and
		        // lastSync keeps its default.
		        lastSync = dateFormatter.parse( testDate );
		       
		    } catch ( ParseException e ) {
		    	Log.w("ASSESSOR","WARNING, failed to parse last sync date. Defaulting back to 1900");
		    	Log.w("ASSESSOR","Dat eparsing error description: "+e.getMessage());		        
		    }
			returnedLearner = new Learner( firstname, lastname, className, placementName, learnerID, classroomID, placementID,  Progress, targetProgress, serverID, lastSync, useReviews);
			returnedLearner.learnerAim=learnerAim;
		}
		learnerCursor.close();
		
		return returnedLearner; 
	}
	
	/**
	 * Returns the assessor's first learner, sorted by last name and then first name. When the
	 * assessor has none, it returns a Learner whose oneFileID is 0, so callers should test that
	 * field rather than null.
	 */
	public Learner getFirstLearnerForAssessor(Integer assessorID, Integer serverID){
		Learner tmpLearner = new Learner();
		
		String[] params = new String[2];
		params[0] = assessorID.toString();
		params[1] = serverID.toString();
		
		String firstLearnerQuery = "SELECT l.*, p.name, a.assessor_ID, c.class_name FROM learner l INNER JOIN placement p ON l.placement_ID=p.placement_ID INNER JOIN assesses a ON l.learner_ID=a.learner_ID INNER JOIN classroom c ON l.classroom_ID=c.classroom_ID WHERE a.assessor_ID= ? AND l.serverID= ? ORDER BY l.lastname ASC, l.firstname";
		Cursor curLearner = DBAdapter.getDB().rawQuery(firstLearnerQuery, params);
		if (curLearner.getCount() > 0){
			curLearner.moveToFirst();
			tmpLearner.classname = curLearner.getString(curLearner.getColumnIndex("class_name"));
			tmpLearner.classroomID = curLearner.getInt(curLearner.getColumnIndex("classroom_ID"));
			tmpLearner.domain = getServerDomainFromServerID(serverID);
			tmpLearner.lastname = curLearner.getString(curLearner.getColumnIndex("lastname"));
			tmpLearner.firstname = curLearner.getString(curLearner.getColumnIndex("firstname"));
			tmpLearner.placementname = curLearner.getString(curLearner.getColumnIndex("name"));
			tmpLearner.oneFileID = curLearner.getInt(curLearner.getColumnIndex("learner_ID"));
			
			// The cursor is closed before setUpLearnerEmployer opens its own query, so only one
			// cursor is open at a time.
			curLearner.close();
			
			setUpLearnerEmployer(tmpLearner, serverID);
			
			
		}else{
			tmpLearner.oneFileID = 0;
			curLearner.close();
		}
		
		
		return tmpLearner;
	}
	
	/**
	 * Copies the first matching employer_x_learner row into the learner; if there are several, the
	 * rest are ignored. With no match the learner's employer is left untouched. Needs oneFileID
	 * set first, because that is the lookup key.
	 */
	private void setUpLearnerEmployer(Learner learner, Integer serverID){
		
		String[] newparams = new String[2];
		newparams[0] = Integer.toString(learner.oneFileID);
		newparams[1] = Integer.toString(serverID);
		
		String learnerEmployerQuery = "SELECT exl.employer_first_name, exl.employer_last_name, exl.employerID FROM employer_x_learner exl WHERE exl.learnerID= ? AND exl.serverID= ?";
		
		Cursor learnerEmployerCursor = DBAdapter.getDB().rawQuery(learnerEmployerQuery, newparams);  
		if(learnerEmployerCursor.getCount() > 0){
			learnerEmployerCursor.moveToFirst();
			
			learner.setEmployer(learnerEmployerCursor.getInt(learnerEmployerCursor.getColumnIndex("employerID")), learnerEmployerCursor.getString(learnerEmployerCursor.getColumnIndex("employer_first_name")), learnerEmployerCursor.getString(learnerEmployerCursor.getColumnIndex("employer_last_name")));
		}
	
		learnerEmployerCursor.close();
	}
	
	public boolean isLearnerValidForAssessor(Integer assessorID, Integer serverID, Integer learnerID){
		String[] params = new String[3];
		// Argument order follows the placeholders: server, then assessor, then learner. Reordering
		// the WHERE clause means reordering this array too.
		params[0] = serverID.toString();
		params[1] = assessorID.toString();
		params[2] = learnerID.toString();
		String learnerQuery = "SELECT l.*, c.class_name, p.name FROM learner l " +
				"INNER JOIN classroom c ON c.classroom_ID=l.classroom_ID " +
				"INNER JOIN placement p ON p.placement_ID=l.placement_ID " +
				"INNER JOIN assesses a ON a.learner_ID=l.learner_ID " +
				"WHERE l.serverID= ? AND a.assessor_ID= ? AND l.learner_ID= ?";
		Cursor curValidateLearner = DBAdapter.getDB().rawQuery(learnerQuery, params);
		// True only when the learner exists on that server, is linked to the assessor in assesses,
		// and has matching classroom and placement rows.
		Boolean learnerIsValid = curValidateLearner.getCount() > 0;
		curValidateLearner.close();
		return learnerIsValid;
	}
	
	/**
	 * Builds a full Learner, including login, centre and flags, for one learner on one server. It
	 * returns null when there is no match, and as a side effect it stores the learner ID in
	 * default preferences.
	 */
	public Learner getLearnerFromOneFileID(Integer learnerID, Integer serverID){
		Learner tmpLearner = new Learner();
		
		String[] params = new String[2];
		params[0] = learnerID.toString();
		params[1] = serverID.toString();
		
		String learnerQuery = "SELECT L.*, C.class_name, P.name FROM learner L INNER JOIN classroom C ON L.classroom_ID=C.classroom_ID INNER JOIN placement P ON L.placement_ID=P.placement_ID WHERE L.learner_ID= ? AND L.serverID= ?";
		Cursor curLearner = DBAdapter.getDB().rawQuery(learnerQuery, params);
		if(curLearner.getCount()>0){
			curLearner.moveToFirst();
			
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEditor=shared.edit();
	
	        // Done before the fields are read, so the preference is written whenever a row is
	        // found, even if a later column lookup fails.
	        prefEditor.putInt("learnerID",curLearner.getInt(curLearner.getColumnIndex("learner_ID")));
	        
	        // commit writes synchronously on the calling thread and returns only when the
	        // preference is saved.
	        prefEditor.commit();
			
			tmpLearner.classname = curLearner.getString(curLearner.getColumnIndex("class_name"));
			tmpLearner.classroomID = curLearner.getInt(curLearner.getColumnIndex("classroom_ID"));
			tmpLearner.domain = getServerDomainFromServerID(serverID);
			tmpLearner.lastname = curLearner.getString(curLearner.getColumnIndex("lastname"));
			tmpLearner.firstname = curLearner.getString(curLearner.getColumnIndex("firstname"));
			tmpLearner.placementname = curLearner.getString(curLearner.getColumnIndex("name"));
			tmpLearner.oneFileID = curLearner.getInt(curLearner.getColumnIndex("learner_ID"));
			tmpLearner.serverID = serverID;
			tmpLearner.username = curLearner.getString(curLearner.getColumnIndex("username"));
			tmpLearner.password = curLearner.getString(curLearner.getColumnIndex("password"));
			tmpLearner.centreID = curLearner.getInt(curLearner.getColumnIndex("centre_ID"));
			
			Integer wifiOnly = curLearner.getInt(curLearner.getColumnIndex("wifiOnly"));
			// Only a stored value of exactly 1 sets the flag; 0 or any other integer gives false.
			// The encryption flag below follows the same rule.
			if(wifiOnly==1){tmpLearner.WiFiOnly=true;}else{tmpLearner.WiFiOnly=false;}
			Integer useEncryption = curLearner.getInt(curLearner.getColumnIndex("useEncryption"));
			if(useEncryption==1){tmpLearner.encryptEvidence=true;}else{tmpLearner.encryptEvidence=false;}
			
			setUpLearnerEmployer(tmpLearner, serverID);
			
		}else{
			tmpLearner = null;
		}
		
		curLearner.close();
		
		return tmpLearner;
		
	}
	
    /**
     * Inserts a minimal learner row with no existence check. The return value is the new row ID
     * from insert, which is -1 when the insert fails.
     */
    public long createLearner(Integer LearnerNumber, String firstname, String lastname, Integer ClassroomNumber,
            Integer PlacementNumber, Integer serverID) {
                ContentValues initialValues = createLearnerContentValues(LearnerNumber,
                    firstname, lastname, ClassroomNumber,PlacementNumber,serverID);
                return DBAdapter.getDB().insert("learner",null, initialValues);
    }
    
    private ContentValues createLearnerContentValues(Integer LearnerNumber, String firstname,
            String lastname, Integer ClassroomNumber, Integer PlacementNumber, Integer serverID) {
                ContentValues values = new ContentValues();
                values.put("learner_ID", LearnerNumber);
                values.put("firstname", firstname);
                values.put("lastname", lastname);
                values.put("classroom_ID", ClassroomNumber);
                values.put("placement_ID", PlacementNumber);
                values.put("serverID", serverID);
                return values;
    }
    
    /**
     * Returns an open cursor over the assessor's learners on one server, sorted by first name and
     * then last name. The caller owns the cursor and must close it.
     */
    public Cursor fetchLearners(Integer AssessorID, Integer serverID) {
		String[] params = new String[3];
		params[0] = AssessorID.toString();
		params[1] = serverID.toString();
		// serverID fills two placeholders, because both the assesses row and the learner row must
		// belong to the same server.
		params[2] = serverID.toString();
		String MY_QUERY = "SELECT DISTINCT L.*, C.*, P.name as placement_name, A.* FROM learner L"
				+ " INNER JOIN placement P ON L.placement_ID=P.placement_ID "
				+ "INNER JOIN assesses A ON L.learner_ID=A.learner_ID "
				+ "INNER JOIN classroom C ON L.classroom_ID=C.classroom_ID WHERE A.assessor_ID= ? AND A.serverID= ? AND L.serverID= ? ORDER BY L.firstname, L.lastname ASC";
		Cursor learners = DBAdapter.getDB().rawQuery(MY_QUERY, params);
	
		return learners;
    }
    
    /**
     * Same filter as fetchLearners, but with aliased columns, sorted by class name and then by
     * last and first name, so learners come grouped by class. The caller must close the cursor.
     */
    public Cursor fetchSyncedLearnersByClass(Integer assessorID, Integer serverID){
    	String[] params = new String[3];
		params[0] = assessorID.toString();
		params[1] = serverID.toString();
		params[2] = serverID.toString();
		String MY_QUERY = "SELECT DISTINCT L.learner_ID as learner_id, L.firstname as learner_firstname, L.lastname as learner_lastname, C.class_name as classroom_name, P.name as placement_name, A.* FROM learner L"
				+ " INNER JOIN placement P ON L.placement_ID=P.placement_ID "
				+ "INNER JOIN assesses A ON L.learner_ID=A.learner_ID "
				+ "INNER JOIN classroom C ON L.classroom_ID=C.classroom_ID WHERE A.assessor_ID= ? AND A.serverID= ? AND L.serverID= ? ORDER BY C.class_name, L.lastname, L.firstname ASC";
		Cursor learners = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		return learners;
    }
    
    /**
     * Links an assessment method to the user given as assessorID. CONFLICT_REPLACE overwrites a
     * row that clashes on a unique key instead of failing, and the call returns the row ID.
     */
    public long createLearnerXAssessmentMethod(Integer methodID, Integer assessorID, Integer serverID){
    	Log.e("LearnerDAO","createLearnerXAssessmentMethod inserting method id:"+methodID);
    	ContentValues initialValues = createLearnerXMethodContentValues(methodID,assessorID,serverID);
    	return DBAdapter.getDB().insertWithOnConflict("learner_assessment_methods", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    
    private ContentValues createLearnerXMethodContentValues(Integer methodID, Integer assessorID, Integer serverID){
    	ContentValues values = new ContentValues();
    	// The assessor ID is stored in the user_ID column, not in a learner column.
    	values.put("user_ID", assessorID);
    	values.put("method_ID", methodID);
    	values.put("serverID", serverID);
    	return values;
    }
    
    
    
	
	
	/**
	 * Looks up the server's domain by its _id in onefile_servers. If no row exists, it falls back
	 * to a fixed value per server ID, and the caller always gets a non-empty string.
	 */
	public String getServerDomainFromServerID(Integer serverID){
		String strDomain = "";
		String[] params = new String[1];
		params[0] = serverID.toString();
		String strReadServerRecordSQL="SELECT domain FROM onefile_servers WHERE _id= ?";
		
		Cursor curServerDomain=DBAdapter.getDB().rawQuery(strReadServerRecordSQL, params);
		if(curServerDomain.getCount()>0){
			curServerDomain.moveToFirst();
			strDomain=curServerDomain.getString(curServerDomain.getColumnIndex("domain"));
		}else{
			// No stored record for this server, use the built-in domain
			switch(serverID){
				case 0:
					strDomain = "live.server.example";
					break;
				case 1:
					strDomain = "http://www2.server.example";
					break;
				case 2:
					strDomain = "http://www3.server.example";
					break;
				case 3:
					strDomain = "wsuat.server.example";
					break;
				case 4:
					strDomain = "http://www4.server.example";
					break;
				// Any server ID without its own case, including negatives, gets the same domain as
				// ID 0.
				default:
					strDomain = "live.server.example";
					break;
			}
		}
		curServerDomain.close();
		return strDomain;
	}

    // Stores the learner's employer, or removes the link when there is no employer
	public void insertLearnerXEmployer(Integer employerID, String employerFirstName, String employerLastName, Integer learnerID, Integer serverID){
    	SQLiteStatement employerStatement;
		// For example, employerID 0 or below takes the delete branch and removes any stored
		// employer for the learner. A null employerID throws NullPointerException when it is
		// auto-unboxed for this comparison.
		if (employerID > 0){
			String insertOrReplaceIntoEmployer = "INSERT OR REPLACE INTO employer_x_learner (employerID, employer_first_name, employer_last_name, learnerID, serverID) VALUES (?, ?, ?, ?, ?);";
			employerStatement = DBAdapter.getDB().compileStatement(insertOrReplaceIntoEmployer);
			employerStatement.bindLong(1, employerID);
			employerStatement.bindString(2, employerFirstName);
			employerStatement.bindString(3, employerLastName);
			employerStatement.bindLong(4, learnerID);
			employerStatement.bindLong(5, serverID);
		}
		else{
			String deleteEmployer = "DELETE FROM employer_x_learner WHERE learnerID = ? AND serverID = ?";
			employerStatement = DBAdapter.getDB().compileStatement(deleteEmployer);
			employerStatement.bindLong(1, learnerID);
			employerStatement.bindLong(2, serverID);
		}
		// Both branches compile a statement into employerStatement, so this single execute and
		// close serve either the replace or the delete.
		employerStatement.execute();
		employerStatement.close();
	}

}
