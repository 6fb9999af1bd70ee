/*
 * Wraps native methods that exchange plain text and turns that text into Java objects. Multi-row
 * results are split into rows on '\r' and each row into fields on ';', giving ECUElement or
 * TestElement objects; single-row results become lists of strings, lists of integers or an int
 * array. The other native methods read or set vehicle data, units and engine parameters directly.
 * The dashboard feeds live readings through setters such as setMAF and setRPM and then reads the
 * derived getLitersPerHour. Empty native text gives an empty list or array in each parser except
 * getInitializationLists and getElement.
 */
package com.bridavan.elmscantoyota;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

public class ECU {

    private Context context;

    /**
     * One parsed row of seven ';' separated fields, in the order description, name, value, units,
     * enabled flag, selected flag and elementId; each flag is true only when its field is exactly
     * "1". As an inner class, each instance is tied to the ECU that built it.
     */
    public class ECUElement {
        String description;
        String name;
        String value;
        String units;
        boolean enabled;
        boolean selected;
        int    elementId;
    }

    /**
     * One parsed active-test row of nine fields, in the order id, name, type, minValue, maxValue,
     * enabled, defaultValue, step and testId. Only id and name stay text, enabled is true only for
     * "1", and the rest are parsed as ints.
     */
    public class TestElement {
        String id;
        String name;
        int type;
        int minValue;
        int maxValue;
        boolean enabled;
        int defaultValue;
        int step;
        int testId;
    }

    private void setContext(Context c) {
        context = c;
    }

    public ECU(Context c)
    {
        setContext(c);
    }

    /**
     * Text sources for the parsing wrappers further down. Multi-row results separate rows with
     * '\r' and fields with ';'.
     */
    private native String getInitializationStrings();
    private native String getSupportedSensorsString();
    private native String getChartSensorsString();
    private native String getSupportedPIDsStrings();
    private native String getVehicleInfoStrings();
    private native String getSupportedActiveTestsString();
    private native String getUtilityStrings();

    /**
     * Returns a single seven-field row that getElement parses.
     */
    private native String getElementByIDString(int id);

    public native boolean isDTCSupported();
    public native void setupCANProtocol(boolean enable);
    public native void setupStandardPIDs();
    public native void setupExtendedPIDs();
    public native boolean isDTCReaded();
    public native void setDTCReaded(boolean read);
    public native boolean isActiveTestsSupported();
    public native String getVIN();
    public native String getCalibrationID();
    public native String getEngineName();
    public native String getVehicleSpec();
    public native String getModelName();
    public native String getModelCode();
    public native double getLitersPerHour();
    public native boolean getMILLamp();
    public native String getDTCCode(int nIndex);
    public native String getDTCDescription(int nIndex);
    public native String getDTCString();
    public native int getSpeedUnits();
    public native void setSpeedUnits(int units);
    public native int getEngineDisplacement();
    public native int getDashboardMode();
    public native int getEngineCylindersCount();
    public native int getVolumeUnits();
    public native int getFuelEconomyUnits();
    public native int getTemperatureUnits();
    public native int getDistanceUnits();
    /**
     * The dashboard passes role indices 0 to 12 here and hands each result to getElement.
     */
    public native int getParameterID(int element);
    public native int getCompilePIDStatus();
    public native void compilePID(String outCommand, String formula);
    /**
     * The dashboard calls the technique and engine-spec setters once, when its view is created. It
     * calls setCalcLoad, setMAF, setIntakeAirTemp, setMAP, setInjectorPulseWidth and setRPM on
     * every update pass, before it reads getLitersPerHour.
     */
    public native void setFuelConsumptionTechnique(int technique);
    public native void setEngineDisplacement(double displacement);
    public native void setCylindersCount(double cylinders);
    public native void setInjectorPulseWidth(double ipw);
    public native void setInjectionPerRevolution(double ipr);
    public native void setMAF(double maf);
    public native void setRPM(double rpm);
    public native void setVolumeUnits(int volumeUnits);
    public native void setFuelEconomyUnits(int fuelEconomyUnits);
    public native void setTemperatureUnits(int temperatureUnits);
    public native void setDistanceUnits(int distantUnits);
    public native void setTorqueUnits(int torqueUnits);
    public native String getSendForStandardPIDs();
    public native String getSendForExtendedPIDs();
    public native String getSendForStopTest();
    public native void done();
    public native void setModelAndEngineNameAuto();
    private native String getCurrentDTCStrings();
    private native String getPendingDTCStrings();
    private native String getHistoryDTCStrings();
    private native String getReadDTCStrings();
    private native String getFreezeDTCStrings();
    private native String getSupportedFreezeFrameString();
    private native String getFreezeFrameString(int nIndex);
    public native void clearDTCLists();
    public native int selectECU(int systemIndex, int subSystemIndex);
    public native void setStoichiometricFactor(double stoichiometricFactor);
    public native void setVolumetricEfficiency(double volumetricEfficiency);
    public native void setEngineLoadCoefficient(double engineLoadCoefficient);
    public native void setInjectorPerformance(double injectorPerformance);
    public native void setCalcLoad(double load);
    public native String getValueForTestID(int testIndex, int nTestID);
    public native void setMAP(double map);
    public native void setIntakeAirTemp(double iat);

    /**
     * Splits rows on '\r' and each row on ';', so "A;B\rC" gives [[A, B], [C]]. There is no empty
     * check, so empty text gives one list holding one empty string. String.split drops trailing
     * empty fields, so "A;B;" gives [A, B].
     */
    public ArrayList<ArrayList<String>> getInitializationLists()
    {
        String sInitializationLists = getInitializationStrings();
        String[] sRows = sInitializationLists.split("\r");
        ArrayList<ArrayList<String>> initializationLists;
        initializationLists = new ArrayList<ArrayList<String>>();
        for (String s : sRows) {
            ArrayList<String> arrayList = new ArrayList<>();
            Collections.addAll(arrayList, s.split(";"));
            initializationLists.add(arrayList);
        }
        return initializationLists;
    }

    /**
     * Each '\r' row must hold at least seven fields. A shorter row throws
     * ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException; either
     * one aborts the whole list.
     */
    public ArrayList<ECUElement> getSupportedSensors()
    {
        String sSensors = getSupportedSensorsString();
        ArrayList<ECUElement> arrayList = new ArrayList<ECUElement>();
        // Without this guard, splitting empty text would give one empty row, and reading its
        // columns would throw.
        if (sSensors.length() == 0) return arrayList;
        String[] sRows = sSensors.split("\r");
        for (String s : sRows) {
            String[] columns = s.split(";");
            ECUElement element = new ECUElement();
            element.description = columns[0];
            element.name = columns[1];
            element.value = columns[2];
            element.units = columns[3];
            element.enabled = columns[4].equals("1");
            element.selected = columns[5].equals("1");
            element.elementId = Integer.parseInt(columns[6]);
            arrayList.add(element);
        }
        return arrayList;
    }

    /**
     * Uses the same seven-column row layout as getSupportedSensors, read from the chart sensor
     * source.
     */
    public ArrayList<ECUElement> getChartSensors()
    {
        String sSensors = getChartSensorsString();
        ArrayList<ECUElement> arrayList = new ArrayList<ECUElement>();
        if (sSensors.length() == 0) return arrayList;
        String[] sRows = sSensors.split("\r");
        for (String s : sRows) {
            String[] columns = s.split(";");
            ECUElement element = new ECUElement();
            element.description = columns[0];
            element.name = columns[1];
            element.value = columns[2];
            element.units = columns[3];
            element.enabled = columns[4].equals("1");
            element.selected = columns[5].equals("1");
            element.elementId = Integer.parseInt(columns[6]);
            arrayList.add(element);
        }
        return arrayList;
    }

    /**
     * Keeps each ';' token as text, so "a;b;c" gives [a, b, c]. Empty text gives an empty list
     * instead of a list holding one empty string.
     */
    public ArrayList<String> getSupportedPIDs()
    {
        String sPIDs = getSupportedPIDsStrings();
        ArrayList<String> arrayList = new ArrayList<String>();
        if (sPIDs.length() == 0) return arrayList;
        Collections.addAll(arrayList, sPIDs.split(";"));
        return arrayList;
    }

    /**
     * Same single-row split as getSupportedPIDs, applied to the vehicle information text.
     */
    public ArrayList<String> getVehicleInfo()
    {
        String sVehicleInfo = getVehicleInfoStrings();
        ArrayList<String> arrayList = new ArrayList<String>();
        if (sVehicleInfo.length() == 0) return arrayList;
        Collections.addAll(arrayList, sVehicleInfo.split(";"));
        return arrayList;
    }

    /**
     * Never returns null. Empty text yields an element with null strings, false flags and
     * elementId 0, so callers reading value must expect null.
     */
    public ECUElement getElement(int id)
    {
        ECUElement element = new ECUElement();
        String sElement = getElementByIDString(id);
        if (sElement.length() == 0) return element;
        // Example: "Temp;T1;85;deg;1;0;12" gives description Temp, name T1, value "85", units deg,
        // enabled true, selected false and elementId 12.
        String[] columns = sElement.split(";");
        element.description = columns[0];
        element.name = columns[1];
        element.value = columns[2];
        element.units = columns[3];
        element.enabled = columns[4].equals("1");
        element.selected = columns[5].equals("1");
        element.elementId = Integer.parseInt(columns[6]);
        return element;
    }

    /**
     * Parses each ';' token as an int and silently skips any token that fails, so "12;x;40" gives
     * [12, 40].
     */
    public ArrayList<Integer> getCurrentDTCs()
    {
        ArrayList<Integer> arrayList;
        arrayList = new ArrayList<Integer>();
        String sCurrentDTCs = getCurrentDTCStrings();
        if (sCurrentDTCs.length() == 0) return arrayList;
        for (String s : sCurrentDTCs.split(";")) {
            try {
                arrayList.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
            }
        }
        return arrayList;
    }

    /**
     * Same parsing as getCurrentDTCs, applied to the pending list.
     */
    public ArrayList<Integer> getPendingDTCs()
    {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        String sPendingDTCs = getPendingDTCStrings();
        if (sPendingDTCs.length() == 0) return arrayList;
        for (String s : sPendingDTCs.split(";")) {
            try {
                arrayList.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
            }
        }
        return arrayList;
    }

    /**
     * Same parsing as getCurrentDTCs, applied to the history list.
     */
    public ArrayList<Integer> getHistoryDTCs()
    {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        String sHistoryDTCs = getHistoryDTCStrings();
        if (sHistoryDTCs.length() == 0) return arrayList;
        for (String s : sHistoryDTCs.split(";")) {
            try {
                arrayList.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
            }
        }
        return arrayList;
    }

    /**
     * Unlike the other DTC getters, this keeps every token as text, so nothing is dropped for
     * being non-numeric.
     */
    public ArrayList<String> getReadDTCs()
    {
        ArrayList<String> dtcs = new ArrayList<String>();
        String sDTCs = getReadDTCStrings();
        if (sDTCs.length() == 0) return dtcs;
        Collections.addAll(dtcs, sDTCs.split(";"));
        return dtcs;
    }

    /**
     * Same parsing as getCurrentDTCs, applied to the freeze list; tokens that are not integers are
     * skipped.
     */
    public ArrayList<Integer> getFreezeDTCs()
    {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        String sFreezeDTCs = getFreezeDTCStrings();
        if (sFreezeDTCs.length() == 0)
            return arrayList;
        for (String s : sFreezeDTCs.split(";")) {
            try {
                arrayList.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
            }
        }
        return arrayList;
    }

    /**
     * Parses seven-field rows the same way as getSupportedSensors; a malformed row throws and no
     * partial list is returned.
     */
    public ArrayList<ECUElement> getSupportedFreezeFrame()
    {
        String sSupportedFF = getSupportedFreezeFrameString();
        ArrayList<ECUElement> arrayList = new ArrayList<ECUElement>();
        if (sSupportedFF.length() == 0) return arrayList;
        String[] sRows = sSupportedFF.split("\r");
        for (String s : sRows) {
            String[] columns = s.split(";");
            ECUElement element = new ECUElement();
            element.description = columns[0];
            element.name = columns[1];
            element.value = columns[2];
            element.units = columns[3];
            element.enabled = columns[4].equals("1");
            element.selected = columns[5].equals("1");
            element.elementId = Integer.parseInt(columns[6]);
            arrayList.add(element);
        }
        return arrayList;
    }

	/**
	 * Splits the single row for the given index on ';'. Empty text gives an empty list.
	 */
	public ArrayList<String> getFreezeFrame(int element)
    {
		String sFF = getFreezeFrameString(element);
		ArrayList<String> arrayList = new ArrayList<String>();
		if (sFF.length() == 0) return arrayList;
        Collections.addAll(arrayList, sFF.split(";"));
		return arrayList;
	}

    /**
     * Passes -1 as the sub-system index and returns whatever selectECU returns.
     */
    public int selectEcu(int systemIndex) {
        return selectECU(systemIndex, -1);
    }

    /**
     * Every numeric column goes through Integer.parseInt, so a row with fewer than nine fields or
     * a non-integer value throws, and no list is returned.
     */
    public ArrayList<TestElement> getSupportedActiveTests()
    {
        String sTests = getSupportedActiveTestsString();
        ArrayList<TestElement> arrayList = new ArrayList<TestElement>();
        if (sTests.length() == 0) return arrayList;
        String[] sRows = sTests.split("\r");
        for (String s : sRows) {
            String[] columns = s.split(";");
            TestElement element = new TestElement();
            element.id = columns[0];
            element.name = columns[1];
            element.type = Integer.parseInt(columns[2]);
            element.minValue = Integer.parseInt(columns[3]);
            element.maxValue = Integer.parseInt(columns[4]);
            element.enabled = columns[5].equals("1");
            element.defaultValue = Integer.parseInt(columns[6]);
            element.step = Integer.parseInt(columns[7]);
            element.testId = Integer.parseInt(columns[8]);
            arrayList.add(element);
        }
        return arrayList;
    }

    /**
     * "3;7;12" gives {3, 7, 12}, and empty text gives a zero-length array. Unlike the DTC getters,
     * a non-numeric token throws NumberFormatException here instead of being skipped.
     */
    public int[] getUtilityIds()
    {
        String sUtilIds = getUtilityStrings();
        if (sUtilIds.length() == 0) return new int[0];
        String[] sIds = sUtilIds.split(";");
        int[] ints = new int[sIds.length];
        for (int j = 0; j < sIds.length; j++)
            ints[j] = Integer.parseInt(sIds[j]);
        return ints;
    }
}
