package com.bridavan.elmscantoyota;

import java.util.ArrayList;

/**
 * Various callbacks into MainActivity
 */
interface ActivityCallbacks {

    /**
     * The int is the toast duration, Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    void showToast(String message, int duration);

    /**
     * The int is the caller's section number: graph fragment 4, utility fragment 5.
     */
    void sendCommand(String pidCode, int fragment);

    ECU getEcu();

    boolean isEcuConnected();

    boolean isBicubic();

    boolean isAntiAlias();

    // Return whether smoothing is enabled on the line chart
    boolean isSmoothEnabled();

    /**
     * Applies the chosen language again; the graph fragment calls it before it rebuilds its views
     * on a configuration change.
     */
    void applyLanguage();

    /**
     * The value marks which section is active, using the same numbers as the commands.
     */
    void setActiveFragment(int fragment);

    void setEcuConnected(boolean connected);

    ArrayList<ECU.ECUElement> getEcuElements();

    boolean isInitialized();

    int getCylinderCount();

    int getSelectedCategory();

    boolean isConnected();

    boolean isManualInit();

    void showScreen(int position);

    void setEcuSelection(int category, int row);

    void showFuelConsumption();

    boolean isOverheatAlarmEnabled();

    int getConnectionMethod();

    void setManualInit(boolean manualInit);

    int getMaxRpm();

    boolean isDrawerOpen();

    int getFuelConsumptionType();

    int getRedZone();

    int getSelectedEcu();

    double getLoadCoefficient();

    int getEngineDisplacement();

    double getInjectorPerformance();

    double getStoichiometricFactor();

    double getVolumetricEfficiency();

    double getInjectionsPerRevolution();

    int getFuelConsumptionAverage();
}
