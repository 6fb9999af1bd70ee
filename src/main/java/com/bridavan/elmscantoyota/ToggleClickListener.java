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
        // Each click flips active. It calls e() when active and i() otherwise, and does nothing
        // without an activity.
        AppCompatActivity activity = (AppCompatActivity) owner.getActivity();
        if (activity != null) {
            if (owner.active) {
                activity.getSupportActionBar().e();
                owner.active = false;
                return;
            }
            activity.getSupportActionBar().i();
            owner.active = true;
        }
    }
}
