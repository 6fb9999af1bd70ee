/*
 * Handles the Replace button of the sensor selection dialog. It empties the fragment's selected
 * sensors and their rows, then adds each ticked sensor, so only the ticked ones remain.
 */
package com.bridavan.elmscantoyota;

import android.content.DialogInterface;

import java.util.ArrayList;

class ReplaceSensorsListener implements DialogInterface.OnClickListener {
    final SensorTestFragment.AddSensorsDialog dialog;
    final String[] names;
    final boolean[] checked;
    final ArrayList<ECU.ECUElement> list;

    ReplaceSensorsListener(SensorTestFragment.AddSensorsDialog dialog, String[] names,
            boolean[] checked, ArrayList<ECU.ECUElement> list) {
        this.dialog = dialog;
        this.names = names;
        this.checked = checked;
        this.list = list;
    }

    public void onClick(DialogInterface d, int which) {
        // Both lists are cleared together because rows and selected sensors are kept at matching
        // indexes.
        this.dialog.owner.selectedSensors.clear();
        this.dialog.owner.sensorRows.clear();
        for (int i = 0; i < names.length; i++) {
            if (checked[i]) {
                SensorTestFragment.addSensorTo(dialog.owner, list.get(i));
            }
        }
    }
}
