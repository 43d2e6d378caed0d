import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The music player and the sound-effects test.
public final class SoundPlayer {
    static Player player;

    static void playTest() {
        try {
            Manager.playTone(72, 150, SolitaireCanvas.soundVolume);
        } catch (Throwable e) {
        }
    }
}
