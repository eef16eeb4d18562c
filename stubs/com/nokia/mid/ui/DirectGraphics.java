/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image drawing
 * the game calls. Written for this project; not the phone maker's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /**
     * Draws the whole image turned counter-clockwise by 90, 180 or 270 degrees (the low bits of
     * manipulation), then mirrored left-right if 8192 is set and top-bottom if 16384 is set.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
