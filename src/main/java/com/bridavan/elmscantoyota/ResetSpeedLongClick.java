package com.bridavan.elmscantoyota;

import android.view.View;

class ResetSpeedLongClick implements View.OnLongClickListener
{
    final FuelConsumptionFragment owner;

    ResetSpeedLongClick(FuelConsumptionFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Resets trip A and its fuel total, then message 0 redraws.
        owner.tripA = 0.0;
        owner.consumedTotalA = 0.0;
        owner.handler.sendEmptyMessage(0);
        // Shares stopped with Blink56Task, so a running blink from either long click blocks both.
        if (!owner.stopped)
        {
            Thread blinky = new Thread(new Blink56TaskAlt(this));
            blinky.start();
        }
        return true;
    }
}
