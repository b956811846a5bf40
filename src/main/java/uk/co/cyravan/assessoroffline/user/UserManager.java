package uk.co.cyravan.assessoroffline.user;

/**
 * Holds the signed-in user and the learner being worked on (the same object when a learner is
 * signed in). One instance lives in AppStorage for the whole process.
 */
public class UserManager {

    private User userSession;
    private Learner learnerSession;
    public boolean profilePicSet = false;

    public User GetUserSession() {
        return userSession;
    }

    public void SetUserSession(User user) {
        userSession = user;
    }

    public Learner GetLearnerSession() {
        return learnerSession;
    }

    public void SetLearnerSession(Learner learner) {
        learnerSession = learner;
    }
}
