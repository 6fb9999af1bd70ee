/*
 * Starts the app with nothing connected and walks the drawer. Index 0 is the summary screen and
 * indexes 1 to 9 open the fragments in the array's order. Index 10 starts the settings activity
 * instead of showing a fragment. The trouble code and freeze frame screens each report that no ECU
 * is connected.
 */
package com.bridavan.elmscantoyota;

import android.content.Intent;

import com.bridavan.elmscandemo.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the app opens on the summary screen and the drawer opens each of its 11 screens. */
public class StartTest extends AppTestBase {
    @Test
    public void drawerOpensEveryScreenWhileNothingIsConnected() {
        startApp();
        assertTrue(screen() instanceof SummaryFragment);
        assertTrue(screenText().contains("Not connected to ECU"));
        assertEquals(11, activity.getResources().getStringArray(R.array.actions).length);
        Class<?>[] screens = {SummaryFragment.class, DtcFragment.class, FreezeFrameFragment.class,
                SensorTestFragment.class, GraphFragment.class, UtilityFragment.class,
                FuelConsumptionFragment.class, ToyotaDashboardFragment.class, ConsoleFragment.class,
                EcuFinderFragment.class};
        // The loop starts at 1 because screen 0 is already shown; the array has ten fragments, so
        // the eleventh action, settings, is checked on its own.
        for (int i = 1; i < screens.length; i++) {
            openScreen(i);
            assertEquals(screens[i], screen().getClass());
        }
        openScreen(1);
        assertTrue(screenText().contains("Not connected to ECU"));
        openScreen(2);
        assertTrue(screenText().contains("Not connected to ECU"));
        openScreen(10);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
