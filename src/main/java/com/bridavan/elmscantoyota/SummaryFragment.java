/*
 * Runs the summary page: two spinners pick a category and an ECU, a button starts the connection,
 * and up to five label/value rows plus a MIL lamp show what was read. startConnect hands the
 * selection to the activity callbacks, takes the ECU object and opens Connection_Status_Dialog,
 * which drives the exchange. Commands leave through sendCommand, which records lastCommand, and
 * replies return through onAdapterResponse to the dialog's handleResponse state machine, one step
 * per reply. On success the dialog marks the ECU connected, refreshes the rows and dismisses
 * itself, deferring that through the shared paused and dismissOnResume flags while paused.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;

/*-----------------------------------------------------------------------------*/

// class for the Summary page

/*-----------------------------------------------------------------------------*/

public class SummaryFragment extends Fragment {
    /**
     * ECU object taken from the callbacks in onCreateView, startConnect and onDisconnected; the
     * dialog reads and fills it through summary.ecu. When it is null, showVehicleInfo clears the
     * rows instead.
     */
    private ECU ecu;

    /**
     * Parallel arrays of five rows built in onCreateView; index i of labels and of values together
     * form one row, so showInfoRow accepts rows 0 to 4.
     */
    private TextView[] labels;
    private TextView[] values;

    private ImageView milLamp;
    private Spinner categorySpinner;
    Spinner ecuSpinner;

    ActivityCallbacks callbacks;

    /**
     * Two lists for the ECU spinner, built once in onCreateView; setEcuAdapter picks one of them
     * from the category.
     */
    private ArrayAdapter<CharSequence> ecuAdapter;
    private ArrayAdapter<CharSequence> extendedEcuAdapter;

    /**
     * Menu passed to onCreateOptionsMenu and kept for later connect-item updates; it is null until
     * that method has run.
     */
    private Menu optionsMenu;

    private TextView statusText;
    private Button initButton;
    /**
     * Dialog of the current connection attempt, replaced by each startConnect; adapter replies are
     * forwarded to it.
     */
    private Connection_Status_Dialog statusDialog;

    // PID just sent
    private String lastCommand;

    boolean firstSelection = true;

    /**
     * Set while the dialog is paused. If the connection completes then, dismissOnResume is set
     * instead of dismissing, and the dialog's onResume performs the dismissal, because a dismiss
     * commits a fragment transaction, which is not allowed after the state has been saved.
     */
    private boolean paused = false;
    private boolean dismissOnResume = false;

/*-----------------------------------------------------------------------------*/

// info for ECU chosen on spinner

/*-----------------------------------------------------------------------------*/

    void setEcuAdapter(int category) {
        // Category 0 selects the extended ECU list and category 1 the standard OBDII list; any
        // other value leaves the spinner's current adapter in place, such as the standard list set
        // in onCreateView.
        switch (category) {
            case 0:
                ecuSpinner.setAdapter(extendedEcuAdapter);
                break;
            case 1:
                ecuSpinner.setAdapter(ecuAdapter);
                break;
            default:
                break;
        }
    }


/*-----------------------------------------------------------------------------*/

//display Bluetooth data for vehicle

/*-----------------------------------------------------------------------------*/

    private void showInfoRow(int row, String label, String value) {
        // The label and value are written and both made visible; row must lie in 0..4 to fit the
        // arrays.
        labels[row].setText(label);
        values[row].setText(value);
        labels[row].setVisibility(View.VISIBLE);
        values[row].setVisibility(View.VISIBLE);
    }

/*-----------------------------------------------------------------------------*/

// send a command to the adapter and remember it

/*-----------------------------------------------------------------------------*/

    private void sendCommand(String ATcommand) {
        // The command is stored before it is sent, because the dialog later passes lastCommand
        // together with the reply to compilePID, so the reply is decoded against the command that
        // produced it.
        lastCommand = ATcommand;
        callbacks.sendCommand(ATcommand, 0);
    }


/*-----------------------------------------------------------------------------*/

// clear information

/*-----------------------------------------------------------------------------*/

    private void clearInfo() {
        // Row 0 stays visible but blank, while rows 1 to 4 and the MIL lamp are hidden until
        // showVehicleInfo fills them again.
        labels[0].setVisibility(View.VISIBLE);
        values[0].setVisibility(View.VISIBLE);
        labels[0].setText("");
        values[0].setText("");
        for (int i = 1; i < labels.length; ++i) {
            labels[i].setVisibility(View.GONE);
            values[i].setVisibility(View.GONE);
            labels[i].setText("");
            values[i].setText("");
        }
        milLamp.setVisibility(View.GONE);
    }

    // start connecting to the selected ECU

    final void startConnect(){
        // Disabled during the attempt; the dialog's onDismiss and onDisconnected enable it again.
        initButton.setEnabled(false);

        callbacks.setEcuConnected(false);
        clearInfo();

        // The spinner positions are handed over first and the ECU is fetched afterwards, so ecu is
        // read once the new selection is in place.
        callbacks.setEcuSelection(categorySpinner.getSelectedItemPosition(), ecuSpinner.getSelectedItemPosition());

        ecu = callbacks.getEcu();

        // setSummary has to come before show, since the dialog's onCreate dismisses itself when
        // summary is null and its onCreateView sends the first command through summary.
        statusDialog = new Connection_Status_Dialog();
        statusDialog.setSummary(this);
        statusDialog.show(getFragmentManager(), "connection_status_dialog");
    }

    /*-----------------------------------------------------------------------------*/
// display available vehicle information

/*-----------------------------------------------------------------------------*/
    private void showVehicleInfo() {
        // Index of the next free row: each item that has data takes the next row, so the rows stay
        // packed. For example, with no model code but an engine spec and a VIN, the engine goes in
        // row 0 and the VIN in row 1. The five possible items fit the five rows, and trouble
        // codes, the last item, do not advance the index.
        int count = 0;

        if (ecu != null) {
            // Finds name of engine based on model code
            ecu.setModelAndEngineNameAuto();
            // get model code and engine spec
            String model = ecu.getModelCode();
            // A blank model code hides the row; a non-empty model name is added in brackets, so
            // code X1 with name Y shows "X1 (Y)".
            if (!model.trim().isEmpty()) {
                String name = ecu.getModelName();
                if (!name.isEmpty()) {
                    model = model + " (" + name + ")";
                }
                showInfoRow(count++, getActivity().getString(R.string.Model_name), model);
            }

            // Whether the row appears depends on the vehicle spec, but when an engine name exists
            // it is shown with the displacement instead: name N with displacement 1500 gives "N
            // (1500 cc)". Otherwise the raw spec is shown.
            if (!ecu.getVehicleSpec().trim().isEmpty()) {
                String spec = ecu.getEngineName();
                if (spec.isEmpty()) {
                    showInfoRow(count++, getActivity().getString(R.string.Engine_name), ecu.getVehicleSpec());
                } else {
                    showInfoRow(count++, getActivity().getString(R.string.Engine_name),
                            spec + " (" + ecu.getEngineDisplacement() + " cc)");
                }
            }
            // If there is a VIN code, show it

            String vin = ecu.getVIN();
            if (!vin.isEmpty())
                showInfoRow(count++, getActivity().getString(R.string.VIN_code), vin);

            // if there is calibration ID, then provide it to user.

            String cal = ecu.getCalibrationID();
            if (!cal.isEmpty())
                showInfoRow(count++, getActivity().getString(R.string.Calibration_ID), cal);

            String dtcs = ecu.getDTCString();
            if (!dtcs.isEmpty())
                showInfoRow(count, getActivity().getString(R.string.Trouble_codes), dtcs);

            // The lamp icon follows the ECU's MIL flag on each refresh with an ECU, so a cleared
            // flag hides it again.
            if (ecu.getMILLamp())
                milLamp.setVisibility(View.VISIBLE);
            else
                milLamp.setVisibility(View.GONE);
        } else {
            clearInfo();
        }
    }

    /*-----------------------------------------------------------------------------*/

// message to connect choice

/*-----------------------------------------------------------------------------*/

    public void initConnectMenu() {
        // Changes to disconnect.

        // No item while the menu is not built yet (a link that comes up during start) or was not
        // inflated, as while the navigation drawer is open, so every menu update checks for it.
        MenuItem connectItem = optionsMenu == null ? null : optionsMenu.findItem(R.id.action_connect);
        // Switches the item to Disconnect with the connected icon.
        if (connectItem != null) {
            connectItem.setTitle(getActivity().getString(R.string.Disconnect));
            connectItem.setIcon(getActivity().getResources().getDrawable(R.drawable.connected));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean autoconnect = false;
        // getBoolean throws ClassCastException if the key holds another type; the catch keeps the
        // default false.
        try {
            autoconnect = prefs.getBoolean("autoconnectonstart", false);
        } catch (Exception e) {
        }

        // With the autoconnectonstart preference set, the connection starts straight away, without
        // the button.
        if (autoconnect) {
            startConnect();
        }
    }

    public void onAdapterResponse(String response) {
        // Replies that arrive before any connection attempt has created a dialog are dropped.
        if (statusDialog != null) statusDialog.handleResponse(response);
    }

    // reset the display and the connect menu item after disconnecting
    public void onDisconnected() {
        // Resets the status text, rereads the ECU from the callbacks and redraws the rows from it,
        // then enables the button again and turns the menu item back to Connect.
        statusText.setText(getActivity().getString(R.string.Not_connected_to_ECU));
        ecu = callbacks.getEcu();
        showVehicleInfo();

        initButton.setEnabled(true);

        MenuItem connectItem = optionsMenu.findItem(R.id.action_connect);
        if (connectItem != null) {
            connectItem.setTitle(getActivity().getString(R.string.action_connect));
            connectItem.setIcon(getActivity().getResources()
                    .getDrawable(R.drawable.not_connected));
        }
    }

    public void showConnectItem() {
        MenuItem connectItem = optionsMenu.findItem(R.id.action_connect);
        if (connectItem != null)
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                connectItem.setVisible(true);
            }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for the framework to call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    /*-----------------------------------------------------------------------------*/

// attach to the activity

/*-----------------------------------------------------------------------------*/
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // make sure callbacks are implemented
        try {
            // The cast makes a host that does not implement ActivityCallbacks fail at attach time,
            // with a ClassCastException carrying a readable message.
            callbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }

        ((MainActivity) activity).setActionTitle(0);
    }

/*-----------------------------------------------------------------------------*/

// set up the options menu

/*-----------------------------------------------------------------------------*/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept for later title and icon updates. It is stored even while the
        // navigation drawer is open, when nothing is inflated into it.
        optionsMenu = menu;

        // With the drawer open nothing is inflated, so findItem on the kept menu returns null
        // until the menu is built again.
        if (!callbacks.isDrawerOpen()) {
            inflater.inflate(R.menu.summary, menu);

            MenuItem connectItem = menu.findItem(R.id.action_connect);
            if (connectItem != null) {
                // The item is hidden on a device without Bluetooth while the connection method is
                // Bluetooth (0). Otherwise it is hidden until the activity has finished starting.
                if (BluetoothAdapter.getDefaultAdapter() == null && callbacks.getConnectionMethod() == 0) {
                    connectItem.setVisible(false);
                } else {
                    if (!callbacks.isInitialized()) connectItem.setVisible(false);
                }
            }


            // When already connected, the freshly inflated item is switched to the disconnect
            // title and icon, so a rebuilt menu matches the link state.
            if (callbacks.isConnected()) {
                if (connectItem != null) {
                    connectItem.setTitle(R.string.action_disconnect);
                    connectItem.setIcon(getResources().getDrawable(R.drawable.connected));
                }
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.summary_layout, container, false);

        // set up category spinner
        categorySpinner = (Spinner) rootView.findViewById(R.id.selectCategorySpinner);
        // The positions in R.array.Category are the category numbers that setEcuAdapter and the
        // callbacks use.
        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.Category, R.layout.spinner_item);
        categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);

        // set up ECU spinner
        ecuSpinner = (Spinner) rootView.findViewById(R.id.selectECUSpinner);
        ecuAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.OBDII_ECUs, R.layout.spinner_item);
        ecuAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Both ECU adapters are built up front, so a category change only swaps the adapter.
        extendedEcuAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.Toyota_Lexus_ECUs_extended, R.layout.spinner_item);
        extendedEcuAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // The standard list is the default; setEcuAdapter below replaces it when the saved
        // category is 0.
        ecuSpinner.setAdapter(ecuAdapter);

        // set up category spinner listener
        categorySpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));

        // preload category spinner selection
        categorySpinner.setSelection(callbacks.getSelectedCategory());

        // set ECU spinner adapter according to category spinner selection
        setEcuAdapter(callbacks.getSelectedCategory());


        // get ECU status string
        statusText = (TextView) rootView.findViewById(R.id.string1);
        // The status line reflects the link state kept by the callbacks, so a recreated view still
        // shows an existing connection.
        if (callbacks.isEcuConnected()) {
            statusText.setText(getActivity().getString(R.string.Connected_to_ECU));
        } else {
            statusText.setText(getActivity().getString(R.string.Not_connected_to_ECU));
        }

        // ecu is refreshed here so the rows drawn below match the callbacks' current ECU.
        ecu = callbacks.getEcu();

        // get controls for vehicle information
        labels = new TextView[5];
        values = new TextView[5];
        // Row order follows the id suffixes 0 to 4, which is the order in which showVehicleInfo
        // fills the rows.
        labels[0] = (TextView) rootView.findViewById(R.id.vehicle_info_label_0);
        labels[1] = (TextView) rootView.findViewById(R.id.vehicle_info_label_1);
        labels[2] = (TextView) rootView.findViewById(R.id.vehicle_info_label_2);
        labels[3] = (TextView) rootView.findViewById(R.id.vehicle_info_label_3);
        labels[4] = (TextView) rootView.findViewById(R.id.vehicle_info_label_4);
        values[0] = (TextView) rootView.findViewById(R.id.vehicle_info_value_0);
        values[1] = (TextView) rootView.findViewById(R.id.vehicle_info_value_1);
        values[2] = (TextView) rootView.findViewById(R.id.vehicle_info_value_2);
        values[3] = (TextView) rootView.findViewById(R.id.vehicle_info_value_3);
        values[4] = (TextView) rootView.findViewById(R.id.vehicle_info_value_4);

        milLamp = (ImageView) rootView.findViewById(R.id.mil_lamp);

        // display available vehicle information
        showVehicleInfo();

        // select ECU button (and start anew)
        initButton = (Button) rootView.findViewById(R.id.initECUButton);
        initButton.setOnClickListener(new ConnectButtonListener(this));

        callbacks.setActiveFragment(0);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to the detached activity.
        callbacks = null;
    }


    /*-----------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------*/

// popup window

    /*-----------------------------------------------------------------------------*/

    public static class Connection_Status_Dialog extends DialogFragment {
        /**
         * States run in this order: ADAPTER_IDENTIFICATION (adapter reply), then
         * ECU_INITIALIZATION (per-ECU init list), then EXTENDED_PID_QUERY, then STANDARD_PID_QUERY
         * (standard fallback), then the three reading states, then dismissal. In INITIALIZATION
         * every reply is ignored.
         */
        private static final int INITIALIZATION = 0;
        private static final int ADAPTER_IDENTIFICATION = 1;
        private static final int ECU_INITIALIZATION = 2;
        private static final int EXTENDED_PID_QUERY = 3;
        private static final int STANDARD_PID_QUERY = 4;

        private static final int SUPPORTED_PID_READING = 5;
        private static final int TROUBLE_CODE_READING = 6;

        private static final int VEHICLE_INFO_READING = 7;

        /**
         * Starts in INITIALIZATION and is set back to it in onDismiss; that state has no case in
         * handleResponse, so replies outside an attempt fall to the default branch and are
         * ignored.
         */
        private int state = INITIALIZATION;

        private TextView statusView;
        private Button cancelButton;
        private CheckBox alwaysConnectCheckBox;
        private CheckBox fuelCheckBox;

        private ProgressBar progressBar;

        /**
         * Log text built up by appendStatus; reset to empty in onCreateView.
         */
        private String statusText;

        /**
         * Position in commands, shared by the init list and the three reading phases. Each phase
         * resets it to 0 and sends entry 0, and each reply advances it by one.
         */
        private int commandIndex;
        /**
         * In manual-init mode, the init lists are skipped and ecuCount is 1. Otherwise it is the
         * number of init lists, and each one gets a single try.
         */
        private int ecuCount;
        /**
         * Which init list is being tried; it is advanced after the standard PID query also fails.
         */
        private int ecuIndex;
        /**
         * Set by onCancel and reset in onCreateView; onDismiss uses it to skip switching to fuel
         * consumption.
         */
        boolean cancelled;

        ArrayList<String> commands;
        ArrayList<ArrayList<String>> ecuCommandLists;
        /**
         * Reset to false when the adapter is identified, and set once either PID query decodes
         * with status 0; it decides between reading and falling back.
         */
        private boolean pidsCompiled;

        SummaryFragment summary;

        /**
         * Default preferences, loaded in onCreateView and read again in onDismiss.
         */
        SharedPreferences prefs;

/*-----------------------------------------------------------------------------*/

// runs after initialization.

/*-----------------------------------------------------------------------------*/

        private void readVehicleInfo() {
            // Starts the reading chain: supported PIDs, then trouble codes, then vehicle info,
            // then completion. Entry 0 of each list is sent here and the rest go out one per
            // reply; a null or empty list skips straight to the next phase.
            appendStatus(getActivity().getString(R.string.Connected_to_ECU) + "\n" +
                    getActivity().getString(R.string.Reading_vehicle_info) + "\n");
            state = SUPPORTED_PID_READING;
            commandIndex = 0;
            commands = summary.ecu.getSupportedPIDs();
            if (commands != null && commands.size() > 0) {
                summary.sendCommand(commands.get(commandIndex));
            } else {
                readTroubleCodes();
            }

        }

/*-----------------------------------------------------------------------------*/

// read trouble codes

/*-----------------------------------------------------------------------------*/

        private void readTroubleCodes() {
            state = TROUBLE_CODE_READING;
            commandIndex = 0;
            // Same pattern for the DTC commands; with none, finishConnection runs at once.
            commands = summary.ecu.getReadDTCs();
            if (commands != null && commands.size() > 0) {
                summary.sendCommand(commands.get(commandIndex));
            } else {
                finishConnection();
            }
        }

/*-----------------------------------------------------------------------------*/

// write status

/*-----------------------------------------------------------------------------*/

        private void appendStatus(String text) {
            // The whole log is kept and shown again each time, so earlier lines stay visible.
            statusText += text;
            statusView.setText(statusText);
        }

/*-----------------------------------------------------------------------------*/

// read remaining PIDs, then finish the connection

/*-----------------------------------------------------------------------------*/

        private void finishConnection() {
            // The completion steps here repeat the end of the VEHICLE_INFO_READING
            // case, and the two copies must stay in step.
            state = VEHICLE_INFO_READING;
            commandIndex = 0;

            commands = summary.ecu.getVehicleInfo();
            if (commands != null && commands.size() > 0) {
                summary.sendCommand(commands.get(commandIndex));
            } else {
                // With no vehicle-info commands, the connection completes at once.
                summary.statusText.setText(getActivity().getString(R.string.Connected_to_ECU));
                summary.callbacks.setEcuConnected(true);
                summary.showVehicleInfo();

                // dismiss now, or on resume if paused

                if (!summary.paused) {
                    dismiss();
                } else {
                    summary.dismissOnResume = true;
                }
            }
        }

        /**
         * Must be called before the dialog is shown, because onCreate and onCreateView depend on
         * summary.
         */
        public void setSummary(SummaryFragment summary) {
            this.summary = summary;
        }

        /**
         * Each reply advances the sequence by one step and sends at most one further command, so
         * the next command goes out only after the previous reply has been handled.
         */
        public void handleResponse(String response) {
            switch (state) {
                case ADAPTER_IDENTIFICATION:
                    // Only a reply containing ELM327 counts as a supported adapter; anything else
                    // stops the attempt with Adapter_not_supported and no further command.
                    if (response.contains("ELM327")) {
                        // The last two characters are cut (the reply holds at least the six of
                        // ELM327). An echoed ATZ or ATI at the start is then removed, leaving the
                        // identification text that is trimmed and shown.
                        response = response.substring(0, response.length() - 2);

                        if (response.startsWith("ATZ") || response.startsWith("ATI"))
                            response = response.substring(3);
                        appendStatus(getActivity().getString(R.string.Connected_to_adapter, response.trim()) + "\n");
                        // A null result ends the attempt with a failure message; the state stays
                        // ADAPTER_IDENTIFICATION and no further command is sent.
                        ecuCommandLists = summary.ecu.getInitializationLists();
                        if (ecuCommandLists == null) {
                            appendStatus(getActivity().getString(R.string.ECU_not_respond));
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            pidsCompiled = false;
                            // In manual-init mode, the init lists are bypassed and the extended PID
                            // query is sent directly.
                            if (summary.callbacks.isManualInit())
                                ecuCount = 1;
                            else
                                ecuCount = ecuCommandLists.size();
                            // Init lists are tried from index 0; a null list ends the attempt as
                            // not responding.
                            ecuIndex = 0;
                            appendStatus(getActivity().getString(R.string.Connecting_to_ECU) + "\n");
                            if (!summary.callbacks.isManualInit()) {
                                commands = ecuCommandLists.get(ecuIndex);
                                if (commands == null) {
                                    appendStatus(getActivity().getString(R.string.ECU_not_respond));
                                    progressBar.setVisibility(View.INVISIBLE);
                                } else {
                                    commandIndex = 0;
                                    state = ECU_INITIALIZATION;
                                    summary.sendCommand(commands.get(commandIndex));
                                }
                            } else {
                                // In manual-init mode no init list is sent, and the extended PID
                                // query goes out directly.
                                state = EXTENDED_PID_QUERY;
                                summary.sendCommand(summary.ecu.getSendForExtendedPIDs());
                            }
                        }
                    } else {
                        appendStatus(getActivity().getString(R.string.Adapter_not_supported));
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                case ECU_INITIALIZATION:
                    // Init replies are not inspected; each one only triggers the next command.
                    // With three commands, entry 0 went out earlier, the first two replies send
                    // entries 1 and 2, and the third makes commandIndex 3, equal to the size, so
                    // the extended PID query follows.
                    commandIndex++;

                    if (commandIndex < commands.size()) {
                        summary.sendCommand(commands.get(commandIndex));
                    } else {
                        state = EXTENDED_PID_QUERY;
                        summary.sendCommand(summary.ecu.getSendForExtendedPIDs());
                    }
                    break;
                case EXTENDED_PID_QUERY:
                    // The reply to the extended query is decoded with the CAN flag set first and,
                    // if the status is not 0, decoded again with the flag cleared. Status 0 means
                    // success and loads the extended PID set.
                    summary.ecu.setupCANProtocol(true);
                    summary.ecu.compilePID(summary.lastCommand, response);
                    if (summary.ecu.getCompilePIDStatus() == 0) {
                        pidsCompiled = true;
                        summary.ecu.setupExtendedPIDs();
                    }
                    if (!pidsCompiled) {
                        summary.ecu.setupCANProtocol(false);
                        summary.ecu.compilePID(summary.lastCommand, response);
                        if (summary.ecu.getCompilePIDStatus() == 0) {
                            pidsCompiled = true;
                            summary.ecu.setupExtendedPIDs();
                        }
                    }
                    if (pidsCompiled) {
                        readVehicleInfo();
                    } else {
                        // Both decodes failed, so the standard PID query is sent as a fallback.
                        state = STANDARD_PID_QUERY;
                        summary.sendCommand(summary.ecu.getSendForStandardPIDs());
                    }
                    break;
                case STANDARD_PID_QUERY:
                    // Reached only after both extended decodes failed, which left the CAN flag
                    // cleared, so this first decode runs without it and the second one sets it.
                    summary.ecu.compilePID(summary.lastCommand, response);
                    if (summary.ecu.getCompilePIDStatus() == 0) {
                        pidsCompiled = true;
                        summary.ecu.setupStandardPIDs();
                    }
                    if (!pidsCompiled) {
                        summary.ecu.setupCANProtocol(true);
                        summary.ecu.compilePID(summary.lastCommand, response);
                        if (summary.ecu.getCompilePIDStatus() == 0) {
                            pidsCompiled = true;
                            summary.ecu.setupStandardPIDs();
                        }
                    }
                    if (pidsCompiled) {
                        readVehicleInfo();
                    } else {
                        // Neither query worked after this init list, so the next list is tried
                        // from its first command. With three lists, a failure after list 2 makes
                        // ecuIndex 3, not below ecuCount, and the attempt ends; in manual-init
                        // mode ecuCount is 1, so there is no retry.
                        ecuIndex++;
                        if (ecuIndex < ecuCount) {
                            commands = ecuCommandLists.get(ecuIndex);
                            if (commands != null) {
                                commandIndex = 0;
                                state = ECU_INITIALIZATION;
                                summary.sendCommand(commands.get(commandIndex));
                            } else {
                                appendStatus(getActivity().getString(R.string.ECU_not_respond));
                                progressBar.setVisibility(View.INVISIBLE);
                            }

                        } else {
                            appendStatus(getActivity().getString(R.string.ECU_not_respond));
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case SUPPORTED_PID_READING:
                    // Each reading state decodes the reply against lastCommand, then sends the
                    // next entry of commands, moving to the next phase after the last one.
                    summary.ecu.compilePID(summary.lastCommand, response);
                    commandIndex++;
                    if (commandIndex < commands.size()) {
                        summary.sendCommand(commands.get(commandIndex));
                    } else {
                        readTroubleCodes();
                    }
                    break;
                case TROUBLE_CODE_READING:
                    summary.ecu.compilePID(summary.lastCommand, response);
                    commandIndex++;
                    if (commandIndex < commands.size()) {
                        summary.sendCommand(commands.get(commandIndex));
                    } else {
                        finishConnection();
                    }
                    break;
                case VEHICLE_INFO_READING:
                    summary.ecu.compilePID(summary.lastCommand, response);
                    commandIndex++;
                    if (commandIndex < commands.size()) {
                        summary.sendCommand(commands.get(commandIndex));
                    } else {
                        // Completion: the status text, connected flag and rows are updated before
                        // the dialog closes.
                        summary.statusText.setText(getActivity().getString(R.string.Connected_to_ECU));
                        summary.callbacks.setEcuConnected(true);
                        summary.showVehicleInfo();

                        // dismiss now, or on resume if paused

                        if (!summary.paused) {
                            dismiss();
                        } else {
                            summary.dismissOnResume = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Marks the attempt as cancelled, so onDismiss redraws the rows instead of switching
            // to fuel consumption.
            cancelled = true;
            dismiss();
        }

/*-----------------------------------------------------------------------------*/

// confirm ECU message

/*-----------------------------------------------------------------------------*/

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restored by the framework after the activity was recreated: its summary and
            // connection sequence are gone, so it closes before it shows.
            if (summary == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            getDialog().setTitle(getString(R.string.Connecting));
            // A stray touch outside the dialog does not cancel the attempt.
            getDialog().setCanceledOnTouchOutside(false);

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            View rootView = inflater.inflate(R.layout.connection_status_dialog, container, false);
            cancelButton = (Button) rootView.findViewById(R.id.connection_status_dialog_cancel_button);
            alwaysConnectCheckBox = (CheckBox) rootView.findViewById(R.id.connection_status_always_connect_checkbox);
            fuelCheckBox = (CheckBox) rootView.findViewById(R.id.connection_status_open_fuel_consumption);

            cancelled = false;

            //if settings have changed, do not connect automatically

            int savedCategory = -1;
            // A stored value of another type throws ClassCastException; the catch keeps -1.
            try {
                savedCategory = prefs.getInt("autoconnectcategorynumber", -1);
            } catch (Exception e) {
            }
            int savedEcu = -1;
            try {
                savedEcu = prefs.getInt("autoconnectecunumber", -1);
            } catch (Exception e) {
            }

            // When the saved auto-connect category or ECU differs from the current selection,
            // auto-connect and the fuel-consumption switch are turned off and the saved pair is
            // cleared to -1. For example, a saved category 1 with ECU 3 against a selection of
            // category 1 with ECU 4 resets them, so both checkboxes below start unchecked.
            if (savedCategory != summary.callbacks.getSelectedCategory() ||
                    savedEcu != summary.callbacks.getSelectedEcu()) {
                prefs.edit().putInt("autoconnectcategorynumber", -1).apply();
                prefs.edit().putInt("autoconnectecunumber", -1).apply();
                prefs.edit().putBoolean("autoconnectonstart", false).apply();

                prefs.edit().putBoolean("switchintofuelconsumption", false).apply();
            }

            boolean doAutoconnect = false;
            try {
                doAutoconnect = prefs.getBoolean("autoconnectonstart", false);
            } catch (Exception e) {
            }

            boolean fuelcon = false;
            try {
                fuelcon = prefs.getBoolean("switchintofuelconsumption", false);
            } catch (Exception e) {
            }


            // The boxes are preset before their listeners are attached below, so these setChecked
            // calls do not reach AutoConnectCheckListener or FuelConsumptionCheckListener.
            if (doAutoconnect)
                alwaysConnectCheckBox.setChecked(true);

            if (fuelcon)
                fuelCheckBox.setChecked(true);

            cancelButton.setOnClickListener(new DismissClickListener(this));

            alwaysConnectCheckBox.setOnCheckedChangeListener(new AutoConnectCheckListener(this));

            fuelCheckBox.setOnCheckedChangeListener(new FuelConsumptionCheckListener(this));

            // statusView must be found before appendStatus runs, since appendStatus writes into
            // it.
            statusView = (TextView) rootView.findViewById(R.id.connection_status_dialog_text);
            progressBar = (ProgressBar) rootView.findViewById(R.id.connection_status_dialog_progress_bar);
            statusText = "";
            appendStatus(getActivity().getString(R.string.Initializing_adapter) + "\n");
            // The state must be set before the command is sent, because the reply arrives through
            // handleResponse. ATZ resets the ELM327, while ATI only asks for its identity in
            // manual-init mode.
            state = ADAPTER_IDENTIFICATION;
            if (summary.callbacks.isManualInit())
                summary.sendCommand("ATI");
            else
                summary.sendCommand("ATZ");
            return rootView;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Back to INITIALIZATION, so replies that arrive after closing are ignored.
            state = INITIALIZATION;
            summary.initButton.setEnabled(true);
            boolean fuelcon = false;
            try {
                fuelcon = prefs.getBoolean("switchintofuelconsumption", false);
            } catch (Exception e) {
            }

            // The switch to fuel consumption happens only when it is enabled in preferences and
            // the dialog was not cancelled; otherwise the rows are redrawn.
            if (fuelcon && !cancelled) {

                //set the tab to fuel consumption
                summary.callbacks.showFuelConsumption();
            } else {
                summary.showVehicleInfo();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Shared with the fragment, so the completion steps defer the dismissal while paused.
            summary.paused = true;
        }

        @Override
        public void onResume() {
            super.onResume();
            summary.paused = false;
            // A completion that arrived while paused is carried out now; the flag is cleared
            // first, so the dismissal fires once.
            if (summary.dismissOnResume) {
                summary.dismissOnResume = false;
                dismiss();
            }
        }
    }
}
