package uk.co.cyravan.assessoroffline.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import uk.co.cyravan.assessoroffline.data.AppStorage;

/**
 * Stand-in for the Facebook SDK's LoginButton. The sign-in service is not rebuilt: a tap reports
 * a failed sign-in unless the Facebook object holds a token (see Facebook.setAccessToken); then
 * it marks the app's session as a Facebook one (not an e-mail one) with that token and reports
 * success.
 */
public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
    }

    public void init(Activity activity, final Facebook facebook, String[] permissions, final AppStorage localStorage) {
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String token = facebook.getAccessToken();
                if (token == null) {
                    SessionEvents.onLoginError("Facebook sign-in is not available");
                } else {
                    localStorage.emailSession = false;
                    localStorage.facebookSession = true;
                    localStorage.fbToken = token;
                    SessionEvents.onLoginSuccess();
                }
            }
        });
    }
}
