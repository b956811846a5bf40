/*
 * A serializable pair holding a question ID and its answer, with a copy constructor and value
 * equality based on both fields.
 */
package uk.co.cyravan.assessoroffline.assessment.writtenQuestions;

import java.io.Serializable;

public class QuestionAnswerObject implements Serializable{
	
	private static final long serialVersionUID = -6469372673689584083L;
	
	public String QuestionID = "";
	public String Answer = "";
	
	/**
	 * Copies both references. Strings are immutable, so the copy can be changed without affecting
	 * the original.
	 */
	public QuestionAnswerObject(QuestionAnswerObject questionAnswerObject) {
		this.QuestionID = questionAnswerObject.QuestionID;
		this.Answer = questionAnswerObject.Answer;
	}

	public QuestionAnswerObject() {
		
	}
	
	@Override
	public int hashCode() {
		// Folds in both fields with multiplier 31, and a null field counts as 0. With both fields
		// null, the result is 31 * (31 * 1 + 0) + 0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((Answer == null) ? 0 : Answer.hashCode());
		result = prime * result + ((QuestionID == null) ? 0 : QuestionID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass never equals a plain
		// QuestionAnswerObject.
		if (getClass() != obj.getClass())
			return false;
		QuestionAnswerObject other = (QuestionAnswerObject) obj;
		if (Answer == null) {
			if (other.Answer != null)
				return false;
		} else if (!Answer.equals(other.Answer))
			return false;
		if (QuestionID == null) {
			if (other.QuestionID != null)
				return false;
		} else if (!QuestionID.equals(other.QuestionID))
			return false;
		return true;
	}

}
