/*
 * Groups an assessment's performance criteria into titled sections for list display. The
 * constructor looks up each criterion's unit title through QualsDAO by RuleID and the user's
 * serverID, and stores it on the criterion as ElementTitle. It then collects the distinct titles
 * in first-seen order and builds one array of criteria per title. getAllData and getOneSection
 * pair each title with its criteria; for example, criteria titled A, B, A give titles [A, B], with
 * two criteria under A and one under B.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class PcCriteriaData {
    public static final String TAG = PcCriteriaData.class.getSimpleName();

    /**
     * titles and data are parallel: the criteria in data[i] all carry the title titles[i].
     */
    private String[] titles;
    private AssessmentCriteriaPC[][] data;
    private ArrayList<AssessmentCriteriaPC> AssessmentCriteriaPC = new ArrayList<AssessmentCriteriaPC>();
    private List<String> elements = new ArrayList<String>();
    private UserManager userManager;

    public PcCriteriaData(Assessment assessmentManager, OneFileDbAdapter db, AppStorage localStorage) {

        QualsDAO qualsDAO = new QualsDAO(localStorage);
        userManager = localStorage.userManager;
        AssessmentCriteriaPC = assessmentManager.getPcCriteriaData();
        for (int i= 0; i < AssessmentCriteriaPC.size(); i++) {
            String RuleID = AssessmentCriteriaPC.get(i).RuleID;
            // The serverID is passed as a decimal string, and the looked-up title is written back
            // onto the shared criterion object.
            String elementTitle = qualsDAO.getUnitTitleFromRuleID(RuleID, Integer.toString(userManager.GetUserSession().serverID));
            AssessmentCriteriaPC.get(i).ElementTitle = elementTitle;

            // This check is case-sensitive, as is the grouping below, so "Unit A" and "unit a"
            // form separate sections.
            if (!elements.contains(elementTitle)){
                elements.add(elementTitle);
            }
        }

        titles = new String[elements.size()];
        for (int i=0; i < elements.size(); i++) {
            titles[i] = elements.get(i);
        }

        // The second dimension is sized for all criteria, but each row is replaced below with an
        // array of exactly that section's size.
        data = new AssessmentCriteriaPC[titles.length][AssessmentCriteriaPC.size()];

        for(int i= 0; i < titles.length; i++) {
            ArrayList<AssessmentCriteriaPC> tmpList = new ArrayList<AssessmentCriteriaPC>();
            for (int x= 0; x < AssessmentCriteriaPC.size(); x++) {
                // Criteria within a section keep their original order from getPcCriteriaData.
                if (AssessmentCriteriaPC.get(x).ElementTitle.equals(titles[i]))
                tmpList.add(AssessmentCriteriaPC.get(x));
            }
            data[i] = tmpList.toArray(new AssessmentCriteriaPC[tmpList.size()]);
        }


    }

    public List<Pair<String, List<AssessmentCriteriaPC>>> getAllData() {
        List<Pair<String, List<AssessmentCriteriaPC>>> res = new ArrayList<Pair<String, List<AssessmentCriteriaPC>>>();

        for(int i = 0; i < titles.length; i++) {
            res.add(getOneSection(i));
        }

        return res;
    }

    /**
     * index must be between 0 and titles.length minus 1. The list returned by Arrays.asList is a
     * fixed-size view over the row, so setting an element changes data, while adding or removing
     * throws.
     */
    public Pair<String, List<AssessmentCriteriaPC>> getOneSection(int index) {
        return new Pair<String, List<AssessmentCriteriaPC>>(titles[index], Arrays.asList(data[index]));
    }
}
