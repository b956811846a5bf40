/*
 * Holds one form record as plain mutable fields (identifiers, title, XML markup, publish option,
 * persist flag and type) with getters and setters that store values unchanged and do no
 * validation.
 */
package uk.co.cyravan.assessoroffline.formsAndLogs;

public class FormXMLData
{
	private Integer formID = null;
	private String formTitle = "";
	private Integer serverID = null;
	private String XMLCode = "";
	private Integer actionPlanID = null;
	private Integer localID = null;
	/**
	 * Defaults for a new record: publish option -1 and persist flag 0, while the ID fields start
	 * as null and the title and XML as empty strings.
	 */
	private Integer publishOptionID = -1;
	private Integer persistData = 0;
	private Integer typeID;

	/**
	 * Sets the type to 0 through its setter, so a freshly built record reports type 0 rather than
	 * null until a caller changes it.
	 */
	public FormXMLData()
	{
		setTypeID(0);
	}

	public void setFormID(Integer formID)
	{
		this.formID = formID;
	}

	public void setFormTitle(String formTitle)
	{
		this.formTitle = formTitle;
	}

	public void setServerID(Integer serverID)
	{
		this.serverID = serverID;
	}

	public void setXMLCode(String xMLCode)
	{
		XMLCode = xMLCode;
	}

	public void setActionPlanID(Integer actionPlanID)
	{
		this.actionPlanID = actionPlanID;
	}

	public void setLocalID(Integer localID)
	{
		this.localID = localID;
	}

	public Integer getFormID()
	{
		return formID;
	}

	public String getFormTitle()
	{
		return formTitle;
	}

	public Integer getServerID()
	{
		return serverID;
	}

	public String getXMLCode()
	{
		return XMLCode;
	}

	public Integer getActionPlanID()
	{
		return actionPlanID;
	}

	public Integer getLocalID()
	{
		return localID;
	}

	public Integer getPublishOptionID()
	{
		return publishOptionID;
	}

	public void setPublishOptionID(Integer publishOptionID)
	{
		this.publishOptionID = publishOptionID;
	}

	public Integer getTypeID()
	{
		return typeID;
	}

	public void setTypeID(Integer typeID)
	{
		this.typeID = typeID;
	}

	public Integer getPersistData()
	{
		return persistData;
	}

	public void setPersistData(Integer persistData)
	{
		this.persistData = persistData;
	}
}
