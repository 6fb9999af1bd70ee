/*
 * Lists the service utilities that the connected ECU reports in a spinner, with usage and
 * description text for the chosen one. Utility codes map to string resources through three switch
 * lookups. Clearing ECU memory (code 1000) runs as a chain of dialogs, and showDialog picks the
 * next one from operation and dialogState. The working dialog starts a thread that sends a command
 * and blocks on the static lock until setResponse stores the reply and notifies it. That thread
 * then posts to myHandler, which closes the current dialog and shows the result dialog.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

/**
 * The "utilities" section of the app, where we have a spinner dropdown for
 * the various utilities that we know about.
 */
public class UtilityFragment extends Fragment {

    ECU ecu;
    TextView usageText;
    TextView descriptionText;
    Spinner utilitySpinner;
    /**
     * Filled from the ECU's utility ids only when an ECU is present; spinner rows follow the same
     * order.
     */
    int[] utilityCodes;
    // Identifies the dialog screen being shown.
    volatile int dialogState;
    /**
     * The utility being run. showDialog acts only on 1000, and every exit button sets this to -1.
     */
    volatile int operation;
    /**
     * The last command sent; the worker passes it with the reply to compilePID.
     */
    String pidCode;
    String response;
    /**
     * Static, so every UtilityFragment shares it: the worker waits on it and setResponse notifies
     * it.
     */
    static final Object lock = new Object();
    private Thread worker;

    Handler handler;
    /**
     * The dialog that showDialog last built; handler message 1 dismisses it.
     */
    private UtilityDialogs dialog;
    private Button startButton;
    private ArrayAdapter<String> utilityAdapter;
    private ActivityCallbacks callbacks;

    /**
     * Get the description of the specified utility code.
     */
    String getDescription(final int utility) {
        int descriptionId;

        // Unlike getTitle and getUsage, code 1002 has no case here, so it gets an empty string,
        // like any unknown code.
        switch (utility) {
            case 1000:
                descriptionId = R.string.Reset_ECU_Memory_Description;
                break;
            case 1100:
                descriptionId = R.string.Immobilizer_Auto_Registration_Closure_Description;
                break;
            case 1101:
                descriptionId = R.string.Immobilizer_Key_Code_Erasure_Description;
                break;
            case 1102:
                descriptionId = R.string.Immobilizer_Key_Code_Registration_Description;
                break;
            default:
                return "";
        }
        return(getString(descriptionId));
    }

    /**
     * Get the title of the specified utility code.
     */
    private String getTitle(final int utility) {
        int titleId;

        // An unlisted code gets the Unknown title rather than an empty string.
        switch (utility) {
            case 1000:
                titleId = R.string.Reset_ECU_Memory;
                break;
            case 1002:
                titleId = R.string.Utility_Check_Mode;
                break;
            case 1100:
                titleId = R.string.Immobilizer_Auto_Registration_Closure;
                break;
            case 1101:
                titleId = R.string.Immobilizer_Key_Code_Erasure;
                break;
            case 1102:
                titleId = R.string.Immobilizer_Key_Code_Registration;
                break;
            default:
                titleId = R.string.Unknown;
                break;
        }
        return(getString(titleId));
    }

    void sendCommand(String pidCode) {
        // The code is kept so the worker can compile the reply against it. It is sent tagged 5,
        // the number this fragment also gives setActiveFragment and setActionTitle.
        this.pidCode = pidCode;
        callbacks.sendCommand(pidCode, 5);
    }

    /**
     * Get the usage of the specified utility code.
     */
    final String getUsage(final int utility) {
        int usageId;

        // Code 1002 has usage text even though it has no description; unknown codes give an empty
        // string.
        switch (utility) {
            case 1000:
                usageId = R.string.Reset_ECU_Memory_Usage;
                break;
            case 1002:
                usageId = R.string.Utility_Check_Mode_Usage;
                break;
            case 1100:
                usageId = R.string.Immobilizer_Auto_Registration_Closure_Usage;
                break;
            case 1101:
                usageId = R.string.Immobilizer_Key_Code_Erasure_Usage;
                break;
            case 1102:
                usageId = R.string.Immobilizer_Key_Code_Registration_Usage;
                break;
            default:
                return "";
        }
        return(getString(usageId));
    }

    final void showDialog() {

        // Only operation 1000 has dialogs. The states are 0 (first), 1 (working), then 254 or 255,
        // which the worker sets. Any other state shows nothing.
        if (operation == 1000) {
            switch (dialogState) {
                case 0:
                    dialog = new Toyota_EFI_Clear_ECU_Memory_Dialog_0();
                    dialog.setFragment(this);
                    break;
                case 1:
                    dialog = new Toyota_EFI_Clear_ECU_Memory_Dialog_1();
                    dialog.setFragment(this);
                    // The working dialog can't be cancelled, so it stays until the worker's
                    // message 1 dismisses it.
                    dialog.setCancelable(false);
                    break;
                case 254:
                    dialog = new Toyota_EFI_Clear_ECU_Memory_Dialog_Failed();
                    dialog.setFragment(this);
                    break;
                case 255:
                    dialog = new Toyota_EFI_Clear_ECU_Memory_Dialog_OK();
                    dialog.setFragment(this);
                    break;
                default:
                    return;
            }
            dialog.show(getFragmentManager(), "dialog1000");
        }
    }

    public void setResponse(String response) {
        // The reply is stored before notify, so the woken worker reads the new value; notify wakes
        // one thread waiting on the shared lock.
        this.response = response;
        synchronized(lock) {
            lock.notify();
        }
    }

    public void reset() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at once with a readable message if the activity lacks ActivityCallbacks. The
        // activity is also cast to MainActivity to call setActionTitle(5).
        try {
            callbacks = (ActivityCallbacks)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
        ((MainActivity)activity).setActionTitle(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (!callbacks.isEcuConnected()) {
            // When the ECU is not connected, a placeholder naming this screen from entry 5 of the
            // actions array is returned, and none of the fields below are set.
            View view = inflater.inflate(R.layout.ecu_not_connected, container, false);
            TextView tv = (TextView)view.findViewById(R.id.fragment_name);
            String[] fragmentNames = getActivity().getResources().getStringArray(R.array.actions);
            tv.setText(fragmentNames[5]);
            return view;
        }
        View view = inflater.inflate(R.layout.utility_layout, container, false);
        ecu = callbacks.getEcu();
        // Get references to the elements
        startButton = (Button)view.findViewById(R.id.startUtilityButton);
        usageText = (TextView)view.findViewById(R.id.usage_string1);
        descriptionText = (TextView)view.findViewById(R.id.description_string1);
        utilitySpinner = (Spinner)view.findViewById(R.id.selectUtilitySpinner);
        // Set up the spinner
        utilityAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item);
        utilityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        utilitySpinner.setAdapter(utilityAdapter);
        if (ecu != null) {
            utilityCodes = ecu.getUtilityIds();
        }
        // The connection was checked at the top, so the else branch is reached when getEcu
        // returned null or the flag has since turned false.
        if (ecu != null && callbacks.isEcuConnected()) { // Running against an ECU
            if (utilityCodes.length == 0) { // This ECU has no utilities
                startButton.setEnabled(false);
                utilityAdapter.clear();
                utilityAdapter.add(getString(R.string.No_utilities_for_selected_ECU));
                utilitySpinner.setEnabled(false);
            } else { // The current ECU has utilities
                // Titles go in utilityCodes order, so a row position maps straight back to its
                // code.
                for (int utility : utilityCodes) {
                    utilityAdapter.add(getTitle(utility));
                }
            }
        } else {
            startButton.setEnabled(false);
            utilityAdapter.clear();
            utilityAdapter.add(getString(R.string.Not_connected_to_ECU));
            utilitySpinner.setEnabled(false);
        }
        // Now set up the listeners
        startButton.setOnClickListener(new ApplyClickListener(this));
        utilitySpinner.setOnItemSelectedListener(new UtilitySelectionListener(this));
        callbacks.setActiveFragment(5);
        // A Handler made with no Looper argument binds to the current thread, so the worker's
        // messages are handled on the thread running onCreateView.
        handler = new myHandler(this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // callbacks is null from here on, and sendCommand relies on it.
        callbacks = null;
    }

    /**
     * First step of clearing memory. Next moves dialogState from 0 to 1 and shows the working
     * dialog; Exit ends the operation with -1.
     */
    public static class Toyota_EFI_Clear_ECU_Memory_Dialog_0 extends UtilityDialogs implements View.OnClickListener {
        /**
         * This field hides the inherited one, and the overriding setFragment fills it, so
         * showDialog's call still reaches this copy.
         */
        private UtilityFragment fragment;

        @Override
        public void setFragment(UtilityFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.exit_button:
                    fragment.operation = -1;
                    break;
                case R.id.next_button:
                    fragment.dialogState++;
                    // showDialog runs before dismiss below, so the working dialog is already shown
                    // when this one closes.
                    fragment.showDialog();
                    break;
                default:
                    break;
            }
            // Every press closes this dialog, including Previous, which has no case of its own.
            dismiss();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            getDialog().setTitle(fragment.getTitle(1000));
            View view = inflater.inflate(R.layout.toyota_efi_clear_ecu_memory_dialog_0, container, false);
            view.findViewById(R.id.exit_button).setOnClickListener(this);
            view.findViewById(R.id.previous_button).setOnClickListener(this);
            view.findViewById(R.id.next_button).setOnClickListener(this);
            return view;
        }
    }

    /**
     * The working step. Building its view starts a ClearMemoryRunnable on the fragment's worker
     * field, and that runnable later brings up the OK or Failed dialog.
     */
    public static class Toyota_EFI_Clear_ECU_Memory_Dialog_1 extends UtilityDialogs {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            getDialog().setTitle(fragment.getTitle(1000));
            fragment.worker = new Thread(new ClearMemoryRunnable(this));
            fragment.worker.start();
            return(inflater.inflate(R.layout.toyota_efi_clear_ecu_memory_dialog_1, container, false));
        }
    }

    /**
     * Shown for dialogState 254. Exit sets operation to -1, and any press closes the dialog.
     */
    public static class Toyota_EFI_Clear_ECU_Memory_Dialog_Failed extends UtilityDialogs implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.exit_button:
                    fragment.operation = -1;
                    break;
                default:
                    break;
            }
            dismiss();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            getDialog().setTitle(fragment.getTitle(1000));
            View view = inflater.inflate(R.layout.toyota_efi_clear_ecu_memory_dialog_failed, container, false);
            view.findViewById(R.id.exit_button).setOnClickListener(this);
            return(view);
        }
    }

    /**
     * Shown for dialogState 255, after compilePID reports status 0; buttons work as in the Failed
     * dialog.
     */
    public static class Toyota_EFI_Clear_ECU_Memory_Dialog_OK extends UtilityDialogs implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.exit_button:
                    fragment.operation = -1;
                    break;
                default:
                    break;
            }
            dismiss();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            getDialog().setTitle(fragment.getTitle(1000));
            View view = inflater.inflate(R.layout.toyota_efi_clear_ecu_memory_dialog_ok, container, false);
            view.findViewById(R.id.exit_button).setOnClickListener(this);
            return(view);
        }
    }

    /**
     * Base class giving each dialog a reference to the fragment. showDialog sets it right after
     * construction, before show, because each onCreateView reads it.
     */
    public static class UtilityDialogs extends DialogFragment {

        protected UtilityFragment fragment;

        public void setFragment(UtilityFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Moves the worker's dialog changes onto the handler's thread. Message 1 closes the current
     * dialog, message 2 shows the one for the new dialogState, and any other message is ignored.
     */
    private static class myHandler extends Handler {
        private UtilityFragment fragment;

        public myHandler(UtilityFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case 1: // Dismiss current dialog
                    fragment.dialog.dismiss();
                    break;
                case 2: // Start another dialog
                    fragment.showDialog();
                    break;
                default:
                    break;
            }
        }
    }
}
