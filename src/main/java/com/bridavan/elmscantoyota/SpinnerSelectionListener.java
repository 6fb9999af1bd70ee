package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final SummaryFragment owner;

    SpinnerSelectionListener(SummaryFragment summaryFragment) {
        this.owner = summaryFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.owner.setEcuAdapter(position);
        // The first selection after setup moves the spinner to the graph size position; every
        // later one sets it back to 0.
        this.owner.ecuSpinner.setSelection(this.owner.initialized ? this.owner.callbacks.getGraphSize() : 0);
        this.owner.initialized = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
