/*
 * Drives the graph screen through the app test base. The first test checks that both sensor
 * spinners hold one entry until an ECU is selected. It then charts two live values with their min,
 * max and average while the adapter's values change, and checks that a second series served by the
 * same request sends only that one poll command. It also toggles the highlight by tapping the
 * value fields and checks that disconnecting empties the spinners and the chart. The second test
 * detaches and reattaches the fragment and reads its private worker thread by reflection, to show
 * that the first poller ends.
 */
package com.bridavan.elmscantoyota;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import com.bridavan.elmscandemo.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: two sensors charted live with value, min, max and average; tap to highlight one. */
public class GraphTest extends AppTestBase {
    private View root;

    private Spinner spinner(int id) {
        return (Spinner) root.findViewById(id);
    }

    /**
     * Selects by label, not by position, walking the items from position 0 until one matches;
     * idle() lets the selection listener run before the next step reads the screen.
     */
    private void pick(int spinner, String sensor) {
        Spinner s = spinner(spinner);
        int i = 0;
        while (!s.getItemAtPosition(i).equals(sensor)) {
            i++;
        }
        s.setSelection(i);
        idle();
    }

    private String text(int id) {
        return textOf(root.findViewById(id)).trim();
    }

    /**
     * Reads the fragment's chart field directly, so the test can check the series data and focus
     * that the view does not show as text.
     */
    private LineChart chart() {
        return ((GraphFragment) screen()).chart;
    }

    @Test
    public void twoSensorsChartedLiveHighlightedAndClearedOnDisconnect() throws Exception {
        startConnectedApp();
        openScreen(4);
        root = screen().getView();
        // Before an ECU is selected each spinner holds a single entry, and on the second spinner
        // that entry is "None".
        assertEquals(1, spinner(R.id.sensor1).getCount());
        assertEquals("None", spinner(R.id.sensor2).getItemAtPosition(0));

        openScreen(0);
        connectEcu(0, 0);
        openScreen(4);
        root = screen().getView();
        // The numeric sensors of the engine: all but cruise control and lock-up (ON/OFF).
        assertEquals(18, spinner(R.id.sensor1).getCount());
        assertEquals(18, spinner(R.id.sensor2).getCount());
        pick(R.id.sensor1, "Engine speed");
        pick(R.id.sensor2, "Battery voltage");
        // Values are shown with three decimals, so the initial 2000 rpm reads "2000.000"; the wait
        // covers the worker's first poll of both sensors.
        waitFor(() -> text(R.id.graph_value1).equals("2000.000") && text(R.id.graph_value2).equals("14.100"), 10000);
        adapter.set("rpm", "3000");
        waitFor(() -> text(R.id.graph_value1).equals("3000.000"), 10000);
        assertEquals("2000.000", text(R.id.graph_min1));
        assertEquals("3000.000", text(R.id.graph_max1));
        // The average depends on how many samples arrived at each value, so only its range is
        // checked: samples at 2000 and at 3000 put it strictly between them.
        double average = Double.parseDouble(text(R.id.graph_average1));
        assertTrue(text(R.id.graph_average1), average > 2000 && average < 3000);
        assertEquals("14.100", text(R.id.graph_min2));
        assertEquals("14.100", text(R.id.graph_max2));
        assertEquals("14.100", text(R.id.graph_average2));

        // Coolant comes in the same reply as engine speed: one request serves both series.
        pick(R.id.sensor2, "Coolant temperature");
        // mark is the number of commands sent so far, so that the list from here on holds only the
        // requests made for the new pair of sensors.
        int mark = sent.size();
        waitFor(() -> chart().getChartData().get(1).size() >= 8, 20000);
        List<String> since = new ArrayList<>(sent.subList(mark, sent.size()));
        // Each point of series 1 needs at most one request; the +2 allows for the commands sent
        // while switching, and only those first two may differ from "2101".
        assertTrue(since.toString(), since.size() <= chart().getChartData().get(1).size() + 2);
        assertTrue(since.subList(2, since.size()).stream().allMatch("2101"::equals));
        assertEquals("88.000", text(R.id.graph_value2));

        // Tapping value 1 focuses series 0, tapping value 2 focuses series 1, and tapping the
        // focused value again clears the focus to -1.
        root.findViewById(R.id.graph_value1).performClick();
        assertEquals(0, chart().getFocus());
        root.findViewById(R.id.graph_value2).performClick();
        assertEquals(1, chart().getFocus());
        root.findViewById(R.id.graph_value2).performClick();
        assertEquals(-1, chart().getFocus());
        // This last tap sets the focus back to series 1, so the -1 read after the disconnect shows
        // that the disconnect itself cleared it.
        root.findViewById(R.id.graph_value2).performClick();

        disconnect();
        idle();
        assertEquals(1, spinner(R.id.sensor1).getCount());
        assertEquals(1, spinner(R.id.sensor2).getCount());
        assertTrue(chart().hasNoData());
        // The highlight goes with the data: one channel added back draws without the old focus.
        assertEquals(-1, chart().getFocus());
        // The focus was on series 1 before the disconnect and now only series 0 exists, so this
        // draw onto a 200×100 bitmap runs with a single channel and no carried-over focus.
        chart().addChannels(1);
        chart().addValue(0, 1);
        chart().addValue(0, 2);
        chart().draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aRecreatedGraphViewStopsTheEarlierPollingWorker() throws Exception {
        startConnectedApp();
        openScreen(4);
        // worker is private, so reflection with setAccessible(true) is the only way the test can
        // reach the thread.
        Field worker = GraphFragment.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Thread first = (Thread) worker.get(screen());
        Fragment graph = screen();
        // detach then attach, each with commitNow, tears down and rebuilds the fragment's view
        // synchronously, and that must start a new worker.
        activity.getFragmentManager().beginTransaction().detach(graph).commitNow();
        activity.getFragmentManager().beginTransaction().attach(graph).commitNow();
        assertTrue(worker.get(graph) != first);
        // Waits up to 5 seconds for the first thread to end; isAlive() then shows whether it
        // stopped.
        first.join(5000);
        assertFalse(first.isAlive());
    }
}
