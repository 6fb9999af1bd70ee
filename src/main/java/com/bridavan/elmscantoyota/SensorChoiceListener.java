/*
 * Records each checkbox toggle of a multi-choice dialog into the boolean array it was given, so
 * whoever holds that array sees the user's choices.
 */
package com.bridavan.elmscantoyota;

import android.content.DialogInterface;

class SensorChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final boolean[] checked;
    final SensorTestFragment.AddSensorsDialog dialog;

    SensorChoiceListener(SensorTestFragment.AddSensorsDialog dialog, boolean[] checked) {
        this.dialog = dialog;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item index, so the array must have at least as many entries as the dialog
        // has items.
        checked[which] = isChecked;
    }
}
