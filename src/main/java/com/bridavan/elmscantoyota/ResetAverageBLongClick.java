/*
 * Handles a long press that zeroes the B averages on FuelConsumptionFragment and asks for a
 * redraw. It starts a BlinkAverageBTask thread only if no B-average blink is running and
 * getFuelConsumptionAverage() does not return 1.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class ResetAverageBLongClick implements View.OnLongClickListener
{
    final FuelConsumptionFragment owner;

    ResetAverageBLongClick(FuelConsumptionFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Clears the B averages and counts, then message 0 asks the handler to redraw.
        owner.avgConsumptionB = 0.0;
        owner.avgCountB = 0;
        owner.avgKmlB = 0.0;
        owner.avgKmlCountB = 0;
        owner.handler.sendEmptyMessage(0);
        if (!owner.averageBBlinking)
        {
            if (owner.activityCallbacks.getFuelConsumptionAverage() != 1)
            {
                Thread blinky = new Thread(new BlinkAverageBTask(this));
                blinky.start();
            }
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
