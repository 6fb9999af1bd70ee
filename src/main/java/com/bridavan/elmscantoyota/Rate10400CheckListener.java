/*
 * Keeps at least one rate box checked. If 10400 is unchecked while 9600 is also unchecked, 10400
 * is checked again.
 */
package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class Rate10400CheckListener implements CompoundButton.OnCheckedChangeListener
{
    final EcuFinderFragment owner;

    Rate10400CheckListener(EcuFinderFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (!isChecked && !owner.rate9600Check.isChecked())
        {
            // The re-check calls this listener again with isChecked true, which changes nothing,
            // so there is no loop.
            buttonView.setChecked(true);
        }
    }
}
