package uk.co.cyravan.assessoroffline.ws;

import android.content.Context;
import android.os.AsyncTask;

import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;

/**
 * Runs AuthenticateWS for an e-mail keychain login off the UI thread. On success the keychain and
 * its accounts are stored. Callers poll waiting, which is true only while the task runs, and then
 * read success.
 */
public class KeyChainWS extends AsyncTask<String, Integer, Void> {

    // Delegate Variables
    public Boolean success = false;
    public Boolean waiting = false;

    private AuthenticateWS authenticateWS;

    public void setupService(String username, String password, Integer serverID, Context appContext,
            SyncTaskCallback callback) {
        authenticateWS = new AuthenticateWS(username, password, serverID, appContext, callback);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        waiting = true;
    }

    @Override
    protected Void doInBackground(String... params) {
        authenticateWS.authentication();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        success = authenticateWS.success;
        waiting = false;
    }
}
