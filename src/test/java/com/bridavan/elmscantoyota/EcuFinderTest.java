/*
 * Runs the ECU finder over small address ranges. scan sets the start and end spinners by position,
 * which the test treats as the address itself, starts the scan, and waits until the button reads
 * "Start" again. found returns the adapter of the result list. Toggling the protocol boxes between
 * scans shows which protocol each simulated ECU answers on.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.bridavan.elmscandemo.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: the ECU finder scans K-line addresses and lists the ECUs of the car file. */
public class EcuFinderTest extends AppTestBase {
    private View root;

    private void scan(int from, int to) {
        ((Spinner) root.findViewById(R.id.start_address_spinner)).setSelection(from);
        ((Spinner) root.findViewById(R.id.end_address_spinner)).setSelection(to);
        // Idling lets the spinner listeners run before the click, since picking a start can move
        // the end selection.
        idle();
        root.findViewById(R.id.start_stop_button).performClick();
        waitFor(() -> "Start".equals(((android.widget.Button) root.findViewById(R.id.start_stop_button)).getText().toString()), 30000);
    }

    private ListAdapter found() {
        return ((ListView) root.findViewById(R.id.ecu_finder_list)).getAdapter();
    }

    @Test
    public void scanFindsTheCarsKLineEcus() throws Exception {
        startConnectedApp();
        openScreen(9);
        root = screen().getView();
        // 0x0F to 0x10 finds one ECU, the engine at 10 by ISO-14230 5 baud init; with that
        // protocol off, the same range finds nothing.
        scan(0x0F, 0x10);
        assertEquals(1, found().getCount());
        String row = textOf(found().getView(0, null, (ListView) root.findViewById(R.id.ecu_finder_list)));
        assertTrue(row, row.contains("10") && row.contains("Engine") && row.contains("ISO-14230 5 baud init"));

        ((CheckBox) root.findViewById(R.id.iso14230check)).setChecked(false);
        scan(0x0F, 0x10);
        assertEquals(0, found().getCount());
        ((CheckBox) root.findViewById(R.id.iso14230check)).setChecked(true);
        ((CheckBox) root.findViewById(R.id.iso9141check)).setChecked(false);
        // The ECU at 0x40 is found only while ISO 9141 is enabled.
        scan(0x3F, 0x40);
        assertEquals(0, found().getCount());
        ((CheckBox) root.findViewById(R.id.iso9141check)).setChecked(true);
        scan(0x40, 0x40);
        assertEquals(1, found().getCount());

        Spinner end = (Spinner) root.findViewById(R.id.end_address_spinner);
        ((Spinner) root.findViewById(R.id.start_address_spinner)).setSelection(0x50);
        idle();
        assertEquals(0x50, end.getSelectedItemPosition());
    }
}
