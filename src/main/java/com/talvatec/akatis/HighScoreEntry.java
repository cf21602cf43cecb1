package com.talvatec.akatis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One table row: a name, a score, and an index shown through getDifficultyName.
 */
public final class HighScoreEntry
{

    private String name;
    private int score;
    private int typeIndex;

    public HighScoreEntry()
    {
        name = "";
        score = -1;
        typeIndex = 0;
    }

    public HighScoreEntry(String nme, int scrre, int icn)
    {
        name = "";
        score = -1;
        typeIndex = 0;
        setName(nme);
        setScore(scrre);
        setTypeIndex(icn);
    }
    
    public final String toString()
    {
        // A null name prints as "null".
        return (new StringBuffer(String.valueOf(String.valueOf(name)))).append(" ").append(GameCanvas.getInstance().getDifficultyName(typeIndex)).append(" ").append(score).toString();
    }

    /**
     * The field order must match read(); entries are stored back to back with no per-entry length.
     */
    protected final void write(DataOutputStream dos)
        throws IOException
    {
        // writeUTF needs a non-null name that encodes to at most 65535 bytes.
        dos.writeUTF(name);
        dos.writeInt(score);
        dos.writeInt(typeIndex);
    }

    protected final void read(DataInputStream is)
        throws IOException
    {
        name = is.readUTF();
        score = is.readInt();
        typeIndex = is.readInt();
    }

    protected final int getTypeIndex()
    {
        return typeIndex;
    }

    protected final void setTypeIndex(int iIcon)
    {
        typeIndex = iIcon;
    }

    protected final String getName()
    {
        return name;
    }

    protected final void setName(String nme)
    {
        name = nme;
    }

    protected final int getScore()
    {
        return score;
    }

    protected final void setScore(int scrre)
    {
        score = scrre;
    }
}
