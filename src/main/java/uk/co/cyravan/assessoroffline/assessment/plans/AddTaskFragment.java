/*
 * Dialog for creating, editing or viewing one assessment-plan task. Callers set the task, type,
 * edit and lock flags and a callback before showing it. On each resume it gets the app storage,
 * user manager and database adapter, then binds every view from the task's state. Child dialogs
 * (method picker, template or question picker, description editor, unit selector, date pickers,
 * alerts) report back through the interface methods, which update the task and the views. Saving
 * writes the selected unit IDs, type, starter and evidence type into the task, passes it to the
 * callback and dismisses the dialog. Merged-mode plans use a separate layout that adds start and
 * due dates and a choice of who starts the task.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.AssessmentMethod;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.AddTextOrAudioInterface;
import uk.co.cyravan.assessoroffline.assessment.DatePickerFragment;
import uk.co.cyravan.assessoroffline.assessment.DateSetInterface;
import uk.co.cyravan.assessoroffline.assessment.DateSetListener;
import uk.co.cyravan.assessoroffline.assessment.SelectPrimaryMethodFragment;
import uk.co.cyravan.assessoroffline.assessment.TimeSetInterface;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroupInverted;
import uk.co.cyravan.assessoroffline.sync.SyncWithOneFileFragment;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.User;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Implements the callbacks of each child dialog it opens, so those dialogs report straight back
 * into the task held here. The text-or-audio feedback and time callbacks have empty bodies.
 */
public class AddTaskFragment extends DialogFragment implements AssessmentMethodSelector, AlertDialogCallback, AddTextOrAudioInterface, OnCheckedChangeListener, DateSetInterface, TimeSetInterface
{
    public boolean isTemplate;
    /**
     * When true, the templates row opens the question picker instead of the template picker. It is
     * set for question-category methods (category 2) and for saved tasks that have a question
     * bank.
     */
    public boolean writtenQuestions=false;
    private String TAG="AddTaskFragment";
    /**
     * Static, so every instance shares it. dismiss resets it to false.
     */
    public static Boolean textChanged=false;
    private AppStorage localStorage;
    private OneFileDbAdapter DBAdapter;
    private UserManager userManager;
    private View view;
    private AddTaskInterface callback;
    /**
     * Boxed flags that the caller sets before showing the dialog. setUpUI and the back-key handler
     * unbox them, so they must not be left null.
     */
    private Boolean editable;
    private Boolean lockMode;
    /**
     * Set by the caller. A value of 1 gives plain task titles and 2 gives future-planned titles.
     * Outside merged mode it is copied onto the task when saving.
     */
    private int typeID;
    private int modeID;
    private CustomTerminology terminology = CustomTerminology.getInstance();

    public RelativeLayout openDescriptonLayout,selectTaskMethodClick,	selectUnitsElementsLayout,templatesLayout,unitsElementsLayout;
    /**
     * Static views, shared across instances and reassigned each time setUpUI runs. The back-key
     * handler reads their text to decide whether anything was entered.
     */
    public static TextView selectTaskMethodTextView,descriptionOfTaskText,unitsAndOutcomesSelected,addTaskFragmentTitle,templateText,templateMainTitle;
    /**
     * Static ID from the last primary-method selection. 0 means no method.
     */
    public static int primaryMethodID;
    private AssessmentTask task;
    public String openMode,selectedUnitsIds,templateTitle;

    private Button saveButton,btnLearner,btnAssessor,btnEmployer;
    private Boolean unitsChanged=false;
    private Boolean methodChanged=false;
    private Integer sizeOfUnits=0;
    private RadioButton holisticButton,perCriteriaButton;
    private RadioGroup radioGrp;
    private SegmentedRadioGroupInverted segmentedRG;
    private LinearLayout assessmentTypeLayout;
    /**
     * Alert id passed to displayAlertBox for the sync prompt. onPositiveSelection matches it to
     * open the sync dialog.
     */
    private Integer INITIATE_SYNC = 5;

    private String previousMethod;

    /**
     * Who starts the task in merged mode: 1 learner, 2 assessor, 3 employer, as the three button
     * listeners set it. saveTask copies it to the task.
     */
    private Integer startedBy=1;
    private Boolean hasBeenSynced=false;

    private TextView startDate;
    private TextView dueDate;

    /**
     * Type given to a merged-mode task on save. saveTask chooses it from whether a real method is
     * set.
     */
    private Integer newTaskID=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The dialog has no title and cannot be cancelled by back or by touching outside. Every
        // close therefore goes through the key handler, the save button or an alert answer.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                // Only a completed, uncancelled release of the back key acts. Returning true
                // consumes every key, so the dialog never closes by itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                {
                    // An existing task is saved at once, though saveTask still stops on an empty
                    // description.
                    if(editable)
                    {
                        saveTask(true);
                    }
                    else
                    {
                        // A new task whose method, units and description still show their default
                        // texts is closed without asking.
                        if(selectTaskMethodTextView.getText().toString().trim().equals("None")&&(unitsAndOutcomesSelected.getText().toString().equals("0 selected"))&&descriptionOfTaskText.getText().toString().equals("None"))
                        {
                            dismiss();
                        }
                        else
                        {
                            // Alert id 2: 'No' reaches onNegativeSelection, which dismisses; 'Yes'
                            // reaches onPositiveSelection, which saves.
                            displayAlertBox("Do you want to save this task?","Yes","No",null,true,2);
                        }
                    }
                }
                return true;
            }
        });

        // The layout is chosen from the plan held in the editor activity's static field, not from
        // this fragment's modeID. Merged plans get the layout with the date and starter views.
        if(AssessmentPlanEditorActivity.mAssessmentPlan.getModeID() == NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
        {
            view = inflater.inflate(R.layout.new_task_fragment, container, false);
        }
        else
        {
            view = inflater.inflate(R.layout.add_task_fragment, container, false);
        }
        return view;
    }

    /**
     * Receives the finished task from saveTask and from the locked close button.
     */
    public void setCallback(AddTaskInterface callback)
    {
        this.callback = callback;
    }

    @Override
    public void dismiss()
    {
        textChanged=false;
        super.dismiss();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Data objects are set up first because setUpUI queries the database adapter and the user
        // manager.
        setUpDataObjects();
        setUpUI();
    }

    /**
     * The task whose fields every view reads and every child dialog updates; it must be set before
     * the dialog resumes.
     */
    public void setTask(AssessmentTask task)
    {
        this.task = task;
    }

    /**
     * Maps a zero-based month index, as Date.getMonth and the date picker use, to a short name.
     * Index 8 gives the four-letter 'Sept', and anything outside 0 to 11 gives 'Invalid month'.
     */
    private String convertMonthIntoToMonthString(Integer Month)
    {
        String monthString;
        switch (Month)
        {
            case 0: monthString = "Jan";       break;
            case 1: monthString = "Feb";      break;
            case 2: monthString = "Mar";     break;
            case 3: monthString = "Apr";   break;
            case 4: monthString = "May";      break;
            case 5: monthString = "Jun";        break;
            case 6: monthString = "Jul";    break;
            case 7: monthString = "Aug";       break;
            case 8: monthString = "Sept";   break;
            case 9: monthString = "Oct";       break;
            case 10: monthString = "Nov";  break;
            case 11: monthString = "Dec";   break;
            default: monthString = "Invalid month";    break;
        }
        return monthString;
    }

    /**
     * Fills the merged-mode start and due labels. A stored yyyy-MM-dd date is shown as 'day Mon
     * yyyy'. A null or empty date falls back to the plan date (start) or the next plan date (due)
     * and is also written into the task, so the pickers later open on it.
     */
    public void setUpDatePickers() //merged mode date fragment
    {
        startDate=(TextView) view.findViewById(R.id.nextPlanDateText);
        // Date.getYear counts from 1900, hence the addition.
        Integer selectedYear=AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getYear()+1900;

        String getPlanHours=String.valueOf(AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getHours());
        String getPlanMinutes=String.valueOf(AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getMinutes());

        // Pads hours and minutes to two digits so the built label always ends in a six-character '
        // HH:mm' suffix that the trim below removes. For example, 9 and 5 become '09' and '05',
        // giving ' 09:05'.
        if(Integer.parseInt(getPlanMinutes)<10)
        {
            getPlanMinutes="0"+getPlanMinutes;
        }
        if(Integer.parseInt(getPlanHours)<10)
        {
            getPlanHours="0"+getPlanHours;
        }

        if(task.getStartDate()!=null) // if start date exists go ahead
        {
            if(task.getStartDate().equals("")) // if start date is '' then format plan date
            {
                startDate.setText(AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getDate()+" "+convertMonthIntoToMonthString(AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getMonth())+" "+selectedYear+" "+getPlanHours+":"+getPlanMinutes);
                // Drops the six-character time suffix, leaving the day, month name and year.
                startDate.setText(startDate.getText().toString().substring(0, startDate.getText().length()-6));
                setDefaultStartDate();
            }
            else // if start date exists
            {
                // For a ten-character yyyy-MM-dd string, the last two characters are the day and
                // characters length-5 to length-3 are the month. The month is reduced by 1 for the
                // zero-based lookup, and the first four characters are the year.
                startDate.setText(task.getStartDate().substring(task.getStartDate().length()-2,task.getStartDate().length())+" "+convertMonthIntoToMonthString(Integer.parseInt(task.getStartDate().substring(task.getStartDate().length()-5,task.getStartDate().length()-3))-1)+" "+task.getStartDate().substring(0, 4));
                // end of start date existing
            }
        }
        else
        {
            startDate.setText(AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getDate()+" "+convertMonthIntoToMonthString(AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getMonth())+" "+selectedYear+" "+getPlanHours+":"+getPlanMinutes);
            startDate.setText(startDate.getText().toString().substring(0, startDate.getText().length()-6));
            setDefaultStartDate();
        }

        // Same steps for the due date, taken from the plan's next plan date.
        Integer selectedYearNext=AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getYear()+1900;

        String getNextPlanHours=String.valueOf(AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getHours());
        String getNextPlanMinutes=String.valueOf(AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getMinutes());

        if(Integer.parseInt(getNextPlanHours)<10)
        {
            getNextPlanHours="0"+getNextPlanHours;
        }
        if(Integer.parseInt(getNextPlanMinutes)<10)
        {
            getNextPlanMinutes="0"+getNextPlanMinutes;
        }

        dueDate=(TextView) view.findViewById(R.id.nextPlanDateText1);
        if(task.getDueDate()!=null) // if due date exists
        {
            // if due date is '' then format next plan date
            if(task.getDueDate().equals(""))
            {
                dueDate.setText(AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getDate()+" "+convertMonthIntoToMonthString(AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getMonth())+" "+selectedYearNext+" "+getNextPlanHours+":"+getNextPlanMinutes);
                dueDate.setText(dueDate.getText().toString().substring(0, dueDate.getText().length()-6));
                setDefaultDueDate();
            }
            else // format the existing due date
            {
                // Same slicing as the start date: day from the end, month from the middle, year
                // from the front.
                dueDate.setText(task.getDueDate().substring(task.getDueDate().length()-2,task.getDueDate().length())+" "+convertMonthIntoToMonthString(Integer.parseInt(task.getDueDate().substring(task.getDueDate().length()-5,task.getDueDate().length()-3))-1)+" "+task.getDueDate().substring(0, 4));
            }
            // end of due date existing
        }
        else
        {
            dueDate.setText(AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getDate()+" "+convertMonthIntoToMonthString(AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getMonth())+" "+selectedYearNext+" "+getNextPlanHours+":"+getNextPlanMinutes);
            dueDate.setText(dueDate.getText().toString().substring(0, dueDate.getText().length()-6));
            setDefaultDueDate();
        }



        // Taps open a picker seeded from the task's current date, which is set by this point.
        startDate.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setStartDate();
            }
        });

        dueDate.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setDueDate();
            }
        });


    }

    /**
     * Builds dd/MM/yyyy from the plan date and stores it on the task as yyyy-MM-dd through
     * convertDate.
     */
    public void setDefaultStartDate()
    {
        int year=AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getYear()+1900;
        int month=AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getMonth();
        int day=AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getDate();
        // The month index is zero-based, so one is added for the text.
        month=month+1;
        String formattedDate=day+"/"+month+"/"+year;

        // The three checks run in order, and each later one overwrites the string. A one-digit
        // month alone pads only the month and would drop the day's zero, so the last check
        // rebuilds the string with both padded. Day 5, month 3 ends as '05/03/yyyy'; day 12, month
        // 3 as '12/03/yyyy'.
        if(String.valueOf(day).length()==1)
        {
           formattedDate="0"+day+"/"+month+"/"+year;
        }
        if(String.valueOf(month).length()==1)
        {
            formattedDate=day+"/0"+month+"/"+year;
        }
        if(String.valueOf(day).length()==1 && String.valueOf(month).length()==1)
        {
            formattedDate="0"+day+"/0"+month+"/"+year;
        }

        task.setStartDate(convertDate(formattedDate));
    }

    /**
     * Same as setDefaultStartDate, but built from the next plan date and stored as the due date.
     */
    public void setDefaultDueDate()
    {
        int year=AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getYear()+1900;
        int month=AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getMonth();
        int day=AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getDate();
        month=month+1;
        String formattedDate=day+"/"+month+"/"+year;

        if(String.valueOf(day).length()==1)
        {
            formattedDate="0"+day+"/"+month+"/"+year;
        }
        if(String.valueOf(month).length()==1)
        {
            formattedDate=day+"/0"+month+"/"+year;
        }
        if(String.valueOf(day).length()==1 && String.valueOf(month).length()==1)
        {
            formattedDate="0"+day+"/0"+month+"/"+year;
        }

        task.setDueDate(convertDate(formattedDate));
    }

    /**
     * Receives the picker result. taskID is the id given to DateSetListener: 1 for the start
     * picker, 2 for the due picker.
     */
    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth,int taskID)
    {
        // Picker months are zero-based. After adding one, monthOfYear - 1 recovers the index for
        // the label.
        monthOfYear=monthOfYear+1;
        String formattedDate=dayOfMonth+"/"+monthOfYear+"/"+year;

        // Same padding order as setDefaultStartDate, so convertDate receives a two-digit day and
        // month.
        if(String.valueOf(dayOfMonth).length()==1)
        {
            formattedDate="0"+dayOfMonth+"/"+monthOfYear+"/"+year;
        }
        if(String.valueOf(monthOfYear).length()==1)
        {
            formattedDate=dayOfMonth+"/0"+monthOfYear+"/"+year;
        }
        if(String.valueOf(dayOfMonth).length()==1 && String.valueOf(monthOfYear).length()==1)
        {
            formattedDate="0"+dayOfMonth+"/0"+monthOfYear+"/"+year;
        }


        if(taskID==1) //1 = start date picker
        {
            // The label uses the unpadded day, matching the labels built from the plan dates.
            startDate.setText(dayOfMonth+" "+convertMonthIntoToMonthString(monthOfYear-1)+" "+year);
            task.setStartDate(convertDate(formattedDate));
        }
        else if(taskID==2) //2 = due date picker
        {
            dueDate.setText(dayOfMonth+" "+convertMonthIntoToMonthString(monthOfYear-1)+" "+year);
            task.setDueDate(convertDate(formattedDate));
        }
    }

    /**
     * Parses a dd/MM/yyyy string and formats it as yyyy-MM-dd, the form the task stores and the
     * substring slicing elsewhere expects. For example, '05/03/yyyy' becomes 'yyyy-03-05'.
     */
    public String convertDate(String dateToConvert)
    {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat desiredFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try
        {
            date = sourceFormat.parse(dateToConvert);
        }
        catch (ParseException e1)
        {
            e1.printStackTrace();
        }
        String convertedDate = desiredFormat.format(date);
        return convertedDate;
    }

    /**
     * Opens the date picker with listener id 1. It starts at the plan date if the task has no
     * start date, otherwise at the stored date sliced as in setUpDatePickers. getStartDate must
     * not be null here; setUpDatePickers fills it before this listener is attached.
     */
    public void setStartDate()
    {
        if(task.getStartDate().equals(""))
        {
            int year=AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getYear()+1900;
            // The zero-based month is passed on unchanged, as the picker expects.
            int month=AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getMonth();
            int day=AssessmentPlanEditorActivity.mAssessmentPlan.getPlanDate().getDate();

            DialogFragment newFragment;
            DateSetListener myListener= new DateSetListener(1);
            myListener.setCallback(this);
            newFragment = new DatePickerFragment(myListener,year,month,day);
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
        else
        {
            DialogFragment newFragment;
            DateSetListener myListener= new DateSetListener(1);
            myListener.setCallback(this);
            // Year from the first four characters, month from the middle reduced to the picker's
            // zero-based index, day from the last two characters.
            newFragment = new DatePickerFragment(myListener,Integer.parseInt(task.getStartDate().substring(0, 4)),Integer.parseInt(task.getStartDate().substring(task.getStartDate().length()-5,task.getStartDate().length()-3))-1,Integer.parseInt(task.getStartDate().substring(task.getStartDate().length()-2,task.getStartDate().length())));
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Due-date twin of setStartDate: listener id 2, with the next plan date as the fallback.
     */
    public void setDueDate()
    {
        if(task.getDueDate().equals(""))
        {
            int year=AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getYear()+1900;
            int month=AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getMonth();
            int day=AssessmentPlanEditorActivity.mAssessmentPlan.getNextPlanDate().getDate();

            DialogFragment newFragment;
            DateSetListener myListener= new DateSetListener(2);
            myListener.setCallback(this);
            newFragment = new DatePickerFragment(myListener,year,month,day);
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
        else
        {
            DialogFragment newFragment;
            DateSetListener myListener= new DateSetListener(2);
            myListener.setCallback(this);
            newFragment = new DatePickerFragment(myListener,Integer.parseInt(task.getDueDate().substring(0, 4)),Integer.parseInt(task.getDueDate().substring(task.getDueDate().length()-5,task.getDueDate().length()-3))-1,Integer.parseInt(task.getDueDate().substring(task.getDueDate().length()-2,task.getDueDate().length())));
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Binds every view to the task on each resume. Views are found first. Merged mode then sets up
     * the dates, the evidence segment is applied, and the title is picked from the lock, edit and
     * type flags. The method, template, starter and unit rows follow. The listeners come last, and
     * the editing ones are wired only when lockMode is false.
     */
    private void setUpUI()
    {
        Log.i(TAG,"//// AddTaskFragment - setUpUI ");

        descriptionOfTaskText = (TextView) view.findViewById(R.id.add_secondary_method_text_list);
        openDescriptonLayout=(RelativeLayout) view.findViewById(R.id.addDescLayout);
        selectTaskMethodClick = (RelativeLayout) view.findViewById(R.id.setAssessmentLayout);
        unitsElementsLayout = (RelativeLayout) view.findViewById(R.id.assessment_new_units_methods_sub_holder);
        selectTaskMethodTextView = (TextView) view.findViewById(R.id.Assessment_method_smart_header_name);
        unitsAndOutcomesSelected = (TextView) view.findViewById(R.id.units_outcomes_selected);
        selectUnitsElementsLayout = (RelativeLayout) view.findViewById(R.id.unitsElementsLayout);
        saveButton = (Button) view.findViewById(R.id.completeButton);
        addTaskFragmentTitle = (TextView) view.findViewById(R.id.assessmentFeedbackTitle);
        templatesLayout = (RelativeLayout) view.findViewById(R.id.templatesLayout);
        templateText = (TextView) view.findViewById(R.id.templateText);
        templateMainTitle = (TextView) view.findViewById(R.id.Assessment_method_smart_header_title2);
        assessmentTypeLayout = (LinearLayout) view.findViewById(R.id.assessment_type_holder);

        // Merged mode shows the dates and hides the units row until a method is known.
        if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
        {
            setUpDatePickers();
            unitsElementsLayout.setVisibility(View.GONE);
        }

        segmentedRG = (SegmentedRadioGroupInverted) view.findViewById(R.id.segment_text);
        segmentedRG.setOnCheckedChangeListener(this);
        holisticButton = (RadioButton)view.findViewById(R.id.holistic_button);
        perCriteriaButton = (RadioButton)view.findViewById(R.id.perCriteriaButton);

        // onCheckedChanged is called directly so the colours and the task value apply even when
        // the button was already checked and no change event fires.
        if(task.getPerCriteriaOrHolistic()==NomadConstants.HOLISTIC)
        {
            holisticButton.setChecked(true);
            onCheckedChanged(segmentedRG, R.id.holistic_button);
        }
        else if(task.getPerCriteriaOrHolistic()==NomadConstants.PER_CRITERIA)
        {
            perCriteriaButton.setChecked(true);
            onCheckedChanged(segmentedRG, R.id.perCriteriaButton);
        }

        // Lock mode gives a read-only view: titles say 'View', the arrows are hidden and both
        // segments are disabled.
        if(lockMode)
        {
            if(typeID==1)
            {
                addTaskFragmentTitle.setText("View task");
            }
            else if(typeID==2)
            {
                // On normal or smaller screens, the long future-planned title is split over two
                // lines.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
                {
                    addTaskFragmentTitle.setText("View future\nplanned "+terminology.getAssessment());
                }
                else
                {
                    addTaskFragmentTitle.setText("View future planned "+terminology.getAssessment());
                }
            }
            ImageView primaryMethodArrow = (ImageView)view.findViewById(R.id.primaryMethodArrow);
            ImageView templateArrow = (ImageView)view.findViewById(R.id.templateArrow);
            primaryMethodArrow.setVisibility(View.INVISIBLE);
            templateArrow.setVisibility(View.INVISIBLE);
            holisticButton.setEnabled(false);
            perCriteriaButton.setEnabled(false);

            // The segment that was not chosen gets the greyed-out background.
            if(task.getPerCriteriaOrHolistic()==NomadConstants.PER_CRITERIA)
            {
                holisticButton.setBackgroundResource(R.drawable.segmented_greyed_out_left);
                holisticButton.setTextColor(getResources().getColor(R.color.White));
            }
            else if(task.getPerCriteriaOrHolistic()==NomadConstants.HOLISTIC)
            {
                perCriteriaButton.setBackgroundResource(R.drawable.segmented_greyed_out_right);
                perCriteriaButton.setTextColor(getResources().getColor(R.color.White));
            }
        }
        else if(editable)
        {
            if(typeID==1)
            {
                addTaskFragmentTitle.setText("Edit task");
            }
            else if(typeID==2)
            {
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
                {
                    addTaskFragmentTitle.setText("Edit future\nplanned "+terminology.getAssessment());
                }
                else
                {
                    addTaskFragmentTitle.setText("Edit future planned "+terminology.getAssessment());
                }
            }
        }
        else if(!editable)
        {
            if(typeID==1)
            {
                addTaskFragmentTitle.setText("New task");
            }
            else if(typeID==2)
            {
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
                {
                    addTaskFragmentTitle.setText("New future\nplanned "+terminology.getAssessment());
                }
                else
                {
                    addTaskFragmentTitle.setText("New future planned "+terminology.getAssessment());
                }
            }
        }

        // The evidence-type row appears only when a real method (ID not 0) is set.
        if((task.assessmentMethod==null) || (task.assessmentMethod.getMethod_ID() == 0))
        {
            assessmentTypeLayout.setVisibility(View.GONE);
        }

        if(task.assessmentMethod!=null)
        {
            if(task.assessmentMethod.getMethod_ID() != 0)
            {
                // In merged mode, a method described as 'None' is shown as the activity prompt.
                if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
                {
                    if(task.assessmentMethod.getMethodDescription().equals("None"))
                    {
                        selectTaskMethodTextView.setText("Set activity as task");
                    }
                    else
                    {
                        selectTaskMethodTextView.setText(task.assessmentMethod.getMethodDescription());
                    }
                }
                else
                {
                    selectTaskMethodTextView.setText(task.assessmentMethod.getMethodDescription());
                }

                previousMethod=task.assessmentMethod.getMethodDescription();

                unitsElementsLayout.setVisibility(View.VISIBLE);

                Cursor planTemplates;

                // Looks up the method ID from its description, then the templates for that ID. The
                // row count decides what the templates row shows.
                planTemplates = DBAdapter.selectTemplatesForAssessmentPlanTask(DBAdapter.getTaskMethodID(task.assessmentMethod.getMethodDescription()));
                planTemplates.moveToFirst();

                // With templates, the row shows the count, for example '3 available', until one is
                // chosen below.
                if(planTemplates.getCount()>0)
                {
                    templateText.setText(planTemplates.getCount()+" available");
                    templatesLayout.setVisibility(View.VISIBLE);
                    templateMainTitle.setText("Template");
                }
                else if(planTemplates.getCount()==0)
                {
                    // With no templates, the template ID becomes -1, which checkIfTemplate treats
                    // as none. Question-category methods (category 2) switch the row to the
                    // question picker instead of hiding it.
                    task.setAssessmentTemplateID(-1);
                    if(task.assessmentMethod.getMethodCategoryID()==2) //questions
                    {
                        writtenQuestions = true;
                        templatesLayout.setVisibility(View.VISIBLE);
                        templateMainTitle.setText("Questions");
                    }
                    else
                    {
                        templatesLayout.setVisibility(View.GONE);
                    }
                }

                planTemplates.close();

                // A chosen template replaces the count with its name, cut to 12 characters plus
                // '...' when longer. A 15-character name shows its first 12 characters and the
                // dots.
                if(task.getAssessmentTemplateID()>0)
                {
                    if(getTemplateNameFromID(task.getAssessmentTemplateID()).length()>12)
                    {
                        templateText.setText((getTemplateNameFromID(task.getAssessmentTemplateID())).toString().substring(0, 12)+"...");
                    }
                    else
                    {
                        templateText.setText(getTemplateNameFromID(task.getAssessmentTemplateID()));
                    }
                }
                else
                {
                    if(task.assessmentMethod.getMethodCategoryID()==2) //questions
                    {
                    }
                }
            }
        }

        // Sets the segment's enabled state now that the template and question-bank IDs are known.
        checkIfTemplate();

        // The count includes both unit and element records.
        unitsAndOutcomesSelected.setText(task.getSelectedUnitsElementsSize()+" selected");
        descriptionOfTaskText.setText(task.getTaskDescription());

        // Starter buttons exist only in the merged layout.
        if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
        {
            radioGrp = (RadioGroup) view.findViewById(R.id.radioGenderGroup);
            btnLearner = (Button) view.findViewById(R.id.radio_learner);
            btnAssessor= (Button) view.findViewById(R.id.radio_assessor);
            btnEmployer = (Button) view.findViewById(R.id.radio_employer);
            // The employer option shows only when the centre enables employer groups and the
            // learner has an employer.
            if(userManager.GetUserSession().getCenterSettings().EnableEmpoyerGroup &&userManager.GetLearnerSession().hasEmployer())
            {
                btnEmployer.setVisibility(View.VISIBLE);
            }
            else
            {
                btnEmployer.setVisibility(View.GONE);
            }
            // Any NullPointerException in this block is printed, and the rest of setup continues.
            // A learner-start flag of 0 hides the learner option; with method ID 0 the learner
            // option stays visible.
            try
            {
                if(task.assessmentMethod!=null)
                {
                    if(task.assessmentMethod.getMethod_ID()!=0)
                    {
                        if(task.assessmentMethod.getLearnerStart()==0)
                        {
                            btnLearner.setVisibility(View.GONE);
                        }
                        else if(task.assessmentMethod.getLearnerStart()==1)
                        {
                            btnLearner.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        btnLearner.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
            }


            try
            {
                Log.i(TAG,"/// task.getStartedBy(): "+task.getStartedBy());
                Log.i(TAG,"/// btnLearner.getVisibility(): "+btnLearner.getVisibility());
                // A task started by the learner falls back to the assessor when the learner option
                // is hidden, so the checked starter matches a visible button.
                if(task.getStartedBy()!=null)
                {
                    if(task.getStartedBy()==1)
                    {
                        if(btnLearner.getVisibility()==View.VISIBLE)
                        {
                            radioGrp.check(btnLearner.getId());
                            startedBy=1;
                        }
                        else
                        {
                            radioGrp.check(btnAssessor.getId());
                            startedBy=2;
                        }

                    }
                    else if(task.getStartedBy()==2)
                    {
                        radioGrp.check(btnAssessor.getId());
                        startedBy=2;
                    }
                    else if(task.getStartedBy()==3)
                    {
                        radioGrp.check(btnEmployer.getId());
                        startedBy=3;
                    }

                }

            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
            }


            // Taps only record the starter; saveTask copies it to the task.
            btnLearner.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startedBy=1;

                }
            });

            btnAssessor.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startedBy=2;

                }
            });

            btnEmployer.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startedBy=3;

                }
            });
        }

        // Editing listeners are wired only when the dialog is not locked.
        if(!lockMode==true)
        {
            selectTaskMethodClick.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    SelectPrimaryMethodFragment selectPrimaryMethodFragment = new SelectPrimaryMethodFragment();
                    selectPrimaryMethodFragment.setCallback(AddTaskFragment.this);
                    // typeID 2 tells the method picker it is choosing for a future planned
                    // assessment.
                    if(typeID==2)
                    {
                        selectPrimaryMethodFragment.setIsFuturePlannedAssessment(true);
                    }
                    else
                    {
                        selectPrimaryMethodFragment.setIsFuturePlannedAssessment(false);
                    }
                    selectPrimaryMethodFragment.show(fm, "SelectPrimaryMethodFragment");

                }
            });

            templatesLayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // writtenQuestions decides which picker opens. Both pickers report back
                    // through onTemplateSelected.
                    if(writtenQuestions==false)
                    {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        SelectPlanTaskTemplateFragment selectPlanTaskTemplateFragment = new SelectPlanTaskTemplateFragment();
                        selectPlanTaskTemplateFragment.setCallback(AddTaskFragment.this);
                        selectPlanTaskTemplateFragment.show(fm, "SelectPrimaryMethodFragment");
                    }
                    else if(writtenQuestions==true)
                    {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        SelectPlanTaskQuestionFragment selectPlanTaskQuestionFragment = new SelectPlanTaskQuestionFragment();
                        selectPlanTaskQuestionFragment.setCallback(AddTaskFragment.this);
                        selectPlanTaskQuestionFragment.show(fm, "SelectPrimaryMethodFragment");
                    }

                }
            });
            saveButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    saveTask(false);
                }
            });
        }
        else
        {
            // When locked, the save button becomes a close button that returns the task unchanged
            // through the callback.
            saveButton.setBackgroundResource(R.drawable.locked);
            saveButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    callback.OnTaskCompleted(task,editable);
                    dismiss();
                }
            });

            if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
            {
                // The date labels and starter buttons are disabled so a locked task cannot change.
                TextView nextPlanDateText=(TextView) view.findViewById(R.id.nextPlanDateText);
                TextView nextPlanDateText1=(TextView) view.findViewById(R.id.nextPlanDateText1);
                nextPlanDateText.setEnabled(false);
                nextPlanDateText1.setEnabled(false);
                btnLearner.setEnabled(false);
                btnAssessor.setEnabled(false);
                btnEmployer.setEnabled(false);
            }
        }

        // Opens the description editor in every mode; it is given the lock flag and the task.
        openDescriptonLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addFeedback();

            }
        });


        // Saved tasks get their template or question-bank row back. A question-bank ID above 0
        // takes precedence over a template ID and also hides the evidence-type row.
        if(!task.getIsNew())
        {
            try
            {
                if(task.getWrittenQuestionBankID()>0)
                {
                    writtenQuestions = true;
                    templatesLayout.setVisibility(View.VISIBLE);
                    unitsElementsLayout.setVisibility(View.VISIBLE);
                    assessmentTypeLayout.setVisibility(View.GONE);
                    templateMainTitle.setText("Question Bank.");

                    // Names longer than 12 characters are cut and end in '...'.
                    if(DBAdapter.getQuestionBankName(task.getWrittenQuestionBankID()).length()>12)
                    {
                        templateText.setText((DBAdapter.getQuestionBankName(task.getWrittenQuestionBankID())).toString().substring(0, 12)+"...");
                    }
                    else
                    {
                        templateText.setText(DBAdapter.getQuestionBankName(task.getWrittenQuestionBankID()));
                    }
                }
                else if (task.getAssessmentTemplateID()>0)
                {
                    writtenQuestions =false;
                    templatesLayout.setVisibility(View.VISIBLE);
                    templateMainTitle.setText("Template");

                    if(DBAdapter.getTemplateName(task.getAssessmentTemplateID()).length()>12)
                    {
                        templateText.setText((DBAdapter.getTemplateName(task.getAssessmentTemplateID())).toString().substring(0, 12)+"...");
                    }
                    else
                    {
                        templateText.setText(DBAdapter.getTemplateName(task.getAssessmentTemplateID()));
                    }

                }

                // Restores the segment from the stored evidence type.
                if(task.getPerCriteriaOrHolistic()==NomadConstants.HOLISTIC)
                {
                    holisticButton.setChecked(true);
                    perCriteriaButton.setChecked(false);
                }
                else if(task.getPerCriteriaOrHolistic()==NomadConstants.PER_CRITERIA)
                {
                    holisticButton.setChecked(false);
                    perCriteriaButton.setChecked(true);
                }

            }
            catch (NullPointerException e)
            {

                e.printStackTrace();
            }
        }

        // Units can be picked only once the learner's standards exist locally. Otherwise an alert
        // with INITIATE_SYNC offers a sync, worded for an assessor or a learner.
        selectUnitsElementsLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hasBeenSynced=checkLearnerSynced();

                if(hasBeenSynced)
                {
                    SelectUnitsElementsFragment newFragment = new SelectUnitsElementsFragment();
                    newFragment.setLockMode(lockMode);
                    newFragment.setCallback(AddTaskFragment.this);
                    newFragment.show(getFragmentManager(), "SelectUnitsElementsFragment");
                }
                else
                {
                    if(userManager.GetUserSession().userType==User.ASSESSOR)
                    {
                        displayAlertBox("Please sync "+userManager.GetLearnerSession().firstname+" "+userManager.GetLearnerSession().lastname+" to display units and elements.","Sync","Cancel",null,false,INITIATE_SYNC);
                    }
                    else if(userManager.GetUserSession().userType== User.LEARNER)
                    {
                        displayAlertBox("Please sync to display your units and elements..","Sync","Cancel",null,false,INITIATE_SYNC);
                    }
                }
            }
        });


    }

    /**
     * A template or question bank (ID above 0), or lock mode, fixes the assessment type, so both
     * segments are disabled. Otherwise they are re-enabled and the stored type is applied again.
     */
    private void checkIfTemplate()
    {
        if(!lockMode&&(task.getAssessmentTemplateID()<=0)&&(task.getWrittenQuestionBankID()<=0))
        {
            segmentedRG.setEnabled(true);
            holisticButton.setEnabled(true);
            perCriteriaButton.setEnabled(true);

            // Enabling all buttons and then calling onCheckedChanged disables the chosen one
            // again, so only the other segment stays tappable.
            if(task.getPerCriteriaOrHolistic()==NomadConstants.HOLISTIC)
            {

                holisticButton.setChecked(true);
                onCheckedChanged(segmentedRG, R.id.holistic_button);
            }
            else if(task.getPerCriteriaOrHolistic()==NomadConstants.PER_CRITERIA)
            {

                perCriteriaButton.setChecked(true);
                onCheckedChanged(segmentedRG, R.id.perCriteriaButton);

            }
        }
        else
        {
            segmentedRG.setEnabled(false);
            holisticButton.setEnabled(false);
            perCriteriaButton.setEnabled(false);

            // The unchosen segment gets the greyed-out look. Any value other than holistic is
            // drawn as per-criteria.
            if(task.perCriteriaOrHolistic==NomadConstants.HOLISTIC)
            {
                holisticButton.setTextColor(getResources().getColor(R.color.White));
                perCriteriaButton.setTextColor(Color.parseColor("#626466"));
                perCriteriaButton.setBackgroundResource(R.drawable.segmented_greyed_out_right);
            }
            else
            {
                holisticButton.setTextColor(Color.parseColor("#626466"));
                perCriteriaButton.setTextColor(getResources().getColor(R.color.White));
                holisticButton.setBackgroundResource(R.drawable.segmented_greyed_out_left);
            }
        }
    }

    /**
     * Counts the learner's standards rows for the gap filter and the user's server ID. One or more
     * rows count as synced. The cursor is closed before returning.
     */
    private Boolean checkLearnerSynced()
    {
        QualsDAO qualsDAO = new QualsDAO(getActivity().getApplicationContext());
        Cursor cursor = qualsDAO.fetchStandards(userManager.GetLearnerSession().oneFileID,localStorage.GAP_FILTER,userManager.GetUserSession().serverID);
        Boolean synced = cursor.getCount() > 0 ? true : false;
        cursor.close();
        return synced;
    }

    /**
     * Shows the description editor with the lock flag and the task.
     */
    public void addFeedback()
    {
        FragmentManager fm = getFragmentManager();
        PlanTaskDescFragment reviewNotesFragment = new PlanTaskDescFragment();
        reviewNotesFragment.setLockMode(lockMode);
        reviewNotesFragment.setTask(task);
        reviewNotesFragment.show(fm, "AddFeedbackFragment");
    }

    /**
     * Shows an alert titled 'Editing task'. taskID comes back in onPositiveSelection or
     * onNegativeSelection to identify the prompt: 2 for the back-key save prompt, -1 for a plain
     * notice, 5 for the sync prompt.
     */
    protected void displayAlertBox(String Message,String PositiveText,String NegativeText,String CancelText,Boolean isCancelable,Integer taskID)
    {
        FragmentManager fm = getFragmentManager();
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("Editing task",Message,PositiveText,NegativeText,CancelText,isCancelable,taskID);
        nomadAlertDialog.setCallback(this);
        nomadAlertDialog.show(fm, "NomadAlertDialog");
    }

    /**
     * Same as displayAlertBox but with the 'Incomplete task' title.
     */
    protected void displayEditAlertBox(String Message,String PositiveText,String NegativeText,String CancelText,Boolean isCancelable,Integer taskID)
    {
        FragmentManager fm = getFragmentManager();
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("Incomplete task",Message,PositiveText,NegativeText,CancelText,isCancelable,taskID);
        nomadAlertDialog.setCallback(this);
        nomadAlertDialog.show(fm, "NomadAlertDialog");
    }

    /**
     * The application context is cast to AppStorage, which holds the user manager. The adapter
     * comes from OneFileDbAdapter.getInstance.
     */
    private void setUpDataObjects()
    {
        localStorage = (AppStorage) this.getActivity().getApplicationContext();
        userManager = localStorage.userManager;
        DBAdapter = OneFileDbAdapter.getInstance(this.getActivity().getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean checkIfAssessmentMethodIsSelected(Integer methodID)
    {
        // Integer.equals compares values, so an equal method ID boxed elsewhere still matches.
        // With no method set, the result is false.
        return (task.assessmentMethod==null) ? false : task.assessmentMethod.getMethod_ID().equals(methodID);
    }

    /**
     * Applies a picked template or question bank. The task's unit selection is cleared first, so
     * the template's units replace any earlier picks instead of adding to them.
     */
    @Override
    public void onTemplateSelected(String templateSelected, Integer templateID, Boolean isQuestionBank,String description,Integer EvidenceTypeID)
    {
        task.selectedUnitsElements.clear();

        if(templateSelected.length()>12)
        {
            templateText.setText(templateSelected.substring(0, 12)+"...");
        }
        else
        {
            templateText.setText(templateSelected);
        }

        task.setIsQuestionBank(isQuestionBank);

        // A template also sets the evidence type, the description and the template ID. A question
        // bank records only its ID.
        if(!isQuestionBank)
        {

            task.setPerCriteriaOrHolistic(EvidenceTypeID);

            if(EvidenceTypeID==NomadConstants.HOLISTIC)
            {
                holisticButton.setChecked(true);
                perCriteriaButton.setChecked(false);
            }
            else if(EvidenceTypeID==NomadConstants.PER_CRITERIA)
            {
                holisticButton.setChecked(false);
                perCriteriaButton.setChecked(true);
            }

            task.setIsTemplate(true);
            descriptionOfTaskText.setText(description);
            task.setDescription(description);
            task.setAssessmentTemplateID(templateID);
        }
        else
        {
            task.setIsTemplate(false);
            task.setWrittenQuestionBankID(templateID);
        }
        //loop through the template's units and elements and add them to the task's selection

        Cursor questionCriteraCursor=DBAdapter.getNumberOfUnitsForTemplates(templateID,isQuestionBank);

        // The cursor starts before the first row, so the moveToNext at the top of each pass reads
        // rows 0 to count-1. Each row yields a unit record built with 0 and an element record
        // built with 1. contains relies on UnitElementRecord's equals to skip repeats.
        for(int x=0;x<questionCriteraCursor.getCount();x++)
        {
            questionCriteraCursor.moveToNext();
            System.out.println(questionCriteraCursor.getString(questionCriteraCursor.getColumnIndex("UnitID")));
            System.out.println(questionCriteraCursor.getString(questionCriteraCursor.getColumnIndex("ElementID")));
            UnitElementRecord newUnit = new UnitElementRecord(questionCriteraCursor.getString(questionCriteraCursor.getColumnIndex("UnitID")),"",0,null);
            UnitElementRecord newElement = new UnitElementRecord(questionCriteraCursor.getString(questionCriteraCursor.getColumnIndex("ElementID")),"",1,null);

            if (!task.getSelectedUnitsElements().contains(newUnit))
            {
                task.selectedUnitsElements.add(newUnit);
            }
            if (!task.getSelectedUnitsElements().contains(newElement))
            {
                task.selectedUnitsElements.add(newElement);
            }
        }

        // The units row is shown only when the template brought units.
        if(task.selectedUnitsElements.size()>0)
        {
            unitsElementsLayout.setVisibility(View.VISIBLE);
        }

        unitsAndOutcomesSelected.setText(task.selectedUnitsElements.size()+" selected");
        questionCriteraCursor.close();

        // With the new ID set, checkIfTemplate disables the segment when that ID is above 0.
        checkIfTemplate();
    }


    /**
     * Returns the Title of the last row read. With no rows it returns whatever templateTitle last
     * held, since getQuestionNameFromID shares that field.
     */
    public String getTemplateNameFromID(Integer templateID)
    {
        Cursor templateTitleCursor=DBAdapter.selectTemplatesNameUsingTemplateID(templateID);

        templateTitleCursor.moveToFirst();

        while(!templateTitleCursor.isAfterLast())
        {
            templateTitle=templateTitleCursor.getString(templateTitleCursor.getColumnIndex("Title"));
            templateTitleCursor.moveToNext();
        }
        templateTitleCursor.close();

        return templateTitle;
    }

    /**
     * Same pattern as getTemplateNameFromID, reading the formTitle column.
     */
    public String getQuestionNameFromID(Integer questionID)
    {
        Cursor templateTitleCursor=DBAdapter.selectQuestionNameUsingQuestionID(questionID);

        templateTitleCursor.moveToFirst();

        while(!templateTitleCursor.isAfterLast())
        {
            templateTitle=templateTitleCursor.getString(templateTitleCursor.getColumnIndex("formTitle"));
            templateTitleCursor.moveToNext();
        }
        templateTitleCursor.close();

        return templateTitle;
    }

    /**
     * Applies a newly picked primary method. It resets any template or question-bank choice and
     * sets the task type. It shows the rows for a real method (ID above 0) and hides them for none
     * (0), adjusts the starter buttons in merged mode, and checks templates for the new method.
     */
    @Override
    public void onPrimaryMethodSelected(AssessmentMethod assessmentMethod, Integer methodID)
    {
        Log.i(TAG, "onPrimaryMethodSelected: methodID:"+methodID);
        task.assessmentMethod = assessmentMethod;

        if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_NORMAL)
        {
            if(task.assessmentMethod.getMethodDescription().equals("None"))
            {
                selectTaskMethodTextView.setText("Set activity as task");
            }
            else
            {
                selectTaskMethodTextView.setText(task.assessmentMethod.getMethodDescription());
            }
        }
        else
        {
            if(task.assessmentMethod.getMethodDescription().equals("None"))
            {
                selectTaskMethodTextView.setText("Set activity as task");
            }
            else
            {
                selectTaskMethodTextView.setText(task.assessmentMethod.getMethodDescription());
            }
        }

        // Merged mode stores the activity task type for method 0 and the assessment task type
        // otherwise. Other modes keep the caller's typeID in both cases.
        if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
        {
            if(methodID==0)
            {
                task.typeID = NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK;
            }
            else
            {
                task.typeID = NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK;
            }
        }
        else
        {
            if(methodID==0)
            {
                task.typeID=typeID;
            }
            else
            {
                task.typeID = typeID;
            }
        }


        primaryMethodID=methodID;

        if(primaryMethodID==0)
        {
            assessmentTypeLayout.setVisibility(View.GONE);
            unitsElementsLayout.setVisibility(View.GONE);
        }
        else
        {
            assessmentTypeLayout.setVisibility(View.VISIBLE);
            unitsElementsLayout.setVisibility(View.VISIBLE);
        }

        // Earlier template or bank choices belong to the previous method, so both IDs go back to
        // 0.
        task.setWrittenQuestionBankID(0);
        task.setAssessmentTemplateID(0);


        Cursor planTemplates;

        planTemplates = DBAdapter.selectTemplatesForAssessmentPlanTask(methodID);
        planTemplates.moveToFirst();

        task.setIsQuestionBank(false);
        task.setIsTemplate(false);

        if(methodID>0)
        {
            if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
            {
                // A method with learner-start flag 0 hides that option and checks the assessor as
                // starter; flag 1 shows and checks the learner.
                if(assessmentMethod.getLearnerStart()==0)
                {
                    btnLearner.setVisibility(View.GONE);
                    radioGrp.check(btnAssessor.getId());
                    startedBy=2;
                }
                else if(assessmentMethod.getLearnerStart()==1)
                {
                    btnLearner.setVisibility(View.VISIBLE);
                    radioGrp.check(btnLearner.getId());
                    startedBy=1;
                    if(userManager.GetUserSession().getCenterSettings().EnableEmpoyerGroup &&userManager.GetLearnerSession().hasEmployer())
                    {
                        btnEmployer.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        btnEmployer.setVisibility(View.GONE);
                    }




                }
            }
        }
        else
        {
            // With no method, all starter options return, the employer option still depending on
            // the centre setting and the learner's employer.
            if(userManager.GetUserSession().getCenterSettings().EnableEmpoyerGroup &&userManager.GetLearnerSession().hasEmployer())
            {
                btnEmployer.setVisibility(View.VISIBLE);
            }
            else
            {
                btnEmployer.setVisibility(View.GONE);
            }
            btnAssessor.setVisibility(View.VISIBLE);
            btnLearner.setVisibility(View.VISIBLE);
        }


        if(planTemplates.getCount()>0)
        {
            writtenQuestions =false;
            templateText.setText(planTemplates.getCount()+" available");
            templatesLayout.setVisibility(View.VISIBLE);
            templateMainTitle.setText("Template");
        }
        else if(planTemplates.getCount()==0)
        {
            // -1 marks that no templates exist; checkIfTemplate treats it like 0.
            task.setAssessmentTemplateID(-1);
            templatesLayout.setVisibility(View.GONE);
        }
        planTemplates.close();

        // Question-category methods (category 2) override the template result. The row becomes the
        // question picker, and the units and evidence-type rows are hidden.
        if(assessmentMethod.getMethodCategoryID()==2) //questions
        {
            writtenQuestions = true;
            templatesLayout.setVisibility(View.VISIBLE);
            unitsElementsLayout.setVisibility(View.GONE);
            assessmentTypeLayout.setVisibility(View.GONE);
            templateMainTitle.setText("Question Bank.");
            templateText.setText("No questions selected");
        }
        else
        {
            selectUnitsElementsLayout.setVisibility(View.VISIBLE);
        }

        // With both IDs reset, this re-enables the segment unless the dialog is locked.
        checkIfTemplate();
    }

    @Override
    public int getSelectionType()
    {
        // Constant 1 reported to the method picker.
        return 1;
    }

    /**
     * dp = px / (densityDpi / 160). At 320 dpi, 96 px gives 96 / 2 = 48 dp.
     */
    public static float convertPixelsToDp(float px, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Opens a learner-only sync dialog labelled with the current learner's name.
     */
    private void openSyncFragment()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SyncWithOneFileFragment newSyncFragment = SyncWithOneFileFragment.newInstance(userManager.GetLearnerSession().firstname+" "+userManager.GetLearnerSession().lastname, userManager.GetUserSession().userType,false,true,1);
        newSyncFragment.setSyncLearnerOnly(true);
        newSyncFragment.show(fm, "SyncOptionsFragment");
    }

    @Override
    public void onPositiveSelection(Integer taskID)
    {
        // Id 5 opens the sync dialog, -1 is the plain notice and does nothing, and any other id
        // saves the task.
        if(taskID.equals(INITIATE_SYNC))
        {
            openSyncFragment();
        }
        else if(taskID!=-1)
        {
            saveTask(false);
        }
    }

    public void setTypeID(Integer typeID)
    {
        this.typeID=typeID;
    }

    public void setModeID(Integer modeID)
    {
        this.modeID=modeID;
    }

    /**
     * True for an existing task: titles say 'Edit', and the back key saves without asking.
     */
    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    @Override
    public void onNegativeSelection(Integer taskID)
    {
        // Only the back-key prompt (id 2) closes the dialog on 'No', and that close is logged.
        if(taskID==2)
        {
            dismiss();
            DBAdapter.logDebug(0, 0, "back button pressed addTaskFragment",NomadConstants.LOGGING_DEBUG_LEVEL_8);
        }

    }

    @Override
    public void onCancelSelection(Integer taskID)
    {

    }

    @Override
    public void onWrittenFeedbackUpdated(String feedback)
    {

    }

    @Override
    public String getWrittenFeedback()
    {
        return null;
    }

    @Override
    public void onRecordedFeedbackCompleted(Integer feedbackID)
    {

    }

    @Override
    public Integer getRecordedFeedbackID()
    {
        return null;
    }

    @Override
    public void onRecordedFeedbackDeleted()
    {

    }

    @Override
    public void onFeedbackUpdated()
    {

    }

    /**
     * The chosen segment turns white and is disabled, so tapping it again does nothing. The other
     * segment turns blue and is enabled. The task takes the matching evidence type immediately.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        if (group == segmentedRG)
        {
            if (checkedId == R.id.holistic_button)
            {
                holisticButton.setTextColor(getResources().getColor(R.color.White));
                holisticButton.setEnabled(false);
                perCriteriaButton.setTextColor(getResources().getColor(R.color.nomadblue));
                perCriteriaButton.setEnabled(true);
                task.setPerCriteriaOrHolistic(NomadConstants.HOLISTIC);
            }
            else if (checkedId == R.id.perCriteriaButton)
            {
                perCriteriaButton.setTextColor(getResources().getColor(R.color.White));
                perCriteriaButton.setEnabled(false);
                holisticButton.setTextColor(getResources().getColor(R.color.nomadblue));
                holisticButton.setEnabled(true);
                task.setPerCriteriaOrHolistic(NomadConstants.PER_CRITERIA);
            }
        }
    }

    /**
     * Validates the task and hands it back. A missing method, or one with ID 0, becomes a 'None'
     * method with ID 0. In merged mode that picks the activity task type, and a real method picks
     * the assessment task type.
     */
    private void saveTask(Boolean askToSave)
    {
        if(task.assessmentMethod!=null && task.assessmentMethod.getMethod_ID()!=0)
        {
            if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
            {
                newTaskID = NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK;
            }
        }
        else
        {
            task.assessmentMethod = new AssessmentMethod("None",0,0);
            if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
            {
                newTaskID = NomadConstants.ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK;
            }
        }

        // An empty or 'None' description stops here with a notice (id -1) and leaves the dialog
        // open.
        if(descriptionOfTaskText.getText().equals("None")|| descriptionOfTaskText.getText().length()==0)
        {
            displayAlertBox("Please enter a description for your task.","Ok",null,null,true,-1);
        }
        else
        {
            // Unit and element IDs are joined with a space after each one: IDs 12 and 34 give '12
            // 34 '.
            selectedUnitsIds="";
            Iterator<UnitElementRecord> iter = task.selectedUnitsElements.iterator();
            while(iter.hasNext())
            {
                UnitElementRecord element = iter.next();
                selectedUnitsIds = selectedUnitsIds +element.getID().toString()+ " ";
            }
            Log.i("ATF","Leaving ATF, IDs to insert are: "+selectedUnitsIds);
            task.setSelectedUnitsIDs(selectedUnitsIds);
            // Marks the task as not new, so reopening it restores the template and question-bank
            // rows.
            task.setIsNew(false);
            Log.i(TAG,"/// startedby is : "+startedBy);
            // Merged mode saves the derived type and the starter; other modes save the caller's
            // typeID.
            if(task.getModeID()==NomadConstants.ASSESSMENT_PLAN_MODE_ID_MERGED)
            {
                task.setTypeID(newTaskID);
                task.setStartedBy(startedBy);
            }
            else
            {
                task.setTypeID(typeID);
            }

            // The evidence type is read back from the buttons. With neither checked, the task
            // keeps its current value.
            if(holisticButton.isChecked())
            {
                task.setPerCriteriaOrHolistic(NomadConstants.HOLISTIC);
            }
            else if(perCriteriaButton.isChecked())
            {
                task.setPerCriteriaOrHolistic(NomadConstants.PER_CRITERIA);
            }

            // The callback receives the task and the editable flag, then the dialog closes.
            callback.OnTaskCompleted(task,editable);
            dismiss();
        }
    }

    public AssessmentTask getTask() {
        return task;
    }

    /**
     * Locks the dialog to viewing; it must be set before the dialog is shown.
     */
    public void setLockMode(Boolean lockMode)
    {
        this.lockMode = lockMode;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int taskID)
    {
    }


}
