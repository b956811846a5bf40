package uk.co.cyravan.assessoroffline.evidence.encryption;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Hex;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class evidenceEncrypter {

	// Adapters
	private OneFileDbAdapter DBAdapter;

	// Application context, externally boundary
	private Context applicationContext;

	// Local storage store
	private AppStorage localStorage;

	// Error Tag
	private static String TAG = "evidenceEncrypter";

	// User management
	private UserManager userManager;

	private int counter = 0;

	private List<EvidenceDataObject> encryptList;

	private encryptionObjectCallback callback = null;

	private int totalFiles;

	public evidenceEncrypter(Context applicationContext) {

		// Set the current context
		this.applicationContext = applicationContext;

		// Get database adapter
		this.DBAdapter = OneFileDbAdapter.getInstance(applicationContext);

		// Get local state store
		this.localStorage = (AppStorage) applicationContext;

		//Get User objects
		userManager = localStorage.userManager;
	}

	public void setCallback(encryptionObjectCallback callback){

		this.callback = callback;
	}

	private String getID() {

		DeviceUuidFactory getID = new DeviceUuidFactory(applicationContext);
		UUID ID = getID.getDeviceUuid();
		return ID.toString();
	}

	public void encryptSingleFile(String evidenceID){

		//Create evidenceDAO
		EvidenceDAO evidenceDAO = new EvidenceDAO(applicationContext);

		// Only start if no encryption or decryption is running
		if (!this.localStorage.isEncryptingOrDecrypting()) {

			// Mark process started
			this.localStorage.encryptionProcessStarted();

			//Set counter
			counter = 1;

			// Create list of objects
			encryptList = new LinkedList<EvidenceDataObject>();

			// Get cursor for the evidence record
			Cursor evidenceCursor = evidenceDAO.getEvidenceRecord(
					Integer.parseInt(evidenceID), userManager.GetUserSession().serverID);

			// If there is at least one record
			if (evidenceCursor.getCount() > 0) {

				// Move to start of cursor
				evidenceCursor.moveToFirst();

				// Get file data
				float id = evidenceCursor.getInt(evidenceCursor
						.getColumnIndex("_id"));
				String ID = evidenceCursor.getString(evidenceCursor.getColumnIndex("_id"));
				String evidenceType = evidenceCursor.getString(2);
				String InitVector = evidenceCursor.getString(evidenceCursor.getColumnIndex("inputVector"));
				String SALT = evidenceCursor.getString(evidenceCursor.getColumnIndex("salt"));
				String extension = evidenceCursor.getString(evidenceCursor.getColumnIndex("extension"));

				// Get input file
				File input = getInputFile(evidenceType, id, extension);

				// Get output file
				File output = getOutputFile(evidenceType, extension);

				// Create data object
				EvidenceDataObject object = new EvidenceDataObject(ID, input, output, InitVector, SALT);

				// Check encryption
				if (input != null && (InitVector == null || InitVector.equals(""))) {

					//Add to list
					this.encryptList.add(object);

				} else {
					// If key exists, then the evidence is encrypted

					Log.e(TAG, "Evidence already encrypted, will skip file.");
				}
			}

			//Close cursor
			evidenceCursor.close();

			//Store total
			totalFiles= this.encryptList.size();

			Toast.makeText(this.applicationContext, "Encrypting evidence file..." , Toast.LENGTH_SHORT).show();

			//Process the first file in the list
			encryptNextItem();

		} else {

			Toast.makeText(this.applicationContext, "Process already running...", Toast.LENGTH_LONG).show();
		}
	}

	private File getInputFile(String evidenceType, float id, String extension){

		File file = null;

		if (evidenceType.equalsIgnoreCase("photo")){

			file = new File(localStorage.storageDirectory + "OneFile_Photo_" + id + ".png");

		} else if (evidenceType.equalsIgnoreCase("audio")) {

			file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".wav");

		} else if (evidenceType.equalsIgnoreCase("video")) {

			file = new File(localStorage.storageDirectory + "OneFile_Video_" + id + ".mp4");

		} else if (evidenceType.equalsIgnoreCase("other")) {

			file = new File(localStorage.storageDirectory + "OneFile_Evidence_" + id + "." + extension);

		} else if (evidenceType.equalsIgnoreCase("online")) {

			//Label online
		}

		if (evidenceType.equalsIgnoreCase("audio") && !file.exists()) {
			//Otherwise try 3gp
			file = new File(localStorage.storageDirectory + "OneFile_Audio_" + id + ".3gp");
		}

		return file;
	}

	private File getOutputFile(String evidenceType, String extension){

		File doutput = null;

		if (evidenceType.equalsIgnoreCase("photo")){

			doutput = new File (localStorage.storageDirectory + "decryptedPhoto.png");

		} else if (evidenceType.equalsIgnoreCase("audio")) {

			doutput = new File (localStorage.storageDirectory+ "decryptedAudio.wav");

		} else if (evidenceType.equalsIgnoreCase("video")) {

			doutput = new File(localStorage.storageDirectory + "decryptedVideo.mp4");

		} else if (evidenceType.equalsIgnoreCase("other")) {

			doutput = new File (localStorage.storageDirectory + "decryptedEvidence." + extension);

		} else if (evidenceType.equalsIgnoreCase("online")) {

			//Label online
		}

		if (evidenceType.equalsIgnoreCase("audio") && doutput == null) {
			//Otherwise try 3gp
			doutput = new File (localStorage.storageDirectory + "decryptedAudio.3gp");
		}

		if(doutput != null){
			
			try {
				doutput.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return doutput;
	}

	public void encryptAllFiles(){

		//Create evidenceDAO
		EvidenceDAO evidenceDAO = new EvidenceDAO(applicationContext);

		// Only start if no encryption or decryption is running
		if (!this.localStorage.isEncryptingOrDecrypting()) {

			// Mark process started
			this.localStorage.encryptionProcessStarted();

			//Set counter
			counter = 1;

			//Get all evidence IDs for the user
			List<String> evidenceIDs = evidenceDAO.fetchAllEvidenceIDsForUser(Integer.toString(userManager.GetUserSession().oneFileID), Integer.toString(userManager.GetUserSession().serverID));

			encryptList = new LinkedList<EvidenceDataObject>();

			for (String evidenceID : evidenceIDs) {

				// Get cursor for the evidence record
				Cursor evidenceCursor = evidenceDAO.getEvidenceRecord(Integer.parseInt(evidenceID), userManager.GetUserSession().serverID);

				// If there is at least one record
				if (evidenceCursor.getCount() > 0) {

					// Move to start of cursor
					evidenceCursor.moveToFirst();

					// Get file data
					float id = evidenceCursor.getInt(evidenceCursor.getColumnIndex("_id"));
					String ID = evidenceCursor.getString(evidenceCursor.getColumnIndex("_id"));
					String evidenceType = evidenceCursor.getString(2);
					String InitVector = evidenceCursor.getString(evidenceCursor.getColumnIndex("inputVector"));
					String SALT = evidenceCursor.getString(evidenceCursor.getColumnIndex("salt"));
					String extension = evidenceCursor.getString(evidenceCursor.getColumnIndex("extension"));

					//Get input file
					File input = getInputFile(evidenceType, id, extension);

					//Get output file
					File output = getOutputFile(evidenceType, extension);

					if(input != null){

						// Create data object
						EvidenceDataObject object = new EvidenceDataObject(ID, input, output, InitVector, SALT);

						// Check encryption
						if (InitVector == null || InitVector.equals("")) {

							//Add to list
							this.encryptList.add(object);

						} else {
							// If key exists, then the evidence is encrypted

							Log.e(TAG, "Evidence already encrypted, will skip file.");
						}
					}
				}

				//Close cursor
				evidenceCursor.close();
			}

			//Store total
			totalFiles= this.encryptList.size();

			Toast.makeText(this.applicationContext, "Encrypting evidence " + counter + " of " + totalFiles + "...", Toast.LENGTH_SHORT).show();

			//Process the first file in the list
			encryptNextItem();

		} else {

			Toast.makeText(this.applicationContext, "Process already running...", Toast.LENGTH_LONG).show();
		}
	}

	private void encryptNextItem() {

		Log.i(TAG, "Num" + counter);

		if (encryptList.size() > 0) {

			// Get object
			EvidenceDataObject object = encryptList.get(0);

			EncryptFile fileEncrypter = new EncryptFile(object.input, object.output, object.IniVector, object.SALT, object.ID);

			//Execute in background
			fileEncrypter.execute(-1);

		} else {

			//Encryption all done
			if(callback != null){

				callback.encryptionOperationComplete();
			}
			
			Toast.makeText(this.applicationContext, "Encryption complete...", Toast.LENGTH_LONG).show();

			// Set complete
			this.localStorage.encryptionProcessComplete();
		}

		//Increment counter
		counter++;
	}

	/**Async implementation for encrypting a file*/
	private class EncryptFile extends AsyncTask<Object, Integer, Void> {
		private File input;
		private File output;
		private String InitVector;
		private String Salt;
		private String ID;

		public EncryptFile(File input, File output, String InitVector, String Salt, String ID) {

			this.input = input;
			this.output = output;
			this.InitVector = InitVector;
			this.Salt = Salt;
			this.ID = ID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Toast.makeText(applicationContext, "Encrypting evidence " + counter + " of " + totalFiles + "...", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Object... params) {

			Log.i(TAG, "Encrypting file");

			//Create empty output file
			output.delete();

			try {
				output.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "File exsists: " + output.exists());

			// Pre-Honeycomb devices use a generated DES key
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

				SecretKey key = null;
				DesEncrypter encrypter = null;

				try {

					key = KeyGenerator.getInstance("DES").generateKey();

					// Create an DesEncrypter using the key and an IV
					encrypter = new DesEncrypter(key);

				} catch (Exception e1) {
					e1.printStackTrace();
				}

				String keyAsBase64String = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);

				try {

					// Encrypt the file
					encrypter.encrypt(new FileInputStream(input),
							new FileOutputStream(output));

					// rename output to original file name
					output.renameTo(input);

					// Store the KEY as a Base64 string
					DBAdapter.updateEvidenceEncryptionSettings(keyAsBase64String, "", Integer.parseInt(ID));

				} catch (Exception e) {
					e.printStackTrace();

				}

			} else {

				// high security mode.
				Crypto en = new Crypto(getID());

				try {

					// setup encryption, generating IV and Salt
					en.setupEncrypt();

					// store hex version for checking on/off encryption.
					InitVector = new String(Hex.encodeHex(en.getInitVec()));
					InitVector = InitVector.toUpperCase(Locale.US);
					Salt = new String(Hex.encodeHex(en.getSalt()));
					Salt = Salt.toUpperCase(Locale.US);

					en.WriteEncryptedFile(input, output);

					// rename output to original file name
					output.renameTo(input);

					// KEY stores the IV, SALT stores the SALT
					DBAdapter.updateEvidenceEncryptionSettings(InitVector, Salt, Integer.parseInt(ID));

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			encryptList.remove(0);

			encryptNextItem();
		}
	}



}
