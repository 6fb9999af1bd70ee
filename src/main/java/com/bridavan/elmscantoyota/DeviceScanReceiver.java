/*
 * Turns Bluetooth discovery broadcasts into rows of DeviceListActivity's device list. A found
 * device that is already bonded is skipped, and any other found device adds a row with its name
 * and address. When discovery finishes, the progress bar is hidden, the scan button is enabled
 * again and the title is reset. A single "none found" row is added only if the adapter is still
 * empty. Any other action returns early, so each broadcast adds at most one row.
 */
package com.bridavan.elmscantoyota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bridavan.elmscandemo.R;

import java.util.HashMap;

class DeviceScanReceiver extends BroadcastReceiver {
        final DeviceListActivity owner;
        DeviceScanReceiver(DeviceListActivity owner){
            super();
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            HashMap<String, String> map = new HashMap<String, String>();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                    return; //ignore paired devices

                map.put("device_name", device.getName());
                map.put("device_address", device.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                owner.progressBar.setVisibility(View.GONE);
                owner.scanButton.setEnabled(true);
                owner.setTitle(R.string.select_device);
                // When discovery is finished, change the Activity title
                if (owner.deviceAdapter.getCount() != 0)
                    return;
                // The placeholder row gets a device_name but no device_address key.
                String noDevices = owner.getResources().getText(R.string.none_found).toString();
                map.put("device_name", noDevices);
            }
            else
                return;
            owner.deviceList.add(map);
            owner.deviceAdapter.notifyDataSetChanged();
        }
    }
