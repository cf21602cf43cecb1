/*
 * Checks the end of a story level: an event finishes level 2, the next level is unlocked and the
 * game saved, the text after the level shows, and select leads on to the upgrade screen.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelCompleteTest {

    @Test
    public void eventEndsLevelThenUnlockSaveGoalTextAndUpgrades() throws Exception {
        Phone.launch();
        Phone.writeSave(new byte[] {2, 0, 0}, 0, 1, 244, 0, -1, -1, -1, 12);
        Phone.continueSaved();
        Phone.startLevel();
        assertEquals(2, GameCanvas.currentLevel);
        // Level 2 ends with event 67 at 2500 px.
        Phone.set("elapsedTicks", Integer.valueOf(8900));
        Phone.waitState(27, 5000);
        Phone.waitState(22, 10000);
        assertEquals(1, GameCanvas.textIndex); // the text after level 2
        // The unlocked story level moves from the 2 written above to 3.
        assertEquals(3, RecordStorage.readRecord("Akatis_story_levels")[0]);
        byte[] save = RecordStorage.readRecord("Akatis_game_1");
        assertEquals(8, save.length);
        // Bytes 1 and 2 are the score, high byte first: 1 * 256 + 244 is the 500 the save began
        // with, and it must not fall below that.
        assertTrue(((save[1] & 0xff) << 8) + (save[2] & 0xff) >= 500);
        Phone.press('5');
        Phone.waitState(11, 10000);
        assertEquals(20, Phone.getInt("menuPage")); // the upgrade screen
    }
}
