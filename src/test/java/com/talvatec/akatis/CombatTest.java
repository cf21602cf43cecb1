package com.talvatec.akatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class CombatTest {

    @Test
    public void stunBlocksSteeringDeathCostsALifeAndComboDropsAPickup() throws Exception {
        Phone.menus();
        Phone.newGame(1);
        Phone.startLevel();
        Thread.sleep(2000); // past the start's invulnerability
        // A stun shot (type 29) leaves 5 below the shown health and blocks steering.
        Phone.hitShip(29, 130);
        Thread.sleep(50);
        assertTrue(GameCanvas.stunTimer > 0);
        assertTrue(GameCanvas.hitPoints <= 95);
        int x = GameCanvas.playerX;
        Phone.hold('4', 200);
        assertEquals(x, GameCanvas.playerX);
        // A hit past the last health point costs a life; the ship respawns with full health.
        Phone.hitShip(19, 200);
        Thread.sleep(50);
        assertEquals(14, GameCanvas.lives);
        assertTrue(GameCanvas.deathTimer >= 0);
        Thread.sleep(1500);
        assertTrue(GameCanvas.deathTimer < 0);
        assertEquals(100, GameCanvas.hitPoints);
        assertEquals(GameCanvas.maxPlayerY, GameCanvas.playerY);
        // A kill that brings the combo to 200 drops a health pickup and restarts the combo (at 20).
        int score = Phone.getInt("score");
        Phone.set("comboScore", Integer.valueOf(199));
        long end = System.currentTimeMillis() + 20000;
        while (Phone.getInt("score") == score && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        Thread.sleep(20);
        assertTrue(Phone.hasShot(34) || GameCanvas.hitFlashKind == 3);
        assertTrue(Phone.getInt("comboScore") < 199);
        // A homing shot 400 px above every enemy steers with the true distance.
        // With no enemy on screen it is not steered but culled, so it is placed again.
        Mover homing = null;
        end = System.currentTimeMillis() + 20000;
        while ((homing == null || homing.angle != -1) && System.currentTimeMillis() < end) {
            if (homing == null || GameCanvas.shots[GameCanvas.shots.length - 1] != homing) {
                homing = new Mover(false, GameCanvas.playerX, -400 << 8, 90, 40, 13, 10);
                GameCanvas.shots[GameCanvas.shots.length - 1] = homing;
            }
            GameCanvas.shotCount = GameCanvas.shots.length;
            Thread.sleep(2);
        }
        assertEquals(-1, homing.angle);
        assertEquals(Math.hypot(homing.stepX, homing.stepY), homing.stepLength, 1);
        // An enemy far right of the ship still gets its aimed shot.
        Phone.press(-6); // pause, so no other shot is spawned meanwhile
        GameCanvas.playerX = 0;
        Method aim = GameCanvas.class.getDeclaredMethod("spawnTargeted", boolean.class, int.class, int.class);
        aim.setAccessible(true);
        aim.invoke(null, Boolean.TRUE, Integer.valueOf(230 << 8), Integer.valueOf(GameCanvas.playerY));
        Mover aimed = GameCanvas.shots[GameCanvas.freeShotSlot];
        assertEquals(35, aimed.typeIndex);
        assertTrue(aimed.stepX < 0);
        assertEquals(Math.hypot(aimed.stepX, aimed.stepY), aimed.stepLength, 1);
    }
}
