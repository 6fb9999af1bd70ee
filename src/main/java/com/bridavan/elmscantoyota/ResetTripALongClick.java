/*
 * Handles a long press that zeroes the trip A distance and fuel used, then posts message 0 to
 * redraw. It starts a BlinkTripATask thread unless a trip A blink is already running.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class ResetTripALongClick implements View.OnLongClickListener
{
    final FuelConsumptionFragment owner;

    ResetTripALongClick(FuelConsumptionFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View view)
    {
        owner.tripA = 0.0;
        owner.consumedTotalA = 0.0;
        owner.handler.sendEmptyMessage(0);
        if (!owner.tripABlinking)
        {
            Thread blinky = new Thread(new BlinkTripATask(this));
            blinky.start();
        }
        return true;
    }
}
