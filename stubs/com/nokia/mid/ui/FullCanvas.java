/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves. It holds only what
 * GameCanvas uses: a MIDP Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
