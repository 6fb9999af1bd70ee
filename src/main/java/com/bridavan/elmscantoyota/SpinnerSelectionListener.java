package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final SummaryFragment owner;

    SpinnerSelectionListener(SummaryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.owner.setEcuAdapter(position);
        // The first selection after setup moves the ECU spinner to the selected ECU; every later
        // one sets it back to 0.
        this.owner.ecuSpinner.setSelection(this.owner.firstSelection ? this.owner.callbacks.getSelectedEcu() : 0);
        this.owner.firstSelection = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
