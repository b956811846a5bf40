package com.actionbarsherlock.app;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for ActionBarSherlock's ActionBar: hands each call on to the platform action bar.
 */
public class ActionBar {

    private final android.app.ActionBar actionBar;

    public ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        actionBar.setBackgroundDrawable(drawable);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }
}
