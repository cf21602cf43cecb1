package com.talvatec.akatis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator in-process and drives it as a player would. One game per
 * JVM: GameCanvas is a singleton.
 */
final class Phone {

    static Main main;

    /** Starts the emulator, which starts Main through its guard. */
    static Main launch() {
        if (main != null) {
            return main;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "com.talvatec.akatis.Main"});
        main = (Main) MIDletBridge.getCurrentMIDlet();
        return main;
    }

    /** Behind both gates: the platform is set before GameCanvas loads, then startGame is called. */
    static GameCanvas play(String platform) {
        launch();
        System.setProperty("microedition.platform", platform);
        main.startGame();
        return GameCanvas.getInstance();
    }

    /** Behind the gates and on to the menus, with the English file chosen. */
    static GameCanvas menus() throws Exception {
        GameCanvas game = play("NOKIA-test");
        waitState(2, 20000);
        press(-7); // page 20 entry 0: english
        waitState(2, 5000);
        return game;
    }

    /** To the menus, then play and continue the saved game: page 10. */
    static void continueSaved() throws Exception {
        menus();
        press('5'); // play
        press('8');
        press('5'); // continue
    }

    /** From the main menu: play, new game (no save yet), the difficulty, then page 10. */
    static void newGame(int difficulty) throws Exception {
        press('5');
        press('5');
        waitState(2, 5000);
        for (int i = 0; i < difficulty; i++) {
            press('8');
        }
        press('5');
    }

    /** From page 10: start, select the level the select page offers, past any story text. */
    static void startLevel() throws Exception {
        press('5');
        waitState(34, 5000);
        press('5');
        waitLeaving(35, 5000);
        if (state() == 21 || state() == 22) {
            waitState(22, 5000);
            press('5');
        }
        waitState(4, 10000);
    }

    /** Writes the story unlocks and a save record, byte by byte, as an earlier run left them. */
    static void writeSave(byte[] unlocked, int... record) throws Exception {
        byte[] data = new byte[record.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) record[i];
        }
        RecordStore store = RecordStore.openRecordStore("Akatis_game_1", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        RecordStorage.writeRecord("Akatis_story_levels", unlocked);
    }

    /** The colour the screen shows at a point. */
    static int pixel(int x, int y) {
        java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return screen.getRGB(x, y) & 0xffffff;
    }

    /** Puts a hostile shot of the type on the ship's centre. */
    static void hitShip(int type, int damage) {
        int slot = GameCanvas.shots.length - 1;
        GameCanvas.shots[slot] = new Mover(true, GameCanvas.playerX + (GameCanvas.playerWidthFixed >> 1),
                GameCanvas.playerY + 1024, 270, 0, type, damage);
        GameCanvas.shotCount = GameCanvas.shots.length;
    }

    /** Whether a shot of the type is live. */
    static boolean hasShot(int type) {
        for (int i = 0; i < GameCanvas.shots.length; i++) {
            if (GameCanvas.shots[i] != null && GameCanvas.shots[i].typeIndex == type) {
                return true;
            }
        }
        return false;
    }

    /** Presses a key on the level select page and waits until the page has finished sliding. */
    static void scroll(int key) throws Exception {
        press(key);
        while (GameCanvas.scrollDirection != 0) {
            Thread.sleep(10);
        }
    }

    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(GameCanvas.getInstance());
    }

    static void waitLeaving(int from, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() == from && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(main).getDisplayAccess();
    }

    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(60);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameCanvas.getInstance());
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GameCanvas.getInstance(), value);
    }

    static int state() throws Exception {
        return getInt("state");
    }

    /** Waits until the game reaches the state; fails with the state it is in. */
    static void waitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", waited for " + wanted);
            }
            Thread.sleep(10);
        }
    }
}
