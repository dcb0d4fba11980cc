package com.jalderia.nokiacolor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/** The MIDlet the phone starts: the menu shell with the game screen, sound and vibrate. */
public class BSGame extends BSMenu {

    public BSGame() {
        // the splash frames' background colours: /bsg.png on dark blue, /title.png on black
        super(new BSCanvas(), true, true, new int[]{0x000080, 0x000000});
    }

    // A paint asked for while the MIDlet is still in its constructor is dropped, and the splash
    // only moves on from its paint: ask the current screen once more.
    protected void startApp() {
        // startApp also runs on each resume from a pause, and then it only repaints too.
        Displayable current = display.getCurrent();
        if (current instanceof Canvas) {
            ((Canvas) current).repaint();
        }
    }
}
