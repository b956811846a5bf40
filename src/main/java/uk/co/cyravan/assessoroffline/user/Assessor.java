package uk.co.cyravan.assessoroffline.user;

/**
 * A signed-in assessor. AssessorDAO fills the fields but not the type, so it starts as ASSESSOR.
 */
public class Assessor extends User {

    public Assessor() {
        userType = ASSESSOR;
    }
}
