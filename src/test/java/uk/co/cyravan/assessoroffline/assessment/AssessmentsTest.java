/*
 * Exercises the dashboard learner's assessments end to end. It covers listing drafts and
 * upload-ready ones; starting them blank, from a template or from a plan; setting methods,
 * criteria, evidence, notes, feedback and written answers; signing, finishing online, moving back
 * to drafts, deleting, and uploading through a sync. Most tests log in and sync first, so the
 * database holds the server's drafts, templates and centre settings. Dialogs are found by their
 * fragment tags and rows by their shown text. Results are read straight from the app's SQLite
 * tables through row and column, which render values as a bracketed list so a whole row compares
 * as one string.
 */
package uk.co.cyravan.assessoroffline.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.ServerTestBase;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.preview.AssessmentPreview;
import uk.co.cyravan.assessoroffline.assessment.preview.PreviewCriteria;
import uk.co.cyravan.assessoroffline.assessment.writtenQuestions.WrittenQuestionsActivity;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/**
 * The dashboard learner's assessments, from the data a sync with the stand-in server brought,
 * and their upload.
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentsTest extends ServerTestBase {


    @Test
    public void theListsShowDraftsAndUploadReadyAssessments() {
        // Without a sync the database holds no assessments for the learner, so the drafts tab
        // shows its empty message.
        LearnerDashboard dashboard = AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!"));
        AssessmentsActivity list = assessments(dashboard);
        // The list is titled with the learner's initial and surname.
        assertEquals("Assessments: B. Jones", list.getTitle().toString());
        assertTrue(shown(list).contains("No Assessments found"));

        // Logs in again on the same login screen, this time syncing, and reopens the list from the
        // new dashboard.
        dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        List<String> drafts = shown(assessments(dashboard));
        assertTrue(drafts.toString(), drafts.containsAll(Arrays.asList("Protective equipment observation",
                "Observation (12 March 2025)", "Workshop safety questions")));
        // Switches the list to the upload-ready tab, where nothing is ready yet.
        assessments(dashboard).findViewById(R.id.uploadReady_button).performClick();
        // The list opens again on the tab last chosen
        assertTrue(shown(assessments(dashboard)).contains("None ready for upload"));
    }

    @Test
    public void aBlankAssessmentIsSavedAsADraftWithItsDetails() {
        AssessmentEditorActivity editor = newBlank(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        title(editor, "Brake check");
        ((EditText) editor.findViewById(R.id.setTimeText)).setText("45");
        ((EditText) editor.findViewById(R.id.setTravelTimeText)).setText("30");
        ((Spinner) editor.findViewById(R.id.assessment_wizard_step7_spinner)).setSelection(2);
        editor.findViewById(R.id.setDateHolder).performClick();
        DatePickerDialog date = (DatePickerDialog) dialog(editor, "datePicker").getDialog();
        // DatePicker months count from zero, so month 2 is the third month of the year.
        date.updateDate(2025, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle pass lets the date dialog's result reach the editor's label.
        AppTestSupport.idleUntil(() -> true);
        assertEquals("5 March 2025", text(editor, R.id.setDateText));
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Saving reports through a toast rather than an alert.
        assertEquals("Assessment saved successfully", ShadowToast.getTextOfLatestToast());

        // The stored date has no leading zero on the day, unlike the dd/MM/yyyy form a template
        // draft gets below, and a new draft gets the sync state draft.
        assertEquals("[Brake check, 45, 30, 3, 5/03/2025, draft]", row("SELECT Title, AssessmentTime, TravelTime,"
                + " VisitType, AssessmentDate, sync FROM assessments WHERE Title = ?", "Brake check"));
        // With the draft just saved, back closes the editor with no prompt.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aDraftNeedsATitleAndBackWithChangesAsksToSave() {
        AssessmentEditorActivity editor = newBlank(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        // Saving with an empty title is refused with an alert, and cancel only closes that alert.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("An Assessment must have a title before it can be saved.", AppTestSupport.answer(editor, R.id.cancelButton));
        // row gives "[]" when no row matches, which shows nothing was written with an empty title.
        assertEquals("[]", row("SELECT _id FROM assessments WHERE Title = ?", ""));

        title(editor, "Tyre check");
        // Unsaved changes make back ask first. The positive button saves and then closes the
        // editor.
        editor.onBackPressed();
        assertEquals("Do you want to save this Assessment?", AppTestSupport.answer(editor, R.id.positiveButton));
        assertTrue(editor.isFinishing());
        assertEquals("[Tyre check, draft]", row("SELECT Title, sync FROM assessments WHERE Title = ?", "Tyre check"));
    }

    @Test
    public void anAssessmentStartedFromATemplateTakesItsCriteriaAndMethods() {
        // fromTemplate picks the template by its title, and the new draft keeps that title.
        AssessmentEditorActivity editor = fromTemplate(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        assertEquals("Workshop safety observation", text(editor, R.id.assessment_editor_title));
        // The template brings two criteria and one secondary method along with it.
        assertEquals("2", text(editor, R.id.criteria_selected));
        assertEquals("1", text(editor, R.id.secondary_method_counter_for_assessments));
        String id = id("Workshop safety observation");
        // The criteria are copied as rule rows tied to the new draft's local id.
        assertEquals("[9001, 9002]", column("SELECT RuleID FROM assessment_rules WHERE Assessment_id = ? ORDER BY RuleID", id));
        // A template draft is dated the day it is made, and the expected value is formatted here
        // in the same day-first pattern so the test passes on any day.
        assertEquals("[" + new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date()) + "]",
                row("SELECT AssessmentDate FROM assessments WHERE _id = ?", id));
    }

    @Test
    public void anAssessmentStartedFromAPlannedAssessmentIsSavedAndTheTaskRemoved() {
        AssessmentsActivity list = assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
        // The type picker's plan button fills the list with planned tasks, which are tapped by
        // title like drafts.
        picker(list).getView().findViewById(R.id.assessmentFromPlanButton).performClick();
        AssessmentEditorActivity editor = draft(list, "Observe a tyre pressure check");
        assertEquals("Observation from Action Plan", text(editor, R.id.assessment_editor_title));
        assertEquals("Observation", text(editor, R.id.Assessment_method_smart_header_name));
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // The saved assessment keeps the plan task's server id 530 in ActionTaskID.
        assertEquals("[530]", row("SELECT ActionTaskID FROM assessments WHERE Title = ?", "Observation from Action Plan"));
        // Saving deletes the plan task from assessment_plan_tasks, so the planned row is gone once
        // used.
        assertEquals("[]", row("SELECT _id FROM assessment_plan_tasks WHERE onefile_id = ?", "530"));
    }

    @Test
    public void aSavedDraftOpensWithItsDetails() {
        AssessmentEditorActivity editor = draft(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")),
                "Protective equipment observation");
        assertEquals("Protective equipment observation", text(editor, R.id.assessment_editor_title));
        assertEquals("Observation", text(editor, R.id.Assessment_method_smart_header_name));
        assertEquals("1", text(editor, R.id.criteria_selected));
        assertEquals("12 March 2025", text(editor, R.id.setDateText));
        // The notes label cuts the saved text short and ends it with two dots.
        assertEquals("Started on the we..", text(editor, R.id.evidence_notes));
    }

    @Test
    public void primaryAndSecondaryMethodsAreChosenFromTheCentresMethods() {
        AssessmentEditorActivity editor = newBlank(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        title(editor, "Methods");
        // Tapping the method holder opens the primary method list, and the row is picked by its
        // shown text.
        editor.findViewById(R.id.assessment_new_method_layout_sub_holder).performClick();
        tap(list(dialog(editor, "SelectPrimaryMethodFragment"), R.id.select_assessment_method_list), "Observation");
        assertEquals("Observation", text(editor, R.id.Assessment_method_smart_header_name));
        editor.findViewById(R.id.add_secondary_method_holder).performClick();
        DialogFragment secondary = dialog(editor, "SelectSecondaryMethodFragment");
        tap(list(secondary, R.id.secondaryMethodListView), "Professional discussion");
        // Secondary methods are ticked in a list and only kept once the done button is pressed.
        secondary.getView().findViewById(R.id.donePickingButton).performClick();
        assertEquals("1", text(editor, R.id.secondary_method_counter_for_assessments));
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // The centre's Observation method is stored by id 5, and the secondary pick is stored by
        // id 6 in Assessment_method_description.
        assertEquals("[5]", row("SELECT MethodID FROM assessments WHERE Title = ?", "Methods"));
        assertEquals("[6]", column("SELECT Assessment_method_description FROM assessment_secondary_methods"
                + " WHERE Assessment_id = ?", id("Methods")));
    }

    @Test
    public void criteriaAreSetThroughTheQualificationWithItsFilters() {
        AssessmentEditorActivity editor = newBlank(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        title(editor, "Criteria");
        DialogFragment criteria = criteria(editor);
        // The not-required filter leaves nothing for this learner, which the selector shows as an
        // empty-list message.
        criteria.getView().findViewById(R.id.not_required_button).performClick();
        assertEquals("You have applied a filter on Bob Jones's progress that returns no results.",
                text(criteria.getView(), R.id.gap_anaylsis_qualifications_selector_empty));
        // Show all lifts the filter, so the qualification tree can be walked.
        criteria.getView().findViewById(R.id.show_all_button).performClick();
        pickRule(criteria, "[U1] Health and safety in the workshop", "[1] Know how to work safely", "Use personal protective equipment");
        criteria.getView().findViewById(R.id.doneSelectingButton).performClick();
        assertEquals("1", text(editor, R.id.criteria_selected));
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // The one rule picked is stored by its id 9002.
        assertEquals("[9002]", column("SELECT RuleID FROM assessment_rules WHERE Assessment_id = ?", id("Criteria")));
    }

    @Test
    public void perCriteriaEvidenceIsWrittenAndAttachedToEachCriterion() {
        AssessmentsActivity list = assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
        // The centre has since turned on evidence per criteria
        OneFileDbAdapter.getInstance(login).getDB().execSQL("UPDATE centre SET AssessmentEvidencePerCriteria = ?", new Object[] {1});
        AssessmentEditorActivity editor = newBlank(list);
        title(editor, "Per criteria");
        // The per-criteria button switches the editor to evidence per rule, which is saved as
        // perCriteria 2.
        editor.findViewById(R.id.perCriteriaButton).performClick();
        DialogFragment criteria = criteria(editor);
        pickRule(criteria, "[U2] Routine vehicle maintenance", "[1] Carry out routine checks", "Check fluid levels");
        criteria.getView().findViewById(R.id.doneSelectingButton).performClick();
        // After done, the same dialog lists the picked rules. Each button is tapped on a row view
        // freshly built from the adapter for position 0.
        ListView rules = list(criteria, R.id.PcCritListView);
        rules.getAdapter().getView(0, null, rules).findViewById(R.id.writtenEvidence).performClick();
        ((EditText) criteria.getView().findViewById(R.id.writtenText)).setText("Levels checked cold.");
        // The written text is saved against rule 9004, the one rule picked above.
        criteria.getView().findViewById(R.id.evidenceSaveButton).performClick();
        // The attach button on the same row opens the learner's evidence list inside the dialog,
        // and tapping a row attaches that evidence.
        rules.getAdapter().getView(0, null, rules).findViewById(R.id.attachEvidenceButton).performClick();
        tap(list(criteria, R.id.new_assessment_eveidence_select_list), "Workshop risk assessment");
        // The dialog is dismissed directly before the save, not through its own controls.
        criteria.dismiss();
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        String id = id("Per criteria");
        assertEquals("[2]", row("SELECT perCriteria FROM assessments WHERE _id = ?", id));
        assertEquals("[Levels checked cold.]", column("SELECT description FROM assessment_rules_notes WHERE RuleID = ?"
                + " AND Assessment_mobileID = ?", "9004", id));
        // The attached evidence is checked through its server id 701, joined from the local
        // evidence id the rule row keeps.
        assertEquals("[701]", column("SELECT onefileID FROM evidence JOIN assessment_rules_evidence ON EvidenceID = evidence._id"
                + " WHERE RuleID = ? AND Assessment_mobileID = ?", "9004", id));
    }

    @Test
    public void theLearnersEvidenceIsAttached() {
        AssessmentEditorActivity editor = newBlank(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        title(editor, "Evidence");
        // Taps the label on the editor and climbs to the row that takes the click.
        tap(editor, "Evidence attached");
        DialogFragment evidence = dialog(editor, "AttachEvidenceFragment");
        tap(list(evidence, R.id.new_assessment_eveidence_select_list), "Workshop risk assessment");
        // Accept keeps the selection and returns to the editor.
        evidence.getView().findViewById(R.id.acceptButton).performClick();
        assertEquals("1", text(editor, R.id.evidence_attached));
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        assertEquals("[701]", column("SELECT onefileID FROM evidence JOIN assessment_evidence ON Evidence_id = evidence._id"
                + " WHERE Assessment_id = ?", id("Evidence")));
    }

    @Test
    public void evidenceNotesAreTypedIn() {
        AssessmentEditorActivity editor = newBlank(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        title(editor, "Notes");
        tap(editor, "Evidence notes");
        DialogFragment notes = dialog(editor, "EvidenceNotesFragment");
        ((EditText) notes.getView().findViewById(R.id.assessment_wizard_step6_supporting_evidence_text)).setText("Oil spill found");
        // The typed notes show on the editor and are saved into SupportingEvidence.
        notes.getView().findViewById(R.id.saveButton).performClick();
        assertEquals("Oil spill found", text(editor, R.id.evidence_notes));
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        assertEquals("[Oil spill found]", row("SELECT SupportingEvidence FROM assessments WHERE Title = ?", "Notes"));
    }

    @Test
    public void feedbackIsWrittenAndRecorded() {
        AssessmentEditorActivity editor = newBlank(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        title(editor, "Feedback");
        // recordFeedback leaves the feedback dialog open with a recording already made.
        DialogFragment feedback = recordFeedback(editor);
        assertEquals("Feedback To Learner", text(feedback.getView(), R.id.assessmentFeedbackTitle));
        ((EditText) feedback.getView().findViewById(R.id.assessment_wizard_learner_feedback)).setText("Well spotted.");
        // Complete closes the dialog and marks the editor's feedback row as completed.
        feedback.getView().findViewById(R.id.completeButton).performClick();
        assertEquals("Completed", text(editor, R.id.feedback_info));
        shadowOf(editor).clickMenuItem(R.id.menu_save);

        // Stripping the brackets and splitting on ", " gives the feedback text and the id of the
        // recording's evidence row. A comma and space inside the text would shift that split.
        String[] saved = row("SELECT LearnerFeedback, RecordedFeedbackID FROM assessments WHERE Title = ?", "Feedback")
                .replaceAll("[\\[\\]]", "").split(", ");
        assertEquals("Well spotted.", saved[0]);
        assertEquals("[feedback]", column("SELECT type FROM evidence WHERE _id = ?", saved[1]));
        // The audio file name uses the id parsed as a float, so a saved id of 12 is looked for as
        // OneFile_Audio_12.0.wav, with the same 44-byte check as during recording.
        assertTrue(new File(storage(editor) + "OneFile_Audio_" + Float.parseFloat(saved[1]) + ".wav").length() > 44);
    }

    @Test
    public void theLearnerAnswersWrittenQuestionsAndPreviewsTheAnswersOnceFinished() {
        AssessmentsActivity list = assessments(AppTestSupport.logInAndSync(login, "learner1", "Learner1!"));
        AssessmentEditorActivity editor = draft(list, "Workshop safety questions");
        // The learner's synced written-questions draft reports two questions.
        assertEquals("2", text(editor, R.id.numberOfQuestionsText));
        tap(editor, "Questions");
        // Tapping a question starts a separate questions screen, opened here at that question.
        tap((ListView) editor.findViewById(R.id.written_questions_list), "Name two hazards you might find in a workshop.");
        WrittenQuestionsActivity questions = AppTestSupport.open(shadowOf(editor).getNextStartedActivity());
        assertEquals("1 of 2", text(questions, R.id.numberOfQuestionsText));
        assertTrue(shown(questions).contains("Name two hazards you might find in a workshop."));
        ViewPager pages = (ViewPager) questions.findViewById(R.id.pager);
        // Moves the pager to item 2 and waits until its page shows the expected text before
        // typing.
        pages.setCurrentItem(2);
        AppTestSupport.idleUntil(() -> shown(questions).contains("Identify hazards in the workshop"));
        // The answer field below the pages
        ((EditText) ((ViewGroup) pages.getParent()).getChildAt(3)).setText("Oil on the floor and trailing leads.");
        // Saving stores the answer against question 301.
        questions.findViewById(R.id.saveButton).performClick();
        assertEquals("[Oil on the floor and trailing leads.]",
                column("SELECT answer FROM tbl_question_x_form_x_assessment WHERE questionID = ?", "301"));

        editor.onBackPressed();
        // Finish online first shows an explanation with its own button. Pressing that button marks
        // the draft upload-ready and starts the list.
        tap(editor, "Finish online");
        editor.findViewById(R.id.finishOnlineButton).performClick();
        // The preview is reached from the upload-ready tab of the list the editor started, and its
        // questions still show the saved answer.
        AssessmentPreview preview = uploadReady(AppTestSupport.open(shadowOf(editor).getNextStartedActivity()), "Workshop safety questions");
        tap(preview, "Questions");
        tap((ListView) preview.findViewById(R.id.written_questions_list), "Name two hazards you might find in a workshop.");
        List<String> answered = shown(AppTestSupport.open(shadowOf(preview).getNextStartedActivity()));
        assertTrue(answered.toString(), answered.contains("Oil on the floor and trailing leads."));
    }

    @Test
    public void signingNeedsATitleAMethodAndCriteriaWhenTheCentreRequiresThem() {
        AssessmentEditorActivity editor = newBlank(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        // With no title and no method, the sign tap is refused.
        tap(editor, "Sign");
        assertEquals("You must enter a title and a primary method to sign this Assessment.", AppTestSupport.answer(editor, R.id.cancelButton));
        // The centre has since made criteria required
        OneFileDbAdapter.getInstance(login).getDB().execSQL("UPDATE centre SET AssessmentCriteriaRequired = ?", new Object[] {1});
        title(editor, "Unsigned");
        tap(editor, "Sign");
        // Once criteria are required, the message names the method and criteria still missing, and
        // the title now set drops out of it.
        assertEquals("You must enter a primary method and criteria to sign this Assessment.", AppTestSupport.answer(editor, R.id.cancelButton));
        assertNull(shadowOf(editor).getNextStartedActivity());
        // A refused sign starts nothing and saves nothing.
        assertEquals("[]", row("SELECT _id FROM assessments WHERE Title = ?", "Unsigned"));
    }

    @Test
    public void theAssessorDeclaresAndTheLearnerSignsOnThePad() {
        AssessmentEditorActivity editor = draft(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")),
                "Protective equipment observation");
        tap(editor, "Sign");
        // The learner sign button leads to the assessor's declaration. Agreeing without ticking
        // the box is refused.
        editor.findViewById(R.id.assessment_learner_sign_button).performClick();
        editor.findViewById(R.id.assessorAgreeButton).performClick();
        assertEquals("You must agree that the information provided in this Assessment is an accurate account of what has"
                + " taken place before you can continue.", AppTestSupport.answer(editor, R.id.cancelButton));
        ((CheckBox) editor.findViewById(R.id.assessorAgreeCheckbox)).setChecked(true);
        editor.findViewById(R.id.assessorAgreeButton).performClick();
        // The pad is titled with the learner's name followed by the word signature.
        assertEquals("Bob Jones signature", sign(editor).getTitle().toString());

        // 10710 is the server id of the synced draft opened here. Both signature columns are
        // non-empty, and signing also marks the draft ready and signed.
        assertEquals("[ready, signed]", row("SELECT sync, StatusID FROM assessments WHERE AssessmentID = ?"
                + " AND LearnerSigned != ? AND AssessorSigned != ?", "10710", "", ""));
        // The learner's signature is also kept as an evidence row of type signature.
        assertEquals("[Learners Signature]", column("SELECT fileTitle FROM evidence WHERE type = ?", "signature"));
        // After signing, the editor starts the assessments list again.
        assertEquals(AssessmentsActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLearnerStartsSignsAndReadiesAnAssessmentOfTheirOwn() {
        AssessmentsActivity list = assessments(AppTestSupport.logInAndSync(login, "learner1", "Learner1!"));
        // The learner's new action starts a blank editor directly, without the type picker the
        // assessor gets.
        shadowOf(list).clickMenuItem(R.id.menu_new);
        AssessmentEditorActivity editor = AppTestSupport.open(shadowOf(list).getNextStartedActivity());
        title(editor, "My tyre check");
        editor.findViewById(R.id.assessment_new_method_layout_sub_holder).performClick();
        tap(list(dialog(editor, "SelectPrimaryMethodFragment"), R.id.select_assessment_method_list), "Witness testimony");
        tap(editor, "Sign");
        // A learner signs straight away, with no assessor declaration first.
        assertEquals("Bob Jones signature", sign(editor).getTitle().toString());

        // Witness testimony is stored as MethodID 8, and the learner-signed draft is ready and
        // signed.
        assertEquals("[ready, signed, 8]", row("SELECT sync, StatusID, MethodID FROM assessments WHERE Title = ?"
                + " AND LearnerSigned != ?", "My tyre check", ""));
    }

    @Test
    public void finishingOnlineMarksTheAssessmentUploadReady() {
        AssessmentEditorActivity editor = draft(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")),
                "Protective equipment observation");
        tap(editor, "Finish online");
        // Finish online explains itself before anything changes.
        assertEquals("After pressing 'Finish Online', your Assessment will be marked as Upload ready. You can upload your"
                + " Assessment by Syncing.", text(editor, R.id.textView1));
        editor.findViewById(R.id.finishOnlineButton).performClick();

        // Finished online without signing, the draft is ready and LearnerSigned stays null.
        assertEquals("[ready, null]", row("SELECT sync, LearnerSigned FROM assessments WHERE AssessmentID = ?", "10710"));
        assertEquals(AssessmentsActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUploadReadyPreviewShowsCriteriaEvidenceAndMethodsAndMovesBackToDrafts() {
        AssessmentEditorActivity editor = fromTemplate(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")));
        tap(editor, "Evidence attached");
        // No accept button is pressed here; tapping the row alone is enough for the preview below
        // to list the evidence.
        tap(list(dialog(editor, "AttachEvidenceFragment"), R.id.new_assessment_eveidence_select_list), "Workshop risk assessment");
        tap(editor, "Finish online");
        editor.findViewById(R.id.finishOnlineButton).performClick();

        AssessmentPreview preview = uploadReady(AppTestSupport.open(shadowOf(editor).getNextStartedActivity()), "Workshop safety observation");
        assertTrue(shown(preview).contains("Workshop safety observation"));
        // Each preview button starts a separate screen, and the criteria are walked qualification,
        // unit, element as in the editor.
        preview.findViewById(R.id.body_assessment_preview_criteria_button).performClick();
        PreviewCriteria criteria = AppTestSupport.open(shadowOf(preview).getNextStartedActivity());
        tap((ListView) criteria.findViewById(R.id.gap_anaylsis_qualifications_selector), "Level 2 Diploma in Light Vehicle Maintenance");
        tap((ListView) criteria.findViewById(R.id.gap_anaylsis_units_selector), "Health and safety in the workshop");
        tap((ListView) criteria.findViewById(R.id.gap_anaylsis_elements_selector), "[1] Know how to work safely");
        assertTrue(shown(criteria).contains("Identify hazards in the workshop"));
        preview.findViewById(R.id.body_assessment_preview_evidence_button).performClick();
        assertTrue(shown(AppTestSupport.open(shadowOf(preview).getNextStartedActivity())).contains("Workshop risk assessment"));
        preview.findViewById(R.id.body_assessment_preview_methods_button).performClick();
        assertTrue(shown(AppTestSupport.open(shadowOf(preview).getNextStartedActivity())).contains("Professional discussion"));

        // Moving back to drafts asks first, and confirming sets the sync state back to offline.
        preview.findViewById(R.id.body_assessment_preview_unsync_button).performClick();
        assertEquals("Are you sure that you want to move this assessment back into drafts? This will unlock the assessment"
                + " and remove any signatures.", AppTestSupport.answer(preview, R.id.positiveButton));
        assertEquals("[offline]", row("SELECT sync FROM assessments WHERE Title = ?", "Workshop safety observation"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSignedWrittenQuestionsAssessmentShowsItsSignatureAndMovesBackToDraftsWithoutIt() {
        AssessmentEditorActivity editor = draft(assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!")),
                "Workshop safety questions");
        // Signing writes a PNG named from the draft's local id next to the app's signatures
        // directory path.
        signWithLearner(editor);
        String id = id("Workshop safety questions");
        File png = new File(editor.getDir("signatures", Context.MODE_PRIVATE).getAbsolutePath() + id + ".png");
        assertTrue(png.exists());

        AssessmentPreview preview = uploadReady(AppTestSupport.open(shadowOf(editor).getNextStartedActivity()), "Workshop safety questions");
        ImageView signature = (ImageView) preview.findViewById(R.id.body_assessment_preview_field_signature);
        // The image may arrive after the screen is set up, so the test waits for a drawable before
        // moving on.
        AppTestSupport.idleUntil(() -> signature.getDrawable() != null);
        preview.findViewById(R.id.body_assessment_preview_unsync_button).performClick();
        AppTestSupport.answer(preview, R.id.positiveButton);
        // Moving back clears LearnerSigned to an empty string, not null, as the trailing empty
        // item shows.
        assertEquals("[offline, ]", row("SELECT sync, LearnerSigned FROM assessments WHERE _id = ?", id));
        // The PNG is deleted. The signature's evidence row, kept under the negative of the local
        // id, is gone too: local id 7 would give evidence id -7.
        assertFalse(png.exists());
        assertEquals("[]", row("SELECT _id FROM evidence WHERE _id = ?", "-" + id));
    }

    @Test
    public void aLongPressedDraftIsDeletedAfterConfirmation() {
        AssessmentsActivity list = assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
        ListView drafts = (ListView) list.findViewById(R.id.draft_assessments_list);
        // The long-press listener is called directly with a row built for position 1, which holds
        // the synced draft that is checked as deleted below.
        drafts.getOnItemLongClickListener().onItemLongClick(drafts, drafts.getAdapter().getView(1, null, drafts), 1, 0);
        assertEquals("Are you sure you want to delete this Assessment? Once an Assessment has been deleted, it cannot be restored.",
                AppTestSupport.answer(list, R.id.positiveButton));
        // Confirming deletes the stored row, and the list no longer shows its title.
        assertEquals("[]", row("SELECT _id FROM assessments WHERE AssessmentID = ?", "10710"));
        assertFalse(shown(list).contains("Protective equipment observation"));
    }

    @Test
    public void aLongPressOnATemplateOffersNoDraftDeletion() {
        AssessmentsActivity list = assessments(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
        picker(list).getView().findViewById(R.id.assessmentFromTemplateButton).performClick();
        ListView templates = (ListView) list.findViewById(R.id.draft_assessments_list);
        // The templates reuse the drafts' ListView. If that list has a long-press listener,
        // calling it must still raise no alert.
        AdapterView.OnItemLongClickListener longPress = templates.getOnItemLongClickListener();
        if (longPress != null) {
            longPress.onItemLongClick(templates, templates.getAdapter().getView(0, null, templates), 0, 0);
        }
        // One idle pass, so any alert that was posted would be shown before the check.
        AppTestSupport.idleUntil(() -> true);
        assertNull(AppTestSupport.alertMessage(list));
    }

    @Test
    public void theSyncUploadsASignedAssessmentAfterItsFilesAndRemovesIt() {
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        AssessmentEditorActivity editor = draft(assessments(dashboard), "Protective equipment observation");
        // Feedback is recorded and completed before signing, so the upload carries both a
        // recording and a signature.
        recordFeedback(editor).getView().findViewById(R.id.completeButton).performClick();
        signWithLearner(editor);

        // uploadAndSync checks that upload is preselected and returns the sync dialog's end label.
        assertEquals("Sync finished", uploadAndSync(dashboard));
        // An uploaded assessment is removed from the device.
        assertEquals("[]", row("SELECT _id FROM assessments WHERE AssessmentID = ?", "10710"));
        // The feedback evidence now holds a server id of one or more digits.
        assertTrue(row("SELECT onefileID FROM evidence WHERE type = ?", "feedback").matches("\\[\\d+]"));
        // Signature evidence rows are removed after the upload.
        assertEquals("[]", column("SELECT _id FROM evidence WHERE type = ?", "signature"));
        // The server counts the assessment towards the learner's progress
        assertEquals("[1]", row("SELECT Done FROM learner_rules WHERE RuleID = ?", "9002"));
    }

    @Test
    public void anAssessmentTheServerRefusesStaysWithItsError() {
        LearnerDashboard dashboard = AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!");
        AssessmentEditorActivity editor = draft(assessments(dashboard), "Protective equipment observation");
        tap(editor, "Evidence attached");
        tap(list(dialog(editor, "AttachEvidenceFragment"), R.id.new_assessment_eveidence_select_list), "Workshop risk assessment");
        signWithLearner(editor);
        // The evidence has since been deleted on the website
        OneFileDbAdapter.getInstance(login).getDB().execSQL("UPDATE evidence SET onefileID = ? WHERE onefileID = ?", new Object[] {99999, 701});

        // With evidence id 99999 unknown to the server, the sync ends on View Errors instead of
        // Sync finished.
        assertEquals("View Errors", uploadAndSync(dashboard));
        // The refused assessment stays ready, and the server's message is kept in uploadError.
        assertTrue(row("SELECT uploadError FROM assessments WHERE AssessmentID = ? AND sync = ?", "10710", "ready")
                .contains("EvidenceID 99999 was not found in Evidence"));
    }

    private static AssessmentsActivity assessments(LearnerDashboard dashboard) {
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, 1, 0);
        return AppTestSupport.open(AppTestSupport.nextStarted(dashboard));
    }

    private static DialogFragment picker(AssessmentsActivity list) {
        // The new action opens the type picker, which is found by its tag once its dialog exists.
        shadowOf(list).clickMenuItem(R.id.menu_new);
        return dialog(list, "AssessmentTypePickerFragment");
    }

    private static AssessmentEditorActivity newBlank(AssessmentsActivity list) {
        // The blank button starts the editor directly from the picker.
        picker(list).getView().findViewById(R.id.blankAssessmentButton).performClick();
        return AppTestSupport.open(shadowOf(list).getNextStartedActivity());
    }

    private static AssessmentEditorActivity fromTemplate(AssessmentsActivity list) {
        // The template button fills the same list with templates, which are tapped by title like
        // drafts.
        picker(list).getView().findViewById(R.id.assessmentFromTemplateButton).performClick();
        return draft(list, "Workshop safety observation");
    }

    /** Taps the row of the list on screen and opens the editor it starts. */
    private static AssessmentEditorActivity draft(AssessmentsActivity list, String title) {
        tap((ListView) list.findViewById(R.id.draft_assessments_list), title);
        return AppTestSupport.open(shadowOf(list).getNextStartedActivity());
    }

    private static AssessmentPreview uploadReady(AssessmentsActivity list, String title) {
        // Switches to the upload-ready tab first, so only ready assessments are searched for the
        // title.
        list.findViewById(R.id.uploadReady_button).performClick();
        tap((ListView) list.findViewById(R.id.draft_assessments_list), title);
        return AppTestSupport.open(shadowOf(list).getNextStartedActivity());
    }

    private static void title(AssessmentEditorActivity editor, String title) {
        ((EditText) editor.findViewById(R.id.assessment_editor_title)).setText(title);
    }

    private static DialogFragment criteria(AssessmentEditorActivity editor) {
        // Tapping the criteria holder opens the selector dialog.
        editor.findViewById(R.id.criteria_holder).performClick();
        return dialog(editor, "SelectCriteriaFragment");
    }

    private static void pickRule(DialogFragment criteria, String unit, String element, String rule) {
        // Each tap fills the next level's list, so qualification, unit, element and rule have to
        // be tapped in that order.
        tap(list(criteria, R.id.gap_anaylsis_qualifications_selector), "Level 2 Diploma in Light Vehicle Maintenance");
        tap(list(criteria, R.id.gap_anaylsis_units_selector), unit);
        tap(list(criteria, R.id.gap_anaylsis_elements_selector), element);
        tap(list(criteria, R.id.gap_anaylsis_rules_selector), rule);
    }

    /** Opens the feedback dialog and records spoken feedback with the host's stand-in microphone. */
    private static DialogFragment recordFeedback(AssessmentEditorActivity editor) {
        // Reports a microphone on the device, so the feedback dialog can record.
        shadowOf(editor.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        tap(editor, "Feedback");
        DialogFragment feedback = dialog(editor, "AddFeedbackFragment");
        feedback.getView().findViewById(R.id.assessment_wizard_feedback_record_button).performClick();
        // The recorder is a plain dialog, not a fragment, so it is taken as the latest dialog
        // shown.
        Dialog recorder = ShadowDialog.getLatestDialog();
        recorder.findViewById(R.id.recording_dialog_record).performClick();
        // The recording is written to OneFileAudio.wav first. More than 44 bytes means it holds
        // audio beyond the standard WAV header.
        AppTestSupport.idleUntil(() -> new File(storage(editor) + "OneFileAudio.wav").length() > 44);
        recorder.findViewById(R.id.recording_dialog_ok).performClick();
        return feedback;
    }

    /** Signs off with the learner's signature after the assessor's declaration. */
    private static void signWithLearner(AssessmentEditorActivity editor) {
        tap(editor, "Sign");
        // After Sign, the learner button and the ticked declaration lead to the pad, which is
        // started for a result.
        editor.findViewById(R.id.assessment_learner_sign_button).performClick();
        ((CheckBox) editor.findViewById(R.id.assessorAgreeCheckbox)).setChecked(true);
        editor.findViewById(R.id.assessorAgreeButton).performClick();
        sign(editor);
    }

    /** Opens the signature pad the editor starts, draws a stroke, saves it and hands the result back. */
    private static SignActivity sign(AssessmentEditorActivity editor) {
        // The pad is started for a result, which the editor only receives when it is handed over
        // below.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        SignActivity pad = AppTestSupport.open(request.intent);
        View signature = ((ViewGroup) pad.findViewById(R.id.sigLayout)).getChildAt(0);
        // Touches before layout would land on a view of zero size, so the test waits for a width.
        AppTestSupport.idleUntil(() -> signature.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // Down, move and up with one shared time stamp draw a single stroke from (10,10) to
        // (60,40).
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 40, 0));
        shadowOf(pad).clickMenuItem(R.id.save);
        // Save finishes the pad, and the wait lasts until it is finishing.
        AppTestSupport.idleUntil(pad::isFinishing);
        // The pad's result code and intent are passed to the editor by hand, because the two
        // activities were built separately.
        shadowOf(editor).receiveResult(request.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        return pad;
    }

    /** Syncs from the dashboard with the upload the options preselect; returns how the sync ended. */
    private static String uploadAndSync(LearnerDashboard dashboard) {
        View options = AppTestSupport.syncOptions(dashboard);
        // Upload must already be selected when there is something ready to send.
        assertTrue(((ToggleButton) options.findViewById(R.id.uploadTB)).isChecked());
        options.findViewById(R.id.syncButton).performClick();
        return text(AppTestSupport.syncEnded(dashboard).getView(), R.id.sync_fragment_cancel_button);
    }

    /** Waits for the dialog fragment shown under the tag. */
    private static DialogFragment dialog(FragmentActivity screen, String tag) {
        // The wait also covers the dialog itself, because the fragment can be added before its
        // dialog exists.
        AppTestSupport.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }


    private static ListView list(DialogFragment dialog, int id) {
        return (ListView) dialog.getView().findViewById(id);
    }

    /** Taps the row of a list that shows the text, through the row's own listener or the list's. */
    private static void tap(ListView list, String text) {
        List<String> all = new ArrayList<>();
        // Rows are built from the adapter rather than read from the list's children, so rows that
        // are not laid out can be found too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            if (texts.contains(text)) {
                // A row with its own click listener takes the tap itself. Other rows go through
                // the list's item listener, with the adapter's id for that position.
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                // One idle pass lets the work the tap posted finish.
                AppTestSupport.idleUntil(() -> true);
                return;
            }
            all.addAll(texts);
        }
        // The failure lists every text seen, to show what the list held.
        throw new AssertionError("no row shows " + text + " in " + all);
    }

    private static void collect(View view, List<String> texts) {
        // Rows built from an adapter are not attached to a window, so visibility is ignored here
        // and empty texts are kept.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Taps the shown label or button on the screen that reads the text, or the row around it that
     * takes the tap, so that the handler its layout names runs as on a user's tap.
     */
    private static void tap(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError(text + " not in " + shown(screen));
        }
        // Climbs from the matched label to the nearest ancestor with a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // EditTexts are skipped, so typed text never matches a label.
        if (view.isShown() && view instanceof TextView && !(view instanceof EditText)
                && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        View found = null;
        // Depth-first search that stops at the first match and does not enter hidden views.
        for (int i = 0; found == null && view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static List<String> shown(Activity screen) {
        return AppTestSupport.texts(screen.getWindow().getDecorView());
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String storage(Activity screen) {
        // The storage directory is used as a prefix, with file names appended to it directly.
        return ((AppStorage) screen.getApplication()).storageDirectory;
    }

    /** The local id of the assessment with the title. */
    private String id(String title) {
        // Strips every non-digit: "[12]" gives "12", and a title with no row gives an empty
        // string.
        return row("SELECT _id FROM assessments WHERE Title = ?", title).replaceAll("\\D", "");
    }

    private String row(String query, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = OneFileDbAdapter.getInstance(login).getDB().rawQuery(query, args)) {
            // Reads only the first row, every column. A null value prints as null, so "[ready,
            // null]" is one row whose second column is null, and no row gives "[]".
            for (int i = 0; cursor.moveToFirst() && i < cursor.getColumnCount(); i++) {
                values.add(cursor.getString(i));
            }
        }
        return values.toString();
    }

    private String column(String query, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = OneFileDbAdapter.getInstance(login).getDB().rawQuery(query, args)) {
            // Reads the first column of every row, in the query's order.
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values.toString();
    }
}
