/*
 * Polls the adapter for the dashboard on a background thread, keeping one command in flight at a
 * time. After a one-second delay it sends "ATI" and waits on the shared LOCK until another thread
 * notifies it. It then repeats passes until interrupted: each extra PID label once, then the
 * engine labels five times. After every reply it feeds the fragment's lastCommand and response to
 * ecu.compilePID, and after each engine sweep it signals the fragment's handler.
 */
package com.bridavan.elmscantoyota;

import java.util.Iterator;

class CommandLoopRunnable implements Runnable
{
    /**
     * Supplies sendCommand, both label lists, the ecu, the handler and the lastCommand and
     * response fields read after each wait.
     */
    final ToyotaDashboardFragment owner;

    CommandLoopRunnable(final ToyotaDashboardFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000L);
            // Sending inside the LOCK block and then waiting means that a notifier which also
            // takes LOCK cannot fire before wait has begun.
            synchronized (ToyotaDashboardFragment.LOCK) {
                this.owner.sendCommand("ATI");
                ToyotaDashboardFragment.LOCK.wait();
            }
            while (!Thread.currentThread().isInterrupted()) {
                if (this.owner.extraPidLabels != null && this.owner.extraPidLabels.size() > 0) {
                    final Iterator<String> extraIterator = this.owner.extraPidLabels.iterator();
                    while (extraIterator.hasNext()) {
                        synchronized (ToyotaDashboardFragment.LOCK) {
                            this.owner.sendCommand(extraIterator.next());
                            ToyotaDashboardFragment.LOCK.wait();
                        }
                        // Runs outside the lock once wait returns, using whatever lastCommand and
                        // response the fragment now holds.
                        this.owner.ecu.compilePID(this.owner.lastCommand, this.owner.response);
                    }
                }
                if (this.owner.enginePidLabels != null && this.owner.enginePidLabels.size() > 0) {
                    // Engine PIDs are swept five times per pass; with 2 extra and 3 engine labels,
                    // one pass sends 2 + 5 × 3 = 17 commands.
                    for (int i = 0; i < 5; ++i) {
                        final Iterator<String> engineIterator = this.owner.enginePidLabels.iterator();
                        while (engineIterator.hasNext()) {
                            synchronized (ToyotaDashboardFragment.LOCK) {
                                this.owner.sendCommand(engineIterator.next());
                                ToyotaDashboardFragment.LOCK.wait();
                            }
                            this.owner.ecu.compilePID(this.owner.lastCommand, this.owner.response);
                        }
                        // Message 0 goes out after each engine sweep, so five times per pass,
                        // skipped while handler is null.
                        if (this.owner.handler != null) {
                            this.owner.handler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
