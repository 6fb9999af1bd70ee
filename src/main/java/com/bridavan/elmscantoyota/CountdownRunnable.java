package com.bridavan.elmscantoyota;

/**
 * Background countdown. It ticks off preTestSeconds, hands the stop-test command to
 * PidQueueRunnable, then ticks off postTestSeconds. It posts message 3 each second, 4 after the
 * first phase and 2 at the end.
 */
class CountdownRunnable implements Runnable {
    final PidQueueRunnable queueRunnable;

    CountdownRunnable(PidQueueRunnable queueRunnable) {
        this.queueRunnable = queueRunnable;
    }

    @Override
    public void run() {
        // Total shown to the user. For example, 5 pre and 3 post seconds start at 8 and reach 0.
        queueRunnable.testFragment.countdownRemaining = queueRunnable.testFragment.preTestSeconds + queueRunnable.testFragment.postTestSeconds;
        if(queueRunnable.testFragment.preTestSeconds > 0) {
            for(int x = 0; x < queueRunnable.testFragment.preTestSeconds; x++) {
                try {
                    Thread.sleep(1000);
                    queueRunnable.testFragment.countdownRemaining--;
                    // The handler may be null while no UI is attached; the tick is then dropped.
                    if(queueRunnable.testFragment.handler!=null)
                        queueRunnable.testFragment.handler.sendEmptyMessage(3);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            queueRunnable.testFragment.preTestSeconds = 0;
            // PidQueueRunnable sends this command and then empties the field; the post phase does
            // not start until it is empty.
            queueRunnable.testFragment.pendingCommand = queueRunnable.testFragment.ecu.getSendForStopTest();
            if(queueRunnable.testFragment.handler!=null)
                queueRunnable.testFragment.handler.sendEmptyMessage(4);
            while (!queueRunnable.testFragment.pendingCommand.isEmpty()) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if(queueRunnable.testFragment.postTestSeconds > 0) {
            for(int x = 0; x < queueRunnable.testFragment.postTestSeconds; x++) {
                try {
                    Thread.sleep(1000);
                    queueRunnable.testFragment.countdownRemaining--;
                    if(queueRunnable.testFragment.handler!=null)
                        queueRunnable.testFragment.handler.sendEmptyMessage(3);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            queueRunnable.testFragment.postTestSeconds = 0;
        }
        if(queueRunnable.testFragment.handler!=null)
            queueRunnable.testFragment.handler.sendEmptyMessage(2);
    }

}
