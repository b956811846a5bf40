package uk.co.cyravan.assessoroffline.assessment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Screen where the learner draws a signature that is then stored against the assessment passed in
 * the intent extras.
 */
public class SignActivity extends NomadActivity {

	// logging
	private String TAG = "SignActivity";
	
	// local storage variables
	private AppStorage localStorage;

	// User management
	private UserManager userManager;
	private OneFileDbAdapter dbHelper;
	
	// Interface
	private LinearLayout base;
	private Paint mPaint; // Stroke paint for the signature
	private MyView signatureView; // View object
	
	// on a large screen?
	private boolean onTabletScreen = false;

	// The assessment
	private Assessment assessment;

	// get the customisable terminology
	private CustomTerminology terminology = CustomTerminology.getInstance();
	
	
	// onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_layout);

		// get a reference to the local storage object
		localStorage = (AppStorage) getApplicationContext();
		userManager = localStorage.userManager;		
		
		// Runs before the extras and the UI so the database and user and learner sessions are
		// rebuilt first; onCreateOptionsMenu and signing read those sessions.
		if (savedInstanceState != null) {
			Log.i(TAG, "savedInstanceState != null");
			Log.i(TAG, "Resetting session from saved instance");
			restoreState(savedInstanceState);
		}

		// get the bundle extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The assessment always comes from the intent extras, even when the activity is
			// recreated.
			this.assessment = (Assessment) extras.getSerializable("Assessment");
		}

		// Check if we're on a large screen
		View largeScreenMarker = findViewById(R.id.largeScreenSignatureMarker);
		// The layout variant decides this, and MyView uses it to choose the date text size.
		if (largeScreenMarker != null) {
			onTabletScreen = true;
		} else {
			onTabletScreen = false;
		}
		
		setUI();
		
		CharSequence text = "The learner can write their signature using their finger or stylus.";
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(getApplicationContext(), text, duration);
		toast.show();
		
	}

	/**
	 * method to handle menu specific actions
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;

		// close activity
		case R.id.cancel:
			this.onBackPressed();
			break;

		// clear UI
		case R.id.retry:
			clearUI();

			break;

		// save signature
		case R.id.save:
			signAssessment();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Build the menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.signing_menu, menu);
		// Needs a learner session to be set, which restoreState provides after the activity is
		// recreated.
		setTitle(userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname + " signature");
		return true;
	}
	
	/**
	 * method to restore parcelable variables
	 * @param savedInstanceState - the bundle to be read
	 */
	private void restoreState(Bundle savedInstanceState) {

		// data access objects
		LearnerDAO learnerDAO = new LearnerDAO(getApplicationContext());
		AssessorDAO assessorDAO = new AssessorDAO(getApplicationContext());


		// create the database to get user details
		try{
			// UnsatisfiedLinkError means the SQLCipher native libraries are not loaded yet, so
			// they are loaded and the open is retried once.
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}
		catch(UnsatisfiedLinkError e){
			Log.e(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(this);
			dbHelper = OneFileDbAdapter.getInstance(this);
			String dbPath = getFilesDir() + "/onefile.db";
			dbHelper.openDatabase(dbPath);
		}

		// reset valued local storage variables
		localStorage.setAppStorageVariables(savedInstanceState);

		// user session variables
		Integer serverID = savedInstanceState.getInt("serverID");
		String domain = savedInstanceState.getString("domain");
		Integer oneFileID = savedInstanceState.getInt("oneFileID");
		String username = savedInstanceState.getString("username");
		String password = savedInstanceState.getString("password");

		// check who to create
		Integer userType = savedInstanceState.getInt("userType");
		User returnedUser = null;
		// Only assessor and learner user types are looked up here.
		if (userType == User.ASSESSOR) {
			returnedUser = assessorDAO.getAssessorFromOneFileID(oneFileID, serverID);
		} else if (userType == User.LEARNER) {
			returnedUser = learnerDAO.getLearnerFromOneFileID(oneFileID, serverID);
		}

		// set the return user details
		returnedUser.serverID = serverID;
		returnedUser.domain = domain;
		returnedUser.username = username;
		returnedUser.password = password;

		// The saved credentials overwrite the ones loaded from the database before the session is
		// set.
		userManager.SetUserSession(returnedUser);

		// get the learner from the database
		Integer learnerOneFileID = savedInstanceState.getInt("LearnerOneFileID");
		Learner returnedLearner = learnerDAO.getLearnerFromOneFileID(learnerOneFileID, serverID);

		userManager.SetLearnerSession(returnedLearner);
	}
	
	/**
	 * method to write parcelable variables
	 * @param savedInstanceState - the bundle to be written to
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState() Called");

		// Every key read back in restoreState must be written here under the same name.
		savedInstanceState.putInt("userType", userManager.GetUserSession().userType);
		savedInstanceState.putString("firstname", userManager.GetUserSession().firstname);
		savedInstanceState.putString("lastname", userManager.GetUserSession().lastname);
		savedInstanceState.putInt("serverID", userManager.GetUserSession().serverID);
		savedInstanceState.putString("domain", userManager.GetUserSession().domain);
		savedInstanceState.putInt("oneFileID", userManager.GetUserSession().oneFileID);
		savedInstanceState.putBoolean("encryptEvidence", userManager.GetUserSession().encryptEvidence);
		savedInstanceState.putInt("centreID", userManager.GetUserSession().centreID);
		savedInstanceState.putBoolean("WiFiOnly", userManager.GetUserSession().WiFiOnly);
		savedInstanceState.putString("username", userManager.GetUserSession().username);
		savedInstanceState.putString("password", userManager.GetUserSession().password);

		// put learner one file id so we can get back the current learner
		savedInstanceState.putInt("LearnerOneFileID", userManager.GetLearnerSession().oneFileID);

		// put the assessment 
		savedInstanceState.putSerializable("Assessment", assessment);

		// in case anything else has happened
		savedInstanceState.putString("email", localStorage.email);
		savedInstanceState.putString("emailPassword", localStorage.emailPassword);
		savedInstanceState.putBoolean("emailSession", localStorage.emailSession);
		savedInstanceState.putBoolean("facebookSession", localStorage.facebookSession);
		savedInstanceState.putString("KeychainID", localStorage.KeychainID);
		savedInstanceState.putString("fbToken", localStorage.fbToken);
		savedInstanceState.putString("Password", localStorage.Password);

		// Called last, after all the session values are in the bundle.
		super.onSaveInstanceState(savedInstanceState);
	}
	

	/**
	 * Sets up the Canvas as MyView has no layout. Adds it to the base linear layout and creates the signature stroke paint.
	 */
	private void setUI() {
		base = (LinearLayout) findViewById(R.id.sigLayout);
		
		// declaration header
		TextView learnerDeclaration = (TextView) findViewById(R.id.learnerDeclaration);
		learnerDeclaration.setText("I agree that the information provided in this " + terminology.getAssessment() + " is an accurate account of what has taken place.");      
		
		

		// mPaint is built after addView; this works because MyView reads it only when drawing or
		// on touch, after this method has returned.
		signatureView = new MyView(this);
		base.addView(signatureView);

		// stroke paint for the signature
		mPaint = new Paint();

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFF000000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(4);
	}

	/**
	 * Reset the layout and user interface, creating MyView again.
	 */
	private void clearUI() {
		// Inflating the layout again throws away the old MyView and its bitmap, so the new view
		// gets a blank bitmap and a fresh date stamp.
		setContentView(R.layout.signature_layout);

		// Check if we're on a large screen
		View largeScreenMarker = findViewById(R.id.largeScreenSignatureMarker);
		if (largeScreenMarker != null) {
			onTabletScreen = true;
		} else {
			onTabletScreen = false;
		}
		
		setUI();
	}

	/**
	 * Start signing task on a background thread.
	 */
	private void signAssessment() {

		SignAssessmentTask signAssessmentTask = new SignAssessmentTask();
		// The argument is never read by doInBackground.
		signAssessmentTask.execute(-1);
	}
	

	@Override
	protected void toggleMenu() {
	}

	/**
	 * Handles signing the assessment on a background thread.
	 */
	private class SignAssessmentTask extends AsyncTask<Object, Integer, Void> {
		private ProgressDialog dialog;

		public SignAssessmentTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(SignActivity.this, 0);
			dialog.setMessage("Saving signature...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);

			// Shows a non-cancellable dialog that covers the pad while saving, so no new strokes
			// can be drawn.
			if (dialog != null) {
				dialog.show();
			}

		}

		@Override
		protected Void doInBackground(Object... params) {



			// mBitmap holds only the finished strokes and the date stamp, not the grey background
			// or a stroke still being drawn.
			Bitmap signedSignature = signatureView.mBitmap;



            assessment.sign(SignActivity.this,signedSignature,userManager.GetUserSession(),userManager.GetLearnerSession().oneFileID);

            return null;
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {

			// Checked first so a dialog that is already closed is not dismissed again.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}


			// RESULT_OK is only set after sign has returned.
			setResult(RESULT_OK);
			finish();


			super.onPostExecute(result);
		}

	}

	/**
	 * MyView is a subclass of View and represents the signature pad.
	 */
	public class MyView extends View {

		private static final float MINP = 0.25f;
		private static final float MAXP = 0.75f;

		public Bitmap mBitmap;
		public Canvas mCanvas;
		private Path mPath;
		public Paint mBitmapPaint;

		private float mX, mY;
		/**
		 * A move shorter than 4 pixels on both axes is ignored, which cuts jitter and the number
		 * of path segments.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		public MyView(Context c) {
			super(c);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Any size change creates a new blank bitmap, so strokes drawn before it are lost and
			// the date is drawn again.
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);

			// create a date obj to display time and date of signature
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
			Date date = new Date();


			// Text size depends on screen size and density; for example, a high-density phone gets
			// 48 and a high-density tablet gets 128.
			if(onTabletScreen){
				Log.i(TAG, "On a large screen.");
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int density = metrics.densityDpi;

				switch (density) {
				case DisplayMetrics.DENSITY_LOW:
					mBitmapPaint.setTextSize(64);
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					mBitmapPaint.setTextSize(96);
					break;
				case DisplayMetrics.DENSITY_HIGH:
					mBitmapPaint.setTextSize(128);
					break;
				default: 
					mBitmapPaint.setTextSize(146);
					break;

				}
			}
			else{
				Log.i(TAG, "On a Small screen.");
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int density = metrics.densityDpi;

				switch (density) {
				case DisplayMetrics.DENSITY_LOW:
					mBitmapPaint.setTextSize(22);
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					mBitmapPaint.setTextSize(32);
					break;
				case DisplayMetrics.DENSITY_HIGH:
					mBitmapPaint.setTextSize(48);
					break;
				default: 
					mBitmapPaint.setTextSize(64);
					break;

				}
			}

			// The baseline sits at the bitmap height, so the date in yyyy-MM-dd HH:mm form is
			// drawn 5 pixels in from the bottom-left corner.
			mCanvas.drawText("" + dateFormat.format(date),5,mBitmap.getHeight(), mBitmapPaint);

		}

		/**
		 * Creates a new Path object and Paint object.
		 */
		public void clearCanvas() {
			// Only the path and the bitmap paint are replaced; mBitmap keeps what was drawn on it.
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The grey background goes to the screen only, so it never becomes part of the saved
			// bitmap.
			canvas.drawColor(0xffaaaaaa);
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			// The stroke in progress is drawn live and is only copied into mBitmap on touch_up.
			canvas.drawPath(mPath, mPaint);
		}

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Curves to the midpoint, with the last point as the control point. With last
				// point (10,10) and touch at (20,14), it ends at (15,12).
				mPath.quadTo(mX, mY, (x + mX) / 2, (mY + y) / 2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {
			// Closes the stroke at the last accepted point, copies it into the bitmap, and then
			// resets it so it is not drawn twice.
			mPath.lineTo(mX, mY);

			mCanvas.drawPath(mPath, mPaint);

			mPath.reset();
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
			// Returning true keeps the move and up events coming for this gesture.
			return true;
		}
	}
}
