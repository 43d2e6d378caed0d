import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DialogBox {
    /**
     * Extra vertical offset added to the top of the gallery and page layouts in
     * setupGallerySparkles, paintSpeakerScreen, paintPageScreen and the mode 2 layout in runMenu.
     */
    static int listOffset;
    /**
     * Screen shown by runMenu: 0 is the plain menu, 1 the character strip drawn by
     * paintSpeakerScreen and 2 the page list drawn by paintPageScreen. runMenu sets 1 when node 52
     * is chosen and 2 for node 54, and in modes 1 and 2 each of its passes opens the scroll viewer
     * and runs runLoop.
     */
    static int mode = 0;
    static int spareCount = 4;
    /**
     * Colour pair passed to drawArrow: the first is used for every outer stroke, the second for
     * the shorter inner stroke.
     */
    static int darkColor = 3342336;
    static int lightColor = 16764160;
    /**
     * One-shot nudge of -2 or 2 set by the up and down keys; drawArrow adds it to the arrow on the
     * matching side and then clears it, so the arrow jumps for a single paint.
     */
    static int scrollDelta;
    /**
     * Length in pixels of the base stroke of drawArrow's triangle; openScrollText also uses it as
     * the thumb size and as the inset of the scrollbar track at each end.
     */
    static int cornerLength = 9;
    static boolean scrollIndicator;
    /**
     * Set by refreshNode when the current node has more choices than fit; it enables drag
     * scrolling and the arrows in paintMenu.
     */
    static boolean hasScrollbar;
    static boolean spareFlag;
    static boolean extraFlag;
    /**
     * Incremented once per pass of runLoop and runMenu; drawArrow reads its low four bits and
     * shifts animated arrows for 7 of every 16 passes.
     */
    private static int tickCount;
    static int frameCounter;
    /**
     * One record per text line written by setLine, each lineInfoSize ints: [0] height, [1] first
     * char index into textChars, [2] last char index, [3] alignment, [4] pixel width, [5] always
     * -1 here, [6] y offset. After layoutText, the height slot of row 0 holds the total text
     * height instead.
     */
    static int[][] lineInfo;
    /**
     * Line ranges per page: [page][0] is the first line and [page][1] the last; layoutText fills
     * only page 0, with the whole text.
     */
    static int[][] pageRanges;
    static int lineCount = 0;
    /**
     * Index into SolitaireCanvas.characterIds of the entry at the centre of the gallery strip; the
     * left and right keys in runLoop move it with wrap-around.
     */
    static int speakerIndex;
    static int pageIndex;
    /**
     * Sign of the next bobAmplitude step; paintSpeakerScreen flips it at the ends so the amplitude
     * swings between 0 and 3.
     */
    static int bobDirection = -1;
    static int titleHeight;
    /**
     * Horizontal nudges, set to 2 by the left and right keys in runLoop, that shift the left and
     * right strip arrows for one paint; paintSpeakerScreen zeroes both after drawing.
     */
    static int shakeX;
    static int shakeY;
    static int spareValue;
    /**
     * Distance in pixels between the list edges and the scroll arrows drawn by paintMenu.
     */
    static int arrowOffset = 6;
    /**
     * The canvas given to initialize; the drawing and loop methods read and write its fields and
     * call its refresh to repaint.
     */
    static SolitaireCanvas state = null;
    static int screenHeight;
    static int boxHeightArg;
    /**
     * Grid column and row of each typed slot, set by enterText; paintKeyboard only draws while
     * both arrays are non-null, and resetKeyboard clears them.
     */
    static int[] charCols = null;
    static int[] charRows = null;
    static int titleImageId;
    static int titleFontIndex;
    static int cursorCol;
    static int cursorRow;
    /**
     * Number of character slots in the entry being typed; enterText sets it from its length
     * argument.
     */
    static byte cellCount = 0;
    /**
     * Horizontal gap beside every keyboard cell; initKeyboard and resetKeyboard round it up to an
     * even number, except when it is recomputed for tall screens.
     */
    static int cellWidth = 0;
    /**
     * Vertical gap between keyboard rows; initKeyboard sets 3 and enterText recomputes it on tall
     * screens.
     */
    static int cellHeight = 0;
    static int gridRowCount;
    /**
     * Slot of the entry that the confirm key writes to; enterText advances it after each letter
     * and moves it back on the delete cell.
     */
    static byte cursorPos = 0;
    /**
     * Letters of the on-screen keyboard by row and column, filled by initKeyboard from a text
     * table; cells missing from a short row stay the zero char.
     */
    static char[][] keyboardChars;
    static Image backgroundImage = null;
    static String title = null;
    static int gridColCount;
    static int gridTopY = 0;
    static int cellTextHeight;
    static int charWidth;
    static int cursorInset = 3;
    static int boxWidthArg;
    static int boxX;
    static int boxY;
    static long lastActionTime;
    static int accentColor;
    /**
     * Largest value advanceProgress accepts; 0 means no bar is active, in which case
     * advanceProgress returns at once and paintTitle draws only the hint text when one is set.
     */
    static int progressMax;
    static boolean needsRedraw;
    static int panelHeight;
    /**
     * Progress so far, clamped to progressMax by advanceProgress.
     */
    static int progressValue;
    /**
     * Bar length in pixels for progressValue, computed as progressValue * panelWidth /
     * progressMax.
     */
    static int progressStep;
    /**
     * Next bar column paintTitle draws from; paintTitle draws every column from here up to
     * progressStep, and advanceProgress moves this past the last drawn column after a repaint so
     * columns are not drawn again.
     */
    static int progressDrawn;
    static String hintText;
    static int panelWidth;
    static int panelX;
    static int panelY;
    /**
     * Characters of the laid-out message; the start and end indices in lineInfo point into this
     * array.
     */
    static char[] textChars;
    static boolean autoScroll;
    static boolean autoAdvance;
    static int extraScroll;
    static int scrollSpeedBase;
    static byte spareByte;
    static boolean[] focusFlags;
    static int backgroundColor;
    /**
     * Pixels added to scrollOffset by paintMessage on each paint; its sign sets the direction of
     * the line animation.
     */
    static int scrollStep;
    /**
     * Divisor applied to the line height to get scrollStep; runMessage sets it to 3 for automatic
     * scrolling and nothing here sets it back.
     */
    static int speedDivisor = 1;
    static String currentText;
    static boolean wrapText;
    static int speakerPanelHeight;
    static int boxHeight;
    static int pagePanelHeight;
    static int firstLine;
    /**
     * Index of the page's first line record; scrolling up never takes firstLine below pageStart +
     * 1.
     */
    static int pageStart;
    /**
     * Number of lines on the current page; the down key stops once firstLine - pageStart reaches
     * it.
     */
    static int pageLineCount;
    /**
     * Where drawing stopped on the latest paint, written back by paintMessage; runMessage's
     * automatic mode ends when firstLine reaches it.
     */
    static int lastLine;
    /**
     * Set by paintMessage when drawing ran past the page's last line; it blocks further scrolling
     * down in runMessage.
     */
    static boolean atEnd;
    static long spareTime;
    static int textLineCount;
    static int totalTextHeight;
    /**
     * Capacity of lineInfo; layoutText indexes lineInfo by line number, so a text must produce
     * fewer lines than this.
     */
    static int maxLines = 200;
    static int maxPages = 1;
    static boolean showHeader;
    static int currentPage;
    /**
     * Ints per lineInfo record; setLine writes slots 0 to 6.
     */
    static int lineInfoSize = 8;
    static boolean animating;
    static int availableHeight;
    static boolean autoSize;
    static int thumbSize;
    static Image portrait;
    static String[] wrappedLines;
    /**
     * Pixel offset of the line animation still to run; paintMessage moves it toward zero by
     * scrollStep each paint and clears animating when it gets there.
     */
    static int scrollOffset;
    static int textHeight;
    static int textWidth;
    static int halfTextWidth;
    static int textX;
    static int textY;
    static int wrappedHeight;
    /**
     * Scroll position. In the scroll viewer (runLoop, paintScrollText) it is 24.8 fixed point,
     * where 256 is one pixel.
     */
    static int scrollPos;
    /**
     * Pointer drag distance in the scroll viewer, in 24.8 fixed point; it is shown while dragging
     * and added to scrollPos once SolitaireCanvas.clicked is set.
     */
    static int dragScroll;
    /**
     * Velocity added to scrollPos each frame of runLoop, in 24.8 fixed point. Each up or down key
     * changes it by 256 (one pixel per frame), it is clamped to 1280 one way and -1280 -
     * extraScroll the other, and it decays by 128 every frame.
     */
    static int scrollSpeed;
    static int boxW;
    static int portraitHalfWidth;
    static int viewportHeight;
    static int viewportWidth;
    static int viewportX;
    static int viewportY;
    static int boxX0;
    static int boxY0;
    /**
     * Scroll bounds in whole pixels; runLoop compares them with fromFixed(scrollPos).
     */
    static int scrollMax;
    static int scrollMin;
    static int viewHeight;
    static int lineOffset;
    static int leftPad;
    static int rightPad;
    static int topPad;
    /**
     * Widest line seen by setLine; it only grows, since nothing here lowers it.
     */
    static int maxLineWidth = -1;
    static int dragOffsetY;
    static int contentHeight;
    static int spareInt;
    /**
     * Bob amplitude passed to drawCornerSprites for the strip, stepped once every bobMax paints by
     * paintSpeakerScreen.
     */
    static int bobAmplitude;
    static int bobCounter;
    /**
     * Byte buffer used as a stack for saved data: writeBytes pushes at bufferPos and the read
     * methods pop from bufferPos downward, so values must be read in the reverse order of writing.
     */
    static byte[] buffer;
    /**
     * Number of bytes in use, which is both the next write index and the top of the read stack.
     */
    static int bufferPos = 0;
    static int thumbPos;
    static int thumbLength;
    static int thumbWidth;
    static int trackLength;
    static int trackTop;
    static int rowHeight;
    static int listHeightTotal;
    static int bobSpacing = 2;
    /**
     * Horizontal offset of the gallery strip in 24.8 fixed point. A strip move adds one step so
     * the strip is first drawn where it was, and paintSpeakerScreen then shrinks it by an eighth
     * each paint so the strip slides into place.
     */
    static int momentum;
    static int rowGap = 0;
    static int listTop;
    static int dragOffset;
    static int columnWidth;
    static boolean isLandscape;
    static long lastTickMillis;
    static long nowMillis;
    static int bobMax = 3;
    /**
     * Menu tree with one byte row per node. A menu level has [1] title text id (negative for
     * none), [2] choice count, [3] remembered selection and [4 + i] the node of choice i; a child
     * index at or past the tree length is a result that runMenu returns. Child rows use [0] as
     * type: 1 an action, returned when [2] is non-zero; 2 a value cycled over [1] values, current
     * value in [2] and its text at [4 + value]; 3 a link to node [2]. For types 2 and 3, [3] equal
     * to 0 blocks the change.
     */
    static byte[][] dialogTree;
    static boolean isPauseMenu;
    static int visibleHeight;
    /**
     * Index of the first choice shown when no drag is in progress.
     */
    static byte topIndex;
    static int listHeight;
    static byte currentNodeId;
    /**
     * Highlighted choice of the current node; it is copied into the node's [3] before acting, so
     * the node shows the same choice when revisited.
     */
    static byte selectedChoice;
    /**
     * How many choices fit in the list height, computed by refreshNode.
     */
    static byte visibleCount;
    static byte pageCount;
    static int itemSpacing;
    static int itemHeight;
    static String[] menuTexts;
    static int wrapWidth;
    static byte titleTextId;
    static int listWidth;
    static int listWidthHalf;
    static int listX;
    static int listY;
    static int listOriginY;
    static int screenWidth;

    /**
     * Reallocates the sparkle table with the game-over count or the menu count; each row holds
     * three longs that drawFooter reads as start time, x and y.
     */
    public static void resetSparkles() {
        int count;
        if (SolitaireCanvas.gameOver) {
            count = state.endSparkleCount;
        } else {
            count = state.menuSparkleCount;
        }
        state.sparkles = null;
        state.sparkles = new long[count][3];
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so negating it leaves it negative.
     */
    public static int abs(int i) {
        return i >= 0 ? i : -i;
    }

    /**
     * Appends all bytes at bufferPos or none: when fewer than bytes.length slots remain it returns
     * false and leaves the buffer untouched. Example: a 10-byte buffer with bufferPos 8 rejects a
     * 3-byte array. allocBuffer must have run first, because a null buffer makes the length test
     * throw.
     */
    public static final boolean writeBytes(byte[] bytes) {
        if (buffer.length - bufferPos < bytes.length) {
            return false;
        }
        int i;
        int j;
        // i is the end index; bufferPos advances with each copied byte until it reaches i.
        for (i = bufferPos + bytes.length, j = 0; bufferPos < i; j++) {
            buffer[bufferPos++] = bytes[j];
        }

        return true;
    }

    /**
     * Adds 65536 to a negative value, mapping a signed 16-bit value onto 0 to 65535; for example
     * -1 becomes 65535.
     */
    private static long toUnsignedLong(int i) {
        return i >= 0 ? i : 65536 + i;
    }

    /**
     * Maps a signed byte onto 0 to 255; for example -1 becomes 255 and -128 becomes 128.
     */
    private static int toUnsignedByte(byte byte0) {
        return byte0 >= 0 ? byte0 : 256 + byte0;
    }

    /**
     * Handles left and right on the highlighted choice. It remembers the selection in the node's
     * [3], then acts only when the choice leads to a type 2 node whose [3] is non-zero. Node
     * numbers decide which setting changes, and isPauseMenu tells the two trees apart.
     */
    private static void adjustNodeValue(boolean increase) {
        dialogTree[currentNodeId][3] = selectedChoice;
        byte node = dialogTree[currentNodeId][selectedChoice + 4];
        if (node >= dialogTree.length) {
            return;
        }
        switch (dialogTree[node][0]) {
            case 2:
                if (dialogTree[node][3] == 0) {
                    return;
                }
                int oldVolume = SolitaireCanvas.soundVolume;
                // Volume entry: the value index moves one step without wrapping, while soundVolume
                // moves by 10 within 0 to 100; for example 95 plus 10 becomes 100.
                if ((node == 8 && !isPauseMenu)
                        || (node == 1 && isPauseMenu)) {
                    if (increase) {
                        if (dialogTree[node][2] < dialogTree[node][1] - 1) {
                            dialogTree[node][2]++;
                        }
                        SolitaireCanvas.soundVolume += 10;
                        if (SolitaireCanvas.soundVolume > 100) {
                            SolitaireCanvas.soundVolume = 100;
                        }
                        SolitaireCanvas.setVolume(SolitaireCanvas.soundVolume);
                        // Music starts only when the volume rises from 0, and the player is loaded
                        // first if there is none.
                        if (oldVolume == 0 && SolitaireCanvas.soundVolume > 0) {
                            SolitaireCanvas.musicOn = true;
                            if (SoundPlayer.player == null) {
                                SolitaireCanvas.loadMusic();
                            }
                            SolitaireCanvas.startMusic();
                        }
                    } else {
                        if (dialogTree[node][2] > 0) {
                            dialogTree[node][2]--;
                        }
                        SolitaireCanvas.soundVolume -= 10;
                        if (SolitaireCanvas.soundVolume < 0) {
                            SolitaireCanvas.soundVolume = 0;
                        }
                        SolitaireCanvas.setVolume(SolitaireCanvas.soundVolume);
                        // Dropping to 0 turns music off; lowering a non-zero volume leaves it
                        // playing.
                        if (oldVolume != 0 && SolitaireCanvas.soundVolume == 0) {
                            SolitaireCanvas.musicOn = false;
                            SolitaireCanvas.stopMusic();
                        }
                    }
                }
                // Sound entry cycles through its values with wrap-around; value 0 means sounds on
                // and plays a test sound.
                if (node == 9 && !isPauseMenu) {
                    if (dialogTree[node][2] < dialogTree[node][1] - 1) {
                        dialogTree[node][2]++;
                    } else {
                        dialogTree[node][2] = 0;
                    }
                    if (dialogTree[node][2] == 0) {
                        SolitaireCanvas.soundsOn = true;
                        SoundPlayer.playTest();
                    } else {
                        SolitaireCanvas.soundsOn = false;
                    }
                }
                // These entries only cycle their value, wrapping from the last back to 0; with
                // three values, for example, 2 becomes 0.
                if ((node == 32 && SolitaireCanvas.mainMenuActive)
                        || (node == 17 && isPauseMenu)) {
                    if (dialogTree[node][2] < dialogTree[node][1] - 1) {
                        dialogTree[node][2]++;
                    } else {
                        dialogTree[node][2] = 0;
                    }
                }
                if (node == 33 && SolitaireCanvas.mainMenuActive) {
                    if (dialogTree[node][2] < dialogTree[node][1] - 1) {
                        dialogTree[node][2]++;
                    } else {
                        dialogTree[node][2] = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the keyboard grid from the text table named "al" and records the box geometry. Each
     * cell takes the first char of its table string, and absent rows or cells stay the zero char.
     * gridColCount is only raised here, so it keeps the widest row seen by any call. Cell gaps
     * start from the width of 'W' in font 0.
     */
    public static void initKeyboard(int x, int y, int width, int height, int flags, int extra, Image image, String caption, String hint) {
        String[][] table = loadTable("al");
        for (int i = 0; i < table.length; i++) {
            if (gridColCount < table[i].length) {
                gridColCount = table[i].length;
            }
        }
        gridRowCount = table.length;
        keyboardChars = new char[gridRowCount][gridColCount];
        for (int row = 0; row < gridRowCount; row++) {
            for (int col = 0; col < gridColCount; col++) {
                if (table != null && table.length > row && table[row] != null && table[row].length > col
                        && table[row][col] != null) {
                    keyboardChars[row][col] = table[row][col].charAt(0);
                }
            }
        }
        backgroundImage = image;
        title = caption;
        boxX = x;
        boxY = y;
        boxWidthArg = width;
        boxHeightArg = height;
        charWidth = AssetLoader.fonts[0].charWidth('W');
        cellTextHeight = AssetLoader.fonts[0].lineHeight();
        cellWidth = charWidth + 1;
        // Rounds the gap up to an even number; for example a 'W' width of 8 gives 9 and then 10.
        if (cellWidth % 2 == 1) {
            cellWidth++;
        }
        cellHeight = 3;
        // On tall screens the width left after the letters and both side margins is shared equally
        // among the gridColCount + 1 gaps. The shift doubles the whole sum, because + binds
        // tighter than <<.
        if (SolitaireCanvas.tallScreen) {
            int inner = gridColCount * charWidth + (SolitaireCanvas.marginX + SolitaireCanvas.pileCache[2][89] << 1);
            cellWidth = (screenWidth - inner) / (gridColCount + 1);
        }
    }

    /**
     * Runs the on-screen keyboard until it is confirmed, then returns the typed text. Each slot is
     * stored as a grid position. A given text is uppercased and each char is mapped to its first
     * matching cell; chars not on the grid, and slots past the text's end, get the cell in the
     * last row and second-to-last column. A null text fills every slot with the cell at row 4,
     * column 5. initKeyboard must have run so the grid exists.
     */
    public static String enterText(String s, int style, int top, int length) {
        gridTopY = top;
        // On tall screens the height left below gridTopY after the rows, the margins, two font
        // lines and a bottom sprite is spread over gridRowCount + 1 gaps.
        if (SolitaireCanvas.tallScreen) {
            int k = gridRowCount * cellTextHeight + (SolitaireCanvas.marginY << 1);
            cellHeight = (screenHeight - (k + gridTopY
                    + (SolitaireCanvas.fontArray[0].lineHeight() << 1) + SolitaireCanvas.pileCache[3][105])) / (gridRowCount + 1);
        }
        charRows = new int[length];
        charCols = new int[length];
        char[] ac = new char[length];
        cellCount = (byte) length;
        if (s == null) {
            for (int i2 = 0; i2 < length; i2++) {
                charRows[i2] = 4;
                charCols[i2] = 5;
            }
        } else {
            String upper = s.toUpperCase();
            for (int i2 = 0; i2 < length; i2++) {
                charRows[i2] = gridRowCount - 1;
                charCols[i2] = gridColCount - 2;
                if (i2 < upper.length()) {
                    char c1 = upper.charAt(i2);
                    boolean found = false;
                    for (byte row = 0; row < keyboardChars.length; row++) {
                        for (byte col = 0; col < keyboardChars[row].length; col++) {
                            if (keyboardChars[row][col] == c1) {
                                charRows[i2] = row;
                                charCols[i2] = col;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                }
            }
        }
        do {
            switch (SolitaireCanvas.nextState) {
                case -5:
                case 53:
                    // The cell at row 4, column 6 acts as delete: it steps back one slot and
                    // resets that slot to the cell at row 4, column 5. At slot 0 it does nothing.
                    if (cursorRow == 4 && cursorCol == 6 && cursorPos >= 0) {
                        if (cursorPos == 0) {
                            break;
                        }
                        cursorPos--;
                        charRows[cursorPos] = 4;
                        charCols[cursorPos] = 5;
                        break;
                    }
                    // Any other cell is written into the current slot, and the cursor advances
                    // unless it is at slot 9.
                    charRows[cursorPos] = (byte) cursorRow;
                    charCols[cursorPos] = (byte) cursorCol;
                    if (cursorPos == 9) {
                        break;
                    }
                    cursorPos++;
                    break;

                case -4:
                case 54:
                    // Arrow keys move the cursor and wrap at the grid edges; for example right
                    // from the last column returns to column 0.
                    if (cursorCol < gridColCount - 1) {
                        cursorCol++;
                    } else {
                        cursorCol = 0;
                    }
                    break;

                case -3:
                case 52:
                    if (cursorCol > 0) {
                        cursorCol--;
                    } else {
                        cursorCol = gridColCount - 1;
                    }
                    break;

                case -2:
                case 56:
                    if (cursorRow < gridRowCount - 1) {
                        cursorRow++;
                    } else {
                        cursorRow = 0;
                    }
                    break;

                case -1:
                case 50:
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else {
                        cursorRow = gridRowCount - 1;
                    }
                    break;

                default:
                    break;
            }
            // The key is cleared before refresh, so the exit test below only sees a value stored
            // while refresh runs, such as a soft-key tap picked up by paintKeyboard.
            SolitaireCanvas.nextState = 0;
            state.refresh();
        } while (SolitaireCanvas.nextState != 42
                && SolitaireCanvas.nextState != -6);
        // Converts the stored grid positions back into chars.
        for (int l1 = 0; l1 < length; l1++) {
            ac[l1] = keyboardChars[charRows[l1]][charCols[l1]];
        }

        // Clearing the arrays also stops paintKeyboard from drawing.
        resetKeyboard();
        return new String(ac);
    }

    /**
     * Drops the entry state and sets cellWidth back to the width of 'w' plus cursorInset, rounded
     * up to even; for example 6 plus 3 is 9, which becomes 10.
     */
    private static void resetKeyboard() {
        charRows = null;
        charCols = null;
        backgroundImage = null;
        title = null;
        cursorPos = 0;
        cellCount = 0;
        gridTopY = 0;
        cellWidth = AssetLoader.fonts[0].charWidth('w') + cursorInset;
        if (cellWidth % 2 == 1) {
            cellWidth++;
        }
        cellHeight = 0;
    }

    // Indices of the entries around the current one, wrapping at both ends.
    private static int[] ringIndices(int count) {
        // The current entry lands in the middle slot, count >> 1. Example with count 11,
        // characterCount 4 and speakerIndex 1: the left half walks 0, 3, 2, 1, 0 and the right
        // half 2, 3, 0, 1, 2, giving 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2.
        int[] result = new int[count];
        int half = count >> 1;
        int idx = speakerIndex;
        int size = SolitaireCanvas.characterCount;
        result[half] = idx;
        for (int i = half - 1; i >= 0; --i) {
            idx = (--idx < 0) ? (size - 1) : idx;
            result[i] = idx;
        }
        int next = speakerIndex;
        for (int i = half + 1; i < count; ++i) {
            next = (++next >= size) ? 0 : next;
            result[i] = next;
        }
        return result;
    }

    /**
     * Rebuilds state.hitBox as three equal square areas in a row for the gallery screen, each side
     * twice the height of sprite 60, then reallocates the sparkles. drawFooter skips sparkles
     * while state.needsRedraw is false, and it stays false until the boxes are replaced.
     */
    private static void setupGallerySparkles() {
        int top;
        if (SolitaireCanvas.screenClass == 0) {
            top = SolitaireCanvas.marginY << 1;
        } else {
            top = SolitaireCanvas.headerHeight + (SolitaireCanvas.pileCache[3][71] << 1);
        }
        int boxTop = top + listOffset;

        int spacing = bobSpacing;
        int totalWidth = SolitaireCanvas.pileCache[2][60] + spacing + (SolitaireCanvas.cursorFrameWidth >> 1);
        // Starts one and a half pitches left of centre so the three boxes straddle the middle; for
        // example a 240-pixel screen and a pitch of 40 put them at x 60, 100 and 140.
        int startX = (screenWidth >> 1) - totalWidth - (totalWidth >> 1);

        state.needsRedraw = false;
        state.hitBox = new int[3][4];
        resetSparkles();

        for (int i = 0; i < state.hitBox.length; ++i) {
            int[] box = state.hitBox[i];
            box[0] = startX;
            box[1] = boxTop;
            box[2] = SolitaireCanvas.pileCache[3][60] << 1;
            box[3] = SolitaireCanvas.pileCache[3][60] << 1;
            startX += totalWidth;
        }

        state.updateParticles();
        state.needsRedraw = true;
    }

    /**
     * Rebuilds state.hitBox as two mirrored areas, one on each side of the centred label
     * labels[1][4]. The left one starts at x 3, and the right one is placed so its right edge is 3
     * pixels from the screen edge.
     */
    public static void setupMenuSparkles() {
        state.needsRedraw = false;
        state.hitBox = null;
        state.hitBox = new int[2][4];
        resetSparkles();
        state.hitBox[0][0] = 3;
        state.hitBox[0][1] = SolitaireCanvas.pileCache[3][101];
        if (SolitaireCanvas.screenClass != 0) {
            // The whole subtraction is halved, because - binds tighter than >>. Example on a
            // larger screen: width 240, label 100 and sprite 29 width 12 give (240 - 100 - 24 -
            // 10) >> 1 = 53, and minus 3 leaves a box width of 50.
            state.hitBox[0][2] = (screenWidth - AssetLoader.fonts[0].stringWidth(SolitaireCanvas.labels[1][4])
                    - (SolitaireCanvas.pileCache[2][29] << 1) - 10 >> 1) - state.hitBox[0][0];
            state.hitBox[0][3] = screenHeight - SolitaireCanvas.pileCache[3][101] - 20;
        } else {
            state.hitBox[0][2] = (screenWidth - AssetLoader.fonts[0].stringWidth(SolitaireCanvas.labels[1][4])
                    - SolitaireCanvas.pileCache[2][29] - 10 >> 1) - state.hitBox[0][0];
            state.hitBox[0][3] = screenHeight - (SolitaireCanvas.pileCache[3][101] << 1);
        }
        state.hitBox[1][0] = screenWidth - state.hitBox[0][2] - state.hitBox[0][0];
        state.hitBox[1][1] = state.hitBox[0][1];
        state.hitBox[1][2] = state.hitBox[0][2];
        state.hitBox[1][3] = state.hitBox[0][3];
        state.updateParticles();
        state.needsRedraw = true;
    }

    /**
     * Drops the viewer's wrapped lines and focus flags; runMenu calls it after each runLoop.
     */
    public static void clearLists() {
        wrappedLines = null;
        focusFlags = null;
    }

    /**
     * Drops the message layout built by layoutMessage.
     */
    public static void releaseMessage() {
        textChars = null;
        lineInfo = null;
        pageRanges = null;
        focusFlags = null;
        portrait = null;
    }

    /**
     * Drops the save buffer and empties the stack.
     */
    public static final void freeBuffer() {
        buffer = null;
        bufferPos = 0;
    }

    /**
     * Draws the soft-key sprites, numbered key + 73, at the bottom corners and turns taps on the
     * bottom corner areas into key codes: -6 for the left and -7 for the right, with the right
     * winning if both fire. A negative key skips that side. Without a tap it returns
     * SolitaireCanvas.nextState unchanged, so callers can assign the result back to nextState
     * without losing a pending key.
     */
    static int drawSoftKeys(Graphics g, int leftKey, int rightKey, int margin, int bottomY) {
        int action = 0;
        if (leftKey >= 0) {
            int sprite = leftKey + 73;
            int spriteHeight = SolitaireCanvas.pileCache[3][sprite];
            // The left sprite sits above bottomY. The right sprite reuses the raised value only
            // when the left one was drawn.
            bottomY -= spriteHeight;
            SolitaireCanvas.drawIcon(g, sprite, margin, bottomY);
            if (SolitaireCanvas.isTapped(0, screenHeight - (state.bottomMargin << 1), state.softKeyWidth, state.bottomMargin << 1)) {
                action = -6;
                state.keyTapped = true;
            }
        }
        if (rightKey >= 0) {
            int sprite = rightKey + 73;
            int spriteWidth = SolitaireCanvas.pileCache[2][sprite];
            SolitaireCanvas.drawIcon(g, sprite, screenWidth - spriteWidth - margin, bottomY);
            if (SolitaireCanvas.isTapped(screenWidth - state.softKeyWidth, screenHeight - (state.bottomMargin << 1), state.softKeyWidth, state.bottomMargin << 1)) {
                action = -7;
                state.keyTapped = true;
            }
        }
        if (action == 0) {
            return SolitaireCanvas.nextState;
        }
        return action;
    }

    /**
     * Unpacks four chars per int, most significant byte first. A zero in the second, third or
     * fourth byte ends the whole string, while the first byte is always appended. Example:
     * 0x48690000 yields "Hi".
     */
    private static String decodeString(int[] codes) {
        String s = new String();
        for (int i = 0; i < codes.length; i++) {
            long value;
            // Widens a negative int to its unsigned 32-bit value so the top byte can be masked
            // out.
            if ((value = codes[i]) < 0L) {
                value += 4294967296L;
            }
            s = new StringBuffer().append(s).append((char) (int) ((value & 0xff000000L) >> 24)).toString();
            byte second;
            if ((second = (byte) (int) ((value & 0xff0000L) >> 16)) == 0) {
                break;
            }
            s = new StringBuffer().append(s).append((char) second).toString();
            byte third;
            if ((third = (byte) (int) ((value & 0xff00L) >> 8)) == 0) {
                break;
            }
            s = new StringBuffer().append(s).append((char) third).toString();
            byte fourth;
            if ((fourth = (byte) (int) (value & 0xffL)) == 0) {
                break;
            }
            s = new StringBuffer().append(s).append((char) fourth).toString();
        }
        return s;
    }

    /**
     * Sets up the scroll viewer inside the box at x, y of the given size and lays out the text;
     * runLoop and paintScrollText then use this state. Padding comes from the screen class, with
     * overrides for modes 1 and 2 and for the briefing, and viewHeight serves as the bottom
     * padding. When isKey is true, the text is a key loaded through textUtil rather than literal
     * text.
     */
    public static void openScrollText(String text, int x, int y, int width, int height, boolean withScrollbar,
            boolean headerShown, boolean autoScrollOn, int extra, boolean isKey) {
        currentText = text;
        int lh = AssetLoader.fonts[0].lineHeight();
        leftPad = rightPad = AssetLoader.fonts[0].stringWidth("WW");
        switch (SolitaireCanvas.screenClass) {
            case 0:
                viewHeight = SolitaireCanvas.pileCache[3][79] + (lh >> 1);
                topPad = SolitaireCanvas.headerHeight + (lh >> 1) + 5;
                break;
            case 1:
            case 2:
            case 3:
                viewHeight = SolitaireCanvas.pileCache[3][79] + SolitaireCanvas.pileCache[3][80] + (SolitaireCanvas.pileCache[3][75] >> 1);
                topPad = SolitaireCanvas.headerHeight + (SolitaireCanvas.pileCache[3][71] << 1) + (lh >> 1);
                break;
            default:
                break;
        }
        if (mode == 1 || mode == 2) {
            if (SolitaireCanvas.screenClass == 0) {
                leftPad = rightPad = SolitaireCanvas.marginX << 1;
            } else {
                leftPad = rightPad = SolitaireCanvas.pileCache[2][81];
            }
            viewHeight = topPad = SolitaireCanvas.marginY << 1;
        }
        if (SolitaireCanvas.briefingShown) {
            if (SolitaireCanvas.screenClass == 0) {
                leftPad = rightPad = SolitaireCanvas.marginX << 1;
                viewHeight = SolitaireCanvas.marginY << 1;
                topPad = viewHeight + (itemHeight >> 1);
            } else {
                leftPad = rightPad = SolitaireCanvas.pileCache[2][81];
                viewHeight = SolitaireCanvas.pileCache[3][81];
                topPad = viewHeight + (itemHeight >> 1);
            }
        }
        boxX0 = x;
        boxY0 = y;
        boxW = width;
        boxHeight = height;
        // The viewport is the box minus padding; for example y 200, height 120, topPad 20 and
        // viewHeight 30 give viewportY 220 and viewportHeight 70.
        viewportX = x + leftPad;
        viewportY = boxY0 + topPad;
        viewportWidth = width - leftPad - rightPad;
        viewportHeight = boxHeight - (viewportY - boxY0) - viewHeight;
        showHeader = headerShown;
        autoScroll = autoScrollOn;
        extraScroll = extra;
        wrapText = isKey;
        prepareLines(text, wrapText);
        resetScrollRange(autoScroll);
        scrollIndicator = withScrollbar;
        // The scrollbar track is inset by cornerLength at both ends of the viewport.
        if (scrollIndicator) {
            thumbLength = cornerLength;
            thumbWidth = cornerLength;
            trackTop = viewportY + cornerLength;
            trackLength = viewportHeight - (cornerLength << 1);
        }
        momentum = 0;
        focusFlags = new boolean[]{false, false, false, false};
    }

    private static void prepareLines(String s, boolean isKey) {
        wrappedLines = null;
        String text;
        if (isKey) {
            text = AssetLoader.textUtil.loadText(s);
        } else {
            text = s;
            // The first briefing page is prefixed with a title line built from labels[8][0], the
            // level number counted from 1 and the quoted level name; showHeader instead puts a
            // blank line first.
            if (SolitaireCanvas.briefingShown && SolitaireCanvas.briefingPage == 0) {
                text = new StringBuffer().append(SolitaireCanvas.labels[8][0]).append(" N")
                        .append(SolitaireCanvas.currentLevel + 1).append(" \"")
                        .append(SolitaireCanvas.levelStrings[SolitaireCanvas.characterIds[SolitaireCanvas.currentLevel]][0])
                        .append("\"\r\n").append(text).toString();
            }
            if (showHeader) {
                text = new StringBuffer().append(" \r\n").append(text).toString();
            }
        }
        wrappedLines = AssetLoader.textUtil.splitLines(text, SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex], viewportWidth, true);
        if (SolitaireCanvas.briefingShown) {
            wrappedLines[0] = new StringBuffer().append(SolitaireCanvas.briefingPage + 1).append("/")
                    .append(SolitaireCanvas.briefingPageCount).toString();
        }
        textLineCount = wrappedLines.length;
        // Example: 10 lines, line height 12 and spacing 2 give 10 * 14 - 2 = 138.
        wrappedHeight = textLineCount * (SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex].spacing
                + SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex].lineHeight())
                - SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex].spacing;
    }

    /**
     * Paints the screen behind the viewer for the current mode, tracks pointer drags, then draws
     * the wrapped lines clipped to the viewport. A line's y is the viewport bottom minus the
     * scroll position, so the lines rise as scrollPos grows.
     */
    public static void paintScrollText(Graphics g) {
        switch (mode) {
            case 1:
                paintSpeakerScreen(g);
                // On short screens, modes 1 and 2 draw only their own screen and no text.
                if (screenHeight <= SolitaireCanvas.minScreenHeight) {
                    return;
                }
                drawTextPanel(g, false);
                if (SolitaireCanvas.isPointerInside(boxX0, boxY0 - boxHeight, boxW, boxHeight << 1)) {
                    // The subtraction happens before the shift, giving the drag distance in 24.8
                    // fixed point; for example 5 pixels becomes 1280.
                    dragScroll = SolitaireCanvas.pointerY - SolitaireCanvas.pressY << 8;
                }
                break;
            case 2:
                paintPageScreen(g);
                if (screenHeight <= SolitaireCanvas.minScreenHeight) {
                    return;
                }
                drawTextPanel(g, false);
                if (SolitaireCanvas.isPointerInside(boxX0, boxY0 - boxHeight, boxW, boxHeight << 1)) {
                    dragScroll = SolitaireCanvas.pointerY - SolitaireCanvas.pressY << 8;
                }
                break;
            default:
                paintPageText(g);
                if (SolitaireCanvas.isPointerInside(viewportX, viewportY, viewportWidth, viewportHeight)) {
                    dragScroll = SolitaireCanvas.pointerY - SolitaireCanvas.pressY << 8;
                }
                break;
        }
        // When SolitaireCanvas.clicked is set, the drag is committed to scrollPos and cleared, so
        // the text stays where it was dragged.
        if (SolitaireCanvas.clicked) {
            scrollPos += dragScroll;
            dragScroll = 0;
            state.keyTapped = true;
        }
        int x = viewportX;
        // With scrollPos equal to viewportHeight in fixed point, y is viewportY and the first
        // drawn line sits at the top; at 0 the text starts just below the viewport.
        int y = viewportY + viewportHeight - (scrollPos + dragScroll >> 8);
        int count = textLineCount;
        int bottom = viewportY + viewportHeight;
        g.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
        for (int i = 1; i < count; i++) {
            if (y >= viewportY - SolitaireCanvas.fontArray[0].lineHeight() && y <= bottom && wrappedLines[i] != null) {
                SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex].drawText(g, wrappedLines[i], x, y, 20);
            }
            y += SolitaireCanvas.fontArray[0].lineHeight() + SolitaireCanvas.fontArray[0].spacing;
        }
    }

    /**
     * Runs the scroll viewer until an exit key and returns the key value seen at the start of the
     * final pass. Each pass places the scrollbar thumb, handles one key, repaints through
     * state.refresh, moves scrollPos by scrollSpeed plus any auto-scroll speed, and waits out a 50
     * ms frame. openScrollText must have run first, because this reads its ranges and text.
     */
    public static int runLoop() {
        int result = 0;
        long sleepTime = 50L;
        boolean isRunning = true;

        SolitaireCanvas.nextState = 0;
        state.refresh();

        while (isRunning) {
            tickCount++;
            // The thumb moves in proportion to the scroll position. For example a range of 0 to
            // 200, a position of 100, a track of 80 and a thumb of 9 put it 100 * 71 / 200 = 35
            // pixels below trackTop. An empty range leaves it at the top.
            thumbPos = trackTop;
            if (scrollMax - scrollMin != 0) {
                thumbPos += (fromFixed(scrollPos) - scrollMin)
                        * (trackLength - thumbLength) / (scrollMax - scrollMin);
            }

            markStartTime();
            result = SolitaireCanvas.nextState;

            handled: {
                switch (SolitaireCanvas.nextState) {
                    case -7:
                    case 35:
                        SolitaireCanvas.nextState = 0;
                        isRunning = false;
                        break handled;

                    // Outside the briefing these keys close the viewer. In the briefing they press
                    // the focused button: 0 goes back a page, 1 goes forward and 2 closes.
                    case -6:
                    case -5:
                    case 53:
                        if (!SolitaireCanvas.briefingShown) {
                            SolitaireCanvas.nextState = 0;
                            isRunning = false;
                            break handled;
                        }
                        switch (state.briefingButton) {
                            case 0:
                                if (SolitaireCanvas.briefingPage <= 0) {
                                    break;
                                }
                                SolitaireCanvas.briefingPage--;
                                currentText = SolitaireCanvas.pageTable[SolitaireCanvas.briefingPage][0];
                                prepareLines(currentText, wrapText);
                                resetScrollRange(autoScroll);
                                break;
                            case 1:
                                if (SolitaireCanvas.briefingPage >= SolitaireCanvas.briefingPageCount - 1) {
                                    break;
                                }
                                SolitaireCanvas.briefingPage++;
                                currentText = SolitaireCanvas.pageTable[SolitaireCanvas.briefingPage][0];
                                prepareLines(currentText, wrapText);
                                resetScrollRange(autoScroll);
                                break;
                            case 2:
                                isRunning = false;
                                break;
                            default:
                                break;
                        }
                        break;

                    case -4:
                    case 54:
                        // In mode 2, left and right are not consumed and change nothing here.
                        if (mode == 2) {
                            break handled;
                        }
                        if (SolitaireCanvas.sideKeysActive) {
                            // In the briefing, left and right move the focus among buttons 0 to 2
                            // without wrapping.
                            if (SolitaireCanvas.briefingShown) {
                                if (state.briefingButton < 2) {
                                    state.briefingButton++;
                                }
                            } else {
                                // Otherwise the strip moves. momentum gets one strip step so the
                                // strip is first drawn where it was and then slides, and the text
                                // is rebuilt for the new character from the decoded prefix, the
                                // character id and the decoded suffix.
                                shakeY = 2;
                                frameCounter = 0;
                                momentum += toFixed((SolitaireCanvas.pileCache[2][60] + SolitaireCanvas.cursorFrameWidth >> 1) + bobSpacing);
                                speakerIndex++;
                                if (speakerIndex >= SolitaireCanvas.characterCount) {
                                    speakerIndex = 0;
                                }
                                currentText = new StringBuffer()
                                        .append(decodeString(SolitaireCanvas.prefixCodes))
                                        .append(SolitaireCanvas.characterIds[speakerIndex])
                                        .append(decodeString(SolitaireCanvas.suffixCodes))
                                        .toString();
                                prepareLines(currentText, wrapText);
                                resetScrollRange(autoScroll);
                            }
                        }
                        SolitaireCanvas.nextState = 0;
                        break handled;

                    case -3:
                    case 52:
                        if (mode == 2) {
                            break handled;
                        }
                        if (SolitaireCanvas.sideKeysActive) {
                            if (SolitaireCanvas.briefingShown) {
                                if (state.briefingButton > 0) {
                                    state.briefingButton--;
                                }
                            } else {
                                shakeX = 2;
                                frameCounter = 0;
                                momentum -= toFixed((SolitaireCanvas.pileCache[2][60] + SolitaireCanvas.cursorFrameWidth >> 1) + bobSpacing);
                                speakerIndex--;
                                if (speakerIndex < 0) {
                                    speakerIndex = SolitaireCanvas.characterCount - 1;
                                }
                                currentText = new StringBuffer()
                                        .append(decodeString(SolitaireCanvas.prefixCodes))
                                        .append(SolitaireCanvas.characterIds[speakerIndex])
                                        .append(decodeString(SolitaireCanvas.suffixCodes))
                                        .toString();
                                prepareLines(currentText, wrapText);
                                resetScrollRange(autoScroll);
                            }
                        }
                        SolitaireCanvas.nextState = 0;
                        break handled;

                    case -2:
                    case 56:
                        scrollDelta = 2;
                        // In mode 2, down selects the next page with wrap-around and reloads its
                        // text; the inner break leads to the clearing of nextState below.
                        if (mode == 2) {
                            pageIndex++;
                            if (pageIndex >= SolitaireCanvas.pageCounts[speakerIndex]) {
                                pageIndex = 0;
                            }
                            currentText = SolitaireCanvas.pageTexts[speakerIndex][pageIndex];
                            prepareLines(currentText, wrapText);
                            resetScrollRange(autoScroll);
                            break;
                        }
                        // Otherwise down speeds scrolling by one pixel per frame, up to 5.
                        // nextState is left set, so each pass adds again while it stays set, until
                        // a key release clears it through state.keyUp.
                        scrollSpeed += 256;
                        if (scrollSpeed > 1280) {
                            scrollSpeed = 1280;
                        }
                        break handled;

                    case -1:
                    case 50:
                        scrollDelta = -2;
                        if (mode == 2) {
                            pageIndex--;
                            if (pageIndex < 0) {
                                pageIndex = SolitaireCanvas.pageCounts[speakerIndex] - 1;
                            }
                            currentText = SolitaireCanvas.pageTexts[speakerIndex][pageIndex];
                            prepareLines(currentText, wrapText);
                            resetScrollRange(autoScroll);
                            break;
                        }
                        scrollSpeed -= 256;
                        // The limit on this side includes extraScroll, so with auto-scroll adding
                        // extraScroll every frame the net speed still reaches 5 pixels per frame.
                        if (scrollSpeed < -1280 - extraScroll) {
                            scrollSpeed = -1280 - extraScroll;
                        }
                        break handled;

                    default:
                        break handled;
                }
                SolitaireCanvas.nextState = 0;
            }

            state.keyHandled = true;
            // A key release drops any key still pending.
            if (state.keyUp) {
                SolitaireCanvas.nextState = 0;
                state.keyUp = false;
            }

            state.refresh();

            int maxScrollTmp = scrollMax;
            int minScrollTmp = scrollMin;
            int extraScrollTmp;
            int maxTarget;
            int minTarget;
            // With auto-scroll and no input active, extraScroll is added every frame and leaving
            // either end jumps back to 0, so the text loops; otherwise the position is clamped to
            // the range.
            if (autoScroll && !SolitaireCanvas.inputActive) {
                extraScrollTmp = extraScroll;
                maxTarget = 0;
                minTarget = 0;
            } else {
                extraScrollTmp = 0;
                maxTarget = maxScrollTmp;
                minTarget = minScrollTmp;
            }

            scrollPos += extraScrollTmp + scrollSpeed;
            if (fromFixed(scrollPos) > maxScrollTmp) {
                scrollPos = toFixed(maxTarget);
            }
            if (fromFixed(scrollPos) < minScrollTmp) {
                scrollPos = toFixed(minTarget);
            }

            // Speed decays by half a pixel per frame, so a top speed of 1280 stops after 10
            // frames.
            if (scrollSpeed != 0) {
                if (scrollSpeed < 0) {
                    scrollSpeed += 128;
                } else {
                    scrollSpeed -= 128;
                }
            }

            waitFrame(sleepTime);
        }

        return result;
    }

    /**
     * Runs the message box until an exit key, or in automatic mode until the last line has
     * scrolled in. It moves firstLine one line at a time and sets scrollOffset and scrollStep;
     * paintMessage, called through state.refresh, plays the animation and writes back lastLine and
     * atEnd. layoutMessage must have run first.
     */
    public static void runMessage(boolean auto) {
        if (auto) {
            speedDivisor = 3;
        }
        boolean running = true;
        autoAdvance = auto;
        lastLine = pageRanges[currentPage][1];
        SolitaireCanvas.nextState = 0;
        scrollOffset = 0;
        // A line step is the line height plus spacing divided by speedDivisor, and at least 1; for
        // example 12 plus 2 with a divisor of 3 gives 4.
        scrollStep = (AssetLoader.fonts[0].lineHeight() + AssetLoader.fonts[0].spacing) / speedDivisor;
        if (scrollStep == 0) {
            scrollStep = 1;
        }
        long frameTime;
        // Automatic mode counts scrollOffset down from nearly the full text height by the negated
        // step, at one pass every 500 / 3 = 166 ms.
        if (auto) {
            animating = true;
            firstLine = pageStart + 1;
            lastLine = pageRanges[currentPage][1];
            scrollStep = -scrollStep;
            scrollOffset = textHeight - lineOffset - scrollStep;
            frameTime = 500 / speedDivisor;
        } else {
            frameTime = 100L;
        }
        state.refresh();
        while (running) {
            markStartTime();
            if (!auto) {
                // A key is taken only when the previous one has not been marked handled or when
                // 250 ms have passed since lastActionTime.
                if (!state.keyHandled || System.currentTimeMillis() > lastActionTime + 250L) {
                    switch (SolitaireCanvas.nextState) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                            // In the briefing the exit keys return at once, skipping the rest of
                            // the loop.
                            if (SolitaireCanvas.briefingShown) {
                                SolitaireCanvas.nextState = 0;
                                return;
                            }
                            SolitaireCanvas.nextState = 0;
                            running = false;
                            break;
                        case -4:
                        case 54:
                            if (state.briefingButton < 2) {
                                state.briefingButton++;
                            }
                            animating = true;
                            SolitaireCanvas.nextState = 0;
                            break;
                        case -3:
                        case 52:
                            if (state.briefingButton > 0) {
                                state.briefingButton--;
                            }
                            animating = true;
                            SolitaireCanvas.nextState = 0;
                            break;
                        case -2:
                        case 56:
                            // Down shows the next line while the page has more and the end has not
                            // been reached; scrollOffset starts at the passed line's height plus
                            // spacing and runs toward zero. Example: height 12, spacing 2 and a
                            // step of 4 go 14, 10, 6, then fall within one step and stop at 0.
                            if (firstLine - pageStart < pageLineCount && !atEnd) {
                                firstLine++;
                                animating = true;
                                scrollOffset = lineInfo[firstLine - 1][0] + AssetLoader.fonts[0].spacing;
                                scrollStep = -abs(scrollStep);
                            }
                            break;
                        case -1:
                        case 50:
                            // Up is the mirror case: the offset starts negative and the step is
                            // positive.
                            if (firstLine > pageStart + 1) {
                                firstLine--;
                                animating = true;
                                scrollOffset = -lineInfo[firstLine][0] - AssetLoader.fonts[0].spacing;
                                scrollStep = abs(scrollStep);
                            }
                            break;
                        default:
                            break;
                    }
                }
                state.keyHandled = true;
                if (state.keyUp) {
                    SolitaireCanvas.nextState = 0;
                    state.keyUp = false;
                }
            }
            state.refresh();
            if (scrollPos > scrollMax) {
                scrollPos = scrollMax;
            }
            if (scrollPos < scrollMin) {
                scrollPos = scrollMin;
            }
            // In automatic mode the next line starts as soon as the last animation has finished,
            // and the loop ends when firstLine reaches lastLine.
            if (auto && !animating) {
                firstLine++;
                animating = true;
                scrollOffset = AssetLoader.fonts[0].lineHeight() + AssetLoader.fonts[0].spacing;
                if (firstLine == lastLine) {
                    running = false;
                }
            }
            waitFrame(frameTime);
        }
    }

    /**
     * Draws the gallery: a horizontal strip of character figures centred on speakerIndex with side
     * arrows, the current character's portrait and three stat rows. It turns taps and horizontal
     * drags into the key codes that runLoop handles, and advances the strip's slide and the corner
     * bob.
     */
    private static void paintSpeakerScreen(Graphics g) {
        // Momentum loses an eighth each paint and snaps to 0 once it is under two pixels; for
        // example 40 pixels (10240) becomes 8960, then 7840, and so on.
        if (momentum != 0) {
            momentum -= momentum >> 3;
            if (momentum < 512 && momentum > -512) {
                momentum = 0;
            }
        }
        // The bob amplitude moves one step every bobMax paints and turns round at 3 and at 0, so
        // it runs 0, 1, 2, 3, 2, 1, 0.
        if ((bobAmplitude > 2 || bobAmplitude <= 0) && bobCounter == bobMax) {
            bobDirection = -bobDirection;
        }
        if (bobCounter == bobMax) {
            bobAmplitude += bobDirection;
            bobCounter = 0;
        }
        bobCounter++;
        paintBorder(g, SolitaireCanvas.borderImage, 6819856);
        String s = SolitaireCanvas.levelStrings[SolitaireCanvas.characterIds[speakerIndex]][0];
        if (titleTextId >= 0 && SolitaireCanvas.screenClass != 0) {
            drawLabel(g, screenWidth >> 2, SolitaireCanvas.pileCache[3][71], screenWidth >> 1, SolitaireCanvas.headerHeight, accentColor, s);
        }
        int size = SolitaireCanvas.pileCache[2][60] << 1;
        int spacing = bobSpacing;
        int half = size >> 1;
        int frameHalfW = SolitaireCanvas.cursorFrameWidth >> 1;
        int frameHalfH = SolitaireCanvas.cursorFrameHeight >> 1;
        int lh = SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex].lineHeight();
        int step = half + spacing + frameHalfW;
        int centerX = screenWidth >> 1;
        int top;
        if (SolitaireCanvas.screenClass == 0) {
            top = SolitaireCanvas.marginY << 1;
        } else {
            top = SolitaireCanvas.headerHeight + (SolitaireCanvas.pileCache[3][71] << 1);
        }
        int rowTop = top + listOffset;
        int clipHalf = step + frameHalfW + spacing;
        int centerY = rowTop + (size >> 1);
        SolitaireCanvas.drawIcon(g, 75, 3, 3);
        SolitaireCanvas.drawIcon(g, 76, screenWidth - SolitaireCanvas.pileCache[2][76] - 3, 3);
        // Clips to the strip window, clipHalf wide on each side of the centre, so only the central
        // figures show.
        g.setClip(centerX - clipHalf, centerY - frameHalfH, clipHalf << 1, frameHalfH << 1);
        int[] ring = ringIndices(11);
        // The eleven slots start five steps left of centre, so slot 5, the current character, is
        // centred when momentum and drag are zero.
        int x = centerX - step * 5 + fromFixed(momentum) + dragOffset;
        int i = 0;
        while (i < 11) {
            int sprite;
            if ((sprite = SolitaireCanvas.getFigureSprite(SolitaireCanvas.characterIds[ring[i]])) >= 0) {
                SolitaireCanvas.drawSprite(g, sprite, x - (SolitaireCanvas.pileCache[2][sprite] >> 1),
                        centerY - (SolitaireCanvas.pileCache[3][sprite] >> 1));
            }
            i++;
            x += step;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        int arrowX = (screenWidth >> 1) - clipHalf >> 1;
        SolitaireCanvas.drawIcon(g, 86, arrowX - (SolitaireCanvas.pileCache[2][85] >> 1) - shakeX, centerY - (SolitaireCanvas.pileCache[3][85] >> 1));
        SolitaireCanvas.drawIcon(g, 85, screenWidth - arrowX - (SolitaireCanvas.pileCache[2][85] >> 1) + shakeY, centerY - (SolitaireCanvas.pileCache[3][85] >> 1));
        SolitaireCanvas.drawCornerSprites(g, centerX, centerY, bobAmplitude);
        // Taps left of the central figure, right of it and on it become the left, right and select
        // keys.
        if (SolitaireCanvas.isTapped(0, centerY - frameHalfH, centerX - (step >> 1), frameHalfH << 1)) {
            SolitaireCanvas.nextState = 52;
            state.keyTapped = true;
        }
        if (SolitaireCanvas.isTapped(centerX + (step >> 1), centerY - frameHalfH, centerX - (step >> 1), frameHalfH << 1)) {
            SolitaireCanvas.nextState = 54;
            state.keyTapped = true;
        }
        if (SolitaireCanvas.isTapped(centerX - (step >> 1), centerY - frameHalfH, step, frameHalfH << 1)) {
            SolitaireCanvas.nextState = 53;
            state.keyTapped = true;
        }
        // A horizontal drag past one step becomes a left or right key. momentum takes the same
        // step, which together with the step runLoop adds for that key keeps the strip where the
        // finger left it.
        if (SolitaireCanvas.isPointerInside(0, centerY - frameHalfH, screenWidth, boxY0 - boxHeight - (centerY - frameHalfH) - 1)) {
            dragOffset = SolitaireCanvas.pointerX - SolitaireCanvas.pressX;
            if (dragOffset < -step) {
                SolitaireCanvas.nextState = 54;
                dragOffset = 0;
                momentum -= toFixed(step);
                SolitaireCanvas.pointerDragging = false;
            }
            if (dragOffset > step) {
                SolitaireCanvas.nextState = 52;
                dragOffset = 0;
                momentum += toFixed(step);
                SolitaireCanvas.pointerDragging = false;
            }
        }
        if (SolitaireCanvas.clicked) {
            dragOffset = 0;
        }
        int rowBottom = rowTop + (size + listOffset);
        // The portrait and stats are centred vertically between the strip and the top of the text
        // box at boxY0.
        int iconY = rowBottom + (boxY0 - rowBottom - SolitaireCanvas.pileCache[3][75] >> 1);
        int margin = SolitaireCanvas.marginX;
        int textLeft = margin + (SolitaireCanvas.pileCache[2][75] >> 1);
        int portraitSprite = SolitaireCanvas.getPortraitSprite(SolitaireCanvas.characterIds[speakerIndex]);
        SolitaireCanvas.drawIcon(g, portraitSprite, screenWidth - textLeft - (SolitaireCanvas.portraitAreaWidth >> 1)
                - (SolitaireCanvas.pileCache[2][portraitSprite] >> 1), iconY - (SolitaireCanvas.pileCache[3][portraitSprite] >> 1));
        int statHeight = lh + SolitaireCanvas.pileCache[3][66];
        int statGap;
        int statY;
        // Stat rows are spread over the portrait area height when there is one; when that gap
        // would be smaller than a row, the space down to the box is used instead.
        if (SolitaireCanvas.portraitAreaHeight != 0) {
            statGap = SolitaireCanvas.portraitAreaHeight - statHeight >> 1;
            statY = iconY - (SolitaireCanvas.portraitAreaHeight >> 1);
            if (statGap < statHeight) {
                statGap = boxY0 - statY - (statHeight << 1) >> 1;
            }
        } else {
            statGap = statHeight + 1;
            statY = iconY - (statHeight + (statHeight >> 1));
        }
        int statX = textLeft;
        frameCounter++;
        int k = 0;
        while (k < 3) {
            SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex].drawText(g, SolitaireCanvas.labels[1][27 + k], statX, statY, 20);
            // The stat digit minus '0' gives the filled tiles out of 5; for example '3' fills
            // three.
            drawTiles(g, SolitaireCanvas.levelStrings[SolitaireCanvas.characterIds[speakerIndex]][1 + k].charAt(0) - 48, 5, statX, statY + lh);
            k++;
            statY += statGap;
        }

        drawFooter(g);
        // The arrow nudges last for a single paint.
        shakeY = 0;
        shakeX = 0;
    }

    /**
     * Draws the page list screen: the current character's figure and portrait above a list of page
     * titles, one labelled row per page, with pageIndex highlighted.
     */
    private static void paintPageScreen(Graphics g) {
        paintBorder(g, SolitaireCanvas.borderImage, 6819856);
        int size = SolitaireCanvas.pileCache[2][60] << 1;
        int rowTop = SolitaireCanvas.marginY + listOffset + SolitaireCanvas.pileCache[3][75];
        int centerY;
        if (size > SolitaireCanvas.portraitAreaHeight) {
            centerY = rowTop + (size >> 1);
        } else {
            centerY = rowTop + (SolitaireCanvas.portraitAreaHeight >> 1);
        }
        int x = screenWidth - size - SolitaireCanvas.portraitAreaWidth >> 2;
        SolitaireCanvas.drawCornerSprites(g, x + (size >> 1), centerY, 0);
        int sprite = SolitaireCanvas.getFigureSprite(SolitaireCanvas.characterIds[speakerIndex]);
        SolitaireCanvas.drawSprite(g, sprite, x + (size >> 1) - (SolitaireCanvas.pileCache[2][sprite] >> 1),
                centerY - (SolitaireCanvas.pileCache[3][sprite] >> 1));
        int portraitSprite = SolitaireCanvas.getPortraitSprite(SolitaireCanvas.characterIds[speakerIndex]);
        SolitaireCanvas.drawIcon(g, portraitSprite, screenWidth - x - (SolitaireCanvas.portraitAreaWidth >> 1)
                - (SolitaireCanvas.pileCache[2][portraitSprite] >> 1), centerY - (SolitaireCanvas.pileCache[3][portraitSprite] >> 1));
        int count = SolitaireCanvas.pageCounts[speakerIndex];
        int y = listTop;
        int margin = screenWidth >> 3;
        int i = 0;
        while (i < count) {
            drawLabelBox(g, SolitaireCanvas.levelStrings[SolitaireCanvas.characterIds[speakerIndex]][4 + i], count, margin, y,
                    screenWidth - (margin << 1), SolitaireCanvas.headerHeight, i, i == pageIndex);
            // A tap on the highlighted row selects it. A tap on another row sets pageIndex next to
            // it and posts down or up, so runLoop's one-step page move lands on the tapped row;
            // for example pageIndex 0 and a tap on row 3 set pageIndex 2 and post 56.
            if (SolitaireCanvas.isTapped(0, y - (rowGap >> 1), screenWidth, SolitaireCanvas.headerHeight + rowGap)) {
                if (pageIndex == i) {
                    SolitaireCanvas.nextState = 53;
                    state.keyTapped = true;
                } else {
                    if (i > pageIndex) {
                        pageIndex = i - 1;
                        SolitaireCanvas.nextState = 56;
                        state.keyTapped = true;
                    }
                    if (i < pageIndex) {
                        pageIndex = i + 1;
                        SolitaireCanvas.nextState = 50;
                        state.keyTapped = true;
                    }
                }
            }
            i++;
            y += rowHeight;
        }
    }

    /**
     * Draws the text box behind the viewer: a translucent fill when fill is true and an opaque one
     * otherwise, three nested outlines across the full screen width, corner sprites, and two
     * sprites just above the top edge.
     */
    private static void drawTextPanel(Graphics g, boolean fill) {
        if (fill) {
            SolitaireCanvas.fillAlphaRect(g, boxX0, boxY0, boxW, boxHeight, -16777216, 144);
        } else {
            g.setColor(-16777216);
            g.fillRect(boxX0, boxY0, boxW, boxHeight);
        }
        g.setColor(3342336);
        g.drawRect(0, boxY0, screenWidth - 1, boxHeight - 1);
        g.drawRect(2, boxY0 + 2, screenWidth - 5, boxHeight - 5);
        g.setColor(16764160);
        g.drawRect(1, boxY0 + 1, screenWidth - 3, boxHeight - 3);
        SolitaireCanvas.drawSprite(g, 84, 0, boxY0);
        SolitaireCanvas.drawSprite(g, 83, screenWidth - SolitaireCanvas.pileCache[2][81], boxY0);
        SolitaireCanvas.drawSprite(g, 82, 0, screenHeight - SolitaireCanvas.pileCache[3][81]);
        SolitaireCanvas.drawSprite(g, 81, screenWidth - SolitaireCanvas.pileCache[2][81], screenHeight - SolitaireCanvas.pileCache[3][81]);
        SolitaireCanvas.drawSprite(g, 77, 3, boxY0 - SolitaireCanvas.pileCache[3][77] - 1);
        SolitaireCanvas.drawSprite(g, 78, screenWidth - SolitaireCanvas.pileCache[2][78] - 3, boxY0 - SolitaireCanvas.pileCache[3][78] - 1);
    }

    /**
     * Replaces the save buffer with a new empty one of i bytes and returns false if the allocation
     * throws an Exception. Dropping the old array first lets it be collected before the new one is
     * made.
     */
    public static final boolean allocBuffer(int i) {
        try {
            buffer = null;
            buffer = new byte[i];
            bufferPos = 0;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Lays out a message box. It picks the padding for landscape, for state.needsLayout, for the
     * score table or for the default case, derives the text area, resets the line animation, and
     * runs layoutText and resetMessageScroll. runMessage and paintMessage rely on the fields set
     * here.
     */
    public static void layoutMessage(String s, int style, int x, int y, int width, int height, boolean autoHeight,
            boolean headerShown, int lineSpacing, int bgColor, int bottomPadding, Image icon, Image icons[], boolean isKey) {
        portrait = icon;
        leftPad = SolitaireCanvas.pileCache[2][73] + 2;
        if (isLandscape) {
            rightPad = leftPad;
            viewHeight = height - ((AssetLoader.fonts[0].lineHeight() << 1) + AssetLoader.fonts[0].spacing) >> 1;
            topPad = viewHeight;
        } else if (state.needsLayout) {
            leftPad = rightPad = AssetLoader.fonts[0].stringWidth("WW");
            switch (SolitaireCanvas.screenClass) {
                case 0:
                    viewHeight = SolitaireCanvas.pileCache[3][79] + (AssetLoader.fonts[0].lineHeight() >> 1);
                    topPad = itemHeight + (AssetLoader.fonts[0].lineHeight() >> 1) + 5;
                    break;

                case 1:
                case 2:
                    viewHeight = SolitaireCanvas.pileCache[3][79] + (SolitaireCanvas.pileCache[3][77] >> 1);
                    topPad = itemHeight
                            + (SolitaireCanvas.pileCache[3][71] << 1)
                            + 6;
                    break;

                default:
                    break;
            }
        } else if (state.isScoreTable) {
            columnWidth = screenWidth / 7;
            leftPad = 10;
            rightPad = 10;
            topPad = viewHeight = AssetLoader.fonts[0].lineHeight() + 1 + AssetLoader.fonts[0].spacing;
        } else {
            rightPad = leftPad + 5;
            // The subtraction is halved as a whole, because - binds tighter than >>; for example
            // height 100, line height 12, spacing 2 and screen class 1 give (100 - 14 * 3) >> 1 =
            // 29 for both the top and bottom padding.
            viewHeight = topPad = height - (AssetLoader.fonts[0].lineHeight() + AssetLoader.fonts[0].spacing) * (2 + SolitaireCanvas.screenClass) >> 1;
        }
        boxX0 = x;
        boxY0 = y;
        boxW = width;
        boxHeight = height;
        portraitHalfWidth = boxW >> 1;
        textX = x + leftPad;
        if (state.needsLayout) {
            switch (SolitaireCanvas.screenClass) {
                case 0:
                    textY = boxY0 + topPad + (AssetLoader.fonts[0].lineHeight() >> 1);
                    break;

                case 1:
                case 2:
                    textY = boxY0 + topPad;
                    break;

                default:
                    break;
            }
            textWidth = width - leftPad - rightPad;
            textHeight = height - topPad - viewHeight;
        } else if (state.isScoreTable) {
            textX = boxX0 + leftPad + 10;
            textY = screenHeight >> 2;
            textWidth = boxW - leftPad - rightPad;
            textHeight = boxHeight - topPad - viewHeight;
        } else {
            textY = boxY0 + topPad;
            textHeight = height - topPad - viewHeight;
            if (SolitaireCanvas.briefingShown) {
                textY += 3;
                if (SolitaireCanvas.screenClass == 2) {
                    textHeight += 3;
                }
            }
            textWidth = width - leftPad - rightPad;
        }
        halfTextWidth = textWidth >> 1;
        backgroundColor = bgColor;
        scrollStep = 0;
        scrollOffset = 0;
        availableHeight = boxHeight - AssetLoader.fonts[0].lineHeight() - 9;
        animating = false;
        atEnd = false;
        autoSize = autoHeight;
        showHeader = headerShown;
        lineCount = 0;
        layoutText(s, isKey);
        resetMessageScroll();
        // In landscape the text block is centred vertically from contentHeight and the line count.
        if (isLandscape) {
            textY = boxY0 + (contentHeight - (lineCount - 1) * AssetLoader.fonts[0].lineHeight() - (lineCount - 2) * AssetLoader.fonts[0].spacing >> 1);
        }
        focusFlags = new boolean[]{
                false, false, false
        };
        // lineOffset is half the height left over after whole lines; for example textHeight 100,
        // line height 12 and spacing 2 fit 7 lines and leave 100 - 84 - 12 = 4, giving 2.
        int j = textHeight / (AssetLoader.fonts[0].lineHeight() + AssetLoader.fonts[0].spacing);
        int k = textHeight - j * AssetLoader.fonts[0].lineHeight() - (j - 1) * AssetLoader.fonts[0].spacing;
        lineOffset = k >> 1;
    }

    /**
     * Writes one lineInfo record, allocating it and counting it in lineCount on first use, so
     * rewriting a line does not count it twice.
     */
    private static void setLine(int index, int height, int start, int end, int align, int width, int extra, int y) {
        if (lineInfo[index] == null) {
            lineInfo[index] = new int[lineInfoSize];
            lineCount++;
        }
        lineInfo[index][0] = height;
        lineInfo[index][1] = start;
        lineInfo[index][2] = end;
        lineInfo[index][3] = align;
        lineInfo[index][4] = width;
        lineInfo[index][5] = extra;
        lineInfo[index][6] = y;
        if (width > maxLineWidth) {
            maxLineWidth = width;
        }
    }

    /**
     * Sets the viewer's range in pixels and puts the text at its start. With fromTop the text
     * starts below the viewport and can scroll wholly out of the top; otherwise it starts with the
     * first drawn line at the top and stops when the last line reaches the top. Example: a
     * viewport of 70 and text of 138 give 0 to 208, or 70 to 196 with a line height of 12.
     */
    private static void resetScrollRange(boolean fromTop) {
        if (fromTop) {
            scrollMin = 0;
            scrollMax = viewportHeight + wrappedHeight;
        } else {
            scrollMin = viewportHeight;
            scrollMax = viewportHeight + wrappedHeight - SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex].lineHeight();
        }
        scrollPos = toFixed(scrollMin);
    }

    /**
     * Range for the message box: from 0 up to the text height beyond the box plus one line. Unlike
     * the viewer, scrollPos holds plain pixels here.
     */
    private static void resetMessageScroll() {
        scrollMin = 0;
        scrollMax = totalTextHeight - textHeight + SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex].lineHeight();
        scrollPos = scrollMin;
    }

    private static void paintPageText(Graphics g) {
        if (SolitaireCanvas.isTapped(viewportX, viewportY, viewportWidth, viewportHeight)) {
            SolitaireCanvas.nextState = 53;
            state.keyTapped = true;
        }
        g.setColor(-1);
        g.setClip(boxX0, boxY0, boxW, boxHeight);
        g.fillRect(boxX0, boxY0, boxW, boxHeight);
        if (SolitaireCanvas.briefingShown) {
            drawBackground(g, SolitaireCanvas.pageBackground, 25890);
            drawTextPanel(g, true);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawHeaderLine(g);
            return;
        }
        paintBorder(g, SolitaireCanvas.borderImage, 7864320);
        switch (SolitaireCanvas.screenClass) {
            case 0:
                SolitaireCanvas.nextState = drawSoftKeys(g, 0, 1, 10, screenHeight - 2);
                g.setColor(16764160);
                g.drawLine(1, screenHeight - state.bottomMargin, screenWidth - 2, screenHeight - state.bottomMargin);
                break;
            case 1:
            case 2:
            case 3:
                SolitaireCanvas.nextState = drawSoftKeys(g, 0, 1, SolitaireCanvas.pileCache[2][88] << 1, screenHeight - 4);
                break;
            default:
                break;
        }
        String s = wrappedLines[0];
        int w = SolitaireCanvas.titleWidth + (SolitaireCanvas.framePadding << 1);
        int x = screenWidth - w >> 1;
        if (SolitaireCanvas.screenClass == 0) {
            drawLabel(g, x, 5, w, SolitaireCanvas.headerHeight, -16777216, s);
        } else {
            drawLabel(g, x, SolitaireCanvas.pileCache[3][71] + 3, w, SolitaireCanvas.headerHeight, -16777216, s);
        }
        switch (SolitaireCanvas.screenClass) {
            case 0:
                SolitaireCanvas.drawIcon(g, 79, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][79] >> 1), screenHeight - SolitaireCanvas.pileCache[3][79] - 1);
                return;
            case 1:
            case 2:
                SolitaireCanvas.drawIcon(g, 79, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][79] >> 1),
                        screenHeight - SolitaireCanvas.pileCache[3][79] - SolitaireCanvas.pileCache[3][80] + 1);
                return;
            case 3:
                SolitaireCanvas.drawIcon(g, 79, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][79] >> 1),
                        screenHeight - SolitaireCanvas.pileCache[3][79] - SolitaireCanvas.pileCache[3][80] + 1);
                break;
            default:
                break;
        }
    }

    // Splits the text into lines; '{' and '\r' start a new line, '}' ends the text,
    // '[', '|' and ']' set the alignment of the following lines.
    private static void layoutText(String s, boolean isKey) {
        int align = 0;
        int start = -1;
        int end = -1;
        int width = 0;
        int height = 0;
        int line = 0;
        int y = 0;
        int breakWidth = -1;
        if (isKey) {
            textChars = AssetLoader.textUtil.loadText(s).toCharArray();
        } else if (!showHeader && !state.isScoreTable) {
            textChars = new StringBuffer().append("{").append(s).toString().toCharArray();
        } else {
            textChars = s.toCharArray();
        }
        lineInfo = new int[maxLines][];
        pageRanges = new int[maxPages][];
        pageRanges[0] = new int[2];
        setLine(0, 0, -1, -1, 0, 0, -1, 0);
        int breakPos = 0;
        for (int i = 0; i < textChars.length; i++) {
            switch (textChars[i]) {
                case '\r':
                    setLine(line, height, start, end, align, width, -1, y);
                    if (line != 0 || showHeader) {
                        y += height + AssetLoader.fonts[0].spacing;
                    }
                    line++;
                    height = AssetLoader.fonts[0].lineHeight();
                    start = -1;
                    end = -1;
                    width = 0;
                    breakPos = -1;
                    setLine(line, height, -1, -1, align, 0, -1, y);
                    i++;
                    break;
                // Space, comma and full stop mark a break point and store the width before the
                // char, then fall through to be measured like any other char.
                case ' ':
                case ',':
                case '.':
                    breakPos = i;
                    breakWidth = width;
                default:
                    // On overflow the line breaks at the last break point after the line start, or
                    // else at the current char. Example: width 50, 6-pixel chars and "AAAA BBBBB"
                    // break after the space, so the first line is chars 0 to 4 with width 24 and
                    // the next starts at char 5.
                    if (width + AssetLoader.fonts[0].charWidth(textChars[i]) > textWidth) {
                        if (breakPos > start) {
                            i = breakPos + 1;
                            width = breakWidth;
                            end = i - 1;
                        }
                        setLine(line, height, start, end, align, width, -1, y);
                        y += height + AssetLoader.fonts[0].spacing;
                        line++;
                        height = AssetLoader.fonts[0].lineHeight();
                        width = AssetLoader.fonts[0].charWidth(textChars[i]);
                        // A space that would open the new line gets zero width, and the start
                        // moves past it.
                        if (textChars[i] == ' ') {
                            width = 0;
                            i++;
                        }
                        start = i;
                        end = i;
                        setLine(line, height, start, end, align, width, -1, y);
                    } else {
                        width += AssetLoader.fonts[0].charWidth(textChars[i]);
                        if (start < 0) {
                            start = i;
                            end = i;
                            breakPos = i;
                            breakWidth = 0;
                        } else {
                            end++;
                        }
                    }
                    break;
                case '[':
                    align = 0;
                    break;
                case ']':
                    align = 2;
                    break;
                case '{':
                    if (width > 0) {
                        setLine(line, height, start, end, align, width, -1, y);
                    }
                    y += height + AssetLoader.fonts[0].spacing;
                    line++;
                    height = AssetLoader.fonts[0].lineHeight();
                    start = -1;
                    end = -1;
                    width = 0;
                    breakPos = -1;
                    setLine(line, height, -1, -1, align, 0, -1, y);
                    break;
                case '|':
                    align = 1;
                    break;
                // '}' stores the pending line and ends the scan.
                case '}':
                    if (width > 0) {
                        setLine(line, height, start, end, align, width, -1, y);
                    }
                    i = textChars.length;
                    break;
            }
        }
        setLine(line, height, start, end, align, width, -1, y);
        pageRanges[0][0] = 0;
        pageRanges[0][1] = line;
        lineInfo[0][0] = y;
        totalTextHeight = y;
        currentPage = 0;
        pageStart = 0;
        firstLine = 1;
        pageLineCount = pageRanges[0][1] - pageRanges[0][0];
        // With autoSize the thumb length is availableHeight squared over the total height, kept
        // between 2 and availableHeight; for example 100 available and 400 total give 25.
        if (autoSize) {
            thumbSize = lineInfo[pageStart][0] > 0 ? availableHeight * availableHeight / lineInfo[pageStart][0] : availableHeight;
            if (thumbSize < 2) {
                thumbSize = 2;
                return;
            }
            if (thumbSize > availableHeight) {
                thumbSize = availableHeight;
            }
        }
    }

    /**
     * Moves the progress bar by i and repaints when at least 11 new pixels are due or the bar is
     * still under one pixel. The repaint draws from progressDrawn up to progressStep, and
     * progressDrawn then moves past it. Example: width 100, max 50 and value 30 give step 60; with
     * progressDrawn at 45 it repaints and sets 61. Every call then sleeps 200 ms.
     */
    public static void advanceProgress(int i) {
        if (progressMax == 0) {
            return;
        }
        progressValue += i;
        if (progressValue > progressMax) {
            progressValue = progressMax;
        }
        progressStep = (progressValue * panelWidth) / progressMax;
        if (progressStep - progressDrawn > 10 || progressStep < 1) {
            state.refresh();
            progressDrawn = progressStep + 1;
        }
        try {
            Thread.sleep(200L);
        } catch (Exception ex) {
        }
    }

    // 24.8 fixed point conversion, symmetric around zero.
    private static int toFixed(int i) {
        return i < 0 ? -(-i << 8) : i << 8;
    }

    /**
     * One byte per flag, 1 for true and 0 for false, in array order.
     */
    public static final byte[] booleansToBytes(boolean[] flags) {
        byte[] result = new byte[flags.length];
        for (int i = 0; i < flags.length; i++) {
            result[i] = flags[i] ? (byte) 1 : (byte) 0;
        }
        return result;
    }

    /**
     * Two bytes per value, low byte first, keeping only the low 16 bits; readIntArray reads this
     * layout back.
     */
    public static final byte[] intsToBytes(int[] values) {
        byte[] result = new byte[values.length * 2];
        int i = 0;
        int j = 0;
        while (i < values.length) {
            byte[] pair = shortToBytes(values[i]);
            result[j] = pair[0];
            result[j + 1] = pair[1];
            i++;
            j += 2;
        }
        return result;
    }

    /**
     * Splits a value into four bytes, least significant first, by repeated division; for example
     * 70000 gives 112, 17, 1, 0, since 65536 + 17 * 256 + 112 = 70000. readLong reads this order
     * back.
     */
    public static final byte[] longToBytes(long value) {
        long b3 = (int) (value / 16777216L);
        long rest3 = value - b3 * 16777216L;
        long b2 = (int) (rest3 / 65536L);
        long rest2 = rest3 - b2 * 65536L;
        long b1 = (int) (rest2 / 256L);
        return new byte[]{(byte) (rest2 - b1 * 256L), (byte) b1, (byte) b2, (byte) b3};
    }

    /**
     * Low byte, then high byte, of the value taken as unsigned 16 bits; for example -2 becomes
     * 65534, giving bytes 254 and 255.
     */
    public static final byte[] shortToBytes(int value) {
        long unsigned = value >= 0 ? value : 65536 + value;
        int high = (int) (unsigned / 256L);
        return new byte[]{(byte) (unsigned - high * 256), (byte) high};
    }

    public static final byte[] booleanToBytes(boolean flag) {
        return new byte[]{flag ? (byte) 1 : (byte) 0};
    }

    public static final byte[] byteToBytes(byte value) {
        return new byte[]{value};
    }

    // Counts the bytes of a resource by reading it through.
    private static int resourceSize(String name) {
        // size starts at -1 because the final read, which returns -1, is counted too.
        int read = 0;
        int size = -1;
        try {
            InputStream resourceAsStream;
            // The name is looked up as a root resource with ".png" appended; a missing resource or
            // any exception gives -1.
            if ((resourceAsStream = state.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).append(".png").toString())) == null) {
                return -1;
            }
            while (read != -1) {
                read = resourceAsStream.read();
                size++;
            }
            resourceAsStream.close();
            return size;
        } catch (Exception e) {
            size = -1;
        }
        return size;
    }

    /**
     * Pops i values of two bytes each. Filling from the last index down returns the array in its
     * written order when it was pushed with writeBytes(intsToBytes(...)). Returns null when fewer
     * than 2 * i bytes remain.
     */
    public static final int[] readIntArray(int i) {
        if (i * 2 > bufferPos) {
            return null;
        }
        int[] values = new int[i];
        for (int j = i - 1; j >= 0; j--) {
            values[j] = readShort(0);
        }

        return values;
    }

    /**
     * Pops i flags of one byte each, filling from the last index down to mirror the push order;
     * returns null when fewer than i bytes remain.
     */
    public static final boolean[] readBooleanArray(int i) {
        if (i > bufferPos) {
            return null;
        }
        boolean[] aflag = new boolean[i];
        for (int j = i - 1; j >= 0; j--) {
            aflag[j] = readBoolean();
        }

        return aflag;
    }

    /**
     * Takes the top i bytes off the stack, keeping their order, and returns null when fewer than i
     * remain.
     */
    public static final byte[] readBytes(int i) {
        if (i > bufferPos) {
            return null;
        }
        byte[] abyte0 = new byte[i];
        int j = bufferPos -= i;
        for (int k = 0; k < i; k++) {
            abyte0[k] = buffer[j++];
        }

        return abyte0;
    }

    /**
     * Pops four bytes, least significant first as longToBytes writes them, or returns the default
     * l1 when fewer than four remain.
     */
    public static final long readLong(long l1) {
        if (bufferPos < 4) {
            return l1;
        }
        bufferPos -= 4;
        return toUnsignedByte(buffer[bufferPos])
                + toUnsignedLong(256 * toUnsignedByte(buffer[bufferPos + 1]))
                + 65536 * toUnsignedByte(buffer[bufferPos + 2])
                + 16777216 * toUnsignedByte(buffer[bufferPos + 3]);
    }

    /**
     * Pops two bytes, low byte first, as a signed 16-bit value, or returns the default i when
     * fewer remain; for example bytes 254 and 255 give 65534, which becomes -2.
     */
    public static final int readShort(int i) {
        if (bufferPos < 2) {
            return i;
        }
        bufferPos -= 2;
        int j = toUnsignedByte(buffer[bufferPos])
                + 256 * toUnsignedByte(buffer[bufferPos + 1]);
        if (j > 32767) {
            j -= 65536;
        }
        return j;
    }

    /**
     * Pops one byte, or returns the default when the stack is empty.
     */
    public static final byte readByte(byte byte0) {
        if (bufferPos == 0) {
            return byte0;
        }
        return buffer[--bufferPos];
    }

    /**
     * Any non-zero byte is true, and an empty stack gives false.
     */
    public static final boolean readBoolean() {
        byte byte0 = readByte((byte) 0);
        if (byte0 == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rounds toward zero on both sides, unlike a plain shift: -300 gives -1 here but -2 with >> 8.
     */
    private static int fromFixed(int i) {
        return i < 0 ? -(-i >> 8) : i >> 8;
    }

    /**
     * Loads the single record of the named store into a new buffer of size bytes, creating the
     * store if needed. Only a store with exactly one record is read. bufferPos is set to the full
     * size, not the record length, so reads start from the end of the array. Any exception, such
     * as a record longer than size, is swallowed and leaves the result false.
     */
    public static final boolean loadRecord(String name, int size) {
        boolean loaded = false;
        buffer = null;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
                allocBuffer(size);
                store.getRecord(1, buffer, 0);
                bufferPos = buffer == null ? 0 : buffer.length;
                loaded = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * Writes the whole buffer, not only the bytes up to bufferPos, as one record. If the store
     * already holds one record, it is deleted (when the list of stores is available) and
     * recreated, so a store written here keeps the single record that loadRecord expects. Returns
     * false when there is no buffer or an exception occurs.
     */
    public static final boolean saveRecord(String name) {
        if (buffer == null) {
            return false;
        }
        boolean saved = false;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
                store.closeRecordStore();
                if (RecordStore.listRecordStores() != null) {
                    RecordStore.deleteRecordStore(name);
                }
                store = RecordStore.openRecordStore(name, true);
            }
            store.addRecord(buffer, 0, buffer.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
        }
        return saved;
    }

    private static String[][] loadTable(String name) {
        return AssetLoader.textUtil.loadTable(name);
    }

    /**
     * Reads length bytes from the root resource name plus ".png" after skipping skip bytes,
     * measuring the resource first when length is not positive. Reading stops early at the end of
     * the stream, leaving the rest of the array zero. A missing or empty resource gives null.
     */
    public static final byte[] readResource(String name, int skip, int length) {
        byte[] data = null;
        try {
            InputStream resourceAsStream;
            InputStream stream = resourceAsStream = state.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).append(".png").toString());
            if (resourceAsStream == null) {
                return null;
            }
            try {
                // When an optional platform class can be loaded, the stream is wrapped in a
                // DataInputStream.
                Class.forName("com.nokia.mid.ui.FullCanvas");
                stream = new DataInputStream(resourceAsStream);
            } catch (Exception e) {
            }
            if (length <= 0) {
                length = resourceSize(name);
            }
            if (length > 0) {
                data = new byte[length];
                for (int i = 0; i < skip; i++) {
                    stream.read();
                }
                int read;
                for (int i = 0; i < length && (read = stream.read()) >= 0; i++) {
                    data[i] = (byte) read;
                }
                return data;
            }
            return null;
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Starts a menu on node 0 of tree with its remembered choice. listOriginY keeps the given top
     * because refreshNode recentres listY for each node. wrapWidth is the list width less a frame
     * padding on each side and limits level names in paintChoiceItem.
     */
    public static void initMenu(byte[][] tree, String[] names, int x, int y, int width, int height, int rowH, int spacing, boolean pauseMenu) {
        dialogTree = tree;
        menuTexts = names;
        listX = x;
        listY = y;
        listOriginY = y;
        listWidth = width;
        listWidthHalf = width >> 1;
        listHeight = height;
        itemHeight = rowH;
        itemSpacing = spacing;
        wrapWidth = listWidth - (SolitaireCanvas.framePadding << 1);
        currentNodeId = 0;
        selectedChoice = dialogTree[currentNodeId][3];
        isPauseMenu = pauseMenu;
        refreshNode();
    }

    /**
     * paintMenu draws nothing once dialogTree is null.
     */
    public static void releaseMenu() {
        listHeight = 0;
        listWidth = 0;
        dialogTree = null;
        menuTexts = null;
    }

    /**
     * Paints the current node's choices and turns pointer input into keys. Taps above or below the
     * list post up or down, but only when no key is pending; dragging inside a scrolling list
     * moves it; and while pauseMenuActive is set, a tap in the bottom right area posts -7.
     */
    public static void paintMenu(Graphics g) {
        if (dialogTree == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (isPauseMenu) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (SolitaireCanvas.dimBackground) {
                Renderer.fillAlpha(g, 0, 0, screenWidth, screenHeight, -16777216, 160);
            }
        } else {
            paintMenuBackground(g);
        }
        int step = itemHeight + itemSpacing;
        int y = listY;
        if (SolitaireCanvas.isTapped(0, 0, screenWidth, y) && SolitaireCanvas.nextState == 0) {
            SolitaireCanvas.nextState = 50;
            state.keyTapped = true;
        }
        if (hasScrollbar) {
            // The first touch inside the list selects the choice under the pointer, and the drag
            // offset is then clamped to about one step past either end of the choices.
            if (SolitaireCanvas.isPointerInside(0, y, screenWidth, visibleHeight)) {
                if (dragOffsetY == 0) {
                    selectedChoice = (byte) (topIndex + (SolitaireCanvas.pointerY - y) / step);
                }
                dragOffsetY = SolitaireCanvas.pressY - SolitaireCanvas.pointerY;
                int maxDown = topIndex * step + step;
                int maxUp = (dialogTree[currentNodeId][2] - topIndex) * step + step - itemSpacing;
                if (dragOffsetY > maxDown) {
                    dragOffsetY = maxDown;
                }
                if (dragOffsetY < -maxUp + visibleHeight) {
                    dragOffsetY = -maxUp + visibleHeight;
                }
            } else {
                // On release the drag becomes whole-step changes of topIndex, clamped to keep the
                // window within the choices; for example a step of 30 and an offset of 65 lower
                // topIndex by 2.
                if (dragOffsetY != 0) {
                    topIndex += -dragOffsetY / step;
                    if (topIndex < 0) {
                        topIndex = 0;
                    }
                    if (topIndex > dialogTree[currentNodeId][2] - visibleCount) {
                        topIndex = (byte) (dialogTree[currentNodeId][2] - visibleCount);
                    }
                }
                dragOffsetY = 0;
            }
        } else {
            dragOffsetY = 0;
        }
        byte count = visibleCount;
        byte index = topIndex;
        if (hasScrollbar) {
            drawArrow(g, 0, listX + listWidthHalf, y - arrowOffset, darkColor, lightColor, false);
        }
        g.setClip(0, y - 3, screenWidth, visibleHeight + 6);
        // With no drag only the visible window is drawn; while dragging, every choice is drawn
        // from index 0, shifted by the offset, stopping below the list.
        if (dragOffsetY == 0) {
            int i = 0;
            while (i < count) {
                paintChoiceItem(g, listX, y, listWidth, index, index == selectedChoice);
                i++;
                index++;
                y += step;
            }
        } else {
            int itemY = y + dragOffsetY - topIndex * step;
            for (byte b = 0; itemY < listY + visibleHeight && b < dialogTree[currentNodeId][2]; b++, itemY += step) {
                paintChoiceItem(g, listX, itemY, listWidth, b, b == selectedChoice);
            }
            y += visibleHeight + itemSpacing;
        }
        int bottom = y - itemSpacing;
        if (hasScrollbar) {
            drawArrow(g, 1, listX + listWidthHalf, bottom + arrowOffset, darkColor, lightColor, false);
        }
        if (SolitaireCanvas.isTapped(0, bottom, screenWidth, screenHeight - bottom) && SolitaireCanvas.nextState == 0) {
            SolitaireCanvas.nextState = 56;
            state.keyTapped = true;
        }
        if (SolitaireCanvas.pauseMenuActive) {
            int keyHeight = SolitaireCanvas.pileCache[3][79] + SolitaireCanvas.pileCache[3][80];
            if (SolitaireCanvas.isTapped(screenWidth >> 1, screenHeight - keyHeight, screenWidth >> 1, keyHeight)) {
                SolitaireCanvas.nextState = -7;
                state.keyTapped = true;
            }
        }
        // Sparkles are drawn only on the root node.
        if (currentNodeId == 0) {
            drawFooter(g);
        }
    }

    /**
     * The root node gets the backdrop and soft keys; deeper nodes get the border, soft keys and a
     * bottom ornament. A title label follows when the node has a title id.
     */
    private static void paintMenuBackground(Graphics g) {
        if (currentNodeId == 0) {
            drawBackdrop(g, SolitaireCanvas.backdropImage, 25890);
            int margin = 0;
            int bottom = 0;
            switch (SolitaireCanvas.screenClass) {
                case 0:
                    margin = 2;
                    bottom = 2;
                    break;
                case 1:
                case 2:
                case 3:
                    margin = SolitaireCanvas.pileCache[2][88] << 1;
                    bottom = 4;
                    break;
                default:
                    break;
            }
            SolitaireCanvas.nextState = drawSoftKeys(g, 0, 1, margin, screenHeight - bottom);
        } else {
            paintBorder(g, SolitaireCanvas.borderImage, 6819856);
            switch (SolitaireCanvas.screenClass) {
                case 0:
                    SolitaireCanvas.nextState = drawSoftKeys(g, 0, 1, 10, screenHeight - 2);
                    g.setColor(16764160);
                    g.drawLine(1, screenHeight - state.bottomMargin, screenWidth - 2, screenHeight - state.bottomMargin);
                    break;
                case 1:
                case 2:
                case 3:
                    SolitaireCanvas.nextState = drawSoftKeys(g, 0, 1, SolitaireCanvas.pileCache[2][88] << 1, screenHeight - 4);
                    break;
                default:
                    break;
            }
            if (SolitaireCanvas.screenClass == 0) {
                SolitaireCanvas.drawIcon(g, 79, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][79] >> 1), screenHeight - SolitaireCanvas.pileCache[3][79] - 1);
            } else {
                SolitaireCanvas.drawIcon(g, 79, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][79] >> 1),
                        screenHeight - SolitaireCanvas.pileCache[3][79] - SolitaireCanvas.pileCache[3][80] + 1);
            }
        }
        if (titleTextId >= 0) {
            int w = SolitaireCanvas.titleWidth + (SolitaireCanvas.framePadding << 1);
            int x = screenWidth - w >> 1;
            if (SolitaireCanvas.screenClass == 0) {
                drawLabel(g, x, 5, w, SolitaireCanvas.headerHeight, -16777216, menuTexts[titleTextId]);
                return;
            }
            drawLabel(g, x, SolitaireCanvas.pileCache[3][71] + 3, w, SolitaireCanvas.headerHeight, -16777216, menuTexts[titleTextId]);
        }
    }

    /**
     * Runs the menu until a result is chosen. It returns -1 when backing out of the pause menu,
     * and a node index when a choice points past the tree or at a type 1 node whose [2] is
     * non-zero. Each pass handles one key; in modes 1 and 2 it first runs the scroll viewer
     * through runLoop and handles the key that runLoop returns in the same pass.
     */
    public static byte runMenu() {
        while (true) {
            tickCount++;
            // Mode 1 opens the viewer on the current character's text key, built from the decoded
            // prefix, the character id and the decoded suffix; mode 2 opens the selected page's
            // literal text.
            if (mode == 1) {
                SolitaireCanvas.sideKeysActive = true;
                SolitaireCanvas.screenMode = 3;
                openScrollText(new StringBuffer().append(decodeString(SolitaireCanvas.prefixCodes))
                        .append(SolitaireCanvas.characterIds[speakerIndex])
                        .append(decodeString(SolitaireCanvas.suffixCodes)).toString(), 0, screenHeight - speakerPanelHeight,
                        screenWidth, speakerPanelHeight, true, false, true, scrollSpeedBase >> 1, true);
                SolitaireCanvas.nextState = runLoop();
                clearLists();
                SolitaireCanvas.screenMode = 4;
                SolitaireCanvas.sideKeysActive = false;
            }
            if (mode == 2) {
                SolitaireCanvas.sideKeysActive = true;
                SolitaireCanvas.screenMode = 3;
                openScrollText(SolitaireCanvas.pageTexts[speakerIndex][pageIndex], 0, screenHeight - pagePanelHeight,
                        screenWidth, pagePanelHeight, true, true, true, scrollSpeedBase >> 1, false);
                SolitaireCanvas.nextState = runLoop();
                clearLists();
                SolitaireCanvas.screenMode = 4;
                SolitaireCanvas.sideKeysActive = false;
            }
            markStartTime();
            switch (SolitaireCanvas.nextState) {
                case -7:
                case 35:
                    SolitaireCanvas.nextState = 0;
                    // Back returns -1 in the pause menu. Otherwise it goes from the root to node
                    // 50, from the page list back to the gallery at node 53, and from anywhere
                    // else to the root.
                    if (isPauseMenu) {
                        return -1;
                    }
                    if (currentNodeId == 0) {
                        currentNodeId = 50;
                    } else if (mode == 2) {
                        currentNodeId = 53;
                        mode = 1;
                        setupGallerySparkles();
                    } else {
                        currentNodeId = 0;
                        mode = 0;
                    }
                    if (currentNodeId == 0) {
                        setupMenuSparkles();
                    }
                    selectedChoice = dialogTree[currentNodeId][3];
                    refreshNode();
                    break;
                case -6:
                case -5:
                case 42:
                case 53: {
                    SolitaireCanvas.nextState = 0;
                    dialogTree[currentNodeId][3] = selectedChoice;
                    byte node;
                    // Select stores the choice, then acts on the node it points to.
                    if ((node = dialogTree[currentNodeId][selectedChoice + 4]) >= dialogTree.length) {
                        return node;
                    }
                    switch (dialogTree[node][0]) {
                        case 1:
                            if (dialogTree[node][2] != 0) {
                                return node;
                            }
                            break;
                        case 2:
                            if (dialogTree[node][3] == 0) {
                                break;
                            }
                            // Type 2 values cycle with wrap-around. For choice 2 of node 2 in the
                            // main menu, or of node 0 in the pause menu, the level entries of both
                            // option tables are stepped instead of the tree.
                            if (dialogTree[node][2] < dialogTree[node][1] - 1) {
                                if (SolitaireCanvas.mainMenuActive && currentNodeId == 2 && selectedChoice == 2
                                        || SolitaireCanvas.pauseMenuActive && currentNodeId == 0 && selectedChoice == 2) {
                                    state.gameOptions[state.gameLevelOptionIndex][2]++;
                                    state.pauseOptions[state.pauseLevelOptionIndex][2]++;
                                } else {
                                    dialogTree[node][2]++;
                                }
                            } else if (SolitaireCanvas.mainMenuActive && currentNodeId == 2 && selectedChoice == 2
                                    || SolitaireCanvas.pauseMenuActive && currentNodeId == 0 && selectedChoice == 2) {
                                state.gameOptions[state.gameLevelOptionIndex][2] = 0;
                                state.pauseOptions[state.pauseLevelOptionIndex][2] = 0;
                            } else {
                                dialogTree[node][2] = 0;
                            }
                            // Music and sound entries treat value 0 as on and copy the state into
                            // both option tables, so the main and pause menus agree.
                            if (node == 5 && SolitaireCanvas.mainMenuActive || node == 8 && SolitaireCanvas.pauseMenuActive) {
                                if (dialogTree[node][2] == 0) {
                                    SolitaireCanvas.musicOn = true;
                                    SolitaireCanvas.startMusic();
                                } else {
                                    SolitaireCanvas.musicOn = false;
                                    SolitaireCanvas.stopMusic();
                                }
                                state.gameOptions[5][2] = state.pauseOptions[8][2] = (byte) (SolitaireCanvas.musicOn ? 0 : 1);
                            }
                            if (node == 6 && SolitaireCanvas.mainMenuActive || node == 9 && SolitaireCanvas.pauseMenuActive) {
                                if (dialogTree[node][2] == 0) {
                                    SolitaireCanvas.soundsOn = true;
                                    SolitaireCanvas.playSoundTest();
                                } else {
                                    SolitaireCanvas.soundsOn = false;
                                }
                                state.gameOptions[6][2] = state.pauseOptions[9][2] = (byte) (SolitaireCanvas.soundsOn ? 0 : 1);
                                state.saveSettings(true, false);
                            }
                            // The level option writes its value to levelSettings for the current
                            // level and to both option tables, then saves; in the pause menu the
                            // settings are also applied, and any exception there is ignored.
                            if (node == state.gameLevelOptionIndex && SolitaireCanvas.mainMenuActive
                                    || node == state.pauseLevelOptionIndex && SolitaireCanvas.pauseMenuActive) {
                                state.levelSettings[SolitaireCanvas.currentLevel] = dialogTree[node][2];
                                state.gameOptions[state.gameLevelOptionIndex][2] = state.pauseOptions[state.pauseLevelOptionIndex][2] = state.levelSettings[SolitaireCanvas.currentLevel];
                                state.saveSettings(true, false);
                            }
                            if (node == state.pauseLevelOptionIndex && SolitaireCanvas.pauseMenuActive) {
                                state.applySettings(true, false);
                                try {
                                    state.selectedSetting = state.levelSettings[SolitaireCanvas.currentLevel];
                                    state.applySelectedSetting();
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 3:
                            // Outside the pause menu, type 3 entries set the screen mode first:
                            // node 52 opens the gallery, node 54 the page list, and any other node
                            // the plain menu.
                            if (!isPauseMenu) {
                                switch (node) {
                                    case 52:
                                        mode = 1;
                                        rowGap = AssetLoader.fonts[SolitaireCanvas.fontIndex].lineHeight() >> 1;
                                        rowHeight = rowGap;
                                        listHeightTotal = rowHeight * SolitaireCanvas.characterCount - rowGap;
                                        listTop = screenHeight - listHeightTotal >> 1;
                                        setupGallerySparkles();
                                        break;
                                    case 54: {
                                        mode = 2;
                                        if (pageIndex >= SolitaireCanvas.pageCounts[speakerIndex]) {
                                            pageIndex = SolitaireCanvas.pageCounts[speakerIndex] - 1;
                                        }
                                        pageIndex = 0;
                                        int count = SolitaireCanvas.pageCounts[speakerIndex];
                                        // The page list is measured twice: first with no gap to
                                        // find the free height, then with gaps spread evenly over
                                        // count + 1 on tall screens (5 pixels otherwise), and
                                        // finally centred in what is left. Example: 60 free pixels
                                        // and 3 pages give gaps of 15.
                                        rowGap = 0;
                                        rowHeight = SolitaireCanvas.headerHeight + rowGap;
                                        listHeightTotal = rowHeight * count + rowGap;
                                        int top = SolitaireCanvas.marginY + listOffset + SolitaireCanvas.pileCache[3][75]
                                                + (SolitaireCanvas.pileCache[3][75] >> 1);
                                        int size;
                                        int contentTop;
                                        if ((size = SolitaireCanvas.pileCache[3][60] << 1) > SolitaireCanvas.portraitAreaHeight) {
                                            contentTop = top + size;
                                        } else {
                                            contentTop = top + SolitaireCanvas.portraitAreaHeight;
                                        }
                                        int free = screenHeight - contentTop - (SolitaireCanvas.pileCache[3][75] >> 1) - listHeightTotal - pagePanelHeight;
                                        if (SolitaireCanvas.tallScreen) {
                                            rowGap = free / (count + 1);
                                        } else {
                                            rowGap = 5;
                                        }
                                        rowHeight = SolitaireCanvas.headerHeight + rowGap;
                                        listHeightTotal = rowHeight * count + rowGap;
                                        int rest = screenHeight - contentTop - (SolitaireCanvas.pileCache[3][75] >> 1) - listHeightTotal - pagePanelHeight;
                                        listTop = contentTop + rowGap + (rest >> 1);
                                        break;
                                    }
                                    default:
                                        mode = 0;
                                        break;
                                }
                            }
                            // A blocked link stops here, after the mode change above.
                            if (dialogTree[node][3] == 0) {
                                break;
                            }
                            // Leaving a non-root node forgets its selection; the target's
                            // remembered choice is restored, or 0 if it has none, and returning to
                            // the root outside the pause menu rebuilds the menu sparkles.
                            if (currentNodeId > 0) {
                                dialogTree[currentNodeId][3] = 0;
                            }
                            currentNodeId = dialogTree[node][2];
                            if (currentNodeId == 0 && !SolitaireCanvas.pauseMenuActive) {
                                setupMenuSparkles();
                            }
                            if (currentNodeId != 0 && dialogTree[currentNodeId][3] <= 0) {
                                dialogTree[currentNodeId][3] = 0;
                                selectedChoice = 0;
                            } else {
                                selectedChoice = dialogTree[currentNodeId][3];
                            }
                            refreshNode();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case -4:
                case 54:
                    adjustNodeValue(true);
                    SolitaireCanvas.nextState = 0;
                    break;
                case -3:
                case 52:
                    adjustNodeValue(false);
                    SolitaireCanvas.nextState = 0;
                    break;
                case -2:
                case 56:
                    // Down wraps to the first choice and scrolls the window one row when the
                    // choice leaves it.
                    scrollDelta = 2;
                    selectedChoice++;
                    if (selectedChoice >= dialogTree[currentNodeId][2]) {
                        selectedChoice = 0;
                        topIndex = 0;
                    } else if (selectedChoice - topIndex >= visibleCount) {
                        topIndex++;
                    }
                    SolitaireCanvas.nextState = 0;
                    break;
                case -1:
                case 50:
                    // Up from the first choice wraps to the last and shows the final window; for
                    // example 10 choices with 4 visible give choice 9 and topIndex 6.
                    scrollDelta = -2;
                    selectedChoice--;
                    if (selectedChoice < 0) {
                        selectedChoice = (byte) (dialogTree[currentNodeId][2] - 1);
                        topIndex = (byte) (selectedChoice - visibleCount + 1);
                        if (topIndex < 0) {
                            topIndex = 0;
                        }
                    } else if (selectedChoice < topIndex) {
                        topIndex--;
                    }
                    SolitaireCanvas.nextState = 0;
                    break;
                default:
                    break;
            }
            // Modes 1 and 2 repaint through runLoop, so only the plain menu repaints and waits 70
            // ms here.
            if (mode != 1 && mode != 2) {
                state.refresh();
                waitFrame(70L);
            }
        }
    }

    /**
     * Paints a message laid out as a table: each line shows its text in one column with its last
     * four chars right-aligned in another, plus a numbered icon, and the player's row gets marker
     * images. It also advances the line animation and writes back lastLine and atEnd for
     * runMessage.
     */
    public static void paintMessage(Graphics g) {
        int rank = 0;
        // rank counts the entries whose score beats state.score, so the player's row is rank + 1.
        if (state.isScoreTable && !SolitaireCanvas.mainMenuActive) {
            for (; rank < SolitaireCanvas.rankCount && state.score < SolitaireCanvas.rankScores[rank]; rank++) {
            }
        }
        // scrollOffset moves by scrollStep each paint and snaps to 0 once within one step, which
        // ends the animation.
        if (scrollOffset == 0) {
            animating = false;
        } else {
            scrollOffset += scrollStep;
            if (abs(scrollOffset) <= abs(scrollStep)) {
                scrollOffset = 0;
                animating = false;
            }
        }
        drawBackdrop(g, SolitaireCanvas.backdropImage, 25890);
        if (SolitaireCanvas.screenClass != 0) {
            SolitaireCanvas.nextState = drawSoftKeys(g, 0, -1, SolitaireCanvas.pileCache[2][88] << 1, screenHeight - 4);
        }
        if (portrait != null) {
            g.drawImage(portrait, boxX0 + portraitHalfWidth, boxY0 + (boxHeight >> 1), 3);
        }
        if (!showHeader) {
            if (SolitaireCanvas.screenClass == 0) {
                drawLabel(g, screenWidth >> 3, 5, screenWidth - (screenWidth >> 2), SolitaireCanvas.headerHeight, -16777216, state.menuTitle);
            } else {
                drawLabel(g, screenWidth >> 2, SolitaireCanvas.pileCache[3][71] + 3, screenWidth >> 1, SolitaireCanvas.headerHeight, -16777216, state.menuTitle);
            }
        } else {
            g.setColor(backgroundColor);
            g.fillRect(boxX0, boxY0 + 5, boxW, boxHeight);
        }
        int lineY = SolitaireCanvas.pileCache[3][101] + SolitaireCanvas.pileCache[3][118] - AssetLoader.fonts[0].lineHeight();
        // Rows are a fixed quarter of the area below the header apart, not spaced by their own
        // heights.
        int area = screenHeight - lineY - SolitaireCanvas.pileCache[3][101];
        int gap;
        if (SolitaireCanvas.screenClass == 0) {
            gap = area / 4;
            lineY += 5;
        } else {
            gap = (area - 19) / 4;
        }
        int first = firstLine;
        int last = lastLine;
        int limit = textY + textHeight - lineOffset;
        // While the offset is positive, one more line above is drawn, shifted up by its height,
        // and the limit grows by the offset.
        if (scrollOffset > 0) {
            first--;
            if (lastLine < pageRanges[currentPage][1]) {
                last++;
            }
            lineY -= lineInfo[first][0] + AssetLoader.fonts[0].spacing;
            limit += scrollOffset;
        } else if (scrollOffset < 0 && autoAdvance) {
            limit += lineInfo[last][0];
        }
        int textShift = SolitaireCanvas.pileCache[3][114] - AssetLoader.fonts[0].lineHeight() >> 1;
        int letterWidth = AssetLoader.fonts[0].stringWidth("W");
        int line = first;
        for (; line <= last && lineY + lineInfo[line][0] <= limit; lineY += gap, line++) {
            // Lines with no start or end char are skipped.
            if (lineInfo[line][1] >= 0 & lineInfo[line][2] >= 0) {
                if (state.isScoreTable && !SolitaireCanvas.mainMenuActive && line == rank + 1) {
                    Image image = null;
                    try {
                        image = loadImage("/am.png");
                    } catch (Exception e) {
                    }
                    if (image != null) {
                        g.drawImage(image, 3, lineY - 1 - textShift, 20);
                        g.drawImage(image, screenWidth - 3, lineY - 1 - textShift, 24);
                    }
                }
                // The left part shows chars from the start to five before the end, and the right
                // part the last four, right-aligned. Example: start 10 and end 19 draw chars 10 to
                // 15 and 16 to 19.
                AssetLoader.fonts[0].drawChars(g, textChars, lineInfo[line][1], lineInfo[line][2] - lineInfo[line][1] + 1 - 4,
                        columnWidth + (SolitaireCanvas.pileCache[2][114] >> 1) + letterWidth, lineY - textShift, 20);
                AssetLoader.fonts[0].drawChars(g, textChars, lineInfo[line][2] - 3, 4, screenWidth - (letterWidth << 1), lineY - textShift, 24);
                SolitaireCanvas.drawIcon(g, 119 - line, columnWidth - (SolitaireCanvas.pileCache[2][119 - line] >> 1),
                        lineY - SolitaireCanvas.pileCache[3][119 - line] + AssetLoader.fonts[0].lineHeight());
            }
        }
        // If drawing passed the page's last line, the end is reached; otherwise lastLine is where
        // drawing stopped.
        if (line > pageRanges[currentPage][1]) {
            atEnd = true;
            lastLine = line - 1;
        } else {
            atEnd = false;
            lastLine = line;
        }
        drawFooter(g);
        if (!animating) {
            System.currentTimeMillis();
        }
    }

    /**
     * Sets up paging for the current node: how many choices fit in the list height below an
     * optional title, the vertical centring of the list, the first shown choice and whether
     * scrolling is needed. Example: 200 pixels, item height 30 and spacing 10 fit 5 choices using
     * 190, so the list starts 5 pixels lower.
     */
    private static void refreshNode() {
        titleTextId = dialogTree[currentNodeId][1];
        pageCount = 0;
        topIndex = 0;

        int header = SolitaireCanvas.headerHeight + (SolitaireCanvas.pileCache[3][71] << 1);
        if (SolitaireCanvas.screenClass == 0) {
            header = SolitaireCanvas.headerHeight;
        }

        // used starts at minus one spacing, so n items need n heights and n - 1 spacings.
        int used = -itemSpacing;
        int step = itemHeight + itemSpacing;
        byte count = dialogTree[currentNodeId][2];
        int available = titleTextId >= 0 ? listHeight - header : listHeight;

        for (int i = 0; used + step <= available && i < count; ++i) {
            used += step;
            ++pageCount;
        }

        visibleCount = pageCount;
        listY = listOriginY + (available - used >> 1);
        visibleHeight = used;
        if (titleTextId >= 0) {
            listY += header;
        }

        // If the remembered choice is below the window, the window is scrolled so it becomes the
        // last visible row.
        if (selectedChoice >= visibleCount) {
            topIndex = (byte) (selectedChoice - visibleCount + 1);
        }

        if (count > visibleCount) {
            hasScrollbar = true;
        } else {
            hasScrollbar = false;
        }

    }

    /**
     * Shortens the text one char at a time until it fits maxWidth, then, if more than three chars
     * remain, swaps the last three for "..."; text that already fits is returned unchanged. A
     * non-positive width gives just "...".
     */
    private static String truncateToWidth(String text, int maxWidth, int fontIdx) {
        if (maxWidth <= 0) {
            return "...";
        }

        StringBuffer trunc = new StringBuffer(text);
        if (SolitaireCanvas.fontArray[fontIdx].stringWidth(text) > maxWidth) {
            while (SolitaireCanvas.fontArray[fontIdx].stringWidth(trunc.toString()) > maxWidth) {
                trunc.delete(trunc.length() - 1, trunc.length());
            }
            if (trunc.length() > 3) {
                for (int j = 0; j < 3; j++) {
                    trunc.delete(trunc.length() - 1, trunc.length());
                }
                trunc.append("...");
            }
        }
        return trunc.toString();
    }

    static final Image loadImage(String s) {
        return AssetLoader.loadImage(s);
    }

    /**
     * Draws a framed label: three nested outlines, ornaments above and below on larger screens
     * outside the briefing and game over, side sprites by screen class, then the fill with the
     * text centred in it.
     */
    public static void drawLabel(Graphics g, int x, int y, int w, int h, int labelColor, String s) {
        g.setColor(3342336);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.drawRect(x - 3, y - 3, w + 5, h + 5);
        g.setColor(16762624);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        if (SolitaireCanvas.screenClass != 0 && !SolitaireCanvas.briefingShown && !SolitaireCanvas.gameOver) {
            SolitaireCanvas.drawIcon(g, 71, x + (w >> 1) - (SolitaireCanvas.pileCache[2][71] >> 1), y
                    - SolitaireCanvas.pileCache[3][71]);
            SolitaireCanvas.drawIcon(g, 72, x + (w >> 1) - (SolitaireCanvas.pileCache[2][72] >> 1), y + h);
        }
        switch (SolitaireCanvas.screenClass) {
            case 0:
                SolitaireCanvas.drawIcon(g, 89, x - SolitaireCanvas.pileCache[2][89] - 1, y + (h - SolitaireCanvas.pileCache[3][89] >> 1));
                SolitaireCanvas.drawIcon(g, 88, x + w + 1, y + (h - SolitaireCanvas.pileCache[3][88] >> 1));
                break;

            case 1:
            case 2:
                SolitaireCanvas.drawIcon(g, 89, x - SolitaireCanvas.pileCache[2][89], y + (h - SolitaireCanvas.pileCache[3][89] >> 1));
                SolitaireCanvas.drawIcon(g, 88, x + w, y + (h - SolitaireCanvas.pileCache[3][88] >> 1));
                break;

            default:
                break;
        }
        g.setColor(labelColor);
        g.fillRect(x, y, w, h);
        AssetLoader.fonts[0].drawText(g, s, x + (w >> 1), y + (h >> 1), 3);
    }

    /**
     * Draws the image with its bottom centre at the bottom centre of the screen (anchor 33 is
     * BOTTOM | HCENTER), or fills the screen with color when there is no image.
     */
    private static void drawBackground(Graphics g, Image image, int color) {
        if (image != null) {
            g.drawImage(image, screenWidth >> 1, screenHeight, 33);
            return;
        }
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Tiles image over the rectangle, drawing only where it meets the current clip; the clip is
     * narrowed to that overlap while tiling and then restored. Tiles start at x, y, so the pattern
     * is anchored to the rectangle, not to the clip.
     */
    private static void tileImage(Graphics g, int x, int y, int width, int height, Image image) {
        if (image == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int visibleW = width;
        int visibleH = height;
        int left = x;
        int top = y;
        // Does nothing when the rectangle lies entirely off screen.
        if (x < screenWidth && y < screenHeight && x + visibleW >= 0 && y + visibleH >= 0) {
            if (left < clipX) {
                visibleW -= clipX - left;
                left = clipX;
            }
            if (top < clipY) {
                visibleH -= clipY - top;
                top = clipY;
            }
            if (left + visibleW > clipX + clipWidth) {
                visibleW = clipX + clipWidth - left;
            }
            if (top + visibleH > clipY + clipHeight) {
                visibleH = clipY + clipHeight - top;
            }
            if (visibleW > 0 && visibleH > 0) {
                g.setClip(left, top, visibleW, visibleH);
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                for (int tx = x; tx < x + width; tx += imageWidth) {
                    for (int ty = y; ty < y + height; ty += imageHeight) {
                        g.drawImage(image, tx, ty, 20);
                    }
                }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws a small triangular arrow pointing up (side 0), down (1), left (2) or right (3) with
     * its base at xpos, ypos. Strokes shrink by 2 from cornerLength, each drawn in c1 with a
     * shorter inner stroke in c2, and drawing stops once the inner stroke vanishes. Example with
     * cornerLength 9 and side 0: strokes 9, 7, 5, 3 and 1 wide at 0 to 4 pixels above the base.
     */
    private static void drawArrow(Graphics g, int side, int xpos, int ypos, int c1, int c2, boolean animate) {
        int len;
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        // When animate is set, the arrow shifts 2 pixels outward for ticks 9 to 15 of every 16.
        if (animate && (tickCount & 0xf) > 8) {
            switch (side) {
                default:
                    break;

                case 0:
                    ypos -= 2;
                    break;

                case 1:
                    ypos += 2;
                    break;

                case 2:
                    xpos -= 2;
                    break;

                case 3:
                    xpos += 2;
                    break;
            }
        }
        // A pending scrollDelta moves the arrow on the matching side once and is then cleared.
        if (scrollDelta != 0 && (scrollDelta < 0 && side == 0 || scrollDelta > 0 && side == 1)) {
            ypos += scrollDelta;
            scrollDelta = 0;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (len = cornerLength; len > 0; len -= 2) {
            switch (side) {
                default:
                    break;

                case 0:
                    y1 = y0 = -(cornerLength - len >> 1);
                    x1 = -(x0 = -(len >> 1));
                    break;

                case 1:
                    y1 = y0 = cornerLength - len >> 1;
                    x1 = -(x0 = -(len >> 1));
                    break;

                case 2:
                    x1 = x0 = -(cornerLength - len >> 1);
                    y1 = -(y0 = -(len >> 1));
                    break;

                case 3:
                    x1 = x0 = cornerLength - len >> 1;
                    y1 = -(y0 = -(len >> 1));
                    break;
            }
            g.setColor(c1);
            g.drawLine(xpos + x0, ypos + y0, xpos + x1, ypos + y1);
            // The outermost stroke has no inner c2 stroke.
            if (len == cornerLength) {
                continue;
            }
            switch (side) {
                default:
                    break;

                case 0:
                case 1:
                    if (x0 == 0) {
                        return;
                    }
                    x0++;
                    x1--;
                    break;

                case 2:
                case 3:
                    if (y0 == 0) {
                        return;
                    }
                    y0++;
                    y1--;
                    break;
            }
            g.setColor(c2);
            g.drawLine(xpos + x0, ypos + y0, xpos + x1, ypos + y1);
        }

    }

    /**
     * Draws one page-list row: a highlight frame and side sprites when selected, the title
     * indented by one 'W' width, and a tile indicator on the right with index + 1 of total tiles
     * filled.
     */
    private static void drawLabelBox(Graphics g, String s, int total, int x, int y, int w, int h, int index, boolean selected) {
        if (selected) {
            g.setColor(3342336);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
            g.drawRect(x - 3, y - 3, w + 5, h + 5);
            g.setColor(16764160);
            g.drawRect(x - 2, y - 2, w + 3, h + 3);
            switch (SolitaireCanvas.screenClass) {
                default:
                    break;

                case 0:
                    SolitaireCanvas.drawIcon(g, 89, x - SolitaireCanvas.pileCache[2][89] - 1, y + (h - SolitaireCanvas.pileCache[3][89] >> 1));
                    SolitaireCanvas.drawIcon(g, 88, x + w + 1, y + (h - SolitaireCanvas.pileCache[3][88] >> 1));
                    break;

                case 1:
                case 2:
                    SolitaireCanvas.drawIcon(g, 89, x - SolitaireCanvas.pileCache[2][89], y + (h - SolitaireCanvas.pileCache[3][89] >> 1));
                    SolitaireCanvas.drawIcon(g, 88, x + w, y + (h - SolitaireCanvas.pileCache[3][88] >> 1));
                    break;
            }
        }
        AssetLoader.fonts[0].drawText(g, s, x + AssetLoader.fonts[0].charWidth('W'), y + (h >> 1), 6);
        int k = 0;
        // k reserves twice the width of sprite 65 per tile, which places the indicator from the
        // right edge.
        for (int l = total - 1; l >= 0; l--) {
            k += SolitaireCanvas.pileCache[2][65] << 1;
        }

        drawTiles(g, index + 1, total, screenWidth - x - k, y + (h >> 1) - (SolitaireCanvas.pileCache[3][66] >> 1));
    }

    /**
     * Draws a framed fill like drawLabel, without text or top ornaments; the left side sprite sits
     * a fixed 7 pixels to the left.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h, int fillColor) {
        g.setColor(3342336);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.drawRect(x - 3, y - 3, w + 5, h + 5);
        g.setColor(16762624);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        SolitaireCanvas.drawIcon(g, 89, x - 7, y + (h - SolitaireCanvas.pileCache[3][89] >> 1));
        SolitaireCanvas.drawIcon(g, 88, x + w, y + (h - SolitaireCanvas.pileCache[3][88] >> 1));
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws the letter grid centred horizontally. A tap on a cell moves the cursor there and posts
     * the select key, which enterText then writes into the current slot. Example: 10 columns,
     * letter width 8 and gap 8 give a width of 10 * 16 + 8 = 168.
     */
    private static void drawKeyboard(Graphics g, int fillColor) {
        int width = gridColCount * (charWidth + cellWidth) + cellWidth;
        int x = (screenWidth >> 1) - (width >> 1);
        int height = gridRowCount * (cellTextHeight + cellHeight) + cellHeight;
        int y;
        if (SolitaireCanvas.screenClass == 0) {
            y = (screenHeight >> 1) - 10;
        } else {
            y = screenHeight >> 1;
        }
        if (SolitaireCanvas.tallScreen) {
            y = gridTopY + (AssetLoader.fonts[0].lineHeight() << 1);
        }

        g.setColor(16762624);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(3342336);
        g.drawRect(x - 3, y - 3, width + 5, height + 5);
        if (SolitaireCanvas.screenClass != 0 && !SolitaireCanvas.tallScreen) {
            SolitaireCanvas.drawIcon(g, 71, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][71] >> 1), y - SolitaireCanvas.pileCache[3][71]);
            SolitaireCanvas.drawIcon(g, 72, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][72] >> 1), y + height);
        }

        SolitaireCanvas.drawIcon(g, 89, x - 7, y + (height >> 1) - (SolitaireCanvas.pileCache[3][89] >> 1));
        SolitaireCanvas.drawIcon(g, 88, x + width, y + (height >> 1) - (SolitaireCanvas.pileCache[3][88] >> 1));
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        int x0 = 0;
        int y0 = y + cellHeight + cellTextHeight;
        for (int i = 0; i < keyboardChars.length; i++) {
            x0 = x + cellWidth;
            for (int j = 0; j < keyboardChars[i].length; j++) {
                AssetLoader.fonts[0].drawChar(g, keyboardChars[i][j], x0, y0);
                g.setColor(-16777216);
                if (SolitaireCanvas.isTapped(x0 - (cellWidth >> 1), y0 - cellTextHeight - (cellHeight >> 1), cellWidth + charWidth, cellHeight + cellTextHeight)) {
                    SolitaireCanvas.nextState = 53;
                    state.keyTapped = true;
                    cursorCol = j;
                    cursorRow = i;
                }
                x0 += cellWidth + charWidth;
            }

            y0 += cellHeight + cellTextHeight;
        }

        // After the loops, x0 and y0 are one cell past the last letter; stepping back puts the
        // special glyph over the final cell of the last row.
        x0 -= cellWidth + charWidth;
        y0 -= cellHeight + cellTextHeight;
        AssetLoader.fonts[0].drawChar(g, '\202', x0, y0);
        // The cursor sprite is centred on the cursor's cell.
        SolitaireCanvas.drawIcon(g, 155, x + (cellWidth + charWidth) * (cursorCol + 1) - (charWidth >> 1),
                y + (cellHeight + cellTextHeight) * (cursorRow + 1) - (cellTextHeight >> 1));
    }

    /**
     * Draws a menu item's background: when flag is set, the button texture tiled, or a solid fill
     * without one; otherwise a translucent fill. The frame and side sprites follow.
     */
    private static void drawButton(Graphics g, int x, int y, int w, int h, boolean flag) {
        if (flag) {
            if (SolitaireCanvas.buttonTexture != null) {
                tileImage(g, x, y, w, h, SolitaireCanvas.buttonTexture);
            } else {
                g.setColor(-16726546);
                g.fillRect(x, y, w, h);
            }
        } else {
            g.setColor(-16777216);
            SolitaireCanvas.fillAlphaRect(g, x, y, w, h, -16777216, 144);
        }
        g.setColor(3342336);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.drawRect(x - 3, y - 3, w + 5, h + 5);
        g.setColor(16764160);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        switch (SolitaireCanvas.screenClass) {
            default:
                break;

            case 0:
                SolitaireCanvas.drawSprite(g, 89, x - SolitaireCanvas.pileCache[2][89] - 1, y + (h - SolitaireCanvas.pileCache[3][89] >> 1));
                SolitaireCanvas.drawSprite(g, 88, x + w + 1, y + (h - SolitaireCanvas.pileCache[3][88] >> 1));
                break;

            case 1:
            case 2:
                SolitaireCanvas.drawSprite(g, 89, x - SolitaireCanvas.pileCache[2][89], y + (h - SolitaireCanvas.pileCache[3][89] >> 1));
                SolitaireCanvas.drawSprite(g, 88, x + w, y + (h - SolitaireCanvas.pileCache[3][88] >> 1));
                break;
        }
    }

    /**
     * Draws total tile icons in a row, the first filled ones as sprite 66 and the rest as sprite
     * 65, spaced one and a half widths of sprite 66 apart; for example a width of 8 spaces them 12
     * apart.
     */
    private static void drawTiles(Graphics g, int filled, int total, int x, int y) {
        int k = SolitaireCanvas.pileCache[2][66] + (SolitaireCanvas.pileCache[2][66] >> 1);
        for (int l = 0; l < total; l++) {
            SolitaireCanvas.drawIcon(g, l < filled ? 66 : 65, x, y);
            x += k;
        }

    }

    private static void drawHeaderLine(Graphics g) {
        int i = SolitaireCanvas.pileCache[2][75] + SolitaireCanvas.pileCache[2][88] + 5;
        int j = (SolitaireCanvas.pileCache[2][88] << 1) + 5;
        // i is the left margin, k the width between the margins, l the close label's width, and i1
        // what remains for the main label after a gap of j.
        int k = screenWidth - (i << 1);
        int l = AssetLoader.fonts[0].stringWidth(SolitaireCanvas.labels[3][4]) + 2;
        int i1 = k - l - j;
        int k1 = itemHeight;
        // The labels are centred vertically on the box's top edge.
        int l1 = boxY0 - (k1 >> 1);
        drawLabel(g, i, l1, i1, k1, -16777216, wrappedLines[0]);
        if (SolitaireCanvas.isPointerInside(i, l1, i1 >> 1, k1)) {
            state.briefingButton = 0;
        }
        if (SolitaireCanvas.isTapped(i, l1, i1 >> 1, k1)) {
            state.briefingButton = 0;
            SolitaireCanvas.nextState = 53;
            state.keyTapped = true;
        }
        if (SolitaireCanvas.isPointerInside(i + (i1 >> 1), l1, i1 >> 1, k1)) {
            state.briefingButton = 1;
        }
        if (SolitaireCanvas.isTapped(i + (i1 >> 1), l1, i1 >> 1, k1)) {
            state.briefingButton = 1;
            SolitaireCanvas.nextState = 53;
            state.keyTapped = true;
        }
        int i2 = SolitaireCanvas.pileCache[2][85];
        int j2 = SolitaireCanvas.pileCache[3][85];
        SolitaireCanvas.drawIcon(g, 86, i + 2, l1 + (k1 - j2 >> 1));
        SolitaireCanvas.drawIcon(g, 85, (i + i1) - i2 - 2, l1 + (k1 - j2 >> 1));
        drawLabel(g, i + i1 + j, l1, l, k1, -16777216, SolitaireCanvas.labels[3][4]);
        if (SolitaireCanvas.isPointerInside(i + i1 + j, l1, l, k1)) {
            state.briefingButton = 2;
        }
        if (SolitaireCanvas.isTapped(i + i1 + j, l1, l, k1)) {
            state.briefingButton = 2;
            SolitaireCanvas.nextState = 53;
            state.keyTapped = true;
        }
        // The cursor sprite marks the focused button.
        switch (state.briefingButton) {
            default:
                break;

            case 0:
                SolitaireCanvas.drawIcon(g, 155, i + 2 + (SolitaireCanvas.pileCache[2][85] >> 1), l1 + (k1 >> 1));
                break;

            case 1:
                SolitaireCanvas.drawIcon(g, 155, i + i1 - (SolitaireCanvas.pileCache[2][85] >> 1) - 2, l1 + (k1 >> 1));
                break;

            case 2:
                SolitaireCanvas.drawIcon(g, 155, i + i1 + j + (l >> 1), l1 + (k1 >> 1));
                break;
        }
    }

    /**
     * Draws one choice as a button with its text; a negative text id from resolveChoice names a
     * level instead, numbered from 1 and cut to wrapWidth. Hovering selects the choice, and
     * tapping also posts the select key. Example: with 60 nodes, child 63 gives id -63 and level
     * index 3, shown as "4. " followed by the name.
     */
    private static void paintChoiceItem(Graphics g, int x, int y, int w, byte choiceIdx, boolean touched) {
        byte textId = resolveChoice(choiceIdx);
        drawButton(g, x, y, w, itemHeight, touched);
        if (textId >= 0) {
            SolitaireCanvas.fontArray[0].drawText(g, menuTexts[textId], listX + listWidthHalf, y + (itemHeight >> 1), 3);
        } else {
            int levelIdx = -textId - dialogTree.length;
            String label = truncateToWidth(new StringBuffer().append(levelIdx + 1).append(". ")
                    .append(SolitaireCanvas.levelStrings[levelIdx][0]).toString(), wrapWidth, SolitaireCanvas.fontIndex);
            SolitaireCanvas.fontArray[SolitaireCanvas.fontIndex].drawText(g, label, listX + listWidthHalf, y + (itemHeight >> 1), 3);
        }
        if (SolitaireCanvas.isPointerInside(0, y, screenWidth, itemHeight)) {
            selectedChoice = choiceIdx;
        }
        if (SolitaireCanvas.isTapped(0, y, screenWidth, itemHeight)) {
            SolitaireCanvas.nextState = 53;
            state.keyTapped = true;
        }
    }

    // Returns the text index of a choice, or the negated node index when it points past the tree.
    private static byte resolveChoice(byte b) {
        byte childIndex = dialogTree[currentNodeId][b + 4];
        byte directAnswerId = -1;
        if (dialogTree.length <= childIndex) {
            return (byte) (-childIndex);
        }

        // For a value node the text is the one for its current value, at [value + 4]; types 1 and
        // 3 use [1], and an unknown type gives -1.
        switch (dialogTree[childIndex][0]) {
            case 1:
                directAnswerId = dialogTree[childIndex][1];
                break;
            case 2:
                directAnswerId = dialogTree[childIndex][dialogTree[childIndex][2] + 4];
                break;
            case 3:
                directAnswerId = dialogTree[childIndex][1];
                break;
            default:
                break;
        }

        return directAnswerId;
    }

    /**
     * Stores the canvas and screen size that the drawing and loop methods read, so it must run
     * before them. The class lookups that follow try to load optional platform classes and ignore
     * any failure.
     */
    public static void initialize(SolitaireCanvas canvas, int width, int height) {
        state = canvas;
        screenWidth = width;
        screenHeight = height;
        System.currentTimeMillis();
        try {
            Class.forName("com.siemens.mp.media.control.VolumeControl");
        } catch (Exception exception) {
        }
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
        } catch (Exception exception) {
        }
        try {
            Class.forName("com.samsung.util.AudioClip");
        } catch (Exception exception) {
        }
    }

    /**
     * Marks the start of a frame for waitFrame.
     */
    private static void markStartTime() {
        lastTickMillis = System.currentTimeMillis();
    }

    /**
     * Sleeps for whatever is left of frameLength since the last mark, then 7 ms more in every
     * case; for example 20 ms used of a 50 ms frame sleeps 30, then 7. The new mark is the time
     * taken before sleeping.
     */
    private static void waitFrame(long frameLength) {
        nowMillis = System.currentTimeMillis();
        if (nowMillis - lastTickMillis < frameLength) {
            try {
                Thread.sleep(frameLength - nowMillis + lastTickMillis);
            } catch (Exception exception) {
            }
        }
        try {
            Thread.sleep(7L);
        } catch (Exception exception) {
        }
        lastTickMillis = nowMillis;
    }

    /**
     * Plays the sparkles. Each row of state.sparkles holds a start time, x and y, and the time
     * since the start picks one of seven frames that step through sprites 121 to 124 and back.
     * Nothing is drawn while needsRedraw is false. Example: a 50 ms frame time and 160 ms elapsed
     * show sprite 124.
     */
    public static void drawFooter(Graphics g) {
        if (state.needsRedraw && state.sparkles != null) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < state.sparkles.length; i++) {
                long[] move = state.sparkles[i];
                long elapsed;
                // Frames 7 and 8 fall inside the time window but draw nothing.
                if ((elapsed = now - move[0]) >= 0L && elapsed <= state.sparkleFrameTime << 3) {
                    switch ((int) (elapsed / state.sparkleFrameTime)) {
                        case 0:
                        case 6:
                            SolitaireCanvas.drawIcon(g, 121, (int) move[1] - 1, (int) move[2] - 1);
                            break;
                        case 1:
                        case 5:
                            SolitaireCanvas.drawIcon(g, 122, (int) move[1] - 2, (int) move[2] - 2);
                            break;
                        case 2:
                        case 4:
                            SolitaireCanvas.drawIcon(g, 123, (int) move[1] - 4, (int) move[2] - 4);
                            break;
                        case 3:
                            SolitaireCanvas.drawIcon(g, 124, (int) move[1] - 3, (int) move[2] - 3);
                            break;
                        default:
                            break;
                    }
                }
                // updateParticles runs for each sparkle that has not passed eight frames,
                // including ones whose start time is still ahead.
                if (elapsed <= state.sparkleFrameTime << 3) {
                    state.updateParticles();
                }
            }
        }
    }

    /**
     * Fills the screen with the backdrop image or colour, darkens it in screen mode 8, then draws
     * the screen frame and corner ornaments for the screen class; classes 1 to 3 add a bar above a
     * bottom strip 20 or 26 pixels high.
     */
    public static void drawBackdrop(Graphics g, Image image, int color) {
        if (image != null) {
            g.drawImage(image, screenWidth >> 1, screenHeight, 33);
        } else {
            g.setColor(color);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (SolitaireCanvas.screenMode == 8) {
            SolitaireCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, -16777216, 144);
        }
        int offset = 0;
        switch (SolitaireCanvas.screenClass) {
            default:
                break;

            case 0:
                g.setColor(16764160);
                g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                g.setColor(3342336);
                g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                break;

            case 1:
            case 2:
                offset = 20;
                g.setColor(16764160);
                g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                g.drawLine(1, screenHeight - offset + 1, screenWidth - 2, screenHeight - offset + 1);
                g.setColor(3342336);
                g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
                g.drawLine(0, screenHeight - offset + 2, screenWidth - 1, screenHeight - offset + 2);
                g.drawLine(0, screenHeight - offset, screenWidth - 1, screenHeight - offset);
                SolitaireCanvas.drawIcon(g, 88, 0, screenHeight - offset + 2);
                SolitaireCanvas.drawIcon(g, 89, screenWidth - SolitaireCanvas.pileCache[2][89], screenHeight - offset + 2);
                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                break;

            case 3:
                offset = 26;
                g.setColor(16764160);
                g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                g.drawLine(1, screenHeight - offset + 1, screenWidth - 2, screenHeight - offset + 1);
                g.setColor(3342336);
                g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
                g.drawLine(0, screenHeight - offset + 2, screenWidth - 1, screenHeight - offset + 2);
                g.drawLine(0, screenHeight - offset, screenWidth - 1, screenHeight - offset);
                SolitaireCanvas.drawIcon(g, 88, 0, screenHeight - offset + 2);
                SolitaireCanvas.drawIcon(g, 89, screenWidth - SolitaireCanvas.pileCache[2][89], screenHeight - offset + 2);
                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                break;
        }
        switch (SolitaireCanvas.screenClass) {
            default:
                break;

            case 0:
                // On screen class 0 the corners are left out while loading or on the score table.
                if (!state.loading && !state.isScoreTable) {
                    SolitaireCanvas.drawIcon(g, 101, 2, 2);
                    SolitaireCanvas.drawIcon(g, 102, screenWidth - SolitaireCanvas.pileCache[2][102] - 2, 2);
                    SolitaireCanvas.drawIcon(g, 103, 2, screenHeight - SolitaireCanvas.pileCache[3][103] - 2);
                    SolitaireCanvas.drawIcon(g, 104, screenWidth - SolitaireCanvas.pileCache[2][104] - 2, screenHeight - SolitaireCanvas.pileCache[3][104] - 2);
                }
                break;

            case 1:
            case 2:
            case 3:
                SolitaireCanvas.drawIcon(g, 101, 0, 0);
                SolitaireCanvas.drawIcon(g, 102, screenWidth - SolitaireCanvas.pileCache[2][102], 0);
                SolitaireCanvas.drawIcon(g, 103, 0, (screenHeight - SolitaireCanvas.pileCache[3][103]) - offset + 3);
                SolitaireCanvas.drawIcon(g, 104, screenWidth - SolitaireCanvas.pileCache[2][104], (screenHeight - SolitaireCanvas.pileCache[3][103]) - offset + 3);
                SolitaireCanvas.drawIcon(g, 105, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][105] >> 1), screenHeight - SolitaireCanvas.pileCache[3][105]);
                break;
        }
    }

    /**
     * Draws the background and a frame with a separator above a bottom strip whose height depends
     * on the screen class (12, 20 or 26 pixels), plus corner and edge sprites.
     */
    public static void paintBorder(Graphics g, Image image, int color) {
        drawBackground(g, image, color);
        int offset = 0;
        switch (SolitaireCanvas.screenClass) {
            default:
                break;

            case 0:
                offset = 12;
                break;

            case 1:
            case 2:
                offset = 20;
                break;

            case 3:
                offset = 26;
                break;
        }
        g.setColor(3342336);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        g.drawLine(0, (screenHeight - offset) + 1, screenWidth, (screenHeight - offset) + 1);
        g.drawLine(0, (screenHeight - offset) - 1, screenWidth, (screenHeight - offset) - 1);
        g.drawLine(0, (screenHeight - offset) + 1, 0, screenHeight - 3);
        g.drawLine(2, (screenHeight - offset) + 1, 2, screenHeight - 3);
        g.drawLine(screenWidth - 1, (screenHeight - offset) + 1, screenWidth - 1, screenHeight - 3);
        g.drawLine(screenWidth - 3, (screenHeight - offset) + 1, screenWidth - 3, screenHeight - 3);
        g.setColor(16764160);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        g.drawLine(1, screenHeight - offset, screenWidth - 2, screenHeight - offset);
        SolitaireCanvas.drawSprite(g, 94, 0, 0);
        SolitaireCanvas.drawSprite(g, 95, screenWidth - 5, 0);
        SolitaireCanvas.drawSprite(g, 98, 0, (screenHeight - offset) - 3);
        SolitaireCanvas.drawSprite(g, 99, screenWidth - 5, (screenHeight - offset) - 3);
        if (SolitaireCanvas.screenClass != 0) {
            SolitaireCanvas.drawSprite(g, 80, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][80] >> 1), screenHeight - SolitaireCanvas.pileCache[3][80]);
            SolitaireCanvas.drawSprite(g, 80, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][80] >> 1), 0);
        }
        SolitaireCanvas.drawSprite(g, 75, 3, 3);
        SolitaireCanvas.drawSprite(g, 76, screenWidth - SolitaireCanvas.pileCache[2][76] - 3, 3);
        SolitaireCanvas.drawSprite(g, 77, 3, (screenHeight - SolitaireCanvas.pileCache[3][77]) - offset - 1);
        SolitaireCanvas.drawSprite(g, 78, screenWidth - SolitaireCanvas.pileCache[2][78] - 3, (screenHeight - SolitaireCanvas.pileCache[3][78]) - offset - 1);
    }

    /**
     * Paints the text entry screen while enterText is running: the backdrop, the optional image
     * and title, the entry field with the typed letters and a cursor line before the current slot,
     * the soft keys and the letter grid.
     */
    public static void paintKeyboard(Graphics g) {
        if (charRows != null && charCols != null) {
            drawBackdrop(g, SolitaireCanvas.backdropImage, 29997);
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, boxX + (boxWidthArg >> 1), boxY + (boxHeightArg >> 1), 3);
            }
            if (title != null) {
                drawLabel(g, (screenWidth >> 2) - 10, SolitaireCanvas.pileCache[3][71] + 3, (screenWidth >> 1) + 20,
                        SolitaireCanvas.fontArray[0].lineHeight(), 10357518, title);
            }
            // The field holds cellCount letters of charWidth plus 3 pixels each and is centred;
            // for example 10 slots of width 8 need 113.
            int i = (charWidth + 3) * cellCount + 3;
            int j = (screenWidth >> 1) - (i >> 1);
            int k = gridTopY;
            drawFrame(g, j, k, i, SolitaireCanvas.fontArray[0].lineHeight(), -16777216);
            g.setColor(-1);
            j += 3;
            for (byte byte0 = 0; byte0 < cellCount; byte0++) {
                char c1 = keyboardChars[charRows[byte0]][charCols[byte0]];
                AssetLoader.fonts[0].drawChar(g, c1, j, k + AssetLoader.fonts[0].lineHeight());
                if (byte0 == cursorPos) {
                    g.drawLine(j - cursorInset, k - 6, j - cursorInset, k + AssetLoader.fonts[0].lineHeight() + 7);
                }
                j += charWidth + 3;
            }

            if (SolitaireCanvas.screenClass == 0) {
                SolitaireCanvas.nextState = drawSoftKeys(g, 0, -1, 0, screenHeight);
            } else {
                SolitaireCanvas.nextState = drawSoftKeys(g, 0, -1, SolitaireCanvas.pileCache[2][88] << 1, screenHeight - 4);
            }
            drawKeyboard(g, 10357518);
        }
    }

    /**
     * Clears the bar and hint and asks paintTitle for a full redraw.
     */
    public static void resetProgress() {
        hintText = null;
        progressValue = 0;
        progressMax = 0;
        needsRedraw = true;
    }

    /**
     * Sets up the bar with max steps, its fill colour and the panel rectangle, and asks paintTitle
     * for a full redraw.
     */
    public static void initProgressBar(int max, int fillColor, int startX, int startY, int width, int height, Image bgImage, Image fadeImage, String hint) {
        progressMax = max;
        progressDrawn = 0;
        progressStep = 0;
        progressValue = 0;
        hintText = hint;
        accentColor = fillColor;
        panelX = startX;
        panelY = startY;
        panelWidth = width;
        panelHeight = height;
        needsRedraw = true;
    }

    /**
     * Fills a rectangle through drawRGB. Only the first w pixels are set, because a scan length of
     * 0 makes drawRGB read that same row for every line. The last argument enables alpha, so the
     * colour's top byte acts as opacity.
     */
    public static void fillSolidRect(Graphics g, int x, int y, int w, int h, int color) {
        int size = w * h;
        int[] pixels = new int[size];
        for (int i = 0; i < w; i++) {
            pixels[i] = color;
        }

        g.drawRGB(pixels, 0, 0, x, y, w, h, true);
    }

    /**
     * Paints the loading screen. With no bar but a hint, it draws only the hint near the bottom.
     * Otherwise a full redraw happens once per needsRedraw (title sprites, caption, hint and the
     * framed panel), after which the hint is dropped. Every call then adds bar columns, each a
     * sprite 87 one pixel apart, from progressDrawn to progressStep inside the panel clip.
     */
    public static void paintTitle(Graphics g) {
        if (progressMax == 0 && hintText != null) {
            AssetLoader.fonts[0].drawText(g, hintText, screenWidth >> 1, screenHeight - AssetLoader.fonts[0].lineHeight() - (AssetLoader.fonts[0].lineHeight() >> 1), 17);
            return;
        }
        if (needsRedraw) {
            drawBackdrop(g, SolitaireCanvas.borderImage, -8912896);
            SolitaireCanvas.drawIcon(g, 72, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][72] >> 1), 0);
            SolitaireCanvas.drawIcon(g, 60, (screenWidth >> 1) - (titleHeight >> 1), (screenHeight >> 3) - ((titleHeight - SolitaireCanvas.pileCache[3][titleImageId]) >> 1));
            SolitaireCanvas.drawIcon(g, 61, screenWidth >> 1, (screenHeight >> 3) - ((titleHeight - SolitaireCanvas.pileCache[3][titleImageId]) >> 1));
            SolitaireCanvas.drawIcon(g, 69, (screenWidth >> 1) - (titleHeight >> 1), (screenHeight >> 3) + (SolitaireCanvas.pileCache[3][titleImageId] >> 1));
            SolitaireCanvas.drawIcon(g, 70, screenWidth >> 1, (screenHeight >> 3) + (SolitaireCanvas.pileCache[3][titleImageId] >> 1));
            SolitaireCanvas.drawIcon(g, titleImageId, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][titleImageId] >> 1), screenHeight >> 3);
            AssetLoader.fonts[0].drawText(g, SolitaireCanvas.labels[1][titleFontIndex], screenWidth >> 1, (screenHeight >> 3) + titleHeight, 17);
            if (SolitaireCanvas.screenClass == 0) {
                // On screen class 0 the panel is moved below the title, overriding panelY.
                panelY = (screenHeight >> 2) + titleHeight + (AssetLoader.fonts[0].lineHeight() << 1);
            }
            switch (SolitaireCanvas.screenClass) {
                case 0:
                    AssetLoader.fonts[0].drawText(g, hintText, screenWidth >> 1, (screenHeight + panelY) >> 1, 17);
                    break;

                case 1:
                case 2:
                case 3:
                    AssetLoader.fonts[0].drawText(g, hintText, screenWidth >> 1, (screenHeight + panelY - state.bottomMargin) >> 1, 17);
                    break;

                default:
                    break;
            }
            g.drawRect(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
            g.drawRect(panelX - 3, panelY - 3, panelWidth + 5, panelHeight + 5);
            g.setColor(16764160);
            g.drawRect(panelX - 2, panelY - 2, panelWidth + 3, panelHeight + 3);
            SolitaireCanvas.drawIcon(g, 71, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][71] >> 1), panelY - SolitaireCanvas.pileCache[3][71]);
            SolitaireCanvas.drawIcon(g, 72, (screenWidth >> 1) - (SolitaireCanvas.pileCache[2][72] >> 1), panelY + SolitaireCanvas.pileCache[3][87]);
            switch (SolitaireCanvas.screenClass) {
                case 0:
                    SolitaireCanvas.drawIcon(g, 89, panelX - SolitaireCanvas.pileCache[2][89] - 1, panelY - 1);
                    SolitaireCanvas.drawIcon(g, 88, panelX + panelWidth + 2, panelY - 1);
                    break;

                case 1:
                case 2:
                    SolitaireCanvas.drawIcon(g, 89, panelX - SolitaireCanvas.pileCache[2][89], panelY - 2);
                    SolitaireCanvas.drawIcon(g, 88, panelX + panelWidth, panelY - 2);
                    break;

                case 3:
                    SolitaireCanvas.drawIcon(g, 89, panelX - SolitaireCanvas.pileCache[2][89], panelY - 3);
                    SolitaireCanvas.drawIcon(g, 88, panelX + panelWidth, panelY - 3);
                    break;

                default:
                    break;
            }
            g.setColor(accentColor);
            g.fillRect(panelX, panelY, panelWidth, panelHeight);
            hintText = null;
            needsRedraw = false;
        }
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        int drawn = progressDrawn;
        int x = panelX + drawn;
        while (drawn <= progressStep) {
            SolitaireCanvas.drawSprite(g, 87, x, panelY);
            drawn++;
            x++;
        }
    }
}
