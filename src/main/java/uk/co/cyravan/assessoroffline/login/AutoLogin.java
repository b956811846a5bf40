package uk.co.cyravan.assessoroffline.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.ws.AuthenticateWS;

/**
 * Signs the session user in again, silently and on the calling thread, when the server has turned
 * down the stored access token. An e-mail keychain session signs in with the keychain's e-mail and
 * password, any other with the user's own username and password. On success the UserID and
 * AccessToken preferences hold fresh values. It shows no progress, so its callback methods do
 * nothing.
 */
public class AutoLogin implements SyncTaskCallback {

    private Context appContext;
    private Integer serverID;

    public AutoLogin(Context appContext, Integer serverID) {
        this.appContext = appContext;
        this.serverID = serverID;
    }

    public boolean autoLogIn() {
        AppStorage localStorage = (AppStorage) appContext.getApplicationContext();
        User user = localStorage.userManager.GetUserSession();
        String username = localStorage.emailSession ? localStorage.email : user.username;
        String password = localStorage.emailSession ? localStorage.emailPassword : user.password;

        AuthenticateWS authenticateWS = new AuthenticateWS(username, password, serverID, appContext, this);
        authenticateWS.authentication();
        if (!authenticateWS.success || !localStorage.emailSession) {
            return authenticateWS.success;
        }

        // A keychain login stores a fresh token for each account; the user's own account's token
        // becomes the preference.
        boolean found = false;
        Cursor accounts = OneFileDbAdapter.getInstance(appContext).getKeychainAccounts(localStorage.KeychainID);
        while (!found && accounts.moveToNext()) {
            if (user.oneFileID.equals(accounts.getInt(accounts.getColumnIndex("OneFileUserID")))) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                editor.putInt("UserID", user.oneFileID);
                editor.putString("AccessToken", accounts.getString(accounts.getColumnIndex("access_token")));
                editor.commit();
                found = true;
            }
        }
        accounts.close();
        return found;
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    @Override
    public Context getActivityContext() {
        return null;
    }

    @Override
    public void syncNextItemCallBack() {
    }

    @Override
    public void updatePercentField(String output) {
    }

    @Override
    public void updatePercentFieldTextColor(Integer color) {
    }

    @Override
    public void updateTransferBar(Integer outputInt) {
    }

    @Override
    public void updateTransferBarMaxValue(Integer output) {
    }

    @Override
    public void errorOccurred(Integer ErrorType, String ErrorStr) {
    }
}
