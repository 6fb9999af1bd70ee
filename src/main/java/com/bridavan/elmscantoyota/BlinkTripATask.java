/*
 * Blinks the trip A display after a trip A reset. A background thread sends handler messages 5 and
 * 6 in turn, four times with 125 ms sleeps, about one second in all.
 */
package com.bridavan.elmscantoyota;

class BlinkTripATask implements Runnable
{
    final ResetTripALongClick owner;

    BlinkTripATask(ResetTripALongClick owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        try
        {
            // tripABlinking stays true for the whole blink, so ResetTripALongClick does not start a
            // second one.
            owner.owner.tripABlinking = true;
            for (int i = 0; i < 4; ++i)
            {
                // Each send has its own null check, so a missing handler drops only that message
                // and the loop still runs to its end.
                if (owner.owner.handler != null)
                {
                    owner.owner.handler.sendEmptyMessage(5);
                }
                Thread.sleep(125);
                if (owner.owner.handler != null)
                {
                    owner.owner.handler.sendEmptyMessage(6);
                }
                Thread.sleep(125);
            }

            owner.owner.tripABlinking = false;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
