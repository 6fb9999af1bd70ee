package com.bridavan.elmscantoyota;

import java.util.ArrayList;

/**
 * Various callbacks into MainActivity
 */
interface ActivityCallbacks {

    /**
     * The int is the caller's section number: graph fragment 4, utility fragment 5.
     */
    void queueCommand(String pidCode, int fragment);

    /**
     * Takes the same section numbers as queueCommand.
     */
    void sendCommand(String pidCode, int fragment);

    ECU getEcu();

    boolean isEcuConnected();

    boolean isBicubic();

    boolean isAntiAlias();

    // Return whether smoothing is enabled on the line chart
    boolean isSmoothEnabled();

    /**
     * Called by the graph fragment before it rebuilds its views on a configuration change.
     */
    void saveGraphState();

    /**
     * The value marks which section is active, using the same numbers as the commands.
     */
    void setActiveFragment(int fragment);

    void setLogging(boolean logging);

    ArrayList<ECU.ECUElement> getEcuElements();

    boolean isGraphEnabled();

    int getSelectedIndex();

    int getColumnCount();

    boolean isConnected();

    boolean isRecording();

    void setSelectedSensor(int selectedSensor);

    void setSensorSelection(int sensorNumber, int sensorSelection);

    void refreshView();

    boolean isSupported();

    int getConnectionState();

    void setAutoRefresh(boolean autoRefresh);

    int getFocusIndex();

    boolean isDebug();

    int getRefreshRate();

    int getSampleCount();

    int getGraphSize();

    double getMinValue();

    int getMaxIndex();

    double getScaleFactor();

    double getAverageValue();

    double getXScale();

    double getYScale();

    int getSensorCount();
}
