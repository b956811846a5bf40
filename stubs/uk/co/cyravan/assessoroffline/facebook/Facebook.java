package uk.co.cyravan.assessoroffline.facebook;

/**
 * Stand-in for the Facebook SDK's Facebook session object. The sign-in service is not rebuilt:
 * nothing here signs anyone in, so the access token stays null unless a test gives one through
 * setAccessToken.
 */
public class Facebook {

    private String accessToken;

    public Facebook(String appId) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Test hook: the token that a completed sign-in would have given. */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
