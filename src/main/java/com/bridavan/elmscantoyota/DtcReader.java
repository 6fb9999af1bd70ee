package com.bridavan.elmscantoyota;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sends each DTC read command in list order on a worker thread and compiles each reply before
 * sending the next.
 */
class DtcReader implements Runnable {
    final DtcFragment owner;
    final ArrayList<String> commands;

    DtcReader(DtcFragment owner, ArrayList<String> commands) {
        this.owner = owner;
        this.commands = commands;
    }

    @Override
    public void run() {
        // If the notifier synchronizes on the same lock, it cannot run until wait releases it, so
        // a fast reply is not missed.
        synchronized (DtcFragment.lock) {
            try {
                Iterator<String> iterator = this.commands.iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    String command = iterator.next();

                    this.owner.sendCommand(command);

                    // wait until the response for this command has arrived
                    DtcFragment.lock.wait();

                    // Reads pendingCommand and ecuResponse after waking, so they must hold this
                    // command's reply by then.
                    this.owner.ecu.compilePID(this.owner.pendingCommand, this.owner.ecuResponse);
                }
                
                // Message 0 is sent only when every command was handled without interruption and a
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
