/*
 * Saves the auto-connect checkbox in the connection status dialog to shared preferences. Checking
 * it also records the summary's selected category and ECU, and both checking and unchecking store
 * the box's state under autoconnectonstart.
 */
package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class AutoConnectCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SummaryFragment.Connection_Status_Dialog owner;

    AutoConnectCheckListener(SummaryFragment.Connection_Status_Dialog owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked) {
    	if (checked) {
            // The selected category and ECU are stored only when enabling; unchecking keeps the
            // saved numbers.
            this.owner.prefs.edit().putInt("autoconnectcategorynumber", this.owner.summary.callbacks.getSelectedCategory()).apply();
            this.owner.prefs.edit().putInt("autoconnectecunumber", this.owner.summary.callbacks.getSelectedEcu()).apply();
        } 
    	// This is written on both check and uncheck, so the flag always matches the box.
    	this.owner.prefs.edit().putBoolean("autoconnectonstart", checked).apply();
    }
}
