/*
 * Moves the test seek bar down one step, then shows the short toast from the
 * Active_tests_is_not_available_in_demo_version string.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

class DecrementClickListener implements View.OnClickListener {
    final SensorTestFragment testFragment;

    DecrementClickListener(SensorTestFragment testFragment) {
        this.testFragment = testFragment;
    }

    @Override
    public void onClick(View v) {
        // The bar clamps at its range, so at progress 0 this leaves it at 0; a real change fires
        // the bar's change listener.
        testFragment.testSeek.incrementProgressBy(-1);
        testFragment.callbacks.showToast(testFragment.getActivity().getString(R.string.Active_tests_is_not_available_in_demo_version), Toast.LENGTH_SHORT);
    }
}
