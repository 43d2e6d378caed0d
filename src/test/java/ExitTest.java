/*
 * Checks that BACK on the main menu's root asks before quitting: choosing No returns to the root
 * and keeps the game running, and the first choice ends the MIDlet.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {

    @Test
    public void backOnTheRootAsksBeforeExiting() {
        byte[][] menu = DialogBox.state.gameOptions;
        key(BACK);
        waitFor("the Exit? menu", () -> atNode(menu, 50));
        // DOWN then FIRE picks the second choice, which goes back to the root.
        key(DOWN);
        key(FIRE);
        waitFor("the root after No", () -> atNode(menu, 0));
        key(BACK);
        waitFor("the Exit? menu again", () -> atNode(menu, 50));
        assertSame(MIDletBridge.getCurrentMIDlet().getClass(), SolitaireMIDlet.class);
        key(FIRE);
        waitFor("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof SolitaireMIDlet));
    }
}
