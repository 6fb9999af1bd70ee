/*
 * Runs the app's single screen: it reads settings into fields, opens a Bluetooth or Wi-Fi link to
 * an adapter, swaps the content fragment in R.id.container, and serves as the ActivityCallbacks
 * object that fragments query for settings and use to send commands. Commands go out through
 * sendCommand, which records the sender's screen number in pendingMode. Replies come back through
 * myHandler or connectTask.onProgressUpdate into appendToFragment, which forwards them only while
 * currentFragment still equals pendingMode. currentFragment is set by setActiveFragment and reset
 * to -1 by showScreen. Link state changes arrive as handler messages that show toasts and, on
 * loss, call connectAndRefresh(false).
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavan.elmscandemo.R;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends android.support.v7.app.AppCompatActivity
	implements
	ActivityCallbacks {
	static {
		// Runs in the static initializer, so the native library is loaded before any instance
		// exists; System.loadLibrary throws UnsatisfiedLinkError if it cannot be found.
		System.loadLibrary("OBDII");
	}



	/**
	 * Restored in loadPreferences from selected_category and selected_ecu, and written back in
	 * setEcuSelection.
	 */
	private int selectedCategory = 0;
	private int selectedEcu = 0;
	/**
	 * Static, so it is shared by every instance; applyLanguage replaces "default" with
	 * systemLanguage, so after that call it holds a real language code until loadPreferences reads
	 * the setting again.
	 */
	private static String language;
	private String systemLanguage;
	/**
	 * Starts as "", so the first applyLanguage call after the drawer exists always rebuilds the
	 * drawer list.
	 */
	private String previousLanguage;
	private ArrayList<ECU.ECUElement> ecuElements;
	private CharSequence title;
	private ECU ecu;
	private boolean ecuConnected = false;
	private boolean manualInit = false;
	/**
	 * Screen number passed with the last sendCommand; -1 until anything is sent.
	 */
	private int pendingMode = -1;
	/**
	 * Screen number of the visible fragment; -1 means no screen has registered, and then no reply
	 * matches a pendingMode.
	 */
	private int currentFragment = -1;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothReadService bluetoothConnection = null;
	private TcpClient wifiConnection = null;
	private SharedPreferences preferences;
	private String deviceName = null;
	private int connectionMethod = 0; //0-BT, 1-WiFi
	private String adapterAddress = "192.168.0.10";
	private int adapterPort = 35000;
	/**
	 * Starts at 0, so the first back press always fails the two-second test and only shows the
	 * toast.
	 */
	private volatile long lastBackPressTime;
	/**
	 * Captured in onCreate before autoconnect can call enable(), so shutdown's "auto" mode
	 * restores the adapter's state from before the app started.
	 */
	private boolean bluetoothWasEnabled = false;
	private boolean overheatAlarm = true;
	private int redZone = 6400;
	public Context context;
	/**
	 * Passed to BluetoothReadService and TcpClient; messages they post are handled on the thread
	 * that constructed the activity.
	 */
	private final Handler handler = new myHandler(this);

	private int fuelConsumptionType = 0;    //0-MAF, 1-MAP, 2-Load, 3-Injector
	private int fuelConsumptionAverage = 2; //0-Estimated 1-Actual 2-Both

	/**
	 * shutdown checks this for "always" and "auto"; any other value leaves Bluetooth on at exit.
	 */
	private String turnOffBluetoothMode;

	private static final byte[] byteTable = new byte[] {
	 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00
	};

	/**
	 * Unit indices follow the order of the matching entryvalues resource arrays: 0 or 1 for most
	 * units, up to 2 for volume and up to 3 for fuel economy.
	 */
	private int temperatureUnit;
	private int distanceUnit;
	private int speedUnit;
	private int torqueUnit;
	private int volumeUnit;
	private int fuelEconomyUnit;
	private NavigationDrawerFragment navigationDrawer;
	private String bluetoothConnectionMode;
	private boolean antialiasEnabled = true;
	private boolean bicubicEnabled = false;
	private boolean smoothEnabled = false;
	private boolean simplePrefs = false;
	private String activatedId = "";
	/**
	 * The setting is stored in thousands, so "7" gives 7000.
	 */
	private int maxRpm = 8000;
	private int engineDisplacement;
	private int cylinderCount;
	private double injectionsPerRevolution;
	/**
	 * These fuel parameters are parsed as float in loadPreferences and widened to double.
	 */
	private double injectorPerformance;
	private double loadCoefficient;
	private double volumetricEfficiency;
	private double stoichiometricFactor;

	/**
	 * Codes are looked up by list row in setEcuSelection; their order must follow the rows of
	 * the first category.
	 */
	private static final int[] ecuCodes = new int[] {
	//ECU list entries, looked up by the selected row in setEcuSelection
			0x64, 0x6E, 0x78, 0x82, 0x8C, 0x96, 0xA0, 0xAA, 0xB4, 0xC8,
			0xDC, 0xE6, 0x12C, 0x190, 0x1A4, 0x1AE, 0x1F4, 0x258, 0x2BC,
			0x2D0, 0x2DA
	};
	/**
	 * Set only at the end of onCreate; isInitialized reports it.
	 */
	private boolean initialized = false;

	/**
	 * Creates the ECU only once, but pushes the current units on every call;
	 * setEcuConnected(false) relies on this to reapply units after a disconnect.
	 */
	private void initEcu() {
		if(ecu == null) {
			ecu = new ECU(this);
		}
		applyUnits();
	}
	/**
	 * Shows title, which comes from getTitle in onCreate or from setActionTitle.
	 */
	private void setupActionBar() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}
	/**
	 * For Bluetooth this only builds the service and sets its connect type; callers must call
	 * connect(device) afterwards. For example, the default "insecure_sp" maps to type 2, and any
	 * unknown mode maps to 3. loadPreferences must run first, because a switch on a null String
	 * throws NullPointerException. For Wi-Fi, connectTask creates and connects the client in the
	 * background.
	 */
	private void startConnection() {
		if(connectionMethod == 0) {
			bluetoothConnection = new BluetoothReadService(this, handler);
			switch(bluetoothConnectionMode) {
				case "insecure1":
					bluetoothConnection.setConnectType(0);
					break;
				case "insecure2":
					bluetoothConnection.setConnectType(1);
					break;
				case "insecure_sp":
					bluetoothConnection.setConnectType(2);
					break;
				default:
					bluetoothConnection.setConnectType(3);
			}
		} else if(connectionMethod == 1) {
			new connectTask().execute("");
		}
	}
	/**
	 * Requires a non-null ecu; loadPreferences guards its call with ecu != null.
	 */
	private void applyUnits() {
		ecu.setTemperatureUnits(temperatureUnit);
		ecu.setDistanceUnits(distanceUnit);
		ecu.setSpeedUnits(speedUnit);
		ecu.setTorqueUnits(torqueUnit);
		ecu.setVolumeUnits(volumeUnit);
		ecu.setFuelEconomyUnits(fuelEconomyUnit);
	}
	/**
	 * Stops both links, may turn off the adapter, releases the ECU and finishes the activity. For
	 * example, in "auto" mode with Bluetooth off when the app started, the adapter is disabled; if
	 * it was already on, it stays on.
	 */
	private void shutdown() {
		if(bluetoothConnection != null) {
			bluetoothConnection.stop();
		}
		if(wifiConnection != null) {
			wifiConnection.stop();
		}
		if(bluetoothAdapter != null) {
			//Turn off Bluetooth on exit depending on the setting
			//and on the state of the adapter before the app was started.
			if(turnOffBluetoothMode.equals("always") || (turnOffBluetoothMode.equals("auto") && !bluetoothWasEnabled)) {
				bluetoothAdapter.disable();
			}
		}
		ecu.done();
		finish();
	}

	/**
	 * Called from onCreate and after the settings screen returns. Besides loading fields, it
	 * reapplies units and language, returns the content to the summary screen, and selects drawer
	 * item 0. On the first call from onCreate navigationDrawer is still null, so the drawer step
	 * is skipped.
	 */
	private void loadPreferences() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored value other than "bluetooth" or "wifi" keeps the previous connectionMethod.
		String s = preferences.getString("connection_method", "bluetooth");
		if(s.equals("bluetooth")) {
			connectionMethod = 0;
		} else if(s.equals("wifi")) {
			connectionMethod = 1;
		}
		adapterAddress = preferences.getString("adapter_address", "192.168.0.10");
		try {
			// The settings store the port as text; an unparsable value falls back to 35000.
			adapterPort = Integer.parseInt(preferences.getString("adapter_port", "35000"));
		} catch(Exception e) {
			adapterPort = 35000;
		}

		//Keep the screen on while the app is shown
		if(preferences.getBoolean("keep_screen_on", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// An unrecognised string keeps the previous fuelConsumptionType; the same holds for the
		// average setting below.
		s = preferences.getString("fuel_consumption_type", "maf");
		if(s.equals("maf")) {
			fuelConsumptionType = 0;
		} else if(s.equals("map")) {
			fuelConsumptionType = 1;
		} else if(s.equals("load")) {
			fuelConsumptionType = 2;
		} else if(s.equals("injector")) {
			fuelConsumptionType = 3;
		}

		s = preferences.getString("fuel_consumption_average", "both");
		if(s.equals("estimated")) {
			fuelConsumptionAverage = 0;
		} else if(s.equals("actual")) {
			fuelConsumptionAverage = 1;
		} else if(s.equals("both")) {
			fuelConsumptionAverage = 2;
		}

		turnOffBluetoothMode = preferences.getString("turn_off_bluetooth", "auto");
		bluetoothConnectionMode = preferences.getString("bluetooth_connection_mode", "insecure_sp");
		antialiasEnabled = preferences.getBoolean("antialias", true);
		bicubicEnabled = preferences.getBoolean("bicubic", false);
		smoothEnabled = preferences.getBoolean("smooth", false);
		simplePrefs = preferences.getBoolean("simpleprefs", false);
		activatedId = preferences.getString("activatedid", "");
		try {
			// Unparsable text falls back to 8000, matching the default "8" times 1000.
			maxRpm = Integer.parseInt(preferences.getString("maxrpm", "8")) * 1000;
		} catch(Exception e) {
			maxRpm = 8000;
		}
		try {
			// Stored as plain rpm, unlike maxrpm.
			redZone = Integer.parseInt(preferences.getString("redzone", "6400"));
		} catch(Exception e) {
			redZone = 11000;
		}
		overheatAlarm = preferences.getBoolean("overheatalarm", true);
		try {
			engineDisplacement = Integer.parseInt(preferences.getString("engine_displacement", "1500"));
		} catch(Exception e) {
			engineDisplacement = 1500;
		}
		try {
			cylinderCount = Integer.parseInt(preferences.getString("cylinders_count", "4"));
		} catch(Exception e) {
			cylinderCount = 4;
		}
		try {
			injectionsPerRevolution = Float.parseFloat(preferences.getString("injection_per_revolution", "0"));
		} catch(Exception e) {
			injectionsPerRevolution = 1;
		}
		// Both the default "0" and a stored "0" end up as 0.5; an unparsable value becomes 1 in
		// the catch and is left alone here.
		if(injectionsPerRevolution == 0) {
			injectionsPerRevolution = 0.5;
		}
		try {
			injectorPerformance = Float.parseFloat(preferences.getString("injector_performance", "268"));
		} catch(Exception e) {
			injectorPerformance = 134.23f;
		}
		try {
			loadCoefficient = Float.parseFloat(preferences.getString("load_coef", "1"));
		} catch(Exception e) {
			loadCoefficient = 1;
		}
		try {
			volumetricEfficiency = Float.parseFloat(preferences.getString("volumetric_efficiency", "95"));
		} catch(Exception e) {
			volumetricEfficiency = 95;
		}
		try {
			stoichiometricFactor = Float.parseFloat(preferences.getString("stoichiometric_factor", "14.7"));
		} catch(Exception e) {
			stoichiometricFactor = 14.7f;
		}
		try {
			// SharedPreferences.getInt throws ClassCastException when the key holds another type,
			// so the catch resets the selection to 0.
			selectedCategory = preferences.getInt("selected_category", 0);
		} catch(Exception e) {
			selectedCategory = 0;
		}
		try {
			selectedEcu = preferences.getInt("selected_ecu", 0);
		} catch(Exception e) {
			selectedEcu = 0;
		}
		// The stored string is matched against the resource's entry values, so its array position
		// becomes the unit number. A string matching no entry keeps the field's previous value,
		// which is 0 on a first load.
		String[] units = getResources().getStringArray(R.array.entryvalues_temperature_units);
		s = preferences.getString("temperature_unit", units[0]);
		if(s.equals(units[0])) {
			temperatureUnit = 0;
		} else if(s.equals(units[1])) {
			temperatureUnit = 1;
		}

		units = getResources().getStringArray(R.array.entryvalues_distance_units);
		s = preferences.getString("distance_unit", units[0]);
		if(s.equals(units[0])) {
			distanceUnit = 0;
		} else if(s.equals(units[1])) {
			distanceUnit = 1;
		}

		units = getResources().getStringArray(R.array.entryvalues_speed_units);
		s = preferences.getString("speed_unit", units[0]);
		if(s.equals(units[0])) {
			speedUnit = 0;
		} else if(s.equals(units[1])) {
			speedUnit = 1;
		}

		units = getResources().getStringArray(R.array.entryvalues_torque_units);
		s = preferences.getString("torque_unit", units[0]);
		if(s.equals(units[0])) {
			torqueUnit = 0;
		} else if(s.equals(units[1])) {
			torqueUnit = 1;
		}

		units = getResources().getStringArray(R.array.entryvalues_volume_units);
		s = preferences.getString("volume_unit", units[0]);
		if(s.equals(units[0])) {
			volumeUnit = 0;
		} else if(s.equals(units[1])) {
			volumeUnit = 1;
		} else if(s.equals(units[2])) {
			volumeUnit = 2;
		}

		units = getResources().getStringArray(R.array.entryvalues_fuel_economy_units);
		s = preferences.getString("fuel_economy_unit", units[0]);
		if(s.equals(units[0])) {
			fuelEconomyUnit = 0;
		} else if(s.equals(units[1])) {
			fuelEconomyUnit = 1;
		} else if(s.equals(units[2])) {
			fuelEconomyUnit = 2;
		} else if(s.equals(units[3])) {
			fuelEconomyUnit = 3;
		}
		if(ecu != null) {
			applyUnits();
		}

		// Reread on every load, so a "default" that applyLanguage replaced earlier is restored
		// before it is applied again.
		language = preferences.getString("lang", "default");
		applyLanguage();
		// Returning from settings always shows the summary screen; this does not reset
		// currentFragment.
		getFragmentManager().beginTransaction().replace(R.id.container, new SummaryFragment()).commit();
		if(navigationDrawer!=null) {
			navigationDrawer.selectItem(0);
		}
	}

	/**
	 * Removes every "null" substring, so "41 0C null" becomes "41 0C ". Example of the gate below:
	 * a command sent from the DTC screen (trigger 1) whose reply arrives after the user opened the
	 * graph screen (4) is dropped.
	 */
	private void appendToFragment(String s) {
		s = s.replace("null", "");
		//Here we add response strings from device to currently opened fragment giving string as a parameter
		//The response is only delivered if the current fragment is the one that sent the last command
		if(currentFragment == pendingMode) {
			switch(currentFragment) {
				case 0: {
					SummaryFragment summaryFragment = (SummaryFragment)getFragmentManager().findFragmentById(R.id.container);
					if(summaryFragment != null) {
						summaryFragment.onAdapterResponse(s);
					}
					break;
				}
				case 1: {
					DtcFragment dtcFragment = (DtcFragment)getFragmentManager().findFragmentById(R.id.container);
					if(dtcFragment != null) {
						dtcFragment.setResponse(s);
					}
					break;
				}
				case 2: {
					FreezeFrameFragment freezeFrameFragment = (FreezeFrameFragment)getFragmentManager().findFragmentById(R.id.container);
					if(freezeFrameFragment != null) {
						freezeFrameFragment.setResponse(s);
					}
					break;
				}
				case 3: {
					SensorTestFragment sensorTestFragment = (SensorTestFragment)getFragmentManager().findFragmentById(R.id.container);
					if(sensorTestFragment != null) {
						sensorTestFragment.setResponse(s);
					}
					break;
				}
				case 4: {
					GraphFragment graphFragment = (GraphFragment)getFragmentManager().findFragmentById(R.id.container);
					if(graphFragment != null) {
						graphFragment.setResponse(s);
					}
					break;
				}
				case 5: {
					UtilityFragment utilityFragment = (UtilityFragment)getFragmentManager().findFragmentById(R.id.container);
					if(utilityFragment != null) {
						utilityFragment.setResponse(s);
					}
					break;
				}
				case 6: {
					FuelConsumptionFragment fuelConsumptionFragment = (FuelConsumptionFragment)getFragmentManager().findFragmentById(R.id.container);
					if(fuelConsumptionFragment != null) {
						fuelConsumptionFragment.deliverResponse(s);
					}
					break;
				}
				case 7: {
					// The dashboard screen gets replies only when the ECU reports a dashboard mode
					// other than -1.
					if(ecu.getDashboardMode() != -1) {
						ToyotaDashboardFragment toyotaDashboardFragment = (ToyotaDashboardFragment)getFragmentManager().findFragmentById(R.id.container);
						if(toyotaDashboardFragment != null) {
							toyotaDashboardFragment.deliverResponse(s);
						}
					}
					break;
				}
				case 8: {
					ConsoleFragment consoleFragment = (ConsoleFragment)getFragmentManager().findFragmentById(R.id.container);
					if(consoleFragment != null) {
						consoleFragment.appendReceived(s);
					}
					break;
				}
				case 9: {
					EcuFinderFragment ecuFinderFragment = (EcuFinderFragment)getFragmentManager().findFragmentById(R.id.container);
					if(ecuFinderFragment != null) {
						ecuFinderFragment.onResponseReceived(s);
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The address comes from DeviceListActivity's result (request code 2). The service is created
	 * here if needed, so a connect works even when the adapter was off when the app started.
	 */
	private void connectToDevice(Intent intent) {
		String address = intent.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if(bluetoothConnection == null) {
			this.startConnection();
		}
		bluetoothConnection.connect(device);
	}

	/**
	 * Called with true from the connect menu and after Bluetooth is enabled, and with false when a
	 * link is lost. When already connected with Bluetooth, the picker is skipped and the block
	 * below disconnects, so the connect item toggles the link. On Wi-Fi, connectTask waits a
	 * second before connecting, so the isConnected check below does not see the link it just
	 * started.
	 */
	private void connectAndRefresh(boolean start) {
		//Main connect logic resides in this method
		//If "start" is true we ask to enable Bluetooth or pick a device as needed
		//Otherwise we only prepare the Bluetooth service if the adapter is enabled
		if(connectionMethod == 0) {
			//Bluetooth strategy
			if(start) {
				if(!bluetoothAdapter.isEnabled()) {
					//We have Bluetooth supported but not enabled
					//We call system dialog asking to enable Bluetooth
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// Request code 3; onActivityResult calls this method again with true when the
					// user enables Bluetooth.
					startActivityForResult(enableIntent, 3);
				} else {
					if(!this.isConnected()) {
						//We have Bluetooth supported and enabled but not connected, so let's connect
						Intent intent = new Intent(this, DeviceListActivity.class);
						// Request code 2; the chosen device reaches connectToDevice.
						startActivityForResult(intent, 2);
					}
				}
			} else {
				// Without start, only the service is prepared; no device is connected.
				if(bluetoothAdapter.isEnabled() && bluetoothConnection == null) {
					startConnection();
				}
			}
		} else if(connectionMethod == 1){
			//Wi-Fi strategy
			if(!this.isConnected()) {
				new connectTask().execute("");
			}
		}
		if(isConnected()) {
			//If a connection exists we disconnect and let the content fragment
			//display proper message and block its GUI elements
			//like buttons, radiogroups etc. based on connection status
			if(connectionMethod == 0) {
				bluetoothConnection.stop();
			} else if(connectionMethod == 1) {
				wifiConnection.stop();
			}
			// Clears the ECU element list and reapplies units through initEcu.
			this.setEcuConnected(false);
			// Only screens 0 to 5 and 9 are told about the disconnect; the fuel, dashboard and
			// console screens are not.
			switch(currentFragment) {
				case 0: {
					SummaryFragment summaryFragment = (SummaryFragment)getFragmentManager().findFragmentById(R.id.container);
					if(summaryFragment != null) {
						summaryFragment.onDisconnected();
					}
					break;
				}
				case 1: {
					DtcFragment dtcFragment = (DtcFragment)getFragmentManager().findFragmentById(R.id.container);
					if(dtcFragment != null) {
						dtcFragment.showNotConnected();
					}
					break;
				}
				case 2: {
					FreezeFrameFragment freezeFrameFragment = (FreezeFrameFragment)getFragmentManager().findFragmentById(R.id.container);
					if(freezeFrameFragment != null) {
						freezeFrameFragment.stopReading();
					}
					break;
				}
				case 3: {
					SensorTestFragment sensorTestFragment = (SensorTestFragment)getFragmentManager().findFragmentById(R.id.container);
					if(sensorTestFragment != null) {
						sensorTestFragment.disableControls();
					}
					break;
				}
				case 4: {
					GraphFragment graphFragment = (GraphFragment)getFragmentManager().findFragmentById(R.id.container);
					if(graphFragment != null) {
						graphFragment.clearGraph();
					}
					break;
				}
				case 5: {
					UtilityFragment utilityFragment = (UtilityFragment)getFragmentManager().findFragmentById(R.id.container);
					if(utilityFragment != null) {
						utilityFragment.reset();
					}
					break;
				}
				case 9: {
					EcuFinderFragment ecuFinderFragment = (EcuFinderFragment)getFragmentManager().findFragmentById(R.id.container);
					if(ecuFinderFragment != null) {
						ecuFinderFragment.stopScan();
					}
					break;
				}
			}
		}
	}
	@Override
	public boolean isSmoothEnabled() {
		return smoothEnabled;
	}
	@Override
	public ECU getEcu() {
		return ecu;
	}
	@Override
	public int getConnectionMethod() {
		return connectionMethod;
	}
	@Override
	public double getInjectorPerformance() {
		return injectorPerformance;
	}

	@Override
	public void setActiveFragment(int fragment) {
		currentFragment = fragment;
	}

	/**
	 * Category 0 maps the row through ecuCodes and then to an ECU call: row 1 gives 0x6E, then
	 * selectECU(0x14, 0x6E). A category-0 row outside 0 to 20 throws
	 * ArrayIndexOutOfBoundsException. Category 1 uses the row directly. Any other category selects
	 * nothing but is still stored.
	 */
	@Override
	public void setEcuSelection(int category, int row) {
		//Selects the ECU for the chosen category and list row and stores the selection
		switch(category) {
			case 0:
				switch(ecuCodes[row]) {
				case 0x64:
					ecu.selectEcu (0x14);
					break;
				case 0x6E:
					ecu.selectECU (0x14, 0x6E);
					break;
				case 0x78:
					ecu.selectECU (0x14, 0x78);
					break;
				case 0x82:
					ecu.selectEcu (0x15);
					break;
				case 0x8C:
					ecu.selectEcu (0x16);
					break;
				case 0x96:
					ecu.selectEcu (0x17);
					break;
				case 0xA0:
					ecu.selectEcu (0x18);
					break;
				case 0xAA:
					ecu.selectEcu (0x19);
					break;
				case 0xB4:
					ecu.selectEcu (0x1A);
					break;
				case 0xC8:
					ecu.selectEcu (0x1E);
					break;
				case 0xDC:
					ecu.selectECU (0x1E, 0x78);
					break;
				case 0xE6:
					ecu.selectECU (0x1E, 0x82);
					break;
				case 0x12C:
					ecu.selectEcu (0x32);
					break;
				case 0x190:
					ecu.selectEcu (0x3C);
					break;
				case 0x1A4:
					ecu.selectECU (0x3C, 0x78);
					break;
				case 0x1AE:
					ecu.selectECU (0x3C, 0x82);
					break;
				case 0x1F4:
					ecu.selectEcu (0x46);
					break;
				case 0x258:
					ecu.selectEcu (0x50);
					break;
				case 0x2BC:
					ecu.selectEcu (0x28);
					break;
				case 0x2D0:
					ecu.selectECU (0x28, 0x78);
					break;
				case 0x2DA:
					ecu.selectECU (0x28, 0x82);
					break;
				default:
					break;
				}
				break;
			case 1:
				switch(row) {
					case 0:
						ecu.selectECU (1, 0xC8);
						break;
					case 1:
						ecu.selectECU (1, 0xC9);
						break;
					case 2:
						ecu.selectECU (1, 0xCA);
						break;
					case 3:
						ecu.selectECU (0x16, 0xCB);
						break;
					case 4:
						ecu.selectECU (1, 0xCB);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		selectedCategory = category;
		selectedEcu = row;
		// Two separate editors, each applied asynchronously by SharedPreferences.
		preferences.edit().putInt("selected_category", selectedCategory).apply();
		preferences.edit().putInt("selected_ecu", selectedEcu).apply();
	}

	/**
	 * Inflates the custom toast layout for every message; duration takes Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	@Override
	public void showToast(String msg, int duration) {
		//This method used by every fragment to write messages to toasts
		View view = getLayoutInflater().inflate(R.layout.toast,(ViewGroup)findViewById(R.id.toast));
		TextView toastMsg = (TextView) view.findViewById(R.id.message);
		toastMsg.setText(msg);
		Toast toast=new Toast(this);
		toast.setDuration(duration);
		toast.setView(view);
		toast.show();
	}

	/**
	 * The element list is cleared on both connect and disconnect, so element data never outlives a
	 * change of link state.
	 */
	@Override
	public void setEcuConnected(boolean connected) {
		ecuConnected = connected;
		if(ecuElements != null) {
			ecuElements.clear();
		}
		if(!connected) {
			initEcu();
		}
	}

	/**
	 * Position 7 shows the dashboard only when the ECU's dashboard mode is -1 or 0, and otherwise
	 * shows EcuNotConnectedFragment. Position 10 opens settings with request code 1, which ends in
	 * loadPreferences. A position above 10 only clears currentFragment.
	 */
	@Override
	public void showScreen(int position) {
		//Replaces the content fragment with the one for the given position
		Fragment fragment;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft;
		// Positions 0 to 9 replace the content; 10 opens settings and leaves the current screen in
		// place. Until the new screen registers itself, no reply or link event is routed to it, so a
		// placeholder screen that never registers is not cast to another screen's type.
		currentFragment = -1;
		switch(position) {
			case 0:
				ft = fm.beginTransaction();
				fragment = new SummaryFragment();
				ft.replace(R.id.container, fragment).commit();
				break;
			case 1:
				ft = fm.beginTransaction();
				fragment = new DtcFragment();
				ft.replace(R.id.container, fragment).commit();
				break;
			case 2:
				ft = fm.beginTransaction();
				fragment = new FreezeFrameFragment();
				ft.replace(R.id.container, fragment).commit();
				break;
			case 3:
				ft = fm.beginTransaction();
				fragment = new SensorTestFragment();
				ft.replace(R.id.container, fragment).commit();
				break;
			case 4:
				ft = fm.beginTransaction();
				fragment = new GraphFragment();
				ft.replace(R.id.container, fragment).commit();
				break;
			case 5:
				ft = fm.beginTransaction();
				fragment = new UtilityFragment();
				ft.replace(R.id.container, fragment).commit();
				break;
			case 6:
				ft = fm.beginTransaction();
				fragment = new FuelConsumptionFragment();
				ft.replace(R.id.container, fragment).commit();
				break;
			case 7:
				switch(ecu.getDashboardMode()) {
					case -1:
					case 0: {
						ft = fm.beginTransaction();
						fragment = new ToyotaDashboardFragment();
						ft.replace(R.id.container, fragment).commit();
						break;
					}
					default: {
						ft = fm.beginTransaction();
						fragment = new EcuNotConnectedFragment();
						ft.replace(R.id.container, fragment).commit();
					}
				}
				break;
			case 8:
				ft = fm.beginTransaction();
				fragment = new ConsoleFragment();
				ft.replace(R.id.container, fragment).commit();
				break;
			case 9:
				ft = fm.beginTransaction();
				fragment = new EcuFinderFragment();
				ft.replace(R.id.container, fragment).commit();
				break;
			case 10:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivityForResult(intent, 1);
				break;
		}
	}

	/**
	 * pendingMode is set before the empty check, so even an empty command redirects where the next
	 * reply goes. A command "010C" goes out as "010C\r", encoded by getBytes with the platform
	 * default charset for Bluetooth.
	 */
	@Override
	public void sendCommand(String cmd, int trigger) {
		//Sends a command to the adapter
		if(!isConnected()) {
			this.showToast(getString(R.string.not_connected), Toast.LENGTH_SHORT);
			return;
		}
		pendingMode = trigger;
		// Check that there's actually something to send
		if(cmd.length() > 0) {
			cmd += "\r";
			// Get the message bytes and tell the Bluetooth service to write
			byte[] send = cmd.getBytes();
			if(connectionMethod == 0) {
				bluetoothConnection.write(send);
			} else {
				wifiConnection.send(cmd);
			}
		}
	}

	@Override
	public void setManualInit(boolean manualInit) {
		this.manualInit = manualInit;
	}

	@Override
	public void showFuelConsumption() {
		// Drawer item 6 matches position 6 of showScreen, so the drawer highlight follows
		// the fuel consumption screen.
		Fragment fragment = new FuelConsumptionFragment();
		getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		if(navigationDrawer!=null) {
			navigationDrawer.selectItem(6);
		}
	}

	/**
	 * The position indexes R.array.actions; the new title is shown the next time setupActionBar
	 * runs.
	 */
	public void setActionTitle(int position) {
		String[] actions = getResources().getStringArray(R.array.actions);
		title = actions[position];
	}

	@Override
	public boolean isDrawerOpen() {
		return navigationDrawer.isDrawerOpen();
	}

	@Override
	public int getFuelConsumptionType() {
		return fuelConsumptionType;
	}

	@Override
	public int getSelectedEcu() {
		return selectedEcu;
	}

	@Override
	public ArrayList<ECU.ECUElement> getEcuElements() {
		return ecuElements;
	}

	@Override
	public int getRedZone() {
		return redZone;
	}

	/**
	 * For Bluetooth, state 3 is the same value that myHandler reports as "Connected to".
	 */
	@Override
	public boolean isConnected() {
		if(connectionMethod == 0) {
			return bluetoothConnection != null && bluetoothConnection.getState() == 3;
		} else if(connectionMethod == 1) {
			return wifiConnection != null && wifiConnection.isConnected();
		} else {
			return false;
		}
	}

	@Override
	public int getEngineDisplacement() {
		return engineDisplacement;
	}

	@Override
	public boolean isManualInit() {
		return manualInit;
	}

	@Override
	public boolean isOverheatAlarmEnabled() {
		return overheatAlarm;
	}

	@Override
	public double getLoadCoefficient() {
		return loadCoefficient;
	}

	@Override
	public double getStoichiometricFactor() {
		return stoichiometricFactor;
	}

	/**
	 * Request codes: 1 is settings, 2 is the device picker, 3 is the system Bluetooth enable
	 * dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//In our code we used 1 for SettingsActivity
		//2 for DeviceListActivity
		//3 for system Bluetooth enable dialog
		switch (requestCode) {
			case 1:
				//Returning from program settings activity
				//We apply settings here, including the units
				this.loadPreferences();
				break;
			case 2:
				// A cancelled picker returns without data and connects nothing.
				if (resultCode == Activity.RESULT_OK) {
					connectToDevice(data);
				}
				break;
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					connectAndRefresh(true);
				} else {
					showToast(getString(R.string.Bluetooth_is_not_enabled), Toast.LENGTH_SHORT);
					// User did not enable Bluetooth or an error occurred
					if(bluetoothConnection == null) {			//We only need this if connection is wasn't running
						startConnection();
					}
				}
				break;
		}

	}
	/**
	 * Example: a press at t and another at t+1500 ms shuts down; a second press at t+2500 ms only
	 * shows the toast again. The timestamp is updated after either branch.
	 */
	@Override
	public void onBackPressed() {
		//Quit only if the time between first
		//and second press is less than two seconds
		if(lastBackPressTime + 2000 > System.currentTimeMillis()) {
			shutdown();
		} else {
			showToast(getString(R.string.Press_again_for_exit), Toast.LENGTH_SHORT);
		}
		lastBackPressTime = System.currentTimeMillis();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//Re-apply the chosen language after a configuration change
		super.onConfigurationChanged(newConfig);
		applyLanguage();
	}
	/**
	 * systemLanguage must be read before loadPreferences, because applyLanguage inside it replaces
	 * "default" with that value. Preferences are loaded before setContentView, so fields are ready
	 * before any fragment asks for them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageManager packageManager = getPackageManager();
		try {
			// Reads the locale from the system package resources rather than this app's, whose
			// locale applyLanguage may already have overridden.
			Resources resources = packageManager.getResourcesForApplication("android");
			systemLanguage = resources.getConfiguration().locale.getLanguage();
		} catch (PackageManager.NameNotFoundException e) {
			systemLanguage = "";
		}
		previousLanguage = "";
		loadPreferences();
		applyLanguage();
		setContentView(R.layout.activity_main);
		this.context = this;
		navigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		title = getTitle();

		// Set up the drawer.
		navigationDrawer.setUp(R.id.navigation_drawer,
			(DrawerLayout) findViewById(R.id.drawer_layout));
		// Get local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter != null) {		//If bluetoothAdapter is not null then Bluetooth is supported
			bluetoothWasEnabled = bluetoothAdapter.isEnabled();
		}
		if(connectionMethod == 0) {
			if(bluetoothConnection != null) {
				// Only if the state is none (0), do we know that we haven't started already
				if(bluetoothConnection.getState() == 0) {
					// Start the Bluetooth service
					bluetoothConnection.start();
				}
			}
		}
		initEcu();
		ecu.selectEcu(0);
		ecuElements = new ArrayList<>();
		// Autoconnect applies only to Bluetooth, and only when a device address was stored.
		boolean autoconnect = preferences.getBoolean("autoconnect", false);
		String deviceAddress = preferences.getString("deviceaddress", "");
		if(connectionMethod == 0 && autoconnect && deviceAddress.length() > 0) {
			// The wait below blocks the calling thread for up to ten 200 ms steps; if the adapter
			// is still off after that, no connection is attempted.
			bluetoothAdapter.enable();
			//Wait up to two seconds for the adapter to turn on
			int i = 10;
			while(!bluetoothAdapter.isEnabled() && i > 0) {
				try {
					Thread.sleep(200);
					i--;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(bluetoothAdapter.isEnabled()) {
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
				startConnection();
				bluetoothConnection.connect(device);
			}
		} else {
			if(connectionMethod == 1) {
				startConnection();
			}
		}
		// Marks setup complete after the ECU, elements list and links have been prepared.
		initialized = true;
		DisplayUtils.init(this);
		// Commits the summary screen again now that the layout with R.id.container has been set.
		getFragmentManager().beginTransaction().replace(R.id.container, new SummaryFragment()).commit();
	}

	/**
	 * The global menu and title are shown only while the drawer is closed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(!navigationDrawer.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.global, menu);
			setupActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the links but does not touch the adapter or the ECU; shutdown handles those on a
	 * back-press exit.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bluetoothConnection != null) {
			bluetoothConnection.stop();
		}
		if(wifiConnection != null) {
			wifiConnection.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_settings: {
				Intent serverIntent = new Intent(this, SettingsActivity.class);
				startActivityForResult(serverIntent, 1);
				return true;
			}
			case R.id.action_connect:
				connectAndRefresh(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public int getFuelConsumptionAverage() {
		return fuelConsumptionAverage;
	}
	@Override
	public boolean isEcuConnected() {
		return ecuConnected;
	}
	@Override
	public boolean isAntiAlias() {
		return antialiasEnabled;
	}
	/**
	 * Example: with the setting "default" and a system language of "de", language becomes "de",
	 * the default Locale and the resource configuration switch to it, and the drawer is rebuilt
	 * only if "de" differs from previousLanguage.
	 */
	@Override
	public void applyLanguage() {
		if(language.equals("default")) {
			language = systemLanguage;
		}
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		// Configuration.setLocale exists from API 17; older versions set the public locale field.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setLocale(locale);
		} else {
			config.locale = locale;
		}
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		if(!language.equals(previousLanguage)) {
			if(navigationDrawer != null) {
				navigationDrawer.populateDrawerList();
			}
		}
		previousLanguage = language;
	}
	@Override
	public int getCylinderCount() {
		return cylinderCount;
	}
	@Override
	public int getSelectedCategory() {
		return selectedCategory;
	}
	@Override
	public int getMaxRpm() {
		return maxRpm;
	}
	@Override
	public boolean isBicubic() {
		return bicubicEnabled;
	}
	@Override
	public double getVolumetricEfficiency() {
		return volumetricEfficiency;
	}
	@Override
	public double getInjectionsPerRevolution() {
		return injectionsPerRevolution;
	}
	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Handles messages from the connection classes by their what code. 1 is a Bluetooth state
	 * change, with arg1 3 for connected, 2 for connecting and 4 for lost. 2 carries adapter text.
	 * 4 stores the device name, and 5 shows a toast. 6 restores the summary's connect item, 7
	 * reports a Wi-Fi connect, and 8 a Wi-Fi loss.
	 */
	public static final class myHandler extends Handler {
		private MainActivity activity;
		public myHandler(MainActivity activity) {
			this.activity = activity;
		}
		@Override
		public void handleMessage(Message msg) {
					switch (msg.what) {
						case 1: {											//Bluetooth connection message
							switch (msg.arg1) {
								case 3: {
									// Uses the name stored by an earlier what=4 message.
									activity.showToast(activity.getString(R.string.Connected_to) + " " + activity.deviceName, Toast.LENGTH_SHORT);
									if (activity.currentFragment == 0) {
										SummaryFragment summaryFragment = (SummaryFragment) activity.getFragmentManager().findFragmentById(R.id.container);
										if (summaryFragment != null) {
											summaryFragment.initConnectMenu();
										}
									}
									break;
								}
								case 2: {
									activity.showToast(activity.getString(R.string.Connecting), Toast.LENGTH_SHORT);
									break;
								}
								case 4: {
									activity.showToast(activity.getString(R.string.Connection_lost), Toast.LENGTH_SHORT);
									// The same teardown path as 8 below: connectAndRefresh(false)
									// prepares a new service and notifies the visible screen.
									activity.connectAndRefresh(false);
									break;
								}
							}
							break;
						}

						case 2: {												//Message from adapter via Bluetooth
							activity.appendToFragment(msg.obj.toString());
							break;
						}

						case 4: {
							activity.deviceName = msg.getData().getString("device_name");
							break;
						}

						case 5: {
							activity.showToast(msg.getData().getString("toast"), Toast.LENGTH_SHORT);
							break;
						}

						case 6:
							if (activity.currentFragment == 0) {
								SummaryFragment summaryFragment = (SummaryFragment) activity.getFragmentManager().findFragmentById(R.id.container);
								if (summaryFragment != null) {
									summaryFragment.showConnectItem();
								}
							}
							break;
						case 7:
							activity.showToast(activity.getString(R.string.Connected_to) + " WiFi adapter", Toast.LENGTH_SHORT);
							if (activity.currentFragment == 0) {
								SummaryFragment summaryFragment = (SummaryFragment) activity.getFragmentManager().findFragmentById(R.id.container);
								if (summaryFragment != null) {
									summaryFragment.initConnectMenu();
								}
							}
							break;
						case 8:
							activity.showToast(activity.getString(R.string.Connection_lost), Toast.LENGTH_SHORT);
							activity.connectAndRefresh(false);
							break;
					}
				}
    }
	/**
	 * doInBackground runs off the main thread and assigns wifiConnection before connecting.
	 * onProgressUpdate runs on the main thread and feeds text into the same reply routing as the
	 * handler.
	 */
	class connectTask extends AsyncTask<String,String,TcpClient>{								//Async task to connect to server
		private connectTask() {
		}

		@Override
		protected TcpClient doInBackground(String... params) {
			//create the TCP client
			wifiConnection = new TcpClient(adapterAddress, adapterPort, context, handler, new ConnectTaskListener(this));
			try {
				// Waits a second before connecting.
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			wifiConnection.connect();
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			//pass the message received from the adapter to the current fragment
			MainActivity.this.appendToFragment(values[0]);
		}

		/**
		 * Exposes the protected publishProgress to other code in the package; each message then
		 * reaches onProgressUpdate on the main thread.
		 */
		void publish(String message) {
			publishProgress(message);
		}
	}
}
