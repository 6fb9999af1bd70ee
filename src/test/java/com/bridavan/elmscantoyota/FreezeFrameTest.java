/*
 * Checks freeze frames at two levels. Through the screen, step clicks a menu item and waits for
 * the header and status texts, and rows joins each list row's description and value. Directly on
 * the ECU object, the test feeds raw CAN replies to compilePID. The first test needs a connected
 * Toyota engine; the second starts the app without a link and sets up the protocol and standard
 * PIDs itself.
 */
package com.bridavan.elmscantoyota;

import android.widget.ListView;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the freeze frame screen shows frame n with its code and values; next and previous; the rules. */
public class FreezeFrameTest extends AppTestBase {
    private String header() {
        return ((TextView) screen().getView().findViewById(R.id.freeze_frame)).getText().toString();
    }

    private String status() {
        return ((TextView) screen().getView().findViewById(R.id.freeze_string1)).getText().toString();
    }

    /** The value rows: "name = value units", one a line. */
    private String rows() {
        ListView list = (ListView) screen().getView().findViewById(R.id.freeze_list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            b.append(row.get("sensor_description")).append(" = ").append(row.get("sensor_value")).append('\n');
        }
        return b.toString();
    }

    private void step(int item, String header, String status) {
        shadowOf(activity).clickMenuItem(item);
        // Both texts must match together, so a wait cannot pass on a stale status next to a new
        // header.
        waitFor(() -> header().equals(header) && status().equals(status), 20000);
    }

    @Test
    public void frameZeroShowsItsCodeAndValuesAndNextAndPreviousWrap() throws Exception {
        startConnectedApp();
        connectEcu(0, 0);
        openScreen(2);
        // Waiting for the last row ensures the whole list is filled before it is compared.
        waitFor(() -> rows().contains("Mass air flow"), 20000);
        assertEquals("Freeze frame 000 - P0301", header());
        assertEquals("Cylinder 1 misfire detected", status());
        assertEquals("Calculated load = 41.2 %\nCoolant temperature = 91 \u00b0C\nShort term fuel trim = -2.3 %\n"
                + "Long term fuel trim = 4.7 %\nIntake manifold pressure = 58.0 kPa\nEngine speed = 2450 rpm\n"
                + "Vehicle speed = 72 km/h\nIntake air temperature = 27 \u00b0C\nMass air flow = 15.80 g/s\n", rows());

        // Frame 1 is empty and shows no rows. Previous from frame 0 wraps to 255, and next from
        // 255 wraps back to 0, so the frames run 000 to 255 in a ring.
        step(R.id.action_next_freeze_frame, "Freeze frame 001", "This freeze frame is empty");
        assertEquals("", rows());
        assertFalse(screenText().contains("Engine speed"));
        step(R.id.action_previous_freeze_frame, "Freeze frame 000 - P0301", "Cylinder 1 misfire detected");
        step(R.id.action_previous_freeze_frame, "Freeze frame 255", "This freeze frame is empty");
        step(R.id.action_next_freeze_frame, "Freeze frame 000 - P0301", "Cylinder 1 misfire detected");
        assertTrue(rows().contains("Engine speed = 2450 rpm"));
    }

    @Test
    public void frameRepliesMatchTheirFrameAndValuesFollowTheUnitsSet() {
        startApp();
        ECU ecu = activity.getEcu();
        ecu.selectECU(1, 0xC8);
        ecu.setupCANProtocol(true);
        ecu.setupStandardPIDs();
        // A reply carrying frame 03 compiles for a frame-03 request but gives a nonzero status for
        // a frame-04 request. Its data bytes 03 01 become code 0x0301 = 769 at index 3 of the
        // freeze DTC list, and frame 3 then lists the requests still to read.
        ecu.compilePID("020203", "7E8 05 42 02 03 03 01\r\r>");
        assertEquals(0, ecu.getCompilePIDStatus());
        ecu.compilePID("020204", "7E8 05 42 02 03 01 71\r\r>");
        assertNotEquals(0, ecu.getCompilePIDStatus());
        assertEquals(Arrays.asList(0, 0, 0, 769, 0), ecu.getFreezeDTCs().subList(0, 5));
        assertEquals(Arrays.asList("020203", "020003"), ecu.getFreezeFrame(3));

        // The supported-PID bitmap 08 08 00 00 sets the bits for PIDs 05 and 0D, so only coolant
        // and speed are listed.
        ecu.compilePID("020003", "7E8 07 42 00 03 08 08 00 00\r\r>");
        // Units set after the bitmap still apply to the values: coolant 0x83 = 131 − 40 = 91 °C
        // shows as 196 °F, and speed 0x48 = 72 km/h shows as 45 mph.
        ecu.setSpeedUnits(1);
        ecu.setTemperatureUnits(1);
        ecu.compilePID("020D03", "7E8 04 42 0D 03 48\r\r>");
        ecu.compilePID("020503", "7E8 04 42 05 03 83\r\r>");
        StringBuilder b = new StringBuilder();
        for (ECU.ECUElement e : ecu.getSupportedFreezeFrame()) {
            b.append(e.description).append(';').append(e.name).append(';').append(e.value).append(';').append(e.units).append('\n');
        }
        // Rows come in PID order, 05 before 0D, although speed was compiled first.
        assertEquals("Coolant temperature;0205;196;\u00b0F\nVehicle speed;020D;45;mph\n", b.toString());
    }
}
