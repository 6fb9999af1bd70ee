/*
 * Polls up to two selected sensors in a background loop and feeds their values to the graph. For
 * each non-empty sensor name it sends the name as a command, waits on GraphFragment.lock for a
 * notify, and compiles the reply into ecu. It then reads the chosen element's value as a float and
 * posts it to the handler with chart_number 0 or 1. When both names are empty it sleeps 300 ms per
 * turn, and it stops once interrupted.
 */
package com.bridavan.elmscantoyota;

import android.os.Bundle;
import android.os.Message;

class PidPollingRunnable
        implements Runnable {
    final GraphFragment owner;

    PidPollingRunnable(GraphFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            do {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                if (!owner.sensor1Name.isEmpty()) {
                    // The index is captured before the round trip and compared again before
                    // posting, so a value is dropped if the selection changed in the meantime.
                    int sensor1Index = owner.selectedIndices[0];
                    synchronized (GraphFragment.lock) {
                        owner.sendCommand(owner.sensor1Name);
                        GraphFragment.lock.wait();
                    }
                    owner.ecu.compilePID(owner.pidCode, owner.response);
                    float sensor1Value = 0.0F;
                    try {
                        // Indices are 1-based, so index 3 reads ecuElements.get(2); "12,5" becomes
                        // "12.5". Any failure, including index 0 or a bad value, leaves 0.0, which
                        // is still posted.
                        sensor1Value = Float.parseFloat(owner.ecu.getElement(owner.ecuElements.get(sensor1Index - 1).elementId).value.replaceAll(",", "."));
                    } catch (Exception exception) {
                    }
                    if (sensor1Index == owner.selectedIndices[0] && owner.handler != null) {
                        Message message = owner.handler.obtainMessage(0);
                        Bundle bundle = new Bundle();
                        bundle.putInt("chart_number", 0);
                        bundle.putFloat("chart_value", sensor1Value);
                        message.setData(bundle);
                        owner.handler.sendMessage(message);
                    }
                }
                if (!owner.sensor2Name.isEmpty()) {
                    int sensor2Index = owner.selectedIndices[1];
                    float sensor2Value = 0.0F;
                    // When both sensors name the same command, no second request is sent, and
                    // sensor 2 reads from the ecu state compiled for sensor 1.
                    if (!owner.sensor1Name.equals(owner.sensor2Name)) {
                        synchronized (GraphFragment.lock) {
                            owner.sendCommand(owner.sensor2Name);
                            GraphFragment.lock.wait();
                        }
                        owner.ecu.compilePID(owner.pidCode, owner.response);
                    }
                    try {
                        sensor2Value = Float.parseFloat(owner.ecu.getElement(owner.ecuElements.get(sensor2Index - 1).elementId).value.replaceAll(",", "."));
                    } catch (Exception exception) {
                    }
                    if (sensor2Index == owner.selectedIndices[1] && owner.handler != null) {
                        Message message = owner.handler.obtainMessage(0);
                        Bundle bundle = new Bundle();
                        bundle.putInt("chart_number", 1);
                        bundle.putFloat("chart_value", sensor2Value);
                        message.setData(bundle);
                        owner.handler.sendMessage(message);
                    }
                }
                // Sleeping only when idle stops the loop from spinning; otherwise the waits pace
                // it.
                if (owner.sensor1Name.isEmpty() && owner.sensor2Name.isEmpty()) {
                    Thread.sleep(300L);
                }
            } while (true);
        } catch (InterruptedException e) {
            // An interrupt during wait or sleep ends the thread here.
            e.printStackTrace();
        }
    }
}
