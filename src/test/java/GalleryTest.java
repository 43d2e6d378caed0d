/*
 * Walks the character carousel opened from the root's second item: RIGHT and '4' turn it, LEFT
 * from the first character wraps to the third, FIRE opens that character's pages, and each BACK
 * leaves one level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GalleryTest extends GameDriver {

    /**
     * The file's text must equal the first wrapped line, the character's name, joined by a newline
     * to the rest of the shown text.
     */
    private static void showsDescriptionOf(int character) {
        String text = AssetLoader.textUtil.loadText("/d" + character + ".txt").trim();
        waitFor("the description of character " + character, () -> DialogBox.wrappedLines != null
                && text.equals((DialogBox.wrappedLines[0] + "\n" + shownText(1)).trim()));
        assertEquals(SolitaireCanvas.levelStrings[character][0], DialogBox.wrappedLines[0]);
    }

    @Test
    public void carouselTurnsBothWaysAndOpensPages() {
        key(DOWN);
        key(FIRE);
        waitFor("the carousel", () -> DialogBox.mode == 1);
        showsDescriptionOf(0);
        key(RIGHT);
        showsDescriptionOf(1);
        key('4');
        showsDescriptionOf(0);
        // From character 0, LEFT wraps round to the last one, 2.
        key(LEFT);
        showsDescriptionOf(2);
        assertEquals(2, DialogBox.speakerIndex);

        key(FIRE);
        waitFor("the pages", () -> DialogBox.mode == 2 && DialogBox.wrappedLines != null);
        assertEquals(SolitaireCanvas.pageTexts[2][0], shownText(1));
        key(DOWN);
        waitFor("the second page", () -> DialogBox.pageIndex == 1 && DialogBox.wrappedLines != null);
        assertEquals(SolitaireCanvas.pageTexts[2][1], shownText(1));
        // '8' on the last page wraps round to page 0.
        key('8');
        waitFor("the first page, past the last", () -> DialogBox.pageIndex == 0);

        key(BACK);
        waitFor("the carousel again", () -> DialogBox.mode == 1 && DialogBox.speakerIndex == 2);
        key(BACK);
        waitFor("the root", () -> DialogBox.mode == 0 && atNode(DialogBox.state.gameOptions, 0));
    }
}
