package com.bridavan.elmscantoyota;

import android.widget.ListView;

/**
 * Removes dismissed rows from both parallel lists. refreshEnabled is cleared meanwhile so
 * PidQueueRunnable stops walking queuedCommands during the change.
 */
class ListDismissCallbacks implements ListHost.DismissCallbacks {
    final SensorTestFragment testFragment;

    ListDismissCallbacks(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void onDismiss(ListView listView, int[] positions) {
        testFragment.refreshEnabled = false;
        for (int position : positions) {
            testFragment.selectedNames.remove(position);
            testFragment.selectedCodes.remove(position);
        }
        testFragment.refreshList();
        testFragment.adapter.notifyDataSetChanged();
        testFragment.refreshEnabled = true;
    }

    /**
     * Every row may be dismissed.
     */
    @Override
    public boolean canDismiss(int position) {
        return true;
    }
}
