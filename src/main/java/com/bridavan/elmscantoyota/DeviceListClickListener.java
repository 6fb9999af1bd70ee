/*
 * Starts device discovery on the owning DeviceListActivity when clicked, then disables the clicked
 * view.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class DeviceListClickListener implements android.view.View.OnClickListener
{

	final DeviceListActivity owner;

	DeviceListClickListener(DeviceListActivity owner)
	{
		super();
		this.owner=owner;
	}
	
	public void onClick(View view)
	{
		owner.doDiscovery();
		view.setEnabled(false);
	}
}
