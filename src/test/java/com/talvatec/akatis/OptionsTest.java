package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundEntryTogglesKeepsChoiceAndSwitchesLabel() throws Exception {
        Phone.launch();
        // A choice stored by an earlier run is read back at start.
        RecordStorage.getInstance().writeString("Akatis_sound", "false");
        Phone.play("NOKIA-test");
        Phone.waitState(2, 20000);
        Phone.press('5');
        Phone.waitState(2, 5000);
        Phone.press('8');
        Phone.press('5'); // options
        assertEquals(30, Phone.getInt("menuPage"));
        int[] labels = (int[]) Phone.get("menuTexts");
        assertEquals(25, labels[30]);
        Phone.press('5'); // sound on
        assertEquals(26, labels[30]);
        assertEquals("true", RecordStorage.getInstance().readString("Akatis_sound", null));
        assertEquals("/menu.mid", GameCanvas.musicName);
        // Hidden by a call and shown again, the game takes up its sound again.
        Display display = Display.getDisplay(Phone.main);
        display.setCurrent(new Form("call"));
        Thread.sleep(200);
        display.setCurrent(GameCanvas.getInstance());
        Thread.sleep(200);
        assertEquals(26, labels[30]);
    }
}
