/*
 * Drives the login screen through Robolectric to check keychain logins, their account list,
 * Facebook-token logins and logging out of one account, against the server reached through the
 * fields ServerTestBase provides. Each test types or sets credentials through AppTestSupport. It
 * then follows the Intent of the next started activity into KeyChainAccountActivity or
 * LearnerDashboard and checks titles, list rows and alert texts. The offline tests first log in
 * online and then stop the server, so they depend on a keychain stored earlier in the same test.
 * Other tests pause and stop an activity before the reply arrives, then check that the resulting
 * alert is still there on return.
 */
package uk.co.cyravan.assessoroffline.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.ServerTestBase;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/** Keychain and Facebook logins, their account list and logout. */
@RunWith(RobolectricTestRunner.class)
public class KeyChainLoginTest extends ServerTestBase {



    @Test
    public void aKeychainListsItsAccountsWithMugshotsAndPickingOneLogsIntoIt() {
        // Only this test reports a connected Wi-Fi network through Robolectric's shadow
        // ConnectivityManager, and it is also the only one here that waits for mugshot files to
        // appear.
        ConnectivityManager connectivity = login.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        KeyChainAccountActivity accounts = AppTestSupport.open(AppTestSupport.logIn(login, "ann.smith@example.org", "Keychain1!"));
        // Mugshot paths are built by plain concatenation of storageDirectory and the user ID, so
        // the check below only matches if that directory string already ends with a separator.
        String mugshots = ((AppStorage) accounts.getApplicationContext()).storageDirectory;
        // Waits until both accounts' pictures, named by user ID, exist on disk, so the rows are
        // read only after those files have been written.
        AppTestSupport.idleUntil(() -> new File(mugshots + "1001.png").exists() && new File(mugshots + "2002.png").exists());
        List<String> texts = AppTestSupport.texts(accounts.findViewById(R.id.keychain_accounts));
        // Each row contributes two texts, a name and then a server label, so the two keychain
        // accounts give four entries in row order.
        assertEquals("[Riverside Training Centre - Assessor, OneFile Live, Riverside Training Centre - Learner, OneFile Live]",
                texts.toString());

        ListView list = (ListView) accounts.findViewById(R.id.keychain_accounts);
        // Clicking by position 0 picks the first account; the LearnerDashboard it starts must
        // carry the expected person's name as its title.
        list.performItemClick(list.getChildAt(0), 0, 0);
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.nextStarted(accounts));
        assertEquals("Bob Jones", dashboard.getTitle().toString());
    }

    @Test
    public void aKeychainLearnersFirstLoginDownloadsTheirProgress() {
        KeyChainAccountActivity accounts = AppTestSupport.open(AppTestSupport.logIn(login, "ann.smith@example.org", "Keychain1!"));
        ListView list = (ListView) accounts.findViewById(R.id.keychain_accounts);
        // Row 1 is the second keychain account; its first login must leave five learner_rules rows
        // for learner 2002, a count that depends on the data the server holds for that learner.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("Cara Patel", AppTestSupport.open(AppTestSupport.nextStarted(accounts)).getTitle().toString());
        assertEquals(5, OneFileDbAdapter.getInstance(login).getDB()
                .rawQuery("SELECT * FROM learner_rules WHERE learner_ID = ?", new String[]{"2002"}).getCount());
    }

    @Test
    public void aWrongKeychainPasswordIsRefused() {
        // A null Intent means no screen was started after the refusal; the login screen's alert
        // must then carry the wrong-credentials message.
        assertNull(AppTestSupport.logIn(login, "ann.smith@example.org", "wrong"));
        assertEquals("Either your username or password is incorrect. Please try again.", AppTestSupport.alertMessage(login));
    }

    @Test
    public void aKeychainPasswordRefusedWhileTheAppIsAwayIsShownOnReturn() {
        AppTestSupport.tapLogIn(login, "ann.smith@example.org", "wrong");
        // State is saved before the stop because, once onSaveInstanceState has run,
        // FragmentManager refuses an ordinary commit; this test checks a refusal that arrives in
        // that window.
        loginScreen.pause().saveInstanceState(new Bundle()).stop();
        // The alert is awaited while the activity is still stopped, so it is raised in the
        // background rather than after the resume.
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(login) != null);
        loginScreen.restart().resume();
        assertEquals("Either your username or password is incorrect. Please try again.", AppTestSupport.alertMessage(login));
        // Beyond the text, the dialog fragment found by its tag must actually be showing after the
        // return.
        assertTrue(((NomadAlertDialog) login.getSupportFragmentManager().findFragmentByTag("NomadAlertDialog")).getDialog().isShowing());
    }

    @Test
    public void aKeychainLoginLeftAndResumedOpensTheAccountListOnce() {
        AppTestSupport.tapLogIn(login, "ann.smith@example.org", "Keychain1!");
        // No state is saved here: the reply arrives around a plain pause, stop, restart and
        // resume, which must still lead to one start of the account list.
        loginScreen.pause().stop().restart().resume();
        assertEquals(KeyChainAccountActivity.class.getName(), AppTestSupport.nextStarted(login).getComponent().getClassName());
        // Idling the main looper for another second gives any delayed second start the chance to
        // be queued, and the check below requires that none was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withoutTheServerTheStoredKeychainListsItsAccountsAndRefusesAWrongPassword() {
        AppTestSupport.logIn(login, "ann.smith@example.org", "Keychain1!");
        // Stopping the server after one online keychain login means the attempts below can only
        // use what the app stored from that login.
        server.stop();

        // A fresh login screen is used, and the Intent it starts must carry the boolean extra
        // offline set to true.
        Intent offline = AppTestSupport.logIn(AppTestSupport.startLogin(), "ann.smith@example.org", "Keychain1!");
        assertTrue(offline.getBooleanExtra("offline", false));
        // Without the server, the stored keychain still lists both accounts.
        assertEquals(2, ((ListView) AppTestSupport.open(offline).findViewById(R.id.keychain_accounts)).getCount());
        LoginActivity again = AppTestSupport.startLogin();
        // The wrong password is tried on another fresh login screen, and the offline refusal must
        // show the same message as the online one.
        assertNull(AppTestSupport.logIn(again, "ann.smith@example.org", "wrong"));
        assertEquals("Either your username or password is incorrect. Please try again.", AppTestSupport.alertMessage(again));
    }

    @Test
    public void anOfflineAccountLoginRefusedWhileTheAppIsAwayIsShownOnReturn() {
        AppTestSupport.logIn(login, "ann.smith@example.org", "Keychain1!");
        server.stop();
        Intent offline = AppTestSupport.logIn(AppTestSupport.startLogin(), "ann.smith@example.org", "Keychain1!");
        // The account list is built here through Robolectric rather than through
        // AppTestSupport.open, so the test holds the ActivityController it needs to pause, stop
        // and resume that screen.
        ActivityController<KeyChainAccountActivity> screen = Robolectric.buildActivity(KeyChainAccountActivity.class, offline).setup();
        KeyChainAccountActivity accounts = screen.get();
        ListView list = (ListView) accounts.findViewById(R.id.keychain_accounts);
        // No account was opened before the server stopped, and picking the first one offline is
        // expected to fail; the save, stop, wait and resume steps below then check that this
        // failure alert survives the trip to the background.
        list.performItemClick(list.getChildAt(0), 0, 0);
        screen.pause().saveInstanceState(new Bundle()).stop();
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(accounts) != null);
        screen.restart().resume();
        assertEquals("Offline login failed.", AppTestSupport.alertMessage(accounts));
    }

    @Test
    public void aFacebookTokenIsSentToTheServerAndListsTheKeychainAccounts() {
        // The token is put on LoginActivity's static mFacebook before the click on R.id.login,
        // which is a different view from the LoginButton used for username-and-password logins.
        LoginActivity.mFacebook.setAccessToken("fb-ann-smith");
        login.findViewById(R.id.login).performClick();
        KeyChainAccountActivity accounts = AppTestSupport.open(AppTestSupport.nextStarted(login));
        // A known token must list the same two keychain accounts as the email login.
        assertEquals(2, ((ListView) accounts.findViewById(R.id.keychain_accounts)).getCount());
    }

    @Test
    public void aFacebookTokenTheServerDoesNotKnowIsRefused() {
        LoginActivity.mFacebook.setAccessToken("fb-nobody");
        login.findViewById(R.id.login).performClick();
        // An unknown token starts nothing, and the generic failure message is expected.
        assertNull(AppTestSupport.nextStarted(login));
        assertEquals("Login failed, please check your username, password and internet connection.",
                AppTestSupport.alertMessage(login));
    }

    @Test
    public void aFacebookLoginWithoutTheServerSaysSo() {
        server.stop();
        LoginActivity.mFacebook.setAccessToken("fb-ann-smith");
        login.findViewById(R.id.login).performClick();
        assertNull(AppTestSupport.nextStarted(login));
        // With the server stopped, the message names the missing connection instead, which tells
        // this case apart from an unknown token.
        assertEquals("No Internet Connection Detected...", AppTestSupport.alertMessage(login));
    }

    @Test
    public void aFacebookLoginGivenAReplyItCannotReadSaysSo() {
        // SQLite's || appends /missing to the live server's stored domain, so the login goes to
        // another path on the same host; the reply there is not a login reply, and the generic
        // failure message is expected.
        OneFileDbAdapter.getInstance(login).getDB().execSQL("UPDATE onefile_servers SET domain = domain || ? WHERE _id = ?",
                new Object[]{"/missing", NomadConstants.SERVER_LIVE});
        LoginActivity.mFacebook.setAccessToken("fb-ann-smith");
        login.findViewById(R.id.login).performClick();
        assertNull(AppTestSupport.nextStarted(login));
        assertEquals("Login failed, please check your username, password and internet connection.",
                AppTestSupport.alertMessage(login));
    }

    @Test
    public void facebookSignsNobodyInByItself() {
        // This test sets no token before the click, and it waits for the alert instead of
        // expecting it at once.
        login.findViewById(R.id.login).performClick();
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(login) != null);
        assertEquals("Login failed, please check your username, password and internet connection.",
                AppTestSupport.alertMessage(login));
    }

    @Test
    public void aKeychainUserLogsOutOfTheAccountBackToTheAccountList() {
        KeyChainAccountActivity accounts = AppTestSupport.open(AppTestSupport.logIn(login, "ann.smith@example.org", "Keychain1!"));
        ListView list = (ListView) accounts.findViewById(R.id.keychain_accounts);
        list.performItemClick(list.getChildAt(0), 0, 0);
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.nextStarted(accounts));

        ((ListView) dashboard.findViewById(R.id.expandableListView1)).performItemClick(null, 9, 0);
        // Clicking position 9 of the dashboard's list with a null view is expected to raise the
        // log-out alert, which is awaited here.
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(dashboard) != null);
        View alert = ((NomadAlertDialog) dashboard.getSupportFragmentManager().findFragmentByTag("NomadAlertDialog")).getView();
        // Title, message and the three button labels, in view order.
        assertEquals("[Log Out, Are you sure that you want to log out of Nomad?, Logout Keychain, Cancel, Logout Account]",
                AppTestSupport.texts(alert).toString());
        // The view with id cancelButton is expected to log out of the account only and start the
        // keychain's account list again, not just close the alert.
        alert.findViewById(R.id.cancelButton).performClick();
        assertEquals(KeyChainAccountActivity.class.getName(), AppTestSupport.nextStarted(dashboard).getComponent().getClassName());
    }
}
