/*
 * Toggles the ECU scan from the start/stop button. When the adapter is connected and no scan
 * thread is alive, it copies the spinner positions and check boxes into the fragment's volatile
 * fields and calls startScan. When a scan is alive, it interrupts it instead.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

class StartStopClickListener implements View.OnClickListener
{
    final EcuFinderFragment owner;

    StartStopClickListener(EcuFinderFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        if (owner.activityCallbacks.isConnected())
        {
            owner.activityCallbacks.setEcuConnected(false);
            // A finished thread stays in scanThread, so isAlive, not null, decides between
            // starting and stopping.
            if (owner.scanThread == null || !owner.scanThread.isAlive())
            {
                owner.startStopButton.setText(owner.getActivity().getString(R.string.Stop));
                // The spinners list 00 to FF in order, so each position is the address itself.
                owner.startAddress = owner.startAddressSpinner.getSelectedItemPosition();
                owner.endAddress = owner.endAddressSpinner.getSelectedItemPosition();
                // Checking ISO-14230 adds both of its init variants, codes 0 and 1. Checking
                // ISO-9141 adds code 2, so both boxes give three protocols.
                if (owner.iso14230Check.isChecked() && owner.iso9141Check.isChecked())
                {
                    owner.protocols = new int[]{0, 1, 2};
                }
                else if (owner.iso14230Check.isChecked())
                {
                    owner.protocols = new int[]{0, 1};
                }
                else if (owner.iso9141Check.isChecked())
                {
                    owner.protocols = new int[]{2};
                }
                if (owner.rate9600Check.isChecked() && owner.rate10400Check.isChecked())
                {
                    owner.rates = new int[]{9600, 10400};
                }
                else
                {
                    // With one rate box checked, the array holds just that rate. For example, only
                    // 10400 checked gives {10400}.
                    owner.rates = new int[1];
                    if (owner.rate9600Check.isChecked())
                    {
                        owner.rates[0] = 9600;
                    }
                    else
                    {
                        owner.rates[0] = 10400;
                    }
                }
                // All fields are set before startScan, so the new thread reads the finished
                // configuration.
                owner.startScan();
            }
            else
            {
                // An interrupted EcuSearchTask posts no message 2 itself, so it is sent here to
                // restore the status text and the Start label.
                owner.scanThread.interrupt();
                owner.handler.sendEmptyMessage(2);
            }
        }
        else
        {
            // When not connected, the not_connected text goes to showToast instead of a scan
            // starting.
            owner.activityCallbacks.showToast(owner.getString(R.string.not_connected), Toast.LENGTH_SHORT);
        }
    }
}
