/*
 * Plays two rounds and enters a name after each on the on-screen keyboard, checking the name
 * shown, the table's rows and the bytes of the "scores" record. The helpers are also used by
 * HighScoreMenuTest.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest extends GameDriver {

    // Plays level 1 to the name entry: briefing OK, pause, Quit (the pause menu keeps its last choice).
    static void playToTheNameEntry() {
        key(FIRE);
        key(FIRE);
        waitFor("the briefing", () -> SolitaireCanvas.briefingShown);
        key(RIGHT);
        key(FIRE);
        waitFor("the round", () -> SolitaireCanvas.screenMode == 6);
        key(BACK);
        waitFor("the pause menu", () -> SolitaireCanvas.pauseMenuActive);
        // Moves up until choice 4 is selected, wherever the menu's choice starts.
        while (DialogBox.selectedChoice != 4) {
            key(UP);
        }
        key(FIRE);
        waitFor("the name entry", () -> SolitaireCanvas.screenMode == 8 && DialogBox.charRows != null);
    }

    static String nameShown() {
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < DialogBox.cellCount; i++) {
            // Rebuilds the name from each cell's row and column in the keyboard grid.
            name.append(DialogBox.keyboardChars[DialogBox.charRows[i]][DialogBox.charCols[i]]);
        }
        return name.toString();
    }

    static void closeTable() {
        waitFor("the table", () -> SolitaireCanvas.screenMode == 5 && DialogBox.textChars != null);
        key(FIRE);
        waitFor("the menu", () -> SolitaireCanvas.screenMode == 4 && atNode(DialogBox.state.gameOptions, 0));
    }

    @Test
    public void twoRoundsGiveTwoNames() throws Exception {
        playToTheNameEntry();
        // The first entry starts with ten blanks.
        assertEquals("          ", nameShown());
        key(UP);
        key(LEFT);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        waitFor("GA typed", () -> "GA        ".equals(nameShown()));
        key(UP);
        key(LEFT);
        key(FIRE);
        waitFor("A deleted", () -> "G         ".equals(nameShown()));
        key('*');
        waitFor("the table", () -> SolitaireCanvas.screenMode == 5 && DialogBox.textChars != null);
        // Each row is '{', a ten-character name and four digits, so 30 characters cover two rows.
        assertEquals("{G         0000{          0000", new String(DialogBox.textChars, 0, 30));
        closeTable();

        playToTheNameEntry();
        // The second entry starts from the name entered last.
        assertEquals("G         ", nameShown());
        key(DOWN);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        key(SOFT_LEFT);
        waitFor("the table", () -> SolitaireCanvas.screenMode == 5 && DialogBox.textChars != null);
        // Both scores are 0, so the newer name, B, ranks above G.
        assertEquals("{B         0000{G         0000{          0000", new String(DialogBox.textChars, 0, 45));
        // The record begins with the names, ten bytes each, in rank order.
        assertEquals("B         G                 ", new String(record("scores"), 0, 28));
        closeTable();
    }
}
