package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

/**
 * Copies the chosen test element's fields into the fragment and positions the bar relative to
 * typeId.
 */
class TestSelectionListener implements AdapterView.OnItemSelectedListener {
    final SensorTestFragment testFragment;

    TestSelectionListener(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
        testFragment.currentElement = testFragment.testElements.get(position);
        testFragment.typeId = testFragment.currentElement.c;
        testFragment.statusId = testFragment.currentElement.d;
        testFragment.resultId = testFragment.currentElement.e;
        testFragment.rangeLow = testFragment.currentElement.g;
        // The bar is offset by typeId. For example, typeId 10, statusId 30 and resultId 15 give
        // max 20 and progress 5.
        testFragment.progressBar.setMax(testFragment.statusId - testFragment.typeId);
        testFragment.progressBar.setProgress(testFragment.resultId - testFragment.typeId);
        testFragment.valueText.setText(testFragment.ecu.getValueForTestID(testFragment.rangeLow, testFragment.resultId));
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) { }
}
