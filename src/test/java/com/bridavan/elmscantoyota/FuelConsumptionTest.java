/*
 * Checks the fuel consumption screen and the ECU's fuel-flow formulas against figures worked out
 * in the test. litersPerHour turns grams of air per second into litres of fuel per hour using the
 * constants above, and shown rounds a value the way the screen does. openFuel sets the fuel field
 * that text, press and blinks read, and the screen tests wait on live values from the simulated
 * engine. The formula test sets each engine input on the ECU directly and reads getLitersPerHour
 * for each technique.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: fuel consumption by the chosen method and units, kept across restarts, long-press resets, alarm. */
public class FuelConsumptionTest extends AppTestBase {
    /** Gasoline density, g/l; air-fuel ratio of the settings' default stoichiometric factor. */
    private static final double DENSITY = 740, AFR = 14.7;

    private FuelConsumptionFragment fuel;

    private FuelConsumptionFragment openFuel() {
        openScreen(6);
        fuel = (FuelConsumptionFragment) screen();
        return fuel;
    }

    private String text(int id) {
        return ((TextView) fuel.getView().findViewById(id)).getText().toString();
    }

    /** The screen's rounding: two decimals below 10, one below 100. */
    private static String shown(double d) {
        // For example, 4.137 becomes "4.14" and 21.88 becomes "21.9".
        return String.format(Locale.getDefault(), d < 10 ? "%.2f" : "%.1f", d);
    }

    private static double litersPerHour(double airGramsPerSecond) {
        // At 12.5 g/s: 12.5 / 14.7 = 0.850 g/s of fuel, × 3600 = 3061 g/h, / 740 ≈ 4.14 l/h.
        return airGramsPerSecond / AFR * 3600 / DENSITY;
    }

    @Test
    public void mafFiguresInMetricUnitsAreKeptAcrossARestartAndOverheatSoundsTheAlarm() throws Exception {
        startConnectedApp();
        connectEcu(0, 0);
        openFuel();
        double lph = litersPerHour(12.5);
        // Waiting for tripA above 0.05 lets the averages gather samples before they are compared.
        waitFor(() -> text(R.id.fuel_consumption_lph_value).equals(shown(lph)) && fuel.tripA > 0.05, 20000);
        // At the adapter's 60 km/h, 4.137 l/h is 4.137 × 100 / 60 ≈ 6.89 l/100 km; with steady
        // inputs, both values of each average pair equal it.
        String l100 = shown(lph * 100 / 60);
        assertEquals(l100, text(R.id.fuel_consumption_l100km_value));
        assertEquals(l100 + " / " + l100, text(R.id.fuel_consumption_l100kmaverage_a_value));
        assertEquals(l100 + " / " + l100, text(R.id.fuel_consumption_l100kmaverage_b_value));
        assertEquals("60", text(R.id.fuel_consumption_speed_value));
        assertEquals("2000", text(R.id.fuel_consumption_engine_speed_value));
        assertEquals("88", text(R.id.fuel_consumption_coolant_temp_value));
        // Fuel used per distance on trip A must equal the hourly rate spread over 60 km, lph / 60
        // litres per km.
        assertEquals(lph / 60, fuel.consumedTotalA / fuel.tripA, 1e-6);

        adapter.set("coolant", "115");
        waitFor(() -> text(R.id.fuel_consumption_coolant_temp_value).equals("115"), 20000);
        // Holding 115 °C for more than five further samples shows that the alarm plays once and
        // does not repeat while the coolant stays hot. It plays again only after the temperature
        // drops back and rises to 111.
        long count = fuel.avgCountA;
        waitFor(() -> fuel.avgCountA > count + 5, 20000);
        assertEquals(1, alarmPlays(fuel));
        adapter.set("coolant", "88");
        waitFor(() -> text(R.id.fuel_consumption_coolant_temp_value).equals("88"), 20000);
        adapter.set("coolant", "111");
        waitFor(() -> alarmPlays(fuel) == 2, 20000);

        // After the link drops, the averages, trips, fuel used and odometer texts are recorded;
        // the activity is then torn down, and a new one must show the same texts.
        disconnect();
        int[] kept = {R.id.fuel_consumption_l100kmaverage_a_value, R.id.fuel_consumption_l100kmaverage_b_value,
                R.id.fuel_consumption_trip_a_value, R.id.fuel_consumption_trip_b_value,
                R.id.fuel_consumption_consumed_a_value, R.id.fuel_consumption_consumed_b_value,
                R.id.fuel_consumption_odometer_value};
        StringBuilder before = new StringBuilder();
        for (int id : kept) {
            before.append(text(id)).append('|');
        }
        controller.pause().stop().destroy();
        startApp();
        openFuel();
        StringBuilder after = new StringBuilder();
        for (int id : kept) {
            after.append(text(id)).append('|');
        }
        assertEquals(before.toString(), after.toString());
    }

    @Test
    public void mapMethodInUsUnits() throws Exception {
        prefs().edit().putString("fuel_consumption_type", "map").putString("temperature_unit", "1")
                .putString("speed_unit", "1").putString("distance_unit", "1").putString("volume_unit", "1")
                .putString("fuel_economy_unit", "1").apply();
        startConnectedApp();
        connectEcu(0, 0);
        openFuel();
        // speed density: 2362 cc, 95 % filled per two turns at 45 kPa and 30 C (86 F)
        double gph = litersPerHour(2000 / 120.0 * 2.362 * 0.95 * 45e3 / (287.05 * (30 + 273.15))) / 3.785;
        waitFor(() -> text(R.id.fuel_consumption_lph_value).equals(shown(gph)), 20000);
        assertEquals("37", text(R.id.fuel_consumption_speed_value));
        assertEquals(shown(37 / gph), text(R.id.fuel_consumption_l100km_value));
        assertEquals(shown(37 / gph) + " / " + shown(37 / gph), text(R.id.fuel_consumption_l100kmaverage_a_value));
        // In these units the labels switch to the mpg and miles strings.
        assertEquals(activity.getString(R.string.Instant_economy_mpg), text(R.id.fuel_consumption_l100km_label));
        assertEquals(activity.getString(R.string.Trip_a_miles), text(R.id.fuel_consumption_trip_a_label));
        // The adapter's 88 °C coolant shows as 190 °F.
        waitFor(() -> text(R.id.fuel_consumption_coolant_temp_value).equals("190"), 20000);
    }

    @Test
    public void fuelFlowFollowsEachTechniqueFromTheEngineInputs() {
        ECU ecu = startApp().getEcu();
        ecu.setEngineDisplacement(2362);
        ecu.setCylindersCount(4);
        ecu.setInjectionPerRevolution(0.5);
        ecu.setInjectorPerformance(268);
        ecu.setEngineLoadCoefficient(1);
        ecu.setVolumetricEfficiency(95);
        ecu.setStoichiometricFactor(AFR);
        ecu.setCalcLoad(32.5);
        ecu.setMAF(12.5);
        ecu.setMAP(45);
        ecu.setIntakeAirTemp(30);
        ecu.setInjectorPulseWidth(3.2);
        ecu.setRPM(2000);
        // The expected values follow techniques 0 to 3 in order: MAF, MAP, load and injector
        // timing. Technique 2: 39.37 × 1.184 × 0.325 ≈ 15.15 g/s, ≈ 5.01 l/h. Technique 3: 4 ×
        // 2000 × 0.5 = 4000 injections a minute, × 268 cc/min × 3.2 / 60000 min ≈ 57.2 cc/min, ≈
        // 3.43 l/h.
        double litresPerSecond = 2000 / 120.0 * 2.362;  // cylinder volume drawn in: one fill per two turns
        double[] expected = {
                litersPerHour(12.5),
                litersPerHour(litresPerSecond * 0.95 * 45e3 / (287.05 * 303.15)),
                litersPerHour(litresPerSecond * 1.184 * 0.325),  // air at 1.184 g/l, 32.5 % load
                4 * 2000 * 0.5 * 268 * 3.2 / 60000 * 60 / 1000};  // cc/min open for 3.2 ms per injection
        for (int technique = 0; technique < 4; technique++) {
            ecu.setFuelConsumptionTechnique(technique);
            assertEquals("technique " + technique, expected[technique], ecu.getLitersPerHour(), 1e-3);
        }
        ecu.setFuelConsumptionTechnique(1);
        // In Fahrenheit, 86 °F is the same 30 °C, so the MAP result must not change; the intake
        // temperature is read in the unit set.
        ecu.setTemperatureUnits(1);
        ecu.setIntakeAirTemp(86);
        assertEquals(expected[1], ecu.getLitersPerHour(), 1e-3);
        // With the engine stopped, the flow is exactly zero whatever the other inputs are.
        ecu.setRPM(0);
        assertEquals(0, ecu.getLitersPerHour(), 0);
    }

    private void press(int panel) {
        // performLongClick returns true only when a listener handled the long press, so an unwired
        // panel fails here.
        assertTrue(fuel.getView().findViewById(panel).performLongClick());
    }

    /** Waits for the value to blink and for every blink to end. */
    private void blinks(int value) {
        View v = fuel.getView().findViewById(value);
        // Waiting for INVISIBLE first proves a blink started. Waiting next for VISIBLE with all
        // four blink flags clear keeps the next press from landing mid-blink.
        waitFor(() -> v.getVisibility() == View.INVISIBLE, 5000);
        waitFor(() -> v.getVisibility() == View.VISIBLE && !fuel.averageABlinking && !fuel.averageBBlinking && !fuel.tripABlinking && !fuel.tripBBlinking, 5000);
    }

    @Test
    public void longPressResetsWhatEachPanelNamesWithABlink() throws Exception {
        startConnectedApp();
        connectEcu(0, 0);
        openFuel();
        // Both averages need several samples so the reset of one can be seen to leave the other
        // counting.
        waitFor(() -> fuel.avgCountA > 1 && fuel.avgKmlCountB > 1, 20000);
        press(R.id.fuel_consumption_l100kmaverage_a_back);
        assertTrue(fuel.avgConsumptionA == 0 && fuel.avgCountA == 0 && fuel.avgKmlA == 0 && fuel.avgKmlCountA == 0);
        assertTrue(fuel.avgCountB > 1 && fuel.avgKmlCountB > 1);
        blinks(R.id.fuel_consumption_l100kmaverage_a_value);
        press(R.id.fuel_consumption_l100kmaverage_b_back);
        assertTrue(fuel.avgConsumptionB == 0 && fuel.avgCountB == 0 && fuel.avgKmlB == 0 && fuel.avgKmlCountB == 0);
        assertTrue(fuel.avgCountA > 0 && fuel.avgKmlCountA > 0);
        blinks(R.id.fuel_consumption_l100kmaverage_b_value);

        // trip and fuel used panels: {panel, value, 0 for A or 1 for B}
        int[][] panels = {{R.id.fuel_consumption_trip_a_back, R.id.fuel_consumption_trip_a_value, 0},
                {R.id.fuel_consumption_consumed_a_back, R.id.fuel_consumption_consumed_a_value, 0},
                {R.id.fuel_consumption_trip_b_back, R.id.fuel_consumption_trip_b_value, 1},
                {R.id.fuel_consumption_consumed_b_back, R.id.fuel_consumption_consumed_b_value, 1}};
        for (int[] p : panels) {
            // Before each press, the test waits until both trips and both totals are positive
            // again, since the previous press zeroed one side.
            waitFor(() -> fuel.tripA > 0 && fuel.tripB > 0 && fuel.consumedTotalA > 0 && fuel.consumedTotalB > 0, 20000);
            press(p[0]);
            // p[2] picks the pressed side: that side's trip and fuel used must be zero, while the
            // other side's stay positive.
            double[] trip = {fuel.tripA, fuel.tripB}, used = {fuel.consumedTotalA, fuel.consumedTotalB};
            assertTrue(trip[p[2]] == 0 && used[p[2]] == 0 && trip[1 - p[2]] > 0 && used[1 - p[2]] > 0);
            blinks(p[1]);
        }
    }
}
