/*
 * Opens the sensor-selection dialog for a SensorTestFragment, but only while the fragment's
 * callbacks report a live connection; otherwise it shows a short not-connected toast.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

class AddSensorClickListener implements View.OnClickListener {
    final SensorTestFragment testFragment;

    AddSensorClickListener(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void onClick(View v) {
        if(!testFragment.callbacks.isConnected())
            testFragment.callbacks.showToast(testFragment.getString(R.string.not_connected), Toast.LENGTH_SHORT);
        else {
            // The dialog is given its owning fragment before show, and is shown under the tag
            // add_sensor_dialog in the activity's fragment manager, so the fragment must be
            // attached for getActivity() to be non-null.
            SensorTestFragment.AddSensorsDialog dialog = new SensorTestFragment.AddSensorsDialog();
            dialog.setOwner(testFragment);
            dialog.show(testFragment.getActivity().getFragmentManager(), "add_sensor_dialog");
        }
    }
}
