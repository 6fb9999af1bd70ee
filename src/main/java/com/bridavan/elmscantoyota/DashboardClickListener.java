package com.bridavan.elmscantoyota;

import android.view.View;

class DashboardClickListener implements View.OnClickListener {

	final GraphFragment owner;

	DashboardClickListener(GraphFragment owner) {
		this.owner = owner;
	}

	/**
	 * Does nothing, so clicks on the bound view have no effect.
	 */
	@Override
	public void onClick(View v) {
	}

}
