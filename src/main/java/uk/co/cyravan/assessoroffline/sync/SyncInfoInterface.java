/*
 * Callbacks for reporting sync queue size, current index, status text, completion and transfer-bar
 * progress and maximum.
 */
package uk.co.cyravan.assessoroffline.sync;

public interface SyncInfoInterface {
	
	public void updateQueSize(Integer size);
	public void updateCurrentIndex(Integer currentIndex);
	public void updateText(String str);
	public void onSyncCompleted();
	public void updateTransferBar(Integer value);
	public void updateTransferBarMaxValue(Integer maxValue);

}
