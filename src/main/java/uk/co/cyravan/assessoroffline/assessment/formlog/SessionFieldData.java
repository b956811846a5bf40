/*
 * Pairs a string data identifier with its string value; the empty defaults are always replaced by
 * the constructor's arguments, null included.
 */
package uk.co.cyravan.assessoroffline.assessment.formlog;

public class SessionFieldData {
	
	private String DataID = "";
	private String Data = "";
	
	public SessionFieldData(String DataID, String Data)
	{
		this.DataID = DataID;
		this.Data = Data;
	}
	public String getDataID()
	{
		return this.DataID;
	}
	public String getData()
	{
		return this.Data;
	}
	public void setDataID(String DataID)
	{
		this.DataID = DataID;
	}
	public void setData(String Data)
	{
		this.Data = Data;
	} 
}
