package com.talvatec.akatis;

/**
 * Plain mutable record of one key press; a new cell is inactive, with duration -1 (still held) and
 * zero time and action.
 */
public final class Cell
{

    public int time;
    public int duration;
    public int action;
    public boolean active;
    
    public Cell()
    {
        duration = -1;
        active = false;
    }
}
