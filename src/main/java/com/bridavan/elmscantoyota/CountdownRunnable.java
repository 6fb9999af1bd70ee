/*
 * Shares all its timing state through the fragment reached via queueRunnable, so the UI thread and
 * PidQueueRunnable see waitSeconds and both timers change while it runs.
 */
package com.bridavan.elmscantoyota;

/**
 * Background countdown. It ticks off activeSeconds, hands the stop-test command to
 * PidQueueRunnable, then ticks off afterStopSeconds. It posts message 3 each second, 4 after the
 * first phase and 2 at the end.
 */
class CountdownRunnable implements Runnable {
    final PidQueueRunnable queueRunnable;

    CountdownRunnable(PidQueueRunnable queueRunnable) {
        this.queueRunnable = queueRunnable;
    }

    @Override
    public void run() {
        // waitSeconds starts at the total and drops by one each second; with activeSeconds 3 and
        // afterStopSeconds 2 it counts 5, 4, 3, 2, 1, 0.
        queueRunnable.testFragment.waitSeconds = queueRunnable.testFragment.activeSeconds + queueRunnable.testFragment.afterStopSeconds;
        if(queueRunnable.testFragment.activeSeconds > 0) {
            // The bound is re-read on each pass, so setting activeSeconds to 0 from another thread
            // ends this phase at the next check.
            for(int x = 0; x < queueRunnable.testFragment.activeSeconds; x++) {
                try {
                    Thread.sleep(1000);
                    queueRunnable.testFragment.waitSeconds--;
                    if(queueRunnable.testFragment.uiHandler!=null)
                        queueRunnable.testFragment.uiHandler.sendEmptyMessage(3);
                } catch(InterruptedException e) {
                    // An interrupted sleep skips that second's decrement and message, and the loop
                    // carries on, so an interrupt does not stop the countdown.
                    e.printStackTrace();
                }
            }
            queueRunnable.testFragment.activeSeconds = 0;
            // PidQueueRunnable sends any non-empty pendingCommand on its next pass and then resets
            // it to the empty string.
            queueRunnable.testFragment.pendingCommand = queueRunnable.testFragment.ecu.getSendForStopTest();
            if(queueRunnable.testFragment.uiHandler!=null)
                queueRunnable.testFragment.uiHandler.sendEmptyMessage(4);
            // Polls every 50 ms until that reset, so the after-stop phase begins only once the
            // stop command has been sent.
            while (!queueRunnable.testFragment.pendingCommand.isEmpty()) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // This phase runs even when activeSeconds was 0 and the stop command was never queued.
        if(queueRunnable.testFragment.afterStopSeconds > 0) {
            for(int x = 0; x < queueRunnable.testFragment.afterStopSeconds; x++) {
                try {
                    Thread.sleep(1000);
                    queueRunnable.testFragment.waitSeconds--;
                    if(queueRunnable.testFragment.uiHandler!=null)
                        queueRunnable.testFragment.uiHandler.sendEmptyMessage(3);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            queueRunnable.testFragment.afterStopSeconds = 0;
        }
        // Message 2 is posted whether or not either phase ran.
        if(queueRunnable.testFragment.uiHandler!=null)
            queueRunnable.testFragment.uiHandler.sendEmptyMessage(2);
    }

}
