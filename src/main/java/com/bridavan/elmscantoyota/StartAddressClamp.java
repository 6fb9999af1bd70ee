/*
 * Listens on the end-address spinner. When the end is set below the start, it moves the start
 * spinner down to the same position, so on this side the range never runs backwards.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class StartAddressClamp implements AdapterView.OnItemSelectedListener
{
    final EcuFinderFragment owner;

    StartAddressClamp(EcuFinderFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
    {
        // For example, with the start at 0x40 and the end moved to 0x20, the start becomes 0x20.
        if (position < owner.startAddressSpinner.getSelectedItemPosition())
        {
            owner.startAddressSpinner.setSelection(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView)
    {
    }
}
