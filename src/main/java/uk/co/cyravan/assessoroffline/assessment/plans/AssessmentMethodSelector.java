/*
 * Callback for a selection screen: it takes the chosen primary method with its mode, or the chosen
 * template's details, and answers queries about what is selected.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import uk.co.cyravan.assessoroffline.AssessmentMethod;

public interface AssessmentMethodSelector {

	public void onPrimaryMethodSelected(AssessmentMethod assessmentMethod, Integer modeID);
	public void onTemplateSelected(String templateName, Integer  templateID, Boolean custom, String TemplateDescription, Integer templateStandardID);
	public boolean checkIfAssessmentMethodIsSelected(Integer methodID);
	public int getSelectionType();
}
