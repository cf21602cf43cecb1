/*
 * Plays level 0 of a new easy game: the story text, scrolling, steering to both vertical limits,
 * firing, enemy movement and kills, enemy fire, a checkpoint event and the boss with its health
 * bar. The waits poll GameCanvas's static state every 10 ms and fail with a label when time runs
 * out.
 */
package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayLevelTest {

    /**
     * True when any slot holds a shot of that side other than type 14; empty slots are skipped.
     */
    static boolean shotOf(boolean hostile) {
        for (int i = 0; i < GameCanvas.shots.length; i++) {
            Mover shot = GameCanvas.shots[i];
            if (shot != null && shot.hostile == hostile && shot.typeIndex != 14) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the condition before the deadline, so one already true passes at once; otherwise it
     * polls every 10 ms and throws an AssertionError carrying the label once the time is up.
     */
    static void until(String what, long millis, java.util.concurrent.Callable<Boolean> test) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!test.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void storyTextThenScrollSteerFireKillEventsAndBoss() throws Exception {
        Phone.menus();
        Phone.newGame(0);
        Phone.press('5'); // start
        Phone.waitState(34, 5000);
        Phone.press('5');
        Phone.waitState(22, 5000);
        assertEquals(0, GameCanvas.textIndex); // the story before level 0
        Phone.press('5');
        Phone.waitState(4, 10000);
        int flash = 0;
        // Finds the index of the first actor of kind 64, the event the next wait watches.
        while (GameCanvas.actors[flash].kind != 64) {
            flash++;
        }
        final int event64 = flash;
        int world = GameCanvas.viewEdge;
        // Event 64 at 700 px sets the flash timer, after the start flash has run out.
        until("event 64 acts", 15000, () -> GameCanvas.actors[event64] == null);
        assertTrue(GameCanvas.flashTimer > 0);
        assertTrue(GameCanvas.viewEdge > world);
        int x = GameCanvas.playerX;
        Phone.hold('4', 300);
        assertTrue(GameCanvas.playerX < x);
        // Holding up, then down, for 2.5 s each drives the ship to the top limit 0 and then to the
        // bottom limit maxPlayerY.
        Phone.hold('2', 2500);
        assertEquals(0, GameCanvas.playerY);
        Phone.hold('8', 2500);
        assertEquals(GameCanvas.maxPlayerY, GameCanvas.playerY);
        until("the ship fires", 2000, () -> shotOf(false));
        final Actor[] enemy = new Actor[1];
        until("an enemy starts on its path", 10000, () -> {
            for (Actor actor : GameCanvas.actors) {
                // An actor counts as a moving enemy once it has a path, a segment index of 0 or
                // more and no explosion running.
                if (actor != null && actor.path != null && actor.segment >= 0 && actor.explodeTimer < 0) {
                    enemy[0] = actor;
                    return true;
                }
            }
            return false;
        });
        int y = enemy[0].posY;
        Thread.sleep(300);
        assertTrue(enemy[0].posY != y);
        until("a kill scores", 15000, () -> Phone.getInt("score") > 0);
        until("an enemy fires", 15000, () -> shotOf(true));
        // Event 65 at 1200 px: a checkpoint save with the level position.
        Phone.set("elapsedTicks", Integer.valueOf(3800));
        until("event 65 saves", 5000, () -> Phone.getInt("levelTicks") > 0);
        assertEquals(15, RecordStorage.readRecord("Akatis_game_1").length);
        // The boss shows its health bar.
        Phone.set("elapsedTicks", Integer.valueOf(7600 - Phone.getInt("levelTicks")));
        until("the boss arrives", 15000, () -> GameCanvas.boss != null);
        // The shown value must have caught up with the boss's health and be below 300.
        until("the bar shows the boss's health", 15000,
                () -> GameCanvas.bossShownHp == GameCanvas.boss.health && GameCanvas.bossShownHp < 300);
    }
}
