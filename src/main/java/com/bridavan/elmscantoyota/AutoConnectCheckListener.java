package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class AutoConnectCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SummaryFragment.Connection_Status_Dialog dialog;

    AutoConnectCheckListener(SummaryFragment.Connection_Status_Dialog connection_Status_Dialog) {
        this.dialog = connection_Status_Dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked) {
    	if (checked) {
            // The column count and graph size are stored only when enabling; unchecking keeps the
            // saved numbers.
            this.dialog.prefs.edit().putInt("autoconnectcategorynumber", this.dialog.summary.callbacks.getColumnCount()).apply();
            this.dialog.prefs.edit().putInt("autoconnectecunumber", this.dialog.summary.callbacks.getGraphSize()).apply();
        } 
    	// Written on every change, so the stored flag always matches the checkbox.
    	this.dialog.prefs.edit().putBoolean("autoconnectonstart", checked).apply();
    }
}
