/*
 * Keeps the address range in order: when the start spinner moves past the end spinner, the end
 * spinner is moved to the same position. For example, start 5 with end 3 makes the end 5.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class StartSpinnerListener implements AdapterView.OnItemSelectedListener {
        final EcuFinderFragment owner;
        
        StartSpinnerListener(EcuFinderFragment owner) {
            this.owner = owner;
        }
    
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position > owner.endAddressSpinner.getSelectedItemPosition())
                owner.endAddressSpinner.setSelection(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
