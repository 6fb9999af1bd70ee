package com.bridavan.elmscantoyota;

import android.app.Activity;

/**
 * Runs off the UI thread. It sleeps here and posts view work through runOnUiThread.
 */
class DelayedUpdateRunnable
        implements Runnable {
    final ToyotaDashboardFragment owner;

    DelayedUpdateRunnable(ToyotaDashboardFragment generalFragment1) {
        owner = generalFragment1;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException interruptedexception) {
            // An interrupt is only logged, and the remaining steps still run.
            interruptedexception.printStackTrace();
        }
        Activity activity = owner.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new GaugeUpdateTask(this));
        }
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException interruptedexception1) {
            interruptedexception1.printStackTrace();
        }
        // Uses the activity fetched before the first post. It is not fetched again after the
        // second sleep.
        if (activity != null) {
            activity.runOnUiThread(new ResetGaugesRunnable(this));
        }
    }
}
