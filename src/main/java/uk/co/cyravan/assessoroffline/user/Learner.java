package uk.co.cyravan.assessoroffline.user;

import java.util.Date;

/**
 * A learner: the learner being worked on, and the signed-in user when a learner logs in, so the
 * type starts as LEARNER. progress and targetProgress feed the learner dashboard's progress pie.
 */
public class Learner extends User {

    public String classname;
    public String placementname;
    public Integer classroomID;
    public String learnerAim;
    public Date lastSyncDate;
    public Integer progress = 0;
    public Integer targetProgress = 0;

    private Employer employer = new Employer();

    /**
     * The learner's employer; an employerID of 0 means none.
     */
    public static class Employer {
        public Integer employerID = 0;
        public String employerFirstName = "";
        public String employerLastName = "";
    }

    public Learner() {
        userType = LEARNER;
    }

    public Learner(String firstname, String lastname, String className, String placementName, Integer learnerID,
                   Integer classroomID, Integer placementID, Integer progress, Integer targetProgress,
                   Integer serverID, Date lastSync, Integer useReviews) {
        this();
        this.firstname = firstname;
        this.lastname = lastname;
        this.classname = className;
        this.placementname = placementName;
        this.oneFileID = learnerID;
        this.classroomID = classroomID;
        this.progress = progress;
        this.targetProgress = targetProgress;
        this.serverID = serverID;
        this.lastSyncDate = lastSync;
    }

    public void setEmployer(Integer employerID, String firstName, String lastName) {
        employer.employerID = employerID;
        employer.employerFirstName = firstName;
        employer.employerLastName = lastName;
    }

    public Employer getEmployer() {
        return employer;
    }

    public boolean hasEmployer() {
        return employer.employerID > 0;
    }

    /**
     * The name as the screen titles show it, e.g. "J. Smith", or the last name alone when there is
     * no first name.
     */
    public String getShortName() {
        if (firstname.length() > 0) {
            return firstname.substring(0, 1) + ". " + lastname;
        }
        return lastname;
    }
}
