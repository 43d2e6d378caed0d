/*
 * On the first startApp, builds the canvas, shows it and runs it on its own thread; the null check
 * stops a later resume from starting a second one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SolitaireMIDlet extends MIDlet {
    private SolitaireCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new SolitaireCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
