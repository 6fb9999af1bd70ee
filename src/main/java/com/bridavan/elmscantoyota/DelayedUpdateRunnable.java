/*
 * Runs off the UI thread and paces a short gauge sequence for the dashboard fragment. One second
 * after starting it posts a GaugeUpdateTask to the UI thread. Two seconds later it posts a
 * ResetGaugesRunnable.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;

class DelayedUpdateRunnable
        implements Runnable {
    final ToyotaDashboardFragment owner;

    DelayedUpdateRunnable(ToyotaDashboardFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Fetched once after the first sleep and reused for the second post, so a null activity
        // here skips both posts.
        Activity activity = owner.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new GaugeUpdateTask(this));
        }
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (activity != null) {
            activity.runOnUiThread(new ResetGaugesRunnable(this));
        }
    }
}
