/*
 * Covers the "Connect to ECU" flow against the simulated adapter. connectEcu picks a spinner pair
 * and waits for the link to finish. pressConnectEcu only starts the connection, so a test can act
 * on the status dialog while it runs. Checks read the summary text, the activity's connection
 * flags, the commands recorded in sent and the saved preferences. The tests also pause, resume and
 * recreate the activity while a connection is in progress.
 */
package com.bridavan.elmscantoyota;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.bridavan.elmscandemo.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: "Connect to ECU" initialises the adapter, finds the ECU and shows the vehicle info. */
public class EcuConnectionTest extends AppTestBase {
    @Test
    public void toyotaEngineShowsVehicleInfo() throws Exception {
        startConnectedApp();
        connectEcu(0, 0);
        String summary = screenText();
        // The summary text is passed to each assertion so a failure prints what the screen showed.
        assertTrue(summary, summary.contains("Connected to ECU"));
        assertTrue(summary, summary.contains("ACV40L-AEPGKA (Camry)"));
        assertTrue(summary, summary.contains("2AZ-FE (2362 cc)"));
        assertTrue(summary, summary.contains("JTNBE46K503012345"));
        assertTrue(summary, summary.contains("34715000"));
        assertTrue(summary, summary.contains("2 trouble codes"));
        assertTrue(activity.isEcuConnected());
    }

    @Test
    public void genericEngineConnectsByTheStandardPathAndAbsentEcuDoesNotRespond() throws Exception {
        startConnectedApp();
        connectEcu(1, 0);
        String summary = screenText();
        assertTrue(summary, summary.contains("JTNBE46K503012345"));
        assertTrue(summary, summary.contains("2 trouble codes"));

        // Emptying the engine's stored codes makes the next connection report none.
        adapter.set("engine.stored", "");
        connectEcu(1, 1);
        assertTrue(screenText().contains("No trouble codes"));

        // Row 17 gets no reply, so the dialog ends with an error while still showing the adapter's
        // identification. Cancel must then close it and leave the ECU unconnected.
        pressConnectEcu(0, 17);
        waitFor(() -> textOf(connectDialog().getView()).contains("ECU does not respond"), 20000);
        assertTrue(textOf(connectDialog().getView()).contains("ELM327 v1.5"));
        connectDialog().getView().findViewById(R.id.connection_status_dialog_cancel_button).performClick();
        waitFor(() -> connectDialog() == null, 5000);
        assertFalse(activity.isEcuConnected());
    }

    @Test
    public void alwaysConnectAndOpenFuelConsumptionApplyOnTheNextLink() throws Exception {
        startConnectedApp();
        // Both boxes are ticked while the dialog is still up, so they apply to this link: when it
        // ends, the fuel consumption screen opens.
        pressConnectEcu(1, 1);
        ((CheckBox) connectDialog().getView().findViewById(R.id.connection_status_always_connect_checkbox)).setChecked(true);
        ((CheckBox) connectDialog().getView().findViewById(R.id.connection_status_open_fuel_consumption)).setChecked(true);
        waitFor(() -> connectDialog() == null, 20000);
        idle();
        assertTrue(screen() instanceof FuelConsumptionFragment);

        disconnect();
        openScreen(0);
        assertFalse(activity.isEcuConnected());
        assertEquals(1, ((Spinner) screen().getView().findViewById(R.id.selectECUSpinner)).getSelectedItemPosition());
        // sent is cleared so only the reconnect's commands are checked. The test expects the
        // stored setup to be reused, with ATSH7DF sent and no ATSP0.
        sent.clear();
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        waitFor(() -> activity.isEcuConnected() && screen() instanceof FuelConsumptionFragment, 20000);
        assertTrue(sent.toString(), sent.contains("ATSH7DF") && !sent.contains("ATSP0"));
        // Ticking always connect is expected to be saved as the start-up preference.
        assertTrue(prefs().getBoolean("autoconnectonstart", false));
    }

    @Test
    public void summaryKeepsTheConnectedEcuRowWhenOpenedAgain() throws Exception {
        startConnectedApp();
        connectEcu(0, 4);
        openScreen(1);
        openScreen(0);
        // Reopening the summary keeps the connected row, 4, and its "Transmission (ECT)" name
        // instead of resetting the spinner.
        assertEquals(4, ((Spinner) screen().getView().findViewById(R.id.selectECUSpinner)).getSelectedItemPosition());
        assertTrue(screenText().contains("Transmission (ECT)"));
    }

    @Test
    public void aConnectionThatEndsWhilePausedClosesOnResumeAndTheNextOneRuns() throws Exception {
        startConnectedApp();
        pressConnectEcu(0, 0);
        // The connection finishes while the activity is paused, and the dialog stays open until
        // resume closes it; a new connection to row 4 must then run to completion.
        controller.pause();
        waitFor(() -> screenText().contains("Connected to ECU"), 20000);
        assertTrue(connectDialog() != null);
        controller.resume();
        idle();
        assertTrue(connectDialog() == null);

        pressConnectEcu(0, 4);
        assertTrue(connectDialog() != null);
        waitFor(() -> connectDialog() == null, 20000);
        assertTrue(screenText().contains("Transmission (ECT)") && screenText().contains("Connected to ECU"));
    }

    @Test
    public void recreatedActivityClosesTheConnectDialogAndLinksAgain() throws Exception {
        startConnectedApp();
        pressConnectEcu(0, 0);
        // Recreating the activity mid-connection must drop the old dialog, and the adapter link
        // comes back on its own before the ECU is connected again.
        activity = controller.recreate().get();
        idle();
        assertTrue(connectDialog() == null);
        waitFor(() -> activity.isConnected(), 10000);
        connectEcu(0, 0);
        assertTrue(screenText().contains("Connected to ECU"));
    }
}
