import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a rectangle of the first image into a 128 by 128 area, clipped to the part that falls on
 * screen.
 */
public final class RegionRenderer{
	// Always measures the first image; the index argument is not used
	public static final int getImageWidth(byte paramByte)
	{
		if (GameCanvas.images[0] != null) {
			return GameCanvas.images[0].getWidth();
		}
		else {
			return -1;
		}
	}
	public static final int getImageHeight(byte paramByte)
	{
		if (GameCanvas.images[0] != null) {
			return GameCanvas.images[0].getHeight();
		}
		else {
			return -1;
		}
	}
	public static final void drawRegion(Graphics graphics, int x_dest, int y_dest, int x_src, int y_src, int width, int height, int trnf, byte index)
	{
		// Both sizes are -1 when the first image is not loaded.
		int width_c = getImageWidth(index);
		int height_c = getImageHeight(index);
		
		int _width, _height;
		int real_w, real_h;

		// Rotated transforms swap the on-screen width and height
		switch (trnf) {
                case 0: case 1:
	                case 2: case 3:{
				_width = width;
				_height = height;
				}
				break;
				default:{
				_width = height;
				_height = width;
				}
				break;
		}

		// The source size is trimmed so it never runs past the image's right or bottom edge; e.g.
		// image width 100, x_src 90 and width 20 give real_w 10.
		if (x_src + width > width_c) {
			real_w = width_c - x_src;
		} else {
			real_w = width;
		}

		if (y_src + height > height_c) {
			real_h = height_c - y_src;
		} else {
			real_h = height;
		}

		// An empty or negative requested size draws nothing.
		if (width <= 0 || height <= 0) return;

		// Regions wholly outside the 128-pixel square are skipped before any clip is set.
		if (y_dest + _height >= 0 && y_dest <= 128) {

			if (x_dest + _width >= 0 && x_dest <= 128) {

				// Each edge that crosses the screen border is clipped; e.g. x_dest -10 with width
				// 30 gives a clip starting at 0 with width 20.
				if (y_dest < 0) {

					if (x_dest < 0) {
						
						graphics.setClip(0,0, _width + x_dest, _height + y_dest);

					} else if (x_dest + _width > 128) {

						graphics.setClip(x_dest, 0, 128 - x_dest, _height + y_dest);
					} else {

						graphics.setClip(x_dest, 0, _width, _height + y_dest);
					}

				} else if (y_dest + _height > 128) {

					if (x_dest < 0) {

						graphics.setClip(0, y_dest, _width + x_dest, 128 - y_dest);

					} else if (x_dest + _width > 128) {

						graphics.setClip(x_dest, y_dest, 128 - x_dest, 128 - y_dest);
					} else {
						graphics.setClip(x_dest, y_dest, _width, 128 - y_dest);
					}
				} else {

					if (x_dest < 0) {

						graphics.setClip(0, y_dest, _width + x_dest, _height);
					} else if (x_dest + _width > 128) {

						graphics.setClip(x_dest, y_dest, 128 - x_dest, _height);
					} else {

						graphics.setClip(x_dest, y_dest, _width, _height);
					}
				}
				drawTransformed(graphics, GameCanvas.images[0], x_src, y_src, real_w, real_h, trnf, x_dest, y_dest, 0);
				
			}
		}
    }

    /**
     * Source offsets are remapped into the coordinates of the transformed image, so shifting the
     * whole image by them places the region at the destination.
     */
    private static void drawTransformed(Graphics g, Image img, int x_src, int y_src, int _width, int _height, int transform, int x_dest, int y_dest, int anchor)
    {
		int rotation;
		int previous;
		switch (transform) {
                case 0:
					rotation = 0;
                break;
                case 1:
					rotation = 8372;
					y_src = img.getHeight() - (y_src + _height);
                break;
	            case 2:
					rotation = 8192;
					x_src = img.getWidth() - (x_src + _width);
                break;
				case 3:
					rotation = 180;
					x_src = img.getWidth() - (x_src + _width);
					y_src = img.getHeight() - (y_src + _height);
				break;
                case 4:
					rotation = 8282;
					previous = x_src;
					x_src = img.getHeight() - (y_src + _height);
					y_src = img.getWidth() - (previous + _width);
				break;
			    case 5:
					rotation = 270;
					previous = y_src;
					y_src = x_src;
					x_src = img.getHeight() - (previous + _height);
				break;
	            case 6:
					rotation = 90;
					previous = x_src;
					x_src = y_src;
					y_src = img.getWidth() - (previous + _width);
                break;
                case 7:
					rotation = 8462;
					previous = x_src;
					x_src = y_src;
					y_src = previous;
                break;
                // Unknown transform codes draw untransformed.
                default:
					rotation = 0;
				break;
		}
		// The full image is drawn here, and only the caller's clip limits the output to the
		// region.
		x_dest -= x_src;
		y_dest -= y_src;
		
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		directGraphics.drawImage(img, x_dest, y_dest, anchor, rotation);

    }
}
