/**
 * Holds the rotation flag; rotated, raw touch (120, 60) is screen (60, 120).
 */
public class Settings {
    /**
     * The screen is turned: a raw touch (x, y) is the screen point (y, 240 - x).
     */
    public static boolean rotated = false;
}
