/*
 * Shows live values for ECU sensors the user picks, plus controls for one active test chosen from
 * a spinner. onCreateView restores sensors the activity kept, wires the listeners and starts a
 * PidQueueRunnable polling thread. UI updates arrive as myHandler messages: 0 refreshes the rows,
 * 1 locks the test controls, 2 unlocks them and shows the current value, 3 shows a wait countdown
 * and 4 moves the seek bar. setResponse stores a reply and notifies the shared lock. onDetach
 * writes the selection back to the activity and interrupts both threads.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SensorTestFragment extends Fragment {
    /**
     * Static, so every instance of this fragment notifies the same monitor.
     */
    static final Object lock = new Object();
    ECU ecu;

    String command;

    int currentValue;

    ECU.TestElement currentTest;

    int minValue;

    String response;

    /**
     * One row per selected sensor, at the same index as selectedSensors. Its keys match the
     * adapter's from-list.
     */
    ArrayList<HashMap<String, String>> sensorRows;

    SimpleAdapter sensorAdapter;

    ArrayList<ECU.ECUElement> selectedSensors;

    /**
     * Distinct names of the selected sensors, rebuilt after each add. The reference is volatile
     * because it is read across threads.
     */
    volatile ArrayList<String> sensorNames;

    ArrayList<ECU.TestElement> tests;

    Handler uiHandler;

    int testId;

    ActivityCallbacks callbacks;

    Thread testThread;
    private Button selectSensorsButton;
    private Button clearSensorsButton;
    private Button minusButton;
    private Button plusButton;
    private Button offButton;
    SeekBar testSeek;
    TextView testValue;
    private Spinner testSelector;
    /**
     * The volatile fields below are written and read on different threads; volatile makes each
     * write visible to readers without a lock.
     */
    volatile String pendingCommand = "";

    /**
     * False while addSensor changes the lists, then true again.
     */
    volatile boolean updating = false;

    /**
     * Any value above zero, here or in afterStopSeconds, disables the minus, plus and off buttons.
     */
    volatile int activeSeconds = 0;

    volatile int afterStopSeconds = 0;

    private Thread pollThread;

    /**
     * Shown by message 3 through the Wait_n_s string.
     */
    volatile int waitSeconds = 0;

    /**
     * The seek position is currentValue - minValue. For example, with minValue 10 and currentValue
     * 25, messages 2 and 4 set progress 15.
     */
    int maxValue;

    /**
     * Skips a sensor whose elementId is already selected. Otherwise it adds the row and the
     * element together, so their indexes stay paired, and the row shows the value and units joined
     * by a space.
     */
    private void addSensor(ECU.ECUElement element) {
        for (ECU.ECUElement selSensor : selectedSensors) {
            if (selSensor.elementId == element.elementId) {
                return;
            }
        }
        this.updating = false;
        HashMap<String, String> sensor = new HashMap<String, String>();
        sensor.put("sensor_description", element.description);
        sensor.put("sensor_value", element.value + " " + element.units);
        sensorRows.add(sensor);
        selectedSensors.add(element);
        sensorAdapter.notifyDataSetChanged();
        rebuildSensorNames();
        this.updating = true;
    }

    // Lets the sensor dialog's button listeners add a sensor to the fragment
    static void addSensorTo(SensorTestFragment fragment, ECU.ECUElement element) {
        fragment.addSensor(element);
    }

    /**
     * Stores the command and passes 3, the same value this fragment gives setActiveFragment and
     * setActionTitle.
     */
    final void sendCommand(String cmd) {
        this.command = cmd;
        callbacks.sendCommand(cmd, 3);
    }

    /**
     * Removes duplicate names. For example, two selected elements that share a name give one
     * entry. Each check is a linear scan of the names so far.
     */
    final void rebuildSensorNames() {
        this.sensorNames.clear();
        for (ECU.ECUElement element : selectedSensors) {
            boolean found = false;
            for (String name : sensorNames) {
                if (name.equals(element.name)) {
                    found = true;
                }
            }
            if (!found) {
                this.sensorNames.add(element.name);
            }
        }
    }

    /**
     * While either countdown has seconds left, all three buttons are off. Otherwise minus stops at
     * 0 and plus at the seek maximum.
     */
    final void updateButtons() {
        if ((this.afterStopSeconds > 0) || (this.activeSeconds > 0)) {
            this.minusButton.setEnabled(false);
            this.plusButton.setEnabled(false);
            this.offButton.setEnabled(false);
        } else {
            int value = this.testSeek.getProgress();
            if (value == 0) {
                this.minusButton.setEnabled(false);
            } else {
                this.minusButton.setEnabled(true);
            }
            if (value == this.testSeek.getMax()) {
                this.plusButton.setEnabled(false);
            } else {
                this.plusButton.setEnabled(true);
            }
            this.offButton.setEnabled(true);
        }
    }

    /**
     * Starts a new polling thread; disableControls and onDetach interrupt it.
     */
    private void startPolling() {
        this.pollThread = new Thread(new PidQueueRunnable(this));
        this.pollThread.start();
    }

    /**
     * The response is stored before the notify. The notify must run while holding lock, or Java
     * throws IllegalMonitorStateException.
     */
    public void setResponse(String response) {
        this.response = response;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Interrupts and drops both threads, then disables every control, including the sensor
     * buttons.
     */
    public void disableControls() {
        if (this.pollThread != null) {
            this.pollThread.interrupt();
            this.pollThread = null;
        }
        if (this.testThread != null) {
            this.testThread.interrupt();
            this.testThread = null;
        }
        this.selectSensorsButton.setEnabled(false);
        this.clearSensorsButton.setEnabled(false);
        this.testSeek.setEnabled(false);
        this.testSelector.setEnabled(false);
        this.minusButton.setEnabled(false);
        this.plusButton.setEnabled(false);
        this.offButton.setEnabled(false);
    }

    /**
     * Throws if the activity does not implement ActivityCallbacks. It then casts to MainActivity
     * without a check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
        ((MainActivity) activity).setActionTitle(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.sensors_layout, container, false);
        this.selectSensorsButton = (Button) myFragmentView.findViewById(R.id.select_sensors_button);
        this.clearSensorsButton = (Button) myFragmentView.findViewById(R.id.clear_sensors_button);
        this.minusButton = (Button) myFragmentView.findViewById(R.id.button_minus);
        this.plusButton = (Button) myFragmentView.findViewById(R.id.button_plus);
        this.offButton = (Button) myFragmentView.findViewById(R.id.button_off);
        this.testSeek = (SeekBar) myFragmentView.findViewById(R.id.active_test_seek);
        this.testValue = (TextView) myFragmentView.findViewById(R.id.active_test_value);
        ListView sensorListView = (ListView) myFragmentView.findViewById(R.id.sensors_list);
        this.sensorRows = new ArrayList<HashMap<String, String>>();
        this.sensorAdapter = new SimpleAdapter(getActivity(), sensorRows, R.layout.sensor_item, new String[]{"sensor_description", "sensor_value"}, new int[]{R.id.sensor_name, R.id.sensor_data});
        sensorListView.setAdapter(sensorAdapter);
        this.selectedSensors = new ArrayList<>();
        this.sensorNames = new ArrayList<>();
        // Restores the sensors saved by onDetach. addSensor already rebuilds the names on each
        // add, so the rebuild below repeats that work.
        ArrayList<ECU.ECUElement> prevElements = callbacks.getEcuElements();
        if ((prevElements != null) && (!prevElements.isEmpty())) {
            for (ECU.ECUElement element : prevElements) {
                addSensor(element);
            }
            rebuildSensorNames();
        }
        this.testSelector = (Spinner) myFragmentView.findViewById(R.id.active_tests_selector);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.testSelector.setAdapter(spinnerAdapter);
        SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(sensorListView, new ListDismissCallbacks(this));
        sensorListView.setOnTouchListener(touchListener);
        sensorListView.setOnScrollListener(touchListener.makeScrollListener());
        this.ecu = callbacks.getEcu();
        this.tests = this.ecu.getSupportedActiveTests();
        if (!this.tests.isEmpty()) {
            // The first supported test is the default until the spinner selects another.
            this.currentTest = this.tests.get(0);
        }
        // The test listeners are wired only when tests are supported and present. Otherwise the
        // spinner holds one message, which depends on whether the ECU is connected, and all test
        // controls are off.
        if ((this.ecu.isActiveTestsSupported()) && (!this.tests.isEmpty())) {
            for (ECU.TestElement test : this.tests) {
                spinnerAdapter.add(test.name);
            }
            this.testSelector.setOnItemSelectedListener(new TestSelectionListener(this));
            this.testSeek.setOnSeekBarChangeListener(new SeekBarListener(this));
        } else {
            spinnerAdapter.add(callbacks.isEcuConnected() ? getActivity().getString(R.string.Active_tests_is_not_supported) : getActivity().getString(R.string.Not_connected_to_ECU));
            this.testSelector.setEnabled(false);
            this.testValue.setVisibility(View.INVISIBLE);
            this.testSeek.setEnabled(false);
            this.minusButton.setEnabled(false);
            this.plusButton.setEnabled(false);
            this.offButton.setEnabled(false);
        }
        // Listeners are still attached below, but disabled buttons do not fire them.
        if (!callbacks.isEcuConnected()) {
            this.selectSensorsButton.setEnabled(false);
            this.clearSensorsButton.setEnabled(false);
        }
        this.selectSensorsButton.setOnClickListener(new AddSensorClickListener(this));
        this.clearSensorsButton.setOnClickListener(new ClearListClickListener(this));
        this.minusButton.setOnClickListener(new DecrementClickListener(this));
        this.plusButton.setOnClickListener(new IncrementClickListener(this));
        this.offButton.setOnClickListener(new ResetClickListener(this));
        // The handler exists before the polling thread starts.
        this.uiHandler = new myHandler(this);
        // An unstarted placeholder, so the interrupt calls in disableControls and onDetach have a
        // non-null target; interrupting an unstarted thread has no effect.
        this.testThread = new Thread();
        startPolling();
        callbacks.setActiveFragment(3);

        return myFragmentView;
    }

    /**
     * Copies the current element for each selected elementId into the activity's list so the next
     * onCreateView restores them. It then drops callbacks and uiHandler and interrupts both
     * threads.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ArrayList<ECU.ECUElement> savedElements = callbacks.getEcuElements();
        if (savedElements != null) {
            savedElements.clear();
            for (ECU.ECUElement e : selectedSensors) {
                savedElements.add(ecu.getElement(e.elementId));
            }
        }
        callbacks = null;
        if (this.pollThread != null) {
            this.pollThread.interrupt();
            this.pollThread = null;
        }
        if (this.testThread != null) {
            this.testThread.interrupt();
            this.testThread = null;
        }
        this.uiHandler = null;
    }

    /**
     * setOwner must be called before the dialog is shown, because onCreateDialog reads the owner's
     * ECU and selection.
     */
    public static class AddSensorsDialog extends DialogFragment {
        SensorTestFragment owner;

        public void setOwner(SensorTestFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restored by the framework after the activity was recreated: no owner is set, so it
            // closes before it shows.
            if (this.owner == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds parallel label and tick arrays from the supported sensors, pre-ticking those
            // already selected by elementId. The same checks array goes to the choice listener and
            // both buttons, which read it by index when pressed.
            ArrayList<ECU.ECUElement> list = this.owner.ecu.getSupportedSensors();
            String[] items = new String[list.size()];
            boolean[] checks = new boolean[list.size()];
            for (int i = 0; i < list.size(); i++) {
                ECU.ECUElement item = list.get(i);
                items[i] = item.description;
                checks[i] = false;
                for (ECU.ECUElement sel : this.owner.selectedSensors) {
                    if (item.elementId == sel.elementId) {
                        checks[i] = true;
                    }
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.Select_Data1));
            builder.setMultiChoiceItems(items, checks, new SensorChoiceListener(this, checks));
            builder.setPositiveButton(getActivity().getString(R.string.Add), new AddSensorsPositiveListener(this, items, checks, list));
            builder.setNeutralButton(getActivity().getString(R.string.Replace), new ReplaceSensorsListener(this, items, checks, list));
            return builder.create();
        }
    }

    /**
     * Static and holding an explicit reference. The reference is never cleared here, so the null
     * check guards only a handler built with null.
     */
    private static class myHandler extends Handler {
        private SensorTestFragment ref;

        public myHandler(SensorTestFragment ref) {
            this.ref = ref;
        }

        public void handleMessage(Message msg) {
            if (this.ref == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Rebuilds each row from ecu.getElement so it shows fresh values, and replaces
                    // it at the same index. This relies on sensorRows being as long as
                    // selectedSensors.
                    for (int i = 0; i < this.ref.selectedSensors.size(); i++) {
                        HashMap<String, String> row = new HashMap<String, String>();
                        ECU.ECUElement e = ref.selectedSensors.get(i);
                        ECU.ECUElement el = ref.ecu.getElement(e.elementId);
                        row.put("sensor_description", el.description);
                        row.put("sensor_value", el.value + " " + el.units);
                        this.ref.sensorRows.set(i, row);
                    }
                    this.ref.sensorAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    // Locks the seek bar, the spinner and all three buttons.
                    this.ref.testSeek.setEnabled(false);
                    this.ref.testSelector.setEnabled(false);
                    this.ref.minusButton.setEnabled(false);
                    this.ref.plusButton.setEnabled(false);
                    this.ref.offButton.setEnabled(false);
                    break;
                case 2:
                    // Re-enables the seek bar and spinner, shows the ECU's label for the current
                    // value, moves the seek bar, and lets updateButtons decide the button states.
                    this.ref.testSeek.setEnabled(true);
                    this.ref.testSelector.setEnabled(true);
                    this.ref.testValue.setText(this.ref.ecu.getValueForTestID(this.ref.testId, this.ref.currentValue));
                    this.ref.testSeek.setProgress(this.ref.currentValue - this.ref.minValue);
                    this.ref.updateButtons();
                    break;
                case 3:
                    // Shows the countdown text from waitSeconds.
                    this.ref.testValue.setText(this.ref.getActivity().getString(R.string.Wait_n_s, this.ref.waitSeconds));
                    break;
                case 4:
                    // Moves only the seek bar, without changing the label or the buttons.
                    this.ref.testSeek.setProgress(this.ref.currentValue - this.ref.minValue);
                    break;
            }
        }
    }
}
