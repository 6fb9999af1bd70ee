/*
 * Lets the user pick a Bluetooth device from a list. onCreate fills deviceList with the bonded
 * devices, or with a single "none paired" row, and shows it through a SimpleAdapter keyed by
 * device_name and device_address. It also registers discoveryReceiver for found-device and
 * discovery-finished broadcasts. doDiscovery refills the list with bonded devices, shows the
 * progress bar and restarts discovery. onDestroy cancels discovery and unregisters the receiver,
 * and the result stays RESULT_CANCELED unless something else replaces it.
 */
package com.bridavan.elmscantoyota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@SuppressWarnings("deprecation")
public class DeviceListActivity extends AppCompatActivity
{
    /**
     * Matches the map key under which each row stores its device address.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Built in the constructor, registered under two filters in onCreate and unregistered once in
     * onDestroy, which drops both registrations.
     */
    private final BroadcastReceiver discoveryReceiver;
    private AdapterView.OnItemClickListener itemClickListener;
    SimpleAdapter deviceAdapter;
    /**
     * Backs deviceAdapter directly; each entry is one row, and the placeholder row carries only
     * device_name.
     */
    ArrayList<HashMap<String, String>> deviceList;
    Button scanButton;
    CheckBox autoConnectBox;
    SharedPreferences prefs;
    ProgressBar progressBar;
    BluetoothAdapter bluetoothAdapter;

    public DeviceListActivity() {
        // Both listeners receive this activity before onCreate has created any views.
        this.itemClickListener = new DeviceClickListener(this);
        this.discoveryReceiver = new DeviceScanReceiver(this);
    }

    final void doDiscovery() {
        Log.d("DeviceListActivity", "doDiscovery()");
        // Clearing also removes the "none paired" placeholder row.
        this.deviceList.clear();
        final Set<BluetoothDevice> bondedDevices = this.bluetoothAdapter.getBondedDevices();
        // With no bonded devices the list is left empty here, unlike onCreate, which adds a
        // placeholder.
        if (bondedDevices.size() > 0) {
            for (final BluetoothDevice bluetoothDevice : bondedDevices) {
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("device_name", bluetoothDevice.getName());
                hashMap.put("device_address", bluetoothDevice.getAddress());
                this.deviceList.add(hashMap);
            }
        }
        // The adapter reads deviceList in place, so the list view only redraws after this
        // notification.
        this.deviceAdapter.notifyDataSetChanged();
        this.progressBar.setVisibility(View.VISIBLE);
        this.setTitle(R.string.scanning);
        // Any running discovery is cancelled first so that startDiscovery begins a fresh scan.
        if (this.bluetoothAdapter.isDiscovering()) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        this.bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        // Set from the autoconnect preference, which defaults to false.
        boolean autoConnect = true;
        super.onCreate(bundle);
        this.setContentView(R.layout.device_list);
        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        this.progressBar = (ProgressBar) this.findViewById(R.id.deviceListProgress);
        // RESULT_CANCELED stands unless something later sets another result.
        this.setResult(RESULT_CANCELED);
        (this.scanButton = (Button) this.findViewById(R.id.button_scan)).setOnClickListener(new DeviceListClickListener(this));
        this.autoConnectBox = (CheckBox) this.findViewById(R.id.autoConnect);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // autoConnect starts true and is cleared only when the stored preference is false, so the
        // box mirrors the preference, which defaults to false.
        if (!this.prefs.getBoolean("autoconnect", false)) {
            autoConnect = false;
        }
        this.autoConnectBox.setChecked(autoConnect);
        this.deviceList = new ArrayList<HashMap<String, String>>();
        final ListView listView = (ListView) this.findViewById(R.id.devices_list);
        // The keys and view ids pair by position: device_name goes to bt_name and device_address
        // to bt_address.
        this.deviceAdapter = new SimpleAdapter(this, this.deviceList, R.layout.bluetooth_list_item, new String[] { "device_name", "device_address" }, new int[] { R.id.bt_name, R.id.bt_address });
        listView.setAdapter(this.deviceAdapter);
        listView.setOnItemClickListener(this.itemClickListener);
        // Found devices and the end of discovery both reach the same receiver through two separate
        // filters.
        this.registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        this.registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // doDiscovery and onDestroy both use this same adapter.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final Set<BluetoothDevice> bondedDevices = this.bluetoothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for (final BluetoothDevice bluetoothDevice : bondedDevices) {
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("device_name", bluetoothDevice.getName());
                hashMap.put("device_address", bluetoothDevice.getAddress());
                this.deviceList.add(hashMap);
            }
        }
        else {
            // The placeholder row has no device_address key, so SimpleAdapter leaves its address
            // view blank.
            final String nonePaired = this.getResources().getText(R.string.none_paired).toString();
            final HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("device_name", nonePaired);
            this.deviceList.add(hashMap);
        }
        // Stays hidden until doDiscovery shows it.
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is cancelled before the receiver is removed.
        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        this.unregisterReceiver(this.discoveryReceiver);
    }
}
