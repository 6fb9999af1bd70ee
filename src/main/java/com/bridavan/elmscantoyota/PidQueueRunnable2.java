package com.bridavan.elmscantoyota;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sends each PID in list order on a worker thread and compiles each reply before sending the next.
 */
class PidQueueRunnable2 implements Runnable {
    final DtcFragment owner;
    final ArrayList commands;

    PidQueueRunnable2(DtcFragment obdiiFragment, ArrayList PIDs) {
        this.owner = obdiiFragment;
        this.commands = PIDs;
    }

    @Override
    public void run() {
        // If the notifier synchronizes on the same lock, it cannot run until wait releases it, so
        // a fast reply is not missed.
        synchronized (DtcFragment.lock) {
            try {
                Iterator iterator = this.commands.iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    String PID = (String) iterator.next();

                    this.owner.sendCommand(PID);

                    // wait until the response for this command has arrived
                    DtcFragment.lock.wait();

                    // Reads pendingCommand and ecuResponse after waking, so they must hold this
                    // command's reply by then.
                    this.owner.ecu.compilePID(this.owner.pendingCommand, this.owner.ecuResponse);
                }
                
                // Message 0 is sent only when every PID was handled without interruption and a
                // handler exists.
                if ((!Thread.currentThread().isInterrupted()) && (this.owner.handler != null)) {
                    this.owner.handler.sendEmptyMessage(0);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
