/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a DirectGraphics
 * that turns and mirrors images with MIDP 2 drawRegion. Written for this project; not the phone
 * maker's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils
{
    // MIDP 2 transforms by [mirrored first][clockwise turn / 90]
    private static final int[][] TRANSFORMS = {{0, 5, 3, 6}, {2, 7, 1, 4}};

    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                // A counter-clockwise turn is a clockwise one of 360 minus it. Mirroring after a
                // turn equals mirroring first and turning the other way; top-bottom is left-right
                // and half a turn.
                int mirrored = 0;
                int turn = (360 - (manipulation & 0x1FFF) % 360) % 360;
                if ((manipulation & 8192) != 0)
                {
                    mirrored = 1;
                    turn = (360 - turn) % 360;
                }
                if ((manipulation & 16384) != 0)
                {
                    mirrored = 1 - mirrored;
                    turn = (540 - turn) % 360;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[mirrored][turn / 90],
                        x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
