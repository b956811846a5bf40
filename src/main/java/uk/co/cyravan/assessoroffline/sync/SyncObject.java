/*
 * Tracks one sync queue item's title, type, error text and a status code that starts at not
 * started (0) and moves to in progress (3), completed (1) or error (2) through the on* methods.
 */
package uk.co.cyravan.assessoroffline.sync;

public class SyncObject{
	protected String Title,Type;
	/**
	 * SyncWithOneFileFragment reads these protected fields directly when it builds its error
	 * report.
	 */
	protected final int notStarted=0,completed=1,error=2,inProgress=3;
	protected String errorDescription="";
	protected int status=notStarted;
	
	public SyncObject(String Title,String Type){
		this.Title=Title;
		this.Type=Type;
	}
	
	public void setErrorDescription(String errorDescription){
		this.errorDescription=errorDescription;
	}
	
	public String getTitle(){
		return Title;
	}
	
	public void setTitle(String Title){
		this.Title=Title;
	}
	
	public String getType(){
		return Type;
	}
	
	public void onError(){
		status=error;
	}
	
	public void onCompletion(){
		status=completed;
	}
	
	public void onStart(){
		status=inProgress;
	}
	
	public int getStatus(){
		return status;
	}
	
	public boolean isInProgress(){
		return status == inProgress;
	}
	
	public boolean isComplete(){
		return status == completed;
	}
	
	public boolean hasError(){
		return status == error;
	}
	
}
