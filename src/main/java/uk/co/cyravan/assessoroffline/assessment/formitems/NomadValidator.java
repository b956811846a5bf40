/*
 * Holds one field's rules (mandatory, minimum and maximum length) and turns them into a message
 * and into a call to one check method on the callback item.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems;

public class NomadValidator {
	
	
	private boolean mandatory = false;
	/**
	 * -1 means no bound; the constructor keeps -1 when null is passed for either limit.
	 */
	private Integer MinLength = -1;
	private Integer MaxLength = -1;
	private Integer rows = null;
	private NomadFormItem callback;

	public NomadValidator(boolean mandatory,Integer MinLength, Integer MaxLength,
			NomadFormItem callback) {
		this.mandatory=mandatory;
		if(MinLength!=null)
			this.MinLength=MinLength;
		if(MaxLength!=null)
			this.MaxLength=MaxLength;
		this.callback=callback;
		
	}

	/**
	 * For example, MinLength 3 and MaxLength -1 gives "Must be at least 3 characters long"; the
	 * mandatory text appears only when both bounds are -1.
	 */
	public String getMessage(){
		if(mandatory&&MinLength==-1&&MaxLength==-1)
			return "Mandatory field";
		else if(MinLength>-1&&MaxLength==-1)
			return "Must be at least " + MinLength + " characters long";
		else if(MinLength==-1&&MaxLength>-1)
			return "Must be less than " + MaxLength + " characters long";
		else if(MinLength>-1&&MaxLength>-1)
			return "Must be between " + MinLength + " and " + MaxLength + " characters long";
		else
			return "";
	}
	
	public void setCallback(NomadFormItem callback){
		this.callback=callback;
	}
	
	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public Integer getMinLength() {
		return MinLength;
	}

	public void setMinLength(Integer minLength) {
		MinLength = minLength;
	}

	public Integer getMaxLength() {
		return MaxLength;
	}

	public void setMaxLength(Integer maxLength) {
		MaxLength = maxLength;
	}

	public Integer getRows() {
		return rows;
	}

	public void setRows(Integer rows) {
		this.rows = rows;
	}
	
	/**
	 * Runs one check by priority: both bounds, then minimum, then maximum, then mandatory. The
	 * mandatory check runs only when no bound is set, and callback must not be null.
	 */
	public void performValidation() {
		if(MaxLength>-1&&MinLength>-1){
			callback.checkLength(MinLength, MaxLength);
		}else if(MinLength>-1){
			callback.checkMinLength(MinLength);
		}else if(MaxLength>-1){
			callback.checkMaxLength(MaxLength);
		}else if(mandatory){
			callback.checkIfMandatory();
		}
	}
	
	
}
