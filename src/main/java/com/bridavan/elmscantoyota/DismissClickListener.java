/*
 * Closes the connection status dialog on a click, setting its cancelled flag true before calling
 * dismiss.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final SummaryFragment.Connection_Status_Dialog owner;

    DismissClickListener(SummaryFragment.Connection_Status_Dialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.cancelled = true;
        this.owner.dismiss();
    }
}
