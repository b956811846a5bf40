/*
 * Shows the current user's synced learners in a list grouped under classroom headers and attaches
 * a left sliding menu to the window. When a learner is tapped, the choice either becomes the
 * learner session and the dashboard opens, or the learner id goes back to the caller as an
 * activity result; which one happens depends on the setLearnerSession extra. LearnerListData turns
 * the DAO cursor into per-classroom sections. SectionComposerAdapter maps flat list positions onto
 * those sections. The adapter queries the database as it is constructed, so userManager and
 * learnerDAO must be set before selectLearner runs.
 */
package uk.co.cyravan.assessoroffline;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.listview.AmazingAdapter;
import uk.co.cyravan.assessoroffline.listview.AmazingListView;
import uk.co.cyravan.assessoroffline.sync.SyncOptionsFragment;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

public class SelectLearnerActivity extends NomadActivity {

	private LearnerDAO learnerDAO;
	private Intent intent;
	private SlidingMenu menu;
	private AmazingListView lsComposer;
	private UserManager userManager;
	/**
	 * Defaults to false when the activity starts without extras. When extras exist, a missing key
	 * gives true.
	 */
	private boolean setLearnerSession = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_learner);
		setTitle("Select a learner");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Records this screen in the static field that MenuFragment reads.
		MenuFragment.currentAssessorActivity = 2;

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The smaller screen side in dp picks the default slider offset. Above 720 dp the default
		// is 1300; otherwise it is 75. The landscapeSliderSize or portrateSliderSize preference
		// overrides the default. In the smaller branch, an orientation that is neither landscape
		// nor portrait leaves the offset unset.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 

		int width = displayMetrics.widthPixels; 
		int height = displayMetrics.heightPixels; 
		float widthInDp = ((float)width/displayMetrics.density); 
		float heightInDp = ((float)height/displayMetrics.density);

		if(Math.min(widthInDp, heightInDp)>720){	

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));			
			} else{

				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));	

			}

		}else{

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));	

			} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

				menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));	
			}

		}		

		menu.setFadeEnabled(true);
		menu.setFadeDegree(1.0f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu);


		// Pairs with onPostResume, which starts AnimateMenu when the screen was reached from the
		// sliding menu.
		if(fromSlidingMenu)
			menu.showMenu(false);

		learnerDAO = new LearnerDAO(getApplicationContext());

		AppStorage localStorage = (AppStorage) getApplicationContext();
		userManager = localStorage.userManager;
		
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{
			setLearnerSession = extras.getBoolean("setLearnerSession", true);
		}



		// Must stay after the userManager assignment, because building SectionComposerAdapter
		// reads the user session.
		selectLearner();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.learner_dashboard_menu, menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The open menu is closed before the offset is recalculated for the new orientation.
		if(menu.isMenuShowing())
			menu.toggle();

		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(NomadUtility.getScreenSize() > 720){

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 1300));				
			}else{

				menu.setBehindOffset(shared.getInt("portrateSliderSize", 1300));	

			} 
		}else{

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

				menu.setBehindOffset(shared.getInt("landscapeSliderSize", 75));				
			} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

				menu.setBehindOffset(shared.getInt("portrateSliderSize", 75));	

			}  
		}

	}

	private void selectLearner() {	    
		lsComposer = (AmazingListView) findViewById(R.id.lsComposer);
		lsComposer.setAdapter(new SectionComposerAdapter());

	}

	/**
	 * Expects the clicked row's third child to be the TextView that getAmazingView fills with the
	 * learner id. Integer.parseInt throws if that text is not numeric. The row is highlighted
	 * first, and finish() runs on both paths.
	 */
	public void learnerClicked(View v) {
		LinearLayout layout = (LinearLayout) v;
		v.setBackgroundColor(Color.parseColor("#6699CC"));
		TextView temp = (TextView) layout.getChildAt(2);
		String id = temp.getText().toString();
		int idasint = Integer.parseInt(id);
		if(setLearnerSession)
		{
			// Looks the learner up by the tapped id together with the current user's serverID.
			userManager.SetLearnerSession(learnerDAO.getLearnerFromOneFileID(idasint, userManager.GetUserSession().serverID));
			intent = new Intent(this, LearnerDashboard.class);
			startActivity(intent);
		}
		else
		{
			// Caller mode: the id goes back under "learnerID" with RESULT_OK.
			intent = new Intent();
			intent.putExtra("learnerID", idasint);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId())
		{
		case android.R.id.home:
			menu.toggle();
			result = true;
			break;
		case R.id.sync:
			openSyncFragment();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Builds the dialog title from the learner session's first and last names, so a learner
	 * session has to exist when sync is chosen here.
	 */
	private void openSyncFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		SyncOptionsFragment syncOptionsFragment = SyncOptionsFragment.newInstance(userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname, userManager.GetUserSession().userType, NomadConstants.SELECT_LEARNER);
		syncOptionsFragment.show(fm, "SyncOptionsFragment");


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

	/**
	 * One cursor row: the display name, classroom, placement and learner id as text.
	 */
	public class TempLearnerObject{

		public TempLearnerObject(String n, String cn, String p, String learnID){
			name = n;
			className = cn;
			placement = p;
			learnerID = learnID;
		}
		String placement;
		String learnerID;
		public String name;
		public String className;	 

	}

	/**
	 * Reads every cursor row, builds a "Lastname, Firstname" entry and collects the distinct
	 * classroom names in first-seen order. It then splits the learners into one array per
	 * classroom. For rows A:Smith, B:Jones, A:Brown, titles becomes [A, B], composerss[0] becomes
	 * [Smith, Brown] and composerss[1] becomes [Jones].
	 */
	private class LearnerListData{

		ArrayList<String> classes = new ArrayList<String>();
		List<TempLearnerObject> learners = new ArrayList<TempLearnerObject>();
		TempLearnerObject[][] composerss;
		int classCounter = 0;
		String[] titles;

		public LearnerListData(Cursor cursor){
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){	
					String classRoom = cursor.getString(cursor.getColumnIndex("classroom_name")); 

					Log.i(".", "/// classRoom: " + classRoom);
					
					String name = cursor.getString(cursor.getColumnIndex("learner_lastname"))+", "+cursor.getString(cursor.getColumnIndex("learner_firstname"));
					String classname = cursor.getString(cursor.getColumnIndex("classroom_name"));
					String placement = cursor.getString(cursor.getColumnIndex("placement_name"));
					String learnerID = cursor.getString(cursor.getColumnIndex("learner_id"));

					TempLearnerObject learner = new TempLearnerObject(name, classname, placement, learnerID);

					learners.add(learner);
					// contains() uses equals, so each classroom name is counted once and
					// classCounter always matches classes.size().
					if(!classes.contains(classRoom)){
						classes.add(classRoom);
						classCounter++;
					}
					cursor.moveToNext();
				}

			}

			// The cursor is closed even when it had no rows. In that case classCounter stays 0,
			// which leaves the section arrays empty.
			cursor.close();
			
			titles = new String[classCounter];
			classes.toArray(titles);						

			int[] dimensions = {classCounter, (int)learners.size()};

			// Allocates classCounter rows of full learner length. The loop below replaces each row
			// with an array sized exactly to its classroom's members.
			composerss = (TempLearnerObject[][])Array.newInstance(TempLearnerObject.class, dimensions);

			for(int i = 0; i < classCounter; i++){
				ArrayList<TempLearnerObject> templist = new ArrayList<TempLearnerObject>();

				for(int a = 0; a < learners.size(); a++){
					if(learners.get(a).className.equals(titles[i]))
						templist.add(learners.get(a));	
				}

				TempLearnerObject[] tempArray = new TempLearnerObject[(int)templist.size()];

				for(int b = 0; b < templist.size(); b++){
					tempArray[b] =templist.get(b);
				} 
				composerss[i] = (TempLearnerObject[]) tempArray;
			}
		}

		public List<Pair<String, List<TempLearnerObject>>> getAllData() {
			List<Pair<String, List<TempLearnerObject>>> res = new ArrayList<Pair<String, List<TempLearnerObject>>>();
			for (int i = 0; i < classCounter; i++) {
				res.add(getOneSection(i));
			}

			return res;
		}

		/**
		 * Arrays.asList wraps the section array as a fixed-size list that is backed by
		 * composerss[i].
		 */
		public Pair<String, List<TempLearnerObject>> getOneSection(int i) {
			return new Pair<String, List<TempLearnerObject>>(titles[i], (List<TempLearnerObject>) Arrays.asList(composerss[i]));
		}

	}

	private class SectionComposerAdapter extends AmazingAdapter {

		/**
		 * These field initialisers run when the adapter is constructed, so the query and grouping
		 * happen once and the list does not refresh later.
		 */
		Cursor cursor = learnerDAO.fetchSyncedLearnersByClass(userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID);
		Integer temp = (Integer) cursor.getCount();

		LearnerListData data = new LearnerListData(cursor);
		List<Pair<String, List<TempLearnerObject>>> all = data.getAllData();

		public int getCount() {
			int res = 0;
			for (int i = 0; i < all.size(); i++) {
				res += all.get(i).second.size();
			}
			return res;
		}

		/**
		 * Walks the sections while c holds each section's starting offset. With section sizes 2
		 * and 3, position 3 fails the range 0..1, then matches 2..4 and returns the second
		 * section's item at index 1. Positions past the total return null.
		 */
		public TempLearnerObject getItem(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return all.get(i).second.get(position - c);
				}
				c += all.get(i).second.size();
			}
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}


		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			if (displaySectionHeader) {
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}		

		@SuppressLint("InflateParams") @Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			if (res == null) res = getLayoutInflater().inflate(R.layout.item_composer, null);

			TextView lName = (TextView) res.findViewById(R.id.lName);
			TextView lYear= (TextView) res.findViewById(R.id.lYear);
			TextView learnID= (TextView) res.findViewById(R.id.learnID);

			// The learnID text set here is what learnerClicked later parses.
			if(getItem(position) != null){
				TempLearnerObject composer = getItem(position);

				lName.setText(composer.name);
				lYear.setText(composer.placement);
				learnID.setText(composer.learnerID);
			}else{
				lName.setText("");
				lYear.setText("");
			}

			return res;	 
		}	

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView) header;
			lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
			System.out.println("Counter is "+temp);
			// alpha is shifted into the top byte over the fixed RGB value, so alpha 255 gives
			// 0xFFD1D7DD.
			lSectionHeader.setBackgroundColor(alpha << 24 | (0xd1d7dd));
			lSectionHeader.setTextColor(alpha << 24 | (000000));
			lSectionHeader.setVisibility(View.GONE);
		}

		/**
		 * Clamps the section into range and returns its first flat position. With no sections the
		 * clamp yields -1, the loop does not run, and the method returns 0.
		 */
		@Override
		public int getPositionForSection(int section) {
			if (section < 0) section = 0;
			if (section >= all.size()) section = all.size() - 1;
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (section == i) { 				
					return c;
				}
				c += all.get(i).second.size();
			}
			return 0;
		}

		/**
		 * Uses the same running-offset walk as getItem and returns -1 for positions past the last
		 * item.
		 */
		@Override
		public int getSectionForPosition(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return i;
				}
				c += all.get(i).second.size();
			}
			return -1;
		}

		@Override
		public String[] getSections() {
			String[] res = new String[all.size()];
			for (int i = 0; i < all.size(); i++) {
				res[i] = all.get(i).first;
			}
			return res;
		}
	}



}
