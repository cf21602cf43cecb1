/*
 * Plays the game under a given platform name and waits up to 15 s for state 0. It checks the font
 * and the stored score table, then waits for state 2 and menu page 20.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SplashTest {

    @Test
    public void splashLoadsResourcesAndDefaultScoresThenMenus() throws Exception {
        Phone.play("NOKIA-test");
        Phone.waitState(0, 15000);
        assertNotNull(GameCanvas.fontImage);
        // The first run writes the default table, which a reload finds.
        assertNotNull(RecordStorage.readRecord("Akatis_highscores"));
        HighScores.getInstance().load();
        assertEquals(8, HighScores.getInstance().size());
        assertEquals(10000, HighScores.getInstance().getScore(0).getScore());
        Phone.waitState(2, 15000);
        assertEquals(20, Phone.getInt("menuPage"));
    }
}
