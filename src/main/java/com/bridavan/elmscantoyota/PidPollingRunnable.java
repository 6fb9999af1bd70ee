package com.bridavan.elmscantoyota;

import android.os.Bundle;
import android.os.Message;

/**
 * Background loop that polls up to two selected sensors. Each value goes to the handler as chart 0
 * or chart 1.
 */
class PidPollingRunnable
        implements Runnable {
    final GraphFragment owner;

    PidPollingRunnable(GraphFragment graphfragment) {
        owner = graphfragment;
    }

    @Override
    public void run() {
        try {
            do {
                // Only checked at the top of the loop. An interrupt during wait() throws, and the
                // catch ends the thread.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                if (!PidPollingRunnable.this.owner.sensor1Name.isEmpty()) {
                    // Index is captured before the request, so a selection change during the wait
                    // can be detected below.
                    int i = PidPollingRunnable.this.owner.selectedIndices[0];
                    // Blocks until some thread notifies GraphFragment.lock. The response is
                    // compiled only after that.
                    synchronized (GraphFragment.lock) {
                        PidPollingRunnable.this.owner.setPidCode(PidPollingRunnable.this.owner.sensor1Name);
                        GraphFragment.lock.wait();
                    }
                    PidPollingRunnable.this.owner.ecu.compilePID(PidPollingRunnable.this.owner.pidCode, PidPollingRunnable.this.owner.response);
                    float f = 0.0F;
                    try {
                        // selectedIndices are 1-based into ecuElements. A decimal comma is turned
                        // into a dot ("12,5" becomes 12.5). Any failure leaves 0.
                        f = Float.parseFloat(PidPollingRunnable.this.owner.ecu.getElement(((ECU.ECUElement) PidPollingRunnable.this.owner.ecuElements.get(i - 1)).scale).value.replaceAll(",", "."));
                    } catch (Exception exception) {
                    }
                    // Drops the value if the selection changed while waiting.
                    if (i == PidPollingRunnable.this.owner.selectedIndices[0] && owner.handler != null) {
                        Message message = PidPollingRunnable.this.owner.handler.obtainMessage(0);
                        Bundle bundle = new Bundle();
                        bundle.putInt("chart_number", 0);
                        bundle.putFloat("chart_value", f);
                        message.setData(bundle);
                        PidPollingRunnable.this.owner.handler.sendMessage(message);
                    }
                }
                if (!PidPollingRunnable.this.owner.sensor2Name.isEmpty()) {
                    int j = PidPollingRunnable.this.owner.selectedIndices[1];
                    float f1 = 0.0F;
                    // When both slots hold the same sensor, the first response is reused instead
                    // of sending a second request.
                    if (!PidPollingRunnable.this.owner.sensor1Name.equals(PidPollingRunnable.this.owner.sensor2Name)) {
                        synchronized (GraphFragment.lock) {
                            PidPollingRunnable.this.owner.setPidCode(PidPollingRunnable.this.owner.sensor2Name);
                            GraphFragment.lock.wait();
                        }
                        PidPollingRunnable.this.owner.ecu.compilePID(PidPollingRunnable.this.owner.pidCode, PidPollingRunnable.this.owner.response);
                    }
                    try {
                        f1 = Float.parseFloat(PidPollingRunnable.this.owner.ecu.getElement(((ECU.ECUElement) PidPollingRunnable.this.owner.ecuElements.get(j - 1)).scale).value.replaceAll(",", "."));
                    } catch (Exception exception1) {
                    }
                    if (j == PidPollingRunnable.this.owner.selectedIndices[1] && owner.handler != null) {
                        Message message1 = PidPollingRunnable.this.owner.handler.obtainMessage(0);
                        Bundle bundle1 = new Bundle();
                        bundle1.putInt("chart_number", 1);
                        bundle1.putFloat("chart_value", f1);
                        message1.setData(bundle1);
                        PidPollingRunnable.this.owner.handler.sendMessage(message1);
                    }
                }
                if (PidPollingRunnable.this.owner.sensor1Name.isEmpty() && PidPollingRunnable.this.owner.sensor2Name.isEmpty()) {
                    // With no sensor selected, the sleep keeps the loop from spinning.
                    Thread.sleep(300L);
                }
            } while (true);
        } catch (InterruptedException interruptedexception1) {
            interruptedexception1.printStackTrace();
        }
    }
}
