/*
 * Handles a tap on a row of DeviceListActivity's device list. A row whose address text is not 17
 * characters long, the length of a colon-separated Bluetooth MAC address, is ignored. Otherwise
 * discovery is cancelled, and the auto-connect checkbox state and the address are saved to the
 * activity's preferences. The address is then returned in a RESULT_OK intent under
 * EXTRA_DEVICE_ADDRESS before the activity finishes.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

class DeviceClickListener implements AdapterView.OnItemClickListener {

        final DeviceListActivity owner;

        DeviceClickListener(DeviceListActivity owner){
            super();
            this.owner = owner;
        }

        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // ignore entries without a full Bluetooth address
            if (((TextView) v.findViewById(R.id.bt_address)).getText().toString().length() != 17)
                return;

            owner.bluetoothAdapter.cancelDiscovery();

            String address = ((TextView) v.findViewById(R.id.bt_address)).getText().toString();
            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
            owner.prefs.edit().putBoolean("autoconnect", owner.autoConnectBox.isChecked()).apply();
            owner.prefs.edit().putString("deviceaddress", address).apply();

            // Set result and finish this Activity
            owner.setResult(Activity.RESULT_OK, intent);
            owner.finish();
        }

    }
