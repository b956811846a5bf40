package uk.co.cyravan.assessoroffline.assessment.plans;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Log;

import java.util.LinkedList;
import java.util.List;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;

/**
 * Dialog listing the tasks of one type from a shared list. Tapping the create button or a row
 * opens AddTaskFragment, and a long press offers deletion through NomadAlertDialog. setTasks,
 * setTypeID, setModeID, setCallback and setLockMode must be called before it starts.
 */
public class TaskAndFuturePlansFragment extends DialogFragment implements AddTaskInterface,AlertDialogCallback{
	private List<AssessmentTask> currentTasks;
	private View view;
	private Boolean editable=true;
	private TaskCallbackInterface callback;
	private TextView title;
	private Button createNewButton;
	private Button tickButton;
	private List<AssessmentTask> tasks;
	private Integer typeID;
	private ListView taskList;
	private Context context;
	private Integer modeID;
	private Boolean lockMode;
	private Boolean formUnlocked=true;
	
	public TaskAndFuturePlansFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touching outside cancels the dialog. The cancel listener below sends that through
		// dismiss, so callback.updateTask still runs.
		getDialog().setCanceledOnTouchOutside(true);
		view = inflater.inflate(R.layout.task_list_fragment,container);
	
		return view;
	}
	

  
  @Override
  public void onStart(){
  	super.onStart();
  	context=getActivity().getApplicationContext();
  	// setUpUI runs on every start and again after each add or delete, rebuilding currentTasks, the
  	// adapter and all listeners.
  	setUpUI();
  }
  
  private void setUpUI(){
	  //if the user clicks outside the dialog
		Dialog dialog = getDialog();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
	        dismiss();
	    }

	});
  	title=((TextView) view.findViewById(R.id.title));
	
	createNewButton= ((Button) view.findViewById(R.id.new_log_button));
	tickButton=((Button)view.findViewById(R.id.acceptButton));
	taskList=((ListView) view.findViewById(R.id.log_list_holder));
	
	//if the form is locked, then don't display the create new Entry button
		if(!formUnlocked){
			createNewButton.setVisibility(View.GONE);
		}else{
			createNewButton.setVisibility(View.VISIBLE);
		}
	
	//go through and decide what to display
  	currentTasks=new LinkedList<AssessmentTask>();

  	// Merged mode is taken from the static plan in AssessmentPlanEditorActivity, not from the
  	// modeID field. Both merged activity and merged assessment tasks are listed whatever typeID
  	// is.
  	if(AssessmentPlanEditorActivity.mAssessmentPlan.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED){
	  	
		  	//set title
			title.setText("Assessment Plan Tasks");
			
			//add each task to the display list to show
			for(int x=0;x<tasks.size();x++){
				if(tasks.get(x).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK){
					// Records each task's index in the full tasks list.
					tasks.get(x).setTaskPosition(x);
					currentTasks.add(tasks.get(x));
				}else if(tasks.get(x).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK){
					tasks.get(x).setTaskPosition(x);
					currentTasks.add(tasks.get(x));
				}
			}
		}else if(typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS){
			//set title
			title.setText("Tasks");
			
			//add each activity task to the display list to show
					for(int x=0;x<tasks.size();x++){
						if(tasks.get(x).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS){
							tasks.get(x).setTaskPosition(x);
							currentTasks.add(tasks.get(x));
						}
					}
		}else if(typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS){
			//set title
			title.setText("Future Planned Assessments");
			
			//add each future planned assessment to the display list to show
					for(int x=0;x<tasks.size();x++){
						if(tasks.get(x).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS){
							currentTasks.add(tasks.get(x));
						}
					}
		}
	
		// setUpUI only hides the list here and never shows it again. OnTaskCompleted re-shows it.
		if(currentTasks.size()==0){
			//hide list
			taskList.setVisibility(View.GONE);
			
			//show label saying that we could not find any tasks
			RelativeLayout noneFoundHolder=(RelativeLayout)view.findViewById(R.id.nothingFoundHolder);
			noneFoundHolder.setVisibility(View.VISIBLE);
			
			//change the text
			TextView noneFound=(TextView)view.findViewById(R.id.nothingFoundTextView);
			if(typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS || typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK || typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK){
				noneFound.setText("No tasks found");
			}else if(typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS){
				noneFound.setText("No future planned assessments found");
			}
		}
		
	
	//set up the array list
	setUpAdapter();
  	
	//set the onclick listener
	createNewButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v){
			AddTaskFragment newFragment = new AddTaskFragment();
			newFragment.setLockMode(lockMode);
			newFragment.setTask(new AssessmentTask(modeID));
			newFragment.setTypeID(typeID);
			newFragment.setModeID(modeID);
			
			//change the text based on if question bank or template
			if(modeID==NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL && typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK){
				//activity task
			}else if(modeID==NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL && typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK){
				//question bank
			}
			
			//change the text based on mode
			if(modeID==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED && typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS){
				//activity task
			}else if(modeID==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED && typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS){
				//upcoming task
			}			
			
			// editable false marks this as a new task. OnTaskCompleted appends a task to tasks
			// only when the flag is false.
			newFragment.setEditable(false);
			newFragment.setCallback(getCallback());
			newFragment.show(getActivity().getSupportFragmentManager(), "AddTaskFragment");
       }

	});
	
	// Closes through dismiss, which reports the type and current count to the callback.
	tickButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v){
			dismiss();
      }

	});
		
	//set the returned item as editable if it is
	taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 public void onItemClick(AdapterView<?> parent, final View view,
		int position, long id) {
	
			AddTaskFragment newFragment = new AddTaskFragment();
			newFragment.setLockMode(lockMode);
			// The adapter is built from currentTasks, so position indexes it directly. The task
			// object is shared with tasks, so edits apply in place.
			newFragment.setTask(currentTasks.get(position));
			newFragment.setTypeID(typeID);
			newFragment.setModeID(modeID);
			
			newFragment.setEditable(true);
			newFragment.setCallback(getCallback());
			newFragment.show(getActivity().getSupportFragmentManager(), "AddTaskFragment");
		}
	});
	
	if(formUnlocked){
	//set onLongClickListener to delete these tasks
		taskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			 public boolean onItemLongClick(AdapterView<?> parent, final View view,
					int position, long id) {
				
				//if merged mode and assessment is activity task then display alert box
				if(currentTasks.get((int)id).getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED){
					if(currentTasks.get((int)id).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK){
						//activity task
						displayAlertBox("Do you want to delete this activity task?", "Yes", "No", null, false, position);
						return true;
					}else if(currentTasks.get((int)id).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK){
						//assessment task
						displayAlertBox("Do you want to delete this assessment task?", "Yes", "No", null, false, position);
						return true;
					}
				}else{
					//normal mode
					if(typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS){
						//activity task
						displayAlertBox("Do you want to delete this activity task?", "Yes", "No", null, false, position);
						return true;
					}else if(typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS){
						//future assessment plan
						displayAlertBox("Do you want to delete this future planned assessment?", "Yes", "No", null, false, position);
						return true;
					}
				}
				
				return false;
		           
			}
		});
	}
			
  }
  
  private AddTaskInterface getCallback(){
	  return this;
  }
  
  public void setTypeID(Integer taskType){
	  this.typeID=taskType;
  }
  
  public void setModeID(Integer modeID){
	  this.modeID=modeID;
  }
  
  public void setTasks(List<AssessmentTask> tasks){
	  this.tasks=tasks;
  }
  
  private void setUpAdapter(){
  	//set up the adapter
  		TasksArrayAdapter adapter = new TasksArrayAdapter(context, R.layout.body_assessment_draft_row, currentTasks);
  		taskList.setAdapter(adapter);
  }
  
  /**
   * Removes from the shared tasks list the first entry of the matching type that equals the task
   * shown at position. The branch is chosen by the static newAssessmentPlanTasks flag, not by
   * modeID.
   */
  private void deleteTask(Integer position){
	  //remove the task shown at the given position from the task list
		if(AssessmentPlanEditorActivity.newAssessmentPlanTasks){
				if(currentTasks.get(position).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK || currentTasks.get(position).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK){
					//activity or assessment task
					
					title.setText("Assessment Plan Tasks");
					for(int x=0;x<tasks.size();x++){
						if((tasks.get(x).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK || tasks.get(x).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK) && tasks.get(x).equals(currentTasks.get(position))){
							//delete the current task 
							tasks.remove(x);
							break;
						}
					}
				}
			}else{
				//normal mode
				if(typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS){
					//activity task
					title.setText("Tasks");
					for(int x=0;x<tasks.size();x++){
						if(tasks.get(x).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS && tasks.get(x).equals(currentTasks.get(position))){
							//delete the current task
							tasks.remove(x);
							break;
						}
					}
				}else if(typeID==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS){
					//future assessment plan
					title.setText("Future planned\nassessments");
					for(int x=0;x<tasks.size();x++){
						if(tasks.get(x).getTypeID()==NomadConstants.ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS && tasks.get(x).equals(currentTasks.get(position))){
							//delete the current task
							tasks.remove(x);
							break;
						}
					}
				}
			}
	 // Rebuilds currentTasks and the adapter so the deleted task disappears from the list.
	 setUpUI();
	  
  }
  
  public void setCallback(TaskCallbackInterface callback){
	  this.callback=callback;
  }
  
  /**
   * true shows the create button and enables long-press delete.
   */
  public void setFormUnlocked(Boolean formLocked){
	  this.formUnlocked=formLocked;
  }
  
  /**
   * taskID is handed back unchanged to onPositiveSelection, onNegativeSelection or
   * onCancelSelection.
   */
  private void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable,Integer taskID){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("OneFile Nomad", Message,PositiveText,NegativeText,CancelText,isCancelable,taskID);
		nomadAlertDialog.setCallback(this);
		nomadAlertDialog.show(fm, "NomadAlertDialog");
}
  
  @Override
  public void dismiss(){ 
	  if(editable){
		  // Tells the owner how many tasks of this type remain, before the dialog closes.
		  callback.updateTask(typeID,currentTasks.size());
	  }
	  super.dismiss();
  }
  
  //get the task and decide what to do with it
  	@Override
		public void OnTaskCompleted(AssessmentTask task, Boolean editable) {
  		Log.i("/// 1STARTEDBY: "+
  			task.getStartedBy()
  				);
  		Log.i("/// 1STARTDATE: "+
  				task.getStartDate()
  					);
  		Log.i("/// 2DUEDATE: "+
	  				task.getDueDate()
	  					);
			// A false flag means the task came from the create button. Edited tasks are already in
			// tasks and must not be added twice.
			if(!editable){
				//adding a new task
				tasks.add(task);
			}
		
			// The size is checked before setUpUI refills currentTasks. If the list was empty it
			// was hidden, so it is shown again here.
			if(currentTasks.size()==0){
			  //show list
				taskList.setVisibility(View.VISIBLE);
				
				//hide the label saying that we could not find any tasks
				RelativeLayout noneFoundHolder=(RelativeLayout)view.findViewById(R.id.nothingFoundHolder);
				noneFoundHolder.setVisibility(View.GONE);
			
		  }
			
		  setUpUI();
	}
  	
  	//method called when the positive or neutral button is clicked
	@Override
	public void onPositiveSelection(Integer taskID) {
		//delete the current task
		deleteTask(taskID);
	}

	@Override
	public void onNegativeSelection(Integer taskID) {
		// do nothing
		
	}

	@Override
	public void onCancelSelection(Integer taskID) {
		// do nothing
		
	}
	
	public void setLockMode(Boolean lockMode){
		this.lockMode=lockMode;
	}
  
}
