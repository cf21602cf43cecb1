package com.talvatec.akatis;

/**
 * Plain mutable record; a new cell is inactive, with target -1 and zero value and count.
 */
public final class Cell
{

    public int value;
    public int target;
    public int count;
    public boolean active;
    
    public Cell()
    {
        target = -1;
        active = false;
    }
}
