/*
 * Handles clicks on the chart: it sets the focus to 1, and if the focus is already 1 it sets it to
 * -1, so repeated clicks toggle.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class FocusToggleListener
        implements View.OnClickListener {
    final GraphFragment owner;

    FocusToggleListener(GraphFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.chart.getFocus() != 1) {
            owner.chart.setFocus(1);
            return;
        }
        owner.chart.setFocus(-1);
    }
}
