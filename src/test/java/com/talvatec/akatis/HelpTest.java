/*
 * Walks the help and about texts from the main menu and the help key on the play page. It checks
 * which text each one opens, that paging right stops at the last page, and that left returns to
 * the first.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpAboutAndEntryHelpPageThroughAndReturn() throws Exception {
        Phone.menus();
        Phone.press('8');
        Phone.press('8');
        Phone.press('5'); // help
        Phone.waitState(22, 5000);
        assertEquals(8, GameCanvas.textIndex);
        Thread.sleep(100);
        // Right pages on until the last page has been drawn, and no further.
        for (int i = 0; i < 5; i++) {
            Phone.press('6');
            Thread.sleep(100);
        }
        int last = GameCanvas.textLine;
        assertEquals(1, last);
        assertEquals(last, GameCanvas.textLineMax);
        // Two presses left from page 1 still land on page 0, so paging left also stops at the
        // first page.
        Phone.press('4');
        Phone.press('4');
        assertEquals(0, GameCanvas.textLine);
        Phone.press('5');
        Phone.waitState(2, 5000);
        Phone.press('8');
        Phone.press('5'); // about
        Phone.waitState(22, 5000);
        assertEquals(7, GameCanvas.textIndex);
        Phone.press('5');
        Phone.waitState(2, 5000);
        // The cursor is where it was left, so three ups from about, entry 3, reach play, entry 0.
        Phone.press('2');
        Phone.press('2');
        Phone.press('2');
        Phone.press('5'); // play
        Phone.press(-7); // help on "new game"
        Phone.waitState(22, 5000);
        assertEquals(35, GameCanvas.textIndex);
    }
}
