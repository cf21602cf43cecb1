/*
 * Exercises path segment maths and comment-skipping line splitting directly, with no emulator.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class RulesTest {

    @Test
    public void pathSegmentsHoldDeltasAndLengthsAndTheLastRepeats() {
        Path path = new Path(3);
        path.xs[1] = 3;
        path.ys[1] = 4;
        path.xs[2] = 9;
        path.ys[2] = 12;
        path.computeDeltas();
        // Point 0 stays at (0,0), so segment 0 spans (3,4) with length 5, stored as 5 << 8 = 1280.
        // Segment 1 spans (6,8), with length 10.
        assertEquals(1280, path.segmentLengths[0]);
        assertEquals(10 << 8, path.segmentLengths[1]);
        // The last point has no successor, so its segment repeats the previous one.
        assertEquals(path.segmentLengths[1], path.segmentLengths[2]);
        assertEquals(6, path.deltaX[2]);
        assertEquals(8, path.deltaY[2]);
    }

    @Test
    public void linesDropCommentsAndCarriageReturnsAndKeepEmptyOnes() {
        byte[] text = "#note\nplay\r\n\nlast".getBytes();
        assertArrayEquals(new String[] {"play", "", "last"},
                LineReader.readLines(new ByteArrayInputStream(text), true));
    }
}
