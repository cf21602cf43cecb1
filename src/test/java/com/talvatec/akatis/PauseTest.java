/*
 * Checks that pause and resume work, that the platform's pauseApp also pauses, and that quitting
 * drops gains made since the level began.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseResumePauseAppAndQuitRestoresLevelStart() throws Exception {
        Phone.menus();
        Phone.newGame(0);
        Phone.startLevel();
        Phone.press(-6);
        assertEquals(32, Phone.state());
        Phone.press(-7);
        assertEquals(4, Phone.state());
        // Gains after the level began are dropped on quitting.
        Phone.set("score", Integer.valueOf(777));
        Phone.set("equippedB", Integer.valueOf(12));
        // pauseApp, called here as the platform would call it, must bring up pause state 32 within
        // a second.
        Phone.main.pauseApp();
        Phone.waitState(32, 1000);
        Phone.press(-6);
        assertEquals(0, Phone.getInt("score"));
        assertEquals(0, Phone.getInt("equippedA"));
        assertEquals(-1, Phone.getInt("equippedB"));
        Phone.waitState(2, 10000);
        assertEquals(10, Phone.getInt("menuPage"));
    }
}
