/*
 * Keeps one on-screen actor and moves it along a shared path in fixed point. An actor is built
 * either from a level type and a path index, or from a byte array with no type and no path. start
 * places it when it comes into play and catches it up by the ticks since it came due; update then
 * advances it each frame. pointX and pointY hold the start of the current segment, segmentProgress
 * the distance walked along it, and posX and posY the scaled result. Kind 9 drives three kind-59
 * children on the same path, and kind 10 keeps a separate ghost point.
 */
package com.talvatec.akatis;

public final class Actor
{

    /**
     * Background position the actor was placed at; start uses it to work out when the actor came
     * due, and path-less actors take y from it.
     */
    public int bgPosition;
    public int health;
    public int kind;
    public int dx;
    public int dy;
    public int fireTimer;
    public int fireInterval;
    final LevelType levelType;
    /**
     * Null when pathIndex is past the end of GameCanvas.paths, in which case update only tracks
     * the view edge.
     */
    final Path path; // GameCanvas.paths[pathIndex]
    /**
     * -1 until start runs; after that an index into the path arrays that stops at lastIndex for
     * kinds below 20 and wraps back to 0 for the rest.
     */
    public int segment;
    int pointX;
    int pointY;
    /**
     * Distance walked along the current segment, in the same units as path.segmentLengths.
     */
    int segmentProgress;
    /**
     * Ticks still to pause at the current point before moving on; loaded from path.scales on
     * entering a segment.
     */
    int wait;
    public int posX;
    public int posY;
    public int explodeTimer;
    public int state;
    public Actor children[];
    public int ghostX;
    public int ghostY;
    /**
     * -1 when no ghost phase is running, otherwise the ticks spent in it so far.
     */
    public int ghostPhase;
    public byte data[];
    
    public Actor(int type, int backgroundPosition, int pathIndex, int x, int y, LevelType enemyType)
    {
        segment = -1;
        explodeTimer = -1;
        state = 0;
        ghostPhase = -1;
        kind = type;
        levelType = enemyType;
        bgPosition = backgroundPosition;
        dx = x;
        dy = y;
        health = levelType.maxHealth;
        // Patterns 16 and up (the enemies' own) fire at the type's interval; lower ones get
        // fireTimer -1.
        if(levelType.pattern >= 16)
            fireInterval = levelType.fireInterval;
        else
            fireTimer = -1;
        path = pathIndex >= GameCanvas.paths.length ? null : GameCanvas.paths[pathIndex];
        // Each child gets the same path, start and level type; start later gives them staggered
        // waits.
        if(kind == 9)
        {
            children = new Actor[3];
            children[0] = new Actor(59, bgPosition, pathIndex, dx, dy, levelType);
            children[1] = new Actor(59, bgPosition, pathIndex, dx, dy, levelType);
            children[2] = new Actor(59, bgPosition, pathIndex, dx, dy, levelType);
        }
        if(kind == 19)
        {
            data = new byte[2];
            dx = 0;
        }
    }
    
    /**
     * With no level type and no path, update takes only its path-less branch.
     */
    public Actor(int type, int bgPos, byte data[])
    {
        segment = -1;
        explodeTimer = -1;
        state = 0;
        ghostPhase = -1;
        kind = type;
        levelType = null;
        path = null;
        bgPosition = bgPos;
        this.data = data;
    }
    
    final void start(int scaleX, int scaleY, int levelTicks, int elapsedTicks)
    {
        // Without a path, kind 17 takes x from the last layer and other kinds from the one before
        // it. The shift applies after the subtraction, so y is (viewEdge - bgPosition) with 8
        // fraction bits.
        if(path == null)
        {
            int cam;
            if(kind == 17)
            {
                if(GameCanvas.currentLevel == 9)
                    cam = GameCanvas.layers[GameCanvas.layers.length - 1].computeOffset(dx) - 16;
                else
                    cam = GameCanvas.layers[GameCanvas.layers.length - 1].computeOffset(dx) + 70;
            } else
            {
                cam = GameCanvas.layers[GameCanvas.layers.length - 2].computeOffset(dx);
            }
            posX = cam << 8;
            posY = GameCanvas.viewEdge - bgPosition << 8;
            segment = 0;
            return;
        }
        if(kind == 10)
        {
            // Kind 10 parks its points at -32768 until the ghost phase ends and update copies the
            // ghost point into them.
            pointX = pointY = posY = posX = -32768;
            ghostPhase = 0;
            ghostX = (dx << 8) / 192;
            ghostY = dy + path.ys[0];
            System.out.println((new StringBuffer("Activating; fxGhost: ")).append(ghostX).append(", fyGhost: ").append(ghostY).append(", dx: ").append(dx).append(", dy: ").append(dy).append(" bgPos: ").append(bgPosition).append(", p.x[0]: ").append(path.xs[0]).append(", p.y[0]:").append(path.ys[0]).append(", p.dx[0]: ").append(path.deltaX[0]).append(", p.dy[0]: ").append(path.deltaY[0]).toString());
        } else
        {
            // Maps dx from a 0..192 range onto 0..256; for example, dx 96 gives 128.
            posX = pointX = (dx << 8) / 192;
            // (dy - height) << 16 divided by scaleY, then >> 8; scaleY must be non-zero. For example,
            // 50 over 200 gives 64.
            int spec = dy - GameCanvas.actorHeights[kind] << 16;
            spec /= scaleY;
            posY = pointY = spec >> 8;
        }
        segment = 0;
        wait = path.scales[0];
        if(kind == 9)
        {
            for(int i = 0; i < 3; i++)
            {
                children[i].pointX = pointX;
                children[i].pointY = pointY;
                children[i].posX = posX;
                children[i].posY = posY;
                children[i].segment = segment;
                // Waits of 32, 64 and 96 ticks make the children leave the start point one after
                // another.
                children[i].wait = 32 * (i + 1);
            }
        }
        int j = elapsedTicks;
        // long keeps the << 16 from overflowing. dueTicks is the tick at which the actor came due,
        // so j is the ticks it has run since, and update takes the same scales.
        long dueTicks = ((long)(bgPosition - GameCanvas.actorHeights[kind] - scaleY - (levelTicks * GameCanvas.lastLayerSpeed >> 16))) << 16;
        dueTicks /= GameCanvas.lastLayerSpeed;
        j -= (int)dueTicks;
        update(j, scaleX, scaleY);
    }
    
    final void update(int ticks, int scaleX, int scaleY)
    {
        if(path == null)
        {
            posY = GameCanvas.viewEdge - bgPosition << 8;
            return;
        }
        // A parent updates its children and then moves itself as well, since the ghost branch
        // below is skipped for it.
        if(children != null)
        {
            children[0].update(ticks, scaleX, scaleY);
            children[1].update(ticks, scaleX, scaleY);
            children[2].update(ticks, scaleX, scaleY);
        } else
        if(ghostPhase >= 0)
        {
            ghostPhase += ticks;
            // The ghost phase lasts 96 ticks, and the excess still moves the actor. For example,
            // phase 90 with 10 ticks leaves 4.
            if(ghostPhase >= 96)
            {
                ticks = ghostPhase - 96;
                ghostPhase = -1;
                segmentProgress = 0;
                pointX = ghostX;
                pointY = ghostY;
                // Same as the (pointX << 8) * scaleX >> 8 used at the end of update, with no
                // fraction along the segment.
                posX = pointX * scaleX;
                posY = pointY * scaleY;
                // On the last segment the actor stops here without using the leftover ticks.
                if(segment >= path.lastIndex)
                    return;
                segment++;
                wait = path.scales[segment];
            }
        }
        // The pause eats ticks first; for example, wait 10 and ticks 4 leave wait 6 and no ticks,
        // while wait 3 and ticks 4 leave 1 tick.
        if(wait > 0)
            if(wait > ticks)
            {
                wait -= ticks;
                ticks = 0;
            } else
            {
                ticks -= wait;
                wait = 0;
            }
        // Distance is ticks times speed times the segment weight, over 256; for example, 2 ticks
        // at speed 64 and weight 256 give 128.
        int segLen = ticks * levelType.speed;
        segLen *= path.weights[segment];
        segLen >>= 8;
        int spec = path.segmentLengths[segment] - segmentProgress;
        // While the distance exceeds what remains of the segment, jump to the next point; after
        // the first jump spec is a full segment length.
        for(; segLen > spec; spec = path.segmentLengths[segment])
        {
            segLen -= spec;
            pointX += path.deltaX[segment];
            pointY += path.deltaY[segment];
            // paths of kinds below 20 stop at the last segment, the rest loop
            if(segment < path.lastIndex || kind >= 20)
            {
                // For kinds 20 and up, reaching lastIndex wraps to 0; with lastIndex 4 the
                // sequence runs 3, 4, 0.
                if(++segment >= path.lastIndex && kind >= 20)
                    segment -= path.lastIndex;
                wait = path.scales[segment];
                // Leftover distance is turned back into ticks to pay the new segment's wait. For
                // example, segLen 256 at speed 64 and weight 256 is 4 ticks; wait 3 leaves 1 tick,
                // which becomes 64 again.
                if(wait > 0)
                    if((segLen << 8) / (levelType.speed * path.weights[segment]) > wait)
                    {
                        segLen = (segLen << 8) / (levelType.speed * path.weights[segment]) - wait;
                        wait = 0;
                        segLen *= levelType.speed;
                        segLen *= path.weights[segment];
                        segLen >>= 8;
                    } else
                    {
                        wait -= (segLen << 8) / (levelType.speed * path.weights[segment]);
                        segLen = 0;
                    }
            }
            // A kind below 20 on the last segment keeps stepping by the copied final delta, so it
            // carries on in a straight line.
            segmentProgress = 0;
        }

        segmentProgress += segLen;
        // spec is the remaining length if no point was passed this call, else the new segment's
        // full length; passing a quarter of it starts a new ghost phase.
        if(kind == 10 && ghostPhase < 0 && spec >> 2 < segmentProgress)
        {
            ghostPhase = 0;
            if(segment < path.lastIndex)
            {
                ghostX += path.deltaX[segment];
                ghostY += path.deltaY[segment];
            } else
            {
                ghostX = ghostY = -32768;
            }
        }
        // Fraction of the segment in 8 bits; for pointX 10, deltaX 20 and half a segment (128),
        // posX becomes 20 times scaleX.
        spec = (segmentProgress << 8) / path.segmentLengths[segment];
        posX = (pointX << 8) + spec * path.deltaX[segment];
        posX *= scaleX;
        posX >>= 8;
        posY = (pointY << 8) + spec * path.deltaY[segment];
        posY *= scaleY;
        posY >>= 8;
    }
}
