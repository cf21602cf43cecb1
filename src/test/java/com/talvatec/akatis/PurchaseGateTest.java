/*
 * Launches and starts the game, then waits for state 217. It checks the screen that is drawn, and
 * that the emulator then swaps out this MIDlet and the canvas loop stops.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PurchaseGateTest {

    @Test
    public void emulatorPlatformGetsPurchaseScreenAndExits() throws Exception {
        Main main = Phone.launch();
        main.startGame();
        Phone.waitState(217, 15000);
        Thread.sleep(200);
        // Its two lines, in the (flat white) placeholder font, on black.
        assertTrue(Phone.pixel(120, 80) > 0xc0c0c0);
        assertTrue(Phone.pixel(120, 160) > 0xc0c0c0);
        assertEquals(0, Phone.pixel(120, 120));
        // Polls at most 1000 times at 10 ms, about ten seconds, before the asserts below decide.
        for (int i = 0; i < 1000 && MIDletBridge.getCurrentMIDlet() == main; i++) {
            Thread.sleep(10);
        }
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
        assertFalse(GameCanvas.running);
    }
}
