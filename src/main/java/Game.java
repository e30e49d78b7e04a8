/**
 * The game's state that SoftKeyController reads and writes. The rest of the game is not part of
 * this project.
 */
public class Game extends GameCanvas {
    /**
     * The screen shown.
     */
    public static int state;
    public static boolean confirmMode;
    /**
     * The tests read 1 and 0 here for the prompt's two boxes and -1 for neither.
     */
    public static int confirmChoice;
    public static int confirmResult;
    public static int choice;
    public static int highlight;
    public static boolean cutscene;
    public static Dialog dialog;
    public static String message;
    public static Popup popup;
    public static boolean hasQueue;
    /**
     * One slot: the tests store a queued key at index 0 and set hasQueue beside it.
     */
    public static int[] queuedKeys = new int[1];
    /**
     * The layout test takes each menu's entry count from these arrays' lengths, so an added entry
     * must still fit its layout on the 432×240 screen.
     */
    public static String[] mainItems = new String[]{"Continue", "New game", "Options", "Extras", "Exit"};
    public static String[] optionItems = new String[]{"Sound", "Vibration", "Language"};
    public static String[] pauseItems = new String[]{"Resume", "Options", "Help", "Main menu"};
    public static String[] slotItems = new String[]{"Slot 1", "Slot 2", "Slot 3"};
    public static String[] extraItems = new String[]{"Gallery", "Records", "Credits"};
    /**
     * In the tests, the main menu's fifth entry, at y 184, can only be selected while this is set.
     */
    public static boolean showLastMainItem;
    public static boolean showLastPauseItem;
    /**
     * The tests replace this whole; Player's static button flags are not reset that way and are
     * cleared apart.
     */
    public static Player player = new Player();
    /**
     * Sprite 9 holds the menu icon (animation 0), the right and left arrows (9 and 10) and the
     * up/down arrow (11); sprite 11 the picture of screen 7. Their art is not part of this project:
     * these are blank placeholders that give only frame sizes.
     */
    public static Sprite[] sprites = new Sprite[]{null, null, null, null, null, null, null, null, null,
            new Sprite(new int[]{100, 28, 20, 30, 20, 30, 24, 24},
                    new int[][]{{0}, {}, {}, {}, {}, {}, {}, {}, {}, {1}, {2}, {3}}),
            null,
            new Sprite(new int[]{336, 100}, new int[][]{{0}})};
    public static boolean hideStarButton;
    public static boolean hideZeroButton;
    public static boolean leftOnly;
    public static boolean scrollUp;
    public static boolean scrollDown;
    public static boolean holdLeft;
    public static boolean holdRight;
    public static boolean holdActive;
    public static boolean waitingForTouch;
    public static boolean autoPlay;
    /**
     * The game's data for lookup: rows of five ints, the four keys and then the value.
     */
    public static int[] lookupTable = new int[0];
    /**
     * The last dragged point, in screen coordinates.
     */
    public static int dragX;
    public static int dragY;

    /**
     * Whether the game plays itself.
     */
    public static boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * The value of the row whose keys are a, b, c and d, or 0 where none is.
     */
    public static int lookup(int a, int b, int c, int d) {
        // Rows are read five ints at a time, so the table's length is meant to be a multiple of
        // five; an empty table skips the loop.
        for (int offset = 0; offset < lookupTable.length; offset += 5) {
            if (lookupTable[offset] == a && lookupTable[offset + 1] == b && lookupTable[offset + 2] == c
                    && lookupTable[offset + 3] == d) {
                // The first matching row wins. With {16416,0,100,14,7, 16416,0,100,15,2},
                // lookup(16416,0,100,15) fails row 0 on d, then returns 2 from offset 9.
                return lookupTable[offset + 4];
            }
        }
        // A missing row and a row whose value is 0 give the same result.
        return 0;
    }

    /**
     * An instance method over static fields, so every Game shares the last drag; the point is
     * stored as given.
     */
    public void onDrag(int x, int y) {
        dragX = x;
        dragY = y;
    }
}
