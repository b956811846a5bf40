/*
 * Holds process-wide state as the Application subclass: session credentials and login flags, sync
 * and upload flags, and a user manager that other code reads and writes through public fields. It
 * also offers helpers that restore the session fields from a saved Bundle, size dialogs to the
 * screen, report network and Wi-Fi state, cap upload file size by heap size and uploadLimit, and
 * build 250 ms horizontal slide animations. The encryption flag changes only through
 * encryptionProcessStarted and encryptionProcessComplete, so each start must be matched by a
 * complete call or isEncryptingOrDecrypting keeps returning true.
 */
package uk.co.cyravan.assessoroffline.data;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import uk.co.cyravan.assessoroffline.user.UserManager;

public class AppStorage extends Application {
	
	private String TAG="AppStorage";
	public UserManager userManager = new UserManager();
	public String GAP_FILTER="ALL";
	/**
	 * Upload cap in megabytes; getMaxFileSize multiplies it by 1024*1024 in int arithmetic, so 30
	 * gives 31457280 bytes.
	 */
	public Integer uploadLimit=30;
	public boolean fileUploading=false;
	public Boolean debugMode=true;
	public boolean syncAllLearners=false;
	public boolean syncInProgres=false;//used to signal that a learner sync is in operation

	public boolean fallBack=false;
	public boolean facebookSession=false;
	public boolean emailSession=false;
	public String email="";
	public String emailPassword="";
	public String KeychainID="";
	public String fbToken="";
	public String Password="";
	/**
	 * Computed once when the Application instance is created, from the external storage root plus
	 * a fixed subfolder path that ends in a slash, so callers can append file names directly.
	 */
	public String storageDirectory=Environment.getExternalStorageDirectory().getPath()+"/.onefile/assessor/";

	
	/**
	 * Private so that it can only be set and cleared through the two methods below.
	 */
	private boolean encryptionProcessInOperation=false;
	
	
	public boolean isEncryptingOrDecrypting(){
		return this.encryptionProcessInOperation;
	}
	
	public void encryptionProcessStarted(){
		this.encryptionProcessInOperation=true;
	}
	public void encryptionProcessComplete(){
		this.encryptionProcessInOperation=false;
	}
	
	/**
	 * Copies the session fields back from a Bundle; with a null Bundle every field keeps its
	 * current value.
	 */
	public void setAppStorageVariables(Bundle savedInstanceState){
    	if (savedInstanceState != null) {
			Log.i(this.TAG, "Resetting session variables");
				// A missing or null string becomes "" so that later code never sees null in these
				// fields.
				this.email=savedInstanceState.getString("email")!=null?savedInstanceState.getString("email"):"";
				this.emailPassword=savedInstanceState.getString("emailPassword")!=null?savedInstanceState.getString("emailPassword"):"";
				this.KeychainID=savedInstanceState.getString("KeychainID")!=null?savedInstanceState.getString("KeychainID"):"";
				this.fbToken=savedInstanceState.getString("fbToken")!=null?savedInstanceState.getString("fbToken"):"";
				this.Password=savedInstanceState.getString("Password")!=null?savedInstanceState.getString("Password"):"";
				// Bundle.getBoolean returns false when the key is absent, so a Bundle without
				// these keys ends both sessions.
				this.facebookSession=savedInstanceState.getBoolean("facebookSession");
				this.emailSession=savedInstanceState.getBoolean("emailSession");
			
		}
	}
	
	/**
	 * Makes the dialog the full display width and 95% of its height, for example 1080x1920 gives
	 * 1080x1824.
	 */
	@SuppressLint("NewApi")
	public static void setDialogSize(Display display, Dialog dialog){
		int dialogWidth, dialogHeight, totalWidth, totalHeight;
		// Display.getSize needs API 13; older devices fall back to the getWidth and getHeight
		// calls.
		if (android.os.Build.VERSION.SDK_INT >= 13){
			Point size = new Point();
			//size gives tot window available
			display.getSize(size);
			totalWidth = size.x;
			totalHeight = size.y;
			dialogWidth = totalWidth;
			dialogHeight = (int) (totalHeight * .95);
			// With a null dialog the size is measured but nothing is applied.
			if (dialog != null) dialog.getWindow().setLayout(dialogWidth, dialogHeight);
		} else {
			totalWidth = display.getWidth();
			totalHeight = display.getHeight();
			Log.e("", "Tot Width: "+totalWidth);
			dialogWidth = totalWidth;
			dialogHeight = (int) (totalHeight * .95);
			if (dialog != null) dialog.getWindow().setLayout(dialogWidth, dialogHeight);
		}
		
	}
	
	public boolean isLowMemoryDevice(){
		// Any device below API 11 (Honeycomb) is treated as low on memory.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both give false; a network that is
		// still connecting counts as online.
		if(cm != null && cm.getActiveNetworkInfo() != null){
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		return false;

	}
	
	public boolean checkWifi(){
		ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Unlike isOnline, Wi-Fi counts only once it is fully connected, not while connecting.
		return mWifi != null && mWifi.isConnected();
	}
	
	/**
	 * Returns the smaller of a heap-based limit and uploadLimit in bytes, and logs both the heap
	 * maximum and the result.
	 */
	public long getMaxFileSize(){
		Runtime rt  = Runtime.getRuntime();
		long maxMemory = rt.maxMemory();
		Log.i(TAG, "maxMemory:" + Long.toString(maxMemory));
		long uploadLimitInBytes=uploadLimit*1024*1024;
		// API level 11
		long MaxFileSize;
		// Below API 11 only a fraction of the heap is allowed: with a 25165824-byte heap,
		// 25165824/4.6 truncates to 5470831, which is under 31457280 and is returned. Newer
		// devices allow the whole heap, so a 268435456-byte heap is capped at 31457280.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		   MaxFileSize=(long) (maxMemory/4.6);
		   if(MaxFileSize>uploadLimitInBytes){
			   MaxFileSize=uploadLimitInBytes;
		   }
		}else{
			MaxFileSize=maxMemory;
			   if(MaxFileSize>uploadLimitInBytes){
				   MaxFileSize=uploadLimitInBytes;
			   }
		}
		Log.i(TAG, "MaxFileSize:" + Long.toString(MaxFileSize));
		return MaxFileSize;
	}
	
	/**
	 * Slides in from one parent width to the right to its place in 250 ms, speeding up as it
	 * moves; the other three below use the same form with different start and end offsets.
	 */
	public static Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(250);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public static Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(250);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    public static Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(250);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }
    public static Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(250);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }
}
