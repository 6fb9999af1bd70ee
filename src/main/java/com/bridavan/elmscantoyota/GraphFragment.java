package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;

/**
 * The "Graph" section of the app, where we display an interactive graph of
 * various engine parameters.
 */
public class GraphFragment extends Fragment {

    private Spinner sensor1Spinner;
    private Spinner sensor2Spinner;
    private ArrayAdapter<String> sensor1Adapter;
    private ArrayAdapter<String> sensor2Adapter;
    TextView[] valueViews;
    TextView[] minViews;
    TextView[] maxViews;
    TextView[] averageViews;
    LineChart chart;
    volatile String sensor1Name = "";
    volatile String sensor2Name = "";
    /**
     * Spinner position per series, index 0 and 1. 0 means "None", and the handler drops values for
     * that series.
     */
    volatile int[] selectedIndices = new int[2];
    String pidCode;
    String response;
    private long startTime = System.currentTimeMillis();
    /**
     * Static, so it is shared by every instance. setResponse wakes one thread waiting on it.
     */
    static final Object lock = new Object();
    private Thread worker;
    Handler handler;
    private ActivityCallbacks callbacks;
    ECU ecu;
    ArrayList<ECU.ECUElement> ecuElements;

    /**
     * Stores the PID code and sends it to the ECU.
     */
    final void sendCommand(String pidCode) {
        this.pidCode = pidCode;
        // 4 is this section's number, the same value passed to setActiveFragment and
        // setActionTitle.
        callbacks.sendCommand(pidCode, 4);
    }

    /**
     * Bind the onClick and onChanged listeners to views that need them.
     */
    private void bindListeners() {

        // This must run again whenever the views are re-inflated, because the listeners belong to
        // the old view objects.
        valueViews[0].setOnClickListener(new FocusClickListener(this));
        valueViews[1].setOnClickListener(new FocusToggleListener(this));
        minViews[0].setOnClickListener(new MinOneClickListener(this));
        minViews[1].setOnClickListener(new MinTwoClickListener(this));
        sensor1Spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
        sensor2Spinner.setOnItemSelectedListener(new SensorTwoSelectionListener(this));
    }

    /**
     * Saves the ECU response and wakes the thread waiting for it.
     */
    public void setResponse(String response) {
        this.response = response;
        synchronized(lock) {
            lock.notify();
        }
    }

    /**
     * Erase all data from the graph to start "fresh".
     */
    public void clearGraph() {

        // The worker is stopped first so no values are posted while the adapters are emptied. No
        // new worker is started here.
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        sensor1Adapter.clear();
        sensor2Adapter.clear();
        // The spinners are left holding only "None". ecuElements is not cleared.
        sensor1Adapter.add(getActivity().getString(R.string.None));
        sensor2Adapter.add(getActivity().getString(R.string.None));
        chart.clearData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (ActivityCallbacks)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
        ((MainActivity)activity).setActionTitle(4);
    }

    /**
     * We detect orientation change and then reconfigure with the
     * corresponding layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Save the state before re-creating the graph
        super.onConfigurationChanged(newConfig);
        // The state is saved before the old views are removed.
        callbacks.applyLanguage();
        LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.graphview_layout, null);
        // The fragment's own root is reused. Its children are swapped for a freshly inflated
        // layout, so the fragment itself is not recreated.
        ViewGroup vg = (ViewGroup)getView();
        vg.removeAllViews();
        sensor1Spinner = (Spinner)v.findViewById(R.id.sensor1);
        sensor2Spinner = (Spinner)v.findViewById(R.id.sensor2);
        // The existing adapters are reused, so spinner entries carry over without being rebuilt.
        sensor1Spinner.setAdapter(sensor1Adapter);
        sensor2Spinner.setAdapter(sensor2Adapter);
        // Restore the previous choice of characteristics to graph
        sensor1Spinner.setSelection(selectedIndices[0]);
        sensor2Spinner.setSelection(selectedIndices[1]);
        // Restore the data points used by the graph
        ArrayList<ArrayList<LineChart.chartValue>> chartData = chart.getChartData();
        // Recreate the graph
        double xMin = chart.getXMinValue();
        double xMax = chart.getXMaxValue();
        double yMin = chart.getYMinValue();
        double yMax = chart.getYMaxValue();
        int focus = chart.getFocus();
        chart = (LineChart)v.findViewById(R.id.chart);
        chart.setAntiAlias(callbacks.isAntiAlias());
        chart.setBicubic(callbacks.isBicubic());
        chart.setSmooth(callbacks.isSmoothEnabled());
        // Restore the previous state of the chart
        chart.setChartData(chartData);
        chart.setXMinValue(xMin);
        chart.setXMaxValue(xMax);
        chart.setYMinValue(yMin);
        chart.setYMaxValue(yMax);
        chart.setFocus(focus);
        // Restore listeners for value displays
        valueViews[0] = (TextView)v.findViewById(R.id.graph_value1);
        valueViews[1] = (TextView)v.findViewById(R.id.graph_value2);
        minViews[0] = (TextView)v.findViewById(R.id.graph_min1);
        minViews[1] = (TextView)v.findViewById(R.id.graph_min2);
        maxViews[0] = (TextView)v.findViewById(R.id.graph_max1);
        maxViews[1] = (TextView)v.findViewById(R.id.graph_max2);
        averageViews[0] = (TextView)v.findViewById(R.id.graph_average1);
        averageViews[1] = (TextView)v.findViewById(R.id.graph_average2);
        bindListeners();
        // The new layout is attached only after the chart, views and listeners are wired.
        vg.addView(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.graphview_layout, container, false);
        // Get references to the elements
        sensor1Spinner = (Spinner)view.findViewById(R.id.sensor1);
        sensor2Spinner = (Spinner)view.findViewById(R.id.sensor2);
        // Set up the spinner
        sensor1Adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item);
        sensor1Adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sensor1Spinner.setAdapter(sensor1Adapter);
        sensor2Adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item);
        sensor2Adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sensor2Spinner.setAdapter(sensor2Adapter);
        // "None" goes in first, so every sensor position is one more than its ecuElements index.
        sensor1Adapter.add(getActivity().getString(R.string.None));
        sensor2Adapter.add(getActivity().getString(R.string.None));
        chart = (LineChart)view.findViewById(R.id.chart);
        chart.setAntiAlias(callbacks.isAntiAlias());
        // Two series, numbered 0 and 1, matching selectedIndices and the view arrays.
        chart.addChannels(2);
        chart.setBicubic(callbacks.isBicubic());
        chart.setSmooth(callbacks.isSmoothEnabled());
        valueViews = new TextView[2];
        minViews = new TextView[2];
        maxViews = new TextView[2];
        averageViews = new TextView[2];
        valueViews[0] = (TextView) view.findViewById(R.id.graph_value1);
        valueViews[1] = (TextView) view.findViewById(R.id.graph_value2);
        minViews[0] = (TextView) view.findViewById(R.id.graph_min1);
        minViews[1] = (TextView) view.findViewById(R.id.graph_min2);
        maxViews[0] = (TextView) view.findViewById(R.id.graph_max1);
        maxViews[1] = (TextView) view.findViewById(R.id.graph_max2);
        averageViews[0] = (TextView) view.findViewById(R.id.graph_average1);
        averageViews[1] = (TextView) view.findViewById(R.id.graph_average2);
        bindListeners();
        handler = new myHandler(this);
        ecu = callbacks.getEcu();
        // When not connected, ecuElements stays null and both spinners hold only "None".
        if (callbacks.isEcuConnected()) {
            ecuElements = ecu.getChartSensors();
            for (ECU.ECUElement element : ecuElements) {
                String sensorName = element.description;
                sensor1Adapter.add(sensorName);
                sensor2Adapter.add(sensorName);
            }
        }
        // The polling worker is started even when no ECU is connected. A worker of an earlier
        // view is stopped first so that two never poll at once.
        if (worker != null) {
            worker.interrupt();
        }
        worker = new Thread(new PidPollingRunnable(this));
        worker.start();
        callbacks.setActiveFragment(4);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on callbacks is null, so sendCommand must not be reached after detach.
        callbacks = null;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        handler = null;
    }

    /**
     * Receives chart values from the thread that polls the ECU and
     * shows them on the chart and in the value displays.
     */
    private static class myHandler extends Handler {
        private GraphFragment fragment;

        public myHandler(GraphFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {

            if (fragment == null) {
                return;
            }
            if (msg.what == 0) { // ECU poll is done
                // Get the enabled chart number and drop down the values
                Bundle bundle = msg.getData();
                // chart_number is 0 or 1 and indexes selectedIndices and all four view arrays.
                int chartNumber = bundle.getInt("chart_number");
                float chartValue = bundle.getFloat("chart_value");
                // A value that arrives after its series was switched to "None" is discarded.
                if (fragment.selectedIndices[chartNumber] > 0) {
                    fragment.chart.addValue(chartNumber, chartValue);
                    // String.format uses the default locale, so the separator may be a comma. Min,
                    // max and average are read after the add, so they include this value.
                    fragment.valueViews[chartNumber].setText(String.format("%.3f", chartValue));
                    fragment.minViews[chartNumber].setText(String.format("%.3f", fragment.chart.getMin(chartNumber)));
                    fragment.maxViews[chartNumber].setText(String.format("%.3f", fragment.chart.getMax(chartNumber)));
                    fragment.averageViews[chartNumber].setText(String.format("%.3f", fragment.chart.getAverage(chartNumber)));
                }
            }
        }
    }
}
