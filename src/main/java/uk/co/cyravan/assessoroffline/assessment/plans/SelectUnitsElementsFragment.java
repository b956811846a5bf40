/*
 * Shows a dialog for picking units and elements for the task held by the AddTaskFragment callback,
 * toggling each picked record in that task's selectedUnitsElements list. Callers must call
 * setCallback and setLockMode before the dialog resumes, because onResume dereferences the
 * callback and unboxes lockMode. onCreateView sizes the dialog from the orientation and the
 * smallest screen width. onResume then gets the user manager, wires the done button and loads the
 * list. Unless locked, closing the dialog by either route writes the selection count into
 * AddTaskFragment's static label.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class SelectUnitsElementsFragment extends DialogFragment {

	private final String TAG = "SelectUnitsElementsFragment";
	
	private View view;
	private ListView unitsElementsList;
	private AppStorage localStorage;
	private UserManager userManager;
	private AddTaskFragment callback;
	private QualsDAO qualsDAO;
	/**
	 * Copy of the fetched records as an array; the item click handler indexes it by list position.
	 */
	private UnitElementRecord[] data;
	private LinearLayout mainLayout;
	private Integer currentOrientation;
	private ViewGroup.LayoutParams params;
	/**
	 * The smaller of screen width and height in dp, kept so onConfigurationChanged can reapply the
	 * width rules without measuring the display again.
	 */
	private float smallestWidth;
	/**
	 * When true, the list gets no click listener, the done button shows the undo drawable and the
	 * count label is left untouched.
	 */
	private Boolean lockMode;
	
	public SelectUnitsElementsFragment() {
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This must run before the dialog's content is added, or the window feature request fails.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = inflater.inflate(R.layout.select_units_elements_fragment, container, false);
		
		//set the layout params where we can
		view.setLayoutParams(new LinearLayout.LayoutParams(
				 LinearLayout.LayoutParams.MATCH_PARENT,
				 view.getHeight()));
		
		//get the current height and orientation and set the layout parameters
		  DisplayMetrics dm = new DisplayMetrics();
	      getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	      
	      int width = dm.widthPixels;
	      int height = dm.heightPixels;
	      
	      float dpi = dm.density;
	      // Pixels divided by density give dp. For example, 1200 by 1920 px at density 2.0 gives
	      // 600 by 960 dp, so the smallest width is 600.
	      float widthDp = width / dpi;
	      float heightDp = height / dpi;
	      float smallestWidthLocal = Math.min(widthDp, heightDp);
		
	      smallestWidth=smallestWidthLocal;
		mainLayout=(LinearLayout) view.findViewById(R.id.mainLayout);
		params = mainLayout.getLayoutParams();
		
		currentOrientation=this.getResources().getConfiguration().orientation;
	      
		//dialog width depends on orientation and the smallest screen width in dp
		if(currentOrientation == Configuration.ORIENTATION_PORTRAIT){    
		 // Portrait uses 730 px below 550 dp and 760 px above. Landscape uses 1150 and 1250. A
		 // width of exactly 550 or 720 matches no branch and leaves the layout width as inflated.
		 // With the 600 dp example, landscape gives 1250.
		 if(smallestWidthLocal<550){
			params.width = 730;
			mainLayout.setLayoutParams(params);
		 }else if(smallestWidthLocal>550 && smallestWidthLocal<720){
			params.width = 760;
			mainLayout.setLayoutParams(params);
		 }else if(smallestWidthLocal>720){
			params.width = 760;
			mainLayout.setLayoutParams(params);
		 }
		}else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
			if(smallestWidthLocal<550){
				params.width = 1150;
				mainLayout.setLayoutParams(params);
			 }else if(smallestWidthLocal>550 && smallestWidthLocal<720){
				 params.width = 1250;
					mainLayout.setLayoutParams(params);
			 }else if(smallestWidthLocal>720){
					params.width = 1250;
					mainLayout.setLayoutParams(params);
			 }	
		}
		
		return view;
  }
	
	public void setCallback(AddTaskFragment callback){
		this.callback=callback;
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // setUpDataObjects must come first because setUpUI reads userManager. All three steps run
        // again on every resume.
        setUpDataObjects();
        selectUnitsMethod();
        setUpUI();
	}
	
	private void setUpUI(){
		Log.i(TAG,TAG+" - setUpUI");
		unitsElementsList=(ListView) view.findViewById(R.id.listView1);
		qualsDAO = new QualsDAO(getActivity().getApplicationContext());
		// Records are fetched for the current learner's oneFileID, the user's serverID, the task
		// and its assessment template ID.
		ArrayList<UnitElementRecord> returnedRecords= qualsDAO.fetchUnitsAndElements(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, callback.getTask(), callback.getTask().getAssessmentTemplateID());
		
		//if the user clicks outside the dialog
		Dialog dialog = getDialog();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
	    	// Cancelling from outside the dialog updates the same label as the done button, then
	    	// dismisses.
	    	if(!lockMode){
	    	//update the "x selected" value
			if(callback.getTask().selectedUnitsElements.size()==0){
    			AddTaskFragment.unitsAndOutcomesSelected.setText("0 selected");
    		}else{
    			AddTaskFragment.unitsAndOutcomesSelected.setText(callback.getTask().selectedUnitsElements.size()+" selected");
    		}
	    	}
	    	
	        dismiss();
	    }

	});
		
		//convert to array for setting up the adapter
		data=new UnitElementRecord[returnedRecords.size()];
		// The array passed in is presized, so toArray fills it and returns that same array.
		data = returnedRecords.toArray(data);
		
		//set up the adapter
		final SelectUnitElementCursorAdapter adapter = new SelectUnitElementCursorAdapter(getActivity(), R.layout.select_unit_element_row, data, callback.getTask().selectedUnitsElements);
		unitsElementsList.setAdapter(adapter);
		
		// A question bank task or a template ID above zero makes the list read only. Only a toast
		// is shown, and no click listener is set, so selection cannot change.
		if(callback.getTask().getIsQuestionBank() || callback.getTask().getAssessmentTemplateID()>0){
			String dataText="You cannot edit units or outcomes for a";
			if(callback.getTask().getIsQuestionBank()){
				dataText=dataText+" Written Questions Assessment";
			}else{
				dataText=dataText+" Template";
			}
			Toast.makeText(getActivity().getApplicationContext(), dataText, Toast.LENGTH_SHORT).show();
		}else{
			
			//set the item click listener for the list
			if(!lockMode){
				unitsElementsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Each tap toggles membership by ID: a selected record is removed, any
						// other is appended to the task's list.
						UnitElementRecord selectedRecord = data[position];
						
						//if and existing unit or element is selected, remove it from the list, otherwise add it as a new unit/element
						if(isRecordAlreadySelected(selectedRecord)){
							Log.i(TAG,"ID: "+selectedRecord.getID());
							removeRecord(selectedRecord);
						}else{
							Log.i(TAG,"ID: "+selectedRecord.getID());
							addRecord(selectedRecord);
						}
						
						//notify changed event
						adapter.notifyDataSetChanged();
						
					}
					
				});
			}
		}
	}
	
	/**
	 * Wires the done button, which works in both modes but only updates the count label when
	 * unlocked.
	 */
	private void selectUnitsMethod(){
		Button donePickingButton=(Button)view.findViewById(R.id.donePickingButton);
		
		if(lockMode){
			donePickingButton.setBackgroundResource(R.drawable.content_undo);
		}

		donePickingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				if(!lockMode){
					//update the "x selected" value
					if(callback.getTask().selectedUnitsElements.size()==0){
						AddTaskFragment.unitsAndOutcomesSelected.setText("0 selected");
					}else{
						AddTaskFragment.unitsAndOutcomesSelected.setText(callback.getTask().selectedUnitsElements.size()+" selected");
					}
				}
				
				dismiss();
			}
		});
	}
	
	//Set up our core Nomad application make sure it always exists
	private void setUpDataObjects() {
		// The application object must be an AppStorage, or this cast throws.
		localStorage = (AppStorage) getActivity().getApplicationContext();
        userManager = localStorage.userManager;
	}
	
	/**
	 * Reapplies the same width table as onCreateView, using the stored smallest width and the new
	 * orientation. It runs only if the activity handles configuration changes itself.
	 */
	@Override
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	  //get the layout params
		
		params = mainLayout.getLayoutParams();
		
		currentOrientation=this.getResources().getConfiguration().orientation;
	      
		if(currentOrientation == Configuration.ORIENTATION_PORTRAIT){    
		 if(smallestWidth<550){
			params.width = 730;
			mainLayout.setLayoutParams(params);
		 }else if(smallestWidth>550 && smallestWidth<720){
			params.width = 760;
			mainLayout.setLayoutParams(params);
		 }else if(smallestWidth>720){
			params.width = 760;
			mainLayout.setLayoutParams(params);
		 }
		}else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
			if(smallestWidth<550){
				params.width = 1150;
				mainLayout.setLayoutParams(params);
			 }else if(smallestWidth>550 && smallestWidth<720){
				 params.width = 1250;
					mainLayout.setLayoutParams(params);
			 }else if(smallestWidth>720){
					params.width = 1250;
					mainLayout.setLayoutParams(params);
			 }	
		}
	}
	
	/**
	 * The break right after removing stops the for-each loop before it steps an iterator over the
	 * now modified list.
	 */
	private void removeRecord(UnitElementRecord record){
		for(UnitElementRecord selectedRecord:callback.getTask().selectedUnitsElements){
			if(record.getID().equals(selectedRecord.getID())){
				callback.getTask().selectedUnitsElements.remove(record);
				break;
			}
		}
	}
	
	private void addRecord(UnitElementRecord record){
		callback.getTask().selectedUnitsElements.add(record);
	}
	
	/**
	 * Selection is judged by getID equality, not object identity, so a fresh record with a
	 * selected ID counts as selected.
	 */
	public boolean isRecordAlreadySelected(UnitElementRecord record){
		boolean alreadySelected=false;
		for(UnitElementRecord selectedRecord: callback.getTask().selectedUnitsElements){
			if(record.getID().equals(selectedRecord.getID())){
				alreadySelected=true;
				break;
			}
		}
		
		return alreadySelected;
	}

	/**
	 * The value is unboxed in onResume and the listeners, so a null here throws there.
	 */
	public void setLockMode(Boolean lockMode) {
		this.lockMode=lockMode;
	}
}
