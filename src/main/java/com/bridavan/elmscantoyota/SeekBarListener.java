package com.bridavan.elmscantoyota;

import android.widget.SeekBar;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SensorTestFragment testFragment;

    SeekBarListener(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    /**
     * Progress is stored minus minValue, so minValue is added back before the lookup. For example,
     * progress 5 with minValue 10 looks up 15.
     */
    @Override
    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
        testFragment.testValue.setText(testFragment.ecu.getValueForTestID(testFragment.testId, progress + testFragment.minValue));
        testFragment.updateButtons();
    }

    @Override
    public void onStartTrackingTouch (SeekBar seekBar) { }

    /**
     * Releasing the bar only queues the demo-version string; no test value is sent from here.
     */
    @Override
    public void onStopTrackingTouch (SeekBar seekBar) {
        testFragment.callbacks.showToast(testFragment.getActivity().getString(R.string.Active_tests_is_not_available_in_demo_version), Toast.LENGTH_SHORT);
    }
}
