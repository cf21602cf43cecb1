package com.talvatec.akatis;

import javax.microedition.lcdui.Graphics;

/**
 * Background layer of rows twelve tiles wide, scrolled by speed as a 16.16 factor; a speed
 * of 4608 starts frozen.
 */
public final class TileStrip
    implements Layer
{

    final byte tiles[];
    public int speed;
    public int tileRows;
    public int columns;
    boolean frozen = false;
    
    public TileStrip(byte tiles[], int speed)
    {
        this.speed = speed;
        this.tiles = tiles;
        // tileRows is the scaled speed plus viewWidth, divided by 16. For example, a scaled
        // speed of 0 with viewWidth 180 gives 11, and the check below rounds it up to 12.
        int x = speed;
        x <<= 8;
        x /= GameCanvas.maxLayerSpeed;
        x *= 16;
        x += GameCanvas.viewWidth << 7;
        x >>= 7;
        tileRows = x >> 4;
        if((x & 0xf) != 0)
            tileRows++;
        columns = 6 + (tileRows >> 1);
        if(speed == 4608)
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
        g.setClip(GameCanvas.viewLeft, GameCanvas.viewTop, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // scroll times speed in 16.16; the low 5 bits are the offset inside a 32-pixel row, the
        // rest the row index.
        scroll *= speed;
        scroll >>= 16;
        int y = scroll & 0x1f;
        int startRow = scroll >> 5;
        int shiftX = GameCanvas.cameraX;
        if(frozen)
        {
            shiftX += GameCanvas.cameraOffsetHalf;
            shiftX -= GameCanvas.layerScale;
        } else
        {
            // Adding 32768 rounds to nearest before the 16 fraction bits are dropped.
            int x = GameCanvas.cameraCenter * speed;
            x += 32768;
            x >>= 16;
            shiftX += x;
        }
        int rows = GameCanvas.tileCount;
        for(int row = 1; row <= rows; row++)
        {
            int offset = (startRow + row) - 1;
            offset *= 12;
            // Rows wrap so the strip repeats; tiles.length must be a multiple of 12 to keep rows
            // aligned.
            if(offset >= tiles.length)
                offset %= tiles.length;
            int ylevel = row << 5;
            for(int column = -7; column < columns; column++)
            {
                // wrap the column into the 12-wide row, repeating the second half
                int actualColumn;
                // For example, column -7 maps to 5 and column 13 maps to 7.
                for(actualColumn = column; actualColumn < 0; actualColumn += 6);
                for(; actualColumn >= 12; actualColumn -= 6);
                byte tileIndex = tiles[offset + actualColumn];
                // Negative or out-of-range bytes are empty cells.
                if(tileIndex < 0 || tileIndex >= GameCanvas.levelImages.length)
                    continue;
                // Skips tiles whose bottom edge, viewBottom + y - ylevel + height, lies more than
                // viewHeight above viewBottom.
                if((ylevel - GameCanvas.levelImageHeights[tileIndex]) > GameCanvas.viewHeight + y)
                    continue;
                int x = column << 4;
                x -= shiftX;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if(x < GameCanvas.viewRight && GameCanvas.levelImageWidths[tileIndex] + x >= GameCanvas.viewLeft)
                    g.drawImage(GameCanvas.levelImages[tileIndex], GameCanvas.viewLeft + x, (GameCanvas.viewBottom + y) - ylevel, 20);
            }

        }

    }
}
