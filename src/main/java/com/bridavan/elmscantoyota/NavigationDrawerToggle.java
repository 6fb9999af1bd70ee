/*
 * Drawer toggle that reacts to the drawer opening and closing for its NavigationDrawerFragment. On
 * the first open it stores the learned flag both in the fragment and in default shared
 * preferences, and on every open or close it asks the activity to rebuild its options menu so the
 * fragment can update the title.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

class NavigationDrawerToggle extends ActionBarDrawerToggle {
    final NavigationDrawerFragment owner;

    NavigationDrawerToggle(NavigationDrawerFragment owner, Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.owner = owner;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // A fragment that is not added may have no activity, so getActivity() below could be null.
        if (!owner.isAdded()) {
            return;
        }
        // Stored once, so setUp no longer opens the drawer on later launches.
        if (!owner.drawerLearned) {
            owner.drawerLearned = true;
            PreferenceManager.getDefaultSharedPreferences(owner.getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
        }
        // Rebuilding the menu makes the fragment's onCreateOptionsMenu run, which sets the title
        // while the drawer is open.
        owner.getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Same guard as on open, since the activity is needed next.
        if (!owner.isAdded()) {
            return;
        }
        owner.getActivity().invalidateOptionsMenu();
    }
}
