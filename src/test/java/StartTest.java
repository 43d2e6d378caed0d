/*
 * Checks the state that loading leaves behind. It also checks moving the selection with keys,
 * including wrap-around at both ends, and opening the Options entry with a tap placed by list
 * layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menu is shared by the tests: they run in name order, each ending on the root.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameDriver {

    @Test
    public void loadingEndsInTheRootMenu() {
        assertEquals(4, SolitaireCanvas.screenMode);
        assertSame(SolitaireCanvas.labels[2], DialogBox.menuTexts);
        assertEquals(0, DialogBox.selectedChoice);
        assertEquals(3, SolitaireCanvas.characterCount);
    }

    @Test
    public void keysMoveTheSelectionAndWrap() {
        // DOWN and '8' each move the selection one entry down, and '2' and UP one entry up. So it
        // goes 0, 1, 2, then 1, 0, and the third step up wraps to the last entry, 6.
        key(DOWN);
        waitFor("Gallery", () -> DialogBox.selectedChoice == 1);
        key('8');
        waitFor("Options", () -> DialogBox.selectedChoice == 2);
        key('2');
        key(UP);
        key(UP);
        waitFor("Exit, past the top", () -> DialogBox.selectedChoice == 6);
        // Stepping down from the last entry wraps back to 0, which leaves the selection where the
        // next test expects it.
        key(DOWN);
        waitFor("Play, past the bottom", () -> DialogBox.selectedChoice == 0);
    }

    @Test
    public void tapOnAnEntryOpensIt() {
        // Each row takes its height plus the gap. The tap lands mid-screen horizontally and at the
        // vertical centre of row 2, that is listY + 2 * step + itemHeight / 2.
        int step = DialogBox.itemHeight + DialogBox.itemSpacing;
        tap(DialogBox.screenWidth >> 1, DialogBox.listY + 2 * step + (DialogBox.itemHeight >> 1));
        waitFor("the Options menu", () -> atNode(DialogBox.state.gameOptions, 2));
        key(BACK);
        waitFor("the root", () -> atNode(DialogBox.state.gameOptions, 0));
    }
}
