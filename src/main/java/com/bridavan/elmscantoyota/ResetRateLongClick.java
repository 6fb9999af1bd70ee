package com.bridavan.elmscantoyota;

import android.view.View;

class ResetRateLongClick implements View.OnLongClickListener
{
    final FuelConsumptionFragment owner;

    ResetRateLongClick(FuelConsumptionFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Resets trip B and its fuel total, then message 0 redraws.
        owner.tripB = 0.0;
        owner.consumedTotalB = 0.0;
        owner.handler.sendEmptyMessage(0);
        // Skipped while a blink is running, so blinks do not overlap.
        if (!owner.reading)
        {
            Thread blinky = new Thread(new Blink78Task(this));
            blinky.start();
        }
        return true;
    }
}
