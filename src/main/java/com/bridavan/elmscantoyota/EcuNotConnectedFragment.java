/*
 * Shows a placeholder screen for the entry at index 7 of the actions array. On attach it requires
 * the activity to implement ActivityCallbacks and calls setActionTitle(7). On view creation it
 * labels the screen with actions[7]. It shows a not-connected message when the callbacks report no
 * ECU connection, and otherwise a message that the selected ECU is not supported.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

public class EcuNotConnectedFragment extends Fragment {
	
	private ActivityCallbacks callbacks;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            callbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
		((MainActivity)activity).setActionTitle(7);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.ecu_not_connected, container, false);
		String[] actions = getActivity().getResources().getStringArray(R.array.actions);
		((TextView)v.findViewById(R.id.fragment_name)).setText(actions[7]);
		String message;
		TextView text = (TextView)v.findViewById(R.id.ecu_not_connected);
		if (!callbacks.isEcuConnected())
			message = getActivity().getString(R.string.Not_connected_to_ECU);
		else
			message = getActivity().getString(R.string.Selected_ECU_is_not_supported);
		
		text.setText(message);
		
		return v;
	}
}
