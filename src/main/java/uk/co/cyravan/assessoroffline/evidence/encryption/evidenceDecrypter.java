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
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class evidenceDecrypter {

	// Adapters
	private OneFileDbAdapter DBAdapter;

	// Application context, externally boundary
	private Context applicationContext;

	// Local storage store
	private AppStorage localStorage;

	// Error Tag
	private static String TAG = "evidenceDecrypter";

	// User management
	private UserManager userManager;

	private int counter = 0;


	private List<EvidenceDataObject> decryptList;

	private encryptionObjectCallback callback = null;

	private int totalFiles;

	public evidenceDecrypter(Context applicationContext) {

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

	public void decryptSingleFile(String evidenceID){
		
		//Create evidenceDAO
		EvidenceDAO evidenceDAO = new EvidenceDAO(applicationContext);

		// Only start if no encryption or decryption is running
		if (!this.localStorage.isEncryptingOrDecrypting()) {

			// Mark process started
			this.localStorage.encryptionProcessStarted();

			//Create list of objects
			decryptList = new LinkedList<EvidenceDataObject>();
			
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
				String extension = evidenceCursor.getString(evidenceCursor.getColumnIndex("extension"));
				String InitVector = evidenceCursor.getString(evidenceCursor.getColumnIndex("inputVector"));
				String Salt = evidenceCursor.getString(evidenceCursor.getColumnIndex("salt"));

				//Get input file
				File input = getInputFile(evidenceType, id, extension);

				//Get output file
				File output = getOutputFile(evidenceType, extension);
				
				boolean fileEncrypted = false;
				
				if(InitVector != null && Salt != null){

					if(!InitVector.equals("") && !Salt.equals("")){

						fileEncrypted = true;
					}
				}

				if(InitVector != null){

					if(!InitVector.equals("")){

						fileEncrypted = true;
					}
				}
				
				if(fileEncrypted){

					// Create data object
					EvidenceDataObject object = new EvidenceDataObject(ID, input, output, InitVector, Salt);

					if(InitVector != null){

						this.decryptList.add(object);
					}
				}
			}

			//Close cursor
			evidenceCursor.close();

			//Store total
			totalFiles= this.decryptList.size();

			Toast.makeText(this.applicationContext, "Decrypting evidence file..." , Toast.LENGTH_SHORT).show();

			//Process the first file in the list
			decryptNextItem();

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

		if (evidenceType.equalsIgnoreCase("audio") && (file == null || !file.exists())) {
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

	public void decryptAllFiles(){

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

			decryptList = new LinkedList<EvidenceDataObject>();

			for (String evidenceID : evidenceIDs) {

				// Get cursor for the evidence record
				Cursor evidenceCursor = evidenceDAO.getEvidenceRecord(Integer.parseInt(evidenceID), userManager.GetUserSession().serverID);

				// If there is at least one record
				if (evidenceCursor.getCount() > 0) {

					// Move to start of cursor
					evidenceCursor.moveToFirst();

					// Get KEY/SALT
					String InitVector = evidenceCursor.getString(evidenceCursor.getColumnIndex("inputVector"));
					String Salt = evidenceCursor.getString(evidenceCursor.getColumnIndex("salt"));

					// Get file data
					float id = evidenceCursor.getInt(evidenceCursor.getColumnIndex("_id"));
					String ID = evidenceCursor.getString(evidenceCursor.getColumnIndex("_id"));
					String evidenceType = evidenceCursor.getString(2);
					String extension = evidenceCursor.getString(evidenceCursor.getColumnIndex("extension"));

					//Get input file
					File input = getInputFile(evidenceType, id, extension);

					//Get output file
					File output = getOutputFile(evidenceType, extension);

					if(input != null){

						boolean fileEncrypted = false;
						
						if(InitVector != null && Salt != null){

							if(!InitVector.equals("") && !Salt.equals("")){

								fileEncrypted = true;
							}
						}

						if(InitVector != null){

							if(!InitVector.equals("")){

								fileEncrypted = true;
							}
						}
						
						if(fileEncrypted){
						
						// Create data object
						EvidenceDataObject object = new EvidenceDataObject(ID, input, output, InitVector,Salt);

						//If key exists, then the evidence is encrypted
						if(InitVector != null){

							//Add to list
							this.decryptList.add(object);
						}
						}
					}
				}

				//Close cursor
				evidenceCursor.close();
			}

			//Store total
			totalFiles= this.decryptList.size();

			Toast.makeText(this.applicationContext, "Decrypting evidence " + counter + " of " + totalFiles + "...", Toast.LENGTH_SHORT).show();

			//Process the first file in the list
			decryptNextItem();

		} else {

			Toast.makeText(this.applicationContext, "Process already running...", Toast.LENGTH_LONG).show();
		}
	}

	private void decryptNextItem() {

		Log.i(TAG, "Num" + counter);

		if (decryptList.size() > 0) {

			// Get object
			EvidenceDataObject object = decryptList.get(0);

			DecryptFile fileDecrypter = new DecryptFile(object.input, object.output, object.IniVector, object.SALT, object.ID);

			//Execute in background
			fileDecrypter.execute(-1);

		} else {

			//Decryption all done
			if(callback != null){

				callback.encryptionOperationComplete();
			}
			
			Toast.makeText(this.applicationContext, "Decryption complete...", Toast.LENGTH_LONG).show();

			// Set complete
			this.localStorage.encryptionProcessComplete();
		}

		//Increment counter
		counter++;
	}

	/**Async decrypt file task*/
	private class DecryptFile extends AsyncTask<Object, Integer, Void> {
		private File input;
		private File output;
		private String InitVector;
		private String Salt;
		private String ID;

		public DecryptFile(File input, File output,
				String InitVector, String Salt, String ID) {

			this.input = input;
			this.output = output;
			this.InitVector = InitVector;
			this.Salt = Salt;
			this.ID = ID;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Toast.makeText(applicationContext, "Decrypting evidence " + counter
					+ " of " + totalFiles + "...", Toast.LENGTH_LONG).show();
		}

		@Override
		protected Void doInBackground(Object... params) {

			Log.i(TAG, "Decrypting file");

			boolean decrypted = false;

			// Pre-Honeycomb devices use the DES key stored in the init vector column
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

				// rebuild key using SecretKeySpec
				byte[] keyAsBytes = Base64.decode(InitVector, Base64.DEFAULT);

				// create the key
				SecretKey key = new SecretKeySpec(keyAsBytes, 0, keyAsBytes.length, "DES");

				FileInputStream in = null;
				FileOutputStream out = null;

				try {

					// Create an DesEncrypter using the key and an IV
					DesEncrypter encrypter = new DesEncrypter(key);

					// Decrypt the file
					in = new FileInputStream(input);
					out = new FileOutputStream(output);
					encrypter.decrypt(in, out);

					// rename output to original file name
					decrypted = output.renameTo(input);

				} catch (Exception e) {

					e.printStackTrace();
				} finally {

					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}

			} else {

				// high security mode.

				Crypto dc = new Crypto(getID());

				try {

					dc.setupDecrypt(InitVector, Salt);

					dc.ReadEncryptedFile(input, output);

					// rename output to original file name
					decrypted = output.renameTo(input);

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			if (decrypted) {
				DBAdapter.updateEvidenceEncryptionSettings("", "", Integer.parseInt(this.ID));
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

			decryptList.remove(0);

			decryptNextItem();
		}
	}


}
