/*
 * Checks that RIGHT and LEFT on a level row neither start that level nor leave the list: DOWN
 * still moves the choice and BACK still returns to the root.
 */
import org.junit.Test;

public class LevelListTest extends GameDriver {

    @Test
    public void leftAndRightOnALevelLeaveTheMenuRunning() {
        byte[][] menu = DialogBox.state.gameOptions;
        key(FIRE);
        waitFor("the level list", () -> atNode(menu, 4));
        key(RIGHT);
        key(LEFT);
        key(DOWN);
        waitFor("the second level chosen", () -> DialogBox.selectedChoice == 1);
        key(BACK);
        waitFor("the root", () -> atNode(menu, 0));
    }
}
