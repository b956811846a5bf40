package uk.co.cyravan.assessoroffline.assessment.signatures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SignatureView is a subclass of View and represents the signature pad: finished strokes and a
 * date stamp are drawn into a bitmap.
 */
public class SignatureView extends View {

	private String TAG = "SignatureView";

	private static final float MINP = 0.25f;
	private static final float MAXP = 0.75f;

	public Bitmap mBitmap;
	public Canvas mCanvas;
	private Path mPath;
	public Paint mBitmapPaint;

	private float mX, mY;
	private Paint mPaint; // Stroke paint for the signature
	private boolean onTabletScreen;
	private boolean signed = false;
	/**
	 * A move shorter than 4 pixels on both axes is ignored, which cuts jitter and the number
	 * of path segments.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	public SignatureView(Context c) {
		this(c, false);
	}

	/**
	 * @param onTabletScreen - a large screen layout is shown, which gets a larger date stamp
	 */
	public SignatureView(Context c, boolean onTabletScreen) {
		super(c);
		this.onTabletScreen = onTabletScreen;
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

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
	 * True once at least one stroke has been drawn.
	 */
	public boolean hasBeenSigned() {
		return signed;
	}

	/**
	 * The finished strokes and the date stamp, without the grey screen background.
	 */
	public Bitmap getFinalisedSignature() {
		return mBitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Any size change creates a new blank bitmap, so strokes drawn before it are lost and
		// the date is drawn again.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		signed = false;

		// create a date obj to display time and date of signature
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
		Date date = new Date();


		// Text size depends on screen size and density; for example, a high-density phone gets
		// 48 and a high-density tablet gets 128.
		if(onTabletScreen){
			Log.i(TAG, "On a large screen.");
			int density = getResources().getDisplayMetrics().densityDpi;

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
			int density = getResources().getDisplayMetrics().densityDpi;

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
		// The path and the bitmap paint are replaced, and mBitmap is recreated blank with a new date stamp.
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		if (mBitmap != null) {
			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			onSizeChanged(w, h, w, h);
		}
		invalidate();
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
		signed = true;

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
