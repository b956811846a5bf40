/*
 * Robolectric tests that drive the sync screens against the test server and local database
 * inherited from ServerTestBase, checking the results through the UI and the stored rows. Each
 * test logs in through AppTestSupport, starts a sync from the sync options, an all-learners list
 * or an editor prompt, and waits with syncEnded for the sync fragment to finish. It then checks
 * the fragment's texts, toasts, alert messages, screen titles and row counts read through count().
 * errorsOfSync holds the shared steps for syncs that end in errors, and db() reaches the same
 * adapter instance the app writes to, so counts see what the sync stored.
 */
package uk.co.cyravan.assessoroffline.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.ServerTestBase;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.SelectLearnerActivity;
import uk.co.cyravan.assessoroffline.ViewAnnouncements;
import uk.co.cyravan.assessoroffline.ViewMessages;
import uk.co.cyravan.assessoroffline.ViewTasks;
import uk.co.cyravan.assessoroffline.assessment.AssessmentEditorActivity;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/**
 * Choosing what to sync, the downloads of the centre, a learner's progress, reviews,
 * plans and alerts, the editors' learner-only sync, re-authentication and being offline.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ServerTestBase {


    @Test
    public void theOptionsOfferOnlyWhatCanBeSyncedAndTheSyncEndsFinished() {
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        View options = AppTestSupport.syncOptions(dashboard);
        // Opened from the dashboard, upload cannot be chosen and the all-learners toggle starts
        // off.
        assertFalse(options.findViewById(R.id.uploadTB).isEnabled());
        assertFalse(((ToggleButton) options.findViewById(R.id.allLearnersTB)).isChecked());
        // Turning download off leaves nothing to sync, so the Sync button is disabled; the second
        // click turns download back on before syncing.
        options.findViewById(R.id.downloadTB).performClick();
        assertFalse(options.findViewById(R.id.syncButton).isEnabled());
        options.findViewById(R.id.downloadTB).performClick();
        options.findViewById(R.id.syncButton).performClick();

        SyncWithOneFileFragment sync = AppTestSupport.syncEnded(dashboard);
        // The fragment's texts must be exactly these four in view order, so adding, removing or
        // reordering a label in the sync layout fails this check.
        assertEquals(Arrays.asList("Sync finished", "100%", "100%", "Sync finished"), AppTestSupport.texts(sync.getView()));
        assertEquals("Sync finished", ShadowToast.getTextOfLatestToast());
        // On a finished sync the cancel button closes the fragment, and the wait below only ends
        // once no fragment with that tag is left.
        sync.getView().findViewById(R.id.sync_fragment_cancel_button).performClick();
        AppTestSupport.idleUntil(() -> dashboard.getSupportFragmentManager().findFragmentByTag("SyncWithOneFileFragment") == null);
    }

    @Test
    public void anAllLearnersSyncFromTheLearnerListDownloadsTheCentreAndItsLearners() {
        AppTestSupport.logIn(login, "assessor1", "Assessor1!");
        AppStorage app = (AppStorage) login.getApplication();
        // What the centre changed since the login's download: a new learner, its words and upload limit
        db().execSQL("DELETE FROM learner WHERE learner_ID = ?", new Object[] {2002});
        db().execSQL("DELETE FROM terminology");
        app.uploadLimit = 0;
        // Opened with this extra from the learner list, the sync options start with the
        // all-learners toggle checked, as the next assertion shows.
        Intent menuLearners = new Intent(login, SelectLearnerActivity.class).putExtra("setLearnerSession", true);
        SelectLearnerActivity learners = AppTestSupport.open(menuLearners);
        View options = AppTestSupport.syncOptions(learners);
        assertTrue(((ToggleButton) options.findViewById(R.id.allLearnersTB)).isChecked());
        options.findViewById(R.id.syncButton).performClick();
        assertTrue(AppTestSupport.texts(AppTestSupport.syncEnded(learners).getView()).contains("Sync finished"));

        // The 30 is the limit the server sends, replacing the 0 set above.
        assertEquals(30, app.uploadLimit.intValue());
        // The list is opened again so that it is built from the data after the sync rather than
        // before it.
        List<String> shown = AppTestSupport.texts(AppTestSupport.open(menuLearners).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Jones, Bob", "Patel, Cara")));
        LearnerDashboard dashboard = AppTestSupport.open(new Intent(login, LearnerDashboard.class));
        // The "Action Plans" label is looked for after the terminology table was emptied above.
        assertTrue(AppTestSupport.texts(dashboard.getWindow().getDecorView()).contains("Action Plans"));
        assertEquals(1, count("SELECT * FROM assessment_templates"));
        assertEquals(1, count("SELECT * FROM assessment_plan_templates"));
        assertEquals(2, count("SELECT * FROM tbl_question WHERE formID = ?", "300"));
    }

    @Test
    public void theDashboardSyncDownloadsTheLearnersProgressAssessmentsAndEvidence() {
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, 0, 0);
        List<String> shown = AppTestSupport.texts(AppTestSupport.open(AppTestSupport.nextStarted(dashboard)).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Level 2 Diploma in Light Vehicle Maintenance"));

        // The counts are for learner 2001 and for ids the test server serves, such as assessment
        // 10710 and evidence 701.
        assertEquals(5, count("SELECT * FROM learner_rules WHERE learner_ID = ?", "2001"));
        assertEquals(1, count("SELECT * FROM assessments WHERE AssessmentID = ? AND learner_ID = ?", "10710", "2001"));
        assertEquals(2, count("SELECT * FROM tbl_question_x_form_x_assessment WHERE localAssessmentID = ?", "10720"));
        assertEquals(1, count("SELECT * FROM evidence WHERE onefileID = ?", "701"));
        assertEquals(1, count("SELECT * FROM assessment_plan_tasks WHERE onefile_id = ? AND type_id = ? AND learner_id = ?", "530", "2", "2001"));
    }

    @Test
    public void theDashboardSyncDownloadsReviewsPlansAndAlerts() {
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        assertEquals(1, count("SELECT * FROM tbl_review WHERE review_id = ?", "600"));
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE onefile_id = ? AND title = ?", "510", "Vehicle checks"));
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE onefile_id = ? AND assessor_sign_date = ?", "511", "2025-03-06 15:00:00"));
        // Three alert rows with a count of 1 for user 1001 are what the three titles below show as
        // "(1)".
        assertEquals(3, count("SELECT * FROM alert_counts WHERE alert_count = ? AND userID = ?", "1", "1001"));
        assertEquals("Tasks (1)", AppTestSupport.open(menu(dashboard, ViewTasks.class)).getTitle().toString());
        assertEquals("Messages (1)", AppTestSupport.open(menu(dashboard, ViewMessages.class)).getTitle().toString());
        assertEquals("Announcements (1)", AppTestSupport.open(menu(dashboard, ViewAnnouncements.class)).getTitle().toString());
    }

    @Test
    public void theAssessmentEditorsSyncPromptDownloadsTheLearnerOnly() {
        // Logging in without syncing leaves the learner's qualification data missing, which is
        // what makes the editor prompt.
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        AssessmentEditorActivity editor = AppTestSupport.open(new Intent(dashboard, AssessmentEditorActivity.class));
        editor.findViewById(R.id.criteria_holder).performClick();
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(editor) != null);
        assertEquals("Please sync Bob Jones to display qualification information.", AppTestSupport.alertMessage(editor));
        // Confirming the alert starts a sync for the prompted learner alone.
        editor.getSupportFragmentManager().findFragmentByTag("NomadAlertDialog").getView().findViewById(R.id.positiveButton).performClick();

        assertTrue(AppTestSupport.texts(AppTestSupport.syncEnded(editor).getView()).contains("Sync finished"));
        assertEquals(2, count("SELECT * FROM learner_units WHERE learner_ID = ?", "2001"));
        // No review rows are stored, which separates this learner-only sync from the dashboard
        // sync that stores review 600.
        assertEquals(0, count("SELECT * FROM tbl_review"));
        // With the units now stored, the same tap opens the criteria picker instead of the prompt.
        editor.findViewById(R.id.criteria_holder).performClick();
        AppTestSupport.idleUntil(() -> editor.getSupportFragmentManager().findFragmentByTag("SelectCriteriaFragment") != null);
    }

    @Test
    public void aRefusedTokenLogsInAgainAndAFailedLoginEndsTheSyncWithAnError() {
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        // The token is read before the sync so that a refreshed token can be told apart from the
        // old one.
        String token = PreferenceManager.getDefaultSharedPreferences(dashboard).getString("AccessToken", "");
        // After the server forgets its tokens the stored one is refused, and the sync still ends
        // as "Sync finished", so it logged in again.
        server.forgetTokens();
        AppTestSupport.syncOptions(dashboard).findViewById(R.id.syncButton).performClick();
        TextView end = (TextView) AppTestSupport.syncEnded(dashboard).getView().findViewById(R.id.sync_fragment_cancel_button);
        assertEquals("Sync finished", end.getText().toString());
        end.performClick();
        assertNotEquals(token, PreferenceManager.getDefaultSharedPreferences(dashboard).getString("AccessToken", ""));

        server.forgetTokens();
        // The password was changed on the website since this login
        ((AppStorage) dashboard.getApplication()).userManager.GetUserSession().password = "Old1!";
        String errors = errorsOfSync(dashboard);
        assertTrue(errors, errors.endsWith("Cause: Unable To Authenticate, Please Log Out and Back in to Nomad."));
    }

    @Test
    public void withoutAConnectionTheSyncEndsWithDeviceIsNotOnline() {
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        // With no active network and the server stopped, neither the connectivity check nor a
        // request can succeed.
        shadowOf((ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.stop();
        String errors = errorsOfSync(dashboard);
        assertTrue(errors, errors.startsWith("Errors reported in the following:\n"));
        assertTrue(errors, errors.endsWith("Cause: Device is not online."));
    }

    /** Runs a sync from the screen's Sync action that ends with errors, and returns the alert they are shown in. */
    private String errorsOfSync(LearnerDashboard dashboard) {
        // Only the Sync button is pressed, so the option toggles keep their defaults.
        AppTestSupport.syncOptions(dashboard).findViewById(R.id.syncButton).performClick();
        View button = AppTestSupport.syncEnded(dashboard).getView().findViewById(R.id.sync_fragment_cancel_button);
        // A failed sync labels the end button "View Errors" instead of "Sync finished"; pressing
        // it opens the alert holding the error text.
        assertEquals("View Errors", ((TextView) button).getText().toString());
        button.performClick();
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(dashboard) != null);
        return AppTestSupport.alertMessage(dashboard);
    }

    private static Intent menu(LearnerDashboard dashboard, Class<?> screen) {
        // The extra marks the screen as opened from the sliding menu.
        return new Intent(dashboard, screen).putExtra("fromSlidingMenu", true);
    }

    private SQLiteDatabase db() {
        // This is the adapter instance the app uses, so its tables show exactly what the sync
        // stored.
        return OneFileDbAdapter.getInstance(login).getDB();
    }

    private int count(String query, String... args) {
        // The query arguments are bound as strings; try-with-resources closes the cursor even if
        // counting fails, and the result is the number of matched rows.
        try (Cursor cursor = db().rawQuery(query, args)) {
            return cursor.getCount();
        }
    }
}
