/*
 * Checks a learner's progress screen, opened from the first row of the dashboard after assessor1
 * logs in and syncs. Qualifications, units, elements and rules each have their own ListView, and
 * tapping a row opens the next level, with the rule text last. The complete and not-required
 * buttons filter what the lists show. The rows and tap helpers build each row from the list's
 * adapter, so they read the titles without needing the ListView to have laid out its children.
 */
package uk.co.cyravan.assessoroffline.progress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.cyravan.assessoroffline.AppTestSupport;
import uk.co.cyravan.assessoroffline.ServerTestBase;
import uk.co.cyravan.assessoroffline.LearnerDashboard;
import uk.co.cyravan.assessoroffline.R;

/** A learner's progress by framework, unit, element and criterion, and its filter. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest extends ServerTestBase {

    /**
     * Title of the one qualification the synced data holds, shown as the only row of the first
     * list.
     */
    private static final String FRAMEWORK = "Level 2 Diploma in Light Vehicle Maintenance";
    /**
     * Title of the first unit, which is also the only unit left under the completed filter.
     */
    private static final String UNIT1 = "[U1] Health and safety in the workshop";


    @Test
    public void theSyncedProgressDrillsDownToACriterionAndIsFiltered() {
        // logInAndSync returns the dashboard after the login and the sync have finished.
        ProgressActivity progress = openProgress(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
        assertEquals("Progress: B. Jones", progress.getTitle().toString());
        assertEquals(Arrays.asList(FRAMEWORK), tap(progress, R.id.gap_anaylsis_qualifications_selector, 0));
        assertEquals(Arrays.asList(UNIT1, "[U2] Routine vehicle maintenance"), tap(progress, R.id.gap_anaylsis_units_selector, 0));
        assertEquals(Arrays.asList("[1] Know how to work safely", "[2] Keep the work area safe"),
                tap(progress, R.id.gap_anaylsis_elements_selector, 0));
        // The rules list mixes section labels ("Performance", "Performance Criteria") with
        // criteria. Position 2 is therefore the second criterion under Performance, whose text
        // then shows in ruleText in quotes with a trailing space.
        assertEquals(Arrays.asList("Performance", "Identify hazards in the workshop", "Use personal protective equipment",
                "Performance Criteria", "Identify hazards in the workshop", "Use personal protective equipment"),
                tap(progress, R.id.gap_anaylsis_rules_selector, 2));
        assertEquals("\"Use personal protective equipment\" ", text(progress, R.id.ruleText));
        // Three list taps and the rule view make four levels, so four back presses return to the
        // qualification list.
        for (int level = 0; level < 4; level++) {
            progress.onBackPressed();
        }

        // With the completed filter on, only the first unit is left under the qualification.
        progress.findViewById(R.id.complete_button).performClick();
        tap(progress, R.id.gap_anaylsis_qualifications_selector, 0);
        assertEquals(Arrays.asList(UNIT1), rows(progress, R.id.gap_anaylsis_units_selector));
        // Back at the qualification list, clicking the not-required button as well leaves no
        // qualification, and the empty view explains the filter by the learner's name.
        progress.onBackPressed();
        progress.findViewById(R.id.not_required_button).performClick();
        assertEquals("You have applied a filter on Bob Jones's progress that returns no results.",
                text(progress, R.id.gap_anaylsis_qualifications_selector_empty));
    }

    @Test
    public void theCompletedFilterNarrowsEachRuleSection() {
        ProgressActivity progress = openProgress(AppTestSupport.logInAndSync(login, "assessor1", "Assessor1!"));
        progress.findViewById(R.id.complete_button).performClick();
        tap(progress, R.id.gap_anaylsis_qualifications_selector, 0);
        tap(progress, R.id.gap_anaylsis_units_selector, 0);
        tap(progress, R.id.gap_anaylsis_elements_selector, 0);
        // Under the completed filter, each rule section keeps only its first criterion, so both
        // labels stay with one row each.
        assertEquals(Arrays.asList("Performance", "Identify hazards in the workshop", "Performance Criteria",
                "Identify hazards in the workshop"), rows(progress, R.id.gap_anaylsis_rules_selector));
    }

    @Test
    public void anUnsyncedLearnersProgressAsksForASync() {
        // The dashboard comes from logIn without a sync, so the progress screen has no data and
        // shows none_found.
        ProgressActivity progress = openProgress(AppTestSupport.open(AppTestSupport.logIn(login, "assessor1", "Assessor1!")));
        assertEquals(View.VISIBLE, progress.findViewById(R.id.none_found).getVisibility());
        assertEquals("You must first sync Bob Jones to view Bob Jones's progress.",
                text(progress, R.id.gap_anaylsis_qualifications_selector_empty));
    }

    private static ProgressActivity openProgress(LearnerDashboard dashboard) {
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, 0, 0);
        return AppTestSupport.open(shadowOf(dashboard).getNextStartedActivity());
    }

    /** The titles of a list's rows and section labels, as its adapter builds them. */
    private static List<String> rows(ProgressActivity progress, int listId) {
        ListView list = (ListView) progress.findViewById(listId);
        List<String> titles = new ArrayList<>();
        // getView is called with no view to recycle, so every row is freshly built from the
        // adapter rather than taken from the laid-out children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Descends into whichever title view the row holds. A row with none of these ids, such
            // as a section label, stays as it is and must then be a TextView itself.
            for (int id : new int[] {R.id.gap_anaylsis_row_standard_title, R.id.gap_anaylsis_row_unit_title,
                    R.id.gap_anaylsis_row_element_title, R.id.gap_anaylsis_row_rule_title}) {
                row = row.findViewById(id) == null ? row : row.findViewById(id);
            }
            titles.add(((TextView) row).getText().toString());
        }
        return titles;
    }

    /** Taps a row of the list and returns the titles of all its rows. */
    private static List<String> tap(ProgressActivity progress, int listId, int position) {
        // The titles are read before the click, so the result lists the tapped list's own rows,
        // not those of the level it opens.
        List<String> titles = rows(progress, listId);
        ListView list = (ListView) progress.findViewById(listId);
        // A freshly built view for the tapped position is passed as the clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return titles;
    }

    private static String text(ProgressActivity progress, int id) {
        return ((TextView) progress.findViewById(id)).getText().toString();
    }
}
