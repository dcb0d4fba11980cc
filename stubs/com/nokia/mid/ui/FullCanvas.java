// Stand-in for the phone's Nokia UI API, which no registry serves: only what the project calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that takes the whole screen and shows no commands. */
public abstract class FullCanvas extends Canvas {

    // The soft key codes, as MicroEmulator's default phone sends them
    public static final int KEY_SOFTKEY1 = -6, KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
