package com.bridavan.elmscantoyota;

import android.view.View;

/**
 * A long press resets the A averages and counters and posts message 0. A blink starts unless one
 * is running or the sensor count is 1.
 */
class LongPressListener implements View.OnLongClickListener {
        final FuelConsumptionFragment owner;
        
        LongPressListener(FuelConsumptionFragment fuelConsumptionFragment) {
            owner = fuelConsumptionFragment;
        }
        
        public boolean onLongClick(View view) {
            owner.avgConsumptionA = 0.0;
            owner.avgCountA = 0;
            owner.avgKmlA = 0;
            owner.avgKmlCountA = 0;
            owner.handler.sendEmptyMessage(0);
            if (!owner.paused && owner.activityCallbacks.getSensorCount() != 1) {
                BlinkTask runnable = new BlinkTask(this);
                Thread thread = new Thread(runnable);

                thread.start();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
