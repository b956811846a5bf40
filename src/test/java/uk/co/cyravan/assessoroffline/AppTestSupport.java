package uk.co.cyravan.assessoroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.facebook.SessionEvents;
import uk.co.cyravan.assessoroffline.login.KeyChainAccountActivity;
import uk.co.cyravan.assessoroffline.login.LoginActivity;
import uk.co.cyravan.assessoroffline.sync.SyncWithOneFileFragment;

import portfolioserver.PortfolioServer;

/**
 * Steps the tests share: start the app at its launcher and let its background work finish, as
 * Android would between frames. Robolectric keeps the app's static fields from test to test, so
 * the database singleton is dropped before each start, as a new process would.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts LoginActivity as the launcher does and waits until its database is open. The app's
     * statics are set back first, as a new process would have them.
     */
    public static LoginActivity startLogin() {
        return startLoginScreen().get();
    }

    /** startLogin, with the controller that moves the screen through its lifecycle. */
    public static ActivityController<LoginActivity> startLoginScreen() {
        resetStatic(OneFileDbAdapter.class, "mInstance");
        KeyChainAccountActivity.keyChain = false;
        try {
            Field listeners = SessionEvents.class.getDeclaredField("authListeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = screen.get();
        idleUntil(() -> OneFileDbAdapter.getInstance(activity).isOpen()
                && activity.getSupportFragmentManager().findFragmentByTag("databaseUpgradingNoticeFragment") == null);
        return screen;
    }

    /** Types the credentials, taps Log In and waits for the screen the app opens, or its alert. */
    public static Intent logIn(LoginActivity login, String username, String password) {
        tapLogIn(login, username, password);
        return nextStarted(login);
    }

    /** Types the credentials and taps Log In, and waits only for the login dialog to show. */
    public static void tapLogIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.Username)).setText(username);
        ((EditText) login.findViewById(R.id.Password)).setText(password);
        login.findViewById(R.id.LoginButton).performClick();
        idleUntil(() -> login.getSupportFragmentManager().findFragmentByTag("KeyChainAuthentication") != null
                || login.getSupportFragmentManager().findFragmentByTag("loginInfoSyncFragment") != null);
    }

    /** Waits for the next screen the activity starts, or for an alert; null when an alert came. */
    public static Intent nextStarted(FragmentActivity activity) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || alertMessage(activity) != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen an intent names, as Android would. */
    public static <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logs in, opens the dashboard and downloads the centre and the dashboard learner's progress,
     * reviews, plans and alerts through its Sync action, as a user would after logging in.
     */
    public static LearnerDashboard logInAndSync(LoginActivity login, String username, String password) {
        LearnerDashboard dashboard = open(logIn(login, username, password));
        syncOptions(dashboard).findViewById(R.id.syncButton).performClick();
        TextView end = (TextView) syncEnded(dashboard).getView().findViewById(R.id.sync_fragment_cancel_button);
        assertEquals("Sync finished", end.getText().toString());
        end.performClick();
        return dashboard;
    }

    /** Taps the screen's Sync action and returns the view of the sync options it opens. */
    public static View syncOptions(FragmentActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.sync);
        idleUntil(() -> view(screen, "SyncOptionsFragment") != null);
        return view(screen, "SyncOptionsFragment");
    }

    /**
     * Waits until the screen's sync dialog has run its queue and returns it; its button then reads
     * "Sync finished" or "View Errors". The options show it under its own name, the editors' Sync
     * prompts under "SyncOptionsFragment".
     */
    public static SyncWithOneFileFragment syncEnded(FragmentActivity screen) {
        idleUntil(() -> syncDialog(screen) != null && !"Cancel".equals(((TextView) syncDialog(screen).getView()
                .findViewById(R.id.sync_fragment_cancel_button)).getText().toString()));
        return syncDialog(screen);
    }

    private static SyncWithOneFileFragment syncDialog(FragmentActivity screen) {
        for (String tag : new String[] {"SyncWithOneFileFragment", "SyncOptionsFragment"}) {
            if (screen.getSupportFragmentManager().findFragmentByTag(tag) instanceof SyncWithOneFileFragment
                    && view(screen, tag) != null) {
                return (SyncWithOneFileFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
            }
        }
        return null;
    }

    private static View view(FragmentActivity screen, String tag) {
        Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getView();
    }

    /** Waits for the app's alert, taps one of its buttons and returns the alert's message. */
    public static String answer(FragmentActivity screen, int button) {
        idleUntil(() -> alertMessage(screen) != null);
        String message = alertMessage(screen);
        view(screen, "NomadAlertDialog").findViewById(button).performClick();
        idleUntil(() -> true);
        return message;
    }

    /** The message of the app's alert dialog on the activity, or null when none is shown. */
    public static String alertMessage(FragmentActivity activity) {
        NomadAlertDialog alert = (NomadAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("NomadAlertDialog");
        return alert == null ? null : alert.getArguments().getString("Message");
    }

    /** Points the server row the user picks at the stand-in server: the app's own setting. */
    public static void pointAt(Context context, PortfolioServer server, int serverID) {
        String url = "https://localhost:" + server.getPort();
        OneFileDbAdapter.getInstance(context).getDB().execSQL(
                "UPDATE onefile_servers SET domain = ?, website = ? WHERE _id = ?", new Object[]{url, url, serverID});
    }

    /** The texts and hints of the shown text views under root, in screen order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper until the condition holds, letting AsyncTasks finish their work. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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

    public static void resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
