/*
 * Blinks the trip B display after a trip B reset. A background thread sends handler messages 7 and
 * 8 in turn, four times with 125 ms sleeps, about one second in all.
 */
package com.bridavan.elmscantoyota;

class BlinkTripBTask implements Runnable
{
    final ResetTripBLongClick owner;

    BlinkTripBTask(ResetTripBLongClick owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        try
        {
            // tripBBlinking stays true for the whole blink, so ResetTripBLongClick does not start a
            // second one.
            owner.owner.tripBBlinking = true;
            for (int i = 0; i < 4; ++i)
            {
                // Each send has its own null check, so a missing handler drops only that message
                // and the loop still runs to its end.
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
