package com.bridavan.elmscantoyota;

class ResponseDelayRunnable implements Runnable {
    final ConsoleFragment fragment;

    ResponseDelayRunnable(ConsoleFragment consoleFragment) {
        this.fragment = consoleFragment;
    }

    @Override
    public void run() {
        try {
            // Runs on a worker thread, so this 50 ms pause before resending does not block the UI.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.fragment.getActivity().runOnUiThread(new UiSendRunnable(this));
    }
}
