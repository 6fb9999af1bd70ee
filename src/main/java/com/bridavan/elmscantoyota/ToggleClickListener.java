package com.bridavan.elmscantoyota;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

class ToggleClickListener
        implements View.OnClickListener {
    final ToyotaDashboardFragment owner;

    ToggleClickListener(ToyotaDashboardFragment generalFragment1) {
        owner = generalFragment1;
    }

    @Override
    public void onClick(View view) {
        // Each click flips active. It hides the action bar when active and shows it otherwise, and does nothing
        // without an activity.
        AppCompatActivity activity = (AppCompatActivity) owner.getActivity();
        if (activity != null) {
            if (owner.active) {
                activity.getSupportActionBar().hide();
                owner.active = false;
                return;
            }
            activity.getSupportActionBar().show();
            owner.active = true;
        }
    }
}
