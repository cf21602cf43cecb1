/*
 * Checks that the main-menu cursor wraps both ways, that play opens page 5, that its hidden
 * continue entry is skipped, and that key -6 goes back to page 0.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuNavigationTest {

    @Test
    public void upDownWrapAndSkipHiddenSelectOpensBackReturns() throws Exception {
        Phone.menus();
        assertEquals(0, Phone.getInt("menuPage"));
        // Up from entry 0 wraps to the last entry, 4, and down from 4 wraps back to 0.
        Phone.press('2');
        assertEquals(4, Phone.getInt("menuCursor"));
        Phone.press('8');
        assertEquals(0, Phone.getInt("menuCursor"));
        Phone.press('5'); // play
        assertEquals(5, Phone.getInt("menuPage"));
        // "continue" (entry 6) is hidden while no save exists.
        Phone.press('8');
        assertEquals(2, Phone.getInt("menuCursor"));
        Phone.press('2');
        assertEquals(0, Phone.getInt("menuCursor"));
        Phone.press(-6);
        assertEquals(0, Phone.getInt("menuPage"));
    }
}
