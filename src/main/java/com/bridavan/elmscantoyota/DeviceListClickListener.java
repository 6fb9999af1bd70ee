package com.bridavan.elmscantoyota;

import android.view.View;

class DeviceListClickListener implements android.view.View.OnClickListener
{

	final DeviceListActivity activity;

	DeviceListClickListener(DeviceListActivity devicelistactivity)
	{
		super();
		activity=devicelistactivity;
	}
	
	public void onClick(View view)
	{
		activity.doDiscovery2();
		// Disabled so discovery can't be started twice from this button.
		view.setEnabled(false);
	}
}
