// Stand-in for an outside launch/licence guard that can't be had here. It always refuses: the
// game never starts through it, and it shows nothing. It never blocks destruction.
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class LaunchGuard {

    private LaunchGuard() {
    }

    /** Always refuses with a non-zero answer. */
    public static int check(MIDlet midlet) {
        return 1;
    }

    /** Never asks the platform to keep the MIDlet running. */
    public static boolean blockDestroy(boolean unconditional) {
        return false;
    }
}
