package com.bridavan.elmscantoyota;

import android.view.View;

class SendButtonListener implements View.OnClickListener {
    final ConsoleFragment terminal;

    SendButtonListener(ConsoleFragment terminal) {
        this.terminal = terminal;
    }

    /**
     * Sends the field text unchanged, even if empty; the field is not cleared.
     */
    public void onClick(View v) {
        String s = this.terminal.inputField.getText().toString();
        this.terminal.sendCommand(s);
    }
}
