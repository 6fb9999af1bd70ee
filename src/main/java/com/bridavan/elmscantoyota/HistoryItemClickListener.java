/*
 * When a console history row is tapped, copies the text sent on that line back into the console's
 * input field. Rows that do not contain the sent-label string are ignored.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

class HistoryItemClickListener implements AdapterView.OnItemClickListener {
    final ConsoleFragment owner;

    HistoryItemClickListener(ConsoleFragment owner) {
        this.owner = owner;
    }

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        String text = ((TextView) view).getText().toString();
        String sentLabel = this.owner.getActivity().getString(R.string.Sended);
        if (text.contains(sentLabel)) {
            // Drops the label plus one separator character. For a 5-character label at the start
            // of the row, the command starts at index 6. This assumes the label begins the row
            // text.
            text = text.substring(sentLabel.length() + 1);
            this.owner.inputField.setText(text);
        }
    }
}
