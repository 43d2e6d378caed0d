import javax.microedition.lcdui.Image;

// The game's fonts, text helper and images.
public final class AssetLoader {
    static GameFont[] fonts;
    static TextUtil textUtil;

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
