/*
 * Zeroes both countdown timers, returns the test bar to the current test's default value, and
 * shows the short toast from the Active_tests_is_not_available_in_demo_version string.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

class ResetClickListener implements View.OnClickListener {
    final SensorTestFragment testFragment;

    ResetClickListener(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void onClick(View v) {
        // CountdownRunnable re-reads these bounds each second, so zeroing them ends a running
        // countdown at its next check, and PidQueueRunnable will not start a new one.
        testFragment.activeSeconds = 0;
        testFragment.afterStopSeconds = 0;
        // Progress is offset by minValue; currentValue 15 with minValue 10 gives progress 5.
        testFragment.testSeek.setProgress(testFragment.currentValue - testFragment.minValue);
        testFragment.callbacks.showToast(testFragment.getActivity().getString(R.string.Active_tests_is_not_available_in_demo_version), Toast.LENGTH_SHORT);
    }
}
