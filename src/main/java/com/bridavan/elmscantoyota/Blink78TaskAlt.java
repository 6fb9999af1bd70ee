package com.bridavan.elmscantoyota;

class Blink78TaskAlt implements Runnable
{
    final ResetOnLongClick owner;

    Blink78TaskAlt(ResetOnLongClick owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        try
        {
            // reading stays true for the whole blink, and Blink78Task uses the same flag, so
            // neither blink overlaps the other.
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
