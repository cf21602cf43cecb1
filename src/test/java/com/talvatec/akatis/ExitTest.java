/*
 * Checks that choosing exit from the main menu stops the game loop and makes the emulator drop the
 * launched MIDlet; up from entry 0 wraps to exit.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEntryStopsLoopAndDestroysMidlet() throws Exception {
        Phone.menus();
        Phone.press('2'); // exit
        Phone.press('5');
        Phone.waitState(28, 2000);
        // Polls up to 200 times at 10 ms, two seconds in all, for another MIDlet to become
        // current.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == Phone.main; i++) {
            Thread.sleep(10);
        }
        assertNotSame(Phone.main, MIDletBridge.getCurrentMIDlet());
        assertFalse(GameCanvas.running);
    }
}
