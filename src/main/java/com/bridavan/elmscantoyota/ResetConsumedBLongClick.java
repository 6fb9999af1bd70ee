/*
 * Handles a long click by zeroing tripB and consumedTotalB and sending message 0 to the fragment's
 * handler. It starts a BlinkConsumedBTask thread only while tripBBlinking is false.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class ResetConsumedBLongClick implements View.OnLongClickListener
{
    final FuelConsumptionFragment owner;

    ResetConsumedBLongClick(FuelConsumptionFragment owner)
    {
        this.owner = owner;
    }
	
    @Override
	public boolean onLongClick(View view)
    {
        owner.tripB = 0.0D;
        owner.consumedTotalB = 0.0D;
        owner.handler.sendEmptyMessage(0);
        if(!owner.tripBBlinking)
        {
            Thread thread = new Thread(new BlinkConsumedBTask(this));
            thread.start();
        }
        // Returning true consumes the long click, so no ordinary click follows it.
        return true;
    }
}
