package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

/**
 * Drawer toggle that hands drawer callbacks to the owning fragment so it can refresh the action
 * bar menu.
 */
class NavigationDrawerToggle extends ActionBarDrawerToggle {
    final NavigationDrawerFragment fragment;

    NavigationDrawerToggle(NavigationDrawerFragment fragment, Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.fragment = fragment;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // Callbacks can arrive after the fragment is detached, when getActivity() would be null,
        // so nothing is touched.
        if (!fragment.isAdded()) {
            return;
        }
        // Stored once; after that, setUp skips its extra drawerLayout call on later launches.
        if (!fragment.drawerLearned) {
            fragment.drawerLearned = true;
            PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
        }
        fragment.getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        if (!fragment.isAdded()) {
            return;
        }
        fragment.getActivity().invalidateOptionsMenu();
    }
}
