/*
 * Runs on the UI thread after DelayedUpdateRunnable's second pause. It zeroes the dashboard
 * gauge's speed, RPM, coolant and ATF targets when a gauge exists, and clears firstRun in every
 * case.
 */
package com.bridavan.elmscantoyota;

class ResetGaugesRunnable
        implements Runnable {
    final DelayedUpdateRunnable owner;

    ResetGaugesRunnable(DelayedUpdateRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // owner.owner is the dashboard fragment, reached through the delayed runnable that posted
        // this task.
        if(owner.owner.gauge != null) {
            owner.owner.gauge.setTargetSpeed(0.0D);
            owner.owner.gauge.setTargetRPM(0.0D);
            owner.owner.gauge.setTargetCoolantTemp(0.0D);
            owner.owner.gauge.setTargetATFTemp(0.0D);
        }
        owner.owner.firstRun = false;
    }
}
