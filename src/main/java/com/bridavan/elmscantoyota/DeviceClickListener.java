package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

class DeviceClickListener implements AdapterView.OnItemClickListener {

        final DeviceListActivity activity;

        DeviceClickListener(DeviceListActivity a){
            super();
            activity = a;
        }

        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // ignore entries without a full Bluetooth address
            if (((TextView) v.findViewById(R.id.bt_address)).getText().toString().length() != 17)
                return;

            // Discovery is stopped before the activity finishes with the chosen device.
            activity.bluetoothAdapter.cancelDiscovery();

            String address = ((TextView) v.findViewById(R.id.bt_address)).getText().toString();
            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
            // The autoconnect choice and the address are saved with the result, so both
            // preferences always come from the same selection.
            activity.prefs.edit().putBoolean("autoconnect", activity.autoConnectBox.isChecked()).apply();
            activity.prefs.edit().putString("deviceaddress", address).apply();

            // Set result and finish this Activity
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }

    }
