package com.bridavan.elmscantoyota;

/**
 * Alternates messages 1 and 2 four times, 125 ms apart, for about one second. paused is true
 * throughout, so LongPressListener starts no second blink.
 */
class BlinkTask implements Runnable {
    final LongPressListener listener;

    BlinkTask(LongPressListener longPressListener) {
        listener = longPressListener;
    }

    public void run() {
        try {
            listener.owner.paused = true;
            for (int i = 0; i < 4; ++i) {
                if (listener.owner.handler != null)
                    listener.owner.handler.sendEmptyMessage(1);
                Thread.sleep(125);
                if (listener.owner.handler != null)
                    listener.owner.handler.sendEmptyMessage(2);
                Thread.sleep(125);
            }
            listener.owner.paused = false;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
