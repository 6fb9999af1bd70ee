/*
 * Sends the console input field's current text as a command when the button is clicked.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class SendButtonListener implements View.OnClickListener {
    final ConsoleFragment owner;

    SendButtonListener(ConsoleFragment owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        this.owner.sendCommand(this.owner.inputField.getText().toString());
    }
}
