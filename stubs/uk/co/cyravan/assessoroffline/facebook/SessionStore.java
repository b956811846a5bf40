package uk.co.cyravan.assessoroffline.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's SessionStore. No token is ever saved, so there is none to
 * restore.
 */
public class SessionStore {

    public static boolean restore(Facebook session, Context context) {
        return false;
    }
}
