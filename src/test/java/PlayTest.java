/*
 * Plays level 1 from the level list: pages through its two-page briefing, selects the start
 * button, enters the round at difficulty 0, sets Normal in the pause menu and checks that it
 * applies at once and is saved, then resumes the round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameDriver {

    @Test
    public void levelBriefingRoundAndPause() throws Exception {
        SolitaireCanvas canvas = DialogBox.state;
        key(FIRE);
        waitFor("the level list", () -> atNode(canvas.gameOptions, 4));
        key(DOWN);
        key(FIRE);
        waitFor("the briefing", () -> SolitaireCanvas.briefingShown && DialogBox.wrappedLines != null);
        assertEquals(1, SolitaireCanvas.currentLevel);
        // The first wrapped line is the page counter.
        assertEquals("1/2", DialogBox.wrappedLines[0]);
        assertEquals(SolitaireCanvas.labels[8][0] + " N2 \"Jade\"", DialogBox.wrappedLines[1]);
        key(FIRE);
        waitFor("page 2", () -> "2/2".equals(DialogBox.wrappedLines[0]));
        key(FIRE);
        // FIRE on the last page stays there.
        assertEquals("no page past the last", "2/2", DialogBox.wrappedLines[0]);
        key(LEFT);
        key(FIRE);
        waitFor("page 1 again", () -> "1/2".equals(DialogBox.wrappedLines[0]));
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        // After three RIGHTs from button 1 the selection is still 2, the last button.
        assertEquals(2, canvas.briefingButton);
        key(FIRE);
        waitFor("the round", () -> SolitaireCanvas.screenMode == 6);
        assertEquals(0, canvas.difficulty);

        key('#');
        waitFor("the pause menu", () -> SolitaireCanvas.pauseMenuActive && atNode(canvas.pauseOptions, 0));
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("Normal", () -> canvas.levelSettings[1] == 1);
        assertEquals(1, canvas.difficulty);
        // The settings record holds two volume bytes and the music and sounds flags before the
        // level bytes, so index 5 is level 1's difficulty.
        assertEquals(1, record("settings")[5]);
        key(BACK);
        waitFor("the round again", () -> SolitaireCanvas.screenMode == 6 && !SolitaireCanvas.pauseMenuActive);
        assertTrue(!SolitaireCanvas.gameOver);
    }
}
