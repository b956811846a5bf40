/*
 * Declares callbacks for a new-evidence dialog being cancelled or producing evidence.
 */
package uk.co.cyravan.assessoroffline.evidence;

public interface NewEvidenceFragmentCallback {

	void onDialogCancelled();
	
	void onEvidenceCreated();

}
