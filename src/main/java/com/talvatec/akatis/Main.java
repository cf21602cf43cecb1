/*
 * Starts the game as a MIDlet: startApp starts it only when LaunchGuard.check returns 0, and
 * destroyApp refuses with an exception whenever LaunchGuard.blockDestroy returns true. pauseApp
 * only raises flags for GameCanvas to act on.
 */
package com.talvatec.akatis;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.LaunchGuard;

public final class Main extends MIDlet
{

    private static Main instance = null;
    
    /**
     * Null until startGame runs.
     */
    protected static Main getInstance()
    {
        return instance;
    }

    public final void pauseApp()
    {
        GameCanvas.redrawFlag = 1;
        GameCanvas.pauseRequest = 1;
    }

    protected final void destroy()
    {
        // notifyDestroyed ends the MIDlet without calling destroyApp.
        notifyDestroyed();
    }

    public final void startGame()
    {
        // Set before GameCanvas starts, so calls to getInstance during startup already see it.
        instance = this;
        GameCanvas.getInstance().startGame();
        Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
        GameCanvas.getInstance().resume();
    }
    
    protected final void startApp()
        throws MIDletStateChangeException
    {
        int i = LaunchGuard.check(this);
        if(i == 0)
            startGame();
    }

    protected final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        boolean destroy = LaunchGuard.blockDestroy(unconditional);
        if(destroy)
            throw new MIDletStateChangeException();
    }
}
