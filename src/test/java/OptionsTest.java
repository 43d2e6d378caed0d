/*
 * Changes each entry of the Options menu, checking both the setting field and the value column of
 * the menu rows, then overwrites the fields in memory and reloads the "settings" record to show
 * that every change was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends GameDriver {

    @Test
    public void eachChangeIsSavedAndRestored() {
        SolitaireCanvas canvas = DialogBox.state;
        byte[][] menu = canvas.gameOptions;
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("the Options menu", () -> atNode(menu, 2));
        // 0 in column 2 means music on.
        assertEquals(0, menu[5][2]);
        key(FIRE);
        waitFor("music off", () -> !SolitaireCanvas.musicOn && menu[5][2] == 1);
        key(DOWN);
        key(FIRE);
        waitFor("sounds off", () -> !SolitaireCanvas.soundsOn && menu[6][2] == 1);
        key(DOWN);
        key(FIRE);
        // The difficulty of level 0 also shows in row 2 of the pause menu.
        waitFor("Normal", () -> canvas.levelSettings[0] == 1 && canvas.pauseOptions[2][2] == 1);
        key(DOWN);
        key(RIGHT);
        // The volume moves in steps of 10: 50 becomes 60, shown as 6.
        waitFor("volume 60", () -> SolitaireCanvas.soundVolume == 60 && menu[8][2] == 6);
        for (int i = 0; i < 6; i++) {
            key('4');
        }
        waitFor("volume 0", () -> SolitaireCanvas.soundVolume == 0);
        // At 0, LEFT leaves the volume at 0.
        key(LEFT);
        assertEquals(0, SolitaireCanvas.soundVolume);
        key('6');
        // Raising the volume from 0 to 10 also turns the music back on.
        waitFor("volume 10, music on again", () -> SolitaireCanvas.soundVolume == 10 && SolitaireCanvas.musicOn);

        SolitaireCanvas.soundVolume = 100;
        SolitaireCanvas.musicOn = false;
        SolitaireCanvas.soundsOn = true;
        // applySettings reads as many level bytes as this array holds, so its length must match
        // the stored count.
        canvas.levelSettings = new byte[3];
        canvas.applySettings(true, false);
        assertEquals(10, SolitaireCanvas.soundVolume);
        assertTrue(SolitaireCanvas.musicOn);
        assertFalse(SolitaireCanvas.soundsOn);
        assertEquals(1, canvas.levelSettings[0]);
    }
}
