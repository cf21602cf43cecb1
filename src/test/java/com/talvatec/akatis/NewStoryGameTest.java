/*
 * Checks that a new game over an existing save first asks for confirmation, that no keeps the save
 * and yes deletes it, and that each difficulty sets the ship's maximum health and the level cap.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewStoryGameTest {

    @Test
    public void newGameAsksBeforeOverwritingThenDifficultySetsHealthAndCap() throws Exception {
        Phone.launch();
        // A save exists beforehand, so new game stops at the confirm state 36 before the
        // difficulty page.
        Phone.writeSave(new byte[] {0, 0, 0}, 1, 4, 210, 3, -1, -1, -1, 9);
        Phone.menus();
        Phone.press('5'); // play
        Phone.press('5'); // new game
        Phone.waitState(36, 2000);
        Phone.press(-7); // no
        Phone.waitState(2, 2000);
        assertEquals(5, Phone.getInt("menuPage"));
        assertTrue(((Boolean) Phone.call("saveExists")).booleanValue());
        Phone.press('5');
        Phone.waitState(36, 2000);
        Phone.press(-6); // yes
        Phone.waitState(2, 5000);
        assertFalse(((Boolean) Phone.call("saveExists")).booleanValue());
        assertEquals(35, Phone.getInt("menuPage"));
        Phone.press('8');
        Phone.press('8');
        Phone.press('5'); // hard
        assertEquals(10, Phone.getInt("menuPage"));
        assertEquals(9, ((Integer) Phone.call("getLevelCap")).intValue());
        Phone.startLevel();
        assertEquals(50, GameCanvas.maxHitPoints);
        assertEquals(50, GameCanvas.hitPoints);
        assertEquals(15, GameCanvas.lives);
        // The rule for each difficulty.
        int[] health = {200, 100, 50};
        int[] cap = {4, 9, 9};
        // resetLevel applies the difficulty again, so each pass checks health 200, 100 and 50 and
        // caps 4, 9 and 9 for difficulties 0 to 2 without replaying the menus.
        for (int d = 0; d < 3; d++) {
            Phone.set("difficulty", Integer.valueOf(d));
            Phone.call("resetLevel");
            assertEquals(health[d], GameCanvas.maxHitPoints);
            assertEquals(cap[d], ((Integer) Phone.call("getLevelCap")).intValue());
        }
    }
}
