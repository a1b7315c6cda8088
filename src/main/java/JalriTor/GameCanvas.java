package JalriTor;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas of the MIDlet. Every frame is drawn into an off-screen buffer through g, and
 * end() shows it. drawImage/drawText/drawLabel positions are in hundredths of a pixel.
 */
public class GameCanvas extends Canvas {
    public int w, h;
    public Graphics g;
    public Image[] image;
    public boolean[] keys = new boolean[57]; // indexed by Math.abs(keyCode), up to keypad 8
    public boolean refresh = false;         // raised by MainPRG before a whole frame
    Image buffer;
    Random rnd = new Random();
    Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };

    public GameCanvas(MainPRG midlet) {
        setFullScreenMode(true);
    }
    public void init() {
        w = getWidth();
        h = getHeight();
        buffer = Image.createImage(w, h);
        g = buffer.getGraphics();
    }
    /**
     * Before init() there is no buffer, so a paint then draws nothing.
     */
    protected void paint(Graphics screen) {
        if (buffer != null) {
            screen.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
    }
    protected void keyPressed(int keyCode) {
        // A negative code uses the slot of its absolute value; codes of 57 and over are dropped.
        int k = Math.abs(keyCode);
        if (k < keys.length) keys[k] = true;
    }
    protected void keyReleased(int keyCode) {
        int k = Math.abs(keyCode);
        if (k < keys.length) keys[k] = false;
    }
    public void begin() {
        clip();
    }
    // Shows the buffer on the screen at once
    public void end() {
        repaint();
        // serviceRepaints returns only after paint has copied the buffer, so the next frame can't
        // be drawn into it while it is shown.
        serviceRepaints();
        refresh = false;
    }
    public void clip() {
        // Resets the clip to the whole buffer after any narrower clip.
        g.setClip(0, 0, w+1, h+1);
    }
    public void prepareImages() {
        // The highest slot is IMG_CARD+19.
        image = new Image[MainPRG.IMG_CARD+20];
    }
    public void loadImage(int slot, String path) {
        try {
            image[slot] = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Cannot load " + path);
        }
    }
    public void fillRect(int x, int y, int width, int height, int r, int gr, int b) {
        g.setColor(r, gr, b);
        g.fillRect(x, y, width, height);
    }
    public void drawImage(int slot, int x, int y) {
        // An x of 1250 puts the image at pixel 12; the fraction is dropped.
        g.drawImage(image[slot], x/100, y/100, Graphics.TOP|Graphics.LEFT);
    }
    // Centred on x
    public void drawText(int font, int x, int y, String s) {
        g.setFont(fonts[font]);
        g.drawString(s, x/100, y/100, Graphics.TOP|Graphics.HCENTER);
    }
    // Starting at x
    public void drawLabel(int font, int x, int y, String s) {
        g.setFont(fonts[font]);
        g.drawString(s, x/100, y/100, Graphics.TOP|Graphics.LEFT);
    }
    public long random(long n) {
        // Gives 0..n-1; n must be positive, or nextInt throws.
        return rnd.nextInt((int) n);
    }
}
