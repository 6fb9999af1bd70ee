package com.bridavan.elmscantoyota;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

class ToggleClickListener
        implements View.OnClickListener {
    final ToyotaDashboardFragment owner;

    ToggleClickListener(ToyotaDashboardFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Each click flips actionBarShown. It hides the action bar when it is shown and shows it otherwise, and does nothing
        // without an activity.
        AppCompatActivity activity = (AppCompatActivity) owner.getActivity();
        if (activity != null) {
            if (owner.actionBarShown) {
                activity.getSupportActionBar().hide();
                owner.actionBarShown = false;
                return;
            }
            activity.getSupportActionBar().show();
            owner.actionBarShown = true;
        }
    }
}
