/*
 * Launches MicroEmulator with the system class loader, so the static fields read here are the ones
 * the emulated game uses, and with an in-memory record store, then gets past the loading hint to
 * the main menu. Tests send input through the emulator's DisplayAccess, pause after each event so
 * the game's 50 ms loops can react, and read the game's state directly, polling it with waitFor.
 */
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Starts the game in MicroEmulator, in this JVM, past the loading screen to the main menu,
// and drives it as a player does: by keys and taps through the host.
public abstract class GameDriver {
    /**
     * Key codes as the game receives them; BACK is -7, the code the game treats as closing a
     * briefing or opening the pause menu.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int BACK = -7;

    @BeforeClass
    public static void startGame() {
        org.microemu.app.Main.main(new String[]{"--appclassloader", "system", "--rms", "memory", "SolitaireMIDlet"});
        waitFor("the press-any-key hint", () -> SolitaireCanvas.labels != null
                && DialogBox.progressMax == 0 && DialogBox.hintText == SolitaireCanvas.labels[1][0]);
        key(FIRE);
        waitFor("the main menu", () -> atNode(DialogBox.state.gameOptions, 0));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        // 400 ms lets the game's loops, which sleep 50 ms a pass, handle the key before the next
        // one is sent.
        pause(400);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        // Holds the press for 200 ms so a frame can see pointerDragging before the release sets
        // clicked.
        pause(200);
        display().pointerReleased(x, y);
        pause(400);
    }

    static boolean atNode(byte[][] tree, int node) {
        // Both checks are by identity: the tree must be the same array object.
        return DialogBox.dialogTree == tree && DialogBox.currentNodeId == node;
    }

    // The lines shown from the given one on, joined as the text was before wrapping.
    static String shownText(int from) {
        StringBuffer text = new StringBuffer();
        for (int i = from; i < DialogBox.wrappedLines.length; i++) {
            // Joins with single spaces: the lines "a", "b c", "d" from index 1 give "b c d".
            text.append(i > from ? " " : "").append(DialogBox.wrappedLines[i]);
        }
        return text.toString();
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Reads record id 1, the first record added to the store; openRecordStore with false
        // throws if the store does not exist.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 50 ms and fails after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
