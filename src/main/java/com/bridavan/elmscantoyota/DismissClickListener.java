package com.bridavan.elmscantoyota;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final SummaryFragment.Connection_Status_Dialog dialog;

    DismissClickListener(SummaryFragment.Connection_Status_Dialog connection_Status_Dialog) {
        this.dialog = connection_Status_Dialog;
    }

    @Override
    public void onClick(View v) {
        // Set before dismiss, so the flag is already true when dismiss handling runs.
        this.dialog.cancelled = true;
        this.dialog.dismiss();
    }
}
