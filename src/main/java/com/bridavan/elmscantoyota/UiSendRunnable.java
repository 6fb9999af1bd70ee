package com.bridavan.elmscantoyota;

/**
 * Runs on the UI thread so the repeated send touches views only from that thread.
 */
class UiSendRunnable implements Runnable {
    final ResponseDelayRunnable source;

    UiSendRunnable(ResponseDelayRunnable source) {
        this.source = source;
    }

    @Override
    public void run() {
        // resend the last console command
        this.source.fragment.sendCommand(this.source.fragment.lastCommand);
    }
}
