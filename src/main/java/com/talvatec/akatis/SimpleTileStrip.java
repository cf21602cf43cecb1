/*
 * Draws a layer of 12-column tile rows across the whole view. The vertical scroll is scroll times
 * speed over 65536, split into a row index and a pixel offset inside 32-pixel rows. A frozen layer
 * is shifted by fixed camera values, while any other layer follows cameraCenter scaled by speed
 * and rounded. Tiles are read from one running index, which wraps to the start of the array.
 */
package com.talvatec.akatis;

import javax.microedition.lcdui.Graphics;

public final class SimpleTileStrip
    implements Layer
{

    final byte tiles[];
    public int speed;
    boolean frozen = false;
    
    public SimpleTileStrip(byte tiles[], int speed)
    {
        this.speed = speed;
        this.tiles = tiles;
        // A speed of 4608 starts the layer frozen.
        if(this.speed == 4608)
            frozen = true;
    }
    
    public final void freeze()
    {
        frozen = true;
    }

    public final int computeOffset(int dx)
    {
        return GameCanvas.halfLevelWidth - (96 - dx);
    }

    public final void paint(Graphics g, int scroll)
    {
        int y = scroll;
        y *= speed;
        y >>= 16;
        int yval = y & 0x1f;
        int startRow = y >> 5;
        int shiftX = GameCanvas.cameraX;
        if(frozen)
        {
            shiftX += GameCanvas.cameraOffsetHalf;
            shiftX -= GameCanvas.layerScale;
        } else
        {
            int x = GameCanvas.cameraCenter * speed;
            x += 32768;
            x >>= 16;
            shiftX += x;
        }
        g.setClip(GameCanvas.viewLeft, GameCanvas.viewTop, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // One running index moves on 12 per row and wraps only at the start of a row, so a row
        // must fit before the end of the array.
        int index = startRow * 12;
        int rows = GameCanvas.tileCount;
        for(int row = 1; row <= rows; row++)
        {
            int ylevel = row << 5;
            if(index >= tiles.length)
                index %= tiles.length;
            for(int column = 0; column < 12; column++)
            {
                byte tileIndex = tiles[index++];
                // Skips negative and unknown tile numbers, and tiles whose top lies below the
                // view.
                if(tileIndex < 0 || tileIndex >= GameCanvas.levelImages.length || (ylevel - GameCanvas.levelImageHeights[tileIndex]) > GameCanvas.viewHeight + yval)
                    continue;
                // Columns are 16 pixels apart, while rows are 32 pixels tall.
                int x = column << 4;
                x -= shiftX;
                if(x < GameCanvas.viewRight && GameCanvas.levelImageWidths[tileIndex] + x >= GameCanvas.viewLeft)
                    g.drawImage(GameCanvas.levelImages[tileIndex], GameCanvas.viewLeft + x, (GameCanvas.viewBottom + yval) - ylevel, 20);
            }

        }

    }
}
