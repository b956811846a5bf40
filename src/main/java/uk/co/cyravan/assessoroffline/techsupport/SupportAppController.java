/*
 * Replaces the device's local SQLCipher database with one supplied as a zip in the shared Download
 * folder. The zip is unpacked into the cache directory, the plaintext SQLite file inside it is
 * re-encrypted under a key built from the device UUID, and the result is renamed over the local
 * database file. decryptDatabase goes the other way, exporting a database encrypted with the
 * support key into a plaintext copy. The constructor fixes every path and the device key, so both
 * operations depend on it. decryptDatabase also needs setSupportDatabaseKey to have been called
 * first.
 */
package uk.co.cyravan.assessoroffline.techsupport;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.encryption.DeviceUuidFactory;
import uk.co.cyravan.assessoroffline.extrafeatures.ZipFileControl;

public class SupportAppController {

	private ZipFileControl ZFC = new ZipFileControl();
	private OneFileDbAdapter DBAdapter;
	/**
	 * Only decryptDatabase reads this key, and it stays null until setSupportDatabaseKey is
	 * called.
	 */
	private String supportDatabaseKey;
	private String deviceDBKey;
	private String dbLocation;
	/**
	 * Resolved once, when the object is built; runDecyrptionAndEncryption always reads the zip
	 * from this fixed path.
	 */
	private String zipDownlaodLocation = Environment.getExternalStorageDirectory().getPath() + "/Download/database.zip";
	/**
	 * The zip is unpacked into this cache folder, and runDecyrptionAndEncryption expects it to
	 * hold the single file at decryptedDBFilePath.
	 */
	private String decryptedDBLocation;
	private String decryptedDBFilePath;
	private Context appContext;
	
	public SupportAppController(Context appContext){
		DBAdapter = new OneFileDbAdapter(appContext);
		
		if(appContext == null){
			System.out.println("null");
		}
		deviceDBKey = getID(appContext);
		dbLocation = appContext.getFilesDir() + "/onefile.db";
		decryptedDBLocation = appContext.getCacheDir().getPath() + "/decryptedOneFileDatabase";
		decryptedDBFilePath = decryptedDBLocation + "/decryptedOneFileDatabase.sqlite";
	
		this.appContext = appContext;
	}
	
	public void setSupportDatabaseKey(String key){
		supportDatabaseKey = key;
	}
	
	/** @return whether the support database replaced the device's database */
	public boolean runDecyrptionAndEncryption(){		
		// Makes sure the adapter holds the local database before it is replaced.
		if( DBAdapter.getDB() == null){
			DBAdapter.openDatabase(dbLocation);
		}
		try{
			// An IOException here or any failure in encrptDatabase skips the cleanup below, and
			// the method returns false.
			ZFC.unzip(zipDownlaodLocation, decryptedDBLocation);
			encrptDatabase(appContext, decryptedDBFilePath, deviceDBKey);
			// After a successful swap the plaintext file is removed first, because deleting the
			// folder only succeeds once it is empty.
			File deleteDownloadedFiles = new File(decryptedDBFilePath);
	        if (deleteDownloadedFiles.exists()) { deleteDownloadedFiles.delete(); }		
	        new File(decryptedDBLocation).delete();
	        return true;
		}
		catch(IOException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Converts the UUID from DeviceUuidFactory to its standard hyphenated string, and that text
	 * becomes the KEY when the local copy is encrypted.
	 */
	private String getID(Context context){
		 // The device UUID is used as the key of the local database.
		 DeviceUuidFactory getID = new DeviceUuidFactory(context);
	     UUID ID = getID.getDeviceUuid();
		 return ID.toString();
	}
	
	/**
	   * Exports the database encrypted with the support key
	   * into a plaintext database at the given location.
	   *
	   * @return absolute path of the plaintext database
	   */
	public String decryptDatabase (String encrptedFileLocation, String temporaryFileLocation) {
		String outputLocation = "";
						
		// Set up temporary file.
        File mOutputFile = new File(temporaryFileLocation);
        
       System.out.println(2);
        
       	// A file left at the target is removed so the export writes into a new database.
       	if (mOutputFile.exists()) 
        { 
        	mOutputFile.delete(); 
        }
    	System.out.println(3);
    	
    	
        
    	// The existing encrypted database on the filesystem.
        File encryptedFile = new File(encrptedFileLocation);
        
        System.out.println(4);
        
        	        
        // openOrCreateDatabase creates an empty database if the source file is missing, rather
        // than failing.
        SQLiteDatabase SQLCDatabaseObject = SQLiteDatabase.openOrCreateDatabase(encryptedFile, supportDatabaseKey, null);
       
        System.out.println(5);
    	    	
        if (SQLCDatabaseObject.isOpen()) {
        	System.out.println(6);
        	
        	// Attach an unencrypted database to export into.
        	// Do *not* do this without an absolute file path.
        	SQLCDatabaseObject.rawExecSQL(String.format("ATTACH DATABASE '%s' as plaintext KEY '';",mOutputFile.getAbsolutePath()));
        	
        	System.out.println(7);
             
            // Fill plaintext with the data.
             SQLCDatabaseObject.rawExecSQL("SELECT sqlcipher_export('plaintext');");
             
             System.out.println(8);
        	
             SQLCDatabaseObject.rawExecSQL("DETACH DATABASE plaintext;");
             
             System.out.println(9);

 		    	// Open and close the plaintext copy with the platform SQLite.
 		    	android.database.sqlite.SQLiteDatabase toClose = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(mOutputFile, null);
 		       
 		    	System.out.println(10);
 		    	
 		    	toClose.close();
 		    	SQLCDatabaseObject.close();
	     }
        
        	   	 			
        // The absolute path is returned even when the export branch was skipped.
        outputLocation = mOutputFile.getAbsolutePath();
        
        System.out.println("DATABASE UNENCRYPTED LOCATION HERE" + mOutputFile.getAbsolutePath());

		return outputLocation;

	}

	/**
	 * Exports the plaintext database into a .tmp sibling of dbLocation encrypted under
	 * deviceDBKey. It swaps the temp file in only after the export completes, so a failure before
	 * the swap leaves the existing local file in place.
	 */
	private void encrptDatabase(Context context, String startingFileName, String deviceDBKey) throws IOException {
	   	
		File mStartingFile = context.getDatabasePath(startingFileName);
				
    	System.out.println(11);
		
    	// A missing unzipped file becomes an IOException, which runDecyrptionAndEncryption turns
    	// into a false return.
    	if (!mStartingFile.exists()) {
    		System.out.println(12);
    		throw new IOException("No database in " + zipDownlaodLocation);
		} else {
			System.out.println(13);
			
	    	// Find our endpoint for the encrypted database.
			File mEndingFile = context.getDatabasePath(dbLocation);
	    	System.out.println(14);
	    	// A leftover .tmp file from an earlier run is cleared so that ATTACH builds a new
	    	// encrypted file.
	    	File mTempFile = new File(mEndingFile.getAbsolutePath() + ".tmp");
	    	mTempFile.delete();
	    	System.out.println(15);
	    	SQLiteDatabase database = null;
			try {
		    	System.out.println(16);
		    	// The plaintext database is opened with an empty key.
		    	database = SQLiteDatabase.openOrCreateDatabase(mStartingFile.getAbsolutePath(), "", null);
		    	System.out.println(17);
		        
		    	// Attaching the temp file under the device key makes the export below write
		    	// ciphertext into it.
		    	database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", mTempFile.getAbsolutePath(), deviceDBKey));
		    	System.out.println(18);
		        
		        database.rawExecSQL("select sqlcipher_export('encrypted')");
		        System.out.println(19);
		          
		        database.rawExecSQL("DETACH DATABASE encrypted");
		        System.out.println(20);
		         
		        database.close();
		        
		        // The old database is deleted and the temp file is renamed onto its path. A failed
		        // rename throws inside the try and is rewrapped below.
		        mEndingFile.delete();
		        if (!mTempFile.renameTo(mEndingFile)) {
		        	throw new IOException("Could not replace database");
		        }
		        
			} catch (Exception e) {
				e.printStackTrace();
				mTempFile.delete();
				throw new IOException(e.getMessage());
			} finally {
				 
				// The handle is still open here only when an exception came before close(). In
				// that case it is closed and the adapter reopens the local database.
				if (database != null && database.isOpen()) {
					database.close();
					DBAdapter.openDatabase(dbLocation);
				}
				
				// The plaintext input file is deleted on every path, whether the swap succeeded or
				// failed.
				mStartingFile.delete();
			}
		}
    }
}
