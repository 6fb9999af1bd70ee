/*
 * Sends the console text as a command when Enter is released in the field. Every editor action is
 * reported as handled.
 */
package com.bridavan.elmscantoyota;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SendEditorActionListener implements TextView.OnEditorActionListener {
    final ConsoleFragment owner;

    SendEditorActionListener(ConsoleFragment owner) {
        this.owner = owner;
    }

	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Fires only on the key-up of an IME_NULL action, so one Enter press sends once rather
        // than on both key-down and key-up.
        if ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_UP)) {
            this.owner.sendCommand(view.getText().toString());
        }
		return true;
    }
}
