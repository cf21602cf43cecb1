/*
 * Holds a path as parallel arrays indexed by point. Once xs and ys are filled, computeDeltas works
 * out each segment's delta to the next point and its length shifted left by 8. The last point has
 * no next point and copies the previous segment's values, so the path needs at least two points.
 */
package com.talvatec.akatis;

public final class Path
{

    public final int xs[];
    public final int ys[];
    public final int weights[];
    public final int scales[];
    public final int segmentLengths[];
    public final int deltaX[];
    public final int deltaY[];
    public final int lastIndex;
    
    public Path(int size)
    {
        xs = new int[size];
        ys = new int[size];
        deltaX = new int[size];
        deltaY = new int[size];
        weights = new int[size];
        scales = new int[size];
        segmentLengths = new int[size];
        lastIndex = size - 1;
    }
    
    public final void computeDeltas()
    {
        for(int i = 0; i < lastIndex; i++)
        {
            deltaX[i] = xs[i + 1] - xs[i];
            deltaY[i] = ys[i + 1] - ys[i];
            int len = deltaX[i] * deltaX[i] + deltaY[i] * deltaY[i];
            // The squared length goes through GameUtil.sqrt, and the result is stored with 8
            // fraction bits.
            len = GameUtil.sqrt(len);
            segmentLengths[i] = len << 8;
        }

        deltaX[lastIndex] = deltaX[lastIndex - 1];
        deltaY[lastIndex] = deltaY[lastIndex - 1];
        segmentLengths[lastIndex] = segmentLengths[lastIndex - 1];
    }
}
