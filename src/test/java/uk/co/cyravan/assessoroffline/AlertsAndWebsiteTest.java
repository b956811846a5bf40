/*
 * Runs the app under Robolectric against the local portfolio server that ServerTestBase starts,
 * logging in as an assessor, a learner or a keychain account and checking what the tasks, messages
 * and announcements lists show and where tapping a row leads. It also checks the connection alert
 * when offline, the AuthTicket cookie the website screen sets, and the support text. The private
 * helpers open a side-menu row, read a screen's shown texts, tap a list's first row and tap an
 * alert button. Each helper idles the main looper before it reads the next started Intent, so the
 * app's dialogs and background work have settled first.
 */
package uk.co.cyravan.assessoroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.login.KeyChainAccountActivity;
import uk.co.cyravan.assessoroffline.review.ReviewEditorActivity;

/**
 * Tasks, messages and announcements from the synced
 * alerts, the website signed in with the server's ticket, and support.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsAndWebsiteTest extends ServerTestBase {

    /**
     * The same base URL that pointAt writes into the Live server row, so expected links can be
     * built from it.
     */
    private String website;

    @Before
    public void startAppAndServer() throws Exception {
        // Must run first: the base class starts the server, and its port is only known afterwards.
        super.startAppAndServer();
        website = "https://localhost:" + server.getPort();
    }

    @Test
    public void aTaskWhoseReviewIsOnTheDeviceOpensInTheReviewEditorOrOnTheWebsite() {
        // A full sync is needed so that the task alert and the review it points at are in the
        // local database before the list opens.
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        // Side-menu rows depend on the user: for this assessor row 4 is tasks and rows 5 and 6 are
        // messages and announcements, while for the learner row 2 is tasks and rows 3 and 4 are
        // messages and announcements.
        ViewTasks tasks = menu(dashboard, 4);
        // shown collects the visible texts in screen order, so the row's fields come first and the
        // title with its count comes last.
        assertEquals(Arrays.asList("Sign the review of Bob Jones.", "01/03/2025", "15/03/2025", "Tasks (1)"), shown(tasks));
        try (Cursor task = OneFileDbAdapter.getInstance(login).getDB().rawQuery("SELECT senderName FROM user_tasks_alerts", null)) {
            task.moveToFirst();
            assertEquals("Bob Jones", task.getString(0));
        }

        // A task whose review is on the device starts no screen when tapped; it first asks where
        // to open it, so tapFirst returns null.
        assertNull(tapFirst(tasks, R.id.viewTasksListView));
        assertEquals("Where would you like to open this Review", AppTestSupport.alertMessage(tasks));
        Intent editor = answer(tasks, R.id.positiveButton);
        assertEquals(ReviewEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the local _id of review 600, not the server's review id, so the value is
        // looked up rather than written out.
        assertEquals(localReviewID(600), editor.getIntExtra("localID", 0));
        // Opening the editor also makes the task's learner, 2001, the learner session.
        assertEquals(2001, ((AppStorage) tasks.getApplication()).userManager.GetLearnerSession().oneFileID.intValue());

        // Tapping again raises the same prompt, and its cancel button opens the website version of
        // the task instead.
        tapFirst(tasks, R.id.viewTasksListView);
        assertEquals(website + "/tasks/task_redirect.aspx?Category=11&ObjectID=600&LearnerID=2001&taskID=1",
                answer(tasks, R.id.cancelButton).getStringExtra("URLToOpen"));
    }

    @Test
    public void theLearnersTaskMessageAndAnnouncementOpenTheirWebPages() {
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "learner1", "Learner1!");
        // Unlike the assessor's review task, this task opens its web page at once, so tapFirst
        // already returns the Intent.
        assertEquals(website + "/tasks/task_redirect.aspx?Category=3&ObjectID=510&LearnerID=2001&taskID=2",
                tapFirst(menu(dashboard, 2), R.id.viewTasksListView).getStringExtra("URLToOpen"));

        ViewMessages messages = menu(dashboard, 3);
        assertEquals(Arrays.asList("Ann Smith", "Next visit", "See you on Tuesday at the garage.", "03/03/2025 08:30",
                "Messages (1)"), shown(messages));
        assertEquals(website + "/messages/message_read.aspx?MessageID=2",
                tapFirst(messages, R.id.viewMessagesListView).getStringExtra("URLToOpen"));

        ViewAnnouncements announcements = menu(dashboard, 4);
        assertEquals(Arrays.asList("Centre closed on Friday", "2025-03-01", "The centre is closed for staff training.",
                "Announcements (1)"), shown(announcements));
        // An announcement opens WebActivity with no extras at all, so no URLToOpen is passed.
        Intent web = tapFirst(announcements, R.id.viewAnnouncementsListView);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertNull(web.getExtras());
    }

    @Test
    public void offlineTheTasksMessagesAndAnnouncementsAskForTheInternet() {
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        // With no active network the app treats the device as offline, while the data synced above
        // stays in the database.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ViewTasks tasks = menu(dashboard, 4);
        tapFirst(tasks, R.id.viewTasksListView);
        // Choosing the website from the task prompt starts nothing and replaces the prompt with
        // the connection alert.
        assertNull(answer(tasks, R.id.cancelButton));
        assertEquals("Please connect to the Internet.", AppTestSupport.alertMessage(tasks));
        for (int row = 5; row <= 6; row++) {
            NomadActivity screen = menu(dashboard, row);
            // The list id is picked by row: row 5 is the messages list, row 6 the announcements
            // list.
            assertNull(tapFirst(screen, row == 5 ? R.id.viewMessagesListView : R.id.viewAnnouncementsListView));
            assertEquals("Please connect to the Internet.", AppTestSupport.alertMessage(screen));
        }
    }

    @Test
    public void theWebsiteOpensSignedInWithTheServersTicket() {
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "learner1", "Learner1!"));
        WebActivity web = menu(dashboard, 6);
        assertEquals("Online Version", web.getTitle().toString());
        assertTrue(AppTestSupport.alertMessage(web).startsWith("This will log you into the website version of "));
        // No cookie exists before the user agrees, so the ticket is fetched only after the prompt
        // is answered.
        assertNull(CookieManager.getInstance().getCookie(website));

        answer(web, R.id.positiveButton);
        // Agreeing stores the server's ticket as the AuthTicket cookie for the site, and then the
        // site's base URL is loaded.
        assertTrue(CookieManager.getInstance().getCookie(website).matches("AuthTicket=\\w+"));
        assertEquals(website, shadowOf((WebView) web.findViewById(R.id.oneFileWebView)).getLastLoadedUrl());
    }

    @Test
    public void anotherKeychainAccountIsAskedToLogIntoTheWebsiteAgain() {
        // An email-style login opens the keychain account list instead of the dashboard.
        KeyChainAccountActivity accounts = AppTestSupport.open(AppTestSupport.logIn(login, "ann.smith@example.org", "Keychain1!"));
        ((ListView) accounts.findViewById(R.id.keychain_accounts)).performItemClick(null, 0, 0);
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.nextStarted(accounts));
        answer(menu(dashboard, 8), R.id.positiveButton);

        ((ListView) dashboard.findViewById(R.id.expandableListView1)).performItemClick(null, 9, 0);
        // Cancelling the alert that row 9 raises returns to the keychain account list.
        AppTestSupport.answer(dashboard, R.id.cancelButton);
        accounts = AppTestSupport.open(AppTestSupport.nextStarted(dashboard));
        ((ListView) accounts.findViewById(R.id.keychain_accounts)).performItemClick(null, 1, 0);
        // A second account, picked at index 1, gets the website prompt again even though the first
        // account already answered it.
        WebActivity web = menu(AppTestSupport.open(AppTestSupport.nextStarted(accounts)), 6);
        assertTrue(AppTestSupport.alertMessage(web).startsWith("This will log you into the website version of "));
    }

    @Test
    public void supportTellsTheUserWhomToContact() {
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "learner1", "Learner1!"));
        SupportEnquiry support = menu(dashboard, 5);
        assertEquals(Arrays.asList("For support, please contact your Centre Manager.", "Support"), shown(support));
    }

    /** Taps a row of the dashboard's side menu and opens the screen it starts. */
    private static <T extends NomadActivity> T menu(LearnerDashboard dashboard, int row) {
        ((ListView) dashboard.findViewById(R.id.expandableListView1)).performItemClick(null, row, 0);
        // getNextStartedActivity consumes the Intent, so every call only sees a screen started
        // since the last call.
        return AppTestSupport.open(shadowOf(dashboard).getNextStartedActivity());
    }

    private static List<String> shown(FragmentActivity screen) {
        // A screen opened from the side menu shows the menu until AnimateMenu closes it.
        AppTestSupport.idleUntil(() -> !screen.findViewById(R.id.expandableListView1).isShown());
        return AppTestSupport.texts(screen.getWindow().getDecorView());
    }

    /** Taps the first row of the list and returns the screen it starts, or null. */
    private static Intent tapFirst(FragmentActivity screen, int listId) {
        ListView list = (ListView) screen.findViewById(listId);
        // The clicked view is row 0 built by the adapter, so the item handler gets a real row view
        // and not null.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Idling lets the click's dialogs and started screens appear before the next started
        // Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Taps a button of the shown alert and returns the screen it starts, or null. */
    private static Intent answer(FragmentActivity screen, int buttonId) {
        ((NomadAlertDialog) screen.getSupportFragmentManager().findFragmentByTag("NomadAlertDialog")).getView()
                .findViewById(buttonId).performClick();
        // Unlike AppTestSupport.answer, this does not wait for the alert and returns the started
        // Intent rather than the message.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private int localReviewID(int reviewID) {
        try (Cursor review = OneFileDbAdapter.getInstance(login).getDB().rawQuery(
                "SELECT _id FROM tbl_review WHERE review_id = ?", new String[] {String.valueOf(reviewID)})) {
            review.moveToFirst();
            return review.getInt(0);
        }
    }
}
