/*
 * Checks the dashboard's side menu for an assessor and for a learner: which screen each row
 * starts, that the mugshots the app downloads land in storage and show as the first two row icons,
 * that logging out empties the default preferences, and that picking another learner opens that
 * learner's dashboard. assertMenuOpens takes a table indexed by menu row, where a null entry means
 * the row must start nothing. It opens each started screen so that screen's creation runs too.
 */
package uk.co.cyravan.assessoroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.evidence.EvidenceActivity;
import uk.co.cyravan.assessoroffline.login.LoginActivity;

/** The side menu, logging out and picking another learner. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends ServerTestBase {


    @Test
    public void theAssessorsSideMenuOpensEachScreenAndShowsTheMugshot() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Reports a connected Wi-Fi network, so the app sees a connection before the dashboard
        // opens.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        AppStorage storage = (AppStorage) dashboard.getApplicationContext();
        // Opens the side menu through the home button. A file named 1001.png then has to appear
        // directly under the storage directory within the wait's time limit.
        shadowOf(dashboard).clickMenuItem(android.R.id.home);
        AppTestSupport.idleUntil(() -> new File(storage.storageDirectory + "1001.png").exists());

        // Indexed by menu row. Rows 0 and 1 start nothing, and the assessor's screens go up to row
        // 8.
        Class<?>[] screens = {null, null, SelectLearnerActivity.class, EvidenceActivity.class, ViewTasks.class,
                ViewMessages.class, ViewAnnouncements.class, SupportEnquiry.class, WebActivity.class};
        assertMenuOpens(dashboard, screens);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSideMenuShowsTheAssessorsAndTheLearnersOwnMugshots() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        String files = ((AppStorage) dashboard.getApplicationContext()).storageDirectory;
        shadowOf(dashboard).clickMenuItem(android.R.id.home);
        AppTestSupport.idleUntil(() -> new File(files + "1001.png").exists() && new File(files + "2001.png").exists());
        // One more idle pass, so the icons are set after both files exist.
        AppTestSupport.idleUntil(() -> true);

        for (int row = 0; row < 2; row++) {
            ImageView icon = (ImageView) sideMenu(dashboard).getChildAt(row).findViewById(R.id.icon);
            // Native graphics mode makes decoding and drawing give real pixels, so the first pixel
            // of each row icon is compared with the first pixel of its file: row 0 with 1001.png,
            // row 1 with 2001.png.
            assertEquals(BitmapFactory.decodeFile(files + (row == 0 ? "1001.png" : "2001.png")).getPixel(0, 0),
                    ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0));
        }
    }

    @Test
    public void theLearnersSideMenuOpensEachScreen() {
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "learner1", "Learner1!"));
        // A learner's dashboard is titled with the learner's own name.
        assertEquals("Bob Jones", dashboard.getTitle().toString());

        // The learner's menu is shorter: tasks start at row 2 and the website is at row 6, with no
        // learner picker or evidence rows.
        Class<?>[] screens = {null, null, ViewTasks.class, ViewMessages.class, ViewAnnouncements.class,
                SupportEnquiry.class, WebActivity.class};
        assertMenuOpens(dashboard, screens);
    }

    @Test
    public void loggingOutClearsThePreferencesAndReturnsToTheLoginScreen() {
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        // Row 9 of the assessor's menu asks before logging out.
        sideMenu(dashboard).performItemClick(null, 9, 0);
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(dashboard) != null);
        assertEquals("Are you sure that you want to log out of Nomad?", AppTestSupport.alertMessage(dashboard));

        AppTestSupport.answer(dashboard, R.id.positiveButton);
        // Confirming starts the login screen and leaves no default preference behind.
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(dashboard).getAll().isEmpty());
    }

    @Test
    public void pickingAnotherLearnerOpensTheirDashboard() {
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        sideMenu(dashboard).performItemClick(null, 2, 0);
        SelectLearnerActivity select = AppTestSupport.open(shadowOf(dashboard).getNextStartedActivity());

        ListView learners = (ListView) select.findViewById(R.id.lsComposer);
        // The synced assessor's picker holds exactly two learners.
        assertEquals(2, learners.getAdapter().getCount());
        ((android.view.ViewGroup) learners.getAdapter().getView(1, null, learners)).getChildAt(1).performClick();
        // The dashboard that starts carries the picked learner's name as its title.
        assertEquals("Cara Patel", AppTestSupport.open(shadowOf(select).getNextStartedActivity()).getTitle().toString());
    }

    private static ListView sideMenu(LearnerDashboard dashboard) {
        return (ListView) dashboard.findViewById(R.id.expandableListView1);
    }


    /** Taps each row of the side menu and opens the screen it starts; null rows start nothing. */
    private static void assertMenuOpens(LearnerDashboard dashboard, Class<?>[] screens) {
        // Starts at 1, so entry 0 is never used and only keeps the indexes aligned with the rows.
        for (int row = 1; row < screens.length; row++) {
            sideMenu(dashboard).performItemClick(null, row, 0);
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            // A null entry requires the tap to start nothing. getNextStartedActivity also takes
            // the intent off the queue, so the next row's check sees only its own.
            if (screens[row] == null) {
                assertNull(started);
            } else {
                assertEquals(screens[row].getName(), started.getComponent().getClassName());
                // Each started screen is built and set up, so an exception during its creation
                // fails the test.
                AppTestSupport.open(started);
            }
        }
    }
}
