/*
 * Holds one log record in mutable fields: IDs linking it to a form, type, server, action plan,
 * local store, learner and publish point, plus its XML markup, name, title, two messages with
 * their IDs, an upload-ready flag and a rejected value. Setters store values unchanged with no
 * validation. The upload-ready flag is held as a Boolean but can also be written and read as 0 or
 * 1 through the int conversion pair.
 */
package uk.co.cyravan.assessoroffline.formsAndLogs;

public class LogXMLData
{
	private Integer logID = 0;
	private Integer formID = null;
	private Integer typeID = null;
	private Integer serverID = null;
	private String XMLCode = "";
	private Integer actionPlanID = null;
	private Integer localID = null;
	private Integer learnerID;
	private String name;
	private String title = null;
	private Integer publishPointID;
	private String IVMessage = null;
	private Integer IVMessageID = 0;
	private String userMessage = null;
	private Integer userMessageID = 0;
	/**
	 * Stored as a Boolean; setUploadReadyFromInt and getUploadReadyInt map it to and from an
	 * integer form.
	 */
	private Boolean uplaodReady = false;
	private Integer rejected;

	/**
	 * Sets rejected to 0, learner to -1 and publish point to 0 through the setters; name has no
	 * initializer and stays null until set.
	 */
	public LogXMLData()
	{
		setRejected(0);
		setLearnerID(-1);
		setPublishPointID(0);
	}

	public void setLogID(Integer logID)
	{
		this.logID = logID;
	}

	public void setFormID(Integer formID)
	{
		this.formID = formID;
	}

	public void setTypeID(Integer typeID)
	{
		this.typeID = typeID;
	}

	public void setServerID(Integer serverID)
	{
		this.serverID = serverID;
	}

	public void setXMLCode(String xMLCode)
	{
		XMLCode = xMLCode;
	}

	/**
	 * Writes the same field as setActionPlanID below, so either spelling has the same effect.
	 */
	public void setActionPlanId(Integer actionPlanID)
	{
		this.actionPlanID = actionPlanID;
	}

	public void setLocalID(Integer localID)
	{
		this.localID = localID;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public Integer getLogID()
	{
		return logID;
	}

	public Integer getFormID()
	{
		return formID;
	}

	public Integer getTypeID()
	{
		return typeID;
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

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}

	public Integer getPublishPointID()
	{
		return publishPointID;
	}

	public void setPublishPointID(Integer publishPointID)
	{
		this.publishPointID = publishPointID;
	}

	public Integer getLearnerID()
	{
		return learnerID;
	}

	public void setLearnerID(Integer learnerID)
	{
		this.learnerID = learnerID;
	}

	public Integer getIVMessageID()
	{
		return IVMessageID;
	}

	public void setIVMessageID(Integer iVMessageID)
	{
		IVMessageID = iVMessageID;
	}

	public Integer getUserMessageID()
	{
		return userMessageID;
	}

	public void setUserMessageID(Integer userMessageID)
	{
		this.userMessageID = userMessageID;
	}

	public String getIVMessage()
	{
		return IVMessage;
	}

	public void setIVMessage(String iVMessage)
	{
		IVMessage = iVMessage;
	}

	public String getUserMessage()
	{
		return userMessage;
	}

	public void setUserMessage(String userMessage)
	{
		this.userMessage = userMessage;
	}

	public void setActionPlanID(Integer actionPlanID)
	{
		this.actionPlanID = actionPlanID;
	}

	public Boolean getUplaodReady()
	{
		return uplaodReady;
	}

	public void setUplaodReady(Boolean uplaodReady)
	{
		this.uplaodReady = uplaodReady;
	}

	/**
	 * Any nonzero value counts as ready, e.g. 2 or -1 give true and only 0 gives false; a null
	 * argument throws NullPointerException when it is unboxed for the comparison.
	 */
	public void setUploadReadyFromInt(Integer uplaodReadyInt)
	{
		if (uplaodReadyInt == 0)
		{
			this.uplaodReady = false;
		}
		else
		{
			this.uplaodReady = true;
		}
	}

	/**
	 * Gives 1 when the flag is true and 0 when false, so setUploadReadyFromInt(5) followed by this
	 * call yields 1; a flag set to null throws NullPointerException on unboxing.
	 */
	public Integer getUploadReadyInt()
	{
		return this.uplaodReady == true ? 1 : 0;
	}

	public Integer getRejected()
	{
		return rejected;
	}

	public void setRejected(Integer rejected)
	{
		this.rejected = rejected;
	}
}
