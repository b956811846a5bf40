/*
 * Drives LoginActivity through Robolectric for username-and-password logins against the server
 * from ServerTestBase, including offline login with a stored password and the login that happens
 * again at the next start. Each test reads the outcome from the Intent of the next started
 * activity, from the alert text, or from rows left in the local database. When the default shared
 * preferences are kept, a new LoginActivity moves straight on to the dashboard, so tests that need
 * a login screen waiting for input clear them first. The last tests check that the server buttons
 * set LoginActivity's static intLoginServer, including test servers that a special username
 * reveals.
 */
package uk.co.cyravan.assessoroffline.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.ServerTestBase;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/** Logging in with a username and password, again at the next start, and the server choice. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {


    @Test
    public void anAssessorLogsInOnlineAndLandsOnTheDashboardOfTheirFirstLearner() {
        // logIn gives the Intent of the activity started after the login; for this assessor it
        // must be LearnerDashboard, titled with the expected learner's name.
        Intent dashboard = AppTestSupport.logIn(login, "assessor1", "Assessor1!");
        assertEquals(LearnerDashboard.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("Bob Jones", AppTestSupport.open(dashboard).getTitle().toString());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        assertNull(AppTestSupport.logIn(login, "assessor1", "wrong"));
        assertEquals("Either your username or password is incorrect. Please try again.", AppTestSupport.alertMessage(login));
    }

    @Test
    public void aPasswordRefusedWhileTheAppIsAwayIsShownOnReturn() {
        // As in the keychain case, state is saved before the stop, so the refusal arrives after
        // onSaveInstanceState, when an ordinary fragment commit would be refused.
        AppTestSupport.tapLogIn(login, "assessor1", "wrong");
        loginScreen.pause().saveInstanceState(new Bundle()).stop();
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(login) != null);
        loginScreen.restart().resume();
        assertEquals("Either your username or password is incorrect. Please try again.", AppTestSupport.alertMessage(login));
    }

    @Test
    public void anEmptyPasswordSendsNothing() {
        ((EditText) login.findViewById(R.id.Username)).setText("assessor1");
        // Only the username is filled in, so the password field is still empty when the button is
        // clicked.
        login.findViewById(R.id.LoginButton).performClick();
        // The condition is true at once, so this call waits for no state change before the checks.
        AppTestSupport.idleUntil(() -> true);
        // Neither a fragment under the sync tag nor a started activity may appear, showing that
        // the login was not attempted.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("loginInfoSyncFragment"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aLockedOutUserIsToldTheAccountIsSuspendedAndNotLoggedInOffline() {
        // As if the user had logged in on this device before being locked out
        new AssessorDAO(login).insertOrUpdateAssessor(1002, "Dan", "Reed", "LOCKED1", "Locked1!", 10, NomadConstants.SERVER_LIVE);
        // The stored username is upper case while the login types it in lower case; the suspended
        // message is still expected, rather than an offline login with the stored password.
        assertNull(AppTestSupport.logIn(login, "locked1", "Locked1!"));
        assertEquals("This account is currently suspended. Please contact your OneFile Centre Manager.",
                AppTestSupport.alertMessage(login));
    }

    @Test
    public void withoutTheServerTheStoredPasswordLogsInOffline() {
        AppTestSupport.logIn(login, "assessor1", "Assessor1!");
        // Clearing the default preferences keeps the next LoginActivity from moving on by itself,
        // as it does in the next-start test, so the offline login below has to be typed.
        PreferenceManager.getDefaultSharedPreferences(login).edit().clear().commit();
        server.stop();

        LoginActivity offline = AppTestSupport.startLogin();
        assertEquals(LearnerDashboard.class.getName(),
                AppTestSupport.logIn(offline, "assessor1", "Assessor1!").getComponent().getClassName());
        // Cleared again, so the wrong-password attempt also meets a login screen that waits for
        // input.
        PreferenceManager.getDefaultSharedPreferences(login).edit().clear().commit();
        // Offline, a password other than the stored one must start no activity.
        assertNull(AppTestSupport.logIn(AppTestSupport.startLogin(), "assessor1", "wrong"));
    }

    @Test
    public void theNextStartLogsInAgainFromThePreferencesAndKeepsTheData() {
        AppTestSupport.logIn(login, "assessor1", "Assessor1!");

        LoginActivity next = AppTestSupport.startLogin();
        // With the preferences kept, the new login screen starts LearnerDashboard with nothing
        // typed.
        assertEquals(LearnerDashboard.class.getName(), AppTestSupport.nextStarted(next).getComponent().getClassName());
        // The four assessment_methods rows written by the first login must still be in the local
        // database after the restart.
        assertEquals(4, OneFileDbAdapter.getInstance(next).getDB().rawQuery("SELECT * FROM assessment_methods", null).getCount());
    }

    @Test
    public void theServerChoiceSetsTheServerAndShowtestserversRevealsTheTestServers() {
        View testServers = login.findViewById(R.id.inhouse_server_buttons);
        // The test-server buttons start hidden.
        assertFalse(testServers.isShown());
        login.findViewById(R.id.demo_button).performClick();
        assertEquals(NomadConstants.SERVER_DEMO, LoginActivity.intLoginServer);
        login.findViewById(R.id.qa_button).performClick();
        // No named constant is used for the QA button here, so its raw server number is compared.
        assertEquals(4, LoginActivity.intLoginServer.intValue());

        ((EditText) login.findViewById(R.id.Username)).setText("showtestservers");
        // Setting the special username text, with no click, is enough to make the hidden buttons
        // show.
        assertTrue(testServers.isShown());
        login.findViewById(R.id.uat_button).performClick();
        assertEquals(NomadConstants.SERVER_NOMAD_UAT1, LoginActivity.intLoginServer);
        // Choosing a test server also relabels the login button with that server's name.
        assertEquals("Log Into UAT1", ((Button) login.findViewById(R.id.LoginButton)).getText().toString());
    }

    @Test
    public void theChosenServerStaysChosenWhenTheAppComesBack() {
        // A separate controller is built so this test can pause and resume the activity; the check
        // reads the static field, which must not be reset by the resume.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        screen.get().findViewById(R.id.demo_button).performClick();
        screen.pause().resume();
        assertEquals(NomadConstants.SERVER_DEMO, LoginActivity.intLoginServer);
    }
}
