/*
 * Wraps a device font so the game can measure strings and draw them in one fixed colour. drawText
 * turns the caller's anchor into a top-left point itself and then always draws top-left, which
 * lets callers use VCENTER even though Graphics.drawString does not accept it for text. drawChars
 * and drawChar both build a string and pass it to drawText.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A font over the device font, drawn in its own colour (white) like a bitmap font.
// Anchors are MIDP's, with VCENTER (2) allowed too.
public final class GameFont {
    static final int COLOR = 0xffffff;
    Font font;
    int spacing;

    public GameFont(Font f, int lineSpacing) {
        font = f;
        spacing = lineSpacing;
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int lineHeight() {
        return font.getHeight();
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        // HCENTER wins over RIGHT if both bits are set; for a 40-pixel string, HCENTER moves x
        // left by 20.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        }
        // For a 16-pixel font, VCENTER moves y up by 8 and BOTTOM moves it up by 16.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        g.setFont(font);
        g.setColor(COLOR);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        drawText(g, new String(chars, offset, length), x, y, anchor);
    }

    // '\202' is the delete key's glyph.
    public void drawChar(Graphics g, char c, int x, int y) {
        // The bottom-left anchor makes y the bottom edge of the glyph.
        drawText(g, String.valueOf(c == '\202' ? '<' : c), x, y, Graphics.BOTTOM | Graphics.LEFT);
    }
}
