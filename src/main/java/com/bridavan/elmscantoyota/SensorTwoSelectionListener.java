/*
 * Reacts to the graph's second sensor spinner. It empties chart channel 1 only when the choice
 * really changes, records the index, and stores the chosen sensor's name, or blanks the channel-1
 * readouts when None is picked.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class SensorTwoSelectionListener implements AdapterView.OnItemSelectedListener {
    final GraphFragment owner;

    SensorTwoSelectionListener(GraphFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {

        if (owner.selectedIndices[1] != index) {
            owner.chart.clearChannel(1);
        }

        owner.selectedIndices[1] = index;

        // Clear any data displayed
        if (index == 0) {
            owner.valueViews[1].setText("0.000");
            owner.minViews[1].setText("0.000");
            owner.maxViews[1].setText("0.000");
            owner.averageViews[1].setText("0.000");
            owner.sensor2Name = "";
        } else {
            // Row 0 is the None entry, so row n is ecuElements element n-1; row 3 gives element 2.
            owner.sensor2Name = owner.ecuElements.get(index - 1).name;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
