/*
 * Settings screen that builds its preferences one of two ways. On a single pane, meaning
 * pre-Honeycomb or any screen smaller than extra-large, setupPreferences loads every preference
 * XML into one screen under category headings; otherwise onBuildHeaders loads headers and each
 * header opens one of the nested preference fragments. Each preference shown is bound to a shared
 * SettingsPreferenceListener, which is called at once with the stored value and again on every
 * change. The static Preference fields are reassigned by whichever screen or fragment builds them
 * last, so they point at the most recently created instances.
 */
package com.bridavan.elmscantoyota;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.bridavan.elmscandemo.R;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Static, so they outlive this activity and are overwritten by setupPreferences or the
     * connection, vehicle and units fragments.
     */
    static Preference adapterAddressPref;
    static Preference adapterPortPref;

    static Preference turnOffBluetoothPref;
    static Preference bluetoothModePref;

    static Preference injectionPerRevolutionPref;
    static Preference injectorPerformancePref;
    static Preference loadCoefPref;

    static Preference volumetricEfficiencyPref;
    static Preference stoichiometricFactorPref;

    static Preference temperatureUnitPref;
    static Preference distanceUnitPref;
    static Preference speedUnitPref;
    static Preference torqueUnitPref;
    static Preference volumeUnitPref;
    static Preference fuelEconomyUnitPref;

    /**
     * One listener instance is shared by every bound preference in both layouts.
     */
    private static Preference.OnPreferenceChangeListener changeListener = new SettingsPreferenceListener();

    private static boolean isSinglePane(Context context) {
        // API 10 gives true regardless of size; API 21 on a large but not extra-large screen also
        // gives true; only extra-large screens on Honeycomb or later give false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeScreen(context);
    }

    private static boolean isXLargeScreen(Context context) {
        // Masks out the size bits of screenLayout and compares them with the extra-large size
        // constant.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupPreferences() {
        // In multi-pane mode the header fragments build their own preferences, so this method adds
        // nothing.
        if(!isSinglePane(this)) return;
        // Loads the base screen that the categories and the other XML files are appended to;
        // getPreferenceScreen() would be null without it.
        addPreferencesFromResource(R.xml.pref_empty);
        // Each category is added to the root screen just before its XML, so its title sits above
        // that group's items.
        PreferenceCategory pc = new PreferenceCategory(this);
        pc.setTitle(R.string.pref_header_general);
        getPreferenceScreen().addPreference(pc);
        addPreferencesFromResource(R.xml.pref_general);

        pc = new PreferenceCategory(this);
        pc.setTitle(R.string.pref_header_connection);
        getPreferenceScreen().addPreference(pc);
        addPreferencesFromResource(R.xml.pref_connection);

        pc = new PreferenceCategory(this);
        pc.setTitle(R.string.pref_header_dashboard);
        getPreferenceScreen().addPreference(pc);
        addPreferencesFromResource(R.xml.pref_dashboard);

        pc = new PreferenceCategory(this);
        pc.setTitle(R.string.pref_header_vehicle);
        getPreferenceScreen().addPreference(pc);
        addPreferencesFromResource(R.xml.pref_vehicle);

        pc = new PreferenceCategory(this);
        pc.setTitle(R.string.pref_header_units);
        getPreferenceScreen().addPreference(pc);
        addPreferencesFromResource(R.xml.pref_units);

        // Looked up only after all five XML files are loaded; every key below must exist in them,
        // since bindPreferenceSummaryToValue dereferences the result.
        adapterAddressPref = findPreference("adapter_address");
        adapterPortPref = findPreference("adapter_port");
        turnOffBluetoothPref = findPreference("turn_off_bluetooth");
        bluetoothModePref = findPreference("bluetooth_connection_mode");

        injectionPerRevolutionPref = findPreference("injection_per_revolution");
        injectorPerformancePref = findPreference("injector_performance");
        loadCoefPref = findPreference("load_coef");

        volumetricEfficiencyPref = findPreference("volumetric_efficiency");
        stoichiometricFactorPref = findPreference("stoichiometric_factor");

        temperatureUnitPref = findPreference("temperature_unit");
        distanceUnitPref = findPreference("distance_unit");
        speedUnitPref = findPreference("speed_unit");
        torqueUnitPref = findPreference("torque_unit");
        volumeUnitPref = findPreference("volume_unit");
        fuelEconomyUnitPref = findPreference("fuel_economy_unit");

        //general
        bindPreferenceSummaryToValue(findPreference("lang"));

        //connection
        bindPreferenceSummaryToValue(findPreference("turn_off_bluetooth"));
        // Same keys and order as ConnectionPreferenceFragment, so both layouts show the same
        // summaries.
        bindPreferenceSummaryToValue(findPreference("bluetooth_connection_mode"));
        bindPreferenceSummaryToValue(findPreference("connection_method"));
        bindPreferenceSummaryToValue(findPreference("adapter_address"));
        bindPreferenceSummaryToValue(findPreference("adapter_port"));

        //dashboard
        bindPreferenceSummaryToValue(findPreference("maxrpm"));
        bindPreferenceSummaryToValue(findPreference("redzone"));

        //vehicle
        bindPreferenceSummaryToValue(findPreference("fuel_consumption_type"));
        // Same vehicle keys as VehiclePreferenceFragment; a key added to one place must be added
        // to the other.
        bindPreferenceSummaryToValue(findPreference("fuel_consumption_average"));
        bindPreferenceSummaryToValue(findPreference("engine_displacement"));
        bindPreferenceSummaryToValue(findPreference("cylinders_count"));

        bindPreferenceSummaryToValue(findPreference("injection_per_revolution"));
        bindPreferenceSummaryToValue(findPreference("injector_performance"));
        bindPreferenceSummaryToValue(findPreference("load_coef"));

        bindPreferenceSummaryToValue(findPreference("volumetric_efficiency"));
        bindPreferenceSummaryToValue(findPreference("stoichiometric_factor"));

        //units
        bindPreferenceSummaryToValue(findPreference("preset_units"));
        // Same unit keys as UnitsPreferenceFragment.
        bindPreferenceSummaryToValue(findPreference("temperature_unit"));
        bindPreferenceSummaryToValue(findPreference("distance_unit"));
        bindPreferenceSummaryToValue(findPreference("speed_unit"));
        bindPreferenceSummaryToValue(findPreference("torque_unit"));
        bindPreferenceSummaryToValue(findPreference("volume_unit"));
        bindPreferenceSummaryToValue(findPreference("fuel_economy_unit"));
    }

    /**
     * Registers the shared listener and then calls it once with the stored value read as a string,
     * so the summary is filled before any edit; the empty string is the default passed when the
     * key has no stored value.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(changeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        changeListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * A fragment added to pref_headers must also be named here, or PreferenceActivity refuses to
     * load it.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the settings fragments declared here may be loaded.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || ConnectionPreferenceFragment.class.getName().equals(fragmentName)
                || DashboardPreferenceFragment.class.getName().equals(fragmentName)
                || VehiclePreferenceFragment.class.getName().equals(fragmentName)
                || UnitsPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // In single-pane mode the list stays empty, so no headers appear and setupPreferences
        // provides the whole screen.
        if(!isSinglePane(this))
            loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public boolean onIsMultiPane() {
        // Reduces to an extra-large screen on Honeycomb or later, the exact complement of
        // isSinglePane.
        return isXLargeScreen(this) && !isSinglePane(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Rebuilt on every creation, including after rotation, which also refreshes the static
        // Preference fields.
        setupPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Binds only the lang preference; no static field is set for this group.
            addPreferencesFromResource(R.xml.pref_general);
            bindPreferenceSummaryToValue(findPreference("lang"));
        }
    }
    /**
     * This fragment shows connection preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ConnectionPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_connection);

            // Points the static connection fields at this fragment's preferences, replacing any
            // from an earlier screen.
            adapterAddressPref = findPreference("adapter_address");
            adapterPortPref = findPreference("adapter_port");
            turnOffBluetoothPref = findPreference("turn_off_bluetooth");
            bluetoothModePref = findPreference("bluetooth_connection_mode");

            //connection
            bindPreferenceSummaryToValue(findPreference("turn_off_bluetooth"));
            bindPreferenceSummaryToValue(findPreference("bluetooth_connection_mode"));
            bindPreferenceSummaryToValue(findPreference("connection_method"));
            bindPreferenceSummaryToValue(findPreference("adapter_address"));
            bindPreferenceSummaryToValue(findPreference("adapter_port"));
        }
    }
    /**
     * This fragment shows dashboard preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DashboardPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_dashboard);

            //dashboard
            bindPreferenceSummaryToValue(findPreference("maxrpm"));
            bindPreferenceSummaryToValue(findPreference("redzone"));
        }
    }
    /**
     * This fragment shows vehicle preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class VehiclePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_vehicle);

            // Points the static vehicle fields at this fragment's preferences, replacing any from
            // an earlier screen.
            injectionPerRevolutionPref = findPreference("injection_per_revolution");
            injectorPerformancePref = findPreference("injector_performance");
            loadCoefPref = findPreference("load_coef");

            volumetricEfficiencyPref = findPreference("volumetric_efficiency");
            stoichiometricFactorPref = findPreference("stoichiometric_factor");

            //vehicle
            bindPreferenceSummaryToValue(findPreference("fuel_consumption_type"));
            bindPreferenceSummaryToValue(findPreference("fuel_consumption_average"));
            bindPreferenceSummaryToValue(findPreference("engine_displacement"));
            bindPreferenceSummaryToValue(findPreference("cylinders_count"));

            bindPreferenceSummaryToValue(findPreference("injection_per_revolution"));
            bindPreferenceSummaryToValue(findPreference("injector_performance"));
            bindPreferenceSummaryToValue(findPreference("load_coef"));

            bindPreferenceSummaryToValue(findPreference("volumetric_efficiency"));
            bindPreferenceSummaryToValue(findPreference("stoichiometric_factor"));
        }
    }

    /**
     * This fragment shows units preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class UnitsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_units);

            // Points the static unit fields at this fragment's preferences; preset_units is bound
            // below but has no static field.
            temperatureUnitPref = findPreference("temperature_unit");
            distanceUnitPref = findPreference("distance_unit");
            speedUnitPref = findPreference("speed_unit");
            torqueUnitPref = findPreference("torque_unit");
            volumeUnitPref = findPreference("volume_unit");
            fuelEconomyUnitPref = findPreference("fuel_economy_unit");

            //units
            bindPreferenceSummaryToValue(findPreference("preset_units"));
            bindPreferenceSummaryToValue(findPreference("temperature_unit"));
            bindPreferenceSummaryToValue(findPreference("distance_unit"));
            bindPreferenceSummaryToValue(findPreference("speed_unit"));
            bindPreferenceSummaryToValue(findPreference("torque_unit"));
            bindPreferenceSummaryToValue(findPreference("volume_unit"));
            bindPreferenceSummaryToValue(findPreference("fuel_economy_unit"));
        }
    }
}
