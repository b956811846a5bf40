/*
 * Holds one assessment method record as plain fields with getters and setters, without validation
 * or derived values. The three-argument constructor fills only the description, method ID and
 * category ID, so other int fields stay zero and strings stay null. Getters box the int fields
 * into Integer, so they never return null.
 */
package uk.co.cyravan.assessoroffline;

/***
 * Model containing information regarding an assessment method.
 *
 */
public class AssessmentMethod {
	/**
	 * Separate from method_ID and serverID; nothing in this class links the three.
	 */
	private int _id;
	private int method_ID;
	private int centre_ID;
	private int serverID;
	private String IVColor;
	private String Description;
	private int OverrideCriteria;
	private int supportMethod;
	private int LearnerStart;
	private String ref;
	private int MethodCategoryID;

	public AssessmentMethod() {
		
	}
	
	/**
	 * Assigns through the setters, so any logic later added to them also runs here.
	 */
	public AssessmentMethod(String AssessmentMethodName, int AssessmentMethodID, int methodCategoryID) {
		setDescription(AssessmentMethodName);
		setMethod_ID(AssessmentMethodID);
		setMethodCategoryID(methodCategoryID);
	}

	public Integer getCentre_ID() {
		return centre_ID;
	}

	public void setCentre_ID(int centre_ID) {
		this.centre_ID = centre_ID;
	}

	public Integer getMethod_ID() {
		return method_ID;
	}

	public void setMethod_ID(int method_ID) {
		this.method_ID = method_ID;
	}

	public Integer getServerID() {
		return serverID;
	}

	public void setServerID(int serverID) {
		this.serverID = serverID;
	}

	public String getIVColor() {
		return IVColor;
	}

	public void setIVColor(String iVColor) {
		IVColor = iVColor;
	}

	/**
	 * Reads the value stored by setDescription, including the constructor's first argument.
	 */
	public String getMethodDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public Integer getOverrideCriteria() {
		return OverrideCriteria;
	}

	public void setOverrideCriteria(int overrideCriteria) {
		OverrideCriteria = overrideCriteria;
	}

	public Integer getSupportMethod() {
		return supportMethod;
	}

	public void setSupportMethod(int supportMethod) {
		this.supportMethod = supportMethod;
	}

	public Integer getLearnerStart() {
		return LearnerStart;
	}

	public void setLearnerStart(int learnerStart) {
		LearnerStart = learnerStart;
	}

	/**
	 * Returns zero until set_id is called.
	 */
	public Integer get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public Integer getMethodCategoryID() {
		return MethodCategoryID;
	}

	public void setMethodCategoryID(int methodCategoryID) {
		MethodCategoryID = methodCategoryID;
	}
}
