package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

class HistoryItemClickListener implements AdapterView.OnItemClickListener {
    final ConsoleFragment terminal;

    HistoryItemClickListener(ConsoleFragment terminal) {
        this.terminal = terminal;
    }

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        String text = ((TextView) view).getText().toString();
        String sended = this.terminal.getActivity().getString(R.string.Sended);
        // Only rows containing the sent label are copied back; the label and the one character
        // after it are stripped.
        if (text.contains(sended)) {
            text = text.substring(sended.length() + 1);
            this.terminal.inputField.setText(text);
        }
    }
}
