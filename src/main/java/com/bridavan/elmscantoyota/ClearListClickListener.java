/*
 * Empties the fragment's selected sensors and their row data together, then rebuilds the polled
 * names and redraws the list.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class ClearListClickListener implements View.OnClickListener {
    final SensorTestFragment testFragment;

    ClearListClickListener(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void onClick(View v) {
        testFragment.selectedSensors.clear();
        // Both parallel lists are emptied before rebuildSensorNames runs, so the rebuilt names
        // reflect no rows.
        testFragment.sensorRows.clear();
        testFragment.rebuildSensorNames();
        testFragment.sensorAdapter.notifyDataSetChanged();
    }
}
