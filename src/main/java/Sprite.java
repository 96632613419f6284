/*
 * Draws one clipped rectangle of an image, shifted by a stored offset, then restores the caller's
 * clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public Image image;
    public int width, height, offsetX, offsetY;

    public Sprite(Image image, int width, int height, int offsetX, int offsetY) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void draw(Graphics g, int x, int y) {
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();
        int clipY = g.getClipY();
        int clipX = g.getClipX();
        g.setColor(255);
        // Only the width-by-height box at (x, y) shows; the offsets move the image beneath it, so
        // e.g. offsetX -16 shows the image from column 16 onward.
        g.setClip(x, y, width, height);
        g.drawImage(image, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
