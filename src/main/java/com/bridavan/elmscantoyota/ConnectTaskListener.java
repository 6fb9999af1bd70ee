/*
 * Hands each message from the TCP client to the connect task's publish method.
 */
package com.bridavan.elmscantoyota;

class ConnectTaskListener implements TcpClient.OnMessageReceived {
    final MainActivity.connectTask task;

    ConnectTaskListener(MainActivity.connectTask task) {
        this.task = task;
    }

    @Override
    public void onMessage(String message) {
        task.publish(message);
    }
}
