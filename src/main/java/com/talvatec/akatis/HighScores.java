/*
 * Keeps the high-score table as one shared Vector of entries, which insertScore trims to eight
 * rows. load reads the record named Akatis_highscores as a count followed by that many entries;
 * when no record can be read it fills eight default rows and saves them at once. save writes the
 * same layout back, so load and save must agree on it.
 */
package com.talvatec.akatis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class HighScores
{

    private static final HighScores instance = new HighScores();

    protected static HighScores getInstance()
    {
        return instance;
    }
    
    private final Vector scores = new Vector();
    /**
     * Parallel to scoreValues and difficulties: index i of each array makes the i-th default row.
     */
    private static final String names[] = {
        "ghost", "barrage", "sam", "wildcat", "bear", "unknown", "unknown",
        "unknown"
    };
    private static final int scoreValues[] = {
        10000, 8000, 6000, 5000, 4000, 3000, 2000, 1000
    };
    private static final int difficulties[] = {
        0, 0, 1, 2, 1, 2, 0, 2
    };
    
    private HighScores()
    {
        
    }
    
    /**
     * load does not trim, so a stored count above eight is hidden here but stays in the Vector and
     * is written back by save.
     */
    protected final int size()
    {
        int size = scores.size();
        if(size > 8)
            size = 8;
        return size;
    }
    
    /**
     * Throws from the Vector for an index at or past the number of stored rows.
     */
    protected final HighScoreEntry getScore(int i)
    {
        return (HighScoreEntry)scores.elementAt(i);
    }
    
    protected final void insertScore(HighScoreEntry score, int index)
    {
        scores.insertElementAt(score, index);
        // Inserting into a full table pushes the row at index 8 out; for example, inserting at
        // index 3 drops the old eighth row.
        for(; scores.size() > 8; scores.removeElementAt(8));
    }
    
    protected final void load()
    {
        // Cleared first so a second load replaces the rows instead of appending to them.
        scores.removeAllElements();
        byte[] data = RecordStorage.readRecord("Akatis_highscores");
        if(data == null)
        {
            populateDefaults();
            save();
        } else
        {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            try
            {
                int size = in.readInt();
                for(int i = 0; i < size; i++)
                {
                    HighScoreEntry score = new HighScoreEntry();
                    score.read(in);
                    scores.addElement(score);
                }
            }
            catch(IOException ex)
            {
                // Rows read before the failure stay in the table.
                GameCanvas.getInstance().showError("Unable to load high scores", ex);
            }
        }
    }
    
    public final String toString()
    {
        int size = scores.size();
        StringBuffer sb = new StringBuffer((new StringBuffer("HighScores: ")).append(size).append('\n').toString());
        for(int i = 0; i < size; i++)
        {
            HighScoreEntry score = (HighScoreEntry)scores.elementAt(i);
            sb.append((new StringBuffer()).append("[").append(i).append("]: ").append(score).append('\n').toString());
        }

        return sb.toString();
    }

    protected final void save()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        int size = scores.size();
        try
        {
            dos.writeInt(size);
            for(int i = 0; i < size; i++)
                ((HighScoreEntry)scores.elementAt(i)).write(dos);

            dos.close();
        }
        catch(IOException ex)
        {
            GameCanvas.getInstance().showError("Unable to save high scores", ex);
            // Returning before writeRecord leaves the previous record in place, since writeRecord
            // is what deletes it.
            return;
        }
        RecordStorage.writeRecord("Akatis_highscores", bytes.toByteArray());
    }

    private void populateDefaults()
    {
        for(int i = 0; i < 8; i++)
        {
            HighScoreEntry e = new HighScoreEntry(names[i], scoreValues[i], difficulties[i]);
            scores.addElement(e);
        }

    }
}
