package com.talvatec.akatis;

import java.lang.reflect.Field;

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
