package com.bridavan.elmscantoyota;

/**
 * Alternates messages 1 and 2 four times, 125 ms apart, for about one second. averageABlinking is
 * true throughout, so ResetAverageALongClick starts no second blink.
 */
class BlinkAverageATask implements Runnable {
    final ResetAverageALongClick owner;

    BlinkAverageATask(ResetAverageALongClick owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            owner.owner.averageABlinking = true;
            for (int i = 0; i < 4; ++i) {
                if (owner.owner.handler != null)
                    owner.owner.handler.sendEmptyMessage(1);
                Thread.sleep(125);
                if (owner.owner.handler != null)
                    owner.owner.handler.sendEmptyMessage(2);
                Thread.sleep(125);
            }
            owner.owner.averageABlinking = false;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
