/*
 * Downloads the signed-in user's task, message and announcement alerts in the background, stores
 * them in the local database, and then notifies a pull-to-refresh listener. doInBackground posts
 * the "UserGetAlerts" command, built by createHttpRequest, and makes up to three attempts. It
 * parses the XML reply and hands the root element to processUserAlerts for each Login element that
 * reports success. processUserAlerts records the per-type counts, removes the user's old alert
 * rows, and inserts fresh rows from the Task, Message and Announcement elements in one
 * transaction. The session held by userManager supplies the server ID, which picks the request URL
 * and keys the stored rows.
 */
package uk.co.cyravan.assessoroffline.ws;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sqlcipher.DatabaseUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;
import uk.co.cyravan.assessoroffline.veiws.PullToRefreshListView;

/**
 * AsyncTask with no inputs or result, so all the state it needs comes in through the constructor
 * and all its output goes to the database.
 */
public class UpdateAlertsTask extends AsyncTask<Void, Void, Void>{
    /**
     * Its session flags choose the login endpoint and which credentials go into the request.
     */
    private AppStorage localStorage;
    private UserManager userManager;
    /**
     * Supplies the server domain for the URL and the database that every count, delete and insert
     * in this class writes to.
     */
    private OneFileDbAdapter DBAdapter;
    /**
     * Called once per run from onPostExecute.
     */
    private PullToRefreshListView.OnRefreshListener callback;

    /**
     * Only stores the references; nothing is fetched until the task is executed.
     */
    public UpdateAlertsTask(AppStorage localStorage, UserManager userManager,
                            OneFileDbAdapter DBAdapter, PullToRefreshListView.OnRefreshListener callback)
    {
        this.localStorage = localStorage;
        this.userManager = userManager;
        this.DBAdapter = DBAdapter;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Runs on the UI thread after doInBackground returns, including when every attempt or the
        // parse failed, because those errors are swallowed. The listener should therefore reread
        // the database rather than assume new rows arrived.
        callback.onRefresh();
        super.onPostExecute(result);
    }


    /**
     * Builds the POST for one command. Email login is checked first, then Facebook, and username
     * and password are the fallback. Every branch uses connection type 2 and a URL made from the
     * domain of the session's server plus a branch-specific path. For "UserGetAlerts" the URL
     * encoding leaves the text unchanged, since it holds only letters.
     */
    private HttpPost createHttpRequest(String CommandToExecute)
    {
        Hashtable<String, String> HttpParameters = new Hashtable<String, String>();
        String Command = "";
        String Parameters = "";
        Integer ConnectionType = -1;
        // UTF-8 is a charset every Java platform must support, so this catch is not reached in
        // practice. If it were, Command and Parameters would stay "".
        try
        {
            Command = URLEncoder.encode(CommandToExecute, "UTF-8");
            Parameters = URLEncoder.encode("", "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        String URL;
        // If both session flags are set, the email branch wins and the Facebook token is not sent.
        if (localStorage.emailSession)
        {
            HttpParameters.put("Email", localStorage.email);
            HttpParameters.put("Password", localStorage.emailPassword);
            HttpParameters.put("UserID", Integer.toString(userManager.GetUserSession().oneFileID));
            HttpParameters.put("AccessToken", localStorage.KeychainID);
            ConnectionType = 2;
            URL = DBAdapter.getServerDomainFromServerID(userManager.GetUserSession().serverID) + "/nomad.asmx/ProcessByEmail";
        }
        else if (localStorage.facebookSession)
        {
            HttpParameters.put("ActivationCode",localStorage.fbToken);
            HttpParameters.put("UserID", Integer.toString(userManager.GetUserSession().oneFileID));
            HttpParameters.put("AccessToken", localStorage.KeychainID);
            ConnectionType = 2;
            URL = DBAdapter.getServerDomainFromServerID(userManager.GetUserSession().serverID) + "/nomad.asmx/ProcessByFacebook";
        }
        else
        {
            HttpParameters.put("Username", userManager.GetUserSession().username);
            HttpParameters.put("Password", userManager.GetUserSession().password);
            HttpParameters.put("AccessToken", localStorage.KeychainID);
            HttpParameters.put("UserID", Integer.toString(userManager.GetUserSession().oneFileID));

            Log.i("",  "..:" + userManager.GetUserSession().oneFileID);

            ConnectionType = 2;
            URL = DBAdapter.getServerDomainFromServerID(userManager.GetUserSession().serverID) + "/nomad.asmx/Process";
        }
        // These two fields are added after the branch, so every login variant carries the same
        // command and empty parameter string.
        HttpParameters.put("Command", Command);
        HttpParameters.put("Parameters", Parameters);
        // Hands the connection type, URL and field table to the shared helper that builds the
        // actual request.
        return NomadUtility.createHttpRequest(ConnectionType,URL,HttpParameters);
    }

    /**
     * Runs off the UI thread. IO, SAX, parser configuration and number format errors are logged
     * and swallowed, so the caller sees only the callback.
     */
    @Override
    protected Void doInBackground(Void... params) {
        BufferedReader in = null;
        HttpResponse response = null;
        // At most three attempts are made, and any exception counts as one. For example, two
        // timeouts followed by a success leave retryCounter at 2 and response set. Three failures
        // leave response null, so the parsing block is skipped.
        int retryCounter = 0;
        boolean connected = false;

        while (retryCounter < 3 && !connected)
        {
            try
            {
                // The request is rebuilt on each attempt, so session values are read again every
                // time.
                response = ConnectionFactory.getConnection().execute(createHttpRequest("UserGetAlerts"));
                connected = true;
            }
            catch (ConnectTimeoutException timeout)
            {
                retryCounter++;
            }
            catch (UnknownHostException uh)
            {
                retryCounter++;
            }
            catch (Exception e)
            {
                retryCounter++;
                e.printStackTrace();
            }
        }




        // A null response means all three attempts failed; only the reader cleanup and the
        // callback follow.
        if (response != null)
        {
            try
            {
                // The reader has no explicit charset, so the response bytes are decoded with the
                // platform default charset.
                InputSource is = new InputSource();
                in = new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
                is.setCharacterStream( in );
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try
                {
                    // With this feature on, a response containing a DOCTYPE fails to parse with a
                    // SAXException, which is caught below. A parser without the feature keeps its
                    // default behaviour.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                }
                catch (ParserConfigurationException e)
                {
                    // feature not supported by this parser
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(is);
                Element docEle = dom.getDocumentElement();
                if (docEle != null)
                {
                    // getElementsByTagName matches Login elements at any depth, not only direct
                    // children of the root.
                    NodeList nl = docEle.getElementsByTagName("Login");
                    if (nl != null)
                    {
                        if (nl.getLength() > 0)
                        {
                            // Each qualifying Login calls processUserAlerts with the whole root
                            // element. Two successful Login elements would store the same alert
                            // lists twice, each time under that element's UserID.
                            for (int index = 0; index < nl.getLength(); index++)
                            {
                                Element el = (Element) nl.item(index);
                                String result = el.getAttribute("Result");
                                if (result.equalsIgnoreCase("Successful") || result.equalsIgnoreCase("Learner"))
                                {
                                    // If UserID is missing or not a number, parseInt throws, since
                                    // getAttribute returns "" for an absent attribute. The error
                                    // is printed and the alerts are stored under user 0.
                                    Integer userID = 0;
                                    try
                                    {
                                        userID = Integer.parseInt(el.getAttribute("UserID"));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    // The server ID comes from the current session, not from the
                                    // response.
                                    processUserAlerts(docEle, userID, userManager.GetUserSession().serverID);
                                }
                            }
                        }
                    }
                }
            }
            catch (ParserConfigurationException e)
            {
                // A NumberFormatException from the parse methods inside processUserAlerts also
                // lands here. By then the deletions and counts have been written, but the failed
                // transaction's inserts are rolled back.
                Log.i("login", "" + e.toString());
                Log.i("webservice", "Finsihed background run.");
            }

            catch (SAXException e)
            {
                Log.i("login", "" + e.toString());
                Log.i("webservice", "Finsihed background run.");
            }
            catch (IOException e)
            {
                Log.i("login", "" + e.toString());
                Log.i("webservice", "Finsihed background run.");
            }
            catch (NumberFormatException e)
            {
                Log.i("login", "" + e.toString());
                Log.i("webservice", "Finsihed background run.");
            }
        }

        // in is null when no response arrived or when getContent threw before the reader was
        // assigned.
        if (in != null)
        {
            try
            {
                in.close();
            }

            catch(Exception e)
            {
                Log.i("login", "" + e.toString());
                Log.i("webservice", "Finsihed background run.");
            }
        }
        return null;
    }

    /**
     * Public and callable on any parsed root element. It must run on a thread that may use the
     * database, since it writes directly through DBAdapter.
     */
    public void processUserAlerts(Element docEle, Integer userID, Integer serverID)
    {

        // These lists are collected from the DOM before any database change. Their order is
        // document order, which is the insert order.
        NodeList taskNodeList = docEle.getElementsByTagName("Task");
        NodeList messageNodeList = docEle.getElementsByTagName("Message");
        NodeList announcementNodeList = docEle.getElementsByTagName("Announcement");

        // Counts are written before the deletions and outside the transaction, so they persist
        // even if a later insert fails.
        processAlertCounts(docEle, userID, serverID);

        // These deletions are not inside the transaction that follows. If a parse method throws,
        // the user's old rows stay deleted while the new inserts roll back.
        DBAdapter.deleteAllTasksForUser(userID, serverID);
        DBAdapter.deleteAllAnnouncementsForUser(userID, serverID);
        DBAdapter.deleteAllMessagesForUser(userID, serverID);

        // The three parse methods share this one transaction. The work is marked successful only
        // after all three return; it is ended even when one of them throws.
        DBAdapter.getDB().beginTransaction();
        try
        {
        parseTasks(userID, serverID, taskNodeList);

        parseMessages(userID, serverID, messageNodeList);

        parseAnnouncements(userID, serverID, announcementNodeList);

        DBAdapter.getDB().setTransactionSuccessful();
        }
        finally
        {
            DBAdapter.getDB().endTransaction();
        }


    }

    private void parseAnnouncements(Integer userID, Integer serverID, NodeList announcementNodeList)
    {
        // The insert helper targets the announcements table. Binding starts at index 2 in every
        // row, so column 1 is never bound here.
        DatabaseUtils.InsertHelper iHelpAnnouncements = new DatabaseUtils.InsertHelper(DBAdapter.getDB(), "user_announcements_alerts");

        if (announcementNodeList != null)
        {
            if (announcementNodeList.getLength() > 0)
            {
                for (int i = 0; i < announcementNodeList.getLength(); i++)
                {
                    Integer announcementID = 0;
                    String title = "";
                    String announcementSummary = "";
                    Integer isHtml = 0;
                    String dateAnnouncement = "";
                    String dateExpires = "";
                    Element el = (Element) announcementNodeList.item(i);
                    // ID and IsHtml must be integers after trimming. An absent attribute reads as
                    // "" and makes parseInt throw, which aborts the whole transaction.
                    announcementID = Integer.parseInt(el.getAttribute("ID").toString().trim());
                    title =  el.getAttribute("Title").toString();
                    announcementSummary = el.getAttribute("Summary").toString();
                    isHtml = Integer.parseInt(el.getAttribute("IsHtml").toString().trim());
                    dateAnnouncement = el.getAttribute("DateAnnouncement").toString();
                    dateExpires = el.getAttribute("DateExpires").toString();

                    // "<.*?>" is non-greedy, so each tag is removed on its own. "&amp;" is
                    // dropped, not turned into "&", so "<p>Fish&amp;Chips</p>" becomes
                    // "FishChips". Tabs and newlines are removed only when followed by a literal
                    // semicolon.
                    announcementSummary = announcementSummary.replaceAll("\\<.*?>","").replaceAll("&nbsp;","").replaceAll("&amp;","").replaceAll("\t;","").replaceAll("\n;","");
                    // Replace mode turns each execute into an insert-or-replace. A row that
                    // collides on a unique key overwrites the stored row instead of failing.
                    iHelpAnnouncements.prepareForReplace();
                    // Columns 2 and 3 key each row to the user and server, matching the deletions
                    // done in processUserAlerts.
                    iHelpAnnouncements.bind(2, userID);
                    iHelpAnnouncements.bind(3, serverID);
                    iHelpAnnouncements.bind(4, announcementID);
                    iHelpAnnouncements.bind(5, title);
                    iHelpAnnouncements.bind(6, announcementSummary);
                    iHelpAnnouncements.bind(7, isHtml);
                    iHelpAnnouncements.bind(8, dateAnnouncement);
                    iHelpAnnouncements.bind(9, dateExpires);
                    iHelpAnnouncements.execute();
                }
            }
        }
        // Releases the statements the helper compiled for this table.
        iHelpAnnouncements.close();
    }

    /**
     * Works like parseAnnouncements but for the tasks table. Five numeric or text fields are read
     * per element, and ID, FromUserID, ObjectID and CategoryID must parse as integers.
     */
    private void parseTasks(Integer userID, Integer serverID, NodeList taskNodeList)
    {
        DatabaseUtils.InsertHelper iHelpTasks = new DatabaseUtils.InsertHelper(DBAdapter.getDB(), "user_tasks_alerts");

        if (taskNodeList != null)
        {
            if (taskNodeList.getLength() > 0)
            {
                for (int i = 0; i < taskNodeList.getLength(); i++)
                {
                    Integer taskID = 0;
                    Integer senderID = 0;
                    Integer objectID = 0;
                    Integer categoryID = 0;
                    String category = "";
                    String details = "";
                    String dateSet = "";
                    String dateDue = "";
                    String senderName = "";
                    String learnerID = "";
                    Element el = (Element) taskNodeList.item(i);
                    // Any of these four attributes that is missing or non-numeric throws
                    // NumberFormatException. The error propagates to doInBackground and rolls back
                    // every insert in the run.
                    taskID = Integer.parseInt(el.getAttribute("ID").toString().trim());
                    senderID = Integer.parseInt(el.getAttribute("FromUserID").toString().trim());
                    senderName =  el.getAttribute("FromUser").toString();
                    objectID = Integer.parseInt(el.getAttribute("ObjectID").toString().trim());
                    categoryID = Integer.parseInt(el.getAttribute("CategoryID").toString().trim());
                    category = el.getAttribute("Category").toString();
                    details = el.getAttribute("Details").toString();
                    dateSet = el.getAttribute("DateSet").toString();
                    dateDue = el.getAttribute("DateDue").toString();
                    // Html.fromHtml turns markup and entities into plain text, so "a &amp; b" is
                    // stored as "a & b".
                    details = Html.fromHtml(details).toString();

                    // getAttribute returns "" rather than null for an absent attribute, so a task
                    // without LearnerID stores the empty string.
                    if ((el.getAttribute("LearnerID") != null))
                    {
                        learnerID = el.getAttribute("LearnerID").toString().trim();
                    }

                    // Columns 2 to 13 are bound in the table's column order. Shifting any index
                    // would store a value in the wrong column.
                    iHelpTasks.prepareForReplace();
                    iHelpTasks.bind(2, userID);
                    iHelpTasks.bind(3, serverID);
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
                }
            }
        }
        iHelpTasks.close();
    }

    /**
     * Follows the same pattern as parseTasks for the messages table. IsHtml is read here as well,
     * and Subject and Message are converted from markup to plain text before binding.
     */
    private void parseMessages(Integer userID, Integer serverID, NodeList messageNodeList)
    {
        DatabaseUtils.InsertHelper iHelpMessages = new DatabaseUtils.InsertHelper(DBAdapter.getDB(), "user_messages_alerts");

        if (messageNodeList != null)
        {
            if (messageNodeList.getLength() > 0)
            {
                for (int i = 0; i < messageNodeList.getLength(); i++)
                {
                    Integer messageID = 0;
                    Integer senderID = 0;
                    Integer objectID = 0;
                    Integer categoryID = 0;
                    Integer isHtml = 0;
                    String category = "";
                    String messageDate = "";
                    String subject = "";
                    String messageText = "";
                    String senderName = "";
                    Element el = (Element) messageNodeList.item(i);
                    messageID = Integer.parseInt(el.getAttribute("ID").toString().trim());
                    senderID = Integer.parseInt(el.getAttribute("FromUserID").toString().trim());
                    senderName =  el.getAttribute("FromUser").toString();
                    objectID = Integer.parseInt(el.getAttribute("ObjectID").toString().trim());
                    categoryID = Integer.parseInt(el.getAttribute("CategoryID").toString().trim());
                    category = el.getAttribute("Category").toString();
                    messageDate = el.getAttribute("MessageDate").toString();
                    subject = el.getAttribute("Subject").toString();
                    messageText = el.getAttribute("Message").toString();
                    // A subject of "Q&amp;A" is stored as "Q&A".
                    subject = Html.fromHtml(subject).toString();
                    messageText = Html.fromHtml(messageText).toString();
                    // IsHtml is stored as sent, even though the subject and text have already been
                    // reduced to plain text.
                    isHtml = Integer.parseInt(el.getAttribute("IsHtml").toString().trim());

                    iHelpMessages.prepareForReplace();
                    iHelpMessages.bind(2, userID);
                    iHelpMessages.bind(3, serverID);
                    iHelpMessages.bind(4, messageID);
                    iHelpMessages.bind(5, senderID);
                    iHelpMessages.bind(6, senderName);
                    iHelpMessages.bind(7, objectID);
                    iHelpMessages.bind(8, categoryID);
                    iHelpMessages.bind(9, category);
                    iHelpMessages.bind(10, messageDate);
                    iHelpMessages.bind(11, subject);
                    // The text is passed through Html.fromHtml a second time here, so entity text
                    // left by the first pass, such as "&lt;b&gt;" turned into "<b>", is converted
                    // again before storage.
                    iHelpMessages.bind(12, Html.fromHtml(messageText).toString());
                    iHelpMessages.bind(13, isHtml);

                    iHelpMessages.execute();
                }
            }
        }
        iHelpMessages.close();
    }

    /**
     * Scans the Tasks, Messages and Announcements elements in turn and calls insertAlertCount once
     * per element with the matching label. Several elements of one name give several calls, and a
     * missing name gives none. For example, Count=" 5 " trims to 5.
     */
    private void processAlertCounts(Element docEle, Integer userID, Integer serverID)
    {
        NodeList tasksNodeList = docEle.getElementsByTagName("Tasks");
        if (tasksNodeList != null)
        {
            if (tasksNodeList.getLength() > 0)
            {
                for (int i = 0; i < tasksNodeList.getLength(); i++)
                {
                    int count = 0;
                    Element el = (Element) tasksNodeList.item(i);
                    // An empty Count stores 0. Any other text must parse as an int after trim, or
                    // the NumberFormatException ends the run in doInBackground.
                    if (!el.getAttribute("Count").toString().equals("")) {
                        count = Integer.parseInt(el.getAttribute("Count").toString().trim());
                    }
                    DBAdapter.insertAlertCount(count, "Tasks", userID, serverID);
                }
            }
        }

        // Same rules as the Tasks block: an empty Count stores 0, and any other text must parse
        // after trimming.
        NodeList messagesNodeList = docEle.getElementsByTagName("Messages");
        if (messagesNodeList != null)
        {
            if (messagesNodeList.getLength() > 0)
            {
                for (int i = 0; i < messagesNodeList.getLength(); i++)
                {
                    int count = 0;
                    Element el = (Element) messagesNodeList.item(i);
                    if (!el.getAttribute("Count").toString().equals("")) {
                        count = Integer.parseInt(el.getAttribute("Count").toString().trim());
                    }
                    DBAdapter.insertAlertCount(count, "Messages", userID, serverID);
                }
            }
        }

        // Same rules again for the Announcements label.
        NodeList announcementsNodeList = docEle.getElementsByTagName("Announcements");
        if (announcementsNodeList != null)
        {
            if (announcementsNodeList.getLength() > 0)
            {
                for (int i = 0; i < announcementsNodeList.getLength(); i++)
                {
                    int count = 0;
                    Element el = (Element) announcementsNodeList.item(i);
                    if (!el.getAttribute("Count").toString().equals("")) {
                        count = Integer.parseInt(el.getAttribute("Count").toString().trim());
                    }
                    DBAdapter.insertAlertCount(count, "Announcements", userID, serverID);
                }
            }
        }
    }
}
