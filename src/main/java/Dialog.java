/**
 * Two public flags, open and done, read back by plain getters.
 */
public class Dialog {
    public boolean open;
    public boolean done;

    public boolean isOpen() {
        return open;
    }

    public boolean isDone() {
        return done;
    }
}
