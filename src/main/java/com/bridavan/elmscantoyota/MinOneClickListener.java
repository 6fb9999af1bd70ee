/*
 * Holds its owning GraphFragment; a click on the bound view runs no code.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class MinOneClickListener implements View.OnClickListener {

	final GraphFragment owner;

	MinOneClickListener(GraphFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
	}

}
