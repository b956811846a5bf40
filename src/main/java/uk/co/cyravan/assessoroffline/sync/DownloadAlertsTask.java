/*
 * Downloads the signed-in user's alerts from the server's Process web service and replaces the
 * local copies of tasks, messages and announcements. The task runs as an AsyncTask: doInBackground
 * calls callWS, which posts a UserGetAlerts command with the stored UserID and AccessToken, then
 * parses the XML reply into a DOM document. If the Login element reports a failed result, it tries
 * an automatic login and calls itself again, up to five times. On success it stores alert counts,
 * deletes the user's old rows, and inserts the new ones in one transaction. Progress goes to the
 * callback's transfer bar, and onPostExecute starts the next queued sync item.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sqlcipher.DatabaseUtils;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.login.AutoLogin;
import uk.co.cyravan.assessoroffline.ws.MySSLSocketFactory;

/**
 * The Context parameter is not read; everything the task needs comes from the constructor, and
 * doInBackground always returns the same string.
 */
public class DownloadAlertsTask extends AsyncTask<Context, Integer, String>{

    private String TAG = "DownloadProgressTask";

    /**
     * Filled by callWS after a good login and then passed to the parse methods; each count is that
     * list's length and feeds the transfer bar maximum.
     */
    private NodeList taskNodeList;
    private Integer totalTasks;
    private NodeList messageNodeList;
    private Integer totalMessages;
    private NodeList announcementNodeList;
    private Integer totalAnnouncements;

    /**
     * ServerID picks the server domain and tags every stored row and log entry, while OneFileID is
     * the user key passed to the delete, insert and count calls.
     */
    private Integer ServerID;
    private Integer OneFileID;
    private OneFileDbAdapter dbHelper;
    private SyncTaskCallback callback;
    private String domain;
    private String serviceURL;
    private SharedPreferences shared;

    /**
     * Shown in the percent field at the start and in the completion message.
     */
    private String Title = "";
    /**
     * Kept as a field, not a local, so the count carries across the recursive callWS calls made
     * after each automatic login.
     */
    private Integer retryCounter = 0;

    /**
     * Resolves the server domain at construction, so a domain value D gives the endpoint D +
     * "/nomad.asmx/Process" for every attempt this task makes.
     */
    public DownloadAlertsTask(syncAlerts QueuedItem, SyncTaskCallback callback, Integer ServerID, Integer OneFileID, String Domain) {
        this.ServerID = ServerID;
        this.OneFileID = OneFileID;
        dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
        this.callback = callback;
        shared = PreferenceManager.getDefaultSharedPreferences(callback.getAppContext());
        domain = dbHelper.getServerDomainFromServerID(ServerID);
        serviceURL = domain + "/nomad.asmx/Process";
        Title = QueuedItem.Title;
    }


    // Do the long-running work in here
    @Override
    protected String doInBackground(Context... params) {
        // callWS catches its own exceptions, so this returns normally even after a failure, and
        // onPostExecute still runs and moves on to the next item.
        callWS();
        return "COMPLETED!";
    }

    /**
     * Builds a new HTTP client on each call, including each retry, so a retry repeats the whole
     * request, parse and store sequence.
     */
    protected void callWS() {

        BufferedReader in = null;

        try {


            // Show the item title in the percent field
            callback.updatePercentField(Title);


            HttpParams parameters=null;
            SchemeRegistry mySchemeRegistry;

            // Both branches give the same setup: a 30000 ms connection timeout, HTTP/1.1, UTF-8
            // content, plain http on port 80 and https on port 443 with the strict hostname
            // verifier. They differ only in where the SSL socket factory comes from.
            if (Build.VERSION.SDK_INT < 9) {
                // below Gingerbread: use the custom socket factory

                KeyStore trustStore = null;
                SSLSocketFactory sf = null;
                try {
                    trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with null stream and password creates an empty key store of the
                    // default type, which is handed to the custom factory.
                    trustStore.load(null, null);

                    sf = new MySSLSocketFactory(trustStore);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                parameters = new BasicHttpParams();
                parameters.setParameter("http.connection.timeout", 30000);
                HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(parameters, "UTF-8");
                mySchemeRegistry = new SchemeRegistry();
                mySchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                        80));
                mySchemeRegistry.register(new Scheme("https", sf, 443));
            } else {
                // Gingerbread and above
                HostnameVerifier hv = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
                mySchemeRegistry = new SchemeRegistry();
                // Uses the library's shared default SSL factory and sets the strict verifier on
                // it.
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                sf.setHostnameVerifier((X509HostnameVerifier) hv);
                parameters = new BasicHttpParams();
                parameters.setParameter("http.connection.timeout", 30000);
                HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(parameters, "UTF-8");
                mySchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                        80));
                mySchemeRegistry.register(new Scheme("https", sf, 443));

            }


            // The thread-safe manager is given the scheme registry, so the client resolves http
            // and https URLs to the registered ports and factories.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(parameters, mySchemeRegistry);
            HttpClient client = new DefaultHttpClient(ccm, parameters);

            // Each value other than -1 moves the transfer bar forward by one in onProgressUpdate,
            // so these zero calls also advance it.
            publishProgress( 0 );

            publishProgress(0);
            //Prepare the fields - these are the server login details
            HttpPost request = new HttpPost(serviceURL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // Read fresh from preferences on every attempt. A missing token is sent as an empty
            // string, and a missing UserID is sent as "-1".
            String accessToken = shared.getString("AccessToken","");

            nameValuePairs.add(new BasicNameValuePair("UserID", "" + shared.getInt("UserID",-1)));
            nameValuePairs.add(new BasicNameValuePair("AccessToken", accessToken));
            nameValuePairs.add(new BasicNameValuePair("Command", "UserGetAlerts"));
            nameValuePairs.add(new BasicNameValuePair("Parameters", ""));
            // The four pairs are form-encoded into the POST body, and Command selects the server
            // operation.
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // -1 is the only value that onProgressUpdate skips.
            publishProgress( -1 ); // -1 does not advance the transfer bar
            publishProgress(0);

            // Any network failure here is caught at the end of callWS and reported as error code 1
            // with the exception's message.
            HttpResponse response = client.execute(request);

            dbHelper.logDebug(0, ServerID, "downloading alerts - " + response.getStatusLine(),NomadConstants.LOGGING_DEBUG_LEVEL_1);

            //Download the XML file
            InputStream ins = response.getEntity().getContent();
            StringWriter writer = new StringWriter();
            // The whole reply is held as a string so it can be written to the debug log before
            // parsing, and is then turned back into UTF-8 bytes for the DOM parser.
            IOUtils.copy(ins, writer, "UTF-8");
            String responseString = writer.toString();

            //Convert the response into bytes for parsing
            byte[] bytes = responseString.getBytes("UTF-8");

            dbHelper.logDebug(0, ServerID, "downloading alerts, Response :" +responseString,NomadConstants.LOGGING_DEBUG_LEVEL_1);

            publishProgress(0); // send a progress update
            //Parse the response into a Document
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // A reply that is not well-formed XML throws here and goes to the catch block, and no
            // stored data is deleted.
            Document doc = db.parse(new ByteArrayInputStream(bytes));

            publishProgress( -1 ); // -1 does not advance the transfer bar

            //We are looking for the Login node with an attribute we can grab
            NodeList loginNodeList = doc.getElementsByTagName("Login");
            // Only the first Login element is used. A reply without one makes el null, the next
            // line throws, and the catch block reports it as error code 1.
            Element el = (Element) loginNodeList.item(0);
            //The login info is held in an attribute of the Login tag:
            if (!el.getAttribute("Result").equals("Successful") && !el.getAttribute("Result").equals("Learner")) {


                // Any Result other than "Successful" or "Learner" counts as a failed login; a
                // non-numeric UserID attribute throws and goes to the catch block.
                Integer userID = Integer.parseInt(el.getAttribute("UserID"));

                AutoLogin autoLogin = new AutoLogin(callback.getAppContext(), ServerID);
                // autoLogIn runs before the counter check, so it is attempted even when the limit
                // is reached. Counter values 0 to 4 allow a retry, giving at most five retries and
                // six requests in all.
                if ( autoLogin.autoLogIn() && retryCounter < 5) {
                    retryCounter++;
                    dbHelper.logDebug(userID, ServerID, "downloading alerts - retrying: " + retryCounter,NomadConstants.LOGGING_DEBUG_LEVEL_1);
                    // The recursive call does all the work of a successful retry; when it returns,
                    // this call falls through to the end without storing anything itself.
                    callWS();

                } else {

                    // Auto login failed or the retries are used up
                    callback.errorOccurred( 7,"Unable To Authenticate, Please Log Out and Back Into Nomad");
                    // After error code 7 nothing is deleted or stored for this user.
                    dbHelper.logDebug(userID, ServerID, "downloading alerts - Unable To Authenticate: ",NomadConstants.LOGGING_DEBUG_LEVEL_1);


                }

            } else {

                // getElementsByTagName searches the whole document, so Task elements at any depth
                // are counted.
                taskNodeList = doc.getElementsByTagName("Task");
                totalTasks = taskNodeList.getLength();

                publishProgress(0);

                messageNodeList = doc.getElementsByTagName("Message");
                totalMessages = messageNodeList.getLength();

                publishProgress(0);

                announcementNodeList = doc.getElementsByTagName("Announcement");
                totalAnnouncements = announcementNodeList.getLength();

                publishProgress(0);


                // Sets the bar maximum to the number of rows to be inserted; for example 3 tasks,
                // 2 messages and 1 announcement give 6. The parse methods then advance the bar
                // once per row.
                Integer totalNodes = this.totalTasks + this.totalMessages + this.totalAnnouncements;

                publishProgress(0);
                callback.updateTransferBarMaxValue(totalNodes);
                publishProgress(0);


                publishProgress(-1); // -1 does not advance the transfer bar


                // Each Alerts element yields count rows through processAlertCounts before the item
                // rows are replaced.
                NodeList alerts = doc.getElementsByTagName("Alerts");
                if (alerts != null && alerts.getLength() > 0) {

                    for (int i = 0; i < alerts.getLength(); i++) {

                        //Get the i-th element of the node list
                        el = (Element) alerts.item(i);

                        // The three deletes that follow run before the transaction begins, and the
                        // inserts then rebuild the user's rows from this reply.
                        processAlertCounts(el,OneFileID,ServerID);
                    }
                }

                // Delete All Task, Messages and Announcements for the current User,
                // then Re-Download

                dbHelper.deleteAllTasksForUser(OneFileID,ServerID);
                dbHelper.deleteAllAnnouncementsForUser(OneFileID,ServerID);
                dbHelper.deleteAllMessagesForUser(OneFileID,ServerID);

                // Every insert from the three parse methods runs in one transaction, so an
                // exception during parsing leaves none of this reply's rows stored.
                dbHelper.getDB()
                        .beginTransaction();
                try {

                parseTasks(OneFileID, ServerID, taskNodeList);

                parseMessages(OneFileID, ServerID, messageNodeList);

                parseAnnouncements(OneFileID, ServerID, announcementNodeList);

                // Only reached when all three parse methods return normally; endTransaction in the
                // finally block then commits, and otherwise it rolls back.
                dbHelper.getDB()
                        .setTransactionSuccessful();
                } finally {
                dbHelper.getDB()
                        .endTransaction();
                }

                Log.i(TAG,"Finished background run.");

            } // end @ if (login failed )

        }catch (Exception e) {
            e.printStackTrace();
            // Covers network, XML, number-format and database errors alike, with error code 1.
            callback.errorOccurred( 1,e.getLocalizedMessage());

        } finally {
            // in is never assigned in this method, so this block only runs if that changes.
            if (in != null) {
                try {
                    in.close();
                }catch(Exception e){
                    Log.i("login", ""+e.toString());
                }
            }
        }

    }


    /**
     * Writes one row per Announcement element into user_announcements_alerts. Inserts run inside
     * the transaction that callWS opens around the three parse methods.
     */
    private void parseAnnouncements(Integer OneFileID, Integer ServerID, NodeList announcementNodeList) {
        Log.i(TAG,"************************");
        Log.i(TAG,"parseAnnouncements");
        Log.i(TAG,"************************");

        Element el;
        Integer announcementID;
        String title;
        String announcementSummary;
        Integer isHtml;
        String dateAnnouncement;
        String dateExpires;


        // The helper takes the table's column layout from the database, so each bind index below
        // names a table column position.
        DatabaseUtils.InsertHelper iHelpAnnouncements = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "user_announcements_alerts");

                if (announcementNodeList != null && announcementNodeList.getLength() > 0) {

                    for (int i = 0; i < announcementNodeList.getLength(); i++) {

                        //Get the i-th element of the node list
                        el = (Element) announcementNodeList.item(i);

                        // A missing or non-numeric ID or IsHtml throws NumberFormatException,
                        // which ends the whole transaction and is reported by callWS.
                        announcementID = Integer.parseInt(el.getAttribute("ID").toString().trim());
                        title = el.getAttribute("Title").toString();
                        announcementSummary = el.getAttribute("Summary").toString();
                        isHtml = Integer.parseInt(el.getAttribute("IsHtml").toString().trim());
                        dateAnnouncement = el.getAttribute("DateAnnouncement").toString();
                        dateExpires = el.getAttribute("DateExpires").toString();

                        // The regex removes each tag non-greedily, and the two entities are
                        // removed rather than decoded; for example "<p>A&amp;B</p>" becomes "AB".
                        announcementSummary = announcementSummary.replaceAll("\\<.*?>","");
                        announcementSummary = announcementSummary.replaceAll("&nbsp;","");
                        announcementSummary = announcementSummary.replaceAll("&amp;","");
                        // These two patterns match a tab or newline only when it is followed by a
                        // semicolon, so only such pairs are removed.
                        announcementSummary = announcementSummary.replaceAll("\t;","");
                        announcementSummary = announcementSummary.replaceAll("\n;","");

                        // Makes the next execute an insert-or-replace, so a row that clashes with
                        // an existing key replaces it instead of failing.
                        iHelpAnnouncements.prepareForReplace();


                        // Binding starts at index 2, so the first column is left to the database.
                        iHelpAnnouncements.bind(2, OneFileID);
                        iHelpAnnouncements.bind(3, ServerID);
                        iHelpAnnouncements.bind(4, announcementID);
                        iHelpAnnouncements.bind(5, title);
                        iHelpAnnouncements.bind(6, announcementSummary);
                        iHelpAnnouncements.bind(7, isHtml);
                        iHelpAnnouncements.bind(8, dateAnnouncement);
                        iHelpAnnouncements.bind(9, dateExpires);

                        iHelpAnnouncements.execute();

                        // One bar step per stored row, matching the announcements' share of the
                        // maximum set in callWS.
                        publishProgress(1);
                    }
                }

                // Releases the helper's compiled statement; this line is skipped if an insert
                // throws.
                iHelpAnnouncements.close();

    }

    /**
     * Writes one row per Task element into user_tasks_alerts, in the same way as
     * parseAnnouncements but with sender, object, category and date columns.
     */
    private void parseTasks(Integer OneFileID, Integer ServerID, NodeList taskNodeList) {
        Log.i(TAG,"************************");
        Log.i(TAG,"parseTasks");
        Log.i(TAG,"************************");

        Element el;
        Integer taskID;
        Integer senderID;
        String senderName;
        Integer objectID;
        Integer categoryID;
        String category;
        String details;
        String dateSet;
        String dateDue;
        String learnerID;

        // Bind indices 2 to 13 follow the table's column order; index 1 is left unbound as in the
        // other parse methods.
        DatabaseUtils.InsertHelper iHelpTasks = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "user_tasks_alerts");

                if (taskNodeList != null && taskNodeList.getLength() > 0) {

                    for (int i = 0; i < taskNodeList.getLength(); i++) {

                        //Get the i-th element of the node list
                        el = (Element) taskNodeList.item(i);


                        taskID = Integer.parseInt(el.getAttribute("ID").toString().trim());
                        senderID = Integer.parseInt(el.getAttribute("FromUserID").toString().trim());
                        senderName = el.getAttribute("FromUser").toString();
                        objectID = Integer.parseInt(el.getAttribute("ObjectID").toString().trim());
                        categoryID = Integer.parseInt(el.getAttribute("CategoryID").toString().trim());
                        category = el.getAttribute("Category").toString();
                        details = el.getAttribute("Details").toString();
                        dateSet = el.getAttribute("DateSet").toString();
                        dateDue = el.getAttribute("DateDue").toString();
                        learnerID = "";




                        // Html.fromHtml renders the markup to styled text and toString keeps only
                        // the characters, so tags are dropped and entities are decoded.
                        details = Html.fromHtml(details).toString();

                        // The DOM getAttribute returns an empty string rather than null for a
                        // missing attribute, so learnerID ends up empty in that case.
                        if (el.getAttribute("LearnerID") != null) {
                            learnerID = el.getAttribute("LearnerID").toString().trim();
                        }

                        // Replace mode means a task with an existing key overwrites that row.
                        iHelpTasks.prepareForReplace();

                        iHelpTasks.bind(2, OneFileID);
                        iHelpTasks.bind(3, ServerID);
                        iHelpTasks.bind(4, taskID);
                        iHelpTasks.bind(5, senderID);
                        iHelpTasks.bind(6, senderName);
                        iHelpTasks.bind(7, objectID);
                        iHelpTasks.bind(8, categoryID);
                        iHelpTasks.bind(9, category);
                        iHelpTasks.bind(10, details);
                        iHelpTasks.bind(11, dateSet);
                        iHelpTasks.bind(12, dateDue);
                        iHelpTasks.bind(13, learnerID);

                        iHelpTasks.execute();

                        publishProgress(1);

                    }
                }


                iHelpTasks.close();
    }

    /**
     * Writes one row per Message element into user_messages_alerts; subject and message are
     * converted from HTML to plain text before binding.
     */
    private void parseMessages(Integer OneFileID, Integer ServerID, NodeList messageNodeList) {
        Log.i(TAG,"************************");
        Log.i(TAG,"parseMessages");
        Log.i(TAG,"************************");

        Element el;
        Integer messageID;
        Integer senderID;
        String senderName;
        Integer objectID;
        Integer categoryID;
        String category;
        String messageDate;
        String subject;
        String message;
        Integer isHtml;

        // Bind indices 2 to 13 follow the table's column order, with IsHtml last at 13.
        DatabaseUtils.InsertHelper iHelpMessages = new DatabaseUtils.InsertHelper(dbHelper.getDB(), "user_messages_alerts");

                if (messageNodeList != null && messageNodeList.getLength() > 0) {

                    for (int i = 0; i < messageNodeList.getLength(); i++) {

                        //Get the i-th element of the node list
                        el = (Element) messageNodeList.item(i);

                        messageID = Integer.parseInt(el.getAttribute("ID").toString().trim());
                        senderID = Integer.parseInt(el.getAttribute("FromUserID").toString().trim());
                        senderName = el.getAttribute("FromUser").toString();
                        objectID = Integer.parseInt(el.getAttribute("ObjectID").toString().trim());
                        categoryID = Integer.parseInt(el.getAttribute("CategoryID").toString().trim());
                        category = el.getAttribute("Category").toString();
                        messageDate = el.getAttribute("MessageDate").toString();
                        subject = el.getAttribute("Subject").toString();
                        message = el.getAttribute("Message").toString();

                        // The original HTML is not kept, but the IsHtml flag read below is still
                        // stored.
                        subject = Html.fromHtml(subject).toString();
                        message = Html.fromHtml(message).toString();

                        // Parsed after the text conversion; a bad value throws and rolls back the
                        // shared transaction.
                        isHtml = Integer.parseInt(el.getAttribute("IsHtml").toString().trim());

                        // Replace mode lets a repeated message key overwrite the earlier row
                        // instead of raising a constraint error.
                        iHelpMessages.prepareForReplace();

                        iHelpMessages.bind(2, OneFileID);
                        iHelpMessages.bind(3, ServerID);
                        iHelpMessages.bind(4, messageID);
                        iHelpMessages.bind(5, senderID);
                        iHelpMessages.bind(6, senderName);
                        iHelpMessages.bind(7, objectID);
                        iHelpMessages.bind(8, categoryID);
                        iHelpMessages.bind(9, category);
                        iHelpMessages.bind(10, messageDate);
                        iHelpMessages.bind(11, subject);
                        iHelpMessages.bind(12, message);
                        iHelpMessages.bind(13, isHtml);

                        iHelpMessages.execute();

                        publishProgress(1);
                    }
                }

                iHelpMessages.close();

    }

    /**
     * Stores the Count attribute of each Tasks, Messages and Announcements element under the given
     * Alerts element, one insertAlertCount call per element. Userid receives OneFileID from
     * callWS.
     */
    private void processAlertCounts(Element docEle,Integer Userid,Integer Serverid) {

        Element el;

        int taskCount = 0;
        // Descendants at any depth under this Alerts element are matched, so nested elements with
        // this name are counted too.
        NodeList tasksNodeList = docEle.getElementsByTagName("Tasks");
        if (tasksNodeList != null && tasksNodeList.getLength() > 0) {

            for (int i = 0; i < tasksNodeList.getLength(); i++) {

                //Get the i-th element of the node list
                el = (Element) tasksNodeList.item(i);

                taskCount = 0;
                // An empty or missing Count stores 0; for example Count=" 4 " stores 4 after
                // trimming, and Count="x" throws to callWS.
                if (!el.getAttribute("Count").toString().equals("")) {
                    taskCount = Integer.parseInt(el.getAttribute("Count").toString().trim());
                }
                // The second argument names the alert type, so one method stores all three kinds
                // of count.
                dbHelper.insertAlertCount( taskCount, "Tasks", Userid, Serverid);


                // These steps are not part of the bar maximum that callWS sets later.
                publishProgress(1);
            }
        }

        int messagesCount = 0;
        NodeList messagesNodeList = docEle.getElementsByTagName("Messages");
        if (messagesNodeList != null && messagesNodeList.getLength() > 0) {

            for (int i = 0; i < messagesNodeList.getLength(); i++) {

                //Get the i-th element of the node list
                el = (Element) messagesNodeList.item(i);

                messagesCount = 0;
                if (!el.getAttribute("Count").toString().equals("")) {
                    messagesCount = Integer.parseInt(el.getAttribute("Count").toString().trim());
                }
                dbHelper.insertAlertCount( messagesCount, "Messages", Userid, Serverid);

                publishProgress(1);
            }
        }

        int announcementsCount = 0;
        NodeList announcementsNodeList = docEle.getElementsByTagName("Announcements");
        if (announcementsNodeList != null && announcementsNodeList.getLength() > 0) {

            for (int i = 0; i < announcementsNodeList.getLength(); i++) {

                //Get the i-th element of the node list
                el = (Element) announcementsNodeList.item(i);

                announcementsCount = 0;
                if (!el.getAttribute("Count").toString().equals("")) {
                    announcementsCount = Integer.parseInt(el.getAttribute("Count").toString().trim());
                }
                dbHelper.insertAlertCount( announcementsCount, "Announcements", Userid, Serverid);


                publishProgress(1);
            }
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // Runs on the UI thread; every value except -1, including 0 and null, advances the bar by
        // exactly one step whatever its size.
        if ((values[0] == null) || (values[0] != -1) ) {
            callback.updateTransferBar(1);
        }
    }

    /**
     * AsyncTask calls this in place of onPostExecute after cancellation, so syncNextItemCallBack
     * is not called and the queue stops here.
     */
    @Override
    protected void onCancelled () {
        super.onCancelled();
        callback.updatePercentField("Cancelled!");
        callback.updatePercentFieldTextColor ( Color.RED );
    }

    /**
     * Runs on the UI thread after doInBackground returns, which happens after both success and
     * reported errors.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Marks this item done before asking the callback to start the next item, so each item's
        // download finishes before the next one begins.
        callback.updatePercentField(Title + " \nCompleted.");

        //////////////////////////////////
        // Now do the next Item
        //////////////////////////////////

        callback.syncNextItemCallBack();

    }
}
