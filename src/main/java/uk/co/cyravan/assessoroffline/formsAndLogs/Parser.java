/*
 * Parses XML strings with the standard DOM builder and pulls out Section, Field or Signature
 * elements, turning single elements back into XML text through serializeXML. Each public method
 * builds a new document from its own input. The only shared state is the stored Section list:
 * saveLogSections fills it from a log's XML, and getSectionLogXML then looks up one section by ID
 * in it, so the save must come first. Where XML parsing fails, the exception is logged or printed
 * and the method returns null instead of throwing.
 */
package uk.co.cyravan.assessoroffline.formsAndLogs;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Parser
{
	private final String TAG = "Parser";
	/**
	 * Set only by saveLogSections and read only by getSectionLogXML; null until the first save and
	 * again after a failed one.
	 */
	private NodeList logSectionNodeList;

	public SectionXMLData[] getSectionFromXML(String XML)
	{
		// Writes the whole input string to the info log before parsing.
		Log.i("XML",XML);
		SectionXMLData[] sectionXML = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuild = factory.newDocumentBuilder();
			Document doc = docBuild.parse(new InputSource(new StringReader(XML)));

			// getElementsByTagName matches Section elements at any depth below the root, in
			// document order, not only direct children.
			NodeList SectionNodeList = doc.getDocumentElement().getElementsByTagName("Section");

			sectionXML = parseSectionNodeList(SectionNodeList);
		}
		catch (ParserConfigurationException pce)
		{
			Log.e(TAG, "ParserConfigurationException Found in getSectionFromXML(String XML) Method");
			pce.printStackTrace();
		}
		catch (SAXException se)
		{
			Log.e(TAG, "SAXException Found in getSectionFromXML(String XML) Method");
			se.printStackTrace();
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "IOException Found in getSectionFromXML(String XML) Method");
			ioe.printStackTrace();
		}

		return sectionXML;
	}

	/**
	 * Returns the parsed root element itself, or null if building the parser, parsing or reading
	 * fails.
	 */
	public org.w3c.dom.Element getLogFromXML(String XML)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuild = factory.newDocumentBuilder();
			Document doc = docBuild.parse(new InputSource(new StringReader(XML)));

			return doc.getDocumentElement();
		}
		catch (ParserConfigurationException pce)
		{
			Log.e(TAG, "ParserConfigurationException Found in getSectionFromXML(String XML) Method");
			pce.printStackTrace();
		}
		catch (SAXException se)
		{
			Log.e(TAG, "SAXException Found in getSectionFromXML(String XML) Method");
			se.printStackTrace();
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "IOException Found in getSectionFromXML(String XML) Method");
			ioe.printStackTrace();
		}
		return null;
	}

	/**
	 * Makes one SectionXMLData per Section element, in list order, but returns null rather than an
	 * empty array when there are none.
	 */
	private SectionXMLData[] parseSectionNodeList(final NodeList SectionNodeList)
	{
		SectionXMLData[] sectionXML = new SectionXMLData[SectionNodeList.getLength()];
		if (SectionNodeList != null && SectionNodeList.getLength() > 0)
		{
			// Loop through sections and get details
			for (int i = 0; i < SectionNodeList.getLength(); i++)
			{
				sectionXML[i] = new SectionXMLData();

				Element el = (Element) SectionNodeList.item(i);
				// A missing ID attribute reads as an empty string and, like any non-numeric ID,
				// makes parseInt throw NumberFormatException, which no catch in this class
				// handles.
				sectionXML[i].setSectionID(Integer.parseInt(el.getAttribute("ID")));
				sectionXML[i].setFormTitle(el.getAttribute("Text"));

				// If serialization fails, the entry keeps its ID and title and its form XML stays
				// at the default empty string.
				try
				{
					sectionXML[i].setFormXMLCode(serializeXML(el));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			sectionXML = null;
		}
		return sectionXML;
	}

	/**
	 * Returns every Field element below the root, or null when the input is null or parsing fails;
	 * the local variable shadows the stored Section list, so that list is left unchanged.
	 */
	public NodeList getNodeList(String XML, Integer mode)
	{
		NodeList logSectionNodeList = null;
		if(XML != null && XML != "")
		{
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuild = factory.newDocumentBuilder();
				Document doc = docBuild.parse(new InputSource(new StringReader(XML)));

				Element docEle = doc.getDocumentElement();
				if(mode == 1)
				{
					logSectionNodeList = docEle.getElementsByTagName("Field");
				}
				else
				{
					logSectionNodeList = docEle.getElementsByTagName("Field");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return logSectionNodeList;
	}

	/**
	 * Stores this log's Section elements for later lookups. If parsing fails, the stored list is
	 * cleared.
	 */
	public void saveLogSections(LogXMLData logXML)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuild = factory.newDocumentBuilder();
			Document doc = docBuild.parse(new InputSource(new StringReader(logXML.getXMLCode())));

			Element docEle = doc.getDocumentElement();
			// Replaces any list kept from an earlier call, so lookups afterwards see only this
			// log's sections.
			logSectionNodeList = docEle.getElementsByTagName("Section");
		}
		catch(Exception e)
		{
			logSectionNodeList = null;
			e.printStackTrace();
		}
	}

	/**
	 * Compares IDs as strings: for 7 the text "7" matches ID="7" but not ID="07". Only the first
	 * match is serialized; the result is null when nothing was saved, no section matches or
	 * serialization fails.
	 */
	public String getSectionLogXML(Integer sectionID)
	{
		String xml = null;
		Element el = null;
		if(logSectionNodeList != null)
		{
			String stringSectionID = sectionID.toString();

			for(int x = 0; x < logSectionNodeList.getLength(); x++)
			{
				el = (Element) logSectionNodeList.item(x);
				if(stringSectionID.equals(el.getAttribute("ID")))
				{
					try
					{
						xml =  serializeXML(el);
						break;
					}
					catch(Exception e)
					{
						e.printStackTrace();
						break;
					}
				}
			}
		}

		return xml;
	}

	/**
	 * Runs an identity transform over the element and its descendants. With default output
	 * settings the text begins with an XML declaration, and the bytes are decoded with the
	 * platform default charset.
	 */
	private static String serializeXML(Element element) throws Exception
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		StreamResult result =new StreamResult(buffer);
		DOMSource source =new DOMSource(element);
		Transformer transformer =TransformerFactory.newInstance().newTransformer();
		transformer.transform(source,result);
		return new String(buffer.toByteArray());
	}

	/**
	 * Collects Signature elements at any depth below the root; returns null when the parser cannot
	 * be built or the input cannot be parsed or read.
	 */
	public NodeList getSignatureNodeList(String XML)
	{
		NodeList signatureNodeList = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuild = factory.newDocumentBuilder();
			Document doc = docBuild.parse(new InputSource(new StringReader(XML)));

			signatureNodeList = doc.getDocumentElement().getElementsByTagName("Signature");
		}
		catch (ParserConfigurationException pce)
		{
			Log.e(TAG, "ParserConfigurationException Found in getSectionFromXML(String XML) Method");
			pce.printStackTrace();
		}
		catch (SAXException se)
		{
			Log.e(TAG, "SAXException Found in getSectionFromXML(String XML) Method");
			se.printStackTrace();
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "IOException Found in getSectionFromXML(String XML) Method");
			ioe.printStackTrace();
		}

		return signatureNodeList;
	}
}
