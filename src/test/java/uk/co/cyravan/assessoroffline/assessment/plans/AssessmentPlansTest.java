/*
 * Drives the assessment plan screens end to end under Robolectric, checking both what they show
 * and the rows they write to the app database. Most tests log in and sync through plans(), tap the
 * dashboard's plans row, and open a plan in the editor through open() or newBlankPlan(). Every
 * editor is built by edit(), which keeps its controller in the editing field so a test can later
 * recreate it or pause and resume it. The tests act through taps, menu items and dialogs found by
 * tag, and wait on dialogs and alerts before reading them. They then check results with count(),
 * which counts the rows a raw SQL query returns.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.ServerTestBase;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.FormControlFactory;
import uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems.MultiChoiceItem;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.evidence.SaveEvidenceActivity;
import uk.co.cyravan.assessoroffline.filebrowser.FileBrowserActivity;

/**
 * The assessment plans of the synced learner, from the dashboard's row through the list, the
 * editor and its dialogs, to the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentPlansTest extends ServerTestBase {

    /**
     * The plans list last opened by plans(); open() and the sync test read it again after the
     * editor has been started from it.
     */
    private AssessmentPlansActivity plans;
    /**
     * Controller of the editor last built by edit(); the rotation tests call recreate() on it, and
     * importFile() pauses and resumes it so the editor runs its return path.
     */
    private ActivityController<AssessmentPlanEditorActivity> editing;

    /**
     * Marking a draft ready for upload sets sync to 1 on its row, and that row then refuses
     * deletion with the unlock message.
     */
    @Test
    public void theDraftsOpenAPlanAndAnUploadReadyPlanCannotBeDeleted() {
        plans("assessor1", "Assessor1!");
        assertTrue(AppTestSupport.texts(list(plans)).contains("Vehicle checks"));
        AssessmentPlanEditorActivity editor = open(plans, "Vehicle checks");
        assertEquals("Vehicle checks", title(editor).getText().toString());
        assertEquals("Outcome 1", ((Spinner) editor.findViewById(R.id.assessment_plan_outcomes_spinner)).getSelectedItem());
        editor.findViewById(R.id.onlineReady).performClick();
        // The row queried by onefile_id 510 is the one opened as Vehicle checks, so sync = 1 shows
        // the Online Ready tap saved the plan at once.
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE onefile_id = ? AND sync = ?", "510", "1"));

        plans.findViewById(R.id.uploadReady_button).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertTrue(AppTestSupport.texts(list(plans)).contains("Vehicle checks"));
        // Vehicle checks is the list's first row here, so position 0 is long-pressed without
        // looking the row up.
        longPress(list(plans), 0);
        assertEquals("You cannot delete a signed Action Plan. Please unlock the Action Plan before deleting.", alert(plans));
        // The refused delete leaves both plan rows in place.
        assertEquals(2, count("SELECT * FROM assessment_plans"));
    }

    @Test
    public void aDraftPlanIsDeletedOnceConfirmed() {
        plans("assessor1", "Assessor1!");
        // The row is looked up by its text so the test does not depend on the list's order.
        longPress(list(plans), row(list(plans), "Vehicle checks"));
        assertEquals("Are you sure you want to delete this Action Plan? Once deleted, it cannot be restored.", alert(plans));
        AppTestSupport.answer(plans, R.id.positiveButton);
        AppTestSupport.idleUntil(() -> true);
        // After the delete only the signed Wheel alignment row is left, and all three of its texts
        // appear in the list.
        assertEquals("[Wheel alignment, Next Visit Date - Not Set, Signed. Learner:]", AppTestSupport.texts(list(plans)).toString());
        assertEquals(0, count("SELECT * FROM assessment_plans WHERE onefile_id = ?", "510"));
        // Deleting the plan leaves no rows in action_plan_forms either.
        assertEquals(0, count("SELECT * FROM action_plan_forms"));
    }

    /**
     * A plan made from the centre's template takes the template's title and its one task, and it
     * is saved with template_id 500.
     */
    @Test
    public void aNewPlanFromTheCentresTemplateGetsItsTitleAndTasks() {
        plans("assessor1", "Assessor1!");
        shadowOf(plans).clickMenuItem(R.id.menu_new);
        dialog(plans, "AssessmentPlanTypePickerFragment").getView().findViewById(R.id.assessmentFromTemplateButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertTrue(AppTestSupport.texts(list(plans)).contains("Routine checks plan"));
        // The template plan is added to the list but not opened, so the test taps the first row to
        // open it.
        list(plans).performItemClick(list(plans).getChildAt(0), 0, 0);
        AssessmentPlanEditorActivity editor = edit(AppTestSupport.nextStarted(plans));
        assertEquals("Routine checks plan", title(editor).getText().toString());
        assertEquals("1", text(editor, R.id.tasksTotal));
        // Choosing no visit skips the visit checks, which would otherwise ask for a location and
        // times before saving.
        editor.findViewById(R.id.novisit).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        assertEquals("Action Plan saved successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE title = ? AND template_id = ?", "Routine checks plan", "500"));
        // The join shows the template's task was copied into assessment_plan_tasks under the new
        // plan's _id.
        assertEquals(1, count("SELECT * FROM assessment_plan_tasks t JOIN assessment_plans p ON t.plan_id = p._id"
                + " WHERE p.template_id = ? AND t.description = ?", "500", "Observe the weekly vehicle checks"));
    }

    /**
     * A blank plan with a face-to-face visit saves both the plan and a tbl_visits row, linked
     * through mobileVisitID.
     */
    @Test
    public void aBlankPlansHeaderAndNewVisitAreSaved() {
        AssessmentPlanEditorActivity editor = newBlankPlan();
        title(editor).setText("Brake checks");
        ((EditText) editor.findViewById(R.id.locationText)).setText("City Garage");
        times(editor, 10, 0, 11, 30);
        ((Spinner) editor.findViewById(R.id.assessment_plan_outcomes_spinner)).setSelection(2);
        AppTestSupport.idleUntil(() -> true);
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        assertEquals("Action Plan saved successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE title = ? AND outcome_id = ?", "Brake checks", "3"));
        // The datFrom and datTo patterns match any date followed by the times set above, 10:00 and
        // 11:30.
        assertEquals(1, count("SELECT * FROM assessment_plans p JOIN tbl_visits v ON p.mobileVisitID = v._id"
                + " WHERE p.title = ? AND v.strLocation = ? AND v.visitTypeId = ? AND v.datFrom LIKE ? AND v.datTo LIKE ?",
                "Brake checks", "City Garage", "3", "% 10:00", "% 11:30"));
    }

    /**
     * Saving twice must change the visit row rather than add a second one.
     */
    @Test
    public void savingAPlansNewVisitAgainKeepsOneVisitWithTheNewTimes() {
        AssessmentPlanEditorActivity editor = newBlankPlan();
        title(editor).setText("Brake checks");
        ((EditText) editor.findViewById(R.id.locationText)).setText("City Garage");
        times(editor, 10, 0, 11, 30);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        times(editor, 12, 0, 13, 0);
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // After both saves exactly one visit row has visit_id 0, and the join below shows it holds
        // the second times, 12:00 to 13:00.
        assertEquals(1, count("SELECT * FROM tbl_visits WHERE visit_id = ?", "0"));
        assertEquals(1, count("SELECT * FROM assessment_plans p JOIN tbl_visits v ON p.mobileVisitID = v._id"
                + " WHERE p.title = ? AND v.datFrom LIKE ? AND v.datTo LIKE ?", "Brake checks", "% 12:00", "% 13:00"));
    }

    /**
     * Each rule is broken in turn, and the alert is dismissed with Cancel so the editor stays open
     * for the next attempt.
     */
    @Test
    public void aPlanNeedsATitleAndAFaceToFaceVisitALocationAndTimesInTheDay() {
        AssessmentPlanEditorActivity editor = newBlankPlan();
        // A title of a single space counts as empty.
        title(editor).setText(" ");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("This Action Plan must have a title before it can be saved.", alert(editor));
        AppTestSupport.answer(editor, R.id.cancelButton);

        title(editor).setText("Brake checks");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("A face-to-face visit must have a location before it can be saved.", alert(editor));
        AppTestSupport.answer(editor, R.id.cancelButton);

        ((EditText) editor.findViewById(R.id.locationText)).setText("City Garage");
        // A start of 7:30 is before 8:00, so this is refused even though the end, 9:00, lies
        // inside the day.
        times(editor, 7, 30, 9, 0);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("The start and end time both need to be between 8:00 and 20:45", alert(editor));
        AppTestSupport.answer(editor, R.id.cancelButton);
        // Here the start, 19:00, is allowed but the end, 20:50, is five minutes past the 20:45
        // limit.
        times(editor, 19, 0, 20, 50);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("The start and end time both need to be between 8:00 and 20:45", alert(editor));
        AppTestSupport.answer(editor, R.id.cancelButton);
        // Both times are inside the day, but 11:00 to 10:00 runs backwards, which gets its own
        // message.
        times(editor, 11, 0, 10, 0);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("The start time must be earlier than the end time.", alert(editor));
        AppTestSupport.answer(editor, R.id.cancelButton);
        // None of the refused saves wrote a row.
        assertEquals(0, count("SELECT * FROM assessment_plans WHERE title = ?", "Brake checks"));

        // Leaving an unsaved editor asks whether to save rather than dropping the changes.
        editor.onBackPressed();
        assertEquals("Do you want to save this Action Plan?", alert(editor));
    }

    /**
     * Tasks and future planned assessments are edited in the same dialogs but saved with different
     * type_id values, 1 and 2.
     */
    @Test
    public void tasksAndFuturePlannedAssessmentsAreAddedEditedAndSavedWithThePlan() {
        AssessmentPlanEditorActivity editor = open(plans("assessor1", "Assessor1!"), "Vehicle checks");
        ((View) editor.findViewById(R.id.tasksTotal).getParent()).performClick();
        View tasks = dialog(editor, "AddFeedbackFragment").getView();
        assertTrue(AppTestSupport.texts(tasks).contains("Observe the weekly vehicle checks"));
        tasks.findViewById(R.id.new_log_button).performClick();
        View task = dialog(editor, "AddTaskFragment").getView();
        assertEquals("New task", ((TextView) task.findViewById(R.id.assessmentFeedbackTitle)).getText().toString());
        // Completing a task with no description is refused and the task dialog stays open.
        task.findViewById(R.id.completeButton).performClick();
        assertEquals("Please enter a description for your task.", alert(editor));
        AppTestSupport.answer(editor, R.id.positiveButton);
        describe(editor, task, "Check the oil level");
        // A task may also carry a primary assessment method and selected units, both saved with it
        // below.
        task.findViewById(R.id.setAssessmentLayout).performClick();
        clickRow((ListView) dialog(editor, "SelectPrimaryMethodFragment").getView().findViewById(R.id.select_assessment_method_list), "Observation");
        task.findViewById(R.id.unitsElementsLayout).performClick();
        View units = dialog(editor, "SelectUnitsElementsFragment").getView();
        clickRow((ListView) units.findViewById(R.id.listView1), "[U2] Routine vehicle maintenance");
        units.findViewById(R.id.donePickingButton).performClick();
        assertEquals("1 selected", ((TextView) task.findViewById(R.id.units_outcomes_selected)).getText().toString());
        task.findViewById(R.id.completeButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        // Tapping an existing task reopens the same dialog titled Edit task, and the edit replaces
        // the description instead of adding a task.
        clickRow((ListView) tasks.findViewById(R.id.log_list_holder), "Observe the weekly vehicle checks");
        task = dialog(editor, "AddTaskFragment").getView();
        assertEquals("Edit task", ((TextView) task.findViewById(R.id.assessmentFeedbackTitle)).getText().toString());
        describe(editor, task, "Observe the weekly tyre checks");
        task.findViewById(R.id.completeButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        tasks.findViewById(R.id.acceptButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        // The one existing task plus the new one gives 2.
        assertEquals("2", text(editor, R.id.tasksTotal));

        editor.findViewById(R.id.futurePlannedAssessmentLayout).performClick();
        View future = dialog(editor, "AddFeedbackFragment").getView();
        future.findViewById(R.id.new_log_button).performClick();
        task = dialog(editor, "AddTaskFragment").getView();
        describe(editor, task, "Observe a brake check");
        task.findViewById(R.id.completeButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        future.findViewById(R.id.acceptButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertEquals("1", text(editor, R.id.futurePlannedAssessmentTotal));
        editor.findViewById(R.id.novisit).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // The edited task's new description is saved under type_id 1.
        assertEquals(1, count("SELECT * FROM assessment_plan_tasks WHERE type_id = ? AND description = ?", "1", "Observe the weekly tyre checks"));
        // The new task stores its chosen method and units; unit_ids holds the selected id followed
        // by a space.
        assertEquals(1, count("SELECT * FROM assessment_plan_tasks WHERE type_id = ? AND description = ?"
                + " AND primary_assessment_method = ? AND unit_ids = ?", "1", "Check the oil level", "5", "61 "));
        // The item added from the future planned assessment dialog is stored under type_id 2.
        assertEquals(1, count("SELECT * FROM assessment_plan_tasks WHERE type_id = ? AND description = ?", "2", "Observe a brake check"));
    }

    /**
     * A task's method list leaves out Product evidence, which only a future planned assessment
     * offers.
     */
    @Test
    public void onlyAFuturePlannedAssessmentOffersTheQuestionMethods() {
        AssessmentPlanEditorActivity editor = open(plans("assessor1", "Assessor1!"), "Vehicle checks");
        ((View) editor.findViewById(R.id.tasksTotal).getParent()).performClick();
        dialog(editor, "AddFeedbackFragment").getView().findViewById(R.id.new_log_button).performClick();
        dialog(editor, "AddTaskFragment").getView().findViewById(R.id.setAssessmentLayout).performClick();
        assertEquals("[Observation, Witness testimony]", AppTestSupport.texts(dialog(editor, "SelectPrimaryMethodFragment").getView()
                .findViewById(R.id.select_assessment_method_list)).toString());
        // The three stacked dialogs are dismissed from the top down so the future planned
        // assessment row can be tapped on the bare editor.
        for (String tag : new String[] {"SelectPrimaryMethodFragment", "AddTaskFragment", "AddFeedbackFragment"}) {
            ((DialogFragment) dialog(editor, tag)).dismiss();
            AppTestSupport.idleUntil(() -> true);
        }

        editor.findViewById(R.id.futurePlannedAssessmentLayout).performClick();
        dialog(editor, "AddFeedbackFragment").getView().findViewById(R.id.new_log_button).performClick();
        dialog(editor, "AddTaskFragment").getView().findViewById(R.id.setAssessmentLayout).performClick();
        assertEquals("[Observation, Product evidence, Witness testimony]", AppTestSupport.texts(dialog(editor,
                "SelectPrimaryMethodFragment").getView().findViewById(R.id.select_assessment_method_list)).toString());
    }

    /**
     * The feedback rows read Completed when they hold text and None when empty, and an empty entry
     * is saved as an empty string.
     */
    @Test
    public void feedbackAndIssuesArisingAreShownAsCompletedAndSaved() {
        AssessmentPlanEditorActivity editor = open(plans("assessor1", "Assessor1!"), "Vehicle checks");
        // The opened plan already has issues arising text; the dialog below shows it before it is
        // cleared.
        assertEquals("Completed", text(editor, R.id.issuesArrisingFeedbackFoundText));
        editor.findViewById(R.id.assessorFeedbackFoundText).performClick();
        View feedback = dialog(editor, "AddFeedbackFragment").getView();
        assertEquals("Assessor Feedback", ((TextView) feedback.findViewById(R.id.new_assessment_step3_title)).getText().toString());
        ((EditText) feedback.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text)).setText("Good tyre checks.");
        // Saving the feedback dialog marks the row Completed straight away.
        feedback.findViewById(R.id.saveButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertEquals("Completed", text(editor, R.id.assessorFeedbackFoundText));
        editor.findViewById(R.id.issuesArrisingFeedbackFoundText).performClick();
        feedback = dialog(editor, "AddFeedbackFragment").getView();
        assertEquals("Needs practice on tyre checks.", ((EditText) feedback.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text)).getText().toString());
        ((EditText) feedback.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text)).setText("");
        feedback.findViewById(R.id.saveButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertEquals("None", text(editor, R.id.issuesArrisingFeedbackFoundText));
        editor.findViewById(R.id.novisit).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // Both feedback values are checked in one query: the new assessor text and the emptied
        // issues arising.
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE assessor_feedback = ? AND issues_arising = ?", "Good tyre checks.", ""));
    }

    /**
     * Evidence known only online is downloaded on request from the attach list, and it is linked
     * to the plan when saved.
     */
    @Test
    public void evidenceIsAttachedAndAFileOnlyOnlineIsDownloaded() {
        AssessmentPlanEditorActivity editor = open(plans("assessor1", "Assessor1!"), "Vehicle checks");
        ((View) editor.findViewById(R.id.evidence_attached_total).getParent()).performClick();
        View attach = dialog(editor, "AttachEvidenceFragment").getView();
        ListView evidence = (ListView) attach.findViewById(R.id.new_assessment_eveidence_select_list);
        clickRow(evidence, "Workshop risk assessment");
        // The evidence row is long-pressed after being ticked; it is the list's first row.
        longPress(evidence, 0);
        assertEquals("This file does not exist on Nomad, do you want to download it from OneFile?", alert(editor));
        AppTestSupport.answer(editor, R.id.positiveButton);
        // The download runs behind loginInfoSyncFragment, so the test waits for that fragment to
        // go before checking the file.
        AppTestSupport.idleUntil(() -> editor.getSupportFragmentManager().findFragmentByTag("loginInfoSyncFragment") == null);
        assertTrue(new File(((AppStorage) editor.getApplication()).storageDirectory, "OneFile_Evidence_1.0.txt").exists());
        attach.findViewById(R.id.acceptButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertEquals("1", text(editor, R.id.evidence_attached_total));
        editor.findViewById(R.id.novisit).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // The link row joins to the evidence whose onefileID is 701.
        assertEquals(1, count("SELECT * FROM assessment_plan_evidence a JOIN evidence e ON a.evidence_id = e._id WHERE e.onefileID = ?", "701"));
    }

    /**
     * Every kind of field on the plan's form is filled, and the saved log XML is compared whole,
     * so any change to its attributes or element order fails this test.
     */
    @Test
    public void everyFormFieldIsFilledAndSavedInThePlansLog() throws Exception {
        AssessmentPlanEditorActivity editor = open(plans("assessor1", "Assessor1!"), "Vehicle checks");
        type(editor, "Registration", "AB12 CDE");
        type(editor, "Mileage", "42000");
        type(editor, "Notes", "All fluids topped up.");
        Spinner result = find(field(editor, "Result"), Spinner.class);
        // Position 1 of the Result drop-down is Pass; position 0 is the placeholder, which stays
        // unchosen.
        assertEquals("Pass", ((TextView) result.getAdapter().getView(1, null, result).findViewById(R.id.drop_down_title)).getText().toString());
        result.setSelection(1);
        tap(field(editor, "Date of check"));
        View date = dialog(editor, "datePicker").getView();
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(2025, 2, 14);
        date.findViewById(R.id.done).performClick();
        // A ticked checkbox is written to the log as True.
        find(field(editor, "Tools returned"), CheckBox.class).performClick();
        // The form's instruction text is loaded into the WebView rather than a TextView.
        assertEquals("Record each check on the day.", shadowOf(find(editor.findViewById(R.id.content), WebView.class))
                .getLastLoadDataWithBaseURL().data);
        tap(field(editor, "Tyres"));
        // Entries typed into a table row are kept even though the row dialog is cancelled: the log
        // has both cells as columns 1 and 2 of Row 1.
        DialogFragment table = (DialogFragment) dialog(editor, "fragment_edit_name");
        List<EditText> cells = finds(table.getView().findViewById(R.id.table_content), EditText.class);
        cells.get(0).setText("Front left");
        cells.get(1).setText("32");
        table.getDialog().cancel();
        ((DialogFragment) dialog(editor, "tableSessionFragment")).dismiss();
        AppTestSupport.idleUntil(() -> true);
        tap(field(editor, "Photos"));
        // The photo field adds an instance through the same import path used for plan evidence.
        dialog(editor, "tableSessionFragment").getView().findViewById(R.id.add_instance_button).performClick();
        importFile(editor, "brakes.txt");
        assertTrue(AppTestSupport.texts(dialog(editor, "tableSessionFragment").getView()).contains("brakes.txt"));
        ((DialogFragment) dialog(editor, "tableSessionFragment")).dismiss();
        AppTestSupport.idleUntil(() -> true);
        assertEquals("1", ((TextView) field(editor, "Tyres").findViewById(R.id.tableCounter)).getText().toString());
        assertEquals("14 March 2025", ((TextView) field(editor, "Date of check").findViewById(R.id.date_display)).getText().toString());
        editor.findViewById(R.id.novisit).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        try (Cursor log = OneFileDbAdapter.getInstance(login).getDB().rawQuery("SELECT logXML FROM logs WHERE form_id = ?",
                new String[] {"805"})) {
            assertTrue(log.moveToFirst());
            // The table field has no DataID on the Field element, only on its columns, and the
            // photo is stored as its name and extension split at the dot.
            assertEquals("<Log ActionPlanID=\"510\" FormID=\"805\" Name=\"1.805\" TypeID=\"7\"><Sections><Section ID=\"1\"><Fields>"
                    + "<Field DataID=\"0\" ID=\"1\"><Data>AB12 CDE</Data></Field><Field DataID=\"0\" ID=\"2\"><Data>42000</Data></Field>"
                    + "<Field DataID=\"0\" ID=\"3\"><Data>All fluids topped up.</Data></Field>"
                    + "<Field DataID=\"0\" ID=\"4\"><Data>14/3/2025</Data></Field>"
                    + "<Field DataID=\"0\" ID=\"5\"><Data><Items><Item>Pass</Item></Items></Data></Field>"
                    + "<Field DataID=\"0\" ID=\"6\"><Data>True</Data></Field><Field ID=\"8\"><Columns>"
                    + "<Column DataID=\"0\" ID=\"1\" Row=\"1\"><Data>Front left</Data></Column>"
                    + "<Column DataID=\"0\" ID=\"2\" Row=\"1\"><Data>32</Data></Column></Columns></Field>"
                    + "<Field DataID=\"0\" ID=\"9\"><Data><Items><Item><Name>brakes</Name><ID>2</ID><Extension>txt</Extension></Item></Items>"
                    + "</Data></Field></Fields></Section></Sections></Log>", log.getString(0));
        }
        // Reopening the plan from the list reads the saved log back into the form.
        editor = open(plans, "Vehicle checks");
        assertEquals("AB12 CDE", find(field(editor, "Registration"), EditText.class).getText().toString());
    }

    /**
     * Each field's rule popup tells its rule, and signing is refused while a required field is
     * empty.
     */
    @Test
    public void theFormsRequiredFieldsTellTheirRulesAndBlockSigning() {
        AssessmentPlanEditorActivity editor = open(plans("assessor1", "Assessor1!"), "Vehicle checks");
        assertEquals("Must be between 2 and 8 characters long", rule(editor, "Registration"));
        assertEquals("Must be at least 3 characters long", rule(editor, "Mileage"));
        assertEquals("Must be less than 200 characters long", rule(editor, "Notes"));
        assertEquals("Mandatory field", rule(editor, "Result"));
        editor.findViewById(R.id.novisit).performClick();
        // No visit is chosen first, so the refusal can only come from the form's required fields.
        editor.findViewById(R.id.signAsAssessor).performClick();
        assertEquals("Please complete all the required fields before signing.", alert(editor));
    }

    /**
     * After the editor is recreated, as on rotation, the text dialog does not come back but the
     * field's text does.
     */
    @Test
    public void theTextDialogRebuiltOnRotationClosesAndTheFieldKeepsItsText() {
        AssessmentPlanEditorActivity editor = open(plans("assessor1", "Assessor1!"), "Vehicle checks");
        type(editor, "Notes", "All fluids topped up.");
        field(editor, "Notes").findViewById(R.id.openTextViewFragment).performClick();
        // This only waits until the dialog is shown, so that it exists before the recreate.
        dialog(editor, "DisplayTextFragment");
        // recreate() replaces the activity, so the new instance is used from here on.
        editor = editing.recreate().get();
        AppTestSupport.idleUntil(() -> true);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("DisplayTextFragment"));
        assertEquals("All fluids topped up.", find(field(editor, "Notes"), EditText.class).getText().toString());
    }

    @Test
    public void theListBoxDialogRebuiltOnRotationCloses() throws Exception {
        AssessmentPlanEditorActivity editor = open(plans("assessor1", "Assessor1!"), "Vehicle checks");
        // A type 4 control's button opens the tableSessionFragment dialog.
        find(multiChoice(editor, "4", null).getView(), Button.class).performClick();
        dialog(editor, "tableSessionFragment");
        editor = editing.recreate().get();
        AppTestSupport.idleUntil(() -> true);
        // Like the text dialog, the list dialog is not restored after the recreate.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("tableSessionFragment"));
    }

    /**
     * A radio field restored with Pass keeps only Fail after Fail is tapped; the saved text runs
     * choices together, so a kept Pass would read PassFail.
     */
    @Test
    public void aRestoredRadioChoiceIsDroppedWhenAnotherIsPicked() throws Exception {
        MultiChoiceItem radio = multiChoice(login, "3", "Pass");
        finds(radio.getView(), RadioButton.class).get(1).performClick();
        radio.saveData();
        assertEquals("Fail", saved(radio));
    }

    /**
     * Selecting the placeholder at position 0 of a drop-down with no saved choice leaves the item
     * equal to its copy from before.
     */
    @Test
    public void aDropDownLeftAtItsPlaceholderIsUnchangedAndLeavesAnotherFieldsChoice() throws Exception {
        MultiChoiceItem unpicked = multiChoice(login, "1", null);
        // The copy constructor takes the snapshot that the item is compared against after
        // saveData.
        MultiChoiceItem snapshot = new MultiChoiceItem(unpicked);
        Spinner spinner = find(unpicked.getView(), Spinner.class);
        // The listener is called directly because setSelection(0) on a spinner already at 0 may
        // not fire it.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        unpicked.saveData();
        assertTrue(unpicked.equals(snapshot));

        MultiChoiceItem picked = multiChoice(login, "1", "Pass");
        // The field built with Pass is not equal to the unpicked one, and the placeholder save
        // above does not affect it.
        assertFalse(unpicked.equals(picked));
        picked.saveData();
        assertEquals("Pass", saved(picked));
    }

    /**
     * The learner's signature is refused until the assessor has signed; signing locks the plan and
     * marks it for upload.
     */
    @Test
    public void theLearnerSignsOnlyAfterTheAssessorAndTheSignedPlanIsLockedAndUploadReady() {
        AssessmentPlanEditorActivity editor = newBlankPlan();
        title(editor).setText("Brake checks");
        editor.findViewById(R.id.novisit).performClick();
        editor.findViewById(R.id.signAsLearner).performClick();
        assertEquals("The assessor has to sign first before the learner is permitted to sign.", alert(editor));
        AppTestSupport.answer(editor, R.id.cancelButton);
        sign(editor, R.id.signAsAssessor);
        assertEquals("Action Plan signed and saved.", ShadowToast.getTextOfLatestToast());
        // Once the assessor signs, the menu offers Unlock and the title can no longer be edited.
        assertTrue(shown(editor).contains("Unlock"));
        assertTrue(!title(editor).isEnabled());
        sign(editor, R.id.signAsLearner);

        // Both signature dates and images must be stored, and sync must be 1, for the row to
        // match.
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE title = ? AND sync = ? AND assessor_sign_date != ?"
                + " AND assessor_signature != ? AND learner_sign_date != ? AND learner_signature != ?", "Brake checks", "1", "", "", "", ""));
    }

    /**
     * Unlocking a signed plan clears its signatures and makes the form editable again.
     */
    @Test
    public void unlockingASignedPlanRemovesItsSignatures() {
        AssessmentPlanEditorActivity editor = open(plans("assessor1", "Assessor1!"), "Wheel alignment");
        assertTrue(!title(editor).isEnabled());
        shadowOf(editor).clickMenuItem(R.id.menu_unlock);
        assertEquals("Are you sure you want to unlock this Action Plan? This will remove all signatures.", alert(editor));
        AppTestSupport.answer(editor, R.id.positiveButton);

        assertEquals("Action Plan unlocked and ready for edit.", ShadowToast.getTextOfLatestToast());
        assertTrue(title(editor).isEnabled());
        // An empty assessor_sign_date shows the signature was removed from the saved row.
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE onefile_id = ? AND assessor_sign_date = ?", "511", ""));
    }

    /**
     * A learner can reject a signed plan; the reason is stored, the assessor's signature is
     * cleared and the plan is marked for upload.
     */
    @Test
    public void aLearnerRejectsASignedPlanWithAReason() {
        AssessmentPlanEditorActivity editor = open(plans("learner1", "Learner1!"), "Wheel alignment");
        assertTrue(shown(editor).contains("Reject Action Plan"));
        shadowOf(editor).clickMenuItem(R.id.menu_reject);
        View reject = dialog(editor, "rejectPlan").getView();
        // The dialog title starts with the learner's name followed by Reject Plan?.
        assertEquals("Bob Jones: Reject Plan?", ((TextView) reject.findViewById(R.id.Title)).getText().toString());
        ((EditText) reject.findViewById(R.id.reject_reason)).setText("The date clashes with college.");
        reject.findViewById(R.id.rejectButton).performClick();
        AppTestSupport.idleUntil(() -> true);

        assertEquals(1, count("SELECT * FROM assessment_plans WHERE onefile_id = ? AND sync = ? AND assessor_sign_date = ?"
                + " AND learner_feedback = ?", "511", "1", "", "The date clashes with college."));
    }

    /**
     * A new upload-ready plan with newly imported evidence is sent by the dashboard's sync and
     * then comes back from the server.
     */
    @Test
    public void theSyncUploadsAnUploadReadyPlanWithItsNewEvidenceAndDownloadsItBack() throws Exception {
        AssessmentPlanEditorActivity editor = newBlankPlan();
        title(editor).setText("Brake checks");
        editor.findViewById(R.id.novisit).performClick();
        ((View) editor.findViewById(R.id.evidence_attached_total).getParent()).performClick();
        dialog(editor, "AttachEvidenceFragment").getView().findViewById(R.id.addEvidenceButton).performClick();
        importFile(editor, "brakes.txt");
        dialog(editor, "AttachEvidenceFragment").getView().findViewById(R.id.acceptButton).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertEquals("1", text(editor, R.id.evidence_attached_total));
        editor.findViewById(R.id.onlineReady).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE title = ? AND sync = ?", "Brake checks", "1"));

        // Going back from the plans list starts the dashboard, which is opened from that intent.
        plans.onBackPressed();
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.nextStarted(plans));
        View options = AppTestSupport.syncOptions(dashboard);
        // The upload toggle is enabled because a plan is waiting with sync 1.
        assertTrue(options.findViewById(R.id.uploadTB).isEnabled());
        options.findViewById(R.id.syncButton).performClick();
        assertTrue(AppTestSupport.texts(AppTestSupport.syncEnded(dashboard).getView()).contains("Sync finished"));

        // The plan is not duplicated: the row downloaded back replaces the local one.
        assertEquals(1, count("SELECT * FROM assessment_plans WHERE title = ?", "Brake checks"));
        // After the sync the plan and its evidence carry server ids above 511 and the plan's sync
        // is back to 0.
        assertEquals(1, count("SELECT * FROM assessment_plans p JOIN assessment_plan_evidence a ON a.plan_id = p._id"
                + " JOIN evidence e ON e._id = a.evidence_id WHERE p.title = ? AND p.onefile_id > ?"
                + " AND p.sync = ? AND e.fileTitle = ? AND e.onefileID > ?", "Brake checks", "511", "0", "brakes", "511"));
    }

    /** Logs in, syncs and opens the dashboard's plans row. */
    private AssessmentPlansActivity plans(String username, String password) {
        // Every test that calls this logs in again, so the list shows that user's plans after a
        // full sync.
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, username, password);
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, 2, 2);
        // Stored in the field so later steps and other helpers reach the same list.
        plans = AppTestSupport.open(AppTestSupport.nextStarted(dashboard));
        return plans;
    }

    /**
     * Opens the type picker from the New menu and chooses a blank plan, signed in as assessor1.
     */
    private AssessmentPlanEditorActivity newBlankPlan() {
        plans("assessor1", "Assessor1!");
        shadowOf(plans).clickMenuItem(R.id.menu_new);
        dialog(plans, "AssessmentPlanTypePickerFragment").getView().findViewById(R.id.blankAssessmentButton).performClick();
        return edit(AppTestSupport.nextStarted(plans));
    }

    /**
     * Returns the editor the list row starts; the row must be visible on screen, because row()
     * only searches laid-out children.
     */
    private AssessmentPlanEditorActivity open(AssessmentPlansActivity plans, String title) {
        clickRow(list(plans), title);
        return edit(AppTestSupport.nextStarted(plans));
    }

    /** Opens the editor the intent names, kept to be paused and resumed as Android would. */
    private AssessmentPlanEditorActivity edit(Intent intent) {
        // setup() takes the activity through create, start, post-create and resume, so the editor
        // is visible and resumed on return.
        editing = Robolectric.buildActivity(AssessmentPlanEditorActivity.class, intent).setup();
        return editing.get();
    }

    /**
     * Imports a file from external storage through the new-evidence dialog the editor shows: Other,
     * the file browser, the save screen, then back to the editor.
     */
    private void importFile(AssessmentPlanEditorActivity editor, String name) throws Exception {
        // External storage is mounted and the file is written first, so the file browser can list
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), "Pads at 6 mm.".getBytes());
        dialog(editor, "NewEvidenceFragment").getView().findViewById(R.id.new_other_button).performClick();
        dialog(editor, "NewEvidenceFragment").getView().findViewById(R.id.new_other_button).performClick();
        // The result intent is taken so the browser's answer can be sent back to the editor below.
        Intent browse = shadowOf(editor).getNextStartedActivityForResult().intent;
        FileBrowserActivity browser = AppTestSupport.open(browse);
        // Every row whose item equals the name is clicked; one match is expected.
        for (int i = 0; i < browser.getListView().getCount(); i++) {
            if (browser.getListView().getItemAtPosition(i).equals(name)) {
                browser.getListView().performItemClick(null, i, i);
            }
        }
        // Sends the browser's result code and intent back to the editor as if the browser had
        // finished.
        shadowOf(editor).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        SaveEvidenceActivity save = AppTestSupport.open(AppTestSupport.nextStarted(editor));
        save.findViewById(R.id.saveButton).performClick();
        // Saving ends the save screen; the test waits until it is finishing before going back.
        AppTestSupport.idleUntil(save::isFinishing);
        // Pausing and resuming runs the editor's return path, which shows the new evidence in the
        // open dialog.
        editing.pause().resume();
        AppTestSupport.idleUntil(() -> true);
    }

    /**
     * A Result field of the control type on the screen, Pass or Fail, built as a form builds it,
     * with the saved choice if one is given.
     */
    private static MultiChoiceItem multiChoice(FragmentActivity screen, String type, String choice) throws Exception {
        // With no choice given, this string contains the text null but is never passed; null goes
        // to the factory instead.
        Element log = element("<Fields><Field ID=\"5\" DataID=\"0\"><Data><Items><Item>" + choice + "</Item></Items></Data></Field></Fields>");
        // The field definition is Mandatory with Pass and Fail items, and the Type attribute picks
        // the control that is built.
        return (MultiChoiceItem) FormControlFactory.createFormControl(screen, element("<Field ID=\"5\" TypeID=\"4\" Text=\"Result\">"
                + "<Properties Mandatory=\"1\" Type=\"" + type + "\"/><Items><Item Value=\"Pass\">Pass</Item>"
                + "<Item Value=\"Fail\">Fail</Item></Items></Field>"), 5, 1, 805, choice == null ? null : log.getElementsByTagName("Field"), 6);
    }

    /**
     * Parses the string and returns its root element; malformed XML throws.
     */
    private static Element element(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getDocumentElement();
    }

    /** The choices the field would write to its log, run together. */
    private static String saved(MultiChoiceItem field) throws Exception {
        // The field's data is written into a new empty document, and getTextContent joins every
        // Item's text with nothing between them.
        return field.getDataAsXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()).getTextContent();
    }

    /**
     * The list of draft plans on the plans screen.
     */
    private static ListView list(AssessmentPlansActivity plans) {
        return (ListView) plans.findViewById(R.id.draft_assessments_list);
    }

    /** The texts the screen shows, its action bar's included. */
    private static List<String> shown(FragmentActivity screen) {
        // Waits first so the action bar's menu items have been laid out before the decor view is
        // read.
        AppTestSupport.idleUntil(() -> true);
        return AppTestSupport.texts(screen.getWindow().getDecorView());
    }

    private static EditText title(AssessmentPlanEditorActivity editor) {
        return (EditText) editor.findViewById(R.id.assessmentPlanTitle);
    }

    private static String text(FragmentActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the visit's start and end pickers; minutes are set separately from hours, so each pair
     * must be given in full.
     */
    private static void times(AssessmentPlanEditorActivity editor, int fromHour, int fromMinute, int toHour, int toMinute) {
        TimePicker from = (TimePicker) editor.findViewById(R.id.timePicker1);
        TimePicker to = (TimePicker) editor.findViewById(R.id.timePicker2);
        from.setHour(fromHour);
        from.setMinute(fromMinute);
        to.setHour(toHour);
        to.setMinute(toMinute);
    }

    /** Types the task's description in its dialog. */
    private static void describe(AssessmentPlanEditorActivity editor, View task, String description) {
        // The description editor reuses the AddFeedbackFragment tag; findFragmentByTag returns the
        // last added fragment with that tag, so the dialog found is the description one.
        task.findViewById(R.id.addDescLayout).performClick();
        View text = dialog(editor, "AddFeedbackFragment").getView();
        ((EditText) text.findViewById(R.id.assessment_wizard_step6_supporting_evidence_text)).setText(description);
        // Saving closes the description dialog and returns to the task dialog passed in.
        text.findViewById(R.id.saveButton).performClick();
        AppTestSupport.idleUntil(() -> true);
    }

    /** The position of the list's row that shows the text. */
    private static int row(ListView list, String text) {
        AppTestSupport.idleUntil(() -> true);
        // Only laid-out children are searched, so the position matches the adapter position only
        // while the list is scrolled to the top.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        // The miss reports every text the list shows, to help find the row that should have
        // matched.
        throw new AssertionError(text + " not in " + AppTestSupport.texts(list));
    }

    /** Taps the list's row that shows the text. */
    private static void clickRow(ListView list, String text) {
        int row = row(list, text);
        // The row's view, position and adapter id are passed as a real tap would pass them.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        AppTestSupport.idleUntil(() -> true);
    }

    /** The view of the form field with the title. */
    private static View field(AssessmentPlanEditorActivity editor, String title) {
        // Only direct children of the form's content are searched, and a child without a title
        // view is skipped.
        ViewGroup content = (ViewGroup) editor.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView fieldTitle = (TextView) content.getChildAt(i).findViewById(R.id.fieldTitleView);
            if (fieldTitle != null && fieldTitle.getText().toString().equals(title)) {
                return content.getChildAt(i);
            }
        }
        // Fails with the title when no field on the form has it.
        throw new AssertionError(title);
    }

    private static void type(AssessmentPlanEditorActivity editor, String title, String text) {
        find(field(editor, title), EditText.class).setText(text);
    }

    /** Taps the field's button. */
    private static void tap(View field) {
        // Taps the first view with a click listener, in depth-first order with the field itself
        // first; nothing is tapped if none has one.
        for (View view : finds(field, View.class)) {
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
    }

    /** The rule a required field's tick shows when tapped. */
    private static String rule(AssessmentPlanEditorActivity editor, String title) {
        // Tapping the validation icon shows the rule in a popup window, and the text is read from
        // the latest one.
        field(editor, title).findViewById(R.id.validationImageView).performClick();
        return ((TextView) shadowOf(editor.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.text)).getText().toString();
    }

    /**
     * Throws IndexOutOfBoundsException when no view of the type is under root.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        return finds(root, type).get(0);
    }

    /** The views of the type under root, in layout order. */
    private static <T extends View> List<T> finds(View root, Class<T> type) {
        // Walks depth first, adding root before its children, so views are listed in layout order.
        List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(finds(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Taps the signing row, draws a stroke on the pad, signs and confirms. */
    private static void sign(AssessmentPlanEditorActivity editor, int row) {
        editor.findViewById(row).performClick();
        View pad = dialog(editor, "SignatureFragment").getView();
        // The drawing view is the last child of the signature layout.
        ViewGroup base = (ViewGroup) pad.findViewById(R.id.sigLayout);
        View signature = base.getChildAt(base.getChildCount() - 1);
        long time = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp, drawing a stroke from (10, 10) to (80, 40) so the
        // pad is not empty.
        signature.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 80, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 80, 40, 0));
        // button1 saves the signature, which first asks for confirmation.
        pad.findViewById(R.id.button1).performClick();
        assertEquals("Are you sure that you want to save and proceed with this signature?", alert(editor));
        AppTestSupport.answer(editor, R.id.positiveButton);
    }

    private static void longPress(ListView list, int row) {
        // Calls the long-click listener directly with the row as both position and id; the row
        // must be laid out for getChildAt to find it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        AppTestSupport.idleUntil(() -> true);
    }

    /** Waits for the dialog the screen shows under the tag. */
    private static Fragment dialog(FragmentActivity screen, String tag) {
        // Waits until the fragment's view is created too, since callers use getView() at once.
        AppTestSupport.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null
                && screen.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The message of the alert the screen shows, once it shows. */
    private static String alert(FragmentActivity screen) {
        // Returns only once an alert is showing, so a caller need not wait after the action that
        // raises it.
        AppTestSupport.idleUntil(() -> AppTestSupport.alertMessage(screen) != null);
        return AppTestSupport.alertMessage(screen);
    }


    /**
     * Counts the rows the query returns, with the args bound in order to its placeholders.
     */
    private int count(String query, String... args) {
        // The cursor is closed by try-with-resources once it has been counted.
        try (Cursor cursor = OneFileDbAdapter.getInstance(login).getDB().rawQuery(query, args)) {
            return cursor.getCount();
        }
    }
}
