/*
 * Base for screens without a side menu: it shows the up arrow and blue action bar, reports start
 * and stop to EasyTracker, and shows NomadAlertDialog alerts with itself as callback. The home
 * button goes back when KeyChainAccountActivity.keyChain is false, and otherwise asks for logout
 * confirmation under task id 2.
 */
package uk.co.cyravan.assessoroffline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import uk.co.cyravan.assessoroffline.login.KeyChainAccountActivity;

public class NomadActivityNoSideMenu extends SherlockFragmentActivity implements AlertDialogCallback {

    protected ActionBar actionBar;
    /**
     * Task id sent with the logout confirmation and handed back to the selection callbacks.
     */
    private int logout = 2;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6699CC")));
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    protected void setMenuText(String text) {
        actionBar.setTitle(text);
    }

    protected void displayAlertBox(String Message,
                                   String PositiveText,
                                   String NegativeText, String CancelText,
                                   Boolean isCancelable, Integer taskID) {
        FragmentManager fm = getSupportFragmentManager();
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("OneFile Nomad", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);
        nomadAlertDialog.setCallback(this);
        nomadAlertDialog.show(fm, "NomadAlertDialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (KeyChainAccountActivity.keyChain == false) {
                    onBackPressed();
                } else {
                    // A null cancel text hides the third button, and because the base handlers are
                    // empty, Yes and No only close the dialog unless a subclass overrides
                    // onPositiveSelection.
                    displayAlertBox("Are you sure that you want to log out of Nomad?", "Yes", "No", null, true, logout);
                }
                // Home is consumed in both branches, so it never reaches the superclass handler.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPositiveSelection(Integer taskID) {
    }

    @Override
    public void onNegativeSelection(Integer taskID) {
    }

    @Override
    public void onCancelSelection(Integer taskID) {
    }
}
