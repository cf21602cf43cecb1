package com.talvatec.akatis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PurchaseGateTest {

    @Test
    public void emulatorPlatformGetsPurchaseScreenAndExits() throws Exception {
        Main main = Phone.launch();
        main.startGame();
        Phone.waitState(217, 15000);
        for (int i = 0; i < 1000 && MIDletBridge.getCurrentMIDlet() == main; i++) {
            Thread.sleep(10);
        }
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
        assertFalse(GameCanvas.running);
    }
}
