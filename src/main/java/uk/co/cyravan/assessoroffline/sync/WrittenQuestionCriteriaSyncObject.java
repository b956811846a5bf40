/*
 * Holds one question ID and rule ID pair, both empty until set.
 */
package uk.co.cyravan.assessoroffline.sync;

public class WrittenQuestionCriteriaSyncObject {
	
	String QuestionID = "";
	String RuleID = "";	
	
	//constructor
	public WrittenQuestionCriteriaSyncObject()
	{
		
	}
}
