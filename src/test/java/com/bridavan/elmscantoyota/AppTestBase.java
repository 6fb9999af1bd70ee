package com.bridavan.elmscantoyota;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridavan.elmscandemo.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import elm327.Elm327;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity under Robolectric as a user does, with the ELM327 stand-in from stubs/ serving
 * the Wi-Fi link on 127.0.0.1. Every test class shares this one configuration, so the native
 * library stays in one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Elm327 adapter;
    protected ServerSocket server;
    protected volatile Socket link;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** Every command the stand-in received over Wi-Fi, in order, without its line end. */
    protected final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    /** Starts the stand-in on 127.0.0.1 with the car file of stubs/ and serves one link at a time. */
    protected void startAdapter() throws IOException {
        adapter = new Elm327(Paths.get("stubs/car.txt"));
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    link = s;
                    adapter.serve(recorded(s.getInputStream()), s.getOutputStream());
                } catch (IOException e) {
                    // the link or the server closed
                }
                link = null;
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The link's input, noting each command in {@link #sent} as the stand-in reads it. */
    private InputStream recorded(InputStream in) {
        return new FilterInputStream(in) {
            private final StringBuilder line = new StringBuilder();

            @Override
            public int read() throws IOException {
                int c = super.read();
                if (c == '\r') {
                    sent.add(line.toString());
                    line.setLength(0);
                } else if (c >= 0 && c != '\n') {
                    line.append((char) c);
                }
                return c;
            }
        };
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The settings a user makes for a Wi-Fi adapter, pointed at the stand-in. */
    protected void useWifi() {
        prefs().edit().putString("connection_method", "wifi").putString("adapter_address", "127.0.0.1")
                .putString("adapter_port", String.valueOf(server.getLocalPort())).apply();
    }

    /** Starts the app; with the Wi-Fi settings it waits for the link to come up. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if ("wifi".equals(prefs().getString("connection_method", ""))) {
            waitFor(() -> activity.isConnected() && toastShown("Connected to WiFi adapter"), 10000);
        }
        return activity;
    }

    /** A returning user: the drawer was seen before, so it starts closed and the screen menus show. */
    protected MainActivity startConnectedApp() throws IOException {
        prefs().edit().putBoolean("navigation_drawer_learned", true).apply();
        startAdapter();
        useWifi();
        return startApp();
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) {
            if (activity.isConnected()) {
                disconnect();
            }
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.close();
        }
        if (link != null) {
            link.close();
        }
    }

    /** An item of the summary screen's action bar menu. */
    protected android.view.MenuItem summaryMenuItem(int id) throws ReflectiveOperationException {
        java.lang.reflect.Field menu = SummaryFragment.class.getDeclaredField("optionsMenu");
        menu.setAccessible(true);
        return ((android.view.Menu) menu.get(screen())).findItem(id);
    }

    /** How often a screen's alarm sound has been played from its SoundPool. */
    protected int alarmPlays(Fragment fragment) {
        try {
            java.lang.reflect.Field f = fragment.getClass().getDeclaredField("soundPool");
            f.setAccessible(true);
            return shadowOf((android.media.SoundPool) f.get(fragment)).getResourcePlaybacks(R.raw.alarm).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The Connect item of the action bar, which disconnects while a link is up. */
    protected void disconnect() {
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        waitFor(() -> !activity.isConnected(), 5000);
    }

    /** Runs the main looper until cond holds; fails after ms milliseconds. */
    protected void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in " + ms + " ms; screen: " + screenText() + " toasts: " + toasts(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected String toasts() {
        StringBuilder b = new StringBuilder();
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            b.append(toast.getView() == null ? "" : textOf(toast.getView()).trim()).append(" | ");
        }
        return b.toString();
    }

    protected boolean toastShown(String text) {
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View v = toast.getView();
            if (v != null && textOf(v).contains(text)) {
                return true;
            }
        }
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens drawer item i by clicking its row, as a user does. */
    protected void openScreen(int i) {
        ListView list = (ListView) activity.findViewById(R.id.navigation_drawer);
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
        activity.getFragmentManager().executePendingTransactions();
        idle();
    }

    /** Picks category and ECU on the summary screen and presses "Connect to ECU". */
    protected void pressConnectEcu(int category, int row) {
        View root = screen().getView();
        ((Spinner) root.findViewById(R.id.selectCategorySpinner)).setSelection(category);
        idle();
        ((Spinner) root.findViewById(R.id.selectECUSpinner)).setSelection(row);
        idle();
        root.findViewById(R.id.initECUButton).performClick();
        idle();
    }

    protected SummaryFragment.Connection_Status_Dialog connectDialog() {
        return (SummaryFragment.Connection_Status_Dialog) activity.getFragmentManager().findFragmentByTag("connection_status_dialog");
    }

    /** Runs "Connect to ECU" for category and row to its end. */
    protected void connectEcu(int category, int row) {
        pressConnectEcu(category, row);
        waitFor(() -> connectDialog() == null, 20000);
    }

    protected String screenText() {
        return activity == null ? "" : textOf(activity.getWindow().getDecorView());
    }

    protected static String textOf(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), b);
            }
        }
    }
}
