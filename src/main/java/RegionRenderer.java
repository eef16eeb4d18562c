/*
 * Draws one rectangular region of an image to the screen using one of eight transforms. drawRegion
 * swaps width and height for rotated transforms and trims the source rectangle to the image. It
 * then sets a clip limited to both the region's box and a 0 to 128 area on each axis.
 * drawTransformed draws the whole image, shifted so that the chosen region lands at the
 * destination, and the clip hides the rest.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionRenderer{
	// Always measures the first image; the index argument is not used
	public static final int getImageWidth(byte index)
	{
		if (GameCanvas.images[0] != null) {
			return GameCanvas.images[0].getWidth();
		}
		else {
			return -1;
		}
	}
	public static final int getImageHeight(byte index)
	{
		if (GameCanvas.images[0] != null) {
			return GameCanvas.images[0].getHeight();
		}
		else {
			return -1;
		}
	}
	public static final void drawRegion(Graphics graphics, int x_dest, int y_dest, int x_src, int y_src, int width, int height, int transform, byte index)
	{
		int imageWidth = getImageWidth(index);
		int imageHeight = getImageHeight(index);
		
		int drawnWidth, drawnHeight;
		int clippedWidth, clippedHeight;

		// Rotated transforms swap the on-screen width and height
		switch (transform) {
                case 0: case 1:
	                case 2: case 3:{
				drawnWidth = width;
				drawnHeight = height;
				}
				break;
				default:{
				drawnWidth = height;
				drawnHeight = width;
				}
				break;
		}

		// The source size is trimmed so it never runs past the image's right or bottom edge; e.g.
		// image width 100, x_src 90 and width 20 give clippedWidth 10.
		if (x_src + width > imageWidth) {
			clippedWidth = imageWidth - x_src;
		} else {
			clippedWidth = width;
		}

		if (y_src + height > imageHeight) {
			clippedHeight = imageHeight - y_src;
		} else {
			clippedHeight = height;
		}

		// Nothing is drawn for an empty region, or when the box lies wholly outside the 0 to 128
		// area, and in those cases the clip is left unchanged.
		if (width <= 0 || height <= 0) return;

		if (y_dest + drawnHeight >= 0 && y_dest <= 128) {

			if (x_dest + drawnWidth >= 0 && x_dest <= 128) {

				// Each branch crops the clip at whichever edges the box crosses; e.g. x_dest -5
				// with drawnWidth 20 gives a clip that starts at x 0 with width 15.
				if (y_dest < 0) {

					if (x_dest < 0) {
						
						graphics.setClip(0,0, drawnWidth + x_dest, drawnHeight + y_dest);

					} else if (x_dest + drawnWidth > 128) {

						graphics.setClip(x_dest, 0, 128 - x_dest, drawnHeight + y_dest);
					} else {

						graphics.setClip(x_dest, 0, drawnWidth, drawnHeight + y_dest);
					}

				} else if (y_dest + drawnHeight > 128) {

					if (x_dest < 0) {

						graphics.setClip(0, y_dest, drawnWidth + x_dest, 128 - y_dest);

					} else if (x_dest + drawnWidth > 128) {

						graphics.setClip(x_dest, y_dest, 128 - x_dest, 128 - y_dest);
					} else {
						graphics.setClip(x_dest, y_dest, drawnWidth, 128 - y_dest);
					}
				} else {

					if (x_dest < 0) {

						graphics.setClip(0, y_dest, drawnWidth + x_dest, drawnHeight);
					} else if (x_dest + drawnWidth > 128) {

						graphics.setClip(x_dest, y_dest, 128 - x_dest, drawnHeight);
					} else {

						graphics.setClip(x_dest, y_dest, drawnWidth, drawnHeight);
					}
				}
				drawTransformed(graphics, GameCanvas.images[0], x_src, y_src, clippedWidth, clippedHeight, transform, x_dest, y_dest, 0);
				
			}
		}
    }

    /**
     * Remaps the source corner into the transformed image's coordinates, then subtracts it from
     * the destination so that the full image, drawn from that point, puts the region at the
     * destination. The anchor passed in is 0.
     */
    private static void drawTransformed(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
    {
		int manipulation;
		int previous;
		switch (transform) {
                case 0:
					manipulation = 0;
                break;
                case 1:
					manipulation = 8372;
					y_src = img.getHeight() - (y_src + height);
                break;
	            case 2:
					manipulation = 8192;
					// Example: image width 100, x_src 10 and width 20 give x_src 70, the region's
					// left edge after mirroring, so x_dest 50 draws the image starting at x -20.
					x_src = img.getWidth() - (x_src + width);
                break;
				case 3:
					manipulation = 180;
					x_src = img.getWidth() - (x_src + width);
					y_src = img.getHeight() - (y_src + height);
				break;
                case 4:
					manipulation = 8282;
					previous = x_src;
					x_src = img.getHeight() - (y_src + height);
					y_src = img.getWidth() - (previous + width);
				break;
			    case 5:
					manipulation = 270;
					previous = y_src;
					y_src = x_src;
					x_src = img.getHeight() - (previous + height);
				break;
	            case 6:
					manipulation = 90;
					previous = x_src;
					x_src = y_src;
					y_src = img.getWidth() - (previous + width);
                break;
                case 7:
					manipulation = 8462;
					previous = x_src;
					x_src = y_src;
					y_src = previous;
                break;
                default:
					manipulation = 0;
				break;
		}
		x_dest -= x_src;
		y_dest -= y_src;
		
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		directGraphics.drawImage(img, x_dest, y_dest, anchor, manipulation);

    }
}
