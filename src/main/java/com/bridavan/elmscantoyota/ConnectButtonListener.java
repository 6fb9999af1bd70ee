package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

class ConnectButtonListener implements View.OnClickListener {
    final SummaryFragment owner;

    ConnectButtonListener(SummaryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Without a connection, a short toast is shown in place of starting the connection.
        if (!this.owner.callbacks.isConnected()) {
            this.owner.callbacks.showToast(this.owner.getString(R.string.not_connected), Toast.LENGTH_SHORT);
        } else {
            this.owner.startConnect();
        }
    }
}
