/*
 * A checked-change listener for the connection status dialog's switch: each change writes the
 * checked state to the dialog's preferences, and turning it on also stores the category and ECU
 * currently selected through the summary fragment's callbacks.
 */
package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class FuelConsumptionCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final SummaryFragment.Connection_Status_Dialog owner;

	FuelConsumptionCheckListener(SummaryFragment.Connection_Status_Dialog owner)
	{
		this.owner=owner;
	}

	public void onCheckedChanged(CompoundButton v, boolean checked)
	{
		// When switched on, the selected category and ECU are saved for autoconnect.
		if(checked)
		{
			owner.prefs.edit().putInt("autoconnectcategorynumber", owner.summary.callbacks.getSelectedCategory()).apply();
			owner.prefs.edit().putInt("autoconnectecunumber", owner.summary.callbacks.getSelectedEcu()).apply();
		}
		// Written for both states, so unchecking sets the flag false but leaves the stored
		// autoconnect numbers in place.
		owner.prefs.edit().putBoolean("switchintofuelconsumption", checked).apply();
	}
}
