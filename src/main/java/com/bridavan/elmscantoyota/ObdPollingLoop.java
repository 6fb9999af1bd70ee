/*
 * Polls the ECU for the fuel consumption screen on a background thread. After a one-second delay
 * it sends "ATI" once and does not compile that reply. Until interrupted it then repeats a cycle:
 * one pass over secondaryParameterNames, then five passes over parameterNames. It posts message 0
 * after each of the five passes, and every reply goes to compilePID together with lastCommand.
 */
package com.bridavan.elmscantoyota;

/**
 * After each sendCommand call the thread waits on the lock for a notify before reading response.
 */
class ObdPollingLoop implements Runnable {
    final FuelConsumptionFragment owner;

    ObdPollingLoop(FuelConsumptionFragment owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            Thread.sleep(1000);
            // Sending inside the synchronized block means the notify from the reply cannot arrive
            // before this thread waits.
            synchronized(FuelConsumptionFragment.lock) {
                owner.sendCommand("ATI");
                FuelConsumptionFragment.lock.wait();
            }
            // An interrupt either ends a wait with InterruptedException, caught below, or is seen
            // here between waits.
            while (!Thread.currentThread().isInterrupted()) {
                if (owner.secondaryParameterNames != null && owner.secondaryParameterNames.size() > 0) {
                    for (String parameter : owner.secondaryParameterNames) {
                        synchronized(FuelConsumptionFragment.lock) {
                            owner.sendCommand(parameter);
                            FuelConsumptionFragment.lock.wait();
                        }
                        owner.ecu.compilePID(owner.lastCommand, owner.response);
                    }
                }
                if (owner.parameterNames != null && owner.parameterNames.size() > 0) {
                    // For example, with two primary names and one secondary name, one cycle sends
                    // 1 + 10 commands and posts 5 updates.
                    for (int i = 0; i < 5; ++i) {
                        for (String parameter : owner.parameterNames) {
                            synchronized (FuelConsumptionFragment.lock) {
                                owner.sendCommand(parameter);
                                FuelConsumptionFragment.lock.wait();
                            }
                            owner.ecu.compilePID(owner.lastCommand, owner.response);
                        }
                        if (owner.handler != null)
                            owner.handler.sendEmptyMessage(0);
                    }
                }
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
