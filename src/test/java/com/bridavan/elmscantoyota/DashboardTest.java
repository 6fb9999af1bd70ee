/*
 * Checks the Toyota dashboard against the simulated adapter. Unit and gauge settings are written
 * before the app starts. The test reads the gauge's private needle targets through reflection, and
 * it captures the LCD texts by drawing the gauge onto a canvas that records its drawText calls.
 * The alarm checks move adapter values and count alarm plays. A second test covers an unsupported
 * ECU and a dropped link.
 */
package com.bridavan.elmscantoyota;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import com.bridavan.elmscandemo.R;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the dashboard gauges show the engine's values in the units set; other ECUs are not supported. */
public class DashboardTest extends AppTestBase {
    private ToyotaDashboardFragment dash;

    /** A field of the dashboard's gauge (its needles' targets and LCD values have no getters). */
    private Object gauge(String field) {
        try {
            java.lang.reflect.Field f = Gauge.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(dash.gauge);
        } catch (ReflectiveOperationException e) {
            // A missing field is turned into an assertion error, so a renamed gauge field fails
            // the test at once.
            throw new AssertionError(e);
        }
    }

    /** The texts the gauge draws on its LCD. */
    private List<String> lcd() {
        List<String> texts = new ArrayList<>();
        // The canvas subclass draws nothing; it keeps each string passed to drawText in draw
        // order, and the bitmap only gives it the gauge's size.
        dash.gauge.draw(new Canvas(Bitmap.createBitmap(dash.gauge.getWidth(), dash.gauge.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void gaugesShowTheEngineInTheUnitsSetWithRedMarksAlarmAndActionBarToggle() throws Exception {
        // maxrpm is stored in thousands, so "7" gives the 7000 rpm limit checked below; with these
        // unit settings the assertions expect mph and degrees Fahrenheit.
        prefs().edit().putString("maxrpm", "7").putString("redzone", "5500").putString("temperature_unit", "1")
                .putString("speed_unit", "1").putString("volume_unit", "2").putString("fuel_economy_unit", "2").apply();
        startConnectedApp();
        connectEcu(0, 0);
        openScreen(7);
        dash = (ToyotaDashboardFragment) screen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(7000, dash.gauge.getMaxRPM());
        assertEquals(5500, gauge("redZone"));
        assertEquals(160, dash.gauge.getMaxSpeed());
        // The test expects the needles to reach full scale first, 7000 rpm and 160, before showing
        // live values, so the next wait cannot match a value on the way up.
        waitFor(() -> (double) gauge("targetRPM") == 7000 && (double) gauge("targetSpeed") == 160, 20000);

        // 37 is the adapter's 60 km/h in mph: 60 / 1.609 ≈ 37.3, rounded.
        waitFor(() -> (double) gauge("targetSpeed") == 37, 20000);
        assertEquals(2000.0, gauge("targetRPM"));
        assertEquals(190.0, gauge("targetCoolantTemp"));  // 88 C
        assertEquals(167.0, gauge("targetATFTemp"));      // 75 C
        assertEquals(37.0, gauge("targetCruiseSpeed"));
        assertTrue((boolean) gauge("enableCruiseControl"));
        // 12.5 g/s of air gives 12.5 / 14.7 × 3600 / 740 ≈ 4.14 l/h of fuel, and 4.14 / 4.546
        // litres per UK gallon ≈ 0.91 gallons an hour; at 37 mph that is 37 / 0.91 ≈ 40.66 MPG.
        double ukGph = 12.5 / 14.7 * 3600 / 740 / 4.546;
        List<String> lcd = lcd();
        assertTrue(lcd.toString(), lcd.contains("Shift 4+"));
        assertTrue(lcd.toString(), lcd.contains(String.format(Locale.getDefault(), "%.2f G/H", ukGph)));
        assertTrue(lcd.toString(), lcd.contains(String.format(Locale.getDefault(), "%.2f MPG", 37 / ukGph)));

        // Returning ATF to 75 °C and waiting for 167 °F before heating the coolant lets the second
        // alarm be counted as a separate play.
        adapter.set("atf", "111");  // 232 F, above the 230 F red mark
        waitFor(() -> alarmPlays(dash) == 1, 20000);
        adapter.set("atf", "75");
        waitFor(() -> (double) gauge("targetATFTemp") == 167, 20000);
        adapter.set("coolant", "111");
        waitFor(() -> alarmPlays(dash) == 2, 20000);

        dash.getView().findViewById(R.id.gaugesLayout).performClick();
        // Idling the main looper for a second lets the action bar's hide or show take effect
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.getSupportActionBar().isShowing());
        dash.getView().findViewById(R.id.gaugesLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void otherEcusAreNotSupportedAndWithoutALinkNotConnected() throws Exception {
        startConnectedApp();
        // The test expects ECU row 4 to be refused by the dashboard; after a disconnect, the same
        // screen reports no ECU connection instead.
        connectEcu(0, 4);
        openScreen(7);
        assertTrue(screenText().contains("Selected ECU is not supported"));
        openScreen(0);
        disconnect();
        openScreen(7);
        assertTrue(screenText().contains("Not connected to ECU"));
    }
}
