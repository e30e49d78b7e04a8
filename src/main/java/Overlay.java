/**
 * One static flag, active, shared by every caller and false at start.
 */
public class Overlay {
    public static boolean active = false;
}
