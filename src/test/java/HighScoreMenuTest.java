/*
 * Checks that the table opened from the main menu comes from the "scores" record: one round saves
 * the name A, then the table in memory is cleared and reloaded from the store before the menu item
 * is opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreMenuTest extends GameDriver {

    @Test
    public void theMenuShowsTheSavedTable() {
        HighScoreTest.playToTheNameEntry();
        key(FIRE);
        key('*');
        HighScoreTest.closeTable();

        // Clearing both arrays shows that the rows displayed afterwards were read back from the
        // record.
        SolitaireCanvas.rankNames = new String[SolitaireCanvas.rankCount];
        SolitaireCanvas.rankScores = null;
        DialogBox.state.applySettings(false, true);
        // Five DOWNs from the root reach the table item.
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the table", () -> SolitaireCanvas.screenMode == 5 && DialogBox.textChars != null);
        assertEquals("{A         0000{          0000", new String(DialogBox.textChars, 0, 30));
        assertTrue("no rank marker from the menu", SolitaireCanvas.mainMenuActive);
        key(BACK);
        waitFor("the menu", () -> SolitaireCanvas.screenMode == 4 && atNode(DialogBox.state.gameOptions, 0));
    }
}
