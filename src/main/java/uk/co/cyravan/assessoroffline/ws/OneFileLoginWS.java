package uk.co.cyravan.assessoroffline.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/**
 * Asks the server for a ticket that signs the user into the website. The
 * request carries the user's ID and the AccessToken preference; the reply's root element holds
 * the ticket in its Ticket attribute.
 */
public class OneFileLoginWS {

    private String TAG = "OneFileLoginWS";

    private Integer oneFileID;
    private String serviceURL;
    private SharedPreferences shared;

    public OneFileLoginWS(Context context, Integer oneFileID, Integer serverID) {
        this.oneFileID = oneFileID;
        serviceURL = OneFileDbAdapter.getInstance(context).getServerDomainFromServerID(serverID) + "/nomad.asmx/LoginWeb";
        shared = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the ticket, or "" when none could be had. The caller waits on the UI thread, where
     * Android refuses network calls, so the request runs on a thread of its own.
     */
    public String authentication() {
        final String[] ticket = {""};
        Thread request = new Thread(new Runnable() {
            public void run() {
                ticket[0] = requestTicket();
            }
        });
        request.start();
        try {
            request.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ticket[0];
    }

    private String requestTicket() {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("UserID", oneFileID.toString());
        parameters.put("AccessToken", shared.getString("AccessToken", ""));
        try {
            HttpResponse response = ConnectionFactory.getConnection().execute(
                    NomadUtility.createHttpRequest(NomadConstants.LOGINWEB, serviceURL, parameters));
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(response.getEntity().getContent()).getDocumentElement().getAttribute("Ticket");
        } catch (Exception e) {
            Log.i(TAG, "" + e.toString());
            return "";
        }
    }
}
