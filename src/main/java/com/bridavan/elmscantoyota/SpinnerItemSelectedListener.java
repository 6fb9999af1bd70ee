/*
 * Tracks the sensor chosen for the first chart channel in the owning GraphFragment. Position 0
 * means no sensor: the channel-0 readouts reset to "0.000" and sensor1Name is emptied. Position n
 * picks ecuElements[n - 1]. Choosing a different position clears chart channel 0 first.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

	final GraphFragment owner;

	SpinnerItemSelectedListener(GraphFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (owner.selectedIndices[0] != position)
            owner.chart.clearChannel(0);
        owner.selectedIndices[0] = position;
        if (position == 0) {
            owner.valueViews[0].setText("0.000");
            owner.minViews[0].setText("0.000");
            owner.maxViews[0].setText("0.000");
            owner.averageViews[0].setText("0.000");
            owner.sensor1Name = "";
        } else {
            owner.sensor1Name = owner.ecuElements.get(position - 1).name;
        }
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
}
