/*
 * Builds a dialog that schedules a review for the current learner. The review can go with a new
 * visit or be linked to an existing visit that is still in the future. On each resume,
 * setUpDataObjects fetches the user manager, and then setUpUI creates fresh Review and Visit
 * objects, wires the new/existing toggle and both spinners, hooks the complete button and stamps
 * today's date on both objects. The date picker callback rewrites that date on the review and the
 * visit. On save, checkStartEndTime must run before saveNewReview, because it fills the hour and
 * minute fields that saveNewReview appends to the visit dates.
 */
package uk.co.cyravan.assessoroffline.review;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.AssessmentMethod;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.AddTextOrAudioInterface;
import uk.co.cyravan.assessoroffline.assessment.DatePickerFragment;
import uk.co.cyravan.assessoroffline.assessment.DateSetInterface;
import uk.co.cyravan.assessoroffline.assessment.DateSetListener;
import uk.co.cyravan.assessoroffline.assessment.TimeSetInterface;
import uk.co.cyravan.assessoroffline.assessment.plans.AddTaskInterface;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentMethodSelector;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.extrafeatures.SegmentedRadioGroupInverted;
import uk.co.cyravan.assessoroffline.user.CustomTerminology;
import uk.co.cyravan.assessoroffline.user.UserManager;

/**
 * Acts as a dialog and also implements several picker and feedback callback interfaces. Only
 * onDateSet and onNegativeSelection carry behaviour; the other callbacks are empty or return
 * false, null or 0.
 */
public class ScheduleReviewFragment extends DialogFragment implements AssessmentMethodSelector,
        AlertDialogCallback, AddTextOrAudioInterface, DateSetInterface, TimeSetInterface {

    public boolean writtenQuestions = false;
    public String templateTitle;
    public boolean isTemplate;
    public String openMode;
    /**
     * Static, so it is shared by every instance. dismiss() resets it to false.
     */
    public static Boolean textChanged = false;
    public static TextView selectTaskMethodTextView;
    public static TextView templateMainTitle;
    public static TextView templateText;
    public static TextView unitsAndOutcomesSelected;
    public static TextView addTaskFragmentTitle;
    public static TextView descriptionOfTaskText;
    public RelativeLayout templatesLayout;
    public RelativeLayout selectUnitsElementsLayout;
    public RelativeLayout selectTaskMethodClick;
    public RelativeLayout unitsElementsLayout;
    public String selectedUnitsIds;
    public static int primaryMethodID;
    public RelativeLayout openDescriptonLayout;
    private String TAG = "AddTaskFragment";
    private OneFileDbAdapter DBAdapter;
    private AppStorage localStorage;
    private UserManager userManager;
    private int typeID;
    private View view;

    /**
     * Holds the selected date. AssessmentMonth is 1 to 12 after setNextPlanDate, but 0 to 11 after
     * onDateSet; setScheduledReviewDate tells the two apart through hasBeenSet.
     */
    private int AssessmentDay;
    private int AssessmentMonth;
    private int AssessmentYear;
    /**
     * Holds the displayed date as dd/MM/yyyy. It also becomes the date part of the visit's from/to
     * values before the times are appended.
     */
    private String Date;
    private TextView nextPlanDateText;

    private RadioButton holisticButton;
    private RadioButton perCriteriaButton;
    private SegmentedRadioGroupInverted segmentedRG;
    private LinearLayout assessmentTypeLayout;
    private Boolean unitsChanged = false;
    private Boolean methodChanged = false;
    private String previousMethod;

    private Integer sizeOfUnits = 0;

    private Boolean editable;

    private AddTaskInterface callback;
    private Button saveButton;
    private Visit visit;
    private Review review;
    private OneFileDbAdapter dbHelper;

    /**
     * Stays false in new-visit mode and becomes true in existing-visit mode. saveReviewVisit
     * branches on it.
     */
    private Boolean existingVisit = false;
    /**
     * Holds a spinner position, not a database id. It indexes localVisitIDs and
     * scheduledVisitDates, which are filled in the same order as the spinner items.
     */
    private Integer existingVisitID = 0;
    /**
     * Set to 3 for a face-to-face visit and 2 for a remote one, matching the visitTypeId values
     * shown in the existing-visit list. It stays 0 until the type spinner reports a selection.
     */
    private Integer visitType = 0;

    private Integer currentVisits = 0;

    private Integer INITIATE_SYNC = 3;
    private Boolean hasBeenSynced = false;
    /**
     * Filled as unpadded strings by checkStartEndTime, then zero-padded and used by saveNewReview.
     * saveNewReview therefore depends on a prior successful check.
     */
    private String hour1, hour2, minute1, minute2;

    private CustomTerminology terminology = CustomTerminology.getInstance();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the dialog up so that only the back key or the buttons can close it. Touches outside
        // the dialog and the default cancel are turned off.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().setCancelable(false);
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back dismisses only on the key release that was not cancelled. Back returns
                // true, so it never reaches the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        dismiss();
                    }
                    return true; // pretend we've processed it
                } else {
                    return false; // all other keys go on to the views
                }
            }
        });
        view = inflater.inflate(R.layout.schedule_review_fragment, container, false);

        // Set the default times to 08:00 and 09:00 on a 24-hour clock. These defaults already pass
        // checkStartEndTime's 8:00 to 20:45 window.
        TimePicker tp1 = (TimePicker) view.findViewById(R.id.timePicker1);
        TimePicker tp2 = (TimePicker) view.findViewById(R.id.timePicker2);

        // default start and end times
        tp1.setIs24HourView(true);
        tp2.setIs24HourView(true);
        tp1.setCurrentHour(8);
        tp1.setCurrentMinute(0);

        tp2.setCurrentHour(9);
        tp2.setCurrentMinute(0);

        return view;
    }

    public void setCallback(AddTaskInterface callback) {
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        // Reset the shared static flag before every dismissal, including the ones after a save and
        // the back-key path.
        textChanged = false;
        super.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // setUpDataObjects must run first, because setUpUI and its listeners read userManager.
        setUpDataObjects(); // setup shared preferences and local storage
        setUpUI();

    }

    private void setUpUI() {

        /**
         * UI INITIALISATION
         */

        dbHelper = OneFileDbAdapter.getInstance(getActivity().getApplicationContext());

        review = new Review(dbHelper);
        visit = new Visit(dbHelper);

        Button newVisit = (Button) view.findViewById(R.id.radio_female);
        Button exstgVisit = (Button) view.findViewById(R.id.radio_male);
        final Spinner spinner = (Spinner) view.findViewById(R.id.assessment_typeofvisit_spinner33);

        final Spinner spinner2 = (Spinner) view.findViewById(R.id.visit_typeofvisit_spinner);


        final TextView dateText = (TextView) view.findViewById(R.id.nextPlanDateText);
        final EditText abc = (EditText) view.findViewById(R.id.locationText);
        final CheckBox sendsms = (CheckBox) view.findViewById(R.id.sendsms);
        final TimePicker tp1 = (TimePicker) view.findViewById(R.id.timePicker1);
        final TimePicker tp2 = (TimePicker) view.findViewById(R.id.timePicker2);
        final RelativeLayout visitLayout = (RelativeLayout) view.findViewById(R.id.visitLayout);


            // Start in new-visit mode: the existing-visit spinner and its layout stay hidden until
            // the existing button is pressed.
            spinner.setVisibility(View.GONE);
            visitLayout.setVisibility(View.GONE);

        newVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            spinner.setVisibility(View.GONE);
            visitLayout.setVisibility(View.GONE);
            dateText.setEnabled(true);
            spinner2.setEnabled(true);
            abc.setEnabled(true);
            // Show the SMS reminder checkbox only when the centre setting bitSMSReminder is on.
            if(userManager.GetUserSession().getCenterSettings().bitSMSReminder) {
                sendsms.setVisibility(View.VISIBLE);
            }
            else
            {
                sendsms.setVisibility(View.GONE);
            }
            sendsms.setEnabled(true);
            tp1.setEnabled(true);
            tp2.setEnabled(true);
            existingVisit = false;

            }});

        exstgVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In existing-visit mode, the date, type, location, SMS and time inputs are
                // disabled. Their values are not used here, because the saved review takes its
                // date and visit link from the chosen existing visit.
                spinner.setVisibility(View.VISIBLE);
                visitLayout.setVisibility(View.VISIBLE);
                dateText.setEnabled(false);
                spinner2.setEnabled(false);
                abc.setEnabled(false);
                if(userManager.GetUserSession().getCenterSettings().bitSMSReminder) {
                    sendsms.setVisibility(View.VISIBLE);
                }
                else
                {
                    sendsms.setVisibility(View.GONE);
                }
                sendsms.setEnabled(false);
                tp1.setEnabled(false);
                tp2.setEnabled(false);
                    existingVisit = true;

            }
        });

        // The existing-visit spinner may disable the existing button when no future visit is
        // found.
        setUpExistingVisitTypeSpinner();
        setUpVisitVisitTypeSpinner();
        setUpCompleteButton();

        // set up the date control with today's date
        setNextPlanDate();
    }

    public void setNextPlanDate() {

        Log.i(TAG, "/// setNextPlanDate.");

        Calendar calendar = Calendar.getInstance();

        // Date.getYear counts from 1900, so 1900 is added back to get the full year.
        AssessmentDay = calendar.get(Calendar.DAY_OF_MONTH);
        AssessmentMonth = calendar.getTime().getMonth();
        AssessmentYear = calendar.getTime().getYear() + 1900;
        AssessmentMonth = AssessmentMonth + 1; // Date.getMonth is 0 to 11, the displayed month is 1 to 12
        Date = AssessmentDay + "/" + AssessmentMonth + "/" + AssessmentYear;

        // The padding checks run in order, and each later one overwrites the earlier result. For
        // day 5 and month 3, the first check gives "05/3/…", the second gives "5/03/…" and the
        // third restores "05/03/…". All three are needed for both parts to be padded.
        if (String.valueOf(AssessmentDay).length() == 1) {
            Date = "0" + AssessmentDay + "/" + AssessmentMonth + "/" + AssessmentYear;
        }
        if (String.valueOf(AssessmentMonth).length() == 1) {
            Date = AssessmentDay + "/0" + AssessmentMonth + "/" + AssessmentYear;
        }
        if ((String.valueOf(AssessmentDay).length() == 1) && (String.valueOf(AssessmentMonth).length() == 1)) {
            Date = "0" + AssessmentDay + "/0" + AssessmentMonth + "/" + AssessmentYear;
        }
        // set up the render of the assessment date as TextView
        nextPlanDateText = (TextView) view.findViewById(R.id.nextPlanDateText);
        nextPlanDateText.setText(Date);

        review.setScheduledReview(Date);

        visit.setDateFrom(Date);
        visit.setDateTo(Date);

        nextPlanDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScheduledReviewDate();
            }
        });
    }

    private Boolean hasBeenSet = false;

    private void setScheduledReviewDate() {
        // Opens a date picker seeded with the current selection, passing 2 to DateSetListener and
        // registering this fragment to receive onDateSet.
        DateSetListener myListener = new DateSetListener(2);
        myListener.setCallback(this);
        DialogFragment newFragment;

        // Before any pick, AssessmentMonth is still 1 to 12 from setNextPlanDate, so 1 is
        // subtracted for the picker's 0-based month. After a pick, onDateSet has stored the
        // picker's 0-based month, so it is passed as is. For example, March is 3 at first and the
        // picker gets 2; after a pick it is stored as 2 and passed straight through.
        if(hasBeenSet) {
            newFragment = new DatePickerFragment(myListener, AssessmentYear, AssessmentMonth, AssessmentDay);
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
        else
        {
            newFragment = new DatePickerFragment(myListener, AssessmentYear, AssessmentMonth - 1, AssessmentDay);
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
    }


    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth, int taskID) {

        // From now on, setScheduledReviewDate treats AssessmentMonth as 0-based.
        hasBeenSet = true;

        this.AssessmentYear = year;
        this.AssessmentMonth = monthOfYear;
        this.AssessmentDay = dayOfMonth;

        // The picker reports months 0 to 11, so 1 is added for display. For example, 2 becomes 3.
        // The padding then follows the same overwrite order as setNextPlanDate.
        monthOfYear = monthOfYear+1;

        //displays the selected date in scheduled review
        Date = dayOfMonth + "/" + monthOfYear + "/" + year;

        if (String.valueOf(dayOfMonth).length() == 1) {
            Date = "0" + dayOfMonth + "/" + monthOfYear + "/" + year;
        }
        if (String.valueOf(monthOfYear).length() == 1) {
            Date = dayOfMonth + "/0" + monthOfYear + "/" + year;
        }
        if ((String.valueOf(dayOfMonth).length() == 1) && (String.valueOf(monthOfYear).length() == 1)) {
            Date = "0" + dayOfMonth + "/0" + monthOfYear + "/" + year;
        }

        review.setScheduledReview(Date);
        nextPlanDateText.setText(Date);

        // Both visit dates get only the day here. saveNewReview later appends the start and end
        // times.
        visit.setDateFrom(Date);
        visit.setDateTo(Date);
    }


    private ArrayList<Integer> localVisitIDs;
    private ArrayList<String> scheduledVisitDates;

    /**
     * Fills the existing-visit spinner with this learner's visits that are not yet linked to a
     * review, keeping only visits that start after the current moment.
     */
    private void setUpExistingVisitTypeSpinner() {

        Cursor visits = dbHelper.getVisitsNotLinkedToReview(userManager.GetLearnerSession().oneFileID);
        currentVisits = visits.getCount();

        String visitLoc = "";

        final Spinner spinner = (Spinner) view.findViewById(R.id.assessment_typeofvisit_spinner33);
        Button exstgVisit = (Button) view.findViewById(R.id.radio_male);
        // Application of the Array to the Spinner

        ArrayList<String> visitInfo = new ArrayList<String>();
        localVisitIDs = new ArrayList<Integer>();
        scheduledVisitDates = new ArrayList<String>();

        if(currentVisits > 0) {
            // Moves to first row
            visits.moveToFirst();
            while (visits.isAfterLast() == false) {


                Integer localID = visits.getInt(visits.getColumnIndex("_id"));
                // The first 16 characters of datFrom are expected to match "dd/MM/yyyy HH:mm". The
                // parse below uses that pattern, and a row that fails to parse is skipped.
                String dateFrom = visits.getString(visits.getColumnIndex("datFrom")).substring(0, 16);
                Integer learnerID = visits.getInt(visits.getColumnIndex("learner_id"));

                Integer visitTypeID = visits.getInt(visits.getColumnIndex("visitTypeId"));
                String visitLocation = visits.getString(visits.getColumnIndex("strLocation"));
                // Visit type 2 is labelled Remote. Type 3 shows its stored location in brackets.
                // Any other type gets no suffix.
                if(visitTypeID == 2) {
                    visitLoc = " (Remote)";
                } else if(visitTypeID == 3) {
                    visitLoc = " ("+visitLocation+")";
                } else {
                    visitLoc = "";
                }


                Log.i(TAG, "/// dateFrom: " + dateFrom);

                String learnerName = dbHelper.getLearnerNameFromID(learnerID);

                // Removing the last 5 characters drops "HH:mm" from the 16-character value. The
                // label is therefore the date, the learner's name and any location suffix.
                String finalString = dateFrom.substring(0, dateFrom.length() - 5) + " - " + learnerName + visitLoc;

                Log.i(TAG, "/// finalString: " + finalString);

                if (dateFrom != null) {

                    Date strDate = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    try {
                        strDate = sdf.parse(dateFrom);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // only list visits that are still in the future
                    if (strDate != null) {
                        // Only visits starting after the current moment are listed. All three
                        // lists are appended together, so a spinner position indexes the same
                        // visit in each.
                        if (new Date().before(strDate)) {

                            // set ID into array
                            localVisitIDs.add(localID);

                            scheduledVisitDates.add(dateFrom);

                            visitInfo.add(finalString);

                        }
                    }
                }

                visits.moveToNext();
            }

            // If visits exist but none is in the future, the existing-visit button is disabled, so
            // the empty spinner cannot be used to save.
            if (visitInfo.isEmpty()) {
                exstgVisit.setEnabled(false);
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.left_aligned_spinner_dropdown_item, visitInfo);

            spinnerArrayAdapter.setDropDownViewResource(R.layout.left_aligned_spinner_dropdown_item);
            spinner.setClickable(true);
            spinner.setAdapter(spinnerArrayAdapter); // sets all the visits in the spinner

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stores the position, not the visit id. saveReviewVisit converts it through
                    // localVisitIDs.
                    existingVisitID = i; // set what's coming back into  an Integer

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            // With no unlinked visits at all, no adapter is set and the existing-visit button is
            // disabled.
            exstgVisit.setEnabled(false);
        }
        // The cursor is closed on both branches once the lists are built.
        visits.close();
    }

    private void setUpVisitVisitTypeSpinner() {


        Spinner spinner = (Spinner) view.findViewById(R.id.visit_typeofvisit_spinner);

        // The spinner positions map to visit types: position 0 (Face-to-face) gives 3 and shows
        // the location row; position 1 (Remote) gives 2 and hides it. The result is written to the
        // visit straight away.
        String []VisitTypes={"Face-to-face", "Remote"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.right_aligned_spinner_dropdown_item, VisitTypes);


        // Application of the Array to the Spinner
        final LinearLayout abc = (LinearLayout) view.findViewById(R.id.assessment_new_title_layoutholder2);
        final LinearLayout line1 = (LinearLayout) view.findViewById(R.id.line1);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.right_aligned_spinner_dropdown_item);
        spinner.setClickable(true);
        spinner.setAdapter(spinnerArrayAdapter); // sets all the visit types in the spinner

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        visitType = 0;
                    if(i == 0) {
                        abc.setVisibility(View.VISIBLE);
                        line1.setVisibility(View.VISIBLE);
                        visitType = i + 3;
                    }
                    else if(i== 1) {
                        abc.setVisibility(View.GONE);
                        line1.setVisibility(View.GONE);
                        visitType = i + 1;
                    }
                                visit.setVisitTypeID(visitType);
              }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    private void setUpCompleteButton() {

        Button complete = (Button) view.findViewById(R.id.completeButton);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReviewVisit();


            }
        });
    }

    /**
     * Returns true when the text is blank after trimming. The save path uses a true result to
     * block a face-to-face save without a location.
     */
    private boolean visitHasBeenEntered(String visit) {
        if(visit.trim().equals("")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Routes the save according to the mode. A new face-to-face visit needs a location and a valid
     * time range. A new remote visit needs only the time range. Any other visitType saves nothing.
     * Existing mode links the review to the chosen visit.
     */
    private void saveReviewVisit() {
                    AssessmentDAO assessmentDAO = new AssessmentDAO(getActivity().getApplicationContext());

            if(existingVisit == false) {
                if(visitType == 3) {
                    final EditText abc = (EditText) view.findViewById(R.id.locationText);
                    if (visitHasBeenEntered(abc.getText().toString())) {
                    displayAlertBox("A face-to-face visit must have a location before it can be saved.", null, null, "OK", true, -1);
                } else {
                        if(checkStartEndTime()) {
                            saveNewReview();
                        }
                    }
                } else if(visitType == 2) {
                    if(checkStartEndTime()) {
                        saveNewReview();
                    }
                }
            } else if(existingVisit) {

                // Fills in the review's learner, assessor, units, progress, server, ASN, ALN and
                // scheduled status. These are the same fields saveNewReview sets for a new visit.
                review.setLearnerID(userManager.GetLearnerSession().oneFileID);
                review.setAssessorID(userManager.GetUserSession().oneFileID);
                review.setUpUnitsForNewReview(getActivity().getApplicationContext(), 0);
                review.setProgress(review.getLearnerProgress(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, getActivity()));
                review.setServerID(userManager.GetUserSession().serverID);
                review.setASN(review.getASNorALN(userManager.GetLearnerSession().oneFileID, "ASN", getActivity().getApplicationContext()));
                review.setALN(review.getASNorALN(userManager.GetLearnerSession().oneFileID, "ALN", getActivity().getApplicationContext()));
                review.setStatus(NomadConstants.REVIEW_STATUS_ID_SCHEDULED);

                // attach the employer when employers sign reviews
                if(userManager.GetUserSession().getCenterSettings().EmployerSignsReviews && userManager.GetUserSession().getCenterSettings().EnableEmpoyerGroup && userManager.GetLearnerSession().hasEmployer()) {
                    review.employerID = userManager.GetLearnerSession().getEmployer().employerID;
                    // The employer name is first and last name joined by a single space character.
                    review.employerName = userManager.GetLearnerSession().getEmployer().employerFirstName + ' ' + userManager.GetLearnerSession().getEmployer().employerLastName;
                }

                Log.i(TAG, "/// SCHED DATE: " + scheduledVisitDates.get(existingVisitID).substring(0,scheduledVisitDates.get(existingVisitID).length() - 5));

            // The review date is the stored visit start with the last 5 characters ("HH:mm")
            // removed. For example, "05/03/yyyy 10:30" leaves the date followed by a space.
            // existingVisitID must be a valid position, which is why the button is disabled when
            // the list is empty.
            review.setScheduledReview(scheduledVisitDates.get(existingVisitID).substring(0,scheduledVisitDates.get(existingVisitID).length() - 5));
            review.setMobileVisitID(localVisitIDs.get(existingVisitID)); // link it with the existing visit

                assessmentDAO.saveReview(getActivity().getApplicationContext(),review, userManager.GetUserSession() , userManager.GetLearnerSession(),true); // this writes the data for review content
                // Once the review is saved, its local id is written back onto the visit, so the
                // visit and the review point at each other.
                assessmentDAO.updateVisitWithMobileReviewID(review.getMobileVisitID(), review.getLocalID());

                Toast.makeText(getActivity(), "Review scheduled successfully",Toast.LENGTH_LONG).show();
                // Restarts the host activity's own intent with no animation so that it reloads,
                // then closes this dialog.
                getActivity().getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(getActivity().getIntent());
                dismiss(); // and reset it to back to default


            }
    }

    /**
     * Accepts only a start earlier than the end, with both hours from 8 to 20 and an end no later
     * than 20:45. It shows an alert for the first rule broken. For example, 08:00–09:00 passes;
     * 19:00–20:50 fails the 20:45 limit; 10:30–10:15 fails the order check. As a side effect, it
     * stores the raw hour and minute strings for saveNewReview.
     */
    public Boolean checkStartEndTime() {

        TimePicker timePicker1 = (TimePicker) view.findViewById(R.id.timePicker1);
        TimePicker timePicker2 = (TimePicker) view.findViewById(R.id.timePicker2);

        hour1 = timePicker1.getCurrentHour().toString();
        minute1 = timePicker1.getCurrentMinute().toString();

        hour2 = timePicker2.getCurrentHour().toString();
        minute2 = timePicker2.getCurrentMinute().toString();

        Boolean b = false;

        if(Integer.parseInt(hour1) < Integer.parseInt(hour2)) {

            if(Integer.parseInt(hour1) >= 8 && Integer.parseInt(hour1) <= 20 && Integer.parseInt(hour2) >= 8 && Integer.parseInt(hour2) <= 20) {
                b = true;
                // The hour check allows an end hour of 20, so the minutes are checked separately
                // to cap the end at 20:45.
                if(Integer.parseInt(hour2) == 20) {
                    if(Integer.parseInt(minute2) <= 45) {
                        b = true;
                    } else {
                        b = false;
                        displayAlertBox("The start and end time both need to be between 8:00 and 20:45", null, null, "OK", true, -1);
                    }
                }
            } else {
                b = false;
                displayAlertBox("The start and end time both need to be between 8:00 and 20:45", null, null, "OK", true, -1);
            }

        } else if (Integer.parseInt(hour1) > Integer.parseInt(hour2)) {
            b = false;
            displayAlertBox("The start time must be earlier than the end time.", null, null, "OK", true, -1);
        } else if(Integer.parseInt(hour1) == Integer.parseInt(hour2)) {

            // With equal hours, the hour must be from 8 to 20, and at hour 20 the end minute must
            // not pass 45. Then the start minute must be strictly less than the end minute, so
            // 09:15–09:15 is rejected.
            if(Integer.parseInt(hour1) >= 8 && Integer.parseInt(hour1) <= 20 && (Integer.parseInt(hour1) < 20 || Integer.parseInt(minute2) <= 45)) {

                if(Integer.parseInt(minute1) < Integer.parseInt(minute2)) {
                    b = true;
                } else if(Integer.parseInt(minute1) > Integer.parseInt(minute2) || Integer.parseInt(minute1) == Integer.parseInt(minute2)) {
                    b = false;
                    displayAlertBox("The start time must be earlier than the end time.", null, null, "OK", true, -1);
                }

            } else {
                b = false;
                displayAlertBox("The start and end time both need to be between 8:00 and 20:45", null, null, "OK", true, -1);
            }

        } else {
            b = false;
            displayAlertBox("The start time must be earlier than the end time.", null, null, "OK", true, -1);
        }
        return b;
    }

    public void saveNewReview() {
        AssessmentDAO assessmentDAO = new AssessmentDAO(getActivity().getApplicationContext());

        EditText locationText = (EditText) view.findViewById(R.id.locationText);

        // Pads single-digit values to two digits so that the appended time is HH:mm. For example,
        // hour 8 and minute 0 become "08:00".
        if(hour1.length() == 1) {
            hour1 = "0" + hour1;
        }
        if (minute1.length() == 1) {
            minute1 = "0" + minute1;
        }
        if (hour2.length() == 1) {
            hour2 = "0" + hour2;
        }
        if (minute2.length() == 1) {
            minute2 = "0" + minute2;
        }

        // Appends the start and end times to the day set earlier. For example, "05/03/yyyy"
        // becomes "05/03/yyyy 08:00". This must run only once per save, because a second run would
        // append the times again.
        visit.setDateFrom(visit.getDateFrom() + " " + hour1 + ":" + minute1);
        visit.setDateTo(visit.getDateTo() + " " + hour2 + ":" + minute2);

        // A location is stored only for a face-to-face visit (type 3). A remote visit ignores the
        // location field even if it holds text.
        if(visitType == 3) {
            visit.setLocation(locationText.getText().toString());
        }

        review.setLearnerID(userManager.GetLearnerSession().oneFileID);
        review.setAssessorID(userManager.GetUserSession().oneFileID);
        review.setUpUnitsForNewReview(getActivity().getApplicationContext(), 0);
        review.setProgress(review.getLearnerProgress(userManager.GetLearnerSession().oneFileID, userManager.GetUserSession().serverID, getActivity()));
        review.setServerID(userManager.GetUserSession().serverID);
        review.setASN(review.getASNorALN(userManager.GetLearnerSession().oneFileID, "ASN", getActivity().getApplicationContext()));
        review.setALN(review.getASNorALN(userManager.GetLearnerSession().oneFileID, "ALN", getActivity().getApplicationContext()));
        review.setStatus(NomadConstants.REVIEW_STATUS_ID_SCHEDULED);

        // attach the employer when employers sign reviews
        if(userManager.GetUserSession().getCenterSettings().EmployerSignsReviews && userManager.GetUserSession().getCenterSettings().EnableEmpoyerGroup && userManager.GetLearnerSession().hasEmployer()) {
            review.employerID = userManager.GetLearnerSession().getEmployer().employerID;
            review.employerName = userManager.GetLearnerSession().getEmployer().employerFirstName + ' ' + userManager.GetLearnerSession().getEmployer().employerLastName;
        }

        CheckBox sendsms = (CheckBox) view.findViewById(R.id.sendsms);

        if(sendsms.isChecked()) {
            visit.setBitSMSReminder(1);
        } else {
            visit.setBitSMSReminder(0);
        }


                            // The save order matters. The visit is saved first, and its returned
                            // id is placed on the review. The review is saved next, and its local
                            // id is then written back onto the visit.
                            review.setMobileVisitID(assessmentDAO.saveVisit(getActivity().getApplicationContext(), visit, userManager.GetUserSession(), userManager.GetLearnerSession()));
                            assessmentDAO.saveReview(getActivity().getApplicationContext(),review, userManager.GetUserSession() , userManager.GetLearnerSession(),true); // this writes the data for review content
                            assessmentDAO.updateVisitWithMobileReviewID(review.getMobileVisitID(), review.getLocalID());

                            Toast.makeText(getActivity(), "Review scheduled successfully",Toast.LENGTH_LONG).show();
                            getActivity().getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(getActivity().getIntent());
                            dismiss(); // and reset it to back to default
    }


    /**
     * Every alert is titled "Scheduling review" and reports its buttons back to this fragment. The
     * validation alerts pass task id -1, so onNegativeSelection does not dismiss the dialog for
     * them.
     */
    protected void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable, Integer taskID) {
        FragmentManager fm = getFragmentManager();
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("Scheduling review", Message,PositiveText, NegativeText, CancelText, isCancelable, taskID);
        nomadAlertDialog.setCallback(this);
        nomadAlertDialog.show(fm, "NomadAlertDialog");
    }


    private void setUpDataObjects() {
        // The application object is cast to AppStorage to reach the shared userManager.
        localStorage = (AppStorage) getActivity().getApplicationContext();
        userManager = localStorage.userManager;
        DBAdapter = OneFileDbAdapter.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Converts a pixel value to density-independent pixels.
     */

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    // ---------------------------------------------------------------- ///
    // ---------------------- CALLBACK SECTION ------------------------ ///
    // ---------------------------------------------------------------- ///

    @Override
    public void onPositiveSelection(Integer taskID) {

    }

    @Override
    public void onNegativeSelection(Integer taskID) {
        // Only task id 2 closes the dialog. Alerts raised from this class pass -1, so their
        // negative button leaves the dialog open.
        if(taskID == 2) {
            dismiss();
        }
    }

    @Override
    public void onCancelSelection(Integer taskID) {

    }

    /**
     * The feedback, template, method and time callbacks do nothing here. The times are read
     * straight from the pickers in checkStartEndTime instead.
     */
    @Override
    public void onWrittenFeedbackUpdated(String feedback) {

    }

    @Override
    public String getWrittenFeedback() {
        return null;
    }

    @Override
    public void onRecordedFeedbackCompleted(Integer feedbackID) {

    }

    @Override
    public Integer getRecordedFeedbackID() {
        return null;
    }

    @Override
    public void onRecordedFeedbackDeleted() {

    }

    @Override
    public void onFeedbackUpdated() {

    }

    public void onBackPressed() {
        // Uses dbHelper, which setUpUI assigns, so this relies on onResume having already run. It
        // logs the back press and then dismisses.
        dbHelper.logDebug(0,0,"schedule review - user pressed h/w back button", NomadConstants.LOGGING_DEBUG_LEVEL_8);
        dismiss();
    }


    @Override
    public boolean checkIfAssessmentMethodIsSelected(Integer MethodID) {
        return false;
    }

    @Override
    public void onPrimaryMethodSelected(AssessmentMethod assessmentMethod, Integer methodID) {

    }

    private Boolean lockMode;

    public void setLockMode(Boolean lockMode) {
        this.lockMode = lockMode;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int taskID) {

    }

    @Override
    public int getSelectionType() {
        return 0;
    }

    @Override
    public void onTemplateSelected(String templateSelected, Integer templateID, Boolean isQuestionBank,
                                   String description, Integer EvidenceTypeID) {

    }
}
