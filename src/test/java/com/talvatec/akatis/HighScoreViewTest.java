/*
 * Opens the high-score table from the play page and leaves it with select. A selected row of -1
 * means no row is open for name entry.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreViewTest {

    @Test
    public void highScoreEntryShowsTableAndReturns() throws Exception {
        Phone.menus();
        Phone.press('5'); // play
        Phone.press('8');
        Phone.press('8'); // high scores
        Phone.press('5');
        Phone.waitState(19, 5000);
        assertEquals(-1, GameCanvas.selectedScoreRow);
        Phone.press('5');
        Phone.waitState(2, 5000);
        assertEquals(5, Phone.getInt("menuPage"));
    }
}
