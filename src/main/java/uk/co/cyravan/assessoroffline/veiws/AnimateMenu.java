/*
 * Opens a sliding menu instantly on the UI thread, sleeps for the given number of milliseconds on
 * a background thread, then closes the menu if it is still open.
 */
package uk.co.cyravan.assessoroffline.veiws;

import android.os.AsyncTask;

import com.slidingmenu.lib.SlidingMenu;

public class AnimateMenu extends AsyncTask<String, Void, String> {

	private SlidingMenu menu;
	private Integer delay;

	public AnimateMenu(SlidingMenu menu, Integer delay) {
		this.menu = menu;
		this.delay = delay;
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		menu.showMenu(false);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String s) {
		// Checked first because toggle flips the state and would reopen a menu that was closed
		// during the delay.
		if (menu.isMenuShowing()) {
			menu.toggle();
		}
	}
}
