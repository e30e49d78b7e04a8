/**
 * Holds only whether the popup is visible, set directly by callers.
 */
public class Popup {
    public boolean visible;
}
