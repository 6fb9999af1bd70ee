/*
 * Runs the reset ECU memory utility through its dialog steps against the connected car. One run
 * ends in success, and another ends in "Failed" once the car is set to refuse the reset. A second
 * test shows that an ECU with no utilities disables the Start button.
 */
package com.bridavan.elmscantoyota;

import android.app.DialogFragment;
import android.widget.Spinner;

import com.bridavan.elmscandemo.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: the ECU's utilities, and reset ECU memory run through its dialogs to OK or Failed. */
public class UtilitiesTest extends AppTestBase {
    private DialogFragment step() {
        // The current step is the dialog fragment under the tag "dialog1000"; it is looked up
        // again on each call because a step can replace the one before.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog1000");
    }

    /** Start, then Next on the first step; returns the text of the step that ends the run. */
    private String resetEcuMemory() {
        screen().getView().findViewById(R.id.startUtilityButton).performClick();
        idle();
        step().getView().findViewById(R.id.next_button).performClick();
        // Only the final step has an exit button, so the wait ends when the run has finished
        // either way.
        waitFor(() -> step() != null && step().getView() != null
                && step().getView().findViewById(R.id.exit_button) != null, 10000);
        String text = textOf(step().getView());
        // Exit closes the final step so that the next run begins from the Start button.
        step().getView().findViewById(R.id.exit_button).performClick();
        idle();
        return text;
    }

    @Test
    public void resetEcuMemoryEndsInOkOrFailedAsTheEcuAnswers() throws Exception {
        startConnectedApp();
        connectEcu(0, 0);
        openScreen(5);
        Spinner utilities = (Spinner) screen().getView().findViewById(R.id.selectUtilitySpinner);
        assertEquals(2, utilities.getAdapter().getCount());
        assertEquals("Reset ECU memory", utilities.getAdapter().getItem(0));
        assertTrue(screenText().contains("press Start"));

        assertTrue(resetEcuMemory().contains("has been reset"));
        // With "engine.reset_refused" set, the car answers the reset request with negative code
        // 0x22, and the run must end in "Failed".
        adapter.set("engine.reset_refused", "yes");
        assertTrue(resetEcuMemory().contains("Failed"));
    }

    @Test
    public void ecuWithoutUtilitiesSaysSo() throws Exception {
        startConnectedApp();
        connectEcu(0, 5);
        openScreen(5);
        assertTrue(screenText().contains("No utilities for the selected ECU"));
        assertTrue(!screen().getView().findViewById(R.id.startUtilityButton).isEnabled());
    }
}
