/*
 * Keeps settings screens consistent when a preference changes. It first sets the summary to the
 * new value, using the entry label for list preferences. Depending on the key, it then enables or
 * locks the dependent preferences held in static fields of SettingsActivity, which must be
 * assigned before any change arrives. It always returns true, so each change is accepted.
 */
package com.bridavan.elmscantoyota;

import android.preference.ListPreference;
import android.preference.Preference;

final class SettingsPreferenceListener implements Preference.OnPreferenceChangeListener {

	// selects the given entry, shows it as summary and locks the preference
	private void applyListIndex(ListPreference pref, int index) {
		pref.setValueIndex(index);
		pref.setSummary(pref.getEntries()[index]);
		pref.setEnabled(false);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String stringValue = newValue.toString();

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			// findIndexOfValue returns -1 for an unknown value, and the summary is then cleared to
			// null.
			int index = listPreference.findIndexOfValue(stringValue);
			preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
		} else
			preference.setSummary(stringValue);

		// fuel consumption type
		if (preference.getKey().equals("fuel_consumption_type")) {
			// Each method enables only its own inputs. maf enables the stoichiometric factor, map
			// enables that plus volumetric efficiency, load enables only the load coefficient, and
			// injector enables injection per revolution and injector performance.
			if(stringValue.equals("maf")) {
				SettingsActivity.injectionPerRevolutionPref.setEnabled(false);
				SettingsActivity.injectorPerformancePref.setEnabled(false);
				SettingsActivity.loadCoefPref.setEnabled(false);
				SettingsActivity.volumetricEfficiencyPref.setEnabled(false);
				SettingsActivity.stoichiometricFactorPref.setEnabled(true);
			} else if(newValue.equals("map")) {
				SettingsActivity.injectionPerRevolutionPref.setEnabled(false);
				SettingsActivity.injectorPerformancePref.setEnabled(false);
				SettingsActivity.loadCoefPref.setEnabled(false);
				SettingsActivity.volumetricEfficiencyPref.setEnabled(true);
				SettingsActivity.stoichiometricFactorPref.setEnabled(true);
			} else if(newValue.equals("load")) {
				SettingsActivity.injectionPerRevolutionPref.setEnabled(false);
				SettingsActivity.injectorPerformancePref.setEnabled(false);
				SettingsActivity.loadCoefPref.setEnabled(true);
				SettingsActivity.volumetricEfficiencyPref.setEnabled(false);
				SettingsActivity.stoichiometricFactorPref.setEnabled(false);
			} else if(newValue.equals("injector")) {
				SettingsActivity.injectionPerRevolutionPref.setEnabled(true);
				SettingsActivity.injectorPerformancePref.setEnabled(true);
				SettingsActivity.loadCoefPref.setEnabled(false);
				SettingsActivity.volumetricEfficiencyPref.setEnabled(false);
				SettingsActivity.stoichiometricFactorPref.setEnabled(false);
			} else {
				SettingsActivity.injectionPerRevolutionPref.setEnabled(false);
				SettingsActivity.injectorPerformancePref.setEnabled(false);
				SettingsActivity.loadCoefPref.setEnabled(false);
				SettingsActivity.volumetricEfficiencyPref.setEnabled(false);
				SettingsActivity.stoichiometricFactorPref.setEnabled(false);
			}
		} // connection method
		else if (preference.getKey().equals("connection_method")) {
			// bluetooth enables the Bluetooth options and locks address and port; wifi does the
			// opposite. Any other value leaves all four unchanged.
			if (stringValue.equals("bluetooth")) {
				SettingsActivity.adapterAddressPref.setEnabled(false);
				SettingsActivity.adapterPortPref.setEnabled(false);
				SettingsActivity.turnOffBluetoothPref.setEnabled(true);
				SettingsActivity.bluetoothModePref.setEnabled(true);
			} else if (stringValue.equals("wifi")) {
				SettingsActivity.adapterAddressPref.setEnabled(true);
				SettingsActivity.adapterPortPref.setEnabled(true);
				SettingsActivity.turnOffBluetoothPref.setEnabled(false);
				SettingsActivity.bluetoothModePref.setEnabled(false);
			}
		} else if (preference.getKey().equals("preset_units")) {
			// Preset indices: metric uses 0 for all six units, usa uses 1, uk uses 0 for
			// temperature, 1 for distance, speed and torque, and 2 for volume and fuel economy,
			// and african uses 0 except 3 for fuel economy.
			if (stringValue.equals("metric")) {
				applyListIndex((ListPreference) SettingsActivity.temperatureUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.distanceUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.speedUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.torqueUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.volumeUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.fuelEconomyUnitPref, 0);
			} else if (stringValue.equals("usa")) {
				applyListIndex((ListPreference) SettingsActivity.temperatureUnitPref, 1);
				applyListIndex((ListPreference) SettingsActivity.distanceUnitPref, 1);
				applyListIndex((ListPreference) SettingsActivity.speedUnitPref, 1);
				applyListIndex((ListPreference) SettingsActivity.torqueUnitPref, 1);
				applyListIndex((ListPreference) SettingsActivity.volumeUnitPref, 1);
				applyListIndex((ListPreference) SettingsActivity.fuelEconomyUnitPref, 1);
			} else if (stringValue.equals("uk")) {
				applyListIndex((ListPreference) SettingsActivity.temperatureUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.distanceUnitPref, 1);
				applyListIndex((ListPreference) SettingsActivity.speedUnitPref, 1);
				applyListIndex((ListPreference) SettingsActivity.torqueUnitPref, 1);
				applyListIndex((ListPreference) SettingsActivity.volumeUnitPref, 2);
				applyListIndex((ListPreference) SettingsActivity.fuelEconomyUnitPref, 2);
			} else if (stringValue.equals("african")) {
				applyListIndex((ListPreference) SettingsActivity.temperatureUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.distanceUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.speedUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.torqueUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.volumeUnitPref, 0);
				applyListIndex((ListPreference) SettingsActivity.fuelEconomyUnitPref, 3);
			} else if (stringValue.equals("user")) {
				// user unlocks all six unit preferences without changing their current values.
				SettingsActivity.temperatureUnitPref.setEnabled(true);
				SettingsActivity.distanceUnitPref.setEnabled(true);
				SettingsActivity.speedUnitPref.setEnabled(true);
				SettingsActivity.torqueUnitPref.setEnabled(true);
				SettingsActivity.volumeUnitPref.setEnabled(true);
				SettingsActivity.fuelEconomyUnitPref.setEnabled(true);
			}
		}

		// true lets the new value be stored.
		return true;
	}

}
