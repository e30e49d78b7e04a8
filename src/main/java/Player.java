/**
 * Holds the player state the controller reads: the button visibility flags are static and so
 * shared by every Player, while readiness, busy state, stats and flag bits belong to each
 * instance, such as Game.player.
 */
public class Player {
    public static boolean showFireButton = false;
    public static boolean interactionBlocked = false;
    public static boolean starButtonVisible = false;
    public static boolean zeroButtonVisible = false;
    public static boolean zeroButtonLarge = false;
    public int kind;
    public boolean ready;
    public boolean canInteract;
    public int[] stats = new int[22];
    /**
     * Bit 0: facing left. Bit 0x10000: the in-game screen leaves its fire button as it is during
     * cutscenes and dialogs.
     */
    public int flags;
    public boolean busy;

    public boolean isBusy() {
        return busy;
    }
}
