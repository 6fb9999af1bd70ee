/*
 * Polling loop for a background thread. Each pass first sends a one-off pendingCommand if one is
 * set, then each non-empty entry in sensorNames, and posts message 0 when anything was sent. Every
 * send happens under SensorTestFragment.lock followed by lock.wait(), so the loop blocks until
 * another thread notifies the lock, then hands testFragment.command and response to
 * ecu.compilePID. A status-0 reply to the one-off command can start CountdownRunnable, which later
 * queues the stop command back through pendingCommand.
 */
package com.bridavan.elmscantoyota;

class PidQueueRunnable implements Runnable {
    final SensorTestFragment testFragment;

    PidQueueRunnable(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void run() {
        boolean refreshRequired;
        String command;

        try {
            // Interruption is checked at the top of each pass and also ends the loop through the
            // exception thrown by wait or sleep.
            while (!Thread.currentThread().isInterrupted()) {
                refreshRequired = false;
                if(!testFragment.pendingCommand.isEmpty()) {
                    synchronized (SensorTestFragment.lock) {
                        testFragment.sendCommand(testFragment.pendingCommand);
                        // Clearing inside the lock means the command is sent once, and the empty
                        // value is what CountdownRunnable's wait loop watches for.
                        testFragment.pendingCommand = "";
                        // wait releases the lock while blocked, so the notifying thread can take
                        // it; the reply fields are read only after this returns.
                        SensorTestFragment.lock.wait();
                    }
                    testFragment.ecu.compilePID(testFragment.command, testFragment.response);
                    // Status 0 starts a countdown if either timer is set and no countdown is
                    // alive; testFragment.testThread must not be null here. Any other status cancels
                    // both timers and posts message 2.
                    if(testFragment.ecu.getCompilePIDStatus() == 0) {
                        // isAlive keeps a second countdown from starting while one runs, which
                        // includes the reply to the stop command, since the countdown that queued
                        // it is still alive then.
                        if((testFragment.activeSeconds > 0 || testFragment.afterStopSeconds > 0 )&& !testFragment.testThread.isAlive()) {
                            testFragment.testThread = new Thread(new CountdownRunnable(this));
                            testFragment.testThread.start();
                        }
                    } else {
                        testFragment.activeSeconds = 0;
                        testFragment.afterStopSeconds = 0;
                        if(testFragment.uiHandler!=null)
                            testFragment.uiHandler.sendEmptyMessage(2);
                    }
                    // Set so message 0 is posted even when the sensor list is empty.
                    refreshRequired = true;
                }
                // updating is checked on every index, so a dismiss in progress ends the
                // pass. Empty entries are skipped.
                for(int i = 0 ; i < testFragment.sensorNames.size() && testFragment.updating ; i++) {
                    if(testFragment.updating) {
                        command = testFragment.sensorNames.get(i);
                        if(!command.isEmpty()) {
                            synchronized (SensorTestFragment.lock) {
                                testFragment.sendCommand(command);
                                SensorTestFragment.lock.wait();
                            }
                            testFragment.ecu.compilePID(testFragment.command, testFragment.response);
                            refreshRequired = true;
                        }
                    }
                }
                if(refreshRequired) {
                    if (testFragment.uiHandler != null)
                        testFragment.uiHandler.sendEmptyMessage(0);
                } else {
                    // The 50 ms sleep happens only on a pass that sent nothing, so an empty list
                    // with no pending command does not spin.
                    Thread.sleep(50);
                }
            }
        } catch(InterruptedException e) {
            // Interrupted: stop polling.
        }
    }
}
