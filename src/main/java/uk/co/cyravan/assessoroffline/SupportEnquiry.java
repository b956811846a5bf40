package uk.co.cyravan.assessoroffline;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

/**
 * The Support screen of the side menu: tells the user how to get support.
 */
public class SupportEnquiry extends NomadActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_enquiry);
		setTitle("Support");

		MenuFragment.currentAssessorActivity = 7;
		MenuFragment.currentLearnerActivity = 5;

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float widthInDp = ((float) displayMetrics.widthPixels / displayMetrics.density);
		float heightInDp = ((float) displayMetrics.heightPixels / displayMetrics.density);

		if (Math.min(widthInDp, heightInDp) > 720) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));
			} else {
				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));
			}
		} else {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			menu.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (fromSlidingMenu)
			new AnimateMenu(menu, menuHideDelay).execute("");
	}

	@Override
	protected void toggleMenu() {
		if (menu != null) {
			menu.toggle();
		}
	}
}
