package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameEndTest {

    @Test
    public void lastLevelDeletesSaveAddsPricesAndNameIsSaved() throws Exception {
        Phone.launch();
        // Easy ends after level 4. Score 3000, loadout 3 (1300), 12 (1000), orbit 0 (5700), no drone.
        Phone.writeSave(new byte[] {4, 0, 0}, 0, 11, 184, 3, 12, 0, -1, 5);
        Phone.continueSaved();
        Phone.startLevel();
        assertEquals(4, GameCanvas.currentLevel);
        Phone.set("elapsedTicks", Integer.valueOf(7600));
        while (GameCanvas.boss == null) {
            Thread.sleep(10);
        }
        GameCanvas.boss.health = 1;
        Phone.waitState(27, 20000);
        int score = Phone.getInt("score");
        Phone.waitState(19, 20000);
        assertNull(RecordStorage.readRecord("Akatis_game_1"));
        assertEquals(0, GameCanvas.selectedScoreRow);
        int entry = HighScores.getInstance().getScore(0).getScore();
        assertTrue(entry >= score + 1300 + 1000 + 5700);
        // The prices are added once: the entry's reset leaves the score at 0 for the frames after.
        assertEquals(0, Phone.getInt("score"));
        // Right changes the letter under the cursor, up moves the cursor on.
        Phone.press('6');
        Phone.press('2');
        Phone.press('6');
        Phone.press('6');
        Phone.press('4');
        Phone.press('5'); // confirm
        HighScores.getInstance().load(); // as the next start reads it
        assertEquals("ba      ", HighScores.getInstance().getScore(0).getName());
        assertEquals(entry, HighScores.getInstance().getScore(0).getScore());
    }
}
