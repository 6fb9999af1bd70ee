/*
 * Checks trouble codes first through the screen, then through the ECU parser. The screen test
 * reads codes from the connected car, shows their marks and descriptions, and re-reads them after
 * the car's pending list changes. It also shows that Clear gives the demo message and that an ECU
 * with only a history code shows no count and no MIL lamp. The parser tests cover CAN and K-line
 * framing, replacement of each list by its newest reply, negative and empty answers, the reset
 * done by selectECU, and code text and descriptions.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.ListView;

import com.bridavan.elmscandemo.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the trouble codes screen reads, shows and re-reads the ECU's codes; the DTC parsing rules. */
public class TroubleCodesTest extends AppTestBase {
    /** The rows of the code list: code, its marks and description, one line each. */
    private String rows() {
        // Reads the adapter's map items; a missing key adds nothing and a present one adds its
        // text plus a space, so each line ends in a space before '\n'.
        ListView list = (ListView) screen().getView().findViewById(R.id.dtc_list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            for (String key : new String[] {"dtc_code", "dtc_current", "dtc_pending", "dtc_history", "dtc_freeze", "dtc_description"}) {
                b.append(row.get(key) == null ? "" : row.get(key) + " ");
            }
            b.append('\n');
        }
        return b.toString();
    }

    @Test
    public void engineCodesWithMarksReadAgainClearAndAnEcuWithoutCodes() throws Exception {
        startConnectedApp();
        connectEcu(0, 0);
        openScreen(1);
        waitFor(() -> rows().contains("P0128"), 20000);
        String rows = rows();
        // The count text says 2 while the list below holds 4 rows, which carry current, pending
        // and history marks.
        assertTrue(screenText().contains("2 trouble codes"));
        assertTrue(rows, rows.contains("P0301 Current History Freeze frame Cylinder 1 misfire detected \n"));
        assertTrue(rows, rows.contains("P0171 Current System too lean (bank 1) \n"));
        assertTrue(rows, rows.contains("P0420 Pending Catalyst system efficiency below threshold (bank 1) \n"));
        assertTrue(rows, rows.contains("P0128 History Coolant thermostat (below regulating temperature) \n"));
        // split drops the trailing empty string, so 4 means exactly four rows.
        assertEquals(4, rows.split("\n").length);
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.dtc_mil_lamp).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_clear_dtc);
        assertTrue(toastShown("Clearing trouble codes is not available in the demo version"));

        // The car's pending list becomes P0171 alone, so after the re-read P0420 has gone and
        // P0171 carries both the Current and Pending marks.
        adapter.set("engine.pending", "P0171");
        shadowOf(activity).clickMenuItem(R.id.action_read_dtc);
        waitFor(() -> !rows().contains("P0420") && rows().contains("P0128"), 20000);
        assertTrue(rows(), rows().contains("P0171 Current Pending System"));

        openScreen(0);
        // ECU index 5 has only a history code, so the count reads "No trouble codes" and the MIL
        // lamp is hidden.
        connectEcu(0, 5);
        openScreen(1);
        waitFor(() -> rows().contains("C0200"), 20000);
        assertEquals("C0200 History Chassis system code \n", rows());
        assertTrue(screenText().contains("No trouble codes"));
        assertEquals(View.GONE, screen().getView().findViewById(R.id.dtc_mil_lamp).getVisibility());
    }

    private ECU ecu() {
        // Starts the app without a link, since only the parser is exercised.
        startApp();
        return activity.getEcu();
    }

    @Test
    public void canAndKLineFramingNeedTheirCanSettingAndEachReplyReplacesItsList() {
        ECU ecu = ecu();
        ecu.selectECU(1, 0xC8);
        ecu.setupCANProtocol(true);
        // After the echoed "03", the CAN reply holds length 06, service 43, count 02, then codes
        // 0301 and 0171, which are 769 and 369.
        ecu.compilePID("03", "03\r7E8 06 43 02 03 01 01 71 \r\r>");
        assertEquals(0, ecu.getCompilePIDStatus());
        assertEquals(Arrays.asList(769, 369), ecu.getCurrentDTCs());
        assertEquals("2 trouble codes", ecu.getDTCString());
        // A K-line message is rejected while CAN framing is set, giving a nonzero status.
        ecu.compilePID("07", "48 6B 10 47 04 20 00 00 00 00 2E\r\r>");
        assertNotEquals(0, ecu.getCompilePIDStatus());

        ecu.setupCANProtocol(false);
        // K-line mode 07 packs three codes into each message with zero padding; only 0420 is
        // non-zero, so the list is [0x420].
        ecu.compilePID("07", "48 6B 10 47 04 20 00 00 00 00 2E\r\r>");
        assertEquals(0, ecu.getCompilePIDStatus());
        assertEquals(Arrays.asList(0x420), ecu.getPendingDTCs());
        ecu.compilePID("03", "7E8 06 43 02 03 01 01 71 \r\r>");
        assertNotEquals(0, ecu.getCompilePIDStatus());
        // Two K-line messages give six slots; the zero slots are dropped and the four codes
        // replace the earlier list.
        ecu.compilePID("03", "48 6B 10 43 03 01 01 71 04 20 A0\r48 6B 10 43 01 28 00 00 00 00 2F\r\r>");
        assertEquals(Arrays.asList(769, 369, 0x420, 0x128), ecu.getCurrentDTCs());
        ecu.compilePID("03", "48 6B 10 43 00 00 00 00 00 00 06\r\r>");
        // A reply with only zero codes leaves an empty list, and the text becomes "No trouble
        // codes", not "".
        assertEquals(Arrays.asList(), ecu.getCurrentDTCs());
        assertEquals("No trouble codes", ecu.getDTCString());
    }

    @Test
    public void negativeAnswersAndNoDataSetNoCodesAndSelectEcuForgetsTheRead() {
        ECU ecu = ecu();
        ecu.selectECU(0x14, -1);
        ecu.setupCANProtocol(true);
        ecu.compilePID("1801", "7E8 03 7F 18 12\r\r>");
        assertNotEquals(0, ecu.getCompilePIDStatus());
        // Neither the negative answer nor NO DATA counts as a read, so the code text stays "".
        ecu.compilePID("1803", "NO DATA\r\r>");
        assertNotEquals(0, ecu.getCompilePIDStatus());
        assertEquals(Arrays.asList(), ecu.getCurrentDTCs());
        assertEquals("", ecu.getDTCString());

        // 0x78 is the standard "response pending" code, so the first line is passed over and the
        // positive reply that follows is parsed, giving status 0.
        ecu.compilePID("1802", "7E8 03 7F 18 78\r7E8 05 58 02 01 03 01\r\r>");
        assertEquals(0, ecu.getCompilePIDStatus());
        assertEquals(Arrays.asList(769), ecu.getPendingDTCs());
        ecu.compilePID("0101", "7E8 06 41 01 82 07 65 00\r\r>");
        // The first data byte 0x82 has its top bit set, which marks the MIL as on.
        assertTrue(ecu.getMILLamp());
        ecu.setDTCReaded(true);
        // Selecting an ECU again clears the read flag, the MIL state and the code lists.
        ecu.selectECU(0x14, -1);
        assertFalse(ecu.isDTCReaded());
        assertFalse(ecu.getMILLamp());
        assertEquals(Arrays.asList(), ecu.getPendingDTCs());
    }

    @Test
    public void codesReadAsPcbuTextWithTableOrGroupDescriptions() {
        ECU ecu = ecu();
        // The top two bits pick P, C, B or U and the remaining 14 bits give the digits: 0x4200 is
        // C with 0200, 0x9A05 is B with 1A05, and 0xC100 is U with 0100.
        assertEquals("P0301", ecu.getDTCCode(0x0301));
        assertEquals("C0200", ecu.getDTCCode(0x4200));
        assertEquals("B1A05", ecu.getDTCCode(0x9A05));
        assertEquals("U0100", ecu.getDTCCode(0xC100));
        assertEquals("Cylinder 1 misfire detected", ecu.getDTCDescription(0x0301));
        // 0x0299 has no entry of its own, so its group's description is used.
        assertEquals("Fuel and air metering (injector circuit)", ecu.getDTCDescription(0x0299));
        assertEquals("Body system code (manufacturer specific)", ecu.getDTCDescription(0x9A05));
        assertEquals("Network communication system code", ecu.getDTCDescription(0xC100));
    }
}
