package uk.co.cyravan.assessoroffline.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's SessionEvents: keeps the sign-in listeners and notifies them of
 * the outcome that LoginButton reports.
 */
public class SessionEvents {

    private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthFail(error);
        }
    }
}
