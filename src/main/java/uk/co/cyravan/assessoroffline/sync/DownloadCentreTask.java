/*
 * Downloads the signed-in user's centre profile from the server in the background and writes it
 * into the local database. doInBackground calls callWS, which posts a Profile command built from
 * the stored user ID and access token and passes the reply to handleResponse. handleResponse
 * parses the XML. If the Login result is not accepted, it logs in again and re-posts, up to five
 * times. Otherwise it hands each element list to a parse method in a fixed order, starting with
 * the organisation settings, whose centre ID is passed to the terminology, method, learner,
 * classroom, placement and outcome steps. Assessment and plan templates are stored only for
 * assessors. Progress goes to the callback's transfer bar and errors to callback.errorOccurred;
 * once the task finishes, onPostExecute asks the callback to sync the next queued item.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.CenterDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.formsAndLogs.LogXMLData;
import uk.co.cyravan.assessoroffline.login.AutoLogin;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.ws.ConnectionFactory;

/**
 * <b>public class DownloadCentreTask extends AsyncTask<Context, Integer, String></b>
 * <p/>
 * Updates the centre settings from the server
 * <p/>
 * This also downloads assessment templates, learners and custom terminology from the server for the assessor
 */
public class DownloadCentreTask extends AsyncTask<Context, Integer, String> {

    /**
     * Shared adapter singleton; its getDB() handle is used directly for the per-template
     * transactions, the InsertHelpers, the raw existence queries and the terminology statements in
     * this class.
     */
    private OneFileDbAdapter dbHelper;
    /**
     * Receives progress ticks, error reports and the request to start the next sync item, and
     * supplies the application context from which every DAO here is built.
     */
    private SyncTaskCallback callback;
    private AssessmentDAO assessmentDAO;
    private AssessmentPlansDAO APDAO;
    private AssessorDAO aDAO;
    private LearnerDAO lDAO;
    private CenterDAO cDAO;
    private EvidenceDAO eDAO;
    private String domain;
    private String serviceURL;
    private String Title = "";
    private SharedPreferences shared;
    private UserManager userManager;
    private AppStorage localStorage;
    private Context context;
    /**
     * Type of the last attachment written to the evidence table. It keeps its value from one
     * attachment to the next, so an extension outside the url, docx, jpg and png cases reuses the
     * previous attachment's type, or the empty string if no earlier attachment set one.
     */
    private String evidenceType = "";
    /**
     * Counts re-login retries across the recursive callWS and handleResponse calls; a value of 0
     * to 4 still allows another retry, so the sixth rejected Login result in a row is reported as
     * error code 7.
     */
    private Integer retryCounter = 0;
    /**
     * Terminology singleton captured when the task is built and reloaded from the database once
     * the Entry elements of the response are stored.
     */
    private CustomTerminology terminology = CustomTerminology.getInstance();
    /**
     * Loop counter shared by parseWrittenQuestionFormNodeList and
     * parseAssessmentPlanTemplateNodeList; handleResponse runs the two one after the other on the
     * same thread, so their loops never use it at the same time.
     */
    private int i;
    private final String TAG = "DownloadCentreTask";

    /**
     * <b>public DownloadCentreTask(syncCentre QueuedItem, SyncTaskCallback callback, AppStorage localStorage, UserManager userManager, Context context)</b>
     * <p/>
     * Constructor method for DownloadCentreTask
     *
     * @param QueuedItem   This is a queued database item. In this case, the Title of the queued item is retrieved
     * @param callback     The SyncTaskCallback
     * @param localStorage Global value holder object
     * @param userManager  User information holder object
     * @param context      The application context
     */
    public DownloadCentreTask(syncCentre QueuedItem, SyncTaskCallback callback, AppStorage localStorage, UserManager userManager, Context context) {
        this.Title = QueuedItem.Title;
        this.localStorage = localStorage;
        this.userManager = localStorage.userManager;
        this.context = context;

        Log.i(TAG, "/// DownloadCentreTask");

        // The adapter and all DAOs come from the callback's application context; the context
        // argument is kept only for reloading terminology in parseEntryNodeList.
        this.dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());

        assessmentDAO = new AssessmentDAO(callback.getAppContext());
        aDAO = new AssessorDAO(callback.getAppContext());
        lDAO = new LearnerDAO(callback.getAppContext());
        cDAO = new CenterDAO(callback.getAppContext());
        eDAO = new EvidenceDAO(callback.getAppContext());
        APDAO = new AssessmentPlansDAO(callback.getAppContext());

        this.callback = callback;
        // The service address depends on the server the session is signed into: the session's
        // serverID is mapped to its stored domain and the fixed Process path is appended, so a
        // user session must already exist when the task is constructed.
        this.domain = this.dbHelper.getServerDomainFromServerID(userManager.GetUserSession().serverID);
        this.serviceURL = this.domain + "/nomad.asmx/Process";
        // Default shared preferences supply the UserID and AccessToken sent with the request and
        // receive the ReviewFrequency read from the organisation settings.
        this.shared = PreferenceManager.getDefaultSharedPreferences(callback.getAppContext());
    }

    /**
     * <b>private Integer processOrganisationNodeList(NodeList organisationNodeList)</b>
     * <p/>
     * This updates the centre settings
     *
     * @param organisationNodeList NodeList of the organisation element
     * @return The ID of the centre for which the settings were updated
     */
    private Integer processOrganisationNodeList(NodeList organisationNodeList) {

        Log.i(TAG, "************************");
        Log.i(TAG, "processOrganisationNodeList");
        Log.i(TAG, "************************");

        // Stays 0 when the list is null or empty, when no element has an ID, or when the last
        // element with an ID has a non-numeric one. With several Organisation elements each is
        // saved in turn and the value returned is the last one's ID.
        Integer OrganisationID = 0;

        if (organisationNodeList != null && organisationNodeList.getLength() > 0) {
            for (int index = 0; index < organisationNodeList.getLength(); index++) {
                Element el = (Element) organisationNodeList.item(index);
                String result = el.getAttribute("ID");
                // Elements with no ID are skipped; DOM getAttribute returns an empty string, not
                // null, for an absent attribute, so the same empty check covers missing and blank
                // IDs.
                if (!result.equalsIgnoreCase("")) {
                    try {
                        // A non-numeric ID does not skip the element: its settings are still read
                        // and saved under centre ID 0.
                        OrganisationID = Integer.parseInt(el.getAttribute("ID").toString().trim());
                    } catch (NumberFormatException e) {
                        Log.e("ONEFILE", "OrganisationID could not be parsed in the profile WS. Setting to 0.");
                        OrganisationID = 0;
                    }

                    Integer AssessmentEvidencePerCriteria = 0;
                    Integer AllowAssessorToSign = 0;
                    Integer AssessmentCriteriaRequired = 0;
                    Integer ProgressTrafficLight_RedAmberBoundary = 0;
                    Integer ProgressTrafficLight_AmberGreenBoundary = 0;
                    Integer UseTrafficLight = 0;
                    Integer MaxUploadMB = 0;
                    Integer EnableOutcomesForAssessmentPlans = 0;
                    Integer ReviewFrequency = 0;
                    // One try covers all nine settings, so a bad value stops at that attribute.
                    // Values parsed before it keep their numbers and the rest stay 0. For example,
                    // if AllowAssessorToSign is missing, AssessmentEvidencePerCriteria keeps its
                    // parsed value and the other eight are stored as 0. An absent attribute parses
                    // as an empty string, which also throws.
                    try {
                        AssessmentEvidencePerCriteria = Integer.parseInt(el.getAttribute("AssessmentEvidencePerCriteria"));
                        AllowAssessorToSign = Integer.parseInt(el.getAttribute("AllowAssessorToSign"));
                        AssessmentCriteriaRequired = Integer.parseInt(el.getAttribute("AssessmentCriteriaRequired"));
                        ProgressTrafficLight_RedAmberBoundary = Integer.parseInt(el.getAttribute("ProgressTrafficLight_RedAmberBoundary"));
                        ProgressTrafficLight_AmberGreenBoundary = Integer.parseInt(el.getAttribute("ProgressTrafficLight_AmberGreenBoundary"));
                        UseTrafficLight = Integer.parseInt(el.getAttribute("UseTrafficLight"));
                        MaxUploadMB = Integer.parseInt(el.getAttribute("MaxUploadMB"));
                        EnableOutcomesForAssessmentPlans = Integer.parseInt(el.getAttribute("EnableOutcomesForAssessmentPlans"));
                        ReviewFrequency = Integer.parseInt(el.getAttribute("DefaultReviewFequency"));

                    } catch (NumberFormatException e) {
                        Log.e("DownloadCentreTask", "An organsiational setting could not be parsed to an integer. All settings for this organisation are being set to 0.");
                    }

                    Log.i(TAG, "/// EnableOutcomesForAssessmentPlans = " + EnableOutcomesForAssessmentPlans);
                    Log.i(TAG, "/// ReviewFrequency = " + ReviewFrequency);

                    // The organisation name is trimmed; unlike the numeric settings it has no
                    // fallback, and an absent Name gives an empty string.
                    String OrganisationName = el.getAttribute("Name").trim();

                    // The parsed MaxUploadMB, or 0 if parsing stopped before it, is also placed on
                    // the shared AppStorage object, outside the database.
                    localStorage.uploadLimit = MaxUploadMB;

                    //Save reviewFrequency
                    SharedPreferences.Editor prefEditor = shared.edit();
                    // commit() writes the preference synchronously, so ReviewFrequency is stored
                    // before the centre row is created below.
                    prefEditor.putInt("ReviewFrequency", ReviewFrequency);
                    prefEditor.commit();

                    // Stores the nine core settings for this centre and the session's server; any
                    // setting the try above did not reach arrives as 0.
                    cDAO.createCentre(OrganisationID, OrganisationName, AssessmentEvidencePerCriteria, AllowAssessorToSign, AssessmentCriteriaRequired, ProgressTrafficLight_RedAmberBoundary, ProgressTrafficLight_AmberGreenBoundary, UseTrafficLight, MaxUploadMB, EnableOutcomesForAssessmentPlans, ReviewFrequency, this.userManager.GetUserSession().serverID);

                    // Defaults used when a setting is missing or cannot be parsed
                    Integer recordAssessmentSecondaryMethods = 1;
                    Integer usesAssessmentPlanTemplates = 1;
                    Integer usesAssessmentTemplates = 1;
                    Integer reviewDisplayAgreedAction = 1;
                    Integer reviewDisplayAttachments = 1;
                    Integer reviewDisplayFeedback = 1;
                    Integer reviewDisplayReviewAllUnits = 1;
                    Integer reviewDisplayReviewSingleUnit = 1;
                    Integer enableEmpoyerGroup = 1;
                    Integer employerSignsReviews = 1;
                    Integer employersCanStartAssessments = 0;
                    Integer assessmentPlanTasksMerged = 0;
                    Integer bitSMSReminder = 0;
                    Integer learnerAssessmentTime = 0;

                    // Each of these settings has its own try, so a missing or non-numeric
                    // attribute reverts only that one setting to its default. For example, an
                    // absent EnableSMS leaves bitSMSReminder at 0 while the other thirteen still
                    // take the server's values.
                    try {
                        usesAssessmentPlanTemplates = Integer.parseInt(el.getAttribute("UseAssessmentPlanTemplates"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "usesAssessmentPlanTemplates error");
                    }
                    try {
                        usesAssessmentTemplates = Integer.parseInt(el.getAttribute("UseAssessmentTemplates"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "usesAssessmentTemplates error");
                    }
                    try {
                        reviewDisplayAttachments = Integer.parseInt(el.getAttribute("ReviewDisplayAttachments"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "reviewDisplayAttachments error");
                    }
                    try {
                        reviewDisplayFeedback = Integer.parseInt(el.getAttribute("ReviewDisplayFeedback"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "reviewDisplayFeedback error");
                    }
                    try {
                        reviewDisplayReviewAllUnits = Integer.parseInt(el.getAttribute("ReviewDisplayReviewAllUnits"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "reviewDisplayReviewAllUnits error");
                    }
                    try {
                        reviewDisplayReviewSingleUnit = Integer.parseInt(el.getAttribute("ReviewDisplayReviewSingleUnit"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "reviewDisplayReviewSingleUnit error");
                    }
                    try {
                        reviewDisplayAgreedAction = Integer.parseInt(el.getAttribute("ReviewDisplayAgreedAction"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "reviewDisplayAgreedAction error");
                    }
                    try {
                        enableEmpoyerGroup = Integer.parseInt(el.getAttribute("EnableEmpoyerGroup"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "enableEmpoyerGroup error");
                    }
                    try {
                        employerSignsReviews = Integer.parseInt(el.getAttribute("EmployerSignsReviews"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "employerSignsReviews error");
                    }
                    try {
                        employersCanStartAssessments = Integer.parseInt(el.getAttribute("EmployersCanStartAssessments"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "employersCanStartAssessments error");
                    }
                    try {
                        recordAssessmentSecondaryMethods = Integer.parseInt(el.getAttribute("RecordAssessmentSecondaryMethods"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "employerSignsReviews error");
                    }
                    try {
                        assessmentPlanTasksMerged = Integer.parseInt(el.getAttribute("AssessmentPlanTasksMerged"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "assessmentPlanTasksMerged error");
                    }
                    try {
                        bitSMSReminder = Integer.parseInt(el.getAttribute("EnableSMS"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "bitSMSReminder error");
                    }
                    try {
                        learnerAssessmentTime = Integer.parseInt(el.getAttribute("LearnerAssessmentTime"));
                    } catch (NumberFormatException e) {
                        Log.i("ProfileWS", "LearnerAssessmentTime error");
                    }

                    // The same fourteen values go both to the database and to the live session,
                    // but the two calls list them in different orders; when adding a setting,
                    // match each argument list to its own method's parameters rather than copying
                    // one order to the other.
                    cDAO.insertCentreSettings(OrganisationID, userManager.GetUserSession().serverID, usesAssessmentPlanTemplates,
                            usesAssessmentTemplates, recordAssessmentSecondaryMethods, reviewDisplayAgreedAction,
                            reviewDisplayAttachments, reviewDisplayFeedback, reviewDisplayReviewAllUnits,
                            reviewDisplayReviewSingleUnit, enableEmpoyerGroup, employerSignsReviews,
                            employersCanStartAssessments, assessmentPlanTasksMerged, bitSMSReminder, learnerAssessmentTime);

                    // Writes the same settings onto the current user session object, so they are
                    // held in memory as well as in the centre settings table.
                    userManager.GetUserSession().setCenterSettings(recordAssessmentSecondaryMethods, reviewDisplayAgreedAction, reviewDisplayAttachments,
                            reviewDisplayFeedback, reviewDisplayReviewAllUnits, reviewDisplayReviewSingleUnit, enableEmpoyerGroup,
                            employerSignsReviews, employersCanStartAssessments, usesAssessmentPlanTemplates, usesAssessmentTemplates,
                            assessmentPlanTasksMerged, bitSMSReminder, learnerAssessmentTime);
                }
            }
        }
        return OrganisationID;
    }

    /**
     * <b>private void parseMethodNodeList(NodeList MethodNodeList, Integer OrganisationID)</b>
     * <p/>
     * This record the list of assessment methods from the server into the local database
     *
     * @param MethodNodeList  The assessment Method node list from the server
     * @param OrganisationID  The ID of the centre for which the method node list is downloaded
     */
    private void parseMethodNodeList(NodeList MethodNodeList, Integer OrganisationID) {
        Log.i(TAG, "************************");
        Log.i(TAG, "parseMethodNodeList");
        Log.i(TAG, "************************");

        // Local LearnerDAO used only for learner method links; it is built on each call and
        // shadows the lDAO field inside this method.
        LearnerDAO lDAO = new LearnerDAO(callback.getAppContext());

        // The user's method links are reset before the null and empty checks, so the reset runs
        // even when the response has no Method elements. Users that are neither assessor nor
        // learner get no reset and no links.
        if (this.userManager.GetUserSession().userType == User.ASSESSOR) {
            this.dbHelper.resetAssessorXAssessmentMethods(this.userManager.GetUserSession().oneFileID, this.userManager.GetUserSession().serverID);
        } else if (this.userManager.GetUserSession().userType == User.LEARNER) {
            this.dbHelper.resetLearnerXAssessmentMethods(this.userManager.GetUserSession().oneFileID, this.userManager.GetUserSession().serverID);
        }

        // Methods are written one statement at a time with no surrounding transaction.
        if (MethodNodeList != null && MethodNodeList.getLength() > 0) {
            for (int index = 0; index < MethodNodeList.getLength(); index++) {
                Element el = (Element) MethodNodeList.item(index);
                String result = el.getAttribute("ID");
                if (!result.equalsIgnoreCase("")) {
                    try {
                        String MethodID = el.getAttribute("ID");
                        String MethodDescription = el.getAttribute("Description").trim();
                        String MethodRef = el.getAttribute("Ref");
                        String MethodIVColor = el.getAttribute("IVColor");
                        String MethodOverrideCriteria = el.getAttribute("OverrideCriteria");
                        String SupportMethod = el.getAttribute("SupportMethod");
                        String MethodCategoryID = el.getAttribute("MethodCategoryID");
                        // LearnerStart is parsed first. A missing or non-numeric LearnerStart,
                        // MethodID, OverrideCriteria or SupportMethod throws before
                        // createAssessmentMethod runs, because its arguments are evaluated first,
                        // so that method is skipped entirely and the loop moves on.
                        Integer LearnerStart = Integer.parseInt(el.getAttribute("LearnerStart").toString().trim());

                        // IDs of 0 or below are read but neither stored nor linked to the user.
                        if (Integer.parseInt(MethodID) > 0) {
                            // Apostrophes are stripped from the description before it is stored,
                            // e.g. Observer's report becomes Observers report; the other text
                            // attributes are stored as read.
                            this.dbHelper.createAssessmentMethod(Integer.parseInt(MethodID), MethodDescription.replaceAll("'", ""), MethodIVColor, MethodRef, Integer.parseInt(MethodOverrideCriteria), OrganisationID, this.userManager.GetUserSession().serverID, Integer.parseInt(SupportMethod), MethodCategoryID, LearnerStart);
                            if (this.userManager.GetUserSession().userType == User.ASSESSOR) {
                                this.aDAO.createAssessorXAssessmentMethod(Integer.parseInt(MethodID), this.userManager.GetUserSession().oneFileID, this.userManager.GetUserSession().serverID);
                            } else if (this.userManager.GetUserSession().userType == User.LEARNER) {
                                lDAO.createLearnerXAssessmentMethod(Integer.parseInt(MethodID), this.userManager.GetUserSession().oneFileID, this.userManager.GetUserSession().serverID);
                            }
                        }
                    } catch (NumberFormatException e) {
                        Log.e("DownloadCentreTask", "Error parsing Methods!");
                    }
                    // One progress tick per element with an ID, whether it was stored, skipped for
                    // a non-positive ID, or rejected by a parse error.
                    publishProgress(1);
                }
            }
        }
    }

    /**
     * <b>private void parseLearnerNodeList(NodeList learnersNodeList, Integer OrganisationID)</b>
     * <p/>
     * This records the list of learners from the node in to the local database
     *
     * @param learnersNodeList NodeList object from the learner element of the server response
     * @param OrganisationID   ID of the centre for which the learner record is downloaded
     */
    @SuppressWarnings("static-access")
    private void parseLearnerNodeList(NodeList learnersNodeList, Integer OrganisationID) {

        Log.i(TAG, "************************");
        Log.i(TAG, "parseLearnerNodeList");
        Log.i(TAG, "************************");

        // Learners are written with no surrounding transaction, so those stored before a failing
        // element stay stored.
        if (learnersNodeList != null && learnersNodeList.getLength() > 0) {
            for (int index = 0; index < learnersNodeList.getLength(); index++) {
                Element el = (Element) learnersNodeList.item(index);
                String learnerID = el.getAttribute("ID");
                if (!learnerID.equalsIgnoreCase("")) {
                    String firstname = el.getAttribute("FirstName");
                    String lastname = el.getAttribute("LastName");
                    // Optional numeric attributes default to the string 0 when absent or empty, so
                    // the parseInt calls below get a number. A present but non-numeric value still
                    // throws, and with no catch in this method it ends the whole response
                    // handling.
                    String ClassroomID = "0";
                    String PlacementID = "0";
                    String Progress = "0";
                    String ExpectedProgress = "0";
                    String ASN = "0";
                    String ALN = "0";
                    String useReviews = "0";

                    if (!el.getAttribute("ClassroomID").equals("")) {
                        ClassroomID = el.getAttribute("ClassroomID");
                    }
                    if (!el.getAttribute("PlacementID").equals("")) {
                        PlacementID = el.getAttribute("PlacementID");
                    }

                    if (!el.getAttribute("Progress").equals("")) {
                        Progress = el.getAttribute("Progress");
                    }
                    if (!el.getAttribute("ExpectedProgress").equals("")) {
                        ExpectedProgress = el.getAttribute("ExpectedProgress");
                    }
                    if (!el.getAttribute("ASN").equals("")) {
                        ASN = el.getAttribute("ASN");
                    }
                    if (!el.getAttribute("ALN").equals("")) {
                        ALN = el.getAttribute("ALN");
                    }
                    if (!el.getAttribute("UseReview").equals("")) {
                        useReviews = el.getAttribute("UseReview");
                    }

                    String learningAimtitle = el.getAttribute("LearningAimTitle").toString().trim();

                    // The learner ID and the optional fields are parsed here with no local catch;
                    // the learner row is written before the assessor and employer links.
                    this.lDAO.insertOrUpdateLearnerForAssessor(Integer.parseInt(learnerID), firstname, lastname, Integer.parseInt(ClassroomID), Integer.parseInt(PlacementID), this.userManager.GetUserSession().serverID, Integer.parseInt(Progress), Integer.parseInt(ExpectedProgress), OrganisationID, Integer.parseInt(ASN), Integer.parseInt(ALN), Integer.parseInt(useReviews), learningAimtitle);

                    // EmployerID is optional: absent or non-numeric leaves 0, and with 0 the
                    // employer names stay null rather than empty.
                    Integer employerID = 0;
                    String employerFirstName = null;
                    String employerLastName = null;
                    try {
                        employerID = Integer.parseInt(el.getAttribute("EmployerID"));
                    } catch (NumberFormatException e) {
                    }
                    if (employerID != 0) {
                        employerFirstName = el.getAttribute("EmployerFirstName");
                        employerLastName = el.getAttribute("EmployerLastName");
                    }

                    // Only assessor sessions get an assessor-to-learner link; in a learner session
                    // the learner row itself is still stored.
                    if (this.userManager.GetUserSession().userType == User.ASSESSOR) {
                        this.aDAO.createAssessorXLearner(Integer.parseInt(learnerID), this.userManager.GetUserSession().oneFileID, this.userManager.GetUserSession().serverID);
                    }

                    // The employer link is written for every learner, including those with
                    // employer ID 0 and null names.
                    this.lDAO.insertLearnerXEmployer(employerID, employerFirstName, employerLastName, Integer.parseInt(learnerID), this.userManager.GetUserSession().serverID);
                    // When this learner is the one held in the learner session and has a positive
                    // employer ID, the session's employer is updated as well as the database.
                    if (this.userManager.GetLearnerSession().oneFileID.equals(Integer.parseInt(learnerID)) && employerID > 0) {
                        this.userManager.GetLearnerSession().setEmployer(employerID, employerFirstName, employerLastName);
                    }

                    // One progress tick per learner with an ID; a learner whose parse throws gets
                    // none.
                    publishProgress(1);

                }
            }
        }
    }

    /**
     * <b>private void parseClassRoomNodeList(NodeList classroomNodeList, Integer OrganisationID)</b>
     * <p/>
     * This records the list of classrooms from the node in to the local database
     *
     * @param classroomNodeList NodeList object from the classroom element of the server response
     * @param OrganisationID    ID of the centre for which the classroom record is downloaded
     */
    private void parseClassRoomNodeList(NodeList classroomNodeList, Integer OrganisationID) {

        Log.i(TAG, "************************");
        Log.i(TAG, "parseClassRoomNodeList");
        Log.i(TAG, "************************");

        if (classroomNodeList != null && classroomNodeList.getLength() > 0) {
            for (int index = 0; index < classroomNodeList.getLength(); index++) {
                Element el = (Element) classroomNodeList.item(index);
                // Classrooms with no ID are skipped; a non-numeric ID, or a non-numeric MethodID
                // on one of its ClassroomMethod elements, is not caught here and ends the response
                // handling.
                if (!el.getAttribute("ID").equalsIgnoreCase("")) {
                    String classroomID = el.getAttribute("ID");
                    String classroomName = el.getAttribute("Name");

                    this.cDAO.insertOrUpdateClassroom(Integer.parseInt(classroomID), classroomName, OrganisationID, this.userManager.GetUserSession().serverID);
                    // The methods the classroom may use, which the method pickers list
                    NodeList classroomMethods = el.getElementsByTagName("ClassroomMethod");
                    // getElementsByTagName searches every descendant of the classroom element, so
                    // ClassroomMethod elements at any depth below it are linked.
                    for (int m = 0; m < classroomMethods.getLength(); m++) {
                        this.dbHelper.createClassMethod(Integer.parseInt(classroomID), Integer.parseInt(((Element) classroomMethods.item(m)).getAttribute("MethodID")), this.userManager.GetUserSession().serverID);
                    }
                    publishProgress(1);
                }
            }
        }
    }

    /**
     * <b>private void parsePlacementNodeList(NodeList placementNodeList, Integer OrganisationID)</b>
     * <p/>
     * This records the list of placements from the node in to the local database
     *
     * @param placementNodeList NodeList object from the placement element of the server response
     * @param OrganisationID    ID of the centre for which the placement record is downloaded
     */
    @SuppressWarnings("static-access")
    private void parsePlacementNodeList(NodeList placementNodeList, Integer OrganisationID) {

        Log.i(TAG, "************************");
        Log.i(TAG, "parsePlacementNodeList");
        Log.i(TAG, "************************");

        if (placementNodeList != null && placementNodeList.getLength() > 0) {
            for (int index = 0; index < placementNodeList.getLength(); index++) {
                Element el = (Element) placementNodeList.item(index);
                if (!el.getAttribute("ID").equalsIgnoreCase("")) {
                    String placementID = el.getAttribute("ID");
                    String placementName = el.getAttribute("Name");

                    // Placements are keyed by the parsed ID; a non-numeric ID is not caught here,
                    // and the placement name is stored as read.
                    this.cDAO.insertORUpdatePlacement(Integer.parseInt(placementID), placementName, OrganisationID, this.userManager.GetUserSession().serverID);

                    publishProgress(1);
                }
            }
        }
    }

    /**
     * <b>private void parseOutcomesNodeList(NodeList outcomeNodeList, Integer OrganisationID)</b>
     * <p/>
     * This records the list of predefined outcomes from the node in to the local database
     *
     * @param outcomeNodeList NodeList object from the outcome element of the server response
     * @param OrganisationID  ID of the centre for which the outcomes record is downloaded
     */
    @SuppressWarnings("static-access")
    private void parseOutcomesNodeList(NodeList outcomeNodeList, Integer OrganisationID) {

        Log.i(TAG, "************************");
        Log.i(TAG, "parseOutcomesNodeList");
        Log.i(TAG, "************************");

        if (outcomeNodeList != null && outcomeNodeList.getLength() > 0) {
            for (int index = 0; index < outcomeNodeList.getLength(); index++) {
                Element el = (Element) outcomeNodeList.item(index);
                // There is no empty-ID check here, so an Outcome without a numeric ID throws at
                // the parse below and no later step runs for this response.
                String oID = el.getAttribute("ID");
                int outcomeIdInt = Integer.parseInt(oID);
                String outcomeDescription = el.getAttribute("strOutcome");
                // Outcomes are stored per server and centre; note the server ID comes first in
                // this DAO call.
                this.assessmentDAO.insertAssessmentPlanOutcomes(this.userManager.GetUserSession().serverID, outcomeIdInt, OrganisationID, outcomeDescription);

                publishProgress(1);
            }
        }
    }

    /**
     * <b>private void parseContentTypeNodeList(NodeList contentTypeNodeList)</b>
     * <p/>
     * This replaces the server's list of allowed file extensions and their content types in the local database
     *
     * @param contentTypeNodeList NodeList object from the ContentType elements of the server response
     */
    private void parseContentTypeNodeList(NodeList contentTypeNodeList) {
        // The server's extension list replaces the local one: extensions for this server are
        // deleted first, then each ContentType element is inserted, so a response with none clears
        // the list.
        Integer serverID = this.userManager.GetUserSession().serverID;
        this.dbHelper.deleteExtensions(serverID);
        // These elements are neither counted in the progress maximum nor reported as progress.
        for (int index = 0; index < contentTypeNodeList.getLength(); index++) {
            Element el = (Element) contentTypeNodeList.item(index);
            // A missing Extension or Type attribute is passed as an empty string.
            this.dbHelper.insertContentType(el.getAttribute("Extension"), el.getAttribute("Type"), serverID);
        }
    }

    /**
     * <b>private void parseWrittenQuestionFormNodeList(NodeList writtenQuestionsNodeList, Integer OrganisationID)</b>
     * <p/>
     * This records the list of written question forms associated with assessment templates from the node in to the local database
     *
     * @param writtenQuestionsNodeList NodeList object from the written qustion forms element of the server response
     * @param OrganisationID           ID of the centre for which the written question forms are downloaded
     */
    private void parseWrittenQuestionFormNodeList(NodeList writtenQuestionsNodeList, Integer OrganisationID) {

        Log.i(TAG, "************************");
        Log.i(TAG, "parseWrittenQuestionFormNodeList");
        Log.i(TAG, "************************");

        if (writtenQuestionsNodeList != null && writtenQuestionsNodeList.getLength() > 0) {

            // Each form has its own transaction, so forms committed earlier stay committed
            // whatever happens to a later one.
            for (i = 0; i < writtenQuestionsNodeList.getLength(); i++) {
                dbHelper.getDB().beginTransaction();
                // Three InsertHelpers are created per form, for the form row, its question rows
                // and its question-to-criteria rows, all on the same handle inside this form's
                // transaction.
                DatabaseUtils.InsertHelper iHelpWrittenQuestionForm = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "tbl_question_form");
                DatabaseUtils.InsertHelper iHelpQuestionsWithinForm = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "tbl_question");
                DatabaseUtils.InsertHelper iHelpCriteriaWithinQuestion = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "tbl_question_x_criteria");

                Element el = (Element) writtenQuestionsNodeList.item(i);
                try {

                    int formIndex, qIndex;

                    // prepareForReplace makes execute() replace a row that conflicts on a unique
                    // or primary key rather than fail.
                    iHelpWrittenQuestionForm.prepareForReplace();
                    // Column positions are looked up by name before each bind, so these inserts do
                    // not depend on the column order of the tables.
                    formIndex = iHelpWrittenQuestionForm.getColumnIndex("formTitle");
                    iHelpWrittenQuestionForm.bind(formIndex, el.getAttribute("Title"));

                    formIndex = iHelpWrittenQuestionForm.getColumnIndex("formID");
                    iHelpWrittenQuestionForm.bind(formIndex, el.getAttribute("FormID"));

                    formIndex = iHelpWrittenQuestionForm.getColumnIndex("serverID");
                    iHelpWrittenQuestionForm.bind(formIndex, this.userManager.GetUserSession().serverID);

                    iHelpWrittenQuestionForm.execute();
                    iHelpWrittenQuestionForm.close();

                    // Questions are taken from every descendant named Questions; each stores its
                    // own FormID attribute rather than the parent form's.
                    NodeList questionsWithinFormNodeList = el.getElementsByTagName("Questions");

                    if (questionsWithinFormNodeList != null && questionsWithinFormNodeList.getLength() > 0) {

                        for (qIndex = 0; qIndex < questionsWithinFormNodeList.getLength(); qIndex++) {

                            Element el2 = (Element) questionsWithinFormNodeList.item(qIndex);

                            iHelpQuestionsWithinForm.prepareForReplace();

                            formIndex = iHelpQuestionsWithinForm.getColumnIndex("formID");
                            iHelpQuestionsWithinForm.bind(formIndex, el2.getAttribute("FormID"));

                            formIndex = iHelpQuestionsWithinForm.getColumnIndex("questionID");
                            iHelpQuestionsWithinForm.bind(formIndex, el2.getAttribute("QuestionID"));

                            formIndex = iHelpQuestionsWithinForm.getColumnIndex("questionText");
                            iHelpQuestionsWithinForm.bind(formIndex, el2.getAttribute("Question"));

                            formIndex = iHelpQuestionsWithinForm.getColumnIndex("serverID");
                            iHelpQuestionsWithinForm.bind(formIndex, this.userManager.GetUserSession().serverID);

                            iHelpQuestionsWithinForm.execute();

                        }
                        iHelpQuestionsWithinForm.close();
                    }

                    // Criteria are read from anywhere below the form element, and each row stores
                    // its own QuestionID, so a criterion links to a question by that attribute and
                    // not by where it sits in the XML.
                    NodeList criteriaWithinQuestionNodeList = el.getElementsByTagName("Criteria");

                    if (criteriaWithinQuestionNodeList != null && criteriaWithinQuestionNodeList.getLength() > 0) {

                        for (qIndex = 0; qIndex < criteriaWithinQuestionNodeList.getLength(); qIndex++) {

                            Element el3 = (Element) criteriaWithinQuestionNodeList.item(qIndex);
                            iHelpCriteriaWithinQuestion.prepareForReplace();

                            formIndex = iHelpCriteriaWithinQuestion.getColumnIndex("QuestionID");
                            iHelpCriteriaWithinQuestion.bind(formIndex, el3.getAttribute("QuestionID"));

                            formIndex = iHelpCriteriaWithinQuestion.getColumnIndex("RuleID");
                            iHelpCriteriaWithinQuestion.bind(formIndex, el3.getAttribute("RuleID"));

                            formIndex = iHelpCriteriaWithinQuestion.getColumnIndex("serverID");
                            iHelpCriteriaWithinQuestion.bind(formIndex, this.userManager.GetUserSession().serverID);

                            iHelpCriteriaWithinQuestion.execute();

                        }
                        iHelpCriteriaWithinQuestion.close();
                    }

                } catch (NumberFormatException e) {
                    Log.e("DownloadCentreTask", "Error Parsing Template");
                }
                // The bar advances once per form, directly through the callback rather than
                // through publishProgress.
                callback.updateTransferBar(1);

                // The transaction is marked successful even after a caught NumberFormatException,
                // so any rows of this form already written are kept.
                dbHelper.getDB().setTransactionSuccessful();
                dbHelper.getDB().endTransaction();
            }

        }
    }


    /**
     * Records the assessment plan templates, with their tasks, attachments, forms and logs, in to the local database
     */
    private void parseAssessmentPlanTemplateNodeList(NodeList assessmentPlanTemplateNodeList, Integer assessorID, Integer serverID) {

        Log.i(TAG, "************************");
        Log.i(TAG, "parseAssessmentPlanTemplateNodeList");
        Log.i(TAG, "************************");

        // The user's stored plan templates are removed before the new list is read, even when the
        // response has none.
        this.APDAO.removeAssessmentPlanTemplatesForUser(this.userManager.GetUserSession().oneFileID, this.userManager.GetUserSession().serverID);

        if (assessmentPlanTemplateNodeList != null && assessmentPlanTemplateNodeList.getLength() > 0) {

            for (i = 0; i < assessmentPlanTemplateNodeList.getLength(); i++) {

                dbHelper.getDB().beginTransaction();

                // Five InsertHelpers are created per template: the plan row, its task rows, new
                // evidence records, plan-to-evidence links and form rows.
                DatabaseUtils.InsertHelper iHelpAssesmentPlanTemplate = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "assessment_plan_templates");
                DatabaseUtils.InsertHelper iHelpAssesmentPlanTaskTemplate = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "assessment_plan_task_templates");
                DatabaseUtils.InsertHelper iHelpExistingEvidence = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "evidence");
                DatabaseUtils.InsertHelper iHelpAssesmentPlanEvidenceTemplate = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "assessment_plan_evidence_templates");
                DatabaseUtils.InsertHelper iHelperAssessmentPlanTemplateForms = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "assessment_plan_template_forms");

                Element el = (Element) assessmentPlanTemplateNodeList.item(i);

                // A template is written only when no row in assessment_plan_templates has this
                // ActionPlanID as onefile_id; the query ignores server and assessor. A skipped
                // template still gets a progress step and a committed, empty transaction.
                if (assessmentPlanTemplateExists(el.getAttribute("ActionPlanID")) <= 0) {

                    try {
                        iHelpAssesmentPlanTemplate.prepareForReplace();

                        String issues;
                        if (el.getAttribute("Issues") != null) {
                            issues = el.getAttribute("Issues");
                        } else {
                            issues = "";
                        }

                        String feedbackAllLearners;
                        if (el.getAttribute("FeedbackAllLearners") != null) {
                            feedbackAllLearners = el.getAttribute("FeedbackAllLearners");
                        } else {
                            feedbackAllLearners = "";
                        }

                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("title"), el.getAttribute("Title"));
                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("issues_arising"), issues);
                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("server_id"), this.userManager.GetUserSession().serverID);
                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("assessorID"), this.userManager.GetUserSession().oneFileID);
                        // onefile_id holds the server's ActionPlanID; the local row ID returned by
                        // execute() below is a separate key.
                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("onefile_id"), el.getAttribute("ActionPlanID"));
                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("template_name"), el.getAttribute("TemplateName"));
                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("feedback_all_learners"), feedbackAllLearners);

                        String ident;
                        if (el.getAttribute("Ident") != null) {
                            ident = el.getAttribute("Ident");
                        } else {
                            ident = "";
                        }

                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("ident"), ident);
                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("identID"), el.getAttribute("IdentID"));
                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("modeID"), el.getAttribute("ModeID"));

                        // LastUpdated is the local download time as yyyy-MM-dd HH:mm:ss in the
                        // device's default time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();
                        iHelpAssesmentPlanTemplate.bind(iHelpAssesmentPlanTemplate.getColumnIndex("LastUpdated"), dateFormat.format(date));

                        // execute() returns the new row ID, or -1 if the insert failed; narrowed
                        // to int, it becomes localID, the plan_id that ties the tasks and
                        // attachment links to this template.
                        Integer localID = Integer.valueOf((int) iHelpAssesmentPlanTemplate.execute());
                        iHelpAssesmentPlanTemplate.close();

                        // ActionPlanTask elements are taken from anywhere below the template
                        // element.
                        NodeList assessmentPlanTemplateTaskNodeList = el.getElementsByTagName("ActionPlanTask");

                        if (assessmentPlanTemplateTaskNodeList != null && assessmentPlanTemplateTaskNodeList.getLength() > 0) {
                            for (int ix = 0; ix < assessmentPlanTemplateTaskNodeList.getLength(); ix++) {

                                Element el2 = (Element) assessmentPlanTemplateTaskNodeList.item(ix);

                                iHelpAssesmentPlanTaskTemplate.prepareForReplace();
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("onefile_id"), el.getAttribute("ActionPlanTaskID"));
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("plan_id"), localID.intValue());
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("primary_assessment_method"), el2.getAttribute("MethodID"));

                                // Comma-separated unit IDs are stored space-separated with outer
                                // spaces trimmed, e.g. 12,15,20 becomes 12 15 20 and 12,15,
                                // becomes 12 15.
                                String listOfUnits = el2.getAttribute("UnitIDs").replace(",", " ").trim();

                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("selected_units_elements"), listOfUnits);
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("question_bank_id"), el2.getAttribute("MethodFormID"));
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("assessment_template_id"), el2.getAttribute("TemplateID"));
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("evidence_type_id"), el2.getAttribute("EvidenceTypeID"));
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("description"), el2.getAttribute("Description"));
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("unit_out_comes"), el2.getAttribute("UnitOutcomes"));
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("server_id"), this.userManager.GetUserSession().serverID);
                                iHelpAssesmentPlanTaskTemplate.bind(iHelpAssesmentPlanTaskTemplate.getColumnIndex("type_id"), el2.getAttribute("TypeID"));

                                Log.i(TAG, "/// startedBy?: " + el2.getAttribute("StartedBy"));

                                iHelpAssesmentPlanTaskTemplate.execute();

                            }
                            iHelpAssesmentPlanTaskTemplate.close();
                        }

                        NodeList assessmentPlanEvidenceTaskNodeList = el.getElementsByTagName("Attachment");

                        if (assessmentPlanEvidenceTaskNodeList != null && assessmentPlanEvidenceTaskNodeList.getLength() > 0) {
                            for (int index = 0; index < assessmentPlanEvidenceTaskNodeList.getLength(); index++) {
                                Log.i(TAG, "4 parseAssessmentPlanTemplateNodeList");
                                Element el2 = (Element) assessmentPlanEvidenceTaskNodeList.item(index);

                                // Attachments reuse the local evidence record that has the same
                                // EvidenceID; a result of 0 means none exists and a new record is
                                // created.
                                int localEvidenceID = eDAO.checkIfEvidenceRecordAlreadyExists(el2.getAttribute("EvidenceID"));

                                if (localEvidenceID == 0) {

                                    // Type by extension: url or docx gives other, and jpg or png
                                    // in all-lower or all-upper case gives photo. Any other
                                    // extension, such as pdf or Jpg, keeps evidenceType from the
                                    // previous attachment.
                                    if (el2.getAttribute("Extension").equals("url") || el2.getAttribute("Extension").equals("docx")) {
                                        evidenceType = "other";
                                    } else if (el2.getAttribute("Extension").equals("jpg") || el2.getAttribute("Extension").equals("png") || el2.getAttribute("Extension").equals("JPG") || el2.getAttribute("Extension").equals("PNG")) {
                                        evidenceType = "photo";
                                    }

                                    // The new evidence row has learner 0, an empty status, input
                                    // vector and salt, and belongs to the session user on this
                                    // server; only metadata such as title, extension and size is
                                    // written, no file content.
                                    iHelpExistingEvidence.prepareForReplace();
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("fileTitle"), el2.getAttribute("Name").trim());
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("type"), evidenceType);
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("status"), "");
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("learner_ID"), 0);
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("onefileID"), el2.getAttribute("EvidenceID"));
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("serverID"), this.userManager.GetUserSession().serverID);
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("inputVector"), "");
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("salt"), "");
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("userID"), this.userManager.GetUserSession().oneFileID);
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("extension"), el2.getAttribute("Extension"));
                                    iHelpExistingEvidence.bind(iHelpExistingEvidence.getColumnIndex("size_bytes"), el2.getAttribute("Size"));
                                    iHelpExistingEvidence.execute();
                                    iHelpExistingEvidence.close();
                                    // The record is looked up again to get its local ID for the
                                    // link below, rather than using execute()'s return value.
                                    localEvidenceID = eDAO.checkIfEvidenceRecordAlreadyExists(el2.getAttribute("EvidenceID"));
                                }

                                // Every attachment is linked to this template by localID, whether
                                // its evidence record was just created or already existed.
                                iHelpAssesmentPlanEvidenceTemplate.prepareForReplace();
                                iHelpAssesmentPlanEvidenceTemplate.bind(iHelpAssesmentPlanEvidenceTemplate.getColumnIndex("plan_id"), localID.intValue());
                                iHelpAssesmentPlanEvidenceTemplate.bind(iHelpAssesmentPlanEvidenceTemplate.getColumnIndex("evidence_id"), localEvidenceID);
                                iHelpAssesmentPlanEvidenceTemplate.bind(iHelpAssesmentPlanEvidenceTemplate.getColumnIndex("server_id"), this.userManager.GetUserSession().serverID);
                                iHelpAssesmentPlanEvidenceTemplate.execute();
                                iHelpAssesmentPlanEvidenceTemplate.close();
                            }
                        }

                        NodeList assessmentPlanTemplateForms = el.getElementsByTagName("Form");
                        if (assessmentPlanTemplateForms != null && assessmentPlanTemplateForms.getLength() > 0) {
                            for (int f = 0; f < assessmentPlanTemplateForms.getLength(); f++) {
                                Log.i(TAG, "5 parseAssessmentPlanTemplateNodeList");
                                Element el2 = (Element) assessmentPlanTemplateForms.item(f);

                                // A form row is added only when no assessment_plan_template_forms
                                // row has this FormID as form_id; the row stores the template's
                                // server ActionPlanID and -1 as log_id.
                                if (assessmentPlanTemplateFormExists(el2.getAttribute("FormID")) == 0) {
                                    iHelperAssessmentPlanTemplateForms.prepareForReplace();
                                    iHelperAssessmentPlanTemplateForms.bind(iHelperAssessmentPlanTemplateForms.getColumnIndex("assessent_plan_template_id"), el.getAttribute("ActionPlanID"));
                                    iHelperAssessmentPlanTemplateForms.bind(iHelperAssessmentPlanTemplateForms.getColumnIndex("form_id"), el2.getAttribute("ID"));
                                    iHelperAssessmentPlanTemplateForms.bind(iHelperAssessmentPlanTemplateForms.getColumnIndex("log_id"), -1);
                                    iHelperAssessmentPlanTemplateForms.bind(iHelperAssessmentPlanTemplateForms.getColumnIndex("server_id"), this.userManager.GetUserSession().serverID);
                                    iHelperAssessmentPlanTemplateForms.execute();
                                    iHelperAssessmentPlanTemplateForms.close();
                                }
                            }
                        }

                        NodeList assessmentPlanTemplateLogs = el.getElementsByTagName("Log");
                        // Logs are saved with learner ID 0. A non-numeric ActionPlanID throws
                        // before any log is saved; the catch below logs it, and the rows already
                        // written for this template are still committed.
                        parseLogsNodeList(assessmentPlanTemplateLogs, localID, 0, Integer.parseInt(el.getAttribute("ActionPlanID")));

                    } catch (NumberFormatException e) {
                        Log.e("DownloadCentreTask", "Error Parsing Template");
                    }
                }
                // Progress and commit happen for every template, including ones skipped as
                // existing or cut short by a parse error.
                callback.updateTransferBar(1);
                dbHelper.getDB().setTransactionSuccessful();
                dbHelper.getDB().endTransaction();
            }
        }
    }


    /**
     * <b>private void parseAssessmentTemplateNodeList(NodeList assessmentTemplateNodeList, Integer assessorID, Integer serverID)</b>
     * <p/>
     * This records the list of assessment templates from the node in to the local database
     *
     * @param assessmentTemplateNodeList  NodeList object from the assessment templates element of the server response
     * @param assessorID                  ID of the assessor for whom the assessment templates are downloaded
     * @param serverID                    ID of the server the templates belong to
     */
    private void parseAssessmentTemplateNodeList(NodeList assessmentTemplateNodeList, Integer assessorID, Integer serverID) {

        Log.i(TAG, "************************");
        Log.i(TAG, "parseAssessmentTemplateNodeList");
        Log.i(TAG, "************************");


        // All templates for this assessor and server are reset before reading, even when the
        // response has no Template elements.
        this.assessmentDAO.resetAssessmentTemplates(assessorID, serverID);


        if (assessmentTemplateNodeList != null && assessmentTemplateNodeList.getLength() > 0) {
            for (int index = 0; index < assessmentTemplateNodeList.getLength(); index++) {

                // Each template has its own transaction and its own set of three InsertHelpers.
                dbHelper.getDB().beginTransaction();
                DatabaseUtils.InsertHelper iHelpAssesmentTemplate = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "assessment_templates");
                DatabaseUtils.InsertHelper iHelpAssessmentTemplateRules = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "assessment_template_rules");
                DatabaseUtils.InsertHelper iHelpAssesmentTemplateSecondaryMethods = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "assessment_template_secondary_methods");

                Element el = (Element) assessmentTemplateNodeList.item(index);

                // Attributes are read up front as strings; absent ones are empty strings, and only
                // MethodID is parsed before the insert.
                String AssessmentID = el.getAttribute("AssessmentID");
                String Title = el.getAttribute("Title");
                String Date = el.getAttribute("Date");
                String MethodID = el.getAttribute("MethodID");
                String OverrideCriteria = el.getAttribute("OverrideCriteria");
                String TemplateOrganisationID = el.getAttribute("TemplateOrganisationID");
                String TemplateStandardID = el.getAttribute("TemplateStandardID");
                String EvidenceTypeID = el.getAttribute("EvidenceTypeID");
                String TemplateTask = el.getAttribute("TemplateTask");
                String writtenEvdence = el.getAttribute("WrittenEvidence");
                String writtenFeedback = el.getAttribute("WrittenFeedback");

                try {

                    // A template is stored only with a positive MethodID and an EvidenceTypeID of
                    // exactly 1 or 2. Any other type writes nothing but still advances the bar and
                    // commits an empty transaction; a missing MethodID throws and is caught below.
                    if (Integer.parseInt(MethodID) > 0) {
                        if (EvidenceTypeID.equalsIgnoreCase("1")) {
                            // Type 1 templates also store written_evidence and written_feedback;
                            // the type 2 branch below binds the same columns without those two.
                            int assessorIDIndex, serverIndex, assessmentIDIndex, titleIndex, dateIndex, primaryMethodIDIndex, overrideCriteriaIndex, EviIDIndex, centreIDIndex, standardIndex, taskIndex, writtenEvidenceIndex, writtenFeedbackIndex;

                            iHelpAssesmentTemplate.prepareForReplace();

                            assessorIDIndex = iHelpAssesmentTemplate.getColumnIndex("assessor_ID");
                            iHelpAssesmentTemplate.bind(assessorIDIndex, assessorID);

                            serverIndex = iHelpAssesmentTemplate.getColumnIndex("server");
                            iHelpAssesmentTemplate.bind(serverIndex, serverID);

                            assessmentIDIndex = iHelpAssesmentTemplate.getColumnIndex("TemplateID");
                            iHelpAssesmentTemplate.bind(assessmentIDIndex, AssessmentID);

                            titleIndex = iHelpAssesmentTemplate.getColumnIndex("Title");
                            iHelpAssesmentTemplate.bind(titleIndex, Title);

                            dateIndex = iHelpAssesmentTemplate.getColumnIndex("TemplateDate");
                            iHelpAssesmentTemplate.bind(dateIndex, Date);

                            primaryMethodIDIndex = iHelpAssesmentTemplate.getColumnIndex("PrimaryMethodID");
                            iHelpAssesmentTemplate.bind(primaryMethodIDIndex, MethodID);

                            overrideCriteriaIndex = iHelpAssesmentTemplate.getColumnIndex("OverrideCriteria");
                            iHelpAssesmentTemplate.bind(overrideCriteriaIndex, OverrideCriteria);

                            centreIDIndex = iHelpAssesmentTemplate.getColumnIndex("centreID");
                            iHelpAssesmentTemplate.bind(centreIDIndex, TemplateOrganisationID);

                            EviIDIndex = iHelpAssesmentTemplate.getColumnIndex("EvidenceTypeID");
                            iHelpAssesmentTemplate.bind(EviIDIndex, EvidenceTypeID);

                            standardIndex = iHelpAssesmentTemplate.getColumnIndex("standardID");
                            iHelpAssesmentTemplate.bind(standardIndex, TemplateStandardID);

                            taskIndex = iHelpAssesmentTemplate.getColumnIndex("template_task");
                            iHelpAssesmentTemplate.bind(taskIndex, TemplateTask);

                            writtenEvidenceIndex = iHelpAssesmentTemplate.getColumnIndex("written_evidence");
                            iHelpAssesmentTemplate.bind(writtenEvidenceIndex, writtenEvdence);

                            writtenFeedbackIndex = iHelpAssesmentTemplate.getColumnIndex("written_feedback");
                            iHelpAssesmentTemplate.bind(writtenFeedbackIndex, writtenFeedback);

                            iHelpAssesmentTemplate.execute();
                            iHelpAssesmentTemplate.close();

                            // Rule elements anywhere below the template become its rule rows; the
                            // template ID stored with each comes from the rule's own TemplateID
                            // attribute.
                            NodeList assessmentTemplateCriteriaNodeList = el.getElementsByTagName("Rule");

                            if (assessmentTemplateCriteriaNodeList != null && assessmentTemplateCriteriaNodeList.getLength() > 0) {
                                for (int ix = 0; ix < assessmentTemplateCriteriaNodeList.getLength(); ix++) {

                                    Element el2 = (Element) assessmentTemplateCriteriaNodeList.item(ix);

                                    String TemplateID = el2.getAttribute("TemplateID");
                                    String UnitID = el2.getAttribute("UnitID");
                                    String RuleID = el2.getAttribute("RuleID");

                                    iHelpAssessmentTemplateRules.prepareForReplace();
                                    // Rules are bound by position (1 TemplateID, 2 RuleID, 3
                                    // UnitID, 4 server), so they rely on the column order of
                                    // assessment_template_rules. Here TemplateID is parsed to int,
                                    // so a non-numeric one ends this template's processing and
                                    // skips its secondary methods, while the template row stays
                                    // committed.
                                    iHelpAssessmentTemplateRules.bind(1, Integer.parseInt(TemplateID));
                                    iHelpAssessmentTemplateRules.bind(2, RuleID);
                                    iHelpAssessmentTemplateRules.bind(3, UnitID);
                                    iHelpAssessmentTemplateRules.bind(4, serverID);
                                    iHelpAssessmentTemplateRules.execute();
                                }

                                iHelpAssessmentTemplateRules.close();
                            }

                            /* Secondary Methods */
                            NodeList assessmentTemplateSecondaryMethodsNodeList = el.getElementsByTagName("SecondaryMethod");

                            if (assessmentTemplateSecondaryMethodsNodeList != null && assessmentTemplateSecondaryMethodsNodeList.getLength() > 0) {
                                for (int ix = 0; ix < assessmentTemplateSecondaryMethodsNodeList.getLength(); ix++) {
                                    Element el2 = (Element) assessmentTemplateSecondaryMethodsNodeList.item(ix);
                                    String TemplateID = el2.getAttribute("AssessmentID");
                                    String SecondaryMethodID = el2.getAttribute("MethodID");

                                    Log.i(TAG, "Inserting Secondary Method: Template ID:" + TemplateID + " Method ID: " + SecondaryMethodID + "Server: " + Integer.toString(serverID));
                                    iHelpAssesmentTemplateSecondaryMethods.prepareForReplace();
                                    // Secondary methods are also bound by position: the template
                                    // ID from the element's AssessmentID, then its MethodID, then
                                    // the server.
                                    iHelpAssesmentTemplateSecondaryMethods.bind(1, TemplateID);
                                    iHelpAssesmentTemplateSecondaryMethods.bind(2, SecondaryMethodID);
                                    iHelpAssesmentTemplateSecondaryMethods.bind(3, serverID);
                                    iHelpAssesmentTemplateSecondaryMethods.execute();

                                }

                                iHelpAssesmentTemplateSecondaryMethods.close();
                            }

                        } else if (EvidenceTypeID.equalsIgnoreCase("2")) {
                            int assessorIDIndex, serverIndex, assessmentIDIndex, titleIndex, dateIndex, primaryMethodIDIndex, overrideCriteriaIndex, EviIDIndex, centreIDIndex, standardIndex, taskIndex;

                            iHelpAssesmentTemplate.prepareForReplace();

                            assessorIDIndex = iHelpAssesmentTemplate.getColumnIndex("assessor_ID");
                            iHelpAssesmentTemplate.bind(assessorIDIndex, assessorID);

                            serverIndex = iHelpAssesmentTemplate.getColumnIndex("server");
                            iHelpAssesmentTemplate.bind(serverIndex, serverID);

                            assessmentIDIndex = iHelpAssesmentTemplate.getColumnIndex("TemplateID");
                            iHelpAssesmentTemplate.bind(assessmentIDIndex, AssessmentID);

                            titleIndex = iHelpAssesmentTemplate.getColumnIndex("Title");
                            iHelpAssesmentTemplate.bind(titleIndex, Title);

                            dateIndex = iHelpAssesmentTemplate.getColumnIndex("TemplateDate");
                            iHelpAssesmentTemplate.bind(dateIndex, Date);

                            primaryMethodIDIndex = iHelpAssesmentTemplate.getColumnIndex("PrimaryMethodID");
                            iHelpAssesmentTemplate.bind(primaryMethodIDIndex, MethodID);

                            overrideCriteriaIndex = iHelpAssesmentTemplate.getColumnIndex("OverrideCriteria");
                            iHelpAssesmentTemplate.bind(overrideCriteriaIndex, OverrideCriteria);

                            EviIDIndex = iHelpAssesmentTemplate.getColumnIndex("EvidenceTypeID");
                            iHelpAssesmentTemplate.bind(EviIDIndex, EvidenceTypeID);

                            centreIDIndex = iHelpAssesmentTemplate.getColumnIndex("centreID");
                            iHelpAssesmentTemplate.bind(centreIDIndex, TemplateOrganisationID);

                            standardIndex = iHelpAssesmentTemplate.getColumnIndex("standardID");
                            iHelpAssesmentTemplate.bind(standardIndex, TemplateStandardID);

                            taskIndex = iHelpAssesmentTemplate.getColumnIndex("template_task");
                            iHelpAssesmentTemplate.bind(taskIndex, TemplateTask);
                            iHelpAssesmentTemplate.execute();
                            iHelpAssesmentTemplate.close();

                            NodeList assessmentTemplateCriteriaNodeList = el.getElementsByTagName("Rule");

                            if (assessmentTemplateCriteriaNodeList != null && assessmentTemplateCriteriaNodeList.getLength() > 0) {
                                for (int ix = 0; ix < assessmentTemplateCriteriaNodeList.getLength(); ix++) {

                                    Element el2 = (Element) assessmentTemplateCriteriaNodeList.item(ix);

                                    String TemplateID = el2.getAttribute("TemplateID");
                                    String UnitID = el2.getAttribute("UnitID");
                                    String RuleID = el2.getAttribute("RuleID");

                                    iHelpAssessmentTemplateRules.prepareForReplace();
                                    // In this branch TemplateID is bound as a string, so the rule
                                    // loop cannot throw a parse error.
                                    iHelpAssessmentTemplateRules.bind(1, TemplateID);
                                    iHelpAssessmentTemplateRules.bind(2, RuleID);
                                    iHelpAssessmentTemplateRules.bind(3, UnitID);
                                    iHelpAssessmentTemplateRules.bind(4, serverID);
                                    iHelpAssessmentTemplateRules.execute();
                                }
                                iHelpAssessmentTemplateRules.close();
                            }

                            /* Secondary Methods */
                            NodeList assessmentTemplateSecondaryMethodsNodeList = el.getElementsByTagName("SecondaryMethod");

                            if (assessmentTemplateSecondaryMethodsNodeList != null && assessmentTemplateSecondaryMethodsNodeList.getLength() > 0) {
                                for (int ix = 0; ix < assessmentTemplateSecondaryMethodsNodeList.getLength(); ix++) {
                                    Element el2 = (Element) assessmentTemplateSecondaryMethodsNodeList.item(ix);
                                    String TemplateID = el2.getAttribute("AssessmentID");
                                    String SecondaryMethodID = el2.getAttribute("MethodID");

                                    Log.i(TAG, "Insterting Secondary Method: Template ID:" + TemplateID + " Method ID: " + SecondaryMethodID + "Server: " + Integer.toString(serverID));
                                    iHelpAssesmentTemplateSecondaryMethods.prepareForReplace();
                                    iHelpAssesmentTemplateSecondaryMethods.bind(1, TemplateID);
                                    iHelpAssesmentTemplateSecondaryMethods.bind(2, SecondaryMethodID);
                                    iHelpAssesmentTemplateSecondaryMethods.bind(3, serverID);
                                    iHelpAssesmentTemplateSecondaryMethods.execute();

                                }

                                iHelpAssesmentTemplateSecondaryMethods.close();
                            }
                        }
                    }

                } catch (NumberFormatException e) {
                    Log.e("DownloadCentreTask", "Error Parsing Template");
                }
                // As in the other template parsers, the bar advances and the transaction commits
                // for every template, stored or not.
                callback.updateTransferBar(1);
                dbHelper.getDB().setTransactionSuccessful();
                dbHelper.getDB().endTransaction();
            }
        }
    }

    /**
     * <b>private void handleResponse(HttpResponse response)</b>
     * <p/>
     * This handles the response from the Server request call
     *
     * @param response The server response
     */
    private void handleResponse(HttpResponse response) {

        Log.i(TAG, "************************");
        Log.i(TAG, "handleResponse");
        Log.i(TAG, "************************");

        // The session's server and user IDs tag the debug and error rows written while handling
        // this response.
        Integer serverID = this.userManager.GetUserSession().serverID;
        Integer userID = this.userManager.GetUserSession().oneFileID;
        String status = "downloading centre settings" + " - " + String.valueOf(response.getStatusLine());

        dbHelper.logDebug(userID, serverID, status, NomadConstants.LOGGING_DEBUG_LEVEL_1);

        if (response != null) {

            try {
                InputStream ins = response.getEntity().getContent();
                StringWriter writer = new StringWriter();
                // The whole body is read into a string as UTF-8 and turned back into UTF-8 bytes,
                // so the XML is parsed from memory after the stream is fully read.
                IOUtils.copy(ins, writer, "UTF-8");
                String responseString = writer.toString();

                byte[] bytes = responseString.getBytes("UTF-8");

                String errorMessage = "downloading centre" + ", Response :" + responseString;
                // The full response body is written to the debug log with user ID 0.
                dbHelper.logDebug(0, serverID, errorMessage, NomadConstants.LOGGING_DEBUG_LEVEL_1);

                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Element docEle = db.parse(new ByteArrayInputStream(bytes)).getDocumentElement();

                // One tick once the document has parsed, before the progress maximum is set.
                publishProgress(1);

                NodeList LoginNodeList = docEle.getElementsByTagName("Login");
                // Only the first Login element is checked; a response with none makes el null, and
                // the resulting exception is reported as error code 3 by the catch below.
                Element el = (Element) LoginNodeList.item(0);
                // Any Result other than Successful or Learner counts as a failed authentication.
                if (!el.getAttribute("Result").equals("Successful") && !el.getAttribute("Result").equals("Learner")) {
                    AutoLogin autoLogin = new AutoLogin(callback.getAppContext(), this.userManager.GetUserSession().serverID);
                    serverID = this.userManager.GetUserSession().serverID;
                    // autoLogIn() runs before the counter is checked. Each accepted re-login
                    // increments retryCounter and re-posts through callWS, which calls this method
                    // again. If re-login fails or five retries have been made, the callback gets
                    // error code 7 and an error row is logged.
                    if (autoLogin.autoLogIn() && retryCounter < 5) {
                        retryCounter++;

                        status = "downloading centre settings" + " - retrying: " + String.valueOf(retryCounter);
                        dbHelper.logDebug(userID, serverID, status, NomadConstants.LOGGING_DEBUG_LEVEL_1);

                        // The recursive call handles the new response fully, including its own
                        // errors, and nothing more runs here after it returns.
                        callWS();

                    } else {
                        callback.errorOccurred(7, "Unable To Authenticate, Please Log Out and Back Into Nomad");

                        String error = "downloading centre settings" + " - unable to authenticate";
                        dbHelper.logError(userID, serverID, 0, error);

                    }
                } else if (this.userManager == null) {
                    this.userManager = localStorage.userManager;
                } else {
                    // Each list holds every element with that exact tag name anywhere in the
                    // document, at any depth, not only direct children of the root.
                    NodeList organisationNodeList = docEle.getElementsByTagName("Organisation");
                    NodeList MethodNodeList = docEle.getElementsByTagName("Method");
                    NodeList EntryNodeList = docEle.getElementsByTagName("Entry");
                    NodeList learnersNodeList = docEle.getElementsByTagName("Learner");
                    NodeList classroomNodeList = docEle.getElementsByTagName("Classroom");
                    NodeList placementNodeList = docEle.getElementsByTagName("Placement");
                    NodeList OutcomeNodeList = docEle.getElementsByTagName("Outcome");
                    NodeList assessmentTemplateNodeList = docEle.getElementsByTagName("Template");
                    NodeList assessmentPlanTemplateNodeList = docEle.getElementsByTagName("AssessmentPlanTemplate");
                    NodeList writtenQuestionFormNodeList = docEle.getElementsByTagName("WrittenQuestionForm");
                    NodeList contentTypeNodeList = docEle.getElementsByTagName("ContentType");

                    // The progress maximum is the sum of these list sizes, including the Login and
                    // Entry elements but not ContentType. For example, 1 Organisation, 10 Methods,
                    // 20 Learners, 1 Login and nothing else give 32.
                    Integer progMax = organisationNodeList.getLength() + MethodNodeList.getLength() + learnersNodeList.getLength() + classroomNodeList.getLength() + placementNodeList.getLength() + LoginNodeList.getLength() + assessmentTemplateNodeList.getLength() + assessmentPlanTemplateNodeList.getLength() + EntryNodeList.getLength() + writtenQuestionFormNodeList.getLength() + OutcomeNodeList.getLength();
                    // onProgressUpdate ignores -1, so this publishes no visible step.
                    publishProgress(-1);
                    callback.updateTransferBarMaxValue(progMax);
                    // Organisation settings go first because the centre ID they return is passed
                    // to every later step; with no usable Organisation element it is 0.
                    int OrganisationID = processOrganisationNodeList(organisationNodeList);
                    parseEntryNodeList(EntryNodeList, OrganisationID);

                    parseMethodNodeList(MethodNodeList, OrganisationID);
                    parseLearnerNodeList(learnersNodeList, OrganisationID);
                    parseClassRoomNodeList(classroomNodeList, OrganisationID);
                    parsePlacementNodeList(placementNodeList, OrganisationID);
                    parseOutcomesNodeList(OutcomeNodeList, OrganisationID);
                    parseWrittenQuestionFormNodeList(writtenQuestionFormNodeList, OrganisationID);
                    parseContentTypeNodeList(contentTypeNodeList);

                    // Only assessor sessions store assessment and plan templates; for other users
                    // those lists are read but not used, and the templates already stored stay as
                    // they are.
                    if (this.userManager.GetUserSession().userType == User.ASSESSOR) {
                        parseAssessmentTemplateNodeList(assessmentTemplateNodeList, this.userManager.GetUserSession().oneFileID, this.userManager.GetUserSession().serverID);
                        parseAssessmentPlanTemplateNodeList(assessmentPlanTemplateNodeList, this.userManager.GetUserSession().oneFileID, this.userManager.GetUserSession().serverID);
                    }
                }
            } catch (NumberFormatException e) {
                // Any exception reaching here is printed and reported as error code 3. This includes a
                // NumberFormatException from a parse step that has no catch of its own. The
                // remaining steps are skipped, rows already written stay, and the task still
                // completes, so onPostExecute moves the sync on.
                e.printStackTrace();
                callback.errorOccurred(3, e.getLocalizedMessage());
            } catch (IllegalStateException e) {
                e.printStackTrace();
                callback.errorOccurred(3, e.getLocalizedMessage());
            } catch (IOException e) {
                e.printStackTrace();
                callback.errorOccurred(3, e.getLocalizedMessage());
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                callback.errorOccurred(3, e.getLocalizedMessage());
            } catch (SAXException e) {
                e.printStackTrace();
                callback.errorOccurred(3, e.getLocalizedMessage());
            } catch (Exception e) {
                e.printStackTrace();
                callback.errorOccurred(3, e.getLocalizedMessage());
            }
        } else {
            String msg = "downloading centre settings, Response : NULL, " + "StatusCode:" + response.getStatusLine().getStatusCode() + "ReasonPhrase:" + response.getStatusLine().getReasonPhrase();
            dbHelper.logError(0, this.userManager.GetUserSession().serverID, 0, msg);
        }
    }

    /**
     * <b>private void callWS() throws ClientProtocolException, IOException</b>
     * <p/>
     * This makes the Web service/server request call
     *
     * @throws ClientProtocolException
     * @throws IOException
     */
    private void callWS() throws ClientProtocolException, IOException {
        // onProgressUpdate shows no step for -1; each 1 advances the bar once, once before the
        // body is set and once after the response arrives.
        publishProgress(-1);
        HttpPost httppost = new HttpPost(serviceURL);
        publishProgress(1);
        // The parameters are form-encoded as UTF-8 into the POST body.
        httppost.setEntity(new UrlEncodedFormEntity(getParameters(), "UTF-8"));

        // The shared connection from ConnectionFactory runs the request synchronously on the
        // background thread; protocol and IO errors propagate to the caller.
        HttpResponse response = ConnectionFactory.getConnection().execute(httppost);
        publishProgress(1);
        // handleResponse may call callWS again for a retry, so this pair can nest up to five extra
        // levels.
        handleResponse(response);
    }

    /**
     * <b>private List<NameValuePair> getParameters()</b>
     * <p/>
     * This creates the POST request parameters
     *
     * @return A list of NameValuePair object containing the request parameters
     */
    private List<NameValuePair> getParameters() {
        List<NameValuePair> qparams = new ArrayList<NameValuePair>(2);
        // A missing stored UserID is sent as -1 and a missing AccessToken as null; the Profile
        // command is sent with an empty Parameters value.
        qparams.add(new BasicNameValuePair("UserID", shared.getInt("UserID", -1) + ""));
        qparams.add(new BasicNameValuePair("AccessToken", shared.getString("AccessToken", null)));
        qparams.add(new BasicNameValuePair("Command", "Profile"));
        qparams.add(new BasicNameValuePair("Parameters", ""));

        return qparams;
    }

    /**
     * <b>public String doInBackground(Context... params)</b>
     * <p/>
     * This makes the Server request from a background thread
     *
     * @param params Not used
     * @return An empty string on completion
     */
    @Override
    protected String doInBackground(Context... params) {
        // Exceptions from sending a request, including one sent for a retry, are reported here as
        // error code 3; parse errors are already handled inside handleResponse.
        try {

            callWS();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            callback.errorOccurred(3, e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.errorOccurred(3, e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            callback.errorOccurred(3, e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            callback.errorOccurred(3, e.getLocalizedMessage());
        }

        // The empty result carries nothing; outcomes reach the caller only through the callback.
        return "";
    }

    /**
     * <b>protected void onPreExecute()</b>
     * <p/>
     * This method is called before the doInBackground() method is called
     */
    @Override
    protected void onPreExecute() {
        Log.i(TAG, "onPreExecute()");
        super.onPreExecute();
    }

    /**
     * <b>protected void onProgressUpdate(Integer... values) </b>
     * <p/>
     * This method is called as the various elements in the server response is parsed into the local database
     *
     * @param values -1 is ignored; any other value increments the transfer bar by 1
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // -1 marks no step. A null value, or any other value, 0 or 5 included, advances the bar by
        // exactly one, not by the value given.
        if (values[0] == null || values[0] != -1) {
            callback.updateTransferBar(1);
        }
    }

    /**
     * <b>protected void onCancelled()</b>
     * <p/>
     * This method updates the UI when a running thread is cancelled
     */
    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancellation, so the next sync item
        // is not started from here.
        super.onCancelled();
        callback.updatePercentField("Cancelled!");
        callback.updatePercentFieldTextColor(Color.RED);
    }

    /**
     * <b>protected void onPostExecute(String result)</b>
     * <p/>
     * This method is executed after the doInBackground() method has completed
     * <p/>
     * It calls Sync the next item to be downloaded or uploaded
     *
     * @param result The result of doInBackground(), an empty string
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // doInBackground catches its errors, so this runs after a failed download too and the sync
        // queue moves on.
        callback.syncNextItemCallBack();
    }


    /**
     * Saves the logs attached to an assessment plan template
     *
     * @param nodeList   NodeList of the log elements
     * @param localID    Local ID of the saved assessment plan template
     * @param learnerID  ID of the learner the logs are saved for
     * @param templateID ID of the assessment plan template on the server
     */
    private void parseLogsNodeList(NodeList nodeList, Integer localID, Integer learnerID, Integer templateID) {
        // One LogXMLData per Log element; a slot stays null when its FormID is not positive.
        LogXMLData[] logList = new LogXMLData[nodeList.getLength()];

        if (nodeList != null && nodeList.getLength() > 0) {
            for (int j = 0; j < nodeList.getLength(); j++) {
                Element logEle = (Element) nodeList.item(j);
                logList[j] = new LogXMLData();
                // FormID serves as both log ID and form ID. A non-numeric FormID or TypeID throws
                // to the template parser's catch, so the remaining logs of that template are not
                // saved.
                logList[j].setLogID(Integer.parseInt(logEle.getAttribute("FormID")));
                if (logList[j].getLogID() > 0) {
                    // The template's server ID is set as both the local ID and the action plan ID
                    // of the log.
                    logList[j].setLocalID(templateID);
                    logList[j].setFormID(Integer.parseInt(logEle.getAttribute("FormID")));
                    logList[j].setTypeID(Integer.parseInt(logEle.getAttribute("TypeID")));
                    logList[j].setServerID(userManager.GetUserSession().serverID);
                    logList[j].setActionPlanId(templateID);
                    logList[j].setName(logEle.getAttribute("Name"));
                    try {
                        // The whole Log element with its children is stored as XML text; if
                        // serialising fails the log is still saved without it.
                        logList[j].setXMLCode(serializeXlm(logEle));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each log is saved against the assessment_plan_template_forms table and its
                    // assessent_plan_template_id column, with the learner ID given by the caller.
                    AssessmentPlansDAO DAO = new AssessmentPlansDAO(callback.getAppContext());
                    DAO.saveLogs(logList[j], learnerID, userManager.GetUserSession().oneFileID, userManager.GetUserSession().serverID,
                            "assessment_plan_template_forms", "assessent_plan_template_id");
                }
            }

        }
    }

    /**
     * Serialises an element and its subtree with an identity Transformer into a byte buffer, then
     * decodes the bytes with the platform default charset, which on Android is UTF-8.
     */
    private String serializeXlm(Element Mg) throws Exception {
        // DOM to String
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(buffer);
        DOMSource source = new DOMSource(Mg);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(source, result);

        byte[] byteArray = buffer.toByteArray();
        return new String(byteArray);

    }

    /**
     * Returns the number of assessment_plan_templates rows with this onefile_id across all servers
     * and assessors; the caller treats any count above 0 as already present.
     */
    private Integer assessmentPlanTemplateExists(String onefileID) {

        String[] params = {onefileID};

        String assessmentPlantemplateQuery = "SELECT * FROM assessment_plan_templates WHERE onefile_id = ?";
        Cursor cursor = dbHelper.getDB().rawQuery(assessmentPlantemplateQuery, params);
        Integer count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Returns the number of assessment_plan_template_forms rows with this form_id, whatever their
     * template or server; 0 means the form is new.
     */
    private Integer assessmentPlanTemplateFormExists(String formID) {

        String[] params = {formID};

        String assessmentPlanTemplateQuery = "SELECT * FROM assessment_plan_template_forms WHERE form_id = ?";

        Cursor cursor = dbHelper.getDB().rawQuery(assessmentPlanTemplateQuery, params);
        Integer count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Replaces the custom terminology of one centre: deletes its rows, inserts one key and value
     * row per Entry element, then reloads the singleton from the stored rows.
     */
    private void parseEntryNodeList(NodeList entriesNodeList, Integer organisationID) {

        // The delete runs even when the response has no Entry elements, which leaves the centre
        // with no stored terms.
        String deleteTerminologyStatement = "DELETE FROM terminology WHERE centerID = ?";
        SQLiteStatement sqlStatement = dbHelper.getDB().compileStatement(deleteTerminologyStatement);
        sqlStatement.bindLong(1, organisationID);
        sqlStatement.execute();
        sqlStatement.close();

        // Each insert is compiled and run on its own with no surrounding transaction, so each row
        // is committed separately; a missing Key or Value is bound as an empty string.
        for (int x = 0; x < entriesNodeList.getLength(); x++) {

            String insertIntoTerminology ="INSERT INTO terminology (key, value, centerID) VALUES (?, ?, ?)";
            sqlStatement = dbHelper.getDB().compileStatement(insertIntoTerminology);

            Element entryElement = (Element) entriesNodeList.item(x);

            sqlStatement.bindString(1, entryElement.getAttribute("Key"));
            sqlStatement.bindString(2, entryElement.getAttribute("Value"));
            // When no usable Organisation was found, the terms are stored under centre 0.
            sqlStatement.bindLong(3, organisationID);

            sqlStatement.execute();
            sqlStatement.close();
        }

        // The reload runs after all inserts so the singleton reads the new terms, using the
        // context passed to the constructor.
        terminology.setUpTerminology(context, organisationID);

    }
}
