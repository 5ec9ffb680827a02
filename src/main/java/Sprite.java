import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rectangle of a shared image, drawn through a clip when it is a cell of a larger image.
 */
public class Sprite {

    /**
     * Images are shared by path and never evicted.
     */
    public static Hashtable imageCache = new Hashtable();

    public Image image;

    /** Whether only a portion of the image is drawn */
    private boolean clipped = false;

    private int
    offsetX,
    offsetY;

    public int
    width,
    height;

    /** Return a sprite for the cell (x, y) of size w by h within the
     * source sprite */
    public Sprite(Sprite src, int x, int y, int w, int h) {
	image = src.image;
	width = w;
	height = h;
	// Offsets add to the source's, so cells of cells work: source offset (16, 0) with cell (2, 1)
	// of 8 by 8 gives (32, 8).
	offsetX = x * w + src.offsetX;
	offsetY = y * h + src.offsetY;
	clipped = true;
    }

    /** Return a copy of another sprite; the int argument is unused */
    public Sprite(Sprite src, int tag) {
	// The image is shared, not copied.
	image = src.image;
	clipped = src.clipped;
	offsetX = src.offsetX;
	offsetY = src.offsetY;
	width = src.width;
	height = src.height;
    }

    /** Loader for single image */
    public Sprite(String path) throws Exception {
	image = (Image)imageCache.get(path);
	if (image == null) {
	    byte[] data = MainCanvas.readResource(path);
	    image = Image.createImage(data, 0, data.length);
	    imageCache.put(path, image);
	}
	width = image.getWidth();
	height = image.getHeight();
	clipped = false;
    }

    /** Draw the sprite at the specified coordinates */
    public void draw(Graphics g, int x, int y) {
	if (clipped) {
	    // Shifting the image by the offset puts the cell at (x, y). The clip is then reset to the
	    // full screen, dropping any clip the caller had set.
	    g.clipRect(x, y, width, height);
	    g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
	    g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
	} else {
	    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
    }

    /** Draw the sprite at the specified coordinates with the given anchor */
    public void draw(Graphics g, int x, int y, int anchor) {
	if (clipped) {
	    // The anchor places the cell, not the whole image, so (x, y) becomes the cell's top-left
	    // corner, where the plain draw sets its clip.
	    if ((anchor & Graphics.HCENTER) != 0) {
		x -= width / 2;
	    } else if ((anchor & Graphics.RIGHT) != 0) {
		x -= width;
	    }
	    if ((anchor & Graphics.VCENTER) != 0) {
		y -= height / 2;
	    } else if ((anchor & Graphics.BOTTOM) != 0) {
		y -= height;
	    }
	    draw(g, x, y);
	} else {
	    g.drawImage(image, x, y, anchor);
	}
    }

}
