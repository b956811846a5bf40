/*
 * Sets up a fixed screen with the side menu attached. The home button toggles that menu. When the
 * screen resumes after being opened from the sliding menu, it runs AnimateMenu with menuHideDelay.
 */
package uk.co.cyravan.assessoroffline;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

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

		// The assessor and learner menus number this screen differently, 7 and 5, so both are set.
		MenuFragment.currentAssessorActivity = 7;
		MenuFragment.currentLearnerActivity = 5;

		attachSideMenu();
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
