/*
 * Holds its owning GraphFragment; a click on the bound view runs no code.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class MinTwoClickListener implements View.OnClickListener {

	final GraphFragment owner;

	MinTwoClickListener(GraphFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
	}
}
