package com.bridavan.elmscantoyota;

import android.view.KeyEvent;
import android.widget.TextView;

class SendEditorActionListener implements TextView.OnEditorActionListener {
    final ConsoleFragment terminal;

    SendEditorActionListener(ConsoleFragment terminal) {
        this.terminal = terminal;
    }

	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Acts only on IME_NULL with the key-up event, so Enter sends once. The event is always
        // consumed.
        if ((actionId == 0) && (event.getAction() == 1)) {
            String s = view.getText().toString();
            this.terminal.sendCommand(s);
        }
		return true;
    }
}
