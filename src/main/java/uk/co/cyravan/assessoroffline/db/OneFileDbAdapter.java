/*
 * Keeps one SQLCipher database for the app: it builds the whole schema on first set-up, upgrades
 * older files step by step when they are opened, and offers the reads and writes the rest of the
 * app uses for users, keychains, assessment methods, templates, evidence, alerts, servers and
 * logs. One shared instance from getInstance holds the open handle and a random per-instance salt
 * used by setPassword. Every query method needs openDatabase or firstTimeDBSetUp to have run
 * first. Upgrade steps read and set SQLite's user_version so each step runs once. Methods that
 * return a Cursor leave closing it to the caller.
 */
package uk.co.cyravan.assessoroffline.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.user.User;

/**
 * State is one database handle plus a salt. No method here opens a transaction, so each statement
 * commits as soon as it runs. A multi-statement step that fails part way leaves the statements
 * before the failure applied.
 */
public class OneFileDbAdapter {

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static OneFileDbAdapter mInstance = null;

    private String TAG = "OneFileDbAdapter";

    /**
     * Used to build the device UUID, read package info, clear default shared preferences, and, in
     * updateEvidenceTable, to be cast to AppStorage for the evidence directory. getInstance stores
     * the application context here, which is what that cast needs.
     */
    private Context context;

    /**
     * Null until openDatabase or firstTimeDBSetUp assigns it, which is why isOpen tests for null
     * first. Every other method assumes it is set and open.
     */
    private SQLiteDatabase database;
    /**
     * Version that createTables records on a fresh file. openDatabase compares the stored version
     * with each release constant. If a step's constant is higher than this one, that step still
     * runs the next time the file is opened.
     */
    final private Integer databaseVersion = NomadConstants.RELEASE_3_16_VERSION;

    /**
     * Passed unchanged to DatabaseMigrator.execute during first-time set-up. Nothing in this class
     * sets it.
     */
    public boolean migratingDatabase = false;

    /**
     * 128 random characters made once per instance. setPassword appends them before hashing, and
     * insertKeychain stores them beside the hash. A stored hash can therefore only be recomputed
     * with the salt saved in its own row. Another instance makes a different salt and would give a
     * different hash for the same password.
     */
    private String passwordSalt;

    public OneFileDbAdapter(Context context) {
        this.context = context;
        // randomAscii draws from character codes 32 to 126, so the salt may contain spaces and
        // quote marks. It is always passed as a bound statement parameter, so those characters
        // need no escaping.
        passwordSalt = RandomStringUtils.randomAscii(128);;
    }

    /**
     * Reports false both when no handle has been assigned yet and when the handle exists but has
     * been closed, for example after shutdown.
     */
    public boolean isOpen() {
        boolean dbOpen = false;
        if (database != null) {
            dbOpen = database.isOpen();
        }
        return dbOpen;
    }

    /**
     * Opens an existing file read-write (flag 0), using the device UUID as the SQLCipher key. For
     * the customer build it then walks the upgrade chain. Each block tests the stored
     * user_version, runs its step, and then records the new version. If an open fails part way,
     * the next open resumes from the first step that was not recorded. The blocks must stay in
     * ascending version order for this to hold.
     */
    public void openDatabase(String DB) {
        database = SQLiteDatabase.openDatabase(DB, getID(), null, 0);

        Log.i(TAG, "DB Version: " + database.getVersion());
        // Upgrades run only when APP_TYPE equals CUSTOMER_VERSION. Any other build opens the file
        // and leaves its schema and version as they were.
        if (NomadConstants.APP_TYPE.equals(NomadConstants.CUSTOMER_VERSION)) {
            // The two early blocks use <= and write back the same constant they test. Their table
            // creation uses IF NOT EXISTS and their column additions are guarded, so running
            // either block again changes nothing already present.
            if (database.getVersion() <= NomadConstants.RELEASE_2_34_VERSION) {

                Log.i(TAG, "Upgrading Database to app version 2.35");

                String content_type_index = "CREATE TABLE IF NOT EXISTS  onefile_content_types (extension text, contentType text, serverID integer, PRIMARY KEY (extension, contentType, serverID));";
                database.execSQL(content_type_index);

                // SQLite's ALTER TABLE ADD COLUMN fails when the column already exists, so every
                // column addition in this class is guarded by checkColumnExists.
                if (!checkColumnExists("extension", "evidence")) {
                    String addColumn1 = "ALTER TABLE evidence ADD COLUMN extension text;";
                    database.execSQL(addColumn1);
                }
                database.setVersion(NomadConstants.RELEASE_2_34_VERSION);
            }

            if (database.getVersion() <= NomadConstants.RELEASE_2_35_VERSION) {

                Log.i(TAG, "Upgrading Database to app version 2.36");

                if (!checkColumnExists("MethodID", "assessments")) {
                    String addColumn1 = "ALTER TABLE assessments ADD COLUMN MethodID integer";
                    database.execSQL(addColumn1);
                }

                database.setVersion(NomadConstants.RELEASE_2_35_VERSION);
            }

            Log.i(TAG, "/// database.getVersion(): " + database.getVersion());

            // From here on, each block uses a strict < against the version it then sets. A file
            // already at or above that release skips the step. migrateVersion3 is the same routine
            // createTables calls, so fresh and upgraded files end up with the same version-3
            // tables.
            if (database.getVersion() < NomadConstants.RELEASE_3_0_VERSION) {
                migrateVersion3();
                database.setVersion(NomadConstants.RELEASE_3_0_VERSION);

            }

            if (database.getVersion() < NomadConstants.RELEASE_3_04_VERSION) {
                updateTo3_04();
                database.setVersion(NomadConstants.RELEASE_3_04_VERSION);
            }

            // setVersion runs only after updateTo3_12 returns, and clearSharedPreferences runs
            // after that. If the step throws, neither happens and the whole step repeats on the
            // next open.
            if (database.getVersion() < NomadConstants.RELEASE_3_12_VERSION) {
                updateTo3_12();
                database.setVersion(NomadConstants.RELEASE_3_12_VERSION);
                // Clears every key in the default shared preferences, not only keys tied to this
                // step. Later blocks do the same after each step they run.
                clearSharedPreferences();
            }

            if (database.getVersion() < NomadConstants.RELEASE_3_13_VERSION) {
                updateTo3_13();
                database.setVersion(NomadConstants.RELEASE_3_13_VERSION);
                // Appends one install_update_date row marked "FALSE" for this step, labelled with
                // the package version name. An open that runs several steps writes several rows
                // with the same label. updateTo3_15 removes that kind of duplicate, keeping the
                // first row for each label.
                setInstallOrUpdateDate(false);
                clearSharedPreferences();
            }

            if (database.getVersion() < NomadConstants.RELEASE_3_14_VERSION) {
                updateTo3_14();
                database.setVersion(NomadConstants.RELEASE_3_14_VERSION);
                setInstallOrUpdateDate(false);
                clearSharedPreferences();
            }

            if (database.getVersion() < NomadConstants.RELEASE_3_15_VERSION) {
                updateTo3_15();
                database.setVersion(NomadConstants.RELEASE_3_15_VERSION);
                setInstallOrUpdateDate(false);
                clearSharedPreferences();
            }

            if (database.getVersion() < NomadConstants.RELEASE_3_16_VERSION) {
                updateTo3_16();
                database.setVersion(NomadConstants.RELEASE_3_16_VERSION);
                setInstallOrUpdateDate(false);
                clearSharedPreferences();
            }

            // If the 3_23 and 3_25 constants are above the 3_16 constant that createTables
            // records, these two steps also run on a freshly created file the first time
            // openDatabase is called on it.
            if (database.getVersion() < NomadConstants.RELEASE_3_23_VERSION) {
                updateTo3_23();
                database.setVersion(NomadConstants.RELEASE_3_23_VERSION);
                setInstallOrUpdateDate(false);
                clearSharedPreferences();
            }

            if (database.getVersion() < NomadConstants.RELEASE_3_25_VERSION) {
                updateTo3_25();
                database.setVersion(NomadConstants.RELEASE_3_25_VERSION);
                setInstallOrUpdateDate(false);
                clearSharedPreferences();
            }

        }
    }

    /**
     * Lazy singleton. The first caller's application context is stored, and later callers get the
     * same instance whatever context they pass. Using the application context lets the instance
     * outlive any single screen.
     */
    public static OneFileDbAdapter getInstance(Context ctx) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new OneFileDbAdapter(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * With createTables true, this creates or opens the file under the device key and builds every
     * table, reporting progress through callback. It then hands the handle and migratingDatabase
     * to DatabaseMigrator. With false it only opens an existing file. Unlike openDatabase, it does
     * not run the upgrade chain in that case.
     */
    public void firstTimeDBSetUp(String DB, boolean createTables, SyncTaskCallback callback) {

        if (createTables) {
            Log.i(TAG, "First Time Set Up");
            database = SQLiteDatabase.openOrCreateDatabase(DB, getID(), null);
            Log.i(TAG, "Creating Tables");
            createTables(callback);

            // Constructed only after createTables has returned, so the handle the migrator
            // receives already has every table and the recorded version.
            DatabaseMigrator databaseMigrator = new DatabaseMigrator(database, callback, context);
            databaseMigrator.execute(migratingDatabase);
        } else {
            database = SQLiteDatabase.openDatabase(DB, getID(), null, 0);
        }
    }

    /**
     * Reads column names from a query that returns at most one row. The cursor knows its columns
     * even when the table is empty. Any exception, such as a missing table, is logged and reported
     * as false. tableName is concatenated into the SQL text, so it must be a literal table name,
     * as every caller here passes.
     */
    private boolean checkColumnExists(String columnName, String tableName) {
        boolean columnExists;
        try {
            String existsQuery = "SELECT * FROM " + tableName + " LIMIT 0,1";
            Cursor cursor = database.rawQuery(existsQuery, null);
            // getColumnIndex returns -1 for a name the result set lacks. The test therefore relies
            // on the exact column name as stored in the table.
            columnExists = cursor.getColumnIndex(columnName) != -1;
            cursor.close();
            Log.i(TAG, "checkColumnExists " + columnName + " " + tableName + " " + columnExists);
        } catch (Exception Exp) {
            Log.d("existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
            columnExists = false;
        }

        return columnExists;
    }

    /**
     * Builds the database key from the device UUID in its standard 36-character text form. The key
     * is not stored in this class. An existing file can only be opened again if DeviceUuidFactory
     * gives the same UUID on this device.
     */
    private String getID() {
        // Return the unique number for this device

        DeviceUuidFactory getID = new DeviceUuidFactory(context.getApplicationContext());

        UUID ID = getID.getDeviceUuid();

        return ID.toString();

    }

    //~~~~ Database creation and updates ~~~~~~~~~~~~~~~

    private void createTables(SyncTaskCallback callback) {
        // Builds the current schema in one pass and seeds lookup rows. Every CREATE written in
        // this method uses IF NOT EXISTS, and seed rows use INSERT OR IGNORE or INSERT OR REPLACE,
        // so rerunning it on a partly built file adds only what is missing. Each
        // updateTransferBar(1) call moves the progress bar one step toward the maximum set here.
        callback.updatePercentField("Creating Database...");
        callback.updateTransferBarMaxValue(63);

        // The alert tables key on user, server and item ID, so the same item ID can be held once
        // per user and server. createAlertTables repeats these four definitions, so any change to
        // a definition here must be copied there.
        String user_announcements_alerts = "CREATE TABLE IF NOT EXISTS user_announcements_alerts " +
                " ( _id integer, " +
                "userID integer NOT NULL, " +
                "serverID integer NOT NULL, " +
                "announcementID integer NOT NULL, " +
                "title text, " +
                "summary text, " +
                "isHtml integer NOT NULL DEFAULT 0, " +
                "dateAnnouncement text, " +
                "dateExpires text, " +
                "PRIMARY KEY (userID, serverID, announcementID))";
        database.execSQL(user_announcements_alerts);
        callback.updateTransferBar(1);

        String user_message_alerts = "CREATE TABLE IF NOT EXISTS user_messages_alerts" +
                " (_id integer, " +
                "userID integer NOT NULL, " +
                "serverID integer NOT NULL, " +
                "msgID integer NOT NULL, " +
                "senderID integer NOT NULL, " +
                "senderName text, " +
                "objectID integer NOT NULL, " +
                "categoryID integer NOT NULL, " +
                "category text, " +
                "messageDate text, " +
                "subject text, " +
                "message text, " +
                "isHtml integer NOT NULL DEFAULT 0, " +
                "PRIMARY KEY (userID,serverID,msgID));";
        database.execSQL(user_message_alerts);
        callback.updateTransferBar(1);

        String user_task_alerts = "CREATE TABLE IF NOT EXISTS user_tasks_alerts " +
                "(_id integer, " +
                "userID integer, " +
                "serverID integer, " +
                "taskID integer, " +
                "senderID integer NOT NULL, " +
                "senderName text, " +
                "objectID integer NOT NULL, " +
                "categoryID integer NOT NULL, " +
                "category text, " +
                "details text, " +
                "dateSet text, " +
                "dateDue text, " +
                "learnerID integer, " +
                "PRIMARY KEY (userID, serverID, taskID));";
        database.execSQL(user_task_alerts);
        callback.updateTransferBar(1);

        // One count per user, server and alert type. insertAlertCount relies on this key with
        // INSERT OR REPLACE to overwrite the previous count instead of adding a row.
        String alert_count = "CREATE TABLE IF NOT EXISTS alert_counts (alert_count integer NOT NULL, type text, userID integer NOT NULL, serverID integer NOT NULL, PRIMARY KEY (userID, serverID, type));";
        database.execSQL(alert_count);
        callback.updateTransferBar(1);

        // assessment template rules table
        String assessment_template_rules = "CREATE TABLE IF NOT EXISTS assessment_template_rules ";
        // Template-to-rule links name their server column server, not serverID. Queries joining
        // this table, such as fetchTemplateCriteriaForLearner, filter on
        // assessment_template_rules.server.
        assessment_template_rules += "(TemplateID integer NOT NULL,";
        assessment_template_rules += "RuleID integer NOT NULL, ";
        assessment_template_rules += "UnitID integer, ";
        assessment_template_rules += "server integer NOT NULL,";
        assessment_template_rules += "PRIMARY KEY (TemplateID,RuleID,server))";
        database.execSQL(assessment_template_rules);
        callback.updateTransferBar(1);

        // Including Assessment_mobileID in the key lets the same evidence be linked to the same
        // rule for several local assessments. getPerCriteriaEvidence and
        // getPerCriteriaEvidenceForAssessment filter on it together with server.
        String assessment_rules_evidence = "CREATE TABLE IF NOT EXISTS  assessment_rules_evidence ";
        assessment_rules_evidence += "(LearnerID integer,";
        assessment_rules_evidence += "RuleID integer,";
        assessment_rules_evidence += "EvidenceID integer,";
        assessment_rules_evidence += "server integer,";
        assessment_rules_evidence += "Assessment_mobileID integer,";
        assessment_rules_evidence += "PRIMARY KEY (LearnerID,RuleID,EvidenceID,server,Assessment_mobileID))";
        database.execSQL(assessment_rules_evidence);
        callback.updateTransferBar(1);

        String assessment_templates = "CREATE TABLE IF NOT EXISTS  assessment_templates ";
        // A type written INTEGER AUTO_INCREMENT is only a declared type to SQLite, not its
        // AUTOINCREMENT keyword. Because the column is not the primary key, _id is an ordinary
        // column that holds null unless an insert writes it. Here the real key is (TemplateID,
        // server). The same holds for the other tables below that declare _id this way.
        assessment_templates += "(_id INTEGER AUTO_INCREMENT,";
        assessment_templates += " TemplateID integer,";
        assessment_templates += " assessor_ID integer,";
        assessment_templates += " Title string,";
        assessment_templates += " TemplateDate string,";
        assessment_templates += " PrimaryMethodID integer,";
        assessment_templates += " OverrideCriteria integer,";
        assessment_templates += " server integer NOT NULL,";
        assessment_templates += " centreID integer,";
        assessment_templates += " EvidenceTypeID integer,";
        assessment_templates += " standardID integer,";
        assessment_templates += " template_task text,";
        assessment_templates += " written_evidence text,";
        assessment_templates += " written_feedback text,";
        assessment_templates += " PRIMARY KEY (TemplateID,server))";
        database.execSQL(assessment_templates);
        callback.updateTransferBar(1);

        // Per-rule notes for a local assessment, keyed like the evidence links above.
        // getPerCriteriaWrittenEvidence reads them by Assessment_mobileID and server.
        String assessment_rules_notes = "CREATE TABLE IF NOT EXISTS  assessment_rules_notes ";
        assessment_rules_notes += "(LearnerID integer,";
        assessment_rules_notes += "RuleID integer,";
        assessment_rules_notes += "server integer,";
        assessment_rules_notes += "description text,";
        assessment_rules_notes += "Assessment_mobileID integer,";
        assessment_rules_notes += "PRIMARY KEY (LearnerID,RuleID,server,Assessment_mobileID))";
        database.execSQL(assessment_rules_notes);
        callback.updateTransferBar(1);

        String assessment_template_secondary_methods = "CREATE TABLE IF NOT EXISTS  assessment_template_secondary_methods";
        // Secondary methods attached to a template, read by fetchTemplateSecondaryEvidence using
        // the server column.
        assessment_template_secondary_methods += " (TemplateID integer,";
        assessment_template_secondary_methods += "MethodID integer,";
        assessment_template_secondary_methods += "server integer,";
        assessment_template_secondary_methods += "PRIMARY KEY (TemplateID,MethodID,server))";
        database.execSQL(assessment_template_secondary_methods);
        callback.updateTransferBar(1);


        // keychain_accounts table
        String keychain_accounts = "CREATE TABLE IF NOT EXISTS  keychain_accounts";
        // Key is (keychainID, keychainAccountID, OneFilePortalID). insertKeychainAccount writes
        // with CONFLICT_REPLACE, so re-adding an account replaces the whole row. migrateVersion3
        // empties this table.
        keychain_accounts += " (_id INTEGER AUTO_INCREMENT,";
        keychain_accounts += "keychainID text, ";
        keychain_accounts += "keychainAccountID integer, ";
        keychain_accounts += "ServerKey text, ";
        keychain_accounts += "OneFileUserID integer, ";
        keychain_accounts += "GroupID integer, ";
        keychain_accounts += "Alias text, ";
        keychain_accounts += "OneFilePortalID integer, ";
        keychain_accounts += "access_token text, ";
        keychain_accounts += "PRIMARY KEY (keychainID,keychainAccountID,OneFilePortalID))";
        database.execSQL(keychain_accounts);
        callback.updateTransferBar(1);

        // keychain table
        String keychains = "CREATE TABLE IF NOT EXISTS  keychains";
        // password holds setPassword's hash, and passwordSalt holds the salt used to make it.
        // OneFilePortalID is text here, while keychain_accounts stores it as an integer.
        // insertKeychain binds it as a string to match this column.
        keychains += " (keychainID text,";
        keychains += "email text, ";
        keychains += "password text, ";
        keychains += "passwordSalt text, ";
        keychains += "firstname text, ";
        keychains += "lastname text, ";
        keychains += "OneFilePortalID text, ";
        keychains += "facebookToken text, ";
        keychains += "PRIMARY KEY (keychainID,OneFilePortalID))";
        database.execSQL(keychains);
        callback.updateTransferBar(1);

        String onefile_portals = "CREATE TABLE IF NOT EXISTS  onefile_portals ";
        // portalKey is the primary key and portalID is unique. Each seed row below is skipped by
        // INSERT OR IGNORE if either of its values is already present.
        onefile_portals += "(portalURL text,";
        onefile_portals += "portalKey text PRIMARY KEY,";
        onefile_portals += "live boolean,";
        onefile_portals += "portalID integer UNIQUE)";
        database.execSQL(onefile_portals);
        callback.updateTransferBar(1);

        // assesses table
        String assesses = "CREATE TABLE IF NOT EXISTS  assesses ";
        // Links assessors to learners per server. updateTo3_12 removes rows whose assessor_ID is
        // 0.
        assesses += "(assessor_ID integer not null,";
        assesses += " learner_ID integer not null,";
        assesses += " _id INTEGER AUTO_INCREMENT,";
        assesses += " serverID integer,";
        assesses += " PRIMARY KEY (assessor_ID, learner_ID, serverID));";
        database.execSQL(assesses);
        callback.updateTransferBar(1);

        // Assessment evidence -lookup
        String a_evidence = "CREATE TABLE IF NOT EXISTS  assessment_evidence";
        // Join table between local assessments and evidence. fetchDraftEvidence reads it by
        // Assessment_id and serverID.
        a_evidence += " ";
        a_evidence += "(Assessment_id integer, Evidence_id integer, serverID integer, PRIMARY KEY(Assessment_id, Evidence_id, serverID));";
        database.execSQL(a_evidence);
        callback.updateTransferBar(1);

        // Assessment Methods
        String a_methods = "CREATE TABLE IF NOT EXISTS  assessment_methods ";
        // LearnerStart is NOT NULL with no default, so createAssessmentMethod must always supply
        // it. migrateVersion3 drops this table and recreates it with the same definition,
        // discarding its rows.
        a_methods += "(centre_ID integer, ";
        a_methods += "method_ID integer , ";
        a_methods += "IVColor string, ";
        a_methods += "Description string, ";
        a_methods += "Ref string, ";
        a_methods += "OverrideCriteria integer, ";
        a_methods += "serverID integer, ";
        a_methods += "supportMethod integer, ";
        a_methods += "LearnerStart integer not null, ";
        a_methods += "_id INTEGER AUTO_INCREMENT, ";
        a_methods += "MethodCategoryID integer, ";
        a_methods += "PRIMARY KEY( centre_ID, method_ID, serverID));";
        database.execSQL(a_methods);
        callback.updateTransferBar(1);

        // Assessment criteria rules
        String a_rules = "CREATE TABLE IF NOT EXISTS  assessment_rules";
        // Criteria picked on an assessment, keyed by assessment, rule and server.
        // fetchDraftCriteria joins this table to rules on RuleID.
        a_rules += "(RuleID integer, ";
        a_rules += "StandardID integer, ";
        a_rules += "Assessment_id integer, ";
        a_rules += "SLACheck integer, ";
        a_rules += "SLICheck integer, ";
        a_rules += "IVCheck integer, ";
        a_rules += "EVCheck integer, ";
        a_rules += "Color string, ";
        a_rules += "ProgressFlag integer, ";
        a_rules += "serverID integer, ";
        a_rules += "PRIMARY KEY(Assessment_id, RuleID, serverID));";
        database.execSQL(a_rules);
        callback.updateTransferBar(1);

        // The key includes Assessment_method_description. fetchDraftSecondaryMethods and
        // fetchSecondaryMethodsForAssessmentSync join that column to assessment_methods.method_ID.
        String a_secondary_methods = "CREATE TABLE IF NOT EXISTS  assessment_secondary_methods";
        a_secondary_methods += "(Assessment_id integer, ";
        a_secondary_methods += "method_ID integer, ";
        a_secondary_methods += "Assessment_method_description string, ";
        a_secondary_methods += "serverID integer, ";
        a_secondary_methods += "PRIMARY KEY(Assessment_id, Assessment_method_description, serverID));";
        database.execSQL(a_secondary_methods);
        callback.updateTransferBar(1);

        // _id here is INTEGER PRIMARY KEY AUTOINCREMENT, so it is the rowid and a deleted value is
        // never reused. getLearnerIdFromAssessment looks assessments up by this local _id. UserID
        // is NOT NULL with no default, so every insert must set it. perCriteria defaults to 0, and
        // updateTo3_12 added 1 to it on upgraded files.
        String assessments = "CREATE TABLE IF NOT EXISTS assessments( ";
        assessments += "AssessmentID integer, ";
        assessments += "learner_ID integer, ";
        assessments += "Ref string, ";
        assessments += "Title string, ";
        assessments += "SupportingEvidence string, ";
        assessments += "LearnerFeedback string, ";
        assessments += "VisitType integer, ";
        assessments += "TravelTime integer, ";
        assessments += "AssessmentTime integer, ";
        assessments += "Date string, ";
        assessments += "MethodRef string, ";
        assessments += "Method string, ";
        assessments += "OverrideCriteria integer, ";
        assessments += "StatusID integer, ";
        assessments += "AssessmentDate string, ";
        assessments += "LearnerDate string, ";
        assessments += "DeadlineDate string, ";
        assessments += "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        assessments += " sync string, ";
        assessments += "RecordedFeedbackID integer, ";
        assessments += "AssessorSigned datetime, ";
        assessments += "LearnerSigned datetime, ";
        assessments += "serverID integer, ";
        assessments += "ActionTaskID integer, ";
        assessments += "Updated string, ";
        assessments += "uploadError string, ";
        assessments += "TemplateID integer default(0), ";
        assessments += "perCriteria integer default(0), ";
        assessments += "LearnerFeedbackID integer default(0) , ";
        assessments += " UserID integer not null, ";
        assessments += "isWrittenQuestion integer default(0), ";
        assessments += "AssessorFeedback string, ";
        assessments += "MethodID integer, ";
        assessments += "localActionTaskID integer default(0), ";
        assessments += "hasStarted boolean default(0), ";
        assessments += "evidenceHtml boolean default (0));";
        database.execSQL(assessments);
        callback.updateTransferBar(1);

        String a_write_questions = "CREATE TABLE IF NOT EXISTS assessments_written_questions (";
        // Written questions per assessment, one row per question and server. Accepted and AnswerID
        // default to 0 until an answer is recorded.
        a_write_questions += "_id INTEGER AUTO_INCREMENT, ";
        a_write_questions += "AssessmentID integer NOT NULL, ";
        a_write_questions += "serverID integer NOT NULL, ";
        a_write_questions += "QuestionID integer NOT NULL, ";
        a_write_questions += "QuestionOrder integer NOT NULL, ";
        a_write_questions += "Question string, ";
        a_write_questions += "AnswerID integer default(0), ";
        a_write_questions += "SavedAnswer string, ";
        a_write_questions += "Answer string, ";
        a_write_questions += "Accepted integer default(0), ";
        a_write_questions += "LocalAnswer string,";
        a_write_questions += "PRIMARY KEY (AssessmentID, QuestionID, serverID));";
        database.execSQL(a_write_questions);
        callback.updateTransferBar(1);

        String a_write_questions_criteria = "CREATE TABLE IF NOT EXISTS  tbl_question_x_criteria ";
        // SQLite reads a single-quoted name in a column definition as the identifier, so the
        // column is QuestionID without quotes. The joins in selectQuestionFormIDTitle and
        // getNumberOfUnitsForTemplates refer to it that way.
        a_write_questions_criteria += "('QuestionID' integer NOT NULL, ";
        a_write_questions_criteria += "RuleID integer NOT NULL, ";
        a_write_questions_criteria += "serverID integer NOT NULL, ";
        a_write_questions_criteria += "PRIMARY KEY(QuestionID, RuleID, serverID));";
        database.execSQL(a_write_questions_criteria);
        callback.updateTransferBar(1);

        String a_write_questions_bank = "CREATE TABLE IF NOT EXISTS  tbl_question_form ";
        // Question forms, keyed by form and server. selectQuestionNameUsingQuestionID and
        // getQuestionBankName look them up by formID alone.
        a_write_questions_bank += "(_id INTEGER AUTO_INCREMENT, ";
        a_write_questions_bank += "'formID' integer NOT NULL, ";
        a_write_questions_bank += "formTitle string, ";
        a_write_questions_bank += "serverID integer NOT NULL, ";
        a_write_questions_bank += "PRIMARY KEY(formID, serverID));";
        database.execSQL(a_write_questions_bank);
        callback.updateTransferBar(1);

        String a_write_questions_reading_bank = "CREATE TABLE IF NOT EXISTS  tbl_question ";
        // Questions belonging to a form. selectQuestionFormIDTitle reaches criteria through this
        // table's questionID.
        a_write_questions_reading_bank += "(_id INTEGER AUTO_INCREMENT, ";
        a_write_questions_reading_bank += "'formID' integer NOT NULL, ";
        a_write_questions_reading_bank += "questionID integer, ";
        a_write_questions_reading_bank += "questionText text, ";
        a_write_questions_reading_bank += "serverID integer NOT NULL, ";
        a_write_questions_reading_bank += "PRIMARY KEY(formID, questionID, serverID));";
        database.execSQL(a_write_questions_reading_bank);
        callback.updateTransferBar(1);

        String a_write_question_feedback = "CREATE TABLE IF NOT EXISTS  tbl_question_x_form_x_assessment ";
        // Answers per form, question and local assessment. Unlike the tables around it, serverID
        // is not part of this key.
        a_write_question_feedback += "(_id INTEGER AUTO_INCREMENT, ";
        a_write_question_feedback += "'formID' integer NOT NULL, ";
        a_write_question_feedback += "questionID integer, ";
        a_write_question_feedback += "localAssessmentID integer, ";
        a_write_question_feedback += "answer text, ";
        a_write_question_feedback += "savedAnswer text, ";
        a_write_question_feedback += "answerID text, ";
        a_write_question_feedback += "accepted integer, ";
        a_write_question_feedback += "serverID integer, ";
        a_write_question_feedback += "PRIMARY KEY(formID, questionID, localAssessmentID));";
        database.execSQL(a_write_question_feedback);
        callback.updateTransferBar(1);

        String assessor = "CREATE TABLE IF NOT EXISTS  assessor ";
        // username, password and passwordSalt support offline login. offlineAssessorLogin and
        // getName compare the password column with their argument exactly as stored. wifiOnly
        // defaults to 1 and useEncryption to 0 for new rows.
        assessor += "(user_ID integer, ";
        assessor += "username text, ";
        assessor += "password text, ";
        assessor += "passwordSalt text, ";
        assessor += "firstname text not null, ";
        assessor += "lastname text not null, ";
        assessor += "serverID integer not null, ";
        assessor += "last_sync datetime default current_timestamp, ";
        assessor += "centre_ID integer not null, ";
        assessor += "_id INTEGER AUTO_INCREMENT, ";
        assessor += "mugshot blob, ";
        assessor += "wifiOnly integer DEFAULT 1,";
        assessor += "useEncryption integer DEFAULT 0,";
        assessor += "PRIMARY KEY (user_ID, serverID))";
        database.execSQL(assessor);
        callback.updateTransferBar(1);


        String assessorMethods = "CREATE TABLE IF NOT EXISTS  assessor_assessment_methods ";
        // Methods an assessor may use per server. fetchPrimaryAssessmentMethods and
        // fetchSecondaryAssessmentMethods join on it, and resetAssessorXAssessmentMethods empties
        // it for one user.
        assessorMethods += "(user_ID integer, ";
        assessorMethods += "method_ID integer, ";
        assessorMethods += "serverID integer, ";
        assessorMethods += "PRIMARY KEY (user_ID, method_ID, serverID));";
        database.execSQL(assessorMethods);
        callback.updateTransferBar(1);

        String learnerMethods = "CREATE TABLE IF NOT EXISTS  learner_assessment_methods ";
        // Learner counterpart of the table above, chosen when the user type is not assessor.
        learnerMethods += "(user_ID integer, ";
        learnerMethods += "method_ID integer, ";
        learnerMethods += "serverID integer, ";
        learnerMethods += "PRIMARY KEY (user_ID, method_ID, serverID));";
        database.execSQL(learnerMethods);
        callback.updateTransferBar(1);

        String centre = "CREATE TABLE IF NOT EXISTS centre ";
        // Most columns are NOT NULL with no default, so inserts must set each one.
        // centreSettingsAddition later rebuilds this table with exactly these columns, which drops
        // any column added to it after creation.
        centre += "(centre_ID integer primary key, ";
        centre += "name text not null, ";
        centre += "AssessmentEvidencePerCriteria integer not null, ";

        centre += "AllowAssessorToSign integer not null, ";
        centre += "AssessmentCriteriaRequired integer not null, ";
        centre += "ProgressTrafficLight_RedAmberBoundary integer not null, ";

        centre += "ProgressTrafficLight_AmberGreenBoundary integer not null, ";
        centre += "UseTrafficLight integer not null, ";
        centre += "MaxUploadMB integer not null, ";

        centre += "EnableOutcomesForAssessmentPlans integer not null, ";
        centre += "last_sync datetime default current_timestamp, ";
        centre += "ReviewFrequency integer not null, ";
        centre += "_id INTEGER AUTO_INCREMENT, ";
        centre += "serverID integer);";
        database.execSQL(centre);
        callback.updateTransferBar(1);

        String classroom = "CREATE TABLE IF NOT EXISTS  classroom ";
        // classroom_ID alone is the primary key, with serverID an ordinary column.
        classroom += "(classroom_ID integer primary key, ";
        classroom += "centre_ID integer, ";
        classroom += "class_name text not null, ";
        classroom += "last_sync datetime default current_timestamp, ";
        classroom += "serverID integer);";
        database.execSQL(classroom);
        callback.updateTransferBar(1);

        String elements = "CREATE TABLE IF NOT EXISTS  elements ";
        // Elements keyed by ElementID and server. ElementID is text here, matching learner_rules
        // and rules.
        elements += "(ElementID text, ";
        elements += "UnitID text, ";
        elements += "Ref text, ";
        elements += "Title text, ";
        elements += "serverID integer, ";
        elements += "_id INTEGER AUTO_INCREMENT, ";
        elements += "PRIMARY KEY (ElementID, serverID));";
        database.execSQL(elements);
        callback.updateTransferBar(1);

        String evidence = "CREATE TABLE IF NOT EXISTS evidence ";
        // status starts as 'not uploaded'. On existing rows, updateEvidenceTable fills extension
        // and size_bytes, and updateEvidenceEncryptionSettings writes inputVector and salt. userID
        // is NOT NULL, so each insert must supply it.
        evidence += "(_id integer primary key autoincrement, ";
        evidence += "fileTitle text not null, ";
        evidence += "type integer not null, ";
        evidence += "status text not null default 'not uploaded', ";
        evidence += "learner_ID integer, ";
        evidence += "onefileID integer, ";
        evidence += "serverID integer, ";
        evidence += "inputVector text, ";
        evidence += "salt text, ";
        evidence += "userID text not null, ";
        evidence += "extension text, ";
        evidence += "size_bytes int);";
        database.execSQL(evidence);
        callback.updateTransferBar(1);

        String learner = "CREATE TABLE IF NOT EXISTS  learner ";
        // Learner record used for offline login and names. firstname, lastname, centre_ID,
        // classroom_ID and placement_ID are NOT NULL with no default.
        learner += "(learner_ID integer, ";
        learner += "firstname text not null, ";
        learner += "lastname text not null, ";
        learner += " username text, ";
        learner += "password text, ";
        learner += "passwordSalt text, ";
        learner += "wifiOnly integer DEFAULT 1,";
        learner += "useEncryption integer DEFAULT 0,";
        learner += " centre_ID integer not null, ";
        learner += "classroom_ID integer not null, ";
        learner += "placement_ID integer not null, ";
        learner += "last_sync datetime, ";
        learner += "_id INTEGER AUTO_INCREMENT, ";
        learner += "progress integer, ";
        learner += "target integer, ";
        learner += "serverID integer, ";
        learner += "ASN integer, ";
        learner += "ALN integer, ";
        learner += "useReviews integer, ";
        learner += "learningAimtitle text, ";
        learner += "PRIMARY KEY (learner_ID, serverID));";
        database.execSQL(learner);
        callback.updateTransferBar(1);

        String learnerElements = "CREATE TABLE IF NOT EXISTS  learner_elements ";
        // Element scope of a learner, one row per element, unit and server.
        learnerElements += "(ElementID string NOT NULL, ";
        learnerElements += "learner_ID integer NOT NULL, ";
        learnerElements += "UnitID string NOT NULL, ";
        learnerElements += "serverID integer, ";
        learnerElements += "PRIMARY KEY (ElementID, learner_ID, UnitID, serverID));";
        database.execSQL(learnerElements);
        callback.updateTransferBar(1);

        String learnerKnowledge = "CREATE TABLE IF NOT EXISTS  learner_knowledge ";
        // Knowledge rules of a learner, keyed like learner_scope below.
        learnerKnowledge += "(RuleID integer, ";
        learnerKnowledge += "UnitID integer NOT NULL, ";
        learnerKnowledge += "learner_ID integer NOT NULL, ";
        learnerKnowledge += "_id INTEGER AUTO_INCREMENT, ";
        learnerKnowledge += "serverID integer, ";
        learnerKnowledge += "PRIMARY KEY (RuleID, UnitID, learner_ID, serverID));";
        database.execSQL(learnerKnowledge);
        callback.updateTransferBar(1);

        String learnerRules = "CREATE TABLE IF NOT EXISTS  learner_rules ";
        // Learner-specific progress per rule. fetchTemplateCriteriaForLearner and
        // selectTemplatesForAssessmentPlanTask join it on RuleID.
        learnerRules += "(RuleID integer NOT NULL, ";
        learnerRules += "learner_ID integer NOT NULL, ";
        learnerRules += "ElementID string NOT NULL, ";
        learnerRules += "UnitID integer NOT NULL, ";
        learnerRules += "serverID integer, ";
        learnerRules += "Progress integer, ";
        learnerRules += "Required intger, ";
        learnerRules += "Done integer, ";
        learnerRules += "ToDo integer, ";
        learnerRules += "RuleCompleted integer, ";
        learnerRules += "PendingMethodCount integer, ";
        learnerRules += "RuleGroupCompleted integer, ";
        learnerRules += "GroupProgress integer, ";
        learnerRules += "PRIMARY KEY (RuleID, UnitID, learner_ID, ElementID, serverID));";
        database.execSQL(learnerRules);
        callback.updateTransferBar(1);

        String learnerScope = "CREATE TABLE IF NOT EXISTS  learner_scope ";
        // Rules in a learner's scope, keyed by rule, unit, learner and server.
        learnerScope += "(RuleID integer, ";
        learnerScope += "UnitID integer NOT NULL, ";
        learnerScope += "learner_ID integer NOT NULL, ";
        learnerScope += "_id INTEGER AUTO_INCREMENT, ";
        learnerScope += "serverID integer, ";
        learnerScope += "PRIMARY KEY (RuleID, UnitID, learner_ID, serverID));";
        database.execSQL(learnerScope);
        callback.updateTransferBar(1);

        String learnerStandards = "CREATE TABLE IF NOT EXISTS  learner_standards ";
        // Progress per standard for a learner. fetchTemplateCriteriaForLearner filters on its
        // learner_ID and serverID.
        learnerStandards += "(StandardID integer NOT NULL, ";
        learnerStandards += "learner_ID integer NOT NULL, ";
        learnerStandards += "serverID integer, ";
        learnerStandards += "Progress integer, ";
        learnerStandards += "PRIMARY KEY (StandardID, learner_ID, serverID));";
        database.execSQL(learnerStandards);
        callback.updateTransferBar(1);

        String learnerUnits = "CREATE TABLE IF NOT EXISTS  learner_units ";
        // Per-unit progress, with the unit's StandardID. fetchTemplateCriteriaForLearner uses that
        // StandardID to reach learner_standards.
        learnerUnits += "(UnitID integer NOT NULL, ";
        learnerUnits += "learner_ID integer NOT NULL, ";
        learnerUnits += "serverID integer, ";
        learnerUnits += "Progress integer, ";
        learnerUnits += "rulePass integer, ";
        learnerUnits += "StandardID integer, ";
        learnerUnits += "PRIMARY KEY (UnitID, learner_ID, serverID));";
        database.execSQL(learnerUnits);
        callback.updateTransferBar(1);

        String placement = "CREATE TABLE IF NOT EXISTS  placement ";
        // placement_ID alone is the key, like classroom.
        placement += "(placement_ID integer primary key, ";
        placement += "name text not null, ";
        placement += "last_sync datetime default current_timestamp, ";
        placement += "_id INTEGER AUTO_INCREMENT, ";
        placement += "serverID integer);";
        database.execSQL(placement);
        callback.updateTransferBar(1);

        String ruleCats = "CREATE TABLE IF NOT EXISTS  rule_categories ";
        // Order is quoted because ORDER is an SQL keyword. The same quoting is used in rule_groups
        // and rules below.
        ruleCats += "(RuleCategoryID integer, ";
        ruleCats += "ElementID text, ";
        ruleCats += "UnitID text, ";
        ruleCats += "RuleTypeID integer, ";
        ruleCats += "Category text, ";
        ruleCats += "'Order' integer, ";
        ruleCats += "serverID integer, ";
        ruleCats += "PRIMARY KEY (RuleCategoryID, serverID));";
        database.execSQL(ruleCats);
        callback.updateTransferBar(1);

        String ruleGroups = "CREATE TABLE IF NOT EXISTS  rule_groups ";
        ruleGroups += "(RuleGroupID integer, ";
        ruleGroups += "RuleCategoryID integer, ";
        ruleGroups += "ElementID text, ";
        ruleGroups += "UnitID text, ";
        ruleGroups += "RuleTypeID integer, ";
        ruleGroups += "Minimum integer, ";
        ruleGroups += "'Order' integer, ";
        ruleGroups += "serverID integer, ";
        ruleGroups += "PRIMARY KEY (RuleGroupID, serverID));";
        database.execSQL(ruleGroups);
        callback.updateTransferBar(1);

        String criteria = "CREATE TABLE IF NOT EXISTS  rules ";
        // Criteria definitions keyed by RuleID and server. fetchDraftCriteria and
        // getNumberOfUnitsForTemplates read UnitID and ElementID from here.
        criteria += "(RuleID integer, ";
        criteria += "RuleGroupID integer, ";
        criteria += "RuleCategoryID integer, ";
        criteria += "ElementID string, ";
        criteria += "UnitID text, ";
        criteria += "RuleTypeID integer, ";
        criteria += "'Order' integer, ";
        criteria += "ref text, ";
        criteria += "Progress integer, ";
        criteria += "Required integer, ";
        criteria += "Done integer, ";
        criteria += "ToDo integer, ";
        criteria += "RuleCompleted integer, ";
        criteria += "PendingMethodCount integer, ";
        criteria += "Description text, ";
        criteria += "RuleGroupCompleted integer, ";
        criteria += "GroupProgress integer, ";
        criteria += "serverID integer, ";
        criteria += " _id INTEGER AUTO_INCREMENT, ";
        criteria += "PRIMARY KEY (RuleID, serverID));";
        database.execSQL(criteria);
        callback.updateTransferBar(1);

        String evidence_uploading = "CREATE TABLE IF NOT EXISTS  evidence_uploading ";
        // One row per evidence upload in progress, with status defaulting to 'uploading'.
        evidence_uploading += "(evidence_ID integer primary key, ";
        evidence_uploading += "status text not null default 'uploading');";
        database.execSQL(evidence_uploading);
        callback.updateTransferBar(1);

        String learnerSyncStatus = "CREATE TABLE IF NOT EXISTS  learnerSyncStatus ";
        // learner_ID alone is the key, so one learner has one row whatever its serverID.
        learnerSyncStatus += "(learner_ID integer primary key, ";
        learnerSyncStatus += "last_sync datetime, ";
        learnerSyncStatus += "serverID integer);";
        database.execSQL(learnerSyncStatus);
        callback.updateTransferBar(1);

        String signatures = "CREATE TABLE IF NOT EXISTS  signatures ";
        // Signature rows keep the server-side ID as text.
        signatures += "(_id integer primary key, ";
        signatures += "oneFileID text, ";
        signatures += "serverID integer);";
        database.execSQL(signatures);
        callback.updateTransferBar(1);

        String standards = "CREATE TABLE IF NOT EXISTS  standards ";
        // StandardID alone is the primary key, with serverID an ordinary column, unlike most
        // tables here.
        standards += "( _id integer AUTO_INCREMENT, ";
        standards += "StandardID integer primary key, ";
        standards += "Title text, ";
        standards += "QualificationTypeID integer,";
        standards += "QualificationMasterTypeID integer, ";
        standards += "progress text, ";
        standards += "serverID integer);";
        database.execSQL(standards);
        callback.updateTransferBar(1);

        String standardCategories = "CREATE TABLE IF NOT EXISTS  standard_categories ";
        // StandardCategoryID alone is the key. MinOption and MaxOption are stored as given.
        standardCategories += "(StandardCategoryID integer primary key, ";
        standardCategories += "Title text, ";
        standardCategories += "StandardID integer, ";
        standardCategories += "MinOption integer, ";
        standardCategories += "MaxOption integer, ";
        standardCategories += " serverID integer);";
        database.execSQL(standardCategories);
        callback.updateTransferBar(1);

        String units = "CREATE TABLE IF NOT EXISTS  units ";
        // The five-column key allows the same UnitID under different categories, standards or user
        // units.
        units += "(UnitID text, ";
        units += "StandardCategoryID integer, ";
        units += "StandardID integer, ";
        units += "UserUnitID integer, ";
        units += "Display text, ";
        units += "Title text, ";
        units += "_id INTEGER AUTO_INCREMENT, ";
        units += "serverID integer, ";
        units += "PRIMARY KEY (UnitID, StandardCategoryID, StandardID, UserUnitID, serverID));";
        database.execSQL(units);
        callback.updateTransferBar(1);

        String classroomMethods = "CREATE TABLE IF NOT EXISTS  classroom_methods ";
        // Methods allowed in a classroom. fetchAssessmentMethodsForClass and the primary and
        // secondary method queries join on classroomID and the server column.
        classroomMethods += "(classroomID integer,";
        classroomMethods += "methodID integer,";
        classroomMethods += "server integer,";
        classroomMethods += "PRIMARY KEY (classroomID,methodID,server))";
        database.execSQL(classroomMethods);
        callback.updateTransferBar(1);

        String visitTypes = "CREATE TABLE IF NOT EXISTS  assessmesnt_visit_types";
        // The table name is spelled this way in every statement here. Renaming it means changing
        // the seed inserts below as well.
        visitTypes += "('VisitTypeID' integer primary key, ";
        visitTypes += "Description text)";
        database.execSQL(visitTypes);
        callback.updateTransferBar(1);

        // Seeds the three fixed visit types. INSERT OR IGNORE keeps any row already holding these
        // IDs. The three ticks below stand for these three rows.
        String updateV1 = "INSERT OR IGNORE INTO assessmesnt_visit_types (VisitTypeID, Description) VALUES (1, 'Not Specified');";
        database.execSQL(updateV1);
        String updateV2 = "INSERT OR IGNORE INTO assessmesnt_visit_types (VisitTypeID, Description) VALUES (2, 'Remote');";
        database.execSQL(updateV2);
        String updateV3 = "INSERT OR IGNORE INTO assessmesnt_visit_types (VisitTypeID, Description) VALUES (3, 'Face-to-face');";
        database.execSQL(updateV3);
        callback.updateTransferBar(1);
        callback.updateTransferBar(1);
        callback.updateTransferBar(1);

        String evidenceTypes = "CREATE TABLE IF NOT EXISTS  evidence_types ";
        // The IDs are written as quoted text, but the column is INTEGER PRIMARY KEY, so SQLite
        // stores them as integers 0 to 5. 'All' takes 0. The six ticks below count these six rows.
        evidenceTypes += "(_id integer primary key, ";
        evidenceTypes += "type text);";
        database.execSQL(evidenceTypes);

        String updateEV1 = "INSERT OR IGNORE INTO evidence_types (type, _id) VALUES ('All', '0');";
        database.execSQL(updateEV1);
        String updateEV2 = "INSERT OR IGNORE INTO evidence_types (type, _id) VALUES ('Photo', '1');";
        database.execSQL(updateEV2);
        String updateEV3 = "INSERT OR IGNORE INTO evidence_types (type, _id) VALUES ('Audio', '2');";
        database.execSQL(updateEV3);
        String updateEV4 = "INSERT OR IGNORE INTO evidence_types (type, _id) VALUES ('Video', '3');";
        database.execSQL(updateEV4);
        String updateEV5 = "INSERT OR IGNORE INTO evidence_types (type, _id) VALUES ('Online', '4');";
        database.execSQL(updateEV5);
        String updateEV6 = "INSERT OR IGNORE INTO evidence_types (type, _id) VALUES ('Other', '5');";
        database.execSQL(updateEV6);
        callback.updateTransferBar(1);
        callback.updateTransferBar(1);
        callback.updateTransferBar(1);
        callback.updateTransferBar(1);
        callback.updateTransferBar(1);
        callback.updateTransferBar(1);

        // Same definition that openDatabase's first upgrade block creates, so both the fresh and
        // the upgrade path end with this table.
        String content_type_index = "CREATE TABLE IF NOT EXISTS  onefile_content_types (extension text, contentType text, serverID integer, PRIMARY KEY (extension, contentType, serverID));";
        database.execSQL(content_type_index);

        // Created without a website column. migrateVersion3, called near the end of this method,
        // adds that column and rewrites rows 0 to 3 with it.
        String servers = "CREATE TABLE IF NOT EXISTS  onefile_servers ";
        servers += "(_id integer primary key, ";
        servers += "name text, ";
        servers += "domain text, ";
        servers += "method text, ";
        servers += "serverKey text, ";
        servers += "portalID integer);";
        database.execSQL(servers);
        callback.updateTransferBar(1);

        // Portal seed rows use INSERT OR IGNORE, so existing portal rows are left as they are.
        String cPortal = "INSERT OR IGNORE INTO onefile_portals (portalURL, portalKey, live, portalID) VALUES ('https://portaluat.example', 'pcom', 0, 0)";
        database.execSQL(cPortal);
        callback.updateTransferBar(1);

        String cPortalLive = "INSERT OR IGNORE INTO onefile_portals (portalURL, portalKey, live, portalID) VALUES ('https://www1.example', 'pof1', 1, 2)";
        database.execSQL(cPortalLive);
        callback.updateTransferBar(1);

        // Server seed rows use INSERT OR REPLACE on _id, so rows 0 to 3 are overwritten each time
        // this runs. migrateVersion3 replaces them again with website values.
        String cLive = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID) VALUES (0, 'Live', 'https://live.example', 'sof1', 2)";
        database.execSQL(cLive);
        callback.updateTransferBar(1);

        String cTest = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID) VALUES (1, 'Training', 'https://www2.example', 'sof2', 2)";
        database.execSQL(cTest);
        callback.updateTransferBar(1);

        String cQa = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID) VALUES (2, 'QA', 'https://www3.example', 'sof3', 2)";
        database.execSQL(cQa);
        callback.updateTransferBar(1);

        String cUAT = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID) VALUES (3, 'UAT', 'https://app-wsuat.example', 'nomadsuat', 0)";
        database.execSQL(cUAT);

        // Run through runSQL, so a failure is logged and set-up continues.
        String errorHandling = "CREATE TABLE IF NOT EXISTS tbl_error_handling ( error_id INTEGER PRIMARY KEY AUTOINCREMENT, date text, error_information text)";
        runSQL(errorHandling);

        // Here centre_id alone is the primary key. centreSettingsAddition's own definition keys on
        // (centre_id, server_id), but it only takes effect when the table does not exist yet.
        String centreSettings = "CREATE TABLE IF NOT EXISTS centre_settings ( centre_id integer primary key, server_id integer,";
        centreSettings += " record_assessment_secondary_methods integer DEFAULT 1, review_display_agreed_action integer DEFAULT 1,";
        centreSettings += " review_display_attachments integer DEFAULT 1, review_display_feedback integer DEFAULT 1, review_display_review_all_units integer DEFAULT 1,";
        centreSettings += " review_display_review_single_unit integer DEFAULT 1, enable_empoyer_group integer DEFAULT 1, employer_signs_reviews integer DEFAULT 1,";
        centreSettings += "usesAssessmentPlanTemplates integer DEFAULT 1, usesAssessmentTemplates integer DEFAULT 1, assessmentPlanTasksMerged integer DEFAULT 1,";
        centreSettings += " bitSMSReminder integer DEFAULT 1)";

        runSQL(centreSettings);

        // Runs the version-3 work on a fresh file as well. It adds plan, review, form, visit and
        // employer tables, adds the website column to the server table, and fills server rows. The
        // fresh schema thus matches an upgraded one.
        migrateVersion3();
        // install_update_date must exist before setInstallOrUpdateDate inserts into it at the end
        // of this method.
        createVersionCounterTable();


        callback.updateTransferBar(1);
        // A new file starts at user_version 0. If any statement above throws, this line is not
        // reached and the file keeps version 0. openDatabase would then treat it as needing every
        // upgrade step.
        database.setVersion(databaseVersion);
        // Records the fresh install with first_install "TRUE", labelled with the package version
        // name.
        setInstallOrUpdateDate(true);
    }

    /**
     * Any exception from close is swallowed, including the one from a null handle. Calling this
     * before opening, or more than once, therefore does nothing visible.
     */
    public void shutdown() {
        try {
            database.close();
        } catch (Exception e) {
            //Ignore error
        }
    }

    /**
     * Removes every assessor-method link for one user on one server. The arguments are unboxed by
     * bindLong, so null values throw. resetUserAssessmentMethods performs the same delete when
     * passed the assessor user type.
     */
    public void resetAssessorXAssessmentMethods(Integer userID, Integer serverID) {
        SQLiteStatement stmt = database.compileStatement("DELETE FROM assessor_assessment_methods WHERE user_ID = ? AND serverID = ?");
        stmt.bindLong(1, userID);
        stmt.bindLong(2, serverID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Learner counterpart of resetAssessorXAssessmentMethods. The arguments must be non-null.
     */
    public void resetLearnerXAssessmentMethods(Integer userID, Integer serverID) {
        SQLiteStatement stmt = database.compileStatement("DELETE FROM learner_assessment_methods WHERE user_ID = ? AND serverID = ?");
        stmt.bindLong(1, userID);
        stmt.bindLong(2, serverID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Returns only the first name, matched on learner_ID across every server, taken from the first
     * matching row. Returns the empty string when there is no match.
     */
    public String getLearnerNameFromID(Integer learnerID) {
        String[] args = new String[]{Integer.toString(learnerID)};
        String contentTypeQuery = "SELECT firstname FROM learner WHERE learner_ID = ?";
        String name = "";

        Cursor learnerName = database.rawQuery(contentTypeQuery, args);
        if (learnerName.getCount() > 0) {
            learnerName.moveToFirst();

            name = learnerName.getString(learnerName.getColumnIndex("firstname"));
        }
        learnerName.close();
        return name;
    }

    /**
     * Returns every extension and content-type row for the server, open for the caller to read and
     * close.
     */
    public Cursor getOneFileContentTypes(Integer serverID) {
        String[] args = new String[]{Integer.toString(serverID)};
        String contentTypeQuery = "SELECT * FROM onefile_content_types WHERE serverID = ?";

        Cursor contentTypes = database.rawQuery(contentTypeQuery, args);

        return contentTypes;
    }

    /**
     * SQLite's = on text compares with BINARY collation by default, so the match is
     * case-sensitive. For example, "PDF" does not match a stored "pdf".
     */
    public boolean checkExtensionIsValid(String extension, Integer serverID) {
        boolean exists = false;

        String[] args = new String[]{extension, Integer.toString(serverID)};
        String extensionQuery = "SELECT * FROM onefile_content_types WHERE extension = ? AND serverID = ?";

        Cursor checkExtension = database.rawQuery(extensionQuery, args);

        if (checkExtension.getCount() > 0) {
            exists = true;
        }

        checkExtension.close();

        return exists;
    }

    /**
     * Returns the contentType of the first matching row, or the empty string when the extension is
     * not listed for that server.
     */
    public String getFileTypeFromExtension(String extension, Integer serverID) {
        String[] args = new String[]{extension, Integer.toString(serverID)};
        String fileTypeQuery = "SELECT contentType FROM onefile_content_types WHERE extension = ? AND serverID = ?";
        String fileType = "";

        Cursor getFileType = database.rawQuery(fileTypeQuery, args);

        if (getFileType.getCount() > 0) {
            getFileType.moveToFirst();

            fileType = getFileType.getString(0);
        }
        getFileType.close();
        return fileType;
    }

    /**
     * Clears one server's extension list. insertContentType can then rebuild it without leftovers.
     */
    public void deleteExtensions(Integer serverID) {
        SQLiteStatement stmt = database.compileStatement("DELETE FROM onefile_content_types WHERE serverID = ?");
        stmt.bindLong(1, serverID);
        stmt.execute();
        stmt.close();
    }

    public void insertContentType(String extension, String contentType, Integer serverID) {
        // The key is the whole triple, so inserting a pair that already exists replaces an
        // identical row and leaves the table unchanged.
        SQLiteStatement stmt = database.compileStatement("INSERT OR REPLACE INTO onefile_content_types (extension, contentType, serverID) VALUES (?, ?, ?)");
        stmt.bindString(1, extension);
        stmt.bindString(2, contentType);
        stmt.bindLong(3, serverID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Matches username, password and server exactly. The password argument must already be in the
     * form stored in the row, since no hashing happens here. The returned cursor is empty when any
     * of the three differ.
     */
    public Cursor offlineAssessorLogin(String username, String securePassword, Integer intLoginServer) {
        Cursor loginCursor;

        String[] args = new String[]{username, securePassword, Integer.toString(intLoginServer)};
        String getAssessorQuery = setUpOfflineLoginQuery(User.ASSESSOR);

        loginCursor = database.rawQuery(getAssessorQuery, args);

        return loginCursor;
    }

    public Cursor offlineLearnerLogin(String username, String securePassword, Integer intLoginServer) {
        String[] args = new String[]{username, securePassword, Integer.toString(intLoginServer)};
        String getLearnerQuery = setUpOfflineLoginQuery(User.LEARNER);

        return database.rawQuery(getLearnerQuery, args);
    }

    /**
     * Any user type other than ASSESSOR selects the learner table. The table name comes only from
     * this fixed choice, so concatenating it into the query cannot take caller text.
     */
    private String setUpOfflineLoginQuery(Integer userType) {
        return "SELECT * FROM " + ((userType == User.ASSESSOR) ? "assessor" : "learner") + " WHERE username = ? AND password = ? AND serverID = ?";
    }

    /**
     * Looks up a user by server-side ID and server only, with no password, for keychain sign-in.
     */
    public Cursor offlineKeyChainLogin(Integer OneFileUserID, Integer intLoginServer) {
        String[] args = new String[]{Integer.toString(OneFileUserID), Integer.toString(intLoginServer)};
        String getAssessorKeychain = setUpOfflineKeychainLoginQuery(User.ASSESSOR);

        return database.rawQuery(getAssessorKeychain, args);
    }

    public Cursor offlineKeyChainLoginLearner(Integer oneFileUserID, int intLoginServer) {
        String[] args = new String[]{Integer.toString(oneFileUserID), Integer.toString(intLoginServer)};
        String getLearnerKeychain = setUpOfflineKeychainLoginQuery(User.LEARNER);

        return database.rawQuery(getLearnerKeychain, args);
    }

    /**
     * The ID column differs by table: user_ID for assessors, learner_ID for learners.
     */
    private String setUpOfflineKeychainLoginQuery(Integer userType) {
        String table;
        if (userType == User.ASSESSOR) {
            table = "assessor";
        } else {
            table = "learner";
        }

        return "SELECT * FROM " + table + " WHERE " + ((userType == User.ASSESSOR) ? "user_ID" : "learner_ID") + " = ? AND serverID = ?";
    }

    /**
     * Returns "firstname lastname" from the first row matching username, stored password and
     * server. A first name A and last name B give "A B". When nothing matches, it returns the
     * fixed text "Dashboard".
     */
    public String getName(String username, String securePassword, Integer intLoginServer, boolean isLearner) {
        String fullName;
        String getNameQuery;
        String[] args = new String[]{username, securePassword, Integer.toString(intLoginServer)};


        if (!isLearner) {
            getNameQuery = setUpGetNameQuery(User.ASSESSOR);
        } else {
            getNameQuery = setUpGetNameQuery(User.LEARNER);
        }

        Cursor nameCursor = database.rawQuery(getNameQuery, args);

        if (nameCursor.moveToFirst()) {
            fullName = nameCursor.getString(nameCursor.getColumnIndex("firstname")) + " " + nameCursor.getString(nameCursor.getColumnIndex("lastname"));
        } else {
            fullName = "Dashboard";
        }
        nameCursor.close();
        return fullName;
    }

    /**
     * mobile_review_id 0 marks visits not yet tied to a review. Only the learner filter applies,
     * so visits for every assessor and server are returned.
     */
    public Cursor getVisitsNotLinkedToReview(Integer learnerID) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 00:00");
        Date dateNow = new Date();

        String dateNowStr = sdf.format(dateNow);


        String[] args = new String[]{Integer.toString(learnerID)};
        String query = "SELECT v._id, v.mobile_review_id, v.datFrom, v.assessor_id, v.learner_id, v.visitTypeId, v.strLocation " +
                "FROM tbl_visits v WHERE v.mobile_review_id = 0 AND v.learner_id = ? ";

        return database.rawQuery(query, args);
    }

    /**
     * Returns every visit for the learner, including datTo and bitSMSReminder, which the
     * unlinked-visit query omits.
     */
    public Cursor getAllVisits(Integer learnerID) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 00:00");
        Date dateNow = new Date();

        String dateNowStr = sdf.format(dateNow);


        String[] args = new String[]{Integer.toString(learnerID)};
        String query = "SELECT v._id, v.mobile_review_id, v.datFrom, v.datTo, v.assessor_id, v.learner_id, v.visitTypeId, v.strLocation, v.bitSMSReminder " +
                "FROM tbl_visits v WHERE v.learner_id = ? ";

        return database.rawQuery(query, args);
    }

    /**
     * Builds the same name lookup as getName uses, with the table chosen by user type.
     */
    private String setUpGetNameQuery(Integer userType) {
        String table;
        table = ((userType == User.ASSESSOR) ? "assessor" : "learner");

        return "SELECT t.firstname, t.lastname FROM " + table +
                " t WHERE t.username = ? AND t.password = ? AND t.serverID = ?";
    }

    /**
     * Same name building and "Dashboard" fallback as getName, but keyed on server-side user ID and
     * server instead of credentials.
     */
    public String getKeyChainName(Integer oneFileUserID, Integer intLoginServer, boolean isLearner) {
        String getNameQuery;
        String[] args = new String[]{Integer.toString(oneFileUserID), Integer.toString(intLoginServer)};
        String fullName;
        Cursor nameCursor;
        if (!isLearner) {
            getNameQuery = setUpGetKeyChanNameQuery(User.ASSESSOR);
        } else {
            getNameQuery = setUpGetKeyChanNameQuery(User.LEARNER);
        }

        nameCursor = database.rawQuery(getNameQuery, args);
        if (nameCursor.getCount() > 0) {
            nameCursor.moveToFirst();
            fullName = nameCursor.getString(nameCursor.getColumnIndex("firstname")) + " " + nameCursor.getString(nameCursor.getColumnIndex("lastname"));
        } else {
            fullName = "Dashboard";
        }
        nameCursor.close();
        return fullName;
    }

    private String setUpGetKeyChanNameQuery(Integer userType) {
        String table;

        if (userType == User.ASSESSOR) {
            table = "assessor";
        } else {
            table = "learner";
        }

        return "SELECT t.firstname, t.lastname FROM " + table +
                " t WHERE t." + ((userType == User.ASSESSOR) ? "user_ID" : "learner_ID") + " = ? AND t.serverID = ?";
    }

    /**
     * Stores the initialisation vector and salt used for one evidence file's encryption.
     * bindString needs both strings to be non-null.
     */
    public void updateEvidenceEncryptionSettings(String InitVector, String Salt, Integer evidenceID) {
        SQLiteStatement stmt = database.compileStatement("UPDATE evidence SET inputVector= ?, salt= ? WHERE _id= ?");
        stmt.bindString(1, InitVector);
        stmt.bindString(2, Salt);
        stmt.bindLong(3, evidenceID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Recreates the four alert tables with the definitions createTables uses. insertAlertCount
     * calls it when alert_counts is missing.
     */
    private void createAlertTables() {

        String user_announcements_alerts = "CREATE TABLE IF NOT EXISTS user_announcements_alerts " +
                " ( _id integer, " +
                "userID integer NOT NULL, " +
                "serverID integer NOT NULL, " +
                "announcementID integer NOT NULL, " +
                "title text, " +
                "summary text, " +
                "isHtml integer NOT NULL DEFAULT 0, " +
                "dateAnnouncement text, " +
                "dateExpires text, " +
                "PRIMARY KEY (userID, serverID, announcementID))";
        database.execSQL(user_announcements_alerts);

        String user_message_alerts = "CREATE TABLE IF NOT EXISTS user_messages_alerts" +
                " (_id integer, " +
                "userID integer NOT NULL, " +
                "serverID integer NOT NULL, " +
                "msgID integer NOT NULL, " +
                "senderID integer NOT NULL, " +
                "senderName text, " +
                "objectID integer NOT NULL, " +
                "categoryID integer NOT NULL, " +
                "category text, " +
                "messageDate text, " +
                "subject text, " +
                "message text, " +
                "isHtml integer NOT NULL DEFAULT 0, " +
                "PRIMARY KEY (userID,serverID,msgID));";
        database.execSQL(user_message_alerts);

        String user_task_alerts = "CREATE TABLE IF NOT EXISTS user_tasks_alerts " +
                "(_id integer, " +
                "userID integer, " +
                "serverID integer, " +
                "taskID integer, " +
                "senderID integer NOT NULL, " +
                "senderName text, " +
                "objectID integer NOT NULL, " +
                "categoryID integer NOT NULL, " +
                "category text, " +
                "details text, " +
                "dateSet text, " +
                "dateDue text, " +
                "learnerID integer, " +
                "PRIMARY KEY (userID, serverID, taskID));";
        database.execSQL(user_task_alerts);

        String alert_count = "CREATE TABLE IF NOT EXISTS alert_counts (alert_count integer NOT NULL, type text, userID integer NOT NULL, serverID integer NOT NULL, PRIMARY KEY (userID, serverID, type));";
        database.execSQL(alert_count);
    }

    /**
     * Deletes every method link for the user and server from the table that matches the user type.
     */
    public void resetUserAssessmentMethods(Integer userType, Integer userID, Integer serverID) {
        SQLiteStatement stmt = database.compileStatement(setUpResetMethodQuery(userType));
        stmt.bindLong(1, userID);
        stmt.bindLong(2, serverID);
        stmt.execute();
        stmt.close();
    }

    private String setUpResetMethodQuery(Integer userType) {
        String table = ((userType == User.ASSESSOR) ? "assessor_assessment_methods" : "learner_assessment_methods");
        return "DELETE FROM " + table + " WHERE user_ID= ? AND serverID= ?";
    }

    /**
     * Returns evidence links for one local assessment. The column here is server, not serverID.
     */
    public Cursor getPerCriteriaEvidence(Integer Assessment_mobileID, Integer serverID) {
        String[] fileArgs = new String[]{Integer.toString(Assessment_mobileID), Integer.toString(serverID)};
        String perCriteriaEvidenceQuery = "SELECT * from assessment_rules_evidence WHERE Assessment_mobileID = ? AND server = ?";
        return database.rawQuery(perCriteriaEvidenceQuery, fileArgs);
    }

    /**
     * Same filter as getPerCriteriaEvidence, but reads the per-rule notes table.
     */
    public Cursor getPerCriteriaWrittenEvidence(Integer Assessment_mobileID, Integer serverID) {
        String[] fileArgs = new String[]{Integer.toString(Assessment_mobileID), Integer.toString(serverID)};
        String perCriteriaEvidenceQuery = "SELECT * from assessment_rules_notes WHERE Assessment_mobileID = ? AND server = ?";
        return database.rawQuery(perCriteriaEvidenceQuery, fileArgs);
    }

    /**
     * Sets the evidence row's onefileID to the empty string. The _id is bound as text, and SQLite
     * converts it for comparison with the integer key.
     */
    public void resetSignatureOnefileID(String evidenceID) {
        SQLiteStatement stmt = database.compileStatement("UPDATE evidence SET onefileID = ? WHERE _id = ?");
        stmt.bindString(1, "");
        stmt.bindString(2, evidenceID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Compiling throws SQLiteException when alert_counts does not exist. The catch creates all
     * four alert tables and compiles again. A second failure propagates to the caller. INSERT OR
     * REPLACE on (userID, serverID, type) replaces the earlier count.
     */
    public void insertAlertCount(Integer count, String alertType, Integer userID, Integer serverID) {

        SQLiteStatement insertStmt;
        try {
            insertStmt = database
                    .compileStatement("INSERT OR REPLACE INTO alert_counts(alert_count, type, userID, serverID) VALUES (?, ?, ?, ?)");
        } catch (SQLiteException e) {
            createAlertTables();
            insertStmt = database
                    .compileStatement("INSERT OR REPLACE INTO alert_counts(alert_count, type, userID, serverID) VALUES (?, ?, ?, ?)");
        }

        insertStmt.bindLong(1, count);
        insertStmt.bindString(2, alertType);
        insertStmt.bindLong(3, userID);
        insertStmt.bindLong(4, serverID);
        insertStmt.execute();
        insertStmt.close();
    }

    /**
     * Returns every stored announcement for the user on that server, in table order.
     */
    public Cursor getAllAnnouncementsForUser(Integer userID, Integer serverID) {
        String[] args = new String[]{Integer.toString(userID), Integer.toString(serverID)};
        String announcementsQuery = "SELECT * FROM user_announcements_alerts WHERE userID = ? AND serverID = ?";
        return database.rawQuery(announcementsQuery, args);
    }

    /**
     * Removes the user's announcements, for example before a fresh set is written.
     */
    public void deleteAllAnnouncementsForUser(Integer userID, Integer serverID) {
        SQLiteStatement stmt;

        stmt = database.compileStatement("DELETE FROM user_announcements_alerts WHERE userID = ? AND serverID = ?");
        stmt.bindLong(1, userID);
        stmt.bindLong(2, serverID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Returns every task alert for the user and server.
     */
    public Cursor getAllTasksForUser(Integer userID, Integer serverID) {
        String[] args = new String[]{Integer.toString(userID), Integer.toString(serverID)};
        String taskAlertQuery = "SELECT * FROM user_tasks_alerts WHERE userID = ? AND serverID = ?";
        return database.rawQuery(taskAlertQuery, args);

    }

    public void deleteAllTasksForUser(Integer userID, Integer serverID) {
        SQLiteStatement stmt;
        stmt = database.compileStatement("DELETE FROM user_tasks_alerts WHERE userID = ? AND serverID = ?");
        stmt.bindLong(1, userID);
        stmt.bindLong(2, serverID);
        stmt.execute();
        stmt.close();
    }

    /**
     * date() parses ISO-style text. A value it cannot parse gives NULL, which SQLite sorts as
     * smallest, so such rows come last in this descending order.
     */
    public Cursor getAllMessagesForUser(Integer userID, Integer serverID) {
        String[] args = new String[]{Integer.toString(userID), Integer.toString(serverID)};
        String getUserMessagesQuery = "SELECT * FROM user_messages_alerts WHERE userID = ? AND serverID = ? ORDER BY date(messageDate) DESC";
        return database.rawQuery(getUserMessagesQuery, args);
    }

    public void deleteAllMessagesForUser(Integer userID, Integer serverID) {
        SQLiteStatement stmt;

        stmt = database.compileStatement("DELETE FROM user_messages_alerts WHERE userID = ? AND serverID = ?");
        stmt.bindLong(1, userID);
        stmt.bindLong(2, serverID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Looks the assessment up by its local _id, not by AssessmentID. Returns the learner ID as
     * text, or the empty string when there is no match.
     */
    public String getLearnerIdFromAssessment(String assessmentID, String serverID) {
        String LearnerID = "";
        String fileArgs[] = new String[]{assessmentID, serverID};
        String getLearnerIDQuery = "SELECT a.learner_ID FROM assessments a WHERE a._id = ? AND a.serverID = ? ";
        Cursor getID = database.rawQuery(getLearnerIDQuery, fileArgs);
        if (getID.getCount() > 0) {
            getID.moveToFirst();

            LearnerID = getID.getString(getID.getColumnIndex("learner_ID"));
        }
        getID.close();

        return LearnerID;
    }

    /**
     * Returns -1 when the server key is unknown. The value goes through a string before parseInt,
     * so the stored _id must be a plain integer.
     */
    public int returnServerIdFromKey(String serverKey) {
        String[] serverArg = new String[]{serverKey};
        String serverQuery = "SELECT os._id FROM onefile_servers os WHERE os.serverKey = ?";
        Cursor ID = database.rawQuery(serverQuery, serverArg);
        String srvID = "-1";
        if (ID.getCount() > 0) {
            ID.moveToFirst();
            srvID = ID.getString(ID.getColumnIndex("_id"));
        }
        ID.close();
        return Integer.parseInt(srvID);
    }

    /**
     * Returns the empty string when no server row has this _id.
     */
    public String getServerKeyFromServerID(String serverID) {
        String[] serverArg = new String[]{serverID};
        String serverQuery = "SELECT os.serverKey FROM onefile_servers os WHERE os._id = ?";
        Cursor ID = database.rawQuery(serverQuery, serverArg);
        String serverKey = "";
        if (ID.getCount() > 0) {
            ID.moveToFirst();
            serverKey = ID.getString(ID.getColumnIndex("serverKey"));
        }
        ID.close();
        return serverKey;
    }

    /**
     * CONFLICT_REPLACE on (keychainID, keychainAccountID, OneFilePortalID) replaces the whole
     * earlier row. Any column not put here becomes null in the new row.
     */
    public void insertKeychainAccount(String keychainID, String keychainAccountID, String ServerKey, String OneFileUserID, String GroupID, String Alias, String accessToken, Integer oneFilePortalID) {
        ContentValues args = new ContentValues();
        args.put("keychainID", keychainID);
        args.put("keychainAccountID", keychainAccountID);
        args.put("ServerKey", ServerKey);
        args.put("OneFileUserID", OneFileUserID);
        args.put("GroupID", GroupID);
        args.put("Alias", Alias);
        args.put("access_token", accessToken);
        args.put("OneFilePortalID", oneFilePortalID);
        database.insertWithOnConflict("keychain_accounts", null, args, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Compares password with the stored column directly. The caller must pass the hash as
     * insertKeychain stored it, not the plain text.
     */
    public Cursor getEmailKeychain(String email, String password) {
        String MY_QUERY = "SELECT * FROM keychains WHERE email = ? AND password = ?";
        String[] args = new String[]{email,password};
        return  database.rawQuery(MY_QUERY,args);
    }

    /**
     * Matches on email only. If several portals hold the same email, the salt from the first
     * returned row is used.
     */
    public String getUserKeychainSalt(String username) {
        String Salt = "";
        String passwordSaltQuery = "SELECT passwordSalt FROM keychains WHERE email = ?";
        String[] args = new String[]{username};
        Cursor SaltCursor = database.rawQuery(passwordSaltQuery, args);

        if (SaltCursor.getCount() > 0) {
            SaltCursor.moveToFirst();
            Salt = SaltCursor.getString(SaltCursor.getColumnIndex("passwordSalt"));
        }
        SaltCursor.close();
        return Salt;
    }

    /**
     * Upsert in two statements. INSERT OR IGNORE creates the row if (keychainID, OneFilePortalID)
     * is new. The UPDATE then writes either the credentials or, when a token is given, only the
     * token. Both statements use the same hash and this instance's salt.
     */
    public void insertKeychain(String keychainID, String email, String password,String OneFilePortalID, String facebookToken) {

        SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO keychains(keychainID, email, password, passwordSalt, OneFilePortalID, facebookToken ) VALUES (?, ?, ?, ?, ?, ?)");
        String securePassword = setPassword(password);
        SQLiteStatement stmt2;
        // facebookToken must be non-null. Pass the empty string for none, because equals is called
        // on it and it is also bound into the insert.
        if (facebookToken.equals("")) {
            stmt2 = database.compileStatement("UPDATE keychains SET email=?, password=?, passwordSalt=? WHERE keychainID=? AND OneFilePortalID=?");
            stmt2.bindString(1, email);
            stmt2.bindString(2, securePassword);
            stmt2.bindString(3, passwordSalt);

            stmt2.bindString(4, keychainID);
            stmt2.bindString(5, OneFilePortalID);
        } else {
            stmt2 = database.compileStatement("UPDATE keychains SET facebookToken=? WHERE keychainID=? AND OneFilePortalID=?");
            stmt2.bindString(1, facebookToken);
            stmt2.bindString(2, keychainID);
            stmt2.bindString(3, OneFilePortalID);
        }

        stmt.bindString(1, keychainID);


        stmt.bindString(2, email);
        stmt.bindString(3, securePassword);
        stmt.bindString(4, passwordSalt);
        stmt.bindString(5, OneFilePortalID);
        stmt.bindString(6, facebookToken);

        // The insert runs first so that the UPDATE has a row to change when the keychain is new.
        // For an existing row the insert is ignored and only the UPDATE takes effect.
        stmt.execute();
        // Execute second query
        stmt2.execute();


        stmt.close();
        stmt2.close();
    }

    /**
     * Lists the email of every stored keychain.
     */
    public Cursor getEmailDetails() {
        String MY_QUERY = "SELECT k.email FROM keychains k";
        return database.rawQuery(MY_QUERY, null);
    }

    /**
     * Ordered by ServerKey and then Alias, so accounts on one server appear together.
     */
    public Cursor getKeychainAccounts(String keychainID) {
        String MY_QUERY = "SELECT * FROM keychain_accounts WHERE keychainID = ? ORDER BY ServerKey ASC, Alias ASC";
        String[] args = new String[]{keychainID};
        return database.rawQuery(MY_QUERY, args);
    }

    /**
     * Matches TemplateID on every server.
     */
    public Cursor selectTemplatesNameUsingTemplateID(Integer templateID) {
        String MY_QUERY = "SELECT Title FROM assessment_templates WHERE TemplateID = ?";
        String[] args = new String[]{templateID.toString()};
        return database.rawQuery(MY_QUERY, args);
    }

    /**
     * Despite the parameter name, the value is matched against formID.
     */
    public Cursor selectQuestionNameUsingQuestionID(Integer questionID) {
        String MY_QUERY = "SELECT * FROM tbl_question_form WHERE formID = ?";
        String[] args = new String[]{questionID.toString()};
        return database.rawQuery(MY_QUERY, args);
    }

    public Cursor selectQuestionFormIDTitle(Integer learnerID) {
        // DISTINCT removes repeats, since one form reaches a learner through many questions and
        // criteria. Only forms with at least one question tied to one of the learner's rules are
        // returned.
        String MY_QUERTY = "SELECT DISTINCT QF._id, QF.formID, QF.formTitle " +
                "FROM  tbl_question_form QF " +
                "INNER JOIN tbl_question WQBank ON WQBank.formID=QF.formID " +
                "INNER JOIN tbl_question_x_criteria WQC ON WQC.QuestionID=WQBank.QuestionID " +
                "INNER JOIN learner_rules lrules ON lrules.RuleID=WQC.RuleID " +
                "WHERE lrules.learner_ID = ?";

        String[] parmas = new String[]{Integer.toString(learnerID)};

        return database.rawQuery(MY_QUERTY, parmas);
    }

    /**
     * The template ID is matched against formID in the question table.
     */
    public Cursor selectQuestionsForAssessmentPlanTask(Integer templateID, Integer serverID) {
        String MY_QUERY = "SELECT * FROM tbl_question WHERE formID = ? AND serverID = ?";
        String[] args = new String[]{templateID.toString(), serverID.toString()};
        return database.rawQuery(MY_QUERY, args);
    }

    public Cursor selectTemplatesForAssessmentPlanTask(Integer methodID) {
        // The learner_rules join keeps only templates with at least one rule present in
        // learner_rules. No learner filter applies, so rules of any learner count.
        String MY_QUERY = "SELECT DISTINCT assessment_templates.* FROM assessment_templates " +
                "INNER JOIN assessment_template_rules ON  assessment_templates.TemplateID = assessment_template_rules.TemplateID INNER JOIN " +
                "learner_rules ON assessment_template_rules.RuleID = learner_rules.RuleID " +
                "WHERE assessment_templates.PrimaryMethodID = ?";
        String[] args = new String[]{methodID.toString()};
        return database.rawQuery(MY_QUERY, args);
    }

    public Cursor getPerCriteriaEvidenceForAssessment(String assessmentID, String serverID, String ruleID) {
        // Returns full evidence rows joined to their per-rule links for one local assessment,
        // server and rule.
        String evidenceQuery = "SELECT * from evidence INNER JOIN assessment_rules_evidence ON evidence._id = assessment_rules_evidence.EvidenceID WHERE assessment_rules_evidence.Assessment_mobileID = ? AND assessment_rules_evidence.server = ? AND assessment_rules_evidence.RuleID = ?";

        String fileArgs[] = new String[]{assessmentID, serverID, ruleID};

        return database.rawQuery(evidenceQuery, fileArgs);
    }

    public Cursor fetchTemplateCriteriaForLearner(String TemplateID, Integer serverID, Integer learnerID) {
        // Returns criteria of one template that the learner has, through the learner's units and
        // standards. Every table is pinned to the same server.
        String MY_QUERY = "SELECT DISTINCT rules.Description, learner_rules.*, learner_units.StandardID FROM rules " +
                "INNER JOIN learner_rules ON  rules.RuleID = learner_rules.RuleID " +
                "INNER JOIN assessment_template_rules ON rules.RuleID = assessment_template_rules.RuleID " +
                "INNER JOIN learner_units ON rules.UnitID = learner_units.UnitID " +
                "INNER JOIN  learner_standards ON learner_units.StandardID = learner_standards.StandardID " +
                "WHERE learner_rules.learner_ID = ? " +
                "AND learner_rules.serverID = ? " +
                "AND learner_rules.UnitID = learner_units.UnitID " +
                "AND assessment_template_rules.TemplateID = ? " +
                "AND assessment_template_rules.server = ? " +
                "AND learner_units.serverID = ? " +
                "AND learner_standards.learner_ID = ? " +
                "AND learner_standards.serverID = ? " +
                "AND rules.serverID = ?";

        // The order follows the placeholders: learner, server, template, then server for the
        // template rules, server for units, learner and server for standards, and server for
        // rules.
        String[] args = new String[]{Integer.toString(learnerID), Integer.toString(serverID), TemplateID, Integer.toString(serverID), Integer.toString(serverID), Integer.toString(learnerID), Integer.toString(serverID), Integer.toString(serverID)};
        return database.rawQuery(MY_QUERY, args);
    }

    /**
     * Returns every template row with this ID, across servers.
     */
    public Cursor selectTemplateFromID(String templateID) {
        String assessmentTemplateQuery = "SELECT * FROM assessment_templates WHERE TemplateID = ?";
        String[] args = new String[]{templateID};
        return database.rawQuery(assessmentTemplateQuery, args);
    }

    /**
     * Returns the Description of the first matching method, or the empty string when there is
     * none.
     */
    public String getMethodFromID(String ID, Integer serverID) {
        String assessmentMethodQuery = "SELECT * FROM assessment_methods WHERE method_ID = ? AND serverID = ?";

        String[] args = new String[]{ID, Integer.toString(serverID)};
        Cursor MethodID = database.rawQuery(assessmentMethodQuery, args);
        String Method = "";
        if (MethodID.getCount() > 0) {
            MethodID.moveToFirst();
            Method = MethodID.getString(MethodID.getColumnIndex("Description"));
        }
        MethodID.close();
        return Method;
    }

    /**
     * Same guarded column addition as openDatabase's early block. Any failure is only logged.
     */
    public void addMethodIdColumnToAssessmentTable() {
        try {
            if (!checkColumnExists("MethodID", "assessments")) {
                String addColumn2 = "ALTER TABLE assessments ADD COLUMN MethodID integer";
                database.execSQL(addColumn2);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error!");
        }
    }

    /**
     * Returns the stored salt for the user's row, or the empty string when no row matches username
     * and server.
     */
    public String getUserSalt(String username, Integer serverID, Integer userType) {
        String Salt = "";
        String passwordSaltQuery = "SELECT passwordSalt FROM " + ((userType == User.ASSESSOR) ? "assessor" : "learner") + " WHERE username = ? AND serverID = ?";
        String[] args = new String[]{username, Integer.toString(serverID)};
        Cursor SaltCursor = database.rawQuery(passwordSaltQuery, args);

        if (SaltCursor.getCount() > 0) {
            SaltCursor.moveToFirst();
            Salt = SaltCursor.getString(SaltCursor.getColumnIndex("passwordSalt"));
        }
        SaltCursor.close();
        return Salt;
    }

    // hash password
    public String setPassword(String password) {
        // On API level 9 and above, the result is the SHA-256 of the password followed by this
        // instance's 128-character salt, as 64 lowercase hex characters. For example, a
        // 3-character password hashes 131 characters of input. Below that level, the password is
        // returned unchanged.
        if (Build.VERSION.SDK_INT >= 9) {
            password = new String(Hex.encodeHex(DigestUtils.sha256(password + this.passwordSalt)));
        }
        return password;
    }

    /**
     * Writes with CONFLICT_REPLACE on (centre_ID, method_ID, serverID). The result is the new row
     * ID, or -1 if the insert fails.
     */
    public long createAssessmentMethod(Integer methodID, String Description, String IVColor, String Ref, Integer MethodOverrideCriteria, Integer centreID, Integer serverID, Integer SupportMethod, String MethodCategoryID, Integer LearnerStart) {
        ContentValues initialValues = createAssessmentMethodContentValues(methodID, Description, IVColor, Ref, MethodOverrideCriteria, centreID, serverID, SupportMethod, MethodCategoryID, LearnerStart);
        return database.insertWithOnConflict("assessment_methods", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void createClassMethod(Integer classID, Integer methodID, Integer serverID) {
        // INSERT OR REPLACE on (classroomID, methodID, server) makes a repeat call leave a single
        // row.
        String sql = "INSERT OR REPLACE INTO classroom_methods(classroomID, methodID,server) VALUES(?, ?, ?)";
        SQLiteStatement stmt = database.compileStatement(sql);
        stmt.bindLong(1, classID);
        stmt.bindLong(2, methodID);
        stmt.bindLong(3, serverID);
        stmt.execute();
        stmt.close();
    }

    /**
     * Exposes the raw handle. Code using it shares this adapter's connection and state.
     */
    public SQLiteDatabase getDB() {
        return this.database;
    }

    /**
     * The stored domain wins. The switch is used only when no row exists for the ID.
     */
    public String getServerDomainFromServerID(Integer serverID) {
        String strDomain = "";
        String[] args = new String[]{Integer.toString(serverID)};
        String strReadServerRecordSQL = "SELECT domain FROM onefile_servers WHERE _id = ?";

        Cursor curServerDomain = database.rawQuery(strReadServerRecordSQL, args);
        if (curServerDomain.getCount() > 0) {
            curServerDomain.moveToFirst();

            strDomain = curServerDomain.getString(curServerDomain.getColumnIndex("domain"));
        } else {
            // IDs 0 to 5 map to fixed domains. Any other ID has no case here, so the result stays
            // the empty string.
            switch (serverID) {
                case 0:
                    strDomain = "https://ws.example";
                    break;
                case 1:
                    strDomain = "https://ws2.example";
                    break;
                case 2:
                    strDomain = "https://ws3.example";
                    break;
                case 3:
                    strDomain = "https://wsuat1.example";
                    break;
                case 4:
                    strDomain = "https://wsbeta.example";
                    break;
                case 5:
                    strDomain = "https://wsuat2.example";
                    break;
            }
        }
        curServerDomain.close();
        return strDomain;
    }

    /**
     * Reads the website column, which migrateVersion3 adds. On a file without that column the
     * query throws. When no row exists, IDs 0 to 4 have fixed values, and the default covers every
     * other ID.
     */
    public String getServerWebsiteFromServerID(Integer serverID) {
        String strDomain;

        System.out.println("SERVER ID = " + serverID);

        String[] args = new String[]{Integer.toString(serverID)};
        String strReadServerRecordSQL = "SELECT website FROM onefile_servers WHERE _id = ?";
        Cursor curServerDomain = database.rawQuery(strReadServerRecordSQL, args);
        if (curServerDomain.getCount() > 0) {
            curServerDomain.moveToFirst();

            strDomain = curServerDomain.getString(curServerDomain.getColumnIndex("website"));
        } else {
            switch (serverID) {
                case 0:
                    strDomain = "live.example";
                    break;
                case 1:
                    strDomain = "http://www2.example";
                    break;
                case 2:
                    strDomain = "www3.example";
                    break;
                case 3:
                    strDomain = "webuat.example";
                    break;
                case 4:
                    strDomain = "www5.example";
                    break;
                default:
                    strDomain = "live.example";

            }
        }
        curServerDomain.close();
        return strDomain;
    }

    /**
     * Same lookup as getServerWebsiteFromServerID, apart from that method's console print. Only
     * the fallback values differ: these include a scheme.
     */
    public String getServerWebsiteFromServerWithServerKey(Integer serverID) {
        String strDomain;

        String[] args = new String[]{Integer.toString(serverID)};
        String strReadServerRecordSQL = "SELECT website FROM onefile_servers WHERE _id = ?";
        Cursor curServerDomain = database.rawQuery(strReadServerRecordSQL, args);
        if (curServerDomain.getCount() > 0) {
            curServerDomain.moveToFirst();

            strDomain = curServerDomain.getString(curServerDomain.getColumnIndex("website"));
        } else {
            switch (serverID) {
                case 0:
                    strDomain = "http://live.example";
                    break;
                case 1:
                    strDomain = "http://www2.example";
                    break;
                case 2:
                    strDomain = "http://www3.example";
                    break;
                case 3:
                    strDomain = "https://app-webuat.example";
                    break;
                case 4:
                    strDomain = "http://www5.example";
                    break;
                default:
                    strDomain = "http://live.example";

            }
        }
        curServerDomain.close();
        return strDomain;
    }

    public Cursor fetchDraftEvidence(String DraftID, Integer serverID) {
        String[] args = new String[]{DraftID, Integer.toString(serverID)};
        // Implicit join of evidence with assessment_evidence for one local assessment and server.
        String MY_QUERY = "SELECT * FROM evidence, assessment_evidence WHERE assessment_evidence.Evidence_id=evidence._id AND assessment_evidence.Assessment_id = ? AND assessment_evidence.serverID = ?";
        return database.rawQuery(MY_QUERY, args);
    }

    public Cursor fetchDraftCriteria(String DraftID, Integer serverID) {
        String[] args = new String[]{DraftID, Integer.toString(serverID)};
        // Only the rules side is filtered by server. Assessment links are matched on Assessment_id
        // alone.
        String MY_QUERY = "SELECT * FROM rules R INNER JOIN assessment_rules AR ON AR.RuleID = R.RuleID WHERE AR.Assessment_id = ? AND R.serverID = ?";
        return database.rawQuery(MY_QUERY, args);
    }

    /**
     * Clears an assessment's secondary methods, so a new set can be written without leftovers.
     */
    public void deleteAssessmentSecondaryMethods(Integer AssessmentID, Integer serverID) {
        SQLiteStatement stmt = database.compileStatement("DELETE FROM assessment_secondary_methods WHERE Assessment_id= ? AND serverID= ?");
        stmt.bindLong(1, AssessmentID);
        stmt.bindLong(2, serverID);
        stmt.execute();
        stmt.close();
    }


    /**
     * Returns the raw secondary-method rows without joining method details.
     */
    public Cursor fetchDraftSecondaryEvidence(String DraftID, Integer serverID) {
        String[] args = new String[]{DraftID, Integer.toString(serverID)};
        String MY_QUERY = "SELECT * FROM assessment_secondary_methods WHERE assessment_secondary_methods.Assessment_id = ? AND serverID = ?";
        return database.rawQuery(MY_QUERY, args);
    }

    /**
     * Filters on the template table's server column.
     */
    public Cursor fetchTemplateSecondaryEvidence(String templateID, Integer serverID) {
        String[] args = new String[]{templateID, serverID.toString()};
        String MY_QUERY = "SELECT * FROM assessment_template_secondary_methods atsm WHERE atsm.templateID = ? AND atsm.server = ?";
        return database.rawQuery(MY_QUERY, args);
    }

    public Cursor fetchDraftSecondaryMethods(String DraftID, Integer serverID) {
        String[] args = new String[]{DraftID, Integer.toString(serverID)};
        // Assessment_method_description is compared with method_ID, so rows this returns hold a
        // method ID in that column. Only assessment_methods is filtered by server.
        String MY_QUERY = "SELECT * FROM assessment_secondary_methods, assessment_methods WHERE assessment_secondary_methods.Assessment_id = ? AND assessment_secondary_methods.Assessment_method_description=assessment_methods.method_ID AND assessment_methods.serverID = ?";
        return database.rawQuery(MY_QUERY, args);
    }

    /**
     * Restricts the assessment's secondary methods to those linked to this user in the table for
     * their user type, all on one server.
     */
    public Cursor fetchSecondaryMethodsForAssessmentSync(String DraftID, Integer serverID, User user) {
        String methodTable;
        if (user.userType == User.ASSESSOR) {
            methodTable = "assessor_assessment_methods";
        } else {
            methodTable = "learner_assessment_methods";
        }
        // Order follows the placeholders: assessment, server for the user-method table, user's
        // server-side ID, then server for the method table.
        String[] args = new String[]{DraftID, Integer.toString(serverID), Integer.toString(user.oneFileID), Integer.toString(serverID)};
        String MY_QUERY = "SELECT * FROM assessment_methods INNER JOIN assessment_secondary_methods ON assessment_methods.method_ID = assessment_secondary_methods.Assessment_method_description " +
                "INNER JOIN " + methodTable + " ON assessment_methods.method_ID = " + methodTable + ".method_ID " +
                "WHERE assessment_secondary_methods.Assessment_id = ? AND " + methodTable + ".serverID = ? AND " + methodTable + ".user_ID = ? AND assessment_methods.serverID = ?";

        return database.rawQuery(MY_QUERY, args);
    }

    /**
     * Learners get methods allowed in their classroom with LearnerStart 1 and category 1.
     * Assessors get methods linked to them in the classroom, and showWQMethod adds category 2.
     * supportMethod 0 excludes support methods in both branches. Results are ordered by
     * Description.
     */
    public Cursor fetchPrimaryAssessmentMethods(Integer userType, Integer assessorID, Integer serverID, Integer centre_ID, Integer classroomID, Boolean showWQMethod) {
        String MY_QUERY;
        String[] args;
        if (userType == User.LEARNER) { //Learner
            // Order follows the placeholders: classroom, centre, method server, classroom-method
            // server.
            args = new String[]{Integer.toString(classroomID), Integer.toString(centre_ID), Integer.toString(serverID), Integer.toString(serverID)};
            MY_QUERY = "SELECT assessment_methods._id, assessment_methods.method_ID, assessment_methods.Description, assessment_methods.MethodCategoryID, assessment_methods.LearnerStart FROM assessment_methods " +
                    "INNER JOIN classroom_methods ON assessment_methods.method_ID = classroom_methods.methodID " +
                    "WHERE assessment_methods.supportMethod = 0  AND classroom_methods.classroomID = ? AND assessment_methods.centre_ID = ? AND LearnerStart = 1 AND MethodCategoryID = 1 AND assessment_methods.serverID = ? AND classroom_methods.server = ? " +
                    "ORDER BY Description";
        } else { //Assessor
            String wqFilter = (showWQMethod) ? "(MethodCategoryID = 1 OR MethodCategoryID = 2)" : "MethodCategoryID = 1";
            // Order follows the placeholders: classroom, assessor-method server, assessor, centre,
            // method server, classroom-method server.
            args = new String[]{Integer.toString(classroomID), Integer.toString(serverID), Integer.toString(assessorID), Integer.toString(centre_ID), Integer.toString(serverID), Integer.toString(serverID)};
            MY_QUERY = "SELECT assessment_methods._id, assessment_methods.method_ID, assessment_methods.Description, assessment_methods.MethodCategoryID, assessment_methods.LearnerStart FROM assessment_methods " +
                    "INNER JOIN classroom_methods ON assessment_methods.method_ID = classroom_methods.methodID " +
                    "INNER JOIN assessor_assessment_methods ON assessment_methods.method_ID = assessor_assessment_methods.method_ID " +
                    "WHERE assessment_methods.supportMethod = 0 AND classroom_methods.classroomID = ? AND " +
                    "assessor_assessment_methods.serverID = ? AND " +
                    "assessor_assessment_methods.user_ID = ? AND " +
                    "assessment_methods.centre_ID = ? AND " + wqFilter + " " +
                    "AND assessment_methods.serverID = ? AND classroom_methods.server = ?" +
                    " ORDER BY Description";
        }
        return database.rawQuery(MY_QUERY, args);
    }

    /**
     * Matches Description across every server and centre, and returns the first match's method_ID.
     * Returns 0 when nothing matches.
     */
    public Integer getTaskMethodID(String description) {

        String methodQuery = "SELECT am.method_ID FROM assessment_methods am WHERE am.Description = ?";
        String[] args = new String[]{description};

        Cursor methodIDs = database.rawQuery(methodQuery, args);
        Integer methodID = 0;
        if (methodIDs.getCount() > 0) {
            methodIDs.moveToFirst();
            methodID = methodIDs.getInt(methodIDs.getColumnIndex("method_ID"));
        }

        methodIDs.close();

        return methodID;
    }

    /**
     * supportMethod picks support or non-support methods. The rest of the filter mirrors the
     * assessor branch of fetchPrimaryAssessmentMethods, restricted to category 1, with the
     * user-method table chosen by user type.
     */
    public Cursor fetchSecondaryAssessmentMethods(Integer userID, Integer serverID, Integer centre_ID, Integer classroomID, Integer userType, Integer supportMethod) {
        String methodTable;
        String[] args;
        if (userType == User.ASSESSOR) {
            methodTable = "assessor_assessment_methods";
        } else {
            methodTable = "learner_assessment_methods";
        }
        // Order follows the placeholders: supportMethod, classroom, user-method server, user,
        // centre, method server, classroom-method server.
        args = new String[]{Integer.toString(supportMethod), Integer.toString(classroomID), Integer.toString(serverID), Integer.toString(userID), Integer.toString(centre_ID), Integer.toString(serverID), Integer.toString(serverID)};
        String MY_QUERY = "SELECT assessment_methods.* FROM assessment_methods INNER JOIN classroom_methods ON assessment_methods.method_ID = classroom_methods.methodID " +
                "INNER JOIN " + methodTable + " ON assessment_methods.method_ID = " + methodTable + ".method_ID " +
                "WHERE assessment_methods.supportMethod = ?  AND classroom_methods.classroomID = ? AND " + methodTable + ".serverID = ? AND " + methodTable + ".user_ID = ? AND " +
                "assessment_methods.centre_ID = ? AND MethodCategoryID = 1 AND assessment_methods.serverID = ? AND classroom_methods.server = ? " +
                "ORDER BY Description";

        return database.rawQuery(MY_QUERY, args);
    }

    public Cursor fetchAssessmentMethodsForClass(Integer classID, Integer serverID, Integer centre_ID) {
        // DISTINCT removes repeats when a method is linked to the class more than once.
        String MY_QUERY = "SELECT DISTINCT AM.* FROM assessment_methods AM INNER JOIN classroom_methods CRM ON CRM.methodID=AM.method_ID WHERE CRM.classroomID = ? AND AM.serverID = ? AND AM.centre_ID= ? ORDER BY AM.Description";
        String[] args = new String[]{Integer.toString(classID), Integer.toString(serverID), Integer.toString(centre_ID)};
        return database.rawQuery(MY_QUERY, args);
    }

    /**
     * Builds the row for createAssessmentMethod. Columns not put here are null in the replaced
     * row.
     */
    private ContentValues createAssessmentMethodContentValues(Integer methodID, String Description, String IVColor, String Ref, Integer MethodOverrideCriteria, Integer centreID, Integer serverID, Integer SupportMethod, String MethodCategoryID, Integer LearnerStart) {
        ContentValues values = new ContentValues();
        values.put("method_ID", methodID);
        values.put("centre_ID", centreID);
        values.put("Description", Description);
        values.put("IVColor", IVColor);
        values.put("Ref", Ref);
        values.put("serverID", serverID);
        values.put("supportMethod", SupportMethod);
        values.put("LearnerStart", LearnerStart);
        values.put("MethodCategoryID", MethodCategoryID);
        return values;
    }

    /**
     * Version-3 schema work, run both on upgrade and from createTables. Table creation before the
     * try block is idempotent. Inside the try, the first throwing statement skips the rest of that
     * block and is only printed. The server rows, the evidence scan and the employer table after
     * it still run.
     */
    private void migrateVersion3() {
        System.out.println("UPDATING TO NOMAD DATABASE VESION 3");
        String assessmentPlans = "CREATE TABLE IF NOT EXISTS assessment_plans (_id integer primary key autoincrement,";
        assessmentPlans += " title text,";
        assessmentPlans += " date_set text,";
        assessmentPlans += " date_of_next_plan text,";
        assessmentPlans += " visit_type integer,";
        assessmentPlans += " assessor_feedback text,";
        assessmentPlans += " assessor_feedback_id integer,";
        assessmentPlans += " learner_feedback_id integer,";
        assessmentPlans += " learner_feedback text,";
        assessmentPlans += " issues_arising text,";
        assessmentPlans += " server_id integer not null,";
        assessmentPlans += " outcome_id integer not null,";
        assessmentPlans += " assessor_signature text,";
        assessmentPlans += " learner_signature text,";
        assessmentPlans += " status integer default 0,";
        assessmentPlans += " assessorID integer not null,";
        assessmentPlans += " learnerID integer not null,";
        assessmentPlans += " assessor_name text,";
        assessmentPlans += " learner_name text,";
        assessmentPlans += " assessor_sign_date text,";
        assessmentPlans += " learner_sign_date text,";
        assessmentPlans += " onefile_id integer,";
        assessmentPlans += " template_id integer,";
        assessmentPlans += " sync integer default 0,";
        assessmentPlans += " mobileVisitID integer,";
        assessmentPlans += " modeID integer not null)";
        database.execSQL(assessmentPlans);

        String assessmentPlansTasks = "CREATE TABLE IF NOT EXISTS assessment_plan_tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        assessmentPlansTasks += " plan_id INTEGER NOT NULL,";
        assessmentPlansTasks += " primary_assessment_method INTEGER,";
        assessmentPlansTasks += " selected_units_elements text,";
        assessmentPlansTasks += " assessment_template_id INTEGER,";
        assessmentPlansTasks += " assessment_template_standard_id INTEGER,";
        assessmentPlansTasks += " evidence_type_id INTEGER,";
        assessmentPlansTasks += " question_bank_id INTEGER,";
        assessmentPlansTasks += " description text,";
        assessmentPlansTasks += " unit_out_comes text,";
        assessmentPlansTasks += " server_id INTEGER NOT NULL,";
        assessmentPlansTasks += " onefile_id integer,";
        assessmentPlansTasks += " type_id integer,";
        assessmentPlansTasks += " hidden integer,";
        assessmentPlansTasks += " unit_ids text,";
        assessmentPlansTasks += " element_ids text,";
        assessmentPlansTasks += " learner_id integer,";
        assessmentPlansTasks += " assessor_id integer,";
        assessmentPlansTasks += " startedByID integer,";
        assessmentPlansTasks += " datStart datetime,";
        assessmentPlansTasks += " datDue datetime,";
        assessmentPlansTasks += " action text)";
        database.execSQL(assessmentPlansTasks);

        String assessmentPlantasksUnits = "CREATE TABLE IF NOT EXISTS assessment_plan_tasks_units (_id INTEGER AUTO_INCREMENT,";
        assessmentPlantasksUnits += " task_id integer not null, unit_id integer not null, server_id integer not null, PRIMARY KEY (task_id, unit_id))";
        database.execSQL(assessmentPlantasksUnits);

        String assessmentPlantasksElements = "CREATE TABLE IF NOT EXISTS assessment_plan_tasks_elements (_id INTEGER AUTO_INCREMENT,";
        assessmentPlantasksElements += " task_id integer not null, element_id integer not null, server_id integer not null, PRIMARY KEY (task_id, element_id))";
        database.execSQL(assessmentPlantasksElements);

        String assessmentPlanEvidence = "CREATE TABLE IF NOT EXISTS assessment_plan_evidence (_id INTEGER AUTO_INCREMENT,";
        assessmentPlanEvidence += " plan_id integer not null, evidence_id integer not null, server_id integer not null, PRIMARY KEY (plan_id, evidence_id))";
        database.execSQL(assessmentPlanEvidence);

        String questionBanks = "CREATE TABLE IF NOT EXISTS question_banks (_id INTEGER AUTO_INCREMENT, title text, PRIMARY KEY (_id))";
        database.execSQL(questionBanks);

        String assessmentPlanOutcomes = "CREATE TABLE IF NOT EXISTS assessment_plan_outcomes (_id INTEGER AUTO_INCREMENT,";
        assessmentPlanOutcomes += " server_id integer not null, outcome_id integer not null, centre_id integer not null, ";
        assessmentPlanOutcomes += "description text, PRIMARY KEY (server_id, outcome_id, centre_id))";
        database.execSQL(assessmentPlanOutcomes);

        // This CREATE has no IF NOT EXISTS. It goes through runSQL, so on a file that already has
        // the table the error is logged and ignored.
        String assessmentPlanTemplates = "CREATE TABLE assessment_plan_templates (_id integer primary key autoincrement , ";
        assessmentPlanTemplates += "title text, template_name text, onefile_id integer, assessorID integer, server_id integer, issues_arising text, feedback_all_learners text)";
        runSQL(assessmentPlanTemplates);

        String assessmentPlantasksTemplate = "CREATE TABLE IF NOT EXISTS assessment_plan_task_templates (_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        assessmentPlantasksTemplate += " plan_id INTEGER NOT NULL,";
        assessmentPlantasksTemplate += " primary_assessment_method INTEGER,";
        assessmentPlantasksTemplate += " selected_units_elements text,";
        assessmentPlantasksTemplate += " assessment_template_id INTEGER,";
        assessmentPlantasksTemplate += " evidence_type_id INTEGER,";
        assessmentPlantasksTemplate += " question_bank_id INTEGER,";
        assessmentPlantasksTemplate += " description text,";
        assessmentPlantasksTemplate += " unit_out_comes text,";
        assessmentPlantasksTemplate += " server_id INTEGER NOT NULL,";
        assessmentPlantasksTemplate += " onefile_id integer,";
        assessmentPlantasksTemplate += " type_id integer)";
        database.execSQL(assessmentPlantasksTemplate);

        String assessmentPlanEvidenceTemplates = "CREATE TABLE IF NOT EXISTS assessment_plan_evidence_templates (_id INTEGER AUTO_INCREMENT,";
        assessmentPlanEvidenceTemplates += " plan_id integer not null, evidence_id integer not null, server_id integer not null, PRIMARY KEY (plan_id, evidence_id))";
        database.execSQL(assessmentPlanEvidenceTemplates);

        String assessmentPlanOutcomeTemplates = "CREATE TABLE IF NOT EXISTS assessment_plan_outcome_templates (_id INTEGER AUTO_INCREMENT,";
        assessmentPlanOutcomeTemplates += " server_id integer not null, outcome_id integer not null, centre_id integer not null, ";
        assessmentPlanOutcomeTemplates += "description text, PRIMARY KEY (server_id, outcome_id, centre_id))";
        database.execSQL(assessmentPlanOutcomeTemplates);


        String assessmentPlanTemplateForms = "CREATE TABLE IF NOT EXISTS assessment_plan_template_forms (_id INTEGER AUTO_INCREMENT, ";
        assessmentPlanTemplateForms += "assessent_plan_template_id INTEGER, form_id INTEGER, server_id INTEGER, log_id INTEGER)";
        database.execSQL(assessmentPlanTemplateForms);


        // add new review tables


        String tbl_review = "CREATE TABLE IF NOT EXISTS tbl_review (_id integer primary key autoincrement , ";
        // Reviews are kept per local _id. review_id is the server-side value. sync defaults to 0.
        tbl_review += "review_id integer not null, ";
        tbl_review += "dat_review text, ";
        tbl_review += "learner_id integer not null, ";
        tbl_review += "assessor_id integer not null, ";
        tbl_review += "server_id integer not null, ";
        // review progress
        tbl_review += "actions text, ";
        tbl_review += "review text, ";
        tbl_review += "dat_scheduled_date text, ";
        tbl_review += "dat_start_date text, ";
        tbl_review += "progress integer, ";
        tbl_review += "status_id integer, ";
        tbl_review += "grade integer, ";
        // aln and asn start at -2 when not given.
        tbl_review += "aln integer default -2, ";
        tbl_review += "asn integer default -2, ";

        tbl_review += "assessor_feedback_id integer, ";
        tbl_review += "assessor_feedback text, ";
        tbl_review += "learner_feedback_id integer, ";
        tbl_review += "learner_feedback text, ";

        tbl_review += "assessor_signature text, ";
        tbl_review += "learner_signature text, ";

        tbl_review += "assessor_sign_date text, ";
        tbl_review += "learner_sign_date text,";
        tbl_review += "sync integer default 0, ";

        tbl_review += "owner_id integer, ";
        tbl_review += "employerID integer DEFAULT 0, ";
        tbl_review += "employer_name text, ";
        tbl_review += "employer_signature test, ";
        tbl_review += "employer_sign_date text, ";
        tbl_review += "employer_feedback_id integer DEFAULT 0, ";
        tbl_review += "employer_feedback text, ";
        tbl_review += "mobileVisitID integer)";
        database.execSQL(tbl_review);

        String tbl_review_unit = "CREATE TABLE IF NOT EXISTS tbl_review_unit (_id integer primary key autoincrement , ";
        tbl_review_unit += "reviewUnitID integer, comments text, local_review_id integer not null, ";
        tbl_review_unit += "unit_id integer, progress integer, grade integer, ";
        tbl_review_unit += "anticipation_date text, ";
        tbl_review_unit += "previous_progress integer, previous_grade integer, ";
        tbl_review_unit += "previous_increase integer, unit_review text, ";
        tbl_review_unit += "is_btec integer default(0))";
        database.execSQL(tbl_review_unit);

        String tbl_review_assessment = "CREATE TABLE IF NOT EXISTS tbl_review_assessment (_id integer primary key autoincrement , ";
        tbl_review_assessment += "local_review_id integer not null, ";
        tbl_review_assessment += "assessment_id integer, ";
        tbl_review_assessment += "review text)";
        database.execSQL(tbl_review_assessment);

        String tbl_review_unit_display = "CREATE TABLE IF NOT EXISTS tbl_review_unit_summary ";
        tbl_review_unit_display += "(local_review_id integer not null, unit_id integer, display text, ";
        tbl_review_unit_display += "serverID integer, ";
        tbl_review_unit_display += "PRIMARY KEY(local_review_id, unit_id, serverID))";
        database.execSQL(tbl_review_unit_display);

        String tbl_review_evidence = "CREATE TABLE IF NOT EXISTS tbl_review_evidence (_id integer primary key autoincrement, local_review_id integer not null, evidence_id integer)";
        database.execSQL(tbl_review_evidence);

        String tbl_review_forms = "CREATE TABLE IF NOT EXISTS tbl_review_forms (_id integer primary key autoincrement , ";
        tbl_review_forms += "form_id integer, ";
        tbl_review_forms += "log_id integer,";
        tbl_review_forms += "local_review_id integer not null, ";
        tbl_review_forms += "server_id integer NOT NULL DEFAULT 0)";
        database.execSQL(tbl_review_forms);

        String tbl_learner_forms = "CREATE TABLE IF NOT EXISTS tbl_review_learner_forms (_id INTEGER PRIMARY KEY AUTOINCREMENT, learner_id int NOT NULL, form_id int NOT NULL, server_id int NOT NULL DEFAULT 0)";
        database.execSQL(tbl_learner_forms);

        String tbl_action_plan_forms = "CREATE TABLE IF NOT EXISTS action_plan_forms (_id INTEGER PRIMARY KEY AUTOINCREMENT, form_id int NOT NULL, log_id int NOT NULL, assessment_plan_id int NOT NULL, server_id int NOT NULL DEFAULT 0)";
        database.execSQL(tbl_action_plan_forms);


        // custom forms

        String tbl_forms = "CREATE TABLE IF NOT EXISTS forms (_id INTEGER Primary Key AUTOINCREMENT, form_id Prmary Key NOT NULL, formXML text, server_id int NOT NULL DEFAULT 0, title text, publish_option_id integer DEFAULT -1, type_id integer DEFAULT 0, persistData integer DEFAULT 0)";
        // Custom form definitions with their XML. publish_option_id defaults to -1 and type_id to
        // 0.
        database.execSQL(tbl_forms);

        String tbl_logs = "CREATE TABLE IF NOT EXISTS logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_title text, log_id int, form_id int NOT NULL, logXML text, server_id int NOT NULL DEFAULT 0, name text, type_id int NOT NULL, publish_point_id int DEFAULT 0)";
        database.execSQL(tbl_logs);

        String tbl_form_x_learner = "CREATE TABLE IF NOT EXISTS learner_forms (_id INTEGER PRIMARY KEY AUTOINCREMENT, learner_id int NOT NULL, form_id int NOT NULL, server_id int NOT NULL DEFAULT 0)";
        database.execSQL(tbl_form_x_learner);


        // One value per key and centre, so the same key can differ between centres.
        String tbl_terminology = "CREATE TABLE IF NOT EXISTS terminology (key text, value text, centerID int, PRIMARY KEY(key, centerID));";
        database.execSQL(tbl_terminology);

        //written questions

        String a_write_question_feedback = "CREATE TABLE IF NOT EXISTS  tbl_question_x_form_x_assessment ";
        // Repeats definitions from createTables so that upgraded files gain these tables. IF NOT
        // EXISTS leaves fresh files unchanged.
        a_write_question_feedback += "(_id INTEGER AUTO_INCREMENT, ";
        a_write_question_feedback += "'formID' integer NOT NULL, ";
        a_write_question_feedback += "questionID integer, ";
        a_write_question_feedback += "localAssessmentID integer, ";
        a_write_question_feedback += "answer text, ";
        a_write_question_feedback += "savedAnswer text, ";
        a_write_question_feedback += "answerID text, ";
        a_write_question_feedback += "accepted integer, ";
        a_write_question_feedback += "serverID integer, ";
        a_write_question_feedback += "PRIMARY KEY(formID, questionID, localAssessmentID));";
        database.execSQL(a_write_question_feedback);

        String a_write_questions__reading_bank = "CREATE TABLE IF NOT EXISTS  tbl_question ";
        a_write_questions__reading_bank += "(_id INTEGER AUTO_INCREMENT, ";
        a_write_questions__reading_bank += "'formID' integer NOT NULL, ";
        a_write_questions__reading_bank += "questionID integer, ";
        a_write_questions__reading_bank += "questionText text, ";
        a_write_questions__reading_bank += "serverID integer NOT NULL, ";
        a_write_questions__reading_bank += "PRIMARY KEY(formID, questionID, serverID));";
        database.execSQL(a_write_questions__reading_bank);

        String a_write_questions_bank = "CREATE TABLE IF NOT EXISTS  tbl_question_form ";
        a_write_questions_bank += "(_id INTEGER AUTO_INCREMENT, ";
        a_write_questions_bank += "'formID' integer NOT NULL, ";
        a_write_questions_bank += "formTitle string, ";
        a_write_questions_bank += "serverID integer NOT NULL, ";
        a_write_questions_bank += "PRIMARY KEY(formID, serverID));";
        database.execSQL(a_write_questions_bank);

        // visits table V1.
        String tbl_visits = "CREATE TABLE IF NOT EXISTS tbl_visits (_id INTEGER PRIMARY KEY AUTOINCREMENT, visit_id integer NOT NULL, mobile_review_id integer NOT NULL, assessor_id integer NOT NULL, learner_id integer NOT NULL, datFrom datetime NOT NULL, datTo datetime NOT NULL, visitTypeId integer NOT NULL, strTitle text NOT NULL, strLocation text NOT NULL, bitSMSReminder integer NOT NULL DEFAULT(0), organisationID integer NOT NULL, bitAutoGenerated integer NOT NULL DEFAULT(0))";
        // Same tbl_visits definition as updateTo3_23 and updateTo3_25. Every column except the
        // optional flags is NOT NULL.
        database.execSQL(tbl_visits);


        // Adds the custom data form tables. Each is created only if missing.
        insertCustomDataFormTables();

        // Everything from here to the catch runs in order. If one statement throws, for example a
        // DROP of a table the file lacks, the remaining statements in this block are skipped.
        try {
            if (!checkColumnExists("website", "onefile_servers")) {
                String addWebsite = "ALTER TABLE onefile_servers ADD COLUMN website text";
                database.execSQL(addWebsite);
            }
            // keychain_accounts table

            if (!checkColumnExists("access_token", "keychain_accounts")) {
                String accessToken = "ALTER TABLE keychain_accounts ADD COLUMN access_token text";
                database.execSQL(accessToken);
            }

            // Dropping and recreating assessment_methods discards all its rows.
            database.execSQL("DROP TABLE assessment_methods");

            String a_methods = "CREATE TABLE IF NOT EXISTS  assessment_methods ";
            a_methods += "(centre_ID integer, ";
            a_methods += "method_ID integer , ";
            a_methods += "IVColor string, ";
            a_methods += "Description string, ";
            a_methods += "Ref string, ";
            a_methods += "OverrideCriteria integer, ";
            a_methods += "serverID integer, ";
            a_methods += "supportMethod integer, ";
            a_methods += "LearnerStart integer not null, ";
            a_methods += "_id INTEGER AUTO_INCREMENT, ";
            a_methods += "MethodCategoryID integer, ";
            a_methods += "PRIMARY KEY( centre_ID, method_ID, serverID));";
            database.execSQL(a_methods);

            //Updating written questions tables
            database.execSQL("DROP TABLE written_question_x_rule");
            String a_write_questions_criteria = "CREATE TABLE IF NOT EXISTS  tbl_question_x_criteria ";
            a_write_questions_criteria += "('QuestionID' integer NOT NULL, ";
            a_write_questions_criteria += "RuleID integer NOT NULL, ";
            a_write_questions_criteria += "serverID integer NOT NULL, ";
            a_write_questions_criteria += "PRIMARY KEY(QuestionID, RuleID, serverID));";
            database.execSQL(a_write_questions_criteria);

            if (!checkColumnExists("localActionTaskID", "assessments")) {
                String assessmentPlanOnAssessments = "ALTER TABLE assessments ADD COLUMN localActionTaskID integer default(0)";
                database.execSQL(assessmentPlanOnAssessments);
            }

            if (!checkColumnExists("hasStarted", "assessments")) {
                String assessmentHasStartedPlan = "ALTER TABLE assessments ADD COLUMN hasStarted boolean default(0)";
                database.execSQL(assessmentHasStartedPlan);
            }

            if (!checkColumnExists("EnableOutcomesForAssessmentPlans", "centre")) {
                String assessmentPlanEnableOutcomes = "ALTER TABLE centre ADD COLUMN EnableOutcomesForAssessmentPlans integer";
                database.execSQL(assessmentPlanEnableOutcomes);
            }

            if (!checkColumnExists("size_bytes", "evidence")) {
                String assessmentPlanOnEvidence = "ALTER TABLE evidence ADD COLUMN size_bytes integer";
                database.execSQL(assessmentPlanOnEvidence);
            }

            if (!checkColumnExists("ALN", "learner")) {
                String assessmentPlanOnLearners = "ALTER TABLE learner ADD COLUMN ALN integer";
                database.execSQL(assessmentPlanOnLearners);
            }

            if (!checkColumnExists("ASN", "learner")) {
                String assessmentPlanOnLearners = "ALTER TABLE learner ADD COLUMN ASN integer";
                database.execSQL(assessmentPlanOnLearners);
            }

            if (!checkColumnExists("template_task", "assessment_templates")) {
                String assessmentPlanOnLearners = "ALTER TABLE assessment_templates ADD COLUMN template_task text";
                database.execSQL(assessmentPlanOnLearners);
            }

            if (!checkColumnExists("useReviews", "learner")) {
                String useReviews = "ALTER TABLE learner ADD COLUMN useReviews integer";
                database.execSQL(useReviews);
            }

            if (!checkColumnExists("ReviewFrequency", "centre")) {
                String useReviews = "ALTER TABLE centre ADD COLUMN ReviewFrequency integer";
                database.execSQL(useReviews);
            }

            if (!checkColumnExists("EvidenceTypeID", "assessment_templates")) {
                String useReviews = "ALTER TABLE assessment_templates ADD COLUMN EvidenceTypeID integer";
                database.execSQL(useReviews);
            }

            if (!checkColumnExists("learningAimtitle", "learner")) {
                String learningAimtitle = "ALTER TABLE learner ADD COLUMN learningAimtitle text";
                database.execSQL(learningAimtitle);
            }

            // Empties every keychain account on this upgrade path.
            database.execSQL("DELETE FROM keychain_accounts");


        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        // Server rows 0 to 3 are rewritten with website values. These inserts sit outside the try,
        // so they depend on the website column having been added above.
        String cLive = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID,website) VALUES (0, 'Live', 'https://ws.example', 'sof1', 2, 'https://live.example')";
        database.execSQL(cLive);

        String cTest = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID,website) VALUES (1, 'Training', 'https://ws2.example', 'sof2', 2, 'https://www2.example')";
        database.execSQL(cTest);

        String cQa = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID,website) VALUES (2, 'QA', 'https://ws3.example', 'sof3', 2, 'https://www3.example')";
        database.execSQL(cQa);

        String cUAT = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID,website) VALUES (3, 'UAT', 'https://wsuat1.example', 'nomadsuat', 0,'https://webuat1.example')";
        database.execSQL(cUAT);

        // Adds server rows 4 and 5, with INSERT OR REPLACE on _id.
        insertFixServerDetailsIntoDB();

        // Fills extension and size_bytes for evidence whose file is already on disk. This needs
        // the size_bytes column that the try block adds.
        updateEvidenceTable();

        String employer_x_learner = "CREATE TABLE IF NOT EXISTS employer_x_learner (employerID integer, employer_first_name text, employer_last_name text, learnerID integer, serverID integer, PRIMARY KEY(learnerID, serverID));";
        runSQL(employer_x_learner);

    }// End of database creation and upgrades

    /**
     * Backfills extension and size_bytes for every evidence row whose file exists in the app's
     * storage directory. Rows with no file are left unchanged. The file name is built from a type
     * prefix, the row _id and a ".0." suffix with the extension.
     */
    private void updateEvidenceTable() {

        String evidenceQuery = "SELECT e.* FROM evidence e";

        Cursor evidenceCursor = getDB().rawQuery(evidenceQuery, null);

        String extension;
        File file;
        // Steps the cursor once per counted row with moveToNext, starting from before the first
        // row.
        for (int x = 0; x < evidenceCursor.getCount(); x++) {
            evidenceCursor.moveToNext();

            // The context must be an AppStorage. getInstance supplies the application context,
            // which is what this cast relies on.
            AppStorage localStorage = (AppStorage) context;
            String evidenceType = evidenceCursor.getString(evidenceCursor.getColumnIndex("type"));
            String id = evidenceCursor.getString(evidenceCursor.getColumnIndex("_id"));

            if (evidenceType.equalsIgnoreCase("photo")) {
                extension = "png";
                file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".0.png");
            } else if (evidenceType.equalsIgnoreCase("audio")) {
                extension = "wav";
                file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".0.wav");
            } else if (evidenceType.equalsIgnoreCase("video")) {
                extension = "mp4";
                file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".0.mp4");
            } else {
                // Types other than photo, audio and video use the stored extension, so the built
                // name matches whatever extension the row already holds.
                extension = evidenceCursor.getString(evidenceCursor.getColumnIndex("extension"));
                file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + id + ".0." + extension);
            }

            // Audio is looked for as .wav first and then as .3gp. For _id 12, the .0.wav name is
            // checked, and if missing the .0.3gp name, with extension set to 3gp.
            if (evidenceType.equalsIgnoreCase("audio") && !file.exists()) {
                file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".0.3gp");
                extension = "3gp";
            }

            // Only files found on disk update the row, with their byte length and the extension
            // that matched.
            if (file.exists()) {

                Long sizeBytes = file.length();

                String updateEvidence = "UPDATE evidence SET size_bytes = ?, extension = ? WHERE _id = ?";
                SQLiteStatement stmt = database.compileStatement(updateEvidence);
                stmt.bindLong(1, sizeBytes);
                stmt.bindString(2, extension);
                stmt.bindString(3, id);

                stmt.execute();
                stmt.close();

            }
        }

        evidenceCursor.close();

    }

    /**
     * With a question bank, units and elements come from the form's questions through
     * tbl_question_x_criteria. Otherwise they come from the template's rules. DISTINCT gives each
     * unit and element pair once.
     */
    public Cursor getNumberOfUnitsForTemplates(Integer assessmentTemplateID, Boolean isQuestionBank) {
        String rulesQuery;

        if (isQuestionBank) {
            rulesQuery = "SELECT DISTINCT r.UnitID, r.ElementID " +
                    "FROM rules r " +
                    "INNER JOIN tbl_question_x_criteria WQC ON WQC.RuleID=r.RuleID " +
                    "INNER JOIN tbl_question WQBank ON WQC.QuestionID=WQBank.questionID " +
                    "INNER JOIN tbl_question_form WQ ON WQBank.formID=WQ.formID " +
                    " WHERE WQ.formID = ?";

        } else {
            rulesQuery = "SELECT DISTINCT r.UnitID, r.ElementID " +
                    "FROM rules r " +
                    "INNER JOIN assessment_template_rules atr ON atr.RuleID=r.RuleID " +
                    "INNER JOIN assessment_templates at ON at.TemplateID=atr.TemplateID " +
                    "WHERE at.TemplateID = ?";
        }

        String[] args = new String[]{Integer.toString(assessmentTemplateID)};

        return database.rawQuery(rulesQuery, args);
    }

    /**
     * Returns the form title, or "New Written Questions " followed by today's date as dd/MM/yyyy,
     * in UK locale, when the form is unknown.
     */
    public CharSequence getQuestionBankName(Integer writtenQuestionBankID) {
        String formTitleQuery = "SELECT DISTINCT QF.formTitle FROM tbl_question_form QF WHERE QF.formID = ?";

        String[] args = new String[]{Integer.toString(writtenQuestionBankID)};

        Cursor nameCursor;
        String name;

        nameCursor = getDB().rawQuery(formTitleQuery, args);

        if (nameCursor.getCount() > 0) {
            nameCursor.moveToFirst();
            name = nameCursor.getString(nameCursor.getColumnIndex("formTitle"));
            nameCursor.close();
        } else {
            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
            name = "New Written Questions " + df.format(date);
            nameCursor.close();
        }

        return name;
    }

    /**
     * Returns the template's Title, or the empty string when the template is unknown.
     */
    public CharSequence getTemplateName(Integer assessmentTemplateID) {
        String name;
        Cursor nameCursor;


        String assessmentTemaplateQuery = "SELECT DISTINCT at.Title FROM assessment_templates at WHERE at.TemplateID = ?";

        String[] args = new String[]{Integer.toString(assessmentTemplateID)};

        nameCursor = getDB().rawQuery(assessmentTemaplateQuery, args);

        if (nameCursor.moveToFirst()) {
            name = nameCursor.getString(nameCursor.getColumnIndex("Title"));
        } else {
            name = "";
        }
        nameCursor.close();

        return name;
    }

    /**
     * learner_id defaults to -1 in these tables. sync_ready and rejected start at 0.
     */
    private void insertCustomDataFormTables() {

        String userCustomDataTable = "CREATE TABLE IF NOT EXISTS user_custom_data_forms (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id int, form_id int,  learner_id int DEFAULT -1)";
        database.execSQL(userCustomDataTable);

        String logsTable = "CREATE TABLE IF NOT EXISTS custom_data_logs_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, form_id integer, log_id integer, userID integer, learner_id integer DEFAULT -1, sync_ready integer DEFAULT 0,rejected integer DEFAULT 0)";
        database.execSQL(logsTable);

        String customFormFeedbackTable = "CREATE TABLE IF NOT EXISTS custom_form_feedback (_id INTEGER PRIMARY KEY AUTOINCREMENT, IV_message text, IV_message_id int, user_message text, user_message_id int, local_log_id int)";
        database.execSQL(customFormFeedbackTable);
    }

    /**
     * Adds three columns to assessment_plan_tasks, each only if missing. A failure is printed and
     * the step still counts as done once openDatabase sets the version.
     */
    private void updateTo3_04() {
        try {
            if (!checkColumnExists("learner_id", "assessment_plan_tasks")) {
                String assessmentPlanOnLearners = "ALTER TABLE assessment_plan_tasks ADD COLUMN learner_id integer";
                database.execSQL(assessmentPlanOnLearners);
            }

            if (!checkColumnExists("assessor_id", "assessment_plan_tasks")) {
                String assessmentPlanOnLearners = "ALTER TABLE assessment_plan_tasks ADD COLUMN assessor_id integer";
                database.execSQL(assessmentPlanOnLearners);
            }

            if (!checkColumnExists("action", "assessment_plan_tasks")) {
                String assessmentPlanOnLearners = "ALTER TABLE assessment_plan_tasks ADD COLUMN action text";
                database.execSQL(assessmentPlanOnLearners);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes rows carrying user ID 0 from several tables, moves server tasks' action text into
     * description, and adds centre and assessment columns. Each statement goes through runSQL, so
     * one failure does not stop the rest.
     */
    public void updateTo3_12() {

        //delete wrong assesses.
        runSQL("DELETE FROM assesses WHERE assessor_ID = 0");

        runSQL("DELETE FROM user_tasks_alerts WHERE userID = 0");
        runSQL("DELETE FROM assessor_assessment_methods WHERE user_ID = 0");
        runSQL("DELETE FROM user_messages_alerts WHERE userID = 0");
        runSQL("DELETE FROM alert_counts WHERE userID = 0");

        // drop center_dictionary table
        runSQL("DROP TABLE IF EXISTS center_dictionary");
        // Copies action into description before the next statement clears action. Reversing the
        // two would copy nulls. Only tasks with onefile_id above 0 are touched.
        runSQL("UPDATE assessment_plan_tasks SET description = \"action\" WHERE onefile_id>0 AND \"action\" IS NOT NULL");
        runSQL("UPDATE assessment_plan_tasks SET \"action\" = NULL WHERE onefile_id>0");

        // add more fields to centre table
        if (!checkColumnExists("usesAssessmentPlanTemplates", "centre")) {
            String newCenterField = "ALTER TABLE centre ADD COLUMN usesAssessmentPlanTemplates integer";
            runSQL(newCenterField);
        }

        if (!checkColumnExists("usesAssessmentTemplates", "centre")) {
            String newCenterField = "ALTER TABLE centre ADD COLUMN usesAssessmentTemplates integer";
            runSQL(newCenterField);
        }

        // Sets both new centre flags to 1 for every existing centre.
        runSQL("UPDATE centre SET usesAssessmentPlanTemplates = 1");
        runSQL("UPDATE centre SET usesAssessmentTemplates = 1");

        // add table for error handling
        String errorHandling = "CREATE TABLE IF NOT EXISTS tbl_error_handling ( error_id INTEGER PRIMARY KEY AUTOINCREMENT, date text, error_information text)";
        runSQL(errorHandling);

        // Shifts every stored perCriteria value up by one, so 0 becomes 1 and 1 becomes 2. Running
        // it twice would shift again, which the version gate in openDatabase prevents.
        runSQL("UPDATE assessments SET perCriteria = (perCriteria+1)");


        if (!checkColumnExists("evidenceHtml", "assessments")) {
            String addEvidenceHtml = "ALTER TABLE assessments ADD COLUMN evidenceHtml boolean default (0)";
            runSQL(addEvidenceHtml);
        }

    }

    /**
     * Rebuilds assessment_plan_templates through a temporary copy so that the new definition, with
     * feedback_all_learners, replaces the old one. Then it adds two template columns, creates the
     * counter table, and rescans evidence files.
     */
    public void updateTo3_13() {

        runSQL("CREATE TEMPORARY TABLE assessment_plan_templates_backup (_id integer, title text, template_name text, onefile_id integer, assessorID integer, server_id integer, issues_arising text)");
        // In this SELECT each "name type" pair is a column followed by an alias, so values are
        // copied by position. The second "title text" fills the backup's template_name with title.
        // Columns missing from the backup, such as feedback_all_learners, are not kept.
        runSQL("INSERT INTO assessment_plan_templates_backup SELECT _id integer, title text, title text, onefile_id integer, assessorID integer, server_id integer, issues_arising text FROM assessment_plan_templates");
        runSQL("DROP TABLE assessment_plan_templates");

        String assessmentPlanTemplates = "CREATE TABLE assessment_plan_templates (_id integer primary key autoincrement , ";
        assessmentPlanTemplates += "title text, template_name text, onefile_id integer, assessorID integer, server_id integer, issues_arising text, feedback_all_learners text)";
        runSQL(assessmentPlanTemplates);
        // Copies the seven kept columns back by position, leaving feedback_all_learners null.
        // updateTo3_15 later turns those nulls into empty strings.
        runSQL("INSERT INTO assessment_plan_templates (_id, title, template_name, onefile_id, assessorID, server_id, issues_arising) SELECT _id integer, title text, template_name text, onefile_id integer, assessorID integer, server_id integer, issues_arising text FROM assessment_plan_templates_backup");

        runSQL("DROP TABLE assessment_plan_templates_backup");

        if (!checkColumnExists("written_evidence", "assessment_templates")) {
            String assessmentPlanOnLearners = "ALTER TABLE assessment_templates ADD COLUMN written_evidence text";
            runSQL(assessmentPlanOnLearners);
        }
        if (!checkColumnExists("written_feedback", "assessment_templates")) {
            String assessmentPlanOnLearners = "ALTER TABLE assessment_templates ADD COLUMN written_feedback text";
            runSQL(assessmentPlanOnLearners);
        }

        // Creates install_update_date for upgraded files. On a file that already has it, the error
        // is absorbed by runSQL.
        createVersionCounterTable();
        updateEvidenceTable();
    }

    public void updateTo3_14() {
        // Keeps one review unit per (local_review_id, unit_id), the one with the lowest _id. For
        // example, rows 4 and 9 for review 2, unit 7 leave only row 4.
        runSQL("DELETE FROM tbl_review_unit WHERE _id NOT IN (SELECT MIN(_id) id FROM tbl_review_unit GROUP BY local_review_id, unit_id )");
        if (!checkColumnExists("evidenceHtml", "assessments")) {
            String addEvidenceHtml = "ALTER TABLE assessments ADD COLUMN evidenceHtml boolean default (0)";
            runSQL(addEvidenceHtml);
        }

        if (!checkColumnExists("feedback_all_learners", "assessment_plan_templates")) {
            String addEvidenceHtml = "ALTER TABLE assessment_plan_templates ADD COLUMN feedback_all_learners text";
            runSQL(addEvidenceHtml);
        }
    }

    public void updateTo3_15() {
        // Keeps the first row (lowest rowid) for each version label, removing the repeats that
        // several upgrade steps in one open can write.
        runSQL("DELETE FROM install_update_date WHERE rowid NOT IN (SELECT MIN(rowid) id FROM install_update_date GROUP BY version)");

        runSQL("UPDATE assessment_plan_templates SET feedback_all_learners = \"\" WHERE feedback_all_learners IS NULL");

        String assessmentPlanTemplateQuery = "SELECT apt.onefile_id FROM assessment_plan_templates apt";
        Cursor assessmsentPlanTemplate = getDB().rawQuery(assessmentPlanTemplateQuery, null);

        // Visits every plan template and trims its linked form rows, using the template's
        // onefile_id as the link.
        while (assessmsentPlanTemplate.moveToNext()) {

            SQLiteStatement deletePlanTemplateForms;

            String templateID = assessmsentPlanTemplate.getString(assessmsentPlanTemplate.getColumnIndex("onefile_id"));

            String[] params = new String[]{templateID};

            // IS NOT -1 is also true for a NULL log_id, so rows with no log are counted along with
            // rows whose log is set.
            String planTemplateLogQuery = "SELECT COUNT(*) AS counter FROM assessment_plan_template_forms aptf WHERE aptf.log_id IS NOT -1 AND aptf.assessent_plan_template_id = ?";
            Cursor planTemplateLogs = getDB().rawQuery(planTemplateLogQuery, params);
            planTemplateLogs.moveToFirst();
            Integer numberOfLogsFound = planTemplateLogs.getInt(planTemplateLogs.getColumnIndex("counter"));
            planTemplateLogs.close();

            // The choice depends on whether the template has any rows whose log_id is not -1. It
            // decides which of the two deletes below runs for this template.
            if (numberOfLogsFound > 0) {
                String deletePlanTemplateFormsStatement = "DELETE FROM assessment_plan_template_forms WHERE log_id IS NOT -1 AND assessent_plan_template_id = ?";
                deletePlanTemplateForms = getDB().compileStatement(deletePlanTemplateFormsStatement);
            } else {
                String deletePlanTemplateFormsStatement = "DELETE FROM assessment_plan_template_forms WHERE rowid NOT IN (SELECT MIN(rowid) id FROM assessment_plan_template_forms aptf WHERE aptf.assessent_plan_template_id = ?)";
                deletePlanTemplateForms = getDB().compileStatement(deletePlanTemplateFormsStatement);
            }

            deletePlanTemplateForms.bindString(1, templateID);
            deletePlanTemplateForms.execute();
            deletePlanTemplateForms.close();
        }

        assessmsentPlanTemplate.close();

        // Plain = does not match NULL, so only rows with log_id exactly -1 are removed from
        // action_plan_forms.
        String deleteDuplicateFormsOnPlanStatement = "DELETE FROM action_plan_forms WHERE log_id = -1 ";
        SQLiteStatement deleteDuplicateFormsOnPlan = getDB().compileStatement(deleteDuplicateFormsOnPlanStatement);
        deleteDuplicateFormsOnPlan.execute();
        deleteDuplicateFormsOnPlan.close();

        // Rescans evidence files and re-adds server rows 4 and 5. The preference clear here runs
        // before the one openDatabase does after this step.
        updateEvidenceTable();
        clearSharedPreferences();
        insertFixServerDetailsIntoDB();
    }

    /**
     * Moves centre flags into centre_settings and adds employer data. centreSettingsAddition must
     * run before anything reads settings from the rebuilt centre table.
     */
    private void updateTo3_16() {

        centreSettingsAddition();
        setUpEmployerTable();
    }

    /**
     * Adds assessor, centre-setting, review, plan and task columns, each only if missing. Then it
     * creates tbl_visits if absent. These statements use execSQL directly, so a failure propagates
     * out of openDatabase.
     */
    private void updateTo3_23() {


        if (!checkColumnExists("assessmentPlanTasksMerged", "assessor")) {
            String addcolumn = "ALTER TABLE assessor ADD COLUMN assessmentPlanTasksMerged integer DEFAULT 1";
            database.execSQL(addcolumn);
        }

        if (!checkColumnExists("assessmentPlanTasksMerged", "centre_settings")) {
            String addcolumn = "ALTER TABLE centre_settings ADD COLUMN assessmentPlanTasksMerged integer DEFAULT 1";
            database.execSQL(addcolumn);
        }

        if (!checkColumnExists("bitSMSReminder", "centre_settings")) {
            String addcolumn = "ALTER TABLE centre_settings ADD COLUMN bitSMSReminder integer DEFAULT 1";
            database.execSQL(addcolumn);
        }

        if (!checkColumnExists("mobileVisitID", "tbl_review")) {
            String stmt = "ALTER TABLE tbl_review ADD COLUMN mobileVisitID integer";
            database.execSQL(stmt);
        }

        if (!checkColumnExists("mobileVisitID", "assessment_plans")) {
            String stmt = "ALTER TABLE assessment_plans ADD COLUMN mobileVisitID integer";
            database.execSQL(stmt);
        }

        if (!checkColumnExists("modeID", "assessment_plans")) {
            String stmt = "ALTER TABLE assessment_plans ADD COLUMN modeID integer";
            database.execSQL(stmt);
        }

        if (!checkColumnExists("startedByID", "assessment_plan_tasks")) {
            String stmt = "ALTER TABLE assessment_plan_tasks ADD COLUMN startedByID integer";
            database.execSQL(stmt);
        }

        if (!checkColumnExists("datStart", "assessment_plan_tasks")) {
            String stmt = "ALTER TABLE assessment_plan_tasks ADD COLUMN datStart datetime";
            database.execSQL(stmt);
        }

        if (!checkColumnExists("datDue", "assessment_plan_tasks")) {
            String stmt = "ALTER TABLE assessment_plan_tasks ADD COLUMN datDue datetime";
            database.execSQL(stmt);
        }

        // visits table
        String tbl_visits = "CREATE TABLE IF NOT EXISTS tbl_visits (_id INTEGER PRIMARY KEY AUTOINCREMENT, visit_id integer NOT NULL, mobile_review_id integer NOT NULL, assessor_id integer NOT NULL, learner_id integer NOT NULL, datFrom datetime NOT NULL, datTo datetime NOT NULL, visitTypeId integer NOT NULL, strTitle text NOT NULL, strLocation text NOT NULL, bitSMSReminder integer NOT NULL DEFAULT(0), organisationID integer NOT NULL, bitAutoGenerated integer NOT NULL DEFAULT(0))";
        database.execSQL(tbl_visits);

    }

    /**
     * Creates the error and debug log tables, replaces tbl_visits when it lacks all of the checked
     * columns, and adds template and centre-setting columns.
     */
    private void updateTo3_25() {

        // error_log table
        String errorLog = "CREATE TABLE IF NOT EXISTS error_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, dateCreated datetime NOT NULL, userID integer NOT NULL, serverID integer NOT NULL, Description text NOT NULL)";
        // error_log must exist before the logError calls later in this method insert into it.
        database.execSQL(errorLog);

        // debug_log table
        String debugLog = "CREATE TABLE IF NOT EXISTS debug_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, dateCreated datetime NOT NULL, userID integer NOT NULL, serverID integer NOT NULL, Description text NOT NULL)";
        database.execSQL(debugLog);


        // The negated OR is true only when none of the six columns exists. A table with any one of
        // them is kept as it is.
        if (!(checkColumnExists("visit_id", "tbl_visits") || checkColumnExists("mobile_review_id", "tbl_visits") || checkColumnExists("bitSMSReminder", "tbl_visits") || checkColumnExists("assessor_id", "tbl_visits") || checkColumnExists("learner_id", "tbl_visits") || checkColumnExists("bitAutoGenerated", "tbl_visits"))) {

            runSQL("DROP TABLE IF EXISTS tbl_visits");

            // visits table
            String tbl_visits = "CREATE TABLE IF NOT EXISTS tbl_visits (_id INTEGER PRIMARY KEY AUTOINCREMENT, visit_id integer NOT NULL, mobile_review_id integer NOT NULL, assessor_id integer NOT NULL, learner_id integer NOT NULL, datFrom datetime NOT NULL, datTo datetime NOT NULL, visitTypeId integer NOT NULL, strTitle text NOT NULL, strLocation text NOT NULL, bitSMSReminder integer NOT NULL DEFAULT(0), organisationID integer NOT NULL, bitAutoGenerated integer NOT NULL DEFAULT(0))";
            database.execSQL(tbl_visits);

            // Records the version this file had before this step. openDatabase sets the new
            // version only after the method returns.
            String versionName = Integer.toString(database.getVersion());
            logError(0, 0, 0, "Replaced tbl_visit table with (from version: " + versionName + ")");
        }

        if (!checkColumnExists("ident", "assessment_plan_templates")) {
            // SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given. That
            // default fills every existing row.
            String template_identifier = "ALTER TABLE assessment_plan_templates ADD COLUMN ident text NOT NULL DEFAULT('') ";
            database.execSQL(template_identifier);
        }

        if (!checkColumnExists("identID", "assessment_plan_templates")) {
            String template_identifier = "ALTER TABLE assessment_plan_templates ADD COLUMN identID integer NOT NULL DEFAULT(0) ";
            database.execSQL(template_identifier);
        }

        if (!checkColumnExists("modeID", "assessment_plan_templates")) {
            String template_identifier = "ALTER TABLE assessment_plan_templates ADD COLUMN modeID integer NOT NULL DEFAULT(0)";
            database.execSQL(template_identifier);
        }

        if (!checkColumnExists("LastUpdated", "assessment_plan_templates")) {
            String template_identifier = "ALTER TABLE assessment_plan_templates ADD COLUMN LastUpdated datetime NOT NULL DEFAULT(0)";
            database.execSQL(template_identifier);
        }

        if (!checkColumnExists("employers_can_start_assessments", "centre_settings")) {
            String template_identifier = "ALTER TABLE centre_settings ADD COLUMN employers_can_start_assessments integer NOT NULL DEFAULT(0) ";
            database.execSQL(template_identifier);
        }

        if (!checkColumnExists("learnerAssessmentTime", "centre_settings")) {
            String assessment_time_query = "ALTER TABLE centre_settings ADD COLUMN learnerAssessmentTime integer DEFAULT 0";
            database.execSQL(assessment_time_query);
        }

        // errorCode 0 adds no suffix, so the stored description is the message as written.
        logError(0, 0, 0, "Updated database to version 3_25");
    }


    /**
     * Creates the employer link table and adds the employer columns to tbl_review, each only if
     * missing.
     */
    private void setUpEmployerTable() {

        String employer_x_learner = "CREATE TABLE IF NOT EXISTS employer_x_learner (employerID integer, employer_first_name text, employer_last_name text, learnerID integer, serverID integer, PRIMARY KEY(learnerID, serverID));";
        runSQL(employer_x_learner);

        // Update tbl Reviews
        if (!checkColumnExists("employerID", "tbl_review")) {
            String employer_id = "ALTER TABLE tbl_review ADD COLUMN employerID integer DEFAULT 0";
            runSQL(employer_id);
        }
        if (!checkColumnExists("employer_name", "tbl_review")) {
            String employer_name = "ALTER TABLE tbl_review ADD COLUMN employer_name text";
            runSQL(employer_name);
        }
        if (!checkColumnExists("employer_signature", "tbl_review")) {
            String employer_signature = "ALTER TABLE tbl_review ADD COLUMN employer_signature test";
            runSQL(employer_signature);
        }
        if (!checkColumnExists("employer_sign_date", "tbl_review")) {
            String employer_sign_date = "ALTER TABLE tbl_review ADD COLUMN employer_sign_date text";
            runSQL(employer_sign_date);
        }
        if (!checkColumnExists("employer_feedback_id", "tbl_review")) {
            String employer_feedback_id = "ALTER TABLE tbl_review ADD COLUMN employer_feedback_id integer DEFAULT 0";
            runSQL(employer_feedback_id);
        }
        if (!checkColumnExists("employer_feedback", "tbl_review")) {
            String employer_feedback = "ALTER TABLE tbl_review ADD COLUMN employer_feedback text";
            runSQL(employer_feedback);
        }
    }

    /**
     * Creates centre_settings if absent and copies each centre's flags into it. It then rebuilds
     * centre without those flag columns. The copy must come first, because the rebuild keeps only
     * the columns listed in its CREATE.
     */
    private void centreSettingsAddition() {
        String centreSettings = "CREATE TABLE IF NOT EXISTS centre_settings ( centre_id integer, server_id integer,";
        centreSettings += " record_assessment_secondary_methods integer DEFAULT 1, review_display_agreed_action integer DEFAULT 1,";
        centreSettings += " review_display_attachments integer DEFAULT 1, review_display_feedback integer DEFAULT 1, review_display_review_all_units integer DEFAULT 1,";
        centreSettings += " review_display_review_single_unit integer DEFAULT 1, enable_empoyer_group integer DEFAULT 1, employer_signs_reviews integer DEFAULT 1,";
        centreSettings += "usesAssessmentPlanTemplates integer DEFAULT 1, usesAssessmentTemplates integer DEFAULT 1, assessmentPlanTasksMerged integer DEFAULT 1,";
        centreSettings += " bitSMSReminder integer DEFAULT 1, PRIMARY KEY(centre_id, server_id))";
        runSQL(centreSettings);

        // add existing records to centre Settings
        String centreQuery = "SELECT c.centre_ID, c.usesAssessmentPlanTemplates, usesAssessmentTemplates, c.RecordAssessmentSecondaryMethods FROM centre c";
        // Reads each centre's template flags and secondary-method setting, to be carried over
        // before the rebuild drops them.
        Cursor centre = getDB().rawQuery(centreQuery, null);


        while (centre.moveToNext()) {
            Integer centreID = centre.getInt(centre.getColumnIndex("centre_ID"));
            Integer usesAssessmentPlanTemplates = centre.getInt(centre.getColumnIndex("usesAssessmentPlanTemplates"));
            Integer usesAssessmentTemplates = centre.getInt(centre.getColumnIndex("usesAssessmentTemplates"));
            Integer recordAssessmentSecondaryMethods = centre.getInt(centre.getColumnIndex("RecordAssessmentSecondaryMethods"));

            // A plain INSERT, so a centre_id already present fails with a constraint error from
            // execute. server_id is not set and stays null.
            String insertIntoCentreSettings = "INSERT INTO centre_settings (centre_id,usesAssessmentPlanTemplates, usesAssessmentTemplates,record_assessment_secondary_methods) VALUES (?, ?, ?, ?)";

            SQLiteStatement insertIntoCenterSettingStatement = getDB().compileStatement(insertIntoCentreSettings);
            insertIntoCenterSettingStatement.bindLong(1, centreID);
            insertIntoCenterSettingStatement.bindLong(2, usesAssessmentPlanTemplates);
            insertIntoCenterSettingStatement.bindLong(3, usesAssessmentTemplates);
            insertIntoCenterSettingStatement.bindLong(4, recordAssessmentSecondaryMethods);
            insertIntoCenterSettingStatement.execute();
            insertIntoCenterSettingStatement.close();
        }
        centre.close();

        // rebuild centre table
        runSQL("CREATE TABLE IF NOT EXISTS  centre_backup (centre_ID integer primary key, name text not null, AssessmentEvidencePerCriteria integer not null, AllowAssessorToSign integer not null, AssessmentCriteriaRequired integer not null, ProgressTrafficLight_RedAmberBoundary integer not null, ProgressTrafficLight_AmberGreenBoundary integer not null, UseTrafficLight integer not null, MaxUploadMB integer not null, EnableOutcomesForAssessmentPlans integer not null, last_sync datetime default current_timestamp, ReviewFrequency integer not null, _id INTEGER AUTO_INCREMENT, serverID integer);");
        // As in updateTo3_13, each "column type" pair is a column with an alias, so values are
        // copied into the backup by position. Every column not in this list is left behind.
        runSQL("INSERT INTO centre_backup" +
                " SELECT centre_ID integer, name text, AssessmentEvidencePerCriteria integer, AllowAssessorToSign integer, AssessmentCriteriaRequired integer, ProgressTrafficLight_RedAmberBoundary integer, ProgressTrafficLight_AmberGreenBoundary integer, UseTrafficLight integer, MaxUploadMB integer, EnableOutcomesForAssessmentPlans integer, last_sync datetime, ReviewFrequency integer, _id INTEGER, serverID integer FROM centre");
        // After this drop, the only copy of centre's data is the backup table until the next two
        // statements restore it.
        runSQL("DROP TABLE centre");

        runSQL("CREATE TABLE IF NOT EXISTS centre (centre_ID integer primary key, name text not null, AssessmentEvidencePerCriteria integer not null, AllowAssessorToSign integer not null, AssessmentCriteriaRequired integer not null, ProgressTrafficLight_RedAmberBoundary integer not null, ProgressTrafficLight_AmberGreenBoundary integer not null, UseTrafficLight integer not null, MaxUploadMB integer not null, EnableOutcomesForAssessmentPlans integer not null, last_sync datetime default current_timestamp, ReviewFrequency integer not null, _id INTEGER AUTO_INCREMENT, serverID integer);");
        runSQL("INSERT INTO centre" +
                " SELECT centre_ID integer, name text, AssessmentEvidencePerCriteria integer, AllowAssessorToSign integer, AssessmentCriteriaRequired integer, ProgressTrafficLight_RedAmberBoundary integer, ProgressTrafficLight_AmberGreenBoundary integer, UseTrafficLight integer, MaxUploadMB integer, EnableOutcomesForAssessmentPlans integer, last_sync datetime, ReviewFrequency integer, _id INTEGER, serverID integer FROM centre_backup");

        runSQL("DROP TABLE centre_backup");

    }

    /**
     * Rows 4 and 5 are written with INSERT OR REPLACE on _id, so running this again overwrites
     * them with the same values.
     */
    private void insertFixServerDetailsIntoDB() {
        String cBeta = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID,website) VALUES (4, 'BETA', 'https://wsbeta.example', 'sof5', 4, 'https://www5.example')";
        database.execSQL(cBeta);

        String cFix = "INSERT OR REPLACE INTO onefile_servers (_id, name, domain, serverKey, portalID,website) VALUES (5, 'Fix', 'https://wsuat2.example', 'fixsuat', 5, 'https://webuat2.example')";
        database.execSQL(cFix);
    }

    /**
     * Removes every key from the default shared preferences. commit writes the change before
     * returning.
     */
    private void clearSharedPreferences() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * This CREATE has no IF NOT EXISTS. A second call fails, and runSQL logs and ignores the
     * failure.
     */
    private void createVersionCounterTable() {
        String install_update_date = "CREATE TABLE install_update_date (version text, date text, first_install text)";
        runSQL(install_update_date);
    }

    /**
     * Appends a row with the package version name, or the database version number if the package
     * cannot be found, plus the current time as yyyy-MM-dd HH:mm:ss and "TRUE" or "FALSE".
     */
    private void setInstallOrUpdateDate(Boolean freshInstall) {
        String insertStmtQuery = "INSERT INTO install_update_date (version, date, first_install) VALUES (?, ?, ?)";
        SQLiteStatement insertStmt = database.compileStatement(insertStmtQuery);

        String versionName = Integer.toString(database.getVersion());
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String freshInstallValue = (freshInstall) ? "TRUE" : "FALSE";
        Date date = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String reportDate = df.format(date);

        insertStmt.bindString(1, versionName);
        insertStmt.bindString(2, reportDate);
        insertStmt.bindString(3, freshInstallValue);
        insertStmt.execute();
        insertStmt.close();
    }

    /**
     * Runs one statement and absorbs SQLiteException, logging only the statement text. The caller
     * cannot tell whether it succeeded.
     */
    public void runSQL(String sqlStatement) {

        try {
            database.execSQL(sqlStatement);
        } catch (SQLiteException se) {
            Log.e("runSQL", sqlStatement);
        }
    }

    /**
     * Returns how many assessor rows have this server-side ID and server. 0 means the assessor is
     * not stored.
     */
    public int getAssessor(Integer oneFileID, Integer serverID) {
        String assessorQuery = "SELECT * FROM assessor a WHERE a.user_ID = ? AND a.serverID = ?";
        String[] args = new String[]{oneFileID.toString(), serverID.toString()};

        Cursor findAssessorCursor = getDB().rawQuery(assessorQuery, args);

        int count = findAssessorCursor.getCount();
        findAssessorCursor.close();
        return count;
    }

    /**
     * Writes one error_log row stamped with the current time. An SQLite failure is logged and does
     * not reach the caller.
     */
    public int logError(Integer userID, Integer serverID, Integer errorCode, String errorMessage) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String currentDate = sdf.format(date);

        try {

            // Only a positive code is appended. For example, errorCode 5 with message "x" stores
            // "x: ErrorCode: 5".
            if (errorCode > 0) {
                errorMessage += ": ErrorCode: " + errorCode.toString();
            }
            Log.i("", errorMessage);

            String insertDebugLogQuery = "INSERT OR REPLACE INTO error_log (dateCreated, userID, serverID, Description) VALUES (?, ?, ?, ?)";
            database.execSQL(insertDebugLogQuery, new Object[]{currentDate, userID, serverID, errorMessage});

            Log.i("logError", errorMessage);

        } catch (SQLiteException se) {
            Log.e("logError", "exception during logging an error");
        }

        // The result is 1 whether or not the insert succeeded.
        return 1;
    }

    public int logDebug(Integer userID, Integer serverID, String errorMessage, Integer debugLevel) {

        int result = 0;

        // Writes only when the configured level is at least debugLevel. For example, with a
        // configured level of 2, a call at level 3 writes nothing and returns 0.
        if (NomadConstants.LOGGING_DEBUG_LOG_LEVEL >= debugLevel) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String currentDate = sdf.format(date);

            try {

                Log.i("", errorMessage);

                String insertDebugLogQuery = "INSERT OR REPLACE INTO debug_log (dateCreated, userID, serverID, Description) VALUES (?, ?, ?, ?)";
                database.execSQL(insertDebugLogQuery, new Object[]{currentDate, userID, serverID, errorMessage});

                Log.i("logDebug", errorMessage);

            } catch (SQLiteException SQLE) {
                Log.e("logDebug", "SQLite exception during logging a debug log");
                SQLE.printStackTrace();
            }
            // Set once the level check passes, even when the insert failed inside the try.
            result = 1;
        }

        return result;
    }

}
