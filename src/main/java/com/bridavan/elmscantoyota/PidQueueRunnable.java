package com.bridavan.elmscantoyota;

/**
 * Polling loop. A pending command goes first, then every queued command. Each send blocks on
 * SensorTestFragment.lock until another thread notifies it.
 */
class PidQueueRunnable implements Runnable {
    final SensorTestFragment testFragment;

    PidQueueRunnable(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void run() {
        boolean refreshRequired;
        String q;

        try {
            while (!Thread.currentThread().isInterrupted()) {
                refreshRequired = false;
                if(!testFragment.pendingCommand.isEmpty()) {
                    testFragment.sendCommand(testFragment.pendingCommand);
                    // Emptied right after sending; CountdownRunnable waits for exactly this.
                    testFragment.pendingCommand = "";
                    synchronized (SensorTestFragment.lock) {
                        SensorTestFragment.lock.wait();
                    }
                    testFragment.ecu.compilePID(testFragment.service, testFragment.pid);
                    // Status 0 starts a countdown if either timer is set and no countdown is
                    // alive; testFragment.thread must not be null here. Any other status cancels
                    // both timers and posts message 2.
                    if(testFragment.ecu.getCompilePIDStatus() == 0) {
                        if((testFragment.preTestSeconds > 0 || testFragment.postTestSeconds > 0 )&& !testFragment.thread.isAlive()) {
                            testFragment.thread = new Thread(new CountdownRunnable(this));
                            testFragment.thread.start();
                        }
                    } else {
                        testFragment.preTestSeconds = 0;
                        testFragment.postTestSeconds = 0;
                        if(testFragment.handler!=null)
                            testFragment.handler.sendEmptyMessage(2);
                    }
                    refreshRequired = true;
                }
                // refreshEnabled is checked on every index, so a dismiss in progress ends the
                // pass. Empty entries are skipped.
                for(int i = 0 ; i < testFragment.queuedCommands.size() && testFragment.refreshEnabled ; i++) {
                    if(testFragment.refreshEnabled) {
                        q = testFragment.queuedCommands.get(i);
                        if(!q.isEmpty()) {
                            testFragment.sendCommand(q);
                            synchronized (SensorTestFragment.lock) {
                                SensorTestFragment.lock.wait();
                            }
                            testFragment.ecu.compilePID(testFragment.service, testFragment.pid);
                            refreshRequired = true;
                        }
                    }
                }
                // Sleeps only when nothing was sent, so an idle loop polls every 50 ms. An
                // interrupt during sleep or wait ends the loop.
                if(refreshRequired) {
                    if (testFragment.handler != null)
                        testFragment.handler.sendEmptyMessage(0);
                } else {
                    Thread.sleep(50);
                }
            }
        } catch(InterruptedException e) {
            // Interrupted: stop polling.
        }
    }
}
