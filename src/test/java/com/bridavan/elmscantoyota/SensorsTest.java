/*
 * Tests the live sensors screen through real views and dialogs. Sensors ticked in the selection
 * dialog appear as rows that follow the adapter's changing values. The neutral button replaces the
 * selection, a finger swipe removes a row, and Clear empties the list. Active tests change their
 * value text but send nothing other than 21xx block polls. The remaining tests feed replies
 * straight into ECU.compilePID to check each element's formula, several elements filled from one
 * multi-frame reply, negative replies leaving values unchanged, and conversion by the unit
 * settings.
 */
package com.bridavan.elmscantoyota;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: live sensors (add, replace, clear, swipe) and active tests; the rules of element decoding. */
public class SensorsTest extends AppTestBase {
    private static final String DEMO = "Active tests are not available in the demo version";
    private View root;
    private TextView value;

    /** A test action shows its value text and the demo message. */
    private void demo(Runnable action, String shown) {
        // Clears earlier toasts so that toastShown can only see the toast raised by this action.
        ShadowToast.reset();
        action.run();
        assertEquals(shown, value.getText().toString());
        assertTrue(toastShown(DEMO));
    }

    /** Opens "Select sensors", ticks or unticks the named sensors and presses the button. */
    private void selectSensors(int button, String... toggle) {
        root.findViewById(R.id.select_sensors_button).performClick();
        idle();
        // The newest dialog is the one that the button just opened; 19 is the item count for the
        // engine ECU selected by connectEcu(0, 0).
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals(19, items.getCount());
        for (String name : toggle) {
            int i = 0;
            while (!items.getAdapter().getItem(i).equals(name)) {
                i++;
            }
            // Each click toggles the item's check mark, so a name that is already ticked becomes
            // unticked.
            shadowOf(dialog).clickOnItem(i);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    private String rows() {
        return textOf(root.findViewById(R.id.sensors_list));
    }

    private void touch(View v, int action, float x, float y, int[] origin) {
        // The event is built at screen coordinates (origin plus offset) and then offset back, so
        // its raw coordinates are on screen while its local ones are in v's frame; recycle returns
        // it to the pool after dispatch.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, origin[0] + x, origin[1] + y, 0);
        e.offsetLocation(-origin[0], -origin[1]);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags a finger across v from x0 to x1 at height y, in v's coordinates. */
    private void drag(View v, float x0, float x1, float y) {
        int[] origin = new int[2];
        v.getLocationOnScreen(origin);
        touch(v, MotionEvent.ACTION_DOWN, x0, y, origin);
        // Two moves, a quarter of the way and then the full distance, hand the listener the motion
        // in steps rather than one jump from down to up.
        touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) / 4, y, origin);
        touch(v, MotionEvent.ACTION_MOVE, x1, y, origin);
        touch(v, MotionEvent.ACTION_UP, x1, y, origin);
    }

    @Test
    public void recreatedActivityClosesTheSensorDialog() throws Exception {
        startConnectedApp();
        connectEcu(0, 0);
        openScreen(3);
        screen().getView().findViewById(R.id.select_sensors_button).performClick();
        idle();
        // recreate() destroys and rebuilds the activity as a configuration change does; afterwards
        // no fragment may remain under the dialog's tag.
        activity = controller.recreate().get();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("add_sensor_dialog") == null);
    }

    @Test
    public void sensorsAddReplaceSwipeClearAndActiveTestsShowTheDemoMessage() throws Exception {
        startConnectedApp();
        connectEcu(0, 0);
        openScreen(3);
        root = screen().getView();

        selectSensors(DialogInterface.BUTTON_POSITIVE, "Engine speed", "Coolant temperature");
        // Each row adds two lines, the sensor name and its value with units, in the order the
        // sensors were ticked.
        waitFor(() -> rows().contains("Engine speed\n2000 rpm\nCoolant temperature\n88 °C"), 10000);
        adapter.set("rpm", "3100");
        waitFor(() -> rows().contains("3100 rpm"), 10000);

        // This toggle unticks coolant and ticks vehicle speed and battery; the expected text keeps
        // engine speed first and puts the new sensors after it.
        selectSensors(DialogInterface.BUTTON_NEUTRAL, "Coolant temperature", "Vehicle speed", "Battery voltage");
        waitFor(() -> rows().equals("Engine speed\n3100 rpm\nVehicle speed\n60 km/h\nBattery voltage\n14.1 V\n"), 10000);

        // A finger drags the second row more than half the list's width to the right (touch
        // events through the list's SwipeDismissTouchListener); the slide and collapse animations
        // run as the main looper's clock moves on.
        ListView list = (ListView) root.findViewById(R.id.sensors_list);
        View row = list.getChildAt(1);
        // The drag runs from x = 10 to 10 + 0.7 × width, past half the list's width, at the
        // vertical middle of the second row (Vehicle speed).
        drag(list, 10, 10 + list.getWidth() * 0.7f, row.getTop() + row.getHeight() / 2f);
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        waitFor(() -> rows().equals("Engine speed\n3100 rpm\nBattery voltage\n14.1 V\n"), 10000);

        root.findViewById(R.id.clear_sensors_button).performClick();
        idle();
        assertEquals("", rows());

        // Commands sent from here on are checked below, after every active test action.
        int polled = sent.size();
        Spinner tests = (Spinner) root.findViewById(R.id.active_tests_selector);
        assertEquals(2, tests.getCount());
        assertEquals("Fuel pump", tests.getItemAtPosition(0));
        tests.setSelection(1);
        idle();
        value = (TextView) root.findViewById(R.id.active_test_value);
        // The second active test starts at "0 %"; plus and minus step it by one percent.
        assertEquals("0 %", value.getText().toString());
        demo(() -> root.findViewById(R.id.button_plus).performClick(), "1 %");
        demo(() -> root.findViewById(R.id.button_minus).performClick(), "0 %");
        SeekBar seek = (SeekBar) root.findViewById(R.id.active_test_seek);
        // The seek bar is dragged from its middle to its left end, and the value text follows the
        // thumb to "-12 %".
        demo(() -> drag(seek, seek.getWidth() / 2f, 0, seek.getHeight() / 2f), "-12 %");
        demo(() -> root.findViewById(R.id.button_off).performClick(), "0 %");
        idle();
        // The copy of the sublist avoids reading a live view of the list while the worker may
        // still add to it; only 21xx block polls are allowed.
        for (String command : new ArrayList<>(sent.subList(polled, sent.size()))) {
            assertTrue("a test command was sent: " + command, command.startsWith("21"));
        }
    }

    @Test
    public void activeTestsNeedAConnectedEcuThatHasThem() throws Exception {
        startConnectedApp();
        openScreen(3);
        assertTrue(screenText().contains("Not connected to ECU"));
        openScreen(0);
        // ECU index 5 has no active tests, so the selector is shown disabled.
        connectEcu(0, 5);
        openScreen(3);
        assertTrue(screenText().contains("Active tests are not supported"));
        assertFalse(screen().getView().findViewById(R.id.active_tests_selector).isEnabled());
    }

    /** The values of the ECU's sensors by description, with their units. */
    private static Map<String, String> values(ECU ecu) {
        // The map key is the description and the value is value, space, units; an element with
        // empty units ends in a trailing space, as "OFF " below.
        Map<String, String> m = new HashMap<>();
        for (ECU.ECUElement e : ecu.getSupportedSensors()) {
            m.put(e.description, e.value + " " + e.units);
        }
        return m;
    }

    /** A K-line message with its checksum, as the adapter shows it with headers on. */
    private static String kLine(String bytes) {
        // Example: "48 6B 10 41 0C 1F 41" adds up to 0x170, which masks to 0x70 and is appended as
        // " 70".
        int sum = 0;
        for (String b : bytes.split(" ")) {
            sum += Integer.parseInt(b, 16);
        }
        return bytes + String.format(" %02X", sum & 0xFF);
    }

    /** Selects an ECU as the connect dialog leaves it, with its own "what do you support" reply. */
    private static void select(ECU ecu, int system, int sub, boolean can, String command, String supported) {
        ecu.selectECU(system, sub);
        ecu.setupCANProtocol(can);
        // The reply is the echoed command, a CR, the supported bitmap, then the "\r\r>" prompt
        // ending; status 0 means it parsed. System 1 then loads the standard PIDs and any other
        // system the extended ones.
        ecu.compilePID(command, command + "\r" + supported + "\r\r>");
        assertEquals(0, ecu.getCompilePIDStatus());
        if (system == 1) {
            ecu.setupStandardPIDs();
        } else {
            ecu.setupExtendedPIDs();
        }
    }

    @Test
    public void elementsAreDecodedByTheirFormulasSeveralFromOneReply() {
        ECU ecu = startApp().getEcu();
        select(ecu, 0x14, -1, true, "2100", "7E8 06 61 00 E0 00 00 00");
        // One ISO-TP reply carries the ten elements of block 1.
        ecu.compilePID("2101", "7E8 10 0F 61 01 1F 40 3C 80\r7E8 21 46 04 E2 2D 53 2E 0C\r7E8 22 80 70 AA AA AA AA AA\r\r>");
        assertEquals(0, ecu.getCompilePIDStatus());
        ecu.compilePID("2103", "7E8 06 61 03 3C 02 04 73\r\r>");
        Map<String, String> v = values(ecu);
        // The bytes 1F 40 give 8000 raw, and 8000 × 0.25 gives 2000, matching the rpm:2:0.25 field
        // of block 1 in Car.BLOCKS.
        assertEquals("2000 rpm", v.get("Engine speed"));
        assertEquals("60 km/h", v.get("Vehicle speed"));
        assertEquals("88 °C", v.get("Coolant temperature"));
        assertEquals("30 °C", v.get("Intake air temperature"));
        assertEquals("12.50 g/s", v.get("Mass air flow"));
        assertEquals("45.0 kPa", v.get("Intake manifold pressure"));
        assertEquals("32.5 %", v.get("Calculated load"));
        assertEquals("18.0 %", v.get("Throttle position"));
        assertEquals("3.20 ms", v.get("Injector pulse width"));
        assertEquals("-8.0 °", v.get("Ignition advance"));
        assertEquals("60 km/h", v.get("Cruise control set speed"));
        // ON/OFF and gear elements carry empty units, hence the trailing space.
        assertEquals("OFF ", v.get("Cruise control"));
        assertEquals("ON ", v.get("Lock-up"));
        assertEquals("4 ", v.get("Shift position"));
        assertEquals("75 °C", v.get("ATF temperature"));
        // A reply to another request or a negative answer changes nothing.
        ecu.compilePID("2101", "7E8 03 7F 21 12\r\r>");
        // A negative reply gives status 2 and leaves the decoded values as they were.
        assertEquals(2, ecu.getCompilePIDStatus());
        assertEquals("2000 rpm", values(ecu).get("Engine speed"));

        // SAE J1979 on the K-line: (A * 256 + B) / 4.
        select(ecu, 1, 0xCB, false, "0100", kLine("48 6B 10 41 00 18 18 00 00"));
        // The "BUS INIT" line before the K-line message is skipped; the bytes 1F 41 give (31 × 256
        // + 65) / 4 = 2000.25, shown as 2000.
        ecu.compilePID("010C", "BUS INIT: ...OK\r" + kLine("48 6B 10 41 0C 1F 41") + "\r\r>");
        assertEquals("2000 rpm", values(ecu).get("Engine speed"));
    }

    @Test
    public void valuesFollowTheTemperatureSpeedAndDistanceUnits() {
        ECU ecu = startApp().getEcu();
        // Unit setting 1 in each case selects the second unit: Fahrenheit, miles per hour and
        // miles.
        ecu.setTemperatureUnits(1);
        ecu.setSpeedUnits(1);
        ecu.setDistanceUnits(1);
        select(ecu, 0x14, -1, true, "2100", "7E8 06 61 00 E0 00 00 00");
        ecu.compilePID("2101", "7E8 10 0F 61 01 1F 40 3C 80\r7E8 21 46 04 E2 2D 53 2E 0C\r7E8 22 80 70 AA AA AA AA AA\r\r>");
        Map<String, String> v = values(ecu);
        // 88 °C × 1.8 + 32 = 190.4, shown as 190; 60 km/h ÷ 1.609 ≈ 37.3, shown as 37; rpm is
        // unaffected.
        assertEquals("190 °F", v.get("Coolant temperature"));
        assertEquals("37 mph", v.get("Vehicle speed"));
        assertEquals("2000 rpm", v.get("Engine speed"));
        select(ecu, 0x3C, -1, true, "2100", "7E8 06 61 00 80 00 00 00");
        ecu.compilePID("2101", "7E8 06 61 01 01 48 F7 9F\r\r>");
        // The three bytes 01 48 F7 give 84215 km, which at 1.609344 km to the mile rounds to
        // 52329.
        assertEquals("52329 mi", values(ecu).get("Odometer"));
    }
}
