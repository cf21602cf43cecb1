/*
 * Checks the level select page of a continued game: paging stops at 9, a locked level does not
 * start, and only the highest unlocked level starts.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void pagesScrollWithinZeroToNineAndOnlyUnlockedStart() throws Exception {
        Phone.launch();
        // Difficulty 1 with its unlock byte at 8: the page opens at 8, and level 8 is the one that
        // starts.
        Phone.writeSave(new byte[] {0, 8, 0}, 1, 0, 0, 0, -1, -1, -1, 15);
        Phone.continueSaved();
        Phone.press('5'); // start
        Phone.waitState(34, 5000);
        assertEquals(8, Phone.getInt("pageIndex"));
        Phone.scroll('6');
        Phone.scroll('6');
        assertEquals(9, Phone.getInt("pageIndex"));
        Phone.press('5'); // locked
        assertEquals(34, Phone.state());
        Phone.scroll('4');
        Phone.scroll('4');
        assertEquals(7, Phone.getInt("pageIndex"));
        Phone.press('5'); // a continued game starts only its highest unlocked level
        assertEquals(34, Phone.state());
        Phone.scroll('6');
        Phone.press('5');
        assertEquals(8, GameCanvas.currentLevel);
        Phone.waitState(4, 10000);
    }
}
