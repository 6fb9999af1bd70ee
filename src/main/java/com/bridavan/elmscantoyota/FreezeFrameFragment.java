/*
 * Shows one freeze frame from the connected ECU: a header with the frame number, the stored DTC
 * code and description, and rows of sensor descriptions with their values. readFreezeFrame starts
 * a FreezeFrameLoader thread that sends commands through sendCommand. Each reply comes back
 * through setResponse, which stores it and notifies the shared lock the loader is waiting on. When
 * the loader finishes it posts message 0, and the handler then clears loading and calls
 * displayFrame on the UI thread. The previous and next menu items step frameIndex through 0 to 255
 * with wraparound and reload the frame.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FreezeFrameFragment extends Fragment
{
    public FreezeFrameFragment() {
    }
    
    /**
     * Runs on the thread that owns the handler, which is how the loader's completion message
     * reaches the views. It reacts to message 0 only.
     */
    private static class myHandler extends Handler {
        private FreezeFrameFragment owner;

        public myHandler(FreezeFrameFragment owner) {
            this.owner = owner;
        }
    
        @Override
        public void handleMessage(Message msg) {
            if (owner != null) {
                if (msg.what == 0) {                    // Freeze frame DTC data received
                    owner.loading = false;
                    owner.displayFrame();
                }
            }
        }
    }
    
    /**
     * Created in onCreateView and set to null in onDetach, so the loader checks it for null before
     * posting.
     */
    Handler handler;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView headerText;
    private ActivityCallbacks activityCallbacks;
    private MenuItem previousItem;
    private MenuItem nextItem;
    /**
     * True from the start of readFreezeFrame until message 0 arrives. onCreateOptionsMenu keeps
     * the arrow items hidden while it is true.
     */
    private boolean loading = false;
    private ArrayList<HashMap<String, String>> sensorRows;
	private SimpleAdapter adapter;
    private Thread readerThread;
    ECU ecu;
    int frameIndex = 0;
    /**
     * response and lastCommand are written by setResponse and sendCommand and read by the loader
     * after each wait. lastCommand pairs each reply with the command that produced it when
     * compilePID is called.
     */
    String response;
    String lastCommand;
    ArrayList<String>sensorNames;
    /**
     * Static, so every instance of this fragment shares one monitor with every loader.
     */
    final static Object lock = new Object();
    
    final void sendCommand(String command) {
        lastCommand = command;
        activityCallbacks.sendCommand(command, 2);
    }

    private void readFreezeFrame() {
        // When not connected, a toast is shown and the method returns before loading, the arrows
        // or the rows are touched.
        if (!activityCallbacks.isConnected()) {
            activityCallbacks.showToast(getString(R.string.not_connected), Toast.LENGTH_SHORT);
            return;
        }
        if (!ecu.isDTCSupported() || ecu.getReadDTCs() == null) {
            statusText.setText(getActivity().getString(R.string.DTC_not_supported_by_ECU));
            return;
        }
        loading = true;
        headerText.setText(getActivity().getString(R.string.Freeze_Frame_Header) + " " +
                                String.format("%03d",frameIndex));
        statusText.setText(getActivity().getString(R.string.Reading_Freeze_Frame));
        progressBar.setVisibility(View.VISIBLE);
        if (previousItem != null)
            previousItem.setVisible(false);
        if (nextItem != null)
            nextItem.setVisible(false);
        // Clearing the rows first keeps the previous frame's values off screen while the new one
        // loads.
        sensorRows.clear();
        adapter.notifyDataSetChanged();
        // Any earlier loader is interrupted before a new one starts, for example when next is
        // pressed twice quickly. The interrupted loader leaves its wait through
        // InterruptedException and ends without posting message 0.
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
        readerThread = new Thread(new FreezeFrameLoader(this));
		readerThread.start();
    }

    private void displayFrame() {
        if (previousItem != null)
            previousItem.setVisible(true);
        if (nextItem != null)
            nextItem.setVisible(true);
        progressBar.setVisibility(View.INVISIBLE);
        ArrayList<Integer> dtcs = ecu.getFreezeDTCs();
        // A DTC value of 0 at frameIndex is shown as an empty frame: the header has no code and no
        // rows are added.
        if (dtcs.get(frameIndex) == 0) {
            headerText.setText(getActivity().getString(R.string.Freeze_Frame_Header) + " " +
                    String.format("%03d",frameIndex));
            statusText.setText(getActivity().getString(R.string.Empty_Freeze_Frame));
            return;
        }
        headerText.setText(getActivity().getString(R.string.Freeze_Frame_Header) + " " +
                String.format("%03d",frameIndex) + " - " + ecu.getDTCCode(dtcs.get(frameIndex)));
        statusText.setText(ecu.getDTCDescription(dtcs.get(frameIndex)));
        // Each supported freeze-frame element becomes one row; a null list leaves the table empty.
        ArrayList<ECU.ECUElement> freezeFrameData = ecu.getSupportedFreezeFrame();
        if (freezeFrameData != null) {
            for (ECU.ECUElement item : freezeFrameData) {
                // Each row shows the description, with its value and unit joined by a space.
                HashMap<String, String> map = new HashMap<>();
                map.put("sensor_description", item.description);
                map.put("sensor_value", item.value + " " + item.units);
                sensorRows.add(map);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The reply is stored before notify, so the loader reads this reply once it is woken and holds
     * the lock again. notify is only legal while holding the lock, hence the synchronized block.
     */
    public void setResponse(String response) {
        this.response = response;
        synchronized(lock) {
            lock.notify();
        }
    }

    /**
     * Interrupting makes a waiting loader leave its wait and end, and clearing the reference lets
     * the next read start a new thread.
     */
    public void stopReading() {         // Stop reading loop and hide the forward/back buttons
        previousItem.setVisible(false);
        nextItem.setVisible(false);
        progressBar.setVisibility(View.INVISIBLE);
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked and the arrow items are never
        // created.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // Every call through activityCallbacks depends on the activity implementing
            // ActivityCallbacks; otherwise attaching fails with a clearer message.
            activityCallbacks = (ActivityCallbacks)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
        ((MainActivity)activity).setActionTitle(2);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only while the drawer is closed; otherwise previousItem and
        // nextItem keep whatever they last referred to.
        if (!activityCallbacks.isDrawerOpen()) {
            inflater.inflate(R.menu.freeze_frame, menu);
            previousItem = menu.findItem(R.id.action_previous_freeze_frame);
            nextItem = menu.findItem(R.id.action_next_freeze_frame);
            // The arrows stay hidden while the ECU is disconnected or a frame is still loading;
            // displayFrame shows them again.
            if (!activityCallbacks.isEcuConnected() || loading) {
                previousItem.setVisible(false);
                nextItem.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;

		// In the not-connected layout none of the frame views, the adapter or the handler are set
		// up.
		if (!activityCallbacks.isEcuConnected()) {
			rootView = inflater.inflate(R.layout.ecu_not_connected, container, false);
			TextView tv = (TextView) rootView.findViewById(R.id.fragment_name);
			tv.setText(getActivity().getResources().getStringArray(R.array.actions)[2]);
			return rootView;
		}
        rootView = inflater.inflate(R.layout.freeze_frame_layout, container, false);
        headerText = (TextView)rootView.findViewById(R.id.freeze_frame);
        statusText = (TextView)rootView.findViewById(R.id.freeze_string1);
        progressBar = (ProgressBar)rootView.findViewById(R.id.freeze_progressBar);
        ListView sensorList = (ListView) rootView.findViewById(R.id.freeze_list);
		sensorRows = new ArrayList<>();
		adapter = new SimpleAdapter(this.getActivity(), sensorRows, R.layout.sensor_item, new String[]{"sensor_description",
				"sensor_value"}, new int[]{R.id.sensor_name, R.id.sensor_data});

		sensorList.setAdapter(adapter);
        ecu = activityCallbacks.getEcu();
        headerText.setText(getActivity().getString(R.string.Freeze_Frame_Header) + " " +
                                                            String.format("%03d",frameIndex));
        if (!activityCallbacks.isEcuConnected())
            statusText.setText(getActivity().getString(R.string.Not_connected_to_ECU));
        activityCallbacks.setActiveFragment(2);
        // The handler is created before readFreezeFrame so the loader has a target for its
        // completion message.
        handler = new myHandler(this);
        if (activityCallbacks.isEcuConnected())
            readFreezeFrame();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Setting handler to null after interrupting the loader means a loader that still finishes
        // has nowhere to post.
        activityCallbacks = null;
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
        handler = null;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_next_freeze_frame:
            // Frames wrap in both directions: next from 255 goes to 0, previous from 0 goes to
            // 255. This keeps the index within two hex digits for the loader's "%02X" suffix, for
            // example 255 gives "FF".
            ++frameIndex;
            if (frameIndex > 0xff)
                frameIndex = 0;
            readFreezeFrame();
            return true;

        case R.id.action_previous_freeze_frame:
            --frameIndex;
            if (frameIndex < 0)
                frameIndex = 0xff;
            readFreezeFrame();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
