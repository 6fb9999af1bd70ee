/*
 * On a click, stores the utility code at the spinner's selected position as the owner's operation,
 * resets dialogState to 0 and shows the owner's dialog.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class ApplyClickListener implements View.OnClickListener {

	final UtilityFragment owner;

	ApplyClickListener(UtilityFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.operation = owner.utilityCodes[owner.utilitySpinner.getSelectedItemPosition()];
        owner.dialogState = 0;
        owner.showDialog();
	}
}
