/*
 * Scans ECU addresses through an ELM327 adapter on a background thread. Each command is sent
 * inside a synchronized block on EcuFinderFragment.lock, and the thread waits there until
 * onResponseReceived notifies, so commands go out one at a time and adapterResponse holds the
 * reply to the latest one. After the ATZ reset the scan stops with message 2 unless the reply
 * names ELM327. Otherwise it tries each address, protocol and rate combination, posts message 3
 * before each try and posts message 0 for each reply without ERROR. An interrupt ends the run at
 * the next wait without posting message 2.
 */
package com.bridavan.elmscantoyota;

import android.os.Bundle;
import android.os.Message;

class EcuSearchTask implements Runnable
{
    final EcuFinderFragment owner;

    EcuSearchTask(EcuFinderFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        try
        {
            String[] initCommands = {"ATZ",             //reset the adapter
                    "ATE0",            //turn the echo off
                    "ATAL"};           //allow lengthy messages
            // Message 1 clears the old results before any command goes out.
            owner.handler.sendEmptyMessage(1);
            //wait for the adapter to reply
            synchronized (EcuFinderFragment.lock)
            {
                owner.sendCommand(initCommands[0]);
                EcuFinderFragment.lock.wait();
            }

            // Only the ATZ reply is checked for the adapter name. A reply without ELM327 ends the
            // run at once with message 2, and no address is tried.
            if (!owner.adapterResponse.contains("ELM327"))
            {
                owner.handler.sendEmptyMessage(2);
                return;
            }

            owner.handler.sendEmptyMessage(4);
            // The loop starts at 1 because ATZ was already sent above.
            for (int i = 1; i < initCommands.length; ++i)
            {
                //wait for the adapter to reply
                synchronized (EcuFinderFragment.lock)
                {
                    owner.sendCommand(initCommands[i]);
                    EcuFinderFragment.lock.wait();
                }
            }

            //Do the actual address search.
            String[] searchCommands = {"", "", "", "", "81"};
            // Both ends are inclusive. With the default 00 to FF and every box checked, this runs
            // 256 × 3 × 2 = 1536 tries, each taking five command round trips.
            for (int address = owner.startAddress; address <= owner.endAddress; ++address)
            {
                for (int protocol : owner.protocols)
                {
                    for (int rate : owner.rates)
                    {
                        //Notify the handler that we're trying a particular address.
                        Message msg = owner.handler.obtainMessage(3);
                        Bundle data = new Bundle();
                        data.putInt("ecu_address", address);
                        data.putInt("ecu_rate", rate);
                        data.putInt("ecu_protocol", protocol);
                        msg.setData(data);
                        owner.handler.sendMessage(msg);
                        //Set the protocol.
                        switch (protocol)
                        {
                            // ATSP picks the adapter protocol: 4 for ISO-14230 5 baud init, 5 for
                            // fast init and 3 for ISO-9141.
                            case 0:
                            {             //ISO-14230 5 baud init
                                searchCommands[0] = "ATSP4";
                                break;
                            }
                            case 1:
                            {             //ISO-14230 fast init
                                searchCommands[0] = "ATSP5";
                                break;
                            }
                            case 2:
                            {             //ISO-9141
                                searchCommands[0] = "ATSP3";
                                break;
                            }
                        }
                        //Set the baud rate.
                        if (rate == 9600)
                        {
                            // ATIB sets the ISO baud rate. The listener only ever supplies 9600 or
                            // 10400.
                            searchCommands[1] = "ATIB96";
                        }
                        else if (rate == 10400)
                        {
                            searchCommands[1] = "ATIB10";
                        }
                        //Set the physical address.
                        searchCommands[2] = "ATIIA" + String.format("%02X", address);
                        //Set the header.
                        if (protocol == 0 || protocol == 1)
                        {
                            // The header is 81, then the target address, then F0. For example,
                            // address 0x10 gives ATSH8110F0.
                            searchCommands[3] = "ATSH81" + String.format("%02X", address) + "F0";
                        }
                        else if (protocol == 2)
                        {
                            // ISO-9141 uses a fixed header, so the address reaches the adapter
                            // only through ATIIA.
                            searchCommands[3] = "ATSH686AF0";
                        }
                        // The five commands go out in order. Only the reply to the last one, 81,
                        // is tested below, because adapterResponse keeps just the most recent
                        // reply.
                        for (String command : searchCommands)
                        {
                            synchronized (EcuFinderFragment.lock)
                            {
                                owner.sendCommand(command);
                                EcuFinderFragment.lock.wait();
                            }
                        }
                        //A reply without ERROR means an ECU answered at this address.
                        if (!owner.adapterResponse.contains("ERROR"))
                        {
                            //Send a message with the address, rate and protocol of the ECU that replied.
                            Message replyMsg = owner.handler.obtainMessage(0);
                            // The Bundle from message 3 is reused, so the found entry has the same
                            // address, rate and protocol that were tried.
                            replyMsg.setData(data);
                            owner.handler.sendMessage(replyMsg);
                            //Reinitialize the adapter.
                            for (String command : initCommands)
                            {
                                synchronized (EcuFinderFragment.lock)
                                {
                                    // All three init commands run again, ATZ included. Their
                                    // replies are not checked, and the next try sets protocol,
                                    // rate and header again anyway.
                                    owner.sendCommand(command);
                                    EcuFinderFragment.lock.wait();
                                }
                            }
                        }
                    }
                }
            }
            // This runs only after the whole range is done. Message 2 restores the status text and
            // the Start label.
            owner.handler.sendEmptyMessage(2);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
