package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bridavan.elmscandemo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.UUID;

import elm327.Elm327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the Bluetooth link: enable request, device list and scan, socket link, auto-connect. */
public class BluetoothTest extends AppTestBase {
    /**
     * Address of the bonded device, which the pick test expects in the list text and later in the
     * saved deviceaddress preference.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothDevice device;

    /** A paired adapter whose Bluetooth socket is served by the stand-in. */
    private void pairAdapter() throws Exception {
        // The drawer-learned flag keeps the drawer closed at start, as in startConnectedApp, and
        // the connection mode is set before the app reads it.
        prefs().edit().putBoolean("navigation_drawer_learned", true)
                .putString("bluetooth_connection_mode", "secure").apply();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // This device is reported as the only bonded one, so the list shows one row before the
        // scan adds a second.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Robolectric's shadow socket exposes piped streams: the sink yields what the app writes,
        // and the feeder supplies what the app reads.
        ShadowBluetoothSocket pipes = shadowOf(socket);
        adapter = new Elm327(java.nio.file.Paths.get("stubs/car.txt"));
        Thread serving = new Thread(() -> {
            try {
                adapter.serve(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());
            } catch (Exception e) {
                // the link closed
            }
        });
        serving.setDaemon(true);
        serving.start();
    }

    private void consoleReplies() {
        // Drawer item 8 holds the console views used below, and a reply containing the ATI
        // identity shows that bytes cross the socket both ways.
        openScreen(8);
        View root = screen().getView();
        ((EditText) root.findViewById(R.id.editTextOut)).setText("ATI");
        root.findViewById(R.id.console_send_button).performClick();
        waitFor(() -> screenText().contains("ELM327 v1.5"), 5000);
    }

    @Test
    public void enableRequestDeviceListAndSocketLink() throws Exception {
        pairAdapter();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts disabled, so the first Connect press must launch the enable request.
        shadowOf(bluetooth).setEnabled(false);
        startApp();

        shadowOf(activity).clickMenuItem(R.id.action_connect);
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // A cancelled request leaves Bluetooth off, and the app only shows a toast.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(toastShown("Bluetooth is not enabled"));

        shadowOf(activity).clickMenuItem(R.id.action_connect);
        enable = shadowOf(activity).getNextStartedActivity();
        // The adapter is enabled before the OK result arrives, so the app goes on to start the
        // device picker.
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        assertTrue(textOf(list.getWindow().getDecorView()).contains(ADDRESS));
        list.findViewById(R.id.button_scan).performClick();
        // One ACTION_FOUND broadcast adds a scanned device, giving 2 rows with the bonded one, and
        // DISCOVERY_FINISHED resets the title.
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("Other");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ListView devices = (ListView) list.findViewById(R.id.devices_list);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("Select a device", list.getTitle().toString());
        // Auto-connect is ticked before the pick, so picking row 0, the bonded device, saves both
        // autoconnect and the address.
        list.findViewById(R.id.autoConnect).performClick();
        View row = devices.getAdapter().getView(0, null, devices);
        devices.performItemClick(row, 0, 0);
        assertTrue(list.isFinishing());
        assertEquals(ADDRESS, prefs().getString("deviceaddress", ""));
        assertTrue(prefs().getBoolean("autoconnect", false));

        // The picker's result intent is handed back to the main activity by hand, which starts the
        // socket connection.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        waitFor(() -> activity.isConnected() && toastShown("Connected to OBDII"), 5000);
        assertTrue(toastShown("Connecting"));
        consoleReplies();
        // Pressing Connect again while linked disconnects.
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        waitFor(() -> !activity.isConnected(), 5000);
    }

    @Test
    public void savedDeviceConnectsAtStart() throws Exception {
        pairAdapter();
        // With autoconnect and the address saved and Bluetooth off, startup alone must reach the
        // connected state, with no menu press.
        prefs().edit().putBoolean("autoconnect", true).putString("deviceaddress", ADDRESS).apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startApp();
        waitFor(() -> activity.isConnected() && toastShown("Connected to OBDII"), 5000);
        consoleReplies();
    }
}
