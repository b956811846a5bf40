/*
 * Shows a title-less dialog for importing existing evidence. It can pick a photo, audio clip or
 * video from the device's media store, or any file through the app's file browser. Each onResume
 * finds the buttons and attaches click handlers. Every pick is started through the hosting
 * activity, so results reach that activity's onActivityResult with each action's request code, and
 * this dialog then closes.
 */
package uk.co.cyravan.assessoroffline.evidence;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.filebrowser.FileBrowserActivity;

public class NewImportEvidenceFragment extends DialogFragment implements AlertDialogCallback{
	
	private View view;
	private Integer forward = 1;
	

	private Button ModuleNew_Photo;
	private Button ModuleNew_Audio;
	private Button ModuleNew_Video;
	private Button ModuleNew_Photo_FromGallery;
	private Button ModuleNew_Audio_FromGallery;
	private Button ModuleNew_Video_FromGallery;
	private Button ModuleNew_Other;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		view = inflater.inflate(R.layout.new_import_attachments_fragment, container, false);
		
		
		return view;
	}
	
	 @Override
		 public void dismiss() {
		 super.dismiss();
	}
	 
	 @Override
	 	public void onResume(){
		 super.onResume();
		 selectNewEvidenceType(forward);
	 }
	 
	
	private void selectNewEvidenceType(Integer direction){
			// Whenever this check passes, the buttons are looked up again and their listeners are
			// replaced.
			if(	ModuleNew_Photo == null ||
					ModuleNew_Audio == null ||
					ModuleNew_Video == null){

		
		ModuleNew_Photo_FromGallery = (Button) view.findViewById(R.id.new_photo_menu_from_gallery_button);
		ModuleNew_Audio_FromGallery = (Button) view.findViewById(R.id.new_audio_from_gallery_button);
		ModuleNew_Video_FromGallery = (Button) view.findViewById(R.id.new_video_from_gallery_button);

		ModuleNew_Other = (Button) view.findViewById(R.id.new_other_button);
		
		ModuleNew_Photo_FromGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ModuleNew_Photo_FromGallery();
				}
			});
		
		ModuleNew_Audio_FromGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ModuleNew_Audio_FromGallery();
				}
			});
		
		ModuleNew_Video_FromGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ModuleNew_Video_FromGallery();
				}
			});

		ModuleNew_Other.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The browser is launched before dismissing, while getActivity still returns the
				// host.
				loadFileBrowser();
				NewImportEvidenceFragment.this.dismiss();
				}
			});
		
		}
	}
	
	private void loadFileBrowser() {
		// The explicit class alone picks the target activity; the type, category and action only
		// travel with the intent for FileBrowserActivity to read.
		Intent intent = new Intent(getActivity(), FileBrowserActivity.class);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		intent.setAction("org.openintents.action.PICK_FILE");
		// Uses request code 0. This method does not dismiss the dialog itself; its click handler
		// does that right after.
		getActivity().startActivityForResult(intent, 0);
	}

	private void ModuleNew_Video_FromGallery() {
		// ACTION_PICK over the external video collection; the result reaches the activity with
		// request code 3697.
		Intent videoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		videoIntent.setType("video/*");
		getActivity().startActivityForResult(videoIntent, 3697);
		this.dismiss();
	}

	private void ModuleNew_Audio_FromGallery() {
		Intent audioIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		// The audio and photo picks differ only in collection URI and request code (3694 for
		// audio, 3691 for photo); neither sets a MIME type.
		getActivity().startActivityForResult(audioIntent, 3694);
		this.dismiss();
	}

	private void ModuleNew_Photo_FromGallery() {
		Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getActivity().startActivityForResult(photoIntent, 3691);
		this.dismiss();
	}
	
	 public static float convertPixelsToDp(float px, Context context){
		    Resources resources = context.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();
		    // For example, 480 px at 240 dpi gives 480 / 1.5 = 320 dp.
		    float dp = px / (metrics.densityDpi / 160f);
		    return dp;
		}
	 
	 @Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}

	/**
	 * The alert-dialog callbacks are no-ops.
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
