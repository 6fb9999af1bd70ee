/*
 * Opens the settings activity through the drawer's last entry and drives its list preferences
 * through their change listeners. After each change it checks which dependent preferences are
 * enabled. It then hands an OK result back to the main activity and checks that the ECU and the
 * activity have applied the stored settings. The second test checks the two-press exit and that
 * Bluetooth, off before start, is off again on exit when "turn_off_bluetooth" is "auto".
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 and 15: the settings screens, their effect on return, and exit. */
public class SettingsTest extends AppTestBase {
    private static void choose(Preference pref, String value) {
        // The listener runs first and the value is stored only when it returns true, as with a
        // user's choice, so the listener's enabling of other preferences takes effect.
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
            ((ListPreference) pref).setValue(value);
        }
    }

    @Test
    public void settingsEnableTheirFieldsAndApplyOnReturn() {
        startApp();
        openScreen(10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The port's summary shows its stored value, 35000.
        assertEquals("35000", settings.findPreference("adapter_port").getSummary().toString());

        choose(settings.findPreference("fuel_consumption_type"), "injector");
        assertTrue(settings.findPreference("injector_performance").isEnabled());
        assertFalse(settings.findPreference("load_coef").isEnabled());
        choose(settings.findPreference("connection_method"), "wifi");
        assertTrue(settings.findPreference("adapter_address").isEnabled());
        assertFalse(settings.findPreference("bluetooth_connection_mode").isEnabled());
        choose(settings.findPreference("preset_units"), "usa");
        assertFalse(settings.findPreference("temperature_unit").isEnabled());
        choose(settings.findPreference("preset_units"), "user");
        assertTrue(settings.findPreference("temperature_unit").isEnabled());
        // Written straight into the shared preferences, bypassing the screen; the activity reads
        // "6" as 6000 rpm.
        prefs().edit().putString("maxrpm", "6").commit();

        settings.finish();
        // Delivers the result for the settings intent to the main activity as if the settings
        // screen had returned OK, so the activity reloads its settings.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, activity.getEcu().getTemperatureUnits());
        assertEquals(1, activity.getEcu().getFuelEconomyUnits());
        assertEquals(6000, activity.getMaxRpm());
        // The "injector" choice reads back as fuel consumption type 3, and the activity returns to
        // the summary screen.
        assertEquals(3, activity.getFuelConsumptionType());
        assertTrue(screen() instanceof SummaryFragment);
    }

    @Test
    public void backTwiceExitsAndTurnsBluetoothOff() {
        // Bluetooth is off before the app starts and is enabled only afterwards; with "auto" the
        // final back press must leave it disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        prefs().edit().putString("turn_off_bluetooth", "auto").commit();
        startApp();
        BluetoothAdapter.getDefaultAdapter().enable();
        activity.onBackPressed();
        assertTrue(toastShown("Press again to exit"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
