/**
 * The game's key table. SoftKeyController sends its keys here, and the game reads them with
 * isKeyDown.
 */
public class GameCanvas {
    /**
     * One flag per key, indexed by the low byte of the code, so the softkeys' negative codes (-6,
     * -7) fit beside the keypad's 35, 42 and 48..57.
     */
    private static boolean[] keys = new boolean[256];

    public void keyPressed(int keyCode) {
        // Masking keeps every code inside the 256 flags: -7 lands at 249 and -6 at 250, so codes
        // 256 apart share one flag.
        keys[keyCode & 0xFF] = true;
    }

    public void keyReleased(int keyCode) {
        keys[keyCode & 0xFF] = false;
    }

    /**
     * The table is static, so this clears keys pressed through any instance.
     */
    public static void clearKeys() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = false;
        }
    }

    public static boolean isKeyDown(int keyCode) {
        return keys[keyCode & 0xFF];
    }
}
