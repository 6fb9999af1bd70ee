/*
 * Handles a long press that zeroes the trip B distance and fuel used, then posts message 0 to
 * redraw. It starts a BlinkTripBTask thread unless a trip B blink is already running.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class ResetTripBLongClick implements View.OnLongClickListener
{
    final FuelConsumptionFragment owner;

    ResetTripBLongClick(FuelConsumptionFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View view)
    {
        owner.tripB = 0.0;
        owner.consumedTotalB = 0.0;
        owner.handler.sendEmptyMessage(0);
        if (!owner.tripBBlinking)
        {
            Thread blinky = new Thread(new BlinkTripBTask(this));
            blinky.start();
        }
        return true;
    }
}
