package com.talvatec.akatis;

import javax.microedition.lcdui.Graphics;

public interface Layer
{

    /**
     * scroll is the vertical camera value, which each layer scales by its own speed.
     */
    void paint(Graphics g, int scroll);
    
    int computeOffset(int dx);
    
    void freeze();
    
}
