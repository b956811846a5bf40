/*
 * Reads and writes evidence records in the app's SQLCipher database file onefile.db. It also
 * manages the link tables that attach evidence to assessments, per-criteria rules, plans and
 * reviews. The constructor gets the adapter from OneFileDbAdapter and opens the database if the
 * adapter reports it closed; when a call fails with UnsatisfiedLinkError, it loads SQLCipher's
 * native libraries and retries. Every other method then goes through DBAdapter.getDB(). Query
 * methods return open Cursors that the caller must close, while lookup helpers read and close
 * their own cursors and return plain values. Rows are scoped by serverID and usually by userID and
 * learner_ID, and an evidence row carries its local _id plus, once set, a onefileID used to match
 * server records.
 */
package uk.co.cyravan.assessoroffline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class EvidenceDAO {

    private final String TAG = "EvidenceDAO";
    /**
     * Adapter from OneFileDbAdapter.getInstance; every query here calls getDB() on it, so it must
     * be set and open before any public method runs.
     */
    private OneFileDbAdapter DBAdapter;
    /**
     * Used to find the app's files directory and to load native libraries when opening the
     * database.
     */
    private Context context;


    /**
     * Gets the adapter, and if that first call fails with UnsatisfiedLinkError, loads SQLCipher's
     * native libraries with loadLibs and asks again; a second failure propagates to the caller.
     */
    public EvidenceDAO(Context context) {
        this.context = context;
        try {
            DBAdapter = OneFileDbAdapter.getInstance(context);
        } catch (java.lang.UnsatisfiedLinkError l) {
            Log.i(TAG, "Loading C libraries");
            SQLiteDatabase.loadLibs(context);
            DBAdapter = OneFileDbAdapter.getInstance(context);
        }
        // Opens the database only when the adapter reports it closed, so building a DAO against an
        // already open adapter does no file work.
        if (!DBAdapter.isOpen()) {
            openDBConnection();
        }
    }

    /**
     * Opens onefile.db inside the app's private files directory; the catch repeats the open after
     * loading native libraries, for when this is the first native call and the libraries are not
     * yet loaded.
     */
    private void openDBConnection() {
        try {
            String dbPath = context.getFilesDir() + "/onefile.db";
            this.DBAdapter.openDatabase(dbPath);
        } catch (java.lang.UnsatisfiedLinkError l) {
            Log.i(TAG, "Loading C libraries");
            SQLiteDatabase.loadLibs(context);
            String dbPath = context.getFilesDir() + "/onefile.db";
            this.DBAdapter.openDatabase(dbPath);
        }

    }

    /**
     * Returns every evidence row across all servers and users; the caller owns the cursor and must
     * close it.
     */
    public Cursor fetchAllEvidenceRecords() {
        String MY_QUERY = "SELECT * FROM evidence";
        return DBAdapter.getDB().rawQuery(MY_QUERY, null);
    }

    /**
     * Matches on both the local _id and serverID, so the same local id stored under another server
     * is not returned.
     */
    public Cursor fetchEvidenceRecord(Integer EvidenceID, Integer serverID) {
        String[] params = new String[] {EvidenceID.toString(), serverID.toString()};
        String MY_QUERY = "SELECT * FROM evidence WHERE _id = ? AND serverID = ?";
        return this.DBAdapter.getDB().rawQuery(MY_QUERY, params);
    }

    /**
     * Collects evidence linked through assessment_evidence to any assessment of this assessor
     * marked sync='ready' on this server, across all learners. DISTINCT collapses an evidence row
     * linked to several ready assessments into one row, and only the listed columns are returned,
     * including inputVector and salt written by the encrypted inserts.
     */
    public Cursor getEvidenceToSyncForAllLearners(Integer assessorID, Integer serverID) {
        String[] params = new String[] {assessorID.toString(), serverID.toString()};

        String SQLString = "SELECT DISTINCT E._id, E.fileTitle, E.type, E.extension, E.inputVector, E.salt, E.onefileID, E.learner_ID " +
                "FROM evidence E " +
                " INNER JOIN assessment_evidence ae ON ae.Evidence_id = E._id " +
                " INNER JOIN assessments a ON ae.Assessment_id = a._id " +
                " WHERE a.sync='ready' AND a.UserID = ? AND a.serverID = ? ";

        return this.DBAdapter.getDB().rawQuery(SQLString, params);
    }

    // Get evidence for per Criteria targets
    public Cursor getPerCriteriaEvidenceToSync(Integer learnerID, Integer serverID) {
        // Parameters are bound in placeholder order: serverID first, then learnerID. Selects
        // evidence linked through assessment_rules_evidence to this learner's ready assessments;
        // there is no DISTINCT, so evidence attached to several rules or assessments comes back
        // once per link.
        String[] params = new String[] {serverID.toString(), learnerID.toString()};
        String perCriteriaEvidenceQuery =  "SELECT e.* " +
                                            "FROM evidence e " +
                                            "INNER JOIN assessment_rules_evidence are ON e._id = are.EvidenceID " +
                                            "INNER JOIN assessments a ON are.Assessment_mobileID = a._id " +
                                            "WHERE a.serverID = ?" +
                                            "AND a.learner_ID = ? " +
                                            "AND a.sync = 'ready'";
        return this.DBAdapter.getDB().rawQuery(perCriteriaEvidenceQuery, params);
    }
    /**
     * Same per-criteria join as getPerCriteriaEvidenceToSync but filtered by the assessor's userID
     * instead of one learner, so it covers every learner at once; params again start with
     * serverID.
     */
    public Cursor getPerCriteriaEvidenceForAllLearners(Integer assessorID, Integer serverID) {
        String[] params = new String[] {serverID.toString(), assessorID.toString()};
        String perCriteriaEvidenceQuery =  "SELECT e.* " +
                "FROM evidence e " +
                "INNER JOIN assessment_rules_evidence are ON e._id = are.EvidenceID " +
                "INNER JOIN assessments a ON are.Assessment_mobileID = a._id " +
                "WHERE a.serverID = ? AND a.userID = ? " +
                "AND a.sync = 'ready'";
        return this.DBAdapter.getDB().rawQuery(perCriteriaEvidenceQuery, params);
    }

    /**
     * Lists the evidence type rows, leaving out the one whose type is 'online'.
     */
    public Cursor fetchEvidenceTypes() {
        String MY_QUERY = "SELECT * FROM evidence_types WHERE type != 'online'";
        return DBAdapter.getDB().rawQuery(MY_QUERY, null);
    }

    //Fetch Assessor Evidence
    public Cursor fetchAssessorEvidence(Integer type, Integer serverID, Integer userID) {
        String MY_QUERY;
        Cursor cAssessorEvidence;

        // type is unboxed here, so a null type throws NullPointerException. Type 0 skips the type
        // filter; any other value is mapped by getEvidenceType and matched with LIKE, which
        // without wildcards is an exact match that ignores ASCII case.
        if (type == 0) { //All types
            String[] params = new String[] {serverID.toString(), userID.toString()};
            // learner_ID = 0 limits the result to rows with no learner set. The three outer joins
            // add no condition, so an evidence row matching several review or plan links is
            // returned once per combination; newest _id first.
            MY_QUERY = "SELECT e.* FROM evidence e "+
                    "LEFT OUTER JOIN tbl_review_evidence re ON re.evidence_id = e._id "+
                    "LEFT OUTER JOIN assessment_plan_evidence ape ON ape.evidence_id = e._id "+
                    "LEFT OUTER JOIN assessment_plan_evidence_templates apet ON apet.evidence_id = e._id "+
                    "WHERE serverID= ? AND learner_ID= 0 AND type NOT LIKE 'feedback' AND userID= ? ORDER BY _id DESC";
            cAssessorEvidence =  DBAdapter.getDB().rawQuery(MY_QUERY, params);
        } else {
            // Example: type 3 binds 'video'; an unmapped type such as 7 binds the empty string,
            // which LIKE matches only against an empty type.
            String[] params = new String[] {getEvidenceType(type), serverID.toString(), userID.toString()};
            MY_QUERY = "SELECT e.* FROM evidence e "+
                    "LEFT OUTER JOIN tbl_review_evidence re ON re.evidence_id = e._id "+
                    "LEFT OUTER JOIN assessment_plan_evidence ape ON ape.evidence_id = e._id "+
                    "LEFT OUTER JOIN assessment_plan_evidence_templates apet ON apet.evidence_id = e._id "+
                    "WHERE type LIKE ? AND serverID= ? AND learner_ID= 0 AND type NOT LIKE 'feedback' AND userID= ? ORDER BY _id DESC";
            cAssessorEvidence =  DBAdapter.getDB().rawQuery(MY_QUERY, params);
        }
        return cAssessorEvidence;
    }

    /**
     * Maps the numeric filter used by the fetch methods to the text stored in evidence.type; 0 and
     * any value outside 1 to 4 give the empty string.
     */
    private String getEvidenceType(int type) {
        String EvidenceType;
        switch (type){
            case 0: EvidenceType = "";
                break;
            case 1: EvidenceType = "photo";
                break;
            case 2: EvidenceType = "audio";
                break;
            case 3: EvidenceType = "video";
                break;
            case 4: EvidenceType = "online";
                break;
            default: EvidenceType = "";
        }

        return EvidenceType;
    }

    //Fetch Learner Evidence
    public Cursor fetchLearnerEvidence(Integer type, Integer learnerID, Integer serverID, Integer userID) {
        String MY_QUERY;
        Cursor cLearnerEvidence;

        // Type 0 returns all of the learner's non-feedback evidence for this user and server; the
        // else branch adds a case-insensitive type match from getEvidenceType. Both order by
        // newest _id first.
        if (type == 0) {
            String[] params = new String[] {serverID.toString(), learnerID.toString(), userID.toString()};
            MY_QUERY = "SELECT e.* " +
                    "FROM evidence e " +
                    "WHERE e.serverID= ? " +
                    "AND e.learner_ID= ? " +
                    "AND e.type != 'feedback' " +
                    "AND e.userID= ? " +
                    "ORDER BY e._id DESC";
            cLearnerEvidence = DBAdapter.getDB().rawQuery(MY_QUERY, params);
        } else {
            // Params follow placeholder order: type text, serverID, learnerID, userID.
            String[] params = new String[] {getEvidenceType(type), serverID.toString(), learnerID.toString(), userID.toString()};
            MY_QUERY = "SELECT e.* " +
                        "FROM evidence e " +
                        "WHERE type LIKE ? " +
                        "AND serverID= ? " +
                        "AND learner_ID= ? " +
                        "AND type NOT LIKE 'feedback' " +
                        "AND userID= ? " +
                        "ORDER BY _id DESC";
            cLearnerEvidence =  DBAdapter.getDB().rawQuery(MY_QUERY, params);
        }
        return cLearnerEvidence;
    }

    /**
     * Inserts a plain evidence row with status 'not uploaded', the file extension and its size in
     * bytes; returns the new row id, or -1 if the insert fails.
     */
    public long createEvidence(String fileName, String fileType, Integer LearnerID, Integer serverID, Integer userID, String extension, long fileSize) {
        ContentValues initialValues = createEvidenceContentValues(fileName, fileType, "not uploaded", LearnerID, serverID, userID, extension, fileSize);
        return DBAdapter.getDB().insert("evidence", null, initialValues);
    }

    /**
     * Builds the column map for a plain evidence insert; the status passed in is later overwritten
     * with an upload timestamp by updateEvidenceToUploaded.
     */
    private ContentValues createEvidenceContentValues(String fileTitle, String fileType, String status, Integer LearnerID, Integer serverID, Integer userID, String extension, long fileSize) {
        ContentValues values = new ContentValues();
        values.put("fileTitle", fileTitle);
        values.put("type", fileType);
        values.put("status", status);
        values.put("learner_ID", LearnerID);
        values.put("serverID", serverID);
        values.put("userID", userID);
        values.put("extension", extension);
        values.put("size_bytes", fileSize);
        return values;
    }


    /**
     * Overload without an extension, so the extension column is left at its table default.
     */
    public long createEvidence(String fileName, String fileType, Integer LearnerID, Integer serverID, Integer userID, long fileSize) {
        ContentValues initialValues = createEvidenceContentValues(fileName, fileType, "not uploaded", LearnerID, serverID, userID, fileSize);
        return DBAdapter.getDB().insert("evidence", null, initialValues);
    }



    /**
     * Marks evidence uploaded by overwriting status with the current time formatted day/month/year
     * hours:minutes:seconds in the UK locale, so status holds either 'not uploaded' or a timestamp
     * string.
     */
    public void updateEvidenceToUploaded(Integer Evidence_id, Integer serverID) {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK);
        Date date = new Date();
        String dateString = dateFormat.format(date);

        ContentValues args = new ContentValues();
        args.put("status", dateString);

        // The ids are concatenated into the WHERE clause rather than bound; Integer values render
        // as plain digits, and a null id gives '_id=null', which matches no row.
        DBAdapter.getDB().update("evidence", args, "_id=" + Evidence_id + " AND serverID=" + serverID, null);
    }

    /**
     * Updates the title through a compiled statement; the id is bound as text and serverID as an
     * integer, and the statement is closed after its single execution.
     */
    public void renameEvidence(String newName, Integer EvidenceID, Integer serverID) {
        String updateEvidenceStatement = "UPDATE evidence SET fileTitle= ? WHERE _id= ? AND serverID=?";
        SQLiteStatement stmt = this.DBAdapter.getDB().compileStatement(updateEvidenceStatement);
        stmt.bindString(1, newName);
        stmt.bindString(2, EvidenceID.toString());
        stmt.bindLong(3, serverID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Sums size_bytes over the learner's evidence that has no link in tbl_review_evidence or
     * assessment_plan_evidence, read back from column totalSize. SUM gives NULL, not 0, when no
     * row qualifies, so the one returned row then holds a null value.
     */
    public Cursor getTotalEvidenceSize(Integer learnerID, Integer serverID, Integer userID){
        String[] params = new String[] {serverID.toString(), learnerID.toString(), userID.toString()};
        String MY_QUERY = "SELECT SUM(e.size_bytes) AS totalSize FROM evidence e "+
                "LEFT OUTER JOIN tbl_review_evidence re ON re.evidence_id = e._id "+
                "LEFT OUTER JOIN assessment_plan_evidence ape ON ape.evidence_id = e._id "+
                "WHERE (ape.evidence_id IS NULL AND re.evidence_id IS NULL)AND e.serverID=? AND e.learner_ID=? AND e.userID=?";
        return DBAdapter.getDB().rawQuery(MY_QUERY, params);
    }

    /**
     * Returns a one-column cursor with size_bytes for one evidence row, empty if the id and server
     * pair is not found.
     */
    public Cursor getEvidenceSize(int id, Integer serverID) {
        String[] params = new String[] {String.valueOf(id), serverID.toString()};
        String MY_QUERY = "SELECT size_bytes FROM evidence WHERE _id=? AND serverID=?";
        return DBAdapter.getDB().rawQuery(MY_QUERY, params);
    }

    /**
     * Stores the server-side id on the evidence row; checkPreviouslyUploaded and
     * getLocalEvidenceIDFromOneFileID read this column.
     */
    public void updateEvidenceToOnline(Integer Evidence_id, Integer OnefileID, Integer serverID) {
        ContentValues args = new ContentValues();
        args.put("onefileID", OnefileID);

        DBAdapter.getDB().update("evidence", args, "_id=" + Evidence_id + " AND serverID=" + serverID, null);
    }

    // Updates the assessments table
    public void updateRecordedFeedback(Integer RecordedFeedbackID, Integer Assessment_id, Integer serverID) {
        ContentValues args = new ContentValues();
        args.put("RecordedFeedbackID", RecordedFeedbackID);

        DBAdapter.getDB().update("assessments", args, "_id=" + Assessment_id + " AND serverID=" + serverID, null);
    }

    /**
     * Writes onefileID like updateEvidenceToOnline, but takes serverID before onefileID, so
     * callers must watch the argument order.
     */
    public void updateEvidenceToOffline(Integer Evidence_id, Integer serverID, Integer onefileID) {
        ContentValues args = new ContentValues();
        args.put("onefileID", onefileID);

        DBAdapter.getDB().update("evidence", args, "_id=" + Evidence_id + " AND serverID=" + serverID, null);
    }

    /**
     * Inserts an encrypted evidence row carrying the inputVector and salt strings with status 'not
     * uploaded'; this overload stores no size or extension.
     */
    public long createEncryptedEvidence(String fileName, String fileType, Integer LearnerID,
                                        Integer serverID, String InsertVerctor, String SALT, Integer userID) {
        ContentValues initialValues = createEncryptedEvidenceContentValues(fileName, fileType, "not uploaded", LearnerID, serverID, InsertVerctor, SALT, userID);
        return DBAdapter.getDB().insert("evidence", null, initialValues);
    }

    /**
     * Same as the overload above plus the file extension; returns the new row id or -1 on failure.
     */
    public long createEncryptedEvidence(String fileName, String fileType, Integer LearnerID,
                                        Integer serverID, String InsertVerctor, String SALT, Integer userID, String extension) {
        ContentValues initialValues = createEncryptedEvidenceContentValues(fileName, fileType, "not uploaded", LearnerID, serverID, InsertVerctor, SALT, userID, extension);
        return DBAdapter.getDB().insert("evidence", null, initialValues);
    }

    /**
     * Column map for encrypted inserts without an extension.
     */
    private ContentValues createEncryptedEvidenceContentValues(String fileTitle, String fileType, String status,
                                                               Integer LearnerID, Integer serverID, String InsertVerctor,
                                                               String SALT, Integer userID) {
        ContentValues values = new ContentValues();
        values.put("fileTitle", fileTitle);
        values.put("type", fileType);
        values.put("status", status);
        values.put("learner_ID", LearnerID);
        values.put("serverID", serverID);
        values.put("inputVector", InsertVerctor);
        values.put("salt", SALT);
        values.put("userID", userID);

        return values;
    }

    /**
     * Column map for encrypted inserts with the extension column added; otherwise matches the
     * version above.
     */
    private ContentValues createEncryptedEvidenceContentValues(String fileTitle, String fileType, String status,
                                                               Integer LearnerID, Integer serverID, String InsertVerctor,
                                                               String SALT, Integer userID, String extension) {
        ContentValues values = new ContentValues();
        values.put("fileTitle", fileTitle);
        values.put("type", fileType);
        values.put("status", status);
        values.put("learner_ID", LearnerID);
        values.put("serverID", serverID);
        values.put("inputVector", InsertVerctor);
        values.put("salt", SALT);
        values.put("userID", userID);
        values.put("extension", extension);

        return values;
    }

    // Gets the onefile id for an evidence based on the local id of the evidence
    public String getOneFileIDForEvidence(String localID) {
        // Looks up by local _id only, ignoring serverID. It returns an empty string when no row
        // exists, and otherwise reads and logs the first row's onefileID.
        String[] params = new String[]{localID};
        String evidenceQuery = "SELECT * FROM evidence WHERE _id = ?";
        Cursor getID = this.DBAdapter.getDB().rawQuery(evidenceQuery, params);
        String oneFileId = "";
        if (getID.getCount() > 0) {
            getID.moveToFirst();
            oneFileId = getID.getString(getID.getColumnIndex("onefileID"));
            Log.i(TAG, "/// oneFileId: " + oneFileId);
        }
        getID.close();
        return oneFileId;
    }

    // Gets the local evidence record ID based on the onefile evidence ID and the server ID
    public String getLocalEvidenceIDFromOneFileID(String OneFileID, String ServerID) {
        // Reverse of getOneFileIDForEvidence: maps a server evidence id plus serverID to the local
        // _id as text, or to an empty string when nothing matches.
        String localID = "";
        String[] params = new String[]{OneFileID, ServerID};
        String evidenceQuery = "SELECT _id FROM evidence WHERE onefileID = ? AND serverID = ?";
        Cursor getID = this.DBAdapter.getDB().rawQuery(evidenceQuery, params);
        if (getID.getCount() > 0) {
            getID.moveToFirst();
            localID = getID.getString(getID.getColumnIndex("_id"));
        }
        getID.close();
        return localID;
    }

    // Updates the learner ID of an evidence record
    public void updateLearnerIdOnEvidence(int LearnerID, int EvidenceID, int ServerID) {
        // Reassigns evidence to a learner; all three values are bound as longs.
        String updateEvidence = "UPDATE evidence SET learner_ID= ? WHERE _id = ? AND serverID=?";
        SQLiteStatement stmt = this.DBAdapter.getDB().compileStatement(updateEvidence);
        stmt.bindLong(1, LearnerID);
        stmt.bindLong(2, EvidenceID);
        stmt.bindLong(3, ServerID);
        stmt.execute();
        stmt.close();
    }

    // Checks if an evidence record already exists in the database
    public int checkIfEvidenceRecordAlreadyExists(String EvidenceID) {
        // Returns the local _id of the first row whose onefileID matches, searching every server,
        // or 0 when none does, so 0 stands for not found.
        int localID = 0;
        String[] params = new String[] {EvidenceID};
        String evidenceQuery = "SELECT * FROM evidence WHERE onefileID = ?";
        Cursor checkHollistic = this.DBAdapter.getDB().rawQuery(evidenceQuery, params);
        if (checkHollistic.getCount() > 0) {
            checkHollistic.moveToFirst();
            localID = checkHollistic.getInt(checkHollistic.getColumnIndex("_id"));

        }
        checkHollistic.close();

        return localID;
    }

    // Checks if an evidence record is attached to an assessment on the local database
    public boolean checkIfEvidenceIsAttachedToAssessment(String EvidenceID, String ServerID) {
        // Checks assessment_evidence first and queries assessment_rules_evidence only when that
        // finds nothing; the same two parameters are bound to both queries.
        boolean evidenceAttached = false;
        String[] params = new String[] {EvidenceID, ServerID};
        String assessmentEveidenceQuery = "SELECT * FROM assessment_evidence WHERE Evidence_id = ? AND serverID = ?";
        Cursor checkHollistic = this.DBAdapter.getDB().rawQuery(assessmentEveidenceQuery, params);
        if (checkHollistic.getCount() > 0) {
            evidenceAttached = true;

        } else {
            String assessmentRuleEvidenceQuery = "SELECT * FROM assessment_rules_evidence WHERE EvidenceID = ? AND server = ?";
            Cursor checkPC = this.DBAdapter.getDB().rawQuery(assessmentRuleEvidenceQuery, params);
            if (checkPC.getCount() > 0) {
               evidenceAttached = true;
            }
            checkPC.close();
        }
        checkHollistic.close();

        return evidenceAttached;
    }

    // Select all evidence IDs for a given user
    public List<String> fetchAllEvidenceIDsForUser(String userID, String serverID) {
            // Walks the cursor from first row to last, adding each _id once; the contains check
            // drops repeats while keeping query order, and an empty result gives an empty list.
            List<String> evidenceIDs = new ArrayList<String>();
            String[] params = new String[]{userID, serverID};
            String MY_QUERY = "SELECT _id FROM evidence WHERE userID = ? AND serverID = ?";
            Cursor evidence = this.DBAdapter.getDB().rawQuery(MY_QUERY, params);
            if (evidence.getCount() > 0) {
                evidence.moveToFirst();
                while (!evidence.isAfterLast()) {
                    String evidenceID = evidence.getString(evidence.getColumnIndex("_id"));
                    if (!evidenceIDs.contains(evidenceID)) {
                        evidenceIDs.add(evidenceID);
                    }
                    evidence.moveToNext();
                }

            }
            evidence.close();

        return evidenceIDs;
    }

    //Get Evidence to sync using specific assessor and specific learner
    public Cursor getEvidenceToSyncForSpecificLearner(Integer assessorID, Integer learnerID, Integer serverID) {
        // Params: learnerID, serverID, then assessorID matched against the evidence row's userID.
        // Unlike getEvidenceToSyncForAllLearners there is no DISTINCT, so evidence linked to
        // several ready assessments appears once per assessment.
        String[] params = new String[] {learnerID.toString(), serverID.toString(), assessorID.toString()};

        String SQLString = "SELECT E._id, E.fileTitle, E.type, E.extension, E.inputVector, E.salt, E.onefileID, E.learner_ID " +
                "FROM evidence E " +
                "INNER JOIN assessment_evidence A_E ON E._id = A_E.Evidence_id " +
                "INNER JOIN assessments A ON A._id = A_E.Assessment_id " +
                "WHERE A.sync = 'ready' AND A.learner_ID = ? AND A.serverID = ? AND E.userID = ? ";

        return this.DBAdapter.getDB().rawQuery(SQLString, params);
    }

    /**
     * Runs the same query as fetchEvidenceRecord and returns the open cursor.
     */
    public Cursor getEvidenceRecord(Integer evidenceID, Integer serverID) {
        String[] params = new String[] {evidenceID.toString(), serverID.toString()};
        String evidenceQuery = "SELECT * FROM evidence WHERE _id = ? AND serverID = ?";
        return this.DBAdapter.getDB().rawQuery(evidenceQuery, params);
    }

    // Deletes an evidence record from the local database
    public void deleteEvidenceRecord(Integer evidenceLocalId, Integer ServerID) {
        // Deletes the evidence row, then its links in assessment_evidence and
        // assessment_rules_evidence. Each statement executes separately, so unless the caller has
        // a transaction open, each delete commits on its own.
        SQLiteStatement stmt = this.DBAdapter.getDB().compileStatement("DELETE FROM evidence WHERE _id= ? AND serverID= ?");
        stmt.bindLong(1, evidenceLocalId);
        stmt.bindLong(2, ServerID);
        stmt.execute();
        stmt.close();
        stmt = this.DBAdapter.getDB().compileStatement("DELETE FROM assessment_evidence WHERE Evidence_id= ? AND serverID= ?");
        stmt.bindLong(1, evidenceLocalId);
        stmt.bindLong(2, ServerID);
        stmt.execute();
        stmt.close();
        stmt = this.DBAdapter.getDB().compileStatement("DELETE FROM assessment_rules_evidence WHERE EvidenceID = ? AND server = ?");
        stmt.bindLong(1, evidenceLocalId);
        stmt.bindLong(2, ServerID);
        stmt.execute();
        stmt.close();
    }

    public void createSignatureRecord(Integer assessmentID, Integer serverID, Integer userID){
        // Stores a signature as an evidence row whose _id is the negated assessment id; for
        // example, assessment 12 gives _id -12. INSERT OR REPLACE means a repeat call for the same
        // assessment replaces the row that conflicts on a unique key instead of failing.
        SQLiteStatement stmt = this.DBAdapter.getDB().compileStatement("INSERT OR REPLACE INTO evidence (fileTitle, _id, type, serverID, userID) VALUES (?, ?, ?, ?, ?)");
        stmt.bindString(1, "Learners Signature");
        stmt.bindLong(2, (0 - assessmentID));
        stmt.bindString(3, "signature");
        stmt.bindLong(4, serverID);
        stmt.bindLong(5, userID);
        stmt.execute();
        stmt.close();

    }

    /**
     * Encrypted form of createSignatureRecord, adding inputVector and salt; it uses the same
     * negated _id, so for one assessment both methods target the same row id.
     */
    public void createEncryptedSignatureRecord(Integer assessmentID, Integer serverID, String inputVector, String Salt, Integer userID){
        SQLiteStatement stmt = this.DBAdapter.getDB().compileStatement("INSERT OR REPLACE INTO evidence (fileTitle, _id, type, serverID, inputVector, salt, userID) VALUES (?, ?, ?, ?, ?, ?, ?)");
        stmt.bindString(1, "Learners Signature");
        stmt.bindLong(2, (0 - assessmentID));
        stmt.bindString(3, "signature");
        stmt.bindLong(4, serverID);
        stmt.bindString(5, inputVector);
        stmt.bindString(6, Salt);
        stmt.bindLong(7, userID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Column map for plain inserts without an extension, used by the createEvidence overload that
     * takes no extension.
     */
    private ContentValues createEvidenceContentValues(String fileTitle, String fileType, String status, Integer LearnerID, Integer serverID, Integer userID, long fileSize) {
        ContentValues values = new ContentValues();
        values.put("fileTitle", fileTitle);
        values.put("type", fileType);
        values.put("status", status);
        values.put("learner_ID", LearnerID);
        values.put("serverID", serverID);
        values.put("userID", userID);
        values.put("size_bytes", fileSize);
        return values;
    }

    /**
     * Classifies a file extension given without its dot, ignoring case, as photo, video, audio or
     * other. For example, 'JPG' gives photo, 'mov' gives video, 'MPG4' gives audio, and 'docx' or
     * '.jpg' with its dot gives other. A null Extension throws NullPointerException.
     */
    public static String getEvidenceTypeFromString(String Extension) {
        String EvidenceType;
        if (Extension.equalsIgnoreCase("jpg") || Extension.equalsIgnoreCase("png")
                || Extension.equalsIgnoreCase("jpeg") || Extension.equalsIgnoreCase("bmp")
                || Extension.equalsIgnoreCase("gif") || Extension.equalsIgnoreCase("jp2") || Extension.equalsIgnoreCase("mdi")
                || Extension.equalsIgnoreCase("psd") || Extension.equalsIgnoreCase("tif") || Extension.equalsIgnoreCase("tiff")) {
            EvidenceType = "photo";
        } else if (Extension.equalsIgnoreCase("mp4") || Extension.equalsIgnoreCase("asf")
                || Extension.equalsIgnoreCase("avi") || Extension.equalsIgnoreCase("flv") || Extension.equalsIgnoreCase("mov")
                || Extension.equalsIgnoreCase("mov") || Extension.equalsIgnoreCase("mpeg") || Extension.equalsIgnoreCase("mpg")
                || Extension.equalsIgnoreCase("wmv")) {
            EvidenceType = "video";
        } else if(Extension.equalsIgnoreCase("3ga") || Extension.equalsIgnoreCase("aac")
                || Extension.equalsIgnoreCase("aiff") || Extension.equalsIgnoreCase("amr") || Extension.equalsIgnoreCase("awb")
                || Extension.equalsIgnoreCase("caf") || Extension.equalsIgnoreCase("m4a") || Extension.equalsIgnoreCase("mp3")
                || Extension.equalsIgnoreCase("mpg4") || Extension.equalsIgnoreCase("wav") || Extension.equalsIgnoreCase("wma")) {
            EvidenceType = "audio";
        } else {
            EvidenceType = "other";
        }

        return EvidenceType;
    }

    //Fetch Review Evidence
    public Cursor fetchReviewEvidence(Integer learnerID, Integer serverID, Integer userID, Integer planID) {
        String MY_QUERY;
        Cursor cEvidence;

            // Lists the learner's non-feedback evidence for this user and server, newest _id
            // first; only serverID, learnerID and userID are bound.
            String[] params = new String[] {serverID.toString(), learnerID.toString(), userID.toString()};
            MY_QUERY = "SELECT * FROM evidence e " +
                       "WHERE e.serverID= ? "+
                       "AND e.learner_ID= ? "+
                       "AND e.type != 'feedback' "+
                       "AND e.userID= ? "+
                       "ORDER BY e._id DESC";


        cEvidence =  DBAdapter.getDB().rawQuery(MY_QUERY, params);
        return cEvidence;
    }

    //Fetch Assessment Plan Evidence Dialog
    public Cursor fetchAssessmentPlanEvidence(Integer type, Integer learnerID, Integer serverID, Integer userID, Integer planID) {
        String MY_QUERY;
        Cursor cEvidence;

        // All three branches run the same query and differ only in how the plan parameter is
        // bound; the type value picks the branch but adds no type filter.
        if (type == null || type == 0) { //All types
            String[] params = new String[] {serverID.toString(), learnerID.toString(), userID.toString(), planID.toString()};

            // NULLIF(x,0) IS NULL holds when the outer join found no row or the link id is 0. So
            // evidence appears only if it is on no assessment and no review, and is either on no
            // plan or on the plan given. Example: evidence linked to plan 7 shows for planID 7 but
            // not for planID 3. DISTINCT removes repeats from the joins.
            MY_QUERY = "SELECT DISTINCT e.* FROM evidence e "+
                       "LEFT OUTER JOIN assessment_evidence ae ON ae.Evidence_id=e._id AND ae.serverID=e.serverID "+
                       "LEFT OUTER JOIN assessment_plan_evidence ape ON ape.evidence_id=e._id AND ape.server_id=e.serverID "+
                       "LEFT OUTER JOIN tbl_review_evidence re ON re.evidence_id=e._id "+
                       "WHERE e.serverID= ? "+
                       "AND e.learner_ID= ? "+
                       "AND e.type != 'feedback' "+
                       "AND e.userID= ? "+
                       "AND NULLIF(ae.Assessment_id,0) IS NULL "+
                       "AND (NULLIF(ape.plan_id,0) IS NULL OR ape.plan_id = ?) "+
                       "AND NULLIF(re.local_review_id,0) IS NULL " +
                       "ORDER BY e.fileTitle ASC";
            cEvidence =  DBAdapter.getDB().rawQuery(MY_QUERY, params);
        } else {
            if (planID == null || planID == 0) {
                // A null planID is bound as '0', so the plan condition reduces to evidence with no
                // plan link or with a link whose plan_id is 0.
                String[] params = new String[] {serverID.toString(), learnerID.toString(), userID.toString(), planID == null ? "0" : planID.toString()};

                MY_QUERY = "SELECT DISTINCT e.* FROM evidence e "+
                        "LEFT OUTER JOIN assessment_evidence ae ON ae.Evidence_id=e._id AND ae.serverID=e.serverID "+
                        "LEFT OUTER JOIN assessment_plan_evidence ape ON ape.evidence_id=e._id AND ape.server_id=e.serverID  "+
                        "LEFT OUTER JOIN tbl_review_evidence re ON re.evidence_id=e._id "+
                        "WHERE e.serverID= ? "+
                        "AND e.learner_ID= ? "+
                        "AND e.type != 'feedback' "+
                        "AND e.userID= ? "+
                        "AND NULLIF(ae.Assessment_id,0) IS NULL "+
                        "AND (NULLIF(ape.plan_id,0) IS NULL OR ape.plan_id = ?) "+
                        "AND NULLIF(re.local_review_id,0) IS NULL " +
                        "ORDER BY e.fileTitle ASC";
                cEvidence = DBAdapter.getDB().rawQuery(MY_QUERY, params);
            } else {
                String[] params = new String[] {serverID.toString(), learnerID.toString(), userID.toString(), planID.toString()};
                MY_QUERY = "SELECT DISTINCT e.* FROM evidence e "+
                        "LEFT OUTER JOIN assessment_evidence ae ON ae.Evidence_id=e._id AND ae.serverID=e.serverID "+
                        "LEFT OUTER JOIN assessment_plan_evidence ape ON ape.evidence_id=e._id AND ape.server_id=e.serverID "+
                        "LEFT OUTER JOIN tbl_review_evidence re ON re.evidence_id=e._id "+
                        "WHERE e.serverID= ? "+
                        "AND e.learner_ID= ? "+
                        "AND e.type != 'feedback' "+
                        "AND e.userID= ? "+
                        "AND NULLIF(ae.Assessment_id,0) IS NULL "+
                        "AND (NULLIF(ape.plan_id,0) IS NULL OR ape.plan_id = ?) "+
                        "AND NULLIF(re.local_review_id,0) IS NULL " +
                        "ORDER BY e.fileTitle ASC";
                cEvidence =  DBAdapter.getDB().rawQuery(MY_QUERY, params);
            }
        }

        return cEvidence;
    }
    // Links downloaded evidence to the assessment if it is not linked yet
    public void checkAndAddToAssessment(String evidenceID, String assessmentID, Integer serverID){
        // Both ids are server-side: assessmentID is matched against assessments.AssessmentID and
        // evidenceID against evidence.onefileID, and the subqueries turn them into local _id
        // values. The link is inserted only when the check finds no existing row for that pair on
        // this server.
        String[] params = new String[] {assessmentID, evidenceID, Integer.toString(serverID)};
        String assessmentEvidenceQuery = "SELECT ae.* " +
                                         "FROM assessment_evidence ae " +
                                         "WHERE Assessment_id = (SELECT a._id FROM assessments a WHERE AssessmentID = ?) " +
                                         "AND Evidence_id = (SELECT e._id FROM evidence e WHERE onefileID = ?) " +
                                         "AND ae.serverID = ?";
        Cursor existsCursor = DBAdapter.getDB().rawQuery(assessmentEvidenceQuery, params);

        if (existsCursor.getCount() == 0){
            // If either subquery finds no local row it yields NULL, and that NULL is the value
            // inserted for the column.
            SQLiteStatement stmt = this.DBAdapter.getDB().compileStatement("INSERT INTO assessment_evidence (Assessment_id, Evidence_id, serverID) " +
                                                                           "VALUES ((SELECT DISTINCT a._id FROM assessments a WHERE AssessmentID = ?), " +
                                                                                   "(SELECT DISTINCT e._id FROM evidence e WHERE onefileID = ?), ?)");
            stmt.bindString(1, assessmentID);
            stmt.bindString(2, evidenceID);
            stmt.bindLong(3, serverID);
            stmt.execute();
            stmt.close();
        }
        existsCursor.close();
    }

    /**
     * Returns the fileTitle of the evidence with this local _id only once its onefileID is
     * non-null, as set by updateEvidenceToOnline or updateEvidenceToOffline; otherwise it returns
     * null. The cursor is closed on both paths.
     */
    public String checkPreviouslyUploaded(String evidenceID){
        String evidencePreviouslyUploaded = "SELECT e.fileTitle " +
                                            "FROM evidence e " +
                                            "WHERE e._id = ? " +
                                            "AND e.onefileID IS NOT NULL";
        String[] params = new String[]{evidenceID};
        String evidenceName = null;
        Cursor evidenceFound = DBAdapter.getDB().rawQuery(evidencePreviouslyUploaded, params);
        if (evidenceFound.getCount() > 0){
            evidenceFound.moveToFirst();
            evidenceName = evidenceFound.getString(evidenceFound.getColumnIndex("fileTitle"));
            evidenceFound.close();
        } else {
            evidenceFound.close();
        }
        return evidenceName;
    }
}
