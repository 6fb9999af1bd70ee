package com.bridavan.elmscantoyota;

/**
 * Works like BlinkTask but with messages 3 and 4, about one second in all. owner.connected is true
 * while it runs and false once all four cycles finish.
 */
class SecondaryBlinkTask implements Runnable {
        final ResetMetricsLongClick listener;

        SecondaryBlinkTask(ResetMetricsLongClick resetLongClickListener) {
            listener = resetLongClickListener;
        }

        public void run() {
            try {
                listener.owner.connected = true;
                for (int i = 0; i < 4; ++i) {
                    if (listener.owner.handler != null)
                        listener.owner.handler.sendEmptyMessage(3);
                    Thread.sleep(125);
                    if (listener.owner.handler != null)
                        listener.owner.handler.sendEmptyMessage(4);
                    Thread.sleep(125);
                }
                listener.owner.connected = false;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
