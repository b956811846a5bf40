/*
 * Base for the screens that carry the side menu: it styles the action bar, reads the
 * fromSlidingMenu extra, reports start and stop to EasyTracker and maps menu indices to the
 * screens they open. onCreate must run before attachSideMenu, which reads fromSlidingMenu to
 * decide whether the menu opens at once. Every screen opened from the menu gets that extra except
 * the web screen. Back presses on listed screens, and re-selecting the current screen, call the
 * subclass's toggleMenu instead of navigating. Alerts go through NomadAlertDialog with this
 * activity as callback, and a positive answer to task -1 finishes the activity.
 */
package uk.co.cyravan.assessoroffline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.slidingmenu.lib.SlidingMenu;

import uk.co.cyravan.assessoroffline.assessment.AssessmentsActivity;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentPlansActivity;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.evidence.EvidenceActivity;
import uk.co.cyravan.assessoroffline.progress.ProgressActivity;
import uk.co.cyravan.assessoroffline.user.UserManager;

public abstract class NomadActivity extends SherlockFragmentActivity implements AlertDialogCallback {

    protected ActionBar actionBar;
    private UserManager userManager;
    /**
     * Set in onCreate from the launching intent; when true, attachSideMenu shows the menu at once.
     */
    protected boolean fromSlidingMenu = false;
    protected SlidingMenu menu;
    public final Integer menuHideDelay = 50;
    private AppStorage localStorage;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6699CC")));

        setupDatabaseHelper();

        // getBooleanExtra already defaults to false, so the null check only skips the lookup when
        // the intent carries no extras.
        if (getIntent().getExtras() != null) {
            fromSlidingMenu = getIntent().getBooleanExtra("fromSlidingMenu", false);
        }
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

    /**
     * Each index opens its own screen: 0 dashboard, 1 learner selection (also asking it to set the
     * learner session), 2 tasks, 3 evidence, 5 messages, 6 support, 7 web and 8 announcements; 4
     * and any other value do nothing. When the current activity is already the target, the menu is
     * toggled instead, except for 3 and 7, which always start a new activity. menuItem must not be
     * null, since each comparison unboxes it.
     */
    public final void onNomadMenuItemSelected(Integer menuItem) {
        if (menuItem == 0) {
            if (this instanceof LearnerDashboard) {
                toggleMenu();
            } else {
                Intent intent = new Intent(this, LearnerDashboard.class);
                // The screen starts without a transition animation, and fromSlidingMenu is the
                // extra that NomadActivity.onCreate reads into the field attachSideMenu checks.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("fromSlidingMenu", true);
                startActivity(intent);
            }
        }

        if (menuItem == 1) {
            if (this instanceof SelectLearnerActivity) {
                toggleMenu();
            } else {
                Intent intent = new Intent(this, SelectLearnerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("setLearnerSession", true);
                intent.putExtra("fromSlidingMenu", true);
                startActivity(intent);
            }
        }

        if (menuItem == 2) {
            if (this instanceof ViewTasks) {
                toggleMenu();
            } else {
                Intent intent = new Intent(this, ViewTasks.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("fromSlidingMenu", true);
                startActivity(intent);
            }
        }

        if (menuItem == 3) {
            Intent intent = new Intent(this, EvidenceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("evidenceForAssessor", true);
            intent.putExtra("fromSlidingMenu", true);
            startActivity(intent);
        }


        if (menuItem == 5) {
            if (this instanceof ViewMessages) {
                toggleMenu();
            } else {
                Intent intent = new Intent(this, ViewMessages.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("fromSlidingMenu", true);
                startActivity(intent);
            }
        }

        if (menuItem == 6) {
            if (this instanceof SupportEnquiry) {
                toggleMenu();
            } else {
                Intent intent = new Intent(this, SupportEnquiry.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("fromSlidingMenu", true);
                startActivity(intent);
            }
        }

        if (menuItem == 7) {

            Intent intent = new Intent(this, WebActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        if (menuItem == 8) {
            if (this instanceof ViewAnnouncements) {
                toggleMenu();
            } else {
                Intent intent = new Intent(this, ViewAnnouncements.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("fromSlidingMenu", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Subclasses open or close their menu here; it is called for re-selected entries and for back
     * presses on the listed screens.
     */
    protected abstract void toggleMenu();

    /**
     * Sets up the side menu as the side-menu screens do: its width from the stored slider sizes,
     * MenuFragment in it, and shown when the screen was opened from it.
     */
    protected void attachSideMenu() {
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
        // Slider sizes are read from the default shared preferences, so a value stored under these
        // keys overrides the defaults below.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen size in dp is pixels divided by density. For example, 1600x2560 px at density 2.0
        // gives 800x1280 dp; the smaller side, 800, exceeds 720, so the default 1300 applies.
        // 720x1280 px at 2.0 gives a smaller side of 360 dp and the default 75.
        float widthInDp = ((float) displayMetrics.widthPixels / displayMetrics.density);
        float heightInDp = ((float) displayMetrics.heightPixels / displayMetrics.density);

        if (Math.min(widthInDp, heightInDp) > 720) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
            } else {
                menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
            }
        } else {
            // On smaller screens an orientation that is neither landscape nor portrait sets no
            // offset, leaving only the width from slidingmenu_offset.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));
            }
        }

        menu.setFadeEnabled(true);
        menu.setFadeDegree(1.0f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menu.setMenu(R.layout.menu);

        if (fromSlidingMenu)
            menu.showMenu(false);
    }

    /**
     * Caches the application object, which must be AppStorage, and takes its userManager the first
     * time; later calls keep the manager already held.
     */
    private void setupDatabaseHelper() {
        this.localStorage = (AppStorage) getApplicationContext();

        if (userManager == null) {
            userManager = localStorage.userManager;
        }
    }

    @Override
    public void onBackPressed() {
        // On these screens back calls toggleMenu instead of the default back handling; every other
        // subclass gets the normal behaviour.
        if (this instanceof LearnerDashboard || this instanceof EvidenceActivity ||
                this instanceof SelectLearnerActivity ||
                this instanceof ViewMessages ||
                this instanceof ViewTasks ||
                this instanceof SupportEnquiry ||
                this instanceof ProgressActivity || this instanceof AssessmentsActivity ||
                this instanceof AssessmentPlansActivity) {
            toggleMenu();
        } else {
            super.onBackPressed();
        }
    }

    protected void displayAlertBox(String Message,
                                   String PositiveText,
                                   String NegativeText, String CancelText,
                                   Boolean isCancelable, Integer taskID) {
        FragmentManager fm = getSupportFragmentManager();
        // The dialog title is fixed, and a null isCancelable or taskID is replaced by true or -1
        // inside newInstance.
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("OneFile Nomad", Message,
                PositiveText, NegativeText, CancelText, isCancelable, taskID);
        nomadAlertDialog.setCallback(this);
        nomadAlertDialog.show(fm, "NomadAlertDialog");
    }

    @Override
    public void onPositiveSelection(Integer taskID) {
        // -1 is the task id NomadAlertDialog uses when none was passed, so an alert shown with a
        // null taskID closes this activity on its positive button; other ids do nothing here.
        switch (taskID) {
            case -1:
                finish();
                break;
        }
    }

    /**
     * Negative and cancel choices do nothing unless a subclass overrides them.
     */
    @Override
    public void onNegativeSelection(Integer taskID) {

    }

    @Override
    public void onCancelSelection(Integer taskID) {

    }

}
