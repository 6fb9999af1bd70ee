/*
 * Shows the ECU's diagnostic trouble codes in a list and reads them on a background thread.
 * readDtcs checks the connection and DTC support, resets the screen and the ECU's code lists, then
 * starts a DtcReader with the ECU's read commands. When the handler gets message 0, it restores
 * the menu and MIL lamp, marks the codes as read and calls refreshDtcList. Replies reach the
 * fragment through setResponse, which stores the text and notifies the static lock. refreshDtcList
 * merges the current, history, pending and freeze sets into one row per code. Most members rely on
 * onCreateView having run with a connected ECU, since it creates the views, lists and handler.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DtcFragment extends Fragment{
	/**
	 * Static, so one monitor is shared by every instance of this fragment; setResponse calls
	 * notify on it.
	 */
	static final Object lock=new Object();
	/** Handler on the UI thread*/
	Handler handler;
	/**
	 * Set by sendCommand just before the command goes to the activity.
	 */
	String pendingCommand;
	String ecuResponse;
	ECU ecu;

	/** Thread that reads DTCs from the ECU.*/
	private Thread readerThread;

	private ActivityCallbacks callbacks;

	private boolean reading=false;




	private TextView statusText;
	private ProgressBar progressBar;
	private ArrayList<HashMap<String,String>> dtcData;
	private SimpleAdapter adapter;
	private ImageView milLamp;
	private MenuItem readMenuItem, clearMenuItem;

	private ArrayList<DTCElement> dtcList;

	/* Handles the end of DTC reading and requests to start reading*/
	private static class myHandler extends Handler {
		private DtcFragment fragment;
		public myHandler(DtcFragment fragment) {
			this.fragment=fragment;
		}
		public void handleMessage(Message msg)
		{
			// What 0 and 1 mean is fixed by the cases below; any other value is ignored.
			if (fragment==null) return;
			switch(msg.what)
			{
				case 0: // Reading finished.
					fragment.reading=false;
					// The menu items stay null if onCreateOptionsMenu skipped inflation because
					// the drawer was open.
					if (fragment.readMenuItem!=null) fragment.readMenuItem.setVisible(true);
					if (fragment.clearMenuItem!=null) fragment.clearMenuItem.setVisible(true);
					fragment.progressBar.setVisibility(View.INVISIBLE);
					if (fragment.ecu.getMILLamp())
					{
						fragment.milLamp.setVisibility(View.VISIBLE);
					}
					else
					{
						fragment.milLamp.setVisibility(View.GONE);
					}
					// With this flag set, a later onCreateView rebuilds the list from the ECU
					// instead of starting a new read.
					fragment.ecu.setDTCReaded(true);
					fragment.refreshDtcList();
					break;	
				case 1:// Start reading DTC codes.
					fragment.readDtcs();
					break;
			}
		}
	}  	
	/**
	 * Linear search by code value; returns -1 when the code is not yet in dtcList.
	 */
	private int indexOfDtc(int dtc)
	{
		for (int i=0;i<dtcList.size();i++)
		{
			if (dtcList.get(i).index==dtc) return i;
		}
		return -1;
	}

	final void sendCommand(String command)
	{
		pendingCommand=command;
		// The value 1 is the same number this fragment passes to setActionTitle and
		// setActiveFragment.
		callbacks.sendCommand(command,1);
	}


	private  void readDtcs()
	{
		// When not connected, only a toast is shown and the screen is left unchanged.
		if(!callbacks.isConnected())
		{
			callbacks.showToast(getString(R.string.not_connected), Toast.LENGTH_SHORT);
			return;	
		}
		ArrayList<String> readCommands=ecu.getReadDTCs();
		// A null command list counts as unsupported and leaves the same status message.
		if (ecu.isDTCSupported()&&readCommands!=null)
		{
			reading=true;
			statusText.setText(getActivity().getString(R.string.Reading_DTC));
			progressBar.setVisibility(View.VISIBLE);
			// The ECU's code lists are emptied before the read, so the refresh after message 0
			// shows only codes from this read.
			ecu.clearDTCLists();
			if (readMenuItem!=null) readMenuItem.setVisible(false);
			if (clearMenuItem!=null) clearMenuItem.setVisible(false);
			milLamp.setVisibility(View.GONE);
			dtcData.clear();
			adapter.notifyDataSetChanged();
			// An earlier reader is interrupted and dropped before its replacement starts.
			if(readerThread!=null)
			{
				readerThread.interrupt();
				readerThread=null;
			}
			readerThread=new Thread(new DtcReader(this,readCommands));	
			readerThread.start();
		}
		else
		{
			statusText.setText(getActivity().getString(R.string.DTC_not_supported_by_ECU));
		}
	}




	/**
	 * One row per distinct code; each flag records which of the four ECU sets contained it.
	 */
	public class DTCElement{
		int index;
		String description;
		boolean current,history,pending,freeze;
	}

	/** Rebuilds the DTC list from the ECU's current, history, pending and freeze codes*/
	private void refreshDtcList()
	{
		// Example: code 5 appears in the current and freeze sets, so one element is built with
		// current and freeze true. Duplicates inside the current set are skipped by the first
		// loop.
		dtcList.clear();
		statusText.setText(ecu.getDTCString());
		for (int e:ecu.getCurrentDTCs())
		{
			if (indexOfDtc(e)==-1)
			{
				DTCElement element=new DTCElement();
				element.index=e;
				element.description=ecu.getDTCDescription(e);
				element.current=true;
				element.history=false;
				element.pending=false;
				element.freeze=false;
				dtcList.add(element);
			}
		}
		for (int e:ecu.getHistoryDTCs())
		{
			int idx=indexOfDtc(e);
			if (idx!=-1)
			{
				DTCElement element=dtcList.get(idx);
				element.history=true;
				dtcList.set(idx, element);
			}
			else
			{
				DTCElement element=new DTCElement();
				element.index=e;
				element.description=ecu.getDTCDescription(e);
				element.current=false;
				element.history=true;
				element.pending=false;
				element.freeze=false;
				dtcList.add(element);	
			}
		}
		for (int e:ecu.getPendingDTCs())
		{
			int idx=indexOfDtc(e);
			if (idx!=-1)
			{
				DTCElement element=dtcList.get(idx);
				element.pending=true;
				dtcList.set(idx, element);
			}
			else
			{
				DTCElement element=new DTCElement();
				element.index=e;
				element.description=ecu.getDTCDescription(e);
				element.current=false;
				element.history=false;
				element.pending=true;
				element.freeze=false;
				dtcList.add(element);	
			}
		}
		for (int e:ecu.getFreezeDTCs())
		{
			// Zero entries in the freeze set are skipped, so they never produce a row.
			if (e==0) continue;
			int idx=indexOfDtc(e);
			if (idx!=-1)
			{
				DTCElement element=dtcList.get(idx);
				element.freeze=true;
				dtcList.set(idx, element);
			}
			else
			{
				DTCElement element=new DTCElement();
				element.index=e;
				element.description=ecu.getDTCDescription(e);
				element.current=false;
				element.history=false;
				element.pending=false;
				element.freeze=true;
				dtcList.add(element);	
			}
		}
		// Keys match the adapter's from-array. A flag that is false leaves its key out, and
		// SimpleAdapter shows empty text for it. No key is ever set for dtc_group.
		for (DTCElement d:dtcList)
		{
			HashMap<String,String> map=new HashMap<String, String>();
			map.put("dtc_code",ecu.getDTCCode(d.index));
			map.put("dtc_description", d.description);
			if (d.current) map.put("dtc_current",getActivity().getString(R.string.Current));
			if (d.history) map.put("dtc_history",getActivity().getString(R.string.History));
			if (d.pending) map.put("dtc_pending",getActivity().getString(R.string.Pending));
			if (d.freeze) map.put("dtc_freeze",getActivity().getString(R.string.Freeze));
			dtcData.add(map);
			adapter.notifyDataSetChanged();
		}
	}
	public void setResponse(String response)
	{
		// The reply is stored before notify, so a thread woken on lock can read it.
		ecuResponse=response;
		synchronized(lock){
			lock.notify();
		}
	}

	public void showNotConnected()
	{
		if (readMenuItem!=null) readMenuItem.setVisible(false);
		if (clearMenuItem!=null) clearMenuItem.setVisible(false);
		progressBar.setVisibility(View.INVISIBLE);
		milLamp.setVisibility(View.GONE);
		statusText.setText(getActivity().getString(R.string.Not_connected_to_ECU));
		// The reader is stopped because no more replies can arrive once the connection is gone.
		if(readerThread!=null)
		{
			readerThread.interrupt();
			readerThread=null;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast fails fast if the host activity does not provide the callbacks this
			// fragment uses.
			callbacks=(ActivityCallbacks)activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString()+" must implement activityCallbacks");
		}
		((MainActivity)activity).setActionTitle(1);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// With the drawer open, nothing is inflated and the item fields keep their earlier values.
		if(!callbacks.isDrawerOpen()){
			inflater.inflate(R.menu.dtc, menu);
			readMenuItem=menu.findItem(R.id.action_read_dtc);
			clearMenuItem=menu.findItem(R.id.action_clear_dtc);
			// Read and clear stay hidden while disconnected or while a read is in progress.
			if(!callbacks.isEcuConnected() ||reading)
			{
				readMenuItem.setVisible(false);
				clearMenuItem.setVisible(false);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView;
		// The placeholder path returns early, so ecu, the views, the lists and the handler stay
		// null. Index 1 of the actions array matches this fragment's number.
		if (!callbacks.isEcuConnected())
		{
			rootView = inflater.inflate(R.layout.ecu_not_connected, container, false);
			TextView fragmentNameTextView = (TextView) rootView.findViewById(R.id.fragment_name);
			fragmentNameTextView.setText(getActivity().getResources()
					.getStringArray(R.array.actions)[1]);
			return rootView;
		}
		rootView=inflater.inflate(R.layout.dtc_layout,container,false);
		ecu=callbacks.getEcu();
		statusText=(TextView)rootView.findViewById(R.id.dtc_string1);
		progressBar=(ProgressBar)rootView.findViewById(R.id.dtc_progressBar);
		ListView lv=(ListView)rootView.findViewById(R.id.dtc_list);
		dtcData=new ArrayList<HashMap<String,String>>();
		adapter=new SimpleAdapter(getActivity(),dtcData,R.layout.dtc_item,
				new String[]{"dtc_code","dtc_description","dtc_group","dtc_current","dtc_history","dtc_pending","dtc_freeze"},
				new int[]{R.id.dtc_code,R.id.dtc_decription,R.id.dtc_group,R.id.dtc_current,R.id.dtc_history,R.id.dtc_pending,
				R.id.dtc_freeze});
		lv.setAdapter(adapter);
		milLamp=(ImageView)rootView.findViewById(R.id.dtc_mil_lamp);
		dtcList=new ArrayList<DTCElement>();
		callbacks.setActiveFragment(1);
		// The handler is created only after the views, because handleMessage updates them.
		handler=new myHandler(this);

		if(callbacks.isEcuConnected())
		{
			// The ECU's cached codes are reused when they were already read; otherwise a new read
			// starts at once.
			if(ecu.isDTCReaded()) 
			{
				refreshDtcList();
			}
			else 
			{
				readDtcs();
			}
		}
		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing the callbacks and the handler after stopping the reader drops the references to
		// the activity and the handler.
		callbacks=null;
		if(readerThread != null)
		{
			readerThread.interrupt();
			readerThread=null;
		}

		handler=null;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_read_dtc:
				readDtcs();
				return true;
			case R.id.action_clear_dtc:
				// Clearing only shows a toast and sends no command to the ECU.
				callbacks.showToast(getActivity().getString(R.string.Clear_DTC_in_demo), Toast.LENGTH_SHORT);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
