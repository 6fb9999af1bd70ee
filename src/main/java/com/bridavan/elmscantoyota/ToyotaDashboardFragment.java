/*
 * Shows a landscape gauge dashboard fed by live ECU readings. onCreateView configures the gauge
 * from unit settings and callbacks, resolves engine specs with fallbacks and maps parameter roles
 * to ids. It starts an update thread only when the ECU is connected and at least one relevant
 * parameter is enabled. Commands go out through sendCommand, and deliverResponse wakes a waiter on
 * the shared LOCK. Messages with what 0 make myHandler read each parameter, feed the
 * fuel-consumption inputs back into ecu and, once firstRun is false, update the gauge targets and
 * overheat alarm. onDetach stops the thread, drops the gauge and handler and releases the sound
 * pool.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;

public class ToyotaDashboardFragment extends Fragment
{
	/**
	 * Static, so every dashboard instance shares this one monitor; deliverResponse notifies on it.
	 */
	static final Object LOCK = new Object();
	/**
	 * Names of the enabled parameters for the chosen fuel-consumption technique. Together with
	 * extraPidLabels, it decides whether the update thread starts.
	 */
	ArrayList<String> enginePidLabels;
	ArrayList<String> extraPidLabels;

	Gauge gauge;
	private int targetSpeed = 0;
	private int targetCruiseSpeed = 0;
	private int coolantTemp = 0;
	private int rpm = 0;
	private int atfTemp = 0;
	/**
	 * -1 is also the value used whenever the shift reading cannot be parsed.
	 */
	private int shift = -1;
	private boolean lockOn = false;

	/**
	 * While this is true, readings are still parsed and pushed into ecu, but the gauge targets and
	 * the alarm are left unchanged.
	 */
	boolean firstRun = true;

	private double calcLoad = 0.0;
	private double airFlow;
	private double intakeAirTemp;
	private double manifoldPressure;
	private double injectorPulseWidth;

    /**
     * Resolved in onCreateView through ecu.getParameterID with fixed role indices, and then read
     * on every handler pass.
     */
    private int mafParamId;
    private int rpmParamId;
	private int speedParamId;
	private int cruiseSpeedParamId;
	private int loadParamId;
	private int coolantTempParamId;
	private int mapParamId;
	private int intakeAirTempParamId;
	private int atfTempParamId;
	private int injectorPulseParamId;
	private int shiftParamId;
	private int lockParamId;
	private int cruiseControlParamId;

	boolean actionBarShown = true;

	// callbacks
	private ActivityCallbacks callbacks;
	
	private SoundPool soundPool;
	private int alarmSoundId;
	/**
	 * 0 means no alarm is playing; a non-zero value is the stream id returned by soundPool.play.
	 */
	private int alarmStreamId;
	private boolean overheatAlarm = true;

	private Thread updateThread;

	private void bindClickListeners(View v) {
		((LinearLayout)v.findViewById(R.id.gaugesLayout)).setOnClickListener(new ToggleClickListener(this));
	}

	Handler handler;

	ECU ecu;

	/**
	 * Static nested class, so it reaches the fragment only through the explicit reference. Only
	 * messages with what 0 do any work.
	 */
	private static class myHandler extends Handler {
		private ToyotaDashboardFragment dashboard;
		public myHandler(ToyotaDashboardFragment dashboard) {
			this.dashboard = dashboard;
		}
		@Override
		public void handleMessage(Message msg) {
			if (dashboard == null) return;
			if (msg.what == 0) {

				//
				// Process sensors data
				//
				try {
					// Commas become dots so that "12,5" parses as 12.5. Any exception, including a
					// null value from a blank element or unparsable text, falls back to 0.
					dashboard.calcLoad = Float.parseFloat(dashboard.ecu.getElement(dashboard.loadParamId).value.replaceAll(",", "."));
				} catch (Exception e) {
					dashboard.calcLoad = 0.0;
				}
				// Each input is pushed into ecu right away, so getLitersPerHour later in this pass
				// sees the current readings.
				dashboard.ecu.setCalcLoad(dashboard.calcLoad);

				try {
					dashboard.airFlow = Float.parseFloat(dashboard.ecu.getElement(dashboard.mafParamId).value.replaceAll(",", "."));
				} catch (Exception e) {
					dashboard.airFlow = 0.0;
				}
				dashboard.ecu.setMAF(dashboard.airFlow);

				try {
					dashboard.intakeAirTemp = Float.parseFloat(dashboard.ecu.getElement(dashboard.intakeAirTempParamId).value.replaceAll(",", "."));
				} catch (Exception e) {
					dashboard.intakeAirTemp = 0.0;
				}
				dashboard.ecu.setIntakeAirTemp(dashboard.intakeAirTemp);

				try {
					dashboard.manifoldPressure = Float.parseFloat(dashboard.ecu.getElement(dashboard.mapParamId).value.replaceAll(",", "."));
				} catch (Exception e) {
					dashboard.manifoldPressure = 0.0;
				}
				dashboard.ecu.setMAP(dashboard.manifoldPressure);

				try {
					dashboard.injectorPulseWidth = Float.parseFloat(dashboard.ecu.getElement(dashboard.injectorPulseParamId).value.replaceAll(",", "."));
				} catch (Exception e) {
					dashboard.injectorPulseWidth = 0.0;
				}
				dashboard.ecu.setInjectorPulseWidth(dashboard.injectorPulseWidth);

				try {
					// Integer.parseInt rejects decimals, so a value such as "85.0" falls back to
					// 0.
					dashboard.targetSpeed = Integer.parseInt(dashboard.ecu.getElement(dashboard.speedParamId).value);
				} catch (Exception e) {
					dashboard.targetSpeed = 0;
				}

				try {
					dashboard.coolantTemp = Integer.parseInt(dashboard.ecu.getElement(dashboard.coolantTempParamId).value);
				} catch (Exception e) {
					dashboard.coolantTemp = 0;
				}

				try {
					dashboard.rpm = Integer.parseInt(dashboard.ecu.getElement(dashboard.rpmParamId).value);
				} catch (Exception e) {
					dashboard.rpm = 0;
				}
				dashboard.ecu.setRPM(dashboard.rpm);

				try {
					dashboard.atfTemp = Integer.parseInt(dashboard.ecu.getElement(dashboard.atfTempParamId).value);
				} catch (Exception e) {
					dashboard.atfTemp = 0;
				}

				//
				// Update gauges
				//
				if (dashboard.gauge == null) return;

				try {
					dashboard.shift = Integer.parseInt(dashboard.ecu.getElement(dashboard.shiftParamId).value);
				} catch (Exception e) {
					dashboard.shift = -1;
				}

				// The lock flag is true only when the value is exactly "ON"; any other text gives
				// false.
				dashboard.lockOn = dashboard.ecu.getElement(dashboard.lockParamId).value.equals("ON");
				dashboard.gauge.setEnableCruiseControl(dashboard.ecu.getElement(dashboard.cruiseControlParamId).value.equals("ON"));
				try {
					dashboard.targetCruiseSpeed = Integer.parseInt(dashboard.ecu.getElement(dashboard.cruiseSpeedParamId).value);
				} catch (Exception e) {
					dashboard.targetCruiseSpeed = 0;
				}

				if (!dashboard.firstRun) {
					dashboard.gauge.setTargetSpeed(dashboard.targetSpeed);
					dashboard.gauge.setAverage(dashboard.ecu.getLitersPerHour());
					// When cruise control is off, the previous cruise target is left in place.
					if (dashboard.gauge.isEnableCruiseControl())
						dashboard.gauge.setTargetCruiseSpeed(dashboard.targetCruiseSpeed);
					dashboard.gauge.setTargetRPM(dashboard.rpm);
					dashboard.gauge.setTargetCoolantTemp(dashboard.coolantTemp);
					dashboard.gauge.setTargetATFTemp(dashboard.atfTemp);
					dashboard.gauge.setShift(dashboard.shift);
					dashboard.gauge.setLock(dashboard.lockOn);
					if (dashboard.overheatAlarm) {
						// The comparison is strict, so a temperature equal to the red mark does
						// not trigger the alarm.
						if (dashboard.coolantTemp > dashboard.gauge.getRedCoolantTemp() || dashboard.atfTemp > dashboard.gauge.getRedATFTemp()) {
							// A non-zero id marks the alarm as started, so play runs once per
							// overheat: both volumes 1, priority 0, no loop, at 1.5 times normal
							// rate.
							if (dashboard.alarmStreamId == 0) {
								// Start alarm sound
								dashboard.alarmStreamId = dashboard.soundPool.play(dashboard.alarmSoundId, 1, 1, 0, 0, 1.5f);
							}
						} else {
							// The alarm stops only after both temperatures are back at or below
							// their red marks.
							if (dashboard.alarmStreamId != 0) {
								// Stop alarm sound
								dashboard.soundPool.stop(dashboard.alarmStreamId);
								dashboard.alarmStreamId = 0;
							}
						}
					}
				}
			}
		}
	}

	public ToyotaDashboardFragment() {
	}

	/**
	 * Stores the command and sends it with fragment code 7.
	 */
	final void sendCommand (String command) {
		lastCommand = command;
		callbacks.sendCommand(command, 7);	
	}

	String lastCommand;
	String response;

	/**
	 * Interrupts any earlier loop thread before starting a new one, so only the newest thread
	 * started here stays uninterrupted.
	 */
	private void startUpdateThread() {
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}
		updateThread = new Thread(new CommandLoopRunnable(this));
		updateThread.start();
	}

	/**
	 * Stores the reply and then wakes one thread waiting on LOCK. notify must be called while
	 * holding LOCK, or it throws IllegalMonitorStateException.
	 */
	public void deliverResponse(String response) {
		this.response = response;
		synchronized (LOCK) {
			LOCK.notify();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Rethrows the cast failure with the activity name, then calls setActionTitle(7), which
		// also requires a MainActivity.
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
		View v = inflater.inflate(R.layout.toyota_efi_dashboard, container, false);

		// Landscape is forced for as long as the dashboard is shown; onDetach restores sensor
		// orientation.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		gauge = (Gauge)v.findViewById(R.id.Gauge);
        gauge.setAntialias(callbacks.isAntiAlias());

        ecu = callbacks.getEcu();
		// When speed units report 1, the scale becomes 160 over 16 segments, which is 10 per
		// segment.
		if (ecu.getSpeedUnits() == 1) {
			gauge.setMaxSpeedScale(160);
			gauge.setMaxSpeed(160);
			gauge.setSpeedSegments(16);
			gauge.setSpeedScaleSegments(16);
		}

		gauge.setSpeedUnit(ecu.getSpeedUnits());
		gauge.setVolumeUnits(ecu.getVolumeUnits());
		gauge.setFuelEconomyUnits(ecu.getFuelEconomyUnits());

		// When temperature units report 1, both temperature gauges span 100 to 280 with the red
		// mark at 230.
		if (ecu.getTemperatureUnits() == 1) {
			gauge.setMaxCoolantTemp(280);
			gauge.setMinCoolantTemp(100);
			gauge.setRedCoolantTemp(230);
			gauge.setMaxATFTemp(280);
			gauge.setMinATFTemp(100);
			gauge.setRedATFTemp(230);
		}

		//
		// Turn on/off alarm
		//
		overheatAlarm = callbacks.isOverheatAlarmEnabled();
		
		//
		// Setup rpm limit
		//
		gauge.setMaxRPM(callbacks.getMaxRpm());
		gauge.setMaxRPMScale(callbacks.getMaxRpm());
		// One segment per 1000 rpm, e.g. a getMaxRpm of 7000 gives 7 segments; integer
		// division drops any remainder.
		gauge.setRPMSegments((callbacks.getMaxRpm()/1000));
		gauge.setRPMScaleSegments((callbacks.getMaxRpm()/1000));
		gauge.setRedZone(callbacks.getRedZone());
			
		// Up to 10 simultaneous streams on the music stream. The loaded sound id is what the
		// handler plays on overheat.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		alarmSoundId = soundPool.load(getActivity(), R.raw.alarm, 1);

		bindClickListeners(v);

		// Started on every view creation, before handler is assigned.
		new Thread(new DelayedUpdateRunnable(this)).start();
		
		handler = new myHandler(this);

		//
		// Get engine specs
		//
        double engineDisplacement, engineCylinders, injectionPerRev,
                stoichiometricFactor, engineLoadCoefficient, volumetricEfficiency, injectorPerformance;

        engineDisplacement = ecu.getEngineDisplacement();
        engineCylinders = ecu.getEngineCylindersCount();
        // Displacement comes first from the ECU, then from the settings, and finally defaults to
        // 1500.0.
        if (engineDisplacement == 0.0)
        	engineDisplacement = callbacks.getEngineDisplacement();
        if (engineDisplacement == 0.0)
        	engineDisplacement = 1500.0;
        ecu.setEngineDisplacement(engineDisplacement);
        // Cylinders follow the same chain as displacement: ECU, then settings, then a default of
        // 4.
        if (engineCylinders == 0.0)
        	engineCylinders = callbacks.getCylinderCount();
        if (engineCylinders == 0.0)
        	engineCylinders = 4.0;
        ecu.setCylindersCount(engineCylinders);
        // The remaining specs come only from settings, and a value of 0 selects the literal
        // default.
        injectionPerRev = callbacks.getInjectionsPerRevolution();
        if (injectionPerRev == 0.0)
        	injectionPerRev = 1.0;
        ecu.setInjectionPerRevolution(injectionPerRev);
        injectorPerformance = callbacks.getInjectorPerformance();
        if (injectorPerformance == 0.0)
        	injectorPerformance = 134.23f;
        ecu.setInjectorPerformance(injectorPerformance);
        engineLoadCoefficient = callbacks.getLoadCoefficient();
        if (engineLoadCoefficient == 0.0)
        	engineLoadCoefficient = 1.0;
        ecu.setEngineLoadCoefficient(engineLoadCoefficient);
        volumetricEfficiency = callbacks.getVolumetricEfficiency();
        if (volumetricEfficiency == 0.0)
        	volumetricEfficiency = 95.0f;
        ecu.setVolumetricEfficiency(volumetricEfficiency);
        stoichiometricFactor = callbacks.getStoichiometricFactor();
        if (stoichiometricFactor == 0.0)
        	stoichiometricFactor = 14.7f;
        ecu.setStoichiometricFactor(stoichiometricFactor);

        enginePidLabels = new ArrayList<String>();
        extraPidLabels = new ArrayList<String>();

        // Role indices run 0 to 12, and each id below is passed to getElement on every handler
        // pass.
        mafParamId = ecu.getParameterID(2);
        rpmParamId = ecu.getParameterID(0);
		speedParamId = ecu.getParameterID(1);
		cruiseSpeedParamId = ecu.getParameterID(7);
		loadParamId = ecu.getParameterID(5);
		coolantTempParamId = ecu.getParameterID(9);
		mapParamId = ecu.getParameterID(3);
		intakeAirTempParamId = ecu.getParameterID(4);
		atfTempParamId = ecu.getParameterID(10);
		injectorPulseParamId = ecu.getParameterID(6);
		shiftParamId = ecu.getParameterID(11);
		lockParamId = ecu.getParameterID(12);
		cruiseControlParamId = ecu.getParameterID(8);
		int technique = callbacks.getFuelConsumptionType();
		ecu.setFuelConsumptionTechnique(technique);
        int[] fuelConsumptionParamIds;
		// Technique 0 uses MAF, 1 uses MAP with intake air temp, 2 uses load, and 3 uses injector
		// pulse width. Any other value behaves like 2. Each set also includes rpm, speed, cruise
		// speed and shift.
		switch (technique) {
			case 0:
				fuelConsumptionParamIds = new int[] {mafParamId, rpmParamId,  speedParamId, cruiseSpeedParamId, shiftParamId};
				break;
			case 1:
                fuelConsumptionParamIds = new int[] {mapParamId, intakeAirTempParamId, rpmParamId,  speedParamId, cruiseSpeedParamId, shiftParamId};
				break;
			case 2:
                fuelConsumptionParamIds = new int[] {loadParamId, rpmParamId,  speedParamId, cruiseSpeedParamId, shiftParamId};
				break;
			case 3:
                fuelConsumptionParamIds = new int[] {injectorPulseParamId, rpmParamId,  speedParamId, cruiseSpeedParamId, shiftParamId};
				break;
			default:
                fuelConsumptionParamIds = new int[] {loadParamId, rpmParamId,  speedParamId, cruiseSpeedParamId, shiftParamId};
				break;
		}

		int[] extraParamIds = new int[]{coolantTempParamId, atfTempParamId};

		ECU.ECUElement element;
		// Only enabled parameters are labelled. For example, technique 1 with only MAP and rpm
		// enabled gives two engine labels.
		for (int parameterId : fuelConsumptionParamIds) {
			element = ecu.getElement(parameterId);
			if (element != null && element.enabled)
				enginePidLabels.add(element.name);
		}

		for (int parameterId : extraParamIds) {
			element = ecu.getElement(parameterId);
			if (element != null && element.enabled)
				extraPidLabels.add(element.name);
		}

		// With no connection, or no enabled parameter in either group, no update thread starts and
		// the gauges keep their initial values.
		if (callbacks.isEcuConnected() && (enginePidLabels.size() > 0 || extraPidLabels.size() > 0))
			startUpdateThread();

		callbacks.setActiveFragment(7);
		
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing these makes any handler message still queued return before touching the gauge.
		callbacks = null;
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}
		handler = null;
		gauge = null;
		// The pool made in onCreateView holds native audio resources until released.
		if (soundPool != null)
			soundPool.release();
		// Undoes the landscape lock that onCreateView set.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
