package uk.co.cyravan.assessoroffline.evidence.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.cyravan.assessoroffline.NomadActivity;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.CenterDAO;
import uk.co.cyravan.assessoroffline.user.UserManager;

/*
 * This is the video activity.
 * 
 * It is the interface that allows selection of audio, video resolution and controls the camera recording. 
 */
public class VideoRecorder extends NomadActivity implements MediaRecorder.OnInfoListener{

	private MyCameraSurfaceView myCameraSurfaceView; // The video preview.
	private Camera myCamera; //The instance of the camera 
	private FrameLayout myCameraPreview; //The FrameLayout for the video preview.
	private MediaRecorder mediaRecorder; //the instance of the MediaRecorder
	private ImageButton myButton; //The button for start/stop recording

	private boolean recording; //boolean on whether recording is taking place.
	private Spinner audioSourceSelector; //the spinner object for selecting the audio source.
	private Spinner videoQualitySelector; //the spinner for selecting the video quality. i.e. the resolution
	private String TAG = "MainActivity"; //The logging tag.
	private long mStartTime = 0; //Variable for storing the start time
	private TextView recordingTime; //The TextView object for showing the elapsed recording time.
	private String timeText = "0:00"; //String for storing the elapsed time and displaying it in a TextView
	
	private ArrayAdapter<String> videoDataAdapter; //The data Adapter for the video resolution Spinner
	private ArrayAdapter<String> audiodataAdapter; //The data Adapter for the audio source spinner.
	private ArrayList<String> videoResolutions; //Arraylist of all supported resolutions.
	private ArrayList<Integer> videoWidthResolution; //Array of widths, matches up with the supported resolutions.
	private ArrayList<Integer> videoHeightResolution; //Array of heights matching up with the widths array and supported resolution.
	private Handler mHandler = new Handler(); //the handler object for managing the recording time
	private boolean showRedIcon = false;  //The boolean for setting the record button icon.
	private AppStorage localStorage; //the local storage object.

	protected static final String PREFS_FILE = "video_res"; //Stores the last used Video resolution id
	protected static final String PREFS_FIRST_RUN = "first_run"; //variable name to check if first run.
	protected static final String PREFS_VIDEO_RES = "video_res"; //video resolution var name
	
	private int frontFacingCameraID; //the id of the front facing camera. 
	private String fileSizeErrorMsg = ""; //a custom error message according to what limit has been reached.
	private boolean showSaveFileMsgOnResume = false; //boolean to check the resume state.
	/**
	 * This method manages the state of the video resolution. If the application was run for the first time, it stores the default value.
	 * @param value - the new value for the resolution to be saved
	 */
	private void updateVideoRestoreState(int value) {
		// The preferences file and the resolution key share the same string. One names the file,
		// the other the key inside it.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
		Boolean firstRun = prefs.getBoolean(PREFS_FIRST_RUN, true);
		// On first run the value is only stored. Later calls also move the quality spinner to it.
		if(firstRun) {
			prefs.edit().putBoolean(PREFS_FIRST_RUN, false).commit();
			prefs.edit().putInt(PREFS_VIDEO_RES, value).commit();
		} else {
			prefs.edit().putInt(PREFS_VIDEO_RES, value).commit();
			videoQualitySelector.setSelection(value);
		}
	}
	
	private String[] inputSources = {"Mic", "Camcorder"}; //available recording sources
	
	/**
	 * This method manages the state of the selected video resolution if the app is restored.
	 */
	private void restoreVideoRestoreState() {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
		Boolean firstRun = prefs.getBoolean(PREFS_FIRST_RUN, true);
		// On first run index 0 is stored, so the first entry in the size list is the default.
		if(firstRun) {
			prefs.edit().putBoolean(PREFS_FIRST_RUN, false).commit();
			prefs.edit().putInt(PREFS_VIDEO_RES, 0).commit();
		}
		int finalRestoreState = prefs.getInt(PREFS_VIDEO_RES, 0);
		videoQualitySelector.setSelection(finalRestoreState);
		
	}

	/**
	 * Sets the maximum allowed file size for the recording.
	 */
	private void setMaxUpload() {
		localStorage = (AppStorage) getApplicationContext();
		UserManager userManager = localStorage.userManager;

		if(userManager != null) {

	        Integer currentUserID = userManager.GetUserSession().oneFileID;
	        Integer currentServerID = userManager.GetUserSession().serverID;
	        Integer currentUserType = userManager.GetUserSession().userType;
			
			CenterDAO centerDAO = new CenterDAO(getApplicationContext());
			Cursor centreRecord;
			
			if(centerDAO != null) {
				centreRecord = centerDAO.fetchCentre(currentUserID, currentServerID, currentUserType);
	        	// uploadLimit is in megabytes. It is only updated when a centre row exists;
	        	// otherwise it keeps its previous value.
	        	if (centreRecord.getCount() > 0) {
	        		centreRecord.moveToFirst();
	            
	            	localStorage.uploadLimit=centreRecord.getInt(centreRecord.getColumnIndex("MaxUploadMB"));
	        	}
	        	centreRecord.close();
			}	
		}
	}

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    
    @SuppressLint("InflateParams")
	@Override
	protected void onResume() {
		super.onResume();
		
		setMaxUpload();
		
		// onPause always sets this flag. Any resume after a pause therefore closes with RESULT_OK
		// instead of rebuilding the recorder screen, so a recording interrupted by a pause is
		// kept.
		if(showSaveFileMsgOnResume) {
			//Close the activity so that file is saved and returned.
			setResult(RESULT_OK);
			finish();
		} else {
			boolean showVideoSelection = false;
			// Keep the screen on while this activity is shown.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			//Get the camera object
			myCamera = getCameraInstance();
			//Check if the parameteres of the camera can be read, assuming the camera parameters might be null 
			//if there is problem with the camera.
			if(myCamera != null && myCamera.getParameters()!=null){
				Camera.Parameters param= (Camera.Parameters) myCamera.getParameters();
				//Sometimes supported video size list is null, so we get the supported preview sizes. 
				@SuppressWarnings("unused")
				Camera.Size preferredSize=param.getPreferredPreviewSizeForVideo();
				List<Camera.Size> sizes;
				// Some cameras report no separate video sizes. In that case the preview sizes are
				// offered instead.
				if(param.getSupportedVideoSizes()!=null){
					sizes=(List<Camera.Size>) param.getSupportedVideoSizes();
				}else{
					sizes=(List<Camera.Size>) param.getSupportedPreviewSizes();
				}
				
				// With no sizes the quality spinner is never set up. prepareMediaRecorder then
				// fails on it, and the activity closes as cancelled.
				if(sizes.size()>0){
					showVideoSelection = true;

					if(videoResolutions==null){
						videoResolutions =new ArrayList<String>();
					}
					
					if (videoWidthResolution==null){
						videoWidthResolution =new ArrayList<>();
					}
					
					if (videoHeightResolution==null){
						videoHeightResolution =new ArrayList<>();
					}
					
					// The lists are filled only while empty. They share one index order, so a
					// spinner position gives the matching label, width and height.
					if(videoResolutions.size() == 0) {
						Integer index=0;
						for(Camera.Size res:sizes){
							videoResolutions.add(res.width+"x"+res.height);
							videoWidthResolution.add(res.width);
							videoHeightResolution.add(res.height);
						}
					}
				}

				Log.i(TAG, "");
			}
			recording = false;
			// The layout is rebuilt on every resume, so all view references are looked up again
			// below.
			setContentView(R.layout.video_recorder);

			//get and configure the spinner for audio source selection
			audioSourceSelector = (Spinner) findViewById(R.id.audioSpinner);
			
			audiodataAdapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,inputSources);
			audiodataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioSourceSelector.setAdapter(audiodataAdapter);
			
			if(showVideoSelection) {
				//get and configure the spinner for video quality/resolution selection
				videoQualitySelector = (Spinner) findViewById(R.id.videoQualitySpinner);

				//Modify the video adapter to populate the Spinner with available video resolutions.
				videoDataAdapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,videoResolutions);
				videoDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				videoQualitySelector.setAdapter(videoDataAdapter);
				restoreVideoRestoreState();
			}
			localStorage = (AppStorage) getApplicationContext();
			
			setFileSizeMessage();
			
			//this is the main layout where the camera preview will be shown
			myCameraPreview = (FrameLayout) findViewById(R.id.videoview);
			
			View view = getLayoutInflater().inflate(R.layout.loading_view, null);
			//Add it to the frame, as this is part of the UI, it will work fine.
			myCameraPreview.addView(view);
			
			LoadView loadView = new LoadView();
			loadView.execute("");
		}
	}

	
	private Camera getCameraInstance(){
	    // Open the default i.e. the first rear facing camera.
		// create Camera object
		if(android.os.Build.VERSION.SDK_INT>=9){
			Camera.CameraInfo info =
			        new Camera.CameraInfo();
			Integer numCameras=1;
			
			numCameras = Camera.getNumberOfCameras();
			
			// The loop keeps the last front-facing camera found. If there is none, the ID stays 0.
			for (int i = 0; i < numCameras; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					frontFacingCameraID=i;
			}
		}
		Camera c = null;
	    try {
	        c = Camera.open(); // attempt to get a Camera instance
	        // Camera.open() returns null when there is no back camera. In that case the
	        // front-facing camera is tried.
	        if(c==null){
	        	c=Camera.open(frontFacingCameraID);
	        }
	    }
	    catch (Exception e){
	        // Camera is not available (in use or does not exist)
	    }
	    return c; // returns null if camera is unavailable
	}	
	
	private void setFileSizeMessage() {
		
		// The cast to long happens before the multiply so the byte count cannot overflow an int.
		// For example, 3000 MB is 3,145,728,000 bytes, which is above the int maximum. 50 MB gives
		// 52,428,800 bytes.
		long uploadLimitInBytes = (long) localStorage.uploadLimit*1024*1024;
		
		// The recorder is capped at getMaxFileSize (see setMaxFileSize below). When the centre's
		// limit is larger than that cap, the device's cap is reached first, so the low-memory
		// wording is used.
		if(uploadLimitInBytes > localStorage.getMaxFileSize()) {
			fileSizeErrorMsg = "Nomad has detected that the device is low on memory, please press ok to save recording.";
		} else {
			fileSizeErrorMsg = "This recording has reached the maximum file size set for your center. You can create additional recordings if required.";
		}
		
	}

	@Override
	protected void toggleMenu() {
		// Intentionally empty.
	}
	
	private boolean prepareMediaRecorder(){
		try{
			myCamera=getCameraInstance();
			if(myCamera == null) {
				return false;
			}
			mediaRecorder=new MediaRecorder();
			Camera.Parameters param = null;
			if(myCamera.getParameters()!=null){
				param= (Camera.Parameters) myCamera.getParameters();
				@SuppressWarnings("unused")
				Camera.Size sizes=param.getPreferredPreviewSizeForVideo();
				if(param.getSupportedVideoSizes()!=null){
					@SuppressWarnings("unused")
					List<Camera.Size> sizes2=(List<Camera.Size>) param.getSupportedVideoSizes();
				}else{
					@SuppressWarnings("unused")
					List<Camera.Size> sizes3=(List<Camera.Size>) param.getSupportedPreviewSizes();
				}
				@SuppressWarnings("unused")
				List<int[]> frameRates =param.getSupportedPreviewFpsRange();
				
				Log.i(TAG, "");
			}
			// A camera held by the app must be unlocked before MediaRecorder.setCamera can use it,
			// so unlock has to come before setCamera. The lock just before it is done by the app
			// process that already opened the camera.
			myCamera.lock();
			myCamera.unlock();
			mediaRecorder.setCamera(myCamera);

			String audioOption=(String) audioSourceSelector.getSelectedItem();
			if(audioOption.equals("Mic")){
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				Log.e(TAG,"Setting Audio Source to Mic");
			}else if(audioOption.equals("Camcorder")){
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				Log.e(TAG,"Setting Audio Source to CAMCORDER");
			} else {
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
				Log.i(TAG,"Setting Audio Source to DEFAULT");
			}

			// The audio choice is hidden once the recorder has been configured with it. It cannot
			// change during a recording.
			findViewById(R.id.audioSettings).setVisibility(View.GONE);

			/*
			 * Read the selected resolution right before
			 * preparing the media recorder object.
			 */
			Integer videoIndexPosition = videoQualitySelector.getSelectedItemPosition();
			Integer width = videoWidthResolution.get(videoIndexPosition);
			Integer height = videoHeightResolution.get(videoIndexPosition);
			
			//update the value of the last used, or default resolution.
			updateVideoRestoreState(videoIndexPosition);
			
			// MediaRecorder needs this order: audio and video sources first, then the output
			// format, then size, rate and encoders, then the output file, and prepare last.
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoSize(width, height);
			// This is 3,000,000 bit/s of video. Together with 96,000 bit/s of AAC audio that is
			// about 387,000 bytes/s. A 50 MB cap therefore fills after roughly 135 seconds.
			mediaRecorder.setVideoEncodingBitRate(3000000);
			
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			
			// On API 10 and above the audio is 44.1 kHz AAC at 96 kbit/s. Below that it is 8 kHz
			// AMR-NB at 12.2 kbit/s.
			if(android.os.Build.VERSION.SDK_INT>=10){
			mediaRecorder.setAudioSamplingRate(44100);
			mediaRecorder.setAudioEncodingBitRate(96000);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}else{
			mediaRecorder.setAudioSamplingRate(8000);
			mediaRecorder.setAudioEncodingBitRate(12200);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}

			//Set output file
			mediaRecorder.setOutputFile(localStorage.storageDirectory +
									 	"OneFile_Video.mp4");

			//Limit the recording to the maximum file size.
			mediaRecorder.setMaxFileSize(localStorage.getMaxFileSize());

			mediaRecorder.setVideoFrameRate(30);
			mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());
			mediaRecorder.setOnInfoListener(this);

			//Prepare configured MediaRecorder
			mediaRecorder.prepare();
		}catch (IllegalStateException e){
			releaseMediaRecorder();
			return false;
		}catch (IOException e){
			releaseMediaRecorder();
			return false;
		}catch(Exception e){
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	
	@Override
	public void onBackPressed() {
		displayAlertBox("Are you sure you want to cancel this recording?", "Yes", 
						"No", null, false, NomadConstants.DISPLAY_ALERT_TAG_USER_CANCEL_VIDEO);
	}

	@Override
	public void onPositiveSelection(Integer taskID) {
		
		if(taskID==1) {
			// this is the user cancel video, set the result as not sucessfull and finish the activity.
			
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Runnable object for managing the recording time.
	 */
	private final Runnable mUpdateTimeTask = new Runnable() {
	    public void run() {
	        final long start = mStartTime;
	        long millis = System.currentTimeMillis() - start;
	        // For example, 125,400 ms gives 125 s, which becomes 2 minutes and 5 seconds, shown as
	        // "2:05".
	        int seconds = (int) (millis / 1000);
	        int minutes = seconds / 60;
	        seconds     = seconds % 60;
	        timeText = String.format("%d:%02d", minutes, seconds);
	        recordingTime.setText(timeText);
	        // The task reschedules itself. It stops only when removeCallbacks runs, which happens
	        // on pause, on stop, and when the size limit is reached.
	        mHandler.postDelayed(this, 500L);
	        
	        // Switch the record button icon between grey and red to indicate recording underway.
	        if (showRedIcon) {
        		myButton.setImageResource(R.drawable.record);
        		showRedIcon = false;
        	} else {
        		myButton.setImageResource(R.drawable.record_grey);
        		showRedIcon = true;
        	}

	    }
	};


	@Override
	protected void onPause(){
		super.onPause();
		releaseMediaRecorder();
		releaseCamera();
		mHandler.removeCallbacks(mUpdateTimeTask);
		showSaveFileMsgOnResume = true;
	}

	private void releaseMediaRecorder(){
		if (mediaRecorder != null){
			try {
				mediaRecorder.stop();
			} catch(java.lang.RuntimeException e) {
				// The mediaRecorder throws a RuntimeException if stopping fails;
				// carry on releasing the remaining components.
				e.printStackTrace();
			}
			
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder= null;
			// Takes the camera back from the recorder after release. The recorder was given the
			// camera unlocked, and the app must hold it again before it can reuse or release it.
			myCamera.lock();
		}
	}
	
	
	
	private void releaseCamera() {

		// The null check lets this be called more than once, for example from both onInfo and
		// onPause.
		if(myCamera != null) {
			myCamera.release();
			myCamera = null;
		}
	}


	// SurfaceView class 
	public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

		private SurfaceHolder mHolder;
		private Camera mCamera;

		public MyCameraSurfaceView(Context context, Camera camera){
			super(context);
			mCamera = camera;
			mHolder=getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	
		@Override
		public void surfaceCreated(SurfaceHolder holder){
			try{
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}catch (IOException e){
				// ignore, the preview could not be started
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h){

			// Camera data needs a surface. The preview is stopped and restarted on the new surface
			// whenever the surface changes.
			if (mHolder.getSurface() == null){ // check if surface is ready to receive camera data
				return;
			}
			try{
				mCamera.stopPreview();
			}catch(Exception e){
				//ignore, tried stopping a non-existing preview
			}
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			}catch(Exception e){
				//setting preview camera failed
			}
		}
	}
	
	
	/**
	 * Handles the events from the MediaRecorder
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
			
		// This is the only info event handled. The timer is stopped before the recorder and camera
		// are released, so no tick runs after release.
		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			Log.e(TAG,"Maximum Duration Reached");
			mHandler.removeCallbacks(mUpdateTimeTask);
							
			releaseMediaRecorder();
			releaseCamera();
			
			displayAlertBox(fileSizeErrorMsg, null, null,
							"OK", false, null);
		}
	}
		
	
	@Override
	protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, 
			Boolean isCancelable, Integer taskID) {
		
        FragmentManager fm = getSupportFragmentManager();
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("OneFile Nomad", Message, PositiveText, 
        							NegativeText, CancelText, isCancelable, taskID);
        nomadAlertDialog.setCallback(this);
        nomadAlertDialog.show(fm, "NomadAlertDialog");
	}

	
	@Override
	public void onCancelSelection(Integer taskID) {

		// Only failures to start recording close as cancelled. Every other cancel-button dialog,
		// such as the size-limit one, returns RESULT_OK so the file is kept.
		if(taskID == NomadConstants.DISPLAY_ALERT_TAG_STARTING_VIDEO_ERROR_EXCEPTION || 
				taskID == NomadConstants.DISPLAY_ALERT_TAG_STARTING_VIDEO_ERROR_ILLEGAL) {
			//There was an exception when try to start the video recording
			//finish activity.
			setResult(RESULT_CANCELED);
			finish();
		} else {
			//Close the activity so that file is saved and returned.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	
	View.OnClickListener myButtonOnClickListener
	 = new View.OnClickListener(){
	//Identify the button is pressed to start/stop recording, and repsond accordingly 
		public void onClick(View v){
			if(recording){
				//here stop the recording
				int seconds = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
		        int minutes = seconds / 60;
		        seconds     = seconds % 60;
		        // A stop press in the first 3 seconds is ignored and recording continues. For
		        // example, 0 minutes 2 seconds is ignored, while 0:03 stops and returns the file.
		        // Stopping a MediaRecorder that has received no data makes stop throw.
		        if(minutes > 0 || seconds>=3){
					releaseMediaRecorder();
					mHandler.removeCallbacks(mUpdateTimeTask);
					//Close the activity so that file is saved and returned.
					setResult(RESULT_OK);
					finish();
				}
			}else{
				// Only one open handle to the camera is allowed, so the preview's camera is
				// released here. prepareMediaRecorder then opens a fresh instance and hands it to
				// the recorder.
				releaseCamera();
				if(!prepareMediaRecorder()){
					Toast.makeText(getApplicationContext(),
							"The was an error preparing the video recorder",Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
					finish();
				} else {
					try {
						mediaRecorder.start();
						
					} catch (IllegalStateException e) {
						
						e.printStackTrace();
						
						displayAlertBox("There was an error starting the video recorder on the current " +
								"selected resolution.\nRetry and select a different resolution. (illegal state)", 
								null, null, "OKAY", false, NomadConstants.DISPLAY_ALERT_TAG_STARTING_VIDEO_ERROR_ILLEGAL);
						
						return;
					} catch (Exception e) {
						
						e.printStackTrace();
						
						displayAlertBox("There was an error starting the video recorder on the current " +
								"selected resolution.\nRetry and select a different resolution. (exception)", 
								null, null, "OKAY", false, NomadConstants.DISPLAY_ALERT_TAG_STARTING_VIDEO_ERROR_EXCEPTION);
						return;
					}
					recording = true;
					// The start time is set only on the first start. A stop always finishes the
					// activity, so the timer counts from that single start.
					if(mStartTime == 0)
						mStartTime = System.currentTimeMillis();
					mHandler.removeCallbacks(mUpdateTimeTask);
					// The first tick comes after 500 ms. The task then reposts itself every 500
					// ms.
					mHandler.postDelayed(mUpdateTimeTask, 500);
				}
			}
		}
	};

	/**
	 * Custom AsyncTask to load the video UI in the background without hanging the user interface
	 */
	private class LoadView extends AsyncTask<String, Void, String> {
		
		protected void onPreExecute(){
			super.onPreExecute();
		}

		/**
		 * The camera is opened here only when onResume could not get it. All view work is left to
		 * onPostExecute, which runs on the UI thread.
		 */
		protected String doInBackground(String... urls) {
			if(myCamera == null) {
				myCamera = getCameraInstance();
			}
			return "";
		}

		protected void onPostExecute(String result) {

			// With no camera available the activity closes as cancelled.
			if(myCamera == null) {
				// If no camera could be found, display error message and cancel activity,
				// if they are in still in it
				Toast.makeText(getApplicationContext(),"Could not access camera",
						       Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			} else {
				//create and configure the MycameraSurfaceView object
				//and add it as a child view of the camera preview layout
				myCameraSurfaceView = new MyCameraSurfaceView(VideoRecorder.this,myCamera);
				myButton = (ImageButton) findViewById(R.id.RecordControlButton);
				myButton.setOnClickListener(myButtonOnClickListener);
				
				// get text view for displaying recording time.
				recordingTime = (TextView) findViewById(R.id.timerText);
				// The surface view is added after the loading view, so it draws on top of it in
				// the FrameLayout.
				myCameraPreview.addView(myCameraSurfaceView);
				
			}
		}
	}
}
