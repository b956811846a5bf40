/*
 * Manages the small status icon beside a field. It shows a tick image for the validation state
 * and, for a mandatory field, opens a popup with the validator's message when the icon is tapped.
 * getView must run before any show or hide method, because it creates the ImageView when none was
 * passed in and computes the 32dp size. The four flags record which state is on screen, so a show
 * or hide call leaves the view alone when that state is already shown, and after any call exactly
 * one flag is true.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.datatable.NomadDataTable;

public class NomadValidationView{

	private Context activityContext;
	private NomadFormItem callback;
	private Typeface tf;
	private ImageView validationImageView;
	/**
	 * Icon size in pixels, set by getView and 0 before that.
	 */
	private int px;
	private boolean positiveImageShown = false;
	private boolean moderateImageShown = false;
	private boolean negativeImageShown = false;
	private boolean noImageShown = false;

	/**
	 * With this constructor there is no ImageView until getView creates one, so the show and hide
	 * methods need getView first.
	 */
	public NomadValidationView(Context activityContext,
			NomadFormItem callback) {
		this.activityContext=activityContext;
		this.callback=callback;
	}

	public NomadValidationView(ImageView validationImageView,
			Context activityContext, NomadFormItem callback) {
		this.validationImageView=validationImageView;
		this.activityContext=activityContext;
		this.callback=callback;
	}

	public View getView() {
		if(validationImageView==null)
		validationImageView = new ImageView(activityContext);
		validationImageView.setAdjustViewBounds(true);
		//convert from dp to px - 32dp
		px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, activityContext.getResources().getDisplayMetrics());
		validationImageView.setMaxHeight(px);
		validationImageView.setMaxWidth(px);
		validationImageView.setMinimumHeight(px);
		validationImageView.setMinimumWidth(px);
		// Only mandatory fields get a tappable icon; this needs callback to have a validator.
		if(callback.getNamadValidator().isMandatory()){
			validationImageView.setClickable(true);
			validationImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPopUp();
				}
			});
		}
		return validationImageView;
	}

	@SuppressLint("InflateParams") private void showPopUp() {
		
		// The context is cast to Activity, so the view must be built with an Activity context.
		LayoutInflater layoutInflater 
			= ((Activity)activityContext).getLayoutInflater();

		View popupView = layoutInflater.inflate(R.layout.validation_pop_up, null);
		final PopupWindow popupWindow = new PopupWindow(
		  popupView,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		popupWindow.setFocusable(true);
         // Any touch dismisses the popup; returning false lets the touch carry on to its normal
         // handling.
         popupWindow.setTouchInterceptor(new View.OnTouchListener() {

             @Override
             @SuppressLint("ClickableViewAccessibility") public boolean onTouch(View v, MotionEvent event) {
                 popupWindow.dismiss();
                 return false;
             }
         });
         popupWindow.setTouchable(true);
         popupWindow.setOutsideTouchable(true);
         popupWindow.setBackgroundDrawable(new BitmapDrawable());
         
         TextView text = (TextView)popupView.findViewById(R.id.text);
         text.setTypeface(tf);
         
         if(callback instanceof NomadDataTable){
             // Both branches set the same validation message.
             text.setText(callback.getValidationMessage());
         }else{
        	 text.setText(callback.getValidationMessage());
         }
         
         // Opens just below the icon, offset 2 px down.
         popupWindow.showAsDropDown(validationImageView, 0, 2);
	}

	public void showPositiveImage() {
		// Guard flag: a repeated call while the positive image is already shown returns at once.
		if(!positiveImageShown){
			positiveImageShown =true;
			moderateImageShown=false;
			negativeImageShown=false;
			noImageShown=false;
			validationImageView.setVisibility(View.VISIBLE);
			validationImageView.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.green_tick));
			
			//Build layout parameters for the image view
			int width = px;
			int height = px;
			int margin=(int) convertPixelsToDp(4, activityContext);
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
			parms.setMargins(margin, 0, 0, 0);
			
		}
		
	}
	
	public void showNegativeImage(){
		// Same guard pattern as showPositiveImage, for the negative state.
		if(!negativeImageShown){
			negativeImageShown =true;
			positiveImageShown =false;
			moderateImageShown=false;
			noImageShown=false;
			validationImageView.setVisibility(View.VISIBLE);
			validationImageView.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.grey_tick));
			
			//Build layout parameters for the image view
			int width = px;
			int height = px;
			int margin=(int) convertPixelsToDp(4, activityContext);
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
			parms.setMargins(margin, 0, 0, 0);
		}

	}

	public void showModerateImage(){
		// Same guard pattern, for the moderate state.
		if(!moderateImageShown){
			moderateImageShown =true;
			positiveImageShown =false;
			negativeImageShown =false;
			noImageShown=false;
			validationImageView.setVisibility(View.VISIBLE);
			validationImageView.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.grey_tick));

			//Build layout parameters for the image view
			int width = px;
			int height = px;
			int margin=(int) convertPixelsToDp(4, activityContext);
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
			parms.setMargins(margin, 0, 0, 0);
		}
	}

	public void hideImage(){
		// INVISIBLE keeps the icon's space in the layout, so the field does not shift when the
		// tick comes back.
		if(!noImageShown){
			noImageShown=true;
			positiveImageShown =false;
			moderateImageShown =false;
			negativeImageShown =false;
			Log.i("IgniteValidationView", "hideImage()");
			validationImageView.setVisibility(View.INVISIBLE);
			validationImageView.setImageDrawable(null);

			//Build layout parameters for the image view
			int width = px;
			int height = px;
			int margin=(int) convertPixelsToDp(4, activityContext);
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
			parms.setMargins(margin, 0, 0, 0);
		}
	}
	
	/**
	 * Divides by densityDpi/160; at 480 dpi, 4 becomes 4/3, which callers truncate to 1.
	 */
	private static float convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);

        return dp;
    }
	
}
