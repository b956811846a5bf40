/*
 * Carries one written question's IDs, order, text and answers as strings defaulting to empty, plus
 * its list of criterion pairs.
 */
package uk.co.cyravan.assessoroffline.sync;

import java.util.LinkedList;
import java.util.List;

public class WrittenQuestionSyncObject {
	
	String AssessmentID = "";
	String QuestionID = "";
	String Order = "";
	String Question = "";
	String AnswerID = "";
	String SavedAnswer = "";
	String Answer = "";
	List<WrittenQuestionCriteriaSyncObject> Criteria = new LinkedList<WrittenQuestionCriteriaSyncObject>();
	
	//constructor
	public WrittenQuestionSyncObject()
	{
		
	}
}
