package com.talvatec.akatis;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LaunchTest {

    @Test
    public void guardRefusesAndDestroyIsNotBlocked() throws Exception {
        Main main = Phone.launch();
        assertSame(main, MIDletBridge.getCurrentMIDlet());
        // The guard refused: the game was not started and nothing is shown.
        assertNull(Main.getInstance());
        assertNull(Display.getDisplay(main).getCurrent());
        main.destroyApp(false);
    }
}
