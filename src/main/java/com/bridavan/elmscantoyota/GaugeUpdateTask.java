/*
 * Sets the speed, RPM, coolant and ATF gauge targets to each one's maximum, read from the gauge
 * itself. It does nothing if owner.owner.gauge is null.
 */
package com.bridavan.elmscantoyota;

class GaugeUpdateTask implements Runnable
{
    final DelayedUpdateRunnable owner;

    GaugeUpdateTask(DelayedUpdateRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        if (owner.owner.gauge != null)
        {
            owner.owner.gauge.setTargetSpeed(owner.owner.gauge.getMaxSpeed());
            owner.owner.gauge.setTargetRPM(owner.owner.gauge.getMaxRPM());
            owner.owner.gauge.setTargetCoolantTemp(owner.owner.gauge.getMaxCoolantTemp());
            owner.owner.gauge.setTargetATFTemp(owner.owner.gauge.getMaxATFTemp());
        }
    }
}
