/*
 * Checks that losing the last life ends the game: the story save is deleted and the score goes
 * into the high-score table.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void losingTheLastLifeDeletesSaveAndEntersTheTable() throws Exception {
        Phone.menus();
        Phone.newGame(0);
        Phone.startLevel();
        // Waits past the start's invulnerability so the hit lands.
        Thread.sleep(2000);
        GameCanvas.lives = 0;
        Phone.set("score", Integer.valueOf(5000));
        // With lives at zero this hit is the last one; 250 damage is more than the 200 health that
        // difficulty 0 gives.
        Phone.hitShip(19, 250);
        Phone.waitState(13, 3000);
        assertNull(RecordStorage.readRecord("Akatis_game_1"));
        Phone.waitState(19, 10000);
        // 5000 plus the equipped primary's 1000 (and any kill since) places below the default 6000.
        assertEquals(3, GameCanvas.selectedScoreRow);
        int entry = HighScores.getInstance().getScore(3).getScore();
        assertTrue(entry >= 6000 && entry < 8000);
    }
}
