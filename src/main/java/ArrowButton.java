/**
 * The arrow button's size. Its art is not part of this project: the size is a placeholder that
 * fits the 432×240 screen.
 */
public class ArrowButton {
    /**
     * Plain mutable statics, so other code may resize the button at run time.
     */
    public static int width = 24;
    public static int height = 40;
}
