/**
 * The raw touch, before any turning of the screen.
 */
public class TouchInput {
    public static int x;
    public static int y;
    public static boolean down = false;
    public static boolean altLayout = false;

    public static void pressed(int x, int y) {
        TouchInput.x = x;
        TouchInput.y = y;
        down = true;
    }

    /**
     * The same as pressed: a drag also sets down, so down stays true from any press or drag until
     * release.
     */
    public static void dragged(int x, int y) {
        TouchInput.x = x;
        TouchInput.y = y;
        down = true;
    }

    /**
     * The release point is kept, so x and y still hold the last touch after lifting.
     */
    public static void released(int x, int y) {
        TouchInput.x = x;
        TouchInput.y = y;
        down = false;
    }

    /**
     * Whether menus use the touch layout.
     */
    public static boolean useAltLayout() {
        return altLayout;
    }
}
