package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpgradeShopTest {

    @Test
    public void cycleBuyWithRefundNotEnoughSellHighlightAndPreview() throws Exception {
        Phone.launch();
        Phone.writeSave(new byte[] {2, 0, 0}, 0, 3, 32, 0, -1, -1, -1, 15); // score 800, primary 0
        Phone.continueSaved();
        Phone.press('8');
        Phone.press('5'); // upgrade
        Phone.waitState(11, 5000);
        assertEquals(20, Phone.getInt("menuPage"));
        Thread.sleep(100);
        // At level 2 the secondary weapon has a new choice (highlighted: the reddish placeholder)
        // and the orbit none (the bluish panel).
        int secondary = Phone.pixel(130, 24 + 14 + 40 + 5);
        int orbit = Phone.pixel(130, 24 + 14 + 80 + 5);
        assertTrue((secondary >> 16) > (secondary & 0xff));
        assertTrue((orbit >> 16) < (orbit & 0xff));
        Phone.press('5'); // primary weapon
        Phone.waitState(11, 5000);
        assertEquals(25, Phone.getInt("menuPage"));
        Phone.press('5'); // next: id 1
        assertEquals(1, Phone.getInt("slotA"));
        // 800 does not cover 1700, but with the equipped 1000 refunded it does: 800 - 1700 + 1000.
        Phone.press('8');
        Phone.press('8');
        Phone.press('5'); // buy
        assertEquals(100, Phone.getInt("score"));
        assertEquals(1, Phone.getInt("equippedA"));
        Phone.press('2');
        Phone.press('2');
        Phone.press('5'); // next: id 3 (1300), 100 + 1700 covers it
        Phone.press('5'); // next: id 4 (2700)
        assertEquals(4, Phone.getInt("slotA"));
        Phone.press('8');
        Phone.press('8');
        Phone.press('5'); // buy: not enough points
        assertEquals(16, Phone.state());
        Phone.waitState(11, 5000);
        assertEquals(1, Phone.getInt("equippedA"));
        Phone.press('8');
        Phone.press('5'); // sell
        assertEquals(1800, Phone.getInt("score"));
        assertEquals(-1, Phone.getInt("equippedA"));
        // The preview ship fires what is being edited.
        Phone.press('2');
        Phone.press('2');
        Phone.press('2');
        Phone.press('5'); // next: id 0
        Thread.sleep(500);
        assertTrue(Phone.hasShot(0));
    }
}
