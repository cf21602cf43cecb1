/*
 * Moves a shot in fixed point and cycles its animation frame. The constructor scales speed by
 * heightScale and moves x back by half the shot width. advance applies ticks times speed through
 * whichever mode is active, and setStep switches to the vector mode and moves the shot part way
 * along its first step.
 */
package com.talvatec.akatis;

/**
 * Moves in one of three ways. It sways on a sine curve when swayPhase >= 0, follows angle when
 * angle >= 0, and otherwise steps along the vector set by setStep.
 */
public final class Mover
{

    public boolean hostile;
    public int x;
    public int y;
    public int angle;
    public int speed;
    public int typeIndex;
    public int frame;
    public int frameFraction;
    public int stepX;
    public int stepY;
    public int stepLength;
    public int damage;
    public int swayPhase;
    /**
     * Animation runs only when the shot type has more than one frame.
     */
    final int frameCount;
    public int travel;
    
    public Mover(boolean hostile, int x, int y, int angle, int speed, int type, int damage)
    {
        swayPhase = -1;
        travel = 0;
        this.hostile = hostile;
        this.x = x;
        this.y = y;
        // Speed is scaled by heightScale / 256. For example, 512 with heightScale 384 gives 768.
        this.speed = speed * GameCanvas.heightScale >> 8;
        this.angle = angle;
        typeIndex = type;
        this.damage = damage;
        frameCount = GameCanvas.frameCounts[typeIndex];
        // Moves x back by half the shot width, so the given x becomes the horizontal centre.
        this.x -= GameCanvas.shotWidthFixed[typeIndex] >> 1;
    }
    
    public final void advance(int ticks)
    {
        int distance;
        if(frameCount > 1)
        {
            // One frame per 32 ticks; for example, fraction 30 plus 5 ticks moves on one frame and
            // leaves 3. travel counts ticks only for animated shots.
            frameFraction += ticks;
            travel += ticks;
            frame += frameFraction >> 5;
            frameFraction &= 0x1f;
            while(frame >= frameCount) 
                frame -= frameCount;
        }
        if(swayPhase >= 0)
        {
            // sway sideways along a sine curve while moving straight down
            int before = GameUtil.sin(swayPhase >> 8);
            // swayPhase carries 8 fraction bits, so it wraps at 360 << 8 and gains 90 per tick; x
            // moves by the sine change times 8 over 256.
            swayPhase += ticks * 90;
            while(swayPhase >= 92160)
                swayPhase -= 92160;
            int after = GameUtil.sin(swayPhase >> 8);
            x += (after - before) << 3 >> 8;
            y += ticks * speed;
            return;
        }
        distance = ticks * speed;
        if(distance == 0)  {
            return;
        }
        if(angle >= 0)
        {
            x += GameUtil.cos(angle) * distance >> 16;
            // y is decreased, so a positive sine moves the shot toward smaller y.
            y -= GameUtil.sin(angle) * distance >> 16;
            return;
        }
        // Whole steps first, then the rest as a fraction; for example, distance 300 with
        // stepLength 256 takes one step, then 44 over 256 of the next.
        for(; distance > stepLength; distance -= stepLength)
        {
            x += stepX;
            y += stepY;
        }

        int fraction = (distance << 8) / stepLength;
        x += fraction * stepX >> 8;
        y += fraction * stepY >> 8;
    }
    
    /**
     * Setting angle to -1 turns angle mode off; the starting move is time times speed, capped at
     * one whole step.
     */
    final void setStep(int sx, int sy, int length, int time)
    {
        angle = -1;
        stepX = sx;
        stepY = sy;
        stepLength = length;
        time *= speed;
        if(time >= stepLength)
        {
            x += stepX;
            y += stepY;
            return;
        }
        int distance = (time << 8) / stepLength;
        x += distance * stepX >> 8;
        y += distance * stepY >> 8;
    }
}
