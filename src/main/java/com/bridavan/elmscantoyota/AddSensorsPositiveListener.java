/*
 * Handles the Add button of the sensor selection dialog. On click it adds every sensor whose box
 * is ticked to the dialog's owning fragment, which skips any sensor already listed.
 */
package com.bridavan.elmscantoyota;

import android.content.DialogInterface;

import java.util.ArrayList;

class AddSensorsPositiveListener implements DialogInterface.OnClickListener {
    final SensorTestFragment.AddSensorsDialog dialog;
    final String[] names;
    final boolean[] checked;
    final ArrayList<ECU.ECUElement> list;

    AddSensorsPositiveListener(SensorTestFragment.AddSensorsDialog dialog, String[] names,
            boolean[] checked, ArrayList<ECU.ECUElement> list) {
        this.dialog = dialog;
        this.names = names;
        this.checked = checked;
        this.list = list;
    }

    /**
     * The names, checked and list arrays are parallel and share one index, so checked[i] decides
     * whether list.get(i) is added.
     */
    public void onClick(DialogInterface d, int which) {
        for (int i = 0; i < names.length; i++) {
            if (checked[i]) {
                SensorTestFragment.addSensorTo(dialog.owner, list.get(i));
            }
        }
    }
}
