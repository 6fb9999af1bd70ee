package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class UtilitySelectionListener implements AdapterView.OnItemSelectedListener {
    final UtilityFragment fragment;

    UtilitySelectionListener(UtilityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // With no utility codes the spinner holds a single placeholder entry, so both texts are
        // blanked rather than indexing an empty array.
        if (fragment.utilityCodes.length == 0) {
            fragment.usageText.setText("");
            fragment.descriptionText.setText("");
        } else {
            // Spinner positions line up with utilityCodes because the titles were added in array
            // order.
            fragment.usageText.setText(fragment.getUsage(fragment.utilityCodes[position]));
            fragment.descriptionText.setText(fragment.getDescription(fragment.utilityCodes[position]));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
