/*
 * Builds the AssessmentPlan XML element that uploads one locally stored assessment plan, together
 * with its tasks, attachments, forms, logs and, when present, its visit. The constructor takes the
 * plan's values and opens an AssessmentPlansDAO. Callers may queue log XML with addLogXML and set
 * the logAttachmentsFound flag before createElement runs. createElement then queries the DAO by
 * local plan id and server id, turns the rows into UploadActionPlanTask and
 * UploadAssessmentPlanAttachment objects or form ids, and writes each collection into its own
 * wrapper element. Log strings are parsed separately, and their Log nodes are imported into the
 * output document.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;

import com.google.analytics.tracking.android.Log;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;

/**
 * Extends SyncObject, whose constructor receives Title and Type; the inherited Title is written as
 * the Title attribute.
 */
public class UploadAssessmentPlan extends SyncObject{

	//FIELDS : Assessment table
	private Integer actionPlanID;
	/**
	 * Local id of the plan: the key for every DAO lookup in createElement, and the value returned
	 * by getLocalActionPlanID.
	 */
	private Integer mobileActionPlanID;
	private Integer learnerID;
	private String issues;
	private Integer visitTypeID;
	private Integer outcomeID;
	private Integer templateID;
	private String datAssessmentPlan;
	private String dateNextAssessmentPlan;
	private String assessorName;
	private String assessorSignature;
	private String datAssessorSign;
	private String datLearnerSign;
	private String LearnerSignature;
	private String assessorFeedback;
	private String learnerFeedback;
	private Integer assessorFeedbackID;
	private Integer learnerFeedbackID;

	//FIELDS : ActionPlanTasks table
	private LinkedList<UploadActionPlanTask> actionPlanTaskList;
	
	
	//FIELDS : AssessmentAttachment table
	private LinkedList<UploadAssessmentPlanAttachment> attachmentList;
	
	//FIELDS : Forms list
	private LinkedList<Integer> formList;
	
	
	//FIELDS : List of XML string versions of Logs
	private LinkedList<String> logList;
	//And a boolean to flag up if we have found an attachment id in a log, that needs adjusting
	private Boolean logAttachmentsFound=false;

	/**
	 * Created from the Context in the constructor. It supplies the task, attachment and form
	 * cursors and rewrites attachment ids inside log XML.
	 */
	private AssessmentPlansDAO assessDAO;
	
	/**
	 * Passed with the local plan id to each of the three DAO queries.
	 */
	private Integer serverID;	
	/**
	 * This field and the ones up to bitSMSReminder feed the optional Visit child, which is written
	 * only when mobileVisitID is positive.
	 */
	private Integer visitID;
	private Integer mobileVisitID;
	private Integer vAssessorID;
	private Integer vLearnerID;
	private String dateFrom;
	private String dateTo;
	private String location;
	private Integer vVisitTypeID;
	private Integer bitSMSReminder;

	/**
	 * Chooses how task rows are read. With 2, started-by and date columns are read; with any other
	 * value they are left as 0 and blank.
	 */
	private Integer modeID;
	
	
	//METHODS
	public UploadAssessmentPlan(String Title, String Type, Integer actionPlanID, 
			Integer mobileActionPlanID, Integer learnerID, String issues, Integer visitTypeID, Integer outcomeID, 
			Integer templateID, String datAssessmentPlan, String dateNextAssessmentPlan, String assessorName, String datAssessorSign,
			String assessorSignature, String datLearnerSign, String LearnerSignature,
			String assessorFeedback, String learnerFeedback, Context context,
			Integer serverID, Integer assessorFeedbackID, Integer learnerFeedbackID,
			Integer mobileVisitID, Integer modeID, Integer visitID, Integer vAssessorID, Integer vLearnerID,
			String dateFrom, String dateTo, String location, Integer vVisitTypeID, Integer bitSMSReminder) {
		//constructor from SyncObject
		super(Title, Type);
		
		this.actionPlanID = actionPlanID;
		this.mobileActionPlanID = mobileActionPlanID;
		this.learnerID = learnerID;
		// Text fields blanked here are never written as "null" and need no null handling later;
		// the two feedback strings are stored as given.
		this.issues = changeNullToBlankString(issues);
		this.visitTypeID = visitTypeID;
		this.outcomeID = outcomeID;
		this.templateID = templateID;
		this.datAssessmentPlan = datAssessmentPlan;
		this.dateNextAssessmentPlan = dateNextAssessmentPlan;
		this.assessorName = changeNullToBlankString(assessorName);
		this.assessorSignature = changeNullToBlankString(assessorSignature);
		this.datAssessorSign = changeNullToBlankString(datAssessorSign);
		// Only non-blank signature dates are reformatted, since parsing "" would fail and the
		// field would end up blank anyway.
		if(!this.datAssessorSign.equals("")){
			this.datAssessorSign = setCorrectDateFormat(datAssessorSign);
		}
		this.datLearnerSign = changeNullToBlankString(datLearnerSign);
		if(!this.datLearnerSign.equals("")){
			this.datLearnerSign = setCorrectDateFormat(datLearnerSign);
		}
		this.LearnerSignature = changeNullToBlankString(LearnerSignature);
		this.assessorFeedback = assessorFeedback;
		this.learnerFeedback = learnerFeedback;
		this.assessorFeedbackID = assessorFeedbackID;
		this.learnerFeedbackID = learnerFeedbackID;
		this.actionPlanTaskList = new LinkedList<UploadActionPlanTask>();
		this.attachmentList = new LinkedList<UploadAssessmentPlanAttachment>();
		this.formList = new LinkedList<Integer>();
		
		this.logList = new LinkedList<String>();

		// Each instance opens its own DAO from the given Context.
		this.assessDAO = new AssessmentPlansDAO(context);
		
		this.serverID = serverID;
		
		this.visitID = visitID;
		this.mobileVisitID = mobileVisitID;
		this.vAssessorID = vAssessorID;
		this.vLearnerID = vLearnerID;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.location = location;
		this.vVisitTypeID = vVisitTypeID;
		this.bitSMSReminder = bitSMSReminder;

		//Check for MVC, and set the modeID accordingly
		if(modeID == NomadConstants.ASSESSMENT_PLAN_MODE_ID_NOT_SET)
			this.modeID = NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL;
		else
			this.modeID = modeID;
		
	}
	
	/**
	 * Parses the value with "yyyy-MM-dd HH:mm:ss" and formats it back with the same pattern, so
	 * the output is in exactly that layout. SimpleDateFormat is lenient by default, so
	 * out-of-range fields roll over: a time of "10:75:00" comes back as "11:15:00". If parsing
	 * fails, the stack trace is printed and "" is returned.
	 */
	@SuppressLint("SimpleDateFormat")
	private String setCorrectDateFormat(String stringDate){
		String reformattedStr = "";
		try {
			DateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = oldDateFormat.parse(stringDate);
			
			reformattedStr = oldDateFormat.format(date).replace("24:00:00", "23:59:59");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return reformattedStr;
	}
	
	public Integer getLearnerID(){
		return learnerID;
	}
	
	/**
	 * Appends without any duplicate check; createElement calls this once for each task row it
	 * reads.
	 */
	public void addActionTask(UploadActionPlanTask upActPlanTask){
		this.actionPlanTaskList.add(upActPlanTask);
	}

	/**
	 * Appends without any duplicate check; createElement calls this once for each attachment row
	 * it reads.
	 */
	public void addAttachment(UploadAssessmentPlanAttachment upAssessPlanAttach){
		this.attachmentList.add(upAssessPlanAttach);
	}
	
	/**
	 * Form ids are kept in the order added; createElement writes each one as a Form element.
	 */
	public void addForms(Integer form){
		this.formList.add(form);
	}
	
	/**
	 * Each string must be a complete XML document containing a Log element, because createElement
	 * parses it on its own and imports its first Log node.
	 */
	public void addLogXML(String XML){
		this.logList.add(XML);	
	}
	/**
	 * When true, createElement passes every queued log string containing "<Extension>" through the
	 * DAO to swap local attachment ids before the logs are written.
	 */
	public void logAttachmentsFound(Boolean logAttachmentsFound) {
		this.logAttachmentsFound = logAttachmentsFound;
	}

	/**
	 * Works in a fixed order: plan attributes, then DAO reads into the lists, then log id
	 * rewriting, then the wrappers ActionPlanTasks, Attachments, the optional Visit, Forms and
	 * Logs. The lists are appended to and not cleared, so each call adds the DAO rows to them
	 * again.
	 */
	public Element createElement(Document doc){
		
		Element assessmentPlanElement = doc.createElement("AssessmentPlan");

		// A plan with no server id is sent with ActionPlanID "0".
		if(actionPlanID == null){
			assessmentPlanElement.setAttribute("ActionPlanID", "0");
		}else{
			assessmentPlanElement.setAttribute("ActionPlanID", actionPlanID +"");
		}
		assessmentPlanElement.setAttribute("MobileActionPlanID", mobileActionPlanID +"");
		// A missing or zero mode is stored back into the field as 1, so the task loop below uses
		// the older task reader.
		if(modeID == null || modeID == 0)
			modeID = 1;
		assessmentPlanElement.setAttribute("ModeID", modeID +"");
		assessmentPlanElement.setAttribute("LearnerID", learnerID +"");
		assessmentPlanElement.setAttribute("Title", Title);
		// Free-text fields pass through stripHtml, so markup is removed before they become
		// attribute values.
		assessmentPlanElement.setAttribute("Issues", stripHtml(issues));
		assessmentPlanElement.setAttribute("VisitTypeID", visitTypeID+"");
		assessmentPlanElement.setAttribute("OutcomeID", outcomeID+"");
		assessmentPlanElement.setAttribute("TemplateID", templateID+"");
		assessmentPlanElement.setAttribute("datAssessmentPlan", datAssessmentPlan);
		assessmentPlanElement.setAttribute("datNextAssessmentPlan", dateNextAssessmentPlan);
		assessmentPlanElement.setAttribute("AssessorName", assessorName);
		assessmentPlanElement.setAttribute("datAssessorSign", datAssessorSign);
		assessmentPlanElement.setAttribute("AssessorSignature", assessorSignature);
		assessmentPlanElement.setAttribute("datLearnerSign", datLearnerSign);
		assessmentPlanElement.setAttribute("LearnerSignature", LearnerSignature);
		assessmentPlanElement.setAttribute("AssessorFeedback", stripHtml(assessorFeedback));
		assessmentPlanElement.setAttribute("AssessorFeedbackID", assessorFeedbackID+"");
		assessmentPlanElement.setAttribute("LearnerFeedback", stripHtml(learnerFeedback));
		assessmentPlanElement.setAttribute("LearnerFeedbackID", learnerFeedbackID+"");
				
		assessmentPlanElement.setAttribute("VisitID", Integer.toString(visitID));
		
		//Tasks are looked up by the local action plan id
		Cursor actionPlanTasks = assessDAO.getActionPlanTasks(mobileActionPlanID, serverID);
		
		// moveToFirst runs only when rows exist. Every branch advances the cursor, so the loop
		// stops once isAfterLast is reached.
		if(actionPlanTasks.getCount() > 0){
			actionPlanTasks.moveToFirst();
			
			//add the action plan tasks to a list we can use to build the doc element
			while(!actionPlanTasks.isAfterLast()){
				// Mode 1 and any unlisted mode share the older reader; only mode 2 reads
				// started-by and the two dates from the row.
				if(modeID == 1){
					addActionTask(createOldActionPlanTaskElement(mobileActionPlanID, actionPlanTasks));
					actionPlanTasks.moveToNext();
				}else if(modeID == 2){
					addActionTask(createNewActionPlanTaskElement(mobileActionPlanID, actionPlanTasks));
					actionPlanTasks.moveToNext();
				}else{
					addActionTask(createOldActionPlanTaskElement(mobileActionPlanID, actionPlanTasks));
					actionPlanTasks.moveToNext();
				}
			}
		}
		// Each cursor is closed after its rows are copied into the lists, before any XML is built
		// from them.
		actionPlanTasks.close();

		
		
		Cursor assessmentPlanAttachments = assessDAO.getAssessmentPlanAttachments(mobileActionPlanID, serverID);
		// Each attachment row becomes an attachment object through createAttachmentElement, which
		// reads the current row and leaves moving the cursor to this loop.
		if(assessmentPlanAttachments.getCount() > 0){
			assessmentPlanAttachments.moveToFirst();
			
			while(!assessmentPlanAttachments.isAfterLast()){
				addAttachment(createAttachmentElement(assessmentPlanAttachments));
				assessmentPlanAttachments.moveToNext();	
			}
		}
		assessmentPlanAttachments.close();
		
	
		
		//Get a list of any forms that have been created for this assessment plan
		Cursor assessmentPlanForms = assessDAO.getForms(mobileActionPlanID, serverID, "action_plan_forms", "assessment_plan_id");
		// Form ids come from the action_plan_forms table, matched on assessment_plan_id; only the
		// form_id column is kept.
		if(assessmentPlanForms.getCount() > 0){
			assessmentPlanForms.moveToFirst();

			while(!assessmentPlanForms.isAfterLast()){

				//We store the form id as a list
				addForms(assessmentPlanForms.getInt(assessmentPlanForms.getColumnIndex("form_id")));
								
				assessmentPlanForms.moveToNext();
			}
		}
		assessmentPlanForms.close();
		
		
		// we need to go in the list and replace all attachment ids as appears in the db.
		if(logAttachmentsFound == true){
			// Runs before the Logs element is built, so the imported log nodes carry the rewritten
			// ids.
			changeLogAttacmentsIDs();
		}

		Element actionPlanTasksElement = doc.createElement("ActionPlanTasks");
		
		if(actionPlanTaskList.size() > 0){
			Iterator<UploadActionPlanTask> it = actionPlanTaskList.iterator();
			while(it.hasNext()){
				UploadActionPlanTask temp = it.next();
				// Every task element receives this plan's actionPlanID field rather than a value
				// from its own row; a null id is written as "null".
				actionPlanTasksElement.appendChild(temp.createElement(doc, actionPlanID));
			}
		}
		assessmentPlanElement.appendChild(actionPlanTasksElement);
		
		
		
		//Element for wrapping the multiple xml tags for attachments
		Element attachmentsElement = doc.createElement("Attachments");
		
		if(attachmentList.size() > 0){
			Iterator<UploadAssessmentPlanAttachment> it = attachmentList.iterator();
			while(it.hasNext()){
				UploadAssessmentPlanAttachment temp = it.next();
				attachmentsElement.appendChild(temp.createElement(doc));
			}
		}
		// Each wrapper is appended even when empty, so the plan element always has
		// ActionPlanTasks, Attachments, Forms and Logs children.
		assessmentPlanElement.appendChild(attachmentsElement);
		
		Log.i("/// mobileVisitID: "+ mobileVisitID);
		// The Visit child is added only for a positive mobileVisitID. Its dates pass through
		// convertDate, so each must start with a "dd/MM/yyyy HH:mm" value.
		if(mobileVisitID > 0){
			
			Log.i("/// VisitID: "+ Integer.toString(visitID));
			Log.i("/// MobileVisitID: "+ Integer.toString(mobileVisitID));
			Log.i("/// AssessorID: "+ Integer.toString(vAssessorID));
			Log.i("/// LearnerID: "+ Integer.toString(vLearnerID));
			Log.i("/// DateFrom: "+ convertDate(dateFrom));
			Log.i("/// DateTo: "+ convertDate(dateTo));
			Log.i("/// Location: "+ location);
			Log.i("/// VisitTypeID: "+ Integer.toString(vVisitTypeID));
			Log.i("/// SMSReminder: "+ Integer.toString(bitSMSReminder));
			
			
			//Add the new Visit element
			Element reviewVisitElement = doc.createElement("Visit");
	
			reviewVisitElement.setAttribute("VisitID", Integer.toString(visitID));
			reviewVisitElement.setAttribute("MobileVisitID", Integer.toString(mobileVisitID));
			reviewVisitElement.setAttribute("AssessorID", Integer.toString(vAssessorID));
			reviewVisitElement.setAttribute("LearnerID", Integer.toString(vLearnerID));
			reviewVisitElement.setAttribute("DateFrom", convertDate(dateFrom));
			reviewVisitElement.setAttribute("DateTo", convertDate(dateTo));
			reviewVisitElement.setAttribute("Location", location);
			reviewVisitElement.setAttribute("VisitTypeID", Integer.toString(vVisitTypeID));
			reviewVisitElement.setAttribute("SMSReminder", Integer.toString(bitSMSReminder));
			
			assessmentPlanElement.appendChild(reviewVisitElement);
			
		}
		
		
		//Element for wrapping the multiple xml tags for forms
		Element formsElement = doc.createElement("Forms");
		
		if(formList.size() > 0){
			Iterator<Integer> it = formList.iterator();
			while(it.hasNext()){
				Integer temp = it.next();
				
				// Each form id becomes an empty Form element whose ID attribute holds the id.
				Element tempEl = doc.createElement("Form");
				tempEl.setAttribute("ID", temp+"");
				
				formsElement.appendChild(tempEl);
			}
		}
		assessmentPlanElement.appendChild(formsElement);
		
		
		
		//Element for wrapping the multiple XML strings
		Element logs = doc.createElement("Logs");
		
		if(logList.size() > 0){
			Iterator<String> it = logList.iterator();
			while(it.hasNext()){
				String XMLString = it.next();
				System.out.println(XMLString);
				
				//Read the individual XML string into a local doc instance
				Document logDoc = null;
				try {
						// Each log string is parsed into a separate Document. The entity resolver
						// returns empty input for every external entity, so parsing reads nothing
						// beyond the string itself.
						DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						//External entities resolve to nothing
						db.setEntityResolver(new EntityResolver() {
							@Override
							public InputSource resolveEntity(String publicId, String systemId) {
								return new InputSource(new StringReader(""));
							}
						});
						InputSource is = new InputSource();
						is.setCharacterStream(new StringReader(XMLString));
						
						
						// After parsing, only the first Log element of the string is deep-copied
						// into doc with importNode, which lets a node from another Document be
						// appended under Logs.
						logDoc = db.parse(is);
						
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//Get the NodeList from the doc
				NodeList logNodeList = logDoc.getElementsByTagName("Log");
					
				//Get the Node from the NodeList
				Node logNode = logNodeList.item(0);
				
				//Clone the node we want to import
				Node importNode = doc.importNode(logNode, true);
				
				//Append the cloned node
				logs.appendChild(importNode);
				
			}
		}
		assessmentPlanElement.appendChild(logs);
		
		return assessmentPlanElement;
	}
	
	/**
	 * Html.fromHtml turns the markup into styled text, and toString keeps only its characters, so
	 * tags are dropped and entities decoded: "<b>Good</b> &amp; on time" becomes "Good & on time".
	 */
	public String stripHtml(String html){
	    return Html.fromHtml(html).toString();
	}
	
	/**
	 * Needs at least 16 characters. It keeps the first 16, reads them as "dd/MM/yyyy HH:mm" and
	 * writes them as "yyyy/MM/dd HH:mm", so seconds and any trailing text are dropped.
	 */
	public String convertDate(String dateToConvert){
		dateToConvert = dateToConvert.substring(0,16);
		
		SimpleDateFormat sourceFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		SimpleDateFormat DesiredFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		
		Date date = null;
		try {
			date = sourceFormat.parse(dateToConvert);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		String convertedDate = DesiredFormat.format(date);
		
		return convertedDate;
	}
	
	/**
	 * Walks the logs with a parallel index so that set can replace an entry in place. set leaves
	 * the list's size unchanged, so the iterator stays valid. Only strings containing
	 * "<Extension>" go to changeLogIDsFromLocalToOnefile; the others stay as they are.
	 */
	private void changeLogAttacmentsIDs(){
		Integer counter = 0;
		
		Iterator<String> itStringList = logList.iterator();
		while(itStringList.hasNext()){
			String XML = itStringList.next();
			
			if(XML.contains("<Extension>")){
				//we are replacing the attachment id that was used on the local db to the serverID
				logList.set(counter, assessDAO.changeLogIDsFromLocalToOnefile(XML));
			}
			counter++;
		}	
	}
	
	/**
	 * Reads the onefileID, extension, size_bytes and fileTitle columns of the cursor's current row
	 * without moving the cursor.
	 */
	private UploadAssessmentPlanAttachment createAttachmentElement(Cursor assessmentPlanAttachments){
		UploadAssessmentPlanAttachment upAssessAttach = new UploadAssessmentPlanAttachment(
				assessmentPlanAttachments.getInt(assessmentPlanAttachments.getColumnIndex("onefileID")),
				assessmentPlanAttachments.getString(assessmentPlanAttachments.getColumnIndex("extension")),
				assessmentPlanAttachments.getInt(assessmentPlanAttachments.getColumnIndex("size_bytes")),
				assessmentPlanAttachments.getString(assessmentPlanAttachments.getColumnIndex("fileTitle"))
		);
		return upAssessAttach;
		
	}

	
	/**
	 * Builds a task from the current row with started-by 0 and blank start and due dates. The
	 * row's _id fills the mobile id slot, and the plan id comes from the actionPlanID field.
	 */
	private UploadActionPlanTask createOldActionPlanTaskElement(Integer mobileActionPlanID, Cursor actionPlanTasks){
		Log.i("/// createOldActionPlanTaskElement");
		UploadActionPlanTask actPlanTask = new UploadActionPlanTask(
				actionPlanID,
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("onefile_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("AssessmentID")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("assessment_local_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("evidence_type_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("primary_assessment_method")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("question_bank_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("type_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("assessment_template_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("assessment_template_standard_id")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("unit_out_comes")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("description")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("unit_ids")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("element_ids")),
				0,
				"",
				"");
		
		return actPlanTask;
	}

	/**
	 * Uses the same column mapping as createOldActionPlanTaskElement, and also reads startedByID,
	 * datStart and datDue from the row; it is used only when modeID is 2.
	 */
	private UploadActionPlanTask createNewActionPlanTaskElement(Integer mobileActionPlanID, Cursor actionPlanTasks){
		Log.i("/// createNewActionPlanTaskElement");
		UploadActionPlanTask actPlanTask = new UploadActionPlanTask(
				actionPlanID,
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("onefile_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("AssessmentID")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("assessment_local_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("evidence_type_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("primary_assessment_method")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("question_bank_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("type_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("assessment_template_id")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("assessment_template_standard_id")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("unit_out_comes")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("description")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("unit_ids")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("element_ids")),
				actionPlanTasks.getInt(actionPlanTasks.getColumnIndex("startedByID")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("datStart")),
				actionPlanTasks.getString(actionPlanTasks.getColumnIndex("datDue")));
		
		return actPlanTask;
	}
	
	/**
	 * Returns "" for null and the argument unchanged otherwise.
	 */
	private String changeNullToBlankString(String stringToCheck){
		if(stringToCheck == null){
			stringToCheck = "";
		}
		return stringToCheck;
	}
	
	public Integer getAssessorFeedbackID() {
		return assessorFeedbackID;
	}

	public void setAssessorFeedbackID(Integer assessorFeedbackID) {
		this.assessorFeedbackID = assessorFeedbackID;
	}

	public Integer getLearnerFeedbackID() {
		return learnerFeedbackID;
	}

	public void setLearnerFeedbackID(Integer learnerFeedbackID) {
		this.learnerFeedbackID = learnerFeedbackID;
	}
	
	/**
	 * Returns the local plan id, the same key createElement uses for its DAO lookups.
	 */
	public Integer getLocalActionPlanID(){
		return mobileActionPlanID;
	}
	
}
