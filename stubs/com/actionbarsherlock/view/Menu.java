package com.actionbarsherlock.view;

/**
 * Stand-in for ActionBarSherlock's Menu: wraps the platform's android.view.Menu of the activity's
 * action bar.
 */
public class Menu {

    private final android.view.Menu menu;

    public Menu(android.view.Menu menu) {
        this.menu = menu;
    }

    /** The wrapped platform menu. */
    public android.view.Menu getPlatformMenu() {
        return menu;
    }

    /** The item with this id, or null when the menu has none. */
    public MenuItem findItem(int id) {
        android.view.MenuItem item = menu.findItem(id);
        return item == null ? null : new MenuItem(item);
    }
}
