package uk.co.cyravan.assessoroffline.user;

/**
 * The signed-in user's session data, filled field by field by the DAOs and the login calls. The
 * centre settings are never null: until setCenterSettings is called (learners never get it) they
 * hold the same defaults that a centre sync starts from.
 */
public class User {

    public static final int ASSESSOR = 1, LEARNER = 2;

    public Integer userType;
    public Integer oneFileID;
    public Integer serverID;
    public Integer centreID;
    public String domain;
    public String username;
    public String password;
    public String firstname;
    public String lastname;
    public boolean encryptEvidence;
    public boolean WiFiOnly;

    private CentreSettings centreSettings = new CentreSettings();

    /**
     * Centre switches read by the editors; each is true for the value 1.
     */
    public static class CentreSettings {
        public Boolean recordAssessmentSecondaryMethods = true;
        public Boolean usesAssessmentPlanTemplates = true;
        public Boolean usesAssessmentTemplates = true;
        public Boolean ReviewDisplayAgreedAction = true;
        public Boolean ReviewDisplayAttachments = true;
        public Boolean ReviewDisplayFeedback = true;
        public Boolean ReviewDisplayReviewAllUnits = true;
        public Boolean ReviewDisplayReviewSingleUnit = true;
        public Boolean EnableEmpoyerGroup = true;
        public Boolean EmployerSignsReviews = true;
        public Boolean assessmentPlanTasksMerged = false;
        public Boolean bitSMSReminder = false;
    }

    public CentreSettings getCenterSettings() {
        return centreSettings;
    }

    /**
     * The values come as 0/1 from the database or the centre download. employersCanStartAssessments
     * and learnerAssessmentTime are not kept here; no caller reads them from the session.
     */
    public void setCenterSettings(Integer recordAssessmentSecondaryMethods, Integer reviewDisplayAgreedAction,
                                  Integer reviewDisplayAttachments, Integer reviewDisplayFeedback,
                                  Integer reviewDisplayReviewAllUnits, Integer reviewDisplayReviewSingleUnit,
                                  Integer enableEmpoyerGroup, Integer employerSignsReviews,
                                  Integer employersCanStartAssessments, Integer usesAssessmentPlanTemplates,
                                  Integer usesAssessmentTemplates, Integer assessmentPlanTasksMerged,
                                  Integer bitSMSReminder, Integer learnerAssessmentTime) {
        centreSettings.recordAssessmentSecondaryMethods = recordAssessmentSecondaryMethods == 1;
        centreSettings.ReviewDisplayAgreedAction = reviewDisplayAgreedAction == 1;
        centreSettings.ReviewDisplayAttachments = reviewDisplayAttachments == 1;
        centreSettings.ReviewDisplayFeedback = reviewDisplayFeedback == 1;
        centreSettings.ReviewDisplayReviewAllUnits = reviewDisplayReviewAllUnits == 1;
        centreSettings.ReviewDisplayReviewSingleUnit = reviewDisplayReviewSingleUnit == 1;
        centreSettings.EnableEmpoyerGroup = enableEmpoyerGroup == 1;
        centreSettings.EmployerSignsReviews = employerSignsReviews == 1;
        centreSettings.usesAssessmentPlanTemplates = usesAssessmentPlanTemplates == 1;
        centreSettings.usesAssessmentTemplates = usesAssessmentTemplates == 1;
        centreSettings.assessmentPlanTasksMerged = assessmentPlanTasksMerged == 1;
        centreSettings.bitSMSReminder = bitSMSReminder == 1;
    }
}
