package com.bridavan.elmscantoyota;

class ConnectTaskListener implements MessageClient.OnMessageReceived {
    final MainActivity.connectTask task;

    ConnectTaskListener(MainActivity.connectTask task) {
        this.task = task;
    }

    @Override
    public void messageReceived(String message) {
        // Every message is passed unchanged to the task's publishProgress.
        task.publishProgress(message);
    }
}
