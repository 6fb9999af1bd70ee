package com.bridavan.elmscantoyota;

class Blink78Task implements Runnable
{
    final ResetRateLongClick owner;

    Blink78Task(ResetRateLongClick owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        try
        {
            // reading stays true for the whole blink, so ResetRateLongClick does not start a
            // second one.
            owner.owner.reading = true;
            // Four pairs of messages 7 and 8, 125 ms apart, take 8 × 125 ms = 1 second.
            for (int i = 0; i < 4; ++i)
            {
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
            owner.owner.reading = false;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
