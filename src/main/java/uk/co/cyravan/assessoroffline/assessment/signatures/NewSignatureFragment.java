/*
 * Shows a dialog that captures a handwritten signature, asks the user to confirm it, then passes
 * the signature to a SaveSignatureInterface as PNG bytes along with signatureType. Callers set the
 * callback, the signature type and the phone-layout flag before showing the dialog. setUI wires
 * the buttons on every onResume and keeps the existing SignatureView while it is still attached.
 * Every exit path resets the activity's requested orientation to SCREEN_ORIENTATION_SENSOR.
 */
package uk.co.cyravan.assessoroffline.assessment.signatures;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.R;

public class NewSignatureFragment extends DialogFragment implements AlertDialogCallback {

	private LinearLayout base;
	private Button signButton;
	private Button cancelButton;
	private Button retryButton;
	private SignatureView signatureView;
	private View view;
	private SaveSignatureInterface callback;
	/**
	 * When true, onResume sizes the dialog to the full screen width and nine tenths of the height.
	 */
	private Boolean isPhone = false;
	/**
	 * Holds the PNG bytes and is only filled once the user confirms the signature.
	 */
	private byte[] signature;
	/**
	 * Returned unchanged with the bytes, so the receiver can tell which signature was captured.
	 */
	public Integer signatureType;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(STYLE_NO_TITLE);
		view = inflater.inflate(R.layout.signature_only_layout, container, false);
		return view;
	}
	
	@Override 
	public void onResume(){
    	super.onResume();
		if(isPhone){
    		int width = getResources().getDisplayMetrics().widthPixels;
    		int hight = getResources().getDisplayMetrics().heightPixels;
    		// Uses integer division. A 1920-pixel-high screen gives 1920 - 192 = 1728 pixels of
    		// dialog height.
    		getDialog().getWindow().setLayout(width,hight - (hight/10));
    	}
		setUI();
    }
	
	public void setCallback(SaveSignatureInterface callback){
		this.callback = callback;
	}
	
	public void saveAndDismiss(){
		// The callback runs before the dialog closes. super.dismiss is called directly because
		// orientation is reset on the line above.
		callback.OnSigCompleted(signature,signatureType);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.dismiss();
	}
	
	@Override
	public void dismiss(){
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.dismiss();
	}
	
	private void setUI(){
			base = (LinearLayout) view.findViewById(R.id.sigLayout);
			// A new SignatureView is created only when there is none or it belongs to a previous
			// layout, so strokes survive a pause and resume.
			if(signatureView == null || signatureView.getParent() != base){
				signatureView = new SignatureView(getActivity().getApplicationContext());
				base.addView(signatureView);
			}
			signButton = (Button) view.findViewById(R.id.button1);
			retryButton = (Button) view.findViewById(R.id.button2);
			cancelButton = (Button) view.findViewById(R.id.button3);
			Dialog dialog = getDialog();
			// Routes back-press and outside-touch cancels through dismiss, so the orientation is
			// still reset.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog){
					dismiss();
				}
			});
			
			signButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					sign();
				}
			});
			
			retryButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					// Clears the strokes by swapping in a fresh SignatureView rather than clearing
					// the old one.
					base.removeAllViews();
					signatureView = new SignatureView(getActivity().getApplicationContext());
					base.addView(signatureView);
				}
			});
			
			cancelButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					dismiss();
				}
			});
			
	}

	public void sign(){
		// Task 1 marks the confirmation dialog. The "please sign" alert has no task ID and only an
		// Ok button.
		if(signatureView.hasBeenSigned()){
			displayAlertBox("Are you sure that you want to save and proceed with this signature?", "Yes", "No", null, false, 1);
		}else{
			displayAlertBox("Please provide your signature.", "Ok", null, null, true, null);
		}
		
	}
	
	@Override
	public void onPositiveSelection(Integer taskID) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if(taskID.equals(1)){
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			Bitmap signatureBitMap = signatureView.getFinalisedSignature();
			// PNG is lossless, so Android ignores the quality value of 50.
			signatureBitMap.compress(Bitmap.CompressFormat.PNG, 50, bs);
			signature = bs.toByteArray();
			saveAndDismiss();
		}
	}
	
	@Override
	public void onNegativeSelection(Integer taskID) {
		
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		
	}
	
	/**
	 * The alert is shown through the host activity's support FragmentManager and reports back to
	 * this fragment's onPositiveSelection, onNegativeSelection and onCancelSelection.
	 */
	protected void displayAlertBox(String Message,String PositiveText,String NegativeText,String CancelText, Boolean isCancelable, Integer taskID) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("OneFile Nomad", Message, PositiveText,NegativeText,CancelText,isCancelable,taskID);
		nomadAlertDialog.setCallback(this);
		nomadAlertDialog.show(fm, "NomadAlertDialog");
	}

	public void setIsPhoneLayout(Boolean isPhone) {
		this.isPhone = isPhone;
	}
	
	public void setSignatureType(Integer sigantureType){
		this.signatureType = sigantureType;
	}
}
