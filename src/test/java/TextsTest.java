/*
 * Opens the help text and then the about text from the root menu. It checks that help scrolls only
 * on keys while about scrolls by itself, and that leaving either one returns to the root of the
 * same menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextsTest extends GameDriver {

    @Test
    public void helpScrollsByKeysAndAboutByItself() {
        // Kept so the checks after each text can compare against this same menu.
        byte[][] menu = DialogBox.state.gameOptions;
        // Three steps down from the first entry select the help entry.
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the help text", () -> SolitaireCanvas.screenMode == 3 && DialogBox.wrappedLines != null);
        assertEquals("Help", DialogBox.wrappedLines[0]);
        assertTrue(shownText(1).startsWith("Up and Down, or 2 and 8, move through the menus."));
        assertFalse(DialogBox.autoScroll);
        // UP at the start of the text must leave the scroll position unchanged.
        int top = DialogBox.scrollPos;
        key(UP);
        assertEquals("no scrolling above the start", top, DialogBox.scrollPos);
        key(DOWN);
        key('8');
        int scrolled = DialogBox.scrollPos;
        assertTrue(scrolled > top);
        // With autoScroll off, half a second without keys must not move the position.
        pause(500);
        assertEquals("no scrolling without keys", scrolled, DialogBox.scrollPos);
        key('#');
        waitFor("the menu after help", () -> SolitaireCanvas.screenMode == 4 && atNode(menu, 0));

        // One step down from the help entry selects about.
        key(DOWN);
        key(FIRE);
        waitFor("the about text", () -> SolitaireCanvas.screenMode == 3 && DialogBox.wrappedLines != null);
        assertEquals("About", DialogBox.wrappedLines[0]);
        int start = DialogBox.scrollPos;
        pause(1000);
        // 5 << 8 is 1280, so one second of automatic scrolling must move the position by more than
        // 1280.
        assertTrue(DialogBox.scrollPos > start + (5 << 8));
        key(FIRE);
        waitFor("the menu after about", () -> SolitaireCanvas.screenMode == 4 && atNode(menu, 0));
    }
}
