/*
 * Lets a sync task reach the app and activity contexts, ask for the next item, and report percent
 * text, its colour, transfer-bar progress and maximum, and errors.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;

public interface SyncTaskCallback {
	
	public abstract Context getAppContext();
	public abstract Context getActivityContext();
	public abstract void syncNextItemCallBack();
	public abstract void updatePercentField(String output);
	public abstract void updatePercentFieldTextColor(Integer color);
	public abstract void updateTransferBar(Integer outputInt);
	public abstract void updateTransferBarMaxValue(Integer output);
	public abstract void errorOccurred(Integer ErrorType, String ErrorStr);
}
