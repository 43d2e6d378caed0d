/*
 * Runs the whole game from run(): it measures the screen, loads the sprite frame table, the sheet,
 * the text tables and the menu trees behind a progress bar, waits for a key, restores the saved
 * settings and scores, starts the music and then loops over the main menu until the exit choice.
 * What paint() draws depends on the static screenMode, so each blocking DialogBox call (runMenu,
 * runLoop, runMessage, enterText) is preceded by setting the mode it needs. The input callbacks
 * only record state (nextState, the pointer fields, clicked) that the loops and DialogBox poll,
 * and paint() clears the one-frame flags after each frame. Settings and the high-score table live
 * in fields and are written to two record stores through DialogBox's byte buffer.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

// The game's canvas: loads the assets, runs the flow of screens through DialogBox and
// takes the input. The round itself is a plain stand-in for the board game, which is not
// part of this code: it shows the level's name and difficulty.
public class SolitaireCanvas extends Canvas implements Runnable {
    /**
     * Width of a name in the table and in the "scores" record; every stored name is read back as
     * exactly this many bytes.
     */
    static final int NAME_LENGTH = 10;
    static SolitaireMIDlet midlet;
    static Random random = new Random();
    static Image sheet;
    static int screenWidth;
    static int screenHeight;

    // Input.
    static int nextState;
    /**
     * Set by pointerReleased and cleared at the end of every paint, so code running during a
     * single frame sees each tap.
     */
    static boolean clicked;
    static boolean inputActive;
    static boolean pointerDragging;
    /**
     * Current pointer position, updated on press, drag and release; pressX and pressY keep where
     * the press began.
     */
    static int pointerX;
    static int pointerY;
    static int pressX;
    static int pressY;
    boolean keyHandled;
    boolean keyUp;
    boolean keyTapped;

    // Screens and layout.
    static int screenMode;
    /**
     * 0 to 3 from the screen width, set in run(): below 176, below 240, below 320, and wider.
     */
    static int screenClass;
    static boolean tallScreen;
    static int minScreenHeight = 128;
    /**
     * Sprite frame table: row 0 holds x, row 1 y, row 2 width and row 3 height on the sheet, with
     * one column for each of 156 sprites.
     */
    static int[][] pileCache = new int[4][156];
    static GameFont[] fontArray;
    static int fontIndex = 0;
    static int headerHeight;
    static int titleWidth;
    static int framePadding;
    static int marginX;
    static int marginY;
    static int cursorFrameWidth;
    static int cursorFrameHeight;
    static int portraitAreaWidth;
    static int portraitAreaHeight;
    static Image backdropImage;
    static Image borderImage;
    static Image pageBackground;
    static Image buttonTexture;
    static boolean dimBackground = true;
    int bottomMargin;
    int softKeyWidth;
    int rowHeight;
    int rowSpacing;
    int menuWidth;

    // Text data.
    static String[][] labels;
    static String[][] levelStrings;
    static String[][] pageTexts;
    /**
     * Number of pages of each character's text, taken from the row lengths of pageTexts.
     */
    static int[] pageCounts;
    /**
     * Maps a level index to its row of levelStrings; run() fills it so that each index maps to
     * itself.
     */
    static int[] characterIds;
    static int characterCount;
    static int[] prefixCodes = {0x2f640000};
    static int[] suffixCodes = {0x2e747874};
    static String[][] pageTable;
    static int briefingPageCount;
    static int briefingPage;
    static int currentLevel;
    static int rankCount = 5;
    /**
     * Higher scores come first, so index 0 is the top rank; rankNames runs parallel to it.
     */
    static int[] rankScores = new int[rankCount];
    static String[] rankNames = new String[rankCount];
    /**
     * The name entered last, passed to the next name entry as its starting text.
     */
    static String lastName;

    // Settings.
    static int soundVolume = 50;
    static boolean musicOn = true;
    static boolean soundsOn = true;
    /**
     * One difficulty byte per level, indexed by currentLevel and saved in the "settings" record.
     */
    byte[] levelSettings;
    byte selectedSetting;
    int difficulty;

    // Flags.
    static boolean sideKeysActive;
    static boolean mainMenuActive;
    static boolean pauseMenuActive;
    static boolean briefingShown;
    static boolean gameOver;
    boolean loading;
    boolean isScoreTable = true;
    boolean needsLayout;
    String menuTitle;
    int score;
    /**
     * Which briefing button is selected; play() sets it to 1 each time a briefing opens.
     */
    int briefingButton;

    // Sparkles.
    int[][] hitBox;
    /**
     * Each sparkle is {start time in ms, x, y}; see updateParticles.
     */
    long[][] sparkles;
    boolean needsRedraw;
    int sparkleFrameTime = 60;
    int menuSparkleCount = 8;
    int endSparkleCount = 12;

    // Menus.
    byte[][] gameOptions;
    byte[][] pauseOptions;
    /**
     * Row of the difficulty option in each tree; setOptionValues writes the current level's
     * setting into column 2 of both rows.
     */
    int gameLevelOptionIndex = 7;
    int pauseLevelOptionIndex = 2;

    public SolitaireCanvas(SolitaireMIDlet m) {
        midlet = m;
        setFullScreenMode(true);
    }

    /**
     * Later steps read what earlier ones load, so the order of the loading steps below matters.
     */
    public void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        DialogBox.initialize(this, screenWidth, screenHeight);
        // For example, a screen 200 pixels wide gives class 1 and one 240 pixels wide gives class
        // 2.
        if (screenWidth < 176) {
            screenClass = 0;
        } else if (screenWidth < 240) {
            screenClass = 1;
        } else if (screenWidth < 320) {
            screenClass = 2;
        } else {
            screenClass = 3;
        }
        tallScreen = screenHeight >= 320;
        AssetLoader.textUtil = new TextUtil();
        AssetLoader.fonts = new GameFont[]{new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 2)};
        fontArray = AssetLoader.fonts;
        // The frame table: x, y, width and height of each sprite, a byte each.
        byte[] frames = DialogBox.readResource("sp", 0, 0);
        for (int i = 0; i < pileCache[0].length; i++) {
            for (int j = 0; j < 4; j++) {
                // The & 0xff turns the signed byte into 0..255, so the byte -56 becomes 200;
                // without it a frame edge above 127 pixels would come out negative.
                pileCache[j][i] = frames[(i << 2) + j] & 0xff;
            }
        }
        sheet = AssetLoader.loadImage("/sheet.png");
        labels = AssetLoader.textUtil.loadTable("la");
        // layout() reads the font, the frame table and labels[1][4], so it must follow these
        // loads.
        layout();

        screenMode = 1;
        loading = true;
        // Three quarters of the width; the shift binds after the minus, so x is (screenWidth -
        // barWidth) / 2: a 240-pixel screen gets a bar 180 wide at x 30.
        int barWidth = screenWidth - (screenWidth >> 2);
        DialogBox.initProgressBar(2, DialogBox.darkColor, screenWidth - barWidth >> 1, screenHeight >> 1, barWidth, pileCache[3][87],
                null, null, labels[1][1]);
        // Paints the bar before the slower loads, so it is on screen while they run.
        refresh();
        gameOptions = loadTree("mt");
        pauseOptions = loadTree("pt");
        DialogBox.advanceProgress(1);
        levelStrings = AssetLoader.textUtil.loadTable("lv");
        pageTexts = AssetLoader.textUtil.loadTable("pg");
        // One character per row of the level table; pageTexts must have at least as many rows, or
        // the loop below fails.
        characterCount = levelStrings.length;
        characterIds = new int[characterCount];
        pageCounts = new int[characterCount];
        for (int i = 0; i < characterCount; i++) {
            characterIds[i] = i;
            pageCounts[i] = pageTexts[i].length;
        }
        levelSettings = new byte[characterCount];
        DialogBox.advanceProgress(1);
        DialogBox.resetProgress();
        // A second bar, with a maximum of zero and the hint labels[1][0], which stays up until a
        // key arrives.
        DialogBox.initProgressBar(0, DialogBox.darkColor, 0, 0, 0, 0, null, null, labels[1][0]);
        nextState = 0;
        // Only keyPressed sets nextState, so a key, not a tap, leaves this screen; it is cleared
        // right after so the waiting key does not stay pending.
        while (nextState == 0) {
            refresh();
            sleep(50);
        }
        DialogBox.resetProgress();
        nextState = 0;
        loading = false;
        // Blank names NAME_LENGTH spaces wide, kept when no "scores" record exists yet, so the
        // table and the record get full-width names.
        for (int i = 0; i < rankCount; i++) {
            rankNames[i] = "          ";
        }
        // Must come before loadMusic: setVolume and startMusic save the settings, which would
        // replace the stored values with the defaults if those were not loaded first.
        applySettings(true, true);
        loadMusic();
        if (musicOn) {
            startMusic();
        }

        while (true) {
            mainMenuActive = true;
            screenMode = 4;
            // Rewrites column 2 of the option rows before each showing, so changes made in the
            // pause menu appear here too.
            setOptionValues();
            DialogBox.setupMenuSparkles();
            DialogBox.initMenu(gameOptions, labels[2], screenWidth - menuWidth >> 1, 0, menuWidth, screenHeight - bottomMargin,
                    rowHeight, rowSpacing, false);
            int result = DialogBox.runMenu();
            DialogBox.releaseMenu();
            // Menu results: 14 exits, 10 shows the help text, 11 the about text scrolling at
            // scrollSpeedBase, 12 the table, and any value from gameOptions.length on picks a
            // level, so gameOptions.length + 1 plays level 1; any other result shows the menu
            // again.
            if (result == 14) {
                midlet.notifyDestroyed();
                return;
            }
            if (result == 10 || result == 11) {
                screenMode = 3;
                DialogBox.openScrollText(result == 10 ? "/help.txt" : "/about.txt", 0, 0, screenWidth, screenHeight, false, false,
                        result == 11, result == 11 ? DialogBox.scrollSpeedBase : 0, true);
                DialogBox.runLoop();
                DialogBox.clearLists();
            } else if (result == 12) {
                showTable();
            } else if (result >= gameOptions.length) {
                play(result - gameOptions.length);
            }
        }
    }

    // Layout values from the screen size, the font and the frame table.
    private void layout() {
        // headerHeight and rowHeight are both the line height plus 4, e.g. 16 for a 12-pixel font.
        int lh = fontArray[0].lineHeight();
        headerHeight = lh + 4;
        titleWidth = screenWidth >> 1;
        framePadding = 4;
        marginX = 6;
        marginY = 6;
        // Twice the size of frame 60 plus 8 in each direction; a frame 20 pixels wide gives a
        // cursor frame 48 wide.
        cursorFrameWidth = (pileCache[2][60] << 1) + 8;
        cursorFrameHeight = (pileCache[3][60] << 1) + 8;
        // Sized from frame 125, which getPortraitSprite gives for character 0, plus 8.
        portraitAreaWidth = pileCache[2][125] + 8;
        portraitAreaHeight = pileCache[3][125] + 8;
        // Class 0 gets 12 pixels, class 3 gets 26, classes 1 and 2 get 20.
        bottomMargin = screenClass == 0 ? 12 : screenClass == 3 ? 26 : 20;
        softKeyWidth = screenWidth >> 2;
        rowHeight = lh + 4;
        rowSpacing = 8;
        // Wide enough for labels[1][4] with frame 29's width on each side.
        menuWidth = fontArray[0].stringWidth(labels[1][4]) + (pileCache[2][29] << 1);
        // These DialogBox fields are set once, after the frame table is loaded, because
        // titleHeight is read from frame 100.
        DialogBox.speakerPanelHeight = screenHeight / 3;
        DialogBox.pagePanelHeight = screenHeight / 3;
        DialogBox.scrollSpeedBase = 256;
        DialogBox.listOffset = 6;
        DialogBox.titleImageId = 100;
        DialogBox.titleHeight = pileCache[3][100];
        DialogBox.titleFontIndex = 5;
    }

    // A menu tree: a row of byte values a line.
    private static byte[][] loadTree(String name) {
        // Each cell is parsed as a decimal int and cast to byte, so 200 becomes -56; a cell that
        // is not a number throws NumberFormatException out of run().
        String[][] table = AssetLoader.textUtil.loadTable(name);
        byte[][] tree = new byte[table.length][];
        for (int i = 0; i < table.length; i++) {
            tree[i] = new byte[table[i].length];
            for (int j = 0; j < table[i].length; j++) {
                tree[i][j] = (byte) Integer.parseInt(table[i][j]);
            }
        }
        return tree;
    }

    // The option values of both menus, from the settings.
    private void setOptionValues() {
        // Column 2 holds the current value, 0 for on and 1 for off; both trees get the same value
        // so the two menus agree.
        gameOptions[5][2] = pauseOptions[8][2] = (byte) (musicOn ? 0 : 1);
        gameOptions[6][2] = pauseOptions[9][2] = (byte) (soundsOn ? 0 : 1);
        gameOptions[gameLevelOptionIndex][2] = pauseOptions[pauseLevelOptionIndex][2] = levelSettings[currentLevel];
        // The volume, 0 to 100, is shown in tenths: 50 becomes 5.
        gameOptions[8][2] = (byte) (soundVolume / 10);
    }

    // Level k: its briefing, then the round, then the name entry and the table.
    private void play(int k) {
        mainMenuActive = false;
        currentLevel = k;
        // The briefing table is named after the level, e.g. "b2" for level 2.
        pageTable = AssetLoader.textUtil.loadTable(new StringBuffer().append("b").append(k).toString());
        briefingPageCount = pageTable.length;
        briefingPage = 0;
        briefingButton = 1;
        // Paints one frame of the round before the briefing's scrolling text takes over.
        screenMode = 6;
        refresh();
        briefingShown = sideKeysActive = true;
        screenMode = 3;
        int top = headerHeight << 1;
        // The table's first cell is passed to openScrollText; the text area starts two header
        // heights down.
        DialogBox.openScrollText(pageTable[0][0], 0, top, screenWidth, screenHeight - top, false, true, false, 0, false);
        int key = DialogBox.runLoop();
        DialogBox.clearLists();
        briefingShown = sideKeysActive = false;
        // BACK (-7) or # closes the briefing without playing; any other closing key starts the
        // round.
        if (key == -7 || key == KEY_POUND) {
            return;
        }
        playRound();
        // Finds the first rank whose score is not above the new one, so a tie puts the newer entry
        // above the older: with all five scores at 0, a new 0 takes rank 0 and the rest move down.
        // A rank equal to rankCount means no place.
        int rank = 0;
        while (rank < rankCount && score < rankScores[rank]) {
            rank++;
        }
        if (rank < rankCount) {
            screenMode = 8;
            DialogBox.initKeyboard(0, 0, screenWidth, screenHeight, 0, 0, null, labels[1][2], null);
            lastName = DialogBox.enterText(lastName, 0, headerHeight << 1, NAME_LENGTH);
            // Shifts from the bottom up so each entry is copied before it is overwritten; the
            // lowest entry drops out.
            for (int i = rankCount - 1; i > rank; i--) {
                rankScores[i] = rankScores[i - 1];
                rankNames[i] = rankNames[i - 1];
            }
            rankScores[rank] = score;
            rankNames[rank] = lastName;
            // Saves only the scores record; the settings record is left as it is.
            saveSettings(false, true);
        }
        showTable();
        gameOver = false;
    }

    // The round: a stand-in for the board game, which is not part of this code. It shows the
    // level's name and difficulty; F2 or # opens the pause menu, whose Quit ends the round.
    private void playRound() {
        gameOver = false;
        // The round takes the level's stored difficulty on entry.
        selectedSetting = levelSettings[currentLevel];
        applySelectedSetting();
        screenMode = 6;
        // Clears any key left from the briefing so the round does not open the pause menu at once.
        nextState = 0;
        while (!gameOver) {
            if (nextState == -7 || nextState == KEY_POUND) {
                // Cleared before the menu opens so the same key is not handled again once the menu
                // closes.
                nextState = 0;
                pauseMenuActive = true;
                screenMode = 4;
                setOptionValues();
                DialogBox.initMenu(pauseOptions, labels[2], screenWidth - menuWidth >> 1, 0, menuWidth,
                        screenHeight - bottomMargin, rowHeight, rowSpacing, true);
                // Result 3 ends the round; any other result returns to it.
                if (DialogBox.runMenu() == 3) {
                    gameOver = true;
                }
                DialogBox.releaseMenu();
                pauseMenuActive = false;
                screenMode = 6;
            }
            refresh();
            sleep(50);
        }
    }

    /**
     * Drawn both in mode 6 and under the pause menu in mode 4; the level name sits one line above
     * the centre and the difficulty label one line below, labels[2][11] for difficulty 0.
     */
    private void paintRound(Graphics g) {
        DialogBox.paintBorder(g, borderImage, 6819856);
        int lh = fontArray[0].lineHeight();
        int center = Graphics.HCENTER | Graphics.VCENTER;
        fontArray[0].drawText(g, levelStrings[characterIds[currentLevel]][0], screenWidth >> 1, (screenHeight >> 1) - lh, center);
        fontArray[0].drawText(g, labels[2][11 + difficulty], screenWidth >> 1, (screenHeight >> 1) + lh, center);
        fontArray[0].drawText(g, labels[1][6], screenWidth >> 1, screenHeight - bottomMargin - lh, center);
    }

    // The high-score table; after a round it marks the new entry.
    private void showTable() {
        isScoreTable = true;
        menuTitle = labels[1][3];
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < rankCount; i++) {
            // Pads with zeros on the left and keeps the last four characters: 37 gives "000037"
            // and then "0037".
            String digits = new StringBuffer().append("0000").append(rankScores[i]).toString();
            // Each rank adds '{', the name and four digits, 15 characters for a ten-character
            // name.
            text.append('{').append(rankNames[i]).append(digits.substring(digits.length() - 4));
        }
        screenMode = 5;
        DialogBox.layoutMessage(text.toString(), 0, 0, 0, screenWidth, screenHeight, false, false, 0, 0, 0, null, null, false);
        DialogBox.runMessage(false);
        DialogBox.releaseMessage();
    }

    void applySelectedSetting() {
        difficulty = selectedSetting;
    }

    // Record stores "settings" (volume, music, sounds, level difficulties) and "scores"
    // (names, scores). The buffer is a stack: read in reverse order.
    void saveSettings(boolean settings, boolean scores) {
        // Written order: the volume, the music flag, the sounds flag, then one byte per level.
        if (settings) {
            DialogBox.allocBuffer(4 + levelSettings.length);
            DialogBox.writeBytes(DialogBox.shortToBytes(soundVolume));
            DialogBox.writeBytes(DialogBox.booleanToBytes(musicOn));
            DialogBox.writeBytes(DialogBox.booleanToBytes(soundsOn));
            DialogBox.writeBytes(levelSettings);
            DialogBox.saveRecord("settings");
            DialogBox.freeBuffer();
        }
        if (scores) {
            // Names go first, each as its bytes, then the score array.
            DialogBox.allocBuffer(rankCount * (NAME_LENGTH + 2));
            for (int i = 0; i < rankCount; i++) {
                DialogBox.writeBytes(rankNames[i].getBytes());
            }
            DialogBox.writeBytes(DialogBox.intsToBytes(rankScores));
            DialogBox.saveRecord("scores");
            DialogBox.freeBuffer();
        }
    }

    void applySettings(boolean settings, boolean scores) {
        // Fields are read in the reverse of the write order; when the record cannot be loaded the
        // fields keep their current values.
        if (settings && DialogBox.loadRecord("settings", 4 + levelSettings.length)) {
            levelSettings = DialogBox.readBytes(levelSettings.length);
            soundsOn = DialogBox.readBoolean();
            musicOn = DialogBox.readBoolean();
            soundVolume = DialogBox.readShort(soundVolume);
        }
        // The buffer is freed whether or not a record was loaded.
        DialogBox.freeBuffer();
        if (scores && DialogBox.loadRecord("scores", rankCount * (NAME_LENGTH + 2))) {
            // Scores come off first because they were written last, then names from the bottom
            // rank up for the same reason.
            rankScores = DialogBox.readIntArray(rankCount);
            for (int i = rankCount - 1; i >= 0; i--) {
                rankNames[i] = new String(DialogBox.readBytes(NAME_LENGTH));
            }
        }
        DialogBox.freeBuffer();
    }

    // Music and sound effects; the host's errors are caught.
    static void loadMusic() {
        try {
            // Any failure here is caught; the later calls catch their own, so the game goes on
            // without music.
            SoundPlayer.player = Manager.createPlayer(SolitaireCanvas.class.getResourceAsStream("/m.mid"), "audio/midi");
            SoundPlayer.player.realize();
            SoundPlayer.player.setLoopCount(-1);
        } catch (Exception e) {
        }
        // Through setVolume this also saves the settings.
        setVolume(soundVolume);
    }

    static void startMusic() {
        try {
            SoundPlayer.player.start();
        } catch (Exception e) {
        }
        // Each music or volume change writes the settings record at once.
        DialogBox.state.saveSettings(true, false);
    }

    static void stopMusic() {
        try {
            SoundPlayer.player.stop();
        } catch (Exception e) {
        }
        DialogBox.state.saveSettings(true, false);
    }

    static void setVolume(int level) {
        try {
            ((VolumeControl) SoundPlayer.player.getControl("VolumeControl")).setLevel(level);
        } catch (Exception e) {
        }
        DialogBox.state.saveSettings(true, false);
    }

    static void playSoundTest() {
        SoundPlayer.playTest();
    }

    // Sparkles whose time is over start again later at a random point of a random hit box.
    void updateParticles() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < sparkles.length; i++) {
            long[] move = sparkles[i];
            // A sparkle is restarted 480 ms (8 frames of 60 ms) after its start time; the new
            // start lies up to 1.5 s ahead, so this test stays false until then.
            if (now - move[0] > sparkleFrameTime * 8) {
                int[] box = hitBox[random.nextInt(hitBox.length)];
                move[0] = now + random.nextInt(1500);
                // A random point inside the box {x, y, w, h}; w and h must be positive, since
                // Random.nextInt rejects a bound of zero or less.
                move[1] = box[0] + random.nextInt(box[2]);
                move[2] = box[1] + random.nextInt(box[3]);
            }
        }
    }

    static void drawSprite(Graphics g, int id, int x, int y) {
        // Copies the sprite's rectangle from the sheet untransformed, with its top-left corner at
        // x, y.
        g.drawRegion(sheet, pileCache[0][id], pileCache[1][id], pileCache[2][id], pileCache[3][id], Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    static void drawIcon(Graphics g, int id, int x, int y) {
        drawSprite(g, id, x, y);
    }

    // A character's figure and portrait.
    static int getFigureSprite(int charId) {
        // A figure's sprite index equals the character id; portraits start at frame 125.
        return charId;
    }

    static int getPortraitSprite(int charId) {
        return 125 + charId;
    }

    // The carousel's selection frame: corner sprites 90-93 around cx, cy.
    static void drawCornerSprites(Graphics g, int cx, int cy, int spread) {
        // The frame is cursorFrameWidth by cursorFrameHeight, centred on cx, cy and grown by
        // spread on every side; the right and bottom corners are shifted back by their own size so
        // they stay inside it.
        int left = cx - (cursorFrameWidth >> 1) - spread;
        int top = cy - (cursorFrameHeight >> 1) - spread;
        int right = cx + (cursorFrameWidth >> 1) + spread;
        int bottom = cy + (cursorFrameHeight >> 1) + spread;
        drawSprite(g, 90, left, top);
        drawSprite(g, 91, right - pileCache[2][91], top);
        drawSprite(g, 92, left, bottom - pileCache[3][92]);
        drawSprite(g, 93, right - pileCache[2][93], bottom - pileCache[3][93]);
    }

    static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        Renderer.fillAlpha(g, x, y, w, h, color, alpha);
    }

    static boolean isPointerInside(int x, int y, int w, int h) {
        // True only while the pointer is held down.
        return pointerDragging && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    static boolean isTapped(int x, int y, int w, int h) {
        // Both the press and the release point must be inside, so a drag that starts or ends
        // outside the rectangle is not a tap.
        return clicked && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h
                && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    void refresh() {
        // serviceRepaints waits for the pending paint to finish, so the loops that refresh and
        // then sleep draw their state before pausing.
        repaint();
        serviceRepaints();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    protected void paint(Graphics g) {
        switch (screenMode) {
            case 1:
                DialogBox.paintTitle(g);
                break;
            case 3:
                DialogBox.paintScrollText(g);
                break;
            case 4:
                if (pauseMenuActive) {
                    paintRound(g);
                }
                DialogBox.paintMenu(g);
                break;
            case 5:
                DialogBox.paintMessage(g);
                break;
            case 6:
                paintRound(g);
                break;
            case 8:
                DialogBox.paintKeyboard(g);
                break;
            default:
                break;
        }
        // One-frame flags end here, so a tap and a quick key tap are each seen by a single paint.
        clicked = false;
        if (keyTapped) {
            keyUp = true;
            keyTapped = false;
        }
    }

    protected void keyPressed(int k) {
        // The key code is what the loops read; keyReleased leaves it set.
        nextState = k;
        keyHandled = false;
    }

    protected void keyReleased(int k) {
        keyUp = true;
    }

    protected void pointerPressed(int x, int y) {
        // Press and current position start equal; drags move only the current one.
        pressX = pointerX = x;
        pressY = pointerY = y;
        pointerDragging = inputActive = true;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDragging = inputActive = false;
        // clicked stays set until the next paint clears it.
        clicked = true;
    }
}
