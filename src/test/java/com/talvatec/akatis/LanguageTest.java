/*
 * Checks that the language entry replaces the built-in text with the chosen file's lines. It also
 * checks that each of the five language files holds 103 lines whose characters all appear in the
 * game's font.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void languageEntryLoadsItsFile() throws Exception {
        // Uses play rather than menus, which would choose English, so the second entry of the
        // language page can be taken here.
        Phone.play("NOKIA-test");
        Phone.waitState(2, 20000);
        Phone.press('8'); // german
        Phone.press('5');
        Phone.waitState(2, 5000);
        assertFalse(GameCanvas.useBuiltinText);
        assertEquals(0, Phone.getInt("menuPage"));
        // The file is read with the same LineReader call, so the comparison is line for line.
        String[] german = LineReader.readLines(getClass().getResourceAsStream("/intln"), true);
        assertArrayEquals(german, (String[]) Phone.get("texts"));
    }

    @Test
    public void everyLanguageFileHoldsEveryIndexInTheFont() throws Exception {
        Phone.launch();
        // The platform is set before fontChars is first read, as play does before GameCanvas
        // loads.
        System.setProperty("microedition.platform", "NOKIA-test");
        String font = new String(GameCanvas.fontChars);
        String[] files = {"/intla", "/intln", "/intlo", "/intlf", "/intls"};
        for (int f = 0; f < files.length; f++) {
            String[] lines = LineReader.readLines(getClass().getResourceAsStream(files[f]), true);
            assertEquals(files[f], 103, lines.length);
            for (int i = 0; i < lines.length; i++) {
                for (int c = 0; c < lines[i].length(); c++) {
                    assertFalse(files[f] + " line " + i, font.indexOf(lines[i].charAt(c)) < 0);
                }
            }
        }
    }
}
