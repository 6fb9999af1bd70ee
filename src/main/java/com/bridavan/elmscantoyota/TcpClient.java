/*
 * Connects to a TCP adapter whose replies each end with '>'. connect blocks its thread: it opens
 * the socket, creates the static writer, posts message 7, and then reads characters until '>' and
 * hands each message to the listener, until stop is called or a read fails. send writes each
 * message on the AsyncTask thread pool. Through the handler, 8 reports a read failure while still
 * running, and 5 carries a "toast" string when connecting fails.
 */
package com.bridavan.elmscantoyota;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bridavan.elmscandemo.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class TcpClient {

	private boolean debug = false;
    private String host;
    private int port;
    private String received;
    private Socket socket;
    /**
     * Static, so every instance and the static AsyncRequest share it. It is not cleared when the
     * socket closes; checkError in send is what skips writes once an earlier write has failed.
     */
    private static PrintWriter writer;
    private BufferedReader reader;
    private OnMessageReceived listener = null;
    private Context context;
    /**
     * Volatile because stop writes it from another thread while the read loop checks it.
     */
    private volatile boolean running = false;
    private final Handler handler;


    public TcpClient(String host, int port, Context context, Handler handler, OnMessageReceived listener) {
		this.host = host;
		this.port = port;
		this.listener = listener;
    	this.context = context;
    	this.handler = handler;
	}

    /**
     * A message is dropped without notice when there is no writer or the writer is in an error
     * state.
     */
    public void send(String message) {
		if (writer != null) {
			if (!writer.checkError()) {
				AsyncRequest request = new AsyncRequest();
				request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
			}
        }
    }

	public boolean isConnected() {
		// True from socket creation until connect sets it back to null, which includes the moment
		// before the writer exists and message 7 is posted.
		return socket != null;
	}

    /**
     * Blocks for the whole life of the link, so it must run off the main thread, where Android
     * forbids network calls.
     */
    public void connect() {
		running = true;
        try {
            InetAddress serverAddr = InetAddress.getByName(host);
            if (debug)
                Log.e("TCP Client", "C: Connecting...");
            socket = new Socket(serverAddr, port);
            try {
                // Autoflush makes each println flush right away.
                writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
				// Message 7 is posted once the writer exists. Message 8 is posted when reading fails
				// without stop().
				if (handler != null)
					handler.obtainMessage(7).sendToTarget();
                if (debug)
                    Log.e("TCP Client", "C: Sent.");
                if (debug)
                    Log.e("TCP Client", "C: Done.");
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (running) {
                    char[] buffer = new char[1];
                    received = "";
                    do {
                        // Reads one character at a time up to and including '>', so each delivered
                        // message ends with '>'.
                        // The adapter closing the link ends the read loop like a read error.
                        if (reader.read(buffer, 0, buffer.length) < 0)
                            throw new java.io.EOFException();
                        received += buffer[0];
                    } while (buffer[0] != '>');
                    if (listener != null)
                        listener.onMessage(received);
                    received = null;
                }
                if (debug)
                    Log.e("RESPONSE FROM SERVER", "S: Received Message: '" + received + "'");
            } catch (Exception e) {
                if (debug)
                    Log.e("TCP", "S: Error", e);
				// After stop, running is false, so a deliberate close does not post message 8.
				if (handler != null && running)
					handler.obtainMessage(8).sendToTarget();
            } finally {
                // Closing and setting socket to null in finally makes isConnected false however
                // the read loop ended.
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            if (debug)
                Log.e("TCP", "C: Error", e);
            // Reached when the host lookup or the connection fails, and also when closing in the
            // finally block fails.
            socket = null;
            if (handler != null) {
                Message msg = handler.obtainMessage(5);
                Bundle bundle = new Bundle();
                bundle.putString("toast", context.getString(R.string.Unable_to_connect));
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

	public void stop() {
		running = false;
		// Closing the socket ends the blocked read, so the link really goes down.
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
	}

    public interface OnMessageReceived {
		void onMessage(String message);
	}

    /**
     * Each message is written on a pool thread so the caller never blocks on the socket; write
     * errors are only printed.
     */
    static class AsyncRequest extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                writer.println(params[0]);
				writer.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
