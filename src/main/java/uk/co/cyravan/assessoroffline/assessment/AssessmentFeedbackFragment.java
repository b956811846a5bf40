/*
 * A dialog with no title bar that edits the feedback written or recorded for an assessment,
 * reading and writing it only through the AddTextOrAudioInterface callback. Before the dialog
 * resumes, the host must call setCallback, and it must call setActivity before a recording
 * completes. onResume then looks up the user manager and builds the controls. Text edits are
 * pushed to the callback as they happen. A recording dialog reports a new evidence ID and can play
 * the stored file. Closing the dialog notifies both the hosting AssessmentEditorActivity and the
 * callback.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.evidence.audio.RecordingDialog;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class AssessmentFeedbackFragment extends DialogFragment
{
	private EditText feedbacktext;
	private AppStorage localStorage;
	private UserManager userManager;
	private View view;
	private AddTextOrAudioInterface callback;
	private Activity activity;
	private Button record_feedback;
	private TextWatcher feedbackWatcher;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = inflater.inflate(R.layout.assessments_activity_feedback, container, false);
		return view;
	}
	
	public void setCallback (AddTextOrAudioInterface  callback)
	{
		this.callback = callback;
	}
	
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Runs when the fragment leaves its activity, including after dismiss. A dismissal through the
	 * complete button therefore notifies the editor activity and the callback once in dismiss and
	 * once more here.
	 */
	@Override
	public void onDetach()
	{
		((AssessmentEditorActivity)getActivity()).onLearnerFeedbackUpdated();
		callback.onFeedbackUpdated();
		super.onDetach();
	}
	
	/**
	 * The cast requires the host activity to be an AssessmentEditorActivity; any other host throws
	 * ClassCastException.
	 */
	@Override
	public void dismiss()
	{
		((AssessmentEditorActivity)getActivity()).onLearnerFeedbackUpdated();
		callback.onFeedbackUpdated();
		
		super.dismiss();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Must run before AddFeedback, which reads the user session through userManager.
		setUpDataObjects();
		AddFeedback();	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	public static float convertPixelsToDp(float px,Context context)
	{
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Divides by the density scale relative to 160 dpi; for example, 320 px on a 320 dpi
	    // screen gives 320 / 2.0 = 160 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	private void setUpDataObjects()
	{
		localStorage = (AppStorage) getActivity().getApplicationContext();
		userManager = localStorage.userManager;
	}
	
	private void setTitle()
	{
		TextView assessmentFeedbackTitle = (TextView)view.findViewById(R.id.assessmentFeedbackTitle);
		
		// A user type other than assessor or learner leaves the title from the layout unchanged.
		if(userManager.GetUserSession().userType == User.ASSESSOR)
		{
			assessmentFeedbackTitle.setText("Feedback To Learner");
		}
		else if(userManager.GetUserSession().userType == User.LEARNER)
		{
			assessmentFeedbackTitle.setText("Feedback To Assessor");
		}
	}
	
	private boolean deviceHasMicrophone()
	{
		// This method returns true if the device has a suitable microphone
		return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}
	
	public void AddFeedback()
	{
		setTitle();
		
		feedbacktext = (EditText) view.findViewById(R.id.assessment_wizard_learner_feedback);
		record_feedback = (Button) view.findViewById(R.id.assessment_wizard_feedback_record_button);
		
		Button comepleteButton = (Button)view.findViewById(R.id.completeButton);
		
		comepleteButton.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View view) {

				dismiss();
				
			}
			
		});
		

		// Recording is offered only when the device reports a microphone feature; otherwise the
		// button stays visible but disabled.
		record_feedback.setEnabled(deviceHasMicrophone());
		
		
		record_feedback.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showRecordingDialog();
			}
		});
		

		
		// The previous watcher is removed and the stored text is loaded before the watcher is
		// added, so it is not echoed back to the callback as an edit.
		if (feedbackWatcher != null)
		{
			feedbacktext.removeTextChangedListener(feedbackWatcher);
		}
		feedbacktext.setText(callback.getWrittenFeedback());
		setRecordedFeedbackIcon();
		assessment_feedback_validation assessment_feedback_validator = new assessment_feedback_validation();
		feedbackWatcher = assessment_feedback_validator;
		feedbacktext.addTextChangedListener(assessment_feedback_validator);
	}
	
	private void showRecordingDialog()
	{
		// The learner session supplies the name and the ID passed to the recording dialog, so a
		// learner session must be active.
		String LearnerName = userManager.GetLearnerSession().firstname + " " + userManager.GetLearnerSession().lastname;
		RecordingDialog audioFeedback = new RecordingDialog(getActivity(), userManager.GetLearnerSession().oneFileID, getActivity().getParent(), LearnerName, new MyDialogListener()
		{
			@Override
			public void onOkClick(Integer newID)
			{
				callback.onRecordedFeedbackCompleted(newID);
				// The new ID is stored first and then read back through the callback, so the tick
				// icon reflects what the host kept, with 0 counting as no recording. The icon
				// change is posted to the UI thread through the activity given in setActivity.
				if (callback.getRecordedFeedbackID() != 0)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							record_feedback.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mic_nice_small_small, 0, R.drawable.tick, 0); 
						}
					});
				}
				else
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							record_feedback.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mic_nice_small_small, 0, 0, 0); 
						}
					});
				}
			}
			
			@Override
			public void listen(Integer evidenceID)
			{
				// The ID is cast to float before concatenation, so evidence 42 gives a name ending
				// in 42.0.wav. If no .wav file exists, the .3gp name is used whether or not that
				// file exists.
				File file = new File(localStorage.storageDirectory + "OneFile_Audio_" + (float) evidenceID + ".wav");
				if (!file.exists())
				{
					file = new File(localStorage.storageDirectory + "OneFile_Audio_" + (float) evidenceID + ".3gp");
				}
				
				// The MIME type follows whichever extension was chosen, and the file is handed to
				// any installed viewer through an ACTION_VIEW intent.
				String filetype = file.getName().endsWith(".wav") ? "audio/x-wav" : "audio/3gp";
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), filetype);
				getActivity().startActivity(intent);
			}
		},callback.getRecordedFeedbackID(), userManager.GetUserSession().serverID);
		
		// Back presses and touches outside the dialog do not close it.
		audioFeedback.setCancelable(false);
		audioFeedback.setTitle(getRecordingDialogTitle());
		audioFeedback.show();
	}
	
	private String getRecordingDialogTitle()
	{
		String Title = "";
		if(userManager.GetUserSession().userType == User.ASSESSOR)
		{
			Title = "Record Feedback To Learner";
		}
		else if(userManager.GetUserSession().userType == User.LEARNER)
		{
			Title = "Record Feedback To Assessor";
		}
	
		return Title;
	}
	
	private class assessment_feedback_validation implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// Blank or whitespace-only text is forwarded as empty, so clearing the field clears
			// the stored feedback.
			if (s.toString().trim().length() > 0)
			{
				// Non-blank text is forwarded whole, including any leading and trailing spaces.
				callback.onWrittenFeedbackUpdated(s.toString());
			}
			else
			{
				callback.onWrittenFeedbackUpdated("");
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
	}
	
	private void setRecordedFeedbackIcon()
	{
		// Follows the same rule as after a recording: a non-zero recorded ID shows the tick to the
		// right of the microphone icon.
		if (callback.getRecordedFeedbackID() != 0)
		{
			record_feedback.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mic_nice_small_small, 0, R.drawable.tick, 0); 
		}
		else
		{
			record_feedback.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mic_nice_small_small, 0, 0, 0); 
		}
	}
	

}
