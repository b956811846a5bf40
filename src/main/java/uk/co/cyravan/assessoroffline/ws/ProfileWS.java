package uk.co.cyravan.assessoroffline.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessorDAO;
import uk.co.cyravan.assessoroffline.db.LearnerDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.sync.DownloadCentreTask;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;
import uk.co.cyravan.assessoroffline.sync.syncCentre;
import uk.co.cyravan.assessoroffline.user.Assessor;
import uk.co.cyravan.assessoroffline.user.Learner;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * The online step of a login. A username login first signs in through AuthenticateWS; a keychain
 * account (empty username) already has its access token in the preferences. The Profile command
 * then tells who the user is: Login Result "Learner" marks a learner, "Successful" an assessor.
 * The user is stored, made the session user, and the centre details are downloaded as a sync
 * does. Callers poll waiting, then read success, strErrorMessage and GetUser().
 */
public class ProfileWS extends AsyncTask<String, Integer, Void> {

    private String TAG = "ProfileWS";

    // Delegate Variables
    public Boolean success = false;
    public Boolean waiting = false;
    public String strErrorMessage = "Unknown Error";

    private String username;
    private String password;
    private Integer serverID;
    private String domain;
    private Context appContext;
    private SyncTaskCallback callback;
    private AppStorage localStorage;
    private User user;

    public void setupService(String username, String password, FragmentActivity activity,
            Integer serverID, Context appContext, SyncTaskCallback callback) {
        this.username = username;
        this.password = password;
        this.serverID = serverID;
        this.appContext = appContext;
        this.callback = callback;
        localStorage = (AppStorage) appContext.getApplicationContext();
        domain = OneFileDbAdapter.getInstance(appContext).getServerDomainFromServerID(serverID);
    }

    public User GetUser() {
        return user;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        waiting = true;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            if (username != null && !username.equals("")) {
                AuthenticateWS authenticateWS = new AuthenticateWS(username, password, serverID, appContext, callback);
                authenticateWS.authentication();
                if (!authenticateWS.success) {
                    strErrorMessage = authenticateWS.strErrorMessage;
                    return null;
                }
            }

            Element docEle = requestProfile();
            Element login = (Element) docEle.getElementsByTagName("Login").item(0);
            String result = login.getAttribute("Result");
            if (result.equals("Successful") || result.equals("Learner")) {
                storeUser(docEle, login, result.equals("Learner"));
                new CentreDetails(callback, localStorage, appContext).download();
                // The centre download is an assessor's first download, as the progress download
                // is a learner's, so the next start keeps the database.
                if (user.userType == User.ASSESSOR) {
                    appContext.getSharedPreferences(NomadConstants.PREFS_FILE, 0).edit()
                            .putBoolean(NomadConstants.PREFS_FIRST_RUN, false).commit();
                }
                success = true;
            }
        } catch (IOException e) {
            Log.i(TAG, "" + e.toString());
            strErrorMessage = "There was an error connecting to Internet, please check your connection.";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        waiting = false;
    }

    /**
     * Sends the Profile command with the UserID and AccessToken preferences and returns the root
     * element of the reply.
     */
    private Element requestProfile() throws Exception {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(appContext);
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("UserID", "" + shared.getInt("UserID", -1));
        parameters.put("AccessToken", shared.getString("AccessToken", ""));
        parameters.put("Command", NomadConstants.WEB_SERVICE_CALL_PROFILE);
        parameters.put("Parameters", "");

        HttpResponse response = ConnectionFactory.getConnection().execute(NomadUtility.createHttpRequest(
                NomadConstants.COMMAND, domain + NomadConstants.WEB_SERVICE_URL_EXTENSION_PROCESS, parameters));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(response.getEntity().getContent()).getDocumentElement();
    }

    /**
     * Writes the user's row, so that offline logins find it later, and makes the built user the
     * session user. A learner's row takes its classroom, placement and progress from the reply's
     * Learner element for the learner itself. Credentials are only stored for a username login;
     * a keychain learner's row is written without them by the centre download that follows,
     * from the same Learner element.
     */
    private void storeUser(Element docEle, Element login, boolean isLearner) {
        Integer oneFileID = Integer.parseInt(login.getAttribute("UserID"));
        String firstname = login.getAttribute("FirstName");
        String lastname = login.getAttribute("LastName");
        Integer organisationID = number((Element) docEle.getElementsByTagName("Organisation").item(0), "ID");
        boolean keychainAccount = username == null || username.equals("");
        UserManager userManager = localStorage.userManager;
        LearnerDAO learnerDAO = new LearnerDAO(appContext);

        if (isLearner) {
            Element self = null;
            NodeList learners = docEle.getElementsByTagName("Learner");
            for (int i = 0; i < learners.getLength(); i++) {
                if (((Element) learners.item(i)).getAttribute("ID").equals(login.getAttribute("UserID"))) {
                    self = (Element) learners.item(i);
                }
            }
            Learner learner = new Learner();
            learner.classroomID = number(self, "ClassroomID");
            if (!keychainAccount) {
                learnerDAO.insertOrUpdateLearner(oneFileID, firstname, lastname, learner.classroomID,
                        number(self, "PlacementID"), serverID, number(self, "Progress"), number(self, "ExpectedProgress"),
                        username, password, organisationID, self == null ? "" : self.getAttribute("LearningAimTitle").trim());
            }
            userManager.SetLearnerSession(learner);
            user = learner;
        } else {
            AssessorDAO assessorDAO = new AssessorDAO(appContext);
            if (keychainAccount) {
                assessorDAO.insertOrUpdateAssessorFromFB(oneFileID, firstname, lastname, organisationID, serverID);
            } else {
                assessorDAO.insertOrUpdateAssessor(oneFileID, firstname, lastname, username, password, organisationID, serverID);
            }
            // The centre download compares each learner with the learner session, so it needs one.
            userManager.SetLearnerSession(learnerDAO.getFirstLearnerForAssessor(oneFileID, serverID));
            user = new Assessor();
        }

        user.oneFileID = oneFileID;
        user.serverID = serverID;
        user.centreID = organisationID;
        user.firstname = firstname;
        user.lastname = lastname;
        user.username = username;
        user.domain = domain;
        userManager.SetUserSession(user);
    }

    /**
     * An attribute as a number; 0 when the element or the attribute is missing.
     */
    private Integer number(Element element, String name) {
        if (element == null || element.getAttribute(name).equals("")) {
            return 0;
        }
        return Integer.parseInt(element.getAttribute(name).trim());
    }

    /**
     * The centre download of a sync, run on this task's thread, so that the user's centre, its
     * settings, methods, learners, classrooms and placements are stored at login.
     */
    private static class CentreDetails extends DownloadCentreTask {

        CentreDetails(SyncTaskCallback callback, AppStorage localStorage, Context appContext) {
            super(new syncCentre("Centre Details", "Centre Settings", "", ""), callback, localStorage,
                    localStorage.userManager, appContext);
        }

        void download() {
            doInBackground();
        }
    }
}
