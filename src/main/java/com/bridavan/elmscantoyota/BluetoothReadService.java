/*
 * Runs one Bluetooth serial link on two worker threads and reports everything to a Handler.
 * connect() starts a ConnectThread that opens a socket chosen by connectType; on success it hands
 * the socket to connected(), which starts a ConnectedThread that reads byte by byte and posts each
 * response ending in '>' as message 2. The state field and both thread references are read and
 * changed under this object's monitor. Each state change is posted as message 1 with the new state
 * in arg1. write() forwards bytes only while the state is 3.
 */
package com.bridavan.elmscantoyota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bridavan.elmscandemo.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

// This class contains the code for connecting and communicating via bluetooth
public class BluetoothReadService {
    /**
     * Service record UUID used by connect types 2 and 3.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Set to 2 by connect() and to 3 by connected(). start(), stop() and a failed connect set it
     * to 0, and a dropped link leaves it at 4.
     */
    private int state = 0;
    private Context context;
    /**
     * Read only when a ConnectThread is constructed, so a change affects later connect() calls and
     * not an attempt already running.
     */
    private int connectType;


    public BluetoothReadService(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        this.connectType = 0;
    }

    //This thread runs while attempting to make an outgoing connection with a device
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final BluetoothSocket socket;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket tmpSocket = null;

            try {
                // Types 0 and 1 reach the RFCOMM socket factories by reflection, asking for
                // channel 1. Types 2 and 3 use the public calls with the service UUID. Any other
                // value matches no case, and any exception is logged; either way the socket stays
                // null.
                switch (connectType) {
                    case 0:
                        Method m = device.getClass().getMethod("createRfcommSocket",
                                new Class[]{Integer.TYPE});
                        tmpSocket =
                                (BluetoothSocket) m.invoke(device, 1);
                        break;
                    case 1:
                        Method m2 = device.getClass().getMethod("createInsecureRfcommSocket",
                                new Class[]{Integer.TYPE});
                        tmpSocket =
                                (BluetoothSocket) m2.invoke(device, 1);
                        break;
                    case 2:
                        tmpSocket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                        break;
                    case 3:
                        tmpSocket = device.createRfcommSocketToServiceRecord(sppUuid);
                        break;

                }
            } catch (Exception e) {
                Log.e("BluetoothReadService", "create() failed", e);
            }
            socket = tmpSocket;
        }

        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("BluetoothReadService", "close() of connect socket failed", e);
            }
        }

        public void run() {
            Log.i("BluetoothReadService", "BEGIN mConnectThread");
            setName("ConnectThread");

            // Discovery is cancelled first because an active device scan slows down a connection
            // attempt.
            bluetoothAdapter.cancelDiscovery();

            try {
                // Blocks this thread until the link is up or the attempt fails.
                socket.connect();
            } catch (IOException e) {
                // On failure the state drops to 0 and a toast message is posted. The thread then
                // closes its own socket and ends without clearing connectThread.
                connectionFailed();

                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e("BluetoothReadService", "unable to close() socket during connection failure", e2);
                }

                return;
            }

            // Clears its own reference before handing over; otherwise connected() would cancel
            // this thread and close the socket it is about to use.
            synchronized (BluetoothReadService.this) {
                connectThread = null;
            }

            connected(socket, device);
        }
    }

    //This class reads and writes data via bluetooth
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        String lastChunk;
        /**
         * Collects characters across reads until a '>' completes a response.
         */
        String buffer = "";

        public ConnectedThread(BluetoothSocket socket) {
            Log.d("BluetoothReadService", "create ConnectedThread");
            this.socket = socket;
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BluetoothReadService", "temp sockets not created", e);
            }

            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }

        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("BluetoothReadService", "close() of connect socket failed", e);
            }
        }

        public void run() {
            Log.i("BluetoothReadService", "BEGIN mConnectedThread");

            while (true) {
                try {
                    // Reads one byte per pass, so each chunk is a single character decoded with
                    // the platform charset.
                    byte[] buffer = new byte[1];
                    inputStream.read(buffer, 0, buffer.length);
                    lastChunk = new String(buffer);

                    // A response from the adapter ends with the '>' prompt
                    for (int i = 0; i < lastChunk.length(); i++) {
                        char c = lastChunk.charAt(i);
                        this.buffer += c;

                        if (c == '>') {
                            // Posts the whole response, including the '>', with its length in
                            // arg1. For example, the bytes 'O', 'K', '\r', '>' post "OK\r>" with
                            // arg1 4, and the buffer then starts empty for the next response.
                            handler.obtainMessage(2, this.buffer.length(), -1, this.buffer).sendToTarget();

                            this.buffer = "";
                        }
                    }
                } catch (IOException e) {
                    Log.e("BluetoothReadService", "disconnected", e);
                    // A read error ends the thread after the state has gone to 0 and then 4.
                    connectionLost();

                    return;
                }
            }
        }

        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);

                // Echoes the sent bytes to the handler as message 3, but only after the write
                // succeeded.
                handler.obtainMessage(3, buffer.length, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e("BluetoothReadService", "Exception during write", e);
            }
        }
    }

    //Set which type of bluetooth connection is used
    public void setConnectType(int type) {
        connectType = type;
    }

    //Indicates the connection was not successful
    private void connectionFailed() {
        // Posts message 5 with the text under the "toast" key, after the state change to 0.
        setState(0);

        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", context.getString(R.string.Unable_to_connect));
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    //Indicates the connection was dropped
		private void connectionLost() {
        // The handler sees 0 and then 4. The state ends at 4, so write() ignores data until a new
        // connection reaches 3.
        setState(0);
        setState(4);
    }

    //Attempt to connect to a device
    public synchronized void connect(BluetoothDevice device) {
        Log.d("BluetoothReadService", "connect to: " + device);

        // A pending attempt is cancelled only while the state is 2. Any open link is always closed
        // before the new attempt starts.
        if (state == 2 && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new ConnectThread(device);
        connectThread.start();
        // connect() still holds the lock here, so a fast failure's setState(0) lands after this
        // 2.
        setState(2);
    }

    /**
     * Closes any leftover connect or read thread, starts a reader on the new socket, and posts
     * message 4 with the device name before changing the state to 3.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d("BluetoothReadService", "connected");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);

        handler.sendMessage(msg);
        setState(3);
    }

    /**
     * The thread reference is copied under the lock but written to outside it, so a slow write
     * does not block connect(), stop() or getState().
     */
    public void write(byte[] bytes) {
        ConnectedThread tempConnectedThread;

        synchronized (this) {
            if (state != 3) {
                return;
            }

            tempConnectedThread = connectedThread;
        }

        tempConnectedThread.write(bytes);
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Does the same as stop(): it cancels both threads and resets the state to 0.
     */
    public synchronized void start() {
        Log.d("BluetoothReadService", "start");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(0);
    }

    public synchronized void stop() {
        Log.d("BluetoothReadService", "stop");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(0);
    }

    /**
     * Reached only from synchronized methods or threads; the lock is re-entrant, so those calls
     * nest. Each call posts message 1 with the new state in arg1.
     */
    private synchronized void setState(int state) {
        Log.d("BluetoothReadService", "setState() " + this.state + " -> " + state);
        this.state = state;

        this.handler.obtainMessage(1, state, -1).sendToTarget();
    }
}
