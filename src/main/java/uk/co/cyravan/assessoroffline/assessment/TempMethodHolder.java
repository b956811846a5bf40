package uk.co.cyravan.assessoroffline.assessment;

/**
 * Temporary holder of methods to display to assessor in assessment form.
 *
 */
public class TempMethodHolder {
	
	public static final String TAG = TempMethodHolder.class.getSimpleName();

	public String Description;
	public String ID;
	public boolean previouslySelected = false;
	
	public TempMethodHolder(String Description, String ID, boolean previouslySelected){
		this.Description = Description;
		this.ID = ID;
		this.previouslySelected = previouslySelected;
	}
}
