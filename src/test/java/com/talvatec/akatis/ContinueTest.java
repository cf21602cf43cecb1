package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueResumesSavedGameFromItsCheckpoint() throws Exception {
        Phone.launch();
        // difficulty 1, score 3000, loadout 3 / 12 / none / 0, 7 lives, checkpoint at 4000 ticks
        // with 60 health and a combo of 150.
        Phone.writeSave(new byte[] {0, 1, 0}, 1, 11, 184, 3, 12, -1, 0, 7, 0, 0, 15, 160, 60, 0, 150);
        Phone.menus();
        Phone.press('5'); // play
        int[] labels = (int[]) Phone.get("menuTexts");
        assertEquals(6, labels[6]); // continue shows while a save exists
        Phone.press('8');
        Phone.press('5');
        Phone.startLevel();
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(1, Phone.getInt("difficulty"));
        assertEquals(3, Phone.getInt("equippedA"));
        assertEquals(12, Phone.getInt("equippedB"));
        assertEquals(0, Phone.getInt("equippedD"));
        assertEquals(7, GameCanvas.lives);
        assertEquals(4000, Phone.getInt("levelTicks"));
        assertTrue(Phone.getInt("score") >= 3000);
        assertTrue(Phone.getInt("comboScore") >= 150);
        assertTrue(GameCanvas.hitPoints <= 60);
        // Actors before the checkpoint's position are skipped.
        assertTrue(GameCanvas.actorCursor > 0);
    }
}
