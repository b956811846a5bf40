/*
 * Shows the details of one stored attachment, found by viewID, and offers rename, delete, upload,
 * preview or download. It depends on its state. onCreate reads the arguments and needs a host
 * activity that implements FormCallbackInterface, and a callback already set. setUpFile reads the
 * evidence record for this ID and server, then works out the local file path and MIME type from
 * the evidence type. setUpUI then picks which actions to show, based on whether the callback is
 * enabled, whether the file exists on the device and whether the record has a non-zero onefileID.
 * Both onStart and onResume run this pair. Deleting uses a confirmation dialog whose positive
 * choice comes back through onPositiveSelection. A finished upload comes back through
 * uploadCompleted, which refreshes the view.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.attachments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.FormCallbackInterface;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.DownloadEvidenceFromOnefile;
import uk.co.cyravan.assessoroffline.evidence.FileSyncFragment;
import uk.co.cyravan.assessoroffline.evidence.UploadEvidenceInterface;
import uk.co.cyravan.assessoroffline.sync.SyncTaskCallback;

public class AttachmentInfoFragment extends DialogFragment implements SyncTaskCallback, AlertDialogCallback, UploadEvidenceInterface
{
    private DownloadEvidenceFromOnefile defo;
    private EvidenceDAO evidenceDAO;
    /**
     * The local "_id" of the evidence record, used in file names and as the item sent for upload.
     */
    private int id2;
    private File file;
    private FragmentManager fm;
    private Button updateButton;
    private RelativeLayout downloadButton;
    private RelativeLayout uploadButton;
    private RelativeLayout deleteButton;
    private RelativeLayout previewButton;
    private TextView uploadedText;
    private Integer serverID;
    private EditText editNameText;
    private View view;
    private NomadAttachment callback;
    private AttachmentInfo attachInfo;
    private Integer viewID,fieldID;
    private Integer row = -1, column = -1;
    private AppStorage localStorage;
    private String filetype;
    private EvidenceDAO DAO;
	private OneFileDbAdapter dbHelper;
	private Uri tmpFileUri;
    private String evidenceName = "", evidenceType = "", extension = "";
    /**
     * A value of 0 marks evidence that has no server copy; setUpUI uses this to choose between
     * upload and status text.
     */
    private Integer onefileID = 0;


    public static final AttachmentInfoFragment newInstance(Integer ID,Integer fieldID, Integer Row,
        Integer column) {
        AttachmentInfoFragment f = new AttachmentInfoFragment();
        Bundle bdl = new Bundle(3);
        bdl.putInt("viewID", ID);
        bdl.putInt("row", Row);
        bdl.putInt("fieldID", fieldID);
        bdl.putInt("column", column);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onResume() {
      super.onResume();
      setUpFile();
      setUpUI();
      System.out.println("RESUME!!!!!");
    }
    
    public void setCallback(NomadAttachment callback) {        
        this.callback = callback; 
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewID= getArguments().getInt("viewID");
        row = getArguments().getInt("row");
        fieldID = getArguments().getInt("fieldID");
        column = getArguments().getInt("column");
        // The host activity is cast before the callback check, so a host that does not implement
        // FormCallbackInterface throws here.
        serverID = ((FormCallbackInterface) getActivity()).getServerID();
        if (callback == null) {
            dismiss();
            // Returning early stops the DAOs and database helper from being built with a null
            // callback.
            return;
        }
        DAO = new EvidenceDAO(callback.getActivityContext());
        evidenceDAO = new EvidenceDAO(callback.getActivityContext());
        localStorage = (AppStorage) getActivity().getApplicationContext();
        dbHelper = OneFileDbAdapter
				.getInstance(callback.getActivityContext());
    }
    
    
    private void setUpFile() {
   	 // These defaults, an image/jpg type and a png in the private "pictures" directory, stay in
   	 // place when the evidence type matches none of the four handled types.
   	 filetype = "image/jpg";
		File directory = new ContextWrapper(callback.getActivityContext()).getDir(
				"pictures", Context.MODE_PRIVATE);

		String app_dir = directory.getAbsolutePath();	
		
		Cursor cursor = evidenceDAO.fetchEvidenceRecord(viewID,((FormCallbackInterface)getActivity()).getServerID());
		// If no record is found, the fields keep their earlier values, so on a first run id2 is 0
		// and evidenceType is empty.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst(); 
			id2 = cursor.getInt(cursor.getColumnIndex("_id"));
			// Name and type are read by position, so they depend on the column order of the query
			// in fetchEvidenceRecord.
			evidenceName = cursor.getString(1);
			evidenceType = cursor.getString(2);
			extension = cursor.getString(cursor.getColumnIndex("extension"));
			onefileID = cursor.getInt(cursor.getColumnIndex("onefileID"));

		}
		cursor.close();
		
		file = new File(app_dir, id2 + ".png");
		
		// storageDirectory is joined directly to the file name. For example, a photo with id2 12
		// resolves to storageDirectory + "OneFile_Photo_12.0.png".
		if (evidenceType.equalsIgnoreCase("photo")) {
				file = new File(localStorage.storageDirectory
						+ "OneFile_Photo_" + id2 + ".0.png");
				filetype = "image/png";
	
		} else if (evidenceType.equalsIgnoreCase("audio")) {
				file = new File(localStorage.storageDirectory
						+ "OneFile_Audio_" + id2 + ".0.wav");
				filetype = "audio/wav";

		} else if (evidenceType.equalsIgnoreCase("video")) {
				file = new File(localStorage.storageDirectory
						+ "OneFile_Video_" + id2 + ".0.mp4");
				filetype = "video/mp4";

		} else if (evidenceType.equalsIgnoreCase("other")) {
				file = new File(localStorage.storageDirectory
						+ "OneFile_Evidence_" + id2 + ".0." + extension);
				// For "other" evidence, the MIME type is looked up in the database from the file's
				// extension.
				filetype = getFiletypeFromExtenion(file);

		}
		
		// An audio file missing as .wav is tried as .3gp instead; filetype is left as set above.
		if (evidenceType.equalsIgnoreCase("audio")){
			if (!file.exists()) { 
				file = new File(localStorage.storageDirectory
						+ "OneFile_Audio_" + id2 + ".0.3gp");
			}
		}

   }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState) 
    {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.attachments_details_fragment, container, false);
        return view;
    }
    
    @Override
    public void onStart(){
    	super.onStart();
        setUpFile();
    	setUpUI();
    }
    public void resetUI(){
        setUpFile();
        setUpUI();
    }
    public void setUpUI() {
        
        updateButton = (Button)view.findViewById(R.id.update_button);
        uploadButton = (RelativeLayout)view.findViewById(R.id.uploadAttachmentButton);
        deleteButton = (RelativeLayout)view.findViewById(R.id.deleteAttachmentButton);
        previewButton = (RelativeLayout)view.findViewById(R.id.previewAttachmentButton);
        downloadButton = (RelativeLayout) view.findViewById(R.id.downlaodAttachmentButton);
        uploadedText = (TextView) view.findViewById(R.id.uploadedText);
         
        uploadButton.setClickable(true);
        deleteButton.setClickable(true);
        previewButton.setClickable(true);
        
        // The name shown and renamed here comes from the callback's in-memory info for this ID.
        attachInfo = callback.attachInfo(viewID);
        
        editNameText = (EditText)view.findViewById(R.id.NameText);
        
        editNameText.setText(attachInfo.getName());
        // Three states: a server ID with a local file, a server ID without one, or no server ID at
        // all.
        if (onefileID != null && !onefileID.equals(0)){
        	if (file.exists()) {
        		uploadedText.setText("Device and online.");
        	} else {
        		uploadedText.setText("Online only.");
        	}
        } else { 
        	uploadedText.setText("Current device only.");
        }
        
        Dialog dialog = getDialog();
        // Cancelling returns the user to the attachment list through the callback.
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.loadAttachmentFragment();
                
            }
        });
        
        if(callback.getEnabled()){
        
        deleteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    deleteRow();
                }
                
        });
        
        updateButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// The rename updates the in-memory info first and then the database record for the
            	// current server.
            	attachInfo.setName(editNameText.getText().toString());
                Toast.makeText(callback.getActivityContext(),
                    "File Name Updated.", Toast.LENGTH_LONG).show();
                                DAO.renameEvidence(editNameText.getText().toString(),viewID,((FormCallbackInterface)getActivity()).getServerID());            	
            }
            
        });
        }
        
        else{
        	deleteButton.setVisibility(View.GONE);
        	updateButton.setText("Locked");
        	updateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_unlock, 0, 0, 0);
        	editNameText.setEnabled(false);        
        	
        }
        
    	// Whether the local file exists decides between preview and upload on one side and
    	// download on the other.
    	if (file.exists()) {
    		// Upload is offered only for evidence with no server copy yet; otherwise the button is
    		// hidden.
    		if (onefileID != null && onefileID.equals(0)){
	        	uploadButton.setOnClickListener(new View.OnClickListener() {
	
	                // Upload button starts syncing this attachment's file.
	                public void onClick(View arg0) {
					FragmentManager fm = getActivity()
							.getSupportFragmentManager();
							
					ArrayList<String> items = 
							new ArrayList<String>();
					// The sync list holds the local record ID as a string.
					items.add(id2+"");

					FileSyncFragment fileSyncFragment = FileSyncFragment
							.newInstance(items);
							
					// Passing this fragment means FileSyncFragment reports back through
					// uploadCompleted.
					fileSyncFragment.setCallback(getCallback());
					fileSyncFragment.show(fm, "FileSyncFragment");
	                }       
	        	});
    		} else {
    			uploadButton.setVisibility(View.GONE);
    		}
	        
	        previewButton.setOnClickListener(new View.OnClickListener() {

	 			@Override
	 			public void onClick(View v) {
	 				Log.i("Attachemt Info Fragment", "Loading Evidence ");
	 				// The file URI and the MIME type found in setUpFile go to any app that handles
	 				// ACTION_VIEW.
	 				tmpFileUri = Uri.fromFile(file);

	 				Intent intent = new Intent();
	 				intent.setAction(android.content.Intent.ACTION_VIEW);
	 				String filetype = AttachmentInfoFragment.this.filetype;
	 				intent.setDataAndType(tmpFileUri, filetype);

	 				try {
	 					startActivityForResult(intent, 4000);
	 				} catch (ActivityNotFoundException ex) {
	 					ex.printStackTrace();
	 					displayAlertBox(
	 							"There is no app installed to open this type of file.",
	 							null, null, "OK", true, null);
	 				}

	 			}

	 		});

    	}

	 	else {

	 		previewButton.setVisibility(View.GONE);
	 		uploadButton.setVisibility(View.GONE);
	 		downloadButton.setVisibility(View.VISIBLE);
	 		downloadButton
	 					.setOnClickListener(new View.OnClickListener() {

	 						@Override
	 						public void onClick(View v) {
	 							defo = new DownloadEvidenceFromOnefile();
	 							defo.setFormCallback(callback);
 								// The fragment manager comes from the host's setUpFragment on the
 								// first download click and is reused after that.
 								if(fm == null){
 									fm = ((FormCallbackInterface) getActivity())
 											.setUpFragment();
 									
 								}
	 							
	 							Bundle bundle = new Bundle();

	 							bundle.putInt("onefileID", onefileID);
	 							// The local ID is stored in the bundle as a float.
	 							bundle.putFloat("localID", id2);
	 							bundle.putString("fileType", evidenceType);
	 							bundle.putString("fileTitle", evidenceName);
	 							bundle.putString("extension", extension); 
	 							bundle.putInt("intServerID", serverID);
	 							bundle.putInt("callback", 1); 
	 							bundle.putInt("row", row);
	 							bundle.putInt("fieldID", fieldID);
	 							bundle.putInt("column", column);
	 							
	 							defo.setArguments(bundle);
	 							defo.show(fm, "loginInfoSyncFragment");
	 							
	 							// This dialog closes once the download dialog is shown.
	 							dismiss();
	 						}

	 					});

	 		

	 	}
          

    }

	/**
	 * The login server is read from default preferences under "intLoginServer", with -1 when it is
	 * not set.
	 */
	private String getFiletypeFromExtenion(File requestedFile) {
		SharedPreferences shared = PreferenceManager
				.getDefaultSharedPreferences(callback.getActivityContext());
		return dbHelper.getFileTypeFromExtension(getExtension(requestedFile),
				shared.getInt("intLoginServer", -1));
	}

	/**
	 * Returns the lowercased text after the last dot, so "OneFile_Evidence_7.0.PDF" gives "pdf".
	 * It returns null when there is no dot, when the name starts with the only dot, or when the
	 * name ends with a dot.
	 */
	private String getExtension(File f) {

		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase(Locale.US);
		}
		return ext;
	}
    
    private void deleteRow() { 
        
        // Task ID 1 marks this confirmation so that onPositiveSelection knows to delete.
        displayAlertBox("Are you sure you want to delete this Attachment?",
                       "Yes", "Cancel", null, true, 1);
    }
    
    /**
     * This fragment registers itself as the alert's callback, so the user's choice arrives in the
     * selection methods below.
     */
    private void displayAlertBox(String Message, String PositiveText, 
        String NegativeText, String CancelText,Boolean isCancelable, 
        Integer taskID) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
            NomadAlertDialog nomadAlertDialog = 
                            NomadAlertDialog.newInstance("OneFile Ignite", Message,PositiveText, 
                                NegativeText, CancelText, isCancelable, taskID);
            nomadAlertDialog.setCallback(this);
            nomadAlertDialog.show(fm, "IgniteAlertDialog");
    }
    
    @Override
    public void onPositiveSelection(Integer taskID) {
            if (taskID == 1){
            	// The database record is removed first, then the callback's row and counter are
            	// updated, then the dialog closes.
            	DAO.deleteEvidenceRecord(viewID,((FormCallbackInterface)getActivity()).getServerID());
                callback.deleteRow(viewID);
            	callback.changeCounter();
                this.dismiss();
            }
    }
    @Override
    public void onNegativeSelection(Integer taskID) { }   
    
    @Override
    public void onCancelSelection(Integer taskID) { }

	@Override
	public Context getAppContext() {
		return null;
	}

	@Override
	public Context getActivityContext() {
		return null;
	}

	/**
	 * The progress and error callbacks from the sync interfaces do nothing here; only
	 * uploadCompleted acts.
	 */
	@Override
	public void updateTransferBar(Integer value) {
	}

	@Override
	public void updateTransferBarMaxValue(Integer value) {	
	}

	@Override
	public void updatePercentField(String value) {
	}

	@Override
	public void updatePercentFieldTextColor(Integer value) {
	}

	@Override
	public void errorOccurred(Integer ErrorCode, String ErrorDescription) {
	}

	@Override
	public void syncNextItemCallBack() {
	}
	

	@Override
	public void uploadCompleted() {
		// Re-reading the record and rebuilding the view updates the status text and the buttons
		// after an upload.
		resetUI();
	}
	
	/**
	 * Returns this fragment as the upload listener, for use inside anonymous listeners where
	 * "this" is the listener.
	 */
	public UploadEvidenceInterface getCallback(){
		return this;
	}
	
 
}
