/*
 * Keeps at least one protocol box checked. If ISO-14230 is unchecked while ISO-9141 is also
 * unchecked, ISO-14230 is checked again.
 */
package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class Iso14230CheckListener implements CompoundButton.OnCheckedChangeListener
{
    final EcuFinderFragment owner;

    Iso14230CheckListener(EcuFinderFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (!isChecked && !owner.iso9141Check.isChecked())
        {
            // setChecked(true) calls this listener again with isChecked true, which does nothing,
            // so there is no loop.
            buttonView.setChecked(true);
        }
    }
}
