/*
 * Holds one high-score row and stores it as a UTF name followed by an int score and an int
 * difficulty, so read must take the fields in the order write puts them.
 */
package com.talvatec.akatis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One table row: a name, a score, and the difficulty played, shown through getDifficultyName.
 */
public final class HighScoreEntry
{

    private String name;
    private int score;
    private int difficulty;

    /**
     * A placeholder with score -1, meant to be filled by read.
     */
    public HighScoreEntry()
    {
        name = "";
        score = -1;
        difficulty = 0;
    }

    public HighScoreEntry(String name, int score, int difficulty)
    {
        this.name = "";
        this.score = -1;
        this.difficulty = 0;
        setName(name);
        setScore(score);
        setDifficulty(difficulty);
    }
    
    public final String toString()
    {
        // Needs the GameCanvas instance to turn the difficulty number into a name.
        return (new StringBuffer(String.valueOf(name))).append(" ").append(GameCanvas.getInstance().getDifficultyName(difficulty)).append(" ").append(score).toString();
    }

    protected final void write(DataOutputStream dos)
        throws IOException
    {
        // The order here must match read, or loaded rows get shifted fields.
        dos.writeUTF(name);
        dos.writeInt(score);
        dos.writeInt(difficulty);
    }

    protected final void read(DataInputStream is)
        throws IOException
    {
        name = is.readUTF();
        score = is.readInt();
        difficulty = is.readInt();
    }

    protected final int getDifficulty()
    {
        return difficulty;
    }

    protected final void setDifficulty(int difficulty)
    {
        this.difficulty = difficulty;
    }

    protected final String getName()
    {
        return name;
    }

    protected final void setName(String name)
    {
        this.name = name;
    }

    protected final int getScore()
    {
        return score;
    }

    protected final void setScore(int score)
    {
        this.score = score;
    }
}
