/*
 * Shows live fuel use, speed, engine speed, coolant temperature, two resettable trip and average
 * counters, and a persistent odometer, all read from an ECU object the host activity supplies.
 * onCreateView restores the saved counters, fills in engine settings, picks the parameters to poll
 * for the chosen fuel-consumption method, and starts a background ObdPollingLoop thread when the
 * ECU is connected. A message with what == 0 on the nested handler reads the latest element
 * values, integrates fuel and distance over the time since the last update, refreshes the views,
 * saves the counters and drives the overheat alarm. Messages 1 to 8 hide or show individual value
 * views. deliverResponse hands a reply string to a thread waiting on the shared lock, and onDetach
 * saves state and stops the thread, handler and sound pool.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;

public class FuelConsumptionFragment extends Fragment {

    /**
     * Set to a myHandler in onCreateView and nulled in onDetach, so it only exists while the
     * fragment is attached.
     */
    Handler handler;
    String lastCommand;
    private TextView lphValue, l100kmValue, odometerValue, l100kmAverageAValue, l100kmAverageBValue,
            tripAValue, tripBValue, consumedAValue, consumedBValue;
    private TextView speedValue, engineSpeedValue, coolantTempValue, lphLabel, l100kmLabel, speedLabel,
            l100kmAverageALabel, l100kmAverageBLabel, tripALabel, tripBLabel, consumedALabel, consumedBLabel, odometerLabel, coolantTempLabel;
    /**
     * Volatile so the flags can be read and written from a thread other than the UI thread.
     */
    volatile boolean averageABlinking = false, averageBBlinking = false, tripABlinking = false, tripBBlinking = false;
    /**
     * Read from the host's overheat setting in onCreateView; when false the handler leaves the
     * alarm untouched after each update.
     */
    private boolean alarmEnabled = true;
    ArrayList<String> parameterNames, secondaryParameterNames;
    /**
     * alarmStreamId is nonzero only while an alarm is playing; the handler uses zero to mean no
     * alarm is sounding.
     */
    private int alarmSoundId, alarmStreamId;

    ECU ecu;
    private Thread updateThread;

    /**
     * ECU parameter ids looked up once in onCreateView and used to fetch element values on every
     * update.
     */
    private int mapId, mafId, calcLoadId, coolantTempId, speedId, rpmId, intakeAirTempId, injectorPulseWidthId;
    private double rpm, speed, coolantTemp;

    /**
     * Wall-clock time of the previous update; the gap to now is the interval that fuel and
     * distance are integrated over.
     */
    private long lastUpdateMillis;
    private SoundPool soundPool;
    /**
     * Static, so every instance of this fragment waits and notifies on the same monitor.
     */
    static final Object lock = new Object();
    /**
     * Last reply passed to deliverResponse, written before the lock is notified so the woken
     * thread can read it.
     */
    String response;

    private SharedPreferences mSharedPreferences;
    /**
     * Running means of instant l/100km for counters A and B; each is paired with a sample count
     * below so a new sample can be folded in without keeping history.
     */
    double avgConsumptionA = 0.0d, avgConsumptionB = 0.0d;
    long avgCountA = 0l, avgCountB = 0l;
    /**
     * Running means of instant km/l, with their own counts because samples are only added while
     * fuel flow is nonzero.
     */
    double avgKmlA = 0.0d, avgKmlB = 0.0d;
    long avgKmlCountA = 0l, avgKmlCountB = 0l;
    /**
     * Trip distances in km, integrated from km/h speed times hours.
     */
    double tripA = 0.0d, tripB = 0.0d;
    /**
     * Fuel used in liters, integrated from liters per hour times hours.
     */
    double consumedTotalA = 0.0d, consumedTotalB = 0.0d;
    private double litersPerHour, instantL100km, instantKml;
    private double odometer = 0.0;

    /**
     * Static nested class holding an explicit fragment reference, so the handler does not capture
     * the fragment implicitly.
     */
    private static class myHandler extends Handler {
        private FuelConsumptionFragment m_frag;

        public myHandler(FuelConsumptionFragment m_frag) {
            this.m_frag = m_frag;
        }

        @Override
        public void handleMessage(Message msg) {
            if (m_frag != null) {// always do a null check
                switch (msg.what) {
                    case 0:
                        double val = 0.0d, p;
                        // Commas become periods so a value formatted with a comma decimal
                        // separator still parses; any missing element or bad string falls back to
                        // 0.
                        try {
                            p = Float.parseFloat(m_frag.ecu.getElement(m_frag.calcLoadId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            p = 0;
                        }
                        m_frag.ecu.setCalcLoad(p);
                        //mass air flow
                        try {
                            p = Float.parseFloat(m_frag.ecu.getElement(m_frag.mafId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            p = 0;
                        }
                        m_frag.ecu.setMAF(p);
                        //intake air temperature
                        try {
                            p = Float.parseFloat(m_frag.ecu.getElement(m_frag.intakeAirTempId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            p = 0;
                        }
                        m_frag.ecu.setIntakeAirTemp(p);
                        //intake manifold pressure
                        try {
                            p = Float.parseFloat(m_frag.ecu.getElement(m_frag.mapId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            p = 0;
                        }
                        m_frag.ecu.setMAP(p);
                        //injector pulse width
                        try {
                            p = Float.parseFloat(m_frag.ecu.getElement(m_frag.injectorPulseWidthId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            p = 0;
                        }
                        m_frag.ecu.setInjectorPulseWidth(p);
                        //speed
                        try {
                            // Speed, coolant temperature and rpm are parsed as integers, so a
                            // string with a decimal part throws and gives 0.
                            val = Integer.parseInt(m_frag.ecu.getElement(m_frag.speedId).value);
                        } catch (Exception e) {
                            val = 0;
                        }
                        m_frag.speed = val;
                        //speed in km/h
                        double speedKmh = val;
                        if (m_frag.ecu.getSpeedUnits() == 1) {
                            speedKmh *= 1.609d;
                        }
                        //coolant temp
                        try {
                            val = Integer.parseInt(m_frag.ecu.getElement(m_frag.coolantTempId).value);
                        } catch (Exception e) {
                            val = 0;
                        }
                        m_frag.coolantTemp = val;
                        //engine rpm
                        try {
                            val = Integer.parseInt(m_frag.ecu.getElement(m_frag.rpmId).value);
                        } catch (Exception e) {
                            val = 0;
                        }
                        m_frag.rpm = val;
                        m_frag.ecu.setRPM(val);
                        long millis = System.currentTimeMillis();
                        long delta = millis - m_frag.lastUpdateMillis;//get millis between updates
                        // The factor is 1/3,600,000, turning milliseconds into hours; a 1000 ms
                        // gap gives dt of about 0.000278 h.
                        double dt = delta * 2.7777777777777777777777777777778E-7d;//millis to hours

                        //update consumed
                        m_frag.litersPerHour = m_frag.ecu.getLitersPerHour();

                        // Both counters get the same increment; at 6 L/h over 1000 ms each grows
                        // by about 0.00167 L.
                        m_frag.consumedTotalA += m_frag.litersPerHour * dt;
                        m_frag.consumedTotalB += m_frag.litersPerHour * dt;

                        //calculate values
                        if (speedKmh != 0) {
                            m_frag.instantL100km = m_frag.litersPerHour * 100d / speedKmh;//l/100km
                            // Incremental mean: an average of 8 over 3 samples plus a new 12 gives
                            // (8*3 + 12) / 4 = 9, after which the count becomes 4.
                            m_frag.avgConsumptionA = (m_frag.avgConsumptionA * m_frag.avgCountA + m_frag.instantL100km) / (m_frag.avgCountA + 1f);
                            m_frag.avgCountA += 1l;
                            m_frag.avgConsumptionB = (m_frag.avgConsumptionB * m_frag.avgCountB + m_frag.instantL100km) / (m_frag.avgCountB + 1f);
                            m_frag.avgCountB += 1l;
                        }

                        // Skipped when fuel flow is zero, so km/l is never divided by zero and
                        // those samples are not counted.
                        if (m_frag.litersPerHour != 0d) {
                            m_frag.instantKml = speedKmh / m_frag.litersPerHour;//km/l
                            m_frag.avgKmlA = (m_frag.avgKmlA * m_frag.avgKmlCountA + m_frag.instantKml) / (m_frag.avgKmlCountA + 1f);
                            m_frag.avgKmlCountA += 1l;
                            m_frag.avgKmlB = (m_frag.avgKmlB * m_frag.avgKmlCountB + m_frag.instantKml) / (m_frag.avgKmlCountB + 1f);
                            m_frag.avgKmlCountB += 1l;
                        }

                        //calculate trip
                        m_frag.tripA += speedKmh * dt;
                        m_frag.tripB += speedKmh * dt;
                        m_frag.odometer += speedKmh * dt;

                        // The views are refreshed and the counters saved before lastUpdateMillis
                        // moves on, so every update is persisted.
                        m_frag.refreshValues();
                        m_frag.saveConsumptionState();
                        m_frag.lastUpdateMillis = millis;

                        //high temperature alarm
                        if (!m_frag.alarmEnabled) {
                            break;
                        }
                        // Fahrenheit is converted to Celsius and truncated before comparing with
                        // 110: 230 °F and 231 °F give 110 and do not alarm, 232 °F gives 111 and
                        // does.
                        if ((int) (m_frag.ecu.getTemperatureUnits() == 1 ? (m_frag.coolantTemp - 32) / 1.8 : m_frag.coolantTemp) > 110) {
                            // A nonzero stream id means the alarm is already playing, so it is not
                            // started again on every update.
                            if (m_frag.alarmStreamId != 0) {
                                break;
                            }
                            // Plays once at rate 1.5 with no looping; the returned stream id marks
                            // the alarm as active.
                            m_frag.alarmStreamId = m_frag.soundPool.play(m_frag.alarmSoundId, 1f, 1f, 0, 0, 1.5f);
                            break;
                        }
                        // Below the limit, a playing alarm is stopped and its id cleared so a
                        // later overheat can start it again.
                        if (m_frag.alarmStreamId == 0) {
                            break;
                        }
                        m_frag.soundPool.stop(m_frag.alarmStreamId);
                        m_frag.alarmStreamId = 0;
                        break;
                    case 1:
                        m_frag.l100kmAverageAValue.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        m_frag.l100kmAverageAValue.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        m_frag.l100kmAverageBValue.setVisibility(View.INVISIBLE);
                        break;
                    case 4:
                        m_frag.l100kmAverageBValue.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        m_frag.tripAValue.setVisibility(View.INVISIBLE);
                        m_frag.consumedAValue.setVisibility(View.INVISIBLE);
                        break;
                    case 6:
                        m_frag.tripAValue.setVisibility(View.VISIBLE);
                        m_frag.consumedAValue.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        m_frag.tripBValue.setVisibility(View.INVISIBLE);
                        m_frag.consumedBValue.setVisibility(View.INVISIBLE);

                        break;
                    case 8:
                        m_frag.tripBValue.setVisibility(View.VISIBLE);
                        m_frag.consumedBValue.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Values are capped at 999 and given fewer decimals as they grow: 5.678 gives "5.68", 45.67
     * gives "45.7" and 1234 gives "999".
     */
    private String formatValue(double d) {
        d = Math.min(d, 999.0d);
        if (d < 10.0) return String.format("%.2f", d);
        if (d < 100.0) return String.format("%.1f", d);
        return Integer.toString((int) d);
    }

    /**
     * Mode 0 shows only the running average, mode 1 only the trip-based average, and any other
     * value shows both separated by a slash.
     */
    private String combineValues(String average, String tripAverage, int mode) {
        switch (mode) {
            case 0:
                return average;
            case 1:
                return tripAverage;
            default:
                //both: running average / trip average
                return average + " / " + tripAverage;
        }
    }


    /**
     * Looks up every value and label view in the given tree; it must run before refreshValues or
     * refreshLabels, which write to these fields.
     */
    private void bindViews(View v) {
        lphValue = (TextView) v.findViewById(R.id.fuel_consumption_lph_value);
        l100kmValue = (TextView) v.findViewById(R.id.fuel_consumption_l100km_value);
        l100kmAverageAValue = (TextView) v.findViewById(R.id.fuel_consumption_l100kmaverage_a_value);
        l100kmAverageBValue = (TextView) v.findViewById(R.id.fuel_consumption_l100kmaverage_b_value);

        speedValue = (TextView) v.findViewById(R.id.fuel_consumption_speed_value);
        tripAValue = (TextView) v.findViewById(R.id.fuel_consumption_trip_a_value);
        tripBValue = (TextView) v.findViewById(R.id.fuel_consumption_trip_b_value);
        consumedAValue = (TextView) v.findViewById(R.id.fuel_consumption_consumed_a_value);
        consumedBValue = (TextView) v.findViewById(R.id.fuel_consumption_consumed_b_value);
        engineSpeedValue = (TextView) v.findViewById(R.id.fuel_consumption_engine_speed_value);
        coolantTempValue = (TextView) v.findViewById(R.id.fuel_consumption_coolant_temp_value);
        odometerValue = (TextView) v.findViewById(R.id.fuel_consumption_odometer_value);

        lphLabel = (TextView) v.findViewById(R.id.fuel_consumption_lph_label);
        l100kmLabel = (TextView) v.findViewById(R.id.fuel_consumption_l100km_label);
        l100kmAverageALabel = (TextView) v.findViewById(R.id.fuel_consumption_l100kmaverage_a_label);
        l100kmAverageBLabel = (TextView) v.findViewById(R.id.fuel_consumption_l100kmaverage_b_label);
        consumedALabel = (TextView) v.findViewById(R.id.fuel_consumption_consumed_a_label);
        consumedBLabel = (TextView) v.findViewById(R.id.fuel_consumption_consumed_b_label);
        speedLabel = (TextView) v.findViewById(R.id.fuel_consumption_speed_label);
        tripALabel = (TextView) v.findViewById(R.id.fuel_consumption_trip_a_label);
        tripBLabel = (TextView) v.findViewById(R.id.fuel_consumption_trip_b_label);
        odometerLabel = (TextView) v.findViewById(R.id.fuel_consumption_odometer_label);
        coolantTempLabel = (TextView) v.findViewById(R.id.fuel_consumption_coolant_temp_label);

        // Each backing view gets a long-click listener built with this fragment, so the listener
        // can reach the counters it acts on.
        v.findViewById(R.id.fuel_consumption_l100kmaverage_a_back).setOnLongClickListener(new ResetAverageALongClick(this));
        v.findViewById(R.id.fuel_consumption_l100kmaverage_b_back).setOnLongClickListener(new ResetAverageBLongClick(this));
        v.findViewById(R.id.fuel_consumption_trip_a_back).setOnLongClickListener(new ResetTripALongClick(this));
        v.findViewById(R.id.fuel_consumption_trip_b_back).setOnLongClickListener(new ResetTripBLongClick(this));
        v.findViewById(R.id.fuel_consumption_consumed_a_back).setOnLongClickListener(new ResetConsumedALongClick(this));
        v.findViewById(R.id.fuel_consumption_consumed_b_back).setOnLongClickListener(new ResetConsumedBLongClick(this));
    }

    /**
     * Each key is written through its own editor and apply call; doubles are stored as floats, so
     * the saved values keep only float precision.
     */
    private void saveConsumptionState() {
        mSharedPreferences.edit().putFloat("consumption_average_a", (float) avgConsumptionA).apply();
        mSharedPreferences.edit().putLong("consumption_average_a_count", avgCountA).apply();
        mSharedPreferences.edit().putFloat("consumption_average_b", (float) avgConsumptionB).apply();
        mSharedPreferences.edit().putLong("consumption_average_b_count", avgCountB).apply();

        mSharedPreferences.edit().putFloat("consumption_average_a_kml", (float) avgKmlA).apply();
        mSharedPreferences.edit().putLong("consumption_average_a_kml_count", avgKmlCountA).apply();
        mSharedPreferences.edit().putFloat("consumption_average_b_kml", (float) avgKmlB).apply();
        mSharedPreferences.edit().putLong("consumption_average_b_kml_count", avgKmlCountB).apply();

        mSharedPreferences.edit().putFloat("trip_a", (float) tripA).apply();
        mSharedPreferences.edit().putFloat("trip_b", (float) tripB).apply();

        mSharedPreferences.edit().putFloat("consumed_total_a", (float) consumedTotalA).apply();
        mSharedPreferences.edit().putFloat("consumed_total_b", (float) consumedTotalB).apply();

        mSharedPreferences.edit().putFloat("odometer", (float) odometer).apply();
    }

    /**
     * Records the command before passing it to the host with this fragment's id 6.
     */
    final void sendCommand(String command) {
        lastCommand = command;
        activityCallbacks.sendCommand(command, 6);
    }

    /**
     * Any previous polling thread is interrupted and dropped before a new one is started, so only
     * the latest thread is referenced.
     */
    private void startUpdates() {
        if (updateThread != null) {
            updateThread.interrupt();
            updateThread = null;
        }
        updateThread = new Thread(new ObdPollingLoop(this));
        updateThread.start();
    }

    /**
     * Every volume, economy and distance figure is held internally in liters and km, and the unit
     * settings are applied only here when formatting.
     */
    private void refreshValues() {
        double f;
        // Speed, coolant temperature and rpm are shown as read, in whatever units the ECU reports,
        // with decimals truncated.
        speedValue.setText(Integer.toString((int) speed));
        coolantTempValue.setText(Integer.toString((int) coolantTemp));
        engineSpeedValue.setText(Integer.toString((int) rpm));

        //consumed A
        if (ecu.getVolumeUnits() == 1) {
            f = consumedTotalA / 3.785;
        } else {
            if (ecu.getVolumeUnits() == 2) {
                f = consumedTotalA / 4.546;
            } else {
                f = consumedTotalA;
            }
        }
        consumedAValue.setText(String.format("%.4f", f));

        //consumed B
        if (ecu.getVolumeUnits() == 1) {
            f = consumedTotalB / 3.785;
        } else {
            if (ecu.getVolumeUnits() == 2) {
                f = consumedTotalB / 4.546;
            } else {
                f = consumedTotalB;
            }
        }
        consumedBValue.setText(String.format("%.4f", f));

        //consumption per hour
        switch (ecu.getVolumeUnits()) {
            case 0:
                lphValue.setText(formatValue(litersPerHour));
                break;
            case 1:
                //gallons per hour
                f = litersPerHour / 3.785;
                lphValue.setText(formatValue(f));
                break;
            case 2:
                //imperial gallons per hour
                f = litersPerHour / 4.546;
                lphValue.setText(formatValue(f));
                break;
        }

        // getFuelConsumptionAverage selects which average texts combineValues shows.
        int combinedMode = activityCallbacks.getFuelConsumptionAverage();

        String tripText;
        switch (ecu.getFuelEconomyUnits()) {
            case 0:
                // Tests raw speed, which is zero exactly when the km/h speed used to compute
                // instantL100km was zero.
                if (speed != 0d) {
                    l100kmValue.setText(formatValue(instantL100km));
                } else {
                    l100kmValue.setText("∞");
                }

                // Trip-based average is total fuel per 100 km: 3 L over 50 km gives 100 / 50 * 3 =
                // 6.00; with no distance yet it shows infinity.
                tripText = tripA > 0 ? formatValue((100d / tripA) * consumedTotalA) : "∞";
                l100kmAverageAValue.setText(combineValues(formatValue(avgConsumptionA), tripText, combinedMode));


                tripText = tripB > 0 ? formatValue((100d / tripB) * consumedTotalB) : "∞";
                l100kmAverageBValue.setText(combineValues(formatValue(avgConsumptionB), tripText, combinedMode));
                break;
            case 1:
                //mpg
                if (litersPerHour != 0d) {
                    // km/l becomes miles per gallon by multiplying by liters per gallon and
                    // dividing by km per mile, e.g. 10 km/l gives about 23.5 mpg.
                    f = (instantKml * 3.785) / 1.609;
                    l100kmValue.setText(formatValue(f));
                } else {
                    l100kmValue.setText("∞");
                }

                // Trip miles over trip gallons: 80 km on 5 L gives 49.72 / 1.321, about 37.6 mpg;
                // with no fuel used it shows infinity.
                tripText = consumedTotalA > 0 ? formatValue((tripA / 1.609) / (consumedTotalA / 3.785)) : "∞";
                l100kmAverageAValue.setText(combineValues(formatValue((avgKmlA * 3.785) / 1.609), tripText, combinedMode));

                tripText = consumedTotalB > 0 ? formatValue((tripB / 1.609) / (consumedTotalB / 3.785)) : "∞";
                l100kmAverageBValue.setText(combineValues(formatValue((avgKmlB * 3.785) / 1.609), tripText, combinedMode));
                break;
            case 2:
                //mpg imperial
                if (litersPerHour != 0d) {
                    // Same conversion as the US case but with the imperial gallon, so 10 km/l
                    // gives about 28.3 mpg.
                    f = (instantKml * 4.546) / 1.609;
                    l100kmValue.setText(formatValue(f));
                } else {
                    l100kmValue.setText("∞");
                }

                tripText = consumedTotalA > 0 ? formatValue((tripA / 1.609) / (consumedTotalA / 4.546)) : "∞";
                l100kmAverageAValue.setText(combineValues(formatValue((avgKmlA * 4.546) / 1.609), tripText, combinedMode));

                tripText = consumedTotalB > 0 ? formatValue((tripB / 1.609) / (consumedTotalB / 4.546)) : "∞";
                l100kmAverageBValue.setText(combineValues(formatValue((avgKmlB * 4.546) / 1.609), tripText, combinedMode));
                break;
            case 3:
                //km/l
                if (litersPerHour != 0d) {
                    l100kmValue.setText(formatValue(instantKml));
                } else {
                    l100kmValue.setText("∞");
                }

                // With km/l the trip average is plain distance over fuel, and the running average
                // needs no conversion.
                tripText = consumedTotalA > 0 ? formatValue(tripA / consumedTotalA) : "∞";
                l100kmAverageAValue.setText(combineValues(formatValue(avgKmlA), tripText, combinedMode));

                tripText = consumedTotalB > 0 ? formatValue(tripB / consumedTotalB) : "∞";
                l100kmAverageBValue.setText(combineValues(formatValue(avgKmlB), tripText, combinedMode));
                break;
        }

        //trip + odometer
        if (ecu.getDistanceUnits() == 0) {
            tripAValue.setText(String.format("%.1f", tripA));
            tripBValue.setText(String.format("%.1f", tripB));
            // The odometer is truncated to whole units while trips keep one decimal.
            odometerValue.setText(String.format("%d", (int) odometer));
        } else {
            if (ecu.getDistanceUnits() != 1) {
                return;
            }
            tripAValue.setText(String.format("%.1f", tripA / 1.609));
            tripBValue.setText(String.format("%.1f", tripB / 1.609));
            odometerValue.setText(String.format("%d", (int) (odometer / 1.609)));
        }
    }


    /**
     * Picks label strings to match the same unit settings refreshValues converts with; an unknown
     * value in any switch leaves that label as it was.
     */
    private void refreshLabels() {
        switch (ecu.getVolumeUnits()) {
            case 0:
                lphLabel.setText(getString(R.string.Consumption_lh));
                consumedALabel.setText(getString(R.string.Fuel_consumed_a));
                consumedBLabel.setText(getString(R.string.Fuel_consumed_b));
                break;
            case 1:
            case 2:
                lphLabel.setText(getString(R.string.Consumption_gh));
                consumedALabel.setText(getString(R.string.Fuel_consumed_a_g));
                consumedBLabel.setText(getString(R.string.Fuel_consumed_b_g));
                break;
        }
        switch (ecu.getFuelEconomyUnits()) {
            case 0:
                l100kmLabel.setText(getString(R.string.Instant_consumption_l100));
                l100kmAverageALabel.setText(getString(R.string.Average_consumption_a_l100));
                l100kmAverageBLabel.setText(getString(R.string.Average_consumption_b_l100));
                break;
            case 1:
            case 2:
                l100kmLabel.setText(getString(R.string.Instant_economy_mpg));
                l100kmAverageALabel.setText(getString(R.string.Average_economy_a_mpg));
                l100kmAverageBLabel.setText(getString(R.string.Average_economy_b_mpg));
                break;
            case 3:
                l100kmLabel.setText(getString(R.string.Instant_economy_kml));
                l100kmAverageALabel.setText(getString(R.string.Average_economy_a_kml));
                l100kmAverageBLabel.setText(getString(R.string.Average_economy_b_kml));
                break;
        }
        switch (ecu.getSpeedUnits()) {
            case 0:
                speedLabel.setText(getString(R.string.Vehicle_speed_kmh));
                break;
            case 1:
                speedLabel.setText(getString(R.string.Vehicle_speed_mph));
                break;
        }
        switch (ecu.getDistanceUnits()) {
            case 0:
                tripALabel.setText(getString(R.string.Trip_a_km));
                tripBLabel.setText(getString(R.string.Trip_b_km));
                odometerLabel.setText(getString(R.string.Odometer));
                break;
            case 1:
                tripALabel.setText(getString(R.string.Trip_a_miles));
                tripBLabel.setText(getString(R.string.Trip_b_miles));
                odometerLabel.setText(getString(R.string.Odometer_miles));
                break;
        }
        switch (ecu.getTemperatureUnits()) {
            case 0:
                coolantTempLabel.setText(getString(R.string.Coolant_temp_c));
                return;
            case 1:
                coolantTempLabel.setText(getString(R.string.Coolant_temp_f));
                return;
            default:
                return;
        }
    }

    /**
     * Pairs with a thread that waits on the static lock; the notify must happen while holding the
     * lock or it throws.
     */
    public void deliverResponse(String message) {
        response = message;
        synchronized (lock) {
            lock.notify();//wake the waiting thread
        }
    }


    /**
     * Fails fast with a message if the host activity does not implement ActivityCallbacks, then
     * casts it to MainActivity to set the title.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityCallbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
        ((MainActivity) activity).setActionTitle(6);
    }

    /**
     * Inflates a fresh layout without a parent, rebinds the fields to it and fills it before
     * swapping it into the existing root, so text follows the reapplied language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        activityCallbacks.applyLanguage();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fuel_consumption_layout, null);
        ViewGroup layout = (ViewGroup) getView();
        layout.removeAllViews();
        bindViews(view);
        refreshLabels();
        refreshValues();
        layout.addView(view);
    }

    /**
     * Fragment id 6 is reported to the host here and passed with every command sent from this
     * fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fuel_consumption_layout, container, false);
        activityCallbacks.setActiveFragment(6);
        bindViews(v);

        // A pool of up to 10 streams on the music stream; the alarm sample is loaded once here and
        // played from the handler.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        alarmSoundId = soundPool.load(getActivity(), R.raw.alarm, 1);


        // The high-temperature alarm is enabled only when isOverheatAlarmEnabled returns true.
        alarmEnabled = activityCallbacks.isOverheatAlarmEnabled();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each saved counter is restored on its own so one unreadable key resets only that value
        // to zero.
        try {
            avgConsumptionA = mSharedPreferences.getFloat("consumption_average_a", 0f);
        } catch (Exception e) {
            avgConsumptionA = 0d;
        }
        try {
            avgCountA = mSharedPreferences.getLong("consumption_average_a_count", 0l);
        } catch (Exception e) {
            avgCountA = 0l;
        }
        try {
            avgConsumptionB = mSharedPreferences.getFloat("consumption_average_b", 0f);
        } catch (Exception e) {
            avgConsumptionB = 0d;
        }
        try {
            avgCountB = mSharedPreferences.getLong("consumption_average_b_count", 0l);
        } catch (Exception e) {
            avgCountB = 0l;
        }
        try {
            avgKmlA = mSharedPreferences.getFloat("consumption_average_a_kml", 0f);
        } catch (Exception e) {
            avgKmlA = 0d;
        }
        try {
            avgKmlCountA = mSharedPreferences.getLong("consumption_average_a_kml_count", 0l);
        } catch (Exception e) {
            avgKmlCountA = 0l;
        }
        try {
            avgKmlB = mSharedPreferences.getFloat("consumption_average_b_kml", 0f);
        } catch (Exception e) {
            avgKmlB = 0d;
        }
        try {
            avgKmlCountB = mSharedPreferences.getLong("consumption_average_b_kml_count", 0l);
        } catch (Exception e) {
            avgKmlCountB = 0l;
        }
        try {
            tripA = mSharedPreferences.getFloat("trip_a", 0f);
        } catch (Exception e) {
            tripA = 0d;
        }
        try {
            tripB = mSharedPreferences.getFloat("trip_b", 0f);
        } catch (Exception e) {
            tripB = 0d;
        }
        try {
            consumedTotalA = mSharedPreferences.getFloat("consumed_total_a", 0.0f);
        } catch (Exception e) {
            consumedTotalA = 0d;
        }
        try {
            consumedTotalB = mSharedPreferences.getFloat("consumed_total_b", 0.0f);
        } catch (Exception e) {
            consumedTotalB = 0.0;
        }
        try {
            odometer = mSharedPreferences.getFloat("odometer", 0.0f);
        } catch (Exception e) {
            odometer = 0d;
        }


        // Displacement and cylinder count come from the ECU first, then from the host, then from
        // fixed fallbacks of 1500 and 4.
        ecu = activityCallbacks.getEcu();
        double value = ecu.getEngineDisplacement();
        double setting = ecu.getEngineCylindersCount();
        if (value == 0) {
            value = activityCallbacks.getEngineDisplacement();
        }
        if (value == 0) {
            value = 1500.0d;
        }
        ecu.setEngineDisplacement(value);
        if (setting == 0.0d) {
            setting = activityCallbacks.getCylinderCount();
        }
        if (setting == 0.0d) {
            setting = 4;
        }
        ecu.setCylindersCount(setting);

        // The remaining engine settings come only from the host; a zero from the host is replaced
        // with a fixed default before it is handed to the ECU.
        setting = activityCallbacks.getInjectionsPerRevolution();
        if (setting == 0.0d) {
            setting = 1;
        }
        ecu.setInjectionPerRevolution(setting);
        setting = activityCallbacks.getInjectorPerformance();
        if (setting == 0.0d) {
            setting = 134.23f;
        }
        ecu.setInjectorPerformance(setting);
        setting = activityCallbacks.getLoadCoefficient();
        if (setting == 0.0d) {
            setting = 1;
        }
        ecu.setEngineLoadCoefficient(setting);
        value = activityCallbacks.getVolumetricEfficiency();
        if (value == 0.0d) {
            value = 95d;
        }
        ecu.setVolumetricEfficiency(value);
        value = activityCallbacks.getStoichiometricFactor();
        if (value == 0.0d) {
            value = 14.7f;
        }
        ecu.setStoichiometricFactor(value);

        parameterNames = new ArrayList<>();
        secondaryParameterNames = new ArrayList<>();
        // The arguments are fixed parameter indexes; the trailing comments name the quantity each
        // one maps to.
        mafId = ecu.getParameterID(2);//MAF
        rpmId = ecu.getParameterID(0);//rpm
        speedId = ecu.getParameterID(1);//speed
        calcLoadId = ecu.getParameterID(5);//calculated load
        coolantTempId = ecu.getParameterID(9);//coolant temp
        mapId = ecu.getParameterID(3);//MAP
        intakeAirTempId = ecu.getParameterID(4);//intake air temp
        injectorPulseWidthId = ecu.getParameterID(6);//injector pulse width


        // The technique chosen both configures the ECU and decides which input parameters are
        // polled.
        int fuelTechnique = activityCallbacks.getFuelConsumptionType();
        ecu.setFuelConsumptionTechnique(fuelTechnique);

        //require rpm, speed, fuel consumption
        int[] mainParameters;
        // Each technique polls its own fuel input plus rpm and speed; MAP also needs intake air
        // temperature, and unknown values fall back to the load set.
        switch (fuelTechnique){
            case 0:
                //MAF
                mainParameters = new int[]{mafId, rpmId, speedId};
                break;
            case 1:
                //MAP
                mainParameters = new int[]{mapId, intakeAirTempId, rpmId, speedId};
                break;
            case 2:
                //load
                mainParameters = new int[]{calcLoadId, rpmId, speedId};
                break;
            case 3:
                //injector pulse width
                mainParameters = new int[]{injectorPulseWidthId, rpmId, speedId};
                break;
            default:
                mainParameters = new int[]{calcLoadId, rpmId, speedId};
                break;
        }
        // Labels and values are drawn from the restored counters before any polling begins.
        refreshLabels();
        refreshValues();
        int[] minorParameters = new int[]{coolantTempId};


        // Only elements that exist and are enabled are added, so the name lists can end up empty.
        for (int i : mainParameters) {
            ECU.ECUElement e = ecu.getElement(i);
            if (e != null && e.enabled) {
                parameterNames.add(e.name);
            }
        }
        for (int i : minorParameters) {
            ECU.ECUElement e = ecu.getElement(i);
            if (e != null && e.enabled) {
                secondaryParameterNames.add(e.name);
            }
        }
        // Created before polling starts, so update messages always have a handler to arrive on.
        handler = new myHandler(FuelConsumptionFragment.this);

        // Polling runs only with a connected ECU, dashboard mode 0 and at least one enabled
        // parameter; lastUpdateMillis is set first so the first interval is measured from here.
        if (activityCallbacks.isEcuConnected() && ecu.getDashboardMode() == 0 && (parameterNames.size() > 0 || secondaryParameterNames.size() > 0)) {
            lastUpdateMillis = System.currentTimeMillis();
            startUpdates();
        }

        return v;
    }

    /**
     * Host activity interface set in onAttach and cleared in onDetach; calls made after detaching
     * would find it null.
     */
    ActivityCallbacks activityCallbacks;

    /**
     * Saves counters first, then drops the host reference, interrupts the polling thread and
     * clears the handler.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        saveConsumptionState();
        activityCallbacks = null;
        if (updateThread != null) {
            updateThread.interrupt();
            updateThread = null;
        }
        handler = null;
        // The pool made in onCreateView holds native audio resources until released.
        if (soundPool != null)
            soundPool.release();
    }
}
