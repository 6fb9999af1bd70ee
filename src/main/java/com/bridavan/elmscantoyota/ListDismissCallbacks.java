package com.bridavan.elmscantoyota;

import android.widget.ListView;

/**
 * Removes dismissed rows from both parallel lists. updating is cleared meanwhile so
 * PidQueueRunnable stops walking sensorNames during the change.
 */
class ListDismissCallbacks implements SwipeDismissTouchListener.DismissCallbacks {
    final SensorTestFragment testFragment;

    ListDismissCallbacks(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void onDismiss(ListView listView, int[] positions) {
        testFragment.updating = false;
        for (int position : positions) {
            testFragment.sensorRows.remove(position);
            testFragment.selectedSensors.remove(position);
        }
        testFragment.rebuildSensorNames();
        testFragment.sensorAdapter.notifyDataSetChanged();
        testFragment.updating = true;
    }

    /**
     * Every row may be dismissed.
     */
    @Override
    public boolean canDismiss(int position) {
        return true;
    }
}
