package uk.co.cyravan.assessoroffline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import uk.co.cyravan.assessoroffline.assessment.AssessmentsActivity;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentPlansActivity;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.evidence.EvidenceActivity;
import uk.co.cyravan.assessoroffline.progress.ProgressActivity;
import uk.co.cyravan.assessoroffline.review.ReviewsActivity;
import uk.co.cyravan.assessoroffline.sync.SyncOptionsFragment;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.AnimateMenu;

/**
 * The hub for the current learner, opened after login and after choosing a learner. Its rows open
 * the learner's progress, assessments, assessment plans, reviews and evidence; the action bar
 * syncs. The screens it opens come back by starting a new dashboard, so it finishes as it opens
 * them.
 */
public class LearnerDashboard extends NomadActivity {

	/**
	 * The application's user manager, read by the evidence adapters.
	 */
	public static UserManager userManager;
	/**
	 * The value WebActivity last checked its website login against.
	 */
	public static Integer lastValue;

	private static final int PIE_SIZE = 120;

	private LearnerDAO learnerDAO;
	private CustomTerminology terminology = CustomTerminology.getInstance();
	private DashboardListAdapter dashboardAdapter;
	private List<RowItem> rowItems;
	private List<Intent> rowIntents;
	private Bitmap learnerPie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learner_dashboard);

		MenuFragment.currentAssessorActivity = 1;
		MenuFragment.currentLearnerActivity = 1;

		userManager = ((AppStorage) getApplicationContext()).userManager;
		learnerDAO = new LearnerDAO(getApplicationContext());
		terminology.setUpTerminology(getApplicationContext(), userManager.GetUserSession().centreID);
		// MenuFragment reads the user type back from the preferences; every login lands here.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putInt("UserType", userManager.GetUserSession().userType).commit();

		// The side menu's MenuFragment sets the learner session for assessors, so it comes first.
		attachSideMenu();
		mapUI();
	}

	/**
	 * Binds the list to a new adapter with the current learner's rows.
	 */
	public void mapUI() {
		loadRows();
		dashboardAdapter = new DashboardListAdapter(this, R.layout.dashboard_item, rowItems, learnerPie, 0, false);
		ListView dashboardList = (ListView) findViewById(R.id.dashboard_list);
		dashboardList.setAdapter(dashboardAdapter);
		dashboardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(rowIntents.get(position));
				finish();
			}
		});
	}

	/**
	 * Reloads the rows from the database after a sync. An assessor who had no learners before the
	 * sync gets the first one, as the side menu would choose.
	 */
	public void updateUI() {
		User user = userManager.GetUserSession();
		if (user.userType == User.ASSESSOR && userManager.GetLearnerSession().oneFileID == 0) {
			userManager.SetLearnerSession(learnerDAO.getFirstLearnerForAssessor(user.oneFileID, user.serverID));
		}
		loadRows();
		dashboardAdapter.setItemList(rowItems, learnerPie);
	}

	/**
	 * Builds the rows and the intents they open. The first row shows the progress pie.
	 */
	private void loadRows() {
		Learner sessionLearner = userManager.GetLearnerSession();
		Learner learner = learnerDAO.fetchLearner(userManager.GetUserSession().serverID, sessionLearner.oneFileID);
		setTitle(sessionLearner.firstname + " " + sessionLearner.lastname);
		learnerPie = drawProgressPie(learner.progress, learner.targetProgress);

		rowItems = new ArrayList<RowItem>();
		rowIntents = new ArrayList<Intent>();
		addRow(R.drawable.other, "Progress: " + learner.progress + "% (target " + learner.targetProgress + "%)",
				ProgressActivity.class);
		addRow(R.drawable.tick, terminology.getAssessmentsPlural(), AssessmentsActivity.class);
		addRow(R.drawable.task, terminology.getAssessmentPlansPlural(), AssessmentPlansActivity.class);
		addRow(R.drawable.user, "Reviews", ReviewsActivity.class);
		addRow(R.drawable.evidence, "Evidence", EvidenceActivity.class).putExtra("evidenceForAssessor", false);
	}

	private Intent addRow(Integer imageId, String title, Class<?> screen) {
		Intent intent = new Intent(this, screen);
		rowItems.add(new RowItem(imageId, title));
		rowIntents.add(intent);
		return intent;
	}

	/**
	 * A grey disc with the target share in light blue and the achieved share in dark blue over it,
	 * both starting at twelve o'clock.
	 */
	private Bitmap drawProgressPie(Integer progress, Integer target) {
		Bitmap pie = Bitmap.createBitmap(PIE_SIZE, PIE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pie);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF bounds = new RectF(0, 0, PIE_SIZE, PIE_SIZE);
		paint.setColor(Color.parseColor("#D1D7DD"));
		canvas.drawOval(bounds, paint);
		paint.setColor(Color.parseColor("#A3C2E0"));
		canvas.drawArc(bounds, -90, target * 3.6f, true, paint);
		paint.setColor(Color.parseColor("#6699CC"));
		canvas.drawArc(bounds, -90, progress * 3.6f, true, paint);
		return pie;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.learner_dashboard_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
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

	private void openSyncFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Learner learner = userManager.GetLearnerSession();
		SyncOptionsFragment syncOptionsFragment = SyncOptionsFragment.newInstance(learner.firstname + " " + learner.lastname,
				userManager.GetUserSession().userType, NomadConstants.LEARNER_DASHBOARD);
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
}
