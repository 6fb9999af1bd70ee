package com.bridavan.elmscantoyota;

import android.view.View;

class ResetOnLongClick implements View.OnLongClickListener
{
    final FuelConsumptionFragment owner;

    ResetOnLongClick(FuelConsumptionFragment fuelconsumptionfragment)
    {
        owner = fuelconsumptionfragment;
    }
	
    @Override
	public boolean onLongClick(View view)
    {
        // Zeroes tripB and consumedTotalB, then sends message 0 so the handler sees the reset.
        owner.tripB = 0.0D;
        owner.consumedTotalB = 0.0D;
        owner.handler.sendEmptyMessage(0);
        if(!owner.reading)
        {
            Thread thread = new Thread(new Blink78TaskAlt(this));
            thread.start();
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
