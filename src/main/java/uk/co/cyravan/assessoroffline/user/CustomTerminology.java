package uk.co.cyravan.assessoroffline.user;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;

/**
 * The centre's own words for "Assessment" and "Assessment Plan". The defaults apply until
 * setUpTerminology loads the centre's rows of the terminology table, whose key is the default word
 * and whose value is the centre's word.
 */
public class CustomTerminology implements Serializable {

    private static final long serialVersionUID = 1L;

    private static CustomTerminology instance;

    private String assessment;
    private String assessmentsPlural;
    private String assessmentPlan;
    private String assessmentPlansPlural;

    private CustomTerminology() {
        setDefaults();
    }

    public static synchronized CustomTerminology getInstance() {
        if (instance == null) {
            instance = new CustomTerminology();
        }
        return instance;
    }

    private void setDefaults() {
        assessment = "Assessment";
        assessmentsPlural = "Assessments";
        assessmentPlan = "Assessment Plan";
        assessmentPlansPlural = "Assessment Plans";
    }

    /**
     * Starts again from the defaults, so a centre without entries, or a null centre, keeps them.
     */
    public void setUpTerminology(Context context, Integer centreID) {
        setDefaults();
        String query = "SELECT key, value FROM terminology WHERE centerID = ?";
        Cursor cursor = OneFileDbAdapter.getInstance(context).getDB().rawQuery(query,
                new String[]{String.valueOf(centreID)});
        while (cursor.moveToNext()) {
            String key = cursor.getString(0);
            String value = cursor.getString(1);
            if ("Assessment".equals(key)) {
                assessment = value;
            } else if ("Assessments".equals(key)) {
                assessmentsPlural = value;
            } else if ("Assessment Plan".equals(key)) {
                assessmentPlan = value;
            } else if ("Assessment Plans".equals(key)) {
                assessmentPlansPlural = value;
            }
        }
        cursor.close();
    }

    public String getAssessment() {
        return assessment;
    }

    public String getAssessmentsPlural() {
        return assessmentsPlural;
    }

    public String getAssessmentPlan() {
        return assessmentPlan;
    }

    public String getAssessmentPlansPlural() {
        return assessmentPlansPlural;
    }
}
