/*
 * Runs on the UI thread, posted by ResponseDelayRunnable, and resends the console's last command.
 */
package com.bridavan.elmscantoyota;

class UiSendRunnable implements Runnable {
    final ResponseDelayRunnable owner;

    UiSendRunnable(ResponseDelayRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // resend the last console command
        this.owner.owner.sendCommand(this.owner.owner.lastCommand);
    }
}
