/*
 * Fetches one freeze frame on a background thread. It first sends the ECU's freeze-frame commands
 * for owner.frameIndex one at a time, waiting on the shared lock after each until setResponse
 * notifies, and hands each reply to compilePID. If the frame's DTC is 0 it stops there. Otherwise
 * it requests each distinct sensor name with the frame number appended. In both cases it finishes
 * by posting message 0 so the fragment can display the result.
 */
package com.bridavan.elmscantoyota;

import java.util.ArrayList;

class FreezeFrameLoader implements Runnable {
    final FreezeFrameFragment owner;

    FreezeFrameLoader(FreezeFrameFragment owner) {
        this.owner = owner;
    }

    public void run() {
        ArrayList<String> commands;

        commands = owner.ecu.getFreezeFrame(owner.frameIndex);
        // The lock is held while each command is sent and is released only inside wait.
        // setResponse therefore cannot notify before this thread is waiting, so no reply is
        // missed.
        synchronized (FreezeFrameFragment.lock) {
            try {
                if (commands != null) {
                    for (String command : commands) {
                    owner.sendCommand(command);
                    FreezeFrameFragment.lock.wait();
                    owner.ecu.compilePID(owner.lastCommand, owner.response);
                    }
                }
                // This reads the DTC list after the commands above have been compiled, so it
                // reflects this frame's reply.
                if (owner.ecu.getFreezeDTCs().get(owner.frameIndex) == 0) {           // No valid DTC
                    if (owner.handler != null)
                        owner.handler.sendEmptyMessage(0);
                } else  {
                    // Names are de-duplicated, so two elements that share a name cause a single
                    // request.
                    owner.sensorNames = new ArrayList<>();

                    for (ECU.ECUElement element : owner.ecu.getSupportedFreezeFrame()) {
                        boolean found = false;

                        for (String name : owner.sensorNames) {
                            if (name.equals(element.name))
                                found = true;
                        }
                        if (!found)
                            owner.sensorNames.add(element.name);
                    }
                    for (String sensor : owner.sensorNames) {
                        // The frame number is appended as two upper-case hex digits; for example
                        // frame 10 adds "0A".
                        owner.sendCommand(sensor + String.format("%02X", owner.frameIndex));
                        FreezeFrameFragment.lock.wait();
                        owner.ecu.compilePID(owner.lastCommand, owner.response);
                    }
                    if (owner.handler != null)
                        owner.handler.sendEmptyMessage(0);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
