/*
 * Builds one "Review" DOM element for upload from the values passed to the constructor plus child
 * rows read through AssessmentPlansDAO. The constructor stores the review, feedback, employer and
 * visit values and swaps several null strings for empty ones. Callers may queue raw log XML with
 * addLogXML and set the log flag before calling createElement. createElement writes the
 * attributes, loads review units, attachments and form IDs from the database into the instance
 * lists, then appends a Visit child if present and the ReviewUnits, Attachments, Forms and Logs
 * containers. Nothing clears the lists, so each call of createElement adds the database rows to
 * them again.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;
import android.database.Cursor;

import com.google.analytics.tracking.android.Log;

import java.io.IOException;
import java.io.StringReader;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;

/**
 * A sync item whose title and type go to SyncObject and whose XML comes from createElement.
 */
public class UploadReviews extends SyncObject {

	/**
	 * createElement writes most of these through Integer.toString, which unboxes them, so each one
	 * it writes must be non-null when it is called.
	 */
	private Integer				reviewID, mobileReviewID, learnerID, assessorID, serverID, progress,
												statusID, grade, assessorFeebackID, learnerFeedbackID,ALN, ASN;
	
	/**
	 * The constructor replaces null with "" for assessorFeedback, both signatures and both sign
	 * dates; the other strings are kept as given.
	 */
	private String				datReview, actions, review, dateNextReview,
												dateStartReview, assessorFeedback , learnerFeedback ,
												LearnerSignature, assessorSignature, datAssessorSign,
												datLearnerSign;
	
	/**
	 * Built from the constructor's context; it supplies the unit, attachment and form rows and the
	 * log ID rewrite.
	 */
	private AssessmentPlansDAO				assessDAO;
	
	/**
	 * Filled from review unit rows during createElement; each entry becomes a child of
	 * ReviewUnits.
	 */
	private LinkedList<UploadReviewUnits>						reviewUnitsList;
	
	/**
	 * Filled from attachment rows keyed by mobileReviewID and serverID; each entry becomes a child
	 * of Attachments.
	 */
	private LinkedList<UploadAssessmentPlanAttachment>			attachmentList;
	
	/**
	 * Form IDs read from the form_id column; each one becomes a Form element.
	 */
	private LinkedList<Integer>									formList;
	
	/**
	 * Raw log XML strings; createElement parses each one and imports its first Log element.
	 */
	private LinkedList<String>									logList;
	
	/**
	 * Visit values, written only when mobileVisitID is greater than zero.
	 */
	private Integer emplyerID, visitID, mobileVisitID, vAssessorID, vLearnerID,
					visitTypeID, bitSMSReminder;
	
	/**
	 * dateFrom and dateTo must start with a "dd/MM/yyyy HH:mm" value, because convertDate reads
	 * their first 16 characters.
	 */
	private String employerName, employerFeedback, employerSignedDate, employerSignature,
					dateFrom, dateTo, location;
	
	private Integer	employerFeedbackID;
	
	/**
	 * When true, createElement rewrites the queued log XML through the DAO before parsing it.
	 */
	private Boolean	logAttachmentsFound = false;
	
	//
	//	Class Constructor	
	//		
	public UploadReviews(String Title, String Type, Integer mobileReviewID, Integer reviewID, 
						 String datReview, Integer learnerID, Integer assessorID, Integer serverID, 
						 String actions, String review, String dateNextReview,
						 String dateStartReview, Integer progress, Integer statusID, Integer grade, 
						 Integer ALN, Integer ASN, Integer assessorFeedbackID, String assessorFeedback,
						 String learnerFeedback, Integer learnerFeedbackID, String LearnerSignature,
						 String datAssessorSign, String assessorSignature, String datLearnerSign,
						 Integer emplyerID, String employerName, String employerFeedback,
						 String employerSignedDate, String employerSignature, Integer employerFeedbackID,
						 Integer mobileVisitID, Integer visitID, Integer vAssessorID, Integer vLearnerID,
						 String dateFrom, String dateTo, String location, Integer visitTypeID,
						 Integer bitSMSReminder, Context context) {
		
		// Passes the title and type to SyncObject.
		super(Title,Type);
		this.mobileReviewID = mobileReviewID;
		this.reviewID = reviewID;
		this.datReview = datReview;
		this.learnerID = learnerID;
		this.assessorID = assessorID;
		this.serverID = serverID;
		this.actions = actions;
		this.review = review;
		this.dateNextReview = dateNextReview;
		this.dateStartReview = dateStartReview;
		this.progress = progress;
		this.statusID = statusID;
		this.grade = grade;
		this.assessorFeebackID = assessorFeedbackID;
		this.assessorFeedback = assessorFeedback;
		this.learnerFeedback = learnerFeedback;
		this.learnerFeedbackID = learnerFeedbackID;
		
		// Empty strings replace nulls so that these values can be written as attribute text.
		if (this.assessorFeedback == null)
		{
			this.assessorFeedback = "";
		}
		
		this.LearnerSignature = LearnerSignature;
		
		if (this.LearnerSignature == null)
		{
			this.LearnerSignature = "";
		}
		
		this.assessorSignature = assessorSignature;
		
		if (this.assessorSignature == null)
		{
			this.assessorSignature = "";
		}

		this.datAssessorSign = datAssessorSign;
		
		if (this.datAssessorSign == null)
		{
			this.datAssessorSign = "";
		}
		else
		{
			this.datAssessorSign = datAssessorSign;
		}
		
		this.datLearnerSign = datLearnerSign;
		
		if (this.datLearnerSign == null)
		{
			this.datLearnerSign = "";
		}
		else
		{
			this.datLearnerSign = datLearnerSign;
		}
		
		this.ALN = ALN;
		this.ASN = ASN;
		
		//Employer info
		this.emplyerID = emplyerID;
		this.employerName = employerName;
		this.employerFeedback = employerFeedback;
		this.employerFeedbackID = employerFeedbackID;
		this.employerSignedDate = employerSignedDate;
		this.employerSignature = employerSignature;
		
		// Only the signed date and the signature get this default; employerName and
		// employerFeedback are kept as given.
		if(this.employerSignedDate == null) this.employerSignedDate = "";
		if(this.employerSignature == null) this.employerSignature = "";
		
		this.visitID 		= visitID;
		this.mobileVisitID  = mobileVisitID;
		this.vAssessorID 	= vAssessorID;
		this.vLearnerID		= vLearnerID;
		this.dateFrom 		= dateFrom;
		this.dateTo			= dateTo;
		this.location 		= location;
		this.visitTypeID 	= visitTypeID;
		this.bitSMSReminder = bitSMSReminder;
		
		// All four lists start empty and grow through the add methods.
		this.reviewUnitsList = new LinkedList<UploadReviewUnits>();
		this.attachmentList	= new LinkedList<UploadAssessmentPlanAttachment>();
		this.attachmentList	= new LinkedList<UploadAssessmentPlanAttachment>();
		this.formList		= new LinkedList<Integer>();
		this.logList		= new LinkedList<String>();
		
		// The DAO is built here so that createElement can query the database without a context.
		this.assessDAO		= new AssessmentPlansDAO(context);
	}

	
	//
	//	Methods
	//
	public Integer getLearnerID() {
		return learnerID;
	}
	
	/**
	 * Called by outside code and by createElement for each review unit row.
	 */
	public void addReviweUnit(UploadReviewUnits reviewUnit){
		reviewUnitsList.add(reviewUnit);
	}
	
	public void addAttachment(UploadAssessmentPlanAttachment upAssessPlanAttach)
	{
		attachmentList.add(upAssessPlanAttach);
	}
	
	public void addForms(Integer form)
	{
		formList.add(form);
	}
	
	/**
	 * Each string must parse as XML holding at least one Log element for createElement to import.
	 */
	public void addLogXML(String XML)
	{
		logList.add(XML);
	}
	
	/**
	 * Sets the flag that makes createElement run changeLogAttacmentsIDs first.
	 */
	public void logAttachmentsFound(Boolean logAttachmentsFound)
	{
		this.logAttachmentsFound = logAttachmentsFound;
	}
	
	/**
	 * Cuts the input to its first 16 characters, which drops any seconds, parses it as
	 * day/month/year hour:minute and returns it as year/month/day hour:minute. Input shorter than
	 * 16 characters makes substring throw StringIndexOutOfBoundsException.
	 */
	public String convertDate(String dateToConvert)
	{				
		String s = dateToConvert.substring(0, 16);
		SimpleDateFormat sourceFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		SimpleDateFormat DesiredFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date date = null;
    	try {
			date = sourceFormat.parse(s);
		} catch (ParseException e1) 
		{
			e1.printStackTrace();
		}
    	String convertedDate = DesiredFormat.format(date);
    	
		return convertedDate;
	}
	
	/**
	 * The attributes come first, then the database reads fill the lists, then the child elements
	 * are built from those lists. The lists must be filled before the children are built.
	 */
	public Element createElement(Document doc) 
	{
		
		Element reviewElement = doc.createElement("Review");
		reviewElement.setAttribute("ReviewID", Integer.toString(this.reviewID));
		reviewElement.setAttribute("MobileReviewID", Integer.toString(this.mobileReviewID));
		reviewElement.setAttribute("datReview", this.datReview);
		reviewElement.setAttribute("LearnerID", Integer.toString(this.learnerID));
		reviewElement.setAttribute("AssessorID", Integer.toString(this.assessorID));
		reviewElement.setAttribute("ServerID", Integer.toString(this.serverID));
		reviewElement.setAttribute("Actions", this.actions);
		reviewElement.setAttribute("Review", this.review);
		reviewElement.setAttribute("datScheduledDate", this.dateNextReview);
		reviewElement.setAttribute("datStartDate", this.dateStartReview);
		reviewElement.setAttribute("intProgress", Integer.toString(this.progress));
		reviewElement.setAttribute("ReviewStatusID", Integer.toString(this.statusID));
		reviewElement.setAttribute("Grade", Integer.toString(this.grade));
		reviewElement.setAttribute("ALN", Integer.toString(this.ALN));
		reviewElement.setAttribute("ASN", Integer.toString(this.ASN));
		reviewElement.setAttribute("AssessorFeedbackID", Integer.toString(this.assessorFeebackID));
		reviewElement.setAttribute("AssessorFeedback", this.assessorFeedback);
		reviewElement.setAttribute("LearnerFeedbackID", Integer.toString(this.learnerFeedbackID));
		reviewElement.setAttribute("LearnerFeedback", this.learnerFeedback);
		reviewElement.setAttribute("datAssessorSign", this.datAssessorSign);
		reviewElement.setAttribute("datLearnerSign", this.datLearnerSign);
		
		// Employer attributes are written only for a positive emplyerID, so emplyerID itself must
		// be non-null.
		if (this.emplyerID > 0)
		{
			reviewElement.setAttribute("EmployerID", Integer.toString(this.emplyerID));
			reviewElement.setAttribute("EmployerName", this.employerName);
			reviewElement.setAttribute("EmployerFeedback", this.employerFeedback);
			reviewElement.setAttribute("EmployerFeedbackID", Integer.toString(this.employerFeedbackID));
			reviewElement.setAttribute("datEmployerSign", this.employerSignedDate);
			reviewElement.setAttribute("EmployerSignature", this.employerSignature);
		}
		
		reviewElement.setAttribute("AssessorSignature", this.assessorSignature);
		reviewElement.setAttribute("LearnerSignature", this.LearnerSignature);
		reviewElement.setAttribute("VisitID", Integer.toString(this.visitID));
		
		reviewElement.setAttribute("StartedOnDevice", Integer.toString(this.visitID));
		
		// Review unit rows for this mobileReviewID are turned into UploadReviewUnits and added to
		// reviewUnitsList; the cursor is closed once the loop ends.
		Cursor reviewUnits = assessDAO.getReviewUnits(mobileReviewID);
    	
    	// The count check skips moveToFirst on an empty cursor; the loop then walks every row
    	// until isAfterLast.
    	if(reviewUnits.getCount() > 0){
    		reviewUnits.moveToFirst();
    		while(!reviewUnits.isAfterLast()){
    			addReviweUnit(this.createReviewUnitElement(mobileReviewID, reviewUnits));
    			reviewUnits.moveToNext();
    		}
    	}
    	
    	reviewUnits.close();
    	
    	// Attachment rows are matched on both the local review ID and the server ID.
    	Cursor reviewAttachments = assessDAO.getReviewAttachments(mobileReviewID, serverID);
    	
    	if(reviewAttachments.getCount() > 0){
    		reviewAttachments.moveToFirst();
    		while(!reviewAttachments.isAfterLast()){
    			addAttachment(this.createAttachmentElement(reviewAttachments));
    			reviewAttachments.moveToNext();
    		}
    	}
    	
    	reviewAttachments.close();
    	
    	// Forms come from tbl_review_forms rows matched through local_review_id; only form_id is
    	// read.
    	Cursor reviewForms = assessDAO.getForms(mobileReviewID, serverID, "tbl_review_forms", "local_review_id");
    	
    	if(reviewForms.getCount() > 0){
    		reviewForms.moveToFirst();
    		while(!reviewForms.isAfterLast()){
    			addForms(reviewForms.getInt(reviewForms.getColumnIndex("form_id")));
    			reviewForms.moveToNext();
    		}
    	}
    	
    	reviewForms.close();
    	
    	// This runs before the Logs section below, so the imported Log nodes hold the rewritten
    	// IDs.
    	if(this.logAttachmentsFound)
    	{
    		this.changeLogAttacmentsIDs();
    	}
    	

		// Log here is the analytics library's Log class, not android.util.Log.
		Log.i("/// mobileVisitID: "+this.mobileVisitID);
		
		// The Visit child is added only for a positive mobileVisitID; DateFrom and DateTo pass
		// through convertDate.
		if (this.mobileVisitID > 0)
		{
			Log.i("/// (UploadReviews) VisitID: "+Integer.toString(this.visitID));
			Log.i("/// (UploadReviews) mobileVisitID: "+Integer.toString(this.mobileVisitID));
			Log.i("/// (UploadReviews) AssessorID: "+Integer.toString(this.vAssessorID));
			Log.i("/// (UploadReviews) LearnerID: "+Integer.toString(this.vLearnerID));
			Log.i("/// (UploadReviews) DateFrom: "+this.dateFrom);
			Log.i("/// (UploadReviews) DateTo: "+this.dateTo);
			Log.i("/// (UploadReviews) DateFrom: "+this.convertDate(this.dateFrom));
			Log.i("/// (UploadReviews) DateTo: "+this.convertDate(this.dateTo));
			Log.i("/// (UploadReviews) Location: "+this.location);
			Log.i("/// (UploadReviews) VisitTypeID: "+Integer.toString(this.visitTypeID));
			Log.i("/// (UploadReviews) SMSReminder: "+Integer.toString(this.bitSMSReminder));
			
			Element reviewVisitElement = doc.createElement("Visit");
			reviewVisitElement.setAttribute("VisitID",Integer.toString(this.visitID));
			reviewVisitElement.setAttribute("MobileVisitID",Integer.toString(this.mobileVisitID));
			reviewVisitElement.setAttribute("AssessorID",Integer.toString(this.vAssessorID));
			reviewVisitElement.setAttribute("LearnerID",Integer.toString(this.vLearnerID));
			reviewVisitElement.setAttribute("DateFrom",this.convertDate(this.dateFrom));
			reviewVisitElement.setAttribute("DateTo",this.convertDate(this.dateTo));
			reviewVisitElement.setAttribute("Location",this.location);
			reviewVisitElement.setAttribute("VisitTypeID",Integer.toString(this.visitTypeID));
			reviewVisitElement.setAttribute("SMSReminder",Integer.toString(this.bitSMSReminder));
			reviewElement.appendChild(reviewVisitElement);
		}
		
		// ReviewUnits, Attachments, Forms and Logs are always appended, even when empty, so these
		// four containers are always present.
		Element reviewUnitElement = doc.createElement("ReviewUnits");
		
		if(reviewUnitsList.size() > 0){
			Iterator<UploadReviewUnits> iterator = reviewUnitsList.iterator();
			while(iterator.hasNext()){
				UploadReviewUnits reviewUnit = iterator.next();
				reviewUnitElement.appendChild(reviewUnit.createElement(doc));
			}
		}
		
		reviewElement.appendChild(reviewUnitElement);
		
		Element attachmentsElement = doc.createElement("Attachments");
		
		if(attachmentList.size() > 0){
			Iterator<UploadAssessmentPlanAttachment> iterator = attachmentList.iterator();
			while(iterator.hasNext()){
				UploadAssessmentPlanAttachment temp = iterator.next();
				attachmentsElement.appendChild(temp.createElement(doc));
			}
		}
		
		reviewElement.appendChild(attachmentsElement);
		
		Element formsElement = doc.createElement("Forms");
		
		if(formList.size() > 0){
			Iterator<Integer> iterator = formList.iterator();
			while(iterator.hasNext()){
				Integer temp = iterator.next();
				// Each form ID becomes an empty Form element with the ID as its only attribute.
				Element tempEl = doc.createElement("Form");
				tempEl.setAttribute("ID", (temp+""));
				formsElement.appendChild(tempEl);
			}
		}
		
		
		reviewElement.appendChild(formsElement);

		Element logs = doc.createElement("Logs");
		
		if(logList.size() > 0)
		{
			Iterator<String> iterator = logList.iterator();
			while(iterator.hasNext())
			{
				// Each log string is parsed into its own Document before its Log node is copied
				// into doc.
				String XMLString = iterator.next();
				System.out.println(XMLString);
				Document logDoc = null;
				try {
				    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				    try {
				        // Refuse DOCTYPE declarations so external entities are never resolved
				        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				    } catch (ParserConfigurationException ignored) {
				        // Parser does not support this feature
				    }
				    // Entity references stay as reference nodes instead of being replaced by their
				    // text.
				    dbf.setExpandEntityReferences(false);
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    InputSource is = new InputSource();
				    is.setCharacterStream(new StringReader(XMLString));
				    logDoc = db.parse(is); 
				    }
					catch (ParserConfigurationException e) 
					{
					e.printStackTrace();
					} 
					catch (SAXException e) 
					{
					e.printStackTrace();
					} 
					catch (IOException e) 
					{
					e.printStackTrace();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				// Only the first Log element of each string is used; any later ones are ignored.
				NodeList logNodeList = logDoc.getElementsByTagName("Log");
				Node logNode = logNodeList.item(0);
				// A node cannot be appended to a different document, so importNode copies it
				// deeply, with its whole subtree, into doc.
				Node importNode = doc.importNode(logNode, true);
				logs.appendChild(importNode);
			}
		}
		
		reviewElement.appendChild(logs);
		
		return reviewElement;
	}
	
	/**
	 * Walks logList with its own index and replaces each string that contains "<Extension>" with
	 * the DAO's converted XML at the same position. set does not change the list's structure, so
	 * the for-each iterator raises no ConcurrentModificationException.
	 */
	private void changeLogAttacmentsIDs()
	{
		Integer counter = 0;
		for(String XML: logList)
		{
			if(XML.contains("<Extension>"))
			{
				logList.set(counter, assessDAO.changeLogIDsFromLocalToOnefile(XML));
			}
			counter++;
		}
	}
	
	/**
	 * Maps one attachment row's onefileID, extension, size_bytes and fileTitle columns to an
	 * UploadAssessmentPlanAttachment. The cursor must already be on a row.
	 */
	private UploadAssessmentPlanAttachment createAttachmentElement(Cursor assessmentPlanAttachments)
	{
		return new UploadAssessmentPlanAttachment(assessmentPlanAttachments.getInt(assessmentPlanAttachments.getColumnIndex("onefileID")),
											   assessmentPlanAttachments.getString(assessmentPlanAttachments.getColumnIndex("extension")),
											   assessmentPlanAttachments.getInt(assessmentPlanAttachments.getColumnIndex("size_bytes")),
											   assessmentPlanAttachments.getString(assessmentPlanAttachments.getColumnIndex("fileTitle")));
	}
	
	/**
	 * Builds an UploadReviewUnits from the cursor's current row, with this review's reviewID and
	 * mobileReviewID added. The column names must exist in the query result.
	 */
	private UploadReviewUnits createReviewUnitElement(Integer mobileActionPlanID, Cursor reviewUnit){
		UploadReviewUnits temp = new UploadReviewUnits(reviewUnit.getInt(reviewUnit.getColumnIndex("reviewUnitID")),
									 this.reviewID,
									 this.mobileReviewID, 
									 reviewUnit.getInt(reviewUnit.getColumnIndex("_id")), 
									 reviewUnit.getString(reviewUnit.getColumnIndex("unit_review")),
									 reviewUnit.getString(reviewUnit.getColumnIndex("unit_id")), 
									 reviewUnit.getString(reviewUnit.getColumnIndex("Display")), 
									 reviewUnit.getString(reviewUnit.getColumnIndex("Title")), 
									 reviewUnit.getInt(reviewUnit.getColumnIndex("progress")), 
									 reviewUnit.getInt(reviewUnit.getColumnIndex("grade")), 
									 reviewUnit.getString(reviewUnit.getColumnIndex("anticipation_date")), 
									 reviewUnit.getInt(reviewUnit.getColumnIndex("previous_progress")),
									 0,
									 0,
									 reviewUnit.getInt(reviewUnit.getColumnIndex("is_btec"))); 
		
		return temp;
	}

	/**
	 * @return the learnerFeedbackID
	 */
	public Integer getLearnerFeedbackID() {
		return learnerFeedbackID;
	}

	/**
	 * @param learnerFeedbackID the learnerFeedbackID to set
	 */
	public void setLearnerFeedbackID(Integer learnerFeedbackID) {
		// The new value reaches the XML only if it is set before createElement runs, and it must
		// be non-null, because createElement unboxes it.
		this.learnerFeedbackID = learnerFeedbackID;
	}

	/**
	 * @return the learnerFeedback
	 */
	public String getLearnerFeedback() {
		return learnerFeedback;
	}

	/**
	 * @param learnerFeedback the learnerFeedback to set
	 */
	public void setLearnerFeedback(String learnerFeedback) {
		this.learnerFeedback = learnerFeedback;
	}

}
