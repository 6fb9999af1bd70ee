package com.bridavan.elmscantoyota;

import android.view.View;

import com.bridavan.elmscandemo.R;

class ConnectButtonListener implements View.OnClickListener {
    final SummaryFragment owner;

    ConnectButtonListener(SummaryFragment summaryFragment) {
        this.owner = summaryFragment;
    }

    @Override
    public void onClick(View v) {
        // Without a connection, a message is queued with argument 0 in place of starting the
        // connection.
        if (!this.owner.callbacks.isConnected()) {
            this.owner.callbacks.queueCommand(this.owner.getString(R.string.not_connected), 0);
        } else {
            this.owner.startConnect();
        }
    }
}
