/*
 * Static helpers shared across the app: serialising a DOM document to a string, testing whether a
 * word starts with a vowel, building URL-encoded HTTP POST requests for the login types in
 * NomadConstants, getting an HttpClient from ConnectionFactory, converting date strings between
 * SimpleDateFormat patterns, and converting dp to pixels, bytes to megabytes and screen size to
 * dp. The methods keep no state and do not call each other. docToString, createHttpRequest and
 * convertDateFormat catch transform, encoding and parse failures and print or log them instead of
 * passing them to the caller.
 */
package uk.co.cyravan.assessoroffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;

import uk.co.cyravan.assessoroffline.ws.ConnectionFactory;

/**
 * 
 * Class that contains static methods that are often reused around the applications
 * 
 */
public class NomadUtility {

	/**
	 * 
	 * Turn document into a string
	 * @param xmlDoc : Document
	 * 
	 * @return String
	 * 
	 * @throws Exception transformer
	 */
	public static String docToString(Document xmlDoc) throws Exception{
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			// If this throws, the exception is only printed and transformer stays null.
			transformer = tf.newTransformer();
		} catch (TransformerConfigurationException e1) {
			e1.printStackTrace();
		}
		// Leaves out the leading XML declaration, so the output starts directly at the root
		// element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		try {
			// Transform failures are printed but not thrown, so the caller gets whatever the
			// writer holds at that point, which may be an empty string.
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch(NullPointerException npe) {
			npe.printStackTrace();
		}
		String output = writer.getBuffer().toString();
		// Logs the full serialised document at info level on every call.
		Log.i("NOMAD_UTILITY", "docToString output:"+output);
		return output;
	}

	/**
	 * 
	 * Determine if a word begins with a vowel or not
	 * @param wordToCheck
	 * @return boolean: depending if vowel or not
	 */
	public static boolean beginsWithAVowel (String wordToCheck) {
		// Takes the first character as a one-character string and looks it up in VOWELS; "apple"
		// gives "a", found at index 0, so true, while "yes" gives "y", not found, so false. An
		// empty string makes substring throw, and null makes the call throw.
		return (NomadConstants.VOWELS.indexOf(wordToCheck.substring(0, 1))>=0);
	}



	/**
	 * 
	 * Create an http post request using a given domain and parameters
	 * dependent on what type of request it will be
	 * @param Integer : connectionType
	 * @param String : Domain
	 * @param Hashtable<String, String> : Parameters
	 * @return
	 */
	public static HttpPost createHttpRequest(Integer connectionType,String Domain, Hashtable<String, String> Parameters ){

		// The capacity of 2 is only a starting size; the list grows as fields are added. A
		// connectionType that matches none of the branches leaves it empty, so the request is sent
		// with an empty form body.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		HttpPost request = new HttpPost(Domain);
		
		// Login Credentials
		if(connectionType == NomadConstants.AUTHENTICATION) {
			// Only an '@' after the first character counts as an email: "a@b" is sent as Email
			// with Username blank, while "@b" or "ab" is sent as Username with Email blank. A
			// missing Username key makes this line throw.
			if(Parameters.get("Username").indexOf('@') > 0) {
				nameValuePairs.add(new BasicNameValuePair("Email", Parameters.get("Username")));
				nameValuePairs.add(new BasicNameValuePair("Username", ""));
			} else {
				// Writes the domain and username to standard output on this path only.
				System.out.println("Login Information: "+Domain+", "+Parameters.get("Username"));
				nameValuePairs.add(new BasicNameValuePair("Username", Parameters.get("Username")));
				nameValuePairs.add(new BasicNameValuePair("Email", ""));
			}
			nameValuePairs.add(new BasicNameValuePair("Password", Parameters.get("Password")));
			nameValuePairs.add(new BasicNameValuePair("UserID", Parameters.get("UserID")));
			nameValuePairs.add(new BasicNameValuePair("ActivationCode", ""));
			nameValuePairs.add(new BasicNameValuePair("AccessToken", ""));
		}

		// Connecting and Downloading a list of learners
		else if(connectionType == NomadConstants.COMMAND) {
			// The Parameters value is passed through as one field; it is not split into separate
			// form fields.
			nameValuePairs.add(new BasicNameValuePair("UserID", Parameters.get("UserID")));
			nameValuePairs.add(new BasicNameValuePair("AccessToken", Parameters.get("AccessToken")));
			nameValuePairs.add(new BasicNameValuePair("Command", Parameters.get("Command")));
			nameValuePairs.add(new BasicNameValuePair("Parameters", Parameters.get("Parameters")));
		}

		// Downloading a File
		else if(connectionType == NomadConstants.DOWNLOADFILE) {
			nameValuePairs.add(new BasicNameValuePair("UserID", Parameters.get("UserID")));
			nameValuePairs.add(new BasicNameValuePair("AccessToken", Parameters.get("AccessToken")));
			nameValuePairs.add(new BasicNameValuePair("EvidenceID", Parameters.get("EvidenceID")));
		}
		
		// Logging in as a user
		else if(connectionType == NomadConstants.LOGINWEB) {
			nameValuePairs.add(new BasicNameValuePair("UserID", Parameters.get("UserID")));
			nameValuePairs.add(new BasicNameValuePair("AccessToken", Parameters.get("AccessToken")));
		}

		// Logging In Using Facebook
		else if(connectionType == NomadConstants.FACEBOOK) {
			// The Facebook login sends ActivationCode and UserID and blanks the four other
			// credential fields.
			nameValuePairs.add(new BasicNameValuePair("ActivationCode", Parameters.get("ActivationCode")));
			nameValuePairs.add(new BasicNameValuePair("UserID", Parameters.get("UserID")));
			nameValuePairs.add(new BasicNameValuePair("AccessToken", ""));
			nameValuePairs.add(new BasicNameValuePair("Email", ""));
			nameValuePairs.add(new BasicNameValuePair("Username", ""));
			nameValuePairs.add(new BasicNameValuePair("Password", ""));
		}

		try { 
			// Encodes the form fields as UTF-8, a charset every Java platform must support, so the
			// catch below is not expected to run.
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return request;
	}
	
	/**
	 * Generate a Http client for use by other classes
	 * @return
	 */
	public static HttpClient setUpConnection(){
		// Returns whatever ConnectionFactory.getConnection gives; no settings are applied here.
		return ConnectionFactory.getConnection();
	}
	
	/**
	 * Convert a date from a string to the format that is required
	 * @param stringDate
	 * @param convertDateFrom
	 * @param convertDateTo
	 * @return
	 */
	public static String convertDateFormat(String stringDate, String convertDateFrom, String convertDateTo){
		// A null or empty input returns an empty string without trying to parse it.
		if (stringDate != null && !stringDate.equals("")) {
		
			// Locale.ENGLISH makes month names such as those from MMM parse and print in English
			// whatever the device locale is.
			SimpleDateFormat dateFormat = new SimpleDateFormat(convertDateFrom, Locale.ENGLISH);
			SimpleDateFormat saveDateFormat = new SimpleDateFormat(convertDateTo, Locale.ENGLISH);
	        try {
	            // If parsing fails, the error is logged and the input string is returned
	            // unchanged, still in the source pattern. Converting from SAVED_DATE_FORMAT to
	            // DISPLAY_AND_DOWNLOAD_DATE_FORMAT reorders the date to day/month/year and drops
	            // the time.
	            Date convertedDate = dateFormat.parse(stringDate);
	            stringDate  =  saveDateFormat.format(convertedDate);
	        } catch (Exception e) {
	            Log.e("ConvertToSaedDate()", "Parse assessPlanDate Exception: " + e.getStackTrace());
	        }
		} else {
			stringDate = "";
		}
		
		return stringDate;
	}
	
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Android treats 160 dpi as the baseline for dp, so at densityDpi 320 a value of 16 dp
	    // gives 16 × 2 = 32 px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	public static float bytesToMeg(float bytes){
		float megaByte = 1024.0f * 1024.0f;
		// Divides by 1024 × 1024 = 1,048,576, so 5,242,880 bytes gives 5.0.
		return bytes/megaByte;
	}
	
	public static float getScreenSize(){
		// Uses the system resources, not an app context, so no Context argument is needed.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		float density = metrics.density;

		// Width and height in pixels are divided by the density scale to get dp, and the smaller
		// of the two is returned; a 1080 × 1920 screen at density 3.0 gives 360 and 640, so the
		// result is 360.
		float dpi = (width / density);
		float dpiHeight = (height / density);

		return (float) Math.min(dpi, dpiHeight);
	}

}
