/*
 * Runs an ECU scan screen. The user picks an address range with two spinners and picks protocols
 * and rates with check boxes, then StartStopClickListener copies these into the volatile fields
 * and startScan runs EcuSearchTask on its own thread. That thread sends adapter commands through
 * sendCommand and blocks on the shared lock until onResponseReceived stores the reply in
 * adapterResponse and notifies. The thread reports progress and found ECUs as handler messages,
 * and myHandler applies them to the status text and to ecuList, which ListAdapter shows. onDetach
 * clears the callbacks and interrupts the scan thread.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;

public class EcuFinderFragment extends Fragment
{
    private TextView statusText;
    private ArrayList<Element> ecuList;
    private ListAdapter ecuListAdapter;
    Button startStopButton;
    Spinner startAddressSpinner;
    Spinner endAddressSpinner;
    CheckBox iso14230Check;
    CheckBox iso9141Check;
    CheckBox rate9600Check;
    CheckBox rate10400Check;
    /**
     * Protocol codes to try: 0 is ISO-14230 5 baud init, 1 is ISO-14230 fast init and 2 is
     * ISO-9141. The click listener writes this array before each scan and the scan thread reads
     * it, hence volatile.
     */
    volatile int[] protocols;
    /**
     * Baud rates to try, 9600, 10400 or both. It is written on the UI thread and read by the scan
     * thread.
     */
    volatile int[] rates;
    /**
     * Inclusive scan bounds, taken straight from spinner positions 0 to 255.
     */
    volatile int startAddress;
    volatile int endAddress;
    /**
     * Stays set after the scan ends, so callers check isAlive, not null, to know whether a scan
     * runs.
     */
    Thread scanThread;
    /**
     * Reply to the most recent command. onResponseReceived writes it, and the scan thread reads it
     * after its wait returns.
     */
    String adapterResponse;
    ActivityCallbacks activityCallbacks;
    Handler handler;
    /**
     * Static, so all instances share it. Every send-and-wait in EcuSearchTask pairs with the
     * notify in onResponseReceived through this one monitor.
     */
    static final Object lock = new Object();

    /**
     * One detected ECU: address 0 to 255, a protocol code as in protocols, and a rate in baud.
     */
    private static class Element
    {
        int ecuAddress;
        int ecuProtocol;
        int ecuRate;
    }

    /**
     * Shows ecuList as rows with two text lines each. It holds the same list object that myHandler
     * changes, so notifyDataSetChanged alone refreshes it.
     */
    public class ListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private Context context;
        private ArrayList<Element> elements;

        ListAdapter(Context context, ArrayList<Element> elements)
        {
            this.context = context;
            this.elements = elements;
            this.inflater = (LayoutInflater)this.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return this.elements.size();
        }

        @Override
        public Object getItem(int position)
        {
            return this.elements.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Element element;
            // A recycled row is reused and only missing rows are inflated. Both text views are set
            // again below, so no old text stays.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.ecu_finder_item, parent, false);
            }
            //Set textviews
            element = this.elements.get(position);
            TextView ecuAddress = (TextView) convertView.findViewById(R.id.ecu_address);
            TextView ecuProtocol = (TextView) convertView.findViewById(R.id.ecu_protocol);
            String protocol_str = "";
            // An unknown protocol code leaves the label empty.
            switch (element.ecuProtocol)
            {
                case 0:
                {             //ISO-14230 5 baud init
                    protocol_str = "ISO-14230 5 baud init";
                    break;
                }
                case 1:
                {             //ISO-14230 fast init
                    protocol_str = "ISO-14230 fast init";
                    break;
                }
                case 2:
                {             //ISO-9141
                    protocol_str = "ISO-9141";
                    break;
                }
            }
            String address_str = "";
            // Maps the address to a module group by fixed ranges. For example, 0x2A is 42, which
            // falls in 40 to 47 and shows ABS. Addresses from 200 to 255 match no range and get an
            // empty label.
            if (element.ecuAddress >= 0 && element.ecuAddress <= 15)
            {
                address_str = "Additional Powertrain";
            }
            else if (element.ecuAddress >= 16 && element.ecuAddress <= 23)
            {
                address_str = "Engine";
            }
            else if (element.ecuAddress >= 24 && element.ecuAddress <= 31)
            {
                address_str = "Transmission";
            }
            else if (element.ecuAddress >= 32 && element.ecuAddress <= 39)
            {
                address_str = "Additional Chassis";
            }
            else if (element.ecuAddress >= 40 && element.ecuAddress <= 47)
            {
                address_str = "ABS";
            }
            else if (element.ecuAddress >= 48 && element.ecuAddress <= 55)
            {
                address_str = "Steering";
            }
            else if (element.ecuAddress >= 56 && element.ecuAddress <= 63)
            {
                address_str = "Suspension";
            }
            else if (element.ecuAddress >= 64 && element.ecuAddress <= 87)
            {
                address_str = "Additional Body";
            }
            else if (element.ecuAddress >= 88 && element.ecuAddress <= 95)
            {
                address_str = "SRS Airbag";
            }
            else if (element.ecuAddress >= 96 && element.ecuAddress <= 111)
            {
                address_str = "Combination Meter";
            }
            else if (element.ecuAddress >= 112 && element.ecuAddress <= 127)
            {
                address_str = "Lightning";
            }
            else if (element.ecuAddress >= 128 && element.ecuAddress <= 143)
            {
                address_str = "Entertainment / Audio";
            }
            else if (element.ecuAddress >= 144 && element.ecuAddress <= 151)
            {
                address_str = "Communication";
            }
            else if (element.ecuAddress >= 152 && element.ecuAddress <= 159)
            {
                address_str = "Climate";
            }
            else if (element.ecuAddress >= 160 && element.ecuAddress <= 191)
            {
                address_str = "Door, Seat, Window";
            }
            else if (element.ecuAddress >= 192 && element.ecuAddress <= 199)
            {
                address_str = "Theft Deterrent";
            }
            // %02X pads to two upper-case hex digits, so address 7 shows as 07 and 171 shows as
            // AB.
            ecuAddress.setText(getActivity().getString(R.string.Address) + " " + String.format("%02X", element.ecuAddress) +
                    " - " + address_str);
            // Any rate other than 9600 gets the 10400 string.
            ecuProtocol.setText(getActivity().getString(R.string.Rate) + " " +
                    (element.ecuRate == 9600 ? getActivity().getString(R.string.r9600) :
                            getActivity().getString(R.string.r10400)) + ", " +
                    getActivity().getString(R.string.Protocol) + " " + protocol_str);
            return convertView;
        }
    }

    /**
     * Created in onCreateView, so it runs on that thread's looper. The scan thread only posts
     * messages, and every change to views and ecuList happens here.
     */
    private static class myHandler extends Handler
    {
        private EcuFinderFragment fragment;

        public myHandler(EcuFinderFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (fragment != null)
            {
                switch (msg.what)
                {
                    default:
                    {
                        break;
                    }
                    case 0:
                    {       //Add to the list of detected ecus
                        Bundle data = msg.getData();
                        Element element = new Element();
                        // These keys match the Bundle that EcuSearchTask builds for message 3 and
                        // then reuses for message 0.
                        element.ecuAddress = data.getInt("ecu_address");
                        element.ecuRate = data.getInt("ecu_rate");
                        element.ecuProtocol = data.getInt("ecu_protocol");
                        fragment.ecuList.add(element);
                        fragment.ecuListAdapter.notifyDataSetChanged();
                        break;
                    }
                    case 1:
                    {       //Searching
                        fragment.statusText.setText(fragment.getActivity().getString(
                                R.string.Finding));
                        // The list is cleared when a new scan starts, so the results of a finished
                        // scan stay visible until the next Start.
                        fragment.ecuList.clear();
                        fragment.ecuListAdapter.notifyDataSetChanged();
                        break;
                    }
                    case 2:
                    {       //Finished
                        fragment.statusText.setText(fragment.getActivity().getString(
                                R.string.ECU_FINDER));
                        // Message 2 puts the button back to Start, so a later click starts a new
                        // scan instead of stopping one.
                        fragment.startStopButton.setText(fragment.getActivity().getString(
                                R.string.Start));
                        break;
                    }
                    case 3:
                    {       //Trying
                        Bundle data = msg.getData();
                        String protocol_str = "";
                        switch (data.getInt("ecu_protocol"))
                        {
                            case 0:
                            {             //ISO-14230 5 baud init
                                protocol_str = "ISO-14230 5 baud init";
                                break;
                            }
                            case 1:
                            {             //ISO-14230 fast init
                                protocol_str = "ISO-14230 fast init";
                                break;
                            }
                            case 2:
                            {             //ISO-9141
                                protocol_str = "ISO-9141";
                                break;
                            }
                        }

                        // Here the rate is formatted as the raw numbers 9600 or 10400. Any value
                        // other than 9600 shows as 10400.
                        fragment.statusText.setText(fragment.getActivity().getString(R.string.Trying_address) +
                                " " + String.format("%02X", data.getInt("ecu_address")) + " " +
                                fragment.getActivity().getString(R.string.Rate) + " " +
                                (data.getInt("ecu_rate") == 9600 ? "9600" : "10400") + " " +
                                fragment.getActivity().getString(R.string.Protocol) + " " +
                                protocol_str);
                        break;
                    }
                    case 4:
                    {       //Adapter supported
                        fragment.statusText.setText(fragment.getActivity().getString(
                                R.string.Adapter_supported));
                        break;
                    }
                    case 5:
                    {       //Show toast
                        Bundle data = msg.getData();
                        fragment.activityCallbacks.showToast(data.getString("show_toast"), Toast.LENGTH_SHORT);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every command goes out with the value 9, the same value startScan passes to
     * setActiveFragment.
     */
    void sendCommand(String command)
    {
        activityCallbacks.sendCommand(command, 9);
    }

    /**
     * The active fragment is set before the thread starts, so it is already in effect when
     * EcuSearchTask sends its first command.
     */
    void startScan()
    {
        scanThread = new Thread(new EcuSearchTask(this));
        activityCallbacks.setActiveFragment(9);
        scanThread.start();
    }

    /**
     * The reply is stored before the lock is taken, and notify wakes the scan thread waiting in
     * lock.wait(). The scan thread holds the lock from sendCommand until wait releases it, so this
     * notify cannot run between the send and the wait.
     */
    public void onResponseReceived(String response)
    {
        adapterResponse = response;
        synchronized (lock)
        {
            lock.notify();
        }
    }

    /**
     * An interrupt makes the pending lock.wait() in EcuSearchTask throw, which ends its run. If
     * the thread is not waiting yet, the next wait throws instead.
     */
    public void stopScan()
    {
        if (scanThread != null)
        {
            scanThread.interrupt();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement ActivityCallbacks, and the cast turns a missing
            // implementation into a clear exception.
            activityCallbacks = (ActivityCallbacks) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
        ((MainActivity) activity).setActionTitle(9);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.toyota_ecu_finder_layout, container, false);
        startAddressSpinner = (Spinner) view.findViewById(R.id.start_address_spinner);
        endAddressSpinner = (Spinner) view.findViewById(R.id.end_address_spinner);
        // One adapter feeds both spinners, so both always list the same entries.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        startAddressSpinner.setAdapter(adapter);
        endAddressSpinner.setAdapter(adapter);
        startAddressSpinner.setOnItemSelectedListener(new StartSpinnerListener(this));
        // The end spinner's listener lowers the start spinner when the end goes below it.
        endAddressSpinner.setOnItemSelectedListener(new StartAddressClamp(this));
        iso14230Check = (CheckBox) view.findViewById(R.id.iso14230check);
        iso9141Check = (CheckBox) view.findViewById(R.id.iso9141check);
        rate9600Check = (CheckBox) view.findViewById(R.id.rate9600check);
        rate10400Check = (CheckBox) view.findViewById(R.id.rate10400check);
        iso14230Check.setOnCheckedChangeListener(new Iso14230CheckListener(this));
        iso9141Check.setOnCheckedChangeListener(new Iso9141CheckListener(this));
        rate9600Check.setOnCheckedChangeListener(new Rate9600CheckListener(this));
        rate10400Check.setOnCheckedChangeListener(new Rate10400CheckListener(this));
        startStopButton = (Button) view.findViewById(R.id.start_stop_button);
        statusText = (TextView) view.findViewById(R.id.ecu_finder);
        ecuList = new ArrayList<Element>();
        ListView listView = (ListView) view.findViewById(R.id.ecu_finder_list);
        ecuListAdapter = new ListAdapter(getActivity(), ecuList);
        listView.setAdapter(ecuListAdapter);
        // Entries run from 00 to FF in order, so a spinner position equals the address it shows.
        for (int i = 0; i < 0x100; ++i)
        {
            adapter.add(String.format("%02X", i));
        }
        adapter.notifyDataSetChanged();
        // The end starts at FF and the start stays at position 0, so the default range covers all
        // 256 addresses.
        endAddressSpinner.setSelection(0xFF);
        startStopButton.setOnClickListener(new StartStopClickListener(this));
        handler = new myHandler(this);
        // Without a connection every control is disabled, so no scan can be set up from this view.
        if (!activityCallbacks.isConnected())
        {
            startStopButton.setEnabled(false);
            startAddressSpinner.setEnabled(false);
            endAddressSpinner.setEnabled(false);
            iso14230Check.setEnabled(false);
            iso9141Check.setEnabled(false);
            rate9600Check.setEnabled(false);
            rate10400Check.setEnabled(false);
        }
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // The callbacks are cleared and the scan is interrupted. The interrupt ends the scan
        // thread at its next wait.
        activityCallbacks = null;
        if (scanThread != null)
        {
            scanThread.interrupt();
        }
    }
}
