/*
 * Holds one section's numeric ID, its title and two pieces of XML text, one for its form part and
 * one for its log part. Its setFormTitle and getFormTitle methods write and read the section title
 * field.
 */
package uk.co.cyravan.assessoroffline.formsAndLogs;

public class SectionXMLData
{
	private Integer SectionID = null;
	private String sectionTitle = "";
	private String formXMLCode = "";
	private String logXMLCode = "";

	public void setSectionID(Integer sectionID)
	{
		SectionID = sectionID;
	}

	public void setFormTitle(String formTitle)
	{
		this.sectionTitle = formTitle;
	}

	public void setFormXMLCode(String formXMLCode)
	{
		this.formXMLCode = formXMLCode;
	}

	public void setLogXMLCode(String logXMLCode)
	{
		this.logXMLCode = logXMLCode;
	}

	public Integer getSectionID()
	{
		return SectionID;
	}

	public String getFormTitle()
	{
		return sectionTitle;
	}

	public String getFormXMLCode()
	{
		return formXMLCode;
	}

	public String getLogXMLCode()
	{
		return logXMLCode;
	}
}
