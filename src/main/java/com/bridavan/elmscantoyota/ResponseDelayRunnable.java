package com.bridavan.elmscantoyota;

import android.app.Activity;

class ResponseDelayRunnable implements Runnable {
    final ConsoleFragment owner;

    ResponseDelayRunnable(ConsoleFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // Runs on a worker thread, so this 50 ms pause before resending does not block the UI.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The fragment may have left its activity during the pause; then nothing is resent.
        Activity activity = this.owner.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new UiSendRunnable(this));
        }
    }
}
