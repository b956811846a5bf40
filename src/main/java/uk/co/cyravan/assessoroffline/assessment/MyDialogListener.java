package uk.co.cyravan.assessoroffline.assessment;

/**
 * Interface for callback the dialog buttons
 */
public interface MyDialogListener {
	/**
	 * Receives the dialog's value when OK is pressed.
	 */
	void onOkClick(Integer value);
	void listen(Integer value);
}
