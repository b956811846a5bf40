/*
 * Checks how the launcher handles the local encrypted database: a first start creates it with six
 * server rows at the current version, a second start reopens the file and keeps its rows, and
 * opening a file marked with an older version brings it up to date and clears the intLoginServer
 * preference. It also checks that an old plain SQLite database, built through
 * OneFileDatabaseHelper, has its classroom and assessments rows carried into the new one.
 * startLogin drops the adapter singleton before each start, so every start opens the file as a new
 * process would.
 */
package uk.co.cyravan.assessoroffline.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.db.OneFileDatabaseHelper;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/** The launcher creates, reopens, upgrades and migrates the local database. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void firstLaunchCreatesTheDatabaseAndASecondStartKeepsIt() {
        LoginActivity first = AppTestSupport.startLogin();
        net.sqlcipher.database.SQLiteDatabase db = OneFileDbAdapter.getInstance(first).getDB();
        assertEquals(6, count(db, "SELECT * FROM onefile_servers"));
        assertEquals(NomadConstants.RELEASE_3_25_VERSION.intValue(), db.getVersion());
        // A marker row is added and the database is closed, so the second start has to find it by
        // reopening the file.
        db.execSQL("INSERT INTO classroom (classroom_ID, class_name, serverID, centre_ID) VALUES (?, ?, ?, ?)", new Object[]{7, "Room 7", 0, 10});
        db.close();

        LoginActivity second = AppTestSupport.startLogin();
        assertEquals(1, count(OneFileDbAdapter.getInstance(second).getDB(), "SELECT * FROM classroom WHERE class_name = ?", "Room 7"));
    }

    @Test
    public void anOlderDatabaseIsUpgradedOnOpenAndTheUserLogsInAgain() {
        LoginActivity activity = AppTestSupport.startLogin();
        net.sqlcipher.database.SQLiteDatabase db = OneFileDbAdapter.getInstance(activity).getDB();
        // Removing a column and marking the file as an older version makes the next open run the
        // upgrade, which must add the column back.
        db.execSQL("ALTER TABLE centre_settings DROP COLUMN learnerAssessmentTime");
        db.setVersion(NomadConstants.RELEASE_3_16_VERSION);
        db.close();
        // Set before the reopen so the test can show that the upgrade removes it and the user has
        // to log in again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("intLoginServer", 0).commit();

        // Opening the same file path directly runs the upgrade without a new launch.
        OneFileDbAdapter.getInstance(activity).openDatabase(activity.getFilesDir() + "/onefile.db");
        db = OneFileDbAdapter.getInstance(activity).getDB();
        assertEquals(NomadConstants.RELEASE_3_25_VERSION.intValue(), db.getVersion());
        assertEquals(1, count(db, "SELECT * FROM pragma_table_info(?) WHERE name = ?", "centre_settings", "learnerAssessmentTime"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("intLoginServer"));
    }

    @Test
    public void anOldPlainDatabaseIsCarriedOver() {
        // The old database of this test's app, not one an earlier test left open
        AppTestSupport.resetStatic(OneFileDatabaseHelper.class, "mInstance");
        // This is the plain android.database.sqlite database, not the sqlcipher one the adapter
        // opens.
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = OneFileDatabaseHelper.getInstance(context).getWritableDatabase();
        old.execSQL("CREATE TABLE classroom (classroom_ID integer, centre_ID integer, class_name text, last_sync text, serverID integer)");
        ContentValues room = new ContentValues();
        room.put("classroom_ID", 8);
        room.put("class_name", "Old room");
        room.put("serverID", 0);
        old.insert("classroom", null, room);

        LoginActivity activity = AppTestSupport.startLogin();
        assertEquals(1, count(OneFileDbAdapter.getInstance(activity).getDB(), "SELECT * FROM classroom WHERE class_name = ?", "Old room"));
        // Dropping the helper singleton again keeps a later test from reusing this old database.
        AppTestSupport.resetStatic(OneFileDatabaseHelper.class, "mInstance");
    }

    @Test
    public void anOldAssessmentWithoutALearnerIsCarriedOverWithTheOnesAfterIt() {
        AppTestSupport.resetStatic(OneFileDatabaseHelper.class, "mInstance");
        SQLiteDatabase old = OneFileDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        old.execSQL("CREATE TABLE assessments (_id integer primary key, AssessmentID, learner_ID, Ref, Title, SupportingEvidence,"
                + " LearnerFeedback, VisitType, TravelTime, AssessmentTime, Date, MethodRef, Method, OverrideCriteria, StatusID,"
                + " AssessmentDate, LearnerDate, DeadlineDate, sync, RecordedFeedbackID, AssessorSigned, LearnerSigned, serverID,"
                + " ActionTaskID, Updated, uploadError, TemplateID, perCriteria, LearnerFeedbackID)");
        old.execSQL("CREATE TABLE assessor (user_ID integer, serverID integer)");
        old.execSQL("CREATE TABLE assesses (assessor_ID integer, learner_ID integer)");
        old.execSQL("CREATE TABLE learner (learner_ID integer)");
        // The first row has no learner, and the second row, which follows it, does.
        old.execSQL("INSERT INTO assessments (Title, learner_ID, serverID) VALUES (?, NULL, 0), (?, 2001, 0)",
                new Object[]{"Unassigned", "Bob's observation"});

        LoginActivity activity = AppTestSupport.startLogin();
        // A count of 2 shows that the row without a learner neither was lost nor stopped the later
        // row from being carried over.
        assertEquals(2, count(OneFileDbAdapter.getInstance(activity).getDB(), "SELECT * FROM assessments WHERE Title IN (?, ?)",
                "Unassigned", "Bob's observation"));
        AppTestSupport.resetStatic(OneFileDatabaseHelper.class, "mInstance");
    }

    /**
     * The args are bound to the query's placeholders in order, and the cursor is closed before the
     * count is returned.
     */
    private static int count(net.sqlcipher.database.SQLiteDatabase db, String query, String... args) {
        Cursor cursor = db.rawQuery(query, args);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
