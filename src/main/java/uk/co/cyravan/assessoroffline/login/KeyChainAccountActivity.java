/*
 * Builds the account list from a keychain-accounts cursor that stays open for the activity's
 * lifetime and is shared by the adapter and the click handler. A tap moves that cursor to the
 * tapped row, stores the row's user ID and token in the default preferences and looks up the row's
 * server ID. It then shows a KeyChainProfileLogin dialog with that server, the username and
 * password from the launching intent, and the first-run flag. Confirming logout wipes the default
 * preferences and returns to the login screen.
 */
package uk.co.cyravan.assessoroffline.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import uk.co.cyravan.assessoroffline.NomadActivityNoSideMenu;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/**
 * Lists the accounts of the signed-in keychain. Choosing one makes its user ID and access token
 * the UserID and AccessToken preferences and signs into it through KeyChainProfileLogin. While
 * keyChain is set, the home button offers to log out instead of going back.
 */
public class KeyChainAccountActivity extends NomadActivityNoSideMenu {

    /**
     * Static, so it outlives this activity; it is set in onCreate and never cleared in this class.
     */
    public static boolean keyChain;

    private Cursor accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keychain_account_activity);
        setMenuText("Choose an account");
        keyChain = true;

        final OneFileDbAdapter DBAdapter = OneFileDbAdapter.getInstance(this);
        // This cursor must stay open while the list is shown; it is closed in onDestroy.
        accounts = DBAdapter.getKeychainAccounts(((AppStorage) getApplicationContext()).KeychainID);

        ListView accountList = (ListView) findViewById(R.id.keychain_accounts);
        // The from/to arrays are empty, so the base cursor mapping binds no column by name.
        accountList.setAdapter(new KeychainCursorAdapter(this, R.layout.keychain_account_row, accounts,
                new String[] {}, new int[] {}, getApplicationContext()));
        accountList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions match cursor rows because the adapter reads this same cursor.
                accounts.moveToPosition(position);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putInt("UserID", accounts.getInt(accounts.getColumnIndex("OneFileUserID")));
                editor.putString("AccessToken", accounts.getString(accounts.getColumnIndex("access_token")));
                // commit writes at once, so the new user and token are stored before the dialog is
                // shown.
                editor.commit();

                // The account's own server
                int serverID = DBAdapter.returnServerIdFromKey(accounts.getString(accounts.getColumnIndex("ServerKey")));

                Bundle bundle = new Bundle();
                bundle.putInt("intLoginServer", serverID);
                bundle.putString("username", getIntent().getStringExtra("username"));
                bundle.putString("password", getIntent().getStringExtra("password"));
                // Defaults to true when app_data.xml has no first_run entry.
                bundle.putBoolean("firstRun", getSharedPreferences("app_data.xml", Context.MODE_PRIVATE).getBoolean("first_run", true));
                KeyChainProfileLogin profileLogin = new KeyChainProfileLogin();
                profileLogin.setArguments(bundle);
                profileLogin.show(getSupportFragmentManager(), "KeyChainProfileLogin");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the cursor opened in onCreate.
        accounts.close();
    }

    /**
     * The user confirmed logging out: the stored login is cleared and the login screen shown.
     */
    @Override
    public void onPositiveSelection(Integer taskID) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Removes every default preference, including UserID and AccessToken.
        editor.clear();
        editor.commit();

        Intent intent = new Intent(this, LoginActivity.class);
        // With CLEAR_TOP, any activities above an existing LoginActivity in the task are finished,
        // and finish() also ends this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
