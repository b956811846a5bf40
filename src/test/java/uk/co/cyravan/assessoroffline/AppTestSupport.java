package uk.co.cyravan.assessoroffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.login.LoginActivity;

/**
 * Steps the tests share: start the app at its launcher and let its background work finish, as
 * Android would between frames. Robolectric keeps the app's static fields from test to test, so
 * the database singleton is dropped before each start, as a new process would.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts LoginActivity as the launcher does and waits until its database is open. */
    public static LoginActivity startLogin() {
        resetStatic(OneFileDbAdapter.class, "mInstance");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> OneFileDbAdapter.getInstance(activity).isOpen()
                && activity.getSupportFragmentManager().findFragmentByTag("databaseUpgradingNoticeFragment") == null);
        return activity;
    }

    /** Runs the main looper until the condition holds, letting AsyncTasks finish their work. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
