/*
 * Keeps at least one rate box checked. If 9600 is unchecked while 10400 is also unchecked, 9600 is
 * checked again.
 */
package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class Rate9600CheckListener implements CompoundButton.OnCheckedChangeListener
{
    final EcuFinderFragment owner;

    Rate9600CheckListener(EcuFinderFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (!isChecked && !owner.rate10400Check.isChecked())
        {
            // The re-check calls this listener again with isChecked true, which changes nothing,
            // so there is no loop.
            buttonView.setChecked(true);
        }
    }
}
