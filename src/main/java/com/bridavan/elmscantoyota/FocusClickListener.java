/*
 * Handles clicks on the chart: it sets the focus to 0, and if the focus is already 0 it sets it to
 * -1, so repeated clicks toggle.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class FocusClickListener
        implements View.OnClickListener {
    final GraphFragment owner;

    FocusClickListener(GraphFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.chart.getFocus() != 0) {
            owner.chart.setFocus(0);
            return;
        }
        owner.chart.setFocus(-1);
    }
}
