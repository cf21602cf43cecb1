package com.talvatec.akatis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArcadeTest {

    @Test
    public void arcadeHasOwnLoadoutUnlocksAndBudgetThenStoryComesBack() throws Exception {
        Phone.launch();
        Phone.writeSave(new byte[] {3, 0, 2}, 0, 9, 196, 3, -1, -1, -1, 8); // score 2500, primary 3
        RecordStorage.writeRecord("Akatis_arcade_levels", new byte[] {4, 0, 0});
        Phone.continueSaved();
        Phone.startLevel();
        Phone.press(-6);
        Phone.press(-6); // quit: the story save also raises the arcade record, never lowers it
        Phone.waitState(2, 10000);
        assertArrayEquals(new byte[] {4, 0, 2}, RecordStorage.readRecord("Akatis_arcade_levels"));
        Phone.press(-6); // back to page 5
        for (int pass = 0; pass < 2; pass++) {
            Phone.press('8');
            Phone.press('8');
            Phone.press('5'); // arcade
            Phone.press('5'); // easy
            Phone.waitState(34, 5000);
            assertEquals(0, Phone.getInt("pageIndex"));
            for (int page = 0; page < 4; page++) {
                Phone.scroll('6');
            }
            Phone.press('5'); // level 4: open in arcade only
            assertEquals(4, GameCanvas.currentLevel);
            Phone.waitState(11, 10000); // no story text: straight to the upgrade screen
            assertEquals(10500, Phone.getInt("score"));
            assertEquals(0, Phone.getInt("equippedA"));
            if (pass == 0) {
                Phone.press(-6); // back out to page 5: the story score and unlocks come back
                assertEquals(0, Phone.getInt("score"));
                assertArrayEquals(new byte[] {3, 0, 2}, (byte[]) Phone.get("unlockData"));
                Phone.waitState(2, 10000);
            }
        }
        Phone.press('2');
        Phone.press('5'); // start
        Phone.waitState(4, 10000);
        Phone.press(-6);
        Phone.press(-6);
        Phone.waitState(2, 10000);
        assertEquals(5, Phone.getInt("menuPage"));
        Phone.press('8');
        Phone.press('5'); // continue: the story game is back
        assertEquals(2500, Phone.getInt("score"));
        assertEquals(3, Phone.getInt("equippedA"));
    }
}
