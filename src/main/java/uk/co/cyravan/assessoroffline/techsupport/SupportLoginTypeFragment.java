/*
 * Shows a three-button dialog that reuses the assessment type picker layout. One button dismisses
 * back to normal login, one opens the support user list, and one first loads a support database
 * through SupportAppController and then opens the list. The view is inflated in onCreateView and
 * wired in onStart, so the buttons are bound again each time the dialog starts.
 */
package uk.co.cyravan.assessoroffline.techsupport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/**
 * Dialog for choosing between the normal login,
 * the support login and loading the support database.
 */
public class SupportLoginTypeFragment extends DialogFragment{
	private OneFileDbAdapter DBA;
	private Context context;
	private View v;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				               Bundle savedInstanceState)
				   {
				       getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

				       v = inflater.inflate(R.layout.assessment_type_picker_view, container, false);
				       return v;
				   }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// A new adapter is built on each start and is used to reopen the local database after a
		// support database replaces it.
		DBA = new OneFileDbAdapter(getActivity().getApplicationContext());
		
		TextView Title = (TextView) v.findViewById(R.id.Title);

		// The layout's three buttons are given a fixed height and relabelled below as the login
		// choices.
		Button loginPage = (Button) v.findViewById(R.id.blankAssessmentButton);
		loginPage.setHeight(100);
		
		Button supportLogin = (Button) v.findViewById(R.id.assessmentFromTemplateButton);
		supportLogin.setHeight(100);
		
		Button loadUsersFromDB = (Button) v.findViewById(R.id.assessmentFromPlanButton);
		loadUsersFromDB.setHeight(100);
		

		context = getActivity().getApplicationContext();
		
		Title.setText("Support Login Type");
		loginPage.setText("Nomal Login");
		supportLogin.setText("Support Login");
		loadUsersFromDB.setText("Load Support Database");
		
		loginPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		loadUsersFromDB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SupportAppController SAC = new SupportAppController(context);
				// If the zip could not be unpacked and re-encrypted, a toast is shown and the
				// dialog stays open.
				if (!SAC.runDecyrptionAndEncryption()) {
					Toast.makeText(context, "Support Database Not Loaded", Toast.LENGTH_SHORT).show();
					return;
				}
				// Reopens the replaced database file before the user list queries it.
				DBA.openDatabase(context.getFilesDir() + "/onefile.db");

				loadUserList();
				dismiss();
			}
		});

		supportLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadUserList();
				dismiss();
			}
		});
	}
	
	/**
	 * Starts SupportUserLoginPage from the application context; each caller dismisses the dialog
	 * afterwards.
	 */
	private void loadUserList(){
		Intent intent = new Intent(getActivity().getApplicationContext(), SupportUserLoginPage.class);
		startActivity(intent);
	}
}
