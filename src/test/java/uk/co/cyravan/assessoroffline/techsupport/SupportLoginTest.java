/*
 * Robolectric tests of the support login picker: it loads a zipped database from the external
 * Download folder, lists that database's users, and signs in as one. The first test builds the zip
 * from the live database after a normal login, then deletes the live assessor rows before loading.
 * The second test runs with no zip, so loading fails with a toast and no user list opens.
 * loadSupportDatabase is the step both share, and it needs the login activity from ServerTestBase.
 */
package uk.co.cyravan.assessoroffline.techsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.sqlcipher.database.SQLiteDatabase;
import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.ServerTestBase;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/**
 * The support build's login, off in this build (NomadConstants.APP_TYPE), so its picker is
 * shown here as the login screen shows it in that build.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportLoginTest extends ServerTestBase {

    @Test
    public void aLoadedSupportDatabaseListsItsUsersAndSigningInAsOneOpensTheDashboard() throws Exception {
        AppTestSupport.logIn(login, "assessor1", "Assessor1!");
        // The server is stopped, so everything after this point runs without it.
        server.stop();

        // The support database is a copy of this one, zipped where support staff leave it.
        SQLiteDatabase db = OneFileDbAdapter.getInstance(login).getDB();
        File copy = new File(login.getCacheDir(), "decryptedOneFileDatabase.sqlite");
        // VACUUM INTO writes a full copy of the database to the cache path, and the zip entry
        // takes that file's name.
        db.execSQL("VACUUM INTO ?", new Object[]{copy.getPath()});
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/database.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(copy.getName()));
            out.write(Files.readAllBytes(copy.toPath()));
        }
        // The live assessor table is emptied only after the zip is written, so the zipped copy
        // still holds the assessor who is listed below.
        db.execSQL("DELETE FROM assessor");

        loadSupportDatabase();
        SupportUserLoginPage users = AppTestSupport.open(AppTestSupport.nextStarted(login));
        ListView list = (ListView) users.findViewById(R.id.draft_assessments_list);
        // The list's texts must be exactly the user's name followed by the role label, in this
        // order.
        assertEquals("[Ann Smith, (ASSESSOR - LIVE)]", AppTestSupport.texts(list).toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Choosing the only listed user starts the dashboard, whose title is the learner it opens
        // on.
        LearnerDashboard dashboard = AppTestSupport.open(shadowOf(users).getNextStartedActivity());
        assertEquals("Bob Jones", dashboard.getTitle().toString());
    }

    @Test
    public void withoutASupportDatabaseZipNoUserListOpens() {
        loadSupportDatabase();
        // The condition is already true, so this only lets pending work run before checking that
        // nothing was started.
        AppTestSupport.idleUntil(() -> true);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Support Database Not Loaded", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the support login picker as the support build's login screen does and taps Load Support Database. */
    private void loadSupportDatabase() {
        new SupportLoginTypeFragment().show(login.getSupportFragmentManager(), "SupportLoginTypeFragment");
        // Idling first lets the dialog build its view, which the lookup below needs.
        AppTestSupport.idleUntil(() -> true);
        login.getSupportFragmentManager().findFragmentByTag("SupportLoginTypeFragment").getView()
                .findViewById(R.id.assessmentFromPlanButton).performClick();
    }
}
