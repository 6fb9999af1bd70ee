/*
 * Keeps at least one protocol box checked. If ISO-9141 is unchecked while ISO-14230 is also
 * unchecked, ISO-9141 is checked again.
 */
package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class Iso9141CheckListener implements CompoundButton.OnCheckedChangeListener
{
    final EcuFinderFragment owner;

    Iso9141CheckListener(EcuFinderFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (!isChecked && !owner.iso14230Check.isChecked())
        {
            // The re-check calls this listener again with isChecked true, which changes nothing,
            // so there is no loop.
            buttonView.setChecked(true);
        }
    }
}
