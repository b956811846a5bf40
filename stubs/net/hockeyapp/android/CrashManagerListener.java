package net.hockeyapp.android;

/**
 * Stand-in for HockeyApp's CrashManagerListener: the callbacks that the app overrides. The
 * CrashManager stand-in never calls them.
 */
public abstract class CrashManagerListener {

    public boolean ignoreDefaultHandler() {
        return false;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }

    public void onCrashesSent() {
    }
}
