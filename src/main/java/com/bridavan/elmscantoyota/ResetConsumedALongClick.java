package com.bridavan.elmscantoyota;

import android.view.View;

class ResetConsumedALongClick implements View.OnLongClickListener
{
    final FuelConsumptionFragment owner;

    ResetConsumedALongClick(FuelConsumptionFragment owner)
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
        // Shares tripABlinking with BlinkTripATask, so a running blink from either long click blocks both.
        if (!owner.tripABlinking)
        {
            Thread blinky = new Thread(new BlinkConsumedATask(this));
            blinky.start();
        }
        return true;
    }
}
