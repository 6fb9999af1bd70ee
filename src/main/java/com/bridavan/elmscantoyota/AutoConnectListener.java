package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class AutoConnectListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
	final SummaryFragment.Connection_Status_Dialog dialog;

	AutoConnectListener(SummaryFragment.Connection_Status_Dialog connection_status_dialog)
	{
		super();
		dialog=connection_status_dialog;
	}

	public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		// When switched on, the current column count and graph size are saved for autoconnect.
		if(flag)
		{
			dialog.prefs.edit().putInt("autoconnectcategorynumber", dialog.summary.callbacks.getColumnCount()).apply();
			dialog.prefs.edit().putInt("autoconnectecunumber", dialog.summary.callbacks.getGraphSize()).apply();
		}
		// The switch state is saved whether it is on or off.
		dialog.prefs.edit().putBoolean("switchintofuelconsumption", flag).apply();
	}
}
