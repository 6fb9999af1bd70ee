package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

/**
 * Copies the chosen test element's fields into the fragment and positions the bar relative to
 * minValue.
 */
class TestSelectionListener implements AdapterView.OnItemSelectedListener {
    final SensorTestFragment testFragment;

    TestSelectionListener(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
        testFragment.currentTest = testFragment.tests.get(position);
        testFragment.minValue = testFragment.currentTest.minValue;
        testFragment.maxValue = testFragment.currentTest.maxValue;
        testFragment.currentValue = testFragment.currentTest.defaultValue;
        testFragment.testId = testFragment.currentTest.testId;
        // The bar is offset by minValue. For example, minValue 10, maxValue 30 and
        // currentValue 15 give max 20 and progress 5.
        testFragment.testSeek.setMax(testFragment.maxValue - testFragment.minValue);
        testFragment.testSeek.setProgress(testFragment.currentValue - testFragment.minValue);
        testFragment.testValue.setText(testFragment.ecu.getValueForTestID(testFragment.testId, testFragment.currentValue));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
