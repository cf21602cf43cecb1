/*
 * Draws a 12-column tile layer as two halves, each clipped to its own half of the view. Up to six
 * left columns are laid out from the left edge and pulled left by leftOffset. The six right
 * columns are laid out back from the right edge and pushed right by leftOffset. Both halves use
 * the same camera shift and vertical scroll as the other strips. updateLayout must size leftOffset
 * and firstPassColumns before paint uses them. computeOffset measures dx from the matching edge,
 * or returns -1 in the middle band.
 */
package com.talvatec.akatis;

import javax.microedition.lcdui.Graphics;

public final class SplitTileStrip
    implements Layer
{

    final byte tiles[];
    public int speed;
    int leftOffset;
    int firstPassColumns;
    boolean frozen = false;
    
    public SplitTileStrip(byte tiles[], int speed)
    {
        this.speed = speed;
        this.tiles = tiles;
        if(speed == 4608)
            frozen = true;
    }
    
    public final void freeze()
    {
        frozen = true;
    }

    /**
     * The constructor does not set leftOffset or firstPassColumns, so this must run before the
     * first paint and again after viewWidth or maxLayerSpeed change.
     */
    public final void updateLayout()
    {
        // Scaled speed, rounded by +128 before >> 8. For example, speed 2048 with
        // maxLayerSpeed 128 gives 256.
        leftOffset = speed << 8;
        leftOffset /= GameCanvas.maxLayerSpeed;
        leftOffset *= 16;
        leftOffset += 128;
        leftOffset >>= 8;
        // Each half is viewWidth/2 wide and columns are 16 pixels, hence the division by 32,
        // rounded up and capped at six. For example, viewWidth 176 with leftOffset 16 gives 6.
        firstPassColumns = GameCanvas.viewWidth + leftOffset >> 5;
        if((GameCanvas.viewWidth + leftOffset & 0x1f) != 0)
            firstPassColumns++;
        if(firstPassColumns > 6)
            firstPassColumns = 6;
    }

    public final int computeOffset(int dx)
    {
        int r;
        // Left of halfLevelWidth dx is kept as it is; near the right end it is measured back from
        // levelWidth. For example, dx 180 with levelWidth 120 gives 108.
        if(dx < GameCanvas.halfLevelWidth)
            r = dx;
        else
        if(dx >= 192 - GameCanvas.halfLevelWidth)
            r = GameCanvas.levelWidth - (192 - dx);
        else
            r = -1;
        return r;
    }

    public final void paint(Graphics g, int scroll)
    {
        int y = scroll;
        y *= speed;
        y >>= 16;
        int yval = y & 0x1f;
        int startRow = y >> 5;
        int shiftX;
        if(frozen)
        {
            // Unlike the other strips, cameraX is not added here.
            shiftX = GameCanvas.cameraOffsetHalf;
            shiftX -= GameCanvas.layerScale;
        } else
        {
            shiftX = GameCanvas.cameraCenter * speed;
            shiftX += 32768;
            shiftX >>= 16;
        }
        // left half: first six columns of each row
        g.setClip(GameCanvas.viewLeft, GameCanvas.viewTop, GameCanvas.viewWidth >> 1, GameCanvas.viewHeight);
        int rows = GameCanvas.tileCount;
        for(int row = 1; row <= rows; row++)
        {
            // Each row offset is worked out afresh and wraps by modulo when it passes the end of
            // the array.
            int offset = (startRow + row) - 1;
            offset *= 12;
            if(offset >= tiles.length)
                offset %= tiles.length;
            int ylevel = row << 5;
            for(int column = 0; column < firstPassColumns; column++)
            {
                byte tileIndex = tiles[offset++];
                // The left half has no horizontal bounds test and relies on the clip alone.
                if(tileIndex >= 0 && tileIndex < GameCanvas.levelImages.length && (ylevel - GameCanvas.levelImageHeights[tileIndex]) <= GameCanvas.viewHeight + yval)
                {
                    int x = column << 4;
                    x -= leftOffset;
                    x -= shiftX;
                    g.drawImage(GameCanvas.levelImages[tileIndex], GameCanvas.viewLeft + x, (GameCanvas.viewBottom + yval) - ylevel, 20);
                }
            }

        }

        // right half: last six columns, aligned to the right edge
        g.setClip(GameCanvas.viewLeft + (GameCanvas.viewWidth >> 1), GameCanvas.viewTop, GameCanvas.viewWidth >> 1, GameCanvas.viewHeight);
        for(int row = 1; row <= rows; row++)
        {
            int offset = (startRow + row) - 1;
            offset *= 12;
            offset += 6;
            if(offset >= tiles.length)
                offset %= tiles.length;
            int ylevel = row << 5;
            for(int column = 6; column < 12; column++)
            {
                byte tileIndex = tiles[offset++];
                if(tileIndex < 0 || tileIndex >= GameCanvas.levelImages.length)
                    continue;
                // Column 11 lands 16 pixels left of viewWidth + leftOffset - shiftX, and each
                // lower column a further 16 to the left.
                int x = ((GameCanvas.viewWidth + leftOffset) - shiftX) - (12 - column << 4);
                // A tile is drawn only if it starts before viewRight and its right edge reaches at
                // least a quarter of the view width in from viewLeft.
                if(x < GameCanvas.viewRight && GameCanvas.levelImageWidths[tileIndex] + x >= GameCanvas.viewLeft + (GameCanvas.viewWidth >> 2) && (ylevel - GameCanvas.levelImageHeights[tileIndex]) <= GameCanvas.viewHeight + yval)
                    g.drawImage(GameCanvas.levelImages[tileIndex], GameCanvas.viewLeft + x, (GameCanvas.viewBottom + yval) - ylevel, 20);
            }

        }

    }
}
