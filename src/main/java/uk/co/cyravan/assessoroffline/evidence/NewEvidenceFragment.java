/*
 * Shows a title-less dialog with three ways to capture new evidence now: a camera photo, the audio
 * recorder or the video recorder. A fourth option replaces this dialog with the import dialog.
 * Each onResume first fetches the application's AppStorage, then finds the buttons and attaches
 * click handlers. Each capture is started through the hosting activity, so its result reaches that
 * activity's onActivityResult with the action's request code, and this dialog then closes.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.evidence.audio.AudioRecorder;
import uk.co.cyravan.assessoroffline.evidence.video.VideoRecorder;

public class NewEvidenceFragment extends DialogFragment implements AlertDialogCallback{
	
	private View view;
	private Integer forward = 1;
	
	private Button ModuleNew_Photo;
	private Button ModuleNew_Audio;
	private Button ModuleNew_Video;
	private Button ModuleNew_Photo_FromCamera;
	private Button ModuleNew_Audio_FromCamera;
	private Button ModuleNew_Video_FromCamera;
	private Button ModuleNew_Other;
	
	private AppStorage localStorage;
	
	private String TAG = "NewEvidenceFragment";

	
	/**
	 * Packs the three values into the arguments under the keys fieldID, Row and Column; a null
	 * argument throws NullPointerException when it is unboxed for putInt.
	 */
	public static final NewEvidenceFragment newInstance(Integer FieldID, Integer Row, Integer column){
		NewEvidenceFragment f = new NewEvidenceFragment();
		Bundle bdl = new Bundle(4);
		bdl.putInt("fieldID", FieldID);
		bdl.putInt("Row", Row);
		bdl.putInt("Column", column);
		f.setArguments(bdl);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		view = inflater.inflate(R.layout.new_attachments_fragment, container, false);
		
		
		return view;
	}
	
	 @Override
		 public void dismiss() {
		 super.dismiss();
	}
	 
	 @Override
	 	public void onResume(){
		 super.onResume();

		 // Runs before the buttons are wired, so localStorage is set before any photo click reads
		 // storageDirectory.
		 setUpDataObjects();
		 selectNewEvidenceType(forward);
	 }
	 
	
	private void selectNewEvidenceType(Integer direction){
			// Whenever this check passes, the buttons are looked up again and given new listeners
			// that replace the earlier ones.
			if(	ModuleNew_Photo == null ||
					ModuleNew_Audio == null ||
					ModuleNew_Video == null){
		ModuleNew_Photo_FromCamera = (Button) view.findViewById(R.id.new_photo_from_camera_buttom);
		ModuleNew_Audio_FromCamera = (Button) view.findViewById(R.id.record_new_audio_button);
		ModuleNew_Video_FromCamera = (Button) view.findViewById(R.id.record_new_video_button);

		ModuleNew_Other = (Button) view.findViewById(R.id.new_other_button);
		
		ModuleNew_Photo_FromCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ModuleNew_Photo_TakePicture();
				}
			});
		
		ModuleNew_Audio_FromCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ModuleNew_Audio_RecordNow();
				}
			});
		
		ModuleNew_Video_FromCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ModuleNew_Video_RecordNow();
				}
			});

		ModuleNew_Other.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The import dialog is shown before this one is dismissed, while this fragment is
				// still attached and getFragmentManager still returns its manager.
				newFrag();
				NewEvidenceFragment.this.dismiss();
				}
			});
		
		}
	}
	
	private void newFrag() {
        FragmentManager fm = getFragmentManager();
        NewImportEvidenceFragment fragment2 = new NewImportEvidenceFragment();
        fragment2.show(fm, "NewEvidenceFragment");
	}

	private void ModuleNew_Video_RecordNow() {
		Intent i = new Intent(getActivity(), VideoRecorder.class);
    	// Started on the activity rather than the fragment, so the activity's onActivityResult
    	// receives request code 3696 unchanged; the audio recorder below follows the same pattern
    	// with 3693.
    	getActivity().startActivityForResult(i, 3696);
    	this.dismiss();
	}
	
	private void ModuleNew_Audio_RecordNow() {
		Intent i = new Intent(getActivity(), AudioRecorder.class);
    	getActivity().startActivityForResult(i, 3693);
    	this.dismiss();
	}

	private void ModuleNew_Photo_TakePicture() {
		Log.i(TAG, "ModuleNew_Photo_TakePicture()");
		// Plain string concatenation, so storageDirectory must end with a path separator or the
		// file name is joined onto the folder name. Every capture reuses this one path, so each
		// new photo overwrites the last.
		File imagesFolder = new File(localStorage.storageDirectory + "OneFile_Photo.png");
		if(!imagesFolder.exists()){
			try {
			    // A failed creation is only logged, and the camera is still launched with this
			    // path.
			    imagesFolder.createNewFile();
			    Log.i(TAG, "File created at: "+ imagesFolder.getPath());
			} catch (IOException e) {
			 e.printStackTrace();
			}
		}
		
		Intent cameraIntent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
		Uri uri= Uri.fromFile(imagesFolder);
		// EXTRA_OUTPUT makes the camera app write the full image to this file instead of returning
		// a thumbnail.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri); 

		 try {
			 getActivity().startActivityForResult(cameraIntent,
					 3690);
         } catch (ActivityNotFoundException ex) {
             // Reached when no installed app handles ACTION_IMAGE_CAPTURE; the user is told, and
             // the dialog still closes below.
             Toast.makeText(getActivity().getApplicationContext(), "There is no camera app installed.",
                     Toast.LENGTH_LONG).show();
         }
		 this.dismiss();
		
	}
	
	 public static float convertPixelsToDp(float px, Context context){
		    Resources resources = context.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();
		    // Divides by densityDpi over the 160 dpi baseline: 720 px at 320 dpi gives 720 / 2 =
		    // 360 dp.
		    float dp = px / (metrics.densityDpi / 160f);
		    return dp;
		}
	 
	 @Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}

	 private void setUpDataObjects(){
		 // The cast requires the application class to be AppStorage; any other Application throws
		 // ClassCastException here.
		 localStorage = (AppStorage)getActivity().getApplicationContext();

	 }

	/**
	 * The three alert-dialog callbacks are accepted and ignored.
	 */
	@Override
	public void onPositiveSelection(Integer taskID) {
		
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		
	}
	}
