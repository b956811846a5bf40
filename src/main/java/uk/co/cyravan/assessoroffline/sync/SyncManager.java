/*
 * Builds an ordered queue of upload and download items from the local database for the signed-in
 * user, then runs the items one at a time, each through its own asynchronous task. The constructor
 * fills the whole queue at once from the upload, download, learner-only and mode settings, and
 * reports its size to the SyncInfoInterface. syncNextItem starts the item at currentIndex and the
 * task reports back through the SyncTaskCallback methods. syncNextItemCallBack then completes the
 * item unless errorOccurred marked it, moves the index on and starts the next item. File evidence
 * belonging to an assessment, plan or review is queued ahead of the record that refers to it, so
 * the files run first.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.assessment.AssessmentCriteriaPC;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.EvidenceRecord;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Implements SyncTaskCallback so that every task created here reports progress, errors and the end
 * of its work back to this manager, which passes progress on to the caller's SyncInfoInterface.
 */
@SuppressWarnings("deprecation")
public class SyncManager implements SyncTaskCallback {

	private final String TAG = "SyncManager";
	
	private Context context;
	/**
	 * When true and not in learner-only mode, initiliseQue queues assessment plans, reviews and
	 * assessment data for upload.
	 */
	private boolean uploadAssessments;
	/**
	 * When true and not in learner-only mode, initiliseQue queues centre details, progress,
	 * reviews, assessment plans and alerts for download, in that order.
	 */
	private boolean downloadProgress;
	/**
	 * Receives the queue size, the current position, item titles, transfer bar values and the
	 * final completion call.
	 */
	private SyncInfoInterface callback;
	/**
	 * Set to false and then to the constructor argument; initiliseQue unboxes it, so the argument
	 * must not be null. When true, only progress items are queued and both other flags are
	 * ignored.
	 */
	private Boolean syncLearnerOnly;
	/**
	 * Compared with allLearners and singleLearner; any other value makes every mode-dependent
	 * builder queue nothing.
	 */
	private int selectedMode;
	/**
	 * Mode values: 0 queues records for every learner of the signed-in user, 1 only for the
	 * learner in the current learner session.
	 */
	private final int allLearners = 0;
	private final int singleLearner = 1;
	/**
	 * Set only by cancelSync; once true, syncNextItem starts no further items and does not reach
	 * onSyncCompleted.
	 */
	private boolean isCancelled = false;
	/**
	 * Shared database adapter, used here for debug logging and for the criteria, per-criteria
	 * evidence and secondary-method queries.
	 */
	private OneFileDbAdapter dbHelper;
	/**
	 * Source of the plan and review rows, their visits, attachments and log forms.
	 */
	private AssessmentPlansDAO assessDAO;
	/**
	 * Supplies the configured wording for assessment plans used in queue titles and evidence
	 * descriptions.
	 */
	private CustomTerminology terminology;
	
	//Local storage
	private AppStorage localStorage;
	
	//User
	private UserManager userManager;

	//Tasks
	private FileUploadTask evidenceTask;
	/**
	 * Latest task of each kind, kept so that cancelSync can cancel whichever ones have started;
	 * each new item of the same kind replaces the previous reference.
	 */
	private DownloadProgressTask progressTask;
	private DownloadAlertsTask alertsTask;
	private DownloadCentreTask centreTask;
	private AssessmentUploadTask assessmentTask;
	private DownloadAssessmentPlansTask AssessTask;
	private UploadAssessmentPlansToOnefile UploadAssessTask;
	private DownloadReviewsTask reviewTask;
	private UploadReviewsToOnefile uploadReviews;
	
	//Sync
	private List<SyncObject> syncQueue = new LinkedList<SyncObject>();
	/**
	 * Position of the running item. Only syncNextItemCallBack increments it, and errorOccurred
	 * uses it to find the item to mark as failed.
	 */
	private int currentIndex = 0;
	
	//Cursors
	private Cursor visits;
	
	//SyncObjects
	private UploadAssessmentPlan upAssessPlan;
	
	/**
	 * Builds the whole queue inside the constructor, so every database read for it happens here on
	 * the calling thread and the queue is complete before the first item starts.
	 */
	public SyncManager(boolean uploadAssessments, boolean downloadProgress, int SelectedMode, Context c, SyncInfoInterface callback,Boolean syncLearnerOnly){
		this.syncLearnerOnly = false;
		this.uploadAssessments = uploadAssessments;
		this.downloadProgress = downloadProgress;
		this.selectedMode = SelectedMode;
		this.context = c;
		this.dbHelper = OneFileDbAdapter.getInstance(c);
		this.assessDAO = new AssessmentPlansDAO(c);
        this.dbHelper.logDebug(0, 0, "user pressed sync button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
		// The given context is also the application storage object; a context of any other type
		// throws ClassCastException here.
		this.localStorage = ((AppStorage)c);
		this.userManager = localStorage.userManager;
		this.callback = callback;
		this.syncLearnerOnly = syncLearnerOnly; 
		this.terminology = CustomTerminology.getInstance();

		// Must run last, because the queue builders read userManager, terminology, assessDAO,
		// dbHelper and callback set above.
		initiliseQue();
	}

	/**
	 * The order of calls here fixes the order in which items run. With learner-only set, only
	 * progress items are queued; otherwise uploads come before downloads. Example: both flags with
	 * mode 1 give plan items, review items, evidence and assessments, then centre, one progress
	 * item, review download, plan download and alerts.
	 */
	private void initiliseQue() {
		//Que all the items we want to sync to onefile
		if(this.syncLearnerOnly){
			getProgressData();
			
		}else{
			if(this.uploadAssessments){
				uploadAssessmentPlans();
				uploadReviews();
				getAssessmentData();
			}
			
			if(this.downloadProgress){
				syncCentre();
				getProgressData();	
				syncReviews();	
				syncAssessmentPlans();
				syncAlerts();
			}
		}
		
		// The size counts every queued item, including attachment, signature and feedback files
		// queued alongside their records.
		callback.updateQueSize(syncQueue.size());
	}

	/**
	 * Chooses the review query by mode, and an unknown mode queues nothing. addReviewsToQueue also
	 * closes the cursor when it has rows.
	 */
	private void uploadReviews() {
		Cursor reviewCursor;
		if(selectedMode == singleLearner){
			reviewCursor = getLearnerReviews();
			addReviewsToQueue(reviewCursor);
			reviewCursor.close();
		}else if(selectedMode == allLearners){
			reviewCursor = getAllLearnerReviews();
			addReviewsToQueue(reviewCursor);
			reviewCursor.close();
		}
	}

	/**
	 * For each review row: looks up its visit, builds the upload object, queues its unsent
	 * attachments and the files named in its log forms, and only then queues the review itself.
	 * The shared visits field holds the visit cursor for the current row only.
	 */
	private void addReviewsToQueue(Cursor reviews) {
		if(reviews.getCount() > 0){
			reviews.moveToFirst();
			while(reviews.isAfterLast() == false){
				// _id is the local review key used to fetch the review's attachments and logs.
				Integer localPlanID = reviews.getInt(reviews.getColumnIndex("_id"));
				Integer serverID = userManager.GetUserSession().serverID;
				UploadReviews upReview = null;
				Integer mobileVisitID = reviews.getInt(reviews.getColumnIndex("mobileVisitID"));
				visits = getLearnerVisit(mobileVisitID, reviews.getInt(reviews.getColumnIndex("learner_id")));
				// Moves to the visit row only when one exists; the builders test getCount to
				// choose between real visit values and blanks.
				if(visits.getCount()>0){
					Log.i(TAG, "/// There is a visit with _id of: " + mobileVisitID);
					visits.moveToFirst();
				}
				Log.i(TAG, "/// visits: " + visits.getCount());
				// The mode decides the builder; the all-learners builder sends the employer fields
				// as 0 or blank.
				if(this.selectedMode == singleLearner){
					upReview = createSingleReviewElement(reviews, visits,localPlanID,serverID);
				}else if(this.selectedMode == allLearners){
					upReview = createAllReviewElement(reviews,visits,localPlanID,serverID);
				}
				// Closed only after the builder has copied the visit values out.
				visits.close();

				// Unsent attachments become separate SyncEvidence items placed in the queue before
				// this review.
				Cursor reviewAttachments = assessDAO.getReviewAttachmentsToUpload(localPlanID,serverID);
				if(reviewAttachments.getCount() > 0){
					reviewAttachments.moveToFirst();
					while(reviewAttachments.isAfterLast() == false){
						createAttachmentElement(reviewAttachments);
						reviewAttachments.moveToNext();
					}
				}
				reviewAttachments.close();
				// Each log row's XML is parsed and attached to upReview. A parse failure is
				// printed and the loop moves to the next log without attaching that log's XML.
				Cursor reviewLogs = assessDAO.getReviewLogs(localPlanID,serverID);
				if(reviewLogs.getCount() > 0){
					reviewLogs.moveToFirst();
					while(reviewLogs.isAfterLast() == false){
						try {
							createLogAttachment(reviewLogs, upReview);
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						reviewLogs.moveToNext();
					}
				}
				reviewLogs.close();
				reviews.moveToNext();
				syncQueue.add(upReview);
			}
			reviews.close();
		}
	}

	/**
	 * Copies every review column, including the employer details. When a visit row exists, the
	 * visit id, assessor, learner, times, location, type and SMS flag come from it. The times keep
	 * their first 16 characters, so a yyyy-MM-dd HH:mm:ss value is cut to minutes, and each time
	 * must be at least 16 characters long.
	 */
	private UploadReviews createSingleReviewElement(Cursor reviews,Cursor visits,Integer localPlanID,Integer serverID) {
		UploadReviews upReview;
		Log.i(TAG,"/// MOBVISID:" + reviews.getInt(reviews.getColumnIndex("mobileVisitID")));
		Log.i(TAG,"/// dat_review:" + reviews.getString(reviews.getColumnIndex("dat_review")));
		if (visits.getCount()>0){
			upReview = new UploadReviews("Review To Upload", "Upload Review",
					localPlanID,
					reviews.getInt(reviews.getColumnIndex("review_id")) ,
					reviews.getString(reviews.getColumnIndex("dat_review")),
					reviews.getInt(reviews.getColumnIndex("learner_id")), 
					reviews.getInt(reviews.getColumnIndex("assessor_id")),
					reviews.getInt(reviews.getColumnIndex("server_id")),
					reviews.getString(reviews.getColumnIndex("actions")),
					reviews.getString(reviews.getColumnIndex("review")),
					reviews.getString(reviews.getColumnIndex("dat_scheduled_date")),
					reviews.getString(reviews.getColumnIndex("dat_start_date")),
					reviews.getInt(reviews.getColumnIndex("progress")),
					reviews.getInt(reviews.getColumnIndex("status_id")),
					reviews.getInt(reviews.getColumnIndex("grade")),
					reviews.getInt(reviews.getColumnIndex("aln")),
					reviews.getInt(reviews.getColumnIndex("asn")),
					reviews.getInt(reviews.getColumnIndex("assessor_feedback_id")),
					reviews.getString(reviews.getColumnIndex("assessor_feedback")),
					reviews.getString(reviews.getColumnIndex("learner_feedback")),
					reviews.getInt(reviews.getColumnIndex("learner_feedback_id")),
					reviews.getString(reviews.getColumnIndex("learner_signature")),
					reviews.getString(reviews.getColumnIndex("assessor_sign_date")),
					reviews.getString(reviews.getColumnIndex("assessor_signature")),
					reviews.getString(reviews.getColumnIndex("learner_sign_date")),
					reviews.getInt(reviews.getColumnIndex("employerID")),
					reviews.getString(reviews.getColumnIndex("employer_name")),
					reviews.getString(reviews.getColumnIndex("employer_feedback")),
					reviews.getString(reviews.getColumnIndex("employer_sign_date")),
					reviews.getString(reviews.getColumnIndex("employer_signature")),
					reviews.getInt(reviews.getColumnIndex("employer_feedback_id")),
					reviews.getInt(reviews.getColumnIndex("mobileVisitID")),
					visits.getInt(visits.getColumnIndex("visit_id")),
					visits.getInt(visits.getColumnIndex("assessor_id")),
					visits.getInt(visits.getColumnIndex("learner_id")),
					visits.getString(visits.getColumnIndex("datFrom")).substring(0, 16),
					visits.getString(visits.getColumnIndex("datTo")).substring(0, 16),
					visits.getString(visits.getColumnIndex("strLocation")),
					visits.getInt(visits.getColumnIndex("visitTypeId")),
					visits.getInt(visits.getColumnIndex("bitSMSReminder")),
					context
					);
		}else{
			// Without a visit row, a positive mobileVisitID names a visit that is not stored. It
			// is logged at level 0 and sent as 0, and every visit field goes out as 0 or blank.
			Integer mobileVisitID = reviews.getInt(reviews.getColumnIndex("mobileVisitID"));
			if(mobileVisitID > 0){
		        this.dbHelper.logDebug(0, 0, "upload review - visit id on review, but no record available. rID:" + localPlanID + " mobileVisitID:" + mobileVisitID, NomadConstants.LOGGING_DEBUG_LEVEL_0);
		        mobileVisitID = 0;
			}
			upReview = new UploadReviews("Review To Upload", "Upload Review",
					localPlanID,
					reviews.getInt(reviews.getColumnIndex("review_id")) ,
					reviews.getString(reviews.getColumnIndex("dat_review")),
					reviews.getInt(reviews.getColumnIndex("learner_id")), 
					reviews.getInt(reviews.getColumnIndex("assessor_id")),
					reviews.getInt(reviews.getColumnIndex("server_id")),
					reviews.getString(reviews.getColumnIndex("actions")),
					reviews.getString(reviews.getColumnIndex("review")),
					reviews.getString(reviews.getColumnIndex("dat_scheduled_date")),
					reviews.getString(reviews.getColumnIndex("dat_start_date")),
					reviews.getInt(reviews.getColumnIndex("progress")),
					reviews.getInt(reviews.getColumnIndex("status_id")),
					reviews.getInt(reviews.getColumnIndex("grade")),
					reviews.getInt(reviews.getColumnIndex("aln")),
					reviews.getInt(reviews.getColumnIndex("asn")),
					reviews.getInt(reviews.getColumnIndex("assessor_feedback_id")),
					reviews.getString(reviews.getColumnIndex("assessor_feedback")),
					reviews.getString(reviews.getColumnIndex("learner_feedback")),
					reviews.getInt(reviews.getColumnIndex("learner_feedback_id")),
					reviews.getString(reviews.getColumnIndex("learner_signature")),
					reviews.getString(reviews.getColumnIndex("assessor_sign_date")),
					reviews.getString(reviews.getColumnIndex("assessor_signature")),
					reviews.getString(reviews.getColumnIndex("learner_sign_date")),
					reviews.getInt(reviews.getColumnIndex("employerID")),
					reviews.getString(reviews.getColumnIndex("employer_name")),
					reviews.getString(reviews.getColumnIndex("employer_feedback")),
					reviews.getString(reviews.getColumnIndex("employer_sign_date")),
					reviews.getString(reviews.getColumnIndex("employer_signature")),
					reviews.getInt(reviews.getColumnIndex("employer_feedback_id")),
					mobileVisitID,
					0,
					0,
					0,
					"",
					"",
					"",
					0,
					0,
					context
					);
		}
		return upReview;
	}

	/**
	 * Same layout as the single-learner builder, except that the employer id, name, feedback, sign
	 * date, signature and feedback id are always sent as 0 or blank. Without a visit row,
	 * mobileVisitID is sent as 0 and nothing is logged.
	 */
	private UploadReviews createAllReviewElement(Cursor reviews,Cursor visits, Integer localPlanID, Integer serverID) {
		UploadReviews upReview;
		if (visits.getCount()>0){
			upReview = new UploadReviews("Review To Upload", "Upload Review",
					localPlanID,
					reviews.getInt(reviews.getColumnIndex("review_id")) ,
					reviews.getString(reviews.getColumnIndex("dat_review")),
					reviews.getInt(reviews.getColumnIndex("learner_id")), 
					reviews.getInt(reviews.getColumnIndex("assessor_id")),
					reviews.getInt(reviews.getColumnIndex("server_id")),
					reviews.getString(reviews.getColumnIndex("actions")),
					reviews.getString(reviews.getColumnIndex("review")),
					reviews.getString(reviews.getColumnIndex("dat_scheduled_date")),
					reviews.getString(reviews.getColumnIndex("dat_start_date")),
					reviews.getInt(reviews.getColumnIndex("progress")),
					reviews.getInt(reviews.getColumnIndex("status_id")),
					reviews.getInt(reviews.getColumnIndex("grade")),
					reviews.getInt(reviews.getColumnIndex("aln")),
					reviews.getInt(reviews.getColumnIndex("asn")),
					reviews.getInt(reviews.getColumnIndex("assessor_feedback_id")),
					reviews.getString(reviews.getColumnIndex("assessor_feedback")),
					reviews.getString(reviews.getColumnIndex("learner_feedback")),
					reviews.getInt(reviews.getColumnIndex("learner_feedback_id")),
					reviews.getString(reviews.getColumnIndex("learner_signature")),
					reviews.getString(reviews.getColumnIndex("assessor_sign_date")),
					reviews.getString(reviews.getColumnIndex("assessor_signature")),
					reviews.getString(reviews.getColumnIndex("learner_sign_date")),
					0,
					"", 
					"",
					"",
					"",
					0,
					reviews.getInt(reviews.getColumnIndex("mobileVisitID")),
					visits.getInt(visits.getColumnIndex("visit_id")),
					visits.getInt(visits.getColumnIndex("assessor_id")),
					visits.getInt(visits.getColumnIndex("learner_id")),
					visits.getString(visits.getColumnIndex("datFrom")).substring(0, 16),
					visits.getString(visits.getColumnIndex("datTo")).substring(0,16),
					visits.getString(visits.getColumnIndex("strLocation")),
					visits.getInt(visits.getColumnIndex("visitTypeId")),
					visits.getInt(visits.getColumnIndex("bitSMSReminder")),
					context
					);
		}else{
			upReview = new UploadReviews("Review To Upload", "Upload Review",
					localPlanID,
					reviews.getInt(reviews.getColumnIndex("review_id")) ,
					reviews.getString(reviews.getColumnIndex("dat_review")),
					reviews.getInt(reviews.getColumnIndex("learner_id")), 
					reviews.getInt(reviews.getColumnIndex("assessor_id")),
					reviews.getInt(reviews.getColumnIndex("server_id")),
					reviews.getString(reviews.getColumnIndex("actions")),
					reviews.getString(reviews.getColumnIndex("review")),
					reviews.getString(reviews.getColumnIndex("dat_scheduled_date")),
					reviews.getString(reviews.getColumnIndex("dat_start_date")),
					reviews.getInt(reviews.getColumnIndex("progress")),
					reviews.getInt(reviews.getColumnIndex("status_id")),
					reviews.getInt(reviews.getColumnIndex("grade")),
					reviews.getInt(reviews.getColumnIndex("aln")),
					reviews.getInt(reviews.getColumnIndex("asn")),
					reviews.getInt(reviews.getColumnIndex("assessor_feedback_id")),
					reviews.getString(reviews.getColumnIndex("assessor_feedback")),
					reviews.getString(reviews.getColumnIndex("learner_feedback")),
					reviews.getInt(reviews.getColumnIndex("learner_feedback_id")),
					reviews.getString(reviews.getColumnIndex("learner_signature")),
					reviews.getString(reviews.getColumnIndex("assessor_sign_date")),
					reviews.getString(reviews.getColumnIndex("assessor_signature")),
					reviews.getString(reviews.getColumnIndex("learner_sign_date")),
					0,
					"", 
					"",
					"",
					"",
					0,
					0,
					0,
					0,
					0,
					"",
					"",
					"",
					0,
					0,
					context
					);
		}

		return upReview;
	}

	/**
	 * Returns the live list rather than a copy, so the caller sees the same items the run is
	 * working through.
	 */
	public List<SyncObject> getQue(){
		return syncQueue;
	}
	
	/**
	 * Stops the run. The flag keeps syncNextItem from starting more items, and every task started
	 * so far is asked to cancel with interruption. Tasks of a kind that never started are still
	 * null and are skipped.
	 */
	public void cancelSync(){
		this.isCancelled = true;
        this.dbHelper.logDebug(0, 0, "user cancelled sync", NomadConstants.LOGGING_DEBUG_LEVEL_8);

		if(progressTask != null) progressTask.cancel(true);
		if(evidenceTask != null) evidenceTask.cancel(true);
		if(centreTask != null)   centreTask.cancel(true);
		if(assessmentTask != null) assessmentTask.cancel(true);
		if(alertsTask != null)   alertsTask.cancel(true);	
		if(AssessTask != null)   AssessTask.cancel(true);
		if(UploadAssessTask != null)   UploadAssessTask.cancel(true);
		if(reviewTask != null)   reviewTask.cancel(true);
		if(uploadReviews != null)   uploadReviews.cancel(true);
	}
	
	/**
	 * Starts the item at currentIndex while that index is below the queue size, and otherwise
	 * finishes. Example: with 3 items, index 2 passes because 3 <= 3, and index 3 ends the run. An
	 * empty queue ends at once. After cancelSync this does nothing.
	 */
	public void syncNextItem(){
		if(!this.isCancelled){
			if(currentIndex + 1 <= syncQueue.size()){
					syncItem(currentIndex);
			}else{
				onSyncCompleted();
			}
		}
	}

	/**
	 * Marks the item as started, shows its title and position, then starts the task that matches
	 * its class. Each task gets this manager as its callback, so progress, errors and the move to
	 * the next item arrive through the override methods below.
	 */
	private void syncItem(int index) {
		Log.i(TAG,"Syncing item at index: " +index);
        SyncObject tmpSyncObject;
        syncQueue.get(index).onStart();
        tmpSyncObject = syncQueue.get(index);
        if(tmpSyncObject != null){
            callback.updateText(tmpSyncObject.Title);
            // The position shown is one-based, so the first item shows as 1 out of the size sent
            // by updateQueSize.
            callback.updateCurrentIndex(index+1);
            
        if(tmpSyncObject instanceof SyncEvidence){
            evidenceTask = new FileUploadTask((SyncEvidence)tmpSyncObject, this, localStorage, userManager,true);
            evidenceTask.execute(this);
        }
        
        // Progress and alerts tasks take the server id, oneFileID and domain of the user session
        // as they are when the item starts, not when it was queued.
        if(tmpSyncObject instanceof syncProgress){
        	progressTask = new DownloadProgressTask((syncProgress)tmpSyncObject, this, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID, userManager.GetUserSession().domain);
        	progressTask.execute(context);
        }
        
        if(tmpSyncObject instanceof syncAlerts){
        	alertsTask = new DownloadAlertsTask((syncAlerts)tmpSyncObject, this, userManager.GetUserSession().serverID, userManager.GetUserSession().oneFileID, userManager.GetUserSession().domain);
        	alertsTask.execute(context);
        }
        
        if(tmpSyncObject instanceof syncAssessment){
        	assessmentTask = new AssessmentUploadTask((syncAssessment)tmpSyncObject, this, localStorage, userManager);
        	assessmentTask.execute(this);
        }
        
        if(tmpSyncObject instanceof syncCentre){
        	centreTask = new DownloadCentreTask((syncCentre)tmpSyncObject, this, localStorage, userManager, context);
        	centreTask.execute(context);
        }
        
        // The plan and review download tasks do not receive their queue object; they work only
        // from the user session and server id.
        if(tmpSyncObject instanceof SyncAssessmentPlans){
        	AssessTask = new DownloadAssessmentPlansTask(this, localStorage, userManager,userManager.GetUserSession().serverID);
        	AssessTask.execute(context);
        }
        
        if(tmpSyncObject instanceof UploadAssessmentPlan){
        	UploadAssessTask = new UploadAssessmentPlansToOnefile((UploadAssessmentPlan)tmpSyncObject, this, localStorage, userManager, userManager.GetUserSession().serverID);
        	UploadAssessTask.execute(context);
        }
        
        if(tmpSyncObject instanceof SyncReviews){
        	reviewTask = new DownloadReviewsTask(this, localStorage, userManager,userManager.GetUserSession().serverID);
        	reviewTask.execute(context);
        }
        
        if(tmpSyncObject instanceof UploadReviews){
        	uploadReviews = new UploadReviewsToOnefile((UploadReviews)tmpSyncObject, this, localStorage, userManager, userManager.GetUserSession().serverID);
        	uploadReviews.execute(context);
        }
        
        }else{
        	// A null element ends the run as if the queue were finished.
        	onSyncCompleted();
        }

	}

	@SuppressWarnings("deprecation")
	private void onSyncCompleted() {

        // Fills the transfer bar before reporting completion, so the bar reads full whatever the
        // last task reported.
        callback.updateTransferBar(100);
        callback.onSyncCompleted();

	}
	
	/**
	 * Each download item for alerts, centre, plans and reviews is a single object carrying the
	 * session username and password, whatever the mode.
	 */
	private void syncAlerts(){
		syncAlerts alerts = new syncAlerts(
				"Alerts & Messages", 
				"e-Portfolio", 
				userManager.GetUserSession().username,
				userManager.GetUserSession().password);
		this.syncQueue.add(alerts);
	}
	
	private void syncCentre(){
		syncCentre newCentreSync = new syncCentre(
				"Centre Details", 
				"Centre Settings", 
				userManager.GetUserSession().username,
				userManager.GetUserSession().password);
		this.syncQueue.add(newCentreSync);
	}
	
	/**
	 * The titles use the configured plural term for assessment plans.
	 */
	private void syncAssessmentPlans(){
		SyncAssessmentPlans newAssessSync = new SyncAssessmentPlans(
				"Download " + terminology.getAssessmentPlansPlural(),
				"User " + terminology.getAssessmentPlansPlural(), 
				userManager.GetUserSession().username,
				userManager.GetUserSession().password);
		
		this.syncQueue.add(newAssessSync);
	}

	private void syncReviews(){
		SyncReviews newReviewSync = new SyncReviews(
				"Download Reviews",
				"Review123", 
				userManager.GetUserSession().username,
				userManager.GetUserSession().password);
		this.syncQueue.add(newReviewSync);	
	}
	
	/**
	 * Same mode switch as uploadReviews, applied to assessment plans.
	 */
	private void uploadAssessmentPlans(){
		Cursor cursor;
		if(this.selectedMode == singleLearner){
			cursor = getLearnerAssessmentPlans();
			addAssessmentPlansToQueue(cursor);
			cursor.close();
		}else if(this.selectedMode == allLearners){
			cursor = getAllLearnerAssessmentPlans();
			addAssessmentPlansToQueue(cursor);
			cursor.close();
		}
	}
	
	/**
	 * Evidence files are queued before per-criteria evidence, and both before assessments.
	 * addEvidenceFileToSyncQue skips a file that is already queued, so a file returned by both
	 * queries runs once, at its first position.
	 */
	private void getAssessmentData() {
		//Check what mode we are in and get the respective records
		if(this.selectedMode == singleLearner){
			getEvidenceForSingleLearner();
			getPcEvidenceForSingleLearner();
			getAssessmentsForSingleLearner();
		}else if(this.selectedMode == allLearners){
			getEvidenceForAllLearners();
			getPcEvidenceForAllLearners();
			getAssessmentsForAllLearners();
		}
	}
	
	/**
	 * Used by both the learner-only branch and the download branch; the mode gives one item for
	 * the current learner, or one item per learner.
	 */
	private void getProgressData(){
		Log.i(TAG,"getProgressData() :" + this.selectedMode);
		if(this.selectedMode == singleLearner){
			getProgressDataForSingleLearner();
		}else if(this.selectedMode == allLearners){
			getProgressDataForAllLearners();
		}
	}
	
	/**
	 * Queues one progress item for the learner in the current learner session, titled with that
	 * learner's first and last name.
	 */
	private void getProgressDataForSingleLearner() {
		syncProgress newLearnerProgress;
		String name = this.userManager.GetLearnerSession().firstname + " " + this.userManager.GetLearnerSession().lastname;
		newLearnerProgress = new syncProgress(name, "e-Portfolio", this.userManager.GetLearnerSession().oneFileID, this.userManager.GetUserSession().username, this.userManager.GetUserSession().password);
		this.syncQueue.add(newLearnerProgress);
	}
	
	/**
	 * Queues one progress item per learner linked to the signed-in user's oneFileID and server, in
	 * cursor order, and nothing when there are no learners.
	 */
	private void getProgressDataForAllLearners() {
		//Need to get every learner connected to the current assessor
		LearnerDAO learnerDAO = new LearnerDAO(context);
		Cursor learners = learnerDAO.fetchLearners(this.userManager.GetUserSession().oneFileID, this.userManager.GetUserSession().serverID);
		syncProgress newLearnerProgress;
		Integer LearnerID;
		String LearnerName;
		if(learners.getCount() > 0 ){
			learners.moveToFirst();				
			while(!learners.isAfterLast()){
				
				LearnerID = learners.getInt(learners.getColumnIndex("learner_ID"));
				LearnerName = learners.getString(learners.getColumnIndex("firstname")) + " " + learners.getString(learners.getColumnIndex("lastname"));
				newLearnerProgress = new syncProgress(LearnerName, "e-Portfolio", LearnerID, this.userManager.GetUserSession().username, this.userManager.GetUserSession().password);
				this.syncQueue.add(newLearnerProgress);
				
				learners.moveToNext();
			}
		}
		learners.close();
	}
	
	/**
	 * Reads the assessments ready to sync for the signed-in user and the current learner.
	 * processReturnedAssessments closes the cursor.
	 */
	private void getAssessmentsForSingleLearner(){
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		Cursor assessments = assessmentDAO.getAssessmentReadyToSyncForSpecificLearner(this.userManager.GetUserSession().oneFileID,this.userManager.GetLearnerSession().oneFileID,this.userManager.GetUserSession().serverID);
		processReturnedAssessments(assessments);
	}
	
	/**
	 * Same as above, for every learner of the signed-in user.
	 */
	private void getAssessmentsForAllLearners(){
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		Cursor assessments = assessmentDAO.getAssessmentReadyToSync(this.userManager.GetUserSession().oneFileID,this.userManager.GetUserSession().serverID);
		processReturnedAssessments(assessments);
	}
	
	/**
	 * Turns each assessment row into a syncAssessment and queues it. Before that it queues the
	 * learner signature file when the status is signed, and the recorded-feedback file when one is
	 * linked and not yet uploaded. Evidence, rules, questions and secondary methods are read now,
	 * at queue-building time, not when the item runs. On an empty cursor isAfterLast is true, so
	 * nothing is queued.
	 */
	private void processReturnedAssessments(Cursor assessments){
		assessments.moveToFirst();
		while(!assessments.isAfterLast()){
			String AssessmentTitle = assessments.getString(assessments.getColumnIndex("Title"));
			String SupportingEvidence = assessments.getString(assessments.getColumnIndex("SupportingEvidence"));
			String WrittenFeedback = assessments.getString(assessments.getColumnIndex("LearnerFeedback"));
			String LearnerFeedbackID = assessments.getString(assessments.getColumnIndex("LearnerFeedbackID"));
			String VisitType = assessments.getString(assessments.getColumnIndex("VisitType"));
			String TravelTime = assessments.getString(assessments.getColumnIndex("TravelTime"));
			String AssessmentTime = assessments.getString(assessments.getColumnIndex("AssessmentTime"));
			String AssessmentDate = assessments.getString(assessments.getColumnIndex("AssessmentDate"));
			// _id is the local key used for signatures, evidence, rules and secondary methods;
			// AssessmentID is the server key, used for written questions.
			Integer AssessmentLocalId = assessments.getInt(assessments.getColumnIndex("_id"));
			Integer Assessment_learner = assessments.getInt(assessments.getColumnIndex("learner_ID"));
			Integer RecordedFeedbackID = assessments.getInt(assessments.getColumnIndex("RecordedFeedbackID"));
			String StatusID = assessments.getString(assessments.getColumnIndex("StatusID"));
			
			String AssessorSigned = assessments.getString(assessments.getColumnIndex("AssessorSigned"));
			String LearnerSigned = assessments.getString(assessments.getColumnIndex("LearnerSigned"));
			Integer ActionTaskID = assessments.getInt(assessments.getColumnIndex("ActionTaskID"));
			String Updated = assessments.getString(assessments.getColumnIndex("Updated"));
			
			String OneFileID = assessments.getString(assessments.getColumnIndex("AssessmentID"));
			String TemplateID = assessments.getString(assessments.getColumnIndex("TemplateID"));
			Integer perCriteriaInt = assessments.getInt(assessments.getColumnIndex("perCriteria"));
			Integer evidenceHtml = assessments.getInt(assessments.getColumnIndex("evidenceHtml"));
			String MethodID = assessments.getString(assessments.getColumnIndex("MethodID"));
			
			boolean perCriteria;
			
			// Only a perCriteria value of 2 selects per-criteria rules. Example: 2 fills pcRules,
			// while 0 or 1 fills the flat Rules list.
			if(perCriteriaInt == 2){
				perCriteria = true;
			}else{
				perCriteria = false;
			}
			
			//Null signatures are sent as blank
			if(AssessorSigned == null){
				AssessorSigned = "";
			}
			if(LearnerSigned == null){
				LearnerSigned = "";
			}
			
			// A missing server assessment id becomes 0, so the parseInt below succeeds and written
			// questions are looked up under 0.
			if(OneFileID == null || OneFileID.equalsIgnoreCase("")){
				OneFileID = "0";
			}
			
			Boolean Signed;

			// StatusID is compared without case, so Signed and SIGNED also count, and it must not
			// be null.
			if(StatusID.equalsIgnoreCase("signed")){
				Signed = true;
				checkAssessmentSignature(AssessmentLocalId);
			}else{
				Signed = false;
			}
			
			syncAssessment newAssessment;
			// Recorded feedback is checked only for a positive id, and checkRecordedFeedback
			// queues the file only if it has not been uploaded.
			if (RecordedFeedbackID != null && RecordedFeedbackID > 0){
				//check if this recorded feedback associated with this assessment has been uploaded to Onefile
				checkRecordedFeedback(RecordedFeedbackID);
			}
			//getting secondary methods from db
			ArrayList<Integer> methods = new ArrayList<Integer>();
			// Secondary method ids of this assessment, copied into a list that is attached to the
			// sync object below.
			Cursor assessment_methods = dbHelper.fetchSecondaryMethodsForAssessmentSync(AssessmentLocalId.toString(),userManager.GetUserSession().serverID,userManager.GetUserSession());
			assessment_methods.moveToFirst();
			while(assessment_methods.isAfterLast() == false){
				methods.add(assessment_methods.getInt(assessment_methods.getColumnIndex("method_ID")));
				assessment_methods.moveToNext();
			}
			assessment_methods.close();

			// Questions are matched by the server assessment id string, not by the local _id.
			List<WrittenQuestionSyncObject> Questions = checkWrittenQuestions(OneFileID);
			
				//Stop nulls or blanks being uploaded as a MethodID
				if(MethodID == null || MethodID.equalsIgnoreCase("")){
					// A blank or null MethodID becomes 0, so parseInt receives a number.
					MethodID = "0";
				}
				if(OneFileID == null || OneFileID.equalsIgnoreCase("")){
					OneFileID = "0";
				}
				newAssessment = new syncAssessment(
						AssessmentTitle, 
						"Assessment Upload", 
						Assessment_learner,  
						AssessmentTitle, 
						SupportingEvidence,
						VisitType,
						TravelTime,
						AssessmentTime,
						AssessmentDate, 
						Integer.parseInt(MethodID),
						this.userManager.GetUserSession().username,
						this.userManager.GetUserSession().password,
						AssessmentLocalId,
						RecordedFeedbackID,
						Signed,
						WrittenFeedback,
						LearnerSigned,
						AssessorSigned,
						ActionTaskID,
						Updated,
						Integer.parseInt(OneFileID),
						TemplateID,
						perCriteria,
						Questions,
						LearnerFeedbackID,
						evidenceHtml
						);
				// Holds the onefileID values of the linked evidence rows as they are at this
				// moment.
				newAssessment.Evidence = getEvidence(AssessmentLocalId);
				// Only one of pcRules or Rules is filled, following the perCriteria flag.
				if(perCriteria){
					newAssessment.pcRules = getPcRules(AssessmentLocalId);
				}else{
					newAssessment.Rules = getRules(AssessmentLocalId);
				}
				newAssessment.SecondaryMethods = methods;
				this.syncQueue.add(newAssessment);
			assessments.moveToNext();
		}
		assessments.close();
	}

	/**
	 * Collects every written question stored for the server assessment id and server, with its
	 * answer fields and the rule ids linked to it. Returns an empty list when there are no
	 * questions.
	 */
	private List<WrittenQuestionSyncObject> checkWrittenQuestions(String OneFileID) {
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		List<WrittenQuestionSyncObject> Questions = new LinkedList<WrittenQuestionSyncObject>();
		WrittenQuestionSyncObject question;
		Cursor WrittenQuestionInformation = assessmentDAO.fetchWrittenQuestions(OneFileID,Integer.toString(this.userManager.GetUserSession().serverID));
		if(WrittenQuestionInformation.getCount()>0){
			WrittenQuestionInformation.moveToFirst();
			while(!WrittenQuestionInformation.isAfterLast()){
				question = new WrittenQuestionSyncObject();
				question.AssessmentID = WrittenQuestionInformation.getString(WrittenQuestionInformation.getColumnIndex("localAssessmentID"));
				question.QuestionID = WrittenQuestionInformation.getString(WrittenQuestionInformation.getColumnIndex("questionID"));
				question.Question = WrittenQuestionInformation.getString(WrittenQuestionInformation.getColumnIndex("questionText"));
				question.AnswerID = WrittenQuestionInformation.getString(WrittenQuestionInformation.getColumnIndex("answerID"));
				question.SavedAnswer = WrittenQuestionInformation.getString(WrittenQuestionInformation.getColumnIndex("savedAnswer"));
				question.Answer = WrittenQuestionInformation.getString(WrittenQuestionInformation.getColumnIndex("answer"));
				WrittenQuestionCriteriaSyncObject writtenQuestionCriteria;

				//adding the criteria to the question
				Cursor WrittenQuestionCriteriaInformation = assessmentDAO.fetchCriteriaForWrittenQuestionForSync(question.QuestionID);
				if(WrittenQuestionCriteriaInformation.getCount()>0){
					WrittenQuestionCriteriaInformation.moveToFirst();
					while(!WrittenQuestionCriteriaInformation.isAfterLast()){
						writtenQuestionCriteria = new WrittenQuestionCriteriaSyncObject();
						writtenQuestionCriteria.QuestionID = WrittenQuestionCriteriaInformation.getString(WrittenQuestionCriteriaInformation.getColumnIndex("QuestionID"));
						writtenQuestionCriteria.RuleID = WrittenQuestionCriteriaInformation.getString(WrittenQuestionCriteriaInformation.getColumnIndex("RuleID"));
						question.Criteria.add(writtenQuestionCriteria);
						WrittenQuestionCriteriaInformation.moveToNext();
					}
				}
				WrittenQuestionCriteriaInformation.close();
				
				Questions.add(question);
				WrittenQuestionInformation.moveToNext();
			}
			
		}
		
		WrittenQuestionInformation.close();
		return Questions;
	}

	/**
	 * Flat list of draft criteria RuleIDs for the local assessment id, in cursor order.
	 */
	private ArrayList<Integer> getRules(Integer Assessment_id){
		ArrayList<Integer> rules = new ArrayList<Integer>();
		Cursor assessment_rules = this.dbHelper.fetchDraftCriteria(Assessment_id.toString(),this.userManager.GetUserSession().serverID);
		assessment_rules.moveToFirst();
		while(assessment_rules.isAfterLast() == false){
			rules.add(assessment_rules.getInt(assessment_rules.getColumnIndex("RuleID")));
			assessment_rules.moveToNext();
		}
		assessment_rules.close();
		return rules;	
	}
	/**
	 * Reads the onefileID of every evidence row linked to the local assessment on this server.
	 */
	private ArrayList<Integer> getEvidence(Integer Assessment_id){
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		ArrayList<Integer> evidence = new ArrayList<Integer>();
		Cursor assessment_evidence = assessmentDAO.getEvidenceForAssessment(Assessment_id, this.userManager.GetUserSession().serverID);
		assessment_evidence.moveToFirst();
		while(assessment_evidence.isAfterLast() == false){
			evidence.add(assessment_evidence.getInt(assessment_evidence.getColumnIndex("onefileID")));
			assessment_evidence.moveToNext();
		}
		assessment_evidence.close();
		return evidence;	
	}
	
	/**
	 * Works in three passes. First it makes one AssessmentCriteriaPC per draft criterion, with
	 * blank written evidence. Next, each written-evidence row sets the text on every rule with the
	 * same RuleID, compared without case, and a later row overwrites an earlier one. Last, each
	 * evidence row adds a record to every matching rule. Example: rules 12 and 15 plus an evidence
	 * row with RuleID 15 and EvidenceID 7 give rule 15 one record with id 7, and rule 12 none.
	 */
	private ArrayList<AssessmentCriteriaPC> getPcRules(Integer Assessment_id){
		ArrayList<AssessmentCriteriaPC> pcRules = new ArrayList<AssessmentCriteriaPC>();
		
		Cursor assessment_rules = this.dbHelper.fetchDraftCriteria(Assessment_id.toString(),this.userManager.GetUserSession().serverID);
		assessment_rules.moveToFirst();
		while(assessment_rules.isAfterLast() == false){
			// RuleID is read as an int and turned into text so it compares with the string RuleID
			// columns of the two later queries.
			String RuleID = Integer.toString(assessment_rules.getInt(assessment_rules.getColumnIndex("RuleID")));
			AssessmentCriteriaPC tmpRule = new AssessmentCriteriaPC(RuleID,"");
			pcRules.add(tmpRule);
			assessment_rules.moveToNext();
		}
		assessment_rules.close();
		
		
		Cursor pcWrittenEvidence = this.dbHelper.getPerCriteriaWrittenEvidence(Assessment_id, this.userManager.GetUserSession().serverID);
		if(pcWrittenEvidence.getCount()>0){
			pcWrittenEvidence.moveToFirst();
			while(pcWrittenEvidence.isAfterLast() == false){
				String WrittenEvidence = pcWrittenEvidence.getString(pcWrittenEvidence.getColumnIndex("description"));
				String WrittenEvidenceRuleID = pcWrittenEvidence.getString(pcWrittenEvidence.getColumnIndex("RuleID"));
				
				for(int i=0;i<pcRules.size();i++){
					if(pcRules.get(i).RuleID.equalsIgnoreCase(WrittenEvidenceRuleID)){
						pcRules.get(i).WrittenEvidence = WrittenEvidence;
					}
				}


				pcWrittenEvidence.moveToNext();
			}
		}
		pcWrittenEvidence.close();
		
		
		
		Cursor pcEvidence = this.dbHelper.getPerCriteriaEvidence(Assessment_id, this.userManager.GetUserSession().serverID);
		if(pcEvidence.getCount()>0){
			pcEvidence.moveToFirst();
			while(pcEvidence.isAfterLast() == false){
				String EvidenceRuleID = pcEvidence.getString(pcEvidence.getColumnIndex("RuleID"));
				String EvidenceTitle = "";
				String EvidenceID = pcEvidence.getString(pcEvidence.getColumnIndex("EvidenceID"));
				  
				// A blank or null EvidenceID becomes 0 before parseInt, and the record's title and
				// type are sent blank.
				if(EvidenceID == null || EvidenceID.equalsIgnoreCase("")){
					EvidenceID = "0";
				}
				EvidenceRecord er = new EvidenceRecord();
				er.EvidenceTitle = EvidenceTitle;
				er.EvidenceID = Integer.parseInt(EvidenceID);
				er.Type = "";
				// Evidence rows whose RuleID matches no draft criterion are dropped.
				for(int i=0;i<pcRules.size();i++){
					if(pcRules.get(i).RuleID.equalsIgnoreCase(EvidenceRuleID)){
						pcRules.get(i).Evidence.add(er);
					}
				}
				pcEvidence.moveToNext();
			}
		}
		pcEvidence.close();
		
		return pcRules;	
	}
	/**
	 * Queues the recorded-feedback file when its evidence row exists and has no onefileID yet. The
	 * title is the file title for an assessor, a fixed feedback title for a learner, and blank for
	 * any other user type. The path uses the same naming as getFileLocation but without its other
	 * and signature cases, so those types give a blank path.
	 */
	private void checkRecordedFeedback(Integer RecordedFeedbackID) {
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		SyncEvidence newAssessmentEvidence;
		Cursor feedbackFileInfo = assessmentDAO.getAssessmentEvidenceRecord(RecordedFeedbackID,this.userManager.GetUserSession().serverID);

		if(feedbackFileInfo.getCount() > 0){
			feedbackFileInfo.moveToFirst();
			Integer EvidenceID = RecordedFeedbackID;
			Integer OnefileEvidenceID = feedbackFileInfo.getInt(feedbackFileInfo.getColumnIndex("onefileID"));
			// A onefileID of 0 marks a file that has not reached the server; any other value means
			// it is not queued again.
			if(OnefileEvidenceID == null || OnefileEvidenceID == 0 ){
				
				String EvidenceTitle = "";

				if(this.userManager.GetUserSession().userType == User.ASSESSOR){
					EvidenceTitle = feedbackFileInfo.getString(feedbackFileInfo.getColumnIndex("fileTitle"));
				}else if(this.userManager.GetUserSession().userType == User.LEARNER){
					EvidenceTitle = "Feedback for assessor";
				}
				
				String EvidenceFileType = feedbackFileInfo.getString(feedbackFileInfo.getColumnIndex("type"));
				String fileLocation = "";
				if(EvidenceFileType.equalsIgnoreCase("photo")){
                    // The id is cast to float, so id 42 gives a photo file name ending _42.0.png
                    // in the storage directory.
                    fileLocation = localStorage.storageDirectory + "OneFile_Photo_"+(float)EvidenceID+".png";
                }
                else if(EvidenceFileType.equalsIgnoreCase("audio") || EvidenceFileType.equalsIgnoreCase("feedback") ){
                    // Audio prefers the .wav file and falls back to the .3gp name only when no
                    // .wav exists; the .3gp file itself is not checked.
                    fileLocation = localStorage.storageDirectory + "OneFile_Audio_"+(float)EvidenceID+".wav";
					File file = new File(fileLocation);
					if(!file.exists()){
						fileLocation = localStorage.storageDirectory + "OneFile_Audio_"+(float)EvidenceID+".3gp";
					}
                }
                else if(EvidenceFileType.equalsIgnoreCase("video")){
                    fileLocation = localStorage.storageDirectory + "OneFile_Video_"+(float)EvidenceID+".mp4";
                }
				String InputVector = feedbackFileInfo.getString(feedbackFileInfo.getColumnIndex("inputVector"));
				String Salt = feedbackFileInfo.getString(feedbackFileInfo.getColumnIndex("salt"));
				Integer learnerID = feedbackFileInfo.getInt(feedbackFileInfo.getColumnIndex("learner_ID"));

				// Without an inputVector the plain constructor is used; with one, the inputVector
				// and salt travel with the item.
				if(InputVector == null || InputVector.equals("")){
					newAssessmentEvidence = new SyncEvidence(EvidenceTitle, "Audio Feedback File", EvidenceID,fileLocation,learnerID);
				}else{
					newAssessmentEvidence = new SyncEvidence(EvidenceTitle, "Audio Feedback File", EvidenceID,fileLocation,InputVector,Salt,learnerID);
				}
				syncQueue.add(newAssessmentEvidence);
			}
		}
		feedbackFileInfo.close();
	}
	
	/**
	 * Queues the learner signature image for a signed assessment when the file exists and its
	 * database record has no onefileID. The path is the signatures directory path with the id and
	 * .png appended and no separator: a directory path D and id 5 give D followed by 5.png, which
	 * is the same path getFileLocation builds for a signature.
	 */
	private void checkAssessmentSignature(Integer Assessment_id) {
		AssessmentDAO assessmentDAO = new AssessmentDAO(context);
		SyncEvidence newAssessmentEvidence;
		ContextWrapper cw = new ContextWrapper(context);
		File directory = cw.getDir("signatures", Context.MODE_PRIVATE);
		File signatureFile=new File(directory.getAbsolutePath()+Assessment_id+".png");
		if(signatureFile.exists()){
			//checking to see if this evidence has been added to the database yet
			Cursor signatureFileCursor = assessmentDAO.getAssessmentSignatureRecord(Assessment_id,this.userManager.GetUserSession().serverID);
			
			//If the db contains a record for this evidence, then add it to the sync queue
			if(signatureFileCursor.getCount() > 0){
				signatureFileCursor.moveToFirst();
				
				Integer OnefileEvidenceID = signatureFileCursor.getInt(signatureFileCursor.getColumnIndex("onefileID"));
				Log.i("ONEFILE","Found a signature, checking if online...");
				//only add to sync queue if it hasn't been uploaded yet
				if(OnefileEvidenceID == null || OnefileEvidenceID == 0 ){
					
					String InputVector = signatureFileCursor.getString(signatureFileCursor.getColumnIndex("inputVector"));
					String Salt = signatureFileCursor.getString(signatureFileCursor.getColumnIndex("salt"));
					Integer learnerID = signatureFileCursor.getInt(signatureFileCursor.getColumnIndex("learner_ID"));
					//the signature is queued under the negated assessment id
					if(InputVector == null || InputVector.equals("")){
						// getFileLocation applies Math.abs to signature ids, so the negated id -5
						// still leads back to the file of assessment 5.
						newAssessmentEvidence = new SyncEvidence("Learners Signature","Learners Signature File", (Assessment_id * -1),signatureFile.getPath(),learnerID);
					}else{
						newAssessmentEvidence = new SyncEvidence("Learners Signature","Learners Signature File", (Assessment_id * -1),signatureFile.getPath(),InputVector,Salt,learnerID);
					}
					syncQueue.add(newAssessmentEvidence);
				}
			}
			signatureFileCursor.close();
		}
	}
	
	/**
	 * The four evidence queries below differ only in scope (current learner or all learners) and
	 * kind (plain or per-criteria). Each passes its cursor to processReturnedEvidence, which
	 * closes it.
	 */
	private void getPcEvidenceForSingleLearner() {
		//Get all the evidence to be synced at the specified learner
		EvidenceDAO evidenceDAO = new EvidenceDAO(context);
		Cursor pcEvidenceFiles = evidenceDAO.getPerCriteriaEvidenceToSync(this.userManager.GetLearnerSession().oneFileID,this.userManager.GetUserSession().serverID);
		//process the returned evidence
		processReturnedEvidence(pcEvidenceFiles);
	}

	private void getPcEvidenceForAllLearners() {
		//Get all the evidence to be synced all learners
		EvidenceDAO evidenceDAO = new EvidenceDAO(context);
		Cursor pcEvidenceFiles = evidenceDAO.getPerCriteriaEvidenceForAllLearners(this.userManager.GetUserSession().oneFileID,this.userManager.GetUserSession().serverID);
		//process the returned evidence
		processReturnedEvidence(pcEvidenceFiles);
	}
	
	private void getEvidenceForSingleLearner() {
		//Get all the evidence to be synced at the specified learner
		EvidenceDAO evidenceDAO = new EvidenceDAO(context);
		Cursor evidenceFiles = evidenceDAO.getEvidenceToSyncForSpecificLearner(this.userManager.GetUserSession().oneFileID,this.userManager.GetLearnerSession().oneFileID,this.userManager.GetUserSession().serverID);
		//process the returned evidence
		processReturnedEvidence(evidenceFiles);
	}
	
	private void getEvidenceForAllLearners() {
		//Get all the evidence to be synced all learners
		EvidenceDAO evidenceDAO = new EvidenceDAO(context);
		Cursor evidenceFiles = evidenceDAO.getEvidenceToSyncForAllLearners(this.userManager.GetUserSession().oneFileID,this.userManager.GetUserSession().serverID);
		//process the returned evidence
		processReturnedEvidence(evidenceFiles);
	}

	/**
	 * Queues only rows whose onefileID is 0, and the loop does not run on an empty cursor.
	 */
	private void processReturnedEvidence(Cursor evidenceFiles) {
		evidenceFiles.moveToFirst();
		while(evidenceFiles.isAfterLast() == false){
			Integer OnefileEvidenceID = evidenceFiles.getInt(evidenceFiles.getColumnIndex("onefileID"));
			if(OnefileEvidenceID == null || OnefileEvidenceID == 0 ){
				addEvidenceFileToSyncQue(evidenceFiles);
			}
			evidenceFiles.moveToNext();
		}
		evidenceFiles.close();
	}

	/**
	 * Each cursor helper passes user-session ids to AssessmentPlansDAO. The all-learner queries
	 * take serverID first, while the single-learner queries take it last.
	 */
	private Cursor getLearnerAssessmentPlans() {
		return this.assessDAO.getLearnerAssessmentPlans(this.userManager.GetUserSession().oneFileID,this.userManager.GetLearnerSession().oneFileID,this.userManager.GetUserSession().serverID);
	}

	private Cursor getAllLearnerAssessmentPlans() {
		return this.assessDAO.getAllLearnerAssessmentPlans(this.userManager.GetUserSession().serverID,this.userManager.GetUserSession().oneFileID);
	}

	private Cursor getLearnerReviews() {
		return this.assessDAO.getLearnerReviews(this.userManager.GetUserSession().oneFileID,this.userManager.GetLearnerSession().oneFileID,this.userManager.GetUserSession().serverID);
	}
	
	/**
	 * Visits are found by mobile visit id, the user's oneFileID and the row's learner id, without
	 * the server id.
	 */
	private Cursor getLearnerVisit(Integer mobileVisitID, Integer learnerID) {
		return this.assessDAO.getLearnerVisit(mobileVisitID,this.userManager.GetUserSession().oneFileID,learnerID);
	}
	
	private Cursor getAllLearnerReviews() {
		return this.assessDAO.getAllLearnerReviews(this.userManager.GetUserSession().serverID,this.userManager.GetUserSession().oneFileID);
	}
	
	

	/**
	 * Follows the same pattern as addReviewsToQueue: visit lookup, plan object, unsent
	 * attachments, files named in the log forms, and then the plan, so the plan's files run first.
	 */
	private void addAssessmentPlansToQueue(Cursor assessmentPlans) {
		if(assessmentPlans.getCount() > 0){
			assessmentPlans.moveToFirst();
			while(assessmentPlans.isAfterLast() == false){
				Integer localPlanID = assessmentPlans.getInt(assessmentPlans.getColumnIndex("_id"));
				Integer serverID = userManager.GetUserSession().serverID;
				Log.i(TAG,"/// mobileVisitID: " + assessmentPlans.getColumnIndex("mobileVisitID"));
				Integer mobileVisitID = assessmentPlans.getInt(assessmentPlans.getColumnIndex("mobileVisitID"));
				// Plan rows name the learner column learnerID, where review rows use learner_id.
				visits = getLearnerVisit(mobileVisitID, assessmentPlans.getInt(assessmentPlans.getColumnIndex("learnerID")));
				if(visits.getCount()>0){
					Log.i(TAG, "/// There is a visit with _id of: " + mobileVisitID);
					visits.moveToFirst();
				}
				// The plan object is built before its logs are parsed, because createLogAttachment
				// flags this object and adds the log XML to it.
				upAssessPlan = createAssessmentPlanElement(assessmentPlans,visits,localPlanID, serverID);
				visits.close();
				// Plan attachments are queued ahead of the plan through createAttachmentElement.
				Cursor assessmentPlanAttachments = assessDAO.getAssessmentPlanAttachments(localPlanID,serverID);
				if(assessmentPlanAttachments.getCount() > 0){
					assessmentPlanAttachments.moveToFirst();
					while(assessmentPlanAttachments.isAfterLast() == false){
						createAttachmentElement(assessmentPlanAttachments);
						assessmentPlanAttachments.moveToNext();
					}
					assessmentPlanAttachments.close();
				}
				assessmentPlanAttachments.close();
				// A log whose XML fails to parse is printed and skipped, and the plan is still
				// queued.
				Cursor assessmentPlanLogs = assessDAO.getAssessmentPlanLogs(localPlanID,serverID);
				
				if(assessmentPlanLogs.getCount() > 0){
					assessmentPlanLogs.moveToFirst();
					while(assessmentPlanLogs.isAfterLast() == false){
						try {
							createLogAttachment(assessmentPlanLogs, upAssessPlan);
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						assessmentPlanLogs.moveToNext();
					}
				}
				assessmentPlanLogs.close();
				
				assessmentPlans.moveToNext();
				syncQueue.add(upAssessPlan);
			}
			assessmentPlans.close();
		}
		
	}

	/**
	 * Parses one log row's XML and queues every attachment named by an Item with an Extension
	 * element that is not yet on the server. The owning plan or review is flagged once per such
	 * Item, then receives the whole XML. Parse and configuration errors reach the caller before
	 * addLogXML, so that log's XML is not attached. Owners other than UploadReviews and
	 * UploadAssessmentPlan are neither flagged nor given the XML.
	 */
	private void createLogAttachment(Cursor assessmentPlanLogs,SyncObject syncObjectWithCustomForms) throws ParserConfigurationException, SAXException, IOException {
		String XML = assessmentPlanLogs.getString(assessmentPlanLogs.getColumnIndex("logXML"));
		if(XML.contains("<Extension>")){
			
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		//Do not resolve external entities where the parser allows turning them off
		try {
			// If the parser rejects a feature, the error is printed and parsing goes on
			// regardless.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(XML));
		Document doc = db.parse(is); 
		// getElementsByTagName searches all descendants, so Item elements at any depth are visited
		// in document order.
		NodeList attachmentItem = doc.getElementsByTagName("Item");
		
		//Cycle though all items in the NodeList
		for(int x = 0; x < attachmentItem.getLength(); x++){
			Element item = (Element)attachmentItem.item(x);
			// Extension and ID are also searched among all descendants of the Item, and the first
			// ID element gives the attachment key.
			NodeList EXTList = item.getElementsByTagName("Extension"); 
			if (EXTList != null && EXTList.getLength() > 0) {
				if(syncObjectWithCustomForms instanceof UploadReviews){
					((UploadReviews)syncObjectWithCustomForms).logAttachmentsFound(true);
				}else if (syncObjectWithCustomForms instanceof UploadAssessmentPlan){
					((UploadAssessmentPlan)syncObjectWithCustomForms).logAttachmentsFound(true);
				}
				
				Element ID = (Element)item.getElementsByTagName("ID").item(0);
				// The attachment row is read without a row-count check, so the ID must match a
				// stored attachment.
				Cursor attachmentTemp = assessDAO.getAttachmentForLogs(ID.getTextContent());
				attachmentTemp.moveToFirst();
				Integer localID = attachmentTemp.getInt(attachmentTemp.getColumnIndex("_id"));
				String ext = attachmentTemp.getString(attachmentTemp.getColumnIndex("extension"));
				String type = attachmentTemp.getString(attachmentTemp.getColumnIndex("type"));
				String title = attachmentTemp.getString(attachmentTemp.getColumnIndex("fileTitle"));
				Integer onefileID = attachmentTemp.getInt(attachmentTemp.getColumnIndex("onefileID"));
				attachmentTemp.close();
				// Only attachments with onefileID 0 are queued, without the duplicate check used
				// for evidence files. The description joins the plan term and Form, and the user's
				// oneFileID fills the argument where evidence files pass the learner id.
				if(onefileID == 0){
					String fileLocation = getFileLocation(type, localID,ext);
					SyncEvidence tempSycEvidence = new SyncEvidence(title,terminology.getAssessmentPlan() + " Form " + type+": "+title, localID, fileLocation,this.userManager.GetUserSession().oneFileID);
					syncQueue.add(tempSycEvidence);
				}
				
			}
		}
		// The full XML is handed to the owner even when it named no attachments.
		if(syncObjectWithCustomForms instanceof UploadReviews){
			((UploadReviews)syncObjectWithCustomForms).addLogXML(XML);
		}else if (syncObjectWithCustomForms instanceof UploadAssessmentPlan){
			((UploadAssessmentPlan)((SyncObject)syncObjectWithCustomForms)).addLogXML(XML);
		}
		
	}

	/**
	 * Reads an attachment row, keyed by local_id rather than _id, and queues it as SyncEvidence
	 * when its onefileID is 0. Review attachments also pass through here, so their description
	 * also begins with the assessment plan term. The path is computed even for rows that are not
	 * queued.
	 */
	private void createAttachmentElement(Cursor assessmentPlanAttachments) {
		Integer localID = assessmentPlanAttachments.getInt(assessmentPlanAttachments.getColumnIndex("local_id"));
		String ext = assessmentPlanAttachments.getString(assessmentPlanAttachments.getColumnIndex("extension"));
		String type = assessmentPlanAttachments.getString(assessmentPlanAttachments.getColumnIndex("type"));
		String title = assessmentPlanAttachments.getString(assessmentPlanAttachments.getColumnIndex("fileTitle"));
		Integer evidenceOnefileID = assessmentPlanAttachments.getInt(assessmentPlanAttachments.getColumnIndex("onefileID"));
		String fileLocation = getFileLocation(type, localID,ext);
		if(evidenceOnefileID == null || evidenceOnefileID == 0 ){
			SyncEvidence tempSycEvidence = new SyncEvidence(title,terminology.getAssessmentPlan() + " " + assessmentPlanAttachments.getString(assessmentPlanAttachments.getColumnIndex("type"))+": "+title, localID, fileLocation,this.userManager.GetUserSession().oneFileID);
			syncQueue.add(tempSycEvidence);
		}
		
	}

	/**
	 * Builds the plan upload from the plan row and, when a visit row exists, from the visit as
	 * well. The visit times keep their first 16 characters and must be at least that long.
	 */
	private UploadAssessmentPlan createAssessmentPlanElement(Cursor assessmentPlans,Cursor visits, Integer localPlanID, Integer serverID) {
		UploadAssessmentPlan plan;
		if(visits.getCount() > 0){
			plan = new UploadAssessmentPlan(assessmentPlans.getString(assessmentPlans.getColumnIndex("title")),
					"Upload " +terminology.getAssessmentPlansPlural(), 
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("onefile_id")), 
					localPlanID, 
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("learnerID")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("issues_arising")),
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("visit_type")),
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("outcome_id")), 
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("template_id")), 
					assessmentPlans.getString(assessmentPlans.getColumnIndex("date_set")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("date_of_next_plan")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("assessor_name")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("assessor_sign_date")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("assessor_signature")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("learner_sign_date")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("learner_signature")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("assessor_feedback")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("learner_feedback")),
					context,serverID,
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("assessor_feedback_id")),
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("learner_feedback_id")),
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("mobileVisitID")),
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("modeID")),
					visits.getInt(visits.getColumnIndex("visit_id")),
					visits.getInt(visits.getColumnIndex("assessor_id")),
					visits.getInt(visits.getColumnIndex("learner_id")), 
					visits.getString(visits.getColumnIndex("datFrom")).substring(0, 16),
					visits.getString(visits.getColumnIndex("datTo")).substring(0,16),
					visits.getString(visits.getColumnIndex("strLocation")),
					visits.getInt(visits.getColumnIndex("visitTypeId")),
					visits.getInt(visits.getColumnIndex("bitSMSReminder"))
					);
		}else{
			//a visit id without a matching visit record is logged and cleared
			Integer mobileVisitID = assessmentPlans.getInt(assessmentPlans.getColumnIndex("mobileVisitID"));
			if(mobileVisitID > 0){
		        this.dbHelper.logDebug(0, 0, "upload assessment plan - visit id on plan, but no visit record available. APID:" + localPlanID + " mobileVisitID:" + mobileVisitID, NomadConstants.LOGGING_DEBUG_LEVEL_0);
		        mobileVisitID = 0;
			}
			plan = new UploadAssessmentPlan(assessmentPlans.getString(assessmentPlans.getColumnIndex("title")),
					"Upload " +terminology.getAssessmentPlansPlural(), 
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("onefile_id")), 
					localPlanID, 
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("learnerID")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("issues_arising")),
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("visit_type")),
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("outcome_id")), 
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("template_id")), 
					assessmentPlans.getString(assessmentPlans.getColumnIndex("date_set")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("date_of_next_plan")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("assessor_name")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("assessor_sign_date")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("assessor_signature")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("learner_sign_date")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("learner_signature")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("assessor_feedback")),
					assessmentPlans.getString(assessmentPlans.getColumnIndex("learner_feedback")),
					context,serverID,
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("assessor_feedback_id")),
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("learner_feedback_id")),
					mobileVisitID,
					assessmentPlans.getInt(assessmentPlans.getColumnIndex("modeID")),
					0,
					0,
					0,
					"",
					"",
					"",
					0,
					0
					);
		}
		return plan;
	}

	/**
	 * Maps a file type, matched without case, and a local id to a stored path. The id is cast to
	 * float, so id 9 of type other with extension pdf gives a name ending _9.0.pdf. Signatures use
	 * the absolute id in the signatures directory form, and any unknown type gives a blank path.
	 */
	private String getFileLocation(String EvidenceFileType,int EvidenceID, String extension) {
		String fileLocation = "";
		if(EvidenceFileType.equalsIgnoreCase("photo")){
            fileLocation = localStorage.storageDirectory + "OneFile_Photo_"+(float)EvidenceID+".png";
        }
        else if(EvidenceFileType.equalsIgnoreCase("audio") || EvidenceFileType.equalsIgnoreCase("feedback")){
            // The .wav name is checked on disk first, and the .3gp name is used when it is absent.
            fileLocation = localStorage.storageDirectory + "OneFile_Audio_"+(float)EvidenceID+".wav";
            File file = new File(fileLocation);
			if(!file.exists()){
				fileLocation = localStorage.storageDirectory + "OneFile_Audio_"+(float)EvidenceID+".3gp";
			}
        }
        else if(EvidenceFileType.equalsIgnoreCase("video")){
            fileLocation = localStorage.storageDirectory + "OneFile_Video_"+(float)EvidenceID+".mp4";
        }else if(EvidenceFileType.equalsIgnoreCase("other")){
        	fileLocation = localStorage.storageDirectory + "OneFile_Evidence_"+(float)EvidenceID+ "." + extension;
        }else if(EvidenceFileType.equalsIgnoreCase("signature")){
    		ContextWrapper cw = new ContextWrapper(context);
    		File directory = cw.getDir("signatures", Context.MODE_PRIVATE);
        	// Math.abs lets the negated ids used when queuing signatures resolve to the same file
        	// as the positive id.
        	fileLocation = directory.getAbsolutePath() + Math.abs(EvidenceID) + ".png";
        }
		return fileLocation;
	}
	
	/**
	 * Builds a SyncEvidence for one evidence row and queues it unless a SyncEvidence with the same
	 * Evidence_ID is already in the queue. This lets the plain and per-criteria queries return the
	 * same file without it being queued twice. Signature rows are retitled, and the description
	 * reads Assessment Evidence: title.extension.
	 */
	private void addEvidenceFileToSyncQue(Cursor evidenceFiles) {
		
		SyncEvidence newAssessmentEvidence;
		
		Integer EvidenceID = evidenceFiles.getInt(evidenceFiles.getColumnIndex("_id"));
		String EvidenceTitle = evidenceFiles.getString(evidenceFiles.getColumnIndex("fileTitle"));
		String EvidenceFileType = evidenceFiles.getString(evidenceFiles.getColumnIndex("type"));
		String extension = evidenceFiles.getString(evidenceFiles.getColumnIndex("extension"));
		Integer learnerID = evidenceFiles.getInt(evidenceFiles.getColumnIndex("learner_ID"));
		
		String InputVector = evidenceFiles.getString(evidenceFiles.getColumnIndex("inputVector"));
		String Salt = evidenceFiles.getString(evidenceFiles.getColumnIndex("salt"));
		
		String fileLocation = getFileLocation(EvidenceFileType, EvidenceID,extension);
		if(EvidenceFileType.equalsIgnoreCase("signature")){
			EvidenceTitle = "learner signature";
		}
		if(InputVector == null || InputVector.equals("")){
			newAssessmentEvidence = new SyncEvidence(EvidenceTitle, "Assessment Evidence: "+ EvidenceTitle+"." + extension, EvidenceID,fileLocation,learnerID);
		}else{

			newAssessmentEvidence = new SyncEvidence(EvidenceTitle, "Assessment Evidence: "+ EvidenceTitle+"." + extension, EvidenceID,fileLocation,InputVector,Salt,learnerID);
		}
		SyncObject tmpSyncObject;
        SyncEvidence tmpAssessmentEvidence;
        
        boolean alreadyInQue = false;
        for(int i=0;i<syncQueue.size();i++){
        	tmpSyncObject = syncQueue.get(i);
        	if(tmpSyncObject instanceof SyncEvidence){ 
        		tmpAssessmentEvidence = (SyncEvidence)tmpSyncObject;
        		if(tmpAssessmentEvidence.Evidence_ID == newAssessmentEvidence.Evidence_ID){
        			alreadyInQue = true;
        			break;
        		}
        	}
        }
        if(!alreadyInQue){
        	syncQueue.add(newAssessmentEvidence);
        }
		
	}
	
	
	
	/////Call backs
	@Override
	public Context getAppContext() {
		return context;
	}

	/**
	 * Both context callbacks return the single context given to the constructor.
	 */
	@Override
	public Context getActivityContext() {
		return context;
	}
	

	/**
	 * The transfer bar value and maximum are forwarded unchanged, while the percent text and its
	 * colour are not passed on.
	 */
	@Override
	public void updateTransferBar(Integer value) {
		callback.updateTransferBar(value);
	}

	@Override
	public void updatePercentField(String value) {
	}

	@Override
	public void updatePercentFieldTextColor(Integer value) {

	}

	@Override
	public void updateTransferBarMaxValue(Integer value) {
		callback.updateTransferBarMaxValue(value);
	}

	/**
	 * Marks the running item as failed. Codes 1 to 7 append Error to its title, so Centre Details
	 * becomes Centre Details Error. Code 8 replaces the title with Authentication Error, and other
	 * codes change nothing. The index is not moved here; syncNextItemCallBack does that and skips
	 * onCompletion while hasError is true.
	 */
	@Override
	public void errorOccurred(Integer ErrorCode, String ErrorDescription) {

        // A null description is stored as blank.
        if(ErrorDescription == null){
            ErrorDescription = "";
        }
		switch(ErrorCode){
			case 1:
				syncQueue.get(currentIndex).onError();
				syncQueue.get(currentIndex).Title = syncQueue.get(currentIndex).Title+ " Error";
				syncQueue.get(currentIndex).errorDescription = ErrorDescription;
			    break;

			case 2:
				syncQueue.get(currentIndex).onError();
				syncQueue.get(currentIndex).Title = syncQueue.get(currentIndex).Title+ " Error";
				syncQueue.get(currentIndex).errorDescription = ErrorDescription;
			    break;

            case 3:
				syncQueue.get(currentIndex).onError();
				syncQueue.get(currentIndex).Title = syncQueue.get(currentIndex).Title+ " Error";
				syncQueue.get(currentIndex).errorDescription = ErrorDescription;
                break;

			case 4:
				syncQueue.get(currentIndex).onError();
				syncQueue.get(currentIndex).Title = syncQueue.get(currentIndex).Title+ " Error";
				syncQueue.get(currentIndex).errorDescription = ErrorDescription;
			    break;

			case 5:
				syncQueue.get(currentIndex).onError();
				syncQueue.get(currentIndex).Title = syncQueue.get(currentIndex).Title+ " Error";
				syncQueue.get(currentIndex).errorDescription = ErrorDescription;
			    break;

			case 6:
				syncQueue.get(currentIndex).onError();
				syncQueue.get(currentIndex).Title = syncQueue.get(currentIndex).Title+ " Error";
				syncQueue.get(currentIndex).errorDescription = ErrorDescription;
			    break;

			case 7:
				syncQueue.get(currentIndex).onError();
				syncQueue.get(currentIndex).Title = syncQueue.get(currentIndex).Title+ " Error";
				syncQueue.get(currentIndex).errorDescription = ErrorDescription;
			    break;
            case 8:
                syncQueue.get(currentIndex).onError();
                syncQueue.get(currentIndex).Title = "Authentication Error";
                syncQueue.get(currentIndex).errorDescription = ErrorDescription;
                break;
			default:
				break;
		}
		
	}

	/**
	 * Moves the run on after a task ends. An item without an error gets onCompletion, then the
	 * index advances and the next item starts, so one failed item does not stop the items after
	 * it.
	 */
	@Override
	public void syncNextItemCallBack() {
		Log.i(TAG,"syncNextItemCallBack() ");
		if(!syncQueue.get(currentIndex).hasError()){
			syncQueue.get(currentIndex).onCompletion();
		}
		currentIndex++;
		syncNextItem();
	}
	
}
