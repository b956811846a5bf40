/*
 * Checks the review workflow reached from the dashboard: filtering the list, filling in a review,
 * scheduling one with its visit, deleting, signing in order, unlocking and uploading through a
 * sync. Each test logs in as assessor1 against the ServerTestBase server and usually syncs before
 * driving the screens. Most dialogs are fragments found by tag. The helpers shown and dismiss wait
 * on the fragment manager through AppTestSupport.idleUntil, and results are checked both on screen
 * and directly in the encrypted database through db and count.
 */
package uk.co.cyravan.assessoroffline.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.ServerTestBase;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.NewImportEvidenceFragment;
import uk.co.cyravan.assessoroffline.evidence.SaveEvidenceActivity;
import uk.co.cyravan.assessoroffline.filebrowser.FileBrowserActivity;

/** The reviews a sync brought, worked on from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest extends ServerTestBase {


    @Before
    public void startAppAndServer() throws Exception {
        // External storage is reported mounted before super.startAppAndServer runs; importFile
        // later writes its file into that storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.startAppAndServer();
    }

    @Test
    public void theFiltersShowStartedScheduledOrSignedReviewsAndAScheduledOneStartsOnConfirmation() {
        ReviewsActivity reviews = openReviews();
        // A started review shows its actual date with the scheduled date in brackets.
        String started = "Actual Review:\t05 Mar 2025 (05 Jun 2025)";
        // A review not yet started shows only its scheduled date.
        String scheduled = "Review - Not Started: (05 Jun 2030)";
        // The started review gives three texts (row, progress, status) and the scheduled one gives
        // two, so the whole list reads as five strings.
        assertEquals(Arrays.asList(started, "20%", "Started", scheduled, "Scheduled"), rows(reviews));
        reviews.findViewById(R.id.started_radiobutton).performClick();
        assertEquals(Arrays.asList(started, "20%", "Started"), rows(reviews));
        reviews.findViewById(R.id.scheduled_radiobutton).performClick();
        assertEquals(Arrays.asList(scheduled, "Scheduled"), rows(reviews));
        reviews.findViewById(R.id.signed_radiobutton).performClick();
        assertEquals(Arrays.asList("No reviews found."), AppTestSupport.texts(reviews.findViewById(R.id.no_assesments_in_list_holder)));
        // A second click on the signed button brings back all five texts, so clicking the chosen
        // filter again removes it.
        reviews.findViewById(R.id.signed_radiobutton).performClick();
        assertEquals(5, rows(reviews).size());

        // Position 1 is the scheduled review, because the started review takes only row 0.
        list(reviews).performItemClick(null, 1, 0);
        // answer returns the alert's message and presses the given button; confirming is what
        // starts the review in the editor.
        assertEquals("Do you want to start this review on Nomad?", AppTestSupport.answer(reviews, R.id.positiveButton));
        ReviewEditorActivity editor = AppTestSupport.open(AppTestSupport.nextStarted(reviews));
        assertEquals("05/06/2030", text(editor, R.id.scheduled_reivew_date_text));
        assertTrue(AppTestSupport.texts(editor.getWindow().getDecorView()).contains("Review: B. Jones"));
    }

    @Test
    public void aReviewIsCarriedOutWithItsDatesNotesUnitsAchievementsAttachmentsAndFormThenSaved() {
        ReviewsActivity reviews = openReviews();
        // The website left the review's next date empty
        db().execSQL("UPDATE tbl_review SET dat_scheduled_date = ? WHERE review_id = ?", new Object[] {"", 600});
        ReviewEditorActivity editor = openEditor(reviews, 0);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("Please enter a last review date", AppTestSupport.answer(editor, R.id.cancelButton));

        // updateDate takes zero-based months, so 8 is September, stored as 2025/09/05; the two
        // March dates below become 2025/03/01 and 2025/03/20.
        pickDate(editor, R.id.scheduled_reivew_date_layout, 2025, 8, 5);
        pickDate(editor, R.id.last_review_date_layout, 2025, 2, 1);
        pickDate(editor, R.id.actual_review_date_layout, 2025, 2, 20);
        note(editor, R.id.review_for_all_units_layout, "Both units are on track.");
        note(editor, R.id.agreedActionLayout, "Finish the unit 2 checks.");
        note(editor, R.id.assessor_feedback_holder, "Good progress this month.");
        // Once the action and feedback notes are saved, both of their info labels read Completed.
        assertEquals(Arrays.asList("Completed", "Completed"), Arrays.asList(text(editor, R.id.agreed_action_info), text(editor, R.id.feedback_info)));

        editor.findViewById(R.id.individual_units_review_holder).performClick();
        View units = shown(editor, "SelectCriteriaFragment");
        ListView unitList = (ListView) units.findViewById(R.id.units_listview);
        unitList.performItemClick(unitList.getAdapter().getView(0, null, unitList), 0, 0);
        // The unit tap opens the notes fragment itself, so only the typing and saving of note is
        // needed here.
        typeNote(editor, "Hazards all named.");
        units.findViewById(R.id.saveButton).performClick();

        ((View) editor.findViewById(R.id.assessmens_complete_text_title).getParent()).performClick();
        assertTrue(AppTestSupport.texts(shown(editor, "DownloadProgressFragment")).contains("A700"));
        // The list has no button pressed in the test, so it is closed directly before going on.
        dismiss(editor, "DownloadProgressFragment");

        editor.findViewById(R.id.attachments_holder).performClick();
        View attach = shown(editor, "AttachEvidenceFragment");
        ListView evidence = (ListView) attach.findViewById(R.id.new_assessment_eveidence_select_list);
        // The first evidence row is selected and accepted, which makes the attached total read 1.
        evidence.performItemClick(evidence.getAdapter().getView(0, null, evidence), 0, 0);
        attach.findViewById(R.id.acceptButton).performClick();
        assertEquals("1", text(editor, R.id.evidence_attached_total));

        // The form's comment field is the first EditText found under the content view.
        EditText comments = editText(editor.findViewById(R.id.content));
        comments.setText("Logbook seen and signed.");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("Review saved successfully", ShadowToast.getTextOfLatestToast());

        String local;
        // The picked dates are stored as yyyy/MM/dd, next to the three notes, on the review's own
        // row.
        try (Cursor saved = db().rawQuery("SELECT * FROM tbl_review WHERE review_id = ?", new String[] {"600"})) {
            saved.moveToFirst();
            assertEquals(Arrays.asList("2025/09/05", "2025/03/01", "2025/03/20", "Both units are on track.", "Finish the unit 2 checks.",
                    "Good progress this month."), Arrays.asList(saved.getString(saved.getColumnIndex("dat_scheduled_date")),
                    saved.getString(saved.getColumnIndex("dat_review")), saved.getString(saved.getColumnIndex("dat_start_date")),
                    saved.getString(saved.getColumnIndex("review")),
                    saved.getString(saved.getColumnIndex("actions")), saved.getString(saved.getColumnIndex("assessor_feedback"))));
            // The review's local _id is what its unit notes and attached evidence point to through
            // local_review_id.
            local = saved.getString(saved.getColumnIndex("_id"));
        }
        assertEquals(1, count("SELECT * FROM tbl_review_unit WHERE local_review_id = ? AND unit_id = ? AND unit_review = ?",
                local, "60", "Hazards all named."));
        assertEquals(1, count("SELECT * FROM tbl_review_evidence WHERE local_review_id = ?", local));
        // The form comment is looked for inside the XML kept in the logs table.
        assertEquals(1, count("SELECT * FROM logs WHERE logXML LIKE ?", "%Logbook seen and signed.%"));
    }

    @Test
    public void anUnsyncedLearnerIsSyncedFirstAndTheVisitIsCheckedBeforeAReviewIsScheduled() {
        // No sync here, so asking for a new review first prompts for a sync of the learner.
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        ReviewsActivity reviews = reviewsOf(dashboard);
        shadowOf(reviews).clickMenuItem(R.id.menu_new);
        assertEquals("You must sync this learner before starting a review.", AppTestSupport.answer(reviews, R.id.positiveButton));
        // After the sync ends, its fragment is closed with the cancel button, and the scheduling
        // form then appears.
        AppTestSupport.syncEnded(reviews).getView().findViewById(R.id.sync_fragment_cancel_button).performClick();

        View schedule = shown(reviews, "ScheduleReviewFragment");
        // This option is disabled here. In the deletion test the same option fills the spinner
        // with an existing visit.
        assertFalse(schedule.findViewById(R.id.radio_male).isEnabled());
        schedule.findViewById(R.id.completeButton).performClick();
        assertEquals("A face-to-face visit must have a location before it can be saved.", AppTestSupport.answer(reviews, R.id.cancelButton));
        ((EditText) schedule.findViewById(R.id.locationText)).setText("City Garage");
        // times sets the start to 10:00; an end of 20:50 is past 20:45, so the window message is
        // shown.
        assertEquals("The start and end time both need to be between 8:00 and 20:45", times(reviews, schedule, 20, 50));
        // An end of 7:30 against a start of 10:00 gives the ordering message.
        assertEquals("The start time must be earlier than the end time.", times(reviews, schedule, 7, 30));
        ((TimePicker) schedule.findViewById(R.id.timePicker2)).setCurrentHour(11);
        schedule.findViewById(R.id.completeButton).performClick();
        assertEquals("Review scheduled successfully", ShadowToast.getTextOfLatestToast());

        // Saving the schedule starts the reviews screen again, so the new list is read from the
        // restarted screen.
        ReviewsActivity restarted = AppTestSupport.open(AppTestSupport.nextStarted(reviews));
        // The UK-locale format matches the list text for a review scheduled today.
        String today = new SimpleDateFormat("dd MMM yyyy", Locale.UK).format(new Date());
        assertEquals(Arrays.asList("Review - Not Started: (" + today + ")", "Scheduled", "Upload\nReady"), rows(restarted));
        String day = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(new Date());
        // The review and its visit must point at each other, mobileVisitID one way and
        // mobile_review_id the other, with status 1 and sync 1.
        assertEquals(1, count("SELECT * FROM tbl_review r JOIN tbl_visits v ON v._id = r.mobileVisitID AND v.mobile_review_id = r._id"
                + " WHERE r.status_id = ? AND r.sync = ? AND v.strLocation = ? AND v.datFrom = ? AND v.datTo = ?",
                "1", "1", "City Garage", day + " 10:00", day + " 11:30"));
    }

    @Test
    public void theUploadOfAScheduledReviewGivesItsOwnVisitTheServersVisitID() {
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        ReviewsActivity reviews = reviewsOf(dashboard);
        shadowOf(reviews).clickMenuItem(R.id.menu_new);
        View schedule = shown(reviews, "ScheduleReviewFragment");
        ((EditText) schedule.findViewById(R.id.locationText)).setText("Harbour Motors");
        ((TimePicker) schedule.findViewById(R.id.timePicker1)).setCurrentHour(10);
        ((TimePicker) schedule.findViewById(R.id.timePicker2)).setCurrentHour(11);
        schedule.findViewById(R.id.completeButton).performClick();
        assertEquals("Review scheduled successfully", ShadowToast.getTextOfLatestToast());

        View options = AppTestSupport.syncOptions(dashboard);
        // downloadTB is clicked before syncButton, and the sync is expected to end with "Sync
        // finished".
        options.findViewById(R.id.downloadTB).performClick();
        options.findViewById(R.id.syncButton).performClick();
        assertTrue(AppTestSupport.texts(AppTestSupport.syncEnded(dashboard).getView()).contains("Sync finished"));
        // After the upload, the local visit is expected to hold a server visit_id above 0.
        assertEquals(1, count("SELECT * FROM tbl_visits WHERE strLocation = ? AND visit_id > ?", "Harbour Motors", "0"));
    }

    @Test
    public void deletingAScheduledReviewFreesItsVisitForTheNextReview() {
        ReviewsActivity reviews = openReviews();
        // The long-click listener is called directly for row 1, the scheduled review, with no row
        // view.
        list(reviews).getOnItemLongClickListener().onItemLongClick(list(reviews), null, 1, 0);
        assertEquals("Are you sure you want to delete this review? Once a review has been deleted, it cannot be restored.",
                AppTestSupport.answer(reviews, R.id.positiveButton));
        // Deleting the scheduled review removes its two texts, leaving three of the five.
        assertEquals(3, rows(reviews).size());
        assertEquals(0, count("SELECT * FROM tbl_review WHERE review_id = ?", "601"));

        shadowOf(reviews).clickMenuItem(R.id.menu_new);
        View schedule = shown(reviews, "ScheduleReviewFragment");
        schedule.findViewById(R.id.radio_male).performClick();
        // The spinner offers the visit the deleted review had, by its date, name and location.
        assertEquals("05/06/2030  - Bob (City Garage)",
                ((Spinner) schedule.findViewById(R.id.assessment_typeofvisit_spinner33)).getSelectedItem());
        schedule.findViewById(R.id.completeButton).performClick();
        assertEquals("Review scheduled successfully", ShadowToast.getTextOfLatestToast());
        // The new review takes visit 621 and the same 2030/06/05 date the deleted review had.
        assertEquals(1, count("SELECT * FROM tbl_review r JOIN tbl_visits v ON v._id = r.mobileVisitID AND v.mobile_review_id = r._id"
                + " WHERE r.status_id = ? AND r.dat_scheduled_date = ? AND v.visit_id = ?", "1", "2030/06/05", "621"));
    }

    @Test
    public void theAssessorThenTheLearnerThenTheEmployerSignAndTheReviewIsMarkedReadyToUpload() {
        ReviewEditorActivity editor = openEditor(openReviews(), 0);
        // Learner and employer are refused before anyone has signed, each with its own message
        // about who must sign first.
        editor.findViewById(R.id.sign_as_learner).performClick();
        assertEquals("The assessor has to sign first before the learner is permitted to sign.", AppTestSupport.answer(editor, R.id.cancelButton));
        editor.findViewById(R.id.sign_as_employer).performClick();
        assertEquals("The learner has to sign first before the employer is permitted to sign.", AppTestSupport.answer(editor, R.id.cancelButton));

        sign(editor, R.id.sign_as_assessor);
        // After the assessor signs, the review has status 3 and sync 1.
        assertEquals(1, count("SELECT * FROM tbl_review WHERE review_id = ? AND status_id = ? AND sync = ?", "600", "3", "1"));
        note(editor, R.id.learner_feedback_holder, "I know what to do next.");
        sign(editor, R.id.sign_as_learner);
        // After the learner signs, the status moves to 4.
        assertEquals(1, count("SELECT * FROM tbl_review WHERE review_id = ? AND status_id = ?", "600", "4"));
        note(editor, R.id.employer_feedback_holder, "Bob is a help in the workshop.");
        sign(editor, R.id.sign_as_employer);

        // After the employer signs, the upload toggle is on and the row has status 5 with all
        // three signatures and both feedback notes.
        assertTrue(((ToggleButton) editor.findViewById(R.id.onlineReady)).isChecked());
        assertEquals(1, count("SELECT * FROM tbl_review WHERE review_id = ? AND status_id = ? AND sync = ?"
                + " AND assessor_signature != ? AND learner_signature != ? AND employer_signature != ?"
                + " AND learner_feedback = ? AND employer_feedback = ?", "600", "5", "1", "", "", "",
                "I know what to do next.", "Bob is a help in the workshop."));
        assertFalse(editor.findViewById(R.id.sign_as_employer).isEnabled());
    }

    @Test
    public void unlockingASignedReviewRemovesTheSignatureAndTakesItOffTheUpload() {
        ReviewEditorActivity editor = openEditor(openReviews(), 0);
        sign(editor, R.id.sign_as_assessor);
        // Unlocking after a signature asks for confirmation before going on.
        shadowOf(editor).clickMenuItem(R.id.menu_unlock);
        assertEquals("Are you sure you want to unlock this review for editing? Unlocking this review will remove your signature.",
                AppTestSupport.answer(editor, R.id.positiveButton));
        assertEquals("Review unlocked and ready for edit.", ShadowToast.getTextOfLatestToast());
        // The unlocked review goes back to status 2 with sync 0 and an empty assessor signature,
        // and the assessor may sign again.
        assertEquals(1, count("SELECT * FROM tbl_review WHERE review_id = ? AND status_id = ? AND sync = ? AND assessor_signature = ?",
                "600", "2", "0", ""));
        assertTrue(editor.findViewById(R.id.sign_as_assessor).isEnabled());
    }

    @Test
    public void aSyncUploadsAnUploadReadyReviewWithItsNewAttachmentAndRemovesTheLocalCopy() throws Exception {
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, 4, 0);
        importFile(AppTestSupport.open(AppTestSupport.nextStarted(dashboard)), "checklist.txt", "Checklist");
        ReviewEditorActivity editor = openEditor(reviewsOf(dashboard), 0);
        note(editor, R.id.review_for_all_units_layout, "Ready for the website.");
        editor.findViewById(R.id.attachments_holder).performClick();
        View attach = shown(editor, "AttachEvidenceFragment");
        ListView evidence = (ListView) attach.findViewById(R.id.new_assessment_eveidence_select_list);
        evidence.performItemClick(evidence.getAdapter().getView(0, null, evidence), 0, 0);
        attach.findViewById(R.id.acceptButton).performClick();
        // The upload toggle is set before the save, so the saved review is ready to upload.
        editor.findViewById(R.id.onlineReady).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        View options = AppTestSupport.syncOptions(dashboard);
        options.findViewById(R.id.downloadTB).performClick();
        options.findViewById(R.id.syncButton).performClick();
        assertTrue(AppTestSupport.texts(AppTestSupport.syncEnded(dashboard).getView()).contains("Sync finished"));
        // The finished sync is closed before the local rows are checked and the next sync is
        // started.
        AppTestSupport.syncEnded(dashboard).getView().findViewById(R.id.sync_fragment_cancel_button).performClick();
        // After the upload, both the local review and its new evidence are gone.
        assertEquals(0, count("SELECT * FROM tbl_review WHERE review_id = ?", "600"));
        assertEquals(0, count("SELECT * FROM evidence WHERE fileTitle = ?", "Checklist"));

        // What the server stored comes down with the next sync
        AppTestSupport.syncOptions(dashboard).findViewById(R.id.syncButton).performClick();
        assertTrue(AppTestSupport.texts(AppTestSupport.syncEnded(dashboard).getView()).contains("Sync finished"));
        // The copy from the server has sync 0, keeps the review note, and links to evidence that
        // now has a server onefileID.
        assertEquals(1, count("SELECT * FROM tbl_review r JOIN tbl_review_evidence re ON re.local_review_id = r._id"
                + " JOIN evidence e ON e._id = re.evidence_id WHERE r.review_id = ? AND r.review = ?"
                + " AND r.sync = ? AND e.fileTitle = ? AND e.onefileID > ?", "600", "Ready for the website.", "0", "Checklist", "0"));
    }

    /** Sets the start hour and the end time of the visit, saves and returns the alert. */
    private static String times(ReviewsActivity reviews, View schedule, int endHour, int endMinute) {
        ((TimePicker) schedule.findViewById(R.id.timePicker1)).setCurrentHour(10);
        ((TimePicker) schedule.findViewById(R.id.timePicker2)).setCurrentHour(endHour);
        ((TimePicker) schedule.findViewById(R.id.timePicker2)).setCurrentMinute(endMinute);
        // The end hour and minute set above are checked when complete is clicked, and the refusal
        // is read and closed with cancelButton.
        schedule.findViewById(R.id.completeButton).performClick();
        return AppTestSupport.answer(reviews, R.id.cancelButton);
    }

    private ReviewsActivity openReviews() {
        // Logs in and syncs before opening reviews, so the synced reviews are listed.
        return reviewsOf(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
    }

    private static ReviewsActivity reviewsOf(LearnerDashboard dashboard) {
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, 3, 0);
        return AppTestSupport.open(AppTestSupport.nextStarted(dashboard));
    }

    private static ReviewEditorActivity openEditor(ReviewsActivity reviews, int row) {
        // Tapping a row of a started review opens the editor directly, with no confirmation.
        list(reviews).performItemClick(null, row, 0);
        return AppTestSupport.open(AppTestSupport.nextStarted(reviews));
    }

    private static ListView list(ReviewsActivity reviews) {
        return (ListView) reviews.findViewById(R.id.review_list);
    }

    private static List<String> rows(ReviewsActivity reviews) {
        // The condition always holds, so the wait ends at once before the list's texts are read.
        AppTestSupport.idleUntil(() -> true);
        return AppTestSupport.texts(list(reviews));
    }

    /** Signs on the pad that the signature row opens and confirms it. */
    private static void sign(ReviewEditorActivity editor, int row) {
        editor.findViewById(row).performClick();
        ViewGroup base = (ViewGroup) shown(editor, "SignatureFragment").findViewById(R.id.sigLayout);
        // Waits until the pad view exists and has a width before any touch is sent to it.
        AppTestSupport.idleUntil(() -> base.getChildCount() > 0 && base.getChildAt(0).getWidth() > 0);
        View pad = base.getChildAt(0);
        // One stroke from (10,10) to (80,40), as down, move and up at 0, 10 and 20 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 40, 0));
        ((View) base.getParent()).getRootView().findViewById(R.id.button1).performClick();
        assertEquals("Are you sure that you want to save and proceed with this signature?", AppTestSupport.answer(editor, R.id.positiveButton));
        // The signature step ends only when the fragment has gone.
        AppTestSupport.idleUntil(() -> editor.getSupportFragmentManager().findFragmentByTag("SignatureFragment") == null);
    }

    /** Imports a file as new evidence from the evidence screen's New and saves it under the title. */
    private static void importFile(FragmentActivity screen, String name, String title) throws Exception {
        // The file is written to the external storage root, where the file browser is expected to
        // list it.
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), "Bay 2 checked.".getBytes());
        shadowOf(screen).clickMenuItem(R.id.menu_new);
        // The first click on this button must swap the fragment under the same tag for a
        // NewImportEvidenceFragment. The second click, on that new fragment, starts the file
        // browser.
        shown(screen, "NewEvidenceFragment").findViewById(R.id.new_other_button).performClick();
        AppTestSupport.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("NewEvidenceFragment") instanceof NewImportEvidenceFragment);
        shown(screen, "NewEvidenceFragment").findViewById(R.id.new_other_button).performClick();
        Intent browse = shadowOf(screen).getNextStartedActivity();
        FileBrowserActivity browser = AppTestSupport.open(browse);
        ListView files = browser.getListView();
        for (int i = 0; i < files.getCount(); i++) {
            // Rows are compared with the file name, and every matching row is clicked.
            if (files.getItemAtPosition(i).equals(name)) {
                files.performItemClick(null, i, i);
            }
        }
        // The browser's result has to be handed back to the screen here, which is then expected to
        // start SaveEvidenceActivity.
        shadowOf(screen).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        SaveEvidenceActivity save = AppTestSupport.open(shadowOf(screen).getNextStartedActivity());
        ((EditText) save.findViewById(R.id.evidenceNameField)).setText(title);
        save.findViewById(R.id.saveButton).performClick();
        // Waits until the save screen is finishing, which shows the evidence was saved.
        AppTestSupport.idleUntil(save::isFinishing);
    }

    /** Opens a notes row of the editor, types the text and saves it. */
    private static void note(ReviewEditorActivity editor, int row, String text) {
        editor.findViewById(row).performClick();
        // The row click opens the notes fragment that typeNote fills in.
        typeNote(editor, text);
    }

    private static void typeNote(ReviewEditorActivity editor, String text) {
        View notes = shown(editor, "AddFeedbackFragment");
        ((EditText) notes.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text)).setText(text);
        notes.findViewById(R.id.saveButton).performClick();
        // Waits until the notes fragment has gone, so the next step sees the saved note.
        AppTestSupport.idleUntil(() -> editor.getSupportFragmentManager().findFragmentByTag("AddFeedbackFragment") == null);
    }

    private static void pickDate(ReviewEditorActivity editor, int row, int year, int month, int day) {
        editor.findViewById(row).performClick();
        // Only waits for the date dialog; the returned view is not used.
        shown(editor, "datePicker");
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // The month is zero-based, as in DatePickerDialog.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the dialog fragment is dismissed as well and the helper waits
        // until its tag is gone.
        dismiss(editor, "datePicker");
    }


    private static View shown(FragmentActivity screen, String tag) {
        AppTestSupport.idleUntil(() -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment without a view counts as shown once it has a dialog. A fragment with no
            // view must therefore be a DialogFragment, or the cast fails.
            return f != null && (f.getView() != null || ((DialogFragment) f).getDialog() != null);
        });
        // The result is the fragment's view, which is null for a dialog-only fragment such as the
        // date picker.
        return screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void dismiss(FragmentActivity screen, String tag) {
        Fragment f = screen.getSupportFragmentManager().findFragmentByTag(tag);
        // An absent tag is left alone; a present fragment is assumed to be a DialogFragment.
        if (f != null) {
            ((DialogFragment) f).dismiss();
        }
        // The wait continues until the fragment has left the manager.
        AppTestSupport.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    private static String text(FragmentActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static EditText editText(View view) {
        // Searches depth first and returns the first EditText found, or null if the tree holds
        // none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private SQLiteDatabase db() {
        return OneFileDbAdapter.getInstance(login).getDB();
    }

    private int count(String query, String... args) {
        // The cursor is closed by try-with-resources once its row count has been read.
        try (Cursor cursor = db().rawQuery(query, args)) {
            return cursor.getCount();
        }
    }
}
