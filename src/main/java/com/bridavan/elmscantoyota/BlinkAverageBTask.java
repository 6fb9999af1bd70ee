package com.bridavan.elmscantoyota;

/**
 * Works like BlinkAverageATask but with messages 3 and 4, about one second in all.
 * averageBBlinking is true while it runs and false once all four cycles finish.
 */
class BlinkAverageBTask implements Runnable {
        final ResetAverageBLongClick owner;

        BlinkAverageBTask(ResetAverageBLongClick owner) {
            this.owner = owner;
        }

        public void run() {
            try {
                owner.owner.averageBBlinking = true;
                for (int i = 0; i < 4; ++i) {
                    if (owner.owner.handler != null)
                        owner.owner.handler.sendEmptyMessage(3);
                    Thread.sleep(125);
                    if (owner.owner.handler != null)
                        owner.owner.handler.sendEmptyMessage(4);
                    Thread.sleep(125);
                }
                owner.owner.averageBBlinking = false;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
