// Stand-in for the renderer (not the real engine): a key event as the surface reports it, with
// Android action (0 down, 1 up) and key codes.
package rs.lib.mp.pixi;

public class KeyEvent {
    private final int action;
    private final int keyCode;
    private boolean consumed;

    public KeyEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() { return action; }
    public int getKeyCode() { return keyCode; }
    public boolean getConsumed() { return consumed; }
    public void setConsumed(boolean value) { consumed = value; }
}
