package com.bridavan.elmscantoyota;

import android.view.View;

/**
 * A long press resets the A averages and counters and posts message 0. A blink starts unless one
 * is running or the fuel consumption average setting is 1 (trip average only).
 */
class ResetAverageALongClick implements View.OnLongClickListener {
        final FuelConsumptionFragment owner;
        
        ResetAverageALongClick(FuelConsumptionFragment owner) {
            this.owner = owner;
        }
        
        public boolean onLongClick(View view) {
            owner.avgConsumptionA = 0.0;
            owner.avgCountA = 0;
            owner.avgKmlA = 0;
            owner.avgKmlCountA = 0;
            owner.handler.sendEmptyMessage(0);
            if (!owner.averageABlinking && owner.activityCallbacks.getFuelConsumptionAverage() != 1) {
                Thread thread = new Thread(new BlinkAverageATask(this));

                thread.start();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
