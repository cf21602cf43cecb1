/*
 * Loads a saved game, enters a level, then changes the score and equipped weapon in play before
 * quitting. It checks that the menu key backs out of the retry prompt to state 2. It also checks
 * that confirming restarts level 1 with the saved weapon and a score near the saved one.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RetryTest {

    @Test
    public void retryAsksThenRestartsWithLevelStartScoreOrReturns() throws Exception {
        Phone.launch();
        Phone.writeSave(new byte[] {1, 0, 0}, 0, 3, 232, 1, -1, -1, -1, 10); // score 1000, primary 1
        Phone.continueSaved();
        Phone.startLevel();
        Phone.set("score", Integer.valueOf(4321));
        Phone.set("equippedA", Integer.valueOf(5));
        Phone.press(-6);
        Phone.press(-6); // quit
        Phone.waitState(2, 10000);
        Phone.press('8');
        Phone.press('8'); // retry level, shown after leaving a story level
        Phone.press('5');
        assertEquals(102, Phone.state());
        Phone.press(-7); // menu
        assertEquals(2, Phone.state());
        Phone.press('5');
        Phone.press(-6); // retry
        Phone.waitState(4, 10000);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(1, Phone.getInt("equippedA"));
        // The delta of 600 tolerates points scored after the restart, while the 4321 set in play
        // lies far outside it.
        assertEquals(1000, Phone.getInt("score"), 600);
    }
}
