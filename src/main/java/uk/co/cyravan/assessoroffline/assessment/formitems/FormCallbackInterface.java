/*
 * Declares the calls a form item makes on its host: forwarding activity results, getting a
 * FragmentManager, linking attachment IDs to a field, and reading a server ID.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

public interface FormCallbackInterface {
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public FragmentManager setUpFragment();

	public void setAttachmentFormItem(Integer fieldID, Integer attachmentFieldID,
			Integer attachmentID);

	Integer getServerID();

}
