/*
 * Flashes the trip B display after a consumed-B reset. A background thread sends handler messages
 * 7 and 8 in turn, four times, 125 ms apart, so one blink takes about one second.
 */
package com.bridavan.elmscantoyota;

class BlinkConsumedBTask implements Runnable
{
    final ResetConsumedBLongClick owner;

    BlinkConsumedBTask(ResetConsumedBLongClick owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        try
        {
            // tripBBlinking stays true for the whole blink, and BlinkTripBTask uses the same flag,
            // so neither blink overlaps the other.
            owner.owner.tripBBlinking = true;
            for (int i = 0; i < 4; ++i)
            {
                // Each send has its own null check, so a missing handler drops only that message
                // while the sleeps keep the same rhythm.
                if (owner.owner.handler != null)
                {
                    owner.owner.handler.sendEmptyMessage(7);
                }
                Thread.sleep(125);
                if (owner.owner.handler != null)
                {
                    owner.owner.handler.sendEmptyMessage(8);
                }
                Thread.sleep(125);
            }
            owner.owner.tripBBlinking = false;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
