/*
 * Runs a text console for sending raw commands and listing their replies. sendCommand handles the
 * MANUALINIT and AUTOINIT keywords itself, which switch the manual-init mode and clear the
 * ECU-connected flag; every other command goes to callbacks.sendCommand with 8. Replies come back
 * through appendReceived. When the auto box is checked, each reply starts a ResponseDelayRunnable,
 * which after 50 ms resends lastCommand on the UI thread, so sending repeats until the box is
 * unchecked. The options menu clears the log or saves it as a text file. The attached activity
 * must implement ActivityCallbacks and be a MainActivity.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsoleFragment extends Fragment {

    EditText inputField;
    private ArrayAdapter<String> consoleAdapter;
    private ActivityCallbacks callbacks;
    /**
     * Reused to empty the input field after each send.
     */
    private StringBuffer buffer;
    /**
     * Holds the untrimmed text of the last sent command. onCreateView sets it to an empty string,
     * and the auto-resend check reads it.
     */
    String lastCommand;
    private CheckBox autoSendCheck;
    private TextView.OnEditorActionListener editorListener = new SendEditorActionListener(this);

    /**
     * Requires a connection, otherwise it shows a toast and returns. An empty string is ignored,
     * but a whitespace-only command passes the length check and is forwarded unchanged.
     */
    final void sendCommand(String command) {
    	if(!this.callbacks.isConnected()) {
             this.callbacks.showToast(this.getString(R.string.not_connected), Toast.LENGTH_SHORT);
             return;
         }
        if (command.length() > 0) {
            String cmd = command.trim().toUpperCase();
            consoleAdapter.add(this.getActivity().getString(R.string.Sended) + " " + command.trim());
            // Keywords are handled here and never reach callbacks.sendCommand. The reply line is
            // made up locally.
            if (cmd.equals("MANUALINIT")) {
                this.callbacks.setManualInit(true);
                this.callbacks.setEcuConnected(false);
                consoleAdapter.add(this.getActivity().getString(R.string.Received) + "\nAutomatic initialization disabled");
            } else if (cmd.equals("AUTOINIT")) {
                this.callbacks.setManualInit(false);
                this.callbacks.setEcuConnected(false);
                consoleAdapter.add(this.getActivity().getString(R.string.Received) + "\nAutomatic initialization enabled");
            } else {
                // Any command starting with AT, e.g. "ATZ", clears the ECU-connected flag. The
                // loss is logged only if the flag was set, so repeated AT commands log it once.
                if (cmd.startsWith("AT")) {
                    if (callbacks.isEcuConnected()) {
                        this.callbacks.setEcuConnected(false);
                        consoleAdapter.add(this.getActivity().getString(R.string.Received) + "\nECU connection lost");
                    }
                }
                this.callbacks.sendCommand(command, 8);
            }
            // The field is emptied after keyword commands as well as forwarded ones.
            this.buffer.setLength(0);
            this.inputField.setText(this.buffer);
            this.lastCommand = command;
        }
    }

    public void appendReceived(String response) {
        // Carriage returns become line breaks, so "41 0C\r>" is listed as "41 0C" and ">" on
        // separate lines.
        response = response.replaceAll("\r", "\n");
        this.consoleAdapter.add(this.getActivity().getString(R.string.Received) + "\n" + response.trim());
        
        // Needs onCreateView to have run first, because autoSendCheck and lastCommand are set
        // there.
        if (this.autoSendCheck.isChecked() && this.lastCommand.length() > 0) {
            new Thread(new ResponseDelayRunnable(this)).start();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.callbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
        // Throws ClassCastException if the activity implements ActivityCallbacks but is not a
        // MainActivity.
        ((MainActivity) activity).setActionTitle(8);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  	
        // While the drawer is open, nothing is inflated and the console adds no items.
        if (!this.callbacks.isDrawerOpen()) {
            inflater.inflate(R.menu.console, menu);
            MenuItem save = menu.findItem(R.id.action_console_save);
            MenuItem clear = menu.findItem(R.id.action_console_clear);
            // Save and clear are hidden while not connected.
            if (!this.callbacks.isConnected()) {
                save.setVisible(false);
                clear.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.console_layout, container, false);
        // A new adapter is made each time the view is created, so earlier log lines are not kept.
        this.consoleAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.console_message);
        ListView consoleList = (ListView) fragView.findViewById(R.id.receiver);
        consoleList.setAdapter(this.consoleAdapter);
        this.inputField = (EditText) fragView.findViewById(R.id.editTextOut);
        this.inputField.setOnEditorActionListener(this.editorListener);
        Button sendButton = (Button) fragView.findViewById(R.id.console_send_button);
        sendButton.setOnClickListener(new SendButtonListener(this));
        consoleList.setOnItemClickListener(new HistoryItemClickListener(this));
        this.lastCommand = "";
        this.autoSendCheck = (CheckBox) fragView.findViewById(R.id.console_auto_check);
        this.autoSendCheck.setChecked(false);
        this.buffer = new StringBuffer();
        // The controls are disabled only here, based on the connection state at view creation, and
        // nothing in this class enables them again.
        if (!callbacks.isConnected()) {
            sendButton.setEnabled(false);
            this.autoSendCheck.setEnabled(false);
            this.inputField.setEnabled(false);
        }
        this.callbacks.setActiveFragment(8);
        return fragView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_console_clear:
            this.consoleAdapter.clear();
            this.consoleAdapter.notifyDataSetChanged();
            return true;
        case R.id.action_console_save:
            // An empty log gives a toast and no file is written.
            if (this.consoleAdapter.isEmpty()) {
                this.callbacks.showToast(this.getActivity().getString(R.string.Console_Is_Epmty), Toast.LENGTH_SHORT);
                return true;
            }
            String externalStorageState = Environment.getExternalStorageState();
            if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
                // The external storage state string is added to the message. 0 is the value of
                // Toast.LENGTH_SHORT.
                this.callbacks.showToast(this.getActivity().getString(R.string.SDCard_not_available) + " " + externalStorageState,
                        0);
                return true;
            }
            File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ELMScan");
            // The result of mkdirs is not checked. If the folder is missing, creating the
            // FileWriter throws an IOException, which is handled below.
            appDir.mkdirs();

            // The name follows the pattern day-month-year_hour-minute-second. Two saves within the
            // same second give the same name, and FileWriter overwrites the earlier file.
            String fileName = "console_" + new SimpleDateFormat("ddMMyy_HHmmss", Locale.getDefault()).format(new Date()) + ".txt";
            File file = new File(appDir, fileName);

            // The writer is closed, which flushes the buffered lines, whether or not a write fails.
            try (FileWriter filewriter = new FileWriter(file);
                 BufferedWriter out = new BufferedWriter(filewriter)) {
                out.write("ELMScan Console Dump\n");

                // Each log entry ends with a newline. Entries already contain their own line
                // breaks between the label and the text.
                for (int i = 0; i < this.consoleAdapter.getCount(); i++)
                    out.write(this.consoleAdapter.getItem(i) + "\n");
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing is reported as saved when the file could not be written.
                this.callbacks.showToast(this.getActivity().getString(R.string.Not_saved) + " " + e.getMessage(), Toast.LENGTH_SHORT);
                return true;
            }
            this.callbacks.showToast(this.getActivity().getString(R.string.Saved) + " /ELMScan/" + fileName, Toast.LENGTH_SHORT);
            return true;
        }

        // Items other than clear and save go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
