/*
 * Fills a rectangle with a colour whose top byte holds the alpha.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer {

    static void fillAlpha(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        DialogBox.fillSolidRect(g, x, y, w, h, alpha << 24 | color & 0xffffff);
    }
}
