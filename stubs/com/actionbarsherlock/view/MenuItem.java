/*
 * Wraps one platform menu item; each call goes to it, setters returning this wrapper.
 */
package com.actionbarsherlock.view;

/**
 * Stand-in for ActionBarSherlock's MenuItem: wraps the platform's android.view.MenuItem.
 */
public class MenuItem {

    private final android.view.MenuItem item;

    public MenuItem(android.view.MenuItem item) {
        this.item = item;
    }

    /** The wrapped platform item. */
    public android.view.MenuItem getPlatformItem() {
        return item;
    }

    public int getItemId() {
        return item.getItemId();
    }

    public boolean isVisible() {
        return item.isVisible();
    }

    public MenuItem setVisible(boolean visible) {
        item.setVisible(visible);
        return this;
    }

    public MenuItem setEnabled(boolean enabled) {
        item.setEnabled(enabled);
        return this;
    }

    public MenuItem setTitle(CharSequence title) {
        item.setTitle(title);
        return this;
    }
}
