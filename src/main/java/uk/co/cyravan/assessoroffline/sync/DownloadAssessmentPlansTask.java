/*
 * Downloads the user's assessment plans and their tasks, visits, attachments, forms and logs from
 * the server's Process web service on a background thread, and writes them to the local database.
 * doInBackground calls callWS, which posts a GetAssessmentPlans command built from shared
 * preferences and the session. handleResponse then parses the XML reply. When the Login element
 * reports success, the parse methods write rows through the DAOs and SQLCipher insert helpers;
 * each plan's local row ID is kept in the localID field so that its child rows can point at it. A
 * rejected login triggers an auto-login and a nested call of callWS, for at most five re-requests,
 * and setDate switches the request to a logs-only update for one learner.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sqlcipher.DatabaseUtils;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.assessment.formlog.LearnerForms;
import uk.co.cyravan.assessoroffline.assessment.plans.ActionPlanTasks;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentPlan;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.AssessmentPlansDAO;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.formsAndLogs.FormXMLData;
import uk.co.cyravan.assessoroffline.formsAndLogs.LogXMLData;
import uk.co.cyravan.assessoroffline.login.AutoLogin;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.ws.ConnectionFactory;

/**
 * The Context arguments given to execute are not read; every context this task uses comes from
 * callback.getAppContext().
 */
public class DownloadAssessmentPlansTask extends AsyncTask<Context,Integer,String>
{
    /**
     * Tag for most log lines in this class; a few calls pass a literal tag instead.
     */
    private final String TAG = "DownloadAssessmentPlanTask";
    private UserManager userManager;
    private SyncTaskCallback callback;

    private String domain;
    private String serviceURL;
    /**
     * Shown in the percent field once the request has been sent; nothing in this class assigns it,
     * so it stays empty.
     */
    private String Title = "";
    /**
     * Does most of the writes (plans, tasks, forms, logs, learner forms) and the lookups for
     * existing reviews, evidence and plan links.
     */
    private AssessmentPlansDAO DAO;
    private LearnerDAO LearnerDAO;
    private AssessmentPlan assessPlan;
    private HttpClient httpclient = null;
    /**
     * serverID starts as the constructor argument and picks the domain. It is later overwritten
     * with the session server ID on a failed login and with the user's centre ID in
     * parseAssessPlanNodeList. localID stays -1 until a plan is stored, and newLocalID holds the
     * row ID of the last inserted visit.
     */
    private Integer serverID, localID = -1, newLocalID = 0;
    /**
     * Rebuilt by each parseLogsNodeList call, one slot per Log element.
     */
    private LogXMLData [] logList;
    /**
     * Rebuilt by parseFormNodeList; slots for forms whose ID is not positive stay null.
     */
    private FormXMLData [] formList;
    /**
     * Null means a full plan download; any other value makes the request a logs update for that
     * date, and plan parsing is skipped.
     */
    private String getLogDate;
    /**
     * A single instance is reused for every task, so a value set for one task stays in place for
     * the next task unless that task overwrites it.
     */
    private ActionPlanTasks APT;
    private SharedPreferences  shared;
    private OneFileDbAdapter dbHelper;
    /**
     * doInBackground sets this to true once callWS returns, whether the download succeeded or
     * reported an error.
     */
    private Boolean finished = false;
    /**
     * Counts auto-login retries across nested callWS calls in this task instance; it is never
     * reset.
     */
    private Integer retryCounter = 0;



    /**
     * Only logs and defers to AsyncTask; all setup happens in the constructor.
     */
    @Override
    protected void onPreExecute()
    {
        Log.i("DownloadAssessmentPlanTask","onPreExecute()");
        super.onPreExecute();

    }

    /**
     * Runs on the background thread: it opens the connection, posts the request and passes the
     * response to handleResponse. It maps transport failures to callback error code 3. It is also
     * called again from inside handleResponse after an auto-login, so one run can nest several
     * requests.
     */
    protected void callWS() {
        Log.i("DownloadAssessmentPlanTask","Starting background run.");
        boolean closeReader = false;
        BufferedReader in = null;
        try {
            //**Request Code**//
            setUpConnection();
            // setUpConnection has to come first, because httpclient stays null until it runs.
            HttpPost httppost = setUpParameters("GetAssessmentPlans");
            HttpResponse response = httpclient.execute(httppost);


            //** Response Code **//

            dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());

            // Runs after the request returns and before parsing, so the label updates even when
            // the reply later fails to parse.
            callback.updatePercentField(Title);


            // handleResponse runs synchronously here, so every database write has finished before
            // callWS returns.
            this.handleResponse(response);

        } catch (ClientProtocolException e) {
            // ClientProtocolException and UnsupportedEncodingException are subclasses of
            // IOException, so their handlers must come before the IOException one; these two
            // report "Unexpected Error" rather than "offline".
            callback.errorOccurred(3,"Unexpected Error");
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            callback.errorOccurred(3,"Unexpected Error");
            e.printStackTrace();
        } catch (IOException e) {
            // Any other I/O failure, including failure to connect, is reported to the user as the
            // device being offline.
            callback.errorOccurred(3,"Device is not online");
            e.printStackTrace();
        } finally {
            if (closeReader) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.i(TAG, "" + e.toString());
                }
            }
        }
    }

    /**
     * Returns an empty string that onPostExecute hands to the superclass; the useful results are
     * the database rows and the localID field.
     */
    @Override
    protected String doInBackground(Context... params) {

        // callWS does all the work on this worker thread; progress reaches the UI only through
        // publishProgress.
        Log.i(TAG, "Starting background run.");
        callWS();

        // The flag is set after all nested retries have returned, so isFinished reports completion
        // of the whole chain.
        finished = true;
        return "";
    }

    /**
     * Builds the form fields for the POST: UserID and AccessToken from shared preferences, the
     * command name, and a Parameters XML fragment carrying the device's ANDROID_ID. With a log
     * date set, the fragment becomes <Parameters DeviceID="X" AssessmentPlanDate="D"
     * LearnerID="N"/>, where N is the learner session's oneFileID.
     */
    private HttpPost setUpParameters(String Command)
    {
        Hashtable<String, String> httpPostParams = new Hashtable<>();

        // A missing preference is sent as the text "-1".
        httpPostParams.put("UserID", shared.getInt("UserID", -1) + "");
        // A missing token is sent as an empty string.
        httpPostParams.put("AccessToken", shared.getString("AccessToken", ""));

        //Additional Parameters here
        String deviceID = "DeviceID=\"" + Settings.Secure.getString(callback.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "\"";
        // Hashtable rejects null keys and values, so every value put here must be non-null.
        httpPostParams.put("Command", Command);


        // This branch reads GetLearnerSession, so a log-date request needs an active learner
        // session.
        if (getLogDate != null)
        {
            // The trailing space inside this string separates it from the LearnerID attribute that
            // is appended directly after it.
            String planDate = "AssessmentPlanDate=\"" + getLogDate + "\" ";
            String learnerID= "LearnerID=\"" + userManager.GetLearnerSession().oneFileID + "\"";
            httpPostParams.put("Parameters", "<Parameters " + deviceID + " " + planDate + learnerID + "/>");
        }
        else
        {
            httpPostParams.put("Parameters", "<Parameters " + deviceID + "/>");
        }


        // NomadUtility turns the field table into an HttpPost aimed at serviceURL.
        return NomadUtility.createHttpRequest(NomadConstants.COMMAND, serviceURL, httpPostParams);
    }

    /**
     * Each publishProgress call advances the transfer bar by one step, whatever positive value it
     * carries; a value of -1 is ignored.
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
        // The null test has to come first, because comparing a null Integer with -1 unboxes it and
        // would throw.
        if(values[0] == null || values[0] != -1)
        {
            callback.updateTransferBar(1);
        }
    }

    /**
     * AsyncTask calls this on the UI thread instead of onPostExecute after a cancel, so a
     * cancelled task does not call syncNextItemCallBack.
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        callback.updatePercentField("Cancelled!");
        callback.updatePercentFieldTextColor(Color.RED);

        // For a logs update the plan ID is cleared, so getLocalID reports no plan after the
        // cancel.
        if (getLogDate != null)
        {
            localID = -1;
        }
    }


    //Just calls the next item in the service.
    @Override
    protected void onPostExecute(String result)
    { super.onPostExecute(result);
        // This runs for completed runs, including ones that reported an error through
        // errorOccurred, so the sync sequence moves on either way.
        callback.syncNextItemCallBack();
    }

    /**
     * Reads the body as a UTF-8 string, logs it, parses it into a DOM and checks the first Login
     * element. If the login was accepted, it sizes the progress bar and runs the parse methods in
     * order: plans (full downloads only), then learner forms, then top-level forms. Parse and I/O
     * failures are reported as error code 3.
     */
    private void handleResponse(HttpResponse response)
    {
        Log.i("", "DownloadAssessmentPlansToOnefile - handleResponse: " );
        String status = "downloading assessment plans - " + String.valueOf(response.getStatusLine());

        // The status line is logged at debug level 1 before the body is read.
        dbHelper.logDebug(0, userManager.GetUserSession().serverID, status, NomadConstants.LOGGING_DEBUG_LEVEL_1);

        if(response != null)
        {
            try
            {
                InputStream inputStream = response.getEntity().getContent();
                StringWriter writer = new StringWriter();
                // The entity content is a stream that can be read only once, so the body is copied
                // into a string, which is used for both the debug log and the parse.
                IOUtils.copy(inputStream, writer, "UTF-8");
                String responseString = writer.toString();
                // The string is encoded back to UTF-8 bytes because the DOM parser is fed from a
                // byte stream.
                byte[] stringBytes = responseString.getBytes("UTF-8");


                // This local serverID shadows the field and is used only for logging in this
                // method.
                Integer serverID = userManager.GetUserSession().serverID;
                Integer userID =  userManager.GetUserSession().oneFileID;
                String errorMessage = "downloading assessment plan, Response :" + responseString;
                // The whole response body goes into the debug log, so large replies produce large
                // log rows.
                dbHelper.logDebug(0, serverID , errorMessage, NomadConstants.LOGGING_DEBUG_LEVEL_1);

                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // Entity references are kept as reference nodes rather than replaced by their
                // text.
                docFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuild = docFactory.newDocumentBuilder();
                Document doc = docBuild.parse(new ByteArrayInputStream(stringBytes));

                if( doc != null)
                {
                    Element docEle = doc.getDocumentElement();
                    // This first tick counts the Login node, matching the loginNodeList term in
                    // progMax.
                    publishProgress(1);
                    // Start by extracting the (Current User) user information
                    NodeList loginNodeList = docEle.getElementsByTagName("Login");
                    // A reply with no Login element does nothing further and reports no error.
                    if(loginNodeList.getLength() > 0)
                    {
                        Element el = (Element)loginNodeList.item(0);
                        // Only "Successful" and "Learner" go on to parsing; any other Result
                        // value, including an empty one, takes the auto-login branch.
                        if( el.getAttribute("Result").equals("Successful") || el.getAttribute("Result").equals("Learner"))
                        {
                            // parse Current user information first
                            Integer UserID = processLoginNodeList(loginNodeList);
                            // processLoginNodeList returns 0 when UserID cannot be parsed, so only
                            // a literal "-1" from the server stops the parse here.
                            if(UserID != -1)
                            {
                                // getElementsByTagName matches at any depth, so these lists
                                // include elements from anywhere in the reply.
                                NodeList assessmentPlansNodeList = docEle.getElementsByTagName("AssessmentPlan");
                                NodeList learnerForms = docEle.getElementsByTagName("LearnerForm");

                                XPathFactory factory = XPathFactory.newInstance();
                                XPath xpath = factory.newXPath();
                                // The path matches only Form elements under a Forms element under
                                // Data, so Form children of a plan are not in this list;
                                // parseAssossicatedForms handles those.
                                XPathExpression expr = xpath.compile("//Data/Forms/Form");
                                NodeList formNodeList = (NodeList) expr.evaluate(docEle, XPathConstants.NODESET);


                                // The bar's maximum is the sum of the four node counts: for
                                // example, 1 login, 2 forms, 3 plans and 4 learner forms give 10.
                                // Skipped items with non-positive IDs publish no tick, so the bar
                                // can stop short of this maximum.
                                Integer progMax = loginNodeList.getLength() + formNodeList.getLength() + assessmentPlansNodeList.getLength() + learnerForms.getLength() ;
                                callback.updateTransferBarMaxValue(progMax);

                                // In a logs update, plans and their children are not parsed; only
                                // learner forms and top-level forms are written.
                                if (getLogDate == null) //Parse assessment plans if not a just logs update request
                                {
                                    // parse AssessmentPlan information
                                    parseAssessPlanNodeList(assessmentPlansNodeList, UserID);
                                }

                                    // Runs in both modes, before the forms, and after the plans
                                    // when plans are parsed.
                                    parseLearnerForms(learnerForms);

                                // parse Forms information
                                parseFormNodeList(formNodeList,UserID, userManager.GetUserSession().serverID);
                            }
                        }
                        else
                        {
                            //Another auto-logon attempt........
                            AutoLogin autoLogin = new AutoLogin(callback.getAppContext(), userManager.GetUserSession().serverID);
                            // The field is reset to the session server, undoing the centre ID that
                            // parseAssessPlanNodeList may have stored in it.
                            serverID = userManager.GetUserSession().serverID;

                            // autoLogIn runs before the counter is checked, so a login attempt is
                            // made even after five retries. The re-request happens only while
                            // retryCounter is below 5, and the new reply is handled inside this
                            // call.
                            if(autoLogin.autoLogIn() && this.retryCounter < 5)
                            {
                                this.retryCounter ++;
                                // userID here comes from the session, not from the rejected reply.
                                dbHelper.logDebug(userID,serverID,"downloading assessment plans - retrying: " + retryCounter,NomadConstants.LOGGING_DEBUG_LEVEL_1);
                                //run again
                                this.callWS();
                            }
                            else
                            {
                                // Code 7 is kept apart from the generic code 3 so the callback can
                                // show the authentication message.
                                callback.errorOccurred(7,"Unable To Authenticate, Please Log Out and Back Into Nomad");
                                dbHelper.logError(userID,serverID,0,"downloading assessment plans - unable To Authenticate");
                            }
                        }//close off failed login check
                    }
                }
            }
            catch(IllegalStateException e)
            {
                // IllegalStateException can come from getContent when the entity has already been
                // consumed.
                callback.errorOccurred(3,"Unexpected Error");
                e.printStackTrace();
            }
            catch (IOException e)
            {
                callback.errorOccurred(3,"Unexpected Error");
                e.printStackTrace();
            }
            catch (ParserConfigurationException e)
            {
                callback.errorOccurred(3,"Unexpected Error");
                e.printStackTrace();
            }
            catch (SAXException e)
            {
                callback.errorOccurred(3,"Unexpected Error");
                e.printStackTrace();
            } catch (XPathExpressionException e) {
                callback.errorOccurred(3,"Unexpected Error");
                e.printStackTrace();
            }
        }
        else
        {
            dbHelper.logError(0, userManager.GetUserSession().serverID,0, "downloading assessment plans, Response : NULL, StatusCode:" + response.getStatusLine().getStatusCode() + "ReasonPhrase:"  + response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Walks every Login element and returns the UserID parsed from the last one that held a
     * number. If none did, it returns 0. For example, UserID="42" returns 42 and prints "42: First
     * Last" to standard output.
     */
    private Integer processLoginNodeList(NodeList organisationNodeList)
    {
        Integer loginID = 0;

        if(organisationNodeList != null && organisationNodeList.getLength()>0)
        {
            for(int i=0;i < organisationNodeList.getLength();i++)
            {
                Element el = (Element)organisationNodeList.item(i);
                try
                {
                    // A value that cannot be parsed leaves loginID at the value from the previous
                    // element, or 0 for the first.
                    loginID = Integer.parseInt(el.getAttribute("UserID"));
                }
                catch (Exception e)
                {
                    // do nothing UserID is not an integer
                }

                // A number that is zero or negative is still returned, but the name is not
                // printed.
                if(loginID > 0)
                {
                    try
                    {
                        String firstName = el.getAttribute("FirstName");
                        String lastName = el.getAttribute("LastName");

                        System.out.println(loginID + ": " + firstName + " " +lastName);

                    }
                    catch(NumberFormatException e)
                    {
                        Log.e(TAG, "An organsiational setting could not be parsed to an integer. All settings for this organisation are being set to 0.");
                    }
                }
            }
        }
        return  loginID;
    }


    /**
     * Stores each AssessmentPlan element as a local plan, creating or linking its visit, then
     * writes its tasks, attachments, associated forms and logs against the plan's local ID. A
     * single AssessmentPlan object is reused for every element, so optional values set for one
     * plan stay in place when a later plan leaves them out. These values are VisitTypeID,
     * OutcomeID and the feedback IDs.
     */
    private void parseAssessPlanNodeList(NodeList AssessPlanNodeList, Integer UserID )
    {
        Integer UserOrganisationID = userManager.GetUserSession().centreID;
        // The serverID field now holds the centre ID, and the learner lookup during visit creation
        // passes it as its server argument.
        serverID = UserOrganisationID;

        Log.i(TAG, "/////// parseAssessPlanNodeList");
        assessPlan = new AssessmentPlan(dbHelper);

        if(AssessPlanNodeList != null && AssessPlanNodeList.getLength()>0)
        {
            for(int i=0;i < AssessPlanNodeList.getLength();i++)
            {
                Element el = (Element)AssessPlanNodeList.item(i);
                // ActionPlanID is parsed outside the try block below, so a non-numeric value is
                // not caught by its handlers.
                assessPlan.setOneFileID(Integer.parseInt(el.getAttribute("ActionPlanID")));

                // The child lists are taken before validation and match at any depth inside this
                // plan element.
                NodeList taskNodeList = el.getElementsByTagName("ActionPlanTask");
                NodeList attachmentNodeList = el.getElementsByTagName("Attachment");
                NodeList formNodeList = el.getElementsByTagName("Form");
                NodeList logNodeList = el.getElementsByTagName("Log");

                // A plan whose ID is not positive is skipped without a progress tick.
                if(assessPlan.getOneFileID() > 0 )
                {
                    try
                    {
                        assessPlan.setTitle(el.getAttribute("Title"));
                        assessPlan.setLearnerID(Integer.parseInt(el.getAttribute("LearnerID")));
                        assessPlan.setAssessorID(UserID);

                        assessPlan.setLearnerFeedback(el.getAttribute("LearnerFeedback"));
                        assessPlan.setAssessorFeedback(el.getAttribute("AssessorFeedback"));
                        assessPlan.setIssuesArising(el.getAttribute("Issues"));


                        // getAttribute returns an empty string for a missing attribute, so the
                        // empty test is what skips absent values.
                        if (el.getAttribute("VisitTypeID") != null && !el.getAttribute("VisitTypeID").equals(""))
                            assessPlan.setVisitType(Integer.parseInt(el.getAttribute("VisitTypeID")));

                        if (el.getAttribute("OutcomeID") != null && !el.getAttribute("OutcomeID").equals("")) {
                            Log.i(TAG, "/////// outcome id from web is: " + Integer.parseInt(el.getAttribute("OutcomeID")));
                            assessPlan.setOutcomeSelected(Integer.parseInt(el.getAttribute("OutcomeID")));
                        }

                        assessPlan.setLearnerName(el.getAttribute("LearnerName"));
                        assessPlan.setAssessorName(el.getAttribute("AssessorName"));

                        String tempAssessorFeedback = el.getAttribute("AssessorFeedbackID");
                        if (tempAssessorFeedback != null && !tempAssessorFeedback.equals(""))
                            assessPlan.setAssessorFeedbackID(Integer.parseInt(el.getAttribute("AssessorFeedbackID")));

                        String tempLearnerFeedback = el.getAttribute("LearnerFeedbackID");
                        if (tempLearnerFeedback != null && !tempLearnerFeedback.equals(""))
                            assessPlan.setLearnerFeedbackID(Integer.parseInt(el.getAttribute("LearnerFeedbackID")));

                        assessPlan.setServerID(userManager.GetUserSession().serverID);
                        // convertToDate returns null for an empty or malformed value, so any of
                        // these four dates can be stored as null.
                        assessPlan.setPlannedDate(convertToDate(el.getAttribute("datAssessmentPlan")));
                        assessPlan.setNextPlanDate(convertToDate(el.getAttribute("datNextAssessmentPlan")));

                        assessPlan.setAssessorSignedDate(convertToDate(el.getAttribute("datAssessorSign")));
                        assessPlan.setLearnerSignedDate(convertToDate(el.getAttribute("datLearnerSign")));

                        assessPlan.setAssessorSignature(el.getAttribute("AssessorSignature"));
                        assessPlan.setLearnerSignature(el.getAttribute("LearnerSignature"));

                        //mode

                        assessPlan.setModeID(Integer.parseInt(el.getAttribute("ModeID")));
                        Log.i(TAG, "/// MODEIDFOOL: " + el.getAttribute("ModeID"));

                        //Check if a local visit exists for this plan
                        AssessmentDAO DAO2 = new AssessmentDAO(callback.getAppContext());
                        // A non-numeric VisitID throws NumberFormatException, which the handler
                        // below catches, and the whole plan is skipped.
                        Cursor localVisit = DAO2.getLocalVisitID(Integer.parseInt(el.getAttribute("VisitID")));
                        // 0 means no local visit is linked; it is also the result when several
                        // local visits match.
                        assessPlan.setMobileVisitID(0);


                        // Exactly one matching row links the plan to that row's _id.
                        if (localVisit.getCount() > 0) //If local visit exists:
                        {
                            if (localVisit.getCount() == 1) //And only 1:
                            {
                                localVisit.moveToFirst();
                                Integer localVisitID = localVisit.getInt(localVisit.getColumnIndex("_id"));

                                Log.i(TAG, "/// SETTING MOBILEVISIT ID AS LOCAL ID: " + localVisitID);
                                assessPlan.setMobileVisitID(localVisitID);//Set as that one as the first option
                            }

                            //if >1 local particular plan can't be matched, either way it will be unassigned and need assigning.
                            localVisit.close();
                        }
                        else if (localVisit.getCount() == 0) //If a local visit doesn't exist, create one
                        {
                            // The cursor is closed before the visit inserts, since only its row
                            // count was needed.
                            localVisit.close();
                            //SetContentValues for db
                            NodeList visitNodeList = el.getElementsByTagName("Visit");
                            // The insert helper has to be closed whether or not an insert throws,
                            // which is why the loop sits in a try/finally.
                            DatabaseUtils.InsertHelper iHelpVisit = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "tbl_visits");

                            try {
                            // Each Visit element writes one row, and the plan ends up linked to
                            // the last one written.
                            if (visitNodeList != null && visitNodeList.getLength() > 0)
                            {
                                for (int visitIndex = 0; visitIndex < visitNodeList.getLength(); visitIndex++) {
                                    Element el2 = (Element) visitNodeList.item(visitIndex);

                                    Integer mobileReviewID = 0;
                                    // A positive server ReviewID is mapped to the local review
                                    // row; otherwise the visit stores review 0.
                                    if (Integer.valueOf(Integer.parseInt(el2.getAttribute("ReviewID"))) > 0)
                                        mobileReviewID = DAO.getLocalReviewID(el2.getAttribute("ReviewID"));

                                    //For setting the organisationID column in Visit Table
                                    Integer organisationID = UserOrganisationID;
                                    Integer learnerID = Integer.parseInt(el2.getAttribute("LearnerID"));


                                    //If the visit details has a learner related to it, then use that learner's org
                                    if (learnerID > 0) {
                                        // The learner's own centre replaces the user's centre when
                                        // the learner is known locally.
                                        Learner currentLearner = LearnerDAO.getLearnerFromOneFileID(learnerID,serverID);

                                        if (currentLearner != null)
                                            organisationID = currentLearner.centreID;
                                    }

                                    // prepareForReplace makes the next execute an INSERT OR
                                    // REPLACE, so a row that clashes on a unique key is replaced
                                    // rather than rejected.
                                    iHelpVisit.prepareForReplace();
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("visit_id"), el2.getAttribute("VisitID"));
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("mobile_review_id"), mobileReviewID);
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("assessor_id"), el2.getAttribute("AssessorID"));
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("learner_id"), el2.getAttribute("LearnerID"));
                                    // The last three characters are cut off before reformatting,
                                    // so text in the form yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd
                                    // HH:mm and is then written as dd/MM/yyyy HH:mm. A value
                                    // shorter than three characters throws
                                    // StringIndexOutOfBoundsException, which skips the plan.
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("datFrom"), convertDate(el2.getAttribute("DateFrom").substring(0, el2.getAttribute("DateFrom").length() - 3)));
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("datTo"), convertDate(el2.getAttribute("DateTo").substring(0, el2.getAttribute("DateTo").length() - 3)));
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("strLocation"), el2.getAttribute("Location"));
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("visitTypeId"), el2.getAttribute("VisitTypeID"));
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("strTitle"), el2.getAttribute("VisitType"));
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("bitSMSReminder"), el2.getAttribute("SMSReminder"));
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("organisationID"), organisationID);
                                    iHelpVisit.bind(iHelpVisit.getColumnIndex("bitAutoGenerated"), 0);


                                    // execute returns the new row ID as a long, or -1 on failure,
                                    // and it is cast to int here.
                                    newLocalID = (int) iHelpVisit.execute();

                                    Log.i(TAG, "/// newLocalID: " + newLocalID);

                                    assessPlan.setMobileVisitID(newLocalID);

                                }
                            }
                            } finally {
                                iHelpVisit.close();
                            }

                        }

                        // The plan's local row ID is kept in the field so that the child parsers
                        // below, and getLocalID, can use it.
                        localID = DAO.insertOrUpdateAssessmentPlan(assessPlan);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, "Error parsing parseAssessPlanNodeList! " + e.getMessage());
                        // The skipped plan still publishes a tick, so the bar counts it as
                        // processed.
                        publishProgress(1);
                        continue;
                    }
                    catch(StringIndexOutOfBoundsException e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, "Error parsing parseAssessPlanNodeList! " + e.getMessage());
                        publishProgress(1);
                        continue;
                    }

                    // These run only when the try block above stored the plan, and then use that
                    // plan's local ID.
                    parseTasks(taskNodeList, UserID, localID);
                    // The learner is passed so that newly created evidence rows are filed under
                    // the plan's learner.
                    parseAttachmentsNodeList(attachmentNodeList, UserID, assessPlan.getLearnerID());
                    // Forms are linked on the plan's server ID, which was set from the session
                    // earlier.
                    parseAssossicatedForms(formNodeList, localID, assessPlan.getServerID());
                    parseLogsNodeList(logNodeList,UserID, localID, assessPlan.getServerID(), assessPlan.getLearnerID());

                    // One tick is published for each plan that was stored.
                    publishProgress(1);
                }
            }
        }
    }

    /**
     * Reformats text from yyyy-MM-dd HH:mm into dd/MM/yyyy HH:mm using the default locale. New
     * formatters are built on each call.
     */
    public String convertDate(String dateToConvert)
    {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat DesiredFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        Date date =null;

        try {
            // On a parse failure the stack trace is printed and date stays null before formatting.
            date = sourceFormat.parse(dateToConvert);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        String convertedDate = DesiredFormat.format(date);
        return convertedDate;
    }

    /**
     * Links each Form element of a plan, by its server ID attribute, to the plan's local row on
     * the given server. A non-numeric ID is not caught here.
     */
    private void parseAssossicatedForms(NodeList formNodeList,Integer localID, Integer serverID)
    {
        if(formNodeList != null && formNodeList.getLength()>0)
        {
            for(int i=0;i < formNodeList.getLength();i++)
            {
                Element el = (Element)formNodeList.item(i);


                DAO.assignAssessmentPlanForm(Integer.parseInt(el.getAttribute("ID")),localID, serverID);
            }
        }
    }



    /**
     * Writes each ActionPlanTask element as a task row whose ActionPlanID is the local plan ID,
     * not the server one. A task with a malformed number is logged and skipped, and the remaining
     * tasks are still written.
     */
    private void parseTasks(NodeList tasksAndFtrAssess, Integer UserID, Integer localID)
    {
        Log.i(TAG, "///// NUMBER OF TASKS INC FPA: " + tasksAndFtrAssess.getLength());

        APT = new ActionPlanTasks();

        if(tasksAndFtrAssess != null && tasksAndFtrAssess.getLength()>0)
        {
            for(int i=0;i < tasksAndFtrAssess.getLength();i++)
            {
                Element el = (Element)tasksAndFtrAssess.item(i);
                // This parse sits outside the try, so a non-numeric MethodID is not caught by the
                // handler below; the same value is set again inside the try.
                APT.setMethodID(Integer.parseInt(el.getAttribute("MethodID")));

                try
                {

                    APT.setActionPlanTaskID(Integer.parseInt(el.getAttribute("ActionPlanTaskID")));
                    APT.setActionPlanID(localID);
                    APT.setEvidenceTypeID(Integer.parseInt(el.getAttribute("EvidenceTypeID")));

                    APT.setMethodID(Integer.parseInt(el.getAttribute("MethodID")));
                    APT.setMethodFormID(Integer.parseInt(el.getAttribute("MethodFormID")));
                    APT.setTypeID(Integer.parseInt(el.getAttribute("TypeID")));

                    Log.i(TAG, "/// APT.getTypeID(): " + APT.getTypeID());

                    // Only types 3 and 4 carry dates and StartedBy. The first ten characters keep
                    // the yyyy-MM-dd part, and a shorter value throws
                    // StringIndexOutOfBoundsException, which this catch does not handle.
                    if (APT.getTypeID() == 3 || APT.getTypeID() == 4) {
                        APT.setStartDate(el.getAttribute("DateStart").substring(0, 10));
                        APT.setDueDate(el.getAttribute("DateDue").substring(0, 10));
                        APT.setStartedBy(Integer.parseInt(el.getAttribute("StartedBy")));
                    }

                    // TemplateStandardID is read only for assessor sessions; for other users the
                    // value left from an earlier task stays.
                    if(userManager.GetUserSession().userType == User.ASSESSOR)
                    {
                        APT.setTemplateStandardID(Integer.parseInt(el.getAttribute("TemplateStandardID")));
                    }

                    APT.setUnitOutComes(el.getAttribute("UnitOutcomes"));
                    APT.setDescription(el.getAttribute("Description"));
                    APT.setUnitIDs(el.getAttribute("UnitIDs"));
                    APT.setElementIDs(el.getAttribute("ElementIDs"));
                    // The server comes from the intLoginServer preference, defaulting to 0, rather
                    // than from the session.
                    APT.setServerID(shared.getInt("intLoginServer", 0));

                    APT.setTemplateID(Integer.parseInt(el.getAttribute("TemplateID")));

                    DAO.insertOrUpdateActionPlanTasks(APT);
                }
                catch(NumberFormatException e)
                {
                    // Only this task is skipped; the loop goes on with the next one.
                    Log.e(TAG, "///// Error parsing parsePlannedAssessAndTasks!");
                }
            }
        }
    }

    /**
     * Returns null rather than throwing for empty or malformed input. "HH" reads hours as 0–23.
     */
    private Date convertToDate(String stringDate)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date convertedDate = null;
        try
        {
            convertedDate = dateFormat.parse(stringDate);
            dateFormat.format(convertedDate);
        }catch (Exception e)
        {
            Log.e(TAG, "Parse assessPlanDate Exception: " + e.getStackTrace());
        }
        return convertedDate;
    }

    /**
     * Builds one LearnerForms entry per LearnerForm element, pairing learner and form IDs with the
     * login server, and publishes a tick for each. It then writes the whole array in one DAO call
     * for the current user and user type. A non-numeric ID throws out of the loop before anything
     * is written.
     */
    public void parseLearnerForms(NodeList learnerFormsNodeList)
    {
        LearnerForms[] learnerFormList = new LearnerForms[learnerFormsNodeList.getLength()];

        if(learnerFormsNodeList != null && learnerFormsNodeList.getLength()>0)
        {
            for(int x=0; x < learnerFormsNodeList.getLength(); x++)
            {
                Element el = (Element)learnerFormsNodeList.item(x);

                learnerFormList[x] = new LearnerForms(Integer.parseInt(el.getAttribute("LearnerID")) ,Integer.parseInt(el.getAttribute("ID")), shared.getInt("intLoginServer",0));
                publishProgress(1);
            }

            DAO.insertOrUpdateLearnerForms(learnerFormList, "learner_forms", userManager.GetUserSession().oneFileID, userManager.GetUserSession().userType);
        }
    }

    /**
     * Saves each top-level Form element with a positive ID, storing its title, server and optional
     * persistData together with the element serialized back to XML text. If serialization throws,
     * the form is still saved without XML code.
     */
    private void parseFormNodeList(NodeList formNodeList, Integer UserID, Integer serverID)
    {
        formList = new FormXMLData[formNodeList.getLength()];

        if(formNodeList != null && formNodeList.getLength()>0)
        {
            for(int i=0;i < formNodeList.getLength();i++)
            {
                Element el = (Element)formNodeList.item(i);
                formList[i] = new FormXMLData();
                formList[i].setFormID(Integer.parseInt(el.getAttribute("ID")) );

                if(formList[i].getFormID() > 0 )
                {
                    formList[i].setFormTitle(el.getAttribute("Text"));
                    formList[i].setServerID(userManager.GetUserSession().serverID);
                    // persistData is set only when present; otherwise the FormXMLData default
                    // stays.
                    if (el.getAttribute("persistData") != null && !el.getAttribute("persistData").equals(""))
                        formList[i].setPersistData(Integer.parseInt(el.getAttribute("persistData")));

                    try {
                        formList[i].setXMLCode(serializeXlm(el));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The tick comes before the save, so the bar advances even if saveForm then
                    // throws.
                    publishProgress(1);

                    DAO.saveForm(formList[i]);
                }
            }
        }
    }

    /**
     * For each Attachment element, it reuses the local evidence row that matches EvidenceID, or
     * inserts a new one. It then links that row to the plan held in the localID field, if it is
     * not linked already. Both insert helpers are created and closed once per attachment.
     */
    private void parseAttachmentsNodeList(NodeList nodeList, Integer UserID, Integer learnerID)
    {
        if(nodeList != null && nodeList.getLength()>0)
        {
            for(int i= 0;i < nodeList.getLength();i++) {

                DatabaseUtils.InsertHelper iHelpEvidence = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "evidence");
                DatabaseUtils.InsertHelper iHelpAssessmentPlanEvidence = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "assessment_plan_evidence");

                Element el = (Element) nodeList.item(i);
                Integer localEvidenceID = DAO.evidenceExists(Integer.parseInt(el.getAttribute("EvidenceID")));
                // Null means no local evidence row exists yet for this server EvidenceID.
                if (localEvidenceID == null) {
                    iHelpEvidence.prepareForReplace();
                    iHelpEvidence.bind(iHelpEvidence.getColumnIndex("fileTitle"), el.getAttribute("Name"));
                    iHelpEvidence.bind(iHelpEvidence.getColumnIndex("type"), EvidenceDAO.getEvidenceTypeFromString(el.getAttribute("Extension")));
                    // New evidence rows are stored with status "online", together with the plan's
                    // learner and the session's server and user.
                    iHelpEvidence.bind(iHelpEvidence.getColumnIndex("status"), "online");
                    iHelpEvidence.bind(iHelpEvidence.getColumnIndex("learner_ID"), learnerID);
                    iHelpEvidence.bind(iHelpEvidence.getColumnIndex("onefileID"), el.getAttribute("EvidenceID"));
                    iHelpEvidence.bind(iHelpEvidence.getColumnIndex("serverID"), userManager.GetUserSession().serverID);
                    iHelpEvidence.bind(iHelpEvidence.getColumnIndex("userID"), userManager.GetUserSession().oneFileID);
                    iHelpEvidence.bind(iHelpEvidence.getColumnIndex("extension"), el.getAttribute("Extension"));
                    iHelpEvidence.bind(iHelpEvidence.getColumnIndex("size_bytes"), el.getAttribute("Size"));

                    // The new row ID becomes the evidence ID used for the plan link below.
                    localEvidenceID = (int) iHelpEvidence.execute();

                }

                // The link check uses the field localID, which was set just before this method is
                // called for the current plan.
                if (!DAO.evidenceExistsInPlan(localID, localEvidenceID, userManager.GetUserSession().serverID)) {
                    iHelpAssessmentPlanEvidence.prepareForReplace();
                    iHelpAssessmentPlanEvidence.bind(iHelpAssessmentPlanEvidence.getColumnIndex("plan_id"), localID);
                    iHelpAssessmentPlanEvidence.bind(iHelpAssessmentPlanEvidence.getColumnIndex("evidence_id"), localEvidenceID);
                    iHelpAssessmentPlanEvidence.bind(iHelpAssessmentPlanEvidence.getColumnIndex("server_id"), userManager.GetUserSession().serverID);

                    iHelpAssessmentPlanEvidence.execute();
                }

                // Closing here, at the end of each iteration, means every attachment gets fresh
                // helpers.
                iHelpAssessmentPlanEvidence.close();
                iHelpEvidence.close();
            }
        }

    }

    /**
     * Saves each Log element of a plan as an XML log row in the action_plan_forms table, keyed by
     * the assessment_plan_id column with the plan's local ID. The FormID attribute serves as both
     * the log ID and the form ID, and entries whose FormID is not positive are skipped and left
     * null in logList.
     */
    private void parseLogsNodeList(NodeList nodeList,Integer loginID, Integer localID, Integer serverID, Integer learnerID)
    {
        logList = new LogXMLData[nodeList.getLength()];

        if(nodeList != null && nodeList.getLength()>0)
        {
            for(int i= 0;i < nodeList.getLength();i++) {
                Element el = (Element) nodeList.item(i);
                logList[i] = new LogXMLData();
                logList[i].setLogID(Integer.parseInt(el.getAttribute("FormID")) );

                if(logList[i].getLogID() > 0 )
                {
                    logList[i].setLocalID(localID);
                    logList[i].setFormID(Integer.parseInt(el.getAttribute("FormID")) );
                    logList[i].setTypeID(Integer.parseInt(el.getAttribute("TypeID")) );
                    logList[i].setServerID(serverID);
                    logList[i].setActionPlanId(localID);
                    logList[i].setName(el.getAttribute("Name"));

                    try {
                        logList[i].setXMLCode(serializeXlm(el));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // loginID here is the user ID taken from the Login element, passed through
                    // from parseAssessPlanNodeList.
                    DAO.saveLogs(logList[i], learnerID, loginID, serverID, "action_plan_forms", "assessment_plan_id");
                }
            }
        }
    }

    /**
     * Uses a default identity Transformer to write the element and its children as XML text. The
     * bytes are decoded with the platform default charset.
     */
    private String serializeXlm(Element element) throws Exception
    {
        ByteArrayOutputStream objectBuffer = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(objectBuffer);
        DOMSource source = new DOMSource(element);
        TransformerFactory.newInstance().newTransformer().transform(source, result);
        return new String(objectBuffer.toByteArray());
    }

    private void setUpConnection()
    {
        // The client comes from ConnectionFactory; this class does not close it.
        httpclient = ConnectionFactory.getConnection();
    }

    // Configure this class to download logs from the date passed in
    public void setDate(String date)
    {
        // Must be called before execute, since setUpParameters and handleResponse read it on the
        // background thread.
        getLogDate = date;
    }

    public Integer getLocalID()
    {
        // It is -1 before any plan is stored or after a cancelled logs update; after a full run it
        // holds the local ID of the last plan stored.
        return this.localID;
    }

    public Boolean isFinished()
    {
        return finished;
    }
    public void setFinished(Boolean val)
    {
        // Lets the caller clear or set the flag that doInBackground sets when it ends.
        finished = val;
    }

    /**
     * Resolves the service URL from the given server's domain and creates the DAOs and preference
     * access. The callback is used here for its context before the field is assigned.
     */
    public DownloadAssessmentPlansTask(SyncTaskCallback callback, AppStorage localStorage, UserManager userManager, Integer ServerID)
    {

        // Setup variables needed for NomadUtility createHttpRequest function
        this.userManager = userManager;
        this.serverID = ServerID;
        this.dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
        this.domain =  dbHelper.getServerDomainFromServerID(serverID);
        // A domain D gives the endpoint D/nomad.asmx/Process, which setUpParameters passes to
        // createHttpRequest.
        this.serviceURL = this.domain + "/nomad.asmx/Process";
        DAO = new AssessmentPlansDAO(callback.getAppContext());
        LearnerDAO = new LearnerDAO(callback.getAppContext());
        this.callback = callback;
        shared = PreferenceManager.getDefaultSharedPreferences(callback.getAppContext());
    }
}
