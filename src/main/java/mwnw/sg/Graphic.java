/*
 * Holds one image cut into a grid of equal frames, framesX across and framesY down, and draws a
 * chosen frame by clipping to one cell and shifting the whole image behind it. One Load overload
 * takes the grid counts and applies them through SetFrameInfo; the other derives a single-row grid
 * from the image width.
 */
package mwnw.sg;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Graphic {
    byte framesX;
    byte framesY;
    short frameWidth;
    short frameHeight;
    public Image img;
    
    public Graphic() {
        this.framesX = 1;
        this.framesY = 1;
        this.img = null;
    }
    
    public void Kill() {
        this.img = null;
    }
    
    /**
     * Returns false if the image can't be created, leaving img null and the frame grid unchanged.
     */
    public boolean Load(String fileName, int framesX, int framesY) {
        if (this.img != null) {
            this.img = null;
            System.gc();
        }
        try {
            this.img = Image.createImage(fileName);
        }
        catch (Exception ex) {
            return false;
        }
        this.SetFrameInfo((byte)framesX, (byte)framesY);
        return true;
    }
    
    public boolean Load(String fileName) {
        if (this.img != null) {
            this.img = null;
            System.gc();
        }
        try {
            // Uses the bytes from Globals.resources when LoadBytes gives any, otherwise reads the
            // image resource by name; only IOException is caught.
            final byte[] bytes = Globals.resources.LoadBytes(fileName);
            if (bytes != null && bytes.length > 0) {
                this.img = Image.createImage(Globals.resources.JoonLoadBytes(fileName));
            }
            else {
                this.img = Image.createImage(fileName);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        // Images wider than 255 pixels are cut into 32-pixel frames, e.g. 320 wide gives 10
        // frames; narrower ones are a single frame. framesY keeps whatever value it already had.
        if (this.img.getWidth() > 255) {
            this.frameWidth = 32;
        }
        else {
            this.frameWidth = (short)this.img.getWidth();
        }
        this.framesX = (byte)(this.img.getWidth() / this.frameWidth);
        this.frameHeight = (short)this.img.getHeight();
        return true;
    }
    
    public void SetFrameInfo(final byte framesX, final byte framesY) {
        if (this.img != null) {
            this.framesX = framesX;
            this.framesY = framesY;
            // Both counts must be non-zero; a 96x32 image with 3x1 gives 32x32 frames.
            this.frameWidth = (short)(this.img.getWidth() / this.framesX);
            this.frameHeight = (short)(this.img.getHeight() / this.framesY);
        }
    }
    
    public boolean blit(final Graphics graphics, int x, int y, final int frameX, final int frameY, final boolean anchorBottomCenter) {
        if (anchorBottomCenter) {
            x -= this.frameWidth / 2;
            y -= this.frameHeight;
        }
        graphics.setClip(x, y, this.frameWidth, this.frameHeight);
        // The image is shifted left and up by the frame's offset so that frame lands inside the
        // clip; frameWidth 32, frameX 2 and x 100 give drawX 36.
        final int drawX = -1 * (frameX * this.frameWidth) + x;
        final int drawY = -1 * (frameY * this.frameHeight) + y;
        graphics.drawImage(this.img, drawX, drawY, 0);
        return true;
    }
    
    public boolean blitNoClip(final Graphics graphics, final int x, final int y) {
        // Draws the whole image, limited only by the current clip, which a preceding blit leaves
        // set to its frame.
        graphics.drawImage(this.img, x, y, 0);
        return true;
    }
}
