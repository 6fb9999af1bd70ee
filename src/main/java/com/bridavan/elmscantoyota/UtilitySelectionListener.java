/*
 * Updates the utility screen's usage and description texts when a spinner row is picked, using the
 * utility code at that row's position.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class UtilitySelectionListener implements AdapterView.OnItemSelectedListener {
    final UtilityFragment owner;

    UtilitySelectionListener(UtilityFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // With no codes, the spinner holds only a message row, so the texts are blanked instead of
        // indexing an empty array.
        if (owner.utilityCodes.length == 0) {
            owner.usageText.setText("");
            owner.descriptionText.setText("");
        } else {
            // Rows were added in utilityCodes order, so position indexes the code directly.
            owner.usageText.setText(owner.getUsage(owner.utilityCodes[position]));
            owner.descriptionText.setText(owner.getDescription(owner.utilityCodes[position]));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
