/*
 * Uploads one evidence file to the server's UploadEvidence web service as a URL-encoded form POST
 * on a background AsyncTask, then records the server's answer locally. doInBackground calls
 * callWS, which opens the file, rejects it if it is over the upload limit, and picks the streaming
 * path (uploadFile) on API 11 and above or the temp-file path (uploadFileForOlderDevices) below
 * it. Both paths decrypt to a temporary file when an IV is present, write the form fields from
 * setUpUploadContent followed by the Base64 file data, and pass the reply to handleResponse.
 * handleResponse parses the XML, marks the evidence online or offline through EvidenceDAO, and on
 * a failed login re-authenticates and calls callWS again, up to five times. Progress and errors go
 * to the SyncTaskCallback, and onPostExecute asks it to start the next queued item.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.encryption.Crypto;
import uk.co.cyravan.assessoroffline.evidence.encryption.DesEncrypter;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.login.AutoLogin;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Params are ignored; progress values are Integer codes that onProgressUpdate maps to label or bar
 * updates.
 */
public class FileUploadTask extends AsyncTask<Object, Integer, Void> {
	private String TAG = "FileUploadTask";

	/**
	 * Percent-encoded line feed, so after form decoding each Base64 chunk in FileData ends with a
	 * newline.
	 */
	private final String newLine = "%0A";
	private OneFileDbAdapter dbHelper;
	private static final char[] map1 = new char[64];
	private String uri;
	private String title;
	private Integer EvidenceID;
	private SharedPreferences shared;
	private String serverURL = "";
	private SyncTaskCallback callback;
	private AppStorage localStorage;
	private UserManager userManager;
	private String InitVector;
	private String Salt;
	/**
	 * LearnerID sent with the upload; the constructor sets it to 0 when the record belongs to the
	 * logged-in user.
	 */
	private Integer uploadID;
	private String content = "";
	/**
	 * Set by callWS on each attempt; setUpUploadContent and both upload paths read it, so they
	 * must run after callWS.
	 */
	private File sourceFile;
	private boolean fromAssessment = false;
	/**
	 * Counts re-authentication retries in handleResponse; no retry is started once it reaches 5.
	 */
	private Integer retryCounter = 0;

	// URL-safe Base64 alphabet used by encode()
	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			map1[i++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			map1[i++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			map1[i++] = c;
		}
		map1[i++] = '-';
		map1[i++] = '_';
	}

	public FileUploadTask(SyncEvidence EvidenceRecord,
			SyncTaskCallback callback, AppStorage localStorage,
			UserManager userManager, boolean fromAssessment) {
		dbHelper = OneFileDbAdapter.getInstance(callback.getAppContext());
		this.uri = EvidenceRecord.uri;
		this.title = EvidenceRecord.Title;
		this.EvidenceID = EvidenceRecord.Evidence_ID;
		this.uploadID = EvidenceRecord.userID;
		// An upload for the session's own user sends LearnerID 0 instead of the user's ID.
		if (userManager.GetUserSession().oneFileID == EvidenceRecord.userID) {
			uploadID = 0;

		}

		this.localStorage = localStorage;
		this.userManager = userManager;
		this.fromAssessment = fromAssessment;
		// A null InitVector marks the file as stored unencrypted, and every decrypt step is then
		// skipped.
		InitVector = EvidenceRecord.InputVector;
		Salt = EvidenceRecord.Salt;
		this.callback = callback;
		shared = PreferenceManager.getDefaultSharedPreferences(callback
				.getAppContext());
	}

	/**
	 * Device UUID as a string, passed to Crypto when decrypting on API 11 and above.
	 */
	private String getID() {

		final DeviceUuidFactory getID = new DeviceUuidFactory(
				callback.getAppContext());
		final UUID ID = getID.getDeviceUuid();

		return ID.toString();
	}

	@Override
	protected void onPreExecute() {

		Log.i(TAG, "onPreExecute()");
		File sourceFile = new File(uri);
		// One bar step per 384 bytes; e.g. a 38,400-byte file gives a max of 100.
		int progressStepLength = (int) (sourceFile.length() / 384L);
		callback.updateTransferBarMaxValue(progressStepLength);
		super.onPreExecute();
	}

	private void setUpServerURL() {
		OneFileDbAdapter dbHelper = OneFileDbAdapter.getInstance(callback
				.getAppContext());
		serverURL = dbHelper
				.getServerDomainFromServerID(userManager.GetUserSession().serverID);
		// The domain is looked up from the session's serverID, giving
		// <domain>/nomad.asmx/UploadEvidence.
		serverURL = serverURL + "/nomad.asmx/UploadEvidence";
	}

	private void setUpUploadContent() {
		try {

			// The two branches differ only in IsPartOfAssessment (True or False). The string ends
			// with "&FileData=", so the file data written next becomes that field's value. Missing
			// preferences encode as UserID=0 and an empty AccessToken.
			if (fromAssessment) {

				content = "UserID="
						+ URLEncoder.encode("" + shared.getInt("UserID", 0),
								"UTF-8")
						+ "&AccessToken="
						+ URLEncoder.encode(
								shared.getString("AccessToken", ""), "UTF-8")
						+ "&FileName="
						+ URLEncoder.encode(sourceFile.getName(), "UTF-8")
						+ "&Title="
						+ URLEncoder.encode(title, "UTF-8")
						+ "&IsPartOfAssessment="
						+ URLEncoder.encode("True", "UTF-8") + "&LearnerID="
						+ URLEncoder.encode(("" + uploadID), "UTF-8")
						+ "&FileData=";
			} else {

				content = "UserID="
						+ URLEncoder.encode("" + shared.getInt("UserID", 0),
								"UTF-8")
						+ "&AccessToken="
						+ URLEncoder.encode(
								shared.getString("AccessToken", ""), "UTF-8")
						+ "&FileName="
						+ URLEncoder.encode(sourceFile.getName(), "UTF-8")
						+ "&Title="
						+ URLEncoder.encode(title, "UTF-8")
						+ "&IsPartOfAssessment="
						+ URLEncoder.encode("False", "UTF-8") + "&LearnerID="
						+ URLEncoder.encode(("" + uploadID), "UTF-8")
						+ "&FileData=";
			}
		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();

		}
	}

	private void uploadFile() {

		Log.i(TAG, "uploadFile() : " + sourceFile.getAbsolutePath());
		publishProgress(-1);

		// Encrypted evidence is decrypted to a temporary file before upload
		File tmpFileForEncryption = new File(localStorage.storageDirectory
				+ "tmpFile.dat");
		// If decryption fails its output is deleted, so opening it below throws
		// FileNotFoundException and the upload reports error 3.
		if (InitVector != null) {
			decryptFile(sourceFile, tmpFileForEncryption);
		}

		// set up server url
		setUpServerURL();

		try {

			setUpUploadContent();

			publishProgress(-1);

			// now start HTTPconnection
			URL myURL = new URL(serverURL);
			HttpsURLConnection httppost = (HttpsURLConnection) myURL
					.openConnection();
			httppost.setDoInput(true);
			httppost.setDoOutput(true);
			httppost.setRequestMethod("POST");

			httppost.setRequestProperty("Connection", "Keep-Alive");
			httppost.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// Chunk length 0 selects the default chunk size, so the body streams without a known
			// length or full buffering.
			httppost.setChunkedStreamingMode(0);
			httppost.setUseCaches(false);
			DataOutputStream dos = new DataOutputStream(
					httppost.getOutputStream());
			// Send the content/form stuff down the pipe and then the data
			dos.writeBytes(content);

			byte[] newLineBytes = newLine.getBytes();

			BufferedInputStream dis = null;
			try {
				if (InitVector != null) {
					dis = new BufferedInputStream(new FileInputStream(
							tmpFileForEncryption.getAbsolutePath()),
							2048);
				} else {
					dis = new BufferedInputStream(new FileInputStream(
							sourceFile.getAbsolutePath()),
							2048);
				}

				int bytesRead = -1;
				int bufferSize = 381; // multiple of 3, so each chunk encodes without padding
				byte[] buffer = new byte[bufferSize];

				// read file, encode each chunk as URL-safe Base64 and write it into form...
				while ((bytesRead = dis.read(buffer)) > 0 && !isCancelled()) {

					// Publishes 1 for each chunk read.
					publishProgress(1);
					// A full 381-byte chunk encodes to 508 Base64 characters (381 / 3 × 4); only
					// the last, shorter chunk can carry '=' padding.
					dos.write(Base64.encode(buffer, 0, bytesRead, Base64.URL_SAFE));
					dos.write(newLineBytes);
				}

				dos.flush();
				dis.close();
				// On cancel the connection is dropped without closing the body, and no response is
				// read.
				if (isCancelled()) {
					httppost.disconnect();
				} else {
					dos.close();
				}
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				callback.errorOccurred(3,
						fnfe.getLocalizedMessage());
				// A missing input file ends the upload here, before any response is read.
				httppost.disconnect();
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				callback.errorOccurred(3,
						ioe.getLocalizedMessage());
			} finally {
				if (dis != null) {
					dis.close();
				}
			}

			// get result
			if (!isCancelled()) {
				// Also reached after an IOException from the copy, since that catch does not
				// return.
				handleResponse(httppost.getInputStream());
			}

			Log.i(TAG, " File upload is complete");

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			Log.e("Upload file to server", "error: " + ex.getMessage());
			callback.errorOccurred(1,
					ex.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			callback.errorOccurred(3,
					e.getLocalizedMessage());
		} finally {
			if (InitVector != null) {
				// The decrypted copy is removed on every exit from the try block, including
				// errors.
				tmpFileForEncryption.delete();
			}
		}
	}

	private void decryptFile(File input, File output) {
		Log.i(TAG, "Decrypting File");
		try {
			// Removes a temp file left by an earlier upload so the output starts empty.
			if (output.exists()) {
				output.delete();
			}
			output.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Below API 11, InitVector is itself the Base64 DES key. Otherwise Crypto, built with the
		// device UUID, uses the IV and salt. Decryption errors are printed and the output file
		// is deleted, so a partial result is never uploaded.
		if (Build.VERSION.SDK_INT < 11) {
			byte[] keyAsBytes = Base64.decode(InitVector, Base64.DEFAULT);
			SecretKey key = new SecretKeySpec(keyAsBytes, 0,
					keyAsBytes.length, "DES");

			DesEncrypter encrypter;

			try {

				encrypter = new DesEncrypter(key);
				encrypter.decrypt(new FileInputStream(input),
						new FileOutputStream(output));

			} catch (Exception e) {
				e.printStackTrace();
				output.delete();
			}
		} else {
			Crypto dc = new Crypto(getID());

			try {
				dc.setupDecrypt(InitVector, Salt);
				dc.ReadEncryptedFile(input, output);

			} catch (Exception e) {
				e.printStackTrace();
				output.delete();
			}
		}
	}

	private void convertFileToBase64ForOlderDevices(File input, File output) {
		BufferedInputStream in = null;
		BufferedWriter out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(input));
			out = new BufferedWriter(new FileWriter(output));
		} catch (FileNotFoundException fnfe) {
			callback.errorOccurred(3,
					fnfe.getLocalizedMessage());
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			callback.errorOccurred(3,
					ioe.getLocalizedMessage());
			ioe.printStackTrace();
		}

		try {
			// Encode in chunks of 1536 bytes (a multiple of 3), so the
			// encoded chunks join without padding in between
			int chunkSize = 384;
			byte[] buf = new byte[chunkSize * 4];
			int len = 0;
			while ((len = in.read(buf)) > 0 && !isCancelled()) {

				// encode() pads its output, so only a final chunk shorter than 1536 bytes can end
				// in '='; a full 1536-byte chunk gives 2048 characters.
				out.write(String.valueOf(encode(buf, 0, len)));

				// Publishes 2049 per chunk; the caller sets the bar maximum to twice the file
				// length.
				publishProgress(2049);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Encodes a byte array into URL-safe Base64 notation.
	 * 
	 * @param in
	 *            An array containing the data bytes to be encoded.
	 * @param iOff
	 *            Offset within the array of data bytes to be encoded.
	 * @param iLen
	 *            Length of data to be encoded.
	 * @return The Base64-encoded data as a char array
	 */
	public static char[] encode(byte[] in, int iOff, int iLen) {
		// Example: iLen 1 gives oDataLen (4 + 2) / 3 = 2 and oLen 4, so the output is two data
		// characters and "==".
		int oDataLen = (iLen * 4 + 2) / 3; // output length without padding
		int oLen = ((iLen + 2) / 3) * 4; // output length including padding
		char[] out = new char[oLen];
		int ip = iOff;
		int iEnd = iOff + iLen;
		int op = 0;
		while (ip < iEnd) {
			// Masking with 0xff turns signed bytes into 0–255 before shifting; missing trailing
			// bytes count as 0.
			int i0 = in[ip++] & 0xff;
			int i1 = ip < iEnd ? in[ip++] & 0xff : 0;
			int i2 = ip < iEnd ? in[ip++] & 0xff : 0;
			// Example: byte 'M' (77) gives o0 = 19 ('T') and o1 = 16 ('Q'), so a single 'M'
			// encodes as "TQ==".
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			out[op++] = map1[o0];
			out[op++] = map1[o1];
			// Positions at or past oDataLen become '='; e.g. iLen 2 gives oDataLen 3 and oLen 4,
			// so only the last character is '='.
			out[op] = op < oDataLen ? map1[o2] : '=';
			op++;
			out[op] = op < oDataLen ? map1[o3] : '=';
			op++;
		}
		return out;
	}

	private void handleResponse(InputStream in) {
		EvidenceDAO evidenceDAO = new EvidenceDAO(callback.getAppContext());

		if (isCancelled()) {
		} else {
			try {

				StringBuffer sb = new StringBuffer();
				String reply = null;
				try {
					int chr;
					// Each byte becomes one char with a value of 0–255; the XML is then parsed
					// from this string.
					while ((chr = in.read()) != -1) {
						sb.append((char) chr);
					}
					reply = sb.toString();

				} finally {
					in.close();
				}

				Log.i(TAG, reply);

				Integer serverID = userManager.GetUserSession().serverID;
				Integer userID = userManager.GetUserSession().oneFileID;
				String responseMessage = "uploading Evidence, Response :"
						+ reply;
				// The whole reply is logged at debug level 8 with the session's user and server
				// IDs.
				dbHelper.logDebug(userID, serverID, responseMessage,
						NomadConstants.LOGGING_DEBUG_LEVEL_8);

				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				// External entities in the response are never resolved
				builder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId,
							String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				org.w3c.dom.Document document = builder
						.parse(new InputSource(new StringReader(reply)));

				if (document != null) {

					org.w3c.dom.Element docEle = document.getDocumentElement();
					org.w3c.dom.NodeList loginNodeList = docEle
							.getElementsByTagName("Login");
					org.w3c.dom.Element loginEle = (org.w3c.dom.Element) loginNodeList
							.item(0);
					// The first Login element's Result must be exactly "Successful". autoLogIn is
					// evaluated before the counter check, so it runs even after five retries.
					if (!loginEle.getAttribute("Result").equals("Successful")) {
						Integer userType = userManager.GetUserSession().userType;
						if (new AutoLogin(callback.getAppContext(),
								userManager.GetUserSession().serverID)
								.autoLogIn()
								&& retryCounter < 5) {
							retryCounter++;
							OneFileDbAdapter
									.getInstance(callback.getAppContext())
									.logError(
											userType,
											serverID,
											0,
											"uploading file - retrying: "
													+ retryCounter);
							// Retries by running callWS again inside this call, which re-reads and
							// re-uploads the whole file.
							callWS();
						} else {

							OneFileDbAdapter
									.getInstance(callback.getAppContext())
									.logError(userType, serverID, 0,
											"uploading file - unable to authenticate");

							callback.errorOccurred(
									7,
									"Unable To Authenticate, Please Log Out and Back Into Nomad");
						}
					} else {
						// EvidenceID comes from the root element; DOM returns "" for a missing
						// attribute, which becomes 0. A non-numeric value makes parseInt throw,
						// and the calling upload method's general catch reports error 3.
						String evidenceID = docEle.getAttribute("EvidenceID");

						if (evidenceID == null || evidenceID.equalsIgnoreCase("")) {
							evidenceID = "0";
						}

						Log.i(TAG, "EvidenceID returned =" + evidenceID);

						Integer OnefileEvidenceID = Integer
								.parseInt(evidenceID);
						// Marks the local record online first; an Error element below reverts it
						// to offline.
						evidenceDAO.updateEvidenceToOnline(EvidenceID,
								OnefileEvidenceID,
								userManager.GetUserSession().serverID);

						if (loginNodeList == null || loginNodeList.getLength() <= 0) {
							callback.errorOccurred(
									1,
									"User Login Error");
						}

						// Error elements carry their text in a Message attribute
						org.w3c.dom.NodeList errorNodeList = docEle
								.getElementsByTagName("Error");
						if (errorNodeList != null
								&& errorNodeList.getLength() > 0) {

							evidenceDAO
									.updateEvidenceToOffline(
											EvidenceID,
											userManager.GetUserSession().serverID,
											Integer.parseInt(evidenceID));

							String result = "";

							// result is overwritten on each pass, so with several Error elements
							// only the last Message is reported.
							for (int i = 0; i < errorNodeList.getLength(); i++) {
								org.w3c.dom.Element el = (org.w3c.dom.Element) errorNodeList
										.item(i);
								result = el.getAttribute("Message");

							}

							callback.errorOccurred(
									1, result);
						}
					}
				}

			} catch (IOException e1) {
				// An IOException while reading or parsing is only printed; a SAX parse failure
				// also reports error 3.
				e1.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
				callback.errorOccurred(3, e.getLocalizedMessage());
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

		}
	}

	private void uploadFileForOlderDevices() {
		Log.i(TAG, "uploadFileForOlderDevices() : "
				+ sourceFile.getAbsolutePath());
		publishProgress(-1);

		// Twice the file length, because the encoding step and the upload step both report
		// progress.
		callback.updateTransferBarMaxValue((int) (sourceFile.length() + sourceFile
				.length()));

		// Evidence is decrypted if needed, then Base64 encoded to a temporary file
		File tmpFileForEncryption = new File(localStorage.storageDirectory
				+ "tmpFile.dat");
		File tmpFileForEncodingToBase64 = new File(localStorage.storageDirectory
				+ "tmp.dat");
		if (InitVector != null) {

			decryptFile(sourceFile, tmpFileForEncryption);
			// decryptFile deletes its output on failure, so a missing file means decryption failed
			// and nothing is sent.
			if (!tmpFileForEncryption.exists()) {
				callback.errorOccurred(3, "FileUpload:Decryption Failed");
				return;
			}

			convertFileToBase64ForOlderDevices(tmpFileForEncryption,
					tmpFileForEncodingToBase64);
		} else {

			convertFileToBase64ForOlderDevices(sourceFile,
					tmpFileForEncodingToBase64);
		}

		// set up server url
		setUpServerURL();

		try {

			setUpUploadContent();

			publishProgress(-1);

			// now start HTTPconnection
			URL myURL = new URL(serverURL);
			HttpsURLConnection httppost;
			// Below API 9 a TLS socket factory becomes the process-wide default and DO_NOT_VERIFY
			// is set on this connection.
			if (Build.VERSION.SDK_INT < 9) {

				trustAllHosts();

				httppost = (HttpsURLConnection) myURL.openConnection();
				httppost.setHostnameVerifier(DO_NOT_VERIFY);
			} else {
				httppost = (HttpsURLConnection) myURL.openConnection();
			}
			httppost.setDoInput(true);
			httppost.setDoOutput(true);
			httppost.setRequestMethod("POST");

			httppost.setRequestProperty("Connection", "Keep-Alive");
			httppost.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httppost.setChunkedStreamingMode(0);
			httppost.setUseCaches(false);
			DataOutputStream dos = new DataOutputStream(
					httppost.getOutputStream());
			// Send the content/form stuff down the pipe and then the data
			dos.writeBytes(content);

			try {
				BufferedInputStream dis = null;
				dis = new BufferedInputStream(new FileInputStream(
						tmpFileForEncodingToBase64.getAbsolutePath()),
						2048);
				// create a buffer of maximum size

				int bytesRead = -1;
				// available() sizes each read, capped at 1 MB; e.g. 3 MB remaining gives a 1 MB
				// read. An empty file gives a 0-byte buffer, so the loop never runs and only the
				// form fields are sent.
				int bytesAvailable = dis.available();

				int maxBufferSize = 1024 * 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);

				byte[] buffer = new byte[bufferSize];

				// read file and write it into form...
				bytesRead = dis.read(buffer, 0, bufferSize);

				while (bytesRead > 0 && !isCancelled()) {
					dos.write(buffer, 0, bytesRead);
					bytesAvailable = dis.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = dis.read(buffer, 0, bufferSize);

					// Reports the size requested for the next read rather than the bytes just
					// written; it is 0 after the last chunk.
					publishProgress(bufferSize);
				}

				dos.flush();
				dis.close();
				dos.close();
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				callback.errorOccurred(3,
						fnfe.getLocalizedMessage());
			} catch (IOException ioe) {
				ioe.printStackTrace();
				callback.errorOccurred(3,
						ioe.getLocalizedMessage());
			}

			// get result
			if (!isCancelled()) {
				handleResponse(httppost.getInputStream());
			}

			Log.i(TAG, " File upload is complete");

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			Log.e("Upload file to server", "error: " + ex.getMessage());
			callback.errorOccurred(1,
					ex.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			callback.errorOccurred(3,
					e.getLocalizedMessage());
		}

	}

	private void callWS() {

		String fileName = uri;
		Log.i(TAG, "Trying to open file: " + fileName);
		sourceFile = new File(fileName);
		// over the max upload file size
		if (sourceFile.length() > localStorage.uploadLimit * 1024 * 1024) {
			callback.errorOccurred(6,
					"FileUpload:Source Too Large");

			Integer userType = userManager.GetUserSession().userType;
			Integer serverID = userManager.GetUserSession().serverID;
			OneFileDbAdapter.getInstance(callback.getAppContext()).logError(
					userType, serverID, 0,
					"uploading file - source too large " + retryCounter);

		} else {

			// API 11 and above stream Base64 chunks directly; older devices encode to a temp file
			// first.
			if (Build.VERSION.SDK_INT < 11) {
				Log.i(TAG, "Old Device");
				uploadFileForOlderDevices();
			} else {
				Log.i(TAG, "New Device");
				uploadFile();
			}
		}
	}

	@Override
	protected Void doInBackground(Object... params) {
		callWS();
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		super.onProgressUpdate(progress);

		callback.updatePercentField(title);

		// -1 only refreshes the title label, 10 sets the bar to 25, and any other value, such as 1
		// per streamed chunk, goes to updateTransferBar unchanged. The title label is refreshed on
		// every update.
		boolean iProgress = progress[0] != null;
		if (iProgress & (progress[0] == -1)) {
			callback.updatePercentField(title);
		} else if (iProgress & (progress[0] == 10)) {
			callback.updateTransferBar(25);
		} else {
			callback.updateTransferBar(progress[0]);
		}

	}

	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute after a cancel, so the next queue item is not started from
		// here.
		super.onCancelled();
		callback.updatePercentField("Cancelled!");
		callback.updatePercentFieldTextColor(Color.RED);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// Runs after each run that was not cancelled, whether or not the upload succeeded, since
		// errors go through the callback rather than being thrown.
		callback.syncNextItemCallBack();
	}

	/**
	 * Delegates to the platform's default hostname verifier, so hostnames are checked as for any
	 * other HTTPS connection.
	 */
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	@SuppressLint("TrulyRandom")
	private static void trustAllHosts() {
		// Install a TLS socket factory using the platform's trust managers
		try {
			// init with null managers takes the platform defaults, and setDefaultSSLSocketFactory
			// affects every later HttpsURLConnection in the process, not just this upload.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
