package com.talvatec.akatis;

/**
 * One row of /entypes: an enemy type. Values follow the row's column order.
 */
public final class LevelType
{

    public final int kind;
    /**
     * Starting health; the boss bar divides the remaining health by it.
     */
    public final int maxHealth;
    public final int points;
    public final int speed;
    /**
     * Ticks between fire waves.
     */
    public final int fireInterval;
    /**
     * spawnWave pattern; only 16 and up (the enemies' patterns) fire.
     */
    public final int pattern;

    public LevelType(int kind, int maxHealth, int points, int speed, int fireInterval, int pattern)
    {
        this.kind = kind;
        this.maxHealth = maxHealth;
        this.points = points;
        this.speed = speed;
        this.fireInterval = fireInterval;
        this.pattern = pattern;
    }
}
